package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import decision.IRvFilterable;
import java.io.PrintWriter;
import java.net.URI;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import tuples.Points;

import util.HyperPath;
import util.RvDebug;
import util.RvMutable;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.picking.RvPickElem;
import view.gen.RvPanel;
import view.ortho.RvPanelOrtho;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable,
        IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

    public static float POINT_LIKE_DISTANCE_THRESHOLD = 0.1f;

    /**  the metadata associated to this item */
    @NotNull private RvMetadataSet          m_metadataSet = new RvMetadataSet();

    /** the unique id of this element */
    private long                            m_id;

    /** Name of the source locator of this item; "" if none */
    protected String                        m_srcLocatorName;

    /** the id of the creator of this item */
    private int                             m_creatorId = 0;
    /** the name of the creator of this item */
    @NotNull private String                 m_creatorName = "";
    /** name of this element */
    @NotNull protected String               m_name = "";
    /** name of the file attached to this element */
    protected String                        m_attachedFileName;
    /** comments associated to this element */
    protected String                        m_comments = "";
    /** web link */
    @NotNull private HyperPath                m_hyperPath = new HyperPath();
    /** index of the currently selected vertex of this item. -1 means no vertex is selected */
    private int                             m_selectedVertexIndex = -1;
    /**  id of the group it belongs to */
    private long                            m_itemGroupId = 0;


    /** The relative path of the site structure node with which this item was associated */
    @Deprecated protected String            m_siteStructureNodePath = "";




    /**
     * Removes the vertex or edge designated by the best selected picking element, then fires
     * the shape recalculation (if requested) and vertex removal events.
     */
    public void removeSelectedBestElement(RvEditContextManager editContextManager, boolean bRecalculateShape) {
        // Events fire once after the switch, and only when a vertex or edge was actually removed;
        // a FACE pick, a missing pick or a non-SCENE pick leaves the item and its listeners
        // untouched.
        boolean bSomethingWasDone = false;
        RvPickElem pickElem = getSelectedBestElement();
        if (pickElem != null && pickElem.containerType== RvPickElem.ContainerType.SCENE) {

            // Index -1 means the pick names no concrete element, so return before touching the
            // selection or the modification date.
            if (pickElem.index == -1) {
                return;
            }
            switch (pickElem.type) {
                case VERTEX:
                    m_selectedVertexIndex = -1;
                    // The pick was already copied into pickElem, so the selection can be cleared
                    // before removeVertex runs.
                    getSelectedElements().reset();
                    this.setDateModified(new Date(), false);
                    removeVertex(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                case EDGE:
                    getSelectedElements().reset();
                    this.setDateModified(new Date(), false);
                    removeEdge(editContextManager, pickElem.index, bRecalculateShape);
                    bSomethingWasDone = true;
                    break;
                case FACE:
                    Rvlog.logger.debug("removeSelectedBestElement not implemented yet for faces");
                    break;
            }
        }


        if (bSomethingWasDone) {
            // RECALCULATE_SHAPE is fired before VERTEX_REMOVED. VERTEX_REMOVED is fired for edge
            // removals too.
            if (bRecalculateShape)  fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE,  false);
            fireEvent(RvDEItemEvent.Type.VERTEX_REMOVED,  false);
        }
    }

    /** returns true if the item is valid, not moving live, and should be displayed in the given panel */
    @Override
    public boolean checkIfShouldBeDisplayed(RvPanel panel) {
        if (this.getGroup()!=null && "TEST CLASH".equals(this.getGroup().name())) {
            RvDebug.doNothing();
        }
        if (panel == null)              return false;

        if (!isValid() || this.isMovingLive())
            return false;

        return checkIfShouldBeDisplayedPrivate(panel);
    }

    /** override to add your own check if item should be displayed */
    protected boolean checkIfShouldBeDisplayedPrivate(@NotNull RvPanel panel) {
        // MANUAL panels skip every other check below, including frame type, distance and locator
        // rules; the canvas alone decides.
        if (panel.contentMode() == RvAppState.PanelContentMode.MANUAL) {
            return panel.canvas().isCurrentlyDisplayed(this);
        }

        // FRAME TYPE CHECK
        if (!checkPanelFrameType(panel))
            return false;

        // POINT-LIKE ITEM DISTANCE CHECK
        if (isPointLike()) {
            Points.Point3f center = this.getCenter();
            Points.Point3d eye = panel.canvas().getCameraCoordinates(this.getRelatedProject());
            double d = RvUtilGeom.distance(center, eye);
            // Point-like items are hidden when the camera is almost on them. For example, a camera
            // 0.05 from the center hides the item, and one 0.1 away shows it. Changing this public
            // static affects every item.
            if (d < RvDEItem.POINT_LIKE_DISTANCE_THRESHOLD) {
                return false;
            }
        }

        // ITEM VISIBILITY CHECK
        if (!RvAppState.ItemShowMode.checkItemCanBeDisplayedIntoPanel(this, panel))
            return false;

        RvPov pov = panel.canvas().getPointOfView();
        RvLocator locator = pov != null ? pov.usedLocator() : null;

        // returns true if pov is not attached to a locator
        if (locator == null)
            return true;

        // selected items are always displayed
        if (this.isSelected())
            return true;

        // Once a locator is in use, only POV panels can show unselected items.
        if (panel.frameType() != RvAppState.FrameType.POV) {
            return false;
        }

        return fulfilsDisplayDetailedCriteria(panel);
    }


    ////////////////////////////////////////////////////////////////////////
    // *********************** FRAME TYPE CHECK *******************************
    ////////////////////////////////////////////////////////////////////////

    private boolean checkPanelFrameType(@NotNull RvPanel panel) {
        switch (panel.frameType()) {
            case POV:
                // The casts rely on the panel's frameType matching its class: POV panels must be
                // RvPanelPointOfView and TOP panels RvPanelOrtho, or a ClassCastException follows.
                RvPanelPointOfView povPanel = (RvPanelPointOfView) panel;
                return canBeDrawnOnThisPovView(povPanel);

            case TOP:
                if (!this.isDrawnOnTopView()) {
                    return false;
                }
                RvPanelOrtho orthoPanel = (RvPanelOrtho) panel;
                return computeIsDrawableOnTopView(orthoPanel);
            case D3:
                return this.isDrawnOn3DView();

            // Any other frame type never shows items.
            default:
                return false;
        }
    }

    /**
     * A top view only draws items whose bounding box meets the box of the node the panel is hooked
     * to; with no node or an invalid box on either side, nothing is drawn.
     */
    protected boolean computeIsDrawableOnTopView(@NotNull RvPanelOrtho panel) {
        RvSiteStructureNode hookedNode = panel.getHookedNode();
        if (hookedNode == null)
            return false;

        RvBoundingBox hookedNodeBB = hookedNode.getBoundingBox();
        if (!RvBoundingBox.isValid(hookedNodeBB))
            return false;

        RvBoundingBox myBB = this.getBoundingBox();
        if (!RvBoundingBox.isValid(myBB))
            return false;

        // The node and the item may belong to different projects, so the node's box is mapped into
        // the item's project before the intersection test.
        return myBB.intersects(hookedNodeBB, RvProjectManager.getTransitionMatrix(hookedNode.getRelatedProject(), this.getRelatedProject()));
    }


    /**
     * High-resolution POV panels only accept items that are displayable in UHD; a null panel is
     * rejected.
     */
    protected boolean canBeDrawnOnThisPovView(RvPanelPointOfView povPanel) {
        boolean w = povPanel != null
                && (
                !povPanel.isHighReso()
                        ||
                        this.isDisplayableInUHD()
        );

        if (!w)
            return false;
        else {
            return isDrawnOnPovView();
        }
    }




    /** returns true if the locator passed in parameter has the same name as the source locator of this element;
     * returns false if the locator is null */
    public boolean sourceLocatorIsCostationedWithLocator(RvLocator locator) {
        if (locator == null)
            return false;

        return locator.hasSameName(this.sourceLocatorName());
    }

    ////////////////////////////////////////////////////////////////////////
    // ******************** END FRAME TYPE CHECK ******************************
    ////////////////////////////////////////////////////////////////////////

    public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
        RvPov pov = panel.canvas().getPointOfView();
        if (pov == null)
            return false;

        RvLocator locatorAttachedToPov = pov.usedLocator();
        if (locatorAttachedToPov == null)
            return false;

        RvSiteStructure siteStructure = this.getRelatedSiteStructure();
        RvSiteLocalAreaStructure siteLocalAreaStructure = siteStructure != null ? siteStructure.getSiteLocalAreaStructure() : null;

        // The nearest-levels criterion is handled before the local-area test, so it applies
        // whether or not the site has local areas.
        if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD) {
            return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(this, panel);
        } else {
            // A missing site structure counts as having no local areas. In that case only the
            // distance threshold applies and the area criteria are ignored.
            if (siteLocalAreaStructure == null || siteLocalAreaStructure.isEmpty()) {
                return RvDEItemHelper.fulfilsDisplayDetailedCriteria_distanceThreshold(this, panel);
            }
            else {
                // With local areas, the planar distance must pass first. Criteria other than the
                // two area modes then accept the item.
                if (!RvDEItemHelper.fulfilsDisplayDetailedCriteria_planarDistanceThreshold(this, panel)) {
                    return false;
                }

                if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_ATTACHED_SITE_LOCAL_AREAS) {
                    return RvDEItemHelper.fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(this, panel);
                }
                else if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS) {
                    return RvDEItemHelper.fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(this, panel);
                }
                return true;
            }
        }
    }

    /**
     * Reads the generic item information from the given lines.
     * @param lines the lines describing the item properties
     * @return the String representing the "SPECIFIC DATA" part of the read item
     */
    public String readFromStringDum(String[] lines) {
        // Lines have the form "TAG:: value". For example, "NAME:: Wall" splits into "NAME" and "
        // Wall", and the value is trimmed to "Wall". A line without "::" or with more than one
        // gets an empty value.
        String tmpSplit[]               = null, line = null, dataStr = null, comments = "", specificData = "";
        boolean                         bDone = false, bDone2 = false;
        int                             ctrLine = 0;

        // Returns null for null input, not an empty string, so callers can tell "no input" from
        // "no specific data".
        if (lines == null)              return null;

        while (!bDone) {
            if (ctrLine >= lines.length) {
                bDone = true;
                break;
            }

            line = lines[ctrLine];
            tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            if (tmpSplit.length==2)
                dataStr = tmpSplit[1];
            else
                dataStr = "";
            dataStr = dataStr.trim();;

            // Unknown tags, such as ITEM, CLASSNAME or CLASSID written by writeASCII, fall through
            // the switch and are ignored. Tag order does not matter.
            switch (tag) {

                case "ID":
                    setIdForced_DUM(Integer.parseInt(dataStr));
                    break;


                case "GROUP ID":
                    m_itemGroupId = Integer.parseInt(dataStr);
                    break;

                case "CREATOR ID":
                    m_creatorId = Integer.parseInt(dataStr);
                    break;

                case "CREATOR NAME":
                    m_creatorName = dataStr;
                    break;

                case "NAME":
                    m_name = dataStr;
                    break;

                case "ATTACHED FILE":
                    m_attachedFileName = dataStr;
                    break;

                // writeASCII writes ATTACHED LOCATOR NAME, so both spellings feed the same field.
                case "ATTACHED LOCATOR NAME": {
                    /* fall through */
                }
                case "SOURCE LOCATOR NAME": {
                    m_srcLocatorName = dataStr;
                    // "null" in any case, such as "NULL", means no source locator and is stored as
                    // "".
                    if (m_srcLocatorName.toLowerCase().equals("null"))
                        m_srcLocatorName = "";
                    break;
                }

                case "ALLOW COMMENT EDITING":
                    // Flags are true only for exactly "1"; any other value, including an empty
                    // one, gives false.
                    this.setAllowsCommentsEditing(dataStr.equals("1"));
                    break;

                case "COMMENTS":

                    comments = "";
                    bDone2 = false;
                    // Each block reader leaves ctrLine on its END line, and the outer ctrLine++
                    // steps past it. Running out of lines before the END marker ends the whole
                    // parse.
                    while (!bDone2) {
                        if (ctrLine + 1 >= lines.length) {
                            bDone2 = true;
                            bDone = true;
                            break;
                        }

                        ctrLine++;
                        line = lines[ctrLine];

                        if (line.equals("END COMMENTS")) {
                            bDone2 = true;
                            break;
                        }
                        // Lines are joined with "\n" and no leading separator; "a" then "b" gives
                        // "a\nb".
                        if (comments.equals(""))        comments = line;
                        else                            comments += ("\n" + line);
                    }
                    break;

                case "HYPERLINK":
                    m_hyperPath = new HyperPath(dataStr, URI.class);
                    break;

                case "DATE CREATION":
                    // The value is epoch milliseconds, as Date(long) expects.
                    this.m_dateCreation = new Date(Long.parseLong(dataStr));
                    break;

                case "DATE LAST MODIFIED":
                    this.m_dateLastModified = new Date(Long.parseLong(dataStr));
                    break;


                case "SPECIFIC DATA":
                    specificData = "";
                    bDone2 = false;
                    while (!bDone2) {
                        if (ctrLine + 1 >= lines.length) {
                            bDone2 = true;
                            bDone = true;
                            break;
                        }

                        ctrLine++;
                        line = lines[ctrLine];
                        if (line.equals("END SPECIFIC DATA")) {
                            bDone2 = true;
                            break;
                        }
                        if (specificData.equals(""))        specificData = line;
                        else                                specificData += ("\n" + line);
                    }
                    break;

                case "SITE STRUCTURE NODE PATH":
                    m_siteStructureNodePath = dataStr;
                    break;


                case "METADATA":
                    String metadataStr = "";
                    boolean bDoneMeta = false;
                    while (!bDoneMeta) {
                        if (ctrLine + 1 >= lines.length) {
                            bDone2 = true;
                            bDone = true;
                            break;
                        }

                        ctrLine++;
                        line = lines[ctrLine];
                        // The metadata set is replaced only when END METADATA is reached. A
                        // truncated block or an absent METADATA tag keeps the current set.
                        if (line.equals("END METADATA")) {
                            bDoneMeta = true;
                            // create the meta data set from the meta-data string
                            this.m_metadataSet = new RvMetadataSet();
                            this.m_metadataSet.fromString(metadataStr);
                            break;
                        }
                        if (metadataStr.equals(""))        metadataStr = line;
                        else                                metadataStr += ("\n" + line);
                    }
                    break;

                case "DISPLAYED BY DEFAULT":
                    this.setDrawnByDefault_DUM(dataStr.equals("1"));
                    break;

                case "DISPLAYED IN 3D":
                    this.setDrawnOn3DView(false, false);
                    break;

                case "DISPLAYED IN TOP VIEW":
                    this.setDrawnOnTopView(dataStr.equals("1"), false);
                    break;

                case "DISPLAYED IN POV VIEW":
                    this.setDrawnOnPovView(dataStr.equals("1"), false);
                    break;

                case "PICKING CONTRIBUTOR":
                    this.setPickingContributor(dataStr.equals("1"), false);
                    break;

                // Lines after ITEM END are not read.
                case "ITEM END":
                    // end of the item description: stop reading
                    bDone = true;
                    break;
            }
            ctrLine++;
        }

        // Comments are always overwritten, so input without a COMMENTS block clears any existing
        // comments.
        this.setComments(comments, false, false);
        return specificData;
    }

    /**
     * Writes this item in ASCII form to the given writer.
     */
    public void writeASCII(PrintWriter out) {
        String desc;
        // The tags and "::" separators here must match the names read by readFromStringDum and
        // readASCII.
        out.println("ITEM");
        out.println("CLASSNAME:: " + this.getClass().getName());
        out.println("CLASSID:: " + String.valueOf(this.classId()));
        out.println("ID:: " + String.valueOf(this.m_id));
        out.println("GROUP ID:: " + String.valueOf(this.m_itemGroupId));
        // A null locator name is written as "", which the reader keeps as "".
        out.println("ATTACHED LOCATOR NAME:: " + (this.m_srcLocatorName != null ? this.m_srcLocatorName : ""));
        out.println("CREATOR ID:: " + this.m_creatorId);
        out.println("CREATOR NAME:: " + this.m_creatorName);
        out.println("NAME:: " + this.m_name);
        int val = isDrawnOn3DView() ? 1 : 0;
        out.println("DISPLAYED IN 3D:: " + val);
        val = isDrawnOnTopView() ? 1 : 0;
        out.println("DISPLAYED IN TOP VIEW:: " + val);
        val = isDrawnOnPovView() ? 1 : 0;
        out.println("DISPLAYED IN POV VIEW:: " + val);
        val = isDrawnByDefault() ? 1 : 0;
        out.println("DISPLAYED BY DEFAULT:: " + val);
        val = isPickingContributor() ? 1 : 0;
        out.println("PICKING CONTRIBUTOR:: " + val);

        out.println("COMMENTS");
        // Comments are written raw between the markers and may span several lines.
        out.println(this.m_comments);
        out.println("END COMMENTS");

        out.println("HYPERLINK:: " + this.m_hyperPath);
        val = allowsCommentsEditing() ? 1 : 0;
        out.println("ALLOW COMMENT EDITING:: " + val);
        desc = this.m_attachedFileName != null ? this.m_attachedFileName : "";
        out.println("ATTACHED FILE:: " + desc);

        desc = m_siteStructureNodePath != null ? m_siteStructureNodePath : "";
        out.println("SITE STRUCTURE NODE PATH:: " + desc);
        out.println("SOURCE LOCATOR ACQUISITION KEY:: " + desc);

        out.println("SPECIFIC DATA");
        desc = this.getMyDescription();
        out.println(desc);
        out.println("END SPECIFIC DATA");

        // METADATA is only written when the set is non-empty; readers then keep whatever set the
        // item already has.
        if (!this.m_metadataSet.isEmpty()) {
            out.println("METADATA");
            desc = this.m_metadataSet.serialize();
            out.println(desc);
            out.println("END METADATA");
        }

        out.println("ITEM END");
    }

    /**
     * iLine is a shared cursor. It advances past every line consumed here and is left just after
     * ITEM END, or at the end of the list, so the caller can continue from there.
     */
    public static RvConfigurationManager readASCII(List<String> lines, RvMutable.Int iLine) {
        RvConfigurationManager mgr = new RvConfigurationManager();
        boolean bDoneItemDesc = false;
        while (!bDoneItemDesc) {
            if (iLine.get() >= lines.size()) {
                bDoneItemDesc = true;
                break;
            }
            String line = lines.get(iLine.get());
            iLine.increment();

            // Null entries are skipped without ending the item.
            if (line == null)
                continue;

            // ":: ".trim() is "::", so the key and value are split on "::".
            String[] keyVal = RvDEItemGroup.getKeyVal(line, ":: ".trim());
            String tag = keyVal[0];
            String dataStr = keyVal[1];

            switch (tag) {
                case "ITEM END":
                    bDoneItemDesc = true;
                    break;


                // SPECIFIC DATA and COMMENTS fall through into the METADATA branch. All three read
                // a multi-line value up to their own END marker.
                case "SPECIFIC DATA":
                case "COMMENTS": {
                    /* fall through */
                }
                case "METADATA": {
                    String keyEnd = "";
                    if ("COMMENTS".equals(tag)) {
                        keyEnd = "END COMMENTS";
                    } else if ("METADATA".equals(tag)) {
                        keyEnd = "END METADATA";
                    } else if ("SPECIFIC DATA".equals(tag)) {
                        keyEnd = "END SPECIFIC DATA";
                    }
                    String str = RvDEItemGroup.readStringFieldASCII(lines, iLine, keyEnd);
                    mgr.setConfigurationItem(tag, str);
                    break;
                }

                default:
                    // Every other tag, including CLASSNAME and CLASSID, is stored under its own
                    // name.
                    mgr.setConfigurationItem(tag, dataStr);
                    break;

            }
        }
        return mgr;
    }


    /**
     * Hook to copy any file attached to this item into the output directory; does nothing here.
     */
    public void copyAttachedData(String outputDirectory) {

    }

}
