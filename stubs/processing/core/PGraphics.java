/*
 * Stand-in for Processing 1.x's PGraphics, which no package registry serves: the type of
 * PApplet.g, which the OpenGL renderer extends. It holds no members; vitamin casts g to the renderer.
 */
package processing.core;

public class PGraphics {
}
