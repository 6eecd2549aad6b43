package algo.octree;

public enum Phases {}
