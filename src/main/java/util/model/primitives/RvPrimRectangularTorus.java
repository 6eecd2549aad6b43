/*
 * Extends the circular torus primitive with a section height, and builds a rectangular torus item
 * from the inherited outside radius, inside radius and angle plus that height.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvRectangularTorusItem;

import util.orga.RvMessageManager;

/** A torus of rectangular section: a circular torus with the height of its section. */
public class RvPrimRectangularTorus extends RvPrimCircularTorus {

	public double height = 0.;

	public RvPrimRectangularTorus(RvMessageManager msgMgr) {
		super(msgMgr);
		// Overwrites the type that the superclass constructor set, so the error log of
		// createDEItem names this primitive RECTANGULARTORUS.
		type = "RECTANGULARTORUS";
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvRectangularTorusItem item = new RvRectangularTorusItem(appState, project);
		initItem(item);
		item.setOutsideRadius_DUM(outsideRadius);
		item.setInsideRadius_DUM(insideRadius);
		item.setAngle_DUM(angle);
		item.setHeight_DUM(height);
		return finishItem(item, bCompleteCreation);
	}
}
