package cache;

import java.util.concurrent.CompletableFuture;

import rv3D.NotNull;

/**
 * A source whose loading is synchronous ({@link #loadDataNow_Impl(Object)}); asynchronous
 * requests run that loading on the cache manager's loading threads.
 *
 * @param <TKey> type of key
 * @param <TData> type of data
 */
public abstract class SyncSource<TKey, TData> extends DataSource<TKey, TData>
{
	public SyncSource(@NotNull CacheManager cacheMan, @NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass)
	{
		super(cacheMan, keyClass, dataClass);
	}

	@Override
	protected boolean isAsyncFirst() { return false; }

	@Override
	protected CompletableFuture<TData> startLoading_Impl(TKey key)
	{
		// The call site is recorded here so that a failure logs where the load was asked.
		return CompletableFuture.supplyAsync(AsyncException.wrap(this, key, new Throwable()), getManager().getLoadingExecutor());
	}
}
