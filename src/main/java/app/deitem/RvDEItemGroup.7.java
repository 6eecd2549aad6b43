package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.group.RvGroupStructureNode;
import app.site.RvSiteStructure;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.util.Pair;

import object.misc.RvSnapshotItem;

import org.jogamp.java3d.Canvas3D;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.gen.StreamUtil;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

public class RvDEItemGroup extends RvDEElement implements IRvElement {

	/**
	 * Items use a copy-on-write list, so iterating, as the exports do, sees a snapshot and does
	 * not fail if items change meanwhile. Children use a plain list.
	 */
	@NotNull private final List<RvDEItem> m_items = new CopyOnWriteArrayList<>();
	@NotNull private final List<RvDEItemGroup> m_children = new ArrayList<>();
	private RvDEItemGroup m_parent = null;

	private Pair<RvDEItem, RvPivot> m_selectedPublicItemPivot;

	//	---------------------------------------------------------------------------------------------
	//	RvDEElement
	//	---------------------------------------------------------------------------------------------
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// A group has no surface of its own, so it reports an infinite signed distance.
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public void calculateInnerFields() {
		// Called only for its side effect of computing the bounding box before opacity is derived.
		getBoundingBox(); // call getBoundingBox for calculation
		setOpaque(isAnyRelatedItemOpaque());
	}

	/**
	 * Post-order: items and child groups are finalized first, then the box is marked dirty so it
	 * is rebuilt from their results, then this group's own fields are computed. Reordering would
	 * compute this group from stale child boxes.
	 */
	public void postImportFinalize() {
		forAllItems(RvDEElement::calculateInnerFields);
		forAllChildren(RvDEItemGroup::postImportFinalize);
		setDirtyBoundingBox();
		calculateInnerFields();
	}

	@Override
	public void resumeGhostMode() {
	}

	//	---------------------------------------------------------------------------------------------
	//	method implementations from interface IRvElement
	//	---------------------------------------------------------------------------------------------

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override
	public void setFullyCreated(boolean val) {
	}

	@Override
	public boolean isFullyCreated() {
		return true;
	}

	@Override
	public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		// XXX improve? Maybe Bounding Box as 8 vertices
		return null;
	}

	@Override
	public int selectedVertexIndex() {
		// XXX improve? Maybe Bounding Box as 8 vertices
		return 0;
	}

	@Override
	public boolean setSelectedVertexIndex(int s) {
		// XXX improve? Maybe Bounding Box as 8 vertices
		return false;
	}

	public Pair<RvDEItem, RvPivot> getSelectedPublicItemPivot() {
		return m_selectedPublicItemPivot;
	}

	public void setSelectedPublicItemPivot(Pair<RvDEItem, RvPivot> pivot) {
		m_selectedPublicItemPivot = pivot;
	}

	@Override
	public void updatePivotWith(int i, @NotNull RvPivot thisPivot) {
	}

	@Override
	public Points.Point3f getBestPickPivot() {
		// The best pick pivot is computed from the current properties.
		return getAbsolutePivotPosition(getCurrentProperties());
	}

	/**
	 * Returns the public pivots (default, structure and user-defined) of all descendant items.
	 */
	public List<Pair<RvDEItem, RvPivot>> getPublicItemPivots() {
		// For each descendant item, public pivots are collected in this order: default, structure,
		// user-defined.
		List<Pair<RvDEItem, RvPivot>> publicItemPivots = new ArrayList<>();
		forAllItemsRecursive(item -> {

			RvPivot pivot = item.getDefaultPivot();
			if (pivot.isPublic()) publicItemPivots.add(new Pair<>(item, pivot));

			int nbStruct = item.nbStructurePivots();
			for (int i = 0; i < nbStruct; i++) {
				pivot = item.getStructurePivot(i);
				if (pivot.isPublic()) publicItemPivots.add(new Pair<>(item, pivot));
			}

			int nbUserDef = item.nbUserDefinedPivots();
			for (int i = 0; i < nbUserDef; i++) {
				pivot = item.getUserDefinedPivot(i);
				if (pivot.isPublic()) publicItemPivots.add(new Pair<>(item, pivot));
			}
		});
		return publicItemPivots;
	}

	@Override
	public int nbStructurePivots() {
		return 0;
	}

	@Override
	public int nbUserDefinedPivots() {
		return 0;
	}

	/**
	 * Returns this Item Group's default pivot, placed at the center of its bounding box.
	 * @return the default pivot, or null if the bounding box is not valid
	 */
	@Override
	public RvPivot getDefaultPivot() {
		RvBoundingBox bb = getBoundingBox();
		// Null when the box is invalid; callers must handle it. Each call builds a new pivot
		// object.
		if (!RvBoundingBox.isValid(bb)) return null;

		RvPivot centricPivotInDataSys = new RvPivot();
		centricPivotInDataSys.setEnabled(true);
		centricPivotInDataSys.setName(RvPivot.PIVOT_NAME_ORIGIN.toString());
		centricPivotInDataSys.setType(RvPivot.TypePivot.DEFAULT);
		centricPivotInDataSys.setPosition(bb.getCenter());
		centricPivotInDataSys.setId(2L);
		centricPivotInDataSys.setInDataSystem(true);
		return centricPivotInDataSys;
	}

	@Override
	public RvPivot getStructurePivot(int i) {
		return null;
	}

	@Override
	public RvPivot getUserDefinedPivot(int i) {
		return null;
	}

	@Override
	public Matrices.Mat4f getTransformationMatrixByRef() {
		// A group has no transform of its own; both the matrix and its inverse are identity.
		return RvMatrixTransformation.getIdentity4f();
	}

	@Override
	public Matrices.Mat4f getTransformationMatrixInverseByRef() {
		return RvMatrixTransformation.getIdentity4f();
	}

	@Override
	public boolean allowsEditingInFrameType(RvAppState.FrameType frameType) {
		return !isLocked();
	}
	
	@Override
	public boolean itemCanBeEdited() {
		if (isLocked()) return false;
		// Inside an assembly only the assembly root group can be edited.
		if (isAssembly() && getAssemblyRoot() != this) return false;
		return true;
	}
	
	@Override
	public boolean itemCanBeEdited(RvLocator locator) {
		return !isLocked();
	}
	

	//	---------------------------------------------------------------------------------------------

	// Not needed
	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
			double distanceThresholdPix) {
		return -1; 
	}

	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
			double distanceThresholdPix) {
		return -1; 
	}

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye,
			double distanceThresholdPix) {
		return -1; 
	}

	@Override
	public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas, Points.Point3d eye,
			Vectors.Vector3d direction, double distanceThresholdPix) {
		return -1; 
	}

	@Override
	public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas) {
	}

	@Override
	public int nbVerticesOverlay() {
		return 0; 
	}
	
	@Override
	public Points.Point2i vertexOverlay(int index, RvCanvas3D cvs) {
		return null; 
	}

	@Override
	public int selectedVertexOverlayIndex(Canvas3D canvas) {
		return -1; 
	}

	@Override
	public int nbVertices() {
		return 0; 
	}

	@Override
	public boolean insertVertexMode() {
		return false; 
	}

	@Override
	public void setInsertVertexMode(boolean val) {
	}

	@Override
	public boolean isPointLike() {
		return false;
	}

	@Override
	public void makeShapeObsolete() {
	}

	@Override
	public boolean selectOverlay(int pixelPosX, int pixelPosY, RvCanvas3D canvas) {
		return false;
	}

	//	---------------------------------------------------------------------------------------------

	public String inspect() {
		StringBuilder s = new StringBuilder(200);
		if (m_parent != null) {
			s.append("Parent: " + m_parent.name() + " id: " + m_parent.id() + "\n");
		}
		inspect(s);
		return s.toString();
	}

	public void inspect(StringBuilder s) {
		s.append("Group: " + name() + " id: " + id() + "\n");
		for (RvDEItem item : items()) {
			s.append("  Item: " + item.name() + " GroupID: " + item.getItemGroupId() + "\n");
		}
		for (RvDEItemGroup g : m_children) {
			g.inspect(s);
		}
	}

	//=========================================================================
	//
	// EXPORTS
	//
	//=========================================================================
	@Override
	public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath) {
		if (relativeGp == null) 
			relativeGp = this;
		String path = getPathPDMS(relativeGp, exportFullPath);
		lines.add("NEW " + levelType + " " + (path != null ? " " + path : "")); // we assume even the requested LEVEL type is right for this node

		String levelTypeChildren = RvUtilFormat.getSubLevelTypePDMS(levelType);

		// export items
		if (!RvUtil.isNullOrEmpty(m_items)) {
			for (RvDEItem item : m_items) {
				List<String> linesThisItem = item.getDescriptionExportPDMS(relativeGp, mtxDelta, levelTypeChildren, exportFullPath);
				if (!RvUtil.isNullOrEmpty(linesThisItem)) lines.addAll(linesThisItem);
			}
		}

		// recursive call on children				
		if (!RvUtil.isNullOrEmpty(m_children)) {
			// The same relativeGp is passed down, so every nested path stays relative to the
			// export root, while children use the sub-level type.
			for(int j=0;j<m_children.size(); j++)
				m_children.get(j).exportPDMS(lines, profondeur+1, relativeGp, mtxDelta, levelTypeChildren, exportFullPath);
		}
		lines.add("END");
	}

	public String getPathPDMS(RvDEElement rootNode, boolean exportFullPath) {
		// Example: name "Pipe A" gives "/PipeA". With full path and a parent other than the root,
		// the parent's structure path relative to the root is prefixed.
		String path = "/" +  (RvUtil.withoutAccent(getName() != null ? getName() : ""));
		if (exportFullPath && rootNode instanceof RvDEItemGroup rootGroup && m_parent != null && m_parent != rootGroup ) { // if we need full path, parent group is not root group, item has parent located...
			RvGroupStructureNode rootGsNode = ((RvDEItemGroup)rootGroup).getGroupStructureNode();
			path = RvUtil.withoutAccent("/" + m_parent.getGroupStructureNode().pathRelativeTo(rootGsNode)) + path;
		}

		// Spaces are removed after any prefix is added, so this covers the whole path.
		path = path.replaceAll(" ", "");   	// PDMS path can have no space
		return path;
	}

	@Override
	public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp, ArrayList<Color> allColors, Matrices.Mat4d mtxDelta) {

		if (relativeGp == null) 
			relativeGp = this;
		// CNTB
		lines.add("CNTB");
		lines.add("\t 1 \t 2");
		RvGroupStructureNode gsnode = getGroupStructureNode();
		String rootPath = "";
		// Only a group root other than this one with a structure node yields a relative path;
		// otherwise the group's own name is written.
		if (relativeGp instanceof RvDEItemGroup && gsnode != null && relativeGp != this) {				
			rootPath = gsnode.pathRelativeTo(((RvDEItemGroup)relativeGp).getGroupStructureNode());     		
		}
		else  {
			rootPath = name();
		}
		lines.add(RvUtil.withoutAccent(rootPath));
		lines.add("\t 0\t 0\t 0");
		Color myColor = color();
		// The palette is shared across the whole recursion and each color keeps the index of its
		// first occurrence. With [red] and myColor blue, blue gets index 1 and is appended; a
		// later blue reuses 1.
		int colorIndex = allColors.indexOf(myColor);
		if (colorIndex == -1) {
			colorIndex = allColors.size();
			allColors.add(myColor);
		}
		lines.add("\t " + colorIndex);

		// items
		if (m_items != null) {
			for (RvDEItem item : m_items) { // we assume even the requested LEVEL type is right for this node
				List<String> linesThisItem = item.getDescriptionExportRVM(mtxDelta);
				if (!RvUtil.isNullOrEmpty(linesThisItem)) lines.addAll(linesThisItem);
			}
		}

		// recursive call on children				
		if (!RvUtil.isNullOrEmpty(m_children)) {
			// Children get a null relative group, so each child treats itself as root and writes
			// only its own name. PDMS export instead keeps the caller's root.
			for(int j=0;j<m_children.size(); j++)
				m_children.get(j).exportRVM(lines, profondeur+1, null, allColors, mtxDelta);
		}

		// CNTE
		lines.add("CNTE");
		lines.add("\t 1\t 2");
	}

	public boolean batchConvertPOI() {
		// Counts m_items before conversion and is used for the result header.
		int size = m_items.size();
		String result =
			StreamUtil.filterConvert(itemStreamLocal(), RvSnapshotItem.class)
			.map(RvSnapshotItem::convertToPOI)
			.collect(Collectors.joining(RvUtilParsing.SYSTEM_LINE_SEPARATOR));
		RvAppState.ifCurrent(as -> {
			RvTranslation title = new RvTranslation("RvDEItemGroup.poiConversionResultTitle");
			RvTranslation header = new RvTranslation("RvDEItemGroup.poiConversionResultHeader", size);
			as.showProcessResult(title, header, result);
		});
		// Always reports success.
		return true;
	}

	public static RvDEItemGroup fromRecord(RvConfigurationManager record) {

		RvAppState appState = RvAppState.getCurrent();
		RvDEItemGroup group = new RvDEItemGroup(appState);

		// ID, ISDEFAULT, CREATORID and ISSYSTEM must be present as Integer values; a missing or
		// differently typed value makes the cast throw.
		group.setIdForced_DUM((int) record.getConfigurationItem("ID"));

		if(((int) record.getConfigurationItem("ISDEFAULT")) != 0) {
			group.setDefaultGroup_DUM(true);
		}else {
			group.setDefaultGroup_DUM(false);
		}
		group.setName((String) record.getConfigurationItem("NAME"), false);
		String colorstr = (String) record.getConfigurationItem("COLOR");
		if (colorstr != null && !colorstr.equals("")) {
			// COLOR must be three integers separated by single spaces, e.g. "255 128 0", which is
			// the format toRecord writes. Fewer tokens or non-numeric parts throw.
			String[] strSplit = colorstr.trim().split(" ");
			int r = Integer.parseInt(strSplit[0].trim());
			int g = Integer.parseInt(strSplit[1].trim());
			int b = Integer.parseInt(strSplit[2].trim());
			group.setColor_DUM(new Color(r, g, b));
		}
		group.setComments((String) record.getConfigurationItem("COMMENTS"), false);
		group.setHyperlink(new HyperPath((String) record.getConfigurationItem("HYPERLINK"), URI.class), false);
		group.setCreatorId((int) record.getConfigurationItem("CREATORID"));

		// Dates and metadata are optional: any failure is logged at debug level and the group
		// keeps its defaults.
		try {
			Timestamp timestamp = (Timestamp) record.getConfigurationItem("DATECREATIONTS");
			if (timestamp != null) {
				long milliseconds = timestamp.getTime();
				group.setDateCreation(new Date(milliseconds));
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		try {
			Timestamp timestamp = (Timestamp) record.getConfigurationItem("DATELASTMODIFIEDTS");
			if (timestamp != null) {
				long milliseconds = timestamp.getTime();
				group.setDateLastModified_DUM(new Date(milliseconds));
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		try {
			String str = (String) record.getConfigurationItem("METADATA");
			group.getMetadataSet().fromString(str);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		int systemGroupId = (int) record.getConfigurationItem("ISSYSTEM");
		group.setSystemGroupId_DUM(systemGroupId);

		// Capabilities are read from metadata, so this must stay after METADATA is parsed.
		group.setMyCapability(capabilitiesFromString(group.getStringMetadata("CAPABILITIES")), false);

		return group;
	}

	public RvConfigurationManager toRecord() {

		RvConfigurationManager record = new RvConfigurationManager();
		record.setConfigurationItem("ID", (int)id());
		IRvProject project = getRelatedProject();
		// Without a project no record is built and null is returned; callers must check, because
		// IDDE needs the project's DE.
		if(project==null) {
			Rvlog.logger.error("Group " +name()+": Project is null and should not be! (aborted)");
			return null;
		}
		record.setConfigurationItem("IDDE", project.getDE().id());

		int isdefault = 0;
		if(isDefaultGroup()) isdefault = 1;
		record.setConfigurationItem("ISDEFAULT", isdefault);
		// 0 marks a group without a parent.
		int idFather = 0;
		if (getParent() != null) {
			idFather = (int)getParent().id();
		}
		record.setConfigurationItem("IDFATHER", idFather);

		record.setConfigurationItem("NAME", name());

		// Serialize color as string
		String str =""+color().getRed()+" "+color().getGreen()+" "+color().getBlue();
		record.setConfigurationItem("COLOR", str);

		// Serialize comments as string
		record.setConfigurationItem("COMMENTS", getComments());

		// Serialize hyperlink as string
		record.setConfigurationItem("HYPERLINK", hyperlink());

		record.setConfigurationItem("CREATORID", (int)creatorId());

		Date creationDate = dateCreation();
		// Missing dates are stored as the time of saving.
		if (creationDate == null) creationDate = new Date();
		record.setConfigurationItem("DATECREATIONTS", new Timestamp(creationDate.getTime()));

		Date dateLastModified = dateLastModified();
		if (dateLastModified == null) dateLastModified = new Date();
		record.setConfigurationItem("DATELASTMODIFIEDTS", new Timestamp(dateLastModified.getTime()));

		str = getMetadataSet().serialize();
		// A null metadata string is stored as empty.
		if (str == null) str = ""; 
		record.setConfigurationItem("METADATA", str);

		record.setConfigurationItem("ISSYSTEM", getSystemGroupId());

		return record;
	}

	@Override
	public void calculateBestVisibleLocators(boolean bForceCalculation, boolean bCalculateLegacy, @NotNull RvTask task) {

		List<RvSiteStructure> siteStructures = getLoadedSiteStructureList();

		List<RvDEElement> pointLikeItems = new ArrayList<>();
		List<RvDEElement> otherItems = new ArrayList<>();

		// Items whose largest bounding-box side is under 0.5 are treated as point-like; e.g. 0.3
		// is point-like, 0.5 is not. Items with an invalid box are skipped entirely.
		double sizeThreshold = 0.5;		//XXX fix magic number

		forAllItemsRecursive(item -> {			
			// Items that already have locator info are kept unless the calculation is forced.
			if (bForceCalculation || !item.hasBestVisibleLocatorInfo()) {
				RvBoundingBox bb = item.getBoundingBox();
				if (RvBoundingBox.isValid(bb)) {
					if (bb.lengthMax() < sizeThreshold) pointLikeItems.add(item);
					else {
						otherItems.add(item);
					}
				}
			}
		});

		// Each loaded site structure is recalculated, then gets one light modification event.
		siteStructures.iterator().forEachRemaining(siteStructure -> {
			recalculateBestVisibleLocators(siteStructure, pointLikeItems, otherItems, bCalculateLegacy, task);

			// very light-weight event to inform all that locators have changes
			siteStructure.getRelatedGroupStructure().fireEvent (RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false);			
		});
	}

	@Override
	public void clearBestVisibleLocators(boolean bFireEvent, RvProgressBar progressBar, double dedicatedProgressRange) {
		
		double itemProgressRange = 0.0;
		if (progressBar != null) {
			int nbItems = nbItemsRecursive();
			// The dedicated range is split evenly: 0.6 over 3 items gives 0.2 each. With no bar or
			// no items each item gets 0.
			if (nbItems != 0)  itemProgressRange = dedicatedProgressRange / (double) nbItems;
		}
		
		final double progRange = itemProgressRange;	// effectively final copy for the lambda
		
		forAllItemsRecursive(item -> item.clearBestVisibleLocators(bFireEvent, progressBar, progRange));
		
		RvProgressBar.undisplay(progressBar);
	
		if (bFireEvent && getRelatedProject() != null && getRelatedProject().getGroupStructure() != null)
			getRelatedProject().getGroupStructure().fireEvent (RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false);
	}

	@Override
	public void assignBestVisibleLocators(RvLocator[] locators, boolean bFireEvent) {
		forAllItemsRecursive(item ->  { 
			item.assignBestVisibleLocators(locators, bFireEvent);
		});

		if (bFireEvent && getRelatedProject() != null && getRelatedProject().getGroupStructure() != null)
			getRelatedProject().getGroupStructure().fireEvent (RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, getGroupStructureNode(), false);
	}

	@Override
	public boolean isDisplayableInUHD() {
		RvMutable.Boolean bOk = new RvMutable.Boolean(true);
		forAllItemsRecursive(item -> {
			// forAllItemsRecursive cannot stop early, so the flag makes the remaining visits
			// return at once. An empty group yields true.
			if (!bOk.get())
				return;
			if (!item.isDisplayableInUHD()) {
				bOk.set(false);
			}
		});
		return bOk.get();
	}

	@Override
	public boolean hasBestVisibleLocatorInfo() {
		RvMutable.Boolean bOk = new RvMutable.Boolean(true);
		forAllItemsRecursive(item -> {
			// Same early-exit pattern; true when there are no items at all.
			if (!bOk.get())
				return;
			if (!item.hasBestVisibleLocatorInfo()) {
				bOk.set(false);
			}
		});
		return bOk.get();
	}

	//	---------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return name();
	}

	@Nullable
	public RvDEItemGroup getParentSystemGroup(@NotNull final RvSystemDef.SystemGroup type) {
		RvDE concernedDE = getDE();
		if (concernedDE == null) return null;

		RvDEItemGroup grpParent = getParent();
		if (grpParent == null) return null;

		RvDEItemGroup grpSystem = concernedDE.getExistingItemGroup(type);
		// The system group is returned only when it is the direct parent; otherwise null.
		return grpParent == grpSystem ? grpSystem : null;
	}

	//---------------------------------------------------------------------------------------------

	public void stripUncopyables() {
		removeGroupPublicationMetadata();
	}

	//---------------------------------------------------------------------------------------------
	// Scripting interface
	//---------------------------------------------------------------------------------------------

	@Override
	public IProperty.EditableState getEditable() {
		// Editable only when not the default group and attached to a parent.
		return !isDefaultGroup() && m_parent != null ? 
				IProperty.EditableState.ENABLED : 
				IProperty.EditableState.READ_ONLY;
	}


	@Override
	public Object invoke(String name, String... params) {
		return null;
	}

}
