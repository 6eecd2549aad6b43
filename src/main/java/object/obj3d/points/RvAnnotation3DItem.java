/*
 * A point-like annotation item that draws an icon texture as a billboard at one 3D position. Its
 * texture and anchor come from a category node, looked up by id in the app state's annotation
 * structure. Creation takes one click: the create-mode handler places the point, and the finish
 * handler reports completion once the click counter is 1. State is saved as "TAG:: value" lines
 * through getMyInnerDescription and instantiateInnerFieldsWithThisDescription, or as binary
 * through writeBinarySpecificData and readBinarySpecificData, which must keep the same field order
 * for each version and format. Each canvas gets its own cached Appearance, whose texture and
 * masked flag are refreshed whenever the shape manager is built.
 */
package object.obj3d.points;

import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.TypeField;

import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;

import ui.edition.RvEditMode;

import util.RvTranslation;
import util.appearance.RvManagedAppearance;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.text.RvUtilText;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

/**
 * An item which represents a marker or annotation
 * 
 */
public class RvAnnotation3DItem extends RvPointBaseItem {

    /**
     * Identifier returned by classId() for this item type.
     */
    public static final int classId = 3202;
    protected final static int nbClicksNeededForCreation = 1;
    /**
     * Click counter raised by incrementNbClicks; updateStructureAtGivenStage_finish treats exactly
     * one counted click as completed creation.
     */
    protected int m_nbClicks = 0;

    /**
     * Resolved against the annotation structure by getAnnotationNodeFromId, where an unknown id
     * falls back to the default node; written by setCategory and by both the tag and binary
     * readers.
     */
    private String m_categoryId = RvAnnotationStructure.defaultAnnotationId; // default category, to avoid nullity

    public String categoryId() { return m_categoryId; }

    public RvAnnotation3DItem() {
    }

    /**
     * Puts the item in group 0, makes it point-like and excluded from picking, then binds the
     * project through the overriding setProject below.
     */
    public RvAnnotation3DItem(RvAppState appState, RvProject project) {
        super(appState, project);
        setItemGroupId_insideCurrentProject(0, false);
        setPointLike(true);
        setPickingContributor(false, false); // this item is unpickable
        setProject(appState, project);
    }

    @Override
    public void setProject(RvAppState appState, RvProject project) {
        // Point-like is set again after the superclass binding, so the flag holds after every
        // project change, not only at construction.
        super.setProject(appState, project);
        setPointLike(true);
    }

    @Override
    public boolean allowsVertexInsertionOrDeletion() {
        // An annotation is a single fixed point, so editors may not add or remove vertices.
        return false;
    }

    public void setCategory(final String annotationStructureId, final boolean bRecalculateShape, final boolean bFireEvent) {
        // The previous id is copied first so the CATEGORY change event can carry the old value.
        final String oldVal = new String(m_categoryId);
        m_categoryId = annotationStructureId;
        dispatchPropertyChange(AnnotationProperty.CATEGORY, oldVal);
        // The shape is marked obsolete whatever bRecalculateShape holds; only the structure event
        // depends on a flag, and loaders pass false to stay silent.
        makeShapeObsolete(); // force the shape to be rebuilt with the new category
        if (bFireEvent)
            fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
    }

    @Override
    public boolean setCenter_raw(@NotNull Point3 pt, boolean bInformWorld) {
        // A null point marks the item invalid; createAndFillShapeManager then returns null and
        // calculateInnerFields returns early until a valid center is set.
        if (pt == null) {
            m_isValid = false;
            return false;
        }
        m_isValid = true;
        return super.setCenter_raw(pt.xf(), pt.yf(), pt.zf(), bInformWorld);
    }

	@Override
	public double radiusWhenPointLike() {
        // Reads the configured default annotation size; the configuration entry must hold a Double
        // or the cast throws.
        return (Double) appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
	}

    /**
     * Falls back to the default id twice: when the stored id is null or empty, and when the
     * structure has no node for it. The result can still be null if the default node itself is
     * missing.
     */
    @Nullable private RvAnnotationStructureNode getAnnotationNodeFromId() {
        String annotationId = m_categoryId;
        if (RvUtil.isNullOrEmpty(annotationId)) {
            annotationId = RvAnnotationStructure.defaultAnnotationId;
        }
        RvAnnotationStructure annotationStructure = appState().annotationStructure();
        RvAnnotationStructureNode annNode = annotationStructure.getNodeById(annotationId);
        if (annNode == null) {
            annotationId = RvAnnotationStructure.defaultAnnotationId;
            annNode = annotationStructure.getNodeById(annotationId);
        }
        return annNode;
    }
    
    @Override
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
        // Does nothing to the manager and reports no in-place update; the texture and appearance
        // are applied when createAndFillShapeManager builds the shape.
        return false;
    }

    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
        // Same as updateAppearance: no in-place geometry update is made here.
        return false;
    }

    @Override
	public RvDEItemShapeManager createAndFillShapeManager(final RvCanvas3D canvas, Object referenceElement) {
        // Invalid items (null center) get no shape at all.
        if (!m_isValid) return null;
        RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);
        BranchGroup bg = mgrShapeBG.itemBranchGroup;
        final double scaleFactor = getScaleFactor(mgrShapeBG.canvas.panel());
        double defaultSize = getDefaultSize(mgrShapeBG.canvas.panel());

        RvAnnotationStructureNode annNode = getAnnotationNodeFromId();
        if (annNode == null) {
            Rvlog.logger.error("Can't get annotation for id : " + m_categoryId);
        }
        // Defaults to a square when the texture is not loaded yet, so the billboard keeps a 1:1
        // ratio instead of failing.
        int W = 1, H = 1;
        Texture img = getRelatedTextureResource().getIfReady();
        if (img != null) {
            W = img.getWidth();
            H = img.getHeight();
        } else {
            Rvlog.logger.error("Can't get bufferedImage for texture of annotation with id : " + (annNode == null ? m_categoryId : annNode.id()));
        }
        
        // The shorter texture side gets the default size and the longer side is stretched by the
        // aspect ratio. Example: defaultSize 2 with a 64x32 texture gives min 32, halfSizeU =
        // 2*64/32 = 4 and halfSizeV = 2*32/32 = 2.
        final double halfSizeU = (defaultSize * W) / Math.min(W, H);
        final double halfSizeV = (defaultSize * H) / Math.min(W, H);

        // The billboard is placed at the node's anchor and uses this canvas's cached appearance.
        // That appearance is then given its current texture and masked flag, so a rebuilt shape
        // always shows the current category.
        addBilboardShape(canvas, annNode.getAnchorPosition(), scaleFactor, halfSizeU, halfSizeV, getMyManagedAppearance(canvas), mgrShapeBG);
        updateMyManagedAppearance(canvas);
        return mgrShapeBG;
    }
    
    @Override
    public boolean needGeometryUpdateWhenViewerMoved(@NotNull RvCanvas3D canvas) {
        // Geometry must follow the viewer only when the texture is anchored off-centre. For
        // example, anchor (0.5, 0) returns true, while (0.5, 0.5) or a missing node or anchor
        // returns false.
        RvAnnotationStructureNode annNode = getAnnotationNodeFromId();
        if (annNode == null) return false; // pas d'annotation avec cet ID.
        Points.Point2d anchor = annNode.getAnchorPosition(); // used to anchor the bilboard around the item point at a given position within the texture.
        if (anchor == null) return false; // pas d'annotation d'ancrage (pas besoin de bilboard)
        if (anchor.x == 0.5 && anchor.y == 0.5) return false; // anchored at middle of texture => same orientation whatever the viewer
        return true;
    }

    /**
     * Starts at 1, takes the display manager's annotation factor in an orthographic panel, then
     * enlarges selected or hovered items by 1.5. Example: ortho factor 2 and selected gives 3.
     */
    private double getScaleFactor(RvPanel panel)
    {
        double scaleFactor = 1.;
        if (panel instanceof RvPanelOrtho) {
            RvPanelOrtho panelOrtho = (RvPanelOrtho) panel;
            RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
            if (displayMgr != null) {
                scaleFactor = displayMgr.displayAnnotationScaleFactor();
            }
        }
        if (isSelected()) scaleFactor *= 1.5;
        else if (isHovered()) scaleFactor *= 1.5;
        return scaleFactor;
    }
    
    /**
     * Uses the configured size, or 1.0 without an app state. In an orthographic panel with a
     * display manager it is replaced by half the point display size, so a display size of 10 gives
     * 5.
     */
    private double getDefaultSize(RvPanel panel)
    {
        double defaultSize = 1.0;
        if (appState() != null) {
            defaultSize = (Double) appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
        }
        if (panel instanceof RvPanelOrtho) {
            RvPanelOrtho panelOrtho = (RvPanelOrtho) panel;
            RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
            if (displayMgr != null) {
                defaultSize = displayMgr.getItemPointDisplaySize() * 0.5;
            } else {
                Rvlog.logger.debug("C pas un peu chelou que panelOrtho.getDisplayManager() soit null ?");
            }
        }
        return defaultSize;
    }

    @Override public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) {
        // Adds nothing to the inherited display criteria.
        return super.fulfilsDisplayDetailedCriteria(panel);
    }

    /**
     * Falls back to the transparent texture resource when no category node resolves, so callers
     * always get a resource.
     */
    private TextureResource getRelatedTextureResource()
    {
        RvAnnotationStructureNode annNode = getAnnotationNodeFromId();
        if (annNode != null) {
            return annNode.texture();
        }
        return TextureResource.getTransparent();
    }
    
    /**
     * Resuming ghost mode has no effect on this item.
     */
    @Override
    public void resumeGhostMode() {
    }
    
    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
        // Selected takes precedence over hovered when both hold.
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected()) {
            status = RvAppState.ElementStatus.SELECTED;
        } else if (isHovered()) {
            status = RvAppState.ElementStatus.HOVERED;
        }
        
        String statusStr = "UNSELECTED";
        switch(status) {
            case SELECTED:
                statusStr = "SELECTED";
                break;
            case HOVERED:
                statusStr = "HOVERED";
                break;
        }
        
        // Only a selected annotation gets a marker: an orange circle of size 8 at its centre,
        // converted from data to common coordinates. Hovered and unselected items draw nothing
        // here.
        if (statusStr.equals("SELECTED")) {
            RvUtilJava2D.drawCircleVertex(IRvProject.data2Common(getCenter(), getRelatedProject()), 8, canvas, draw, Color.ORANGE, null, true, 5, false, null);
        }

        // The comment overlay is optional and drawn after the selection marker.
        if (overlayCommentHandler() != null) overlayCommentHandler().drawOverlay(canvas, draw);
    }

    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> vInnerDescription, RvSiteStructure siteStructure) {
        // Starts from an identity transform; the position comes only from the VERTEX tag.
        setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4f());

        Points.Point3d position = new Points.Point3d();

        boolean bInProjectNativeSystem = false;
        String tag;
        String dataStr;

        for (String line : vInnerDescription) {
            // Each line is "TAG::value". A line without exactly one separator yields empty data,
            // so a bare tag still reaches the switch.
            String tmpSplit[] = line.split("::");

            tag = tmpSplit[0];
            if (tmpSplit.length == 2) {
                dataStr = tmpSplit[1];
            } else {
                dataStr = "";
            }

            // Tags are applied in line order. COORD NATIVE and the locator tag must come before
            // VERTEX, because VERTEX reads them when it converts. Unknown tags are ignored.
            switch (tag) {
                case "VERTEX LOCATOR NAME": // deprecated tag, kept for compatibility
                case "VERTEX ATTACHED LOCATOR":
                    m_srcLocatorName = dataStr.trim();
                    break;

                case "COORD NATIVE":
                    // Only the exact value "1" after trimming selects native coordinates. In that
                    // case VERTEX converts with a null locator instead of the named one.
                    bInProjectNativeSystem = "1".equals(dataStr.trim());
                    break;

                case "VERTEX":
                    RvLocator locator = (bInProjectNativeSystem) ? null : (siteStructure.getLocator(m_srcLocatorName));
                    position = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);
                    // Uses setCenter_raw, so a null result from the coordinate reader marks the
                    // item invalid.
                    setCenter_raw(position, false);
                    break;

                case "CATEGORY_ID": {
                    m_categoryId = dataStr.trim();
                    // Silent update: no structure event is fired while loading, but the shape is
                    // still marked obsolete.
                    setCategory(m_categoryId, false, false);
                    break;
                }
            }
        }        

        // Bounds are rebuilt only after every tag is read, then the item counts as fully created.
        calculateInnerFields();
        setFullyCreated(true);
    }

    @Override
    public List<String> getMyInnerDescription() {
        List<String> vDescription = new ArrayList<>();

        // The writer always declares native coordinates. When the lines are read back, VERTEX is
        // therefore converted with a null locator whatever locator name is saved.
        vDescription.add("COORD NATIVE:: " + 1); // in which coordinate system the position is given

        // The ":: " separator leaves a leading space after splitting on "::", which the reader
        // removes with trim. For example, " 1" becomes "1".
        vDescription.add("VERTEX ATTACHED LOCATOR:: " + m_srcLocatorName);

        Points.Point3f P = getCenter();
        // With a null center the VERTEX line is omitted, and reading these lines back leaves the
        // center unset.
        if (P != null)
            vDescription.add("VERTEX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(P));

        vDescription.add("CATEGORY_ID:: " + m_categoryId);

        return vDescription;
    }
    
    @Override
    public void incrementNbClicks() {
        m_nbClicks++;
    }

    @Override
    public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bIsNowFullyCreatedByThisAction = false;
        // Creation completes only when exactly one click has been counted; any other count returns
        // false.
        if (m_nbClicks == 1)
            bIsNowFullyCreatedByThisAction = true;
        return bIsNowFullyCreatedByThisAction;
    }

    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bSomethingWasDone = false;

        // The clicked point is in common coordinates and is turned into project data coordinates
        // before it is stored with the clicking locator. This step always succeeds, so the method
        // returns true.
        setPosition_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()), locator, false);
        bSomethingWasDone = true;

        calculateInnerFields();
        return bSomethingWasDone;
    }

    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bSomethingWasDone = false;

        // Moving the point works like creating it: convert to data coordinates, store it with the
        // locator, then rebuild bounds.
        setPosition_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()), locator, false);
        bSomethingWasDone = true;

        calculateInnerFields();
        return bSomethingWasDone;
    }

    /**
     * No geometry is written to OBJ output for annotations.
     */
    @Override
    public void write3D(RvWriterOBJ writer, Matrices.Mat4d matDataToCS) {
    }

    @Override
    public String type() { return "Annotation 3D"; }

    @Override
    public String contextDependentType() { return type(); }

    /**
     * These counts describe one quad: four vertices and two triangles, both in high resolution and
     * in the shape.
     */
    @Override
    public int nbPoints3DHR() { return 4; }

    @Override
    public int nbTriangles3DHR() { return 2; }

    @Override
    public int nbPoints3DInShape() { return 4; }

    @Override
    public int nbTriangles3DInShape() { return 2; }

    @Override
    public int classId() { return classId; }

	@Override
	public Map<IProperty, String> getHeadersCSV() {
        // Adds columns for the centre coordinates, the category id and the category image to the
        // inherited CSV headers.
        Map<IProperty, String> vHeaders = super.getHeadersCSV();

        vHeaders.put(RvDEItem.ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.PtX"));
        vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.PtY"));
        vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.PtZ"));
        vHeaders.put(AnnotationProperty.CATEGORY_ID, RvTranslation.getString("Items.ttc.Categorie"));
        vHeaders.put(AnnotationProperty.CATEGORY_IMAGE, RvTranslation.getString("Items.ttc.Image"));

		return vHeaders;
    }

    @Override
	public Map<IProperty, String> getValuesAsMapStrings() {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();

        addCenterToLineCSV(vValues);

        addPropertyToLineCSV(AnnotationProperty.CATEGORY_ID, vValues);

        // The image column gets the first part of the id split once on a backslash, or the whole
        // id when the split returns null.
        String[] infos = RvUtilText.splitOne(m_categoryId, "\\", true);
        RvUtilFormat.addStringMapExport(AnnotationProperty.CATEGORY_IMAGE, infos != null ? infos[0] : m_categoryId, vValues);
        
        return vValues;
    }

    @Override
    public RvEditMode.ActionType[] getStandardActionTypes() {
        // Only translation manipulators are offered, since a single point has no orientation or
        // size to edit.
        return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
    }

    @Override
    public float getManipulatorSize() {
        return 1;
    }

    /**
     * One Appearance per canvas, created lazily by getMyManagedAppearance; the shown code adds
     * entries and never removes them.
     */
    private Map<RvCanvas3D, Appearance> m_appManager = Collections.synchronizedMap(new HashMap<>());

    private Appearance getMyManagedAppearance(RvCanvas3D canvas) {

        // While this graphical setting is on, no appearance is built and updateMyManagedAppearance
        // also returns early.
        if (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_TEXTURE)
            return null;

        return m_appManager.computeIfAbsent(canvas, (key) -> {
            final RvManagedAppearance manApp;
            // Canvases with a point of view use the "AnnotationItem" managed appearance; others
            // use the one registered under the empty name.
            if (canvas.getPointOfView() != null) {
                manApp = RvManagedAppearance.getFor("AnnotationItem");

            } else {
                manApp = RvManagedAppearance.getFor("");
            }

            Appearance ret = manApp.spawn(canvas);

            // Blending is enabled with zero added transparency.
            final TransparencyAttributes transat = new TransparencyAttributes();
            transat.setTransparencyMode(TransparencyAttributes.BLENDED);
            transat.setTransparency(0);
            ret.setTransparencyAttributes(transat);

            final Material material = new Material();
            material.setLightingEnable(true);

            // For unshaded appearances, REPLACE mode makes the texture colour replace the lit
            // surface colour.
            if (!manApp.isShaded()) {
                final TextureAttributes textureAttributes = new TextureAttributes();
                textureAttributes.setTextureMode(TextureAttributes.REPLACE);
                ret.setTextureAttributes(textureAttributes);
            }
            return ret;
        });
    }

    private void updateMyManagedAppearance(RvCanvas3D canvas) {

        if (RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_TEXTURE)
            return;

        // Gestion de la visibilité
        RvPov pov = canvas.getPointOfView();
        // Visibility is checked only from the locator of the canvas's point of view. With no point
        // of view or locator, the distance stays infinite.
        RvLocator fromThisLocator = pov != null ? pov.usedLocator() : null;
        double d = Double.POSITIVE_INFINITY;
        if (fromThisLocator != null) {
            d = BestVisibleLocatorHelper.getDistanceWhenVisible(new Points.Point3d(getCenterBB()), getRelatedProject(), fromThisLocator);
        }
        // An infinite distance means not visible from that locator, so isMasked becomes 1; any
        // finite distance such as 12.5 gives 0.
        boolean bIsMasked = d == Double.POSITIVE_INFINITY;
        int isMasked = bIsMasked ? 1 : 0;
        Appearance app = getMyManagedAppearance(canvas);
        if (app == null) return;
        RvManagedAppearance manApp = RvManagedAppearance.getFor(app);
        // Shader appearances also receive the masked flag and sample texture unit 0. The texture
        // resource is set on unit 0 for every appearance type.
        if (app instanceof ShaderAppearance) {
            ShaderAppearance shapp = (ShaderAppearance) app;
            manApp.setUniformValue(shapp, "isMasked", isMasked);
            manApp.setUniformValue(shapp, "tex", 0);
        }
        TextureResource relatedTextureResource = getRelatedTextureResource();
        manApp.setTextureAtIndex(app, 0, relatedTextureResource);
    }
    
    @Override
    public double overridePickingOffsetThreshold(double defaultVal)
    {
        // very large threshold, so that the item can be picked from far away
        return defaultVal + 10000000000.;
    }
    
    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {

        // Fields are written as the category id, then the locator name (full format only), then
        // the centre. readBinarySpecificData must read them in this same order.
        String formatVersion = params.getVersionIdSanitized();
 
        try {
            RvSiteStructure siteStructure = getRelatedSiteStructure();

            switch (formatVersion) {
                case "v1.0":
                case "v1.1":
                case "v1.2": {
                    if (params.getFormat().equals("light")) {
                        try {
                            params.getDataOut().writeUTF(m_categoryId);
                            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
                        } catch (Exception e) {
                            Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
                            // The exception is rethrown after logging and wrapped by the outer
                            // handler as a RuntimeException.
                            throw e;
                        }
                    } else {
                        // Up to v1.2, the full format converts the centre through the locator
                        // named by m_srcLocatorName; the light format always uses none.
                        RvLocator locator = (siteStructure != null ? siteStructure.getLocator(m_srcLocatorName) : null);
                        try {
                            params.getDataOut().writeUTF(m_categoryId);
                            params.getDataOut().writeUTF(sourceLocatorName());
                            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), locator, params.getDataOut());
                        } catch (Exception e) {
                            Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
                            throw e;
                        }
                    }
                    break;
                }
                case "v1.3":
                default: {
                    if (params.getFormat().equals("light")) {
                        try {
                            params.getDataOut().writeUTF(m_categoryId);
                            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
                        } catch (Exception e) {
                            Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
                            throw e;
                        }
                    } else {
                        // From v1.3 and for any unknown version, the full format still saves the
                        // locator name but writes the centre with a null locator.
                        RvLocator locator = (siteStructure != null ? siteStructure.getLocator(m_srcLocatorName) : null);
                        try {
                            params.getDataOut().writeUTF(m_categoryId);
                            params.getDataOut().writeUTF(sourceLocatorName());
                            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
                        } catch (Exception e) {
                            Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
                            throw e;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every write failure ends here and is rethrown unchecked, so callers cannot get a
            // partly written item without an exception.
            Rvlog.logger.error("Unable to write binary : " + e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
        // A null version is read as v1.0. Version strings are trimmed and lower-cased before
        // matching, but the raw versionId is what gets passed to the coordinate reader.
        String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        Points.Point3f position = new Points.Point3f();
        RvLocator locator = null;
        boolean bOk = false;
        // With no project or site structure, locators resolve to null and coordinates are read
        // without one.
        RvSiteStructure siteStructure = getRelatedProject() != null ? getRelatedProject().getRelatedSiteStructure() : null;
        try {

            switch (formatVersion) {
                case "v1.0":
                case "v1.1":
                case "v1.2": {
                    if (format != null && format.equals("light")) {
                        m_categoryId = dis.readUTF();
                        RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
                        bOk = true;
                    } else {
                        m_categoryId = dis.readUTF();
                        final String locatorName = dis.readUTF();
                        // Up to v1.2, the locator named in the stream is also used to convert the
                        // coordinates.
                        locator = RvUtil.defaultIfNull(siteStructure, ss -> ss.getLocator(locatorName), null);
                        RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, position);
                        bOk = true;
                    }
                    break;
                }
                case "v1.3":
                default: {
                    if (format != null && format.equals("light")) {
                        m_categoryId = dis.readUTF();
                        RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
                        bOk = true;
                    } else {
                        m_categoryId = dis.readUTF();
                        final String locatorName = dis.readUTF();
                        // From v1.3, coordinates are read with a null locator, while the resolved
                        // locator is still passed to setPosition_raw below.
                        locator = RvUtil.defaultIfNull(siteStructure, ss -> ss.getLocator(locatorName), null);
                        RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
                        bOk = true;
                    }
                }
            }

            // The position and the fully created flag are applied only after every field has been
            // read, so a failing stream leaves the previous position in place.
            if (bOk) {
                setPosition_raw(new Points.Point3d(position), locator, false);
                setFullyCreated(true);
            }

        } catch (Exception e) {
            Rvlog.logger.error("error in readBinarySpecificData");
            Rvlog.logger.error(Rvlog.toString(e));
            // Any read error is logged and reported as false instead of being thrown.
            return false;
        }

        return true;
    }

    @Override
    public void calculateInnerFields() {
        // Invalid items keep their old bounds.
        if (!m_isValid) return;
        setTransformationMatrix_DUM(getTransformationMatrix());
        // The item's bounds hold only its centre, and its inner bounds hold only the origin,
        // matching a single point with no extent.
        m_BB = new RvBoundingBox();
        m_BB.add(getCenter());
        m_innerBB =  new RvBoundingBox();
        m_innerBB.add(0.0, 0.0, 0.0);
        // keep the link between the item and the model octree up to date
        updateModelOctreeLink();
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // Adds all four annotation properties to the inherited ones.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(AnnotationProperty.values()));
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        final AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);
        if (propAnnotation != null) {
            // All annotation properties are editable unless the item is locked.
            return isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED;
        }
        return super.isPropertyEditable(prop, context);
    }

	@Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
        final AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);
        if (propAnnotation == null) {
            // Any non-annotation change marks the shape obsolete before it is delegated, since a
            // change such as the centre affects the billboard.
            makeShapeObsolete();
            return super.setValueDirect(prop, newValue, bFireEvents);
        }
        // No annotation property can be set here. CATEGORY and the dialog button return false
        // quietly, while CATEGORY_ID and CATEGORY_IMAGE reach the default branch, log an error and
        // return false.
        switch (propAnnotation) {
            default: {
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
                return false;
            }
            case CATEGORY:
            case OPEN_DIALOG_BUTTON: {
                return false;
            }
        }
	}

	@Override
	public Object getValue(IProperty prop) {
        final AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);
        if (propAnnotation == null) {
            return super.getValue(prop);
        }
        switch (propAnnotation) {
            default: {
                Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
                break;
            }
            // Returns the display name of the node for the exact stored id, without the default
            // fallback. An unknown id or a missing app state gives an empty string.
            case CATEGORY: {
				RvAppState appstate = appState();
				if (appstate == null) {
					return "";
				}
                RvAnnotationStructure annotationStructure = appstate.annotationStructure();
				RvAnnotationStructureNode annNode = annotationStructure.getNodeById(categoryId());
				return annNode == null ? "" : annNode.name();
			}
            case CATEGORY_ID: {
				return categoryId();
			}
            // The button and the unhandled CATEGORY_IMAGE case both end with null.
            case OPEN_DIALOG_BUTTON: {
                break;
            }
        }
        return null;
    }

    /**
     * Annotation-specific properties, each carrying the field type used for display and editing;
     * OPEN_DIALOG_BUTTON is a button field rather than a string.
     */
    public static enum AnnotationProperty implements IProperty {
        CATEGORY(TypeField.STRING),
        CATEGORY_ID(TypeField.STRING),
        CATEGORY_IMAGE(TypeField.STRING),
        OPEN_DIALOG_BUTTON(TypeField.BUTTON);

        private TypeField m_typeField;

        private AnnotationProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }

    }

}
