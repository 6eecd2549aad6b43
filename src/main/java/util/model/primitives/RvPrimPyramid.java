package util.model.primitives;

import util.orga.RvMessageManager;

/** A RvPrimPyramid primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimPyramid extends RvPrimitive {

	public double xBottom = 0.;
	public double yBottom = 0.;
	public double xTop = 0.;
	public double yTop = 0.;
	public double xOffset = 0.;
	public double yOffset = 0.;
	public double height = 0.;

	public RvPrimPyramid(RvMessageManager msgMgr) {
		super("Pyramid".toUpperCase(), msgMgr);
	}
}
