/*
 * Models an item placed in 3D from rectangular tags drawn in the high-resolution panoramic images
 * of one or more stations, and optionally wraps a reference geometry item that receives most
 * geometric, selection and edit calls. Tag elements live in m_tagManager, keyed by the
 * standard-version locator name. In create mode one click adds a tag around the clicked pixel,
 * looks for a cloud point along its direction and calls calculerProjection_RFItem_en3D. That
 * method picks the tightest group of cloud points, moves the center there, grades each tag and the
 * whole item, and rebuilds the status lines. State is saved as text lines and as binary, and the
 * reader must consume fields in exactly the order the writer emits them.
 */
package tag.object;

import algo.gen.RvAlgoCombination;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import campaign.RvAcquisitionCampaign;

import event.RvContextMenuEvent;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import object.obj3d.volumes.RvSphereItem;

import org.apache.logging.log4j.util.Strings;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;

import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.RvPov;

import properties.IProperty;
import properties.IRvPropertyGetter;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Reflect;

import tag.orga.RvTag;
import tag.view.RvRFBrowser;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode.ActionType;

import util.RvSystemDef;
import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.gen.VersionNumber;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.pov.RvPanelPointOfView;

public class RvRFItem extends RvDEItem
{
	/**
	 * Type identifier returned by classId(); the reference geometry writes its own classId in the
	 * CLASSID line of the text description.
	 */
	public static final int classId = 3425;
	/**
	 * updateStructureAtGivenStage_finish compares the click count to this value with ==, so
	 * creation ends on exactly the first click and a count already past it is not reported as
	 * finishing.
	 */
	private static final int NB_CLICKS_NEEDED_FOR_CREATION = 1;

	/**
	 * Translated once, when the class is loaded, so a later language change does not affect this
	 * label.
	 */
	public static final String STRUCTURE_LOCALIZED = RvTranslation.getString("RvRFItem.Localised");
	
	/**
	 * Read-only multi-line property whose value is computed on demand by getHTMLStatusInfo on the
	 * queried item.
	 */
	public static final IProperty RF_STATUS = IRvPropertyGetter.createSimpleReadOnly(TypeField.STRING_MULTILINE, "RF_STATUS", RvRFItem::getHTMLStatusInfo);
	/**
	 * Read-only property that exposes the tag manager object itself as its value.
	 */
	public static final IProperty RF_FIELDS = IRvPropertyGetter.createSimpleReadOnly(TypeField.ENUMERATION, "RF_FIELDS", RvRFItem::getTagManager); 
	
	
	/////////////////////////////////////////////////////////////////////////////
	
	//                          CHAMPS STATIQUES
	
	
	private static double ratioAngleInflateTagElem = 6.0;
	/**
	 * Multiplier applied to the angle subtended by the bounding box at one metre to get the
	 * suggested field of view; the tag-element factor above is used instead when the view aims at
	 * a tag. Both are static, so the setters change them for every item.
	 */
	private static double ratioAngleInflate = 4.0;
	
	/**
	 * Applied at construction and applied again as the overridden transparency after each text or
	 * binary load. The float read from binary is replaced by this value.
	 */
	private static final float defaultTransparency = 0.5f;
	
	/////////////////////////////////////////////////////////////////////////////
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////
	
	//     Enum  
	
	
	public static enum Quality
	{
		/**
		 * Ordinals of these constants are written in binary and read back through values()[i], and
		 * names are written in text and read through valueOf. Reordering or renaming constants
		 * therefore changes how existing saves are read.
		 */
		LOC_QUALITY_NONE("RvRFItem.Localised_None"),
		/**
		 * The only constant whose edition mode is MANUAL. It is set by
		 * acknowledgeStructureModificationDone and by edits of the CENTER property.
		 */
		LOC_QUALITY_MANUAL("RvRFItem.Manual")
		{
			@Override
			public EditionMode getEditionMode() {
				return EditionMode.MANUAL;
			}
		},
		LOC_QUALITY_LOW("RvRFItem.Low"),
		LOC_QUALITY_MEDIUM("RvRFItem.Medium"),
		LOC_QUALITY_HIGH("RvRFItem.High");

		/**
		 * Holds a translation key rather than display text; getTranslatedName resolves it on each
		 * call.
		 */
		private String m_name;

		private Quality(String name) {
			m_name = name;
		}

		public String getTranslatedName() {
			return RvTranslation.getString(m_name);
		}

		/**
		 * AUTO for every constant except LOC_QUALITY_MANUAL, which overrides this method.
		 */
		public EditionMode getEditionMode() {
			return EditionMode.AUTO;
		}
	}
	
	public static enum RFProperty implements IProperty 
	{

		/**
		 * These four properties are the extra CSV columns added in getHeadersCSV and filled in
		 * getValuesAsMapStrings; isPropertyEditable reports each of them as read-only.
		 */
		RADIUS(TypeField.LENGTH),
		LOC_QUALITY(TypeField.STRING),
		STATUS(TypeField.STRING),
		NUM_TAGS(TypeField.INTEGER);

		private TypeField m_typeField;

		private RFProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}				

	public static enum EditionMode
	{
		/**
		 * Declaration order matters: editionMode() returns the ordinal, 0 for MANUAL and 1 for
		 * AUTO.
		 */
		MANUAL, AUTO
	}

	
	/////////////////////////////////////////////////////////////////////////////
	
	

	
	public static double getRatioAngleInflateTagElem() {
		return ratioAngleInflateTagElem;
	}

	/**
	 * The field is static, so the new value applies to the zoom computed for every item.
	 */
	public static void setRatioAngleInflateTagElem(double d) {
		RvRFItem.ratioAngleInflateTagElem = d;
	}

	public static double getRatioAngleInflate() {
		return ratioAngleInflate;
	}

	public static void setRatioAngleInflate(double d) {
		RvRFItem.ratioAngleInflate = d;
	}

	
	
	/////////////////////////////////////////////////////////////////////////////


	
	protected int m_nbClicks = 0;

	
	/// SAUVEGARDE (START)
	///////////////////////////////////////////////////////
	
	/// Qualité de localisation
	private Quality locQuality = Quality.LOC_QUALITY_NONE;
	
	/**
	 * status servant soit à afficher une info d'erreur, une info de détection des vues, ou une info de détection des spheres +/- du RFItems
	 */
	private List<String> m_statusInfoList;
	
	/// Status dans le workflow
	protected String m_workflowStatus = STATUS_UNCHECKED;
	
	/// Un éventuel Item graphique si le RF est représenté par un point / une sphère / un croix / etc 
	private RvDEItem m_itemReference = null; 
	
	/** 
	 *  <br> TRUE si le centre du RF a été défini
	 */
	private boolean m_bIsCenterSet = false;
	
	/**
	 * Counts only the first addVertex call, which places the center. After it reaches 1, further
	 * addVertex calls do nothing. nbVertices() does not return this field; it returns the
	 * reference geometry's count.
	 */
	protected int m_nbVertices = 0 ;
	
	/**
	 * tagManager contient les (sous) repères correpondant aux différentes vues où ce RF apparait.
	 * Sa clé est le nom du locator en version standard
	 */
	private RvConfigurationManager m_tagManager = new RvConfigurationManager();

	
	
/////////////////////////////////////////////////////////////////////////////



	
	/////////////////////////////////////////////////////////////////////////////
	
	@Reflect
	public Quality getLocalisationQuality(){
		return locQuality;
	}
	
	/**
	 * Assigns the value without firing any event; callers such as calculerProjection_RFItem_en3D
	 * fire events or rebuild shapes themselves.
	 */
	public void setLocalisationQuality(Quality qual){
		locQuality = qual;
	}
	
	@Reflect
	public String getLocalisationQualityStr(){
		// Returns the enum constant name, for example LOC_QUALITY_HIGH, and not the translated
		// label that getValue returns for LOC_QUALITY.
		return locQuality.toString();
	}

	/**
	 * May be null until a localisation computation or a load supplies lines; getHTMLStatusInfo
	 * shows a fixed message in that case.
	 */
	public List<String> getStatusInfoList() {
		return m_statusInfoList;
	}
	
	@Reflect
	public int editionMode(){
		// Gives 0 for LOC_QUALITY_MANUAL and 1 for every other quality, following the EditionMode
		// declaration order.
		return locQuality.getEditionMode().ordinal();
	}

	@Reflect
	public String editionModeStr(){
		return locQuality.getEditionMode().name();
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////
	
	
	 
	@Reflect
	public String getWorkflowStatus() {
		return m_workflowStatus;
	}
	
	public void setWorkflowStatus(String status, boolean bFireEventIfChange) {
		// An unchanged status returns early without an event. A null argument never compares
		// equal, so it is stored and can fire an event.
		if(m_workflowStatus.equals(status)) return;
		m_workflowStatus = status;
		if(bFireEventIfChange){
			fireEventSpecificDataModified(false);
		}
	}

	/**
	 * Convenience form that always fires the specific-data event when the status actually changes.
	 */
	public void setWorkflowStatusAndFireEvent(String status) {
		setWorkflowStatus(status, true);
	}
	
	
	
	/////////////////////////////////////////////////////////////////////////////
	
	
	
	public RvDEItem getReference(){
		// Null while no geometry has been attached; most overrides below fall back to base
		// behaviour in that case.
		return m_itemReference;
	}

	
	
	
	
	/////////////////////////////////////////////////////////////////////////////


	public void setIsCenterSet_DUM(boolean val){
		// Sets the flag only: isValid reads it, but nothing is recomputed here, so
		// calculateInnerFields must run afterwards for bounds to follow.
		m_bIsCenterSet = val;
	}

	/** Retourne le tagElement associé à la version standard du locator donné, ou null s'il n'existe pas */
	public RvTagElement getTagElementIfExists(RvLocator forThisLocator){
		// on utilise toujours l'équivalent moyenne résolution	
		RvLocator standardVersion = forThisLocator.getPreferStandardVersion();
		// Keys are always standard-version names, so asking with a UHD locator or with its
		// standard version finds the same element.
		String locatorKey = standardVersion.name();
		return (RvTagElement) m_tagManager.getConfigurationItem(locatorKey);
	}

	public void addTagElement_DUM(RvTagElement elem){
		// Uses the same standard-name convention as getTagElementIfExists. An element whose name
		// cannot be resolved is dropped without notice, and a second element for the same station
		// replaces the first.
		String locName = elem.getLocatorName_ReturnStandardNameIfPossible();
		if(locName != null){
			m_tagManager.setConfigurationItem(locName, elem);
		}
	}
	

	public RvConfigurationManager getTagManager() {
		return m_tagManager;
	}
	
	public List<RvLocator> getAllSourceUHDLocator() {
		
		List<RvLocator> listOfLocators = new ArrayList<RvLocator>();


		// Order follows the tag manager's iteration order. Elements with no UHD locator are
		// skipped, so the list can be shorter than nbTagElements().
		Set<Map.Entry<Object, Object>> set = m_tagManager.getiterableSet();
		for (Map.Entry<Object, Object> entry : set) {

			RvTagElement elem = (RvTagElement)entry.getValue();
			if(elem != null){
				RvLocator locatorUHD = elem.getLocatorUHD();
				if(locatorUHD != null) listOfLocators.add(locatorUHD);
			}
		}	
		return listOfLocators;
	}
	
	public int nbTagElements(){
		// Number of stations for which a tag exists, at most one per standard locator name.
		return m_tagManager.nbConfigurationItems();
	}

	
	
    @Override
    public boolean isDisplayableInUHD(){
		return true; // car on doit pouvoir afficher le RF en UHD !		
    }
	
    /////////////////////////////////////////////////////////////////////////////

	
	
	/////////////////////////////////////////////////////////////////////////////

	//     RvDEItem::Constructeurs
	
	@Deprecated
	public RvRFItem(){}

	
	/**
	 * The project-aware constructor. The no-argument one leaves group and transparency at their
	 * defaults.
	 */
	public RvRFItem(RvAppState appState, RvProject project) {
		super(appState, project); 
		// Puts the item in group 0 of its project; the false argument is passed through to the
		// base class.
		setItemGroupId_insideCurrentProject(0, false);
		
    	setTransparency(defaultTransparency, false);
    	
	} 


	
	
	/////////////////////////////////////////////////////////////////////////////

    //    RvDEItem::Comportement de l'item
	
	@Override
	public boolean allowsVertexInsertionOrDeletion(){		
		// Vertex insertion follows the wrapped geometry; without one no vertex can be inserted or
		// deleted.
		if(m_itemReference != null) return m_itemReference.allowsVertexInsertionOrDeletion(); 
		return false;
	}
	
	
	public boolean isGeometrySet() {
		// Geometry counts as set exactly when a reference item exists, whatever its content.
		if(m_itemReference != null) return true;
		return false;
	}
	
	
	public boolean isCenterSet() {
		return m_bIsCenterSet;
	}
	
	
	@Override
	public boolean isValid(){
		// Both a reference and a placed center are required. calculateInnerFields leaves the
		// bounding boxes null while this returns false.
		if(isGeometrySet() && isCenterSet()) return true;
		return false;		
	}



	/////////////////////////////////////////////////////////////////////////////
	
	//    RvDEItem::Création de l'item
	
	public void setReference(RvDEItem item) {
		
		// The argument must be non-null because the following lines dereference it. Once it is
		// assigned, the matrix getters of this item already delegate to it.
		m_itemReference = item;

		m_itemReference.setLocalToWorldTransformMatrix_DUM(getLocalToWorldTransformationMatrix());
		m_itemReference.calculateInnerFields();
		m_itemReference.setFullyCreated(true);
		
	}

	
	@Deprecated
	@Override
	public boolean setParameters_DUM(String params) {
		
		// Null or empty parameters are accepted as fully analysed, and the item is left unchanged.
		if((params == null) || ("".equals(params))){
			return true;
		}
		
		// A parse that yields nothing is also treated as success with no change.
		RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
		if(paramMgr == null){
			return true;
		}
		
		// Stays true on every path, so the return value never reports a failed key.
		boolean bEverythingCouldBeAnalyzed = true;
		int geomClassId = -1;
		boolean bAdjustToMyBB = false;
		
		String tagName;
		String valStr;
		Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
		for (Map.Entry<Object, Object> entry : set) {
			tagName = (String)entry.getKey();
			valStr = (String)entry.getValue();
			
			// Keys match case-insensitively and unknown keys are ignored. A non-numeric geometry
			// value throws NumberFormatException from Integer.parseInt.
			switch (tagName.toLowerCase()) {
			case "geometry":
				geomClassId = Integer.parseInt(valStr);
				break;
				
			case "adjusttomybb":
					// Only the exact string "1" enables the adjustment; "true" or "yes" leave it
					// off.
					bAdjustToMyBB = "1".equals(valStr);
					break;
					
			default:
				break;
			}
		}

		// Without a geometry key no reference is created or replaced.
		if(geomClassId == -1){
			return bEverythingCouldBeAnalyzed;
		}
			
		// The factory receives the whole parameter string, so geometry-specific keys travel in the
		// same text as the keys read above.
		RvDEItem newLocalItem = RvDEItemLegacyManager.createItem(geomClassId, params, appState(), m_project); 
		
		// First reference: it takes the local-to-world matrix read once it is assigned, then its
		// inner fields are computed and it is marked fully created.
		if(m_itemReference == null && newLocalItem != null){
			m_itemReference = newLocalItem;
			
			m_itemReference.setLocalToWorldTransformMatrix_DUM(getLocalToWorldTransformationMatrix());
			m_itemReference.calculateInnerFields();
			m_itemReference.setFullyCreated(true);
		}else{

			// When the factory returns null, the existing reference is kept unchanged.
			if(newLocalItem != null){

				// Si demandé, on adapte la nouvelle géométrie au bounding box de l'item courant
				// (pour que la taille définie par l'utilisateur ne soit pas effacée)
				
				RvBoundingBox geomBBlocal = newLocalItem.getLocalBoundingBox();
				// m_itemReference still holds the old geometry here, so this box and the matrix
				// copied below come from the reference being replaced.
				RvBoundingBox currBBlocal = getLocalBoundingBox();

				// The scale maps the new geometry onto the old local box per axis. Example: old
				// box 2 x 1 x 1 and new box 1 x 1 x 0.5 give factors 2, 1 and 2, applied to a copy
				// of the old matrix.
				if(bAdjustToMyBB && RvBoundingBox.isValid(currBBlocal) && RvBoundingBox.isValid(geomBBlocal)){
					
					float newGeomLx_local = (float)geomBBlocal.lengthX();
					float newGeomLy_local = (float)geomBBlocal.lengthY();
					float newGeomLz_local = (float)geomBBlocal.lengthZ();

					float currLx_local = (float)currBBlocal.lengthX();
					float currLy_local = (float)currBBlocal.lengthY();
					float currLz_local = (float)currBBlocal.lengthZ();
					
					float sxToApply = currLx_local / newGeomLx_local; 
					float syToApply = currLy_local / newGeomLy_local; 
					float szToApply = currLz_local / newGeomLz_local; 
					Mat4f mtxCpy = new Mat4f(getLocalToWorldTransformationMatrix());
					RvMatrixTransformation.applyScale(mtxCpy, sxToApply, syToApply, szToApply);
					
					m_itemReference = newLocalItem;
					m_itemReference.setLocalToWorldTransformMatrix_DUM(mtxCpy);
					m_itemReference.calculateInnerFields();
					m_itemReference.setFullyCreated(true);
				}else{
					
					// Without adjustment, the new geometry only inherits a copy of the old
					// reference's local-to-world matrix.
					Mat4f mtxCpy = new Mat4f(getLocalToWorldTransformationMatrix());
					m_itemReference = newLocalItem;
					m_itemReference.setLocalToWorldTransformMatrix_DUM(mtxCpy);
					m_itemReference.calculateInnerFields();
					m_itemReference.setFullyCreated(true);
				}	
			}
		}
		
		return bEverythingCouldBeAnalyzed;
	}

	
	


	@Override
	public void calculateInnerFields() {
		
		// Writes the current matrix back through the override, which forwards it to the reference
		// when one exists.
		setTransformationMatrix_DUM(getTransformationMatrix());
		
		Mat4f myMtx = getTransformationMatrix();

		// Both boxes are cleared before the validity test, so an invalid item ends with no
		// bounding box at all.
		m_innerBB = null;
		m_BB = null;
		
		if(!isValid()) return;
		
		m_innerBB = new RvBoundingBox();
		m_BB = new RvBoundingBox();
		if(m_itemReference != null)
		{
			// Marks the reference shape obsolete before recomputing so that it is rebuilt with its
			// current matrix.
			m_itemReference.makeShapeObsolete();
			m_itemReference.calculateInnerFields();
			// The boxes start empty and receive the reference's local and world boxes, so they
			// match the reference's extent.
			m_innerBB.add(m_itemReference.getLocalBoundingBox());
			
			m_BB.add(m_itemReference.getBoundingBox());
		} else {
			Point3f pt = new Point3f(0, 0, 0);
			m_innerBB.add(pt);
			myMtx.transform(pt);
			m_BB.add(pt);
		}
		// Runs after both boxes are rebuilt, so the octree link is refreshed from the new world
		// box.
		updateModelOctreeLink();
	}


	
	
	@Override
	public void doneCreating_DUM() 
	{
		// Recomputes inner fields before flagging the item as fully created, so it is never
		// flagged without bounds.
		calculateInnerFields();
		setFullyCreated(true);
	}
	



	@Override
	public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator,
			boolean bRecalculateShape) {
		// Attention ne pas confondre RvDEItem.addVertex et Shape3D.addVertex !
		// Ici on fait de la cuisine avec le premier RvDEItem.addVertex

		if ((m_nbVertices == 0) && (pt != null)) {
			// Only the first call with a non-null point acts. The matrix becomes a pure
			// translation to the clicked point, the center is marked set, and the direction and
			// locator arguments are not used.
			Mat4f mtx = RvMatrixTransformation.getIdentity4f();
			mtx.setTranslation(new Vector3f(pt));
			setTransformationMatrix_DUM(mtx);
			m_bIsCenterSet = true;
			calculateInnerFields();
			// Incrementing stops later calls from moving the center again.
			m_nbVertices++;
			makeShapeObsolete();
		}
	}

	
	
	@Override
	public int nbVertices() {		
		// Counts the vertices of the wrapped geometry, not the center placement counted by
		// m_nbVertices.
		return (m_itemReference != null)? m_itemReference.nbVertices() : 0;
	}


	
	@Override
	public Point3f getCopyVertex(int idx, boolean bInLocalSystem) {
		// Null without a reference, whatever the index.
		return (m_itemReference != null )? m_itemReference.getCopyVertex(idx, bInLocalSystem) : null;
	}
	
	
	@Override
	public Object createGeometryInstance() {
		// Null without a reference, so no geometry instance exists for a center-only item.
		return (m_itemReference != null)? m_itemReference.createGeometryInstance() : null;
	}

	
	
	
	/////////////////////////////////////////////////////////////////////////////
	
	//    RvDEItem::Sauvegarde / Rechargement dans fichier

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines,RvSiteStructure siteStructure) {

		// On parle toujours en référentiel donnée !! On compense après les différences
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4f());

		// Everything is reset before parsing: the center defaults to set unless a CENTER_SET line
		// says otherwise, and the workflow status defaults to empty rather than STATUS_UNCHECKED.
		m_itemReference = null;
		m_tagManager = new RvConfigurationManager();

		m_bIsCenterSet = true;
		m_workflowStatus = "";
		setLocalisationQuality(Quality.LOC_QUALITY_NONE);
		m_statusInfoList = null;

		String dataStr;
		List<String> geomDescription = new ArrayList<String>();
		boolean bInsideGeomDescription = false;
		for (String line : lines) {
			// A line with no separator gets empty data, and so does one with several separators.
			// Example: "TAG::a::b" splits into three parts, dataStr is "", and only the TAG case
			// reads the full array.
			String[] tmpSplit = line.split("::");
			String tagName = tmpSplit[0];
			if(tmpSplit.length == 2){
				dataStr = tmpSplit[1];
			}else{
				dataStr = ""; 
			}

			
			// les lignes reconnues ne font pas partie de la description de la géométrie
			switch (tagName) {
			
			case "CENTER_SET":
				// Only the trimmed value "1" means the center is set.
				m_bIsCenterSet = "1".equals(dataStr.trim());
				continue;


			case "LOC_QUALITY":
				// An unknown name throws IllegalArgumentException from Quality.valueOf, which is
				// not caught here.
				setLocalisationQuality(Quality.valueOf(dataStr.trim()));
				continue;
			
			case "STATUS_INFO":
				// Status lines are stored joined by '#'. Example: "A#B" becomes two lines, A and
				// B.
				String[] tmpSplit2 = dataStr.trim().split("#");
				m_statusInfoList = new ArrayList<String>();
				for (String status : tmpSplit2) {
					m_statusInfoList.add(status);
				}
				continue;
				
			case "WORKFLOW_STATUS":
				m_workflowStatus = dataStr.trim();
				continue;

				
			// The marker lines are consumed here; only the lines between them are collected for
			// the factory.
			case "GEOMDESCRIPTION":
				bInsideGeomDescription = true;
				continue;
				

			case "GEOMDESCRIPTION_END":
				bInsideGeomDescription = false;
				
				String[] linesGeom = new String[geomDescription.size()];
				linesGeom = geomDescription.toArray(linesGeom);
				// The collected lines go to the factory as they are. A factory failure leaves
				// m_itemReference null, which keeps isValid false.
				m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);				
				if(m_itemReference != null){
					setTransformationMatrix_DUM(m_itemReference.getTransformationMatrix());
				}
				continue;

			case "TAG":{
				RvTagElement elem = new RvTagElement();
				// A TAG line is parsed from its full split array, compiled, and then stored under
				// its standard locator name.
				elem.feedMe(tmpSplit, siteStructure);
				elem.compile();
				addTagElement_DUM(elem);
				continue;
			}
			default:
				break;
			} // EOF switch
			
			
			
			// Lines not recognised above are kept only inside a geometry block; outside one they
			// are ignored.
			if(bInsideGeomDescription){
				geomDescription.add(line);
			}
			
			

		}		
		
		// TODO ajouter une propriété pour régler l'override transparency, de 10 à 80%
		setOverriddenTransparency(defaultTransparency, false);
		
		// Runs once after all lines are read, so bounds reflect the final reference and center
		// flag.
		calculateInnerFields();
		setFullyCreated(true);
	}



	@Override
	public List<String> getMyInnerDescription() {
		
		 // Mirrors the parser: a geometry block with its CLASSID and SPECIFIC DATA markers, then
		 // the scalar lines, then one line per tag element. Each block must keep the markers the
		 // parser switches on.
		 List<String> lines = new ArrayList<String>();
		 if(m_itemReference != null){
			 
			 lines.add("GEOMDESCRIPTION");
			 lines.add("CLASSID:: "+m_itemReference.classId());
			 lines.add("SPECIFIC DATA");
			 List<String> geomDescription = m_itemReference.getMyInnerDescription();
			 if(geomDescription != null)
			 { 
				 lines.addAll(geomDescription);
			 }
			 lines.add("END SPECIFIC DATA");
			 lines.add("GEOMDESCRIPTION_END");
		 }
		 
		 lines.add("CENTER_SET::"+(m_bIsCenterSet ? "1" : "0"));
		 lines.add("LOC_QUALITY::"+getLocalisationQuality().name());
		 lines.add("WORKFLOW_STATUS::" + m_workflowStatus);
		 
		 if(!RvUtil.isNullOrEmpty(m_statusInfoList)){
			 String str = "";

			 for (String s : m_statusInfoList) {
				// Joins with '#'. Example: ["A","B"] gives "A#B". A status line that itself
				// contains '#' comes back as two lines on reload.
				str += (Strings.isEmpty(str)? "" : "#")+s;
			}
			 lines.add("STATUS_INFO::" + str);
		 }
		 

			
		Set<Map.Entry<Object, Object>> set = m_tagManager.getiterableSet();
		for (Map.Entry<Object, Object> entry : set) {

			String locName = (String)entry.getKey();
			RvTagElement elem = (RvTagElement)entry.getValue();
			if(elem != null){
				// Elements whose description is null are omitted, so they are not restored on the
				// next load.
				String elemDescr = elem.getMyDescription();
				if(elemDescr != null) lines.add(elemDescr);
			}
		}
		 
		 return lines;
	}

	
	@Override
	public void resumeGhostMode() {
		
	}

	
	

	
	/////////////////////////////////////////////////////////////////////////////
	
	//    RvDEItem::Gestion state + action

    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		// The reference decides when one exists. Otherwise a cloud point is wanted unless a
		// manipulator is active.
		if(m_itemReference != null){
			return m_itemReference.currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
		}
		
		
		if(editContextManager != null && editContextManager.isSomeManipulatorActive()){
			return false;
		}

		
		return true;
	}

	
	
	
	@Override
	public void incrementNbClicks() {
		// Counted for updateStructureAtGivenStage_finish, which ends creation when the count
		// equals one.
		m_nbClicks++;		
	}
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////


	//     RvDEItem::Construction 3D de la géométrie
	

	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask){
		return false;
	}

	
	
	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG){
		return false;
	}



	
	/////////////////////////////////////////////////////////////////////////////


	//     RvDEItem::Buttées du nouveau système d'edition par RvStructure
	

	@Override
	public boolean allowsEditingInPanel(RvPanel inThisPanel){
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// Editing is blocked only while in create mode and not looking through a UHD locator; all
		// other cases use the base rule.
		boolean bIsInCreateMode = editContextManager.createModeIsOn();

		RvPov pov = inThisPanel.canvas().getPointOfView();
		RvLocator usedLocator = (pov != null)? pov.usedLocator() : null;
		boolean bIsHighResoLocator = ((usedLocator != null) && usedLocator.isUHD());
		
		if(bIsInCreateMode && !bIsHighResoLocator) {
			// Un RF n'est pas éditable en mode création si l'on n'est pas en UHD
			return false;
		}
		
		// sinon, c'est la logique standard qui s'applique
		return super.allowsEditingInPanel(inThisPanel); 
		
	}

	
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////
	
	

	
	/**
	 * Valeurs possibles du status de workflow d'un RF
	 */
	public static String[] statusTable = null;
	
	public static String STATUS_UNCHECKED =  RvTranslation.getString("RvRFItem.ToBeChecked");

	
	
	
	/**
	 * La création est terminée dès que le nombre de clics nécessaire a été atteint
	 */
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX,
			int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		
		boolean bIsNowFullyCreatedByThisAction = false;
		
		// Exact equality, so only the click that brings the count to one finishes creation.
		if(m_nbClicks == NB_CLICKS_NEEDED_FOR_CREATION){
			bIsNowFullyCreatedByThisAction = true;
		}
		
		
		return bIsNowFullyCreatedByThisAction;
	}
	
	
	
	
	

	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX,
			int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		
		boolean bSomethingWasDone = false;
		// Viewing direction of the clicked pixel in the source canvas, used to locate the tag
		// center in the panorama.
		Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
		
		// Logiquement on n'arrive ici que si le locator est déjà le locator UHD !
		
		RvLocator locUHD = locator.isUHD()? locator : locator.getHighResoVersion();
		// Pack of the high-resolution locator, which gives the full image width used below.
		RvLocatorResourcePack pack = locUHD.getPack();
		
		// Work happens only when the given locator is itself the UHD one and has a pack. Otherwise
		// an error is logged and false is returned.
		if((locUHD == locator) && (pack != null)){

			bSomethingWasDone = true;
			
			Vector3d absoluteDirection = clickedDirection;
			// Pixel position of the click in the full-resolution panoramic image. Its height is
			// taken as half its width.
			Point2d tagCenterCoordPix = locUHD.getUHDPanoramicImageCoordinates(absoluteDirection);
			int w = pack.getFullResoImageWidth();
			int h = w / 2;
			
			// The tag is a square of 300 pixels per side around the click.
			int tagHalfSize = 150;

			int xc = (int)tagCenterCoordPix.x;
			int yc = (int)tagCenterCoordPix.y;
			// Columns wrap around the image width and rows are clamped. Example: w = 10000, xc =
			// 50 and yc = 100 give x1 = 9900, x2 = 200, y1 = 0 and y3 = 250.
			int x1 = (xc-tagHalfSize + w) % w;
			int x2 = (xc+tagHalfSize) % w;
			int x3 = x2;
			int x4 = x1;
			int y1 = Math.max(yc-tagHalfSize, 0);
			int y2 = y1;
			int y3 = Math.min(yc+tagHalfSize, h-1);
			int y4 = y3;

			// on crée le tag associé 
			RvTagElement elem = new RvTagElement();
			List<Point2i> coordsPixInHighResoImage = new ArrayList<Point2i>();
			// Corners in order: top-left, top-right, bottom-right, bottom-left, each in UHD image
			// pixels.
			coordsPixInHighResoImage.add(new Point2i(x1, y1));
			coordsPixInHighResoImage.add(new Point2i(x2, y2));
			coordsPixInHighResoImage.add(new Point2i(x3, y3));
			coordsPixInHighResoImage.add(new Point2i(x4, y4));
			// Pixels are tied to the image width and the UHD locator. The standard name then sets
			// the key used by addTagElement_DUM.
			elem.set(coordsPixInHighResoImage, w, locUHD);
			elem.setLocatorNameStandardVersion(locUHD.getStandardVersionName());
			
			addTagElement_DUM(elem);
			// Direction from the station to the tag center in the data system, used both for the
			// cloud search and for the half-line.
			Vector3f tagCenterDirection = elem.getTagCenterDirectionInDataSystem();
			
			
			

			// Ci-dessous = tentative de récupérer les coordonnées d'un point 3D
			
			RvAcquisitionCampaign campaign = m_project.getMainAcquisitionCampaign();
			// Without a main campaign or spatial index no cloud point is searched, and the item is
			// placed along the half-line.
			RvSpatialIndexingHelper spatialIndexingHelper = (campaign != null)? campaign.spatialIndexingHelper() : null;
		       
			// Search limits along the ray, from 0.01 to 20 from the eye, with a 0.005
			// neighbourhood radius, in data-system units.
			double distanceToPivotMax = 20;
			double distanceToPivotMin = 0.01;
			float neighborhoodRadius = 0.005f;
			
			Vector3d directionInDataSys = new Vector3d(tagCenterDirection);
			// The ray starts from the last eye of the edit context, converted from the common to
			// the data system.
			Point3d eyeInDataSys = IRvProject.common2Data(RvEditContextManager.getCurrent().getLastEye(), getRelatedProject());
			
			IRvSpatialIndexingRecord pickedPoint =
					(spatialIndexingHelper != null)? 
							spatialIndexingHelper.getPickedPoint(eyeInDataSys, directionInDataSys,
									distanceToPivotMin, distanceToPivotMax,
									neighborhoodRadius, false, 0, 1, null, false, null, null, null, null)
					: null;
			
			// Null when nothing was picked; calculerProjection_RFItem_en3D treats a null entry as
			// a station without a 3D point.
			Point3d aPointOfTheCloud = (pickedPoint != null)? pickedPoint.getCoordsD() : null;
			
			RvLocator stdLoc = locator.getStandardVersion();
			
			// Half-line layout expected by calculerProjection_RFItem_en3D: origin x, y, z at
			// indices 0 to 2 and direction x, y, z at indices 3 to 5.
			float[] demiDroite = new float[6];
			demiDroite[0] = (float)locUHD.position().x;
			demiDroite[1] = (float)locUHD.position().y;
			demiDroite[2] = (float)locUHD.position().z;
			demiDroite[3] = tagCenterDirection.x;
			demiDroite[4] = tagCenterDirection.y;
			demiDroite[5] = tagCenterDirection.z;
			// Four parallel lists whose entry i all describe the same station. Here each list has
			// a single entry.
			List<float[]> lesDemiDroitesDuCentreThisRF = new ArrayList<float[]>();
			lesDemiDroitesDuCentreThisRF.add(demiDroite);
			List<Point3d> lesPointsDuCloudDuCentreThisRF = new ArrayList<Point3d>();
			lesPointsDuCloudDuCentreThisRF.add(aPointOfTheCloud);
			List<RvLocator> lesLocatorsThisRF = new ArrayList<RvLocator>();
			lesLocatorsThisRF.add(stdLoc);
			List<RvLocator> lesLocatorsUHDThisRF = new ArrayList<RvLocator>();
			lesLocatorsUHDThisRF.add(locUHD);
			
			// met à jour la qualité, le status, les TagElements, et positionne le centre de la géométrie associée au repère
			calculerProjection_RFItem_en3D(lesDemiDroitesDuCentreThisRF , lesPointsDuCloudDuCentreThisRF, lesLocatorsThisRF, lesLocatorsUHDThisRF);
			    
		}else{
			Rvlog.logger.error("Il faut être en UHD");
		}
		
		if(bSomethingWasDone){
			// Rebuilds the bounding boxes after the center moved.
			calculateInnerFields();
		}
		
		
		return bSomethingWasDone;
	}
	
	
	
	
	@Override
	public void acknowledgeStructureModificationDone(){
		// Any completed structural change marks the localisation as manual before the base
		// acknowledgment runs.
		setLocalisationQuality(Quality.LOC_QUALITY_MANUAL);
		super.acknowledgeStructureModificationDone();
	}
	
	
	
	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX,
			int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
			
		// Vertex edits are handled entirely by the reference; without one nothing is modified.
		if(m_itemReference != null){
			boolean bSomethingWasDone = m_itemReference.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			return bSomethingWasDone;
		}
		return false;
	}

	
	
	
	
	@Override
	public boolean updateStructureAtGivenStage_modificationEdge(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Edge edits are forwarded in the same way; false without a reference.
		if(m_itemReference != null){
			boolean bSomethingWasDone = m_itemReference.updateStructureAtGivenStage_modificationEdge(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			return bSomethingWasDone;
		}
		return false;
	}

	
	
	
	
	@Override
	public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
		// Face edits are forwarded in the same way; false without a reference.
		if(m_itemReference != null){
			boolean bSomethingWasDone = m_itemReference.updateStructureAtGivenStage_modificationFace(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
			return bSomethingWasDone;
		}
		return false;
	}

	
	
	
	
	@Override
	public void setInsertVertexMode(boolean val) {
		// No effect without a reference.
		if(m_itemReference != null){
			m_itemReference.setInsertVertexMode(val);
		}
	}
	
	
	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
		if(m_itemReference != null){
			// Without a reference, no snapping is done and false is returned.
			return m_itemReference.magnetizePickedPoint(pickedPointMgr);
		}
		return false;
	}
	
	
	
	
	@Override
	public float getShapeScaleAdaptor() {
		// Neutral factor 1.0 without a reference; getLocalGeometrySatelliteBranchGroup multiplies
		// by this value.
		return (m_itemReference != null)? m_itemReference.getShapeScaleAdaptor() : 1.0f;
	}
	
	
	
	
	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		if(m_itemReference != null){
			return m_itemReference.requiresBoundingBoxDisplayWhenSelectedOrHovered();
		}
		// Without geometry the bounding box is shown on selection or hover.
		return true;
	}
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////


	//     RvDEItem::Géométrie
	
	
	@Override
	public double distanceToSigned_raw(double elX, double elY, double elZ){
		// Uses the reference's distance when one exists, otherwise the distance to the matrix
		// translation. Double.MAX_VALUE is returned when no center is placed, so such an item is
		// never the nearest.
		if(m_itemReference != null){
			return m_itemReference.distanceToSigned_raw(elX, elY, elZ); 
		}
		if(isCenterSet()){
			Mat4f myMtx = getTransformationMatrix();
			return RvUtilGeom.distance(elX, elY, elZ, myMtx.m03, myMtx.m13, myMtx.m23);
		}
		return Double.MAX_VALUE;  
	}

	
	
	@Override
	public double planarDistanceToItemCoord_raw(double elX_item_raw, double elY_item_raw, double elZ_item_raw){
		// Fallback ignores Y on both sides. Example: point (3, 5, 4) against center (0, 0, 0)
		// gives 5.
		if(m_itemReference != null){
			return m_itemReference.planarDistanceToItemCoord_raw(elX_item_raw, elY_item_raw, elZ_item_raw); 
		}
		if(isCenterSet()){
			Mat4f myMtx = getTransformationMatrix();
			return RvUtilGeom.distance(elX_item_raw, 0, elZ_item_raw, myMtx.m03, 0, myMtx.m23);			
		}
		return Double.MAX_VALUE;
	}

	
	

	@Override
	public RvBoundingBox getBoundingBox() {
		if(m_itemReference != null){
			// World box from the reference, otherwise the base box computed in
			// calculateInnerFields.
			return m_itemReference.getBoundingBox();
		}
		return super.getBoundingBox();
	}

	
	
	
	@Override
	public RvBoundingBox getLocalBoundingBox() {
		if(m_itemReference != null){
			return m_itemReference.getLocalBoundingBox();
		}
		return super.getLocalBoundingBox();
	}
	

	
	@Override
	public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian){
		if(m_itemReference != null){
			return m_itemReference.getCartesianBoundingBox(cartesian);
		}
		return super.getCartesianBoundingBox(cartesian);
	}	

	
	


	@Override
	public List<Point3d> getUtilSurface(Point3d eye){
		if(m_itemReference != null){
			return m_itemReference.getUtilSurface(eye);
		}
		return super.getUtilSurface(eye);
	}




	@Override
	public boolean intersects_raw(RvBoundingBox BB){
		if(m_itemReference != null){
			return m_itemReference.intersects_raw(BB);
		}
		return super.intersects_raw(BB);
	}
	


	@Override
	public Transform3D getBoxLocalToDataSystem()
	{
		if(m_itemReference != null){
			return m_itemReference.getBoxLocalToDataSystem();
		}
		return super.getBoxLocalToDataSystem();
	}




	@Override
	public ActionType[] getStandardActionTypes() {
		// Action types come from the reference's full list of possible types; null without a
		// reference.
		return (m_itemReference != null)? m_itemReference.getPossibleActionTypes() : null;
	}


	


	@Override
	public boolean contains_raw(double elXLocal, double elYLocal, double elZLocal) { 
		if(m_itemReference != null){
			return m_itemReference.contains_raw(elXLocal, elYLocal, elZLocal);
		}
		// Containment test of the base class when no geometry exists.
		return super.contains_raw(elXLocal, elYLocal, elZLocal);
	}


	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		// -1 means no vertex is hovered, which is always the case without a reference.
		return (m_itemReference != null)? m_itemReference.getHoveredVertexIndex(mouseX, mouseY, canvas, eye, distanceThresholdPix) : -1;
	}
	
	
	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		return (m_itemReference != null)? m_itemReference.getHoveredEdgeIndex(mouseX, mouseY, canvas, eye, distanceThresholdPix) : -1;
	}


	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
		return (m_itemReference != null)? m_itemReference.getHoveredFaceIndex(mouseX, mouseY, canvas, eye, distanceThresholdPix) : -1;
	}


	
	@Override
	public boolean allowsActionTypeManipulatorAxis(ActionType actionType, int index, RvCanvas3D canvas) {
		if(m_itemReference != null){
			return m_itemReference.allowsActionTypeManipulatorAxis(actionType, index, canvas);
		}
		return true;
	}

	
	
	@Override
	public Point3f[] getEdge(int index, boolean bInLocalSystem) {
		return (m_itemReference != null)? m_itemReference.getEdge(index, bInLocalSystem) : null;
	}


	@Override
	public List<Point3f> getFace(int index, boolean bInLocalSystem) {
		return (m_itemReference != null)? m_itemReference.getFace(index, bInLocalSystem) : null;
	}

	
	


	@Override
	public Mat4f getTransformationMatrix() {
		// While a reference exists, matrix reads and writes go to it, and this item's own base
		// matrix is not updated.
		return (m_itemReference != null)? m_itemReference.getTransformationMatrix() : super.getTransformationMatrix();
	}
	
	@Override
	public Mat4f getTransformationMatrixInverse() {
		return (m_itemReference != null)? m_itemReference.getTransformationMatrixInverse() : super.getTransformationMatrixInverse();
	}
	
	
	@Override
	public void setTransformationMatrix_DUM(Mat4f mtx) {
		if(m_itemReference != null){
			m_itemReference.setTransformationMatrix_DUM(mtx);
		} else {
			super.setTransformationMatrix_DUM(mtx);
		}
	}

	
	
	///////////////////////////////////////////
	
	@Override
	public Mat4f getLocalToWorldTransformationMatrix() {
		return (m_itemReference != null)? m_itemReference.getLocalToWorldTransformationMatrix() : super.getLocalToWorldTransformationMatrix();
	}
	
	
	@Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx) {
		if(m_itemReference != null){
			m_itemReference.setLocalToWorldTransformMatrix_DUM(mtx);
		} else {
			super.setLocalToWorldTransformMatrix_DUM(mtx);
		}
	}
	
	
	
	
	//////////////////////////////////////////////////////////
	///////////////////   PAINT STAGE   //////////////////////
	//////////////////////////////////////////////////////////


	@Override
	public String type() {
		// Fixed label, not passed through RvTranslation.
		return "Repère fonctionnel";
	}

	
	@Override
	public String contextDependentType(){
		return type();
	}
	


	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw){
		// The reference overlay is drawn first, then the base overlay on top of it.
		if(m_itemReference != null){
			m_itemReference.drawOverlay(canvas, draw);
		}
		super.drawOverlay(canvas, draw);
	}


	
	/** Retourne une géométrie spatialement positionnée dans le repère de l'objet rv3d. 
	 * !!! A NE PAS TRANSFORMER AVANT L'AJOUT DANS L'ARBRE GRAPHIQUE DE L'ITEM,
	 * !!! CETTE GÉOMÉTRIE ÉTANT TOUJOURS EN COORDONNÉES/REPERE LOCAL
	 */
	@Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas){
		
		// Drawn only for a panel whose point of view uses a UHD locator. Any other view gets no
		// satellite geometry.
		if(canvas == null) return null;
		Shape3D shp = null;
		
		RvLocator usedLocator = ((canvas.getPointOfView() != null)? canvas.getPointOfView().usedLocator() : null);
		if(usedLocator == null) return null;
		if(!usedLocator.isUHD()) return null;
		
		RvLocator standardVersion =  usedLocator.getStandardVersion();
		// Looks the tag up by the standard name, falling back to the UHD name when no standard
		// version exists.
		String locatorKey = (standardVersion != null)? standardVersion.name() : usedLocator.name();
		RvTagElement elem = (RvTagElement) m_tagManager.getConfigurationItem(locatorKey);
		List<Point3f> verticesGlobal = (elem != null)? elem.getVerticesGlobal() : null;
		
		// A polygon needs at least three vertices; with fewer, nothing is drawn.
		if((verticesGlobal == null) || (verticesGlobal.size() < 3)) return null;
		
		
		BranchGroup satelliteBG = new BranchGroup();

		float scaleAdaptor = getShapeScaleAdaptor();

		// The geometry matrix is post-multiplied by a uniform scale. Its inverse maps global tag
		// vertices into local coordinates that the item's scaled transform maps back. Example:
		// with scale 2, a vertex 1 from the center becomes 0.5 locally.
		Mat4f myGeomMtx = new Mat4f(getTransformationMatrix());
		
		// Ci-dessous: gestion du scaleAdaptor
		Mat4f scaleMtx = RvMatrixTransformation.getIdentity4f();
		scaleMtx.m00 *= scaleAdaptor;
		scaleMtx.m11 *= scaleAdaptor;
		scaleMtx.m22 *= scaleAdaptor;
		myGeomMtx.mul(scaleMtx);

		Mat4f myGeomMtxInvert = new Mat4f(myGeomMtx);
		myGeomMtxInvert.invert();


		List<Point3f> polygon = new ArrayList<Point3f>();
		for (Point3f vertex : verticesGlobal) {
			Point3f vertexInLocalGeometrySystem = new Point3f(vertex);
			myGeomMtxInvert.transform(vertexInLocalGeometrySystem);	
			polygon.add(vertexInLocalGeometrySystem);
		}

		// Il faut que les sommets soient rangés en position SENS DIRECT vu de la position de vue !!!
		Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygon);
		// A degenerate polygon has no normal, and its vertex order is left unchanged.
		if(n != null){
			Point3d eye = canvas.getCameraCoordinates(getRelatedProject());
			Point3f pivot = polygon.get(0);
			Vector3d dir = new Vector3d(pivot.x-eye.x, pivot.y-eye.y, pivot.z-eye.z);
			// A positive dot product means the normal points away from the eye; reversing the
			// vertex order flips it toward the viewer.
			if(RvUtilGeom.produitScalaire(dir, n) > 0){
				RvAlgoPolygon.invertPolygon_Point3f(polygon, 0);
			}
		}
		
		
	
			// Appearance depends on selection, hover, the overridden transparency and a color from
			// the tag's quality.
			Appearance appearance =
			RvCanvas3D.getAppearanceInstance(getMyAppearanceKey(), isSelected(), isHovered(),
					overridenTransparency(),
					"", null, getColor(elem), canvas, true);
	

			
			// Filled triangulation of the polygon, added as the first child of the group.
			GeometryArray geom = RvGeometryManager.getTriangulatedPolygon(polygon, 0, 0, 0, true);
			shp = new Shape3D();
			RvGeometryManager.assignGeometryToShape(shp, geom);
			shp.setAppearance(appearance);

			String typeOfSatellite = "SATELLITE";
			
			// permet de supprimer juste ces géométries supplémentaires si on le souhaite, et pas celles de tous ses autres items fils
			shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	    	shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
			shp.setUserData(typeOfSatellite);		
			shp.setPickable(isPickable());
			
			satelliteBG.addChild(shp);
		
			
			// Outline of the same polygon in the same color, added as the second child.
			shp = RvDEItemHelper.getShapeLinesAsLineArray(polygon, 0, 0, 0,
						getColor(elem), "", true, isPickable(),
						0.0f, false,
						canvas, isSelected(), isHovered(), "");
			satelliteBG.addChild(shp);

		
		
		return satelliteBG;
	}





	private Color getColor(RvTagElement elem) {
		
		// Colors by quality: none gray, manual blue, low red, medium dark orange, high green. elem
		// must be non-null, and callers pass only elements whose vertex list was checked.
		switch (elem.getLocalisationQuality()) {
		
		case LOC_QUALITY_NONE:		
			return Rv_DefaultColors.GrayLight;
			
		case LOC_QUALITY_MANUAL:
			return Rv_DefaultColors.Blue;
			
		case LOC_QUALITY_LOW:
			return Rv_DefaultColors.Red;
			
		case LOC_QUALITY_MEDIUM:
			return Rv_DefaultColors.OrangeDark;
			
		case LOC_QUALITY_HIGH:
		    return Rv_DefaultColors.Green;
		}
		return getBasisColor();
	}





	@Override
	public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
		
		// Non-UHD views keep base behaviour. In a UHD view the item is detailed only when it has a
		// tag of at least three vertices for that station, the same test the satellite geometry
		// uses.
		if(!super.fulfilsDisplayDetailedCriteria(panel)) return false;
		
		RvCanvas3D canvas = panel.canvas();
		if(canvas == null) return false;
		
		RvLocator usedLocator = ((canvas.getPointOfView() != null)? canvas.getPointOfView().usedLocator() : null);
		if(usedLocator == null) return true;
		if(!usedLocator.isUHD()) return true;
		
		RvLocator standardVersion =  usedLocator.getStandardVersion();
		String locatorKey = (standardVersion != null)? standardVersion.name() : usedLocator.name();
		RvTagElement elem = (RvTagElement) m_tagManager.getConfigurationItem(locatorKey);
		List<Point3f> verticesGlobal = (elem != null)? elem.getVerticesGlobal() : null;
		
		if((verticesGlobal == null) || (verticesGlobal.size() < 3)) return false;
		return true;
	}





	@Override
	public void onSelected(){

		// Selection reaches the reference first, then the base class.
		if(m_itemReference != null){
			m_itemReference.onSelected();
		}
		
		super.onSelected();
	}



	@Override
	public void onUnselected() {
		// Unselection follows the same order as selection.
		if(m_itemReference != null){
			m_itemReference.onUnselected();
		}
		
		super.onUnselected();
	}
	
	
	
	
	@Override
	public int selectedVertexIndex(){
		// -1 means no vertex is selected, which is always the case without a reference.
		return (m_itemReference != null)? m_itemReference.selectedVertexIndex() : -1;
	}

	@Override
	public void setSelectedVertexIndex(int s, boolean bFireSelectionChangedMessageChanged) {
		if(m_itemReference != null){
			m_itemReference.setSelectedVertexIndex(s, bFireSelectionChangedMessageChanged);
		}
	}


	
	@Override
	public int nbPoints3DHR() {
		// Without a reference the counts below are all zero.
		return (m_itemReference != null)? m_itemReference.nbPoints3DHR() : 0;
	}

	@Override
	public int nbTriangles3DHR() {
		return (m_itemReference != null)? m_itemReference.nbTriangles3DHR() : 0;
	}

	@Override
	public int nbPoints3DInShape() {
		return (m_itemReference != null)? m_itemReference.nbPoints3DInShape() : 0;
	}

	@Override
	public int nbTriangles3DInShape() {
		return (m_itemReference != null)? m_itemReference.nbTriangles3DInShape() : 0;
	}
	
	
	/**
	 * generate CSV information
	 * @return Map between property and column name
	 */
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Extends the base headers with the four RFProperty columns and their translated titles.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		
		// Ajout des colonnes spécifiques au RF, avec leur traduction
		vHeaders.put(RFProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));
		vHeaders.put(RFProperty.LOC_QUALITY, RvTranslation.getString("RvRFItem.locQuality"));
		vHeaders.put(RFProperty.STATUS, RvTranslation.getString("RvRFItem.status"));
		vHeaders.put(RFProperty.NUM_TAGS, RvTranslation.getString("RvRFItem.nbTags"));
		
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		
		// Items whose reference is not a sphere export a fixed radius of 0.1, the same fallback
		// getValue uses.
		float radius = 0.1f;
		
		if(m_itemReference instanceof RvSphereItem){
			
			RvSphereItem sphere = ((RvSphereItem)m_itemReference);
			
			radius = sphere.getRadius(false);
		}
		
		
		RvUtilFormat.addStringMapExport(RFProperty.RADIUS, radius, vValues);
		RvUtilFormat.addStringMapExport(RFProperty.LOC_QUALITY, getLocalisationQualityStr(), vValues);
		RvUtilFormat.addStringMapExport(RFProperty.STATUS, getWorkflowStatus(), vValues);
		RvUtilFormat.addStringMapExport(RFProperty.NUM_TAGS, nbTagElements(), vValues);
		
		return vValues;
	}
	
	
    @Override
    public int classId()
    {
        return classId;
    }
	
	
	
	
	//////////////////////////////////////////////////////////
	///////////////////   EDIT STAGE   //////////////////////
	//////////////////////////////////////////////////////////

	@Override
	public void applyEditAction(ActionType type, RvConfigurationManager params){
		// Only the reference is edited; without one the action is ignored.
		if(m_itemReference != null){
    		m_itemReference.applyEditAction(type, params);
		}
	}
	




    /**
     * Description PDMS spécifique : celle de la sphère de référence, le cas échéant
     */
    @Override
    public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path){
		// Only a sphere reference produces lines. The item name, with accents removed, is passed
		// as the path argument of the sphere export.
		List<String> linesSpecific = new ArrayList<String>();
		String itemName = RvUtil.withoutAccent((getName() != null) ? getName() : "");
		
		if(getReference() instanceof RvSphereItem){
			List<String> linesSubElem = getReference().stringForExportPDMS_Specific(mtxDelta, levelType, itemName);
			if(!RvUtil.isNullOrEmpty(linesSubElem)){
				linesSpecific.addAll(linesSubElem);
			}
		}
		
		return linesSpecific;
    }
	
    
    
    @Override
	public boolean hasCartesianSystemForEdition() {
		// No edition frame exists without a reference.
		return (m_itemReference != null)? m_itemReference.hasCartesianSystemForEdition() : false;
	}


	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		return (m_itemReference != null)? m_itemReference.getUnitScaledInnerCartesianSystem() : null;
	}
	
	
	@Override
	public float getManipulatorSize() {
		return (m_itemReference != null)? m_itemReference.getManipulatorSize() : 0.0f;
	}
	
	

    /**
     * On écrit le format binary
     * @param params Les paramètres d'écriture (flux de sortie et version du format)
     */
	 @Override
	 public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
	 { 

		 // Formats not strictly newer than the legacy threshold get only the sphere center and
		 // radius, or nothing when the reference is not a sphere.
		 String formatVersion = params.getVersionIdSanitized();
		 VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
		 if (!(VersionNumber.isStrictlyNewer(versionNumber, RvDEItemLegacyManager.versionNumber_HandleLegacyItems)))
		 {
			 if ( m_itemReference != null && m_itemReference instanceof RvSphereItem)
			 {
				 try {
					 RvSiteStructure siteStructure = getRelatedSiteStructure();
					 // The locator may be null when there is no site structure or the source name
					 // is unknown; the coordinates are written through it either way.
					 RvLocator locator = (siteStructure != null) ? siteStructure.getLocator(sourceLocatorName()) : null;
					 Point3f C = ((RvSphereItem) m_itemReference).getCenter();
					 RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(C, locator, params.getDataOut());
					 params.getDataOut().writeFloat(((RvSphereItem) m_itemReference).getRadius(false));
				 } catch(Exception e) {
					 Rvlog.logger.error("Error while writing RvRFItem: " +Rvlog.toString(e));
				 }
			 } else {
				 Rvlog.logger.error("Error while writing RvRFItem (volume isn't a Sphere item): " +id());  
			 }
			 return;
		 }

		 try {

			 DataOutputStream dataOut = params.getDataOut();

			 // Field order: reference flag and data, center flag, quality ordinal, workflow
			 // status, joined status lines, transparency, tag count, tags. readBinarySpecificData
			 // reads the same sequence.
			 dataOut.writeBoolean(m_itemReference != null);
			 if(m_itemReference != null){
				 m_itemReference.writeBinary(params);
			 }
			 dataOut.writeBoolean(m_bIsCenterSet);

			 dataOut.writeInt(getLocalisationQuality().ordinal());
			 // A null workflow status is written as an empty string, so it reads back as "".
			 dataOut.writeUTF(m_workflowStatus != null? m_workflowStatus : "");
			 String str = "";
			 if(!RvUtil.isNullOrEmpty(m_statusInfoList)){
				 for (String s : m_statusInfoList) {
					str += (Strings.isEmpty(str)? "" : "#")+s;
				 }
			 }
			 // The joined status is always written, as "" when there are no lines; the reader then
			 // leaves the list null.
			 dataOut.writeUTF(str);

			 dataOut.writeFloat(overridenTransparency());


			 
				int nbTags = m_tagManager.nbConfigurationItems(); 
				// The count precedes the elements so the reader knows how many to read.
				dataOut.writeInt(nbTags);
			 
				Set<Map.Entry<Object, Object>> set = m_tagManager.getiterableSet();
				for (Map.Entry<Object, Object> entry : set) {

					RvTagElement elem = (RvTagElement)entry.getValue();
					// Each tag receives both the raw and the sanitized format version.
					elem.writeBinary(dataOut, params.getVersionId(), formatVersion);
				}
				
				return;

		 } catch (Exception e) {
			 Rvlog.logger.error("Error while writing RvRFItem: "+Rvlog.toString(e)); 
		 }
		 
	 }

     /*
     * Fonction de lecture des données binaires
     * @param dis Le flux utilisé pour lire l'objet
     * @return Si la lecture des données s'est bien passé ou non
     */
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {

		// A missing version is treated as "v1.0" after trimming and lower-casing.
		String formatVersion = ((versionId != null) ? versionId : "V1.0").trim().toLowerCase();

		RvSiteStructure siteStructure = (getRelatedProject() != null) ? getRelatedProject().getRelatedSiteStructure() : null;
		try {
			
			// Cleared first so that a stream with no reference leaves none from a previous load.
			m_itemReference = null;
			
			if(dis.readBoolean()){
				m_itemReference = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null);
				// The new reference takes this item's basis color as an override color.
				m_itemReference.setOverrideColor(getBasisColor(), false, false);
			}
			
			m_bIsCenterSet = dis.readBoolean();
			
		
				// Ordinal index into Quality. An out-of-range value throws, the exception is
				// caught below, and the method returns false.
				setLocalisationQuality(Quality.values()[dis.readInt()]);
				m_workflowStatus = dis.readUTF();
				
				m_statusInfoList = null;
				
				String str = dis.readUTF();
				// An empty string leaves the list null, matching what the writer emits when there
				// are no status lines.
				if(Strings.isNotEmpty(str)){
					String[] tmpSplit2 = str.trim().split("#");
					m_statusInfoList = new ArrayList<String>();
					for (String status : tmpSplit2) {
						m_statusInfoList.add(status);
					}
				}
				
	
				// Reading the float keeps the stream aligned with the writer; the value itself is
				// replaced by the default below.
				dis.readFloat(); // à vérifier si besoin, non ?
				
				
				// A fresh manager is filled from exactly the count read, in stream order.
				m_tagManager = new RvConfigurationManager();
				int nbTags = dis.readInt();

				for(int i=0;  i< nbTags; i++)
				{
					RvTagElement elem = new RvTagElement();
					elem.readBinary(dis, versionId, formatVersion, siteStructure);
					elem.compile();
					addTagElement_DUM(elem);
				}
				
				
				
				// TODO ajouter une propriété pour régler l'override transparency, de 10 à 80%
				setOverriddenTransparency(defaultTransparency, false);
				
				// True only when every field was read without an exception.
				return true;
			
		} catch (Exception e) {
			Rvlog.logger.error("Error occured while reading binary of RFItem : "+e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}
	
	
	
	
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency,
			boolean colored) {
		// All arguments are ignored; the reference's default mesh is returned.
		return (m_itemReference != null)? m_itemReference.getMesh() : null;
	}

	@Override
	public boolean canProvideMesh(){
		// A mesh is available only when a reference exists and it can provide one.
		if((m_itemReference != null) && (m_itemReference.canProvideMesh())){
			return true;
		}
		return false;
	}
	



	@Override
	public Object invoke(String fcn_name, String...strings) {
		
		// Script-style accessor names. "workflowStatus" maps to getWorkflowStatus, and unknown
		// names go to the base class.
		switch (fcn_name) {
		case "nbTagElements":
			return nbTagElements();
			
		case "getLocalisationQualityStr":
			return getLocalisationQualityStr();
			
		case "getLocalisationQuality":
			return getLocalisationQuality();
			
		case "editionMode":
			return editionMode();
			
		case "editionModeStr":
			return editionModeStr();
		case "workflowStatus":
			return getWorkflowStatus();
		
		default:
			break;
		}

		return super.invoke(fcn_name, strings);
	}
	
    
    
    
    
	/**
	 * Calcule la position 3D du RF à partir des demi-droites issues des stations
	 * et des points du nuage trouvés dans ces directions, puis met à jour la qualité
	 * de localisation, les tagElements et les informations de status.
	 */
	public void calculerProjection_RFItem_en3D(List<float[]> lesDemiDroitesDuCentreThisRF, List<Point3d> lesPointsDuCloudDuCentreThisRF, List<RvLocator> lesLocatorsThisRF, List<RvLocator> lesLocatorsUHDThisRF)
	{
		// The four lists are parallel: entry i holds station i's half-line, its cloud point or
		// null, its standard locator and its UHD locator. Each UHD locator must have a tag element
		// in this item.
		Rvlog.logger.debug("calcul pour item "+ getName());
		
		// initialise les tags
		
		Set<Map.Entry<Object, Object>> set = m_tagManager.getiterableSet();
		// Every stored tag is first graded LOW; later branches raise only the tags of stations
		// that have cloud points.
		for (Map.Entry<Object, Object> entry : set) {
			RvTagElement elem = (RvTagElement)entry.getValue();
			elem.setLocalisationQuality(Quality.LOC_QUALITY_LOW);
		}
		
		

		// on retient toutes les indices où le cloud de points était dispo
		List<Integer> resultsWithPoints = new ArrayList<Integer>();
		// Collects the station indices that have a cloud point; only these take part in the subset
		// search.
		for(int i=0; i<lesDemiDroitesDuCentreThisRF.size(); i++){
			Point3d unPoint = lesPointsDuCloudDuCentreThisRF.get(i);
			if(unPoint != null){
				resultsWithPoints.add(i);
			}
		}
		
		
		// il y a donc nbPointsFound points déjà trouvés dans le nuages !
		int nbPointsFound = resultsWithPoints.size();
		
		int nbMax = lesDemiDroitesDuCentreThisRF.size();
		
		// un tableau qui contiendra les index retenu
		List<Integer> retainedPointIndices = null;

		
		RvLocator bestLocator = null;
		Point3f itemCenter = null; 
		
		// With no point, the center is placed along the first half-line at RvTag's station
		// distance. This needs at least one half-line, and the overall quality is LOW.
		if(nbPointsFound == 0){
			
			Rvlog.logger.error("No point related to RF '"+ getName()+"' found in point cloud");
			
			// si aucun point, on se place en LOW le long de la première demi-droite
			int selectedIndex = 0;
			bestLocator = lesLocatorsThisRF.get(selectedIndex);
			float[] demiDroite = lesDemiDroitesDuCentreThisRF.get(selectedIndex);
			Point3f fromThisPosition = new Point3f(demiDroite[0], demiDroite[1], demiDroite[2]);
			Vector3f tagCenterDirection = new Vector3f(demiDroite[3], demiDroite[4], demiDroite[5]);
			itemCenter =  RvUtilGeom.additionne(fromThisPosition, tagCenterDirection, RvTag.getDistFromStationEye());

			// NO TAG ELEM HERE
			
			setLocalisationQuality(Quality.LOC_QUALITY_LOW);
			
		} else if(nbPointsFound == 1){
			// With one point, that point becomes the center and its tag and the item are graded
			// MEDIUM. The tag must exist, or the next call fails with a null pointer.
			int i = resultsWithPoints.get(0);
			
			bestLocator = lesLocatorsThisRF.get(i);
			itemCenter = new Point3f(lesPointsDuCloudDuCentreThisRF.get(i)); // 3d-copie par valeur
						
			RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(i);
			RvTagElement relatedTagElement = getTagElementIfExists(relatedLocatorUHD);
			relatedTagElement.setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM);
			setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM);
			
		}else if(nbPointsFound < RvTag.s_nbMaxTagElementAllowedForLocalisation){
			
			// From two points up to the RvTag limit, all subsets are searched from the largest
			// size downward, keeping the subset with the smallest mean squared spread around its
			// barycenter.
			int n = nbPointsFound;

			
			// ranger ici le résultat optimal (celui qui minimise l'écart moyen)
			RvConfigurationManager theResult = null; 
		
			// Subsets have at least two points. pMinAllowed can rise once a size is accepted,
			// cutting the loop short.
			int p1 = 2;
			int pMinAllowed = p1;
			for (int p = n; p>=pMinAllowed; p--) 
			{

				// toutes les combinaisons de p éléments parmi n 
				RvAlgoCombination comb = new RvAlgoCombination(n, p);

				// Every combination of p indices among n, so the work grows with the binomial
				// count.
				Collection<int[]> lesCombinaisonsDePelementParmiN = comb.getResults();
				int nbDeResultats = lesCombinaisonsDePelementParmiN.size();

				// Best score reset for each size, so each size keeps its own winner in a fresh
				// manager.
				double bestScore = Double.POSITIVE_INFINITY;
				RvConfigurationManager mgr = new RvConfigurationManager();
				
				for (int[] val : lesCombinaisonsDePelementParmiN)
				{
					
					List<Point3d> lesPointsDeCeSousEnsemble = new ArrayList<Point3d>();
					// de taille p

					List<Integer> lesIndicesDeCeSousEnsemble = new ArrayList<Integer>();
					// de taille p

					for (int indexInArrayVal : val) { // val est un int[] d'indices à partir de 1
						int index = resultsWithPoints.get(indexInArrayVal-1);
						lesIndicesDeCeSousEnsemble.add(index);
						lesPointsDeCeSousEnsemble.add(lesPointsDuCloudDuCentreThisRF.get(index));
					}

					// on calcule son barycentre
					double[] barycenter = new double[3];
					// Mean of the subset's points, written into barycenter.
					RvUtilStatistics.getMeanValue(lesPointsDeCeSousEnsemble, null, barycenter);

					// on calcule l'erreur aux moindres carrés associée :
					// moyenne des carrés des distances de chaque point à ce barycentre
					double scoreMoindresCarres = 0.0;
					// Mean squared distance to the barycenter. Example: two points 0.02 apart are
					// each 0.01 away, giving 0.0001, whose square root is 0.01.
					for (Point3d P : lesPointsDeCeSousEnsemble) {
						scoreMoindresCarres += RvUtilGeom.distanceCarree(P.x, P.y, P.z, barycenter[0], barycenter[1], barycenter[2]);
					}
					scoreMoindresCarres /= lesPointsDeCeSousEnsemble.size();
					

					// Strict comparison: among equal scores, the first combination keeps the
					// result.
					if(scoreMoindresCarres < bestScore){
						bestScore = scoreMoindresCarres;
						mgr.setConfigurationItem("score", bestScore);
						mgr.setConfigurationItem("barycenter", new Point3d(barycenter));
						mgr.setConfigurationItem("pointIndices", lesIndicesDeCeSousEnsemble);
					}
				}

				// meilleur score pour cette taille p de sous-ensemble
				double bestScoreFound = (Double) mgr.getConfigurationItem("score");
				
				// Best accepted score so far, infinite until a size has been accepted.
				double previousScore = (theResult != null)?  theResult.getDouble("score", Double.POSITIVE_INFINITY) : Double.POSITIVE_INFINITY; 
				
				// A size replaces the result only if it beats every accepted larger size and its
				// RMS spread is under the medium threshold.
				if(bestScoreFound < previousScore)
				{

					double ecartMoyenEnMetres = Math.sqrt(bestScoreFound);
					if(ecartMoyenEnMetres < RvTag.getDistanceQualityMed())
					{
						
						// The first acceptable size allows at most one smaller size. Example: n =
						// 5, first accepted at p = 4, so p = 3 is still tried but p = 2 is not.
						if(theResult == null){
							// premier résultat acceptable : on descend au plus d'un cran supplémentaire
							pMinAllowed = Math.max(p-1, p1);
						}
						
						
						// mgr is created anew for each size, so keeping it here is not overwritten
						// by later sizes.
						theResult = mgr;
						
						theResult.setConfigurationItem("Resultquality", Quality.LOC_QUALITY_MEDIUM);
						
						if(ecartMoyenEnMetres < RvTag.getDistanceQualityHigh()){
							theResult.setConfigurationItem("Resultquality", Quality.LOC_QUALITY_HIGH);
							break;  // on n'a pas besoin d'aller plus loin !!!
						}
					}					
				}
			} // EOF for p
			
			
			if(theResult != null){

				// The stored winner: its barycenter, the station indices of its points, and the
				// quality grade it reached.
				Point3d barycenterFound = (Point3d) theResult.getConfigurationItem("barycenter");
				retainedPointIndices = (ArrayList<Integer>) theResult.getConfigurationItem("pointIndices");
				Quality globalResultQuality = (Quality) theResult.getConfigurationItem("Resultquality");


				int subsetSize = retainedPointIndices.size();
				
				/// on recherche celui qui est le plus proche de sa station
				int nearestIndex = getNearestLocatorIndex(lesPointsDuCloudDuCentreThisRF, lesLocatorsUHDThisRF, resultsWithPoints);
				// The nearest station is chosen among all stations with cloud points, not only
				// those in the retained subset.
				RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(nearestIndex);
				
				// The preferred standard version of that station becomes the source locator.
				bestLocator = relatedLocatorUHD.getPreferStandardVersion();
				itemCenter = new Point3f(barycenterFound); // 3d-copie par valeur


				// HIGH overall only when the subset covers at least s_allowedSubsetSizeRatio times
				// the points found. Example: with four points and a ratio r, a subset of three
				// stays HIGH only if 3 >= 4r.
				switch (globalResultQuality) {
				case LOC_QUALITY_HIGH:
					// en Vert 
					if(subsetSize < RvTag.s_allowedSubsetSizeRatio*nbPointsFound){
						setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM);
					}else{
						setLocalisationQuality(Quality.LOC_QUALITY_HIGH);
					}
					break;

				case LOC_QUALITY_MEDIUM:
				default:
					// en Jaune
					setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM);
					break;
				} // EOF switch sur quality



				
				// qualité de chaque tagElement selon sa distance au barycentre retenu
				for (Integer i : resultsWithPoints) {  
					// Every station with a point, retained or not, is graded by its distance to
					// the barycenter against the high and medium thresholds.
					Quality qualityThisTagElement = Quality.LOC_QUALITY_NONE;
					
					boolean currentPointIsRetained = retainedPointIndices.contains(i);
					Point3d testpoint = lesPointsDuCloudDuCentreThisRF.get(i);
					double d = RvUtilGeom.distance(barycenterFound , testpoint);
					if(d < RvTag.getDistanceQualityHigh()){
						qualityThisTagElement = Quality.LOC_QUALITY_HIGH;
					}else if(d < RvTag.getDistanceQualityMed()){
						qualityThisTagElement = Quality.LOC_QUALITY_MEDIUM;
					}else{
						qualityThisTagElement = Quality.LOC_QUALITY_LOW;
					}
					
					relatedLocatorUHD = lesLocatorsUHDThisRF.get(i);
					RvTagElement relatedTagElement = getTagElementIfExists(relatedLocatorUHD);
					relatedTagElement.setLocalisationQuality(qualityThisTagElement);
					
				} 

			}else{  // Else du "if(theResult != null)"
				
				// No subset was tight enough, so the point nearest its station is used and the
				// quality is LOW.
				int nearestIndex = getNearestLocatorIndex(lesPointsDuCloudDuCentreThisRF, lesLocatorsUHDThisRF, resultsWithPoints);
				Point3d P = lesPointsDuCloudDuCentreThisRF.get(nearestIndex);
				RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(nearestIndex);
				
				bestLocator = relatedLocatorUHD.getPreferStandardVersion();
				itemCenter = new Point3f(P); // 3d-copie par valeur
				// en Rouge, sans possibilité de certitude
				setLocalisationQuality(Quality.LOC_QUALITY_LOW);
			}

		}else{  // en Rouge, sans possibilité de certitude
			
			// Too many points for the subset search, so the point nearest its station is used and
			// the quality is LOW.
			int nearestIndex = getNearestLocatorIndex(lesPointsDuCloudDuCentreThisRF, lesLocatorsUHDThisRF, resultsWithPoints);
			Point3d P = lesPointsDuCloudDuCentreThisRF.get(nearestIndex);
			RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(nearestIndex);
			
			bestLocator = relatedLocatorUHD.getPreferStandardVersion();
			itemCenter = new Point3f(P); // 3d-copie par valeur
			setLocalisationQuality(Quality.LOC_QUALITY_LOW);
		}
		
		
		
		
		// FIN DE LA PARTIE COMMUNE !!!

		
		m_statusInfoList = new ArrayList<String>();
		
		// initialisation commune
		m_statusInfoList.add("STATUT DU RF ET DE SA LOCALISATION :");
		// These heading lines carry no prefix; the lines that follow start with "* " or "** ",
		// which getHTMLStatusInfo turns into nested lists.
		m_statusInfoList.add("Qualité globale de localisation estimée : " + getLocalisationQualityStr() );
		m_statusInfoList.add("Présent dans " + m_tagManager.nbConfigurationItems() +
				" image UHD :");
		
		// mise à jour pour chaque locator du RF
		set = m_tagManager.getiterableSet();
		// One block per input station. Each station's UHD locator must have a tag element, or
		// getLocalisationQuality below fails.
		for(int i=0; i<lesDemiDroitesDuCentreThisRF.size(); i++){
			Point3d unPoint = lesPointsDuCloudDuCentreThisRF.get(i);
			RvLocator locUHD = lesLocatorsUHDThisRF.get(i);
			
			String msgStr = "* " + locUHD.name();
			m_statusInfoList.add(msgStr);
			
			RvTagElement relatedTagElement = getTagElementIfExists(locUHD);
			Quality elemQuality = relatedTagElement.getLocalisationQuality();
			
			
			msgStr = "** qualité de localisation estimée : " + elemQuality.toString();
			m_statusInfoList.add(msgStr);
			
			if(unPoint != null){
				double distFromCenter = RvUtilGeom.distance(locUHD.position(), unPoint);
				msgStr = "** localisé en 3D à " +RvUtil.getStringDistance(distFromCenter, 2, UnitOfLength.METRE)+" du centre de la station";
				m_statusInfoList.add(msgStr);
				
				if(itemCenter != null){
					double dist = RvUtilGeom.distance(itemCenter, unPoint);

					msgStr = MessageFormat.format("** à {0} de la position calculée du RF", RvUtil.getStringDistance(dist, 2, UnitOfLength.METRE));
				
					m_statusInfoList.add(msgStr);	
				}
				
				// Shown only when a subset was retained and this station's point is outside it.
				if(!RvUtil.isNullOrEmpty(retainedPointIndices) && !retainedPointIndices.contains(i)){
					msgStr = "** non retenu pour le calcul de localisation du RF (considéré trop distant)";
					m_statusInfoList.add(msgStr);
				}

			}else{
				msgStr = "** (non localisé en 3D)";
				m_statusInfoList.add(msgStr);
			}
			
		}
		
		
		
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////////////
		

		Mat4f mtx = getTransformationMatrix();
		// Only the translation is replaced; the rotation and scale of the current matrix are kept.
		// itemCenter is set on every branch above.
		mtx.setTranslation(new Vector3f(itemCenter)); // 3d-copie par valeur

		if(getReference() != null){
			// The reference is moved and rebuilt first; the call after it writes the same matrix
			// through the delegating override.
			getReference().setTransformationMatrix(mtx);
			getReference().makeShapeObsolete();
			getReference().calculateInnerFields();
		}
		
		setTransformationMatrix_DUM(mtx);
		m_bIsCenterSet = true;
		
		if(bestLocator != null){
			// Records the chosen station as the source locator used by the locate and export
			// methods.
			setSourceLocatorName(bestLocator.name(), false);
		}
		
		makeShapeObsolete();
		
		// Recomputes bounds once the matrix, the center flag and the shape state are all up to
		// date.
		calculateInnerFields();
		
	}

	
	
	/** to eval bestLocator */
	private static int getNearestLocatorIndex(List<Point3d> lesPointsDuCloudDuCentreThisRF, List<RvLocator> lesLocatorsUHDThisRF, List<Integer> resultsWithPoints) {
		// Returns -1 for an empty list, but callers reach it only with at least two points.
		// Squared distances are compared, and on a tie the first index is kept.
		int indmin = -1;
		double d2min = Double.POSITIVE_INFINITY;
		for (Integer i : resultsWithPoints) {
			Point3d P = lesPointsDuCloudDuCentreThisRF.get(i);
			RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(i);
			double d2 = RvUtilGeom.distanceCarree(P, relatedLocatorUHD.position());
			if(d2 < d2min){
				d2min = d2;
				indmin = i;
			}
		}
		return indmin;
	}
	

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		// A commit is treated as a finished structural change, which marks the quality as manual.
		if(prop == IRvPropertyProvider.COMMIT){
			acknowledgeStructureModificationDone();
			return true;
		}
		// The center lives in the reference, which must be non-null here. The old value is kept
		// for the change notification, and both items' shapes are rebuilt when inform is
		// requested.
		if(prop == RvDEItem.ItemProperty.CENTER){
			// le centre est porté par la géométrie de référence
			Object prev = getReference().getValue(prop);
			getReference().setValueDirect(prop, newValue, false);
			dispatchPropertyChange(prop, prev);
			setLocalisationQuality(Quality.LOC_QUALITY_MANUAL);
			if(bInformWorld){
				makeShapeObsolete();
				fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
				fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
				getReference().fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
			}
			return true;
		}
		return super.setValueDirect(prop, newValue, bInformWorld);
	}

	@Override
	public Object getValue(IProperty prop) {
		if(prop == RvDEItem.ItemProperty.CENTER){
			// Also requires a reference; no fallback exists for the center.
			return getReference().getValue(prop);
		}
		if(prop == RFProperty.RADIUS){
			// Sphere references report their radius; any other reference, or none, reports 0.1.
			return (m_itemReference instanceof RvSphereItem)? ((RvSphereItem)m_itemReference).getRadius(false) : 0.1f;
		}
		if(prop == RFProperty.NUM_TAGS){
			return nbTagElements();
		}
		if(prop == RFProperty.LOC_QUALITY){
			// The translated label, unlike getLocalisationQualityStr, which returns the constant
			// name.
			return getLocalisationQuality().getTranslatedName();
		}
		return super.getValue(prop);
	}

	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		// radius, tag count and quality follow from the tags: they are shown, not entered
		return prop.as(RFProperty.class) != null ? IProperty.EditableState.READ_ONLY : super.isPropertyEditable(prop, context);
	}

	/** Passe au status suivant de statusTable ; après le dernier, on revient à l'indice lowerIndice */
	public void moveToNextWorkflowStatus(int lowerIndice) {
		// statusTable must be set. Example: for table [A, B, C] and lowerIndice 1, A moves to B
		// and C wraps to B. A status not in the table is left unchanged.
		String currentStatus = getWorkflowStatus();
		for(int i=0; i<statusTable.length; i++){
			if(statusTable[i].equals(currentStatus)){
				if(i == statusTable.length-1){
					setWorkflowStatus(statusTable[lowerIndice], true);
				}else{
					setWorkflowStatus(statusTable[i+1], true);
				}
			}
		}
	}

	public List<String> getAllSourceStandardLocatorNames() {
		List<String> srcLocators = new ArrayList<String>();
		// The source locator comes first, then the standard name of each tag's UHD locator, so
		// names can repeat.
		if(!RvUtil.isNullOrEmpty(m_srcLocatorName)){
			srcLocators.add(sourceLocatorName());
		}
		List<RvLocator> allSourceUHDLocator = getAllSourceUHDLocator();
		for (RvLocator uhdLoc : allSourceUHDLocator) {
			if(uhdLoc.getStandardVersion() != null){
				srcLocators.add(uhdLoc.getStandardVersionName());
			}
		}
		if(srcLocators.isEmpty()){
			Rvlog.logger.warn("ATTENTION : aucun locator trouvé pour ce RF => on va lancer le calcul de getBestVisibleLocator => CE CALCUL PEUT ETRE COUTEUX !!!!");
			// Runs only when no name was found; arguments are passed unchanged to
			// getBestVisibleLocator.
			RvLocator bestVisibleLocator = getBestVisibleLocator(false, true, true);
			if(bestVisibleLocator != null){
				srcLocators.add(bestVisibleLocator.name());
			}
		}
		return srcLocators;
	}


	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		Component component = e.component();
		// The tag browser supplies its own menu for this item; any other component gets the base
		// menu.
		if (component instanceof RvRFBrowser)
		{
			RvRFBrowser browser = (RvRFBrowser) component;
			return browser.getContextualMenuItems_RvRFItem(e.with(this));
		}

		return super.getContextualMenuItems(e);
	}

	/**
	 * Concatène les lignes de status, une par ligne
	 * @param statusInfoList les lignes de status
	 * @return le texte obtenu
	 */
	public static String getStatusInfo(List<String> statusInfoList) {
		// Each line is followed by a newline. Example: [A, B] gives "A\nB\n".
		StringBuilder sb = new StringBuilder();
		for (String s : statusInfoList)
			sb.append(s+"\n");
		return sb.toString();
	}

	/**
	 * Construit la version HTML des informations de status
	 * @return le texte HTML
	 */
	public String getHTMLStatusInfo() {
		StringBuilder sb = new StringBuilder();
		boolean isSection = false;
		boolean isSubSection = false;
		boolean isFirstLine = true;
		
		sb.append("<HTML>");
		
		sb.append("<style>");
		sb.append("ul.locator {color: #fff;display: block;list-style-type:disk;margin:10;margin-bottom: 20;padding: 10;}");
		sb.append("ul.section {color: #aaa;display: block;list-style-type:none;margin:0;margin-left: 10;padding: 0;}");
		sb.append("</style>");
		
		List<String> statusInfoList = getStatusInfoList();
		
		// Without status lines, a fixed message is returned instead of the list.
		if(statusInfoList == null)
		{
			sb.append("<h4>Ce 'RF' ne dispose pas d'information de détection <br></h4>");
			sb.append("</HTML>");
			return sb.toString();
		}
		
		for (String s : statusInfoList)
		{
			// "** x" does not start with "* ", so the two prefixes are told apart. A "* " line
			// opens a locator list that stays open while prefixed lines follow.
			boolean startWithHashtag = s.startsWith("* ");
			boolean startWith2Hashtag = s.startsWith("** ");
			if(startWithHashtag && !isSection) 
			{
				isSection = true;
				sb.append("<ul class='locator'>");
			}else if(startWith2Hashtag && !isSubSection)
			{
				isSubSection = true;
				sb.append("<ul class='section'>");
				
			}


			// Inside a list, the prefixes are removed and the line becomes an item. Outside, the
			// first line is a heading and later lines end with a break.
			if(isSection || isSubSection){
				sb.append("<li>"+s.replace("** ","").replace("* ","")+"</li>");
			}else{
				if(isFirstLine)
				{
					sb.append("<h3>"+s+"<br>"+"</h3>");
					isFirstLine = false;
				}else{
					sb.append(s+"<br>");
				}

			}
				
			
			boolean isInSection = (startWithHashtag || startWith2Hashtag);
			
			// A line without a prefix closes the locator list; each "** " line's section list is
			// closed right after that line.
			if( !isInSection && isSection) 
			{
				isSection = false;
				sb.append("</ul>");
			}else if(startWith2Hashtag && isSubSection){
				isSubSection = false;
				sb.append("</ul>");
			}	
		}
		
		
		
		
		sb.append("</HTML>");
		return sb.toString();
	}

	
	@SuppressWarnings("unused")
	public void changeStation(RvPanelPointOfView povPanel)
	{
		// on passe au tagElement suivant celui du locator courant (ou on affiche celui-ci en UHD)
		
	       RvSiteStructure siteStructure = getRelatedSiteStructure();
	       // Without a site structure, a locator or a second tag there is nowhere to switch to.
	       if(siteStructure == null) return;
	       
	       
			RvPov pov = (povPanel != null)? povPanel.canvas().getPointOfView() : null;		
			RvLocator locator = (pov != null)? pov.usedLocator() : null;	
			if(locator == null) return;
			String stdlocname = (locator != null)? locator.getStandardVersionName() : null;
			boolean isHighResoCurrentlyDisplayed = locator.isUHD();
			
	       RvConfigurationManager tagMgr = getTagManager();
	       int nbTagElements = (tagMgr != null)? tagMgr.nbConfigurationItems() : 0;
	       if(nbTagElements <= 1) return;
	       
	       int nextIndex = -1;
	       
	       
	       // Finds the current station by its standard name. In UHD it moves to the next tag,
	       // wrapping around; otherwise it stays on the same station to show it in UHD. Example: 3
	       // tags, index 2 in UHD gives 0.
	       for (int i = 0; i < nbTagElements; i++) {
	    	   String locatorNameStandardVersion = (String) tagMgr.configurationItemKey(i);
	    	   if((stdlocname.equals(locatorNameStandardVersion))){
	    		   nextIndex = (isHighResoCurrentlyDisplayed)? ((i+1) % nbTagElements) : i;
	    		   break;
	    	   }
	       }
	       
	       if(nextIndex == -1) return;
	       
	   	String nextLocatorNameStandardVersion = (String) tagMgr.configurationItemKey(nextIndex);
		
	   	RvLocator nextLocator = siteStructure.getLocator(nextLocatorNameStandardVersion);

		RvLocator nextLocatorUHD = nextLocator != null? nextLocator.getHighResoVersion() : null;
		if(nextLocatorUHD == null) return;

		Point3f center = getCenter();
		// When the target is the UHD version of the station on screen, that panel swaps to UHD
		// aiming at the center; otherwise the item is shown through the target UHD locator.
		if(nextLocatorUHD.getStandardVersion() == locator)
		{
			// on déclenche explicitement le swap UHD sans jouer sur la position du pointAt
			povPanel.switchLocatorSCANUHDMode(new Point3d(center));
		}else{
			RvAppState appState = appState();
			if(appState != null) appState.showElementInImposedPov(this, nextLocatorUHD, null);
		}
	}
	
	public boolean checkIfChangeStationMakesSense(RvPanelPointOfView povPanel)
	{
	       // Repeats changeStation's checks without acting, so both must keep the same conditions.
	       RvSiteStructure siteStructure = getRelatedSiteStructure();
	       if(siteStructure == null) return false;
	       
	       
			RvPov pov = (povPanel != null)? povPanel.canvas().getPointOfView() : null;		
			RvLocator locator = (pov != null)? pov.usedLocator() : null;	
			if(locator == null) return false;
			String stdlocname = (locator != null)? locator.getStandardVersionName() : null;
			boolean isHighResoCurrentlyDisplayed = locator.isUHD();
			
	       RvConfigurationManager tagMgr = getTagManager();
	       int nbTagElements = (tagMgr != null)? tagMgr.nbConfigurationItems() : 0;
	       if(nbTagElements <= 1) return false;
	       
	       int nextIndex = -1;
	       
	       
	       for (int i = 0; i < nbTagElements; i++) {
	    	   String locatorNameStandardVersion = (String) tagMgr.configurationItemKey(i);
	    	   if((stdlocname.equals(locatorNameStandardVersion))){
	    		   nextIndex = (isHighResoCurrentlyDisplayed)? ((i+1) % nbTagElements) : i;
	    		   break;
	    	   }
	       }
	       
	       if(nextIndex == -1) return false;
	       
	   	String nextLocatorNameStandardVersion = (String) tagMgr.configurationItemKey(nextIndex);
		
	   	RvLocator nextLocator = siteStructure.getLocator(nextLocatorNameStandardVersion);

		RvLocator nextLocatorUHD = nextLocator != null? nextLocator.getHighResoVersion() : null;
		if(nextLocatorUHD == null) return false;

		return true;
	}

	@SuppressWarnings("unused")
	public RvDEElement.LocateInfo getBestLocateInfoInPanelPointOfView(RvLocator imposedLocator, boolean bAllowUHDs) {
		
		RvSiteStructure siteStructure = getRelatedSiteStructure();
		if(siteStructure == null) return null;

		// An imposed locator is used as given. Otherwise the stored source name or the best
		// visible locator is used, then converted to its preferred standard version.
		RvLocator srcLoc = imposedLocator;
		if(srcLoc == null){
			if(m_srcLocatorName != null){
				srcLoc = siteStructure.getLocator(m_srcLocatorName);
			}
			
			if(srcLoc == null){
				srcLoc = getBestVisibleLocator(bAllowUHDs, true, true);
			}

			/** on utilise toujours l'équivalent moyenne résolution */
			if (srcLoc != null)
				srcLoc = srcLoc.getPreferStandardVersion();
		}
		
		IRvProject locatorProject = RvProjectManager.getRelatedProject(srcLoc);
		// The locator's project must exist, be accessible and be valid, or no view is suggested.
		if((locatorProject == null) || (locatorProject.isRestrictedAccess()) || (!locatorProject.isValid())){
			
			// TODO Gérer le point d'entrée sur la MultiStructure
			
			return null;
		}

		if(srcLoc == null) return null;
		
       // On se place en tête-au-centre EN COORDONNEES DATA
		
		RvBoundingBox BB = getBoundingBox();
		// The bounding box is needed on both paths: for the target point, and to make sure bounds
		// were computed.
		if(!RvBoundingBox.isValid(BB)){
			Rvlog.logger.error("item "+getName()+": unable to show item in pov because item bounding box is not correctly set");
			return null;
		}
		
		RvTagElement tagElem = getTagElementIfExists(srcLoc);
		Vector3f tagElemDirInDataSys = (tagElem != null)? tagElem.getTagCenterDirectionInDataSystem() : null;

		
		Point3d eyeInDataSys = RvProjectManager.getPoint(srcLoc.position(), srcLoc.getRelatedProject(), getRelatedProject());
		Point3d pointAtInDataSys = null;
		Double fov = null;

		
		double size1m = 0.0;
		// A non-UHD locator, or a missing tag or tag direction, aims at the box center; otherwise
		// the view aims along the tag direction.
		if(!srcLoc.isUHD() || (tagElem==null) || (tagElemDirInDataSys == null)){
			
			pointAtInDataSys = BB.center();
			
			Vector3d centerDirInDataSys = RvUtilGeom.vecteurUnitaire(eyeInDataSys, pointAtInDataSys);
			if(centerDirInDataSys == null)  return null;
			
			RvCartesianSystem planeAt1m = new RvCartesianSystem();
			// A point one unit along the viewing direction is the origin of a plane perpendicular
			// to it.
			Point3d centerAt1m = RvUtilGeom.additionne(eyeInDataSys, centerDirInDataSys);
			
		    planeAt1m.setOrigin(centerAt1m); // le centre à 1 m de la caméra
		    // axe vertical = centerDirInDataSys
		    planeAt1m.setVerticalAxis(centerDirInDataSys, false);
		    
		    // on récupère le bounding box 2D des coins projetés sur le plan à 1 m
		    RvBoundingBox2D BB1m = new RvBoundingBox2D();
		    // The eight box corners are projected onto that plane, and their 2D extent gives the
		    // apparent size at one metre.
		    for(int i=0; i<8; i++){
		    	Point3d corner = BB.corner(i, false);
			    Point3d cornerAt1m = RvUtilGeom.projectionSurPlan(corner, centerAt1m, centerDirInDataSys, eyeInDataSys);
				double u = planeAt1m.getLocalX(cornerAt1m.x, cornerAt1m.y, cornerAt1m.z); 
				double v =  planeAt1m.getLocalY(cornerAt1m.x, cornerAt1m.y, cornerAt1m.z); 
				BB1m.add(u, v);
		    }
		    
		    size1m = Math.max(BB1m.lengthX(), BB1m.lengthY());
		    // Example: size 0.5 gives 2 * atan(0.5), about 0.927 rad; times the default factor
		    // 4.0, that is about 3.71 rad.
		    double angle1m = 2*Math.atan2(size1m, 1);	
	        fov = getRatioAngleInflate()*angle1m;
		    
		}else{
			// on vise la direction du centre du tag
			
			pointAtInDataSys = RvUtilGeom.additionne(eyeInDataSys, tagElemDirInDataSys);
	    	// The square root of the tag's area on the unit sphere serves as its angular size.
	    	// Example: area 0.01 gives 0.1, and 2 * atan(0.1) * 6 is about 1.20 rad.
	    	double tagElemAreaUnit = tagElem.getAreaOnUnitSphere();
	    	size1m = Math.sqrt(tagElemAreaUnit);
	        double angle1m = 2*Math.atan2(size1m, 1);	
	        fov = getRatioAngleInflateTagElem()*angle1m;
		}
		
		if(pointAtInDataSys == null)  return null;
		Rvlog.logger.debug("Suggested fov: "+RvUtil.getStringAngle(fov.doubleValue()));

		RvDEElement.LocateInfo locateInfo = new RvDEElement.LocateInfo();
		// The locator, field of view and target point are all in this item's project data system.
		locateInfo.m_locator = srcLoc;	
		locateInfo.m_dFOV = fov;
		locateInfo.m_ptTarget = pointAtInDataSys;
		locateInfo.m_project = getRelatedProject();
		return locateInfo;

	}

	
	
	@Override
	public Mat4f getCopyMatrixFromShapeToData(){
		
		// The reference's shape-to-data matrix when one exists, otherwise the base matrix.
		if(m_itemReference == null) return super.getCopyMatrixFromShapeToData();
		
		return m_itemReference.getCopyMatrixFromShapeToData();
	}

	
	@Override
	public boolean needOptimisationOCL() 
	{
		// Always true for this item type, whatever its content.
		return true;
	}
}
