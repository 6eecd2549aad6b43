package deviation;

public class SkylinePacker {}
