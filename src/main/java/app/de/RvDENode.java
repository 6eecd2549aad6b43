package app.de;

import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvPopupContent;
import util.components.parsing.RvRuleManager;
import util.logging.Rvlog;

/**
 * Abstract class for Nodes of a tree-like structure to be used in the data explorer.
 *
 * used int the Site and Group structure
 */
@Deprecated
public abstract class RvDENode extends RvDEBase {


    protected @Nullable RvProject	m_project;


    /**
     * default constructor.
     */
    protected RvDENode () {

    }

    /**
     * Constructor, to set the project
     *
     * @param project	the reference to a project
     */
    protected RvDENode (@Nullable RvProject project) {

        m_project	= project;
    }

    protected void overwriteFrom (RvDENode source) {

        super.overwriteFrom(source);

        // The project reference is shared with the source node, not duplicated.
        m_project 	= source.m_project;
    }

    /**
     * @return ordered list of properties
     */
    @Override
    public Stream<IProperty> getAllPropertiesStream() {

        // Base properties come first, then the node properties in declaration order, so their
        // relative order follows the enum.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(NodeProperty.values()));
    }

    public static enum NodeProperty implements IProperty {

        // path of the element
        @IProperty.Scriptable(aliases="PATH_NAME", providerClass=RvDENode.class)
        PATH_NAME(TypeField.STRING),

        // path of the element types
        @IProperty.Scriptable(aliases="PATH_TYPE", providerClass=RvDENode.class)
        PATH_TYPE(TypeField.STRING),

        // parent node in the site structure
        @IProperty.Scriptable(aliases="PARENT", providerClass=RvDENode.class)
        PARENT(TypeField.NONE),

        // should the node get localized
        LOCALIZE(TypeField.BUTTON),

        // should the name of the node being shown
        SHOWNAME(TypeField.BOOLEAN),

        // follow the icon to a linked node
        FOLLOW_LINK(TypeField.BUTTON),

        // remove the {@link RvDENode}
        REMOVE(TypeField.BUTTON);

        private TypeField m_typeField;


        private NodeProperty(TypeField typeField) {

            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() { return m_typeField; }
    };

    @Override
    public boolean setValueDirect (IProperty prop, Object newValue, boolean bInformWorld) {

        // Any property that is not a node property goes to the base class unchanged.
        NodeProperty propNode = prop.as(NodeProperty.class);
        if (propNode == null)
            return super.setValueDirect(prop, newValue, bInformWorld);

        // The value is read before the switch so the change event carries the value from before
        // the change.
        Object oldValue = getValue(prop);

        switch (propNode) {

        // Path and parent values are derived from the tree, so writes are accepted but ignored and
        // no change event is sent.
        case PATH_NAME:
        case PATH_TYPE:
        case PARENT:

            // ignore
            return true;

        case LOCALIZE:
        case FOLLOW_LINK:

            // not supported
            return false;

        case SHOWNAME:

            // A non-Boolean value is rejected without any change or event.
            if (!(newValue instanceof Boolean))
                return false;
            else
                setNameOverlayShown((boolean)newValue, bInformWorld);
            break;

        // The change event is sent after the node has been removed from the DE.
        case REMOVE:

            // remove from DE
            removeFromDE();
            break;

        default:

            Rvlog.logger.error("Unhandled " + getClass().getSimpleName()+".setValue(" + prop + ")");

            return false;
        }

        dispatchPropertyChange(prop, oldValue);
        return true;
    }

    @Override
    public Object getValue (IProperty prop) {

        NodeProperty propNode = prop.as(NodeProperty.class);
        if (propNode == null)
            return super.getValue(prop);

        switch (propNode) {

        case PATH_NAME:		return getPathInternal(BaseProperty.NAME);
        case PATH_TYPE:		return getPathType();
        case PARENT:		return getParent();

        case LOCALIZE:
        case FOLLOW_LINK:
        case REMOVE:

            // not supported
            return null;

        case SHOWNAME: 			return isNameOverlayShown();

        default:

            Rvlog.logger.error("Unhandled " + getClass().getSimpleName()+".getValue(" + prop + ")");
            return null;
        }
    }

    @Override
    public String getValueAsString(IProperty prop) {

        NodeProperty propNode = prop.as(NodeProperty.class);
        if (propNode == null)
            return super.getValueAsString(prop);

        switch (propNode) {

        // Only SHOWNAME has a string form here; the other node properties log an error and give
        // null.
        case SHOWNAME: return Objects.toString(isNameOverlayShown());

        default:

            Rvlog.logger.error("Unhandled " + getClass().getSimpleName()+".getValueAsString(" + prop + ")");
            return null;
        }
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {

        NodeProperty propNode = prop.as(NodeProperty.class);
        if (propNode == null)
            return super.isPropertyEditable(prop, context);

        switch (propNode) {

        // These three stay enabled whatever the node's own editable state is; all other node
        // properties, REMOVE included, follow getEditable().
        case LOCALIZE:
        case SHOWNAME:
        case FOLLOW_LINK:

            return IProperty.EditableState.ENABLED;

        default:

            return getEditable();
        }
    }

    /**
     * @return the root of the assembly if there is one
     */
    public RvDENode getAssemblyRoot() {

        // the node of this structure
        RvDENode thisLevel = this;

        // Climbs an unbroken chain of assembly nodes and returns its topmost member. For root > A1
        // > A2, where A1 and A2 are assemblies and this is A2, the result is A1. Gives null if
        // this node is not an assembly.
        while (thisLevel != null) {

            // follow parents until parent is a no chain node or null
            if(!thisLevel.isAssembly())
                return null;

            // check the parent
            RvDENode thisLevelParent = thisLevel.getParent();

            // return this node
            if (thisLevelParent == null || !thisLevelParent.isAssembly())
                return thisLevel;

            // get the parent
            thisLevel = thisLevelParent;
        }

        return null;
    }


    /**
     * get the first node visible in the site structure tree, starting at this node. It's done by jumping over chain nodes
     *
     * @return null if the root node is reached, otherwise this node or the nearest node above that is visible in the site structure tree
     */
    public RvDENode getFirstVisibleNode() {

        RvDENode node = this;
        // Skips assembly parents unless the node is remarkable. Never returns the root: when
        // called on the root, or when the climb reaches it, the result is null.
        while (true) {
            RvDENode parent = node.getParent();

            // root node is not included
            if (parent == null)
                return null;

            if (!parent.isAssembly() || RvDEItemGroup.isRemarkable(node))
               return node;

            node = parent;
        }
    }


    /**
     * get parent node, null if root node
     * @return the parent node
     */
    public abstract RvDENode getParent();

    /**
     * To set the new parent node of this node
     *
     * @param parent	the new parent node
     * @return true if success
     */
    public abstract boolean setParent(RvDENode parent);

    /**
     * true is this node represents an assembly aka a chain node
     * @return
     */
    public boolean isAssembly() { return false; }

    /**
     * @return true if this node is an assembly or part of one
     */
    public boolean isOrBelongsToAssembly() {

        if (getAssemblyRoot() != null)
            return true;

        return false;
    }

    /**
     * @return the contents related RvSiteStructure
     */
    public RvSiteStructure getRelatedSiteStructure () { return m_project != null ? m_project.getSiteStructure() : null; }

    /**
     * @return the contents related RvGroupStructure
     */
    public RvGroupStructure getRelatedGroupStructure () { return m_project != null ? m_project.getGroupStructure() : null; }

    /**
     * @return the contents related RvDE
     */
    public RvDE getRelatedDE () { return m_project != null ? m_project.getDE() : null; }

    /**
     * @return the contents related Project
     */
    public RvProject getRelatedProject () { return m_project; }

    /** return the locking properties as a string, for the undo/redo stack */
    public String isLockedStr () {

        // Gives the lock state as the text "true" or "false" for the undo/redo stack.
        return isLocked() ? "true" : "false";
    }

    /**
     * @return true if the name should be shown on top of the node
     */
    public abstract boolean isNameOverlayShown();

    /**
     * set the visibility of the name/title of this node
     *
     * @param bShow
     */
    public abstract void setNameOverlayShown(boolean bShow, boolean bInformWorld);

    /**
     * remove the item from the DE, e.g. site or group structures
     */
    protected abstract boolean removeFromDE();

    /**
     * set a new parent for this node, also updates the structure and compiles the site structure
     * @param nodeParent	the new parent
     * @return true if success
     */
    public boolean moveToParent (RvDENode nodeParent) {

        // A null target returns false without touching the current parent.
        if (nodeParent == null)
            return false;

        RvDENode nodeParentOld = getParent();

        // A failed removal is only logged, and the move still goes on to add the node to the new
        // parent.
        if (!nodeParentOld.removeChild(this))
            Rvlog.logger.error("Could not remove child " + name() + " from old parent " + nodeParentOld.name());

        // If adding fails, the node is given back to its old parent, and there is no dirty flag
        // and no compile.
        if (!nodeParent.addChild(this)) {
            Rvlog.logger.error("Could not add child " + name() + " to new parent " + nodeParent.name());

            // reset old parent
            nodeParentOld.addChild(this);
            return false;
        }

        // Only a successful move marks the node dirty and recompiles the site structure. Without a
        // project no compile happens.
        setDirty(true);

        // compile
        RvSiteStructure ss = getRelatedSiteStructure();
        if (ss != null)
            ss.compile(true);

        return true;
    }

    /**
     * add a child to this node. nodes have to be initialized after adding
     *
     * @param node	the child node
     *
     * @return true if success
     */
    protected abstract boolean addChild(RvDENode node);

    /**
     * remove a child from this node.
     *
     * @param node	the child node
     *
     * @return true if success
     */
    protected abstract boolean removeChild(RvDENode node);

    /**
     * get the path of the node up to the root node
     *
     * @param prop the property to use as path elements
     *
     * @return a vector of the path elements up to the root node
     */
    @NotNull
    public List<String> getPathInternal (IProperty prop) {

        // A null property gives an empty list, which also ends the path in any caller further down
        // the tree.
        if (prop == null) {
            Rvlog.logger.error("null property for path!");
            return new ArrayList<String>();
        }

        String sSelf 				= getValueAsString(prop);
        // The path is built by recursion, so the root element comes first and this node comes
        // last. For root "Site", child "A" and this node "B", the result is ["Site", "A", "B"].
        List<String> vPath 			= getParent() == null ? new ArrayList<String>() : getParent().getPathInternal(prop);
        vPath.add(sSelf);

        return vPath;
    }

    private List<String> getPathType () {

        // look up the type attribute in the rule manager
        IProperty eType = RvRuleManager.getCurrent().find("TYPE", this);
        if (eType == null) {
            Rvlog.logger.error("Attribute 'TYPE' is undefined for creating path of types.");
            return new ArrayList<String>();
        }

        return getPathInternal(eType);
    }

    @Override
    public boolean addPopupContent(RvPopupContent popupContent) {
        IRvPropertyProvider prov = this;
        // The node acts as its own property provider for the custom popup entries.
        return addCustomEntries(popupContent, prov);
    }

}
