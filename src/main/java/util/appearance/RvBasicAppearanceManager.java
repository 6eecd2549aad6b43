package util.appearance;

public class RvBasicAppearanceManager { }
