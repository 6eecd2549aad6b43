package resource;

public class ResourceManager { }
