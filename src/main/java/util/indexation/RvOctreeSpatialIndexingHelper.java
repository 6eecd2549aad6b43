package util.indexation;

public class RvOctreeSpatialIndexingHelper extends RvSpatialIndexingHelper {
}
