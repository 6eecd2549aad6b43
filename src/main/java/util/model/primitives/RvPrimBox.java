package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvGenericBoxItem;

import util.orga.RvMessageManager;

/** A RvPrimBox primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimBox extends RvPrimitive {

	public double lengthX = 0.;
	public double lengthY = 0.;
	public double lengthZ = 0.;

	public RvPrimBox(RvMessageManager msgMgr) {
		super("Box".toUpperCase(), msgMgr);
	}

	/** A box of less than two non null lengths is a line or a point. */
	public boolean isOneDim() {
		int nbDims = 0;
		for (double l : new double[] { lengthX, lengthY, lengthZ }) {
			if (Math.abs(l) > 1e-9) nbDims++;
		}
		return nbDims <= 1;
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvGenericBoxItem item = new RvGenericBoxItem(appState, project);
		initItem(item);
		// the box's local lengths: Lu along X, height along Y, Lv along Z
		item.set_DUM(lengthX, lengthZ, lengthY, true);
		return finishItem(item, bCompleteCreation);
	}
}
