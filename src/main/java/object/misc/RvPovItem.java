package object.misc;

import app.deitem.RvDEItem;

public class RvPovItem extends RvDEItem {
}
