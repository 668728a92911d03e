package vitamin.scenesimple;

import java.util.ArrayList;

/**
 * Scene.process() fills _matList with the scene's materials named in _nameList, in order.
 */
public class MultiMaterial extends Material {
	public int _numSubMaterials;
	public ArrayList<String> _nameList = new ArrayList<String>();
	/**
	 * An entry is null where its name matches no scene material.
	 */
	public ArrayList<Material> _matList = new ArrayList<Material>();
}
