package resource;

public class MonoOwner<T> implements IOwner<T> { }
