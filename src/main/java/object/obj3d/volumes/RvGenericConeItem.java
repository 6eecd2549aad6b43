/*
 * Models an editable truncated cone whose two end sections can be offset and sheared. Its shape
 * parameters live in a local frame where the section centres sit at -height/2 and +height/2 along
 * Z, and the item's transformation matrix places that frame in the data system. Factory methods
 * seed the raw fields through the _DUM setters. calculateInnerFields then clamps them and derives
 * the half-angle, section normals, projection seeds and bounding boxes, so it must run after raw
 * edits and before distance, mesh or GPU queries. GUI edits come in through setValueDirect and
 * drags through updateStructureAtGivenStage_modificationVertex, which both end in the same
 * setters. The same fields are written and read back by the text description, the binary stream,
 * the RVM and PDMS exports and the OpenCL buffer.
 */
package object.obj3d.volumes;

import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoConeParameters;
import algo.primitives.RvAlgoPolygonParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import gpu.computing.RvGPUManager;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.lines.RvLineEigenVertexManager;

import pov.RvLocator;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Tuple3;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper;

/*
 * Generic truncated cone item
 * Limited to axis circle at both ends, with possible "offset"
 */
public class RvGenericConeItem extends RvDEItem {

	/* constant data-fields */

	/* Identifier for archiving class */
	public static final int classId = 3413;

	// number of subdivisions in tesselation
	private static int nbSubdiv = 24;

	private static final int NB_LOCAL_FIELDS = 9;

	/**
	 * Set only by calculateInnerFields when the world bounding box is valid; it stays at its
	 * default until then.
	 */
	protected float m_manipulatorSize;

	/* Main shape parameters */
	// can have sections at edges
	private boolean m_bWithSections = true;
	/**
	 * Diameters, offsets and height are kept in local units, so the public getters multiply them
	 * by the transformation scale when a world value is asked for.
	 */
	private float m_diameterTop = 0;
	private float m_diameterBottom = 0;
	private float m_xOffset = 0;
	private float m_yOffset = 0;
	/**
	 * Distance between the two section centres along local Z; setCenters_DUM recomputes it from
	 * two absolute points.
	 */
	private float m_height = 0;
	/**
	 * Derived value: calculateInnerFields overwrites it from RvAlgoConeParameters, and
	 * setHalfAngle writes it ahead of that recomputation.
	 */
	private float m_halfAngle = 0;
	/**
	 * Shears are stored in radians, as setValueDirect converts angle measurements to
	 * UnitOfAngle.RADIAN before storing them here.
	 */
	private float m_xTopShear = 0;
	private float m_yTopShear = 0;
	private float m_xBottomShear = 0;
	private float m_yBottomShear = 0;

	/* secondary shape parameters */

	// cartesian system of the cone axis
	private RvCartesianSystem m_axisCartesian = null;
	/**
	 * Section normals in the local frame; they stay null until calculateInnerFields runs, and
	 * getMesh and canProvideMesh treat null as "not ready".
	 */
	private Vector3d m_nBottomLocal = null;
	private Vector3d m_nTopLocal = null;
	// axis length
	private float m_axisLength;
	// seed points for projection on cone axis
	private Point3f m_cercleProjTopSeed;
	/**
	 * The two seed points are section edge points used by distanceToSigned_raw to find the apex
	 * and the near radius when the diameters differ.
	 */
	private Point3f m_cercleProjBotSeed;

	/* PIVOTS */

	// PIVOTS : structure pivots

	private static final int nbStructuralPivots = 2;
	/**
	 * Two structure pivots, bottom then top; their stored positions are replaced on every
	 * getStructurePivot call by the matching section centre.
	 */
	private static final RvPivot STRUCTURE_PIVOTS[] = {
			new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section Bottom", 10L, 0, 0, 0,
					false, "", true),
			new RvPivot(RvPivot.TypePivot.STRUCTURE, "Section Top", 11L, 0, 0, 0,
					false, "", true)
	};

	/**
	 * Bottom diameter is twice the circle radius, and the top diameter keeps its default of 0,
	 * which calculateInnerFields raises to the geometry epsilon, so the result tapers almost to a
	 * point.
	 */
	public static RvGenericConeItem createFromCircle(RvCircleItem circle) {

		RvGenericConeItem item = new RvGenericConeItem(
				RvAppState.getCurrent(),
				circle.getRelatedProject());

		item.name(circle.getName() + " Cone", false);

		// full cone
		item.setWithSections(true, false, false);

		// general
		item.setDiamBottom_DUM(circle.getRadius(false) * 2);
		// setCenters_DUM below sets m_height to the distance between the circle centre and centre
		// + normal, which is 1 only for a unit normal.
		item.setHeigth_DUM(1);

		// offsets
		item.setXOffset_DUM(0);
		item.setYOffset_DUM(0);
		item.setXTopShear_DUM(0);
		item.setXBottomShear_DUM(0);
		item.setYTopShear_DUM(0);
		item.setYBottomShear_DUM(0);

		// full matrix
		RvCartesianSystem cart = circle.getUnitScaledInnerCartesianSystem();
		// setCenters_DUM also writes a transformation matrix, built from the two centres, after
		// this one.
		item.setTransformationMatrix_DUM(cart.getTransformationMatrix());

		// Cone axis
		Point3d p2 = new Point3d(circle.getCenter_double());
		p2.add(circle.getNormal().toPoint3d());
		// The circle centre is passed first, so it becomes the bottom section and the cone grows
		// along the circle normal.
		item.setCenters_DUM(circle.getCenter_double(), p2);

		return item;
	}

	/**
	 * Builds a cone with the cylinder's diameter at its bottom end; which cylinder end becomes the
	 * bottom depends on the selected pivot of the cylinder.
	 */
	public static RvGenericConeItem createFromCylinder(RvGenericCylinderItem cylinder) {

		RvGenericConeItem item = new RvGenericConeItem(
				RvAppState.getCurrent(),
				cylinder.getRelatedProject());

		item.name(cylinder.getName() + " Cone", false);

		// full cone
		item.setWithSections(true, false, false);

		// general
		item.setDiamBottom_DUM(cylinder.getRadius(false) * 2);

		// offsets
		item.setXOffset_DUM(0);
		item.setYOffset_DUM(0);
		item.setXTopShear_DUM(0);
		item.setXBottomShear_DUM(0);
		item.setYTopShear_DUM(0);
		item.setYBottomShear_DUM(0);

		// full matrix
		RvCartesianSystem cart = cylinder.getUnitScaledInnerCartesianSystem();
		item.setTransformationMatrix_DUM(cart.getTransformationMatrix());

		// Cone axis
		Point3d p1, p2;
		// Pivot index 1 keeps the default order (cylinder centre 0 as bottom). Index 2 swaps the
		// ends so the selected section becomes the cone bottom, and any other index falls back to
		// the default.
		if (cylinder.selectedPivotIndex() > 0 && cylinder.selectedPivotIndex() <= 2) {
			if (cylinder.selectedPivotIndex() == 1) {
				// selected pivot is on bottom section
				p1 = new Point3d(cylinder.getCenter(0, false));
				p2 = new Point3d(cylinder.getCenter(1, false));
			} else {
				// selected pivot is on top section
				p1 = new Point3d(cylinder.getCenter(1, false));
				p2 = new Point3d(cylinder.getCenter(0, false));
			}
		} else {
			// no section pivot selected: default orientation
			p1 = new Point3d(cylinder.getCenter(0, false));
			p2 = new Point3d(cylinder.getCenter(1, false));
		}
		// The first argument is treated as the bottom centre, as in setCenterEnds, and the
		// cylinder diameter was set on the bottom.
		item.setCenters_DUM(p1, p2);

		return item;
	}

	/*
	 * Cone built from its small base circle, its half-angle and its height
	 */
	public static RvGenericConeItem createFromSmallBaseCircle(
			Point3d smallBaseCirclePivot,
			Vector3f smallBaseCircleNormal,
			float smallBaseCircleRadius,
			float halfAngle,
			float height,
			String name)
	{
		// Uses the no-argument constructor, so no app state or project is attached here.
		RvGenericConeItem item = new RvGenericConeItem();
		item.name(name, false);

		// full cone
		item.setWithSections(true, false, false);

		// General
		// distance from the apex to the small base
		double ph = smallBaseCircleRadius / Math.tan(halfAngle); 

		// big radius, from the distance between the apex and the big base
		double bigRadius = Math.tan(halfAngle) * (height + ph);
		// Example: radius 1, half-angle pi/4 (tan = 1), height 2 gives ph = 1 and bigRadius = 1 *
		// (2 + 1) = 3, so the bottom diameter is 6 and the top diameter is 2; this is the same as
		// r + height * tan(halfAngle).
		item.setDiamBottom_DUM(bigRadius * 2);
		item.setDiamTop_DUM(smallBaseCircleRadius * 2);
		item.setHeigth_DUM(height);

		// offsets
		item.setXOffset_DUM(0);
		item.setYOffset_DUM(0);
		item.setXTopShear_DUM(0);
		item.setXBottomShear_DUM(0);
		item.setYTopShear_DUM(0);
		item.setYBottomShear_DUM(0);

		Point3d p1 = smallBaseCirclePivot;
		
		// The second end lies one height away from the small base along the normalised normal,
		// whatever the length of the given normal.
		Point3d p2 = new Point3d(p1);		
		Vector3f normalHeight = new Vector3f(smallBaseCircleNormal);
		normalHeight.normalize();
		normalHeight.scale(height);
		p2.add(normalHeight.toPoint3d());
		
		// The point along the normal is passed first and so becomes the bottom, where the big
		// diameter was set, while the small base pivot becomes the top.
		item.setCenters_DUM(p2, p1);
		
		return item;
	}

	public void setDiamBottom(double val, boolean bInLocalSystem) {

		// The old value is captured in metres before the change, for the property-change event. A
		// world value is divided by the transformation scale: with scale 2, an input of 3 stores
		// 1.5.
		RvMeasurement<UnitOfLength> oldDia = new RvMeasurement<>(UnitOfLength.METRE, getDiameterBottom(bInLocalSystem));
		setDiamBottom_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
		dispatchPropertyChange(ConeProperty.DIA_BOTTOM, oldDia);
	}

	public void setDiamTop(double val, boolean bInLocalSystem) {

		RvMeasurement<UnitOfLength> oldDia = new RvMeasurement<>(UnitOfLength.METRE, getDiameterTop(bInLocalSystem));
		setDiamTop_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
		dispatchPropertyChange(ConeProperty.DIA_TOP, oldDia);
	}

	/**
	 * Converts world values to local units like the diameter setters, but it dispatches no
	 * property change.
	 */
	public void setHeight(double val, boolean bInLocalSystem) {
		setHeigth_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
	}

	public void setHalfAngle(double val) {

		// keeps the small diameter and the height,
		// and updates the big diameter

		// not handled when the cone has an offset
		if (hasOffset()) {
			return;
		}

		// Accepts only angles strictly between 0 and just under pi/2; tan grows without bound near
		// pi/2, so larger values are ignored, as is any call on an offset cone.
		if (val <= 0 || val >= 0.5 * Math.PI - RvAlgoSettings.angleRadianEpsilon) {
			return;
		}

		// set value
		m_halfAngle = (float) val;

		// resize base

		// small base
		boolean isTopSmallBase = (m_diameterBottom > m_diameterTop);
		// When both diameters are equal, isTopSmallBase is false, so the bottom is taken as the
		// small base and the top is the one resized.
		float smallDiameter = isTopSmallBase ? m_diameterTop : m_diameterBottom;

		// Example: top 2, bottom 4, height 2 and tan(val) = 0.5 give 2 + 2 * 2 * 0.5 = 4; each
		// radius grows by height * tan(val).
		double newBigDiameter = smallDiameter + 2 * m_height * Math.tan(val);

		// The resize goes through the public setter with local units, so a DIA_BOTTOM or DIA_TOP
		// change event is dispatched as well.
		if (isTopSmallBase) {

			// the bottom circle is resized keeping the height
			setDiamBottom(newBigDiameter, true);

		} else {

			// the top circle is resized keeping the height
			setDiamTop(newBigDiameter, true);
		}
	}

	// offsets specified in top and bottom planes

	public void setXOffset(double val, boolean bInLocalSystem) {
		setXOffset_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
	}

	public void setYOffset(double val, boolean bInLocalSystem) {
		setYOffset_DUM(val / (bInLocalSystem ? 1 : getTransformationScale()));
	}

	/**
	 * The _DUM setters only store the value, cast to float: they fire no events and do not
	 * recalculate derived fields.
	 */
	public void setDiamBottom_DUM(double val) {
		m_diameterBottom = (float) val;
	}

	public void setDiamTop_DUM(double val) {
		m_diameterTop = (float) val;
	}

	public void setHeigth_DUM(double val) {
		m_height = (float) val;
	}

	public void setXOffset_DUM(double val) {
		m_xOffset = (float) val;
	}

	public void setYOffset_DUM(double val) {
		m_yOffset = (float) val;
	}

	public void setXTopShear_DUM(double val) {
		m_xTopShear = (float) val;
	}

	public void setXBottomShear_DUM(double val) {
		m_xBottomShear = (float) val;
	}

	public void setYTopShear_DUM(double val) {
		m_yTopShear = (float) val;
	}

	public void setYBottomShear_DUM(double val) {
		m_yBottomShear = (float) val;
	}

	/**
	 * Only the height and the matrix change here, so the diameters stay as they were; moving one
	 * end along the axis therefore changes the slope and the half-angle. Callers pass the bottom
	 * centre first.
	 */
	public void setCenters_DUM(Point3d C1Abs, Point3d C2Abs) {

		// height is the distance between the two centers;
		// the axis frame is rebuilt from them
		m_height = (float) RvUtilGeom.distance(C1Abs, C2Abs);
		// The local frame is rebuilt from the two absolute centres, and its scale becomes the
		// transformation scale that every world-unit getter uses.
		RvCartesianSystem calculatedCart = RvGenericCylinderItem.getCalculatedCartesian(C1Abs, C2Abs, 2);
		setTransformationMatrix_DUM(calculatedCart.getTransformationMatrix());
	}

	public float getDiameterBottom(boolean bInLocalSystem) {
		// bInLocalSystem = false multiplies by the transformation scale: a local diameter of 2
		// with scale 1.5 reads as 3.
		return m_diameterBottom * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public float getDiameterTop(boolean bInLocalSystem) {
		return m_diameterTop * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public float getHeight(boolean bInLocalSystem) {
		return m_height * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public float getHalfAngle() {
		return m_halfAngle;
	}

	public float getXOffset(boolean bInLocalSystem) {
		return m_xOffset * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public float getYOffset(boolean bInLocalSystem) {
		return m_yOffset * (bInLocalSystem ? 1 : getTransformationScale());
	}

	public float getXTopShear() {
		return m_xTopShear;
	}

	public float getXBottomShear() {
		return m_xBottomShear;
	}

	public float getYTopShear() {
		return m_yTopShear;
	}

	public float getYBottomShear() {
		return m_yBottomShear;
	}

	/**
	 * Only the section offsets count here; shears are ignored, so a sheared cone without offset
	 * still lets setHalfAngle run.
	 */
	public boolean hasOffset() {
		if (m_xOffset == 0 && m_yOffset == 0) {
			return false;
		}
		return true;
	}

	/********/
	/* UTIL */
	/********/

	/* distance between the (local) centers of the top and bottom circles */
	public double getAxisLength() {
		// The centres are (-x/2, -y/2, -h/2) and (x/2, y/2, h/2), so the result is sqrt(x² + y² +
		// h²): offset (3, 0) and height 4 give 5.
		return RvUtilGeom.distance(0.5f * (-m_xOffset), 0.5f * (-m_yOffset), 0.5f
				* (-m_height),
				0.5f * (m_xOffset), 0.5f * (m_yOffset), 0.5f * (m_height));
	}

	/* PIVOTS : structure pivots */

	@Override
	public int nbStructurePivots() {
		return nbStructuralPivots;
	}

	@Override
	public void initializeStructurePivots() {
		initializeStructurePivotsWith(STRUCTURE_PIVOTS);
	}

	/*
	 * Structure pivot placed at the local center of the matching section
	 */
	@Override
	public RvPivot getStructurePivot(int i) {

		// Returns null for indices the base class does not provide; otherwise the pivot is moved
		// to section i, with 0 for the bottom and any other index for the top.
		RvPivot p = super.getStructurePivot(i);
		if (p == null) {
			return null;
		}

		// The position is in the local frame, because bInLocalSystem is true.
		Point3f c = getCenter(i, true);
		p.setPosition(c);

		return p;
	}

	/*****************/
	/* VERTEX TREATMENT */
	/*****************/

	/**
	 * Number of vertices
	 * - 0, 1: centers of the bottom and top sections
	 * - 2: no vertex
	 * - 3 to 10: bounding box corners, bottom ones then top ones
	 */
	@Override
	public int nbVertices() {
		// Eleven slots: two centres, one empty slot and eight box corners, so corner k of the box
		// is vertex 3 + k.
		return 11;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {

		if (!isValid()) {
			return null;
		}

		// The item must be valid, or null is returned for every index.
		switch (i) {

			case 0:
			case 1:
				// center
				return getCenter(i, bInLocalSystem);

			case 2:
				// no vertex at this index
				return null;

			default:

				// Vertex 3 maps to corner 0 and vertex 10 to corner 7; any higher index makes
				// getCopyBoxCorner throw.
				int cornerInd = i - 3;
				return getCopyBoxCorner(cornerInd, bInLocalSystem);
		}
	}

	/**
	 * Corners of a square box centred on the local Z axis, whose half-side is the larger radius.
	 * The section offsets do not shift this box.
	 */
	private Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem) {

		// Absolute coordinate matrix
		Mat4f myMtx = getTransformationMatrixByRef();

		// Both values are read in local units so that the box is built before any transformation.
		float r = 0.5f * Math.max(getDiameterTop(true), getDiameterBottom(true));
		float halfH = 0.5f * getHeight(true);

		// build vertex in local coordinate system

		Point3f Plocal = new Point3f();

		// Corners 0 to 3 go round the bottom square starting at (-r, -r), and 4 to 7 repeat the
		// same order on the top. getCopyBoundingBoxSurfaceInCommonSystem uses this order too, so
		// hover indices line up with these corners.
		switch (cornerInd) {

			// bottom corners
			case 0:
				Plocal.set(-r, -r, -halfH);
				break;
			case 1:
				Plocal.set(r, -r, -halfH);
				break;
			case 2:
				Plocal.set(r, r, -halfH);
				break;
			case 3:
				Plocal.set(-r, r, -halfH);
				break;

			// top corners
			case 4:
				Plocal.set(-r, -r, halfH);
				break;
			case 5:
				Plocal.set(r, -r, halfH);
				break;
			case 6:
				Plocal.set(r, r, halfH);
				break;
			case 7:
				Plocal.set(-r, r, halfH);
				break;

			default:
				throw new IllegalArgumentException("Invalid corner index: " + cornerInd);
		}

		// "absolute" coordinates
		if (!bInLocalSystem && myMtx != null) {
			// With no matrix, the local point is returned even when world coordinates were asked
			// for.
			myMtx.transform(Plocal);
		}

		return Plocal;
	}

	// center of bottom or top section

	public Point3f getCenter(int topOrBottom, boolean bInLocalSystem) {
		if (!isValid()) {
			return null;
		}

		Point3f P;

		// A topOrBottom of 0 gives the bottom centre and any other value gives the top. The two
		// centres are symmetric about the local origin, so their midpoint is the origin of the
		// frame.
		if (topOrBottom == 0) {
			P = new Point3f(-m_xOffset / 2, -m_yOffset / 2, -m_height / 2);
		} else {
			P = new Point3f(m_xOffset / 2, m_yOffset / 2, m_height / 2);
		}

		// "absolute" coordinates
		if (!bInLocalSystem) {
			// The matrix is used by reference and the point is transformed in place.
			Mat4f myMtx = getTransformationMatrixByRef();
			myMtx.transform(P);
		}

		return P;
	}

	/**
	 * Principal axis
	 * Orientation: bottom to top
	 */
	public Vector3f getAxis(boolean bInLocalSystem) {

		Point3f c0 = getCenter(0, bInLocalSystem);
		Point3f c1 = getCenter(1, bInLocalSystem);

		// The axis points from the bottom centre to the top centre; with offsets it is tilted away
		// from local Z.
		Vector3f axis = RvUtilGeom.vecteur(c0, c1);
		axis.normalize();

		return axis;
	}

	@Override
	public int getHoveredVertexIndex(
			int mouseX,
			int mouseY,
			RvCanvas3D canvas,
			Point3d eye,
			double distanceThresholdPix)
	{
		// Passes this item's own box surface provider, so derived items can reuse the static
		// search with their own boxes.
		return getHoveredVertexIndex(
				this,
				mouseX,
				mouseY,
				canvas,
				eye,
				distanceThresholdPix,
				this::getCopyBoundingBoxSurfaceInCommonSystem);
	}

	// provision for derived objects
	//
	public static int getHoveredVertexIndex(
			RvDEItem item,
			int mouseX,
			int mouseY,
			RvCanvas3D canvas,
			Point3d eye,
			double distanceThresholdPix,
			IGetCopyBoundingBoxSurfaceInCommonSystem func)
	{
		// Checks the two centres and then the eight box corners, keeping the candidate with the
		// smallest pixel distance. It returns -1 when none of them improves on +infinity.
		if (!item.isValid()) {
			return -1;
		}

		IRvProject myProject = item.getRelatedProject();

		// vertices (centers only)

		double dmin2pix = Double.POSITIVE_INFINITY;
		int imin = -1;
		double d2pix;

		// bottom
		d2pix =
				RvCanvas3DHelper.pointIsHovered(
						mouseX,
						mouseY,
						IRvProject.data2Common(item.getCopyVertex(0, false), myProject),
						canvas,
						distanceThresholdPix);
		// The comparison is strict, so on a tie the earlier candidate wins, with the bottom centre
		// checked first.
		if (d2pix < dmin2pix) {
			dmin2pix = d2pix;
			imin = 0;
		}

		// top
		d2pix =
				RvCanvas3DHelper.pointIsHovered(
						mouseX,
						mouseY,
						IRvProject.data2Common(item.getCopyVertex(1, false), myProject),
						canvas,
						distanceThresholdPix);
		if (d2pix < dmin2pix) {
			dmin2pix = d2pix;
			imin = 1;
		}

		// Closest vertex detection

		Pair<Integer, Double> info =
				RvCanvas3DHelper.getHoveredVertexInfo(
						mouseX,
						mouseY,
						func.getCopyBoundingBoxSurfaceInCommonSystem(0),
						null,
						canvas,
						distanceThresholdPix);
		// Corner k of the bottom square becomes vertex index 3 + k.
		if (info != null && info.getValue() < dmin2pix) {
			dmin2pix = info.getValue();
			imin = 3 + info.getKey();
		}

		info =
				RvCanvas3DHelper.getHoveredVertexInfo(
						mouseX,
						mouseY,
						func.getCopyBoundingBoxSurfaceInCommonSystem(1),
						null,
						canvas,
						distanceThresholdPix);
		if (info != null && info.getValue() < dmin2pix) {
			dmin2pix = info.getValue();
			// Top square corners get another offset of 4, which gives indices 7 to 10.
			imin = 3 + info.getKey() + 4;
		}

		return imin;
	}

	// box coordinates simplified, aligned
	// in common system
	// derived objects must implement this

	@FunctionalInterface
	public static interface IGetCopyBoundingBoxSurfaceInCommonSystem {
		/**
		 * It must return the four corners of one square face, in the corner order of
		 * getCopyBoxCorner, for bottomOrTop 0 (bottom) or 1 (top).
		 */
		public List<Point3d> getCopyBoundingBoxSurfaceInCommonSystem(int bottomOrTop);
	}

	// box surface "as seen from above"
	// in common system

	private List<Point3d> getCopyBoundingBoxSurfaceInCommonSystem(int bottomOrTop) {

		// Same half-side and half-height as getCopyBoxCorner; only the face selected by sign is
		// built.
		float r = 0.5f * Math.max(getDiameterTop(true), getDiameterBottom(true));
		float halfH = 0.5f * getHeight(true);
		float sign = bottomOrTop == 0 ? -1 : 1;

		// to common coordinates
		Mat4d mtx = getInnerToCommonMatrix();

		// Each corner goes through the inner-to-common matrix, rather than the transformation
		// matrix, because hover tests work in the common system.
		List<Point3d> poly = new ArrayList<>();

		Point3d Plocal = new Point3d(-r, -r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Point3d(r, -r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Point3d(r, r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		Plocal = new Point3d(-r, r, sign * halfH);
		mtx.transform(Plocal);
		poly.add(Plocal);

		return poly;
	}

	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		Point3f pMotor = null;
		String info = null;

		// Preparation
		if (isValid() && isSelected()) {
			// Corner vertices 3 to 6 belong to the bottom and 7 to 10 to the top.
			int bottomOrTop = -1;
			if (selectedVertexIndex() >= 3) {
				bottomOrTop = (selectedVertexIndex() - 3 < 4) ? 0 : 1;
			} else {
				// Only index 0 gives the bottom centre; 1, 2 and -1 all give the top centre.
				bottomOrTop =
						selectedVertexIndex() == 0 ? 0 : 1;
			}
			// pMotor is set only for a valid, selected item; otherwise it stays null and so does
			// the info text.
			pMotor = getCenter(bottomOrTop, false);
			Tuple3 pReal =
					RvTransformations.providerToGUI(
							RvDEItem.ItemProperty.CENTER,
							pMotor,
							getRelatedProject(),
							null);

			String coordsStr =
					RvUtilFrom.toStringTupleUnits(
							pReal,
							RvDEItem.ItemProperty.CENTER.getTypeField().getMeasurable(),
							"; ",
							true);

			// The info text shows the centre coordinates, then the bottom and top diameters, the
			// height and the half-angle, one group per line.
			info = "[ " + coordsStr + " ]";
			info += "\n\u00d8B: "
					+ RvUtilUnits.prettyPrintFromMeters(getDiameterBottom(false), ConeProperty.DIA_BOTTOM, true);
			info += " \u00d8T: "
					+ RvUtilUnits.prettyPrintFromMeters(getDiameterTop(false), ConeProperty.DIA_TOP, true);
			info += "\nH: "
					+ RvUtilUnits.prettyPrintFromMeters(getHeight(false), ConeProperty.HEIGHT, true);
			info += "\n\u2221: "
					+ RvUtilUnits.prettyPrintFromMeters(getHalfAngle(), ConeProperty.HALF_ANGLE, true);
		}

		// Drawing
		drawOverlay(this, canvas, draw,
				m_diameterBottom, m_diameterTop,
				info,
				pMotor);
		
		// Graphic fields of the base class
		super.drawOverlay(canvas, draw);		
	}

	public static void drawOverlay(
			RvDEItem item,
			RvCanvas3D canvas,
			Graphics2D draw,
			float m_diameterBottom, float m_diameterTop,
			String info,
			Point3f pMotor)
	{
		// Color also used to draw vertices
		boolean bIsEditable = item.isCurrentlyEditable(canvas.panel(), false, true);
		// The selected-vertex colour is used for handle fill only when the item is editable;
		// locked items use dark gray.
		Color colSelected =
				RvCanvas3D.getPointColor2D(
						RvAppState.ElementStatus.SELECTED_VERTEX,
						"",
						item.getBasisColor(),
						null,
						canvas);
		Color colLocked = Color.DARK_GRAY;

		IRvProject myProject = item.getRelatedProject();
		List<Point3d> copyVerticesInCommonSystem = item.getCopyVerticesInCommonSystem();

		boolean isSelected = item.isSelected();
		boolean isHovered = item.isHovered();

		// The drawing below reads indices 0, 1 and 2 to 10 from the list of vertices in the common
		// system, so that list must follow nbVertices order.
		if (item.isValid()) {

			// AXIS SEGMENT

			/* segment between the two centers,
			 * dashed when selected
			 */

			if ((isSelected || isHovered) && (m_diameterBottom > RvAlgoSettings.geometryEpsilon
					|| m_diameterTop > RvAlgoSettings.geometryEpsilon)) {

				// Selection draws a white dashed axis (thin when locked), while hover draws a
				// solid line in the basis color.
				Paint hedgePaint = isSelected ? Color.WHITE : item.getBasisColor();
				float[] dash1 = { 5 };

				Stroke hedgeStroke =
						isSelected ? new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT,
								BasicStroke.JOIN_MITER, 5, dash1, 0) : new BasicStroke(1.5f);
				Composite hedgeComposite = null;

				// Index 0 is the bottom centre and index 1 the top centre.
				Point3d C1 = copyVerticesInCommonSystem.get(0);
				Point3d C2 = copyVerticesInCommonSystem.get(1);

				RvUtilJava2D.drawSegment(
						C1.x, C1.y, C1.z, C2.x, C2.y, C2.z,
						false, false, 0, true, true,
						hedgePaint, hedgePaint,
						null, hedgeStroke, null, hedgeComposite,
						canvas, draw);
			}

			// CENTER AND CORNER VERTICES

			RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

			// Handles and info text are drawn only for a selected item; hover alone shows just the
			// axis.
			if (isSelected) {

				Point3d P;

				// locked: dark gray fill with white contour
				// editable: selected color fill with basis color contour
				Color poigneeFillColor = colLocked;
				Color poigneeContourColor = Color.WHITE;

				// Editable items swap to a basis-color contour with the selected-vertex fill, and
				// locked ones keep white on dark gray.
				if (bIsEditable) {
					poigneeContourColor = item.getBasisColor();
					poigneeFillColor = colSelected;
				}

				// no vertices while dragging
				if (!editContextManager.mouseIsDragged) {

					// Centre handles are squares, drawn at 12 px for the selected vertex and 6 px
					// otherwise, with a stronger composite for the selected one.
					for (int i = 0; i < 2; i++) {

						P = copyVerticesInCommonSystem.get(i);

						int vertexSize = ((item.selectedVertexIndex() == i) ? 12 : 6);

						Composite composite =
								(item.selectedVertexIndex() == i) ? RvDisplay3DManager.fillCompositeSelected
										: RvDisplay3DManager.fillComposite;

						RvUtilJava2D.drawSquareVertex(
								P,
								vertexSize,
								canvas,
								draw,
								poigneeContourColor,
								poigneeFillColor,
								true, true, composite,
								true);
					}

					// corner vertices only if editable and sized

					if (bIsEditable && m_diameterBottom > RvAlgoSettings.geometryEpsilon
							&& m_diameterTop > RvAlgoSettings.geometryEpsilon) {

						// Corner handles are circles, drawn only when both diameters exceed the
						// geometry epsilon.
						for (int i = 2; i < 11; i++) {

							P = copyVerticesInCommonSystem.get(i);

							int vertexSize = ((item.selectedVertexIndex() == i) ? 12 : 6);
							Composite composite =
									(item.selectedVertexIndex() == i) ? RvDisplay3DManager.fillCompositeSelected
											: RvDisplay3DManager.fillComposite;

							RvUtilJava2D.drawCircleVertex(
									P,
									vertexSize,
									canvas,
									draw,
									poigneeContourColor,
									poigneeFillColor,
									true, true,
									composite);
						}
					}
				}

				// INFO TEXT

				// 2D position
				Point3d pMotorCommon = IRvProject.data2Common(pMotor, myProject);

				// draw info text next to the center
				RvUtilJava2D.drawTextInfo(pMotorCommon.xd(), pMotorCommon.yd(), pMotorCommon.zd(),
						info, true, true,
						RvDisplay3DManager.COLOR_DARK_GRAY_2D,
						RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
						30, -20,
						5,
						item.paramDraw2D(RvAppState.ElementStatus.SELECTED),
						canvas,
						draw,
						false);

				// vertex manager held by the edit context
				RvLineEigenVertexManager vertexManagers =
						(editContextManager != null) ?
								(RvLineEigenVertexManager) editContextManager.getUserData() : null;

				// The edit context user data is cast to RvLineEigenVertexManager and drawn only
				// when present.
				if (vertexManagers != null) {
					vertexManagers.drawOverlay(canvas, draw, null, -1, item.getBasisColor(), bIsEditable);
				}
			}
		}
	}

	// Actions on items

	// Inner fields initialization
	// Must be called if modifications are done within object

	@Override
	public void doneCreating_DUM() {
		// Delegates with true.
		doneCreating_DUM(true);
	}

	public void doneCreating_DUM(boolean bFittedToPointCloud) {

		// recalculate fields
		calculateInnerFields();
		// Inner fields are calculated before the item is flagged as fully created, because the
		// distance and containment tests return early until then.
		setFullyCreated(true);
	}

	/***************************/
	/* CONSTRUCTORS, SETTERS, RAW DATA CONSULTATION */
	/***************************/

	public RvGenericConeItem() {
	}

	/**
	 * The item is placed in group 0 of the current project without firing, and its custom fields
	 * are synchronised with the app state.
	 */
	public RvGenericConeItem(RvAppState appState, RvProject project) {

		super(appState, project);
		setItemGroupId_insideCurrentProject(0L, false);
		initializeCustomFields();
	}

	@Override
	public void setProject(RvAppState appState, RvProject project) {
		super.setProject(appState, project);
		initializeCustomFields();
	}

	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		return false;
	}

	/* TO BE IMPLEMENTED IN EACH OBJECT */

	// fields with specific parameters

	@Override
	public void initializeCustomFields() {
		// Custom fields only follow the app state parameters; no shape field is touched here.
		synchronizeParametersWithAppState(false);
	}

	/**
	 * Inner fields derived from local data
	 */

	@Override
	public void calculateInnerFields() {

		// Absolute coordinate matrix
		Mat4f myMtx = getTransformationMatrix();
		// With no matrix, every derived field keeps its previous value.
		if (myMtx == null) {
			return;
		}

		// No negative or zero dimensions
		m_diameterBottom = (float) Math.max(m_diameterBottom, RvAlgoSettings.geometryEpsilon);
		// Clamping keeps every dimension positive, so a top diameter of 0 (as left by
		// createFromCircle) becomes the geometry epsilon and never yields a zero-length axis.
		m_diameterTop = (float) Math.max(m_diameterTop, RvAlgoSettings.geometryEpsilon);
		m_height = (float) Math.max(m_height, RvAlgoSettings.geometryEpsilon);

		RvAlgoConeParameters params = RvAlgoConeParameters.getConeParameters(
				m_diameterTop,
				m_diameterBottom,
				m_xOffset,
				m_yOffset,
				m_height,
				m_xTopShear,
				m_yTopShear,
				m_xBottomShear,
				m_yBottomShear,
				nbSubdiv);

		// assign members

		m_halfAngle = params.m_halfAngle;
		// All derived geometry comes from one RvAlgoConeParameters call, computed from the clamped
		// raw fields and nbSubdiv.
		m_axisLength = params.m_axisLength;
		m_nBottomLocal = params.m_nBottomLocal;
		m_nTopLocal = params.m_nTopLocal;
		m_axisCartesian = params.m_axisCartesian;
		m_cercleProjTopSeed = params.cercleProjTopSeed;
		m_cercleProjBotSeed = params.cercleProjBotSeed;

		// Bounding boxes

		// innerBB
		m_innerBB = new RvBoundingBox();

		// The inner box spans ±R by ±R by ±height/2 with R the larger radius; like the corner
		// handles, it ignores the offsets.
		float halfHlocal = m_height / 2.0f;
		float Rlocal = Math.max(m_diameterBottom, m_diameterTop) / 2.0f;
		m_innerBB.add(-Rlocal, -Rlocal, -halfHlocal);
		m_innerBB.add(Rlocal, Rlocal, halfHlocal);

		// BB
		m_BB = new RvBoundingBox();
		Point3f P = new Point3f();

		// All 8 inner corners are transformed and accumulated, so m_BB is the axis-aligned box
		// around the rotated inner box.
		for (int i = 0; i < 8; i++) {
			P.set(m_innerBB.corner(i, false));
			myMtx.transform(P);
			m_BB.add(P);
		}

		// manipulator size
		if (m_BB.isValid()) {
			// Example: radius 1 and height 4 give inner lengths 2, 2 and 4, so min(2, max(2, 4)) =
			// 2 and the size is 2.2 times the scale.
			m_manipulatorSize = 1.1f * getTransformationScale()
					* (float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}

		// The octree link is updated last, after m_BB has been rebuilt.
		updateModelOctreeLink();
	}

	// instance creation of current geometry faithful to the 3D model

	@Override
	public Object createGeometryInstance() {

		boolean bWithSections[] = new boolean[2];
		// Both lids are on or both are off; the array stays all false when sections are disabled.
		if (m_bWithSections) {
			bWithSections[0] = true;
			bWithSections[1] = true;
		}

		// Parameter order here puts the bottom diameter first, while
		// RvAlgoConeParameters.getConeParameters takes the top diameter first.
		return RvGeometryManager.getConeGeometry(
				m_diameterBottom,
				m_diameterTop,
				m_xOffset, m_yOffset,
				m_height,
				m_xTopShear, m_yTopShear,
				m_xBottomShear, m_yBottomShear,
				nbSubdiv,
				bWithSections);
	}

	// rebuild from inner description

	@Override
	public void instantiateInnerFieldsWithThisDescription(
			List<String> lines,
			RvSiteStructure siteStructure) {

		// defaulting values

		m_diameterBottom = 0;
		// Defaults apply to any tag missing from the lines; missing sizes stay 0 until
		// calculateInnerFields raises them to epsilon.
		m_diameterTop = 0;
		m_height = 0;
		m_xOffset = 0;
		m_yOffset = 0;
		m_xTopShear = 0;
		m_yTopShear = 0;
		m_xBottomShear = 0;
		m_yBottomShear = 0;
		m_bWithSections = true;

		// Matrix tags patch an identity matrix, so missing axis or translation lines keep their
		// identity parts.
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();

		for (String line : lines) {

			// A line without exactly one "::" gets an empty data string, which Float.parseFloat
			// rejects with a NumberFormatException for numeric tags.
			String[] tmpSplit = line.split("::");

			String tag = tmpSplit[0];
			String dataStr;
			if (tmpSplit.length == 2) {
				dataStr = tmpSplit[1];
			} else {
				dataStr = "";
			}

			switch (tag) {

				case "DIAMETER BOTTOM":
					m_diameterBottom = Float.parseFloat(dataStr.trim());
					break;

				case "DIAMETER TOP":
					m_diameterTop = Float.parseFloat(dataStr.trim());
					break;

				case "HEIGHT":
					m_height = Float.parseFloat(dataStr.trim());
					break;

				case "TRANSLATION":
				case "AXIS X":
				case "AXIS Y":
				case "AXIS Z":
					// The whole split line is passed on, so the matrix helper reads its own
					// components from it.
					RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
					break;

				case "X OFFSET":
					m_xOffset = Float.parseFloat(dataStr.trim());
					break;

				case "Y OFFSET":
					m_yOffset = Float.parseFloat(dataStr.trim());
					break;

				case "X TOP SHEAR":
					m_xTopShear = Float.parseFloat(dataStr.trim());
					break;

				case "Y TOP SHEAR":
					m_yTopShear = Float.parseFloat(dataStr.trim());
					break;

				case "X BOTTOM SHEAR":
					m_xBottomShear = Float.parseFloat(dataStr.trim());
					break;

				case "Y BOTTOM SHEAR":
					m_yBottomShear = Float.parseFloat(dataStr.trim());
					break;

				case "WITH SECTIONS":
					int val = Integer.parseInt(dataStr.trim());
					// Only 0 disables the sections; any other integer keeps the default true set
					// above.
					if (val == 0) {
						setWithSections(false, false, false);
					}
					break;
			}
		}

		// The matrix is applied once all lines are read, so the order of the tags does not matter.
		setTransformationMatrix_DUM(mtx);

		// Like doneCreating_DUM, the derived fields are recomputed before the item is flagged as
		// created.
		calculateInnerFields();

		setFullyCreated(true);
	}

	// description, for copy - paste

	@Override
	public List<String> getMyInnerDescription() {
		
		// Emits the same tags that instantiateInnerFieldsWithThisDescription parses; the space
		// after "::" in some tags is removed there by trim.
		List<String> lines = 
			RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());

		lines.add("DIAMETER TOP:: " + m_diameterTop);
		lines.add("DIAMETER BOTTOM:: " + m_diameterBottom);
		lines.add("HEIGHT::" + m_height);

		lines.add("X OFFSET::" + m_xOffset);
		lines.add("Y OFFSET::" + m_yOffset);

		lines.add("X TOP SHEAR::" + m_xTopShear);
		lines.add("Y TOP SHEAR::" + m_yTopShear);

		lines.add("X BOTTOM SHEAR::" + m_xBottomShear);
		lines.add("Y BOTTOM SHEAR::" + m_yBottomShear);
		
		// The sections flag is written only when false, matching the parser default of true.
		if (!m_bWithSections) {
			lines.add("WITH SECTIONS:: 0");
		}
		
		return lines;
	}

	/**************************************/
	/* PROPERTY EDITORS : FIELDS FOR GUI */
	/**************************************/

	// DATA INTERFACE
	
	// Properties list
	
	public enum ConeProperty implements IProperty {
		
		/**
		 * Length properties are exchanged in metres and angles in radians; setValueDirect converts
		 * incoming measurements to those units.
		 */
		DIA_BOTTOM(TypeField.LENGTH),
		DIA_TOP(TypeField.LENGTH),
		/**
		 * The radius properties are views of the stored diameters, halved on read and doubled on
		 * write.
		 */
		RAD_BOTTOM(TypeField.LENGTH),
		RAD_TOP(TypeField.LENGTH),
		X_OFFSET(TypeField.LENGTH),
		Y_OFFSET(TypeField.LENGTH),
		/**
		 * The tilt properties read and write the shear fields.
		 */
		X_TILT_BOTTOM(TypeField.ANGLE),
		Y_TILT_BOTTOM(TypeField.ANGLE),
		X_TILT_TOP(TypeField.ANGLE),
		Y_TILT_TOP(TypeField.ANGLE),
		HEIGHT(TypeField.LENGTH),
		HALF_ANGLE(TypeField.ANGLE);

		private TypeField m_typeField;
		
		private ConeProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	// All fields

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Cone properties are appended after the base item properties.
		return Stream.concat(
				super.getAllPropertiesStream(),
				Stream.of(ConeProperty.values()));
	}

	// editable state
	
	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context) {
		
		ConeProperty propCone =  prop.as(ConeProperty.class);
		
		if (propCone != null) {

			// Only diameters, height and half-angle can be edited, and only while the item is not
			// locked; every other cone property is read-only here.
			EditableState editable = isLocked() ? EditableState.READ_ONLY : EditableState.ENABLED;
			
			switch (propCone) {
			
			case DIA_BOTTOM:
			case DIA_TOP:
			case HEIGHT:
			case HALF_ANGLE:
				return editable;
				
			default:
				return EditableState.READ_ONLY;
			}
		}
		return super.isPropertyEditable(prop, context);
	}
	
	// Value getter
	@Override
	public Object getValue(IProperty prop) {
		
		ConeProperty propCone =  prop.as(ConeProperty.class);

		if (propCone == null) {
			return super.getValue(prop);
		}
		
		// Values are always reported in world units, scaled by the transformation.
		boolean bInLocalSystem = false;
		
		switch (propCone) {

			case DIA_BOTTOM :
			case RAD_BOTTOM :
				// Example: local diameter 2 with scale 1.5 gives DIA_BOTTOM = 3 m and RAD_BOTTOM =
				// 1.5 m, before conversion to user units.
				double ratio = propCone == ConeProperty.DIA_BOTTOM ? 1.0 : 0.5;
				return RvUtilUnits.metersToUser(ratio * getDiameterBottom(bInLocalSystem));

			case DIA_TOP :
			case RAD_TOP :
				ratio = propCone == ConeProperty.DIA_TOP ? 1.0 : 0.5;
				return RvUtilUnits.metersToUser(ratio * getDiameterTop(bInLocalSystem));

			case X_OFFSET: return RvUtilUnits.metersToUser(getXOffset(bInLocalSystem));
			case Y_OFFSET: return RvUtilUnits.metersToUser(getYOffset(bInLocalSystem));
			// Shears are converted from radians to the user's angle unit without any scaling.
			case X_TILT_BOTTOM: return RvUtilUnits.radiansToUser(getXBottomShear());
			case Y_TILT_BOTTOM: return RvUtilUnits.radiansToUser(getYBottomShear());
			case X_TILT_TOP: return RvUtilUnits.radiansToUser(getXTopShear());
			case Y_TILT_TOP: return RvUtilUnits.radiansToUser(getYTopShear());
			case HEIGHT: return RvUtilUnits.metersToUser(getHeight(bInLocalSystem));
			case HALF_ANGLE: return RvUtilUnits.radiansToUser(getHalfAngle());
			
			// Reached only for an enum constant without a case; it logs and returns null.
			default :
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName()
						+ ".getValue(" + prop + ")");				
		}
		return null;
	}

	// Value setter

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		
		ConeProperty propCone =  prop.as(ConeProperty.class);

		if (propCone == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}

		boolean dispatchPropertyChangeHalfAngle = false;
		boolean bInLocalSystem = false;
		
		// The old value is read before any setter runs, so events and compileAndInformWorld see
		// the pre-change value.
		Object oldValue = getValue(prop);
		
		if (newValue instanceof RvMeasurement<?>) {
			
			// Length measurements are converted to metres and applied in world units, since
			// bInLocalSystem is false.
			if (((RvMeasurement<?>) newValue).is(DimensionUniverse.LENGTH)) {
				
				RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
				// Any length edit changes the half-angle, so a HALF_ANGLE change is also
				// dispatched after the general update.
				dispatchPropertyChangeHalfAngle = true;
				switch (propCone) {

					case DIA_BOTTOM:
						// The diameter setters dispatch their own DIA_BOTTOM or DIA_TOP event in
						// addition to the general one.
						setDiamBottom(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
						break;
					case DIA_TOP:
						setDiamTop(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
						break;
					case RAD_BOTTOM:
						setDiamBottom(2.0 * measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
						break;
					case RAD_TOP:
						setDiamTop(2.0 * measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
						break;
						
					case X_OFFSET: setXOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
					case Y_OFFSET: setYOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
					case HEIGHT : setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem); break;
						
					default :
						Rvlog.logger.error("Unhandled " + getClass().getSimpleName()
								+ ".setValue(" + prop + ")");
						return false;
				}
			} else if (((RvMeasurement<?>) newValue).is(DimensionUniverse.ANGLE)) {
				
				RvMeasurement<?> measurement = (RvMeasurement<?>) newValue;
				switch (propCone) {
					// Tilts go straight to the raw shear fields in radians.
					case X_TILT_BOTTOM : setXBottomShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					case Y_TILT_BOTTOM : setYBottomShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					case X_TILT_TOP : setXTopShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					case Y_TILT_TOP : setYTopShear_DUM(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					// setHalfAngle ignores the value when the cone has an offset or the angle is
					// out of range, but this branch still returns true.
					case HALF_ANGLE : setHalfAngle(measurement.convertTo(UnitOfAngle.RADIAN).doubleValue()); break;
					
					default :
						Rvlog.logger.error("Unhandled " + getClass().getSimpleName()
								+ ".setValue(" + prop + ")");					
						return false;
				}
			}
			
			// treatment of general effects
			// which are triggered on inner field computations
			compileAndInformWorld(prop, oldValue, true, bFireEvents, false);

			// The event carries the old value of the edited property, not the old half-angle.
			if (dispatchPropertyChangeHalfAngle) {
				dispatchPropertyChange(ConeProperty.HALF_ANGLE, oldValue);
			}
			
			return true;
		}
		
		// Reached for values that are not RvMeasurement instances; nothing is changed.
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName()
				+ ".setValue(" + prop + ")");
		
		return false;
	}

	// END IMPLEMENTATION
	
	/***********************/
	/* INTERNAL DATA FLUSH */
	/***********************/
	@Override
	public void resumeGhostMode() {
	}

	/******************/
	/* STRUCTURE MODIFICATION */
	/******************/

	// vertex addition

	// a point of the cloud is required unless a manipulator is active

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(
			RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas) {
		// Without an edit context, a point of the cloud is always required.
		return !(editContextManager != null && editContextManager.isSomeManipulatorActive());
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}

	// vertex modification

	/**
	 * Center vertices move the section along the axis.
	 * Corner vertices resize the matching section: the pivot vertex and
	 * the diameter at the beginning of the drag are memorized to avoid drift.
	 */
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(
			RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas,
			RvPanelActionHelper.RvPanelMouseEvent me,
			int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {

		boolean bSomethingWasDone = false;

		// No selected vertex means no drag to apply.
		if (selectedVertexIndex() == -1) {
			return false;
		}

		// The configuration manager keeps the start-of-drag state across the calls of one drag.
		RvConfigurationManager structureModificationManager =
				(editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
		if (structureModificationManager == null) {
			return false;
		}

		IRvProject myProject = getRelatedProject();

		// mouse lines in the data system

		Point3d mousePointAtInDataSys = new Point3d();
		Point3d mousePivotPointAtInDataSys = new Point3d();
		Vector3d mouseDirectionInDataSys = new Vector3d();
		Vector3d mouseDirectionPivotInDataSys = new Vector3d();

		RvCanvas3DSupportFields supportFields =
				srcCanvas.getSupportFields(myProject);

		// Fills the four output objects with the data-system rays for the current mouse position
		// and for the drag start position.
		supportFields
				.getMouseInfoInDataSystem(
						me.mouseX,
						me.mouseY,
						mousePosPivotX, mousePosPivotY,
						myProject,
						mousePointAtInDataSys, // O
						mousePivotPointAtInDataSys, // O
						mouseDirectionInDataSys, // O
						mouseDirectionPivotInDataSys);

		// Mouse position (display coordinates)

		Point2d mousePosition = new Point2d(me.mouseX, me.mouseY);
		Point2d mousePositionPivot = new Point2d(mousePosPivotX, mousePosPivotY);

		// corners 0 ... 3 for bottom, 4 ... 7 for top

		int bottomOrTopCorner = (selectedVertexIndex() - 3 < 4) ? 0 : 1;

		// holds the position at the beginning to avoid drift

		Point3d pivotVertex =
				(Point3d) structureModificationManager.getConfigurationItem("PIVOT VERTEX");
		Float diameterAtBeginning =
				(Float) structureModificationManager.getConfigurationItem("DIAMETER_AT_BEGINNING");

		// The first call of a drag stores the vertex position and the section diameter, and later
		// calls reuse them, so each step is measured from the start. For centre vertices, the
		// index arithmetic still gives section 0, and the stored diameter is unused.
		if (pivotVertex == null) {
			pivotVertex = new Point3d(getCopyVertex(selectedVertexIndex(), false));
			structureModificationManager.setConfigurationItem("PIVOT VERTEX", pivotVertex);
			diameterAtBeginning = (bottomOrTopCorner == 0) ? getDiameterBottom(true) : getDiameterTop(true);
			structureModificationManager.setConfigurationItem("DIAMETER_AT_BEGINNING", diameterAtBeginning);
		}

		// center vertices
		if (selectedVertexIndex() <= 2) {

			// Index 0 moves the bottom end; indices 1 and 2 move the top end.
			int bottomOrTopCenter = (selectedVertexIndex() == 0) ? 0 : 1;
			bSomethingWasDone = setCenterEnds(bottomOrTopCenter, mousePosition, mousePositionPivot, srcCanvas);

		} else {

			// selectedVertex 3...10

			// the pivot is converted in local coordinates

			Point3f pivotVertexLocal = new Point3f(pivotVertex);
			// The stored pivot is expressed in the local frame to find its x offset from the axis.
			Mat4f myMtxInverse = getTransformationMatrixInverse();
			myMtxInverse.transform(pivotVertexLocal);

			// the corner moves along the line from the section center

			Point3f center = getCenter(bottomOrTopCorner, false);
			// The corner slides along the line from the section centre through the pivot vertex,
			// in the data system.
			Vector3d pivotCornerDirection = RvUtilGeom.vecteurUnitaire(center, pivotVertex);

			// Both mouse rays, the start ray and the current ray, are intersected with that line
			// to measure the drag along it.
			Point3d pivotInter = RvUtilGeom.intersectionDroiteDroite(
					mousePivotPointAtInDataSys, mouseDirectionPivotInDataSys,
					center, pivotCornerDirection,
					false);

			// If the start ray cannot be matched to the corner line, the drag step is dropped.
			if (pivotInter == null) {
				return false;
			}

			Point3d currentInter = RvUtilGeom.intersectionDroiteDroite(
					mousePointAtInDataSys, mouseDirectionInDataSys,
					center, pivotCornerDirection,
					false);

			Vector3d translationProposition = RvUtilGeom.vecteur(pivotInter, currentInter);

			// Only the component of the drag along the corner line is kept.
			double scal = RvUtilGeom.produitScalaire(translationProposition, pivotCornerDirection);

			Point3f newCorner = new Point3f(RvUtilGeom.additionne(pivotVertex, pivotCornerDirection, scal));

			// back to local coordinates
			myMtxInverse.transform(newCorner);

			// recalculation of diameter
			// new radius = corner x minus the initial gap between corner and radius
			double newRadiusLocal = Math.abs(newCorner.x) - (Math.abs(pivotVertexLocal.x) - diameterAtBeginning / 2.0f);

			// Example: pivot local x 1.2 with a start diameter of 2 gives a gap of 0.2; a new
			// corner x of 1.5 gives radius 1.3, so diameter 2.6 local, sent in world metres.
			RvMeasurement<UnitOfLength> diameter = new RvMeasurement<>(UnitOfLength.METRE, 2* newRadiusLocal * getTransformationScale());
			// Going through setValueDirect divides by the scale again and fires the full
			// property-change path.
			setValueDirect((bottomOrTopCorner == 0) ? ConeProperty.DIA_BOTTOM : ConeProperty.DIA_TOP, diameter, true);
			
			bSomethingWasDone = true;
		}

		return bSomethingWasDone;
	}

	/**
	 * Called when dragging a center pivot.
	 * The end is moved along the axis in the projected screen.
	 */
	protected boolean setCenterEnds(
			int bottomOrTop,
			Point2d mousePosition,
			Point2d mousePositionPivot,
			RvCanvas3D srcCanvas) {
		// Only 0 (bottom) and 1 (top) are accepted.
		if (!isValid()) {
			return false;
		}

		if (!(bottomOrTop == 0 || bottomOrTop == 1)) {
			return false;
		}

		boolean bInLocalSystem = false;

		// The new point is constrained to the current axis line through the bottom centre, in
		// world coordinates.
		Point3f nouvellesCoordonnees =
				RvDEItemHelper
						.moveAlongAxis(
								getCenter(0, false),
								getAxis(false),
								mousePosition,
								mousePositionPivot,
								srcCanvas,
								getRelatedProject());

		// NaN can occur in degenerate configurations

		if (RvUtil.isSomethingWrongWith(nouvellesCoordonnees)) {
			// NaN or other bad coordinates abort the move without changing anything.
			return false;
		}

		/* get actual coordinates, modify, set new value */

		Point3f ptBottom = getCenter(0, bInLocalSystem);
		Point3f ptTop = getCenter(1, bInLocalSystem);

		// copy mouse position (override past settings)
		if (bottomOrTop == 0) {
			// Only the dragged end is replaced; the other end keeps its current world position.
			ptBottom.set(nouvellesCoordonnees);
		} else {
			ptTop.set(nouvellesCoordonnees);
		}

		// Both ends go in as world points, since bInLocalSystem is false.
		setCenterEnds(ptBottom, ptTop, bInLocalSystem);

		return true;
	}

	private void setCenterEnds(Point3f ptBottom, Point3f ptTop, boolean bInLocalSystem) {

		// previous centers
		Point3f ptBottomOld = getCenter(0, bInLocalSystem);
		// The previous centres are captured here but not used afterwards.
		Point3f ptTopOld = getCenter(1, bInLocalSystem);

		// Height, half-angle
		RvMeasurement<UnitOfLength> oldHeight = new RvMeasurement<>(UnitOfLength.METRE, getHeight(bInLocalSystem));
		// Height and half-angle are captured before the matrix and height change, to feed the
		// events.
		RvMeasurement<UnitOfAngle> oldHalfAngle = new RvMeasurement<>(UnitOfAngle.RADIAN, getHalfAngle());

		// The bottom centre is passed first, which keeps the cone orientation.
		setCenters_DUM(new Point3d(ptBottom), new Point3d(ptTop));

		// The events are sent before calculateInnerFields runs, which is where m_halfAngle is
		// refreshed from the new height.
		dispatchPropertyChange(ConeProperty.HEIGHT, oldHeight);
		dispatchPropertyChange(ConeProperty.HALF_ANGLE, oldHalfAngle);
		
		makeShapeObsolete();
		// Marking the shape obsolete first means it is rebuilt from the recalculated fields.
		calculateInnerFields();
	}

	/*********************/
	/* MATHEMATICAL TOOLS */
	/*********************/

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {

		// A large positive distance is the sentinel for items not fully created, so they never
		// read as inside.
		if (!isFullyCreated()) {
			return 1.0e+10;
		}

		// coordinates of test point in local system where cone axis is basically along Z
		Point3f PLocal = new Point3f((float) x, (float) y, (float) z);
		// The query point goes into the local frame; the local distance is scaled back at the end.
		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		myMtxInverse.transform(PLocal);

		// BASE CASE : CONE

		if (m_xOffset == 0 && m_yOffset == 0
				&& m_xTopShear == 0 && m_yTopShear == 0
				&& m_xBottomShear == 0 && m_yBottomShear == 0) {

			// With no offset and no shear, the closed-form signed distance of a capped cone along
			// Z is used, with half height and radii.
			double distLocal = distanceSignedToConeAlongZ(
					new Point3d(PLocal),
					m_height / 2.0f,
					m_diameterBottom / 2.0f,
					m_diameterTop / 2.0f);

			// A single scale factor converts the local distance to world units.
			return getTransformationScale() * distLocal;
		}

		// GENERAL CASE : OFFSET OR SHEAR

		// extremities
		float bottomPointLocalx = -m_xOffset / 2, bottomPointLocaly = -m_yOffset / 2, bottomPointLocalz = -m_height / 2;
		// Section centres, the same points that getCenter returns in local coordinates.
		float topPointLocalx = m_xOffset / 2, topPointLocaly = m_yOffset / 2, topPointLocalz = m_height / 2;

		// axisCenter
		float nAxisLocalx = topPointLocalx - bottomPointLocalx;
		float nAxisLocaly = topPointLocaly - bottomPointLocaly;
		float nAxisLocalz = topPointLocalz - bottomPointLocalz;

		// normalization
		float norm = (float) Math.sqrt(nAxisLocalx * nAxisLocalx + nAxisLocaly * nAxisLocaly + nAxisLocalz * nAxisLocalz);
		// Unit axis from the bottom centre to the top centre, so scalU is a length along that
		// axis.
		nAxisLocalx /= norm;
		nAxisLocaly /= norm;
		nAxisLocalz /= norm;

		// END = POINT CASE
		if (RvUtilGeom.distance(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz, topPointLocalx, topPointLocaly,
				topPointLocalz) == 0) {
			// distance to point
			double dLocal = RvUtilGeom.distance(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz, PLocal.x,
					PLocal.y, PLocal.z);
			// Coinciding ends reduce the shape to a point, and the distance to it is returned.
			double dAbsolute = getTransformationScale() * dLocal;
			return dAbsolute;
		}

		// Bottom-to-point vector, projected on the axis to find where the point lies along the
		// cone.
		Vector3f BPLocal =
				new Vector3f(PLocal.x - bottomPointLocalx, PLocal.y - bottomPointLocaly, PLocal.z - bottomPointLocalz);

		// projection vs axis and comparison
		double scalU = RvUtilGeom.produitScalaire(
				BPLocal.x, BPLocal.y, BPLocal.z,
				nAxisLocalx, nAxisLocaly, nAxisLocalz);
		double dist;

		// "along axis" case
		if (!(scalU < 0 || scalU > getAxisLength())) {

			// BY PROJECTION
			Point3d Pproj =
					RvUtilGeom.additionne(
							bottomPointLocalx, bottomPointLocaly, bottomPointLocalz,
							nAxisLocalx, nAxisLocaly, nAxisLocalz, (float) scalU);
			// Lateral case: the distance from the point to the axis minus the local radius, which
			// is negative inside.
			double distPProj = RvUtilGeom.distance(PLocal, Pproj);
			double rayon = 0;

			// Equal diameters mean a constant radius, as for a cylinder.
			if (m_diameterBottom == m_diameterTop) {
				rayon = m_diameterBottom * 0.5;

			} else {

				// determine near and far points on sections

				Point3f pointNearMiddle, pointFarMiddle, pointNearEdge, pointFarEdge;

				// The near section is the smaller one, so the apex lies on its side beyond it.
				if (m_diameterBottom > m_diameterTop) {
					pointNearMiddle = new Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
					pointFarMiddle = new Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz);
					pointNearEdge = m_cercleProjTopSeed;
					pointFarEdge = m_cercleProjBotSeed;
				} else {
					pointNearMiddle = new Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz);
					pointFarMiddle = new Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
					pointNearEdge = m_cercleProjBotSeed;
					pointFarEdge = m_cercleProjTopSeed;
				}

				// bord cone
				Vector3f directionDroiteBordCone =
						new Vector3f(pointFarEdge.x - pointNearEdge.x, pointFarEdge.y - pointNearEdge.y,
								pointFarEdge.z - pointNearEdge.z);

				// apex: intersection of the axis with the cone edge line
				Point3d O =
						RvUtilGeom.intersectionDroiteDroite(
								pointFarMiddle.x, pointFarMiddle.y, pointFarMiddle.z,
								nAxisLocalx, nAxisLocaly, nAxisLocalz,
								pointFarEdge.x, pointFarEdge.y, pointFarEdge.z,
								directionDroiteBordCone.x, directionDroiteBordCone.y, directionDroiteBordCone.z,
								true);

				// Projection of near side edge point on plane

				Point3d PprojPanNear =
						RvUtilGeom.projectionSurPlan(
								pointNearEdge.x, pointNearEdge.y, pointNearEdge.z,
								pointNearMiddle.x, pointNearMiddle.y, pointNearMiddle.z,
								nAxisLocalx, nAxisLocaly, nAxisLocalz,
								O.x, O.y, O.z);

				// distance PProjPanNear <-> pointNearMiddle

				double rayNear = RvUtilGeom.distance(PprojPanNear, pointNearMiddle);

				// radius scaled by the distance to the apex

				rayon = rayNear * RvUtilGeom.distance(Pproj, O) / RvUtilGeom.distance(O, pointNearMiddle);
			}

			// Example: near radius 1 at distance 2 from the apex, with Pproj at distance 3, gives
			// radius 1.5 (similar triangles); a point 1.2 from the axis then gets -0.3.
			dist = distPProj - rayon;

		} else {

			// Under the bottom section, distance to the bottom section
			// Over the top section, distance to the top section
			List<Point3f> border = null;
			// Section polygons use 12 subdivisions here instead of nbSubdiv.
			int nbSubdivFast = 12;
			// Before the bottom (scalU < 0) the bottom section is used; beyond the axis length,
			// the top.
			int index = (scalU < 0) ? 0 : 1;
			border =
					RvAlgoConeParameters.getSectionLocal(
							index,
							m_nTopLocal,
							m_nBottomLocal,
							m_diameterTop,
							m_diameterBottom,
							m_xOffset,
							m_yOffset,
							m_height,
							nbSubdivFast);

			// The distance to the section polygon replaces the lateral formula beyond either end.
			IRvPolygonCalculator polyParam = new RvAlgoPolygonParameters(border, false);
			dist = polyParam.distanceTo(PLocal.x, PLocal.y, PLocal.z);
		}

		// absolute distance

		return getTransformationScale() * dist;
	}

	/**
	 * Find line / cone intersection
	 * Cone convention
	 * - z between zBottom and zTop
	 * 
	 * Returns [lmin, lmax] or null if no intersection.
	 * lambda = -infinity / + infinity if no constraint
	 * given line has an infinite trajectory
	 * using a direction unit vector
	 */

	public static double[] lineIntersectionWithConeAlongZ(
			double x0, double y0, double z0,
			double ux, double uy, double uz,
			double diameterBottom,
			double diameterTop,
			double zBottom,
			double zTop)
	{
		// line outside the z range and moving away from it

		if (z0 < zBottom && uz <= 0) {
			// Starting below the bottom plane and not rising, or above the top and not descending,
			// the line never reaches the slab.
			return null;
		}
		if (z0 > zTop && uz >= 0) {
			return null;
		}

		// The radius varies linearly from r1 at zBottom to r2 at zTop with slope m; zTop must
		// differ from zBottom.
		double r1 = diameterBottom / 2;
		double r2 = diameterTop / 2;

		double z1 = zBottom;
		double z2 = zTop;
		double m = (r2 - r1) / (z2 - z1);
		double m2 = m * m;

		// Substituting the line into x² + y² = (r1 + m(z - z1))² gives a·λ² + b·λ + c = 0 with the
		// a, b, c below. The left side is negative where the point is inside the cone.
		double z10 = z0 - z1;

		// INIT RESULT
		double[] lambdaRange = null;

		// second degree equation
		double a = ux * ux + uy * uy - m2 * uz * uz;
		double b = 2 * (x0 * ux + y0 * uy - m2 * uz * z10 - m * uz * r1);
		double c = x0 * x0 + y0 * y0 - r1 * r1 - 2 * m * z10 * r1 - m2 * z10 * z10;

		// Range of constraints on the parameter
		// lmin/lmax
		boolean uzNotNull = Math.abs(uz) > RvAlgoSettings.EPSILON;
		// The λ values where the line crosses the two end planes bound the part of the line inside
		// the slab.
		double l1 = uzNotNull ? (z1 - z0) / uz : Double.POSITIVE_INFINITY;
		double l2 = uzNotNull ? (z2 - z0) / uz : Double.POSITIVE_INFINITY;
		// For a near-horizontal line the slab gives no bound, so the range is the whole real line.
		double lMinAllowed = uzNotNull ? Math.min(l1, l2) : Double.NEGATIVE_INFINITY; // not necessarily l1 or l2
		double lMaxAllowed = uzNotNull ? Math.max(l1, l2) : Double.POSITIVE_INFINITY;

		// linear eq
		if (Math.abs(a) < RvAlgoSettings.EPSILON) {

			// With both a and b near zero, no crossing can be found, so the result is null.
			if (Math.abs(b) < RvAlgoSettings.EPSILON) {
				return null;
			} else {

				// one limit checked by constraint

				lambdaRange = new double[2];

				// With a ≈ 0 the line runs parallel to a generator, and the sign test depends only
				// on b·λ + c.
				double lambdaThreshold = -c / b;

				// b > 0 means inside for λ below the threshold, clipped by the slab minimum; b < 0
				// means inside above it, clipped by the slab maximum.
				if (b > 0) {
					if (lambdaThreshold < lMinAllowed) {
						return null;
					} else {
						lambdaRange[0] =
								lMinAllowed; // that's not necessarily l1
						lambdaRange[1] =
								lambdaThreshold;
					}
				} else {
					// When the line is horizontal, lMaxAllowed is +infinity, so this rejection
					// applies only when uz is nonzero.
					if (uzNotNull && lambdaThreshold > lMaxAllowed) {
						return null;
					} else {
						lambdaRange[0] =
								lambdaThreshold;
						lambdaRange[1] =
								lMaxAllowed; // that's not necessarily l2
					}
				}

				return lambdaRange;
			}

		}

		// second-order equation

		double DELTA = b * b - 4 * a * c;

		// With no real root the sign never changes, so the whole line is either outside or inside.
		if (DELTA < 0) {

			/*
			 * no mathematical solution
			 */

			// if a > 0: no intersection at all
			// if a < 0: whole allowed z range

			if (a > 0) {
				// For a > 0 the expression stays positive, meaning the line is always outside.
				return null;
			} else {

				// For a < 0 the line is inside the cone everywhere, so only the slab decides;
				// these repeat the early z tests.
				if (z0 < zBottom && uz <= 0) {
					return null;
				}
				if (z0 > zTop && uz >= 0) {
					return null;
				}

				// Result: the whole slab range of λ.
				lambdaRange = new double[2];
				lambdaRange[0] = lMinAllowed;
				lambdaRange[1] = lMaxAllowed;

				return lambdaRange;
			}

		}

		// At this point a ≠ 0 and DELTA ≥ 0, so the two roots are finite.
		double D1 = Math.sqrt(DELTA);

		// (at least one solution)
		double lambda1 = (-b - D1) / (2 * a);
		double lambda2 = (-b + D1) / (2 * a);
		double lmin = Math.min(lambda1, lambda2);
		double lmax = Math.max(lambda1, lambda2);

		// within limits
		if (a > 0) {

			// For a > 0 the inside part lies between the roots; example: a cylinder of radius 1
			// over z 0 to 2, with the line from (-5, 0, 1) along x, gives a = 1, b = -10, c = 24,
			// roots 4 and 6, and result [4, 6].
			if (lmin > lMaxAllowed || lmax < lMinAllowed) {
				return null;
			}

			// The root interval is intersected with the slab interval.
			lambdaRange = new double[2];
			lambdaRange[0] = Math.max(lmin, lMinAllowed);
			lambdaRange[1] = Math.min(lmax, lMaxAllowed);

		} else {

			// a < 0

			if (uz >= 0) {

				// the positive branch is required
				if (lmax > lMaxAllowed) {
					return null;
				}

				// For a < 0 the inside lies outside the roots, on two branches; rising lines keep
				// the part beyond the larger root.
				lambdaRange = new double[2];
				lambdaRange[0] = Math.max(lmax, lMinAllowed);
				lambdaRange[1] = lMaxAllowed;

			} else {

				// the negative branch is required
				if (lmin < lMinAllowed) {
					return null;
				}

				// Descending lines keep the part before the smaller root.
				lambdaRange = new double[2];
				lambdaRange[0] = lMinAllowed;
				lambdaRange[1] = Math.min(lmin, lMaxAllowed);
			}
		}

		return lambdaRange;
	}

	/**
	 * Intersection between a segment and the cone bounded by zBottom and zTop
	 * where Z axis is the symmetry axis
	 * Set mtxToConeInner null if inputs are in cone local system
	 */

	public static boolean segmentIntersectsCone(
			double p1x, double p1y, double p1z,
			double p2x, double p2y, double p2z,
			Mat4d mtxToConeInner,
			double diameterBottom, double diameterTop, double zBottom, double zTop,
			double distanceThresholdPix)
	{
		// Point in local system

		Point3d P1 = new Point3d(p1x, p1y, p1z);
		Point3d P2 = new Point3d(p2x, p2y, p2z);

		// Without a matrix, the endpoints are taken as already in the cone frame.
		if (mtxToConeInner != null) {

			mtxToConeInner.transform(P1);
			mtxToConeInner.transform(P2);
		}

		// segment length
		double ux = P2.x - P1.x;
		double uy = P2.y - P1.y;
		double uz = P2.z - P1.z;

		// The direction is normalised so that λ values are distances from P1 and can be compared
		// with length.
		double length = Math.sqrt(ux * ux + uy * uy + uz * uz);

		// degeneration
		if (length < RvAlgoSettings.EPSILON) {
			// A segment shorter than EPSILON reports no intersection.
			return false;
		}

		// normalization
		ux /= length;
		uy /= length;
		uz /= length;

		double x0 = P1.x;
		double y0 = P1.y;
		double z0 = P1.z;

		// The slab is bounded by zBottom and zTop; the cone is symmetric around local Z.
		double[] interRange =
				lineIntersectionWithConeAlongZ(
						x0, y0, z0, // origin point
						ux, uy, uz, // unit vector
						diameterBottom, diameterTop, zBottom, zTop);

		// no intersection with the line: no intersection
		// with the segment either

		if (interRange == null) {
			return false;
		}

		double lmin = interRange[0];
		double lmax = interRange[1];

		// lmin is beyond the point
		// no intersection
		if (lmin > length) {
			// Example: with a length of 3 and an intersection range of [4, 6], the cone part
			// starts past P2, so the result is false.
			return false;
		}

		// lmax is behind the point
		// no intersection
		if (lmax < 0) {
			// The whole cone part lies before P1.
			return false;
		}

		return true;
	}

	/**
	 * 
	 * CONE : signed distance function
	 * 
	 */

	public static double distanceSignedToConeAlongZ(Point3d p, double halfH, double rb, double rt) {

		// The 3D point becomes (radial distance, z) in the half-plane through the axis, which is
		// enough by symmetry.
		Vector2d q = new Vector2d(RvUtilGeom.distance(p.x, p.y), p.z);

		// Pre-calculus
		Vector2d k1 = new Vector2d(rt, halfH);
		// k2 runs from the top rim (rt, halfH) down to the bottom rim (rb, -halfH), which is the
		// slanted edge in the half-plane.
		Vector2d k2 = new Vector2d(rt - rb, 2 * halfH);

		// Cap vector: the radial excess beyond the radius of the nearer cap, and the height beyond
		// halfH.
		Vector2d ca = new Vector2d(q.x - Math.min(q.x, (q.y < 0.0) ? rb : rt), Math.abs(q.y) - halfH);
		Vector2d k1sq = new Vector2d(k1);
		k1sq.sub(q);
		// cb is the same object as q, so ca and k1sq must be computed from q before this point.
		Vector2d cb = q;
		cb.sub(k1);
		// The projection parameter is clamped to 0 through 1 to keep the closest point on the
		// slanted edge segment.
		k2.scale(RvUtil.clamp(k1sq.dot(k2) / k2.dot2(), 0.0, 1.0));
		cb.add(k2);

		// Negative only when the point is both inside the slanted side and between the caps.
		double s = (cb.x < 0.0 && ca.y < 0.0) ? -1.0 : 1.0;

		// The magnitude is the smaller of the distances to the cap region and to the side.
		return s * Math.sqrt(Math.min(ca.dot2(), cb.dot2()));
	}

	/*
	 * Direct test for a plain cone, base class test otherwise
	 */

	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// Items not fully created contain nothing.
		if (!isFullyCreated()) {
			return false;
		}

		// plain cone: direct test
		if (m_xOffset == 0 && m_yOffset == 0
				&& m_xTopShear == 0 && m_yTopShear == 0
				&& m_xBottomShear == 0 && m_yBottomShear == 0) {

			Point3f PLocal = new Point3f((float) x, (float) y, (float) z);
			Mat4f myMtxInverse = getTransformationMatrixInverse();
			myMtxInverse.transform(PLocal);

			// local coordinates of test point
			double xloc = PLocal.x;
			double yloc = PLocal.y;
			double zloc = PLocal.z;

			float Hlocal = m_height;
			float halfHlocal = Hlocal / 2;

			// Points outside the height slab are rejected before any radius is computed.
			if (zloc < -halfHlocal || zloc > halfHlocal) {
				return false;
			}

			// deduce local cone radius at current height
			float R1 = m_diameterBottom / 2.0f;
			float R2 = m_diameterTop / 2.0f;
			float dR = R2 - R1;
			// Example: R1 2, R2 1, height 4 and zloc 0 give ratio 0.5 and a local radius of 1.5,
			// so a point 1.4 from the axis is inside.
			float ratioZ = (float) (zloc + halfHlocal) / Hlocal;
			float Rlocal = R1 + dR * Math.min(Math.max(ratioZ, 0.0f), 1.0f);

			double distanceToCircleCenter = Math.sqrt(xloc * xloc + yloc * yloc);

			if (distanceToCircleCenter <= Rlocal) {
				return true;
			}
			return false;
		}

		// Offset or sheared cones use the generic test of the base class.
		return super.contains_raw(x, y, z);
	}

	/*************************************/
	/* DISPLAY (LOCAL) DATA EXTRACTION */
	/*************************************/

	@Override
	public String type() {
		return "Cone";
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	// number of points on whole 3D surface; must match tesselation of instance

	@Override
	public int nbPoints3DHR() {
		// lateral sides
		return 2 * nbSubdiv;
	}

	/**
	 * With nbSubdiv 24: 48 lateral triangles plus 2 × 22 lid triangles, 92 in all, which matches
	 * 48 points.
	 */
	@Override
	public int nbTriangles3DHR() {
		// lateral sides: 2 * nbSubdiv triangles
		// each of the two sections: nbSubdiv - 2 triangles
		return 2 * nbSubdiv + 2 * (nbSubdiv - 2);
	}

	// number of points on displayed part

	@Override
	public int nbPoints3DInShape() {
		// Same point count as the full model; lid triangles reuse the rim points.
		return 2 * nbSubdiv;
	}

	@Override
	public int nbTriangles3DInShape() {
		// whole shape
		return nbTriangles3DHR();
	}

	/*******************/
	/* ASCII ARCHIVING MECHANISM */
	/*******************/

	/* GENERAL IDENTIFIERS */

	// static identifier shared among all instances
	@Override
	public int classId() {
		// Shared by every instance; the archive uses it to recognise cones.
		return classId;
	}

	/****************************/
	/* SPECIFIC TO THIS SHAPE */
	/****************************/

	public boolean withSections() {
		return m_bWithSections;
	}

	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		// Setting the same value returns early, so no event fires and the shape stays valid.
		if (m_bWithSections == val) {
			return;
		}
		m_bWithSections = val;
		// Marked obsolete before the optional events, so listeners rebuild with the new lid
		// setting.
		makeShapeObsolete();
		if (bRecalculateShape) {
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		}
		if (bFireEvent) {
			fireEventSpecificDataModified(false);
		}
	}

	// list properties head names for xls export

	@Override
	public Map<IProperty, String> getHeadersCSV() {

		// Exports radii rather than diameters, with headers taken from translation keys.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

		// Each header key matches a property later filled in by getValuesAsMapStrings.
		vHeaders.put(ConeProperty.RAD_BOTTOM, RvTranslation.getString("Items.ttc.RayonBas"));
		vHeaders.put(ConeProperty.RAD_TOP, RvTranslation.getString("Items.ttc.RayonHaut"));
		vHeaders.put(ConeProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(ConeProperty.HALF_ANGLE, RvTranslation.getString("Items.ttc.DemiAngle"));

		vHeaders.put(ConeProperty.X_OFFSET, RvTranslation.getString("Items.ttc.Xoffset"));
		vHeaders.put(ConeProperty.Y_OFFSET, RvTranslation.getString("Items.ttc.Yoffset"));
		vHeaders.put(ConeProperty.X_TILT_BOTTOM, RvTranslation.getString("Items.ttc.AngleXBas"));
		vHeaders.put(ConeProperty.Y_TILT_BOTTOM, RvTranslation.getString("Items.ttc.AngleYBas"));

		vHeaders.put(ConeProperty.X_TILT_TOP, RvTranslation.getString("Items.ttc.AngleXHaut"));
		vHeaders.put(ConeProperty.Y_TILT_TOP, RvTranslation.getString("Items.ttc.AngleYHaut"));

		return vHeaders;
	}

	// list properties values for xls export

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {

		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		// add 3D items
		addPropertyToLineCSV(ConeProperty.RAD_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.RAD_TOP, vValues);
		addPropertyToLineCSV(ConeProperty.HEIGHT, vValues);
		addPropertyToLineCSV(ConeProperty.HALF_ANGLE, vValues);
		addPropertyToLineCSV(ConeProperty.X_OFFSET, vValues);
		addPropertyToLineCSV(ConeProperty.Y_OFFSET, vValues);
		addPropertyToLineCSV(ConeProperty.X_TILT_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.Y_TILT_BOTTOM, vValues);
		addPropertyToLineCSV(ConeProperty.X_TILT_TOP, vValues);
		addPropertyToLineCSV(ConeProperty.Y_TILT_TOP, vValues);

		return vValues;
	}

	// data for .RVM file

	@Override
	public int getPrimitiveTypeRVM() {
		// Primitive type code 7 is written for cones in the RVM output.
		return 7;
	}

	@Override
	public List<String> stringForExportRVM_Specific() {

		// World metres times 1000 give millimetres; the diameters are halved to radii when
		// written.
		double diameterBottomMilli = getDiameterBottom(false) * 1000;
		double diameterTopMilli = getDiameterTop(false) * 1000;
		double heightMilli = getHeight(false) * 1000;
		double XoffsetMilli = getXOffset(false) * 1000;
		double YoffsetMilli = getYOffset(false) * 1000;
		double XBottomShear = getXBottomShear();
		double YBottomShear = getYBottomShear();
		double XTopShear = getXTopShear();
		double YTopShear = getYTopShear();

		// US locale forces a dot decimal separator; example: diameter 0.5 m is written as
		// 250.0000000 for its radius.
		List<String> linesSpecific = new ArrayList<>();

		// 1rst line: radii, height and offsets
		linesSpecific.add(""
				+ "\t " + String.format(Locale.US, "%.7f", (diameterBottomMilli / 2))
				+ "    " + String.format(Locale.US, "%.7f", (diameterTopMilli / 2))
				+ "    " + String.format(Locale.US, "%.7f", heightMilli)
				+ "    " + String.format(Locale.US, "%.7f", XoffsetMilli)
				+ "    " + String.format(Locale.US, "%.7f", YoffsetMilli));

		// 2nd line: shears
		linesSpecific.add(""
				+ "\t " + String.format(Locale.US, "%.7f", XBottomShear)
				+ "    " + String.format(Locale.US, "%.7f", YBottomShear)
				+ "    " + String.format(Locale.US, "%.7f", XTopShear)
				+ "    " + String.format(Locale.US, "%.7f", YTopShear));

		return linesSpecific;
	}

	@Override
	protected Matrices.Mat4f getMatInnerToPDMS() {
		return RvTransformations.getMatMotor2RealF();

	}

	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path) {

		/*
		 * PDMS export: CONE, or SNOUT when there is an offset
		 * XOFF, YOFF only for a snout
		 */

		List<String> linesSpecific = new ArrayList<>();

		// snout ?
		boolean bIsSnout = (Math.abs(getXOffset(false)) > 0 || Math.abs(getYOffset(false)) > 0);

		// 1rst line

		linesSpecific.add(
				"NEW " + (bIsSnout ? "SNOUT" : "CONE") +
						((path != null) ? " " + path : ""));

		// A DESC line is added only when the item has comments.
		if (!RvUtil.isNullOrEmpty(comments())) {
			linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
		}

		// position

		linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));

		// orientation

		linesSpecific.add("  ORI " + toStringOrientationPDMS(mtxDelta));

		// sections

		linesSpecific.add("  DTOP " + RvUtilFormat.toStringDimensionPDMS(getDiameterTop(false), mtxDelta));
		linesSpecific.add("  DBOT " + RvUtilFormat.toStringDimensionPDMS(getDiameterBottom(false), mtxDelta));

		// XOFF and YOFF are written only for a SNOUT, which requires a nonzero offset.
		if (bIsSnout) {
			linesSpecific.add("  XOFF " + RvUtilFormat.toStringDimensionPDMS(getXOffset(false), mtxDelta));
			linesSpecific.add("  YOFF " + RvUtilFormat.toStringDimensionPDMS(getYOffset(false), mtxDelta));
		}

		linesSpecific.add("  HEIG " + RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));

		return linesSpecific;
	}

	/*
	 * Binary archiving mechanism
	 */

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {

		try {

			// The write order (matrix, top and bottom diameters, height, offsets, four shears,
			// sections flag) must match readBinarySpecificData exactly.
			DataOutputStream dataOut = params.getDataOut();

			// Transformation matrix
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());

			// shape parameters
			dataOut.writeFloat(m_diameterTop);
			dataOut.writeFloat(m_diameterBottom);
			dataOut.writeFloat(m_height);

			dataOut.writeFloat(m_xOffset);
			dataOut.writeFloat(m_yOffset);
			dataOut.writeFloat(m_xTopShear);
			dataOut.writeFloat(m_yTopShear);
			dataOut.writeFloat(m_xBottomShear);
			dataOut.writeFloat(m_yBottomShear);

			// The sections flag comes last, after the nine floats.
			dataOut.writeBoolean(m_bWithSections);

		} catch (Exception e) {
			// Write errors are only logged, so the stream may end part-way through this item.
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {

		try {

			/* data fields : transformation matrix */

			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);

			// shape parameters
			m_diameterTop = dis.readFloat();
			// Fields are overwritten as they are read, so a failure midway leaves some fields set
			// from the stream.
			m_diameterBottom = dis.readFloat();
			m_height = dis.readFloat();

			m_xOffset = dis.readFloat();
			m_yOffset = dis.readFloat();
			m_xTopShear = dis.readFloat();
			m_yTopShear = dis.readFloat();
			m_xBottomShear = dis.readFloat();
			m_yBottomShear = dis.readFloat();

			m_bWithSections = dis.readBoolean();

			/* INNER FIELDS INITIALIZATION */

			setTransformationMatrix_DUM(mtx);
			// recalculation of inner fields
			calculateInnerFields();

			// The inner fields are derived from the read values before the item is flagged as
			// created.
			setFullyCreated(true);

			return true;

		} catch (Exception e) {
			// Read failures log at debug level and report false.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public RvPrimIndexedMesh getMesh(
			boolean bWithTexture,
			boolean bUsingPanoForTextures,
			double precisionTexture,
			int maxTextureSizeAllowed,
			double searchHalfThickness,
			boolean withTransparency,
			boolean colored) {

		// Null normals mean calculateInnerFields has not run yet, so no mesh is built.
		if (m_nTopLocal == null || m_nBottomLocal == null) {
			return null;
		}

		RvAlgoConeParameters params = RvAlgoConeParameters.getConeParameters(
				m_diameterTop,
				m_diameterBottom,
				m_xOffset,
				m_yOffset,
				m_height,
				m_xTopShear,
				m_yTopShear,
				m_xBottomShear,
				m_yBottomShear,
				nbSubdiv);

		if (params == null) {
			return null;
		}

		// Both lids follow the sections flag.
		boolean bWithLids[] = new boolean[2];
		bWithLids[0] = m_bWithSections;
		bWithLids[1] = m_bWithSections;
		RvPrimIndexedMesh prim = params.getMesh(bWithLids);

		// The mesh keeps the local tessellation and carries a double-precision matrix built from
		// the float one.
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));

		return prim;
	}

	@Override
	public boolean canProvideMesh() {
		// Ready exactly when getMesh would pass its normals check.
		if (m_nTopLocal == null || m_nBottomLocal == null) {
			return false;
		}
		return true;
	}

	////////
	// GET
	////////

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	//////////////////////////////////////////////////
	///////// OPEN CL IMPLEMENTATION ////////////////
	/////////////////////////////////////////////////

	@Override
	public int getItemSizeInnerOCL() {
		// Eleven floats, matching serializeInnerOCL: offsets and height (3), bottom normal and
		// radius (4), top normal and radius (4).
		return 11;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer) {

		// offset
		buffer.putFloat(m_xOffset);

		buffer.putFloat(m_yOffset);

		buffer.putFloat(m_height);

		// The bottom normal is written as three floats, followed by the bottom radius.
		RvGPUManager.putFloat3(buffer, new Point3f(m_nBottomLocal));

		// rayon bottom
		buffer.putFloat(m_diameterBottom / 2.0f);

		// The top normal and top radius follow in the same pattern.
		RvGPUManager.putFloat3(buffer, new Point3f(m_nTopLocal));

		// rayon top
		buffer.putFloat(m_diameterTop / 2.0f);

		return true;
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}

}
