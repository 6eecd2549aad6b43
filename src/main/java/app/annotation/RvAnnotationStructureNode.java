package app.annotation;

import decision.IRvFilterable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jogamp.java3d.Texture;

import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;
import resource.TextureResource;

import rv3D.Nullable;

import tuples.Points;

import util.RvUtilFile;
import util.components.RvUtilComponent;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

/**
 * Describes a node in the annotation structure It is first used to described the
 * types of annotation that the user can add to the scene
 */

public class RvAnnotationStructureNode implements 
    IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent {
    /**
     * Value returned by type(); it identifies this node kind to callers.
     */
    private static final String TYPE = "ANNOTATIONNODE";
    /**
     * Textures held by this owner stay loaded until freeFrom is called on them. setIcons releases
     * the old texture before it takes a new one.
     */
    private static final IOwner<Texture> PERMANENT_OWNER = IOwner.permanent();

    private RvMetadataSet m_metadataSet = new RvMetadataSet();
    private String m_id;

    public RvMetadataSet getMetadataSet() {
        return m_metadataSet;
    }

    public Object getMetadata(String key) {
        return m_metadataSet.getMetadata(key);
    }

    public String getStringMetadata(String key) {
        return m_metadataSet.getStringMetadata(key);
    }

    public void addMetadata(String key, Object val) {
        m_metadataSet.addMetadata(key, val);
    }

    private String m_name = "default";

    /**
     * Anchor coordinates are kept in [0,1] by setAnchorPosition. The default (0.5, 0.5) is the
     * middle.
     */
    private Points.Point2d m_anchorPosition = new Points.Point2d(.5, .5);

    private String m_parentid;
    private RvAnnotationStructure m_structure;
    private RvAnnotationStructureNode m_parent;
    /**
     * Stays null until the first addChild, so children() may return null. isLeafNode treats null
     * and empty the same.
     */
    private List<RvAnnotationStructureNode> m_children = null;
    private TextureResource m_tex;
    private BufferedImage m_image;

    public RvAnnotationStructure structure() {
        return m_structure;
    }

    public Object getAttribute(String methodNameWithPossibleStringArgument) {
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
    }

    public String type() {
        return TYPE;
    }

    public String id() {
        return m_id;
    }

    @Override
    public Object invoke(String name, String... params) {
        switch (name) {
        case "name":
            return name();
        case "id":
            return id();
        default:
            return null;
        }
    }

    public String name() {
        return m_name;
    }

    /**
     * The node's own name is not part of its path. For a node C whose parent B sits under root A,
     * this gives "A/B". A root node gives an empty path.
     */
    public Path path() {
        if (parent() == null)
            return Paths.get("");
        else
            return parent().path().resolve(parent().name());
    }

    /**
     * m_tex is assigned only in setIcons, so setIcons must run before this. If the texture is not
     * ready yet, it is loaded synchronously here.
     */
    public TextureResource texture() {
        if (!m_tex.isReady())
            m_tex.addOwner(PERMANENT_OWNER).tryToLoadNow();
        return m_tex;
    }

    public String parentid() {
        return m_parentid;
    }

    public RvAnnotationStructureNode parent() {
        return m_parent;
    }

    public List<RvAnnotationStructureNode> children() {
        return m_children;
    }

    /**
     * Return the icon associated with this node
     * 
     * @return the ImageIcon
     */
    public Icon icon() {
        if (m_image == null) return null;

        return new ImageIcon(m_image);
    }

    /**
     * Return the icon associated with this node. The icon doesn't have to be
     * bigger than the given size
     * 
     * @param maxsize the maximal height of the icon
     * @return the Icon
     */
    public Icon icon(int maxsize) {
        // Only the height is compared with maxsize, and scaling always produces a maxsize x
        // maxsize square. A 64x32 image with maxsize 16 becomes 16x16. A 100x10 image with maxsize
        // 16 is returned unscaled.
        if (m_image == null) return null;

        if (m_image.getHeight() <= maxsize)
            return icon();
        else
            return new ImageIcon(m_image.getScaledInstance(maxsize, maxsize, Image.SCALE_SMOOTH));
    }

    public Points.Point2d getAnchorPosition() {
        return m_anchorPosition;
    }

    public void setId(String val) {
        m_id = val;
    }

    public void setParentId(String val) {
        m_parentid = val;
    }

    public void setParent(RvAnnotationStructureNode node) {
        m_parent = node;

        // A null parent gives an empty parentid, not null.
        if (m_parent != null)
            m_parentid = m_parent.m_id;
        else
            m_parentid = "";
    }

    public void setAnchorPosition(double x, double y) {
        m_anchorPosition.x = RvUtil.clamp(x, 0, 1);
        m_anchorPosition.y = RvUtil.clamp(y, 0, 1);
    }

    public boolean isLeafNode() {
        return RvUtil.isNullOrEmpty(m_children);
    }

    /*
     * Re-name the node
     * 
     * @param name the new name
     * 
     * @param bFireEvent if true, an event will be sent
     */
    public void setName(String name, boolean bFireEvent) {
        m_name = name;

        if (!bFireEvent) return;

        // The event is created only if at least one listener exists, and every listener gets the
        // same instance.
        RvAnnotationStructureEvent event = null;

        for (RvAnnotationStructureListener listener : m_structure.getListeners()) {
            if (event == null)
                event = new RvAnnotationStructureEvent(this, null);

            listener.annotationStructureNodeNameModified(event);
        }
    }

    /**
     * Change the icon of the node
     * 
     * @param iconUnselected the resource of the unselected icon
     * @param bFireEvent if true an event will be sent
     */
    public void setIcons(ImageResource iconUnselected, boolean bFireEvent) {
        // The Swing image is loaded synchronously so icon() can use it at once. The 3D texture is
        // loaded asynchronously below.
        m_image = iconUnselected.tryToLoadNow();

        // Release the previous texture before replacing it. Otherwise the permanent owner would
        // keep it loaded for good.
        if (m_tex != null)
            m_tex.freeFrom(PERMANENT_OWNER);

        m_tex = ResourceManager.DEFAULT.getTexture(iconUnselected).addOwner(PERMANENT_OWNER);
        m_tex.loadAsync();

        if (bFireEvent) {
            RvAnnotationStructureEvent event = null;

            for (RvAnnotationStructureListener listener : m_structure.getListeners()) {
                if (event == null)
                    event = new RvAnnotationStructureEvent(this, null);

                listener.annotationStructureNodeIconModified(event);
            }
        }

    }

    public RvAnnotationStructureNode(RvAnnotationStructure structure) {
        m_parent = null;
        m_structure = structure;
    }

    public void addChild(RvAnnotationStructureNode node) {
        if (m_children == null) m_children = new ArrayList<RvAnnotationStructureNode>();

        m_children.add(node);
        // The child copies this node's current id into its parentid. Set this node's id before
        // adding children, because a later id change does not reach them.
        node.setParent(this);
    }

    /**
     * Ids match ignoring case, file extension and characters that sanitizing changes, so
     * "Tree.png" matches "tree". An empty or null own id matches only an empty or null id.
     */
    public boolean isSameId(String id) {
        // Two empty ids are "the same"
        if (RvUtil.isNullOrEmpty(m_id)) {
            return RvUtil.isNullOrEmpty(id);
        }

        String sId = sanitizeId(m_id);
        String sIdToCompare = sanitizeId(id);

        if (sId.compareToIgnoreCase(sIdToCompare) == 0) return true;

        return false;
    }

    /**
     * Convert an id into a string that is easy to compare: the extension is
     * removed and the name is sanitized for the filesystem.
     * 
     * @param id
     * @return the sanitized id
     */
    private String sanitizeId(String id) {
        File file = new File(id);
        String extension = RvUtilFile.getExtensionString(file);
        if (!RvUtil.isNullOrEmpty(extension)) file = RvUtilFile.removeExtension(file);
        Path sanitizePath = RvUtilFile.sanitizeForFile(file.getName());
        return sanitizePath.toString();
    }

    /**
     * Returns the node who has this id in the structure (or null if none is found
     * or if the node doesn't have children).
     * Search is done recursively down the node tree.
     * 
     * @param id
     * @return
     */
    @Nullable
    public RvAnnotationStructureNode getChildById(String id) {
        if (m_children == null) return null;
        if (m_children.isEmpty()) return null;

        // Depth-first search: each child is tested before its descendants, and the first match
        // wins. This node itself is never tested.
        for (RvAnnotationStructureNode child : m_children) {
            if (child.isSameId(id)) {
                return child;
            }

            RvAnnotationStructureNode node = child.getChildById(id);
            if (node != null) return node;
        }
        // we have been all through the children and sub templates yield nothing.
        return null;
    }

    /**
     * Create a property panel to display the information
     * contained in the specified List
     * 
     * @param fields the list of property fields
     * @param parentComponent the parent owning this component
     * @return the panel to be used on the component
     */
    static public JPanel createPropertyPanel(RvConfigurationManager fields, RvPropertyComponent parentComponent) {
        // The parent component can supply its own panel through a method named
        // "createPropertyPanel_RvAnnotationStructureNode". A non-null result replaces the default
        // panel.
        RvMethodHandler mh = new RvMethodHandler("createPropertyPanel_" + "RvAnnotationStructureNode", parentComponent);
        JPanel panel = (JPanel) mh.invokeMethodWithParameter(fields);

        if (panel != null) return panel;

        // main panel
        panel = new JPanel();
        // force BoxLayout
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setOpaque(true);
        panel.setPreferredSize(new Dimension(300, 100));

        JPanel panelSection = null;

        // create panel - general properties
        panelSection = new JPanel(new GridBagLayout());
        panelSection.setOpaque(true);

        panel.add(panelSection);
        panelSection.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Propriétés générales"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        GridBagConstraints gc = RvUtilComponent.createGbc(0, 0);
        panelSection.add(new JLabel("Nom:", SwingConstants.LEFT), gc);
        gc = RvUtilComponent.createGbc(1, 0);
        JTextField textField = new JTextField(15);

        panelSection.add(textField, gc);
        // updatePropertyPanel reads this text field back under the key "name".
        fields.setConfigurationItem("name", textField);

        return panel;
    }

    public void updatePropertyPanel(RvConfigurationManager fields) {
        // allow the parent component to provide its own update
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("FIELDS", fields);
        mgr.setConfigurationItem("ITEM", this);

        // fields must hold the owning component under "PARENT".
        RvPropertyComponent parentComponent = (RvPropertyComponent) fields.getConfigurationItem("PARENT");
        RvMethodHandler mh = new RvMethodHandler("updatePropertyPanel_" + "RvAnnotationStructureNode",
                parentComponent);

        // If the parent component defines "updatePropertyPanel_RvAnnotationStructureNode", it gets
        // the manager with FIELDS and ITEM and the default update is skipped.
        if (mh.getMethod(parentComponent, mgr) != null) {
            mh.invokeMethodWithParameter(mgr);
            return;
        }

        // load name
        JTextField textField = (JTextField) fields.getConfigurationItem("name");
        textField.setText(name());
    }

    @Override
    public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
        RvTreeTableUserObjectStructure treeTableNode = new RvTreeTableUserObjectStructure();
        RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
        treeTableNode.setMe(obj);
        if (m_children != null) {
            // then we should have some sub elements.
            for (RvAnnotationStructureNode child : m_children) {
                try {
                    // Subtrees are built with false so the size is calculated once, at the
                    // outermost call. A child that throws is logged and left out, and its siblings
                    // are still added.
                    RvTreeTableUserObjectStructure subTree = child.toTreeTableUserObjectStructure(false);
                    treeTableNode.addSubTree(subTree);
                } catch (Exception e) {
                    // log and continue
                    Rvlog.logger.error("error in toTreeTableUserObjectStructure");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
        }
        if (bCalculateSize) {
            treeTableNode.calculateSize();
        }
        return treeTableNode;
    }

    @Override
    public boolean allowsAsChild(IRvTreeTableComponent comp) {
        // Only annotation nodes can be nested under an annotation node.
        return comp instanceof RvAnnotationStructureNode;
       
    }

    @Override
    public boolean structureAllowsAsChild(IRvTreeTableComponent comp) {
        return comp instanceof RvAnnotationStructureNode;
    }
}
