package tasks;

public class RvPanelFade { }
