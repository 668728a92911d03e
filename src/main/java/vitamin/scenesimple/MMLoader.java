/*
 * Builds a Scene from a line-based text file describing materials, multimaterials, lights,
 * cameras, helpers and meshes. The whole file is read into one string and split on newlines, and a
 * loop looks for block header lines such as "Material{". Each branch then pulls a fixed sequence
 * of following lines in order and parses them with small helpers that check a leading label and
 * split the rest on spaces and colons. The field out is shared by both load methods and
 * writeString: each load opens it, writeString appends a debug trace to it, and the load closes it
 * at the end. The flags SWAPYZ and FLIPV change the axis order and the texture V coordinate of
 * what is read.
 */
package vitamin.scenesimple;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.opengl.GL;

import vitamin.VStringUtil;
import vitamin.VTexture;
import vitamin.math.Matrix;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

/**
 * Holds the GL handle used to create textures and the debug writer that is reopened on every load.
 */
public class MMLoader {

	/**
	 * Gates the per-block console messages and every writeString call; the "Loading file" message
	 * and the texture warnings print regardless.
	 */
	private static boolean DEBUG = true;

	/**
	 * out starts null, so writeString writes nothing until a load has opened a debug file.
	 */
	public MMLoader(GL gl) {
		_gl = gl;
		out = null;
	}

	/**
	 * Returns false only when the file cannot be opened or read; a truncated block or an
	 * unparsable float throws out of the method instead. When it returns true, the scene has been
	 * processed.
	 */
	public boolean load(String filename, Scene scene) {
		// Only checked when the JVM runs with assertions enabled; otherwise a null scene fails at
		// its first use further down.
		assert (scene != null);

		FileInputStream fis = null;
		String content = "";
		try {
			fis = new FileInputStream(filename);
		} catch (IOException e) {
			System.err.println("(MMLoader) Couldn't load file: " + filename);
			return false;
		}
		FileChannel fc = fis.getChannel();
		try {

			// One buffer sized to the channel holds the whole file, and its bytes are decoded with
			// the platform default charset.
			ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
			fc.read(bb);
			content = new String(bb.array());
		} catch (IOException e) {
			System.err.println("(MMLoader) Error allocation for file");
			return false;
		}

		try {
			// The debug file is created in the working directory and overwritten on each call; if
			// it cannot be opened, the failure is ignored.
			out = new FileWriter(new File("_vitamin_debug.txt"));
		} catch (IOException e) {
		}

		if (DEBUG)
			println("(MMLoader) Starting to parse mm file");
		// Splitting on "\n" alone leaves a trailing "\r" on every line of a CRLF file, and compare
		// depends on that.
		String delimiters = "\n";
		StringTokenizer tokenizer = new StringTokenizer(content, delimiters);

		println("(MMLoader)  Loading file " + filename);

		// Each pass reads one line and tests it against every header in turn. Because the tests
		// are separate ifs, a test after a branch that ran sees the last line that branch
		// consumed, not a fresh line. Lines that match no header, such as closing braces, are
		// skipped.
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			// The block must list, in this exact order: quoted name, DoubleSided, Opacity,
			// Glossiness, SpecularLevel, Emissive, Ambient, Diffuse, Specular, Textures count,
			// then one line per texture. Labels are checked, never searched for.
			if (compare(token, "Material{")) {
				if (DEBUG)
					println("(MMLoader) Loading material");
				writeString("\n_" + token);
				StandardMaterial mat = new StandardMaterial();
				mat._type = Material.eMaterialType.STANDARD;
				Vector3 v = new Vector3();

				token = tokenizer.nextToken();
				String matName = readStringInQuotes(token);
				writeString("MatName: " + matName);
				mat._name = matName;

				token = tokenizer.nextToken();
				// readInt1 returns -1 when the label differs, and -1 is not 0, so a mislabelled
				// line makes the material double-sided.
				int ival = readInt1(token, "DoubleSided");
				writeString("doubleSided: " + ival);
				if (ival != 0) {
					mat._doubleSided = true;
				} else {
					mat._doubleSided = false;
				}

				token = tokenizer.nextToken();
				// readFloat1 returns -1.0f on a label mismatch, and that value is stored as the
				// opacity.
				float fval = readFloat1(token, "Opacity");
				writeString("Opacity: " + fval);
				mat._opacity = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "Glossiness");
				writeString("Glossiness: " + fval);
				mat._glossiness = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "SpecularLevel");
				writeString("SpecularLevel: " + fval);
				mat._specularLevel = fval;

				token = tokenizer.nextToken();
				// The line must begin with the label Emissive; otherwise readFloat3 returns null
				// and v has no components to read.
				v = readFloat3(token, "Emissive");
				writeString("Emissive: " + v.x + ", " + v.y + ", " + v.z);
				// The RGB triple from the file is widened to RGBA with alpha fixed at 1.
				mat._emissive.set(v, 1.0f);

				token = tokenizer.nextToken();
				v = readFloat3(token, "Ambient");
				writeString("Ambient: " + v.x + ", " + v.y + ", " + v.z);
				mat._ambient.set(v, 1.0f);
				
				token = tokenizer.nextToken();
				v = readFloat3(token, "Diffuse");
				writeString("Diffuse: " + v.x + ", " + v.y + ", " + v.z);
				mat._diffuse.set(v, 1.0f);

				token = tokenizer.nextToken();
				v = readFloat3(token, "Specular");
				writeString("Specular: " + v.x + ", " + v.y + ", " + v.z);
				mat._specular.set(v, 1.0f);

				token = tokenizer.nextToken();
				// This count decides how many further lines are consumed as texture entries; -1
				// from a mismatched label runs the loop zero times.
				ival = readInt1(token, "Textures");
				writeString("Num Textures: " + ival);
				mat._numOfTextures = ival;

				// Each texture name is recorded on the material. A texture already in the scene
				// pool is reused by name. A missing one is loaded from the data path and added to
				// the pool, so later materials naming the same file find it there.
				for (int i = 0; i < ival; ++i) {
					token = tokenizer.nextToken();

					String tmp = readTextureNamesInQuotes(token);
					if (tmp != null) {
						mat._texNames.add(tmp);
						VTexture tex = null;
						// Any exception from the lookup is swallowed, which leaves tex null and
						// causes a fresh load.
						try {
							tex = scene.getTextureByName(tmp);
						} catch (Exception e) {
						}

						if (tex == null) {
							System.out.println("(MMLoader) '" + tmp
									+ "' texture not found in the pool. Load it!");

							tex = new VTexture(_gl);
							tex._name = tmp;
							tex.loadImageFromFile(VStringUtil.dataPath(tmp), true);

							// The list is created on first use, and only newly loaded textures are
							// appended to it; a texture found in the pool is recorded only in
							// _texNames.
							if (mat._texList == null)
								mat._texList = new Vector<VTexture>();
							mat._texList.add(tex);

							scene.addTexture(tex);
						}
					}
				}

				if (DEBUG)
					println("(MMLoader) Add material to scene");
				scene.addMaterial(mat);
			}
			// The layout is quoted name, NumSubMaterials, then one line per sub-material name.
			// Each name line is split on quotes and line ends, and the second piece is kept.
			if (compare(token, "MultiMaterial{")) {
				if (DEBUG)
					println("(MMLoader) Loading multimaterial");
				writeString("\n_" + token);
				MultiMaterial mat = new MultiMaterial();
				mat._type = Material.eMaterialType.MULTI;

				token = tokenizer.nextToken();
				String mmatName = readStringInQuotes(token);
				writeString("MultiMat Name: " + mmatName);
				mat._name = mmatName;

				token = tokenizer.nextToken();
				int ival = readInt1(token, "NumSubMaterials");
				writeString("NumSubMaterials: " + ival);
				mat._numSubMaterials = ival;

				for (int i = 0; i < ival; ++i) {
					token = tokenizer.nextToken();

					String mmatDelimiters = "\"\n\r";
					StringTokenizer mmatTokenizer = new StringTokenizer(token, mmatDelimiters);

					String mmatToken = mmatTokenizer.nextToken();

					// The first piece is whatever precedes the opening quote. For a line such as `
					// Sub: "Brick"\r` the pieces are "  Sub: " and "Brick", so Brick is stored.
					mmatToken = mmatTokenizer.nextToken();
					mat._nameList.add(mmatToken);
					writeString("MultiMat Name: " + mmatToken);
				}

				if (DEBUG)
					println("(MMLoader) Add multimaterial to scene");
				scene.addMaterial(mat);
			}
			// The layout is name, parent, optional LocalMatrix, type, Color, Direction, Intensity,
			// SpotInnerAngle, SpotOuterAngle, ProjectionMap, DecayType, DecayRadius, ShadowColor
			// and ShadowDensity. Only the name, parent, matrix and position, type, color and
			// direction are stored on the light; the remaining lines are read to advance the
			// tokenizer and are echoed to the debug file.
			if (compare(token, "Light{")) {
				if (DEBUG)
					println("(MMLoader) Loading light");
				writeString("\n_" + token);
				Light lit = new Light();
				Vector3 v = new Vector3();

				token = tokenizer.nextToken();
				String litName = readStringInQuotes(token);
				writeString("Name: " + litName);
				lit._name = litName;

				token = tokenizer.nextToken();
				String litParentName = readStringInQuotes(token);
				writeString("ParentName: " + litParentName);
				lit._parentName = litParentName;

				token = tokenizer.nextToken();
				// This line is consumed whether or not it is the matrix header; only when it
				// matches exactly, two leading spaces included, are the next four lines read as
				// matrix rows.
				if (compare(token, "  LocalMatrix:")) {

					// Java evaluates arguments left to right, so the four nextToken calls pass the
					// rows in file order.
					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					lit._localMatrix = localMat;
					// readMatrix3x4 places the fourth file row in _M[3], _M[7] and _M[11]. The
					// position below is taken from _M[12..14] after this transpose.
					lit._localMatrix.transpose();

					lit._position.x = lit._localMatrix._M[12];
					lit._position.y = lit._localMatrix._M[13];
					lit._position.z = lit._localMatrix._M[14];

				}

				token = tokenizer.nextToken();
				String ltype = readStringInQuotes(token);
				writeString("Type: " + ltype);
				// A type string matching none of the three names leaves _type at whatever Light
				// sets by default.
				if (ltype.equals("LIGHT_OMNI")) {
					lit._type = Light.eLightTypes.LT_POINT;
				}
				if (ltype.equals("LIGHT_DIRECTIONAL")) {
					lit._type = Light.eLightTypes.LT_DIRECTIONAL;
				}
				if (ltype.equals("LIGHT_SPOT")) {
					lit._type = Light.eLightTypes.LT_SPOTLIGHT;
				}
				writeString("LightColor: " + lit._type);

				token = tokenizer.nextToken();
				v = readFloat3(token, "Color");
				lit._diffuse.set(v.x, v.y, v.z, 1.0f);
				writeString("LightColor: " + v.x + ", " + v.y + ", " + v.z);

				token = tokenizer.nextToken();
				v = readFloat3(token, "Direction");
				// With SWAPYZ the file's y and z are exchanged, so a file direction of (0, 0, -1)
				// is stored as (0, -1, 0) with w = 1.
				if (SWAPYZ) {
					writeString("LightDirection: " + v.x + ", " + v.z + ", " + v.y);
					lit._direction.set(v.x, v.z, v.y, 1.0f);
				} else {
					writeString("LightDirection: " + v.x + ", " + v.y + ", " + v.z);
					lit._direction.set(v, 1.0f);
				}

				token = tokenizer.nextToken();
				float fval = readFloat1(token, "Intensity");
				writeString("Intensity: " + fval);

				token = tokenizer.nextToken();
				fval = readFloat1(token, "SpotInnerAngle");
				writeString("SpotInnerAngle: " + fval);

				token = tokenizer.nextToken();
				fval = readFloat1(token, "SpotOuterAngle");
				writeString("SpotOuterAngle: " + fval);

				token = tokenizer.nextToken();
				ltype = readStringInQuotes(token);
				writeString("ProjectionMap: " + ltype);

				token = tokenizer.nextToken();
				ltype = readStringInQuotes(token);
				writeString("DecayType: " + ltype);

				token = tokenizer.nextToken();
				fval = readFloat1(token, "DecayRadius");
				writeString("DecayRadius: " + fval);

				token = tokenizer.nextToken();
				v = readFloat3(token, "ShadowColor");
				writeString("ShadowColor: " + v.x + ", " + v.y + ", " + v.z);

				token = tokenizer.nextToken();
				fval = readFloat1(token, "ShadowDensity");
				writeString("ShadowDensity: " + fval);

				if (DEBUG)
					println("(MMLoader) Add light to scene");
				scene.addLight(lit);
			}
			// The layout is name, parent, optional LocalMatrix, type, FOV, Near, Far, Direction,
			// target name, target parent, and an optional target LocalMatrix.
			if (compare(token, "Camera{")) {
				if (DEBUG)
					println("(MMLoader) Loading camera");
				writeString("\n_" + token);
				Camera cam = new Camera();
				Vector3 v = new Vector3();

				token = tokenizer.nextToken();
				String camName = readStringInQuotes(token);
				writeString("Name: " + camName);
				cam._name = camName;

				token = tokenizer.nextToken();
				String camParentName = readStringInQuotes(token);
				writeString("ParentName: " + camParentName);
				cam._parentName = camParentName;

				token = tokenizer.nextToken();
				if (compare(token, "  LocalMatrix:")) {

					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					// Unlike the light and mesh matrices, this one is not transposed, so its
					// translation stays in _M[3], _M[7] and _M[11].
					cam._localMatrix = localMat;

				}

				token = tokenizer.nextToken();
				String camType = readStringInQuotes(token);
				writeString("Camera Type: " + camType);
				cam._type = camType;

				token = tokenizer.nextToken();
				float fval = readFloat1(token, "FOV");
				writeString("FOV: " + fval);
				cam._fovy = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "Near");
				writeString("NearPlane: " + fval);
				cam._nearPlane = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "Far");
				writeString("FarPlane: " + fval);
				cam._farPlane = fval;

				token = tokenizer.nextToken();
				v = readFloat3(token, "Direction");
				// Only the stored direction follows the swap rule used for vertices, (x, z, y).
				if (SWAPYZ) {
					writeString("CamDirection: " + v.x + ", " + -v.z + ", " + v.y);
					cam._dir.set(v.x, v.z, v.y);
				} else {
					writeString("CamDirection: " + v.x + ", " + v.y + ", " + v.z);
					cam._dir.set(v);
				}
				token = tokenizer.nextToken();
				String tName = readStringInQuotes(token);
				writeString("Target Name: " + tName);
				cam._targetName = tName;

				token = tokenizer.nextToken();
				String tParentName = readStringInQuotes(token);
				writeString("Target ParentName: " + tParentName);
				cam._targetParentName = tParentName;

				token = tokenizer.nextToken();
				// As with the first matrix, this line is consumed even when it is not the
				// LocalMatrix header.
				if (compare(token, "  LocalMatrix:")) {

					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					cam._targetLocalMatrix = localMat;

				}

				if (DEBUG)
					println("(MMLoader) Add camera to scene");
				scene.addCamera(cam);
			}
			// A helper carries only a name, a parent and an optional local matrix, stored
			// untransposed.
			if (compare(token, "Helper{")) {
				if (DEBUG)
					println("(MMLoader) Loading helper");
				writeString("\n_" + token);
				Helper help = new Helper();
				help._type = Object.eObjectType.HELPER;

				token = tokenizer.nextToken();
				String name = readStringInQuotes(token);
				writeString("Name: " + name);
				help._name = name;

				token = tokenizer.nextToken();
				name = readStringInQuotes(token);
				writeString("ParentName: " + name);
				help._parentName = name;

				token = tokenizer.nextToken();
				if (compare(token, "  LocalMatrix:")) {
					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					help._localMatrix = localMat;
				}

				if (DEBUG)
					println("(MMLoader) Add helper to scene");
				scene.addHelper(help);
			}
			// The layout is name, parent, optional LocalMatrix, material name, NumTexChannels,
			// Triangles count with its face lines, and Vertices count with its vertex lines.
			if (compare(token, "Mesh{")) {
				if (DEBUG)
					println("(MMLoader) Loading mesh");
				writeString("\n_" + token);
				Mesh mesh = new Mesh();
				mesh._type = Object.eObjectType.MESH;

				token = tokenizer.nextToken();
				String meshName = readStringInQuotes(token);
				writeString("Name: " + meshName);
				mesh._name = meshName;

				token = tokenizer.nextToken();
				String meshParentName = readStringInQuotes(token);
				writeString("ParentName: " + meshParentName);
				mesh._parentName = meshParentName;

				token = tokenizer.nextToken();
				if (compare(token, "  LocalMatrix:")) {
					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					mesh._localMatrix = localMat;
					// Transposing here matters for the row reads below, which take _M[0..2],
					// _M[4..6] and _M[8..10].
					mesh._localMatrix.transpose();
				}

				token = tokenizer.nextToken();
				String meshMatName = readStringInQuotes(token);
				writeString("Material Name: " + meshMatName);
				mesh._matName = meshMatName;

				token = tokenizer.nextToken();
				int ival = readInt1(token, "NumTexChannels");
				writeString("NumTexChannels: " + ival);
				// Each vertex line carries a single u,v pair, so extra channels could not be read
				// even if present.
				if (ival > 1) {
					System.err.println("(MMLoader) Warning: " + filename
							+ " mesh has more than 1 tex channels. we do not support it!!");
				}

				// The scalar triple product of these three rows is the determinant of the upper
				// 3x3 block. Its sign is the same whether or not the block was transposed.
				Vector3 row1 = new Vector3(mesh._localMatrix._M[0], mesh._localMatrix._M[1],
						mesh._localMatrix._M[2]);
				Vector3 row2 = new Vector3(mesh._localMatrix._M[4], mesh._localMatrix._M[5],
						mesh._localMatrix._M[6]);
				Vector3 row3 = new Vector3(mesh._localMatrix._M[8], mesh._localMatrix._M[9],
						mesh._localMatrix._M[10]);

				// For a mirror in x, the rows (-1,0,0), (0,1,0), (0,0,1) give a cross product of
				// (0,0,-1) and a dot product of -1.
				Vector3 cross = Vector3.cross(row1, row2);

				// a negative determinant means a mirrored transform, so the winding is reversed
				float scaling = cross.dot(row3);

				token = tokenizer.nextToken();
				ival = readInt1(token, "Triangles");
				writeString("Triangles: " + ival);
				// A fresh list replaces whatever Mesh held before any triangle is added.
				mesh._triangleList = new ArrayList<Triangle>();

				for (int i = 0; i < ival; ++i) {
					token = tokenizer.nextToken();

					Vector4 v4 = readFaceData(token);
					// Reversing the corner order flips the winding. A face line "0 1 2 5" under a
					// mirrored transform becomes Triangle(2, 1, 0) with _matId 5, and otherwise
					// Triangle(0, 1, 2).
					if (scaling < 0.0f) {

						writeString((int) v4.z + " " + (int) v4.y + " " + (int) v4.x + " "
								+ (int) v4.w);

						Triangle t = new Triangle((int) v4.z, (int) v4.y, (int) v4.x);
						t._matId = (int) v4.w;
						mesh.addTriangle(t);
					} else {

						Triangle t = new Triangle((int) v4.x, (int) v4.y, (int) v4.z);
						t._matId = (int) v4.w;
						mesh.addTriangle(t);
					}
				}

				token = tokenizer.nextToken();
				ival = readInt1(token, "Vertices");
				writeString("Vertices: " + ival);

				// Vertices are appended in file order; the index on each line only goes to the
				// debug file.
				mesh._vertexList = new ArrayList<>();
				for (int i = 0; i < ival; ++i) {
					token = tokenizer.nextToken();
					MMVertex vert = readVertexData(token);
					writeString(vert.index + "-- " + vert.pos.x + " " + vert.pos.y + " "
							+ vert.pos.z + " " + vert.norm.x + " " + vert.norm.y + " "
							+ vert.norm.z + " " + vert.color.x + " " + vert.color.y + " "
							+ vert.color.z + " " + vert.texcoord.x + " " + vert.texcoord.y);

					Vertex v = new Vertex();
					v._position.set(vert.pos);
					v._normal.set(vert.norm);
					// Vertex colour gets alpha 1, matching the material colours.
					v._color.set(vert.color, 1.0f);
					v._texCoord.set(vert.texcoord.x, vert.texcoord.y);
					mesh.addVertex(v);
				}

				if (DEBUG)
					println("(MMLoader) Add mesh to scene");
				scene.addMesh(mesh);
			}
		}

		try {
			// Errors while closing are ignored; the file has already been fully read by this
			// point.
			fc.close();
		} catch (IOException e) {
		}
		try {
			// Closing flushes what FileWriter has buffered, so without this the debug file can be
			// left incomplete.
			if (out != null)
				out.close();
		} catch (IOException e) {
		}

		System.out.println("(MMLoader)  Processing scene...");
		// Runs only after every block in the file has been added to the scene.
		scene.process();

		System.out.println("(MMLoader)  Finished loading: " + filename);

		return true;
	}

	/**
	 * Same line format, but the debug trace goes to outputfile, and only Material, Camera, Helper
	 * and Mesh blocks are recognised. It sets no _type fields, does not store the mesh material
	 * name, and does not call scene.process.
	 */
	public boolean load(String filename, String outputfile, Scene scene) {
		FileInputStream fis = null;
		String content = "";
		try {
			fis = new FileInputStream(filename);
		} catch (IOException e) {
			System.err.println("(MMLoader)  Couldn't load file: " + filename);
			return false;
		}
		FileChannel fc = fis.getChannel();
		try {

			ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
			fc.read(bb);
			content = new String(bb.array());
		} catch (IOException e) {
			System.err.println("(MMLoader)  Error allocation for file");
			return false;
		}

		try {
			out = new FileWriter(new File(outputfile));
		} catch (IOException e) {
		}

		String delimiters = "\n";
		StringTokenizer tokenizer = new StringTokenizer(content, delimiters);

		println("(MMLoader)  Loading file " + filename);

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			if (compare(token, "Material{")) {
				if (DEBUG)
					println("(MMLoader) Loading material");
				writeString("\n_" + token);
				StandardMaterial mat = new StandardMaterial();
				Vector3 v = new Vector3();

				token = tokenizer.nextToken();
				String matName = readStringInQuotes(token);
				writeString("MatName: " + matName);
				mat._name = matName;

				token = tokenizer.nextToken();
				int ival = readInt1(token, "DoubleSided");
				writeString("doubleSided: " + ival);
				if (ival != 0) {
					mat._doubleSided = true;
				} else {
					mat._doubleSided = false;
				}

				token = tokenizer.nextToken();
				float fval = readFloat1(token, "Opacity");
				writeString("Opacity: " + fval);
				mat._opacity = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "Glossiness");
				writeString("Glossiness: " + fval);
				mat._glossiness = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "SpecularLevel");
				writeString("SpecularLevel: " + fval);
				mat._specularLevel = fval;

				token = tokenizer.nextToken();
				v = readFloat3(token, "Emissive");
				writeString("Emissive: " + v.x + ", " + v.y + ", " + v.z);
				mat._emissive.set(v, 1.0f);

				token = tokenizer.nextToken();
				v = readFloat3(token, "Ambient");
				writeString("Ambient: " + v.x + ", " + v.y + ", " + v.z);
				mat._ambient.set(v, 1.0f);
				
				token = tokenizer.nextToken();
				v = readFloat3(token, "Diffuse");
				writeString("Diffuse: " + v.x + ", " + v.y + ", " + v.z);
				mat._diffuse.set(v, 1.0f);

				token = tokenizer.nextToken();
				v = readFloat3(token, "Specular");
				writeString("Specular: " + v.x + ", " + v.y + ", " + v.z);
				mat._specular.set(v, 1.0f);

				token = tokenizer.nextToken();
				ival = readInt1(token, "Textures");
				writeString("Num Textures: " + ival);
				mat._numOfTextures = ival;

				for (int i = 0; i < ival; ++i) {
					token = tokenizer.nextToken();

					// The name is added to the material unchecked, and the pool lookup here is not
					// wrapped in a try.
					String tmp = readTextureNamesInQuotes(token);
					mat._texNames.add(tmp);
					VTexture tex = scene.getTextureByName(tmp);
					if (tex == null) {
						tex = new VTexture(_gl);
						tex._name = tmp;
						// A texture joins the scene pool only if its image loaded; it is never
						// added to the material's _texList in this method.
						if (tex.loadImageFromFile(VStringUtil.dataPath(tmp), true)) {
							scene.addTexture(tex);
						} else {
							System.out.println("(MMLoader) Failed loading texture " + tmp);
						}
					}
				}

				if (DEBUG)
					println("(MMLoader) Add material to scene");
				scene.addMaterial(mat);
			}
			if (compare(token, "Camera{")) {
				if (DEBUG)
					println("(MMLoader) Loading camera");
				writeString("\n_" + token);
				Camera cam = new Camera();
				Vector3 v = new Vector3();

				token = tokenizer.nextToken();
				String camName = readStringInQuotes(token);
				writeString("Name: " + camName);
				cam._name = camName;

				token = tokenizer.nextToken();
				String camParentName = readStringInQuotes(token);
				writeString("ParentName: " + camParentName);
				cam._parentName = camParentName;

				token = tokenizer.nextToken();
				// The line is consumed whether or not it matches, as in the first load.
				if (compare(token, "  LocalMatrix:")) {

					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					cam._localMatrix = localMat;

				}

				token = tokenizer.nextToken();
				String camType = readStringInQuotes(token);
				writeString("Camera Type: " + camType);
				cam._type = camType;

				token = tokenizer.nextToken();
				float fval = readFloat1(token, "FOV");
				writeString("FOV: " + fval);
				cam._fovy = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "Near");
				writeString("NearPlane: " + fval);
				cam._nearPlane = fval;

				token = tokenizer.nextToken();
				fval = readFloat1(token, "Far");
				writeString("FarPlane: " + fval);
				cam._farPlane = fval;

				token = tokenizer.nextToken();
				v = readFloat3(token, "Direction");
				if (SWAPYZ) {
					writeString("CamDirection: " + v.x + ", " + -v.z + ", " + v.y);
					cam._dir.set(v.x, v.z, v.y);
				} else {
					writeString("CamDirection: " + v.x + ", " + v.y + ", " + v.z);
					cam._dir.set(v);

				}

				token = tokenizer.nextToken();
				String tName = readStringInQuotes(token);
				writeString("Target Name: " + tName);
				cam._targetName = tName;

				token = tokenizer.nextToken();
				String tParentName = readStringInQuotes(token);
				writeString("Target ParentName: " + tParentName);
				cam._targetParentName = tParentName;

				token = tokenizer.nextToken();
				if (compare(token, "  LocalMatrix:")) {

					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					cam._targetLocalMatrix = localMat;
				}

				if (DEBUG)
					println("(MMLoader) Add camera to scene");
				scene.addCamera(cam);
			}
			if (compare(token, "Helper{")) {
				if (DEBUG)
					println("(MMLoader) Loading helper");
				writeString("\n_" + token);
				Helper help = new Helper();

				token = tokenizer.nextToken();
				String name = readStringInQuotes(token);
				writeString("Name: " + name);
				help._name = name;

				token = tokenizer.nextToken();
				name = readStringInQuotes(token);
				writeString("ParentName: " + name);
				help._parentName = name;

				token = tokenizer.nextToken();
				if (compare(token, "  LocalMatrix:")) {
					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					help._localMatrix = localMat;
				}

				if (DEBUG)
					println("(MMLoader) Add helper to scene");
				scene.addHelper(help);
			}
			if (compare(token, "Mesh{")) {
				if (DEBUG)
					println("(MMLoader) Loading mesh");
				writeString("\n_" + token);
				Mesh mesh = new Mesh();

				token = tokenizer.nextToken();
				String meshName = readStringInQuotes(token);
				writeString("Name: " + meshName);
				mesh._name = meshName;

				token = tokenizer.nextToken();
				String meshParentName = readStringInQuotes(token);
				writeString("ParentName: " + meshParentName);
				mesh._parentName = meshParentName;

				// The matrix is transposed only when the header matches, which the row reads below
				// rely on.
				token = tokenizer.nextToken();
				if (compare(token, "  LocalMatrix:")) {
					Matrix localMat = readMatrix3x4(tokenizer.nextToken(), tokenizer.nextToken(),
							tokenizer.nextToken(), tokenizer.nextToken());
					mesh._localMatrix = localMat;
					mesh._localMatrix.transpose();
				}

				token = tokenizer.nextToken();
				String meshMatName = readStringInQuotes(token);
				// Read to advance the tokenizer and echoed, but not assigned to the mesh here.
				writeString("Material Name: " + meshMatName);

				token = tokenizer.nextToken();
				int ival = readInt1(token, "NumTexChannels");
				writeString("NumTexChannels: " + ival);
				if (ival > 1) {
					System.err.println("(MMLoader) Warning: " + filename
							+ " mesh has more than 1 tex channels. we do not support it!!");
				}

				Vector3 row1 = new Vector3(mesh._localMatrix._M[0], mesh._localMatrix._M[1],
						mesh._localMatrix._M[2]);
				Vector3 row2 = new Vector3(mesh._localMatrix._M[4], mesh._localMatrix._M[5],
						mesh._localMatrix._M[6]);
				Vector3 row3 = new Vector3(mesh._localMatrix._M[8], mesh._localMatrix._M[9],
						mesh._localMatrix._M[10]);

				Vector3 cross = Vector3.cross(row1, row2);

				float scaling = cross.dot(row3);

				token = tokenizer.nextToken();
				ival = readInt1(token, "Triangles");
				writeString("Triangles: " + ival);
				mesh._triangleList = new ArrayList<Triangle>();

				for (int i = 0; i < ival; ++i) {
					token = tokenizer.nextToken();

					Vector4 v4 = readFaceData(token);
					// Same winding rule as in the first load: a negative determinant reverses
					// corner order.
					if (scaling < 0.0f) {

						writeString((int) v4.z + " " + (int) v4.y + " " + (int) v4.x + " "
								+ (int) v4.w);

						Triangle t = new Triangle((int) v4.z, (int) v4.y, (int) v4.x);
						t._matId = (int) v4.w;
						mesh.addTriangle(t);
					} else {

						Triangle t = new Triangle((int) v4.x, (int) v4.y, (int) v4.z);
						t._matId = (int) v4.w;
						mesh.addTriangle(t);
					}
				}

				token = tokenizer.nextToken();
				ival = readInt1(token, "Vertices");
				writeString("Vertices: " + ival);

				mesh._vertexList = new ArrayList<>();
				for (int i = 0; i < ival; ++i) {
					token = tokenizer.nextToken();
					MMVertex vert = readVertexData(token);
					writeString(vert.index + "-- " + vert.pos.x + " " + vert.pos.y + " "
							+ vert.pos.z + " " + vert.norm.x + " " + vert.norm.y + " "
							+ vert.norm.z + " " + vert.color.x + " " + vert.color.y + " "
							+ vert.color.z + " " + vert.texcoord.x + " " + vert.texcoord.y);

					Vertex v = new Vertex();
					v._position.set(vert.pos);
					v._normal.set(vert.norm);
					v._color.set(vert.color, 1.0f);
					v._texCoord.set(vert.texcoord.x, vert.texcoord.y);
					mesh.addVertex(v);
				}

				if (DEBUG)
					println("(MMLoader) Add mesh to scene");
				scene.addMesh(mesh);
			}
		}

		try {
			// Closing errors are ignored here too, and closing out below flushes the debug file.
			fc.close();
		} catch (IOException e) {
		}
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}

		System.out.println("(MMLoader) Finished loading: " + filename);

		return true;
	}

	/**
	 * Splits on quotes and line ends and returns the fourth piece. For a line such as `  Tex:
	 * "Diffuse" "brick.png"\r` the pieces are "  Tex: ", "Diffuse", " " and "brick.png". A line
	 * with fewer than four pieces throws NoSuchElementException.
	 */
	String readTextureNamesInQuotes(String token) {

		String namesDelimiters = "\"\n\r";
		StringTokenizer namesTokenizer = new StringTokenizer(token, namesDelimiters);

		String namesToken = namesTokenizer.nextToken();

		namesToken = namesTokenizer.nextToken();

		namesToken = namesTokenizer.nextToken();
		namesToken = namesTokenizer.nextToken();

		return namesToken;
	}

	/**
	 * Expects twelve whitespace-separated fields: index, position xyz, normal xyz, colour rgb, u
	 * and v. A missing field throws NoSuchElementException and a bad number throws
	 * NumberFormatException.
	 */
	MMVertex readVertexData(String token) {
		String Delimiters = " \n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);

		int idx = Integer.parseInt(Tokenizer.nextToken());
		float px = Float.parseFloat(Tokenizer.nextToken());
		float py = Float.parseFloat(Tokenizer.nextToken());
		float pz = Float.parseFloat(Tokenizer.nextToken());
		float nx = Float.parseFloat(Tokenizer.nextToken());
		float ny = Float.parseFloat(Tokenizer.nextToken());
		float nz = Float.parseFloat(Tokenizer.nextToken());
		float r = Float.parseFloat(Tokenizer.nextToken());
		float g = Float.parseFloat(Tokenizer.nextToken());
		float b = Float.parseFloat(Tokenizer.nextToken());
		float u0 = Float.parseFloat(Tokenizer.nextToken());
		float v0 = Float.parseFloat(Tokenizer.nextToken());

		MMVertex v = new MMVertex();
		v.index = idx;
		// SWAPYZ applies the same (x, z, y) reordering to both position and normal, so the two
		// stay consistent.
		if (SWAPYZ) {
			v.pos.set(px, pz, py);
		} else {
			v.pos.set(px, py, pz);
		}
		if (SWAPYZ) {
			v.norm.set(nx, nz, ny);
		} else {
			v.norm.set(nx, ny, nz);
		}
		v.color.set(r, g, b);
		// With FLIPV true, v is kept as read; with it false, v = 0.25 becomes 0.75.
		if (FLIPV)
			v.texcoord.set(u0, v0);
		else
			v.texcoord.set(u0, 1.0f - v0);

		return v;
	}

	/**
	 * Returns three corner indices followed by the material id, in file order; the caller decides
	 * whether to reverse them.
	 */
	Vector4 readFaceData(String token) {
		String Delimiters = " \n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);

		int x = Integer.parseInt(Tokenizer.nextToken());
		int y = Integer.parseInt(Tokenizer.nextToken());
		int z = Integer.parseInt(Tokenizer.nextToken());
		int w = Integer.parseInt(Tokenizer.nextToken());

		Vector4 v = new Vector4(x, y, z, w);
		return v;
	}

	/**
	 * Returns the second piece after splitting on quotes and line ends. For `  Name: "Box01"\r`
	 * that is Box01. Returns null when there is no second piece: for a bare `"Box01"` or empty
	 * quotes `  Name: ""`, the delimiters collapse and only one piece remains.
	 */
	String readStringInQuotes(String token) {
		String namesDelimiters = "\"\n\r";
		StringTokenizer namesTokenizer = new StringTokenizer(token, namesDelimiters);

		String namesToken = null;
		try {
			namesToken = namesTokenizer.nextToken();
		} catch (NoSuchElementException e) {
			return null;
		}

		try {
			namesToken = namesTokenizer.nextToken();
		} catch (NoSuchElementException e) {
			return null;
		}

		return namesToken;
	}

	/**
	 * Splits on spaces, colons and line ends, so `  Textures: 2\r` yields the label Textures and
	 * the value 2. Returns -1 for a label mismatch or a non-integer value, so -1 cannot be told
	 * apart from a real -1.
	 */
	int readInt1(String token, String desc) {
		String Delimiters = " :\n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);

		String Token = Tokenizer.nextToken();
		if (!Token.equals(desc)) {
			return -1;
		}

		Token = Tokenizer.nextToken();
		int val = -1;
		try {
			val = Integer.parseInt(Token);
		} catch (NumberFormatException e) {
			// Only integer parsing is caught; a line holding the label and no value still throws
			// NoSuchElementException from the previous call.
			println(e.toString());
		}

		return val;
	}

	/**
	 * Returns null on a label mismatch; the three integers become the components of the vector.
	 */
	Vector3 readInt3(String token, String desc) {
		String Delimiters = " :\n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);

		String Token = Tokenizer.nextToken();

		if (!Token.equals(desc)) {
			return null;
		}

		int x = Integer.parseInt(Tokenizer.nextToken());
		int y = Integer.parseInt(Tokenizer.nextToken());
		int z = Integer.parseInt(Tokenizer.nextToken());

		Vector3 v = new Vector3(x, y, z);
		return v;
	}

	/**
	 * Same rule as readInt3, with a fourth integer.
	 */
	Vector4 readInt4(String token, String desc) {
		String Delimiters = " :\n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);

		String Token = Tokenizer.nextToken();

		if (!Token.equals(desc)) {
			return null;
		}
		Vector4 v;

		int x = Integer.parseInt(Tokenizer.nextToken());
		int y = Integer.parseInt(Tokenizer.nextToken());
		int z = Integer.parseInt(Tokenizer.nextToken());
		int w = Integer.parseInt(Tokenizer.nextToken());

		v = new Vector4(x, y, z, w);

		return v;
	}

	/**
	 * The -1.0f sentinel for a label mismatch is indistinguishable from a stored -1. Unlike
	 * readInt1, a bad number throws here.
	 */
	float readFloat1(String token, String desc) {
		float val;
		String Delimiters = " :\n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);

		String Token = Tokenizer.nextToken();
		if (!Token.equals(desc)) {
			return -1.0f;
		}

		val = Float.parseFloat(Tokenizer.nextToken());

		return val;
	}

	/**
	 * Returns null on a label mismatch and fills z with 0 so that two values fit a Vector3.
	 */
	Vector3 readFloat2(String token, String desc) {
		String Delimiters = " :\n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);

		String Token = Tokenizer.nextToken();

		if (!Token.equals(desc)) {
			return null;
		}

		float x = Float.parseFloat(Tokenizer.nextToken());
		float y = Float.parseFloat(Tokenizer.nextToken());
		Vector3 v = new Vector3(x, y, 0.0f);
		return v;
	}

	/**
	 * Returns null on a label mismatch, so callers must know the label of the line they were
	 * handed.
	 */
	Vector3 readFloat3(String token, String desc) {
		String Delimiters = " :\n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token, Delimiters);
		String Token = Tokenizer.nextToken();
		if (!Token.equals(desc)) {
			return null;
		}

		float x = Float.parseFloat(Tokenizer.nextToken());
		float y = Float.parseFloat(Tokenizer.nextToken());
		float z = Float.parseFloat(Tokenizer.nextToken());

		Vector3 v = new Vector3(x, y, z);
		return v;
	}

	/**
	 * Each of the four lines holds three floats, and the missing fourth column is filled with 0,
	 * 0, 0, 1.
	 */
	Matrix readMatrix3x4(String token0, String token1, String token2, String token3) {
		String Delimiters = " \n\r";
		StringTokenizer Tokenizer = new StringTokenizer(token0, Delimiters);

		float m0 = Float.parseFloat(Tokenizer.nextToken());
		float m1 = Float.parseFloat(Tokenizer.nextToken());
		float m2 = Float.parseFloat(Tokenizer.nextToken());
		float m3 = 0.0f;

		Tokenizer = new StringTokenizer(token1, Delimiters);
		float m4 = Float.parseFloat(Tokenizer.nextToken());
		float m5 = Float.parseFloat(Tokenizer.nextToken());
		float m6 = Float.parseFloat(Tokenizer.nextToken());
		float m7 = 0.0f;

		Tokenizer = new StringTokenizer(token2, Delimiters);
		float m8 = Float.parseFloat(Tokenizer.nextToken());
		float m9 = Float.parseFloat(Tokenizer.nextToken());
		float m10 = Float.parseFloat(Tokenizer.nextToken());
		float m11 = 0.0f;

		Tokenizer = new StringTokenizer(token3, Delimiters);
		float m12 = Float.parseFloat(Tokenizer.nextToken());
		float m13 = Float.parseFloat(Tokenizer.nextToken());
		float m14 = Float.parseFloat(Tokenizer.nextToken());
		float m15 = 1.0f;

		// each row of the file is stored as a column of the matrix
		Matrix m = new Matrix();
		// File row k lands in _M[k], _M[k+4], _M[k+8] and _M[k+12]. A fourth row "5 6 7" sets
		// _M[3]=5, _M[7]=6 and _M[11]=7, and _M[15] is 1.
		m._M[0] = m0;
		m._M[4] = m1;
		m._M[8] = m2;
		m._M[12] = m3;
		m._M[1] = m4;
		m._M[5] = m5;
		m._M[9] = m6;
		m._M[13] = m7;
		m._M[2] = m8;
		m._M[6] = m9;
		m._M[10] = m10;
		m._M[14] = m11;
		m._M[3] = m12;
		m._M[7] = m13;
		m._M[11] = m14;
		m._M[15] = m15;
		return m;
	}

	// lines are expected to end with a carriage return
	boolean compare(String str1, String str2) {
		// A match is exact, leading spaces included. A file saved with LF-only line ends matches
		// no header, so load adds nothing to the scene yet still returns true.
		if (str1.equals(str2 + "\r")) {
			return true;
		}

		return false;
	}

	void writeString(String content) {
		// Does nothing unless DEBUG is set and a load opened out; write errors are ignored.
		if (DEBUG && out != null) {
			try {
				// Each entry ends with a space before the newline.
				content = content + " ";
				out.write(content + "\n");
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Console output that ignores DEBUG unless the caller checks it first.
	 */
	void println(String str) {
		System.out.println(str);
	}

	/**
	 * When true, positions, normals, and light and camera directions have y and z exchanged;
	 * matrices are read without any swap.
	 */
	private boolean SWAPYZ = true;
	/**
	 * When true, the file's v coordinate is used as is; when false, it is replaced by 1 - v.
	 */
	private boolean FLIPV = true;
	/**
	 * Shared by both load methods and writeString; each load reopens it and closes it at the end.
	 */
	FileWriter out;
	/**
	 * Passed to every VTexture created while loading materials.
	 */
	GL _gl;

}
