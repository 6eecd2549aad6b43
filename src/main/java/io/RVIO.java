package io;

import java.nio.file.Path;

import app.appstate.RvAppState;
import io.files.RvImportOperation;
import notifications.IRvNotifProgress;
import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Entry point of the file input: gives the import operation that loads a file into the current application state.
 */
public final class RVIO {

	private RVIO() {
	}

	/** @return the loader of the given file, for the current application state */
	@NotNull
	public static RvImportOperation loaderFor(@NotNull Path path) {
		return loaderFor(path, null);
	}

	/** @return the loader of the given file, reporting its progress to notif when not null */
	@NotNull
	public static RvImportOperation loaderFor(@NotNull Path path, @Nullable IRvNotifProgress notif) {
		RvImportOperation importer = new RvImportOperation(RvAppState.getCurrent(), path.toFile());
		if (notif != null) {
			importer.setNotif(notif);
		}
		return importer;
	}
}
