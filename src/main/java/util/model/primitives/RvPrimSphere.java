package util.model.primitives;

import util.orga.RvMessageManager;

/** A RvPrimSphere primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimSphere extends RvPrimitive {

	public double diameter = 0.;

	public RvPrimSphere(RvMessageManager msgMgr) {
		super("Sphere".toUpperCase(), msgMgr);
	}
}
