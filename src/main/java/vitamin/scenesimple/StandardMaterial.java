/*
 * The shading values of a single material as public fields: four colours, opacity, gloss and
 * specular level, plus texture file names whose loaded VTextures go in a separate list.
 */
package vitamin.scenesimple;

import java.util.ArrayList;
import java.util.Vector;

import vitamin.VTexture;
import vitamin.math.Vector4;

/**
 * _texList stays null until a texture of this material is loaded.
 */
public class StandardMaterial extends Material {
	public boolean _doubleSided;
	public float _opacity;
	public float _glossiness;
	public float _specularLevel;
	public Vector4 _emissive = new Vector4();
	public Vector4 _ambient = new Vector4();
	public Vector4 _diffuse = new Vector4();
	public Vector4 _specular = new Vector4();
	/**
	 * Kept apart from _texNames.size(); nothing here keeps the two equal.
	 */
	public int _numOfTextures;
	public ArrayList<String> _texNames = new ArrayList<String>();
	public Vector<VTexture> _texList;
}
