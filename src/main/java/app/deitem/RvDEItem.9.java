package app.deitem;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import octree.IRvOctreeComponent;
import org.jogamp.java3d.Canvas3D;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.config.RvConfiguration;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.graphics.RvOverlayCommentHandler;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

/**
 * Generic class for the design elements which are displayable on a 3D canvas.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable,
        IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent { 

	public static boolean displayPivots = true;
	protected boolean m_bIsDefaultPivotPublic;
	protected boolean[] m_structurePivotsPublicFlags;
	@NotNull
	protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<>();
	@Nullable
	protected Color m_overrideColor = null;

	/** Map which references the IProperty of the element to display as the value of their name. */
	protected static final Map<IProperty, String> FIELD_NAMES;
				
	/** <p>This is the non overriden method for getting the description of the element, that will be used in all non graphical interface writings of the element.
	 * The class's implementations should override the {@link #getMyInnerDescription()} method instead of this one.</p>
	 *  
	 *  @see #getMyInnerDescription() Getting the Item specific description
	 */
	public final String getMyDescription() {
		final List<String> lstDescr = getMyDescriptionAsList();
		// A null list gives an empty description.
		return lstDescr!=null ? String.join("\n", lstDescr) : "";
	}

    /** Gets the description of this item's pivots
	 * @see RvPivot */
	private List<String> getMyPivotsDescription() {
		List<String> lstDescr = new ArrayList<>();
		if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			for (RvPivot pvt : m_localUserDefinedPivots) {
				lstDescr.add("PIVOT:: "+pvt.toStringSerialize());
			}
		}
		// Written only when true; a missing line leaves the flag as it was when reading back.
		if (m_bIsDefaultPivotPublic)
			lstDescr.add("PIV_DEF_PUBLIC:: 1");
		
		List<String> lstIdx = new ArrayList<>();
		// The flags array must be non-null here. Example: flags {true, false, true} give
		// "PIV_STRUCT_PUBLIC:: 0 2".
		for (int i=0; i<m_structurePivotsPublicFlags.length; i++) {
			if (m_structurePivotsPublicFlags[i])
				lstIdx.add(String.valueOf(i));
		}
		if (!RvUtil.isNullOrEmpty(lstIdx)) {
			String s = String.join(" ", lstIdx);
			lstDescr.add("PIV_STRUCT_PUBLIC:: "+s);
		}
		return lstDescr;
	}
    
    /** Calls {@link #getMyInnerDescription()} and concatenates with {@link #getMyDisplayDescription()} and the pivots description
     * @see #getMyDescription() */
    private final List<String> getMyDescriptionAsList() {
		// The inner description may be null; the list is created only once there are display or
		// pivot lines to add.
		List<String> lstDescr = getMyInnerDescription();

		List<String> lstDisp = getMyDisplayDescription();
		if (!RvUtil.isNullOrEmpty(lstDisp)) {
			if (lstDescr==null)
				lstDescr = new ArrayList<>();
			lstDescr.addAll(lstDisp);
		}
		
		List<String> lstPivots = getMyPivotsDescription();
		if (!RvUtil.isNullOrEmpty(lstPivots)) {
			if (lstDescr==null)
				lstDescr = new ArrayList<>();
			lstDescr.addAll(lstPivots);
		}
		
		// Null only if the subclass returned null and there were no display or pivot lines.
		return lstDescr;
	}
	
    /** this gets the description lines relative to display properties of this element.
	 * This function is not final, for eventual modification by subclasses with more graphical properties
	 */
	@SuppressWarnings("boxing")
	public List<String> getMyDisplayDescription() {
		List<String> lstDescr = new ArrayList<>();
		if (m_overrideColor!=null) {
			lstDescr.add("COLOR:: "+m_overrideColor.getRed()+" "+m_overrideColor.getGreen()+" "+m_overrideColor.getBlue());
			// Transparency is written only together with an override color and only when not
			// opaque.
			float transp = overridenTransparency();
			if (!RvColorHelper.isOpaqueConsistency(transp)) {
				lstDescr.add("TRANSPARENCY:: "+transp);
			}
		}
		// Overlay comment lines come between the color and the overlay flags; dispatchInfo routes
		// them to display info by their block markers.
		final RvOverlayCommentHandler ocHdl = overlayCommentHandler();
		if (ocHdl!=null)
			ocHdl.appendMyDescription(lstDescr);
		// The two overlay flags are always written, so the base display description is never
		// empty.
		lstDescr.add("DISPLAY_OVERLAY_NAME:: "+(isNameOverlayShown() ? "1" : "0"));
		lstDescr.add("DISPLAY_OVERLAY_COMMENTS:: "+(isCommentOverlayShown() ? "1" : "0"));
		return lstDescr;
	}

	/** The method to implement in descendants of class {@link RvDEItem}
	 *  which returns the specific description lines of this element.
	 */
	public abstract List<String> getMyInnerDescription();

	/** Method which sets the fields of this item (specific fields, display info and pivots) from its description.
	 * @param description Description of the entire element.
	 * @param siteStructure Site structure of the project, passed to {@link #instantiateInnerFieldsWithThisDescription(List, RvSiteStructure)}.
	 */
	public final void instantiateSpecificFieldsWithThisDescription(String description, RvSiteStructure siteStructure) {
		//first collect display/pivot/specificField info
		final List<String> displayInfo = new ArrayList<>();
		final List<String> pivotInfo = new ArrayList<>();
		final List<String> sepcificFieldsInfo = new ArrayList<>();
		dispatchInfo(description, displayInfo, pivotInfo, sepcificFieldsInfo);
		
		// Pivots read from the description replace the current ones rather than being appended to
		// them.
		if (m_localUserDefinedPivots!=null)
			m_localUserDefinedPivots.clear();
		
		//then treat specificField info (by subclasses), then display & pivots common info
		instantiateInnerFieldsWithThisDescription(sepcificFieldsInfo, siteStructure);
		instantiateDisplayInfoWithThisDescription(displayInfo);
		instantiatePivotInfoWithThisDescription(pivotInfo);
	}

	/** This method allocates the lines of the description
	 * according to whether they are display info, pivot info or specific fields info.
	 *  <ul>
	 *  <li>Lines from <code>GEOMDESCRIPTION</code> to <code>GEOMDESCRIPTION_END</code> go to the specific fields</li>
	 *  <li>Lines inside the overlay comment handler description go to the display info</li>
	 *  </ul>
	 * @param displayInfo parameter to fill with the description lines of the display (colors, transparency ...)
	 * @param pivotInfo parameter to fill with the description lines of the pivots
	 * @param specificFieldsInfo parameter to fill with the lines related to the inner content of the item
	 */
	protected final void dispatchInfo(String description, @NotNull List<String> displayInfo, @NotNull List<String> pivotInfo, @NotNull List<String> specificFieldsInfo) {
		displayInfo.clear();
		pivotInfo.clear();
		specificFieldsInfo.clear();
		String[] lines = description.split("\n");
		boolean bInsideOverlayCommentHandlerDescription = false, bInsideGeomDescription = false;
		for (String l : lines) {
			// Only the token before the first "::" picks the target list; the whole line is kept,
			// untrimmed.
			String[] tmpSplit = l.split("::");
			switch (tmpSplit[0].trim()) {
				// Inside a geometry block these display tokens are not put in the display info, so
				// a geometry description can reuse them.
				case "COLOR", "TRANSPARENCY", "DISPLAY_OVERLAY_NAME", "DISPLAY_OVERLAY_COMMENTS": if (bInsideGeomDescription==false) displayInfo.add(l); break; //display info field
				// Pivot lines are taken whatever block they appear in.
				case "PIVOT", "PIV_DEF_PUBLIC", "PIV_STRUCT_PUBLIC" : pivotInfo.add(l);  break;
				// The marker lines themselves go into the display info, so the display parser sees
				// the same begin/end markers.
				case "OVERLAY_COMMENT_HANDLER": if (bInsideGeomDescription==false) {bInsideOverlayCommentHandlerDescription=true; displayInfo.add(l);} break; //get it into display info only if it is not inside the <code>GEOMDESCRIPTION</code> description which also uses same token name
				case "OVERLAY_COMMENT_HANDLER_END": if (bInsideGeomDescription==false) {bInsideOverlayCommentHandlerDescription=false; displayInfo.add(l);} break; //get it into display info only if it is not inside the <code>GEOMDESCRIPTION</code> description which also uses same token name
				// Both geometry markers go to the specific fields; the flag is set after adding
				// the opening marker and cleared after adding the closing one.
				case "GEOMDESCRIPTION": specificFieldsInfo.add(l); bInsideGeomDescription=true; break;
				case "GEOMDESCRIPTION_END": specificFieldsInfo.add(l); bInsideGeomDescription=false; break;
				// Lines outside the overlay block, including every line inside a geometry block,
				// are left to the subclass parser.
				default: if (bInsideOverlayCommentHandlerDescription) {/*line to be handle by OverlayCommentHandler*/displayInfo.add(l);} else {/*line to be handle by sub-class specific method*/specificFieldsInfo.add(l);}
			}
		}
	}

	/** Sets the user defined pivots and the public flags of the default and structure pivots from the pivot information.
	 * @param pivotInfo list of pivot info lines
	 * @see RvPivot
	 */
	private final void instantiatePivotInfoWithThisDescription(List<String> pivotInfo) {
		for (String l : pivotInfo) {
			String[] tmpSplit = l.split("::");
			// Unlike dispatchInfo, the token is not trimmed here, so it must match exactly; the
			// writer puts no space before "::".
			final String datumName = tmpSplit[0];
			// A line with a second "::" yields an empty data string.
			String dataStr = tmpSplit.length==2? tmpSplit[1] : "";
			switch (datumName) {
				case "PIVOT":
					addLocalUserDefinedPivot_DUM(RvPivot.fromString(dataStr.trim()));
					break;
				case "PIV_DEF_PUBLIC":
				    boolean bDefPiv = Integer.parseInt(dataStr.trim())==1;
				    setDefaultPivotPublic(bDefPiv);
					break;
				case "PIV_STRUCT_PUBLIC":
					// Indices are space separated as written by getMyPivotsDescription, e.g. "0 2"
					// marks structure pivots 0 and 2 public.
					String[] indicesStr = dataStr.trim().split(" ");
					if (indicesStr==null || indicesStr.length<=0)
						break;
					for (String ind : indicesStr) {
						int pivotInd = Integer.parseInt(ind.trim());
						setStructurePivotFlag(pivotInd, true);
					}
				default:;
			}
		}
	}

	/** Sets the display fields of the current item.
	 * @param displayInfo list of description lines as they come out of {@link #dispatchInfo(String, List, List, List)}
	 */
	private final void instantiateDisplayInfoWithThisDescription(List<String> displayInfo) {
		String overlayCommentHandlerDescription = "";
		List<String> geomDescription = new ArrayList<>();
		boolean bInsideOverlayCommentHandlerDescription = false, bInsideGeomDescription = false;
		for (String l : displayInfo) {
			String[] tmpSplit = l.split("::");
			final String datumName = tmpSplit[0];
			// The token is matched untrimmed, as the writer produces it with no space before "::".
			String dataStr = tmpSplit.length==2? tmpSplit[1] : "";
			switch (datumName) {
				case "COLOR":
					// Expects three space-separated integers "r g b", as written by
					// getMyDisplayDescription.
					String[] strSplit =dataStr.trim().split(" ");
					int r = Integer.parseInt(strSplit[0].trim());
					int g = Integer.parseInt(strSplit[1].trim());
					int b = Integer.parseInt(strSplit[2].trim());
					m_overrideColor = new Color(r, g, b);
					break;
				case "TRANSPARENCY":
					setTransparency(Float.parseFloat(dataStr.trim()), false);
					break;
				case "OVERLAY_COMMENT_HANDLER": if (bInsideGeomDescription==false) bInsideOverlayCommentHandlerDescription=true; break;
				case "OVERLAY_COMMENT_HANDLER_END": if (bInsideGeomDescription==false) bInsideOverlayCommentHandlerDescription=false; break;
				case "GEOMDESCRIPTION": bInsideGeomDescription=true; break;
				case "GEOMDESCRIPTION_END": bInsideGeomDescription=false; break;
				case "DISPLAY_OVERLAY_NAME": if(Integer.parseInt(dataStr.trim())==1) setDisplayOverlayName(true, false, false); else setDisplayOverlayName(false, false, false); break;
				case "DISPLAY_OVERLAY_COMMENTS": if(Integer.parseInt(dataStr.trim())==1) setDisplayOverlayComments(true, false, false); else setDisplayOverlayComments(false, false, false); break;
				default: 
					if (bInsideOverlayCommentHandlerDescription) { 
						/*line to be handle by OverlayCommentHandler*/
						overlayCommentHandlerDescription +="\n"+l;
					} else if (bInsideGeomDescription) { 
						geomDescription.add(l);
					} 
			} //end of switch (datumName), on each line of display information
		} //end of for on the line of display information
		// Called even when no overlay block was found, with an empty string.
		instantiateOverlayCommentHandlerWithThisDescription(overlayCommentHandlerDescription);
	}

	/**
	 * Sets the fields that contain the inner content of this element using the description lines dispatched by
	 * {@link #dispatchInfo(String, List, List, List)} in {@link #instantiateSpecificFieldsWithThisDescription(String, RvSiteStructure)}.
	 * @param siteStructure parameter passed by the {@link #instantiateSpecificFieldsWithThisDescription(String, RvSiteStructure)} method.
	 */
	public abstract void instantiateInnerFieldsWithThisDescription(List<String> innerFields, RvSiteStructure siteStructure);

	/**
	 * Writes an item in CSV format
	 * @param vHeader the list of header as given by <code>getHeadersCSV</code>
	 * @see #getHeadersCSV()
	 */
	public void exportAsCSV(BufferedWriter writerCSV, Map<IProperty, String> vHeader) throws IOException {
		// Nothing is written when the header is empty; otherwise the header is not consulted and
		// the row comes from exportToLineCSV.
		if (RvUtil.isNullOrEmpty(vHeader)) return;
		final String sRow = exportToLineCSV();
		writerCSV.write(sRow);
	}

	/**
	 * Whether the item can be exported as TXT file
	 */
	public boolean canExportAsTXT() {
		return false;
	}
	
	/**
	 * Writes data to a file for export, as text
	 * 
	 * @throws IOException
	 */
	public void exportItemTXT(BufferedWriter writerTXT) throws IOException {
		exportHeaderTXT(writerTXT);
		exportBodyTXT(writerTXT);
		exportFooterTXT(writerTXT);
	}

	/**
	 * Writes header for export, as TXT
	 * 
	 * @throws IOException
	 */
	public void exportHeaderTXT(BufferedWriter writerTXT) throws IOException {
		writerTXT.write("#"+getPath(true)+"\n");
	}
	
	/**
	 * Writes data for export, as TXT
	 * @throws IOException
	 */
	public void exportBodyTXT(BufferedWriter writerTXT) throws IOException {
		// Newlines in the comments become spaces so the notes stay on a single "$NOTES=" line.
		final String sNotes = comments().replace("\n", " ");
		if (!sNotes.isEmpty())
			writerTXT.write("$NOTES="+sNotes+"\n");
	}
	
	/**
	 * Writes attributes of the element for export, as TXT
	 * @throws IOException
	 */
	public void exportFooterTXT(BufferedWriter writerTXT) throws IOException {
		final Iterator<RvCustomProperty> iterator = RvCustomProperty.streamAttributes().iterator();
		while (iterator.hasNext()) {
			final RvCustomProperty prop = iterator.next();
			String sKey = prop.getKey();
			Object value = prop.getValue(this);
			// Null attribute values are written as the text "NULL".
			String sValue = value==null ? "NULL" : value.toString();
			writerTXT.write("$"+sKey+RvConfiguration.KEY_EQUALS+sValue+RvConfiguration.DELIM_LINE);
		}
		// An extra empty line ends this item's block.
		writerTXT.write(RvConfiguration.DELIM_LINE);
	}

	/**
	 * Whether the item can be exported as Circe file
	 */
	public boolean canExportAsCirce() {
		return false;
	}
	
	/**
	 * Writes data to a file for Circe export, as text
	 * 
	 * @throws IOException
	 */
	public void exportItemCirce(BufferedWriter writerCirce) throws IOException {
		// Header and footer are the TXT ones; only the body differs.
		exportHeaderTXT(writerCirce); //same as TXT file
		exportBodyCirce(writerCirce);
		exportFooterTXT(writerCirce); //same as TXT file
	}
	
	/**
	 * Writes data for Circe export, as text
	 * @throws IOException
	 */
	protected void exportBodyCirce(BufferedWriter writerTXT) throws IOException {
		//nothing
	}

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Copied into a LinkedHashMap so the static field names keep their order and are not
		// changed when attribute columns are added.
		Map<IProperty, String> vValues = new LinkedHashMap<>(FIELD_NAMES);
		return getCustomHeadersCSV(vValues);
	}

	protected Map<IProperty, String> getCustomHeadersCSV(Map<IProperty, String> vValues) {
		//add attributes
		RvCustomProperty.streamAttributes().forEach(prop -> vValues.put(prop,prop.getNameScriptable()));
		return vValues;
	}
	
	/**
	 * Adds the custom attributes values of this element
	 * 
	 * @param mValues
	 *            Map of the values, by property
	 */
	private void addAttributesToMapString(Map<IProperty, String> mValues) {
		RvCustomProperty.streamAttributes().forEach(prop -> mValues.put(prop, prop.getValue(this).toString()));								 
	}

	/**
	 * Adds the center of the element, in native data coordinates, to the CSV values
	 * 
	 * @param vValues
	 *            Map of the values, by property
	 */
	protected void addCenterToLineCSV(Map<IProperty, String> vValues) {
		// No center means no center columns in the row.
		final Points.Point3f pMotor = getCenter();
		if(pMotor==null) {
			return;
		}
		// The center is converted from motor float coordinates to native data coordinates in
		// double precision.
		final Points.Point3d pt = getRelatedProject().getCopyDataToNatif(pMotor, true);
		RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, pt.xd(), vValues);
		RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, pt.yd(), vValues);
		RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, pt.zd(), vValues);
	}
	
	protected void addPropertyToLineCSV(IProperty eField, Map<IProperty, String> vValues) {
		RvUtilFormat.addStringMapExport(eField, this.getValue(eField), vValues);
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		// Insertion order defines the column order: name, station, group path, matrix, then
		// comment, hyperlink, color and attributes.
		final Map<IProperty, String> mFields = getValuesAsMapStrings(RvDEBase.BaseProperty.NAME, ItemProperty.NAME_STATION, ItemProperty.GROUP_PATH);
		// add the matrix
		RvDEItem.getMapStringMatrix(this, mFields);
		insertValuesAsMapStrings(mFields, RvDEBase.BaseProperty.COMMENT, RvDEElement.ElementProperty.HYPERLINK, RvDEElement.ElementProperty.COLOR);
		addAttributesToMapString(mFields);
		return mFields;
	}

	private static void getMapStringMatrix(RvDEItem item, Map<IProperty, String> mFields) {
		final IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		final RvProject projItem = item.getRelatedProject();
		
		Matrices.Mat4d matDataToCommon = projItem!=null ? projItem.getMatDataToCommon(false) : null;
		Matrices.Mat4d mtxCommonToInnerCS = csDest!=null ? csDest.getCommonToInner() : null;
		// Chains item transform, data to common, and common to the current coordinate system,
		// giving the item's matrix in the active system.
		Matrices.Mat4d mtxInnerToActiveCS = RvMatrixTransformation.prod(mtxCommonToInnerCS, matDataToCommon, item.getTransformationMatrix());
		Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(mtxInnerToActiveCS);
		// Falls back to identity when the conversion yields no matrix.
		if(mtx==null) {
			mtx = RvMatrixTransformation.getIdentity4d();
		}
		// Translation column first, then the 3x3 part column by column.
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX03, mtx.m03, mFields);
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX13, mtx.m13, mFields);
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX23, mtx.m23, mFields);
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX00, mtx.m00, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX10, mtx.m10, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX20, mtx.m20, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX01, mtx.m01, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX11, mtx.m11, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX21, mtx.m21, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX02, mtx.m02, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX12, mtx.m12, mFields); 
		RvUtilFormat.addStringMapExport(ItemProperty.MATRIX22, mtx.m22, mFields);
		// The rotation text is computed from a float copy of the matrix.
		RvUtilFormat.addStringMapExport(ItemProperty.ROTATION, RvTransformations.getRotationAsString(new Matrices.Mat4f(mtx), false), mFields); 
	}

	/**
	 * Gets the names for the columns in the TXT export file headers ; none by default
	 */
	public RvTranslation[] getExportFileHeaderTXT() {
		return new RvTranslation[0];
	}

	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		
		// Static switch, shared by all items.
		if (displayPivots)
			drawPivotsOverlay(canvas, draw);

		// Drawn after the pivots so comments paint over them.
		drawBaseOverlay(canvas, draw);
	}

	/** Draws the pivots of this item, if any, when it is selected and valid */
	public void drawPivotsOverlay(@NotNull RvCanvas3D canvas, @NotNull Graphics2D draw) {
		if (!hasPivots())
			return;
		if (nbPivots()==0)
			return;
		// Pivots are hidden while the mouse drags, and for unselected or invalid items.
		if (isSelected()==false || !isValid() || RvEditContextManager.getCurrent().mouseIsDragged)
			return;
		
		for (int pivotInd=0; pivotInd<nbPivots(); pivotInd++) {
			final RvPivot pivot = getPivot(pivotInd);
			pivot.drawOverlay(draw, canvas, this, getRelatedProject(), selectedPivotIndex()==pivotInd);
		}
	}
	
	/** Draws the overlay comments of this item, if any
	 * @see RvOverlayCommentHandler */
	public void drawBaseOverlay(RvCanvas3D canvas, Graphics2D draw) {
		if (overlayCommentHandler()!=null)
			overlayCommentHandler().drawOverlay(canvas, draw);
	}

	@Override
	public boolean selectOverlay(int pixelPosX, int pixelPosY, RvCanvas3D canvas) {
		return overlayCommentHandler()!=null ? overlayCommentHandler().selectOverlay(pixelPosX, pixelPosY, canvas) : false;
	}

	@Override
	public int nbVerticesOverlay() {
		return overlayCommentHandler()!=null ? overlayCommentHandler().nbVerticesOverlay() : 0;
	}

	@Override
	public Points.Point2i vertexOverlay(int i, RvCanvas3D canvas) {
		return overlayCommentHandler()!=null ? overlayCommentHandler().vertexOverlay(i, canvas) : null;
	}

	/** Indices from 1000 on select a pivot, lower ones a vertex of the overlay comment handler */
	@Override
	public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D c3d) {
		// Example: index 1002 selects pivot 2; overlay handler vertices must stay below 1000.
		if (i>=1000) {
			setSelectedPivotIndex(i-1000, true);
		} else {
			if (overlayCommentHandler()!=null)
				overlayCommentHandler().setSelectedVertexOverlayIndex_DUM(i, c3d);
		}
	}

	@Override
	public int selectedVertexOverlayIndex(Canvas3D c3d) {
		// Reports only the overlay handler's index, never a pivot index, and -1 when there is no
		// handler.
		return overlayCommentHandler()!=null ? overlayCommentHandler().selectedVertexOverlayIndex(c3d) : -1;
	}

	/** Returns the number of points of the high resolution geometry of this item. */
	public abstract int nbPoints3DHR();
	
	/** Returns the number of triangles of the high resolution geometry of this item. */
	public abstract int nbTriangles3DHR();
	
	/** Returns the number of points of this item in its displayed shape. */
	public abstract int nbPoints3DInShape();
	
	/** Returns the number of triangles of this item in its displayed shape. */
	public abstract int nbTriangles3DInShape();
	
    /** Synchronizes the parameters of this item with the application state ; does nothing by default. */
	public void synchronizeParametersWithAppState(boolean bUpdateAppearance) {
	}
	
}
