package resource;

public class ResourceManagerSystem extends ResourceManager { }
