/*
 * A four-component float vector, used for colours and directions; set(Vector3, w) copies x, y and
 * z and takes w separately.
 */
package vitamin.math;

public class Vector4 {
	public float x;
	public float y;
	public float z;
	public float w;

	public Vector4() {
	}

	public Vector4(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public void set(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	public void set(Vector3 v, float w) {
		set(v.x, v.y, v.z, w);
	}
}
