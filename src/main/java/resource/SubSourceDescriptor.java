package resource;

public class SubSourceDescriptor<K> extends StreamDescriptor<K> { }
