package object.obj3d.volumes;

import app.deitem.RvDEItem;

public class RvGenericTubeItem extends RvDEItem {
}
