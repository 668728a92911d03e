package vitamin.math;

/**
 * The view volume of a camera; Camera keeps one for render purposes.
 */
public class Frustum {
}
