/*
 * Serves the images packed in a locator pack file as a synchronous stream source keyed by image
 * type. An MSLSource reads the file's blocks once, in createAndRead, and this class then answers
 * each key from that index. load opens a bounded stream on the image's bytes and hands it back in
 * an already completed future.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import cache.DataSource;
import cache.StreamSource;

import pov.LocImageType;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.indexation.ImageResourcePayload;

/**
 * The images of a station read from its locator pack file (see {@link MSLSource}) as a source
 * of streams by image type.
 */
public class MSLDataSource implements StreamSource<LocImageType>
{
	@NotNull private final MSLSource m_msl;

	/**
	 * Private, so every instance comes from createAndRead and holds a pack that was read
	 * successfully.
	 */
	private MSLDataSource(@NotNull MSLSource msl)
	{
		m_msl = msl;
	}

	/** @return null when the file can't be read */
	@Nullable
	public static MSLDataSource createAndRead(@NotNull Path pathMsl, @Nullable RvPanoResourcePack pack)
	{
		MSLSource msl = MSLSource.createAndRead(pathMsl, pack);
		return msl == null ? null : new MSLDataSource(msl);
	}

	/**
	 * load does its work on the calling thread, so callers get a future that is already done.
	 */
	@Override public boolean isAsync()							{ return false; }
	@Override public Class<LocImageType> getKeyClass()			{ return LocImageType.class; }
	@Override public boolean exists(@NotNull LocImageType key)	{ return m_msl.getPayload(key) != null; }
	@Override public String toString(@NotNull LocImageType key)	{ return "Key " + key + " of " + m_msl; }

	@Override
	public CompletableFuture<InputStream> load(@NotNull LocImageType key) throws DataSource.MissingDataException
	{
		ImageResourcePayload payload = m_msl.getPayload(key);
		// A key the pack lacks is thrown at once rather than returned as a failed future.
		if (payload == null)
			throw new DataSource.MissingDataException("Missing image in the locator pack", this, key);
		try {
			return CompletableFuture.completedFuture(MSLSource.openPayload(payload));
		} catch (IOException e) {
			// A failure opening the bytes is carried by the future, not thrown.
			return CompletableFuture.failedFuture(e);
		}
	}
}
