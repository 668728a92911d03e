package vitamin;

/**
 * The primitive that VGL.beginShape starts.
 */
public enum eFaceType {
	/**
	 * Reordering these changes each value's ordinal().
	 */
	POINTS, LINES, TRIANGLES, QUADS, LINE_STRIP, TRIANGLE_STRIP, QUAD_STRIP
}
