package resource;

public class ImageDescriptor extends Descriptor { }
