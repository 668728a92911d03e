package vitamin.math;

public class Quaternion {
	public float x;
	public float y;
	public float z;
	public float w;

	public Quaternion() {
	}

	/** Makes this the rotation of the given angle, in radians, about the axis. */
	public void rotateAxis(Vector3 axis, float radians) {
		// Copied so that normalizing leaves the caller's axis unchanged.
		Vector3 a = axis.copy();
		a.normalize();
		// Uses the half angle: 90 degrees about y gives w = cos 45 = 0.707 and y = 0.707.
		float s = (float) Math.sin(radians / 2.0f);
		set((float) Math.cos(radians / 2.0f), Vector3.mul(a, s));
	}

	public void set(float w, Vector3 v) {
		this.w = w;
		x = v.x;
		y = v.y;
		z = v.z;
	}

	/**
	 * For a unit quaternion this is the inverse rotation.
	 */
	public void conjugate() {
		x = -x;
		y = -y;
		z = -z;
	}

	/** The Hamilton product a * b. */
	public static Quaternion mul(Quaternion a, Quaternion b) {
		// Not commutative: when rotating by q v q*, mul(a, b) applies b first, then a.
		Quaternion q = new Quaternion();
		q.w = a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z;
		q.x = a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y;
		q.y = a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x;
		q.z = a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w;
		return q;
	}
}
