package resource;

public abstract class StringResource extends Resource<String> { }
