package util.model.primitives;

import util.orga.RvMessageManager;

/** A RvPrimGenericCone primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimGenericCone extends RvPrimitive {

	public double bottomDiameter = 0.;
	public double topDiameter = 0.;
	public double height = 0.;
	public double xOffset = 0.;
	public double yOffset = 0.;
	public double xBottomShear = 0.;
	public double yBottomShear = 0.;
	public double xTopShear = 0.;
	public double yTopShear = 0.;

	public RvPrimGenericCone(RvMessageManager msgMgr) {
		super("GenericCone".toUpperCase(), msgMgr);
	}
}
