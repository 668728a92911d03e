package vitamin;

/**
 * Which matrix a shader parameter takes, and how it is changed before it is set.
 */
public class VGLMatrix {
	public static final int matrixModelView = 0;
	public static final int matrixProjection = 1;

	public static final int matrixTypeIdentity = 0;
	public static final int matrixTypeInverse = 1;
	public static final int matrixTypeTranspose = 2;
	/**
	 * Applies both steps, with the inverse first.
	 */
	public static final int matrixTypeInverseTranspose = 3;
}
