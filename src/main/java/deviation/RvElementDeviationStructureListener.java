package deviation;

public interface RvElementDeviationStructureListener {}
