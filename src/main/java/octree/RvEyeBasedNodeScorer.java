package octree;

public class RvEyeBasedNodeScorer implements IRvNodeScorer {
}
