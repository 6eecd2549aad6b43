package util.appearance;

public class RvManagedAppearance { }
