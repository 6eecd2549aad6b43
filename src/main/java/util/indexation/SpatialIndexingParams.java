package util.indexation;

public class SpatialIndexingParams {
}
