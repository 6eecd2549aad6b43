package octree;

public class RvOrthographicNodeScorer implements IRvNodeScorer {
}
