package vitamin.scenesimple;

import vitamin.math.Vector2;
import vitamin.math.Vector3;

/**
 * One vertex line of an .mm file as it was read.
 */
public class MMVertex {
	public int index;
	public Vector3 pos = new Vector3();
	public Vector3 norm = new Vector3();
	/**
	 * The colour is a Vector3 with no alpha, while Vertex keeps a Vector4.
	 */
	public Vector3 color = new Vector3();
	public Vector2 texcoord = new Vector2();
}
