package cache;

import java.util.concurrent.ExecutionException;

import rv3D.NotNull;

/**
 * A source whose loading is asynchronous ({@link #startLoading_Impl(Object)}); a synchronous
 * request waits for it.
 *
 * @param <TKey> type of key
 * @param <TData> type of data
 */
public abstract class AsyncSource<TKey, TData> extends DataSource<TKey, TData>
{
	public AsyncSource(@NotNull CacheManager cacheMan, @NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass)
	{
		super(cacheMan, keyClass, dataClass);
	}

	@Override
	protected boolean isAsyncFirst() { return true; }

	@Override
	protected TData loadDataNow_Impl(TKey key) throws InterruptedException, ExecutionException
	{
		return startLoading_Impl(key).get();
	}
}
