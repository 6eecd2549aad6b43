package cache;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import rv3D.NotNull;

/** A source that loads its data synchronously (in the current thread)
 * 
 * {@link ImmediateSource} is meant for data that loads extremely quickly or for data that provide very little information. (use {@link #RAM(Class)} in that case)
 * 
 * To create a new instance of this class, simply implement {@link #loadDataNow_Impl(Object)}, {@link DataSource#exists(Object)} and {@link DataSource#toString(Object)}.
 * 
 *
 * @param <TKey>
 * @param <TData>
 */
public abstract class ImmediateSource<TKey,TData> extends DataSource<TKey, TData> {
	
	public ImmediateSource(@NotNull CacheManager cacheMan, @NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass) {
		super(cacheMan, keyClass, dataClass);
	}

	@Override
	protected boolean isAsyncFirst() {
		// getDataOrStartLoading does the work synchronously, so it gives callers nothing over a
		// direct load.
		return false;
	}

	@Override
	protected abstract TData loadDataNow_Impl(@NotNull TKey key) throws IOException;

	/**
	 * Narrows the checked exceptions. Any interruption or execution failure from a shared load is
	 * rethrown unchecked.
	 */
	@Override
	public final TData getOrLoadDataNow(@NotNull TKey key) throws IOException, MissingDataException {
		try {
			return super.getOrLoadDataNow(key);
		} catch (InterruptedException | ExecutionException e) {
			//not supposed to be thrown here
			throw new RuntimeException("Unexpected exception in immediate source",e);
		}
	}

	/**
	 * Loads in the calling thread, which holds startLoading's lock. Load failures become a failed
	 * future instead of being thrown.
	 */
	@Override
	protected final CompletableFuture<TData> startLoading_Impl(TKey key) {
		try {
			//loaded synchronously. there is no need to interrupt anything.
			return CompletableFuture.completedFuture(getOrLoadDataNow(key));
		} catch (MissingDataException | IOException e) {
			return CompletableFuture.failedFuture(e);
		}		
	}
}
