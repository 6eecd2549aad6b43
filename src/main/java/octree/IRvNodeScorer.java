package octree;

public interface IRvNodeScorer {
}
