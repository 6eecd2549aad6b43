package resource;

public class StreamDescriptor<K> extends Descriptor { }
