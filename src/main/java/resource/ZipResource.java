/*
 * Reads one entry of a zip archive as a stream resource. The loaded data is only a supplier: each
 * getRaw call opens the archive again through the source, finds the entry by its path written with
 * forward slashes, and returns a stream that closes the archive when it is closed, so the archive
 * is not held open between reads. exists opens and closes the archive the same way, and equality
 * rests on the source and entry path held in the descriptor.
 */
package resource;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rv3D.NotNull;

import util.images.IRvFileExt;

/**
 * A stream resource read from an entry of a zip archive.
 */
public class ZipResource extends StreamResource
{
	@NotNull private final Path m_pathEntry;
	@NotNull private final ZipSource m_source;
	@NotNull private final StreamDescriptor<Path> m_descriptor;

	public ZipResource(@NotNull Path pathEntry, @NotNull ZipSource source, @NotNull ResourceManager manager)
	{
		super(manager);
		m_pathEntry = pathEntry;
		m_source = source;
		m_descriptor = new StreamDescriptor<>(source, pathEntry);
	}

	/**
	 * Zip entry names use '/', so a path such as a\b.txt is looked up as a/b.txt.
	 */
	private String entryName()									{ return m_pathEntry.toString().replace('\\', '/'); }

	@Override
	protected IStreamSupplier obtainDataSync()
	{
		return new IStreamSupplier()
		{
			@Override
			public InputStream getRaw() throws IOException
			{
				final ZipFile zip = m_source.open();
				ZipEntry entry = zip.getEntry(entryName());
				// Without the entry no stream is returned that could close the archive, so it is
				// closed here before throwing.
				if (entry == null)
				{
					zip.close();
					throw new IOException("no entry " + entryName() + " in " + m_source);
				}
				// closing the stream closes the archive
				return new FilterInputStream(zip.getInputStream(entry))
				{
					@Override public void close() throws IOException { try { super.close(); } finally { zip.close(); } }
				};
			}

			@Override public IRvFileExt getExtension()			{ return ZipResource.this.getExtension(); }
		};
	}

	@Override
	public boolean exists(boolean bForce)
	{
		try (ZipFile zip = m_source.open())
		{
			return zip.getEntry(entryName()) != null;
		}
		catch (IOException e)
		{
			// An archive that cannot be opened counts as lacking the entry.
			return false;
		}
	}

	@Override public StreamDescriptor<Path> getDescriptor()	{ return m_descriptor; }
	@Override public IRvFileExt getExtension()				{ return IRvFileExt.RvFileExt.getExtension(m_pathEntry); }
	@Override public String getPathString()					{ return m_source + "!" + entryName(); }
	@Override public BackingDataType getBackingType()			{ return BackingDataType.ZIP_STREAM; }
	/** Nothing of the archive is held here; each stream reads it again */
	@Override public long sizeInRAM(boolean selfOnly)			{ return -1; }

	@Override
	protected <R> boolean equalsResource(Resource<R> other)
	{
		return other instanceof ZipResource z && m_descriptor.equals(z.m_descriptor);
	}

	@Override public String toString()							{ return "ZipResource " + super.toString() + " of " + getPathString(); }
}
