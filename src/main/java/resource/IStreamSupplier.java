package resource;

public interface IStreamSupplier { }
