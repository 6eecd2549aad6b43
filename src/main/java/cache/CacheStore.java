package cache;

public class CacheStore<TKey,TData> { public static class CachedData<TKey,TData> {} }
