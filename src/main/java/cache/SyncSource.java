package cache;

public abstract class SyncSource<TKey,TData> extends DataSource<TKey,TData> { public SyncSource(CacheManager m, Class<TKey> k, Class<TData> d){super(m,k,d);} }
