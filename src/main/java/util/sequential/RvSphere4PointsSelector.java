/*
 * Builds the sphere passing through four picked points. compileResult brings all four centres into
 * the first point's project, and sphereCenter solves a 3×3 linear system for the centre. When that
 * system is singular because the points are coplanar, an error is logged and an empty array is
 * returned instead of a sphere. Otherwise a new sphere item is created in the first point's
 * project, named after that point, and filed under its group and site node.
 */
package util.sequential;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.util.List;

import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvSphereItem;

import org.jogamp.vecmath.Matrix3d;

import tuples.Points.Point3d;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Four-stage selector: four points. The result is the sphere passing through them.
 */
public class RvSphere4PointsSelector extends RvSequentialSelector
{
	/** Below this determinant the points are taken as coplanar: no sphere passes through them. */
	private static final double EPSILON = 1e-12;

	public RvSphere4PointsSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize) {
		super(contextualMenuItems, iIconSize);
	}

	public RvSphere4PointsSelector(int currentIconSize, List<ButtonFeatures> vEntries) {
		super(currentIconSize, vEntries);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"),
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint2"), "cursorSelect"),
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint3"), "cursorSelect"),
			new RvSelectionStage(RvPointItem.class, new RvTranslation("Sequential.ttc.selectPoint4"), "cursorSelect"));
	}

	@Override
	public RvTranslation getMenuCaption() { return new RvTranslation("ContextualMenuManager.createSphereFromFourPoints"); }

	@Override
	public String getMenuIcon() { return "icons/toolbar/sequential/Fr-sphere-four-points.png"; }

	@Override
	public Object compileResult()
	{
		RvPointItem itemFirst = (RvPointItem)m_vSelectedItems.get(0);
		RvProject projDest = itemFirst.getRelatedProject();
		Point3d[] points = new Point3d[4];
		for (int i = 0; i < 4; i++)
		{
			RvPointItem itemPoint = (RvPointItem)m_vSelectedItems.get(i);
			// The loop starts at 0, so the first point also goes through getPoint, even though its
			// own project is projDest.
			points[i] = RvProjectManager.getPoint(new Point3d(itemPoint.getCenter()), itemPoint.getRelatedProject(), projDest);
		}

		Point3d center = sphereCenter(points);
		// A null centre means the determinant test in sphereCenter failed; nothing is created in
		// that case.
		if (center == null)
		{
			Rvlog.logger.error("The four points are coplanar: no sphere passes through them.");
			return new RvSphereItem[0];
		}

		RvSphereItem itemSphere = new RvSphereItem(RvAppState.getCurrent(), projDest);
		itemSphere.setCenter_raw((float) center.x, (float) center.y, (float) center.z, false);
		// The centre is equally far from all four points, so measuring to points[0] gives the same
		// radius as any of the others.
		itemSphere.setRadius(center.distance(points[0]), false);
		itemSphere.name("Sphere " + itemFirst.getName() + " + 3", false);
		itemSphere.doneCreating_DUM();
		itemSphere.introduceToDE(itemFirst.getGroup(), itemFirst.siteStructureNodePath());
		return itemSphere;
	}

	/**
	 * The center c of the sphere through the four points: equally far from each, so
	 * 2 (pi - p0) . c = |pi|² - |p0|² for i = 1..3.
	 * @return null when the points are coplanar
	 */
	static Point3d sphereCenter(Point3d[] p)
	{
		Matrix3d m = new Matrix3d();
		double[] b = new double[3];
		// |p0|² is computed once and subtracted from every |pi|² on the right-hand side.
		double p0 = p[0].x * p[0].x + p[0].y * p[0].y + p[0].z * p[0].z;
		for (int i = 1; i < 4; i++)
		{
			m.setRow(i - 1, 2 * (p[i].x - p[0].x), 2 * (p[i].y - p[0].y), 2 * (p[i].z - p[0].z));
			b[i - 1] = p[i].x * p[i].x + p[i].y * p[i].y + p[i].z * p[i].z - p0;
		}
		// The determinant is eight times the triple product of p1-p0, p2-p0 and p3-p0, and it
		// vanishes when the four points share a plane. The threshold is absolute, so it scales
		// with the cube of the points' spacing.
		if (Math.abs(m.determinant()) < EPSILON)
			return null;
		m.invert();
		// Multiplying the inverse by b gives c. Example: (1,0,0), (-1,0,0), (0,1,0), (0,0,1) give
		// rows (-4,0,0), (-2,2,0), (-2,0,2) with b all zero, so c=(0,0,0) and the radius is 1.
		return new Point3d(
			m.m00 * b[0] + m.m01 * b[1] + m.m02 * b[2],
			m.m10 * b[0] + m.m11 * b[1] + m.m12 * b[2],
			m.m20 * b[0] + m.m21 * b[1] + m.m22 * b[2]);
	}
}
