/*
 * Stand-in for Processing 1.x's PApplet, which no package registry serves. It holds only the
 * members that vitamin and its example use; it opens no window and runs no animation thread.
 */
package processing.core;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.File;

public class PApplet extends Panel {
	public static final float PI = (float) Math.PI;

	public PGraphics g;
	public int width;
	public int height;
	public int mouseX;
	public int mouseY;
	public boolean firstMouse = true;
	public Dimension screen = GraphicsEnvironment.isHeadless() ? new Dimension() : Toolkit.getDefaultToolkit().getScreenSize();
	public String sketchPath = System.getProperty("user.dir");

	public String dataPath(String where) {
		return sketchPath + File.separator + "data" + File.separator + where;
	}
}
