package deviation;

public class RvElementDeviationStructure {}
