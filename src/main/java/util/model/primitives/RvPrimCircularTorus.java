package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvCircularTorusItem;

import util.orga.RvMessageManager;

/** A RvPrimCircularTorus primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimCircularTorus extends RvPrimitive {

	public double insideRadius = 0.;
	public double outsideRadius = 0.;
	public double angle = 0.;

	public RvPrimCircularTorus(RvMessageManager msgMgr) {
		super("CircularTorus".toUpperCase(), msgMgr);
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvCircularTorusItem item = new RvCircularTorusItem(appState, project);
		initItem(item);
		item.setOutsideRadius_DUM(outsideRadius);
		item.setInsideRadius_DUM(insideRadius);
		item.setAngle_DUM(angle);
		return finishItem(item, bCompleteCreation);
	}
}
