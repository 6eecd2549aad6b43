package octree;

public class RvFrustumBasedNodeScorer implements IRvNodeScorer {
}
