package clash;

public class RvClashEvent {}
