package octree;

public class NodeRepresentation {
}
