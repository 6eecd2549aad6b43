package clash;

public class RvClashStructureEvent {}
