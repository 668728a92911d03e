package vitamin.scenesimple;

import java.util.ArrayList;

import javax.media.opengl.GL;

import vitamin.VTexture;

/**
 * What MMLoader reads from a scene file. process() runs once after loading; render() draws the
 * meshes on the scene's GL.
 */
public class Scene {
	GL _gl;
	ArrayList<VTexture> _texturePool = new ArrayList<VTexture>();
	ArrayList<Material> _materials = new ArrayList<Material>();
	ArrayList<Light> _lights = new ArrayList<Light>();
	ArrayList<Camera> _cameras = new ArrayList<Camera>();
	ArrayList<Helper> _helpers = new ArrayList<Helper>();
	ArrayList<Mesh> _meshes = new ArrayList<Mesh>();

	public Scene(GL gl) {
		_gl = gl;
	}

	public void addTexture(VTexture tex) {
		// Checks for neither duplicates nor null; getTextureByName returns the first match by
		// name.
		_texturePool.add(tex);
	}

	/** The pool may hold null entries; they are passed over. */
	public VTexture getTextureByName(String name) {
		for (VTexture tex : _texturePool) {
			// name must not be null, because equals is called on it.
			if (tex != null && name.equals(tex._name)) return tex;
		}
		return null;
	}

	Material getMaterialByName(String name) {
		for (Material mat : _materials) {
			// Materials with no name never match, and the first of several with the same name
			// wins.
			if (mat._name != null && mat._name.equals(name)) return mat;
		}
		return null;
	}

	public void addMaterial(Material mat) {
		_materials.add(mat);
	}

	public void addLight(Light light) {
		_lights.add(light);
	}

	public void addCamera(Camera cam) {
		_cameras.add(cam);
	}

	public void addHelper(Helper helper) {
		_helpers.add(helper);
	}

	public void addMesh(Mesh mesh) {
		_meshes.add(mesh);
	}

	/**
	 * Joins multi-materials to their sub-materials and meshes to their materials by name, then
	 * builds each mesh's chunks and tangents. A mesh whose material is not in the scene keeps none
	 * and gets no chunks.
	 */
	public void process() {
		// Multi-materials are resolved before the meshes, so a mesh given one gets its full
		// sub-material list.
		for (Material mat : _materials) {
			if (mat._type == Material.eMaterialType.MULTI) {
				MultiMaterial mmat = (MultiMaterial) mat;
				// Cleared first so that a second process() does not append the entries again.
				mmat._matList.clear();
				for (String name : mmat._nameList) {
					// Null is added for a name not found, which keeps positions aligned with
					// _nameList.
					mmat._matList.add(getMaterialByName(name));
				}
			}
		}
		for (Mesh mesh : _meshes) {
			Material mat = getMaterialByName(mesh._matName);
			if (mat != null) {
				mesh.setMaterial(mat);
				mesh.processChunks();
			}
			// Runs for every mesh, whether or not it has a material.
			mesh.ComputeTBNMatrix();
		}
	}

	public void render() {
		for (Mesh mesh : _meshes) {
			// Meshes draw in the order they were added.
			mesh.renderChunks(_gl);
		}
	}

	public ArrayList<Mesh> getMeshes() {
		// Returns the live list, so adding to it changes what render() draws.
		return _meshes;
	}
}
