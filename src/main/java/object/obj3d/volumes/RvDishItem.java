/*
 * Models a dish as half an ellipsoid in its own local frame: a base disk of radius m_radiusCap on
 * the plane z=0, rising to m_height on the local z axis. Sizes are stored in local units, and the
 * public getters and setters multiply or divide by the transformation scale when world values are
 * asked for. Every way of building the item (creation, text description, binary read) sets the
 * matrix and sizes first and then calls calculateInnerFields, which refreshes the counts, the
 * bounding boxes and the manipulator size. The same two sizes are written out as text, binary,
 * RVM, PDMS and an OCL float buffer, and are exposed as editable DishProperty values.
 */
package object.obj3d.volumes;

import algo.primitives.RvAlgoDishParameters;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.util.RvUtilFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;

public class RvDishItem extends RvDEItem
{
	/**
	 * Numeric type identifier returned by classId().
	 */
	public static final int classId = 3414;

	protected static final int NB_LOCAL_FIELDS = 2;

	/**
	 * Subdivision count passed to every RvAlgoDishParameters built here, so bounds, display
	 * geometry and mesh come from the same tessellation.
	 */
	protected static final int nbSubdivSectionDefault = 24;

	protected boolean m_bWithSections = true;

	protected float m_radiusCap = 0;
	protected float m_height = 0;

	/**
	 * Filled by calculateInnerFields; both the HR and the in-shape counts return these same
	 * values.
	 */
	protected int m_calculatedNbTriangles;
	protected int m_calculatedNbPoints;

	/**
	 * Recomputed in calculateInnerFields only when the world bounding box is valid; otherwise it
	 * keeps its previous value.
	 */
	protected float m_manipulatorSize;

	public float getDiameter(boolean bInLocalSystem) { return 2 * m_radiusCap * (bInLocalSystem ? 1 : getTransformationScale()); }
	public float getHeight(boolean bInLocalSystem) { return m_height * (bInLocalSystem ? 1 : getTransformationScale()); }

        public void setHeigth_DUM(double val) { m_height = (float)val; }
        
        /**
         * Area of the base disk only, not of the curved surface: a diameter of 2 gives r = 1 and
         * an area of π.
         */
        public float getAreaUV(boolean bInLocalSystem) {
		final float r = getDiameter(bInLocalSystem) / 2;
		return (float) (Math.PI * r * r);
	}
        
	public void setDiameterCap_DUM(double val) { m_radiusCap = (float)(0.5 * val); }
        public void setRadiusCap_DUM(double val) { m_radiusCap = (float)val; }

        public RvMeasurement<IRvUnit> getDiameterMeasure(boolean bInLocalSystem) { return RvUtilUnits.metersToUser(getDiameter(bInLocalSystem)); }
	private RvMeasurement<IRvUnit> getHeightMeasure(boolean bInLocalSystem) { return RvUtilUnits.metersToUser(getHeight(bInLocalSystem)); }
	public RvMeasurement<IRvUnit> getAreaUVMeasure(boolean bInLocalSystem) { return RvUtilUnits.unitToUser(UnitOfSurface.METRE2, getAreaUV(bInLocalSystem)); }

	/**
	 * A world value is divided by the scale before storing: with scale 2, a world height of 4
	 * stores a local height of 2.
	 */
	public void setHeight(float valf, boolean bInLocalSystem) { setHeigth_DUM(bInLocalSystem ? valf : valf / getTransformationScale()); }
	public void setDiameterCap(float valf, boolean bInLocalSystem) { setDiameterCap_DUM(bInLocalSystem ? valf : valf / getTransformationScale()); }
        public void setRadiusCap(float valf, boolean bInLocalSystem) { setRadiusCap_DUM(bInLocalSystem ? valf : valf / getTransformationScale()); }
        
	public ArrayList<Point3f> vertices() { return null; }

	@Override
	public int nbVertices() { return 0; }

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) { return null; }

	// For various manipulations fields needing some recalculations before use
	@Override
	public void doneCreating_DUM() {
		doneCreating_DUM(true);
	}

	/**
	 * Recomputes the derived fields before flagging the item as created, so the bounds are ready
	 * when other code sees it as created.
	 */
	public void doneCreating_DUM(boolean bFittedToPointCloud) {
		calculateInnerFields();
		setFullyCreated(true);
	}

	public RvDishItem() { }

	/**
	 * Group id is reset to 0 without an event, then parameters are synchronised with the
	 * application state.
	 */
	public RvDishItem(RvAppState appState, RvProject project) {
		super(appState, project);

		setItemGroupId_insideCurrentProject(0L, false);

		initializeCustomFields();
	}

	@Override
	public void setProject(RvAppState appState, RvProject project) {
		// Parameters are resynchronised each time the item is attached to a project, not only at
		// construction.
		super.setProject(appState, project);

		initializeCustomFields();
	}

	@Override
	public boolean allowsVertexInsertionOrDeletion() { return false; }

	@Override
	public void initializeCustomFields() {
		synchronizeParametersWithAppState(false);
	}

	@Override
	public void calculateInnerFields() { 
		// Without a matrix, nothing is recomputed and the previous boxes and counts remain.
		Mat4f myMtx = getTransformationMatrix();
		if (myMtx == null) { return; }

		RvAlgoDishParameters params = new RvAlgoDishParameters(m_radiusCap, m_height, nbSubdivSectionDefault, false);
		m_calculatedNbTriangles = params.calculatedNbTriangles();
		m_calculatedNbPoints = params.calculatedNbPoints();

		Point3f[] calculatedPoints = params.getCalculatedPoints();

		// m_innerBB holds the generated points in local coordinates and m_BB holds the same points
		// after the matrix; both are rebuilt from scratch on each call.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();

		if (calculatedPoints != null) {
			for (Point3f Plocal : calculatedPoints) {
				m_innerBB.add(Plocal);

				Point3f Pabs = new Point3f(Plocal);
				myMtx.transform(Pabs);
				m_BB.add(Pabs);
			}
		}

		// Uses the smaller of the X extent and the larger of Y and Z. Example: an inner box of
		// 2×2×1 with scale 1 gives 1.1 × min(2, max(2, 1)) = 2.2.
		if (m_BB.isValid()) { m_manipulatorSize = 1.1f * getTransformationScale() * (float)Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ())); }

		updateModelOctreeLink();
	}

	@Override
	public Object createGeometryInstance() {
		// Returns a list, which is empty when the generator yields no geometry.
		ArrayList<Geometry> geomInstanceLst = new ArrayList<>();

		RvAlgoDishParameters params = new RvAlgoDishParameters(m_radiusCap, m_height, nbSubdivSectionDefault, true);

		if (params.getGeometry() != null) {
			geomInstanceLst.add(params.getGeometry());
		}

		return geomInstanceLst;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure ss) {

		// Reset to defaults first, so tags missing from the description leave zero sizes, sections
		// on and an identity matrix.
		m_radiusCap = 0;
		m_height = 0;
		m_bWithSections = true;

		Mat4f mtx = new Mat4f(); mtx.setIdentity();

		for (String line : lines) {
			// A line with no "::" or with more than one gives empty data; unknown tags are ignored
			// by the switch.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			final String dataStr;
			if (tmpSplit.length == 2) {
				dataStr = tmpSplit[1];
			}
			else {
				dataStr = "";
			}

			switch(tag) {
			case "DIAMETER":
				// The description stores the diameter, so it is halved here to get the radius.
				float diameterCap = Float.parseFloat(dataStr.trim());
				m_radiusCap = diameterCap * 0.5f;
				break;
                            case "HEIGHT":
                                m_height = Float.parseFloat(dataStr.trim());
                                break;
			case "TRANSLATION":
			case "AXIS X": case "AXIS Y": case "AXIS Z":
				// Matrix tags pass the whole split line to feedMatrix, which fills mtx in place.
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "WITH SECTIONS":
				// Because m_bWithSections was just reset to true, a 0 here always changes it and
				// makes the shape obsolete, but fires no event.
				if (Integer.parseInt(dataStr.trim()) == 0) { setWithSections(false, false, false); }
				break;
			}
		}

		// The matrix must be set before calculateInnerFields, which returns early when there is
		// none.
		setTransformationMatrix_DUM(mtx);
		calculateInnerFields();

		setFullyCreated(true);
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
		// Writes the diameter rather than the radius, to match the reader, which halves it; the
		// space after "::" is removed by trim on reading.
		lines.add("DIAMETER:: " + m_radiusCap * 2.0f);
                lines.add("HEIGHT:: " + m_height);
		// Written only when sections are off, since the reader treats a missing tag as on.
		if (!m_bWithSections) { lines.add("WITH SECTIONS:: 0"); }

		return lines;
	}

	@Override
	public void resumeGhostMode() { }

	/**
	 * @return false while a manipulator is active (the item is then compiled with its
	 *         existing point(s)), true otherwise
	 */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		if ((editContextManager != null) && editContextManager.isSomeManipulatorActive()) { return false; }		// Any manipulator active => we will compile with existing point(s)

		return true;
	}

	@Override
	public void setInsertVertexMode(boolean val) { m_bInsertVertexModeIsOn = val; }

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// An item that is not fully created reports a very large distance, so it is never the
		// nearest.
		if (!isFullyCreated()) { return 1e10; }

		Point3f P = new Point3f((float)x, (float)y, (float)z);

		// The point is taken into the local frame; local distances are multiplied by the scale on
		// return.
		Mat4f myMtxInverse = getTransformationMatrixInverse();
		myMtxInverse.transform(P);

		final double d2_xy = P.x * P.x + P.y * P.y;
		// Example below the base, with radius 1: local (2, 0, -1) gives a horizontal excess of 1
		// and a distance of √2 × scale. Points whose horizontal distance is within the radius
		// measure just |z|.
		if (P.z < 0)	// Below base plane
		{
			// Distance to base disk
			final float d_xy = Math.max((float)Math.sqrt(d2_xy) - m_radiusCap, 0);

			return getTransformationScale() * Math.sqrt(P.z * P.z + d_xy * d_xy);
		}
		else {
                    final double R2 = m_radiusCap * m_radiusCap;
                    // Ellipse test with semi-axes radius and height. With radius 2 and height 1,
                    // local (1, 0, 0.5) gives 0.25 + 0.25 = 0.5 ≤ 1, so it is inside.
                    if (d2_xy/R2 + P.z*P.z/ (m_height*m_height) <= 1) {
                        // Inside or on ellipsoid: null distance
                        return 0.;
                    }
                    else {
                        // Above ellipsoid
                        double dist = Math.sqrt(d2_xy + P.z*P.z);
                        // zd2 is (z/dist)², always between 0 and 1. On the axis it is 1 and only
                        // the height term counts; on the base plane it is 0 and only the radius
                        // term counts. The terms are squared differences, and the square root of
                        // their blend is returned: on the axis with z=3 and height 1, the result is
                        // scale*2.
                        final double zd2 = Math.pow(P.z/dist,2.);
                        // Barycenter between distance to up side of ellipsoid (usual case) and distance to small arc sidewise,
                        //  taking into account the "derivative" of the ellipsoid, given by zd2 (=derivative squared):
                        //  it will weigh more up to arc as derivative increases
                        return getTransformationScale() * Math.sqrt((1-zd2)*Math.pow(dist - m_radiusCap,2.) + zd2*Math.pow(dist - m_height,2.));
                    }
                }
	}

	
	@Override
	public boolean contains_raw(double x, double y, double z) {
		// Uses the same local transform and ellipsoid test as distanceToSigned_raw, returning
		// false for items not yet created and for any point below the base plane.
		if (!isFullyCreated()) { return false; }

		Point3f P = new Point3f((float)x, (float)y, (float)z);

		Mat4f myMtxInverse = getTransformationMatrixInverse();
		myMtxInverse.transform(P);

		final double d2_xy = P.x * P.x + P.y * P.y;
		if (P.z < 0)	// Below base plane
		{
			return false;
		}
		else {
                    final double r2 = m_radiusCap * m_radiusCap;
                    if (d2_xy/r2 + P.z*P.z/ (m_height*m_height) <= 1) {
                        // Inside or on ellipsoid
                        return true;
                    }
                    else {
                        // Above ellipsoid
                        return false;
                    }
                }
	}

    
    
	@Override
	public String type() { return "Dish"; }

	@Override
	public String contextDependentType() { return type(); }

	@Override
	public int nbPoints3DHR() { 
                return m_calculatedNbPoints; }

	@Override
	public int nbTriangles3DHR() { 
                return m_calculatedNbTriangles; }

	@Override
	public int nbPoints3DInShape() { return m_calculatedNbPoints; }

	@Override
	public int nbTriangles3DInShape() { return m_calculatedNbTriangles; }

	@Override
	public int classId() { return classId; }

	public boolean withSections() { return m_bWithSections; }

	public void setWithSections_DUM(boolean val) { m_bWithSections = val; }

	public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		// Setting the current value returns before the shape is made obsolete, so no recalculation
		// or event happens.
		if (m_bWithSections == val) { return; }
		setWithSections_DUM(val);

		makeShapeObsolete();
		// The recalculation request and the data-modified event are separate flags, so callers
		// such as the text reader can change the value silently.
		if (bRecalculateShape) { fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false); }

		if (bFireEvent) { fireEventSpecificDataModified(false); }
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), 
                        Stream.of(DishProperty.values()));
	}

	/**
	 * Each constant carries the field type used to pick its unit: length for the size constants,
	 * surface for AREAUV.
	 */
	public enum DishProperty implements IProperty {
		DIAMETER(TypeField.LENGTH),
		RADIUS(TypeField.LENGTH),
		HEIGHT(TypeField.LENGTH),
		AREAUV(TypeField.SURFACE);

		private TypeField m_typeField;
		private DishProperty(TypeField typeField) { m_typeField = typeField; }
		@Override
		public TypeField getTypeField() { return m_typeField; }
	}

	@Override
	public Object getValue(IProperty prop) {
		// Properties that are not dish properties are delegated to the parent class.
		DishProperty propSphere = prop.as(DishProperty.class);
		if (propSphere == null) { return super.getValue(prop); }

		final boolean bInLocalSystem = false;
		switch (propSphere) {
		case DIAMETER: case RADIUS:
			// RADIUS has no stored field of its own; it is the world diameter measure scaled by
			// 0.5.
			return getDiameterMeasure(bInLocalSystem).scale(propSphere == DishProperty.RADIUS ? 0.5 : 1);
		case HEIGHT:
			return getHeightMeasure(bInLocalSystem);
		case AREAUV:
			return getAreaUVMeasure(bInLocalSystem);
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
			return null;
		}
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		DishProperty propDish = prop.as(DishProperty.class);
		if (propDish == null) { return super.isPropertyEditable(prop, context); }

		switch (propDish) {
		// All dish properties share the item's overall editable state.
		case DIAMETER: case RADIUS: case HEIGHT: case AREAUV:
			return getEditable();
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".isPropertyEditable(" + prop + ")");
			return IProperty.EditableState.READ_ONLY;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		DishProperty propSphere = prop.as(DishProperty.class);
		if (propSphere == null) { return super.setValueDirect(prop, newValue, bFireEvents); }

		final boolean bInLocalSystem = false;

		// Captured before any change so that compileAndInformWorld can report the previous value.
		Object oldValue = getValue(prop);

		switch (propSphere) {
		case DIAMETER: case RADIUS: {
			RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(newValue, UnitOfLength.METRE);
			if (m == null) { return false; }

			RvMeasurement<IRvUnit> oldArea = getAreaUVMeasure(bInLocalSystem);

			// A radius is doubled into a diameter: a radius of 1.5 m sets a diameter of 3 m. The
			// dependent area change is dispatched with the old area.
			float ratio = (propSphere == DishProperty.RADIUS) ? 2 : 1;
			setDiameterCap(ratio * m.convertTo(UnitOfLength.METRE).floatValue(), bInLocalSystem);
			dispatchPropertyChange(DishProperty.AREAUV, oldArea);
		}; break;
		case HEIGHT: {
			RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(newValue, UnitOfLength.METRE);
			if (m == null) { return false; }
			// The value is taken as given, with no convertTo(METRE) step, unlike the diameter
			// branch.
			setHeight(m.floatValue(), bInLocalSystem);

		}; break;
		case AREAUV: {

			RvMeasurement<IRvUnit> m = RvMeasurement.toMeasurement(newValue, UnitOfSurface.METRE2);
			if (m == null) { return false; }

			// The area is turned back into a radius: an area of π m² gives r = 1 and a diameter of
			// 2, and a DIAMETER change is dispatched.
			double r = Math.sqrt(m.floatValue() / Math.PI);
			RvMeasurement<IRvUnit> oldDiam = getDiameterMeasure(bInLocalSystem);
			setDiameterCap((float)r * 2, bInLocalSystem);
			dispatchPropertyChange(DishProperty.DIAMETER, oldDiam);
		}; break;
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}

		// Only reached after a successful set; the two event flags both follow bFireEvents.
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);

		return true;
	}

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Adds radius, height and area columns to the parent's headers; the diameter has no
		// column.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

		vHeaders.put(DishProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));
		vHeaders.put(DishProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
		vHeaders.put(DishProperty.AREAUV, RvTranslation.getString("PM_RvDEItem.ttc.labelsurfaceuv"));

		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		// Columns match the headers added in getHeadersCSV.
		addPropertyToLineCSV(DishProperty.RADIUS, vValues);
		addPropertyToLineCSV(DishProperty.HEIGHT, vValues);
		addPropertyToLineCSV(DishProperty.AREAUV, vValues);

		return vValues;
	}

	@Override
	public int getPrimitiveTypeRVM() { return 5; }

	@Override
	public List<String> stringForExportRVM_Specific() {

		// Radius and height are converted from world metres to millimetres: a radius of 0.5 m is
		// written as 500.0000000.
		final double radiusMilli = 0.5 * getDiameter(false) * 1000, heightMilli = getHeight(false) * 1000;

		List<String> linesSpecific = new ArrayList<>();

		// Locale.US keeps a dot as the decimal separator whatever the default locale is.
		linesSpecific.add("\t " + String.format(Locale.US, "%.7f", radiusMilli) + "    " + String.format(Locale.US, "%.7f", heightMilli));

		return linesSpecific;
	}

	@Override
	protected Mat4f getMatInnerToPDMS() { return RvTransformations.getMatMotor2RealF(); }

	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path) {
		List<String> linesSpecific = new ArrayList<>();
		linesSpecific.add("NEW DISH" + (path != null ? " " + path : ""));
		// The description line is added only when comments are present.
		if (!RvUtil.isNullOrEmpty(comments())) { linesSpecific.add("  DESC |" + RvUtilFormat.toStringPDMS(comments()) + "|"); }
		linesSpecific.add("  POS " + toStringPDMS(getCenter(), mtxDelta, null));
		linesSpecific.add("  ORI " + toStringOrientationPDMS(mtxDelta));

		// Both dimensions are world values passed through mtxDelta for formatting.
		linesSpecific.add("  DIAM " + RvUtilFormat.toStringDimensionPDMS(getDiameter(false), mtxDelta));
		linesSpecific.add("  HEIG " + RvUtilFormat.toStringDimensionPDMS(getHeight(false), mtxDelta));

		return linesSpecific;
	}
      
	/**
	 * @return -normalized- local-to-real transform for a box aligned with item's local system and
	 *    containing it
	 **/
	@Override
	public Transform3D getBoxLocalToDataSystem() {

		Mat4f myMtx = getTransformationMatrix();
		if (myMtx == null) { return null; }
                
		RvCartesianSystem cartesian = new RvCartesianSystem(myMtx);
		// Origin is moved up to half the world height along the local z axis, so the box is
		// centred on the dish's vertical middle.
		cartesian.setOrigin(cartesian.localToGlobal(0, 0, 0.5*getHeight(false)));
		
		RvBoundingBox BB = getCartesianBoundingBox(cartesian);
		if ((BB == null) || !BB.isValid()) { return null; }

		Point3d minInCartesian = BB.min(), maxInCartesian = BB.max();
		// Each extent is clamped to geometryEpsilon, so a flat extent does not produce a zero
		// scale in the transform.
		double scaleX = Math.max(maxInCartesian.x - minInCartesian.x, RvAlgoSettings.geometryEpsilon),
			scaleY = Math.max(maxInCartesian.y - minInCartesian.y, RvAlgoSettings.geometryEpsilon),
			scaleZ = Math.max(maxInCartesian.z - minInCartesian.z, RvAlgoSettings.geometryEpsilon);
	
		Transform3D t = new Transform3D();
		t.set(cartesian.getTransformationMatrix());
		t.setScale(new Vector3d(scaleX, scaleY, scaleZ));

		return t;
	}


	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			DataOutputStream dataOut = params.getDataOut();

			// Field order is matrix, diameter, height, sections flag; readBinarySpecificData reads
			// in this same order.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());

			dataOut.writeFloat(m_radiusCap * 2);
                        dataOut.writeFloat(m_height);
			dataOut.writeBoolean(m_bWithSections);
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); throw new RuntimeException(e); }
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			final Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);

			// A diameter is read and halved back into the radius by setDiameterCap_DUM.
			setDiameterCap_DUM(dis.readFloat());
			setHeigth_DUM(dis.readFloat());			
			m_bWithSections = dis.readBoolean();

			// The matrix is applied only after all fields are read, then the derived fields are
			// recomputed, as in the text reader.
			setTransformationMatrix_DUM(mtx);
			calculateInnerFields();

			setFullyCreated(true);

			return true;
		}
		catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public float getManipulatorSize() { return m_manipulatorSize; }

	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture,
		int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		
		RvAlgoDishParameters params = new RvAlgoDishParameters(m_radiusCap, m_height, nbSubdivSectionDefault, true);
		RvPrimIndexedMesh prim = params.getMesh();
		// The mesh is generated in local coordinates and carries the item's matrix, widened to
		// double precision.
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrix()));
		return prim;
	}

	@Override
	public boolean canProvideMesh() { return true; }
	
	/**
	 * Two local fields, matching the two floats written by serializeInnerOCL.
	 */
	@Override
	public int getItemSizeInnerOCL() { return NB_LOCAL_FIELDS; }

	@Override
	public boolean serializeInnerOCL(ByteBuffer buff) {
		// Writes the radius, not the diameter, followed by the height, both in local units.
		buff.
				putFloat(m_radiusCap).
                                putFloat(m_height);
		return true;
	}

	@Override
	public boolean needOptimisationOCL() { return false; }
}
