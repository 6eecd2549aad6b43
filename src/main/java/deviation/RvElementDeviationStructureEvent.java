package deviation;

public class RvElementDeviationStructureEvent {}
