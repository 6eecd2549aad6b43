package resource;

public abstract class StreamResource extends Resource<IStreamSupplier> { }
