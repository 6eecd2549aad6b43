package cache;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import rv3D.NotNull;

/**
 * Opens streams of data by key (files, archive entries...).
 *
 * @param <TKey> type of key
 */
public interface StreamSource<TKey>
{
	/** false if {@link #load(Object)} always returns a completed future */
	boolean isAsync();
	Class<TKey> getKeyClass();
	boolean exists(@NotNull TKey key);
	String toString(@NotNull TKey key);
	/** The stream of the key's data, which the caller closes */
	CompletableFuture<InputStream> load(@NotNull TKey key) throws DataSource.MissingDataException;

	/** This source, reached through keys of another type converted to this source's keys */
	default <TKeyNew> StreamSource<TKeyNew> withKey(@NotNull Function<TKeyNew, TKey> converter, @NotNull Class<TKeyNew> newKeyClass)
	{
		return new SourceUtil.KeyMappedStreamSource<>(converter, newKeyClass, this);
	}
}
