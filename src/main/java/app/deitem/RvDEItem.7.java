package app.deitem;
import app.de.RvDEElement;
import app.site.RvSiteStructure;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.awt.Color;
import java.io.DataInputStream;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;

import tuples.Matrices;

import util.HyperPath;
import util.components.IRvPopupProvider;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.geom.RvMatrixTransformation;
import util.graphics.RvColorHelper;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider,
    IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
    
    
    protected long shapeVersionId = 0;
    protected long overlayShapeVersionId = 0;

    /**
     * Special BranchGroup that contains the item id. It also provides an attribute that may
     * contain additional data.
     */
    public static class RvDEItemBranchGroup extends BranchGroup {

        private Object m_additionalData = null;
        private final long m_itemId;

        public long getItemId() {
            return m_itemId;
        }

        public void setAdditionalData(Object additionalData) {
            this.m_additionalData = additionalData;
        }

        public Object getAdditionalData() {
            return m_additionalData;
        }

        public RvDEItemBranchGroup(long itemId) {
            m_itemId = itemId;
        }
    }

    /**
     * this attribute is useful for metadata storing.
     */
    @NotNull
    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    /**
     * name of the source, data, file the DE references
     */
    protected String m_srcLocatorName;

    /**
     * name of the file attached by the user.
     */
    protected String m_attachedFileName;

    /**
     * these are the comments associated to the item, set by the user.
     */
    protected String m_comments = "";

    /**
     * a hypertext link related to this item, set by the user.
     */
    @NotNull
    private HyperPath m_hyperPath = new HyperPath();

    /**
     * the last site node path attached to this item.
     */
    @Deprecated
    protected String m_siteStructureNodePath = "";
    
    /**
     * Reads the generic item properties from a binary stream into the configuration manager.
     */
    @Deprecated
    public static void readBinaryGeneric(DataInputStream dis, String versionId, String format, RvConfigurationManager infoMgr) {
        if (dis == null) return;
        // A null version is treated as "V1.0". Trimming and lowercasing means "V1.0 " and "v1.0"
        // match the same branch, so every later comparison uses lowercase literals.
        String pVersion = (versionId) != null ? versionId : "V1.0";
        pVersion = pVersion.trim().toLowerCase();

        try {
            // The v1.0 layout is a short fixed sequence with no color, no display flags and no
            // overlay block. Every field must be read in exactly this order, or all later reads go
            // out of alignment.
            if (pVersion.equals("v1.0")) {
                infoMgr.setConfigurationItem("ID", dis.readInt());
                infoMgr.setConfigurationItem("GROUPID", dis.readInt());
                infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
                infoMgr.setConfigurationItem("CREATORID", dis.readInt());
                infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
                // The stored long is milliseconds since the epoch and is kept as a java.sql.Date.
                infoMgr.setConfigurationItem("DATECREATION",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("DATELASTMODIFIED",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("NAME", dis.readUTF());
                infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
                infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
                infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());

                String metadataSetStr = dis.readUTF();
                // An empty metadata string leaves METADATA unset rather than storing an empty
                // value. A non-empty string goes through a parse and re-serialize round trip
                // before storing.
                if ((metadataSetStr != null) && (!metadataSetStr.equals(""))) {
                    RvMetadataSet metadataSet = new RvMetadataSet();
                    metadataSet.fromString(metadataSetStr);
                    String metaStr = metadataSet.serialize();
                    // A null serialization is stored as an empty string, so METADATA is never set
                    // to null here.
                    if (metaStr == null) {
                        metaStr = "";
                    }
                    infoMgr.setConfigurationItem("METADATA", metaStr);
                }
                // v1.0 stops here, so the version-dependent color flag and the full/light split
                // below apply only to later versions.
                return;
            }

            // every version but v1.1 stores an optional color
            boolean bWithColor = !pVersion.equals("v1.1");
            // Any format other than "light", including null, uses the full layout. The light
            // layout carries only id, group, creation date, name and the optional color.
            if ((format == null) || (!format.equals("light"))) {
                // If the binary stream is not in its light format, the next operations will be done.
                infoMgr.setConfigurationItem("ID", dis.readInt());
                infoMgr.setConfigurationItem("GROUPID", dis.readInt());
                infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
                infoMgr.setConfigurationItem("CREATORID", dis.readInt());
                infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
                infoMgr.setConfigurationItem("DATECREATION",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("DATELASTMODIFIED",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                infoMgr.setConfigurationItem("NAME", dis.readUTF());
                // The short-circuit matters. In v1.1 the color presence boolean is not in the
                // stream, so it must not be read. When the flag is true, the packed int must still
                // be consumed to keep the stream aligned.
                if (bWithColor && dis.readBoolean()) {
                    int intCol = dis.readInt();
                    int[] rgbaInt = RvColorHelper.intToRGBA(intCol);
                    new Color(rgbaInt[0], rgbaInt[1], rgbaInt[2], rgbaInt[3]);
                }
                // orders are read but not kept
                int nbOrders = dis.readInt();
                // Each order entry is one UTF string and one boolean. Both are read only to
                // advance the stream, and a count of zero or less reads nothing.
                for (int i = 0; i < nbOrders; i++) {
                    dis.readUTF();
                    dis.readBoolean();
                }
                infoMgr.setConfigurationItem("DISPLAYEDIN3D", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
                infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
                infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", (dis.readBoolean()) ? 1 : 0);
                infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
                infoMgr.setConfigurationItem("SITENODEPATH", dis.readUTF());
                // This UTF field is read only to advance the stream and is not stored.
                dis.readUTF();

                String metadataSetStr = dis.readUTF();
                if ((metadataSetStr != null) && (!metadataSetStr.equals(""))) {
                    RvMetadataSet metadataSet = new RvMetadataSet();
                    metadataSet.fromString(metadataSetStr);
                    String metaStr = metadataSet.serialize();
                    if (metaStr == null) {
                        metaStr = "";
                    }
                    infoMgr.setConfigurationItem("METADATA", metaStr);
                }
                // The two booleans and the optional float below, which is present only when the
                // third boolean is true, are consumed but not stored. They must stay in this
                // order.
                dis.readBoolean();
                dis.readBoolean();
                if (dis.readBoolean()) {
                    dis.readFloat();
                }
                // The overlay comment block is parsed only to move past it. The handler is built
                // with null and its result is dropped. ADDITIONALINFOSTR follows it in the stream.
                RvOverlayCommentHandler handler = new RvOverlayCommentHandler(null);
                handler.readBinary(dis, versionId, false);
                infoMgr.setConfigurationItem("ADDITIONALINFOSTR", dis.readUTF());
            } else {
                infoMgr.setConfigurationItem("ID", dis.readInt());
                infoMgr.setConfigurationItem("GROUPID", dis.readInt());
                infoMgr.setConfigurationItem("DATECREATION",
                    new java.sql.Date(new Date(dis.readLong()).getTime()));
                // The light layout has no last-modified value, so it is copied from the creation
                // date just read.
                infoMgr.setConfigurationItem("DATELASTMODIFIED",
                    infoMgr.getConfigurationItem("DATECREATION"));
                infoMgr.setConfigurationItem("NAME", dis.readUTF());
                if (bWithColor && dis.readBoolean()) {
                    int intCol = dis.readInt();
                    int[] rgbaInt = RvColorHelper.intToRGBA(intCol);
                    new Color(rgbaInt[0], rgbaInt[1], rgbaInt[2], rgbaInt[3]);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a truncated stream, is only logged. Keys set before the failure
            // stay in infoMgr, so the caller may get a partly filled manager.
            Rvlog.logger.error("readBinary failed => " + e.getMessage());
        }
    }

    /**
     * This initialises some inherent parameters from a dbrecord.
     * 
     * @param mgr
     *            the record to read
     * @return false if the specific fields could not be instantiated
     */
    public boolean instantiateFromDBRecord(RvConfigurationManager mgr, RvSiteStructure siteStructure) {
        // Each field is read in its own try block, so a missing entry or one of the wrong type
        // skips only that field. Only SPECIFICDATA can make this method return false.
        Integer val = null;
        String str = null;
        Date aDate = null;
        Timestamp timestamp = null;

        // ID
        try {
            val = (Integer) mgr.getConfigurationItem("ID");

            this.setIdForced_DUM(val);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // Item's name
        try {
            str = (String) mgr.getConfigurationItem("NAME");
            this.name(str, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // Module (Group) ID
        try {
            val = (Integer) mgr.getConfigurationItem("GROUPID");
            this.setItemGroupId_DUM(val);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // srcLocator name
        try {
            str = (String) mgr.getConfigurationItem("SRCLOCATORNAME");
            this.m_srcLocatorName = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // CreatorID
        try {
            val = (Integer) mgr.getConfigurationItem("CREATORID");
            this.setCreatorId(val, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // Creator's name
        try {
            str = (String) mgr.getConfigurationItem("CREATORNAME");
            this.setCreatorName(str);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        try {
            str = (String) mgr.getConfigurationItem("SITENODEPATH");
            this.m_siteStructureNodePath = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Creation date
        try {
            aDate = (Date) mgr.getConfigurationItem("DATECREATION");
            this.setDateCreation(aDate);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            // When present, the timestamp variant overrides the plain creation date set just
            // above. The plain date must therefore be applied first.
            timestamp = (Timestamp) mgr.getConfigurationItem("DATECREATIONTS");
            if (timestamp != null) {
                long milliseconds = timestamp.getTime();
                aDate = new Date(milliseconds);
                this.setDateCreation(aDate);
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Last modification date
        try {
            aDate = (Date) mgr.getConfigurationItem("DATELASTMODIFIED");
            this.setDateLastModified_DUM(aDate);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            // Same precedence as the creation date: DATELASTMODIFIEDTS wins over DATELASTMODIFIED
            // when present.
            timestamp = (Timestamp) mgr.getConfigurationItem("DATELASTMODIFIEDTS");
            if (timestamp != null) {
                long milliseconds = timestamp.getTime();
                aDate = new Date(milliseconds);
                this.setDateLastModified_DUM(aDate);
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDINTOPVIEW");
            boolean bVal = false;
            // Comparing the Integer with 1 unboxes it. A missing entry throws, is logged at debug,
            // and leaves the flag setter uncalled. Any value other than 1 means false.
            if (val == 1)
                bVal = true;
            this.setDrawnOnTopView(bVal, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDINPOVVIEW");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setDrawnOnPovView(bVal, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDBYDEFAULT");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setDrawnByDefault_DUM(bVal);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // User's comments
        try {
            str = (String) mgr.getConfigurationItem("COMMENTS");
            this.m_comments = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Possibility to allow the edition of comments related to the item
        try {
            val = (Integer) mgr.getConfigurationItem("ALLOWCOMMENTEDITING");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setAllowsCommentsEditing(bVal);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Hypertextlink
        try {
            str = (String) mgr.getConfigurationItem("HYPERLINK");
            // The hyperlink replaces the default HyperPath and is interpreted as a URI.
            this.m_hyperPath = new HyperPath(str, URI.class);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // Item can be picked or not.
        try {
            val = (Integer) mgr.getConfigurationItem("PICKINGCONTRIBUTOR");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setPickingContributor(bVal, false);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        try {
            val = (Integer) mgr.getConfigurationItem("DISPLAYEDIN3D");
            boolean bVal = false;
            if (val == 1)
                bVal = true;
            this.setDrawnOn3DView_DUM(bVal);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        // an attached file may be set.
        try {
            str = (String) mgr.getConfigurationItem("ATTACHEDFILE");
            this.m_attachedFileName = str;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        // metadata
        try {
            str = (String) mgr.getConfigurationItem("METADATA");
            this.m_metadataSet.fromString(str);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        try {
            str = (String) mgr.getConfigurationItem("SPECIFICDATA");
            // A null SPECIFICDATA entry is skipped without failing. An exception from the specific
            // fields is the only error logged at error level, and it makes the whole call return
            // false.
            if (str != null) {
                this.instantiateSpecificFieldsWithThisDescription(str, siteStructure);
            }
        } catch (Exception e) {
            Rvlog.logger.error(this.toString() + Rvlog.toString(e));
            return false;
        }
        return true;
    }

    /**
     * Gets a list of contextual menu items for this element, given the RvContextMenuEvent event triggered.
     * The contextual menu manager is asked for the menu items associated to RvDEItem.
     * 
     * @param e
     *            The event used to generate the menu items
     * @return A list of the produced IRvMenuItem objects, or null without a contextual menu manager
     */
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
        // Returns null, not an empty list, when there is no app state or no contextual menu
        // manager.
        RvContextualMenuManager contextualMenuManager =
            (this.appState() != null) ? this.appState().contextualMenuManager() : null;
        if (contextualMenuManager != null) {
            return contextualMenuManager.getContextualMenuItemsRvDEItem(e);
        } else
            return null;
    }

    /**
     * Modifies a list of contextual menu items for this element. Call is done through the contextual menu
     * manager that is in charge of setting these items in method addContextualMenuItems_XXXX.
     * If no menu manager is appointed then nothing is done.
     * 
     * @param contextualMenuItems
     *            The list of menu items to modify
     */
    public void addContextualMenuItems(ArrayList<RvConfigurationManager> contextualMenuItems) {
        // Parameters are passed to the manager by key in a configuration manager.
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("ITEM", this);

        // If the list to be filled is empty, we put null as the component that triggered the event in the
        // mgr.
        mgr.setConfigurationItem("COMPONENT",
            contextualMenuItems.size() > 0 ? contextualMenuItems.get(0).getConfigurationItem(
                "COMPONENT") : null);

        if (appState() != null) {
            RvContextualMenuManager contextualMenuManager = appState().contextualMenuManager();
            if (contextualMenuManager != null) {
                mgr.setConfigurationItem("CONTEXTUAL MENU ITEMS", contextualMenuItems);
                // The target method name comes from the runtime subclass name. For example, a
                // subclass named RvFoo looks up addContextualMenuItems_RvFoo, so renaming a
                // subclass silently drops its menu items.
                String methodName = "addContextualMenuItems_" + this.getClass().getSimpleName();

                RvMethodHandler mh = new RvMethodHandler(methodName, contextualMenuManager);
                // The method is invoked only when the manager defines one matching this name and
                // parameter. Otherwise the list is left untouched.
                if (mh.getMethod(contextualMenuManager, mgr) != null)
                    mh.invokeMethodWithParameter(mgr);
            }
        }
    }
       
  
    // /////////////////////////////////////////////////////////////////
    // 3D Shape Managment
    // ///////////////////////////////////////////////////////////////// 
    
    /**
     * Creates a new RvDEItemShapeManager object
     */
    protected RvDEItemShapeManager newShapeManager(RvCanvas3D canvas, long shapeVersionId, long overlayShapeVersionId,
            Object referenceElement) {
        // The branch group carries this item's id, so a node found in the scene graph can be
        // traced back to its item.
        RvDEItemBranchGroup bg = new RvDEItemBranchGroup(this.id());
        // capabilities for detaching and modifying children
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        // Java3D capabilities must be set before the group becomes live. Child write and extend
        // are needed to add or replace the geometry transform group afterwards.
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        // referenceElement travels with the branch group as its user data.
        bg.setUserData(referenceElement); // data associated to this BG
        RvDEItemShapeManager mgrShapeBG = new RvDEItemShapeManager();
        mgrShapeBG.item = this;
        mgrShapeBG.itemBranchGroup = bg;
        mgrShapeBG.shapeVersionId = shapeVersionId;
        mgrShapeBG.overlayShapeVersionId = overlayShapeVersionId;
        mgrShapeBG.canvas = canvas;
        return mgrShapeBG;
    }

    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
        // New managers take the item's current shape and overlay version ids.
        RvDEItemShapeManager mgrShapeBG = newShapeManager(canvas, shapeVersionId, overlayShapeVersionId, referenceElement);
        addGeometryToShapeManager(mgrShapeBG);
        return mgrShapeBG;
    }

    /**
     * Creates the geometry transform group and adds it to the item branch group.
     */
    public void addGeometryToShapeManager(@NotNull RvDEItemShapeManager mgrShapeBG) {
        // Parameters are synchronized with the app state before the geometry is built, so the
        // transform group reflects current settings.
        this.synchronizeParametersWithAppState(false);
        RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
        // Action mask 1 is the one used to build the initial geometry, and the returned object is
        // cast to a TransformGroup.
        TransformGroup tg = (TransformGroup) doActionOnGeometryTransformGroup(mgrShapeBG, 1);
        bg.addChild(tg);
    }

    /**
     * in case no local data must be handled, whatever the canvas state is, it returns null. 
     *
     * @param canvas
     * @return
     */
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
        return null;
    }

    /**
     * Returns false and changes nothing when there is no manager, no transformation matrix or no
     * canvas. Otherwise it runs the requested action mask and then resets the secondary branch
     * groups.
     */
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
        if (mgrShapeBG == null)
            return false;

        Matrices.Mat4f myMtx = this.getTransformationMatrixByRef();
        if (myMtx == null)
            return false; // no transformation matrix then return false.

        RvCanvas3D canvas = mgrShapeBG.canvas;
        if (canvas == null)
            return false;
        doActionOnGeometryTransformGroup(mgrShapeBG, actionMask);
        synchronizeSecondaryBranchGroups(mgrShapeBG);
        return true;
    }

    /**
     * we update the appearance of the shape. It is delegated to the geometry action of the item class.
     */
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
        // Always returns true, including when nothing was updated because the manager or its
        // canvas is absent.
        boolean bJobCompleted = true;
        if (mgrShapeBG == null)
            return bJobCompleted; // item's geometry is not in graphic card.

        RvCanvas3D canvas = mgrShapeBG.canvas;
        if (canvas == null)
            return bJobCompleted; // item's geometry is not in graphic card.

        // Mask 8 is the action used for appearance-only updates.
        doActionOnGeometryTransformGroup(mgrShapeBG, 8);
        synchronizeSecondaryBranchGroups(mgrShapeBG);
        return bJobCompleted;
    }

    /**
     * this is an internal update method which handles all branchgroups apart from the main branchgroup
     * itemBranchGroup.
     * 
     * @param mgrShapeBG
     */
    protected void synchronizeSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
        // We need some checkings.
        if (mgrShapeBG == null)
            return;

        // Without a canvas, the secondary branch groups are left as they are.
        RvCanvas3D canvas = mgrShapeBG.canvas;
        if (canvas == null)
            return;

        /**
         * all previous local data must be removed.
         */
        removeAllSecondaryBranchGroups(mgrShapeBG);
    }

    /**
     * Finds the child transform group of the item branch group whose user data names it as geometry.
     */
    private TransformGroup getGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG) {
        if (mgrShapeBG == null)
            return null;

        // The manager's item branch group is assumed non-null here.
        RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
        if (bg.numChildren() == 0)
            return null;

        for (int i = 0; i < bg.numChildren(); i++) {
            Node node = bg.getChild(i);
            // The first TransformGroup child whose String user data contains "geometry", in any
            // case, is returned. Other children are ignored.
            if (node instanceof TransformGroup && node.getUserData() instanceof String
                && ((String) node.getUserData()).toLowerCase().contains("geometry")) {
                return (TransformGroup) node;
            }
        }
        return null;
    }

    /**
     * Subclasses may override this scale. The base value of 1 means no scale matrix is built.
     */
    public float getShapeScaleAdaptor() {
        return 1.0f;
    }

    /**
     * Returns the product of the transformation matrix and, if any, the shape scale adaptor.
     * 
     * @return a dereferenced matrix.
     */
    public Matrices.Mat4f getCopyMatrixFromShapeToData() {
        Matrices.Mat4f myGeomMtx = this.getTransformationMatrixByRef();
        Matrices.Mat4f scaleMtx = null;
        final float scaleAdaptor = this.getShapeScaleAdaptor();
        // A scale matrix is built only when the adaptor differs from 1. For example, an adaptor of
        // 2 yields an identity matrix scaled by 2, multiplied after the item's transformation
        // matrix.
        if (scaleAdaptor != 1.0f) {
            scaleMtx = RvMatrixTransformation.getIdentity4f();
            scaleMtx.setScale(scaleAdaptor);
        }
        // finally make the product of all.
        return (RvMatrixTransformation.prod(myGeomMtx, scaleMtx));
    }
}
