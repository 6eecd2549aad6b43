package octree;

public class RvComponentPayload {
}
