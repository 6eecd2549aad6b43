package resource;

public class MSLSource implements ISource<pov.LocImageType> { }
