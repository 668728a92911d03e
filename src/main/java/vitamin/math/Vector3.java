/*
 * A three-component float vector with arithmetic, length, dot and cross products, used for
 * positions, normals and rotation axes.
 */
package vitamin.math;

/**
 * The instance methods change this vector in place; the static ones return a new vector.
 */
public class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3 copy() {
		return new Vector3(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public void add(Vector3 v) {
		add(v.x, v.y, v.z);
	}

	public void add(float x, float y, float z) {
		this.x += x;
		this.y += y;
		this.z += z;
	}

	/**
	 * Adds the negated components, so v itself is left unchanged.
	 */
	public void sub(Vector3 v) {
		add(-v.x, -v.y, -v.z);
	}

	public void mul(float s) {
		set(x * s, y * s, z * s);
	}

	/**
	 * The square root of this vector dotted with itself; for (3, 4, 0) that is 5.
	 */
	public float length() {
		return (float) Math.sqrt(dot(this));
	}

	/** A zero vector stays zero. */
	public void normalize() {
		float len = length();
		// The check avoids dividing by zero; (3, 4, 0) becomes (0.6, 0.8, 0).
		if (len > 0) mul(1.0f / len);
	}

	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public static Vector3 sub(Vector3 a, Vector3 b) {
		return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/**
	 * Right-handed: cross((1,0,0), (0,1,0)) gives (0,0,1).
	 */
	public static Vector3 cross(Vector3 a, Vector3 b) {
		return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public static Vector3 mul(Vector3 v, float s) {
		return new Vector3(v.x * s, v.y * s, v.z * s);
	}
}
