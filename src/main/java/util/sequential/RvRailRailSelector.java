/*
 * Builds the axis of a track from two picked rails: both stages take an RvLineItem, and canAddItem
 * refuses surface lines and lines with fewer than two vertices. compileResult first carries the
 * second rail's vertices into the first rail's project. For each vertex of the first rail,
 * closestPointOnPolyline finds the nearest point on the second rail, and the midpoint of the two
 * becomes a vertex of a new line item. That line is created in the first rail's project and filed
 * under its group and site node.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import object.obj3d.lines.RvLineItem;

import properties.PM_Helper;

import tuples.Points;
import tuples.Points.Point3d;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Two-stage selector: the two rails of a track, as lines. The result is the axis of the track: the
 * line through the middles between the rails, one for each vertex of the first rail.
 */
public class RvRailRailSelector extends RvSequentialSelector
{
	public RvRailRailSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectRail"), "cursorSelect"),
			new RvSelectionStage(RvLineItem.class, new RvTranslation("Sequential.ttc.selectRail2"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createAxisFromRails"); }

	@Override
	public String getMenuIcon() { return "icons/toolbar/sequential/Fr-line-two-rails.png"; }

	@Override
	public boolean canAddItem(Object item)
	{
		if (!super.canAddItem(item))
			return false;
		// a rail is an open line of two vertices or more
		RvLineItem line = (RvLineItem)item;
		// The base check has already matched the item against the current stage's RvLineItem
		// class, so this cast cannot fail; it also returns false once every stage is filled.
		return !line.isSurface() && line.nbVertices() >= 2;
	}

	@Override
	public Object compileResult()
	{
		RvLineItem itemRail1 = (RvLineItem)m_vSelectedItems.get(0);
		RvLineItem itemRail2 = (RvLineItem)m_vSelectedItems.get(1);
		RvProject projDest = itemRail1.getRelatedProject();

		// Rail 2 may belong to another project, so each vertex is converted into projDest, the
		// system of rail 1 and of the new axis, before any distance is measured.
		Point3d[] rail2 = new Point3d[itemRail2.nbVertices()];
		for (int i = 0; i < rail2.length; i++)
			rail2[i] = RvProjectManager.getPoint(new Point3d(itemRail2.getCopyCalculatedVertex(i, false)), itemRail2.getRelatedProject(), projDest);

		PM_Helper.PropertyList<Points.Point3f> list = new PM_Helper.PropertyList<>();
		for (int i = 0; i < itemRail1.nbVertices(); i++)
		{
			Point3d p = new Point3d(itemRail1.getCopyCalculatedVertex(i, false));
			// The axis gets exactly one vertex per vertex of rail 1, whatever the number of
			// vertices of rail 2.
			Point3d q = closestPointOnPolyline(p, rail2);
			list.add(new Points.Point3f((float) ((p.x + q.x) / 2), (float) ((p.y + q.y) / 2), (float) ((p.z + q.z) / 2)));
		}
		if (list.size() < 2)
		{
			Rvlog.logger.error("Unable to build the axis between the rails.");
			return new RvLineItem[0];
		}

		RvLineItem itemAxis = new RvLineItem(RvAppState.getCurrent(), projDest);
		itemAxis.setValue(RvLineItem.LineProperty.VERTEX_TABLE, list, true);
		itemAxis.name("Axis " + itemRail1.getName() + " + " + itemRail2.getName(), false);
		itemAxis.doneCreating_DUM();
		itemAxis.introduceToDE(itemRail1.getGroup(), itemRail1.siteStructureNodePath());
		return itemAxis;
	}

	/** The point of the polyline closest to p. */
	static Point3d closestPointOnPolyline(Point3d p, Point3d[] polyline)
	{
		// A polyline of a single vertex never enters the loop and returns that vertex; the array
		// must not be empty.
		Point3d best = polyline[0];
		double dBest = Double.POSITIVE_INFINITY;
		for (int i = 0; i + 1 < polyline.length; i++)
		{
			Point3d a = polyline[i], b = polyline[i + 1];
			double abx = b.x - a.x, aby = b.y - a.y, abz = b.z - a.z;
			double len2 = abx * abx + aby * aby + abz * abz;
			// t is the projection of p onto segment ab, clamped to [0,1] so q stays on the
			// segment; a zero-length segment uses a. Example: a=(0,0,0), b=(2,0,0), p=(1,1,0)
			// gives t=2/4=0.5, q=(1,0,0), d=1.
			double t = len2 == 0 ? 0 : ((p.x - a.x) * abx + (p.y - a.y) * aby + (p.z - a.z) * abz) / len2;
			t = Math.max(0, Math.min(1, t));
			Point3d q = new Point3d(a.x + t * abx, a.y + t * aby, a.z + t * abz);
			double d = q.distance(p);
			// The comparison is strict, so on equal distances the earliest segment's point is
			// kept.
			if (d < dBest)
			{
				dBest = d;
				best = q;
			}
		}
		return best;
	}
}
