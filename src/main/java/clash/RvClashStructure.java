package clash;

public class RvClashStructure {}
