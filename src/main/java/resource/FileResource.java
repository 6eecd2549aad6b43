/*
 * Serves stream data from a file on disk. The descriptor, made of a source and a relative path,
 * identifies the resource, while m_path is the actual location read from. Whether the file exists
 * is cached until it is forced, first asked for, or cleared by flush. Each stream request opens
 * the file again, and a missing file is served as null stream data.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

import util.images.IRvFileExt;

public class FileResource extends StreamResource {
	private final StreamDescriptor<Path> m_descriptor;
	/**
	 * null means not yet checked; exists fills it and flush clears it.
	 */
	private Boolean m_cachedExistence;
	@NotNull
	protected final Path m_path;
	
	/**
	 * pathRel goes only into the descriptor, and all disk access uses path.
	 */
	protected FileResource(@NotNull final Path path, @NotNull ISource<Path> source, @NotNull Path pathRel, ResourceManager manager) {
		this(path, new StreamDescriptor<Path>(source, pathRel), manager);				
	}
	FileResource(@NotNull final Path path, @NotNull StreamDescriptor<Path> descriptor, ResourceManager manager) {
		super(manager);
		this.m_descriptor = Objects.requireNonNull(descriptor, "FileResource needs a descriptor");
		this.m_path = Objects.requireNonNull(path, "FileResource needs a path");
	}
	
	@Override public BackingDataType getBackingType() { return Resource.BackingDataType.FILE; }
	
	@Override boolean isTransient() { return true; }
	
	@Override public FileResource addOwner(IOwner<? super IStreamSupplier> owner) { return (FileResource) super.addOwner(owner); }
	public Path getPath() { return this.m_path; }
	/**
	 * -1 because no file content is held in memory.
	 */
	@Override public long 	sizeInRAM(boolean selfOnly)	{ return -1; }
	/**
	 * File.length returns 0 when the file is missing.
	 */
	@Override public long 	sizeAtSource() 				{return m_path.toFile().length(); }

	@Override public IRvFileExt 		getExtension() 				{ return IRvFileExt.RvFileExt.getExtension(this.m_path);}
	@Override public StreamDescriptor<Path> getDescriptor()	{ return m_descriptor; }
	/**
	 * Clears the cache before the parent flush, so a reload rechecks the disk.
	 */
	@Override public synchronized void flush(boolean bReload) { m_cachedExistence = null; super.flush(bReload); }

	@Override public boolean exists(boolean bForce) {
		// Goes to the disk only when forced or not yet checked; otherwise returns the cached
		// answer.
		if (bForce || m_cachedExistence == null) m_cachedExistence = m_path.toFile().exists();
		return m_cachedExistence;
	};	

	@Override synchronized protected IStreamSupplier obtainDataSync() throws IOException {

		// Each getRaw opens a new stream that the caller must close; when the file is missing,
		// null stream data is returned instead of an exception.
		if (exists()) 	return new IStreamSupplier() {
							@Override public InputStream getRaw() throws IOException {return Files.newInputStream(m_path); }
							@Override public IRvFileExt getExtension() { return FileResource.this.getExtension(); }
						};
		else return NullStreamResource.loadNullData();
	}
	
	@Override protected <R> boolean equalsResource(Resource<R> other) {
		if( other instanceof FileResource ) {
			FileResource resource = (FileResource) other;
			// Compares descriptors (source and relative path), not m_path.
			return	this.m_descriptor.equals(resource.m_descriptor);
		} else return false;
	}
	@Override public	String getPathString()	{ return m_path.toString(); }
	@Override public 	String toString() {
		String desc = "FileResource " + super.toString() + " of " + m_descriptor.toString();
		// The tag shows the cached state only and never checks the disk.
		if (m_cachedExistence == null) return "[UNCHECKED] " + desc;
		else if (!m_cachedExistence) return "[MISSING] " + desc;
		return desc;
	}
}
