/*
 * Tests image loading, texture and render-target creation, framebuffer sequences and logging
 * against a GLStandIn that records GL calls as strings. Fixtures are written under the working
 * directory's data folder: png() writes images through ImageIO, and tga() builds TGA bytes by
 * hand. tga() can produce all four pixel encodings, either row order and run-length packets, and
 * each is compared against the same top-row-first pixel list. GL names are expected to count up
 * from 1 in the order resources are created. This is why the expected lists name textures,
 * renderbuffers and framebuffers by plain numbers. Descriptor checks read /proc/self/fd, a Linux
 * procfs feature.
 */
package vitamin;

import static javax.media.opengl.GL.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import standin.GLStandIn;

class TextureTest {
	static final Path SKETCH = Paths.get(System.getProperty("user.dir"));
	static final Path DATA = SKETCH.resolve("data");
	/**
	 * Opaque ARGB colours, as packed by BufferedImage.getRGB and setRGB.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;
	/** 3x2, top row first; one pixel half transparent. */
	static final int[] PIXELS = { RED, RED, GREEN, BLUE, 0x80102030, WHITE };
	/**
	 * One byte per pixel for the 8-bit greyscale TGA types; 200 goes out as a signed byte.
	 */
	static final int[] ALPHAS = { 10, 10, 200, 30, 40, 50 };

	GLStandIn gls;
	VGL vgl;

	@BeforeEach
	void join() throws IOException {
		Files.createDirectories(DATA);
		gls = new GLStandIn();
		vgl = join(gls);
	}

	static VGL join(GLStandIn g) {
		PApplet p = new PApplet();
		p.g = new PGraphicsOpenGL(g);
		return new VGL(p);
	}

	/**
	 * TGA type codes 2 and 10 are uncompressed and RLE true colour, and 3 and 11 are uncompressed
	 * and RLE greyscale. Greyscale is tried only at 8 bits and colour at 24 and 32, each with both
	 * row origins.
	 */
	@Test
	void pngAndEveryTgaEncodingGiveTheSamePixelsTopRowFirst() throws IOException {
		VImage img = new VImage();
		assertTrue(img.loadFromFile(png("tx_img.png", 3, 2, PIXELS)));
		assertArrayEquals(PIXELS, img._data);

		// A 24-bit file carries no alpha, so the loader is expected to report every pixel as fully
		// opaque, including the half-transparent one.
		int[] opaque = Arrays.stream(PIXELS).map(p -> p | 0xff000000).toArray();
		for (int type : new int[] { 2, 10, 3, 11 }) {
			for (int bits : type == 3 || type == 11 ? new int[] { 8 } : new int[] { 24, 32 }) {
				for (boolean top : new boolean[] { false, true }) {
					String what = "type " + type + ", " + bits + " bits, " + (top ? "top" : "bottom") + " origin";
					img = loadTga(tga(type, bits, top, 3, 2, bits == 8 ? ALPHAS : PIXELS));
					int format = bits == 8 ? VImage.ALPHA : bits == 24 ? VImage.RGB : VImage.ARGB;
					// Joins width, height and format into one string, so a single assert with the
					// case label covers all three.
					assertEquals("3x2 " + format, img._width + "x" + img._height + " " + img._format, what);
					assertArrayEquals(bits == 8 ? ALPHAS : bits == 24 ? opaque : PIXELS, img._data, what);
				}
			}
		}
	}

	/**
	 * A 1x2 bottom-origin image stores BLUE first in the file. Both the plain and the RLE decoder
	 * must flip the rows so that RED, the top row, comes first.
	 */
	@Test
	void bottomOriginRedOverBlueGivesRedFirstUncompressedAsRle() throws IOException {
		// The file stores the blue bottom row first; the uncompressed branch used to keep that order.
		for (int type : new int[] { 2, 10 }) {
			VImage img = loadTga(tga(type, 24, false, 1, 2, new int[] { RED, BLUE }));
			assertArrayEquals(new int[] { RED, BLUE }, img._data, "type " + type);
		}
	}

	/**
	 * Each bad file must make loadFromFile return false rather than throw, and no TGA that exists
	 * may be left open afterwards.
	 */
	@Test
	void unreadableImagesReturnFalse() throws IOException {
		Files.write(DATA.resolve("tx_junk.png"), "not an image".getBytes());
		byte[] sixteenBits = tga(2, 24, true, 1, 1, new int[] { RED });
		// Byte 16 of the header is the pixel depth; 16 bits is not among the depths the other
		// tests use.
		sixteenBits[16] = 16;
		byte[] rle = tga(10, 24, true, 3, 2, PIXELS);
		String[] bad = { "tx_missing.png", "tx_missing.tga", "tx_junk.png", "tx_16.tga", "tx_cut.tga", "tx_head.tga" };
		Files.write(DATA.resolve(bad[3]), sixteenBits);
		// 18 bytes stop after the fixed header, before the two-byte ID field and the pixel
		// packets. 10 bytes stop inside the header itself.
		Files.write(DATA.resolve(bad[4]), Arrays.copyOf(rle, 18));
		Files.write(DATA.resolve(bad[5]), Arrays.copyOf(rle, 10));
		for (String name : bad) {
			assertFalse(new VImage().loadFromFile(DATA.resolve(name).toString()), name);
			if (name.endsWith(".tga") && Files.exists(DATA.resolve(name))) assertFalse(isOpen(DATA.resolve(name)), name);
		}
	}

	/**
	 * addTexture and createTexture each produce one texture, named 1 and 2, with mipmapped linear
	 * filtering. The PNG goes up as GL_BGRA with UNSIGNED_INT_8_8_8_8_REV, which reads each int as
	 * 0xAARRGGBB, so the ARGB pixels pass through unchanged. The 8-bit TGA goes up as single alpha
	 * bytes.
	 */
	@Test
	void textureFilesUploadTheirPixels() throws IOException {
		png("tx_tex.png", 2, 1, new int[] { RED, 0x800000ff });
		Files.write(DATA.resolve("tx_mask.tga"), tga(3, 8, true, 3, 2, ALPHAS));

		vgl.addTexture("tx_tex.png");
		vgl.createTexture("tx_mask.tga");

		List<String> expected = new ArrayList<String>();
		for (int name = 1; name <= 2; name++) {
			expected.add(call("glGenTextures", 1, "[" + name + "]", 0));
			expected.add(call("glBindTexture", GL_TEXTURE_2D, name));
			expected.add(call("glTexParameteri", GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR));
			expected.add(call("glTexParameteri", GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR));
			expected.add(call("glTexParameteri", GL_TEXTURE_2D, GL_GENERATE_MIPMAP, GL_TRUE));
			if (name == 1) {
				expected.add(call("glTexImage2D", GL_TEXTURE_2D, 0, GL_RGBA8, 2, 1, 0, GL_BGRA, GL_UNSIGNED_INT_8_8_8_8_REV,
						Arrays.toString(new int[] { RED, 0x800000ff })));
			} else {
				expected.add(call("glTexImage2D", GL_TEXTURE_2D, 0, GL_ALPHA8, 3, 2, 0, GL_ALPHA, GL_UNSIGNED_BYTE,
						Arrays.toString(new byte[] { 10, 10, (byte) 200, 30, 40, 50 })));
			}
		}
		assertEquals(expected, gls.getCalls());
	}

	/**
	 * The sampler state decides which glTexParameter calls appear. A wrap mode of NONE, like a's
	 * wrapT, produces no call. Anisotropy goes through glTexParameterf only when it is set, as it
	 * is on a but not on b. Texture targets get empty storage with null pixels, while the
	 * renderbuffer target gets storage only and no sampler calls at all.
	 */
	@Test
	void renderTargetsTakeFormatAndSamplerToGl() {
		VSamplerState a = new VSamplerState();
		a._minFilter = Filter.LINEAR.ordinal();
		a._magFilter = Filter.NEAREST.ordinal();
		a._wrapS = AddressMode.CLAMP.ordinal();
		a._wrapT = AddressMode.NONE.ordinal();
		a._anisotropy = 8;
		VSamplerState b = new VSamplerState();
		b._minFilter = Filter.TRILINEAR.ordinal();
		b._magFilter = Filter.BILINEAR.ordinal();
		b._wrapS = AddressMode.WRAP.ordinal();
		b._wrapT = AddressMode.MIRROR.ordinal();
		b._wrapR = AddressMode.CLAMP.ordinal();
		int rect = GL_TEXTURE_RECTANGLE_ARB, t2d = GL_TEXTURE_2D, rb = GL_RENDERBUFFER_EXT;

		vgl.createRenderTarget(rect, 64, 32, FORMAT.FORMAT_RGBA8.ordinal(), a);
		vgl.createRenderDepth(64, 32, FORMAT.FORMAT_D24.ordinal(), b);
		vgl.createRenderTarget(rb, 16, 8, FORMAT.FORMAT_D24S8.ordinal(), a);

		assertEquals(List.of(
				call("glGenTextures", 1, "[1]", 0),
				call("glBindTexture", rect, 1),
				call("glTexParameteri", rect, GL_TEXTURE_MIN_FILTER, GL_LINEAR),
				call("glTexParameteri", rect, GL_TEXTURE_MAG_FILTER, GL_NEAREST),
				call("glTexParameteri", rect, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE),
				call("glTexParameterf", rect, GL_TEXTURE_MAX_ANISOTROPY_EXT, 8.0f),
				call("glTexImage2D", rect, 0, GL_RGBA8, 64, 32, 0, GL_RGBA, GL_UNSIGNED_BYTE, null),
				call("glGenTextures", 1, "[2]", 0),
				call("glBindTexture", t2d, 2),
				call("glTexParameteri", t2d, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR),
				call("glTexParameteri", t2d, GL_TEXTURE_MAG_FILTER, GL_LINEAR),
				call("glTexParameteri", t2d, GL_TEXTURE_WRAP_S, GL_REPEAT),
				call("glTexParameteri", t2d, GL_TEXTURE_WRAP_T, GL_MIRRORED_REPEAT),
				call("glTexParameteri", t2d, GL_TEXTURE_WRAP_R, GL_CLAMP_TO_EDGE),
				call("glTexImage2D", t2d, 0, GL_DEPTH_COMPONENT24, 64, 32, 0, GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, null),
				call("glGenRenderbuffersEXT", 1, "[3]", 0),
				call("glBindRenderbufferEXT", rb, 3),
				call("glRenderbufferStorageEXT", rb, GL_DEPTH24_STENCIL8_EXT, 16, 8)), gls.getCalls());
	}

	/**
	 * A renderbuffer handle must be deleted with glDeleteRenderbuffersEXT and a texture with
	 * glDeleteTextures. Removing the handle of a texture whose file was never found reaches GL not
	 * at all.
	 */
	@Test
	void removeTextureDeletesTheRightKind() {
		int rb = vgl.createRenderTarget(GL_RENDERBUFFER_EXT, 16, 16, FORMAT.FORMAT_D24.ordinal(), new VSamplerState());
		int tex = vgl.createRenderTarget(GL_TEXTURE_2D, 16, 16, FORMAT.FORMAT_RGBA8.ordinal(), new VSamplerState());
		int missing = vgl.addTexture("tx_nowhere.png");
		gls.clearCalls();

		vgl.removeTexture(rb);
		vgl.removeTexture(tex);
		vgl.removeTexture(missing);

		assertEquals(List.of(call("glDeleteRenderbuffersEXT", 1, "[1]", 0), call("glDeleteTextures", 1, "[2]", 0)), gls.getCalls());
	}

	/**
	 * The shadow map takes texture 1. Of the RenderTarget2D constructor's first calls only the
	 * fourth is checked: it generates framebuffer 3. delete() removes framebuffer 3, renderbuffer
	 * 4 and texture 2, but not the attached shadow map.
	 */
	@Test
	void renderToTextureSequenceReachesGlInOrder() {
		VTexture shadowMap = new VTexture(vgl.gl());
		shadowMap.createDepth(256, 256, FORMAT.FORMAT_D24.ordinal(), new VSamplerState());
		gls.clearCalls();
		int fb = GL_FRAMEBUFFER_EXT, rb = GL_RENDERBUFFER_EXT, depth = GL_DEPTH_ATTACHMENT_EXT;

		RenderTarget2D rt = new RenderTarget2D(vgl.gl(), 256, 128);
		rt.enable();
		// An index of -1 turns off both draw and read buffers, which suits a depth-only pass.
		// restoreDrawBuffer later sets both back to GL_BACK, read first.
		rt.setDrawBuffer(-1);
		rt.attachTexture(depth, GL_TEXTURE_2D, shadowMap.getId());
		rt.attachRenderBuffer(GL_DEPTH_COMPONENT);
		rt.validate();
		rt.restoreDrawBuffer();
		rt.disable();
		rt.delete();

		List<String> calls = gls.getCalls();
		// The fifth and later calls are compared in one block, so any call inserted between
		// binding and deleting fails the test.
		assertEquals(call("glGenFramebuffersEXT", 1, "[3]", 0), calls.get(3));
		assertEquals(List.of(
				call("glBindFramebufferEXT", fb, 3),
				call("glDrawBuffer", GL_NONE),
				call("glReadBuffer", GL_NONE),
				call("glFramebufferTexture2DEXT", fb, depth, GL_TEXTURE_2D, 1, 0),
				call("glGenRenderbuffersEXT", 1, "[4]", 0),
				call("glBindRenderbufferEXT", rb, 4),
				call("glRenderbufferStorageEXT", rb, GL_DEPTH_COMPONENT, 256, 128),
				call("glFramebufferRenderbufferEXT", fb, depth, rb, 4),
				call("glCheckFramebufferStatusEXT", fb),
				call("glReadBuffer", GL_BACK),
				call("glDrawBuffer", GL_BACK),
				call("glBindFramebufferEXT", fb, 0),
				call("glDeleteFramebuffersEXT", 1, "[3]", 0),
				call("glDeleteRenderbuffersEXT", 1, "[4]", 0),
				call("glDeleteTextures", 1, "[2]", 0)), calls.subList(4, calls.size()));
	}

	/**
	 * Indices 0 and 1 map to the first two colour attachments; index 2 issues no call at all.
	 */
	@Test
	void setDrawBufferPicksAColorAttachmentOrLeavesItAlone() {
		RenderTarget2D rt = new RenderTarget2D(vgl.gl(), 4, 4);
		gls.clearCalls();
		rt.setDrawBuffer(0);
		rt.setDrawBuffer(1);
		rt.setDrawBuffer(2);
		assertEquals(List.of(call("glDrawBuffer", GL_COLOR_ATTACHMENT0_EXT), call("glDrawBuffer", GL_COLOR_ATTACHMENT1_EXT)), gls.getCalls());
	}

	/**
	 * The marker carries System.nanoTime, so the search finds this run's line and not one left in
	 * vitamin.txt by an earlier run. Each log line is written as the source in parentheses, two
	 * spaces, the text and a trailing space.
	 */
	@Test
	void logAndFramebufferStatusGoToVitaminTxtInTheSketchPath() throws Exception {
		// Reports GL_FRAMEBUFFER_UNSUPPORTED_EXT for every status check, so validate() logs that
		// name instead of the complete status.
		GLStandIn unsupported = new GLStandIn() {
			@Override
			protected Object answer(Method method, Object[] args) {
				if (method.getName().equals("glCheckFramebufferStatusEXT")) return GL_FRAMEBUFFER_UNSUPPORTED_EXT;
				return super.answer(method, args);
			}
		};
		String marker = "(TextureTest)  " + System.nanoTime();

		VLogger.getSingleton().log(marker);
		new RenderTarget2D(vgl.gl(), 4, 4).validate();
		new RenderTarget2D(join(unsupported).gl(), 4, 4).validate();

		List<String> lines = Files.readAllLines(SKETCH.resolve("vitamin.txt"));
		int at = lines.indexOf(marker + " ");
		assertTrue(at >= 0, "marker not logged in " + SKETCH.resolve("vitamin.txt"));
		assertEquals(List.of("(RenderTarget2D)  GL_FRAMEBUFFER_COMPLETE_EXT ", "(RenderTarget2D)  GL_FRAMEBUFFER_UNSUPPORTED_EXT "),
				lines.subList(at + 1, Math.min(at + 3, lines.size())));

		// where vitamin.txt can't be opened, logging writes nothing and does not throw
		Path locked = Files.createDirectories(SKETCH.resolve("tx_locked").resolve("vitamin.txt")).getParent();
		System.setProperty("user.dir", locked.toString());
		try {
			// Builds a new VLogger through the private constructor, because the singleton already
			// holds its file open. The test passes as long as log() does not throw; user.dir is
			// restored in the finally block for the tests that follow.
			Constructor<VLogger> make = VLogger.class.getDeclaredConstructor();
			make.setAccessible(true);
			make.newInstance().log(marker);
		} finally {
			System.setProperty("user.dir", SKETCH.toString());
		}
	}

	static String call(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append("(");
		for (int i = 0; i < args.length; i++) sb.append(i > 0 ? ", " : "").append(args[i]);
		return sb.append(")").toString();
	}

	static String png(String name, int w, int h, int[] pixels) throws IOException {
		BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Scan width w, so the pixel array is read row by row with the top row first.
		png.setRGB(0, 0, w, h, pixels, 0, w);
		ImageIO.write(png, "png", DATA.resolve(name).toFile());
		return DATA.resolve(name).toString();
	}

	/**
	 * Every decode overwrites the same tx_img.tga. The load must succeed and must close the file
	 * before returning.
	 */
	VImage loadTga(byte[] bytes) throws IOException {
		Path file = DATA.resolve("tx_img.tga");
		Files.write(file, bytes);
		VImage img = new VImage();
		assertTrue(img.loadFromFile(file.toString()));
		assertFalse(isOpen(file), "the TGA file is left open");
		return img;
	}

	/** Whether this process holds a file descriptor on file. */
	static boolean isOpen(Path file) throws IOException {
		// Compares against the real path, since the descriptor links under /proc/self/fd point at
		// resolved paths.
		Path real = file.toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(real);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	/**
	 * A TGA file of the pixels (top row first), type 2, 3, 10 or 11, rows bottom first unless top,
	 * with a two-byte image ID field. RLE files get run packets for equal neighbours and raw packets
	 * for the rest.
	 */
	static byte[] tga(int type, int bits, boolean top, int w, int h, int[] pixels) {
		// Header: an ID length of 2, no colour map, the type, zeroed colour-map fields and origin,
		// then width and height as little-endian 16-bit values whose high byte is always 0, so
		// sizes must stay below 256. The depth and the descriptor come last. The descriptor's low
		// bits give 8 alpha bits except at 24 bits, and bit 5 (32) marks a top-left origin.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int descriptor = (bits == 24 ? 0 : 8) | (top ? 32 : 0);
		out.writeBytes(new byte[] { 2, 0, (byte) type, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) w, 0, (byte) h, 0, (byte) bits, (byte) descriptor, 'i', 'd' });
		int[] file = new int[w * h];
		// Reorders the top-first input into the file's row order; for bottom origin the last input
		// row is written first.
		for (int y = 0; y < h; y++) System.arraycopy(pixels, (top ? y : h - 1 - y) * w, file, y * w, w);
		for (int i = 0; i < file.length;) {
			int n = 1;
			// For the uncompressed types 2 and 3, every pixel is written plainly.
			if (type < 9) {
				pixel(out, bits, file[i++]);
			} else if (i + 1 < file.length && file[i + 1] == file[i]) {
				while (i + n < file.length && file[i + n] == file[i]) n++;
				out.write(0x80 | (n - 1));
				pixel(out, bits, file[i]);
				i += n;
			} else {
				while (i + n < file.length && !(i + n + 1 < file.length && file[i + n + 1] == file[i + n])) n++;
				out.write(n - 1);
				for (int k = 0; k < n; k++) pixel(out, bits, file[i++]);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Writes the low byte first, so an ARGB int goes out as blue, green, red and then alpha at 32
	 * bits, the byte order TGA uses. At 8 bits only the low byte is written.
	 */
	static void pixel(ByteArrayOutputStream out, int bits, int p) {
		out.write(p);
		if (bits == 8) return;
		out.write(p >> 8);
		out.write(p >> 16);
		if (bits == 32) out.write(p >>> 24);
	}
}
