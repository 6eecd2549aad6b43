package resource;

public class TimedOwner<T> implements IOwner<T> { }
