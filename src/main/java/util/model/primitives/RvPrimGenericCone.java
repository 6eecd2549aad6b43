/*
 * Turns a generic cone primitive of a plant model into a cone item: createDEItem_ builds the item,
 * calls initItem on it, copies the nine dimensions one setter each, then returns what finishItem
 * gives back for bCompleteCreation.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvGenericConeItem;

import util.orga.RvMessageManager;

/** A RvPrimGenericCone primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimGenericCone extends RvPrimitive {

	/**
	 * All nine values default to 0 and reach the item unchanged, with no check between them.
	 */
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

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvGenericConeItem item = new RvGenericConeItem(appState, project);
		initItem(item);
		item.setDiamBottom_DUM(bottomDiameter);
		item.setDiamTop_DUM(topDiameter);
		item.setHeigth_DUM(height);
		// The offsets and the four shears follow the diameters and height, each to its own setter
		// on the item.
		item.setXOffset_DUM(xOffset);
		item.setYOffset_DUM(yOffset);
		item.setXBottomShear_DUM(xBottomShear);
		item.setYBottomShear_DUM(yBottomShear);
		item.setXTopShear_DUM(xTopShear);
		item.setYTopShear_DUM(yTopShear);
		return finishItem(item, bCompleteCreation);
	}
}
