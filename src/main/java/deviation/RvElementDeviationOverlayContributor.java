package deviation;

public class RvElementDeviationOverlayContributor {}
