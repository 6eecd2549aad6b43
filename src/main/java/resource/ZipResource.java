package resource;

public class ZipResource extends StreamResource { }
