package vitamin;

import java.io.File;

/**
 * Paths against the sketch folder, which is the working directory.
 */
public class VStringUtil {

	public static String sketchPath(String name) {
		return System.getProperty("user.dir") + File.separator + name;
	}

	public static String dataPath(String name) {
		// For example, dataPath("a.png") gives user.dir, then data, then a.png, joined by
		// File.separator.
		return sketchPath("data" + File.separator + name);
	}
}
