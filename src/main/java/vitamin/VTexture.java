package vitamin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

/**
 * A GL texture, or a render buffer when _targetID is GL_RENDERBUFFER_EXT.
 */
public class VTexture {

	/** The internal format of each FORMAT, by ordinal. R and RG formats are luminance and luminance-alpha in OpenGL 2. */
	static final int[] INTERNAL_FORMATS = {
		GL.GL_RGBA,
		GL.GL_LUMINANCE8, GL.GL_LUMINANCE8_ALPHA8, GL.GL_RGB8, GL.GL_RGBA8,
		GL.GL_LUMINANCE16, GL.GL_LUMINANCE16_ALPHA16, GL.GL_RGB16, GL.GL_RGBA16,
		GL.GL_LUMINANCE16F_ARB, GL.GL_LUMINANCE_ALPHA16F_ARB, GL.GL_RGB16F_ARB, GL.GL_RGBA16F_ARB,
		GL.GL_LUMINANCE32F_ARB, GL.GL_LUMINANCE_ALPHA32F_ARB, GL.GL_RGB32F_ARB, GL.GL_RGBA32F_ARB,
		GL.GL_LUMINANCE16I_EXT, GL.GL_LUMINANCE_ALPHA16I_EXT, GL.GL_RGB16I_EXT, GL.GL_RGBA16I_EXT,
		GL.GL_LUMINANCE32I_EXT, GL.GL_LUMINANCE_ALPHA32I_EXT, GL.GL_RGB32I_EXT, GL.GL_RGBA32I_EXT,
		GL.GL_LUMINANCE16UI_EXT, GL.GL_LUMINANCE_ALPHA16UI_EXT, GL.GL_RGB16UI_EXT, GL.GL_RGBA16UI_EXT,
		GL.GL_LUMINANCE32UI_EXT, GL.GL_LUMINANCE_ALPHA32UI_EXT, GL.GL_RGB32UI_EXT, GL.GL_RGBA32UI_EXT,
		GL.GL_RGBA8, GL.GL_RGB9_E5_EXT, GL.GL_R11F_G11F_B10F_EXT, GL.GL_RGB5, GL.GL_RGBA4, GL.GL_RGB10_A2,
		GL.GL_DEPTH_COMPONENT16, GL.GL_DEPTH_COMPONENT24, GL.GL_DEPTH24_STENCIL8_EXT, GL.GL_DEPTH_COMPONENT32F_NV,
		GL.GL_COMPRESSED_RGBA_S3TC_DXT1_EXT, GL.GL_COMPRESSED_RGBA_S3TC_DXT3_EXT, GL.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT,
		GL.GL_COMPRESSED_LUMINANCE_LATC1_EXT, GL.GL_COMPRESSED_LUMINANCE_ALPHA_LATC2_EXT
	};

	/** The minification filter of each Filter, by ordinal. */
	static final int[] MIN_FILTERS = { GL.GL_NEAREST, GL.GL_LINEAR, GL.GL_LINEAR_MIPMAP_NEAREST, GL.GL_LINEAR_MIPMAP_LINEAR,
		GL.GL_LINEAR_MIPMAP_NEAREST, GL.GL_LINEAR_MIPMAP_LINEAR };

	/** The wrap mode of each AddressMode, by ordinal; NONE sets nothing. */
	static final int[] WRAP_MODES = { 0, GL.GL_REPEAT, GL.GL_CLAMP_TO_EDGE, GL.GL_MIRRORED_REPEAT };

	GL _gl;
	public String _name;
	int _id;
	/** The GL target: GL_TEXTURE_2D, another texture target or GL_RENDERBUFFER_EXT */
	int _targetID;

	/**
	 * Makes no GL object; create(), createDepth() or loadImageFromFile() makes one.
	 */
	public VTexture(GL gl) {
		_gl = gl;
	}

	/** Named after the file, and loaded from it when it exists. */
	public VTexture(GL gl, String filename) {
		_gl = gl;
		_name = filename;
		// If the file is missing, no texture is made and _id stays 0, with no message.
		if (new File(filename).exists()) loadImageFromFile(filename, true);
	}

	public int getId() {
		return _id;
	}

	/**
	 * Makes a 2D texture of the image's pixels: ARGB ints, or alpha bytes for an ALPHA image.
	 * Returns false when the image does not load.
	 */
	public boolean loadImageFromFile(String filename, boolean mipmaps) {
		VImage img = new VImage();
		if (!img.loadFromFile(filename)) {
			System.err.println("(VTexture)  Failed to load texture: " + filename);
			return false;
		}

		generate(GL.GL_TEXTURE_2D);
		// GL_LINEAR_MIPMAP_LINEAR needs mipmap levels, which GL_GENERATE_MIPMAP builds at upload,
		// so that flag is set before glTexImage2D.
		_gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, mipmaps ? GL.GL_LINEAR_MIPMAP_LINEAR : GL.GL_LINEAR);
		_gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		if (mipmaps) _gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_GENERATE_MIPMAP, GL.GL_TRUE);

		int[] data = img.getData();
		if (img.getFormat() == VImage.ALPHA) {
			// One byte per pixel: only the low byte of each int is kept.
			ByteBuffer alpha = ByteBuffer.allocate(data.length);
			for (int i = 0; i < data.length; i++) alpha.put(i, (byte) data[i]);
			_gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_ALPHA8, img.getWidth(), img.getHeight(), 0, GL.GL_ALPHA, GL.GL_UNSIGNED_BYTE, alpha);
		} else {
			// 0xAARRGGBB ints are BGRA with the first component in the lowest byte.
			_gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, img.getWidth(), img.getHeight(), 0, GL.GL_BGRA, GL.GL_UNSIGNED_INT_8_8_8_8_REV, IntBuffer.wrap(data));
		}
		return true;
	}

	/**
	 * Makes a render buffer for GL_RENDERBUFFER_EXT, else an empty texture of the target.
	 * @param format a FORMAT ordinal
	 */
	public void create(int target, int w, int h, int format, VSamplerState sampler) {
		if (target == GL.GL_RENDERBUFFER_EXT) {
			int[] ids = new int[1];
			// This branch sets no sampler state; the sampler argument goes unused.
			_gl.glGenRenderbuffersEXT(1, ids, 0);
			_id = ids[0];
			_targetID = target;
			_gl.glBindRenderbufferEXT(target, _id);
			// format indexes INTERNAL_FORMATS, and a value outside its range throws
			// ArrayIndexOutOfBoundsException.
			_gl.glRenderbufferStorageEXT(target, INTERNAL_FORMATS[format], w, h);
		} else {
			generate(target);
			// The sampler state goes on the texture that generate() has just bound, before the
			// image.
			setSampler(sampler);
			// Null data allocates storage only, with undefined contents; GL_RGBA and
			// GL_UNSIGNED_BYTE describe the absent client data.
			_gl.glTexImage2D(target, 0, INTERNAL_FORMATS[format], w, h, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, null);
		}
	}

	/** Makes an empty depth texture. @param format a FORMAT ordinal */
	public void createDepth(int w, int h, int format, VSamplerState sampler) {
		generate(GL.GL_TEXTURE_2D);
		setSampler(sampler);
		// Depth internal formats need GL_DEPTH_COMPONENT as the client format, even with no data.
		_gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, INTERNAL_FORMATS[format], w, h, 0, GL.GL_DEPTH_COMPONENT, GL.GL_UNSIGNED_INT, null);
	}

	void generate(int target) {
		int[] ids = new int[1];
		_gl.glGenTextures(1, ids, 0);
		_id = ids[0];
		_targetID = target;
		// Leaves the new texture bound, which the parameter and image calls after it rely on.
		_gl.glBindTexture(target, _id);
	}

	/** Filter and AddressMode ordinals; -1 leaves GL's default and AddressMode.NONE sets nothing. */
	void setSampler(VSamplerState s) {
		if (s._minFilter != -1) _gl.glTexParameteri(_targetID, GL.GL_TEXTURE_MIN_FILTER, MIN_FILTERS[s._minFilter]);
		// Magnification has no mipmap modes, so every ordinal other than NEAREST's gives
		// GL_LINEAR.
		if (s._magFilter != -1) _gl.glTexParameteri(_targetID, GL.GL_TEXTURE_MAG_FILTER, s._magFilter == Filter.NEAREST.ordinal() ? GL.GL_NEAREST : GL.GL_LINEAR);
		setWrap(GL.GL_TEXTURE_WRAP_S, s._wrapS);
		setWrap(GL.GL_TEXTURE_WRAP_T, s._wrapT);
		// WRAP_R is set whatever the target; GL does not use it for 2D textures.
		setWrap(GL.GL_TEXTURE_WRAP_R, s._wrapR);
		// Set as a float, through the anisotropic filtering extension parameter.
		if (s._anisotropy != -1) _gl.glTexParameterf(_targetID, GL.GL_TEXTURE_MAX_ANISOTROPY_EXT, s._anisotropy);
	}

	void setWrap(int pname, int mode) {
		// NONE maps to 0 in WRAP_MODES and is filtered out here, so 0 never reaches GL.
		if (mode != -1 && mode != AddressMode.NONE.ordinal()) _gl.glTexParameteri(_targetID, pname, WRAP_MODES[mode]);
	}
}
