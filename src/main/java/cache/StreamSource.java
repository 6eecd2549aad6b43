package cache;

public interface StreamSource<TKey> { }
