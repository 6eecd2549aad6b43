package resource;

public interface IWatcher<T> extends IOwner<T> { }
