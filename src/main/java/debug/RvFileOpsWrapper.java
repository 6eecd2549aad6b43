package debug;

import java.io.File;

/**
 * Creates the files of the file operations, so that they can be watched in one place.
 */
public final class RvFileOpsWrapper {

	private RvFileOpsWrapper() {
	}

	public static File GetFile(String path) {
		return new File(path);
	}
}
