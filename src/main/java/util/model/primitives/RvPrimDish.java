package util.model.primitives;

import util.orga.RvMessageManager;

/** A RvPrimDish primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimDish extends RvPrimitive {

	public double diameter = 0.;
	public double height = 0.;

	public RvPrimDish(RvMessageManager msgMgr) {
		super("Dish".toUpperCase(), msgMgr);
	}
}
