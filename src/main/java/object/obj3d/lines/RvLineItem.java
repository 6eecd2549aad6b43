package object.obj3d.lines;

import app.deitem.RvDEItem;

public class RvLineItem extends RvDEItem {
}
