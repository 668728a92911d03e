package vitamin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.media.opengl.GL;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import standin.GLStandIn;
import vitamin.math.Matrix;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

class VGLTest
{
	/**
	 * The text VGL prints on System.err when begin() finds no GL to draw on.
	 */
	private static final String NOT_INIT = "(VGL)  Renderer hasn't been initialized";

	private GLStandIn gls;
	private PApplet p;
	private VGL vgl;

	@BeforeEach
	void join()
	{
		gls = new GLStandIn();
		p = new PApplet();
		p.g = new PGraphicsOpenGL(gls);
		vgl = new VGL(p);
	}

	// A frame goes through beginGL/endGL, drawing on the GL that beginGL hands out.
	@Test
	void frameClearsOnTheGLFromBeginGL()
	{
		GLStandIn frame = new GLStandIn();
		p.g = new PGraphicsOpenGL(gls) {
			public GL beginGL() { frame.getCalls().add("beginGL"); return frame.getGL(); }
			public void endGL() { frame.getCalls().add("endGL"); }
		};
		VGL vgl = new VGL(p);
		vgl.begin();
		// A single grey level becomes an opaque clear colour, and background() clears both colour
		// and depth.
		vgl.background(0.5f);
		vgl.viewport(640, 480);
		vgl.end();
		assertEquals(List.of("beginGL", "glClearColor(0.5, 0.5, 0.5, 1.0)",
				"glClear(" + (GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT) + ")", "glViewport(0, 0, 640, 480)", "endGL"),
				frame.getCalls());
		assertEquals(List.of(), gls.getCalls());
	}

	/**
	 * VGL built on an explicit GL stays silent. A null GL warns, and so does a VGL after
	 * release().
	 */
	@Test
	void beginWarnsOnlyWithoutAnyGL()
	{
		GL gl = gls.getGL();
		assertEquals("", stderr(() -> new VGL(gl, null).begin()));
		assertEquals("", stderr(() -> new VGL(gl, null).begin(gl)));
		assertTrue(stderr(() -> new VGL((GL) null, null).begin()).contains(NOT_INIT));
		vgl.release();
		assertTrue(stderr(vgl::begin).contains(NOT_INIT));
	}

	// GLU's perspective and look-at matrices reach GL; ortho hands glOrtho (bottom, top).
	@Test
	void perspectiveAndCameraReachGLThroughGLU()
	{
		// With a fovy of 90 degrees, f = 1 / tan(45) = 1. Aspect 2, near 1 and far 3 give element
		// 0 = f / 2 = 0.5, element 10 = (3 + 1) / (1 - 3) = -2 and element 14 = 2 * 3 * 1 / (1 -
		// 3) = -3.
		vgl.perspective(90, 2, 1, 3);
		vgl.camera(5, 0, 0, 0, 0, 0, 0, 1, 0);
		List<String> c = new ArrayList<String>(gls.getCalls());
		assertEquals(List.of(mode(GL.GL_PROJECTION), "glLoadIdentity()"), c.subList(0, 2));
		assertArrayEquals(new double[] { 0.5, 0, 0, 0, 0, 1, 0, 0, 0, 0, -2, -1, 0, 0, -3, 0 }, numbers(c.get(2), "glMultMatrixd"), 1e-9);
		assertTrue(c.get(3).startsWith("glGetFloatv(" + GL.GL_PROJECTION_MATRIX + ", "));
		assertEquals(List.of(mode(GL.GL_MODELVIEW), "glLoadIdentity()"), c.subList(4, 6));
		// The look-at from (5, 0, 0) towards the origin with y up has forward (-1, 0, 0), side (0,
		// 0, -1) and up (0, 1, 0). Stored column-major, its rows give 1 in element 2 and -1 in
		// element 8, and glTranslated then moves by minus the eye.
		assertArrayEquals(new double[] { 0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 1 }, numbers(c.get(6), "glMultMatrixd"), 1e-9);
		assertArrayEquals(new double[] { -5, 0, 0 }, numbers(c.get(7), "glTranslated"), 0);
		assertTrue(c.get(8).startsWith("glGetFloatv(" + GL.GL_MODELVIEW_MATRIX + ", "));
		gls.clearCalls();
		// The vector form of camera must issue the same five modelview calls as the scalar form.
		vgl.camera(new Vector3(5, 0, 0), new Vector3(), new Vector3(0, 1, 0));
		assertEquals(c.subList(4, 9), gls.getCalls());
	}

	/**
	 * The third and fourth arguments reach glOrtho swapped: bottom 0 and top 480 become 480 and 0.
	 * The four-argument form defaults near and far to -1 and 1. Each call ends by resetting the
	 * modelview matrix to identity.
	 */
	@Test
	void orthoPassesBottomBeforeTop()
	{
		vgl.ortho(0, 640, 0, 480, -10, 10);
		vgl.ortho(-2, 2, 1, -1);
		assertEquals(List.of(mode(GL.GL_PROJECTION), "glLoadIdentity()", "glOrtho(0.0, 640.0, 480.0, 0.0, -10.0, 10.0)",
				mode(GL.GL_MODELVIEW), "glLoadIdentity()",
				mode(GL.GL_PROJECTION), "glLoadIdentity()", "glOrtho(-2.0, 2.0, -1.0, 1.0, -1.0, 1.0)",
				mode(GL.GL_MODELVIEW), "glLoadIdentity()"), gls.getCalls().subList(0, 10));
		// the default volume has bottom -1 and top 1, not flipped
		gls.clearCalls();
		vgl.ortho();
		assertEquals("glOrtho(-1.0, 1.0, -1.0, 1.0, -1.0, 1.0)", gls.getCalls().get(2));
	}

	@Test
	void matrixCallsNameTheRightMatrix()
	{
		// A GL that answers each matrix read with the query's name in the first entry.
		GLStandIn gls = new GLStandIn() {
			@Override
			protected Object answer(Method method, Object[] args)
			{
				if (method.getName().equals("glGetFloatv"))
				{
					if (args[1] instanceof float[]) ((float[]) args[1])[(Integer) args[2]] = (Integer) args[0];
					else ((FloatBuffer) args[1]).put(0, (Integer) args[0]);
				}
				return super.answer(method, args);
			}
		};
		p.g = new PGraphicsOpenGL(gls);
		VGL vgl = new VGL(p);
		assertEquals(GL.GL_PROJECTION_MATRIX, vgl.getProjMatrix()._M[0]);
		assertEquals(GL.GL_MODELVIEW_MATRIX, vgl.getViewMatrix()._M[0]);
		assertEquals(GL.GL_TEXTURE_MATRIX, vgl.getTextureMatrix()._M[0]);
		assertEquals(GL.GL_TRANSPOSE_PROJECTION_MATRIX, vgl.getTransposeProjMatrix()._M[0]);
		assertEquals(GL.GL_TRANSPOSE_MODELVIEW_MATRIX, vgl.getTransposeViewMatrix()._M[0]);
		assertEquals(GL.GL_TRANSPOSE_PROJECTION_MATRIX, vgl.getTransposeProjMatrixArray()[0]);
		assertEquals(GL.GL_TRANSPOSE_MODELVIEW_MATRIX, vgl.getTransposeViewMatrixArray()[0]);

		gls.clearCalls();
		vgl.identity(VGL.TEXTURE);
		vgl.setMatrixState(VGL.PROJECTION);
		vgl.identity();
		// An unknown matrix id prints an error and returns an identity matrix. identity(7) prints
		// an error and issues no GL call, and identity() with no argument switches to the
		// modelview matrix before loading identity.
		Matrix[] unknown = new Matrix[1];
		assertTrue(stderr(() -> unknown[0] = vgl.getMatrix(7)).contains("getMatrix: parameter is not supported"));
		assertTrue(stderr(() -> vgl.identity(7)).contains("identity: parameter is not supported"));
		assertEquals(List.of(mode(GL.GL_TEXTURE), "glLoadIdentity()", mode(GL.GL_PROJECTION), mode(GL.GL_MODELVIEW), "glLoadIdentity()"),
				gls.getCalls());
		Matrix identity = new Matrix();
		identity.identity();
		assertArrayEquals(identity._M, unknown[0]._M);
	}

	/**
	 * Two-argument translate uses z = 0. The Vector4 rotation takes w as the angle in degrees and
	 * x, y, z as the axis, and scale(2) scales all three axes.
	 */
	@Test
	void transformsReachGL()
	{
		Matrix m = new Matrix();
		for (int i = 0; i < 16; i++) m._M[i] = i;
		vgl.pushMatrix();
		vgl.translate(1, 2, 3);
		vgl.translate(4, 5);
		vgl.rotateX(30);
		vgl.rotate(new Vector4(0, 0, 1, 45));
		vgl.scale(2);
		vgl.multMatrix(m);
		vgl.loadMatrix(m);
		vgl.popMatrix();
		String M = Arrays.toString(m._M);
		assertEquals(List.of("glPushMatrix()", "glTranslatef(1.0, 2.0, 3.0)", "glTranslatef(4.0, 5.0, 0.0)",
				"glRotatef(30.0, 1.0, 0.0, 0.0)", "glRotatef(45.0, 0.0, 0.0, 1.0)", "glScalef(2.0, 2.0, 2.0)",
				"glMultMatrixf(" + M + ")", "glLoadMatrixf(" + M + ")", "glPopMatrix()"), gls.getCalls());
	}

	/**
	 * setDepthWrite(true) enables the depth test, while setDepthMask passes its flag to
	 * glDepthMask. setVSync maps true and false to swap intervals 1 and 0.
	 */
	@Test
	void renderStateReachesGL()
	{
		vgl.setBlend(true);
		vgl.setAlphaBlend();
		vgl.setAdditiveBlend();
		vgl.setOneBlend();
		vgl.disableBlend();
		vgl.enableLighting(true);
		vgl.enableTexture(false);
		vgl.setDepthWrite(true);
		vgl.setDepthMask(false);
		vgl.setVSync(true);
		vgl.setVSync(false);
		assertEquals(List.of("glEnable(" + GL.GL_BLEND + ")", "glBlendFunc(" + GL.GL_SRC_ALPHA + ", " + GL.GL_ONE_MINUS_SRC_ALPHA + ")",
				"glBlendFunc(" + GL.GL_SRC_ALPHA + ", " + GL.GL_ONE + ")", "glBlendFunc(" + GL.GL_ONE + ", " + GL.GL_ONE + ")",
				"glDisable(" + GL.GL_BLEND + ")", "glEnable(" + GL.GL_LIGHTING + ")", "glDisable(" + GL.GL_TEXTURE_2D + ")",
				"glEnable(" + GL.GL_DEPTH_TEST + ")", "glDepthMask(false)", "setSwapInterval(1)", "setSwapInterval(0)"), gls.getCalls());
	}

	// Immediate drawing.
	@Test
	void drawingSendsVerticesColoursAndTexCoords()
	{
		// rect(1, 1, 0, 1, 2) centres a quad at (1, 1) with half-extents 1 and 2, giving x from 0
		// to 2 and y from -1 to 3. Texture coordinates are scale times the corner plus the offset:
		// u runs from 0.5 to 2.5 and v from 0.25 to 4.25. The fill colour is sent again before
		// every vertex.
		vgl.fill(0.25f, 0.5f, 0.75f, 0.5f);
		vgl.texCoordScale(2, 4);
		vgl.texCoordOffset(0.5f, 0.25f);
		vgl.rect(1, 1, 0, 1, 2);
		assertEquals(List.of(vertex(0, -1, 0), vertex(2, -1, 0), vertex(2, 3, 0), vertex(0, 3, 0)), only("glVertex3f"));
		assertEquals(List.of("glTexCoord2f(0.5, 0.25)", "glTexCoord2f(2.5, 0.25)", "glTexCoord2f(2.5, 4.25)", "glTexCoord2f(0.5, 4.25)"),
				only("glTexCoord2f"));
		assertEquals(Collections.nCopies(4, "glColor4f(0.25, 0.5, 0.75, 0.5)"), only("glColor4f"));

		gls.clearCalls();
		// line() sends the fill colour once after glBegin, while beginShape and vertex send no
		// colour at all.
		vgl.line(new Vector3(), new Vector3(1, 2, 3));
		vgl.beginShape(eFaceType.TRIANGLES);
		vgl.vertex(4, 5, 6);
		vgl.endShape();
		assertEquals(List.of("glBegin(" + GL.GL_LINES + ")", "glColor4f(0.25, 0.5, 0.75, 0.5)", vertex(0, 0, 0), vertex(1, 2, 3), "glEnd()",
				"glBegin(" + GL.GL_TRIANGLES + ")", vertex(4, 5, 6), "glEnd()"), gls.getCalls());
	}

	/**
	 * With flipping on, v = 1 - t - offset: the first corners get 1 - 0 - 0.25 = 0.75 and the far
	 * ones 1 - 1 - 0.25 = -0.25.
	 */
	@Test
	void flippedRectSubtractsTheVOffsetAtEveryCorner()
	{
		vgl.setFlipV(true);
		vgl.texCoordOffset(0, 0.25f);
		vgl.rect(0, 0, 0, 1, 1);
		assertEquals(List.of("glTexCoord2f(0.0, 0.75)", "glTexCoord2f(1.0, 0.75)", "glTexCoord2f(1.0, -0.25)", "glTexCoord2f(0.0, -0.25)"),
				only("glTexCoord2f"));
	}

	/**
	 * rect(x, y, w, h) spans from the corner (10, 20) by width 4 and height 2. Its texture
	 * coordinates run from 0 to the scale, unaffected by the offset and the flip set above.
	 * rect(2, 1) centres a quad on the origin with half-extents 2 and 1.
	 */
	@Test
	void otherRectFormsPlaceTheQuadAsDocumented()
	{
		vgl.setFlipV(true);
		vgl.texCoordScale(2, 4);
		vgl.texCoordOffset(0.5f, 0.25f);
		vgl.rect(10, 20, 4, 2);
		assertEquals(List.of(vertex(10, 20, 0), vertex(14, 20, 0), vertex(14, 22, 0), vertex(10, 22, 0)), only("glVertex3f"));
		assertEquals(List.of("glTexCoord2f(0.0, 0.0)", "glTexCoord2f(2.0, 0.0)", "glTexCoord2f(2.0, 4.0)", "glTexCoord2f(0.0, 4.0)"),
				only("glTexCoord2f"));
		gls.clearCalls();
		vgl.rect(2, 1);
		assertEquals(List.of(vertex(-2, -1, 0), vertex(2, -1, 0), vertex(2, 1, 0), vertex(-2, 1, 0)), only("glVertex3f"));
	}

	@Test
	void gridDrawsEveryRowAndColumn()
	{
		// A 2x2 grid centred on the origin spans -1 to 1. It is drawn as one quad strip per row,
		// each with three column pairs, so the twelfth texture coordinate is the last corner at
		// (1, 1).
		vgl.drawGrid(0, 0, 0, 2, 2, 2, 2);
		List<String> expected = new ArrayList<String>();
		for (int j = 0; j < 2; j++)
		{
			for (int i = 0; i <= 2; i++)
			{
				expected.add(vertex(i - 1, j - 1, 0));
				expected.add(vertex(i - 1, j, 0));
			}
		}
		assertEquals(expected, only("glVertex3f"));
		String strip = "glBegin(" + GL.GL_QUAD_STRIP + ")";
		assertEquals(List.of(strip, "glEnd()", strip, "glEnd()"), only("glBegin", "glEnd"));
		assertEquals("glTexCoord2f(1.0, 1.0)", only("glTexCoord2f").get(11));
	}

	@Test
	void everyShapeTypeStartsItsPrimitive()
	{
		// eFaceType values are expected to map to these primitives in declaration order.
		for (eFaceType ft : eFaceType.values()) vgl.beginShape(ft);
		assertEquals(List.of(GL.GL_POINTS, GL.GL_LINES, GL.GL_TRIANGLES, GL.GL_QUADS, GL.GL_LINE_STRIP, GL.GL_TRIANGLE_STRIP, GL.GL_QUAD_STRIP)
				.stream().map(m -> "glBegin(" + m + ")").toList(), gls.getCalls());
	}

	/**
	 * The name must match a whole space-separated token, so a prefix such as GL_EXT_framebuffer
	 * does not count; a null extension string matches nothing.
	 */
	@Test
	void checkExtensionMatchesWholeNamesOnly()
	{
		gls.setExtensions("GL_ARB_multitexture GL_EXT_framebuffer_object");
		assertTrue(vgl.checkExtension("GL_EXT_framebuffer_object"));
		assertFalse(vgl.checkExtension("GL_ARB_shader_objects"));
		assertFalse(vgl.checkExtension("GL_EXT_framebuffer"));
		gls.setExtensions(null);
		assertFalse(vgl.checkExtension("GL_ARB_multitexture"));
	}

	// ------------------------------------------------------------------------
	private List<String> only(String... prefixes)
	{
		List<String> out = new ArrayList<String>();
		for (String c : gls.getCalls())
		{
			// Appends "(" to each prefix, so "glBegin" does not also pick up a longer call name
			// that merely starts with it.
			for (String prefix : prefixes) if (c.startsWith(prefix + "(")) out.add(c);
		}
		return out;
	}

	private static String mode(int m)
	{
		return "glMatrixMode(" + m + ")";
	}

	private static String vertex(float x, float y, float z)
	{
		return "glVertex3f(" + x + ", " + y + ", " + z + ")";
	}

	private static double[] numbers(String call, String name)
	{
		// Strips the name, the parentheses and any array brackets, then parses the comma-separated
		// numbers.
		assertTrue(call.startsWith(name + "("), call);
		String args = call.substring(name.length() + 1, call.length() - 1).replaceAll("[\\[\\]]", "");
		return Arrays.stream(args.split(", ")).mapToDouble(Double::parseDouble).toArray();
	}

	private static String stderr(Runnable r)
	{
		// Restored in the finally block, so an assertion thrown inside r does not leave System.err
		// redirected.
		PrintStream old = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try
		{
			r.run();
		}
		finally
		{
			System.setErr(old);
		}
		return out.toString();
	}
}
