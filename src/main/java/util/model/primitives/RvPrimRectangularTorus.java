package util.model.primitives;

import util.orga.RvMessageManager;

/** A torus of rectangular section: a circular torus with the height of its section. */
public class RvPrimRectangularTorus extends RvPrimCircularTorus {

	public double height = 0.;

	public RvPrimRectangularTorus(RvMessageManager msgMgr) {
		super(msgMgr);
		type = "RECTANGULARTORUS";
	}
}
