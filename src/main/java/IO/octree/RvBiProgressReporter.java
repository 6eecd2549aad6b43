package io.octree;

public class RvBiProgressReporter {
}
