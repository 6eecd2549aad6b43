package resource;

public class MSLSource { }
