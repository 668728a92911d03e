/*
 * A scene light as public fields; it carries the same name, parent and local-matrix fields as
 * Object without extending it.
 */
package vitamin.scenesimple;

import vitamin.math.Matrix;
import vitamin.math.Vector3;
import vitamin.math.Vector4;

public class Light {
	public enum eLightTypes { LT_POINT, LT_DIRECTIONAL, LT_SPOTLIGHT }

	public String _name;
	public String _parentName;
	public Matrix _localMatrix;
	public Vector3 _position = new Vector3();
	public eLightTypes _type;
	public Vector4 _diffuse = new Vector4();
	public Vector4 _direction = new Vector4();
}
