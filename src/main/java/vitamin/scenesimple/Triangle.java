package vitamin.scenesimple;

/**
 * Three indices into the mesh's vertex list, and the sub-material the triangle uses.
 */
public class Triangle {
	public int _a;
	public int _b;
	public int _c;
	/**
	 * The constructor leaves _matId at 0.
	 */
	public int _matId;

	public Triangle(int a, int b, int c) {
		_a = a;
		_b = b;
		_c = c;
	}
}
