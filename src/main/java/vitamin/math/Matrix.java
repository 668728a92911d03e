package vitamin.math;

import java.nio.FloatBuffer;

/**
 * A 4x4 matrix held in _M as 16 floats in column-major order, as OpenGL reads it. A new matrix is
 * all zero.
 */
public class Matrix {
	public float[] _M = new float[16];

	public void identity() {
		for (int i = 0; i < 16; i++) {
			// The diagonal falls on every fifth index: 0, 5, 10 and 15.
			_M[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	/** Transposes in place. */
	public void transpose() {
		for (int r = 0; r < 4; r++) {
			for (int c = r + 1; c < 4; c++) {
				// The element in row r, column c is at c * 4 + r.
				float tmp = _M[c * 4 + r];
				_M[c * 4 + r] = _M[r * 4 + c];
				_M[r * 4 + c] = tmp;
			}
		}
	}

	/**
	 * Inverts in place by Gauss-Jordan elimination with partial pivoting. A singular matrix is
	 * left as it is and false is returned.
	 */
	public boolean inverse() {
		// Works on a copy so that a singular matrix leaves _M untouched.
		float[] a = _M.clone();
		Matrix inv = new Matrix();
		inv.identity();
		float[] b = inv._M;
		for (int c = 0; c < 4; c++) {
			int pivot = c;
			for (int r = c + 1; r < 4; r++) {
				// Picks the largest magnitude at or below the diagonal in column c, to limit
				// rounding.
				if (Math.abs(a[c * 4 + r]) > Math.abs(a[c * 4 + pivot])) pivot = r;
			}
			// Only an exact zero stops the inverse; a nearly singular matrix still inverts, with
			// large entries.
			if (a[c * 4 + pivot] == 0.0f) return false;
			for (int k = 0; k < 4; k++) {
				// Swaps rows c and pivot in every column of both a and b.
				float t = a[k * 4 + c]; a[k * 4 + c] = a[k * 4 + pivot]; a[k * 4 + pivot] = t;
				t = b[k * 4 + c]; b[k * 4 + c] = b[k * 4 + pivot]; b[k * 4 + pivot] = t;
			}
			float d = a[c * 4 + c];
			for (int k = 0; k < 4; k++) {
				a[k * 4 + c] /= d;
				b[k * 4 + c] /= d;
			}
			// Clears column c from every other row; after column 3, a is the identity and b the
			// inverse.
			for (int r = 0; r < 4; r++) {
				float f = a[c * 4 + r];
				if (r == c || f == 0.0f) continue;
				for (int k = 0; k < 4; k++) {
					a[k * 4 + r] -= f * a[k * 4 + c];
					b[k * 4 + r] -= f * b[k * 4 + c];
				}
			}
		}
		System.arraycopy(b, 0, _M, 0, 16);
		return true;
	}

	public float[] getArray() {
		// Returns the live array, not a copy, so writes to it change the matrix.
		return _M;
	}

	/** Wraps _M, so what is written into the buffer lands in this matrix. */
	public FloatBuffer getFloatBuffer() {
		return FloatBuffer.wrap(_M);
	}
}
