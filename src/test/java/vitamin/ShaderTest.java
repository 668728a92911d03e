package vitamin;

import static javax.media.opengl.GL.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.opengl.cg.CgGL;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import standin.GLStandIn;
import vitamin.math.Matrix;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

class ShaderTest {
	/**
	 * Shared data directory under the working directory; the shader files written here are also
	 * what addShaderFromFile and addEffectFromFile read back.
	 */
	static final Path DATA = Paths.get(System.getProperty("user.dir"), "data");
	static final String VSRC = "void main() { gl_Position = ftransform(); }\n";
	static final String FSRC = "void main() { gl_FragColor = vec4(1.0); }\n";
	static final String CGSRC = "float4 main(float4 p : POSITION) : POSITION { return p; }\n";
	/**
	 * Absolute paths, so the error messages asserted later contain exactly these strings.
	 */
	static final String VERT = DATA.resolve("sh_test.vert").toString();
	static final String FRAG = DATA.resolve("sh_test.frag").toString();
	static final String CG = DATA.resolve("sh_test.cg").toString();

	GLStandIn gls;
	VGL vgl;

	/**
	 * Rewrites the sources before every test, so a test never depends on files left behind by
	 * another test.
	 */
	@BeforeEach
	void join() throws IOException {
		Files.createDirectories(DATA);
		Files.writeString(Paths.get(VERT), VSRC);
		Files.writeString(Paths.get(FRAG), FSRC);
		Files.writeString(Paths.get(CG), CGSRC);
		join(new GLStandIn());
	}

	void join(GLStandIn g) {
		gls = g;
		PApplet p = new PApplet();
		p.g = new PGraphicsOpenGL(gls);
		vgl = new VGL(p);
	}

	/**
	 * Calls whose names start with glGet are filtered out of the comparison, so status and log
	 * queries may vary without breaking it. The remaining order shows that each stage is created,
	 * sourced, compiled and attached before the next stage starts, and that linking comes after
	 * both.
	 */
	@Test
	void glslShaderCompilesLinksAndRuns() {
		int idx = vgl.addShaderFromFile(VERT, FRAG);
		vgl.setShader(idx);
		assertSame(vgl.getShaderManager()._shaders.get(idx), vgl.getActiveShader());
		vgl.disableShader();
		assertNull(vgl.getActiveShader());

		assertEquals(List.of(
				"glCreateProgram()",
				"glCreateShader(" + GL_VERTEX_SHADER + ")",
				"glShaderSource(2, 1, [" + VSRC + "], null, 0)",
				"glCompileShader(2)",
				"glAttachShader(1, 2)",
				"glCreateShader(" + GL_FRAGMENT_SHADER + ")",
				"glShaderSource(3, 1, [" + FSRC + "], null, 0)",
				"glCompileShader(3)",
				"glAttachShader(1, 3)",
				"glLinkProgram(1)",
				"glUseProgram(1)",
				"glUseProgram(0)"), gls.getCalls().stream().filter(c -> !c.startsWith("glGet")).collect(Collectors.toList()));
	}

	/**
	 * Checks that each setter, on VGL or directly on the Shader, first looks up the uniform
	 * location by name in program 1 and then issues the matching glUniform call.
	 */
	@Test
	void everyParameterKindSetsItsUniformInTheActiveProgram() {
		vgl.enableShader(vgl.addShaderFromFile(VERT, FRAG));
		Shader s = vgl.getActiveShader();
		Matrix m = new Matrix();
		double[] d = new double[16];
		// Fills the float matrix and the double array with the same values 0 to 15, so the double
		// setter must produce the same float list m16.
		for (int i = 0; i < 16; i++) m._M[i] = (float) (d[i] = i);
		String m16 = Arrays.toString(m._M);
		// Drops the program setup calls, so the list holds only the setters' lookups and uniform
		// calls.
		gls.clearCalls();

		vgl.setTextureParameter("tex", 3);
		vgl.setParameter1f("a", 0.5f);
		vgl.setParameter2f("b", 1, 2);
		vgl.setParameter3f("c", 1, 2, 3);
		vgl.setParameter3f("d", new Vector3(4, 5, 6));
		vgl.setParameter4f("e", 1, 2, 3, 4);
		vgl.setParameter4f("f", new Vector4(5, 6, 7, 8));
		vgl.setParameter4x4f("g", m);
		vgl.setMatrixParameterSemantic("h", m._M);
		s.setParameter1i("i", 7);
		s.setParameter1d("j", 2.5);
		s.setParameter3fv("k", new float[] { 1, 2, 3 });
		s.setParameter4fv("l", new float[] { 1, 2, 3, 4 });
		s.setParameter4x4d("n", d);
		s.setParameterSemantic("o", 1);
		s.setParameterSemantic("p", 1, 2);
		s.setParameterSemantic("q", 1, 2, 3);
		s.setParameterSemantic("r", 1, 2, 3, 4);

		// Pairs of uniform name and expected call. Locations follow lookup order, so "tex" gets 0
		// and "r" gets 17. The double 2.5 and the integer semantic 1 both arrive through
		// glUniform1f.
		String[] expected = {
			"tex", "glUniform1i(0, 3)",
			"a", "glUniform1f(1, 0.5)",
			"b", "glUniform2f(2, 1.0, 2.0)",
			"c", "glUniform3f(3, 1.0, 2.0, 3.0)",
			"d", "glUniform3f(4, 4.0, 5.0, 6.0)",
			"e", "glUniform4f(5, 1.0, 2.0, 3.0, 4.0)",
			"f", "glUniform4f(6, 5.0, 6.0, 7.0, 8.0)",
			"g", "glUniformMatrix4fv(7, 1, false, " + m16 + ", 0)",
			"h", "glUniformMatrix4fv(8, 1, false, " + m16 + ", 0)",
			"i", "glUniform1i(9, 7)",
			"j", "glUniform1f(10, 2.5)",
			"k", "glUniform3fv(11, 1, [1.0, 2.0, 3.0], 0)",
			"l", "glUniform4fv(12, 1, [1.0, 2.0, 3.0, 4.0], 0)",
			"n", "glUniformMatrix4fv(13, 1, false, " + m16 + ", 0)",
			"o", "glUniform1f(14, 1.0)",
			"p", "glUniform2f(15, 1.0, 2.0)",
			"q", "glUniform3f(16, 1.0, 2.0, 3.0)",
			"r", "glUniform4f(17, 1.0, 2.0, 3.0, 4.0)" };
		List<String> calls = new ArrayList<String>();
		// Puts a glGetUniformLocation(1, name) before each expected uniform call, because every
		// setter looks its location up again rather than caching it.
		for (int i = 0; i < expected.length; i += 2) {
			calls.add("glGetUniformLocation(1, " + expected[i] + ")");
			calls.add(expected[i + 1]);
		}
		// Exact equality, so any extra call, such as a glUseProgram before each uniform, fails the
		// test.
		assertEquals(calls, gls.getCalls());

		// Without an active shader VGL's setters do nothing.
		vgl.disableShader();
		gls.clearCalls();
		vgl.setParameter1f("a", 1);
		vgl.setTextureParameter("tex", 1);
		vgl.setParameter4x4f("g", VGLMatrix.matrixModelView, VGLMatrix.matrixTypeIdentity);
		vgl.setMatrixParameterSemantic("h", m._M);
		assertEquals(List.of(), gls.getCalls());
	}

	/**
	 * Checks that each matrix semantic reads the right GL matrix and applies its type before
	 * uploading the result as a uniform.
	 */
	@Test
	void matrixSemanticsReadGlAndApplyTheMatrixType() {
		List<Integer> read = new ArrayList<Integer>();
		List<float[]> set = new ArrayList<float[]>();
		join(new GLStandIn() {
			@Override
			protected Object answer(Method method, Object[] args) {
				if (method.getName().equals("glGetFloatv")) {
					read.add((Integer) args[0]);
					FloatBuffer b = (FloatBuffer) args[1];
					// Absolute puts at the buffer's current position leave that position unchanged
					// for the caller.
					for (int i = 0; i < 16; i++) b.put(b.position() + i, translation(1, 2, 3)[i]);
				} else if (method.getName().equals("glUniformMatrix4fv")) {
					// Copies the uploaded array, since the caller may reuse it for the next
					// upload.
					set.add(((float[]) args[3]).clone());
				}
				return super.answer(method, args);
			}
		});
		vgl.enableShader(vgl.addShaderFromFile(VERT, FRAG));

		// The four calls go through three differently named setters and cover identity, inverse,
		// transpose and inverse-transpose.
		vgl.setMatrixParameterSemantic("mv", VGLMatrix.matrixModelView, VGLMatrix.matrixTypeIdentity);
		vgl.setParameter4x4fBySemantic("mvInv", VGLMatrix.matrixModelView, VGLMatrix.matrixTypeInverse);
		vgl.setParameter4x4f("projT", VGLMatrix.matrixProjection, VGLMatrix.matrixTypeTranspose);
		vgl.setMatrixParameterSemantic("normal", VGLMatrix.matrixModelView, VGLMatrix.matrixTypeInverseTranspose);

		assertEquals(List.of(GL_MODELVIEW_MATRIX, GL_MODELVIEW_MATRIX, GL_PROJECTION_MATRIX, GL_MODELVIEW_MATRIX), read);
		// Checks the types' effects on the translation. The inverse negates it to (-1, -2, -3).
		// Transposing moves x, y and z from elements 12 to 14 into elements 3, 7 and 11.
		assertArrayEquals(translation(1, 2, 3), set.get(0), 1e-6f);
		assertArrayEquals(translation(-1, -2, -3), set.get(1), 1e-6f);
		assertArrayEquals(transpose(translation(1, 2, 3)), set.get(2), 1e-6f);
		assertArrayEquals(transpose(translation(-1, -2, -3)), set.get(3), 1e-6f);
	}

	/**
	 * One stage that can't be read or compiled is logged to System.err and left disabled, while
	 * the other stage is still built and attached.
	 */
	@Test
	void unreadableOrFailingStageIsLoggedAndLeftOff() {
		String missing = DATA.resolve("sh_missing.vert").toString();
		String err = capture(true, () -> vgl.addShaderFromFile(missing, FRAG));
		Shader s = vgl.getShaderManager()._shaders.get(0);
		assertTrue(err.contains(missing), err);
		assertFalse(s._vertexShaderEnabled);
		assertTrue(s._fragmentShaderEnabled);
		// A missing vertex file never reaches GL, so the fragment shader takes name 2 right after
		// program 1.
		assertFalse(gls.getCalls().contains("glCreateShader(" + GL_VERTEX_SHADER + ")"));
		assertEquals(List.of("glShaderSource(2, 1, [" + FSRC + "], null, 0)"),
				gls.getCalls().stream().filter(c -> c.startsWith("glShaderSource")).collect(Collectors.toList()));

		// The vertex shader (name 2) fails to compile.
		join(new GLStandIn() {
			@Override
			protected Object answer(Method method, Object[] args) {
				Object result = super.answer(method, args);
				if (method.getName().equals("glGetShaderiv") && args[0].equals(2)) ((int[]) args[2])[0] = GL_FALSE;
				return result;
			}
		});
		err = capture(true, () -> vgl.addShaderFromFile(VERT, FRAG));
		s = vgl.getShaderManager()._shaders.get(0);
		assertTrue(err.contains("Failed to compile " + VERT), err);
		assertFalse(s._vertexShaderEnabled);
		assertTrue(s._fragmentShaderEnabled);
		// The failed vertex shader (2) is not attached, while the fragment shader (3) still is.
		assertFalse(gls.getCalls().contains("glAttachShader(1, 2)"));
		assertTrue(gls.getCalls().contains("glAttachShader(1, 3)"));
	}

	/**
	 * A single .cg file supplies both stages: its source is loaded as a vertex program with the
	 * ARB vertex profile and as a fragment program with the ARB fragment profile.
	 */
	@Test
	void cgEffectLoadsBothStagesAndRuns() {
		int idx = vgl.addEffectFromFile(CG);
		ShaderCG s = (ShaderCG) vgl.getShaderManager()._shaders.get(idx);
		assertEquals(CGSRC, s.vertexProgram._source);
		assertEquals(CgGL.CG_PROFILE_ARBVP1, s.vertexProgram._profile);
		assertEquals(CGSRC, s.fragmentProgram._source);
		assertEquals(CgGL.CG_PROFILE_ARBFP1, s.fragmentProgram._profile);
		assertTrue(s._vertexShaderEnabled && s._fragmentShaderEnabled);

		vgl.setShader(idx);
		assertSame(s, vgl.getActiveShader());
		vgl.disableShader();
		assertNull(vgl.getActiveShader());

		// Zeroing the profiles shows that checkProfiles sets them back to the ARB vertex and
		// fragment profiles.
		s.vertexProfile = 0;
		s.fragmentProfile = 0;
		s.checkProfiles();
		assertEquals(CgGL.CG_PROFILE_ARBVP1, s.vertexProfile);
		assertEquals(CgGL.CG_PROFILE_ARBFP1, s.fragmentProfile);

		// no geometry profile is supported here: the geometry program takes no fragment profile and stays off
		s.load(CG, CG, CG);
		assertEquals(CgGL.CG_PROFILE_UNKNOWN, s.geometryProgram._profile);
		assertFalse(s._geometryShaderEnabled);
	}

	/**
	 * The inner capture swallows System.err. The asserted messages, which name the file and the Cg
	 * read error, are read from what the outer capture took from System.out.
	 */
	@Test
	void cgMissingFileLeavesTheStagesOffAndSaysWhy() {
		String missing = DATA.resolve("sh_missing.cg").toString();
		int[] idx = new int[1];
		String out = capture(false, () -> capture(true, () -> idx[0] = vgl.addEffectFromFile(missing)));
		ShaderCG s = (ShaderCG) vgl.getShaderManager()._shaders.get(idx[0]);
		assertNull(s.vertexProgram);
		assertNull(s.fragmentProgram);
		assertFalse(s._vertexShaderEnabled || s._fragmentShaderEnabled);
		assertTrue(out.contains("Cg error(s) in " + missing), out);
		assertTrue(out.contains("CG_FILE_READ_ERROR"), out);
		assertTrue(out.contains("could not read " + missing), out);

		// With both programs null, setShader and disableShader must still return normally; the
		// test fails if either throws.
		vgl.setShader(idx[0]);
		vgl.disableShader();
	}

	/**
	 * Column-major 4x4 translation, as OpenGL stores it: x, y and z sit in elements 12 to 14.
	 */
	static float[] translation(float x, float y, float z) {
		return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1 };
	}

	/**
	 * Swaps rows and columns of a column-major 4x4; for example, element 12 moves to element 3.
	 */
	static float[] transpose(float[] a) {
		float[] t = new float[16];
		for (int c = 0; c < 4; c++) for (int r = 0; r < 4; r++) t[r * 4 + c] = a[c * 4 + r];
		return t;
	}

	/** Runs r with System.err (or System.out) caught, and returns what it printed there. */
	static String capture(boolean err, Runnable r) {
		// Restored in the finally block, so a runnable that throws does not leave the stream
		// redirected for later tests; the new stream flushes automatically.
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true);
		if (err) System.setErr(ps);
		else System.setOut(ps);
		try {
			r.run();
		} finally {
			if (err) System.setErr(old);
			else System.setOut(old);
		}
		return buf.toString();
	}
}
