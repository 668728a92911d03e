/*
 * Stand-in for Processing 1.x's OpenGL renderer, which no package registry serves. It hands out
 * the GL of the context it is given, made current, and JOGL's own GLU.
 */
package processing.opengl;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;
import javax.media.opengl.glu.GLU;

import processing.core.PGraphics;

public class PGraphicsOpenGL extends PGraphics {
	public GL gl;
	public GLU glu;

	public PGraphicsOpenGL(GLContext context) {
		context.makeCurrent();
		gl = context.getGL();
		glu = new GLU();
	}

	public GL beginGL() {
		return gl;
	}

	/**
	 * Empty here, whereas Processing's endGL restores the state beginGL set up.
	 */
	public void endGL() {
	}
}
