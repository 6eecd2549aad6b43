package clash;

public interface IRvClashStructureListener {}
