/*
 * A named scene material; Scene.process() casts any whose type is MULTI to MultiMaterial.
 */
package vitamin.scenesimple;

public class Material {
	public enum eMaterialType { STANDARD, MULTI }

	public String _name;
	public eMaterialType _type;
}
