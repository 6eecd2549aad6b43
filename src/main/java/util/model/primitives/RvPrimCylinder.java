/*
 * Turns a cylinder primitive of a plant model into a cylinder item: createDEItem_ builds the item,
 * calls initItem on it, copies the diameter and height onto it, then returns what finishItem gives
 * back for bCompleteCreation.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvGenericCylinderItem;

import util.orga.RvMessageManager;

/** A RvPrimCylinder primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimCylinder extends RvPrimitive {

	/**
	 * Both sizes stay 0 until set, and are passed to the item unchanged.
	 */
	public double diameter = 0.;
	public double height = 0.;

	public RvPrimCylinder(RvMessageManager msgMgr) {
		super("Cylinder".toUpperCase(), msgMgr);
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvGenericCylinderItem item = new RvGenericCylinderItem(appState, project);
		initItem(item);
		item.setDiameter_DUM(diameter);
		item.setHeight_DUM(height);
		return finishItem(item, bCompleteCreation);
	}
}
