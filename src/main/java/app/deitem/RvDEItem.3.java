package app.deitem;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvTransformations;

import decision.IRvFilterable;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import object.misc.RvSnapshotItem;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.components.IRvPopupProvider;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.IRvUnit;
import util.units.RvUtilUnits;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {	
	/**
	 *  Whether the structure pivots of the items are displayed in the panels.
	 */
	public static boolean displayPivots = true;
	/**
	 * Stays 0 until makeShapeObsolete() is first called.
	 */
	protected long shapeVersionId = 0;
	protected long overlayShapeVersionId = 0;	// overlay shape version if an overlay is drawn with the item
	private boolean m_isDirty_itemGroup = false;
    

	/**	
	 * Geometry is dirty when geometry changes
	 */
	protected boolean isGeometryDirty = false;
	
	////////////////////////////////////
	// Octree:
	////////////////////////////////////
	protected Set<RvOctreeNode> m_octreeNodes = null;
	/**Current threshold distance above which we do not paint the item anymore (ITEM DISPLAY DISTANCE THRESHOLD)*/
	protected float m_displayDistanceThreshold = Float.MAX_VALUE;
	
	////////////////////////////////////
	// Item group
	////////////////////////////////////
	private long m_itemGroupId = 0;
	private RvDEItemGroup m_itemGroup = null;

	////////////////////////////////////
	/**
	 * Transformation matrix of the item.
	 */
	@NotNull private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();

	private float m_transformationScale = 1.0f;
	/**
	 * 	Capability bits of this item (1, 2 and 4 are all set by default).
	 */  
	private byte capabilityManager = 7;
	
	//////////////////////////////
	///  Overlay color manager
	//////////////////////////////
	protected void setOverriddenTransparency(float val, boolean bFireEvent)
	{
		Color c = getBasisColor();
		// With no basis color there is nothing to derive an override from, so nothing is changed.
		if (c == null) return;
			
		// -1 is mapped to 0 before it is converted to an opacity.
		if(val == -1)	val = 0;
		
		// The basis color's RGB is kept and only its alpha is replaced.
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(), RvColorHelper.transparencyToOpacity(val));
		setOverrideColor(c, bFireEvent, false);
	}

	/**
	 * Float.MAX_VALUE unless setProject read a configured value.
	 */
	public float displayDistanceThreshold()
	{
		return m_displayDistanceThreshold;
	}

	/**	
	 * 	\brief	Stores in the metadata whether the item is compound
	 *  \param	val	true if the item is compound
	 */
	public void setIsCompound_DUM(boolean val) {
		addMetadata("IS_COMPOUND", val ? "1" : "0", false);
	}

	/**	
	 * 	\brief	Returns true if the item is compound
	 *  \return true if the IS_COMPOUND metadata is "1"
	 */
	public boolean getIsCompound() {
		String str = getStringMetadata("IS_COMPOUND");
		// A missing or empty value counts as not compound, and so does any value other than "1".
		if(str == null || "".equals(str))
		{
			return false;
		}
		return "1".equals(str);
	}
	
	public float getTransformationScale()
	{
		return m_transformationScale;
	}


	/**
	 * @return	false if insertion/deletion is not allowed on the vertexes of this item.
	 */
	public boolean allowsVertexInsertionOrDeletion() {
		return true;
	}

	public void initializeCustomFields() {
	
	}
	//////////////////////////////////////////////////////
	//  Lifecycle management
	//////////////////////////////////////////////////////
	protected RvDEItem() {
		setDateCreation(new Date());
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4dByRef());
		initializeStructurePivots();	
	}
	
	protected RvDEItem(@Deprecated @Nullable RvAppState appState, @Deprecated @Nullable final RvProject project) {
		// this() runs first, so the creation date, the identity matrix and the pivots exist before
		// the project is set.
		this();
		setProject(appState, project);
	}
	

	public void setProject(@Deprecated @Nullable RvAppState appState, RvProject project) {
		// The appState argument is not read. The app state comes from appState(), which is called
		// after the project is stored.
		m_project = project;
		RvAppState theAppState = appState();
		if(theAppState != null)
		{
			if(theAppState.configurationManager() != null)
			{
				// The configured value falls back to the current threshold, which is
				// Float.MAX_VALUE by default, so an item is never hidden by distance unless the
				// configuration says otherwise.
				m_displayDistanceThreshold = theAppState.configurationManager().getFloat("ITEM DISPLAY DISTANCE THRESHOLD", m_displayDistanceThreshold);
			}
			// Edit rights are looked up per class id and per view type.
			setAllowsEditingInTopView(theAppState.getEditRight(classId(), RvAppState.FrameType.TOP_VIEW));
			setAllowsEditingInPovView(theAppState.getEditRight(classId(), RvAppState.FrameType.POV));
			setAllowsEditingIn3DView(theAppState.getEditRight(classId(), RvAppState.FrameType.VIEW3D));
		}
	}

	
	//////////////////////////////////////////////////////
	//  Parameters are deprecated.
	//////////////////////////////////////////////////////
	@Deprecated
	public boolean setParameters_DUM(String params) {
		// Nothing is parsed. The result is true only for null or empty params.
		return RvUtil.isNullOrEmpty(params); // don't do anything, but return true if there are no params
	}
	
	
	/**
	 * Returns true if this item can be exported
	 */
	public boolean isExportable()
	{
		return Feature.Export.isAvailable();
	}

	
	/**
	 * Retrieve the value of a specific property.
	 * @return null if the property is not handled.
	 */
	@Override
	public Object getValue(IProperty prop) {
		
		// Properties that are not item properties are delegated to the base class.
		final ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.getValue(prop);
		}
		
		switch (propItem) {
		case DEVIATIONANALYSIS_STATUS:					return null;
		case DISPLAY_PIVOTS:							return displayPivots;
		case ITEM_GROUP:								{
			RvDEItemGroup group = getGroup();
			// NULL_GROUP stands in for "no group", so this case never returns null.
			return group == null ? RvDEItemGroup.NULL_GROUP : group;
		}
		case CENTER:									 return getCenter();
		// The coordinates come from getCenterRealActive(), not from getCenter().
		case CENTERXD:									 return getCenterRealActive().xd();
		case CENTERYD:									 return getCenterRealActive().yd();
		case CENTERZD:									 return getCenterRealActive().zd();
		case EULER_ANGLES:								 return getEulerAngles();
		case AXISX:										 return getAxisX();
		case AXISY:										 return getAxisY();
		case AXISZ:										 return getAxisZ();
		case ROTATION:									 return RvMatrixTransformation.copyRotation(new Matrices.Mat3f(), getTransformationMatrixByRef());
		case TRANSFORMATION_MATRIX:			  			 return getTransformationMatrix();
			
		// Only the top three rows of the matrix are exposed as separate properties.
		case TRANSFORMATION_MATRIX_00:					return m_transformationMatrix.m00;
		case TRANSFORMATION_MATRIX_01:					return m_transformationMatrix.m01;
		case TRANSFORMATION_MATRIX_02:					return m_transformationMatrix.m02;
		case TRANSFORMATION_MATRIX_03:					return m_transformationMatrix.m03;
		case TRANSFORMATION_MATRIX_10:					return m_transformationMatrix.m10;
		case TRANSFORMATION_MATRIX_11:					return m_transformationMatrix.m11;
		case TRANSFORMATION_MATRIX_12:					return m_transformationMatrix.m12;
		case TRANSFORMATION_MATRIX_13:					return m_transformationMatrix.m13;
		case TRANSFORMATION_MATRIX_20:					return m_transformationMatrix.m20;
		case TRANSFORMATION_MATRIX_21:					return m_transformationMatrix.m21;
		case TRANSFORMATION_MATRIX_22:					return m_transformationMatrix.m22;
		case TRANSFORMATION_MATRIX_23:					return m_transformationMatrix.m23;
			
		case DEVIATIONANALYSIS_UNDER_TOLERANCE:			return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioUnderTolerance());
		case DEVIATIONANALYSIS_EXCEED_TOLERANCE:		return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioDeviants());
		case DEVIATIONANALYSIS_EXCEED_LIMIT:			return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioOuterLimit());
			
		case AUTOFIT_RMS:								return getAutoFitRMS(propItem);
		case AUTOFIT_RATIO:								return getAutoFitRatio(propItem);
			
		// 0.f is returned when there are no fit parameters, and the count is cast to float so both
		// branches give a Float.
		case NB_POINTS_USED_FOR_AUTO_FIT:				return getMeanSquareFitParameters() == null ? 0.f : (float) getMeanSquareFitParameters().getNbPoints();
		case NB_OUTLIER_USED_FOR_AUTO_FIT:				return getMeanSquareFitParameters() == null ? 0.f : (float) getMeanSquareFitParameters().getNbOutliers();
		// An empty string stands for "no stored locator".
		case BEST_VISIBLE_LOCATOR:						{ RvLocator bestVisibleLocator = getStoredBestVisibleLocator(); return bestVisibleLocator != null ? bestVisibleLocator.name() : "";}
		case GROUP_STRUCTURE_PATH:						{ RvDEItemGroup group = getGroup(); RvGroupStructureNode gsnode = group != null ? group.getGroupStructureNode() : null; return gsnode != null ? gsnode.pathRelativeToOperationalRoot() : ""; }

		// After logging, execution reaches the final return null.
		default:		Rvlog.logger.error("Unhandled {}.getValue({})", getClass().getSimpleName(), prop);
		}


		return null;
	}
	
	private Object getAutoFitRMS(ItemProperty propItem) {
		final double fQuantity = getMeanSquareFitParameters() == null ?	0 : getMeanSquareFitParameters().getRMS();
		return RvUtilUnits.motorToUser(propItem, fQuantity);
	}

	private Object getAutoFitRatio(ItemProperty propItem) {
		final double fRatio = getMeanSquareFitParameters() == null? 0: getMeanSquareFitParameters().getOutlierRatio();
		return RvUtilUnits.motorToUser(propItem, fRatio);
	}

	@Override
	public String getValueAsString(IProperty prop)	{
		
		final ItemProperty propItem = prop.as(ItemProperty.class);
		if(propItem == null)
			return super.getValueAsString(prop);
		
		switch (propItem) {
		
		case DEVIATIONANALYSIS_STATUS:					return null;
		case DISPLAY_PIVOTS:							return Objects.toString(displayPivots);
		case ITEM_GROUP:								{
			RvDEItemGroup group = getGroup();
			if(group == null) group = RvDEItemGroup.NULL_GROUP;
			return group.name();
		}
		case CENTER:									return RvUtilFrom.toString(this.getCenter());
		// Locale.FRANCE fixes the decimal separator to a comma whatever the user's locale is.
		case CENTERXD:									return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().xd(), 5, 1, Locale.FRANCE);
		case CENTERYD:									return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().yd(), 5, 1, Locale.FRANCE);
		case CENTERZD:									return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().zd(), 5, 1, Locale.FRANCE);
		case EULER_ANGLES:								return RvUtilFrom.toString(this.getEulerAngles());
		case AXISX:
		case AXISY:
		case AXISZ:										return printTupleReal(propItem); 
		case ROTATION:									return RvTransformations.getRotationAsString(getTransformationMatrix(), false);
		case TRANSFORMATION_MATRIX:			  			return "4x4 Matrix";
			
		case TRANSFORMATION_MATRIX_00:
		case TRANSFORMATION_MATRIX_01:
		case TRANSFORMATION_MATRIX_02:
		case TRANSFORMATION_MATRIX_03:
		case TRANSFORMATION_MATRIX_10:
		case TRANSFORMATION_MATRIX_11:
		case TRANSFORMATION_MATRIX_12:
		case TRANSFORMATION_MATRIX_13:
		case TRANSFORMATION_MATRIX_20:
		case TRANSFORMATION_MATRIX_21:
		case TRANSFORMATION_MATRIX_22:
		case TRANSFORMATION_MATRIX_23:
			
		case DEVIATIONANALYSIS_UNDER_TOLERANCE:	
		case DEVIATIONANALYSIS_EXCEED_TOLERANCE:
		case DEVIATIONANALYSIS_EXCEED_LIMIT:
			
		case AUTOFIT_RMS:		
		case AUTOFIT_RATIO:	
			
		case NB_POINTS_USED_FOR_AUTO_FIT:
		case NB_OUTLIER_USED_FOR_AUTO_FIT:		
		case BEST_VISIBLE_LOCATOR:
		case GROUP_STRUCTURE_PATH:
				// All the cases stacked above share this line and take their text from getValue().
				return getValue(propItem).toString();
		
		default:		Rvlog.logger.error(new StringBuilder("Unhandled ").append(getClass().getSimpleName()).append(".getValueAsString(").append(prop).append(")").toString());
		}


		return null;
	}

	@Override
	public String getDateModifiedAsString() {
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");
		return dateCreation() == null ? "" : df.format(dateCreation());
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld)
	{
		final ItemProperty propItem = prop.as(ItemProperty.class);
		if(propItem == null)
		{
			super.setValueDirect(prop, newValue, bInformWorld);
			return true;
		}

		// The old value is read before the switch, because the cases below overwrite the state it
		// comes from.
		Object oldValue = getValue(prop);

		switch (propItem) {
		case DEVIATIONANALYSIS_STATUS:
			return false;
		case DISPLAY_PIVOTS:
			if(newValue instanceof Boolean)
			{
				// displayPivots is static, so the change applies to every item. That is why all
				// panels are redrawn rather than one.
				displayPivots = (boolean)newValue;
				RvAppState.maybeCurrent().ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
			}
			break;
		case ITEM_GROUP:		{
			// A group id is accepted either as a Long or from an RvDEItemGroup. Any other type is
			// rejected before the group is changed.
			long id =-1;
			if(newValue instanceof Long)
			{
				id = (Long) newValue;
			} else if(newValue instanceof RvDEItemGroup) {
				RvDEItemGroup group = (RvDEItemGroup) newValue;
				id = group.id();
			} else return false;
			setItemGroupId_insideCurrentProject(id, bInformWorld);
		}	break;
		
		case CENTER:
			// setCenter fires MATRIX_MODIFIED itself when bInformWorld is set.
			if(!setCenter(newValue, propItem, bInformWorld, oldValue)) return false;
			break;
		
		case EULER_ANGLES:
			if(!setEulerAngles(newValue, prop, bInformWorld, oldValue)) return false;
			break;
			
		case AXISX: 
		case AXISY: 
		case AXISZ:	
			{
				// The axes are derived from the transformation matrix and cannot be set directly.
				return false;
			}
			
		case ROTATION:
			// Only the rotation block of the current matrix is replaced and the rest is kept. A
			// value that is not a Mat3f falls through unchanged and must then be a 4x4 matrix.
			if (newValue instanceof Matrices.Mat3f) {
				Matrices.Mat4f mat = getTransformationMatrix();
				RvMatrixTransformation.copyRotation(mat, (Matrices.Mat3f) newValue);
				newValue = mat;
			}
			// falls through: the rotation is applied as a whole transformation matrix
		case TRANSFORMATION_MATRIX:
		{
			// get old properties
			Points.Point3f oldCenter = getCenter();
			// The derived values are captured before the matrix changes, so each dispatch below
			// carries the previous value.
			Vectors.Vector3d oldEuler = getEulerAngles();
			Vectors.Vector3f oldAxisX = getAxisX();
			Vectors.Vector3f oldAxisY = getAxisY();
			Vectors.Vector3f oldAxisZ = getAxisZ();
			
			if(newValue instanceof Matrices.Mat4d)	{
				Matrices.Mat4d mtrx = (Matrices.Mat4d) newValue;
				setTransformationMatrix_DUM(mtrx);
			} else if(newValue instanceof Matrices.Mat4f) {
				Matrices.Mat4f mtrx = (Matrices.Mat4f) newValue;
				setTransformationMatrix_DUM(mtrx);
			} else {
				Rvlog.logger.error(new StringBuilder("Unhandled set ").append(prop).append(" of RvDEItem value: ").append(newValue).toString());
				return false;
			}
			
			// Inner fields are recomputed before any dispatch, so listeners read the state of the
			// new matrix.
			calculateInnerFields();
			
			dispatchPropertyChange(ItemProperty.CENTER, oldCenter);
			dispatchPropertyChange(ItemProperty.EULER_ANGLES, oldEuler);
			// The pivot properties have no stored previous value, so null is sent as the old
			// value.
			dispatchPropertyChange(ElementProperty.CENTER_PIVOT, null);
			dispatchPropertyChange(ElementProperty.EULER_ANGLES_PIVOT, null);
			dispatchPropertyChange(ItemProperty.AXISX, oldAxisX);
			dispatchPropertyChange(ItemProperty.AXISY, oldAxisY);
			dispatchPropertyChange(ItemProperty.AXISZ, oldAxisZ);
			dispatchPropertyChange(ItemProperty.ROTATION, null);
			
			
			if (bInformWorld) {
				// The third argument is false while the item is moving live.
				fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, !isMovingLive()));
			}
			
		}	break;
		
		default:		Rvlog.logger.error(new StringBuilder("Unhandled ").append(getClass().getSimpleName()).append(".setValue(").append(prop).append(")").toString());
			return false;
		}

		// Reached by every accepted case. ROTATION and TRANSFORMATION_MATRIX dispatch their own
		// property here, on top of the derived ones above.
		dispatchPropertyChange(prop, oldValue);
		return true;
	}

	@Override
	public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue) {
		// The matrix events are fired only when the base class accepted the new center.
		if(!super.setCenter(newValue, propItem, bInformWorld, oldValue)) return false;
		
		if (bInformWorld) {
			finishMatrixModified();
			fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
		}

		return true;
	}


	/**
	 * Asks the app state to delete this item.
	 * @return false if there is no app state
	 */
	@Override
	public boolean removeFromDE()
	{
		if(appState() == null)
			return false;
		appState().askToDeleteItem(this);
		return true;
	}
	
	@Deprecated
	public String printValue(final IProperty prop)	{
		return printValue(prop, ILineWriter.DEFAULT);
	}

	@Deprecated
	@Override
	public String printValue( final IProperty prop,final ILineWriter writer)
	{
		final ItemProperty propItem = prop.as(ItemProperty.class);
		// "Undefined" is returned for properties that are not item properties.
		String sValue = "Undefined";
		if(propItem == null)
		{
			return sValue;
		}
		switch (propItem) {
		
		case AXISX:
		case AXISY:
		case AXISZ:	
			sValue = printTupleReal(propItem); break;
		default:																
			Rvlog.logger.error("Unhandled {}.printValue({})", getClass().getSimpleName(), prop);
			final Object o = getValue(prop);
			if(o != null)
				sValue = o.toString();
		}
		
		return writer.concatLine(prop.toString(), sValue);

	}

	
	private Vectors.Vector3f getAxisX() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisX(m_transformationMatrix, axis);
		return axis;
	}
	private Vectors.Vector3f getAxisY() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisY(m_transformationMatrix, axis);
		return axis;
	}
	private Vectors.Vector3f getAxisZ() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisZ(m_transformationMatrix, axis);
		return axis;
	}

	/**
	 *	Shows the item in a POV, or shows the snapshot if the item is a snapshot
	 */
	public void localize(RvPropertyComponent parent) {
		// The initiator flag is raised only for the duration of the show call and lowered again
		// below.
		if(parent != null ) parent.setActionInitiator(true);
		if(appState() != null)
		{
			// A snapshot item is shown as a snapshot rather than being located in a POV.
			if(this instanceof RvSnapshotItem)
			{
				appState().showSnapshot((RvSnapshotItem)this,null,null,null);
			} else {				
				appState().showElementInPov(this, null, true, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
			}
		}
		if(parent != null ) parent.setActionInitiator( false);
	}


	/**
	 * Clears the geometry and the item group, and removes the item from its octree nodes if asked.
	 */
	public void clear(boolean bUpdateModelOctree) {
		clearGeometryInstance();

		// Group id 0 with a null reference means no group. The dirty flag marks the group so it is
		// resolved again.
		m_itemGroupId = 0;
		m_itemGroup = null;
		m_isDirty_itemGroup = true;
		
		
		if(!RvUtil.isNullOrEmpty(m_octreeNodes)) {
			// Octree nodes drop this item only when asked, but the node set is discarded in both
			// cases.
			if(bUpdateModelOctree) {
				for(final RvOctreeNode node : m_octreeNodes)
				{
					node.removeModel(this);
				}
			}
		}
		m_octreeNodes = null;
	}

	///////////////////////////////////////////////////////////
	//		Reflection
	///////////////////////////////////////////////////////////
	@Override
	public Object invoke(String name, String... params) {
		switch (name) {
		case "getAttribute":
		// The first parameter is taken as the method name and the rest as its arguments. With no
		// parameters the call falls through to the debug log and returns null.
		case "getAttributeString":	if(params.length > 0) return invoke(params);
			break;
		case "name":										return getName();
		case "userName":									return userName()	;
		case "contextDependentType":						return contextDependentType();
		case "comments":									return comments();
		case "type":										return type();
		case "getTranslatedName":							return getTranslatedName();
		case "id":											return id();
		// "YYYY/MM/DD" is the format used when no parameter is given.
		case "dateCreationString":								return dateCreationString(params.length >0 ? params[0] : "YYYY/MM/DD");
		case "dateLastModifiedString":									return dateLastModifiedString(params.length >0 ? params[0] : "YYYY/MM/DD");
		case "getBestVisibleLocatorName":					return getBestVisibleLocatorName();
		case "getBestVisibleLocatorStatus":					return getBestVisibleLocatorStatus();
		case "deviationAnalysisStatus":						return deviationAnalysisStatus();	
		case "nbPoints3DHR":								return nbPoints3DHR();
		case "getSharedStatus":								return "";
		case "isLockedStr":									return isLockedStr();
		default:
		}
		// Unknown names return null after a debug log.
		Rvlog.logger.debug(String.format("method %s of item is invoked through reflection, it'd be better to add a case in invoke()", name + "["+String.join(", ",params)+"]"));
		return null;
	}


	/**
	 * Version of the shape, renewed by makeShapeObsolete().
	 */
	@Deprecated
	public long getShapeVersionId() {
		return shapeVersionId;
	}

	/**
	 * Renews the shape version and marks the geometry as dirty.
	 */
	@Override
	public void makeShapeObsolete()	{
		// The version is the current time in milliseconds, so two calls within the same
		// millisecond give the same id.
		shapeVersionId = new Date().getTime();
		isGeometryDirty = true;
	}

	/**
	 * Version of the overlay shape.
	 */
	@Deprecated
	public long getOverlayShapeVersionId() {
		return overlayShapeVersionId;
	}


	/**
	 * Sets or clears the given capability bits (1, 2 or 4) of this item.
	 * 
	 * @param type
	 * @param bool
	 */
	public void setMyCapability(final byte type, final boolean bool) {
		// type may combine several bits, and all of them are set or cleared together.
		if (bool)
			capabilityManager |= type;
		else
			capabilityManager &= ~type;

	}

	/**
	 *  Set capabilities to true.
	 */
	public void allowsAllOperations() {
		setMyCapability((byte) 1, true);
		setMyCapability((byte) 2, true);
		setMyCapability((byte) 4, true);
	}

	/**
	 * Set capabilities to false.
	 */
	public void setCapabilityReadOnly() {
		setMyCapability((byte) 1, false);
		setMyCapability((byte) 2, false);
		setMyCapability((byte) 4, false);
	}

	/**
	 * 
	 * @param type
	 * @return my Capability, ignoring the group.
	 */
	public boolean getMyCapability(final byte type) {
		// Every bit in type must be set, so a combined mask such as 3 needs both bits, and type 0
		// is always true.
		if ((capabilityManager & type) == type) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @param type
	 * @return my embedded capability, depending on the group capability and its own capability
	 */
	public boolean getEmbeddedCapability(byte type) {

		// Without an app state or a group, only the item's own bits decide.
		final RvAppState appState = appState();
		if (appState == null) {
			// app state must be available to get group capability
			return getMyCapability(type);
		}
		RvDEItemGroup group = getGroup();
		if (group == null) {
			// item group is necessary to get capability
			return getMyCapability(type);
		}

		boolean bEnabledByMyself = getMyCapability(type);
		// The item's own bit is a gate: when it is cleared, the group is not consulted.
		if(!bEnabledByMyself)
		{
			return false;
		}

		// Each item bit 1, 2 and 4 is checked against its own group capability. Any other type is
		// allowed once the item's bits pass.
		switch (type) {
		case 1:
			return group.getEmbeddedCapability(10);
		case 2:
			return group.getEmbeddedCapability(9);
		case 4:
			return group.getEmbeddedCapability(11);
		default:
			return true;
		}
	}
	@Override
	public String isLockedStr() { return isLocked() ? "true" : "false"; }
	@Override
	public boolean isLocked() { return !allowsOperation((byte) 2); }
	@Override
	public boolean isTransformable()	{ return !isLocked(); }

	/**
	 * 
	 * @param operationType
	 * @return "true" if the operation is allowed by the item and its group
	 */
	public String allowsOperationStr(final byte operationType) { return allowsOperation(operationType) ? "true" : "false"; }
	public boolean allowsOperation(final byte operationType) {
		return getEmbeddedCapability(operationType);
	}

	/**
	 * If m_isStructureModifLight is set on the item, the group's value is not consulted.
	 */
	@Override
	public boolean isStructureModifLight()	{
		RvDEItemGroup group = getGroup();
		// A true value on the item wins. Only when it is false does the group's value decide.
		if(!m_isStructureModifLight && group != null)
		{
			return group.isStructureModifLight();
		}
		return m_isStructureModifLight;
	}
} // class RvDEItem
