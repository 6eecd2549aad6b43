package octree;

public class RvTanBasedNodeScorer implements IRvNodeScorer {
}
