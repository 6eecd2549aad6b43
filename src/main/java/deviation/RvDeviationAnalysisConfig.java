package deviation;

public class RvDeviationAnalysisConfig {}
