package resource;

public interface IOwner<T> { }
