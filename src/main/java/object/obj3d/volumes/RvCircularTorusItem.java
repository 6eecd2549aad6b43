/*
 * Models a circular torus segment: an inner and outer radius, a sweep angle and a placement
 * matrix, with optional end sections. The setters clamp the stored parameters.
 * calculateInnerFields turns them into cached geometry: tube and average radii, end-face centres
 * and normals, area, volume, counts and bounding boxes. Containment, signed distance, OpenCL
 * packing and the property getters all read that cache, so the parameters must be followed by
 * calculateInnerFields before those queries. Text, binary, PDMS and RVM paths save the raw
 * parameters, and both load paths recompute the cache themselves.
 */
package object.obj3d.volumes;

import algo.primitives.RvAlgoCircularTorus;
import algo.primitives.RvAlgoCircularTorusParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import gpu.computing.RvGPUManager;

import io.util.RvUtilFormat;

import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;

public class RvCircularTorusItem extends RvDEItem
{
	public static final int classId = 3410;
	//
	@Override public int classId() {return classId;}
	//
	@Override
	public String type() {return "Circular torus";}

	private static final int NB_LOCAL_FIELDS = 3;

	/**
	 * Static, so one subdivision count is shared by every torus for shape building and geometry
	 * parameters.
	 */
	private static int nbSubdiv = 24;

	/**
	 * Only the _DUM and regular setters, the text loader and the binary reader change this flag;
	 * the text description records it only when false.
	 */
	protected boolean m_bWithSections = true;
	protected float m_insideRadius = 0.0f;
	protected float m_outsideRadius = 0.0f;
	protected float m_angle = 0.0f;

	/**
	 * Cosine and sine of the angle brought into [0, 2PI), cached by calculateInnerFields for the
	 * sector test in contains_raw.
	 */
	protected float m_cosAngle, m_sinAngle;
	/**
	 * Tube radius and distance from the torus centre to the tube centreline, both in local units,
	 * as returned by the geometry algorithm.
	 */
	protected float m_fRadiusTube, m_fRadiusAve;
	// Point and vector for faces, in local coordinates
	protected Point3f m_calculatedC1 = null;
	protected Vector3f m_calculatedN1 = null;
	protected Point3f m_calculatedC2 = null;
	protected Vector3f m_calculatedN2 = null;
	//
	protected float m_calculatedArea;
	protected float m_calculatedVolume;
	/**
	 * Point and triangle counts from the last calculateInnerFields; every nbPoints/nbTriangles
	 * override returns these same two values.
	 */
	protected int m_calculatedNbPoints = 0;
	protected int m_calculatedNbTriangles = 0;
	//
	protected float m_manipulatorSize;
	//
	// CONSTRUCTORS
	public RvCircularTorusItem() { super(); }
	public RvCircularTorusItem(final RvAppState appState, final RvProject project)
	{
		super(appState, project);
		// The item starts in group 0 before custom fields are synchronised with the application
		// state.
		setItemGroupId_insideCurrentProject(0L, false);
		initializeCustomFields();
	}
	@Override
	public void setProject(RvAppState appState, RvProject project)
	{
		super.setProject(appState, project);
		// Re-synchronises parameters whenever the item is attached to another project, as the
		// constructor does.
		initializeCustomFields();
	}

	public float getRadiusTube(boolean bInLocalSystem) { return getInSystem(m_fRadiusTube, bInLocalSystem); }
	public float getRadiusAve(boolean bInLocalSystem) { return getInSystem(m_fRadiusAve, bInLocalSystem); }
	public Point3f getCenterFace1(boolean bInLocalSystem) { return getInSystem(m_calculatedC1, bInLocalSystem); }
	public Point3f getCenterFace2(boolean bInLocalSystem) { return getInSystem(m_calculatedC2, bInLocalSystem); }
	public Vector3f getNormalFace1(boolean bInLocalSystem) { return getInSystem(m_calculatedN1, bInLocalSystem); }
	public Vector3f getNormalFace2(boolean bInLocalSystem) { return getInSystem(m_calculatedN2, bInLocalSystem); }
	
	/**
	 * Assigns the raw value with no clamp, no events and no recalculation; doneCreating_DUM or
	 * calculateInnerFields must follow before derived values are valid.
	 */
	public void setInsideRadius_DUM (double val) // DUM
	{
		m_insideRadius = (float) val;
		// Do not recalculate shape
	}
	public void setOutsideRadius_DUM (double val) // DUM
	{
		m_outsideRadius = (float) val;
		// Do not recalculate shape
	}
	public void setAngle_DUM (double val) // DUM
	{
		m_angle = (float) val;
		// Do not recalculate shape
	}
	
	public float getRadiusInside(boolean bInLocalSystem) { return getInSystem(m_insideRadius, bInLocalSystem); }
	public float getRadiusOutside(boolean bInLocalSystem) { return getInSystem(m_outsideRadius, bInLocalSystem); }
	public float angle() { return m_angle; }
	//
	public float getArcLength(boolean bInLocalSystem) { return angle()*getRadiusAve(bInLocalSystem); }
	/**
	 * Converts a world value into local units by dividing by the placement scale, then clamps to
	 * [geometryEpsilon, outer radius]. While the outer radius is still 0 the result is 0, so when
	 * building from scratch the outer radius has to be set first.
	 */
	public void setInsideRadius(double val, boolean bInLocalSystem)
	{
		if (!bInLocalSystem) val /= (double)getTransformationScale();
		m_insideRadius = (float) Math.min(Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(val)), m_outsideRadius);
		dispatchPropertyChange(CircularTorusProperty.RADIUS_AVE, null);
		dispatchPropertyChange(CircularTorusProperty.RADIUS_TUBE, null);
	}
	/**
	 * Same scale conversion; the outer radius is kept at least as large as the inner one and at
	 * least geometryEpsilon, so a smaller value pushes it up to the inner radius.
	 */
	public void setOutsideRadius(double val, boolean bInLocalSystem)
	{
		if (!bInLocalSystem) val /= (double)getTransformationScale();
		m_outsideRadius = (float) Math.max(Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(val)), m_insideRadius);
		dispatchPropertyChange(CircularTorusProperty.RADIUS_AVE, null);
		dispatchPropertyChange(CircularTorusProperty.RADIUS_TUBE, null);
	}
	/**
	 * Stores the absolute value in radians, never below angleRadianEpsilon; only the face
	 * centre/normal properties are announced because the radii do not depend on the angle.
	 */
	public void setAngle(double val)
	{
		m_angle = (float) Math.max(RvAlgoSettings.angleRadianEpsilon, Math.abs(val));
		dispatchPropertyChange(CircularTorusProperty.CENTER_FACE1, null);
		dispatchPropertyChange(CircularTorusProperty.CENTER_FACE2, null);
		dispatchPropertyChange(CircularTorusProperty.NORMAL_FACE1, null);
		dispatchPropertyChange(CircularTorusProperty.NORMAL_FACE2, null);
	}
	//
	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) { return null; }
	@Override
	public int nbVertices() { return 0; }
	//
	@Override
	public void doneCreating_DUM() // DUM
	{
		doneCreating_DUM(true);
	}
	/**
	 * Marks the shape obsolete, rebuilds the cached fields and flags the item as created; the
	 * fitting flag is not used.
	 */
	public void doneCreating_DUM(boolean bFittedToPointCloud) // DUM
	{
		makeShapeObsolete();
		calculateInnerFields();
		setFullyCreated(true);
	}
	//
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.concat(
				super.getAllPropertiesStream(),
				Stream.of(CircularTorusProperty.values())
				);
	}
	@Deprecated
	@Override
	public java.lang.String printValue(IProperty prop, ILineWriter writer)
	{
		// Properties from other families go to the parent; among the torus properties only the
		// listed cases get a formatted value.
		CircularTorusProperty propTorus = prop.as(CircularTorusProperty.class);
		if (propTorus == null)
			return super.printValue(prop, writer);

        String sValue = "null";
        switch (propTorus) {
		case RADIUS_INNER:
		case RADIUS_OUTER:
		case RADIUS_AVE:
		case ANGLE:
			sValue = Objects.toString(getValue(propTorus));
			break;
        case CENTER_FACE1:
        case CENTER_FACE2:
        case NORMAL_FACE1:
        case NORMAL_FACE2:
            sValue = printTupleReal( propTorus );
        	break;
        default:
        	break;
        }

        return writer.concatLine( prop.toString(), sValue );
	}

	@Override
	public Object getValue(IProperty prop)
	{
		// Every value is reported in the world system, so radii include the placement scale before
		// conversion to user units.
		final boolean bInLocalSystem = false;

		// The tube-style queries are answered too: DIAMETER is twice the tube radius and LENGTH
		// the centreline arc, e.g. an angle of PI/2 with average radius 2 m gives about 3.14 m.
		RvGenericTubeItem.TubeProperty propTube = prop.as(RvGenericTubeItem.TubeProperty.class);
		if (propTube != null)
			switch (propTube) {
			case DIAMETER: return RvUtilUnits.metersToUser(2f * getRadiusTube(bInLocalSystem));
			case LENGTH: return RvUtilUnits.metersToUser(getArcLength(bInLocalSystem));
			default: break;
			}
		
		CircularTorusProperty propTorus = prop.as(CircularTorusProperty.class);
		if (propTorus == null)
			return super.getValue(prop);

		switch (propTorus)
		{
		case RADIUS_INNER: return RvUtilUnits.metersToUser(getRadiusInside(bInLocalSystem));
		case RADIUS_OUTER: return RvUtilUnits.metersToUser(getRadiusOutside(bInLocalSystem));
		case RADIUS_AVE: return RvUtilUnits.metersToUser(getRadiusAve(bInLocalSystem));
		case RADIUS_TUBE: return RvUtilUnits.metersToUser(getRadiusTube(bInLocalSystem));
		case ANGLE: return RvUtilUnits.radiansToUser(angle());
		case CENTER_FACE1: return getCenterFace1(bInLocalSystem);
		case CENTER_FACE2: return getCenterFace2(bInLocalSystem);
		case NORMAL_FACE1: return getNormalFace1(bInLocalSystem);
		case NORMAL_FACE2: return getNormalFace2(bInLocalSystem);
		default: Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
		}
		return null;
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		CircularTorusProperty propSphere = prop.as(CircularTorusProperty.class);
		if (propSphere == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		final boolean bInLocalSystem = false;
		// The previous value is taken before any setter runs so compileAndInformWorld can report
		// the old and new state.
		final Object oldValue = getValue(prop);
		switch (propSphere)
		{
		case RADIUS_INNER:
		case RADIUS_OUTER:
			// Only a length measurement is accepted; it is converted to metres and passed as a
			// world value, so the setter divides it by the placement scale. Any other object or
			// dimension returns false with nothing changed.
			if (newValue instanceof RvMeasurement<?>)
			{
				RvMeasurement<?> userRadius = (RvMeasurement<?>)newValue;
				if (!userRadius.is(DimensionUniverse.LENGTH))
					return false;

				double meters = userRadius.convertTo(UnitOfLength.METRE).doubleValue();
				if (propSphere == CircularTorusProperty.RADIUS_OUTER) {
					setOutsideRadius(meters, bInLocalSystem);
				} else {
					setInsideRadius(meters, bInLocalSystem);
				}
				break;
			}
			return false;
		case ANGLE:
			if (newValue instanceof RvMeasurement<?>)
			{
				RvMeasurement<?> userAngle = (RvMeasurement<?>)newValue;
				if (!userAngle.is(DimensionUniverse.ANGLE))
					return false;

				double angleRad = userAngle.convertTo(UnitOfAngle.RADIAN).doubleValue();
				setAngle(angleRad);
				break;
			}
			return false;
		default: Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
			return false;
		}
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}

    /**
     * Only the three defining parameters are editable, and only while unlocked; derived radii and
     * face data are always read-only.
     */
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
    {
    	CircularTorusProperty propTorus = prop.as(CircularTorusProperty.class);
    	if (propTorus != null)
    	{
    		return switch (propTorus)
    	    {
            case RADIUS_INNER:
            case RADIUS_OUTER:
            case ANGLE:
                yield isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
            default:
                yield IProperty.EditableState.READ_ONLY;
    	    };
    	}
    	return super.isPropertyEditable(prop, context);
    }

	@Override
	public boolean allowsVertexInsertionOrDeletion()
	{
		return false;
	}
	//
	//
	//
	public static enum CircularTorusProperty implements IProperty
	{
		/**
		 * Inner, outer and angle are the stored parameters; the average and tube radii and the
		 * face data are derived by calculateInnerFields.
		 */
		RADIUS_INNER( TypeField.LENGTH ),
		RADIUS_OUTER( TypeField.LENGTH ),
		RADIUS_AVE( TypeField.LENGTH ),
		RADIUS_TUBE( TypeField.LENGTH ),
		ANGLE( TypeField.ANGLE ),
		
		CENTER_FACE1( TypeField.POSITION3 ),
		CENTER_FACE2( TypeField.POSITION3 ),
		NORMAL_FACE1( TypeField.DIRECTION3 ),
		NORMAL_FACE2( TypeField.DIRECTION3 );
		
		private TypeField m_typeField;

	    private CircularTorusProperty(TypeField typeField)
	    {
	        m_typeField = typeField;
	    }
	    
	    @Override
	    public TypeField getTypeField()
	    {
	        return m_typeField;
	    }
	}
	//
	//
	//
	//
	@Override
	public void initializeCustomFields()
	{
		synchronizeParametersWithAppState(false);
	}
	
	/**
	 * Without a placement matrix the method returns at once and leaves every cached field as it
	 * was.
	 */
	@Override
	public void calculateInnerFields()
	{
		// Get placement
		Mat4f myMtx = getTransformationMatrix();
		if (myMtx == null) return ; // TODO : why is that?
		 
		// Angle brought back into [0, 2PI)
		double angleCorr = m_angle % 6.283185307179586;
		// Example: an angle of -PI/2 gives a remainder of -PI/2, which becomes 3PI/2 here.
		if (angleCorr < 0.0) angleCorr = (angleCorr + 6.283185307179586);
		m_cosAngle = (float) Math.cos(angleCorr);
		m_sinAngle = (float) Math.sin(angleCorr);

		//
		// Get the geometry parameters
		RvAlgoCircularTorusParameters params = RvAlgoCircularTorus.getCircularTorusParameters((float)angleCorr, m_insideRadius, m_outsideRadius, nbSubdiv, 0.1308997F);
		//
		m_fRadiusTube = params.calculatedRadius;
		// The average radius comes from the algorithm's calculatedD field and the tube radius from
		// calculatedRadius.
		m_fRadiusAve = params.calculatedD;
		//
		m_calculatedNbPoints = params.calculatedNbPoints;
		m_calculatedNbTriangles = params.calculatedNbTriangles;
		//
		m_calculatedC1 = params.calculatedC1;
		m_calculatedN1 = params.calculatedN1;
		m_calculatedC2 = params.calculatedC2;
		m_calculatedN2 = params.calculatedN2;
		//
		m_calculatedArea = params.calculatedArea;
		m_calculatedVolume = params.calculatedVolume;
		//
		// Recalculate inner bounding box and absolute bounding
		m_innerBB = new RvBoundingBox();
		// Both boxes are rebuilt from scratch: the inner box in local coordinates, the absolute
		// one with each point copied and moved through the placement matrix.
		m_BB = new RvBoundingBox();
		Point3f Plocal, Pabs;
		// With no computed points both boxes stay empty and the manipulator size keeps its old
		// value. Otherwise it is 1.1 x scale x min(lengthX, max(lengthY, lengthZ)) of the inner
		// box, e.g. a 4 x 4 x 1 box at scale 1 gives 4.4.
		if (params.calculatedPoints != null)
		for (Point3f P : params.calculatedPoints){
			Plocal = P; m_innerBB.add(Plocal);
			Pabs = new Point3f(Plocal); myMtx.transform(Pabs); m_BB.add(Pabs);
		}
		//
		if (m_BB.isValid())
			m_manipulatorSize = (float)1.1*getTransformationScale()*(float)Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		//
		// Register with the model
		updateModelOctreeLink();
		//
	}
	
	@Override
	public Object createGeometryInstance() {
		// Builds the display geometry from the raw parameters, so it does not depend on
		// calculateInnerFields having run.
		return RvGeometryManager.createCircularTorusGeometry(m_insideRadius, m_outsideRadius, m_angle, nbSubdiv, m_bWithSections);
	}
	
	@Override
	public Point3f[] getEdge(int index, boolean bInLocalSystem) { return null; } // We have no edge
	//
	@Override
	public ArrayList<Point3f> getFace(int index, boolean bInLocalSystem) { return null; } // We have no face
	@Override
	public float getManipulatorSize() { return m_manipulatorSize; }
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		super.drawOverlay(canvas, draw);
	}
	//
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		// Parameters are reset and the matrix starts as identity, so missing tags leave zeros or
		// identity; the sections flag is not reset and keeps its current value.
		m_insideRadius = 0.0f;
		m_outsideRadius = 0.0f;
		m_angle = 0.0f;
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		// Read
		String tag;
		String dataStr;
		for (String line : lines)
		{
			// Each line is "TAG:: value"; with any split count other than two, dataStr is blank,
			// so the numeric tags then fail in Float.parseFloat with NumberFormatException.
			String[] tmpSplit = line.split("::");
			tag = tmpSplit[0];
			if (tmpSplit.length==2) dataStr = tmpSplit[1]; else dataStr = "";
			switch (tag)
			{
				   case "INSIDE RADIUS":
					   m_insideRadius = Float.parseFloat(dataStr.trim());
					   break;
				case"OUTSIDE RADIUS":
					   m_outsideRadius = Float.parseFloat(dataStr.trim());
					   break;
				   case "ANGLE":
					   m_angle = Float.parseFloat(dataStr.trim());
					   break;
				   // All four matrix tags pass the whole split line to feedMatrix, which fills the
				   // matching part of mtx.
				   case "TRANSLATION":
					   RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
					   break;
				case"AXIS X":
					   RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
					   break;
				case"AXIS Y":
					   RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
					   break;
				case"AXIS Z":
					   RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
					   break;
				case "WITH SECTIONS":
					   // Zero turns sections off and any other integer turns them on.
					   if (Integer.parseInt(dataStr.trim())==0)
						   setWithSections_DUM(false);
					   else
						   setWithSections_DUM(true);
					   break;
				   default:
					   break;
			}
		}
		// The matrix is set before calculateInnerFields, which needs it to fill the absolute
		// bounding box.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();
		setFullyCreated(true);
	}
	//
	@Override
	public List<String> getMyInnerDescription()
	{
		// Starts from the matrix lines and appends the tags read back by
		// instantiateInnerFieldsWithThisDescription.
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		//
		lines.add("INSIDE RADIUS:: "+m_insideRadius);
		lines.add("OUTSIDE RADIUS:: "+m_outsideRadius);
		lines.add("ANGLE:: "+m_angle);
		// Sections are written only when off, matching a fresh item's default of true.
		if (m_bWithSections==false)
			lines.add("WITH SECTIONS:: 0");
		//
		return lines;
	}
	//
	@Override
	public void resumeGhostMode() {} // Nothing has to be done
	//
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) // A point is needed unless a manipulator is active
	{
		// A cloud point is needed unless a manipulator is active; a null manager always means one
		// is needed.
		if (editContextManager != null)
			if (editContextManager.isSomeManipulatorActive()) return false;
		return true;
	}
	//
	@Override
	public void setInsertVertexMode(boolean val) {
		m_bInsertVertexModeIsOn = val;
	}
	//
	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		// An item not fully created contains nothing.
		if (!isFullyCreated()) return false;

		Mat4f mtxInv = getTransformationMatrixInverseByRef();

		// The world point is taken into local coordinates with the inverse matrix; a local |z|
		// beyond the tube radius cannot be inside.
		double zloc = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, mtxInv);
		if (Math.abs(zloc) > m_fRadiusTube) return false;
		//
		// Now we will check consider the projection parallel to Z to find if the point is inside
		double xloc = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, mtxInv);
		double yloc = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, mtxInv);
		//
		double dXY = Math.sqrt(xloc*xloc + yloc*yloc);
		double ux = xloc / dXY;
		double uy = yloc / dXY;
		//
		if (m_sinAngle >= 0)
		{
			// For angles up to PI the sector is the upper half-plane with cos of the direction at
			// least cos(angle); e.g. angle PI/2 accepts only directions with ux >= 0 and uy >= 0.
			if (uy < 0.0) return false;
			if (ux < m_cosAngle) return false;
		}
		else // Angle > PI
		{
			// For angles over PI only the lower-half wedge past the sweep is rejected; e.g. angle
			// 3PI/2 (cos 0) rejects direction (0.7, -0.7) because ux > 0.
			if (uy < 0.0)
				if (ux > m_cosAngle) return false;
		}
		//
		double u = xloc*ux + yloc*uy;
		// u in [Rmoy-r, Rmoy+r]
		if ((u-m_fRadiusAve)*(u-m_fRadiusAve) + zloc*zloc <= m_fRadiusTube*m_fRadiusTube) return true;
		else return false;
	}
	//
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		// The point is a fresh copy, so transforming it into local coordinates does not touch the
		// caller's values.
		Point3f point = new Point3f((float)x, (float)y, (float)z); // Point interrogateur
		// On repasse dans le coodsys du tore
		// voir quel cercle est le plus proche
		// projeter sur le cercle
		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		myMtxInverse.transform(point);
		//
		float dXY = (float)Math.sqrt(point.x*point.x + point.y*point.y);
		// cosinus et sinus de l'angle de (Ox, OM)
		float xProjXYUnit = point.x / dXY; // projection unitaire sur le pan XY du vecteur OM
		float yProjXYUnit = point.y / dXY;
		// Angle de l'indétermination (-PI, PI)
		double anglePproj = Math.acos(xProjXYUnit); // Angle dans [0, PI]
		if (yProjXYUnit < 0.0f) anglePproj = -anglePproj;
		if (anglePproj < 0.0) anglePproj += 6.283185307179586; // Angle de (0, 2PI)
		if (anglePproj > 6.283185307179586) anglePproj -= 6.283185307179586; // 0 on retombe sur zero au lieu de PI2
		//
		float fDist = 0.0f;
		//
		// Angle du cercle de ce tore: [0, 2PI]
		float angleCorr = m_angle % 6.2831855F;
		// Same normalisation of the sweep angle as calculateInnerFields, done in float.
		if (angleCorr<0.0f) angleCorr += 6.283185307179586;
		//
		if ((anglePproj >= 0) && (anglePproj <= angleCorr)) {
			// Si l'angle de la projection sur les là on est bon sur une tranche de tore
			//
			float c = xProjXYUnit;
			float s = yProjXYUnit;
			//
			Point3f C = new Point3f(m_fRadiusAve*c,  m_fRadiusAve*s, 0.0f);
			// Inside the swept sector the nearest centreline point lies along the point's own
			// direction, so distance to it minus the tube radius is negative inside the tube and
			// positive outside.
			float distToC = (float) RvUtilGeom.distance(point, C);
			fDist = distToC - m_fRadiusTube;
		}
		else { // Sinon on doit trouver le point du cercle entre les deux tranches le plus proche
			//
			Vector3f n = null;
			Point3f C = null;
			// Outside the sector the gap from the sweep angle to 2PI is split at its middle: e.g.
			// with angle PI/2 the split is 5PI/4, so a point at 3PI/2 uses end face 1 and a point
			// at PI uses end face 2.
			if (anglePproj > (angleCorr + 6.283185307179586) / 2.0) {
				n = m_calculatedN1;
				C = m_calculatedC1;
			} else {
				n = m_calculatedN2;
				C = m_calculatedC2;
			}
			//
			// Etape n°1: le projeté sur la face
			Point3f pProjSurTranche = RvUtilGeom.projectionSurPlan(point, C, n, false);
			//
			double distToC = RvUtilGeom.distance(pProjSurTranche, C);
			// When the projection lands within the end disc, the distance is the point's distance
			// to the face plane; outside the disc it falls back to the nearest rim point.
			if (distToC <= m_fRadiusTube)
				fDist = (float) RvUtilGeom.distance(pProjSurTranche, point);
			else
			{
				// Etape n°2: le point du cercle le plus proche
				Vector3f V = new Vector3f(pProjSurTranche.x - C.x,
										  pProjSurTranche.y - C.y,
										  pProjSurTranche.z - C.z);
				// The direction from the face centre to the projection, scaled to the tube radius,
				// gives the closest point on the disc rim.
				V.normalize();
				Point3f pointSurCercle = new Point3f(	C.x + m_fRadiusTube*V.x,
														C.y + m_fRadiusTube*V.y,
														C.z + m_fRadiusTube*V.z);
				// Results outside the sector are never negative, and the returned value is scaled
				// back to world units by the placement scale.
				fDist = (float)RvUtilGeom.distance(pointSurCercle, point);
			}
		}
		//
		return getTransformationScale() * fDist;
	}
	
	/**
	 * The high-resolution and in-shape counts are the same cached values.
	 */
	@Override
	public int nbPoints3DHR()
	{		
		return m_calculatedNbPoints;
	}
	@Override
	public int nbTriangles3DHR()
	{	
		return m_calculatedNbTriangles;
	}
	@Override
	public int nbPoints3DInShape()
	{	
		return m_calculatedNbPoints;
	}
	@Override
	public int nbTriangles3DInShape()
	{
		return m_calculatedNbTriangles;
	}
	//
	public boolean withSections () { return m_bWithSections; }
	/**
	 * Only marks the shape obsolete; unlike setWithSections it fires no events.
	 */
	public void setWithSections_DUM (boolean val) { // DUM
		if (m_bWithSections == val) return;
		m_bWithSections = val;
		makeShapeObsolete();
	}
	/**
	 * A value equal to the current one returns early with no event; otherwise the rebuild and
	 * data-modified events are each sent only when requested.
	 */
	public void setWithSections (boolean val, boolean bRecalculateShape, boolean bFireEvent)
	{
		if (m_bWithSections == val) return;
		m_bWithSections = val;
		makeShapeObsolete();
		//
		if (bRecalculateShape)
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		//
		if (bFireEvent)
			fireEventSpecificDataModified(false);
	}
	//
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		 // The headers and getValuesAsMapStrings add the same three properties, keeping CSV
		 // columns aligned.
		 Map<IProperty, String> vHeaders = super.getHeadersCSV();
		 vHeaders.put(CircularTorusProperty.RADIUS_OUTER, RvTranslation.getString("Items.ttc.RayonExt"));
		 vHeaders.put(CircularTorusProperty.RADIUS_INNER, RvTranslation.getString("Items.ttc.RayonInt"));
		 vHeaders.put(CircularTorusProperty.ANGLE, RvTranslation.getString("Items.ttc.Angle"));
		 return vHeaders;
	}
	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		 Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		 //
		 addPropertyToLineCSV(CircularTorusProperty.RADIUS_OUTER, vValues);
		 addPropertyToLineCSV(CircularTorusProperty.RADIUS_INNER, vValues);
		 addPropertyToLineCSV(CircularTorusProperty.ANGLE, vValues);
		 return vValues;
	}
	//
	@Override
	protected Mat4f getMatInnerToPDMS() {
		// PDMS export maps local coordinates through the fixed matrix from RvTransformations.
		return RvTransformations.getMatMotor2RealF();
	}

	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path)
	{
		// The optional path follows the CTORUS keyword, and a DESC line is added only when
		// comments are present; radii are world values adjusted by mtxDelta.
		List<String> linesSpecific = new ArrayList<String>();
		//
		linesSpecific.add("NEW CTORUS"+ (path!=null?" " + path : ""));
		if (!RvUtil.isNullOrEmpty(comments()))
			linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|");
		linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("  ORI "+toStringOrientationPDMS(mtxDelta));
		linesSpecific.add("  RINS " + RvUtilFormat.toStringDimensionPDMS(getRadiusInside(false), mtxDelta));
		linesSpecific.add("  ROUT " + RvUtilFormat.toStringDimensionPDMS(getRadiusOutside(false), mtxDelta));
		linesSpecific.add("  ANGL " + RvUtilFormat.toStringAnglePDMS(angle()));
		//
		return linesSpecific;
	}
	//
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
	{
		// Recomputes the geometry parameters on every call instead of reading the cache, so the
		// mesh follows the current parameters even when calculateInnerFields has not run.
		double angleCorr = m_angle % 6.283185307179586;
		if (angleCorr < 0.0) angleCorr += 6.283185307179586;
		//
		// Get the geometry parameters
		RvAlgoCircularTorusParameters params = RvAlgoCircularTorus.getCircularTorusParameters((float)angleCorr, m_insideRadius, m_outsideRadius, nbSubdiv, 0.1308997F);
		//
		// Get the primitive geometry result of this algorithm
		RvPrimIndexedMesh prim = params.getMesh(m_bWithSections);
		// Apply the transformation matrix
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		// The mesh carries the placement as its own matrix rather than having its points moved.
		return prim;
	}
	@Override
	public boolean canProvideMesh() { return true; }
	//
	public List<Point3f> getCurve()
	{
		Mat4f mtx = getTransformationMatrixByRef();
		// Uses the raw angle, not the one normalised into [0, 2PI).
		List<Point3f> sliceCenters = RvAlgoCircularTorus.getSliceCenters(m_angle, m_insideRadius, m_outsideRadius, 0.1308997F);
		//
		List<Point3f> curve = new ArrayList<>();
		int nbPts = sliceCenters.size();
		// The slice centres are returned in reverse order.
		for (int i=0; i<nbPts; i++)
			curve.add(sliceCenters.get(nbPts-1-i));
		//
		if (mtx != null){
			for (Point3f P : curve)
				mtx.transform(P);
			return curve;			
		} else
			return curve;
	}
	//
	public static Mat4f getCalculatedTransformMatrix(Point3f CAbs, Vector3f axis, int indexAxisInCalculatedMatrix)
	{
		// Builds a frame at CAbs with the given axis as its vertical axis, then reorders its axes
		// for the requested index.
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(CAbs);
		cartesian.setVerticalAxis(axis, true);
		//
		Vector3f cylAxisX = null;
		Vector3f cylAxisY = null;
		Vector3f cylAxisZ = null;
		//
		switch (indexAxisInCalculatedMatrix)
		{
		// Index 0 rotates the axes cyclically (X from Z, Y from X, Z from Y) and index 1 the other
		// way; being cyclic, both keep the frame's handedness.
		case 0 :
			cylAxisX = cartesian.axisZ();
			cylAxisY = cartesian.axisX();
			cylAxisZ = cartesian.axisY();
		break;
		//
		case 1 :
			cylAxisX = cartesian.axisY();
			cylAxisY = cartesian.axisZ();
			cylAxisZ = cartesian.axisX();
		break;
		//
		default :
			// Any other index keeps the frame's axes unchanged.
			cylAxisX = cartesian.axisX();
			cylAxisY = cartesian.axisY();
			cylAxisZ = cartesian.axisZ();
		}
		return RvMatrixTransformation.getTransformationMatrix (CAbs, cylAxisX, cylAxisY, cylAxisZ);
	}
	
	@Override
	public int getPrimitiveTypeRVM() { return 4; }

	@Override
	public List<String> stringForExportRVM_Specific()
	{
		// Radii are world values converted to millimetres.
		final double insideRadiusMilli = getRadiusInside(false)*1000.0f;
		final double outsideRadiusMilli = getRadiusOutside(false)*1000.0f;
        // Tube radius is half the radial thickness; e.g. inner 1 m and outer 3 m give 1000 mm.
        final double rayMilli = (outsideRadiusMilli - insideRadiusMilli)/2.0;
        // Centreline distance is outer minus tube radius, i.e. the mean of the two radii: 2000 mm
        // in that example. The angle is written as stored, in radians.
        final double distToRayMilli = outsideRadiusMilli - rayMilli;
        // 
        List<String> linesSpecific = new ArrayList<String>();
        linesSpecific.add("\t "+
        		String.format(Locale.US, "%.7f", distToRayMilli) + "    "+
        		String.format(Locale.US, "%.7f", rayMilli) + "    "+
        		String.format(Locale.US, "%.7f", m_angle) );
        //
        return linesSpecific;
	}
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	{
		try
		{
			// The write order (matrix, inner, outer, angle, sections flag) must match
			// readBinarySpecificData; any exception is only logged.
			DataOutputStream dataOut = params.getDataOut();

			// WriteBinaryMatrix
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
			
			dataOut.writeFloat(m_insideRadius);
			dataOut.writeFloat(m_outsideRadius);
			dataOut.writeFloat(m_angle);
			dataOut.writeBoolean(m_bWithSections);
		} catch (Exception e) {Rvlog.logger.error(Rvlog.toString(e));}
	}
	//
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
	{
		try
		{	
			// The matrix is read with readBinary regardless of the version and format arguments.
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);
			//
			m_insideRadius = dis.readFloat();
			// After the stored fields are restored, the cache is recomputed and the item flagged
			// as created; any failure is logged at debug level and returns false.
			m_outsideRadius = dis.readFloat();
			m_angle = dis.readFloat();
			m_bWithSections = dis.readBoolean();
			//
			calculateInnerFields();

			setFullyCreated(true);
			//
			return true;
		}
		catch(Exception e) {Rvlog.logger.debug(Rvlog.toString(e)); return false;}

	}

	//
	// OpenCL
	//
	@Override
	public int getItemSizeInnerOCL() {
		// Must stay in step with serializeInnerOCL: three scalar floats followed by four tuples
		// written through RvGPUManager.putFloat3.
		return 15;
	}
	@Override
	public boolean serializeInnerOCL(ByteBuffer buff)
	{
		// Sends the raw angle and the cached radii, then normal and centre of face 1, then of face
		// 2; the face order and normal-before-centre order form the buffer layout.
		buff.putFloat	(m_angle)
			.putFloat	(m_fRadiusAve)
			.putFloat	(m_fRadiusTube);
		RvGPUManager.putFloat3(buff, m_calculatedN1);
		RvGPUManager.putFloat3(buff, m_calculatedC1);
		//
		RvGPUManager.putFloat3(buff, m_calculatedN2);
		RvGPUManager.putFloat3(buff, m_calculatedC2);
		return true;
	}
	@Override
	public boolean needOptimisationOCL() { return false; }
	
	//
	public double areaUV(boolean bInLocalSystem)
	{
		double area = area_raw();
		// The cached area is divided by the squared placement scale for local units, and the
		// volume below by its cube.
		if (bInLocalSystem) area /= (double)(getTransformationScale()*getTransformationScale());
		return area;
	}
	@Override
	public double area_raw() { return m_calculatedArea; }
	//
	public double volume(boolean bInLocalSystem)
	{
		double vol = volume_raw();
		//
		if (bInLocalSystem) vol /= (double)(getTransformationScale()*getTransformationScale()*getTransformationScale());
		return vol;
	}
	@Override
	public double volume_raw() { return m_calculatedVolume; }
}
