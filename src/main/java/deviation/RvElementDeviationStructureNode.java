package deviation;

public class RvElementDeviationStructureNode {}
