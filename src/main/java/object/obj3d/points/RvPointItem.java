package object.obj3d.points;

public class RvPointItem extends RvPointBaseItem {
}
