package cache;

public abstract class AsyncSource<TKey,TData> extends DataSource<TKey,TData> { public AsyncSource(CacheManager m, Class<TKey> k, Class<TData> d){super(m,k,d);} }
