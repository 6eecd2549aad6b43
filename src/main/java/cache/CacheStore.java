package cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;

/**
 * The cached data of one key class and data class, for every source that uses them. An entry is
 * kept while handles are attached to it; the data of an entry left without handles is dropped.
 *
 * @param <TKey> type of key
 * @param <TData> type of data
 */
public class CacheStore<TKey, TData>
{
	/** The data of one key of one source, and the handles attached to it */
	public static class CachedData<TKey, TData>
	{
		@Nullable private TData m_data;
		private boolean m_bHasData = false;
		/** weak, so that a handle nobody holds doesn't keep the data */
		@NotNull private final Set<DataHandle<TData>> m_handles = Collections.newSetFromMap(new WeakHashMap<>());

		/** SUCCESS if attached now, SKIP if it was already */
		public synchronized RvUtil.Result attachHandle(@NotNull DataHandle<TData> handle)
		{
			return m_handles.add(handle) ? RvUtil.Result.SUCCESS : RvUtil.Result.SKIP;
		}

		/** Detaches the handle; the data goes with the last handle */
		public synchronized void detachHandle(@NotNull DataHandle<TData> handle)
		{
			m_handles.remove(handle);
			if (m_handles.isEmpty())
			{
				m_data = null;
				m_bHasData = false;
			}
		}

		public synchronized boolean hasHandle(DataHandle<TData> handle)	{ return m_handles.contains(handle); }
		public synchronized boolean hasHandles()						{ return !m_handles.isEmpty(); }
		synchronized boolean hasData()									{ return m_bHasData && m_data != null; }
		@Nullable synchronized TData getData()							{ return m_data; }

		synchronized void setData(@Nullable TData data)
		{
			m_data = data;
			m_bHasData = data != null;
		}
	}

	@NotNull private final Class<TKey> m_keyClass;
	@NotNull private final Class<TData> m_dataClass;
	/** The entries of each source, the sources being weak so that an unused source goes */
	@NotNull private final Map<DataSource<TKey, TData>, Map<TKey, CachedData<TKey, TData>>> m_entries = new WeakHashMap<>();

	CacheStore(@NotNull Class<TKey> keyClass, @NotNull Class<TData> dataClass)
	{
		m_keyClass = keyClass;
		m_dataClass = dataClass;
	}

	public Class<TKey> keyClass()											{ return m_keyClass; }
	public Class<TData> dataClass()										{ return m_dataClass; }

	@Nullable public synchronized CachedData<TKey, TData> getCache(@NotNull DataSource<TKey, TData> source, @NotNull TKey key)
	{
		Map<TKey, CachedData<TKey, TData>> map = m_entries.get(source);
		return map == null ? null : map.get(key);
	}

	@NotNull public synchronized CachedData<TKey, TData> getOrCreateCache(@NotNull DataSource<TKey, TData> source, @NotNull TKey key)
	{
		return m_entries.computeIfAbsent(source, s -> new HashMap<>()).computeIfAbsent(key, k -> new CachedData<>());
	}

	public boolean hasData(@NotNull DataSource<TKey, TData> source, @NotNull TKey key)
	{
		CachedData<TKey, TData> cache = getCache(source, key);
		return cache != null && cache.hasData();
	}

	@Nullable public TData getDataIfAvailable(@NotNull DataSource<TKey, TData> source, @NotNull TKey key)
	{
		CachedData<TKey, TData> cache = getCache(source, key);
		return cache == null ? null : cache.getData();
	}

	/**
	 * Stores the data of the key, attaching the handle if one is given.
	 * @return the data now stored
	 */
	public TData cacheData(@NotNull DataSource<TKey, TData> source, @NotNull TKey key, @Nullable TData data, @Nullable DataHandle<TData> handle)
	{
		CachedData<TKey, TData> cache = getOrCreateCache(source, key);
		if (handle != null) cache.attachHandle(handle);
		cache.setData(data);
		return cache.getData();
	}
}
