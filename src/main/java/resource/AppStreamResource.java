/*
 * Represents a resource packed inside the application jar and addressed by a URL. Its existence is
 * checked once in the constructor by looking up the jar entry, and is rechecked only when
 * exists(true) is called. Data is served through a supplier that opens a new stream from the URL
 * on each request. Equality depends only on the URL, while the descriptor is built from the
 * relative path.
 */
package resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.zip.ZipEntry;

import rv3D.NotNull;

import util.images.IRvFileExt;
import util.logging.Rvlog;

public class AppStreamResource extends StreamResource {
	/**
	 * Returns true only when the URL opens as a jar connection, the jar file URL converts to a
	 * local Path, and the entry exists. Example: for jar:file:/a.jar!/img/x.png, getPath gives
	 * file:/a.jar!/img/x.png; the part after '!' is /img/x.png, and stripping leading slashes
	 * gives the entry name img/x.png.
	 */
	private static boolean doesEntryExist(@NotNull final URL url) {
		try {
			URLConnection c = url.openConnection();
			// Non-jar URLs, such as plain file URLs, are reported as not existing.
			if (!(c instanceof JarURLConnection)) {
				return false;
			}
			final JarURLConnection jarConnection = (JarURLConnection) c;
			final URL jarURL = jarConnection.getJarFileURL();
			// throws when the jar location is not a valid local path
			Paths.get(jarURL.toURI());

			String path = url.getPath();
			final int index = path.indexOf('!');
			path = path.substring(index + 1);
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			ZipEntry entry = jarConnection.getJarFile().getEntry(path);
			if (entry != null) {
				return true;
			}
			else return false;

		} catch (URISyntaxException | IOException e) {
			return false;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}	

	@NotNull
	private final URL m_url;

	/**
	 * Cached existence flag; only exists(true) refreshes it.
	 */
	private boolean m_exists; 

	@NotNull
	private final IRvFileExt m_extension;

	@NotNull
	private Path m_pathRel;	
	public AppStreamResource(@NotNull final URL url, @NotNull final Path pathRel, @NotNull ResourceManager manager) {
		super(manager);
		m_url = Objects.requireNonNull(url);
		m_pathRel = Objects.requireNonNull(pathRel);
		// The constructor pays for one jar lookup per instance.
		m_exists = this.exists(true);
		m_extension = IRvFileExt.find(m_url.getFile());
	}		
		
	@Override
	protected IStreamSupplier obtainDataSync() {
		return new IStreamSupplier() {	
			@Override
			public InputStream getRaw() {				
				try {
					// A new stream is opened on each call, and the caller must close it.
					return m_url.openStream();
				} catch (IOException e) {
					Rvlog.logger.error("error in resource (in-app) : the app doesn't exist.");
					Rvlog.logger.error(Rvlog.toString(e));
					// On failure, the caller gets an empty stream instead of an exception.
					return new ByteArrayInputStream(new byte[]{});
				}				
			}
			@Override
			public IRvFileExt getExtension() {
				return AppStreamResource.this.getExtension();
			}			
		};
	}
	@Override
	protected <G> boolean equalsResource(Resource<G> other) {
		if (other instanceof AppStreamResource) {
			AppStreamResource resource = (AppStreamResource) other;
			// The relative path is ignored, so two instances with the same URL are equal.
			return resource.m_url.equals(this.m_url);
		}
		else return false;
	}
	
	@Override public IRvFileExt	getExtension()		{ return m_extension; }
	@Override public String		getPathString()		{ return this.m_url.toString(); }
	/**
	 * Counts only the characters of the URL string, not the size of the content.
	 */
	@Override public long 		sizeInRAM(boolean selfOnly) { return this.m_url.toString().length(); }
	@Override public String toString()				{ return "StreamResource " + super.toString() + " of " + this.m_url.toString(); }
	@Override public boolean exists(boolean bForce) {
		if( bForce ) {
			m_exists = doesEntryExist(this.m_url);
		}
		return m_exists;
	}
	@Override public BackingDataType getBackingType() { return BackingDataType.IN_JAR_STREAM; }
	@Override public StreamDescriptor getDescriptor() {
		return new StreamDescriptor<Path>(Source.APP_PACKAGE, m_pathRel);
	}
}
