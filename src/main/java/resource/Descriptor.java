package resource;

public abstract class Descriptor { }
