package octree;

public interface IRvOctreeComponent {
}
