package vitamin;

import javax.media.opengl.GL;

/**
 *
 * Wraps the functionality of a frame buffer object (FBO)<br>
 *
 * Render to Texture (RTT) enables you to render to image buffers such as textures
 * instead of rendering to the frame buffer, which would display the results on screen.<br>
 *
 * A frame buffer object (FBO) manages the render targets used as attachment points for RTT.<br>
 *
 * This object must be bound in order to be renderer to. When done rendering
 * to an FBO, it must be unbound.<br>
 *
 * The FBO manages only two types of images, textures and render buffers:<br>
 *
 * Textures: Use this type of storage while sampling from the resulting image.<br>
 *
 * Render buffers: use render buffers when you do not need to sample from the resulting
 * image but you must render to an attachment point.<br><br>
 *
 * <b>Example:</b>
 *
 * This sequence exemplifies the render to texture process:
 * <pre>
 *
 * _renderTexture = new RenderTarget2D(_gl, shadowTexSize, shadowTexSize);
 *
 * _renderTexture.enable();
 * _renderTexture.setDrawBuffer(-1);
 * _renderTexture.attachTexture(GL.GL_DEPTH_ATTACHMENT_EXT, _gl.GL_TEXTURE_2D, _shadowMap.getId());
 * _renderTexture.attachRenderBuffer(GL.GL_DEPTH_COMPONENT);
 * _renderTexture.validate();
 *
 * draw();
 *
 * _renderTexture.restoreDrawBuffer();
 * _renderTexture.disable();
 *
 * _renderTexture.delete();
 *
 *
 * </pre>
 */
public class RenderTarget2D
{
	/** The renderer*/
	GL _gl;
	/** The texture to render to*/
	VTexture _tex;
	/** Holds the frame buffer ID*/
	private int[] _fboID;
	/** Holds the render buffer ID*/
	private int[] _depthStencilBufferID;
	/** The width*/
	int _width;
	/** The height*/
	int _height;
	/** The Id*/
	int _id;

	public RenderTarget2D(GL gl, int width, int height)
	{
		_gl = gl;
		_width = width;
		_height = height;
		_tex = new VTexture(_gl, "RenderTarget");

		// The backing texture is created with the same width and height as the target, so
		// attachments sized from _width and _height match it.
		_tex.create(_gl.GL_TEXTURE_2D, _width, _height, FORMAT.FORMAT_R16.ordinal(), new VSamplerState());

		_fboID = new int[1];
		_depthStencilBufferID = new int[1];
		// Only the framebuffer name is generated here; the render buffer name is generated later
		// by attachRenderBuffer.
		_gl.glGenFramebuffersEXT(1, _fboID, 0);
	}

	public void bind()
	{
		// Binds this object's framebuffer; bind and enable issue the same call and may be used
		// interchangeably.
		_gl.glBindFramebufferEXT(_gl.GL_FRAMEBUFFER_EXT, _fboID[0]);
	}

	public void unbind()
	{
		_gl.glBindFramebufferEXT(_gl.GL_FRAMEBUFFER_EXT, 0);
	}

	/**
	 *
	 * Render a frame buffer object (FBO)
	 * After binding a FBO, we use the regular rendering commands for the rendering process
	 */
	public void enable()
	{
		_gl.glBindFramebufferEXT(_gl.GL_FRAMEBUFFER_EXT, _fboID[0]);
	}

	/**
	 *
	 * Binds the default frame buffer again
	 */
	public void disable()
	{
		_gl.glBindFramebufferEXT(_gl.GL_FRAMEBUFFER_EXT, 0);
	}

	/**
	 * Attaches a texture to the current render target
	 */
	public void attachTexture(int attachment, int texTarget, int texId)
	{
		// Attaches mip level 0 to the framebuffer that is currently bound, so enable must come
		// first.
		_gl.glFramebufferTexture2DEXT(_gl.GL_FRAMEBUFFER_EXT, attachment, texTarget, texId, 0);
	}

	/**
	 * Creates a render buffer with the given internal format and attaches it as depth attachment to the current render target
	 */
	public void attachRenderBuffer(int attachment)
	{
		// Each call generates a new render buffer name into the same slot, so calling it twice
		// leaves only the last one to be deleted.
		_gl.glGenRenderbuffersEXT(1, _depthStencilBufferID, 0);
		_gl.glBindRenderbufferEXT(_gl.GL_RENDERBUFFER_EXT, _depthStencilBufferID[0]);
		// The parameter is passed as the internal storage format, not as an attachment point; the
		// storage takes the target's width and height.
		_gl.glRenderbufferStorageEXT(_gl.GL_RENDERBUFFER_EXT, attachment, _width, _height);
		// The render buffer is always attached at the depth attachment, whatever format was
		// requested.
		_gl.glFramebufferRenderbufferEXT(_gl.GL_FRAMEBUFFER_EXT, _gl.GL_DEPTH_ATTACHMENT_EXT, _gl.GL_RENDERBUFFER_EXT, _depthStencilBufferID[0]);
	}

	/**
	 * Specifies the buffer which all draw calls are performed against
	 * @param idx Defines the frame buffer to use
	 * (-1 = No buffer for drawing and reading, 0 = COLOR_ATTACHMENT0, 1 = COLOR_ATTACHMENT1)
	 */
	public void setDrawBuffer(int idx)
	{
		// Values other than -1, 0 and 1 leave the draw and read buffers unchanged.
		if(idx == -1)
		{
			// A depth-only target needs both draw and read set to none; otherwise the framebuffer
			// can be reported incomplete for its draw or read buffer.
			_gl.glDrawBuffer(_gl.GL_NONE);
			_gl.glReadBuffer(_gl.GL_NONE);
		}
		else if(idx == 0)
		{
			_gl.glDrawBuffer(_gl.GL_COLOR_ATTACHMENT0_EXT);
		}
		else if(idx == 1)
		{
			_gl.glDrawBuffer(_gl.GL_COLOR_ATTACHMENT1_EXT);
		}
	}

	/** Restores the back buffer as read and draw buffer */
	public void restoreDrawBuffer()
	{
		// Resets both buffers set by setDrawBuffer(-1); this should happen before disable so the
		// default framebuffer draws to its back buffer again.
		_gl.glReadBuffer(_gl.GL_BACK);
		_gl.glDrawBuffer(_gl.GL_BACK);
	}

	/**
	 * Validates the current render target and logs a message describing the current state<br>
	 * The implementation parameters for some color and depth formats<br>
	 * may vary drastically, this causes the Framebuffer object to be<br>
	 * considered incomplete on some hardware combinations.<br>
	 */
	public void validate()
	{
        // Checks the framebuffer currently bound, so call this between enable and disable after
        // all attachments are made.
        int stat = _gl.glCheckFramebufferStatusEXT(_gl.GL_FRAMEBUFFER_EXT);

        // The status is only logged; nothing is thrown and rendering continues even when the
        // target is incomplete.
        switch (stat)
        {
        case  GL.GL_FRAMEBUFFER_COMPLETE_EXT:                              VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_COMPLETE_EXT");break;
        case  GL.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT:                 VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT_EXT");break;
        case  GL.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT:         VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT_EXT");break;
        case  GL.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT:                 VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS_EXT");break;
        case  GL.GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT:                    VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_INCOMPLETE_FORMATS_EXT");break;
        case  GL.GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT:                VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER_EXT");break;
        case  GL.GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT:                VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER_EXT");break;
        case  GL.GL_FRAMEBUFFER_UNSUPPORTED_EXT:                           VLogger.getSingleton().log("(RenderTarget2D)  GL_FRAMEBUFFER_UNSUPPORTED_EXT");break;
        default:                                                            VLogger.getSingleton().log("(RenderTarget2D)  Unknown");break;
        }
	}

	/** Unload the frame buffer from the GPU */
	public void delete()
	{
		// Deletes the framebuffer, the last render buffer and the backing texture in _tex.
		_gl.glDeleteFramebuffersEXT(1, _fboID, 0);
		_gl.glDeleteRenderbuffersEXT(1, _depthStencilBufferID, 0);
		_gl.glDeleteTextures(1, new int[] { _tex.getId() }, 0);
	}

	/** Returns the width */
	public int getWidth()
	{
		return _width;
	}

	/** Returns the height */
	public int getHeight()
	{
		return _height;
	}

	/** Returns the Id */
	public int getId()
	{
		// Returns the framebuffer name, not the texture id.
		return _fboID[0];
	}
}
