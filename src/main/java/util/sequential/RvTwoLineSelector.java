/*
 * Lets the user pick two segment lines one after the other and creates a point where they
 * intersect. createStages defines two stages that each accept a line item. canAddItem turns away
 * anything that is not a segment. Once both lines are chosen, compileResult passes them to
 * intersectionLineLine, which builds the point in the first line's project and then adds it beside
 * the first line.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

public class RvTwoLineSelector extends RvSequentialSelector {

	public RvTwoLineSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}
	public RvTwoLineSelector(JToolBar toolbar, int iIconSize) {
		super(toolbar, iIconSize);
	}

	public RvTwoLineSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}

	@Override
	public List<RvSelectionStage> createStages() {
		return RvUtil.listOf(
				new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine"), "cursorSelect"),
				new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectLine2"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createPointFromTwoLines"); }

	@Override
	public String getMenuIcon() {
		return "icons/toolbar/sequential/Fr-point-two-lines.png";
	}

	@Override
	public boolean canAddItem(Object item) {
		// The base class rules are applied first, and this override only adds the segment rule on
		// top of them.
		if (!super.canAddItem(item)) {
			return false;
		}
		//same check as in intersectionLineLine(..): both lines must be segments
		if (!(m_iStage == 0 || m_iStage == 1) || !((RvLineItem) item).isSegment()) {
			return false;
		}
		return true;
	}

	@Override
	public Object compileResult() {
		RvLineItem itemLine1 = (RvLineItem) m_vSelectedItems.get(0);
		RvLineItem itemLine2 = (RvLineItem) m_vSelectedItems.get(1);
		RvPointItem itemPoint = intersectionLineLine(itemLine1, itemLine2);
		if (itemPoint == null) {
			return null;
		}
		// The new point is placed in the first line's group and structure path, so it sits beside
		// the first selected line.
		itemPoint.introduceToDE(itemLine1.getGroup(), itemLine1.siteStructureNodePath());
		return itemPoint;
	}

	/**
	 * @param itemLine1 - line to intersect
	 * @param itemLine2 - other line to intersect
	 * @return item of type point at the intersection, or null if either line is not a segment
	 */
	private static RvPointItem intersectionLineLine(RvLineItem itemLine1, RvLineItem itemLine2) {
		if (itemLine1.isSegment() && itemLine2.isSegment()) {
			RvProject projDest = itemLine1.getRelatedProject();

			// Only vertex 0 of each line is used as its anchor point. The second anchor is
			// converted from its own project into the first line's project, so both lines share
			// one frame before intersecting.
			Points.Point3d ptLine1 = new Points.Point3d(itemLine1.getCopyCalculatedVertex(0, false));
			Points.Point3d ptLine2 = new Points.Point3d(itemLine2.getCopyCalculatedVertex(0, false));
			ptLine2 = RvProjectManager.getPoint(ptLine2, itemLine2.getRelatedProject(), projDest);
			// Direction vectors are requested directly in projDest, so they need no separate
			// conversion.
			Vectors.Vector3d line1 = itemLine1.getDirectionVector(projDest);
			Vectors.Vector3d line2 = itemLine2.getDirectionVector(projDest);

			Points.Point3d ptRes = RvUtilGeom.intersectionDroiteDroite(ptLine1, line1, ptLine2, line2, false);

			// The point belongs to projDest, and its name joins both line names: lines A and B
			// give "Intersection A + B".
			RvPointItem itemPoint = new RvPointItem(RvAppState.getCurrent(), projDest);
			itemPoint.setCenter_raw(ptRes, false);
			itemPoint.name("Intersection " + itemLine1.getName() + " + " + itemLine2.getName(), false);
			itemPoint.doneCreating_DUM();

			return itemPoint;
		} else {
			Rvlog.logger.error("Lines must both be segments!");
			return null;
		}
	}
}
