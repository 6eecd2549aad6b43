package cache;

public interface DataHandle<TData> { }
