package util.model.primitives;

import util.orga.RvMessageManager;

/** A RvPrimCircularTorus primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimCircularTorus extends RvPrimitive {

	public double insideRadius = 0.;
	public double outsideRadius = 0.;
	public double angle = 0.;

	public RvPrimCircularTorus(RvMessageManager msgMgr) {
		super("CircularTorus".toUpperCase(), msgMgr);
	}
}
