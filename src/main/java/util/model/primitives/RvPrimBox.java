package util.model.primitives;

import util.orga.RvMessageManager;

/** A RvPrimBox primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimBox extends RvPrimitive {

	public double lengthX = 0.;
	public double lengthY = 0.;
	public double lengthZ = 0.;

	public RvPrimBox(RvMessageManager msgMgr) {
		super("Box".toUpperCase(), msgMgr);
	}
}
