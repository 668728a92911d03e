package vitamin.scenesimple;

import vitamin.math.Matrix;

/**
 * A named node of the scene, placed by its local matrix under the node named _parentName.
 */
public class Object {
	public enum eObjectType { MESH, HELPER }

	public String _name;
	public String _parentName;
	/**
	 * Stays null until set, since the constructor sets nothing.
	 */
	public Matrix _localMatrix;
	public eObjectType _type;

	public Object() {
	}
}
