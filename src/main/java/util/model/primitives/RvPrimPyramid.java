/*
 * Holds a pyramid's seven dimensions (x and y at bottom and top, x and y offsets, height), all
 * zero until set. createDEItem_ copies them onto a new pyramid item after initItem has given it
 * the name, metadata and frame.
 */
package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvPyramidItem;

import util.orga.RvMessageManager;

/** A RvPrimPyramid primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimPyramid extends RvPrimitive {

	public double xBottom = 0.;
	public double yBottom = 0.;
	public double xTop = 0.;
	public double yTop = 0.;
	public double xOffset = 0.;
	public double yOffset = 0.;
	public double height = 0.;

	public RvPrimPyramid(RvMessageManager msgMgr) {
		super("Pyramid".toUpperCase(), msgMgr);
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvPyramidItem item = new RvPyramidItem(appState, project);
		initItem(item);
		item.setXBottom_DUM(xBottom);
		item.setYBottom_DUM(yBottom);
		item.setXTop_DUM(xTop);
		item.setYTop_DUM(yTop);
		item.setXOffset_DUM(xOffset);
		item.setYOffset_DUM(yOffset);
		// finishItem then either completes the item's creation or only computes its inner fields,
		// following bCompleteCreation.
		item.setHeight_DUM(height);
		return finishItem(item, bCompleteCreation);
	}
}
