/*
 * Models a rectangular box as three lengths in its own local frame plus an inherited
 * transformation matrix that places, orients and uniformly scales it. Local x carries Lu, local y
 * the height and local z Lv, and the box is centred on the local origin. Setters build the lengths
 * and matrix from rectangles, bounding boxes or coordinate systems, and calculateInnerFields then
 * rebuilds the local and parent bounding boxes and the manipulator size. Interactive editing uses
 * fourteen handles (eight corners, then six face centres) and twelve numbered edges. Drag handlers
 * snapshot the starting state in the edit context's structure modification manager and rebuild the
 * box from that snapshot on every mouse move.
 */
package object.obj3d.volumes;

import algo.gen.RvAlgoConvexHull;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvAppState.ElementStatus;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvPivot;
import app.deitem.RvPivot.TypePivot;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;

import util.RvSystemDef;
import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;
import util.picking.RvPickElem.ElemType;
import util.picking.RvPickingManager;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * Box item defined by its dimensions (Lu, Lv, height) and a transformation matrix
 */
public class RvGenericBoxItem extends RvDEItem
{
	
	/**
	 * Class identifier returned by classId(); the value is a fixed constant and is not derived
	 * from anything in this class.
	 */
	static public final int classId = 3431;
	
	/**
	 * Eight corners followed by six face centres; nbVertices, getCopyVertex, the pivot table and
	 * the overlay all rely on this 8 + 6 layout.
	 */
	static public final int NB_STRUCTURE_VERTICES = 14;
	
	/**
	 * Creation ends only when m_nbClicks equals this value exactly.
	 */
	private static final int nbClicksNeededForCreation = 2;
	/**
	 * Incremented once per create-mode click and compared with nbClicksNeededForCreation in
	 * updateStructureAtGivenStage_finish.
	 */
	protected int m_nbClicks = 0;
	
	/**
	 * Set by calculateInnerFields and only when the parent bounding box is valid, so it keeps its
	 * previous value (initially 0) otherwise.
	 */
	protected float m_manipulatorSize;



	

	
	
	
	
	
	///////////////////// BOX SIZE DESCRIPTION /////////////////////
	private float m_Lu = 0;
	/**
	 * With m_Lu above and m_height below, these are unscaled lengths in the local frame: Lu along
	 * local x, Lv along local z, height along local y. Parent-frame lengths are these values times
	 * getTransformationScale().
	 */
	private float m_Lv = 0;
	private float m_height = 0;
	///////////////////// BOX SIZE DESCRIPTION /////////////////////
	
	private boolean[] m_bFacesVisibles = null;
	/**
	 * Stores the given array reference as is; it is only read when createGeometryInstance builds
	 * the plain box geometry, so a change shows up after the geometry is rebuilt.
	 */
	public void setFacesVisibles_DUM(boolean[] bFacesVisibles) { m_bFacesVisibles = bFacesVisibles;}
	

	
	
	
	/**
	 * Reads only the first three points: Lu is |p0p1|, Lv is |p1p2| and the base centre is the
	 * midpoint of p0 and p2. For example, (0,0,0), (4,0,0), (4,0,3) gives Lu = 4, Lv = 3 and a
	 * base centre of (2,0,1.5). The lengths are stored unscaled, as if the new matrix had a scale
	 * of 1.
	 */
	public void set_DUM(List<Point3f> rectangle, double height)
	{
		m_Lu = (float) RvUtilGeom.distance(rectangle.get(0), rectangle.get(1));
		m_Lv = (float) RvUtilGeom.distance(rectangle.get(1), rectangle.get(2));
		m_height = (float) height;
		Vector3d n3d = RvAlgoPolygon.normaleAuPolygone(rectangle);
		Vector3f n = new Vector3f(n3d);
		Vector3f u = RvUtilGeom.vecteurUnitaire(rectangle.get(0), rectangle.get(1));
		// v completes the frame from u and the polygon normal; u, n and v are passed to the matrix
		// builder in the same order as local x (U), y (height) and z (V).
		Vector3f v = RvUtilGeom.produitVectoriel(u, n);
		Point3f rectC = RvUtilGeom.centre(rectangle.get(0), rectangle.get(2));
		// Raises the base centre by half the height along the normal, so the rectangle becomes the
		// bottom face and the box centre sits at the local origin.
		Point3f C = RvUtilGeom.additionne(rectC, n, 0.5 * m_height);
		Mat4f mtx = RvMatrixTransformation.getTransformationMatrix(C, u, n, v);
		setTransformationMatrix_DUM(mtx);
	}
	
	/**
	 * The bounding box's min and max are read as coordinates in its own cartesian system, with X,
	 * Y and Z taken as Lu, Lv and height.
	 */
	public void set_DUM(RvBoundingBox boundingBox)
	{
		Point3f min = boundingBox.minF();
		Point3f max = boundingBox.maxF();
		setFromBaseCartesianPlaneXY_DUM(boundingBox.cartesianSystem(), min.x, min.y, min.z, max.x, max.y, max.z);
	}
	

	
	/** set the frame of the box
	 */
	public void setFromBaseCartesianPlaneXY_DUM(@NotNull RvCartesianSystem baseCartesian, double minLu,
																								double minLv, double minH,
																								double maxLu,
																								double maxLv, double maxH)
	{
		// Argument order is U, V, height in the base system, so the base XY plane holds the box
		// footprint. For example, min (0,0,0) and max (4,3,2) give Lu = 4, Lv = 3, height = 2.
		m_Lu = (float) (maxLu - minLu);
		m_Lv = (float) (maxLv - minLv);
		m_height = (float) (maxH - minH);
		// The centre is the midpoint of min and max expressed in the base system, then moved into
		// global coordinates; for the example above that is local (2, 1.5, 1).
		Point3f C = baseCartesian.localToGlobal((float) (0.5 * (minLu + maxLu)), (float) (0.5 * (minLv + maxLv)), (float) (0.5 * (minH + maxH)));
		// ce qui nous donne les diff vect...
		Vector3f axisU = baseCartesian.axisX();
		// The base Z axis, negated, becomes the height direction, and it is passed second so that
		// it lands on local y like every other frame built here.
		Vector3f axisH = baseCartesian.axisZ();
		axisH.negate(); // TODO bizarre a nettoyer un jour...
		Vector3f axisV = baseCartesian.axisY();
		// ... qui construisent la matrice
		Mat4f mtx = RvMatrixTransformation.getTransformationMatrix(C, axisU, axisH, axisV);
		setTransformationMatrix_DUM(mtx);
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	/** 
	 * WARNING dim in local frame.
	 * @param cartesianUHV
	 * @param minLu
	 * @param minH
	 * @param minLv
	 * @param maxLu
	 * @param maxH
	 * @param maxLv
	 */
	public void set_DUM(@NotNull RvCartesianSystem cartesianUHV, double minLu, double minH, double minLv,
																														double maxLu, double maxH, double maxLv)
	{
		// Unlike setFromBaseCartesianPlaneXY_DUM, the bounds arrive in U, H, V order and the
		// system's X, Y, Z axes map straight onto local x, y, z without negation.
		m_Lu = (float) (maxLu - minLu);
		m_height = (float) (maxH - minH);
		m_Lv = (float) (maxLv - minLv);
		Point3f Clocal = new Point3f((float) (0.5 * (minLu + maxLu)), (float) (0.5 * (minH + maxH)), (float) (0.5 * (minLv + maxLv)));
		Point3f C = cartesianUHV.localToGlobal(Clocal);
		// ce qui nous donne les diff vect...
		Vector3f axisU = cartesianUHV.axisX();
		Vector3f axisH = cartesianUHV.axisY();
		Vector3f axisV = cartesianUHV.axisZ();
		// ... qui construisent la matrice
		Mat4f mtx = RvMatrixTransformation.getTransformationMatrix(C, axisU, axisH, axisV);
		setTransformationMatrix_DUM(mtx);
	}
	

	
	
	
	
	
	
	
	
	/**
	 * dims in parent frame or local frame of the box
	 * @param Lu the length along x
	 * @param Lv the length along z
	 * @param height the length along y
	 * @param bInLocalSystem
	 */
	public void set_DUM(double Lu, double Lv, double height, boolean bInLocalSystem)
	{
		// Only the three lengths change; the matrix is left alone and calculateInnerFields is not
		// called here. With bInLocalSystem false the values are divided by the current scale, so
		// with scale 2 a parent length of 4 is stored as 2 and reads back as 4.
		float scale = getTransformationScale();
		m_Lu = bInLocalSystem ? (float) Lu : (float) Lu / scale;
		m_Lv = bInLocalSystem ? (float) Lv : (float) Lv / scale;
		m_height = bInLocalSystem ? (float) height : (float) height / scale;
	}
	
	/**
	 * Replaces the dimensions and moves the matrix translation to ptCenter, keeping rotation and
	 * scale. The old dimensions, footprint area and volume are captured first, so the change
	 * events can report them.
	 */
	private void setCenterDims(Vector3f ptCenter, Vector3f vDims, boolean bInLocalSystem)
	{
		Point3f dimsOld = getDimensions(bInLocalSystem);
		RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
		RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume(bInLocalSystem));
		Mat4f matOld = new Mat4f(getTransformationMatrix());
		
		setDimensions(vDims);
		Mat4f matNew = new Mat4f(matOld);
		// ptCenter is written straight into the translation column, so it must already be in the
		// parent frame; vDims, by contrast, go to setDimensions unscaled.
		matNew.setTranslation(ptCenter);
		setValueDirect(ItemProperty.MATRIX, matNew, bInLocalSystem);
		dispatchPropertyChange(BoxProperty.DIMENSIONS, dimsOld);
		dispatchPropertyChange(BoxProperty.AREAUV, oldSurfaceUV);
		dispatchPropertyChange(BoxProperty.VOLUME, oldVolume);
	}
	
	/**
	 * Box-specific properties exposed alongside the inherited ones. CENTER_AND_DIMS is a six-float
	 * list (centre x, y, z, then dimensions), and the LENGTH_* entries are the parent-frame U, V
	 * and height lengths.
	 */
	public enum BoxProperty implements IProperty
	{
		DIMENSIONS(TypeField.DISPLACEMENT3_LITERAL),
		CENTER_AND_DIMS(TypeField.SCALAR_LIST),
		LENGTH_U(TypeField.LENGTH),
		LENGTH_V(TypeField.LENGTH),
		LENGTH_W(TypeField.LENGTH),
		AREAUV(TypeField.SURFACE),
		VOLUME(TypeField.VOLUME);
		
		private TypeField m_typeField;
		
		
		BoxProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {return m_typeField;}
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream(){
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(BoxProperty.values()));
	}

	/**
	 * Among box properties only DIMENSIONS can be edited, and only while the item is unlocked; the
	 * derived lengths, area, volume and CENTER_AND_DIMS are always read-only.
	 */
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		BoxProperty propBox = prop.as(BoxProperty.class);
		if (propBox != null)
		{
			IProperty.EditableState editable = isLocked() ? IProperty.EditableState.READ_ONLY :
																											IProperty.EditableState.ENABLED;
			switch (propBox)
			{
				case DIMENSIONS:
					return editable;
				default:
					return IProperty.EditableState.READ_ONLY;
			}
		}
		return super.isPropertyEditable(prop, context);
	}
	
	@Override
	public Object getValue(IProperty prop)
	{
		// Every box value is computed in the parent frame, that is, scaled by the transformation.
		boolean bInLocalSystem = false;
		BoxProperty propBox = prop.as(BoxProperty.class);
		if (propBox == null)
		{
			return super.getValue(prop);
		}
		switch (propBox)
		{
			case DIMENSIONS:
				return getDims(bInLocalSystem);
			// Built by getCenterAndDims, so the order is centre x, y, z, then U, V, height.
			case CENTER_AND_DIMS:
				return getCenterAndDims(getCenter(bInLocalSystem), getDims(bInLocalSystem));
			// Lengths are converted from metres to the user's unit; AREAUV and VOLUME go through
			// the surface and volume unit conversions instead.
			case LENGTH_U:
				return RvUtilUnits.metersToUser(getDimensionU(false));
			case LENGTH_V:
				return RvUtilUnits.metersToUser(getDimensionV(false));
			case LENGTH_W:
				return RvUtilUnits.metersToUser(getHeight(false));
			case AREAUV:
				return RvUtilUnits.unitToUser(UnitOfSurface.PIVOT, areaUV(bInLocalSystem));
			case VOLUME:
				return RvUtilUnits.unitToUser(UnitOfVolume.PIVOT, volume(bInLocalSystem));
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}
	
	/**
	 * Returns U, V, height in that order, the same order DIMENSIONS uses when it is set.
	 */
	private Vector3f getDims(boolean bInLocalSystem){ return new Vector3f(getDimensionU(bInLocalSystem), getDimensionV(bInLocalSystem), getHeight(bInLocalSystem));}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		// Non-box properties go to the superclass. The old value is read before the switch so that
		// compileAndInformWorld can report it after the change.
		BoxProperty propBox = prop.as(BoxProperty.class);
		if (propBox == null)
		{
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
		boolean bInLocalSystem = false;
		Object valOld = getValue(prop);
		switch (propBox)
		{
			case DIMENSIONS:
				// Accepts anything RvUtil.getPoint3f can turn into a point and hands it to
				// setDimensions as unscaled lengths. Area, volume and matrix change events go out
				// with their old values; a value that cannot be converted is logged and rejected.
				Point3f dims = RvUtil.getPoint3f(newValue);
				if (dims != null)
				{
					RvMeasurement<UnitOfSurface> oldSurfaceUV = new RvMeasurement<>(UnitOfSurface.METRE2, areaUV(bInLocalSystem));
					RvMeasurement<UnitOfVolume> oldVolume = new RvMeasurement<>(UnitOfVolume.METRE3, volume(bInLocalSystem));
					Mat4f matOld = getTransformationMatrix();
					setDimensions(new Vector3f(dims));
					dispatchPropertyChange(BoxProperty.AREAUV, oldSurfaceUV);
					dispatchPropertyChange(BoxProperty.VOLUME, oldVolume);
					dispatchPropertyChange(ItemProperty.MATRIX, matOld);
				}
				else
				{
					Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
					return false;
				}
				break;
			case CENTER_AND_DIMS:
				// Only an ArrayList of six Floats is accepted: the first three are the new centre
				// and the last three the new unscaled dimensions. Any other list type is logged
				// and rejected.
				if (newValue instanceof ArrayList)
				{
					@SuppressWarnings("unchecked")
					ArrayList<Float> listCenterDims = (ArrayList<Float>) newValue;
					setCenterDims(new Vector3f(listCenterDims.get(0), listCenterDims.get(1), listCenterDims.get(2)),
												new Vector3f(listCenterDims.get(3), listCenterDims.get(4), listCenterDims.get(5)),
												bInLocalSystem);
				}
				else
				{
					Rvlog.logger.error(getName() + " setValue " + prop + " invalid type.");
					return false;
				}
				break;
			// Area and volume are derived values, so setting them is refused without logging.
			case AREAUV:
			case VOLUME:
				return false;
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
		// Reached only after a successful change. The three LENGTH_* events carry a null old value
		// because they follow from the dimensions just set.
		compileAndInformWorld(prop, valOld, true, bFireEvents, false);
		// the three lengths follow the dimensions
		dispatchPropertyChange(BoxProperty.LENGTH_U, null);
		dispatchPropertyChange(BoxProperty.LENGTH_V, null);
		dispatchPropertyChange(BoxProperty.LENGTH_W, null);
		return true;
	}
	
	/**
	 * Parent-frame values multiply the stored length by the uniform scale; for example, m_height 2
	 * with scale 1.5 gives 3.
	 */
	public float getHeight(boolean bInLocalSystem)
	{
		return bInLocalSystem ? m_height : m_height * getTransformationScale();
	}
	
	public float getDimensionU(boolean bInLocalSystem)
	{
		return bInLocalSystem ? m_Lu : m_Lu * getTransformationScale();
	}
	
	public float getDimensionV(boolean bInLocalSystem)
	{
		return bInLocalSystem ? m_Lv : m_Lv * getTransformationScale();
	}
	
	/**
	 * Transforms local +y as a direction, so translation plays no part; normalising removes the
	 * scale and leaves a unit height axis. getAxisU and getAxisV do the same for local x and z.
	 */
	public Vector3f getAxis(boolean bInLocalSystem)
	{
		Vector3f axis = RvUtilGeom.axisYf();
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(axis); // c'est normal, ca tourne juste
			axis.normalize();
		}
		return axis;
	}
	
	public Vector3f getAxisU(boolean bInLocalSystem)
	{
		Vector3f axis = RvUtilGeom.axisXf();
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(axis); // c'est normal, ca tourne juste
			axis.normalize();
		}
		return axis;
	}
	
	public Vector3f getAxisV(boolean bInLocalSystem)
	{
		Vector3f axis = RvUtilGeom.axisZf();
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(axis); // c'est normal, ca tourne juste
			axis.normalize();
		}
		return axis;
	}
	
	/**
	 * 0 selects the bottom face centre (−height/2 on local y); any other value selects the top
	 * face centre.
	 */
	public Point3f getCenter(int topOrBottom, boolean bInLocalSystem)
	{
		Point3f P = topOrBottom == 0 ? new Point3f(0, -m_height / 2, 0) : new Point3f(0, m_height / 2, 0);
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(P);
		}
		return P;
	}
	
	public Point3f getCenter(boolean bInLocalSystem)
	{
		Point3f center = new Point3f(0,0,0);
		if (!bInLocalSystem)
		{
			Mat4f myMtx = getTransformationMatrix();
			myMtx.transform(center);
		}
		return center;
	}
	
	/**
	 * Returns (Lu, Lv, height) in that order, scaled when a parent-frame value is requested.
	 */
	public Point3f getDimensions(boolean bInLocalSystem)
	{
		Point3f dims = new Point3f(m_Lu, m_Lv, m_height);
		if (!bInLocalSystem)
		{
			float s = getTransformationScale();
			dims.scale(s);
		}
		return dims;
	}
	
	
	
	/**
	 * Set the actual box dimensions:<br>
	 * Lu = dims.x<br>
	 * Lv = dims.y<br>
	 * H = dims.z<br>
	 */
	private void setDimensions(Vector3f dims)
	{
		// Absolute values are stored, so (−2, 3, 1) becomes (2, 3, 1). The bounding boxes are not
		// refreshed here, so callers rely on later compilation or calculateInnerFields.
		m_Lu = Math.abs(dims.x);
		m_Lv = Math.abs(dims.y);
		m_height = Math.abs(dims.z);
	}
	
	
	
	
	
	/**
	 * Inner fields are computed before the item is flagged as fully created; contains_raw and
	 * distanceToSigned_raw read that flag.
	 */
	@Override
	public void doneCreating_DUM()
	{
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	
	
	
	public RvGenericBoxItem()
	{
		super();
	}
	
	/**
	 * Puts the item in group 0 of the current project and pulls its parameters from the app state.
	 */
	public RvGenericBoxItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
		setItemGroupId_insideCurrentProject(0, false);

		initializeCustomFields();
	}
	
	/**
	 * Works on a copy of the bounding box, so the caller's box is never enlarged.
	 */
	public RvGenericBoxItem(RvAppState appState, RvProject project, RvBoundingBox bb)
	{
		super(appState, project);
		setItemGroupId_insideCurrentProject(0, false);

		RvBoundingBox bbSafe = new RvBoundingBox(bb);
		// If any side is shorter than geometryEpsilon, the whole copy is enlarged, so a flat or
		// empty input still gives a box with thickness.
		if ((bbSafe.lengthX() < RvAlgoSettings.geometryEpsilon) ||
				(bbSafe.lengthY() < RvAlgoSettings.geometryEpsilon) ||
				(bbSafe.lengthZ() < RvAlgoSettings.geometryEpsilon))
		{
			bbSafe.enhance(RvAlgoSettings.geometryEpsilon);
		}
		// set_DUM reads only the first three points, so the bottom triangle is enough to fix the
		// footprint; the box's Y length becomes the height.
		set_DUM(Arrays.asList(bbSafe.getBottomTriangle(false)), bbSafe.lengthY());
		initializeCustomFields();
		doneCreating_DUM();
	}
	
	

	
	
	
	
	
	
	/* *******************************************************************************************************
	 * FUNCTIONS
	 ******************************************************************************************************/
	
	@Override
	public void setProject(RvAppState appState, RvProject project)
	{
		// Parameters are resynchronised after the project changes, because initializeCustomFields
		// reads them from the app state.
		super.setProject(appState, project);
		initializeCustomFields();
	}
	
	@Override
	@Deprecated
	public boolean setParameters_DUM(String params)
	{
		// Parses key/value pairs whose keys are matched case-insensitively as lu, lv or height,
		// and whose values are local lengths. An empty or null string is treated as fully
		// understood and changes nothing.
		boolean bEverythingCouldBeAnalyzed = true;
		if (RvUtil.isNullOrEmpty(params)) {return bEverythingCouldBeAnalyzed;}

		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);

		// il se pourrait que tout ne soit pas bon
		if (paramMgr != null) {
			Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
			float Lu = Float.NEGATIVE_INFINITY;
			float Lv = Float.NEGATIVE_INFINITY;
			float height = Float.NEGATIVE_INFINITY;

			for (Map.Entry<Object, Object> entry : set)
			{
				String tag = (String) entry.getKey();
				String valStr = (String) entry.getValue();

				// An unknown key only makes the result false; the loop still reads the other keys.
				// A value that is not a number makes Float.parseFloat throw.
				switch (tag.toLowerCase()) {
					case "lu":
						Lu = Float.parseFloat(valStr);
						break;
					case "lv":
						Lv = Float.parseFloat(valStr);
						break;
					case "height":
						height = Float.parseFloat(valStr);
						break;

					default: {
						bEverythingCouldBeAnalyzed = false;
					}
				}

			}

			// NEGATIVE_INFINITY marks a missing key. Dimensions are applied only when all three
			// were found; otherwise the box keeps its current size.
			if (Lu != Float.NEGATIVE_INFINITY &&
					Lv != Float.NEGATIVE_INFINITY &&
					height != Float.NEGATIVE_INFINITY)
			{
				set_DUM(Lu, Lv, height, true);
			}
		}

		return bEverythingCouldBeAnalyzed;
	}
	
	
	
	/**
	 * The box always has its fixed fourteen handles, so vertices cannot be added or removed.
	 */
	@Override
	public boolean allowsVertexInsertionOrDeletion()
	{
		return false;
	}
	
	@Override
	public void initializeCustomFields()
	{
		synchronizeParametersWithAppState(false);
	}
	
	@SuppressWarnings("unused")
	@Override
	public void calculateInnerFields()
	{
		// Zero lengths are replaced by geometryEpsilon, so the bounding boxes, the manipulator
		// size and later divisions never see a degenerate box.
		if (m_Lu == 0) {m_Lu = (float) RvAlgoSettings.geometryEpsilon;}
		if (m_Lv == 0) {m_Lv = (float) RvAlgoSettings.geometryEpsilon;}
		if (m_height == 0) {m_height = (float) RvAlgoSettings.geometryEpsilon;}
		// The current matrix is passed back through setTransformationMatrix_DUM, so whatever that
		// setter derives from the matrix is rebuilt before it is read again.
		setTransformationMatrix_DUM(getTransformationMatrix());
		Mat4f myMtx = getTransformationMatrix();
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();

		float halfHlocal = m_height/2;
		float halfLu = m_Lu/2;
		float halfLv = m_Lv/2;
		// The inner box is axis-aligned and centred on the origin in the local frame; for Lu 4,
		// height 2, Lv 3 it spans (−2,−1,−1.5) to (2,1,1.5).
		m_innerBB.add(-halfLu, -halfHlocal, -halfLv);
		m_innerBB.add(halfLu, halfHlocal, halfLv);

		Point3f P = new Point3f();
		// The parent-frame box is built from the eight transformed corners of the inner box, so it
		// bounds the rotated box rather than merely moving the inner one.
		for (int i=0; i<8; i++){
			try {
				P.set(m_innerBB.corner(i, false));
			} catch (Exception e) {
				e.printStackTrace();
			}
			myMtx.transform(P); // c'est normal, ca tourne juste
			m_BB.add(P); // le point transforme
		}

		if( m_BB.isValid() )
		{
			// 1.1 times the largest scaled side: Lu 4, Lv 3, height 2 at scale 1 gives 4.4.
			m_manipulatorSize = 1.1f*getTransformationScale()*(float)Math.max(m_innerBB.lengthX(),
					Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}
		
		updateModelOctreeLink();
	}
	
	@Override
	public Object createGeometryInstance()
	{
		// Lengths are passed in local x, y, z order, which is Lu, height, Lv; the face visibility
		// array is passed as stored, including when it is null.
		return RvGeometryManager.createPlainBoxGeometry(m_Lu, m_height, m_Lv, m_bFacesVisibles);
	}
	
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
	{
		// Builds the extra per-canvas geometry: the picked edge and, during an edge drag, the
		// plane it moves in. Without a selected picked edge the returned group is empty.
		if (canvas == null) {return null;}
		
		// Context
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		ActionType actionType = RvEditContextManager.getCurrentActionType();
		RvPickElem pickElem = null;
		boolean isSelected = isSelected();
		boolean isHovered = isHovered();
		// A picked element is only looked up when the item is selected and there is no edit
		// context, creation mode is on, or the current action is the default one.
		if (isSelected && (editContextManager == null || editContextManager.createModeIsOn() || actionType == RvEditMode.ActionType.DEFAULT))
		{
			pickElem = getSelectedBestElement();
		}
		
		// BG
		Shape3D shp = null;
		BranchGroup satelliteBG = new BranchGroup();
		RvDEItem userData = this;
		
		// Get Pick Elem
		if (pickElem != null)
		{
			if (pickElem.type == ElemType.EDGE && pickElem.index != -1)
			{
				String edgeType = "PICKED EDGE";
				// getBoxEdge works from the stored local lengths, which matches the shape's own
				// geometry frame in which this satellite group is drawn.
				Point3f[] pickedEdge = getBoxEdge(pickElem.index);
				if (pickedEdge != null)
				{
					Point3f P1 = new Point3f(pickedEdge[0]);
					Point3f P2 = new Point3f(pickedEdge[1]);
					shp = RvDEItemHelper.getShapeLineAsLineArray(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z,
							getBasisColor(), edgeType, isPickable(), 0.0f, false, canvas, isSelected, isHovered,
							getBehaviorType(canvas.panel()));
					if (shp != null) {
						satelliteBG.addChild(shp);
					}
					
					
					///////// Modification BOX? /////////
					RvConfigurationManager m_structureModificationManager = editContextManager != null ?
							editContextManager.getStructureModificationManager() : null;
					// ACTION is set to "MOVE EDGE" by updateStructureAtGivenStage_modificationEdge
					// on the first drag step, so the plane appears only during an edge drag.
					String currAction = m_structureModificationManager != null ? (String) m_structureModificationManager.getConfigurationItem("ACTION") : null;
					if (currAction != null)
					{
						switch (currAction)
						{
							case "MOVE EDGE":
								/** Info */
								Point3f pivotVertexOnEdge = (Point3f) m_structureModificationManager.getConfigurationItem("PIVOT VERTEX ON EDGE");
								Point3f currentVertexOnEdge = (Point3f) m_structureModificationManager.getConfigurationItem("CURRENT VERTEX ON EDGE");
								Vector3f uLocal = (Vector3f) m_structureModificationManager.getConfigurationItem("AXIS1 LOCAL");
								Vector3f vLocal = (Vector3f) m_structureModificationManager.getConfigurationItem("AXIS2 LOCAL");
								
								// Local -> Global (used to apply the movement)
								Mat4f myMtx = getLocalToWorldTransformationMatrix();
								// AXIS1 and AXIS2 are stored as local axes; they are first taken
								// to world coordinates with the local-to-world matrix, the same
								// space as the stored pivot and current points.
								Vector3f uGlobal = new Vector3f(uLocal);
								myMtx.transform(uGlobal);
								Vector3f vGlobal = new Vector3f(vLocal);
								myMtx.transform(vGlobal);
								
								/** Draw */
								if (pivotVertexOnEdge != null && currentVertexOnEdge != null && uGlobal != null && vGlobal != null )
								{
									// Plan Global -> Local
									Mat4f myGeomMtx = getCopyMatrixFromShapeToData();
									// The stored points and axes are then brought back through the
									// inverse of the shape-to-data matrix, so the plane lines up
									// with geometry drawn in the shape's frame.
									Mat4f myGeomMtx_invert = new Mat4f(myGeomMtx);
									myGeomMtx_invert.invert();
									Point3f pivotVertexLocal = new Point3f(pivotVertexOnEdge);
									myGeomMtx_invert.transform(pivotVertexLocal);
									Point3f currentVertexLocal = new Point3f(currentVertexOnEdge);
									myGeomMtx_invert.transform(currentVertexLocal);
									Vector3f uLocalGeom = new Vector3f(uGlobal);
									myGeomMtx_invert.transform(uLocalGeom);
									Vector3f vLocalGeom = new Vector3f(vGlobal);
									myGeomMtx_invert.transform(vLocalGeom);
									
									// Draws an unbounded plane through the pivot point and the
									// current drag point, spanned by the two axes, using the
									// item's basis colour.
									RvEditContextManager.addInfinitePlane(satelliteBG,
											pivotVertexLocal.x, pivotVertexLocal.y, pivotVertexLocal.z,
											currentVertexLocal.x, currentVertexLocal.y, currentVertexLocal.z,
											uLocalGeom.x, uLocalGeom.y, uLocalGeom.z,
											vLocalGeom.x, vLocalGeom.y, vLocalGeom.z,
											getBasisColor(), "AXISX", "AXISY",
											null, // Textures
											true, true, // visible3D, visible3DAsGhost
											""); // labelKey
								}
								break;
						}
					}

					
				}
			}
		}
		
		// The group is returned even when empty, so callers always receive a non-null group for a
		// non-null canvas.
		return satelliteBG;

				
			
	}
	
	
	
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// Dimensions restart at 0 and the matrix at identity, so missing tags leave an identity
		// placement and epsilon lengths once calculateInnerFields runs.
		m_Lu = 0;
		m_Lv = 0;
		m_height = 0;
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		for (String line : lines)
		{
			// Lines are "TAG::value". A LU, LV or HEIGHT line without exactly one separator keeps
			// an empty value, which Float.parseFloat rejects with an exception; tags not listed
			// are ignored.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = "";
			if (tmpSplit.length == 2) dataStr = tmpSplit[1];
			switch (tag)
			{
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
			case "TRANSLATION":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "LU":
				m_Lu = Float.parseFloat(dataStr.trim());
				break;
			case "LV":
				m_Lv = Float.parseFloat(dataStr.trim());
				break;
			case "HEIGHT":
				m_height = Float.parseFloat(dataStr.trim());
				break;
			}
		}
		// The matrix is installed before calculateInnerFields, because the parent bounding box is
		// built through it.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	@Override
	public List<String> getMyInnerDescription()
	{
		// Writes the lines that instantiateInnerFieldsWithThisDescription reads back; the space
		// after "::" is removed there by trim().
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		lines.add("LU:: " + m_Lu);
		lines.add("LV:: " + m_Lv);
		lines.add("HEIGHT:: " + m_height);
		return lines;
	}

	@Override
	public void resumeGhostMode() {}

	
	
	
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
	{
		return false;
	}

	
	
	
	@Override
	public void setInsertVertexMode(boolean val)
	{
		m_bInsertVertexModeIsOn = val;
	}
	
	
	
	
	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,
																																				RvCanvas3D srcCanvas,
																																				RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
																																				Point3d clickedPoint, boolean bIsAPointOfTheCloud,
																																				RvLocator locator)
	{
		boolean bSomethingWasDone = false;

		// Each create click adds one vertex and counts it; updateStructureAtGivenStage_finish
		// checks that count.
		Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
		srcCanvas.getClickedDirection(mousePosPivotX, mousePosPivotY, null);


			addVertex(editContextManager, srcCanvas, clickedPoint, clickedDirection, locator, false);
			m_nbClicks++;
			bSomethingWasDone = true;


		calculateInnerFields();
		return bSomethingWasDone;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager,
																																						RvCanvas3D srcCanvas,
																																						RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint,
																																						boolean bIsAPointOfTheCloud,
																																						RvLocator locator)
	{
		boolean bSomethingWasDone = false;

		// nbVertices() is the constant 14, so the point being dragged during creation is always
		// handle index 13.
		moveVertex(editContextManager, srcCanvas, clickedPoint, nbVertices()-1, locator, false);
		bSomethingWasDone = true;

		calculateInnerFields();
		return bSomethingWasDone;
	}

	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager,
																																						RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint,
																																						boolean bIsAPointOfTheCloud,
																																						RvLocator locator)
	{
		boolean bIsNowFullyCreatedByThisAction = false;

		// Creation completes only when exactly two clicks have been counted.
		if (m_nbClicks == nbClicksNeededForCreation)
			bIsNowFullyCreatedByThisAction = true;

		return bIsNowFullyCreatedByThisAction;
	}

	
	
	
	
	
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
																																						RvCanvas3D srcCanvas,
																																						RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint,
																																						boolean bIsAPointOfTheCloud,
																																						RvLocator locator)
	{
		boolean bSomethingWasDone = false;

	  // Resizes the box while a handle is dragged. Corners scale all three lengths about the
	  // centre; face centres move one face while the opposite face stays put.
	  if (selectedVertexIndex() == -1) return false;
	  IRvProject myProject = getRelatedProject();

	  // Gestion du pivot!
	  // on doit déplacer un point en gardant les autres fixes
	  // EditContext
	  RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
    if (m_structureModificationManager == null) return false;

	  // On charge le pivot
    if (!m_structureModificationManager.containsConfigurationItem("PIVOT VERTEX"))
	  {
      // Only the first drag step snapshots the box: the handle, matrix, scale, parent-frame
      // lengths and all fourteen parent-frame vertices. Later steps read this snapshot, so each
      // move is measured from the drag start and does not build on the previous step.
      m_structureModificationManager.setConfigurationItem("PIVOT VERTEX", getCopyVertex(selectedVertexIndex(), false));
      m_structureModificationManager.setConfigurationItem("PIVOT MTX", new Mat4f(getTransformationMatrix()));
      m_structureModificationManager.setConfigurationItem("PIVOT SCALE", getTransformationScale());
      m_structureModificationManager.setConfigurationItem("PIVOT LU", getDimensionU(false));
      m_structureModificationManager.setConfigurationItem("PIVOT LV", getDimensionV(false));
      m_structureModificationManager.setConfigurationItem("PIVOT H", getHeight(false));
      m_structureModificationManager.setConfigurationItem("PIVOT VERTICES", getCopyVertices(false));
	  }
    // Lengths and scale come from the snapshot, not from the current box, which keeps each step
    // independent of the last one.
    float pivotScale = (float) m_structureModificationManager.getConfigurationItem("PIVOT SCALE");
    float pivotH = (float) m_structureModificationManager.getConfigurationItem("PIVOT H");
    float pivotLu = (float) m_structureModificationManager.getConfigurationItem("PIVOT LU");
    float pivotLv = (float) m_structureModificationManager.getConfigurationItem("PIVOT LV");
    List<Point3f> pivotVertices = (List<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT VERTICES");

	  // Contraintes en fonction des sommets
	  if (selectedVertexIndex() < 8) // Changement global:
	  {
	    // On veut toujours avoir un cube donc les trois dimensions changent
	    double ratio = RvDEItemHelper.getScaleToApply(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY, srcCanvas,
	                                                                                 new Point3d(pivotVertices.get(selectedVertexIndex())),
	                                                                                 new Point3d(getCenter()), myProject);
	    // The helper gives a ratio from the mouse movement relative to the dragged corner and the
	    // centre; a non-positive ratio leaves the box unchanged. For example, starting lengths 4,
	    // 3, 2 with ratio 1.5 become 6, 4.5, 3.
	    if (ratio > 0.)

      {
	      float LuToApply = (float) ratio * pivotLu;
	      float LvToApply = (float) ratio * pivotLv;
	      float hToApply = (float) ratio * pivotH;

				// Dividing by the snapshot scale turns parent lengths into the local lengths
				// DIMENSIONS expects; the centre is left as it was.
				Vector3f newDims = new Vector3f(LuToApply/pivotScale, LvToApply/pivotScale, hToApply/pivotScale);
				setValueDirect(BoxProperty.DIMENSIONS, newDims, false);
				bSomethingWasDone=true;
			}

	  }
	  else if (selectedVertexIndex() <= 13) // Déplacement sur un milieu de face, changement selon un axe
      {
	   	// Le point précédent
      Point3f pivotCenter = pivotVertices.get(selectedVertexIndex());

	    // Le point à l'opposé
	    int theOtherCenterIndex = (selectedVertexIndex()%2 == 0 ? selectedVertexIndex() + 1 : selectedVertexIndex() - 1);
      // Face centres come in opposite pairs 8/9, 10/11 and 12/13, so an even index pairs with the
      // next one and an odd index with the previous one.
      Point3f theOtherCenter = pivotVertices.get(theOtherCenterIndex);

      // Le vecteur de deplacement autorise
      Vector3f deLautreCentreVersCeluiCi = RvUtilGeom.vecteurUnitaire(theOtherCenter, pivotCenter);

      // Changement de la position dans le référentiel le long d'un axe
      Point3f nouvellesCoordonnees = RvDEItemHelper.moveAlongAxis(pivotCenter,
                                                                  deLautreCentreVersCeluiCi,
                                                                  new Point2d(me.mouseX, me.mouseY),
                                                                  new Point2d(mousePosPivotX, mousePosPivotY),
                                                                  srcCanvas, getRelatedProject());

      // If the helper returns an unusable point, the step does nothing and reports false.
      if (RvUtil.isSomethingWrongWith(nouvellesCoordonnees))
        return false;

      // Calcul de la nouvelle dimension le long de l'axe
      Vector3f V = RvUtilGeom.vecteur(theOtherCenter, nouvellesCoordonnees);
      // The new length is the distance from the fixed opposite centre to the moved point, measured
      // along the opposite-to-dragged direction.
      double nouveauVal = RvUtilGeom.produitScalaire(deLautreCentreVersCeluiCi, V);
      // The length never drops below geometryEpsilon, even if the face is dragged past the
      // opposite one. With the opposite centre at 0, the dragged one at 4 and a move to 6, the
      // length becomes 6 and the new centre sits at 3, so the opposite face stays fixed.
      nouveauVal = Math.max(nouveauVal, RvAlgoSettings.geometryEpsilon);


      // Le point de contrainte pour le nouveau centre
      Point3f nouveauCentre = RvUtilGeom.centre(theOtherCenter, RvUtilGeom.additionne(theOtherCenter, deLautreCentreVersCeluiCi, nouveauVal));

	    // Les futures dimensions
	    float LuToApply = (selectedVertexIndex() == 8 || selectedVertexIndex() == 9 ? (float)nouveauVal : pivotLu);
      // Handles 8/9 change Lu, 10/11 change Lv and 12/13 change the height; the other two lengths
      // keep their snapshot values.
      float LvToApply = (selectedVertexIndex() == 10 || selectedVertexIndex() == 11 ? (float)nouveauVal : pivotLv);
      float hToApply = (selectedVertexIndex() == 12 || selectedVertexIndex() == 13 ? (float)nouveauVal : pivotH);

	    Vector3f newDims = new Vector3f(LuToApply/pivotScale, LvToApply/pivotScale, hToApply/pivotScale);

			// A NaN dimension is only logged; the values are still applied below.
			if (Double.isNaN(newDims.x) || Double.isNaN(newDims.y) || Double.isNaN(newDims.z))
			{
				Rvlog.logger.error("newDims = " + newDims);
			}

			List<Float> listCenterDims = getCenterAndDims(nouveauCentre, newDims);
			// Centre and dimensions are set together so that the moved face and the fixed opposite
			// face stay consistent.
			setValueDirect(BoxProperty.CENTER_AND_DIMS, listCenterDims, false);
			bSomethingWasDone=true;
		}

		return bSomethingWasDone;
	}
	
	/**
	 * Returns an ArrayList so the result passes the instanceof check in setValueDirect for
	 * CENTER_AND_DIMS.
	 */
	private List<Float> getCenterAndDims(Point3f center, Vector3f dims)
	{
		List<Float> listCenterDims = new ArrayList<Float>(6);
		listCenterDims.add(center.x);
		listCenterDims.add(center.y);
		listCenterDims.add(center.z);
		listCenterDims.add(dims.x);
		listCenterDims.add(dims.y);
		listCenterDims.add(dims.z);
		return listCenterDims;
	}

	
	
	@Override
	public boolean updateStructureAtGivenStage_modificationEdge(RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint2, boolean bIsAPointOfTheCloud,
																																						RvLocator locator)
	{
		boolean bSomethingWasDone = false;
		// Resizes the box by dragging an edge while the diagonally opposite corner stays fixed;
		// only a picked edge with a valid index is handled.
		RvPickElem pickElem = getSelectedBestElement();
		if (pickElem.type != ElemType.EDGE) { return false; }
    int selEdgInd =  pickElem.index;
    if (selEdgInd == -1) { return false; }
    IRvProject myProject = getRelatedProject();

    // Get iniatial mouse point and direction in current OPEN GL canvas
    Point3d mousePointAtInDataSys = new Point3d();
    Point3d mousePivotPointAtInDataSys = new Point3d();
    Vector3d mouseDirectionInDataSys = new Vector3d();
    Vector3d mouseDirectionPivotInDataSys = new Vector3d();

    // Get the current input mouse position of the mouse and initial position
    RvCanvas3DSupportFields supportFields = srcCanvas.getSupportFields(myProject);
    // Fills the four output objects with the current and starting mouse rays in the data system.
    supportFields.getMouseInfoInDataSystem(me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY, myProject,
                                           mousePointAtInDataSys, mousePivotPointAtInDataSys,
                                           mouseDirectionInDataSys, mouseDirectionPivotInDataSys);

    // Mouse position 2D
    Point2d mousePosition = new Point2d(me.mouseX, me.mouseY);
    Point2d mousePositionPivot = new Point2d(mousePosPivotX, mousePosPivotY);

    // EditContext
    RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
    if (m_structureModificationManager == null) return false;

    // On charge le pivot
    if (!m_structureModificationManager.containsConfigurationItem("SELECTED EDGE INDEX"))
    {
      // The first drag step records "MOVE EDGE" for the overlay, the edge index, and the pivot
      // point where the starting mouse ray meets the edge line, along with the matrix,
      // parent-frame lengths and vertices.
      m_structureModificationManager.setConfigurationItem("ACTION", "MOVE EDGE");
      m_structureModificationManager.setConfigurationItem("SELECTED EDGE INDEX", selEdgInd);
      Point3f[] edge = getEdge(selEdgInd, false);
      Vector3f axis = RvUtilGeom.vecteurUnitaire(edge[0], edge[1]);
      // The pivot point is where the starting mouse ray meets the edge line, so the drag follows
      // the spot actually grabbed rather than an endpoint.
      Point3d inter = RvUtilGeom.intersectionDroiteDroite(mousePivotPointAtInDataSys, mouseDirectionPivotInDataSys, edge[0], axis, false);
      m_structureModificationManager.setConfigurationItem("PIVOT VERTEX ON EDGE", new Point3f(inter));
      m_structureModificationManager.setConfigurationItem("PIVOT EDGE AXIS", axis);
      m_structureModificationManager.setConfigurationItem("PIVOT MTX", new Mat4f(getTransformationMatrix()));
      m_structureModificationManager.setConfigurationItem("PIVOT LU", getDimensionU(false));
      m_structureModificationManager.setConfigurationItem("PIVOT LV", getDimensionV(false));
      m_structureModificationManager.setConfigurationItem("PIVOT H", getHeight(false));
      m_structureModificationManager.setConfigurationItem("PIVOT VERTICES", getCopyVertices(false));
    }

    // Récupère les données du pivot
    Vector3f pivotEdgeAxis = (Vector3f)m_structureModificationManager.getConfigurationItem("PIVOT EDGE AXIS");
    Point3f pivotVertexOnEdge = (Point3f)m_structureModificationManager.getConfigurationItem("PIVOT VERTEX ON EDGE");
    int edgeInd = (int)m_structureModificationManager.getConfigurationItem("SELECTED EDGE INDEX");
    Mat4f pivotMtx = (Mat4f)m_structureModificationManager.getConfigurationItem("PIVOT MTX");
    float pivotH = (float)m_structureModificationManager.getConfigurationItem("PIVOT H");
    float pivotLu = (float)m_structureModificationManager.getConfigurationItem("PIVOT LU");
    float pivotLv = (float)m_structureModificationManager.getConfigurationItem("PIVOT LV");

    // Apply the modification
    Point3f nouvellesCoordonnees = RvDEItemHelper.moveInPlane(pivotVertexOnEdge, pivotEdgeAxis,
                                                              mousePosition, mousePositionPivot, srcCanvas,  myProject);

    // Stored for getLocalGeometrySatelliteBranchGroup, which draws the drag plane through this
    // point.
    m_structureModificationManager.setConfigurationItem("CURRENT VERTEX ON EDGE", nouvellesCoordonnees);

    // Calcul de l'amplitude du décalage
    Vector3f translation = RvUtilGeom.vecteur(pivotVertexOnEdge, nouvellesCoordonnees);

    // pour se retrouver au centre du vertex qui ne change pas
    int indPivot = -1;

    // A bottom edge e keeps top corner ((e+2) mod 4) + 4 fixed; for example, edge 1 (corners 1–2)
    // fixes corner 7. Edges 0 and 2 run along U and move in the local Z/Y plane, edges 1 and 3 in
    // the X/Y plane.
    if (edgeInd < 4) // du bas
    {
      Rvlog.logger.debug("C'est une arete du bas");
      // Vertex qui reste fixe :
      indPivot = ((edgeInd +2)%4 + 4);

      // si c'est une arete "U"
      if (edgeInd == 0 || edgeInd == 2)
      {
        m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisZf());
        m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());
      }

      // Sinon c'est une arete "V"
      else
      {
        m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisXf());
        m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());
      }
    }
    else if (edgeInd < 8) // du haut
    {
      // A top edge e keeps bottom corner (e−4+2) mod 4 fixed; for example, edge 5 (corners 5–6)
      // fixes corner 3.
      Rvlog.logger.debug("C'est une arete du haut");
      // Vertex qui reste fixe :
      indPivot = (edgeInd-4 + 2)%4;

      // si c'est une arete "U"
      if (edgeInd-4 == 0 || edgeInd-4 == 2)
      {
        m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisZf());
        m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());
      }

      // Sinon c'est une arete "V"
      else
      {
        m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisXf());
        m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisYf());
      }
    }
    else
    {
      // A vertical edge e keeps bottom corner (e−8+2) mod 4 fixed; for example, edge 8 (corners
      // 0–4) fixes corner 2. It moves in the horizontal X/Z plane.
      indPivot = (edgeInd-8 + 2)%4;
      // arete verticale : deplacement dans le plan horizontal
      m_structureModificationManager.setConfigurationItem("AXIS1 LOCAL", RvUtilGeom.axisXf());
      m_structureModificationManager.setConfigurationItem("AXIS2 LOCAL", RvUtilGeom.axisZf());
    }

    // The inner fields are refreshed here, because applyModification only sets properties with
    // events switched off.
    bSomethingWasDone = applyModification(pivotVertexOnEdge, translation, pivotMtx, pivotLu, pivotLv,
		  pivotH, indPivot);
		if (bSomethingWasDone)
		{
			calculateInnerFields();
		}
    return bSomethingWasDone;
  }

	
	/**
	 * Resizes the box from the translation of a point on an edge, keeping the corner indPivot in place.
	 */
  public boolean applyModification(Point3f pivotVertexOnEdgeAbs, Vector3f translationToApplyOnPivotVertexAbs,
                                   Mat4f pivotMtx,
                                   float pivotLuAbs, float pivotLvAbs, float pivotHAbs, int indPivot)
  {
		// Snapshot lengths are converted to local lengths with the current scale, matching how
		// setValueDirect stores DIMENSIONS.
		float scale = getTransformationScale();
    float pivotLuLocal = pivotLuAbs/scale;
    float pivotLvLocal = pivotLvAbs/scale;
    float pivotHLocal = pivotHAbs/scale;
		// il faut d'abord passer en local -- a noter que les longueurs ont ete multipliees par un scale
		Mat4f pivotMtxInvert = new Mat4f(pivotMtx);
		// The grabbed point and its translation are taken into the starting local frame, where the
		// box is centred at the origin and aligned with the axes.
		pivotMtxInvert.invert();
    Point3f pivotVertexOnEdgeLocal = new Point3f(pivotVertexOnEdgeAbs);
    pivotMtxInvert.transform(pivotVertexOnEdgeLocal);
    Vector3f translationLocal = new Vector3f(translationToApplyOnPivotVertexAbs);
    pivotMtxInvert.transform(translationLocal);

    // au départ, le centre est l'origine
    Point3f centerLocal = new Point3f();

    // VEC NORMALISE que je pourrais faire qu'une seule fois
    Vector3f CenterPivotUnitLocal = RvUtilGeom.vecteurUnitaire(centerLocal, pivotVertexOnEdgeLocal);

    // vecteurs de proposition: allongement (c'est le centre qui ne bouge pas dans le repere local car je ne fais qu'allonger le cube)
    Vector3f dLuLocalVector_proposition = new Vector3f(translationLocal.x, 0, 0);
    // The translation is split into its x, y and z parts, one for each local length.
    Vector3f dHLocalVector_proposition = new Vector3f(0, translationLocal.y, 0);
    Vector3f dLvLocalVector_proposition = new Vector3f(0, 0, translationLocal.z);

    // Les dérivées selon l'axe X, Y, Z dans le repère local
    // dLocalSyst[i]_proposition doivent etre verifiees après par rapport a my position et my scale
    // si pb plus tard apparait enlever ce signum
    float dLuLocal_proposition = (float) Math.signum(RvUtilGeom.produitScalaire(dLuLocalVector_proposition, CenterPivotUnitLocal)) * Math.abs(translationLocal.x);
    // Each part counts as growth when it points the same way as the centre-to-grab vector on that
    // axis and as shrinkage when it points the other way. A zero coordinate in the grabbed point
    // makes that axis's sign 0, so that length stays the same.
    float dHLocal_proposition = (float) Math.signum(RvUtilGeom.produitScalaire(dHLocalVector_proposition, CenterPivotUnitLocal)) * Math.abs(translationLocal.y);
		float dLvLocal_proposition = (float) Math.signum(RvUtilGeom.produitScalaire(dLvLocalVector_proposition, CenterPivotUnitLocal)) * Math.abs(translationLocal.z);

		// Maj in LOCAL
		Vector3f newDims = new Vector3f(Math.max(pivotLuLocal + dLuLocal_proposition, (float) RvAlgoSettings.geometryEpsilon),
																		Math.max(pivotLvLocal + dLvLocal_proposition, (float) RvAlgoSettings.geometryEpsilon),
																		Math.max(pivotHLocal + dHLocal_proposition, (float) RvAlgoSettings.geometryEpsilon));
		// The whole move is added to the whole length because the opposite corner stays fixed;
		// lengths are floored at geometryEpsilon. For example, Lu 4 grabbed at x = +2 and moved +1
		// gives Lu 5.
		setValueDirect(BoxProperty.DIMENSIONS, newDims, false);

		
		// The fixed corner is placed with the old and the new lengths through the same starting
		// matrix, so the two positions differ only by the resize.
		Point3f invariantPivotVertexLocal = getLocalBoxCorner(indPivot, pivotLuLocal, pivotLvLocal, pivotHLocal);
		Point3f invariantPivotVertexGlobal = new Point3f(invariantPivotVertexLocal);
		pivotMtx.transform(invariantPivotVertexGlobal);
		
		Point3f invariantVertexLocal = getLocalBoxCorner(indPivot, m_Lu, m_Lv, m_height);
		Point3f invariantVertexGlobal = new Point3f(invariantVertexLocal);
		pivotMtx.transform(invariantVertexGlobal);
		
		// Shifting the starting translation by that difference puts the fixed corner back where it
		// was. In the example above corner 7 would move from x = −2 to −2.5, so the centre shifts
		// by +0.5 and the box spans −2 to +3.
		Vector3f translationToApply = RvUtilGeom.vecteur(invariantVertexGlobal, invariantPivotVertexGlobal);
		Mat4f newMtx = new Mat4f(pivotMtx);
		newMtx.m03 += translationToApply.x;
		newMtx.m13 += translationToApply.y;
		newMtx.m23 += translationToApply.z;
		
		// The corrected matrix is applied with events off, and the method always reports success.
		setValueDirect(ItemProperty.MATRIX, newMtx, false);
		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
			Point3d clickedPoint, boolean bIsAPointOfTheCloud,
																																						RvLocator locator)
	{
		// Dragging a face changes nothing and reports false.
		boolean bSomethingWasDone = false;
		
		return bSomethingWasDone;
		
	}
	
	
	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		// Tests all fourteen handles in the common system; the index returned follows
		// getCopyVertex numbering.
		return RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, getCopyVerticesInCommonSystem(),
				null, canvas, distanceThresholdPix);
	}
	
	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		// Edges come from getEdges in the common system; their order matches getEdge numbering, so
		// the index can be passed on as a picked edge.
		List<Pair<Point3d, Point3d>> edgesInCommon = getEdges(getInnerToCommonMatrix());
		return RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY, edgesInCommon,
				null, canvas, distanceThresholdPix);
	}
	
	
	
	/**
	 * Builds the twelve edges in the order bottom ring (0–3), top ring (4–7), then verticals
	 * (8–11) joining bottom i to top i.
	 */
	private List<Pair<Point3d, Point3d>> getEdges(Mat4d matInnerToDest)
	{
		List<Point3d> verticesBottom = getCopyBoxSurface(0, matInnerToDest);
		List<Point3d> verticesTop = getCopyBoxSurface(1, matInnerToDest);
		if (RvUtil.isNullOrEmpty(verticesBottom) || RvUtil.isNullOrEmpty(verticesTop)) {
			return null;
		}
		int nbSides = verticesBottom.size(); // 4 for a box
		List<Pair<Point3d, Point3d>> edges = new ArrayList<>();
		for (int i=0; i<nbSides; i++)
		{
			edges.add(new Pair(verticesBottom.get(i), verticesBottom.get((i+1)%nbSides)));
		}
		for (int i=0; i<nbSides; i++)
		{
			edges.add(new Pair(verticesTop.get(i), verticesTop.get((i+1)%nbSides)));
		}
		for (int i=0; i<nbSides; i++)
		{
			edges.add(new Pair(verticesBottom.get(i), verticesTop.get(i)));
		}
		return edges;
	}
	
	
	
	@Override
	public Point3f[] getEdge(int i, boolean bInLocalSystem)
	{
		// Indices outside 0–11 give null; the endpoints are vertex copies in the requested frame.
		if (i < 0 || i >= 12) {return null;}

		Point3f[] edge = new Point3f[2];
		int i1;
		int i2;
		// i est le numero d'une arête, num de 0 à 11
		if (i < 4) // du bas
		{
			i1 = i;
			i2 = (i1 + 1)%4;
		}
		else if (i < 8) // du haut
		{
			i1 = i;
			i2 = i1 + 1;
			if (i2 == 8)
				i2 = 4;
		}
		else // d'un cote
		{
			// A vertical edge i joins bottom corner i−8 to top corner i−4; for example, edge 9
			// joins corners 1 and 5, and top edge 7 wraps to join corners 7 and 4.
			i1 = i-8;
			i2 = i-4;
		}
		edge[0] = getCopyVertex(i1, bInLocalSystem);
		edge[1] = getCopyVertex(i2, bInLocalSystem);
		return edge;
	}
	
	
	/**Copy of the edge [index] in the local frame, from the box dimensions:
	 * [0 à 3]: bottom edges
	 * [4 à 7]: top edges
	 * [8 à 11]: side edges
	 * <br>
	 * @param index
	 * @return
	 */
	private Point3f[] getBoxEdge(int index)
	{
		// Same numbering as getEdge, but always in the local frame and built from the stored
		// lengths, without reading the matrix.
		if (index < 0 || index >= 12) {return null;}
		Point3f[] edge = new Point3f[2];
		int i1;
		int i2;
		// index est le numero d'une arête, num de 0 à 11
		if (index < 4) // du bas
		{
			i1 = index;
			i2 = (i1 + 1)%4;
		}
		else if (index < 8) // du haut
		{
			i1 = index;
			i2 = i1 + 1;
			if (i2 == 8)
				i2 = 4;
		}
		else // d'un cote
		{
			i1 = index-8;
			i2 = index-4;
		}
		edge[0] = getLocalBoxCorner(i1, m_Lu, m_Lv, m_height); // c'est une copie
		edge[1] = getLocalBoxCorner(i2, m_Lu, m_Lv, m_height); // c'est une copie
		return edge;
	}
	
	
	/**
	 * Fourteen structure pivots in handle order: the eight corners, then the −u, +u, −v, +v, −h,
	 * +h face centres. Offsets are fractions of (u, h, v), so ±0.5 reaches a face.
	 */
	static private final RvPivot[] STRUCTURE_PIVOTS = new RvPivot[]
		{
			new RvPivot(TypePivot.STRUCTURE, "(-u, -h, -v)", 10, -0.5, -0.5, -0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( u, -h, -v)", 11, 0.5, -0.5, -0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( u, -h,  v)", 12, 0.5, -0.5, 0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "(-u, -h,  v)", 13, -0.5, -0.5, 0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "(-u,  h, -v)", 14, -0.5, 0.5, -0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( u,  h, -v)", 15, 0.5, 0.5, -0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( u,  h,  v)", 16, 0.5, 0.5, 0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "(-u,  h,  v)", 17, -0.5, 0.5, 0.5, false, "", true),
			
			new RvPivot(TypePivot.STRUCTURE, "(-u,  0,  0)", 18, -0.5, 0, 0, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( u,  0,  0)", 19, 0.5, 0, 0, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( 0,  0, -v)", 20, 0, 0, -0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( 0,  0,  v)", 21, 0, 0, 0.5, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( 0, -h,  0)", 22, 0, -0.5, 0, false, "", true),
			new RvPivot(TypePivot.STRUCTURE, "( 0,  h,  0)", 23, 0, 0.5, 0, false, "", true)
		};


	@Override
	public void initializeStructurePivots()
	{
		// Installs the shared static pivot table; getStructurePivot scales each entry by the
		// current lengths.
		initializeStructurePivotsWith(STRUCTURE_PIVOTS);
	}
	
	@Override
	public RvPivot getStructurePivot(int i)
	{
		// Lengths are passed as Lu, height, Lv to match the table's (u, h, v) axis order.
		RvPivot p = super.getStructurePivot(i);
		return p != null ? p.scaledBy(m_Lu, m_height, m_Lv) : null;
	}
	
	
	
	@Override
	public int nbVertices() {
		return NB_STRUCTURE_VERTICES;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem)
	{
		// Indices 0–7 give corners and 8–13 give face centres 0–5; anything else gives null.
		if (i < 0 || i >= NB_STRUCTURE_VERTICES){return null;}
		return i < 8 ? getCopyBoxCorner(i, bInLocalSystem) : getCopyBoxCenter(i-8, bInLocalSystem);
	}
	
	private List<Point3f> getCopyVertices(boolean bInLocalSystem)
	{
		// Always fourteen entries in getCopyVertex order; the drag handlers keep this list as
		// their snapshot.
		List<Point3f> vertices = new ArrayList<>();
		for (int i=0; i< NB_STRUCTURE_VERTICES; i++) {
			vertices.add(getCopyVertex(i, bInLocalSystem));
		}
		return vertices;
	}
	
	/**Indexation of corners:
	 * [0 à 3]: u-v plan at bottom (-h)
	 * [4 à 7]: u-v plan at top (+h)
	 * <br>
	 * @param cornerInd
	 * @param bInLocalSystem
	 * @return
	 */
	private Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem)
	{
		// The corner is built in the local frame and transformed only for a parent-frame request
		// with a non-null matrix.
		Mat4f myMtx = getTransformationMatrix();
		float halfLu = 0.5f * m_Lu;
		float halfLv = 0.5f * m_Lv;
		float halfH = 0.5f * m_height;
		Point3f Plocal = getLocalBoxCorner(cornerInd, m_Lu, m_Lv, m_height);
		if (!bInLocalSystem && myMtx != null)
			myMtx.transform(Plocal); // c'est normal, ca tourne juste
		return Plocal;
	}
	
	public static Point3f getLocalBoxCorner(int cornerInd, float Lu, float Lv, float height)
	{
		// Corners 0–3 lie on the bottom (−height/2) and 4–7 on the top, each ring ordered (−u,−v),
		// (u,−v), (u,v), (−u,v). For Lu 4, Lv 3, height 2, corner 6 is (2, 1, 1.5); an index
		// outside 0–7 gives the origin.
		float halfLu = 0.5f * Lu;
		float halfLv = 0.5f * Lv;
		float halfH = 0.5f * height;
		Point3f Plocal = new Point3f();
		if (cornerInd == 0) {Plocal.set(-halfLu, -halfH, -halfLv);}
		else if (cornerInd == 1) {Plocal.set(halfLu, -halfH, -halfLv);}
		else if (cornerInd == 2) {Plocal.set(halfLu, -halfH, halfLv);}
		else if (cornerInd == 3) {Plocal.set(-halfLu, -halfH, halfLv);}
		else if (cornerInd == 4) {Plocal.set(-halfLu, halfH, -halfLv);}
		else if (cornerInd == 5) {Plocal.set(halfLu, halfH, -halfLv);}
		else if (cornerInd == 6) {Plocal.set(halfLu, halfH, halfLv);}
		else if (cornerInd == 7) {Plocal.set(-halfLu, halfH, halfLv);}
		return Plocal;
	}
	
	/**Indexation of centers:
	 * [i]: center
	 * 0 à 1 "-u, u"
	 * 2, 3 "-v, v"
	 * 4, 5  "-h, h"
	 * <br>
	 * @param centerInd
	 * @param bInLocalSystem
	 * @return
	 */
	private Point3f getCopyBoxCenter(int centerInd, boolean bInLocalSystem)
	{
		// Face centres sit half a length from the origin on one axis; an index outside 0–5 gives
		// the origin.
		Mat4f myMtx = getTransformationMatrix();
		float halfLu = 0.5f * m_Lu;
		float halfLv = 0.5f * m_Lv;
		float halfH = 0.5f * m_height;
		Point3f Plocal = new Point3f();
		if (centerInd == 0) {Plocal.set(-halfLu, 0, 0);}
		else if (centerInd == 1) {Plocal.set(halfLu, 0, 0);}
		else if (centerInd == 2) {Plocal.set(0, 0, -halfLv);}
		else if (centerInd == 3) {Plocal.set(0, 0, halfLv);}
		else if (centerInd == 4) {Plocal.set(0, -halfH, 0);}
		else if (centerInd == 5) {Plocal.set(0, halfH, 0);}
		if (!bInLocalSystem && myMtx != null)
			myMtx.transform(Plocal); // c'est normal, ca tourne juste
		return Plocal;
	}
	
	private List<Point3f> getCopyBoxSurface(int bottomOrTop, boolean bInLocalSystem)
	{
		// Returns the four corners of the bottom (0) or top (any other value) face in the same
		// order as corner indices 0–3 or 4–7.
		Mat4f myMtx = getTransformationMatrix();
		float halfLu = 0.5f * m_Lu;
		float halfLv = 0.5f * m_Lv;
		float halfH = 0.5f * m_height;
		// Vertices in order (-u,-v), (u,-v), (u,v), (-u,v) at height -h (bottom) or +h (top)
		int sign = bottomOrTop == 0 ? -1 : 1;
		List<Point3f> poly = new ArrayList<>();
		Point3f Plocal = new Point3f(-halfLu, sign * halfH, -halfLv);
		if (!bInLocalSystem && myMtx != null)
			myMtx.transform(Plocal); // c'est normal, ca tourne juste
		poly.add(Plocal);
		Plocal = new Point3f(halfLu, sign * halfH, -halfLv);
		if (!bInLocalSystem && myMtx != null)
			myMtx.transform(Plocal); // c'est normal, ca tourne juste
		poly.add(Plocal);
		Plocal = new Point3f(halfLu, sign * halfH, halfLv);
		if (!bInLocalSystem && myMtx != null)
			myMtx.transform(Plocal); // c'est normal, ca tourne juste
		poly.add(Plocal);
		Plocal = new Point3f(-halfLu, sign * halfH, halfLv);
		if (!bInLocalSystem && myMtx != null)
			myMtx.transform(Plocal); // c'est normal, ca tourne juste
		poly.add(Plocal);
		return poly;
	}
	
	private List<Point3d> getCopyBoxSurface(int bottomOrTop, Mat4d mtxInnerToDest)
	{
		// Double-precision version that maps through any given matrix, such as inner-to-common; a
		// null matrix leaves the points local.
		float halfLu = 0.5f * m_Lu;
		float halfLv = 0.5f * m_Lv;
		float halfH = 0.5f * m_height;
		// Vertices in order (-u,-v), (u,-v), (u,v), (-u,v) at height -h (bottom) or +h (top)
		int sign = bottomOrTop == 0 ? -1 : 1;
		List<Point3d> poly = new ArrayList<>();
		Point3d Plocal = new Point3d(-halfLu, sign * halfH, -halfLv);
		if (mtxInnerToDest != null)
		{
			mtxInnerToDest.transform(Plocal); // c'est normal, ca tourne juste
		}
		poly.add(Plocal);
		Plocal = new Point3d(halfLu, sign * halfH, -halfLv);
		if (mtxInnerToDest != null)
		{
			mtxInnerToDest.transform(Plocal); // c'est normal, ca tourne juste
		}
		poly.add(Plocal);
		Plocal = new Point3d(halfLu, sign * halfH, halfLv);
		if (mtxInnerToDest != null)
		{
			mtxInnerToDest.transform(Plocal); // c'est normal, ca tourne juste
		}
		poly.add(Plocal);
		Plocal = new Point3d(-halfLu, sign * halfH, halfLv);
		if (mtxInnerToDest != null)
		{
			mtxInnerToDest.transform(Plocal); // c'est normal, ca tourne juste
		}
		poly.add(Plocal);
		return poly;
	}
	
	public List<Point3f> getCopyBoxFace(int faceIndex, boolean bInLocalSystem)
	{
		// 0 is the bottom face and 1 the top; 2–5 are side faces built as bottom i, bottom i+1,
		// top i+1, top i. Other indices fall outside the four-point lists.
		if (faceIndex == 0 || faceIndex == 1)
		{
			return getCopyBoxSurface(faceIndex, bInLocalSystem);
		}
		List<Point3f> verticesBottomLocal = getCopyBoxSurface(0, bInLocalSystem);
		List<Point3f> verticesTopLocal = getCopyBoxSurface(1, bInLocalSystem);
		// Side faces follow the bottom edges, so face 2 rests on the −v edge between corners 0 and
		// 1.
		int iSide = faceIndex - 2;
		int nbSides = verticesBottomLocal.size(); // 4 for a box
		ArrayList<Point3f> side = new ArrayList<>();
		side.add(verticesBottomLocal.get(iSide));
		side.add(verticesBottomLocal.get((iSide+1)%nbSides));
		side.add(verticesTopLocal.get((iSide+1)%nbSides));
		side.add(verticesTopLocal.get(iSide));
		return side;
	}
	
	
	
	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		// Draws the 2D handles and measurement guides over the 3D view, then the inherited overlay
		// on top. It needs a current edit context.
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
		Color colSelected = RvCanvas3D.getPointColor2D(ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
		Color colLocked = Color.DARK_GRAY;
		int poigneeSizeLocked = 5;
		int poigneeSizeSelectedLocked = 8;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		IRvProject myProject = getRelatedProject();
		List<Point3d> copyVerticesInCommonSystem = getCopyVerticesInCommonSystem();
		
		// While the mouse is dragged, the handles are hidden and only the guide being dragged is
		// drawn.
		boolean bMouseIsDragged = editContextManager.mouseIsDragged; 
		if (isSelected())
		{
			if (!bMouseIsDragged)
			{
				// Info on all 8 corners
				for (int i = 0; i < 8; i++)
				{
					// The eight corners are drawn as circles, larger for the selected handle.
					Point3d P = copyVerticesInCommonSystem.get(i);
					int vertexSize = selectedVertexIndex() == i ? poigneeSizeSelectedLocked : poigneeSizeLocked;
					Composite composite = selectedVertexIndex() == i ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
					RvUtilJava2D.drawCircleVertex(P, vertexSize, canvas, draw, Color.WHITE, colLocked, true, true, composite);
				}
				
				// Poignee
				for (int i=0; i<6; i++)
				{
					// Face-centre handles are drawn as squares. When editable they are tinted by
					// axis pair (8–9 red, 10–11 blue, 12–13 green); otherwise they are dark grey
					// with a white outline.
					Point3d P = copyVerticesInCommonSystem.get(8+i);
					int vertexSize = selectedVertexIndex() == 8+i ? 12 : 6;
					Composite composite = selectedVertexIndex() == 8+i ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
					Color poigneeFillColor = colLocked;
					Color poigneeContourColor = Color.WHITE;
					if (bIsEditable)
					{
						poigneeContourColor = getBasisColor();
						poigneeFillColor = colSelected;
						if (i == 0 || i == 1)
						{
							poigneeFillColor = Color.RED;
						}
						else if (i == 2 || i == 3)
						{
							poigneeFillColor = Color.BLUE;
						}
						else if (i == 4 || i == 5)
						{
							poigneeFillColor = Color.GREEN;
						}
					}
					RvUtilJava2D.drawSquareVertex(P, vertexSize, canvas, draw, poigneeContourColor, poigneeFillColor, true, true, composite, true);
				}
			}
			
			// Info selectedVertex
			int nbDecimals = 3;
			int metricSystem = 0;
			
			// The label of the selected handle is drawn at its common-system position.
			if (selectedVertexIndex() != -1)
			{
				Point3d P = copyVerticesInCommonSystem.get(selectedVertexIndex());
				if (P != null)
				{
					RvUtilJava2D.getStringCoordinatesInfo(P, myProject, selectionManager.getCopyCurrentCoordinateSystem());
					String info = "";
					info += "TEST " + String.valueOf(selectedVertexIndex()) + "\n";
					RvUtilJava2D.drawTextInfo(P.x, P.y, P.z, info, true, true, RvDisplay3DManager.COLOR_DARK_GRAY_2D,
							RvDisplay3DManager.COLOR_LIGHT_GRAY_2D, 30, -20, 5, paramDraw2D(ElementStatus.SELECTED), canvas, draw, false);
				}
			}
			
			// Info on mouseDragged
			if (editContextManager.actionType == ActionType.DEFAULT)
			{
				// Dashed guides join opposite face centres in the default action; the stroke is
				// thicker when the item is editable.
				float[] dash1 =
				{ 5.0f };
				Stroke hedgeStroke = new BasicStroke(bIsEditable ? 1.5f : 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5.0f, dash1, 0.0f);
				Composite hedgeComposite = null;
				// When dragging, only the guide through the dragged face pair stays visible.
				if (!bMouseIsDragged || 
						selectedVertexIndex() == 8 || selectedVertexIndex() == 9) {
					Point3d C1 = copyVerticesInCommonSystem.get(8); 
					Point3d C2 = copyVerticesInCommonSystem.get(9);
					RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, false, false, 0., true, true,
							Color.RED, Color.RED, null, hedgeStroke, null, hedgeComposite, canvas, draw);
				}
				if (!bMouseIsDragged || 
						selectedVertexIndex() == 10 || selectedVertexIndex() == 11) {
					Point3d C1 = copyVerticesInCommonSystem.get(10); 
					Point3d C2 = copyVerticesInCommonSystem.get(11);
					RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, false, false, 0., true, true,
							Color.GREEN, Color.GREEN, null, hedgeStroke, null, hedgeComposite, canvas, draw);
				}
				if (!bMouseIsDragged || 
						selectedVertexIndex() == 12 || selectedVertexIndex() == 13) {
					Point3d C1 = copyVerticesInCommonSystem.get(12); 
					Point3d C2 = copyVerticesInCommonSystem.get(13);
					RvUtilJava2D.drawSegment(C1.x, C1.y, C1.z, C2.x, C2.y, C2.z, false, false, 0., true, true,
							Color.BLUE, Color.BLUE, null, hedgeStroke, null, hedgeComposite, canvas, draw);
				}

				// Axis
				Point3d P1 = copyVerticesInCommonSystem.get(0);
				// Corners 0 and 6 are diagonally opposite, so the distance shown between them is
				// split along the box's own U, V and height axes.
				Point3d P2 =  copyVerticesInCommonSystem.get(6);
				Vector3d UinCommonSystem = IRvProject.data2Common(getAxisU(false), myProject);
				Vector3d VinCommonSystem = IRvProject.data2Common(getAxisV(false), myProject);
				Vector3d NinCommonSystem = IRvProject.data2Common(getAxis(false), myProject);
				RvUtilJava2D.drawSegmentAxisDistanceInfo(P1, P2, canvas, draw, UinCommonSystem, VinCommonSystem, NinCommonSystem,
						"\u0394u: ", "\u0394v: ", "\u0394w: ", Color.RED, Color.GREEN, Color.BLUE);
				
				
			}
				
		} // if selected

		// appel super en dernier
		super.drawOverlay(canvas, draw);
	}
	
	
	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// A box that is not yet fully created contains nothing; otherwise the point is taken into
		// the local frame and tested against the local box.
		if (!isFullyCreated()) {return false;}
		
		return getLocalBoundingBox().contains_raw(
				RvMatrixTransformation.getTransformedX(x, y, z, 1, getTransformationMatrixInverseByRef()),
				RvMatrixTransformation.getTransformedY(x, y, z, 1, getTransformationMatrixInverseByRef()),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1, getTransformationMatrixInverseByRef()));
	}
	
	
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// 1.0E10 stands for "far away" before creation is finished. The local distance is
		// multiplied by the scale, so 0.5 local at scale 2 gives 1.0.
		if (!isFullyCreated()) {return 1.0E10;}
		
		double distLocal = getLocalBoundingBox().distanceToSigned_raw(
				RvMatrixTransformation.getTransformedX(x, y, z, 1, getTransformationMatrixInverseByRef()),
				RvMatrixTransformation.getTransformedY(x, y, z, 1, getTransformationMatrixInverseByRef()),
				RvMatrixTransformation.getTransformedZ(x, y, z, 1, getTransformationMatrixInverseByRef()));
		return getTransformationScale() * distLocal;
	}
	
	
	
	
	@Reflect
	@Override
	public String type() {
		return "Box";
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	@Override
	public int nbPoints3DHR() {
		return 8;
	}

	@Override
	public int nbTriangles3DHR() {
		// Six quad faces, each split into two triangles.
		return 12;
	}

	@Override
	public int nbPoints3DInShape() {
		return 8;
	}

	@Override
	public int nbTriangles3DInShape() {
		return 12;
	}

	@Override
	public int classId() {
		return classId;
	}
	
	public double areaSurface(boolean bInLocalSystem)
	{
		// The surface is computed in the parent frame; a local value divides by the square of the
		// scale.
		double area = areaSurface_raw();
		if (bInLocalSystem)
		{
			area /= (double) (getTransformationScale() * getTransformationScale());
		}
		return area;
	}
	
	public double areaSurface_raw()
	{
		float Lu = getDimensionU(false);
		float Lv = getDimensionV(false);
		float H = getHeight(false);
		// For lengths 4, 3, 2 this gives 2·12 + 2·8 + 2·6 = 52.
		return 2*Lu*Lv + 2*Lu*H + 2*Lv*H;
	}
	
	@Override
	public double volume_raw()
	{
		// Parent-frame volume; for 4 × 3 × 2 that is 24.
		return getDimensionU(false) * getDimensionV(false) * getHeight(false);
	}
	
	public double areaUV(boolean bInLocalSystem)
	{
		// Footprint area in the U–V plane; the height is ignored.
		return getDimensionU(bInLocalSystem) * getDimensionV(bInLocalSystem);
	}
	
	public double volume(boolean bInLocalSystem)
	{
		// A local volume divides by the cube of the scale, the inverse of volume_raw's scaling.
		double vol = volume_raw();
		if (bInLocalSystem)
		{
			vol /= (double) (getTransformationScale() * getTransformationScale() * getTransformationScale());
		}
		return vol;
	}
	
	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		// Headers use the same property keys as getValuesAsMapStrings, so headers and values line
		// up by key.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		vHeaders.put(BoxProperty.LENGTH_U, RvTranslation.getString("Items.ttc.Longueur"));
		vHeaders.put(BoxProperty.LENGTH_V, RvTranslation.getString("Items.ttc.Largeur"));
		vHeaders.put(BoxProperty.LENGTH_W, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(BoxProperty.AREAUV, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
		vHeaders.put(BoxProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume"));
		return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
		// Values are exported in the parent frame, like getValue.
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		RvUtilFormat.addStringMapExport(BoxProperty.LENGTH_U, getDimensionU(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.LENGTH_V, getDimensionV(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.LENGTH_W, getHeight(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.AREAUV, areaUV(false), vValues);
		RvUtilFormat.addStringMapExport(BoxProperty.VOLUME, volume(false), vValues);
		return vValues;
	}
	
	/* *******************************************************************************************************
	 * EXPORT METHODS
	 ******************************************************************************************************/
	@Override
	public int getPrimitiveTypeRVM()
	{
		// Primitive type code 2 selects the cube primitive in RVM export.
		return 2; // cubes
	}
	
	@Override
	public List<String> stringForExportRVM_Specific()
	{
		List<String> linesSpecific = new ArrayList<>();
		// Metres become millimetres, written in U, height, V order with seven decimals; Locale.US
		// keeps the decimal point a dot whatever the system locale. For example, 1.5 m becomes
		// 1500.0000000.
		float dimUmilliAbs = getDimensionU(false) * 1000;
		float dimVmilliAbs = getDimensionV(false) * 1000;
		float HmilliAbs = getHeight(false) * 1000;
		
		linesSpecific.add("\t " + String.format(Locale.US, "%.7f", dimUmilliAbs) + "    " + String.format(Locale.US, "%.7f", HmilliAbs) + "    " + String.format(Locale.US, "%.7f", dimVmilliAbs));
		return linesSpecific;
	}
	
	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path)
	{
		List<String> linesSpecific = new ArrayList<>();
		// A path, when one is given, is appended after NEW BOX on the same line; DESC is written
		// only when the item has comments.
		linesSpecific.add("NEW BOX" + (path != null ? (" " + path) : ""));
		if (!RvUtil.isNullOrEmpty(comments()))
		{
			linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
		}
		linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("  ORI " + toStringOrientationPDMS(mtxDelta));
		// PDMS lengths follow U, V, height as XLEN, YLEN, ZLEN, unlike the U, height, V order of
		// the RVM line.
		linesSpecific.add("  XLEN " + RvUtilFormat.toStringDimensionPDMS(getDimensionU(false), mtxDelta));
		linesSpecific.add("  YLEN " + RvUtilFormat.toStringDimensionPDMS(getDimensionV(false), mtxDelta));
		linesSpecific.add("  ZLEN " + RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));
		
		return linesSpecific;
	}
	
	
	/* *******************************************************************************************************
	 * Specific Write Binary & other
	 */
	
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		// Formats strictly newer than the legacy threshold store the matrix and local lengths;
		// older ones get a legacy footprint-plus-height layout.
		String formatVersion = params.getVersionIdSanitized();
		VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
		if (VersionNumber.isStrictlyNewer(versionNumber, RvDEItemLegacyManager.versionNumber_HandleLegacyItems))
		{
			try
			{
				DataOutputStream dataOut = params.getDataOut();
				RvMatrixTransformation.writeBinary(this.getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
				// Local, unscaled lengths written in the order Lu, Lv, height, which
				// readBinarySpecificData reads back.
				dataOut.writeFloat(getDimensionU(true));
				dataOut.writeFloat(getDimensionV(true));
				dataOut.writeFloat(getHeight(true));
			}
			catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e)); throw new RuntimeException(e);}
		}
		else // old versions
		{
			try
			{
				// The legacy layout stores the parent-frame bottom face as a closed polygon.
				List<Point3f> laBase = this.getCopyBoxSurface(0, false);
				DataOutputStream dataOut = params.getDataOut();
				dataOut.writeInt(laBase.size());
				// Vertices are written in reverse order, each preceded by an empty string and
				// followed by a false flag.
				for (int i = laBase.size() - 1; i >= 0; i--)
				{
					Point3f p = laBase.get(i);
					dataOut.writeUTF("");
					RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
					dataOut.writeBoolean(false); // a priori toujours pas
				}
				dataOut.writeBoolean(true); // pour le fermé
				dataOut.writeBoolean(false); // le toute fin...
				
				dataOut.writeBoolean(true); // Le nom...
				dataOut.writeBoolean(true); // Le mat. aussi...
				
				// The legacy height is the parent-frame, scaled value.
				float laHauteur = this.getHeight(false);
				dataOut.writeBoolean(true);
				dataOut.writeFloat(laHauteur);
			}
			catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e)); throw new RuntimeException(e);}
		}
	}
	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		boolean bOk = false;
		
		Mat4f mtx = null;
		try
		{
			// Always reads the newer layout (matrix, then Lu, Lv, height), whatever versionId and
			// format say.
			mtx = RvMatrixTransformation.readBinary(dis, false);
			m_Lu = dis.readFloat();
			m_Lv = dis.readFloat();
			m_height = dis.readFloat();
			bOk = true;
			
			if (bOk)
			{
				// A null matrix keeps the current one; the inner fields are then rebuilt and the
				// item marked fully created.
				if (mtx != null)setTransformationMatrix_DUM(mtx);
				
				calculateInnerFields();
				setFullyCreated(true);
			}
		}
		catch (Exception e)
		{
			// Any read error is logged at debug level and reported as false.
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
		
		return true;
	}
	
	
	/* *******************************************************************************************************
	 * MESHES
	 ******************************************************************************************************/
	
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures,
																			double precisionTexture, int maxTextureSizeAllowed,
																			double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		String textureDirectory;
		
		// Builds an indexed mesh with eight local vertices plus the item's matrix; textures are
		// projected only when panoramas are used.
		if (getRelatedDE() != null) { textureDirectory = getRelatedDE().DEDirectory();}
		else { textureDirectory = null;}
		
		List<RvSpatialIndexingHelper> spatialIndexingHelpers = RvProjectManager.getAllLoadedSpatialIndexingHelpers();
		
		int nbSides = 4; // Petit cube
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		// Six normals: four sides, then top, then bottom. Texture coordinates are allocated only
		// when textures are requested.
		prim.tabVerticesLocal = new Point3d[2 * nbSides];
		prim.tabNormalsLocal = new Vector3f[nbSides + 2]; // classiques + top + bottom
		int texCoordCtr = 0;
		if (bWithTexture)
		{
			int nbTexCoord = 2 * nbSides + nbSides * 4;
			prim.tabTextureCoordinates = new TexCoord2f[nbTexCoord];
		}
		
		Mat4f myMtx = getTransformationMatrix();
		// The vertices stay in the local frame and the matrix travels with the mesh.
		prim.setTransformationMatrix(new Mat4d(myMtx));
		
		List<Point3f> verticesBottomLocal = getCopyBoxSurface(0, true);
		List<Point3f> verticesTopLocal = getCopyBoxSurface(1, true);
		
		for (int i = 0; i < nbSides; i++)
		{
			prim.tabVerticesLocal[i] = new Point3d(verticesBottomLocal.get(i));
			prim.tabVerticesLocal[nbSides + i] = new Point3d(verticesTopLocal.get(i));
		}

		// The side normal is the reverse of the normal of the quad bottom i, bottom i+1, top i+1, top i.
		for (int i = 0; i < nbSides; i++)
		{
			List<Point3f> side = new ArrayList<Point3f>();
			side.add(verticesBottomLocal.get(i));
			side.add(verticesBottomLocal.get((i + 1)%nbSides));
			side.add(verticesTopLocal.get((i + 1)%nbSides));
			side.add(verticesTopLocal.get(i));
			Vector3d n = RvAlgoPolygon.normaleAuPolygone(side);
			// Each side normal is the negated normal of the quad bottom i, bottom i+1, top i+1,
			// top i; the face below lists those vertices in reverse.
			prim.tabNormalsLocal[i] = new Vector3f (n);
			prim.tabNormalsLocal[i].negate();
		}
		// Top and bottom use plain local ±y normals.
		prim.tabNormalsLocal[nbSides] = RvUtilGeom.axisYf(); // top
		prim.tabNormalsLocal[nbSides+1] = RvUtilGeom.axisYf(); prim.tabNormalsLocal[nbSides+1].negate(); // bottom
		
		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup g = new RvIndexedGroup("");
		prim.indexedGroups.add(g);
		// Side faces are added in reverse order, each as top i, top i+1, bottom i+1, bottom i, all
		// sharing normal i.
		for (int i = nbSides - 1; i >= 0; i--)
		{
			RvIndexedFace f = new RvIndexedFace();
			g.addFace(f);
			f.addVertexIndex(nbSides + i);
			f.addNormalIndex(i);
			f.addVertexIndex(nbSides + (i + 1)%nbSides);
			f.addNormalIndex(i);
			f.addVertexIndex((i+1)%nbSides);
			f.addNormalIndex(i);
			f.addVertexIndex(i);
			f.addNormalIndex(i);
		}
		// top
		RvIndexedFace f = new RvIndexedFace();
		g.addFace(f);
		for (int i = 0; i < nbSides; i++)
		{ // l'autre sens car face du dessus
			// The top face lists vertices 7, 6, 5, 4, the reverse of the bottom's 0, 1, 2, 3.
			f.addVertexIndex(nbSides + (nbSides - 1 - i));
			f.addNormalIndex(nbSides);
		}
		//bottom
		f = new RvIndexedFace();
		g.addFace(f);
		for (int i = 0; i < nbSides; i++)
		{
			f.addVertexIndex(i);
			f.addNormalIndex(nbSides+1);
		}

		// One texture material is created per face; the texture-coordinate counter is passed from
		// face to face.
		if (bUsingPanoForTextures)
		{
			for (RvIndexedFace indexedFace : g.faces)
			{
				String materialName = "TEXTURE_" + Rvlog.setStartTimeStamp();
				
				texCoordCtr = prim.createAndApplyTextureToFace(indexedFace, getRelatedProject(), textureDirectory,
								materialName, texCoordCtr, spatialIndexingHelpers,
								bUsingPanoForTextures, precisionTexture, searchHalfThickness, maxTextureSizeAllowed, 
								false, null);
			}
		}

		// Compiled before returning, so callers get a ready mesh.
		prim.compile();
		return prim;
	}

	@Override
	public boolean canProvideMesh()
	{
		return true;
	}
	
	
	
	@Override
	public float getManipulatorSize() {return m_manipulatorSize;}
	
	
	
	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
	{
		// Tries the bottom outline, then the top outline, then the four vertical edges; the first
		// successful snap wins.
		Mat4d mtxInnerToCommon = getInnerToCommonMatrix();
		List<Point3d> bottomVertices = getCopyBoxSurface(0, mtxInnerToCommon);
		if (RvUtil.isNullOrEmpty(bottomVertices)) {return false;}
		if (pickedPointMgr.magnetizeOnLine(bottomVertices, true)) {return true;}
		
		List<Point3d> topVertices = getCopyBoxSurface(1, mtxInnerToCommon);
		if (RvUtil.isNullOrEmpty(topVertices)) {return false;}
		if (pickedPointMgr.magnetizeOnLine(topVertices, true)) {return true;}

		// Vertical edge i joins bottom vertex i to top vertex i, the same pairing getEdges uses.
		for (int iSide=0; iSide<4; iSide++)
		{
			if (pickedPointMgr.magnetizeOnSegment(bottomVertices.get(iSide),topVertices.get(iSide)))
			{
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public boolean isCapableOCL() {return true;}
	@Override
	public boolean canDemolish() {return true;}
	@Override
	public boolean canClip() {return true;}
	
	/**
	 * Three floats, matching what serializeInnerOCL writes.
	 */
	@Override
	public int getItemSizeInnerOCL() {return 3;}
	
	/**
	 * Writes local half-lengths Lu/2, Lv/2, height/2; for Lu 4 the first float is 2.
	 */
	@Override
	public boolean serializeInnerOCL(ByteBuffer buffer)
	{
		// half dimensions: Lu, Lv, height
		buffer.putFloat(m_Lu/2.0f)
					.putFloat(m_Lv/2.0f)
					.putFloat(m_height/2.0f);
		return true;
	}
	
	@Override
	public boolean needOptimisationOCL(){ return false;}

	
	
	@Override
	public List<Point2d> getThePlanarConvexHull()
	{
		// All fourteen parent-frame handles are projected onto the X–Z plane by dropping y; the
		// face centres fall inside the hull formed by the corners.
		ArrayList<Point2d> allVerticesPlanar = new ArrayList<>();
		List<Point3f> copyVertices = getCopyVertices(false);
		for (Point3f pt : copyVertices)
		{
			allVerticesPlanar.add(new Point2d(pt.x, pt.z));
		}

		return RvAlgoConvexHull.getConvexHull(allVerticesPlanar);
	}
	

	/**
	 * Cree un Systeme de Coordonnees Local au box, place le centre au vertex selectionne
	 */
	@Override
	public RvCartesianSystem createCSFromVertex()
	{
		// Puts a unit-scale copy of the box frame at the selected handle; with no selection the
		// origin stays at the box centre.
		RvCartesianSystem cartSys = getUnitScaledInnerCartesianSystem();
		int i = selectedVertexIndex();
		
		Mat4d mtxCart = cartSys.getTransformInnerToParent();
		Mat4d mtx = RvMatrixTransformation.getIdentity4d();
		Mat4d rot = RvMatrixTransformation.getIdentity4d();
		Vector3d p;
		// The handle position is local and applied before the box frame, so it lands on the handle
		// in the parent frame.
		if (i == -1) {p = new Vector3d();}
		else {p = new Vector3d(getCopyVertex(i, true));}
		mtx.setTranslation(p);
		
		// Orientation
		switch (i)
		{
		// Corners 0/4 turn 90°, 2/6 turn 270° and 3/7 turn 180° about local y; corners 1/5, face
		// centres and no selection get no rotation.
		case 0:
		case 4:	rot.rotY(Math.PI*0.5); break;
		case 2:
		case 6:	rot.rotY(Math.PI*1.5); break;
		case 3:
		case 7:	rot.rotY(Math.PI); break;
		default: rot = null;
		}
		
		
		// Combines the box frame, the offset to the handle and the optional rotation into the new
		// frame's matrix.
		mtx = RvMatrixTransformation.prod(mtxCart, mtx, rot);
		cartSys.setMatInnerToParentCS(mtx);
		
		return cartSys;
	}
	
	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir)
	{
		// on passe tout le boulot en local
		if (!isValid()) return null;
		
		// The ray is cast in the local frame against the inner box, then the hit is mapped back;
		// an invalid item gives null.
		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		
		double x0 = RvMatrixTransformation.getTransformedX(eye.x, eye.y, eye.z, 1, mtxInv);
		double y0 = RvMatrixTransformation.getTransformedY(eye.x, eye.y, eye.z, 1, mtxInv);
		double z0 = RvMatrixTransformation.getTransformedZ(eye.x, eye.y, eye.z, 1, mtxInv);
		// The eye is transformed as a point (w = 1) and the direction as a vector (w = 0), so only
		// the eye picks up the translation.
		double ux = RvMatrixTransformation.getTransformedX(dir.x, dir.y, dir.z, 0, mtxInv);
		double uy = RvMatrixTransformation.getTransformedY(dir.x, dir.y, dir.z, 0, mtxInv);
		double uz = RvMatrixTransformation.getTransformedZ(dir.x, dir.y, dir.z, 0, mtxInv);
		
		Point3d eyeLocal = new Point3d(x0, y0, z0);
		Vector3d dirLocal = new Vector3d(ux, uy, uz);
		
		// No hit gives null, before any transform or colour is applied.
		IRvMutableSpatialIndexingRecord rec = m_innerBB.getRayCastedSurfaceElement_raw(eyeLocal, dirLocal);

		if (rec == null) return null;
		
		// The record is moved back to the parent frame and coloured with the basis colour, or 0
		// when there is none.
		rec.applyTransform(getTransformationMatrixByRef());
		rec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);

		return rec;
	}
	
	
	
	public static RvGenericBoxItem createBox(RvBoundingBox BB, RvProject project)
	{
		// An invalid bounding box gives null and no item is created.
		if (!RvBoundingBox.isValid(BB))
		{
			return null;
		}
		
		RvCartesianSystem cartesian = new RvCartesianSystem();
		// The frame is centred on the box with X and Y as its axes; the half lengths then span the
		// full box, so a 4 × 3 × 2 box gives 2, 1.5, 1.
		cartesian.setOrigin(BB.center());
		cartesian.setAxis(RvUtilGeom.axisX(), RvUtilGeom.axisY(), false, false);
		return createBox(cartesian, project, 0.5 * BB.lengthX(), 0.5 * BB.lengthY(), 0.5 * BB.lengthZ(),
				"", -1f,  false, false, false, false, false);
	}
	
	
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project,
			double halfLengthU, double halfLengthV, double halfLenghtN)
	{
		
		// Delegates with no name, transparency −1 and no insertion or drawing.
		return createBox(cartesian, project, halfLengthU, halfLengthV, halfLenghtN,
										 "", -1f, false, false, false, false, false);
	}
	
	
	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project,
			double umin, double vmin, double nmin, double umax, double vmax, double nmax){
		
		return createBox(cartesian, project, umin, vmin, nmin, umax, vmax, nmax,
										 "", -1f, false, false, false, false, false);
	}
	

	public static RvGenericBoxItem createBox(RvCartesianSystem cartesian, RvProject project,
			double halfLengthU, double halfLengthV, double halfLenghtN, String name, float transparency,
			boolean bIntroduceToDE, boolean bInformWorld, boolean bDraw3D, boolean bDrawPOV, boolean bDrawMap)
	{
		// Symmetric bounds put the box centre on the cartesian origin.
		return createBox(
				cartesian, project, -halfLengthU, -halfLengthV, -halfLenghtN, halfLengthU, halfLengthV, halfLenghtN,
				name, transparency, bIntroduceToDE, bInformWorld, bDraw3D, bDrawPOV, bDrawMap);
	}
	
	
	
	public static RvGenericBoxItem createBox(
			RvCartesianSystem cartesian, RvProject project,
			double umin, double vmin, double nmin,
			double umax, double vmax, double nmax,
			String name, float transparency,
			boolean bIntroduceToDE, boolean bInformWorld, boolean bDraw3D, boolean bDrawPOV, boolean bDrawMap)
	{
		// Builds the box from the bounds, stamps the creation date and name, finishes creation,
		// then sets creator and transparency. It is added to the active group only when requested
		// and the project has a DE.
		RvAppState appState = RvAppState.getCurrent();
		RvGenericBoxItem box = new RvGenericBoxItem(appState, project);
		box.setFromBaseCartesianPlaneXY_DUM(cartesian, umin, vmin, nmin, umax, vmax, nmax);
		box.setDateCreation(new Date());
		box.name(name, false);
		box.doneCreating_DUM();
		if (appState != null)
		{
			box.setCreatorName(appState.userName());
		}
		box.setTransparency(transparency, false);
		
		// bInformWorld and the draw flags are only used when the box is added to the DE.
		if (bIntroduceToDE && project != null && project.getDE() != null)
		{
			box.introduceToDE(project.getDE().getActiveGroup(true), null, bDraw3D, bDrawPOV, bDrawMap, bInformWorld);
		}
		
		return box;
	}
	
	
	public RvDEItem createEnhanced(double offset)
	{
		// The offset is converted to local units and added once to each full length, so each face
		// moves out by half the offset. For example, offset 1 at scale 2 adds 0.5 to each local
		// length.
		double offsetInner = offset / this.getTransformationScale();
		RvGenericBoxItem embeddingItem = new RvGenericBoxItem(null, getRelatedProject());
		embeddingItem.set_DUM(m_Lu + offsetInner,
				m_Lv + offsetInner,
				m_height + offsetInner, true);
		// The new box takes this box's matrix, so it stays centred and oriented the same way but
		// is larger.
		embeddingItem.setTransformationMatrix_DUM(getTransformationMatrixByRef());
		embeddingItem.doneCreating_DUM();
		return embeddingItem;
	}


	

}
