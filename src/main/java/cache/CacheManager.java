package cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import rv3D.NotNull;

/**
 * Holds the caches of the data sources, one {@link CacheStore} per key class and data class, and
 * the threads that load their data.
 */
public class CacheManager
{
	public static final CacheManager DEFAULT = new CacheManager("cache");

	@NotNull private final String m_name;
	@NotNull private final Map<List<Class<?>>, CacheStore<?, ?>> m_stores = new HashMap<>();
	@NotNull private final ExecutorService m_loadingExecutor;

	public CacheManager(@NotNull String name)
	{
		m_name = name;
		AtomicInteger count = new AtomicInteger();
		m_loadingExecutor = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors() / 2), r -> {
			Thread t = new Thread(r, m_name + "-loader-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	/** The threads that load the data asynchronously */
	@NotNull public Executor getLoadingExecutor()							{ return m_loadingExecutor; }

	/** The store of that key class and data class, created on first use */
	@SuppressWarnings("unchecked")
	@NotNull public synchronized <TKey, TData> CacheStore<TKey, TData> getOrCreateStore(@NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass)
	{
		return (CacheStore<TKey, TData>) m_stores.computeIfAbsent(List.of(keyClass, dataClass), k -> new CacheStore<>(keyClass, dataClass));
	}

	@Override public String toString()										{ return "CacheManager " + m_name; }
}
