package vitamin;

import javax.media.opengl.GL;

/**
 * Asks the renderer's GL for its extensions each time, since the singleton VGL has no GL when it
 * is made.
 */
public class VGLext {
	VGL _vgl;

	public VGLext(VGL vgl) {
		_vgl = vgl;
	}

	public boolean checkExtension(String name) {
		String extensions = _vgl.gl().glGetString(GL.GL_EXTENSIONS);
		if (extensions == null) return false;
		// Matches whole names only, so a name that is a prefix of another does not match.
		for (String ext : extensions.split(" ")) {
			if (ext.equals(name)) return true;
		}
		return false;
	}
}
