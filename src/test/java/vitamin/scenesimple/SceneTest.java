/*
 * Tests vitamin's scene loader and mesh code against a GL that records each call as text instead
 * of drawing. Before all tests a blank PNG is written to data/brick.png under the working
 * directory, and the path of the scene.mm resource is resolved. Before each test a fresh recording
 * context is wrapped in a sketch and a VGL, so every test starts with an empty call list and new
 * texture names. Tests check the fields of loaded or built objects, then compare recorded calls,
 * each a string "name(arg, arg)" with buffers and arrays shown as bracketed lists.
 */
package vitamin.scenesimple;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.opengl.PGraphicsOpenGL;
import standin.GLStandIn;
import vitamin.VGL;
import vitamin.VTexture;
import vitamin.math.Vector2;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

class SceneTest {
	static String scenePath;
	GLStandIn gls;
	VGL vgl;

	@BeforeAll
	static void writeTexture() throws Exception {
		// The stub PApplet's dataPath builds paths under user.dir/data, so the texture is written
		// there.
		Path data = Paths.get(System.getProperty("user.dir"), "data");
		Files.createDirectories(data);
		// A blank 2x2 image is enough: the tests only check that the texture gets a nonzero name.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB), "png", data.resolve("brick.png").toFile());
		// The resource URL is turned into a file system path because loadScene and MMLoader take a
		// path string.
		scenePath = Paths.get(SceneTest.class.getResource("/scene.mm").toURI()).toString();
	}

	@BeforeEach
	void joinAsSketch() {
		gls = new GLStandIn();
		PApplet p = new PApplet();
		// The renderer constructor makes the recording context current and keeps its GL, so
		// vgl.gl() and every draw call below reach the recorder.
		p.g = new PGraphicsOpenGL(gls);
		vgl = new VGL(p);
	}

	@Test
	void loadSceneBuildsJoinsAndRendersTheScene() {
		Scene scene = vgl.loadScene(scenePath);
		assertNotNull(scene);

		// The casts rely on list order: brick, then plain, then multi.
		assertEquals(3, scene._materials.size());
		StandardMaterial brick = (StandardMaterial) scene._materials.get(0);
		StandardMaterial plain = (StandardMaterial) scene._materials.get(1);
		MultiMaterial multi = (MultiMaterial) scene._materials.get(2);
		assertEquals(Material.eMaterialType.MULTI, multi._type);
		assertVec(brick._diffuse, 0.8f, 0.6f, 0.4f, 1f);
		VTexture tex = scene.getTextureByName("brick.png");
		assertNotNull(tex);
		// The recorder hands out names from 1 upward, so a nonzero id shows glGen ran for this
		// texture.
		assertNotEquals(0, tex.getId());
		assertSame(tex, brick._texList.get(0));
		// A material without a texture keeps a null list rather than an empty one.
		assertNull(plain._texList);
		assertEquals(List.of(brick, plain), multi._matList);

		Light lamp = scene._lights.get(0);
		assertEquals(Light.eLightTypes.LT_POINT, lamp._type);
		// "Color: r g b" is stored as (r, g, b, 1), not (r, b, g, 1)
		assertVec(lamp._diffuse, 0.9f, 0.2f, 0.7f, 1f);
		assertVec(lamp._direction, 0f, 0f, -1f, 1f);
		assertVec3(lamp._position, 4, 5, 6);
		assertEquals(45f, scene._cameras.get(0)._fovy);
		assertVec3(scene._cameras.get(0)._dir, 0, 0, 1);
		assertEquals("dummy", scene._helpers.get(0)._name);

		Mesh floor = scene._meshes.get(0);
		Mesh mirror = scene._meshes.get(1);
		assertSame(brick, floor._mat);
		assertEquals(1, floor._chunkList.size());
		assertEquals(List.of(0, 1, 2), floor._chunkList.get(0)._indexList);
		assertSame(multi, mirror._mat);
		assertEquals(2, mirror._chunkList.size());
		// the mirrored LocalMatrix reverses each face: "0 1 2 0" -> (2, 1, 0), "1 3 2 1" -> (2, 3, 1)
		assertEquals(List.of(2, 1, 0), mirror._chunkList.get(0)._indexList);
		assertEquals(List.of(2, 3, 1), mirror._chunkList.get(1)._indexList);
		assertSame(plain, mirror._chunkList.get(1)._mat);

		// Clearing first keeps the loader's upload calls out of what render is checked against.
		gls.clearCalls();
		scene.render();
		List<String> calls = gls.getCalls();
		// These are membership checks only: the texture's name and 0 must both be bound at some
		// point during render, in any order.
		assertTrue(calls.contains("glBindTexture(" + GL.GL_TEXTURE_2D + ", " + tex.getId() + ")"));
		assertTrue(calls.contains("glBindTexture(" + GL.GL_TEXTURE_2D + ", 0)"));
		// The diffuse colour reaches the recorder as a float buffer, which the recorder prints as
		// a bracketed list.
		assertTrue(calls.contains("glMaterialfv(" + GL.GL_FRONT_AND_BACK + ", " + GL.GL_DIFFUSE + ", [0.8, 0.6, 0.4, 1.0])"));
		// file "1 2 3 4" is position (2, 4, 3) once y and z are swapped
		assertTrue(calls.contains("glVertex3f(2.0, 4.0, 3.0)"));
	}

	@Test
	void loadSceneRejectsOtherNamesAndMissesLfOnlyBlocks(@TempDir Path dir) throws Exception {
		// A null path, a name not ending in .mm, and a missing file all give null instead of
		// throwing.
		assertNull(vgl.loadScene(null));
		assertNull(vgl.loadScene("scene.3ds"));
		assertNull(vgl.loadScene(dir.resolve("missing.mm").toString()));

		// without the trailing "\r" no header matches: the load succeeds with an empty scene
		Path lf = dir.resolve("lf.mm");
		// Turns every CRLF in the real scene into a bare LF.
		Files.writeString(lf, Files.readString(Paths.get(scenePath)).replace("\r\n", "\n"));
		Scene scene = vgl.loadScene(lf.toString());
		assertNotNull(scene);
		assertTrue(scene._materials.isEmpty() && scene._lights.isEmpty() && scene._cameras.isEmpty()
				&& scene._helpers.isEmpty() && scene._meshes.isEmpty() && scene._texturePool.isEmpty());
	}

	@Test
	void debugLogGoesToTheNamedFileAndIsClosed(@TempDir Path dir) throws Exception {
		File log = dir.resolve("export.txt").toFile();
		// MMLoader is called directly so the debug log can be sent to a file of the test's
		// choosing.
		Scene scene = new Scene(vgl.gl());
		assertTrue(new MMLoader(vgl.gl()).load(scenePath, log.getPath(), scene));
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("MatName: brick"));
		assertTrue(text.contains("Material Name: multi"));
		assertEquals(2, scene._meshes.size());
		// a texture missing from the pool is loaded into it, and the camera direction is swapped as the vertices are
		assertNotEquals(0, scene.getTextureByName("brick.png").getId());
		assertFalse(scene._texturePool.contains(null));
		assertVec3(scene._cameras.get(0)._dir, 0, 0, 1);
		// A missing file makes load return false while the log path stays valid.
		assertFalse(new MMLoader(vgl.gl()).load(dir.resolve("missing.mm").toString(), log.getPath(), scene));

		File debug = new File("_vitamin_debug.txt");
		// The file is deleted first so its text can only come from the load below; delete simply
		// returns false when there is nothing to remove.
		debug.delete();
		vgl.loadScene(scenePath);
		text = Files.readString(debug.toPath());
		assertTrue(text.contains("LightColor: 0.9, 0.2, 0.7"), "the debug writer must be closed by load");
		assertTrue(text.contains("MultiMat Name: plain"));
	}

	@Test
	void computeNormalsAveragesFaceNormals() {
		Mesh m = new Mesh();
		m.addVertex(0, 0, 0);
		m.addVertex(1, 0, 0);
		m.addVertex(0, 1, 0);
		m.addVertex(0, 0, 1);
		m.addTriangle(0, 1, 2);
		m.addTriangle(0, 3, 1);
		m.computeNormals();
		// each face normal is cross(p2 - p0, p1 - p0)
		assertVec3(m._triNormals.get(0), 0, 0, -1);
		assertVec3(m._triNormals.get(1), 0, -1, 0);
		// Vertices 0 and 1 lie in both faces, so their normal is (0,-1,-1) normalised to
		// (0,-h,-h), with h = sqrt(0.5); vertices 2 and 3 keep their single face's normal.
		float h = (float) Math.sqrt(0.5);
		assertVec3(m.getVertex(0)._normal, 0, -h, -h);
		assertVec3(m.getVertex(1)._normal, 0, -h, -h);
		assertVec3(m.getVertex(2)._normal, 0, 0, -1);
		assertVec3(m.getVertex(3)._normal, 0, -1, 0);
	}

	@Test
	void chunksFollowSubMaterialsAndEveryRenderPathSendsThem() {
		Mesh m = quad();
		m.getTriangle(0)._matId = 1;
		m.addTriangle(1, 2, 3);
		StandardMaterial a = new StandardMaterial();
		StandardMaterial b = new StandardMaterial();
		a._type = b._type = Material.eMaterialType.STANDARD;
		b._diffuse.set(0.5f, 0.25f, 1f, 1f);
		MultiMaterial mm = new MultiMaterial();
		mm._type = Material.eMaterialType.MULTI;
		// Triangle 0 is on sub-material 1 (b); triangles 1 and 2 keep sub-material 0 (a).
		mm._numSubMaterials = 2;
		mm._matList.add(a);
		mm._matList.add(b);
		m.setMaterial(mm);
		m.processChunks();
		assertEquals(2, m._chunkList.size());
		// Chunks follow sub-material order, and each keeps its triangles' order: triangles 1 and 2
		// go in chunk 0, triangle 0 alone in chunk 1.
		assertEquals(List.of(0, 2, 3, 1, 2, 3), m._chunkList.get(0)._indexList);
		assertEquals(List.of(0, 1, 2), m._chunkList.get(1)._indexList);
		assertSame(b, m._chunkList.get(1)._mat);
		// Tangents are computed first because renderChunksRaw sends them on texture unit 1.
		m.ComputeTBNMatrix();
		GL gl = vgl.gl();

		gls.clearCalls();
		m.renderChunks(gl);
		// chunk 0 (triangles 1 and 2) first, then chunk 1 with material b
		assertEquals(List.of("0.0, 0.0, 5.0", "1.0, 1.0, 5.0", "0.0, 1.0, 5.0", "1.0, 0.0, 5.0", "1.0, 1.0, 5.0", "0.0, 1.0, 5.0",
				"0.0, 0.0, 5.0", "1.0, 0.0, 5.0", "1.0, 1.0, 5.0"), args(gls.getCalls(), "glVertex3f"));
		assertTrue(gls.getCalls().contains("glMaterialfv(" + GL.GL_FRONT_AND_BACK + ", " + GL.GL_DIFFUSE + ", [0.5, 0.25, 1.0, 1.0])"));

		gls.clearCalls();
		m.renderChunksRaw(gl);
		assertEquals(9, args(gls.getCalls(), "glVertex3f").size());
		// Every tangent of the flat quad is (1,0,0), so the list reduces to a single distinct
		// entry.
		assertEquals(List.of(GL.GL_TEXTURE1 + ", 1.0, 0.0, 0.0"), args(gls.getCalls(), "glMultiTexCoord3f").stream().distinct().toList());
		// The raw path sends geometry only and sets no material.
		assertTrue(args(gls.getCalls(), "glMaterialfv").isEmpty());

		gls.clearCalls();
		m.render(gl);
		// Plain render sends a white colour once for each of the nine vertices.
		assertEquals(9, args(gls.getCalls(), "glColor4f").stream().filter("1.0, 1.0, 1.0, 1.0"::equals).count());
		assertEquals("0.0, 0.0, 5.0", args(gls.getCalls(), "glVertex3f").get(0));

		// a strip sends each of its indices once
		gls.clearCalls();
		m._triStripList = new int[] { 0, 1, 3, 2 };
		// Strip order 0,1,3,2 gives corners (0,0), (1,0), (0,1), (1,1).
		m.renderStrips(gl);
		assertEquals(List.of("0.0, 0.0, 5.0", "1.0, 0.0, 5.0", "0.0, 1.0, 5.0", "1.0, 1.0, 5.0"), args(gls.getCalls(), "glVertex3f"));

		gls.clearCalls();
		m.renderVertexNormals(gl, 2f);
		// Lighting is turned off for the normal lines.
		assertTrue(gls.getCalls().contains("glDisable(" + GL.GL_LIGHTING + ")"));
		// Entries 4 and 5 are vertex 2's line: from (1,1,5) along normal (0,0,1) times length 2,
		// ending at (1,1,7).
		assertEquals(List.of("1.0, 1.0, 5.0", "1.0, 1.0, 7.0"), args(gls.getCalls(), "glVertex3f").subList(4, 6));

		PrintStream stdout = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// debug prints to System.out, so stdout is captured and restored in finally even if debug
		// throws.
		System.setOut(new PrintStream(buf));
		try {
			m.debug();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(buf.toString().contains("num of vertices: 4") && buf.toString().contains("num of triangles: 3"));
	}

	@Test
	void tangentIsOrthogonalisedAgainstTheNormalNotThePosition() {
		Mesh m = quad();
		assertTrue(m.ComputeTBNMatrix());
		for (int i = 0; i < 4; i++) {
			// The u direction (1,0,0) is already perpendicular to the normal (0,0,1), so it must
			// come back unchanged at every corner.
			assertVec3(m.getVertex(i)._tangent, 1, 0, 0);
		}
	}

	/** A unit quad in the plane z = 5, normal (0, 0, 1), u along x and v along y. */
	private static Mesh quad() {
		Mesh m = new Mesh("quad");
		float[][] xy = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		for (float[] q : xy) {
			m.addVertex(new Vector3(q[0], q[1], 5), new Vector3(0, 0, 1), new Vector2(q[0], q[1]));
		}
		m.addTriangle(0, 1, 2);
		m.addTriangle(0, 2, 3);
		return m;
	}

	/** The argument text of each recorded call to name, in order. */
	private static List<String> args(List<String> calls, String name) {
		List<String> out = new ArrayList<String>();
		for (String c : calls) {
			// Appending "(" keeps glVertex3fv from matching glVertex3f; the substring drops
			// "name(" and the closing ")".
			if (c.startsWith(name + "(")) out.add(c.substring(name.length() + 1, c.length() - 1));
		}
		return out;
	}

	private static void assertVec3(Vector3 v, float x, float y, float z) {
		// Computed normals get a tolerance of 1e-5, looser than the 1e-6 that assertVec allows for
		// values read from the file.
		assertArrayEquals(new float[] { x, y, z }, new float[] { v.x, v.y, v.z }, 1e-5f);
	}

	private static void assertVec(Vector4 v, float x, float y, float z, float w) {
		assertArrayEquals(new float[] { x, y, z, w }, new float[] { v.x, v.y, v.z, v.w }, 1e-6f);
	}
}
