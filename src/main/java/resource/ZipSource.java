/*
 * Names a ZIP archive on disk and creates a ZipResource for each requested entry path. open
 * returns a new read-only ZipFile on every call, which the caller has to close.
 */
package resource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import rv3D.NotNull;

public final class ZipSource implements ISource<Path> {
	private Path m_pathZip;
	public ZipSource(Path pathZip) {
		m_pathZip = pathZip;
	}

	@Override
	public StreamResource obtain(ResourceManager manager, Path pathEntry,
			Object... args) {
		return new ZipResource(pathEntry, this, manager);
	}

	@NotNull
	public ZipFile open() throws ZipException, IOException {
		return new ZipFile( m_pathZip.toFile(), ZipFile.OPEN_READ );
	}

	@Override
	public String toString() {
		return "ZIP file: " + m_pathZip;
	}

}
