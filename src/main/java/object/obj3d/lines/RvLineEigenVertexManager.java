package object.obj3d.lines;

public class RvLineEigenVertexManager {
}
