/*
 * Makes an ellipse from the circle item by adding a second local radius, m_radiusV, beside the
 * inherited m_radius, and carries it through creation, area, text description and binary storage.
 * When created by clicks, the first click sets the frame's origin and its normal, which faces the
 * viewer. The next click sets the U axis and first radius through setUNAxis_DUM and setRadius, and
 * later clicks set the second radius; finish accepts once m_nbClicks reaches 3.
 * createFromRectangle instead takes both radii from the rectangle's vertices. Radii are held in
 * local units, divided by the transformation scale on set and multiplied back on get.
 */
package object.obj3d.volumes;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import pov.RvLocator;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * An ellipse: a circle whose radius is the one along the local X axis (U), with a second radius
 * along the local Y axis (V).
 */
public class RvEllipseItem extends RvCircleItem {

	public static final int classId = 3307;

	/**
	 * Second radius in the local system, along V; it stays 0 until a click, a rectangle, a
	 * description or a binary read sets it.
	 */
	protected float m_radiusV = 0;

	public RvEllipseItem() {
		super();
	}

	public RvEllipseItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	/** The ellipse inscribed in a rectangle line; null when the line is not a rectangle. */
	public static RvEllipseItem createFromRectangle(RvLineItem rectangle) {
		if (rectangle == null || !rectangle.isRectangle()) {
			return null;
		}
		RvEllipseItem ellipse = new RvEllipseItem(RvAppState.getCurrent(), rectangle.getRelatedProject());
		placeInRectangle(ellipse, rectangle);
		// Half the edge from vertex 0 to vertex 1 becomes the U radius, and half the edge from
		// vertex 0 to vertex 3 the V radius; a 4 by 2 rectangle gives radii 2 and 1.
		ellipse.m_radius = rectangle.getCopyCalculatedVertex(0, false).distance(rectangle.getCopyCalculatedVertex(1, false)) / 2;
		ellipse.m_radiusV = rectangle.getCopyCalculatedVertex(0, false).distance(rectangle.getCopyCalculatedVertex(3, false)) / 2;
		ellipse.name(rectangle.getName() + " Ellipse", false);
		ellipse.doneCreating_DUM();
		return ellipse;
	}

	/** Orients the ellipse: U axis and normal N (data system), the center staying. */
	public void setUNAxis_DUM(double ux, double uy, double uz, double nx, double ny, double nz) {
		Vector3f U = new Vector3f((float) ux, (float) uy, (float) uz), N = new Vector3f((float) nx, (float) ny, (float) nz);
		Vector3f V = new Vector3f();
		// V = N × U, so U, V and N form a direct frame whose third axis is the given normal.
		V.cross(N, U);
		Point3f center = getCenter();
		RvCartesianSystem cart = new RvCartesianSystem();
		cart.setAxis(U, V, true, true);
		cart.setOrigin(center);
		// The current scale is put back on the rebuilt matrix so the stored local radii keep their
		// data-system size.
		float scale = getTransformationScale();
		Mat4f mtx = cart.getTransformationMatrix();
		mtx.setScale(scale);
		setTransformationMatrix_DUM(mtx);
	}

	/**
	 * In creation, the first click places the center (facing the viewer), the second one the first
	 * radius and its direction, the third one the second radius.
	 */
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		if (clickedPoint == null) {
			return false;
		}
		Point3d P = IRvProject.common2Data(clickedPoint, getRelatedProject());
		if (!m_isCenterValid) {
			RvCartesianSystem cart = new RvCartesianSystem();
			// The clicked direction is negated so the normal points toward the viewer; with no
			// canvas, no event or a zero vector, the frame keeps its default vertical axis.
			Vector3d toViewer = (srcCanvas != null && me != null) ? srcCanvas.getClickedDirection(me.mouseX, me.mouseY, getRelatedProject()) : null;
			if (toViewer != null && toViewer.length() > 0) {
				toViewer.negate();
				cart.setVerticalAxis(toViewer, false);
			}
			cart.setOrigin(P);
			setTransformationMatrix_DUM(cart.getTransformationMatrix());
			m_isCenterValid = true;
			m_isValid = true;
			calculateInnerFields();
			return true;
		}
		Vector3f toP = new Vector3f();
		toP.sub(new Point3f(P), getCenter());
		if (m_radius == 0) {
			// the first radius sets the U axis in the ellipse's plane
			Vector3f N = getNormal();
			// Removes the normal component of toP to get its projection in the plane; with N =
			// (0,0,1) and toP = (3,0,4) this gives (3,0,0), so the radius is 3.
			Vector3f inPlane = new Vector3f(N);
			inPlane.scale(-toP.dot(N));
			inPlane.add(toP);
			// A click straight along the normal gives no in-plane direction, so the click is
			// refused.
			if (inPlane.length() == 0) {
				return false;
			}
			setUNAxis_DUM(inPlane.x, inPlane.y, inPlane.z, N.x, N.y, N.z);
			setRadius(inPlane.length(), false);
		} else {
			// the second radius: distance to the U axis
			Vector3f U = new Vector3f(0, 0, 0);
			float[] column = new float[4];
			// Column 0 of the matrix is the U axis times the scale, hence the normalize.
			getTransformationMatrixByRef().getColumn(0, column);
			U.set(column[0], column[1], column[2]);
			U.normalize();
			Vector3f alongU = new Vector3f(U);
			// Subtracting the part along U leaves the distance to the U axis line; with U =
			// (1,0,0) and toP = (3,2,0) the second radius is 2.
			alongU.scale(toP.dot(U));
			toP.sub(alongU);
			setRadiusV(toP.length(), false);
		}
		calculateInnerFields();
		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mpPivotX, int mpPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		return m_nbClicks >= 3;
	}

	public float getRadiusV(boolean bInLocalSystem) {
		return m_radiusV * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public void setRadiusV(double val, boolean bFireEvents) {
		// With scale 2, a value of 3 is stored as 1.5, and getRadiusV(false) returns 3 again.
		m_radiusV = (float) (val / getTransformationScale());
		makeShapeObsolete();
		calculateInnerFields();
		if (bFireEvents) {
			fireEventSpecificDataModified(false);
		}
	}

	@Override
	public double getArea(boolean bInLocalSystem) {
		// Both radii come from the same system, so the area is πab in that system.
		return Math.PI * getRadius(bInLocalSystem) * getRadiusV(bInLocalSystem);
	}

	@Override
	protected float localRadiusV() {
		return m_radiusV;
	}

	/** No cylinder has an elliptic section. */
	@Override
	public boolean canBeExtruded() {
		return false;
	}

	@Override
	public String type() {
		return "Ellipse";
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		lines.add("RADIUS V:: " + m_radiusV);
		return lines;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		for (String line : lines) {
			String[] split = line.split("::");
			// Only a "RADIUS V" line with exactly one value is read; the parent then parses the
			// same lines for its own keys.
			if ("RADIUS V".equals(split[0]) && split.length == 2) {
				m_radiusV = Float.parseFloat(split[1].trim());
			}
		}
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		super.writeBinarySpecificData(params);
		try {
			// Written after the parent's data and read back in the same order; if the parent's
			// read fails, this float is not read.
			params.getDataOut().writeFloat(m_radiusV);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		if (!super.readBinarySpecificData(dis, versionId, format)) {
			return false;
		}
		try {
			m_radiusV = dis.readFloat();
			calculateInnerFields();
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
