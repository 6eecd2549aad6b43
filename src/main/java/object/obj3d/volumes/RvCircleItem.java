package object.obj3d.volumes;

import object.obj3d.points.RvPointBaseItem;

public class RvCircleItem extends RvPointBaseItem {
}
