package util.indexation;

public abstract class RvSpatialIndexingHelper {
}
