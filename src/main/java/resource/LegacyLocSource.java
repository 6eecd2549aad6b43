package resource;

public class LegacyLocSource { }
