package resource;

public class MSLDataSource { }
