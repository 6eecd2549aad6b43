package cache;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import rv3D.Nullable;

/**
 * A view on the data that a {@link DataSource} holds for one key. While a handle is attached,
 * the cache keeps the data; a detached handle attaches again on its next load.
 *
 * @param <TData> type of data
 */
public interface DataHandle<TData>
{
	/** The data, loaded now in this thread if it isn't cached */
	TData getOrLoadData() throws DataSource.MissingDataException, InterruptedException, ExecutionException, IOException;
	/** The data, or a future of it while it loads */
	CompletableFuture<TData> getDataOrStartLoading();
	/** The data, loaded now if needed; null (reported with verbose) if that fails */
	@Nullable TData tryToGetOrLoadData(boolean verbose);
	/** null if not loaded yet */
	@Nullable TData getDataIfCached();
	/** Lets the cache drop the data */
	void detach();
	boolean isDataCached();
	boolean exists();
	/** Replaces the data of this handle's key */
	TData cacheData(TData replacement);
	boolean isAttached();
}
