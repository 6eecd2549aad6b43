package deviation;

public class RvDeviationMap {}
