/*
 * Models a vector as a positioned item whose transformation matrix holds both origin and
 * orientation, with the local Z axis as direction and a separate float magnitude as length. State
 * is restored either from tagged text lines of the form "TAG:: value" or from a binary stream in
 * "light" or extended layout; both paths end in setPositionAndOrientation, which takes the center
 * from the matrix translation. The text path then calls calculateInnerFields to rebuild bounding
 * boxes and manipulator size from that state. Displacement is never stored: it is derived as
 * direction times magnitude, and the VectorProperty values are routed through getValue and
 * setValueDirect to these accessors.
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vector3;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper;

/**
 * A vector item: a point with a direction and a magnitude, drawn as an arrow
 *
 */
public class RvVectorItem extends RvPointBaseItem {
	/** class Id, used for serializing */
	public static final int classId = 3205;

	/** nb of radial subdivisions on the rod part of the arrow */
	private static final int nbSubdivRod = 6;
	/** nb of radial subdivisions on the head part of the arrow */
	private static final int nbSubdivHead = nbSubdivRod * 2;


	protected static final int nbClicksNeededForCreation = 1;
	/**
	 * Counts creation clicks; only incrementNbClicks changes it here.
	 */
	protected int m_nbClicks = 0;

	/** vector magnitude (length) */
	protected float m_fMagnitude = 1f;



	/**
	 * Copied from the magnitude only in calculateInnerFields, so a later setMagnitude leaves it
	 * unchanged until that method runs again.
	 */
	protected float m_manipulatorSize;


	/**
	 * Leaves the item without app state or project, so project-dependent calls such as CSV export
	 * need them set by other means.
	 */
	@Deprecated
	public RvVectorItem()
	{
		super();
	}

	public RvVectorItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
	}




	
	@Override
	public Object createGeometryInstance(){
		// The arrow length comes from the current magnitude, with 6 radial subdivisions on the rod
		// and 12 on the head.
		return RvGeometryManager.createArrowGeometry(getMagnitude(), nbSubdivRod, nbSubdivHead);
	}

	
	
	/** prepare internal parameters for usage */
	@Override
	public void calculateInnerFields()
	{
		// Invalid items return before anything is rebuilt, so previous bounding boxes stay in
		// place.
		if (!m_isValid) return;
		// Re-applies the current matrix so values derived from it are recomputed.
		setTransformationMatrix_DUM(getTransformationMatrix());		// calculates consequences depending on the matrix


		// Both boxes hold a single point: the local origin and the world center; the arrow length
		// is not included.
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		m_innerBB.add(0,0,0);
		m_BB.add(getCenter());

		// Magnitude 2.5 gives a manipulator of size 2.5.
		m_manipulatorSize = m_fMagnitude;


		updateModelOctreeLink();
	}


	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> vLines, RvSiteStructure siteStructure) {
		// Starts from identity so any AXIS or TRANSLATION tag missing from the lines keeps its
		// identity part.
		Mat4f mtx = RvMatrixTransformation.getIdentity4f(); //an universal identity matrix
		boolean bInProjectNativeSystem = false;

		for(String lineToParse:vLines)
		{
			// A line without "::" becomes a tag with empty data; a line with two "::" also leaves
			// data empty, since only length 2 is used. For "MAGNITUDE:: 2.5" the tag is
			// "MAGNITUDE" and " 2.5" trims to 2.5; empty or non-numeric magnitude data makes
			// parseFloat throw NumberFormatException out of this method.
			final String[]	tmpSplit = lineToParse.split("::");
			final String	tag = tmpSplit[0] ;
			String dataStr = "";
			if (tmpSplit.length == 2) dataStr = tmpSplit[1];

			switch (tag) // title
			{
				// Both locator tags write the same field, so the last one in the list wins.
				case "VERTEX LOCATOR NAME": m_srcLocatorName = dataStr.trim(); break;
				case "VERTEX ATTACHED LOCATOR": m_srcLocatorName = dataStr.trim(); break;
				case "MAGNITUDE": m_fMagnitude = Float.parseFloat(dataStr.trim()); break;
				case "COORD NATIVE": bInProjectNativeSystem = "1".equals(dataStr.trim()); break;		// useless
				case "AXIS X":
				case "AXIS Y":
				case "AXIS Z":
				// The whole split array goes to feedMatrix, which fills the part of mtx named by
				// the tag.
				case "TRANSLATION":  RvMatrixTransformation.feedMatrix(tmpSplit, mtx);  break;

				default: break;
			}
		}

		// Runs after the loop so the matrix is complete before center and orientation are taken
		// from it.
		setPositionAndOrientation(mtx);
		calculateInnerFields();
		setFullyCreated(true);
	}
	
	private void setPositionAndOrientation(Mat4f mtx)
	{
		// Transforming the origin yields the translation part: translation (1, 2, 3) gives center
		// (1, 2, 3).
		final Point3f position = new Point3f();
		mtx.transform(position);
		setCenter_raw(position, false);
		setTransformationMatrix(mtx);
	}

	@Override
	public List<String> getMyInnerDescription(){
		final List<String> vLines = new ArrayList<>();
		// Invalid items yield null rather than an empty list.
		if (!m_isValid)	return null;

		vLines.add("COORD NATIVE:: 1");		// coordinates are always in the project's native system
		// Written with the "VERTEX ATTACHED LOCATOR" tag, which the text parser accepts alongside
		// the older name tag.
		vLines.add("VERTEX ATTACHED LOCATOR:: "+m_srcLocatorName);


		vLines.add(RvMatrixTransformation.getMatrixDescription(getTransformationMatrix()));
		vLines.add("MAGNITUDE:: "+getMagnitude());
		return vLines;
	}	//getMyInnerDescription





	/** @return class id, in enumeranted managed classes, associated with the current class */
	@Override
	public int classId(){	return classId;	}


	/** @return a map that will fill the headers of the CSV of the root managed class of the item
	 * typically the CSV specific fields of RvVectorItem
	 */
	@Override
	public Map<IProperty, String> getHeadersCSV(){
		// The center is labelled as the first point and the arrow tip as the second.
		final Map<IProperty, String> vHeaders = super.getHeadersCSV();

		vHeaders.put(RvDEItem.ItemProperty.CENTER_X,	RvTranslation.getString("Items.ttc.Pt1X"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y,	RvTranslation.getString("Items.ttc.Pt1Y"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z,	RvTranslation.getString("Items.ttc.Pt1Z"));

		vHeaders.put(VectorProperty.DISPLACEMENT_X,	RvTranslation.getString("Items.ttc.Pt2X"));
		vHeaders.put(VectorProperty.DISPLACEMENT_Y,	RvTranslation.getString("Items.ttc.Pt2Y"));
		vHeaders.put(VectorProperty.DISPLACEMENT_Z,	RvTranslation.getString("Items.ttc.Pt2Z"));

		return vHeaders;
	}	//getHeadersCSV





	/** @return CSV values of the item */
	@Override
	public Map<IProperty, String> getValuesAsMapStrings(){
		final Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		// Invalid items export only the superclass values, without center or tip.
		if (!m_isValid) return vValues;


		addCenterToLineCSV(vValues);
		final Point3f pMotor = getCenter();
		final Vector3f dir = getDirection();
		// Tip is center plus direction times magnitude: center (0,0,0), direction (0,0,1),
		// magnitude 2 give (0,0,2), then converted to the project's native coordinates.
		final Point3f towards = RvUtilGeom.additionne(pMotor, dir, m_fMagnitude);
		final Point3d towardsReal = getRelatedProject().getCopyDataToNatif(towards, true);
		RvUtilFormat.addStringMapExport(VectorProperty.DISPLACEMENT_X, towardsReal.x, vValues);
		RvUtilFormat.addStringMapExport(VectorProperty.DISPLACEMENT_Y, towardsReal.y, vValues);
		RvUtilFormat.addStringMapExport(VectorProperty.DISPLACEMENT_Z, towardsReal.z, vValues);

		return vValues;
	}	//getValuesAsMapStrings



	/** write inner data at the end of the callers' binary stream, using the version and format of the parameters
	 * @param params write parameters (stream, version, format)
	 */
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		final String formatVersion = params.getVersionIdSanitized();
		final DataOutputStream dataOut = params.getDataOut();

		// The light layout is the matrix followed by one float; the extended layout puts a UTF
		// locator name, empty when null, before them. readBinarySpecificData must read fields in
		// this exact order.
		if (params.getFormat().equals("light"))
		{
			try {
				RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
				dataOut.writeFloat(m_fMagnitude);
			} catch (Exception e) {
				// A write failure is only logged, so the stream may hold a partial record.
				Rvlog.logger.error(Rvlog.toString(e));
			}
		} else  // extended
		{

			RvLocator locator = null;
			try {
				dataOut.writeUTF( m_srcLocatorName != null ? m_srcLocatorName : "");


				switch (formatVersion) {
					case "v1.0":
					case "v1.1":
					case "v1.2":
						final RvSiteStructure siteStructure = getRelatedSiteStructure();
						locator = siteStructure != null ? siteStructure.getLocator(m_srcLocatorName) : null;
						break;
					case "v1.3":
					default:
						locator = null;
						break;
				}

				RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
				dataOut.writeFloat(m_fMagnitude);
			} catch (Exception e) {
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}

	

	/** read inner data at the beginning of the callers' binary stream using version and format provided
	 * @param dis The stream used to retrieve data
	 * @param versionId usually the current Rv documentVersion. If null, v1.0 is assumed
	 * @param format in {light, extended}
	 * @return true if the data could be read
	 */
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// A null version defaults to "V1.0", which lowercases to "v1.0" and matches the first
		// case.
		final String formatVersion =  (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		float fMagnitude = 0;

		RvLocator locator = null;
		boolean bOk = false;
		Mat4f mtx = null;

		// A null format is read with the extended layout.
		if (format != null && format.equals("light")){
			try {
				mtx = RvMatrixTransformation.readBinary(dis, false);
				fMagnitude = dis.readFloat();
				bOk = true;
			} catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		} else{
			try {
				final String locname = dis.readUTF();
				// The locator name is always consumed to keep the stream aligned, but only v1.0 to
				// v1.2 store it.
				switch (formatVersion) {
					case "v1.0":
					case "v1.1":
					case "v1.2":
						m_srcLocatorName = locname;
						break;
					case "v1.3":
					default:
						locator = null;
						break;
				}

				mtx = RvMatrixTransformation.readBinary(dis, false);
				fMagnitude = dis.readFloat();
				bOk = true;
			} catch (Exception e) {Rvlog.logger.debug(Rvlog.toString(e));}
		}

		// State changes only after a complete read, though for older versions the locator name may
		// already be set; calculateInnerFields is not called here.
		if (bOk){
			m_fMagnitude = fMagnitude;
			setPositionAndOrientation(mtx);
			setFullyCreated(true);
		}
		return bOk;
	}

	

	/**
	 * Returns a new vector, so callers such as getDisplacement may scale it without touching the
	 * item.
	 */
	public Vector3f getDirection(){
		RvCartesianSystem cs = getUnitScaledInnerCartesianSystem();
		return new Vector3f(cs.axisZ());
	}
	public void setDirection(Vector3 newValue){
		RvCartesianSystem cs = getUnitScaledInnerCartesianSystem();
		// The new direction becomes the vertical axis of the cartesian system, whose matrix then
		// replaces the item's.
		cs.setVerticalAxis(newValue, true);
		setTransformationMatrix(cs.getTransformationMatrix());
	}
	public float getMagnitude(){	return m_fMagnitude;	}
	public void setMagnitude(double fMagnitude, boolean bFireEvents){
		// Old values are captured before the change so listeners receive the previous displacement
		// and direction.
		final Vector3f oldDisp = getDisplacement();
		final Vector3f oldDir = getDirection();
		m_fMagnitude = (float)fMagnitude;
		dispatchPropertyChange(VectorProperty.DIRECTION_UNIT, oldDir);
		dispatchPropertyChange(VectorProperty.DISPLACEMENT, oldDisp);
	}
	public Vector3f getDisplacement(){
		final Vector3f dir = getDirection();
		dir.scale(m_fMagnitude);
		return dir;
	}
	
	public void setDisplacement(Vector3f vDisp){
		// Magnitude comes from the length before normalize, which changes the caller's vector in
		// place; displacement (0,3,4) gives magnitude 5 and direction (0,0.6,0.8).
		setMagnitude(vDisp.length(), false);
		vDisp.normalize();
		setDirection(vDisp);
	}
	
	
	
	/**********************************
	 *	enum managed properties
	 **********************************/
	
	@Override
	public Stream<IProperty> getAllPropertiesStream() { return Stream.concat(super.getAllPropertiesStream(), Stream.of(VectorProperty.values())); }

	@Override
	public Object getValue(IProperty prop)
	{
		// Properties that are not VectorProperty values go to the superclass; the DISPLACEMENT_X
		// to Z values reach the default branch, log an error and return null.
		final VectorProperty propSphere = prop.as(VectorProperty.class);
		if (propSphere == null) return super.getValue(prop);

		switch (propSphere)
		{
		case MAGNITUDE:
			return getMagnitude();

		case DIRECTION_UNIT:
			return getDirection();
		case DISPLACEMENT:
			return getDisplacement();

		default:
			Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
			break;
		}
		return null;
	}
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
	{
		final VectorProperty propEllipse = prop.as(VectorProperty.class);
		if (propEllipse == null)return super.setValueDirect(prop, newValue, bFireEvents);

		// Captured before the switch so compileAndInformWorld gets the value prior to the change.
		final Object oldValue = getValue(prop);
		switch (propEllipse)
		{
		case MAGNITUDE:
			if (newValue instanceof Number) setMagnitude(((Number)newValue).doubleValue(), bFireEvents);
			else return false;
			break;

		case DIRECTION_UNIT:
			// Direction accepts any Vector3 while displacement below accepts only Vector3f; other
			// types return false without informing the world.
			if (newValue instanceof Vector3) setDirection((Vector3) newValue);
			else return false;
			break;
		case DISPLACEMENT:
			if (newValue instanceof Vector3f) setDisplacement((Vector3f) newValue);
			else return false;
			break;

		default:
			Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
			return false;
		}

		//secondary processing
		compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
		return true;
	}





	/*******************************************
	 * implementation for point/vector
	 *****************************************/
	

	@Override
	public void resumeGhostMode(){}

	@Override
	public void incrementNbClicks() { m_nbClicks ++; }

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas){
		// Creation always needs a clicked 3D point unless a manipulator is active.
		if (editContextManager != null && editContextManager.isSomeManipulatorActive()) 	return false;

		//anything among form based, free hand or Transformation, is only involving creation on a 3D point
		return true;
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud,	RvLocator locator){
		// Moves the item only when a vertex is selected and the item is valid.
		final int selInd = selectedVertexIndex();
		if (selInd == -1) return false;
		if (!m_isValid) return false;

		// The clicked point is in common coordinates and is converted to data coordinates before
		// becoming the new center, with events off.
		final Point3d pt = IRvProject.common2Data(clickedPoint, getRelatedProject());
		setValueDirect(RvDEItem.ItemProperty.CENTER, pt, false);

		return true;
	}






	@Override
	public void setInsertVertexMode(boolean val){
		//no inserting
	}

	
	/** a very short description */
	@Override
	public String type(){	return "Vector";}
	

	/**
	 * No high-resolution or shape point and triangle counts are reported for this item.
	 */
	@Override
	public int nbPoints3DHR() { return 0;	}
	@Override
	public int nbTriangles3DHR() {   return 0;	}
	@Override
	public int nbPoints3DInShape() {   return 0;	}
	@Override
	public int nbTriangles3DInShape() {	return 0;}


	@Override public float getManipulatorSize() {		return m_manipulatorSize;	}

	/** @return the main axis of the object, by default in the relevant system */
	@Override
	public Vector3f getMainAxis(boolean bCommon) {
		final Vector3f axis = getDirection();
		final RvProject project = getRelatedProject();
		if (bCommon && project != null)
		{
			// When requested and available, the direction copy is transformed into the common
			// system; otherwise it stays in the data system.
			final Mat4d mat = project.getMatDataToCommon(false);
			if (mat != null)
				mat.transform(axis);
		}
		return axis;
	}

	/**
	 * Each value carries the TypeField that classifies it; the X, Y and Z displacement values
	 * serve CSV export only.
	 */
	public enum VectorProperty implements IProperty {
		MAGNITUDE(TypeField.SCALE)
		, DIRECTION_UNIT(TypeField.DIRECTION3)
		, DISPLACEMENT(TypeField.DISPLACEMENT3)
		,DISPLACEMENT_X(TypeField.LENGTH)
		,DISPLACEMENT_Y(TypeField.LENGTH)
		,DISPLACEMENT_Z(TypeField.LENGTH);

		private TypeField m_typeField;
		VectorProperty(TypeField typeField){
			m_typeField = typeField;
		}
		@Override
		public TypeField getTypeField(){ return m_typeField; }
	}
}
