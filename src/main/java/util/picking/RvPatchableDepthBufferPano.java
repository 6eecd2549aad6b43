package util.picking;

public class RvPatchableDepthBufferPano {
}
