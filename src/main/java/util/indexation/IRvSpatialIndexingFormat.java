package util.indexation;

public interface IRvSpatialIndexingFormat {
}
