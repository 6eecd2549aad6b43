package util.model.primitives;

import util.orga.RvMessageManager;

/** A RvPrimCylinder primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimCylinder extends RvPrimitive {

	public double diameter = 0.;
	public double height = 0.;

	public RvPrimCylinder(RvMessageManager msgMgr) {
		super("Cylinder".toUpperCase(), msgMgr);
	}
}
