package util.picking;

public class RvPickingManager {
}
