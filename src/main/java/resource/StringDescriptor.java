package resource;

public class StringDescriptor extends Descriptor { }
