/*
 * Turns a dish primitive of a plant model into a dish item: createDEItem_ builds the item, calls
 * initItem on it, copies the two sizes onto it and returns what finishItem gives back.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvDishItem;

import util.orga.RvMessageManager;

/** A RvPrimDish primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimDish extends RvPrimitive {

	public double diameter = 0.;
	public double height = 0.;

	public RvPrimDish(RvMessageManager msgMgr) {
		super("Dish".toUpperCase(), msgMgr);
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvDishItem item = new RvDishItem(appState, project);
		initItem(item);
		// The primitive's diameter becomes the item's cap diameter; the height is passed as it
		// stands.
		item.setDiameterCap_DUM(diameter);
		item.setHeigth_DUM(height);
		return finishItem(item, bCompleteCreation);
	}
}
