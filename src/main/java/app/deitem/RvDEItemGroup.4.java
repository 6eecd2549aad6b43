package app.deitem;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEElement;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.project.IRvProject;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;

import util.HyperPath;
import util.RvMutable;
import util.RvSystemDef;
import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * A node of the group tree: it owns items, links to a parent and children, and reads and writes
 * itself in ASCII and binary form.
 */
public class RvDEItemGroup
    extends RvDEElement
    implements IRvElement
{
    /**
     * Details passed with GROUP_MODIFIED_LIGHT events to say which property changed.
     */
    public static enum GroupModificationDetail {
            name,
            comment,
            hyperlink,
            datelastmodified,
            metadataset,
            globally,
            capabilities
        }


    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    // attributes
    //
    //-----------------------------------------------------
    //-----------------------------------------------------
    @NotNull private Color  m_color = RvColorSettings.DEFAULTCOLOR;
    private long m_id;
    private String m_name;
    /**
     * Copy-on-write so iteration over items stays valid while items are added or removed. Children
     * use a plain list.
     */
    @NotNull private final List<RvDEItem> m_items = new CopyOnWriteArrayList<>();
    /**
     * Running totals. They must be adjusted on every change to m_items, using the item's counts at
     * that moment.
     */
    private int m_itemsNbPoints3DHR = 0;
    private int m_itemsNbTriangles3DHR = 0;
    @NotNull private final List<RvDEItemGroup> m_children = new ArrayList<>();    // direct children
    private RvDEItemGroup  m_parent = null;     // parent, null if no parent
    private final RvAppState m_appState;
    @NotNull private RvMetadataSet m_metadataSet = new RvMetadataSet();
    private int m_creatorId = 0;

    @NotNull private HyperPath m_hyperPath = new HyperPath();
    private String m_comment = "";

    private RvGroupStructureNode m_gsNode = null;


    /**
     * WARNING: is a DUMMY set method.
     * This method MUST NOT be used as is if you don't ABSOLUTLY know what it does (and why)
     */
    public void setColor_DUM(@Nullable Color col)  {
        // Null resets to the default colour. No event is fired either way.
        if (col == null)  m_color = RvColorSettings.DEFAULTCOLOR;  else
        if (!RvUtil.equalityCheck(col, m_color))  {
            m_color = col;
        }
    }

    @Override
    public boolean setName(final String s, boolean bFireEvent)  {
        // Returns false and fires nothing when the name is unchanged.
        if (RvUtil.stringEqual(m_name, s))  return false;
        m_name = s;
        if (bFireEvent) this.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, GroupModificationDetail.name);
        return true;
    }

    @Override
    public long id()  {
        return m_id;
    }
    /**
     * WARNING: is a DUMMY set method.
     * This method MUST NOT be used if you don't ABSOLUTLY know what it does (and why)
     */
    public void setIdForced_DUM(long val)  {
        m_id = val;
    }




    /**
     * WARNING: For internal use or creation/modification time only.
     */
    public void setGroupStructureNode(RvGroupStructureNode gsNode)  {
        m_gsNode = gsNode;
    }

    public RvGroupStructureNode getGroupStructureNode()  {
        return m_gsNode;
    }

    public RvDE getDE()  {
        // Null when the group is not attached to a structure node or the node has no structure.
        return (m_gsNode == null || m_gsNode.structure() == null) ? null : m_gsNode.structure().getDE();
    }

    @Deprecated
    @NotNull
    public List<RvDEItem> items()  { return m_items; }

    public List<RvDEItem> safeItemList()  {
        return new ArrayList<>(m_items);
    }

    public void forceGroupIds_NoEventFired(AtomicLong lastGroupId, int incr)  {
        // Groups whose related project already has a DE are left untouched. Otherwise each group
        // takes the counter after adding incr: with lastGroupId at 10 and incr 5, this group gets
        // 15 and the counter is left at 15.
        if (getRelatedProject() != null && getRelatedProject().getDE() != null) return;
        RvGroupStructureNode gsnode = getGroupStructureNode();
        this.setIdForced_DUM(lastGroupId.addAndGet(incr));
        // The structure node and every item are re-pointed at this group after its id changes.
        if (gsnode != null)  gsnode.setGroup(this);
        this.forAllItems(item -> item.setGroup_DUM(this));
        this.forAllChildrenRecursive(child -> child.forceGroupIds_NoEventFired(lastGroupId, incr));
    }

    public List<RvDEItem> getItemsCopyList(List<Integer> itemsOfTheseTypes)  {
        // An empty group yields an immutable list. Otherwise the result is a new mutable list, and
        // a null filter keeps every item.
        if (m_items.isEmpty()) return Collections.emptyList();

        List<RvDEItem> filteredItems = new ArrayList<>();
        if (itemsOfTheseTypes == null)  {
            filteredItems.addAll(m_items);
            return filteredItems;
        }

        for (RvDEItem item : m_items)  {
            if (itemsOfTheseTypes.contains(item.classId()))  {
                filteredItems.add(item);
            }
        }
        return filteredItems;
    }


    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    //   constructors/destructor/initialization
    //
    //-----------------------------------------------------
    //-----------------------------------------------------
    public RvDEItemGroup() { this(null); }
    /**
     * The no-argument constructor leaves the app state null. Every group starts named "DEFAULT".
     */
    public RvDEItemGroup(RvAppState appState)  {
        super();
        m_name = "DEFAULT";
        m_appState = appState;
    }



    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    //   manage items
    //
    //-----------------------------------------------------
    //-----------------------------------------------------
    public void addItem_DUM(RvDEItem item)  {     // this function shall only be used by RvDEItem. Other will have to make use of the methods of RvDE
        if (item == null)  return;
        // Duplicates are ignored, so an item's counts are added only once.
        if (!m_items.contains(item))  {
            m_items.add(item);
            m_itemsNbPoints3DHR += item.nbPoints3DHR();
            m_itemsNbTriangles3DHR += item.nbTriangles3DHR();
            setDirtyBoundingBox(true, false);
        }
    }

    /**
     * The item is added to this group before its group reference is set.
     */
    public void linkItemToGroup_DUM(RvDEItem item)  {
        this.addItem_DUM(item);
        item.setGroup_DUM(this);
    }

    public boolean removeItem_DUM(RvDEItem item)  {        // this function shall only be used by RvDEItem. Other will have to make use of the methods of RvDE
        // Returns false, with totals unchanged, when the item is absent.
        if (!m_items.contains(item))  return false;
        m_items.remove(item);
        m_itemsNbPoints3DHR -= item.nbPoints3DHR();
        m_itemsNbTriangles3DHR -= item.nbTriangles3DHR();
        setDirtyBoundingBox(true, false);
        return true;
    }

    public boolean containsItem(RvDEItem item)  {
        return m_items.contains(item);
    }
    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    // Manage all interactions with export facility: BEGIN
    //
    //-----------------------------------------------------
    //-----------------------------------------------------

    // prepares the DE for a VR navigation: clones this group and its items under the given parent group
    public void preparationVRRecursive(RvAppState appstate, RvDEItemGroup parentGroup ) {
        RvProject project = this.getRelatedProject();
        // Cloning needs the DE of the related project, so groups without one are logged and
        // skipped.
        RvDE de = project != null ? project.getDE() : null;
        if (de == null) {
            Rvlog.logger.error(" group has no related project! failed to export for VR ");
            return;
        }

        RvDEItemGroup activeGroup = de.getActiveGroup(true);
        RvDEItemGroup cloneGroup = new RvDEItemGroup(appstate);
        // Only the top-level clone, placed directly under the active group, gets the suffix:
        // "Walls" becomes "Walls_VR". Deeper clones keep their names.
        String name = parentGroup != activeGroup ? this.name() : this.name() + "_VR";

        cloneGroup.setName(name, false);
        cloneGroup.setColor_DUM(this.color());

        java.util.Date thisGroupDateCreation = new java.util.Date();
        cloneGroup.setDateCreation(thisGroupDateCreation);
        cloneGroup.setDateModified(thisGroupDateCreation, false);

        // The clone group is registered in the DE before its items, because processAddItem needs
        // the returned structure node.
        RvGroupStructureNode cloneGroupGsNode = de.processAddGroup(cloneGroup, parentGroup.getGroupStructureNode(), true);

        //checks all items in this group
        for(RvDEItem item : m_items) {
            RvDEItem newItem = null;
            if(item instanceof RvGenericBoxItem) {
                RvGenericBoxItem rvGenericBoxItem = (RvGenericBoxItem) item;
                String myDescription = rvGenericBoxItem.getMyDescription();
                newItem = new RvGenericBoxItem();
                newItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
                newItem.setFullyCreated(true);
                newItem.doneCreating_DUM();
            }
            else if(item instanceof RvGenericCylinderItem) {
                RvGenericCylinderItem rvGenericCylinderItem = (RvGenericCylinderItem) item;
                String myDescription = rvGenericCylinderItem.getMyDescription();
                newItem = new RvGenericCylinderItem();
                newItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
                newItem.setFullyCreated(true);
                newItem.doneCreating_DUM();
            }
            else if(item instanceof RvSphereItem) {
                RvSphereItem rvSphereItem = (RvSphereItem) item;
                String myDescription = rvSphereItem.getMyDescription();
                newItem = new RvSphereItem();
                newItem.instantiateSpecificFieldsWithThisDescription(myDescription, project.getSiteStructure());
                newItem.setFullyCreated(true);
                newItem.doneCreating_DUM();
            }

            else {
                RvPrimIndexedMesh theFusion = item.getMesh();
                RvMeshItem theFusionItem = new RvMeshItem(appstate, project);
                theFusionItem.setTransformationMatrix_DUM(theFusion.getTransformMatrix());
                theFusionItem.compileWithThisPrimitive(theFusion, true);
                newItem = theFusionItem;
            }

            newItem.name(item.getName(), false);
            newItem.setDateCreation(new java.util.Date());
            newItem.setDateModified(newItem.dateCreation(), false);
            newItem.setCreatorName(appstate.userName());

            de.processAddItem(newItem, cloneGroupGsNode, new RvElementStatusFlag(false, false, false), true, -1, null);
            // Geometry is freed only after the item has been added to the DE.
            newItem.freeUnecessaryGeometry();

        }

        for (RvDEItemGroup child : m_children)  {
            child.preparationVRRecursive(appstate, cloneGroup);
        }
    }

    public void preparationVR( RvAppState appstate)  {

        IRvProject project = RvProjectManager.getRelatedProject(this);
        RvDE de = project.getDE();
        RvGroupStructure groupStructure = project.getGroupStructure();
        RvDEItemGroup activeGroup = de.getActiveGroup(true);

        preparationVRRecursive( appstate, activeGroup );

        // One structure event covers the whole recursive clone.
        groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, activeGroup.getGroupStructureNode(), false, null);

    }

    public void convertToPrimitivesWhenPossible() {
        IRvProject project = RvProjectManager.getRelatedProject(this);
        List<Integer> itemsOfTheseTypes = new ArrayList<Integer>();

        // Only items with this class id are converted. The cast to RvMeshItem below relies on
        // every such item being an RvMeshItem.
        itemsOfTheseTypes.add(Integer.valueOf(3416));

        this.forAllItemsRecursive(item -> {
            if ( (itemsOfTheseTypes != null) && !itemsOfTheseTypes.contains(item.classId()) ) {
                return;
            }

            RvDEItem primItem =((RvMeshItem)item).tryCreatePrimitiveItem();

            // A null result means no primitive could be made, and the item is skipped.
            if(primItem == null) return;

            // The new primitive is introduced into this group, whatever group the source item lies
            // in.
            primItem.introduceToDE(this, null, primItem.isDrawnOn3DView(), primItem.isDrawnOnPovView(), primItem.isDrawnOnTopView(), true);

        });


        RvGroupStructure groupStructure = project.getGroupStructure();
        // A single structure event is fired after all items are processed, not one per item.
        groupStructure.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, this.getGroupStructureNode(), false, null);

    }


    //-----------------------------------------------------
    //-----------------------------------------------------
    //
    // Manage all interactions with import/export facilities : BEGIN
    //
    //-----------------------------------------------------
    //-----------------------------------------------------

    public static List<String> getLinesASCII(BufferedReader bufferedReader)  {
        // On IOException the lines read so far are returned. The result is never null.
        List<String> lines = new ArrayList<>();
        String line = null;
        boolean bDone = false;
        try {
            while (!bDone)  {
                line = bufferedReader.readLine();
                if (line == null)  { bDone = true; break; }
                lines.add(line);
            }
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return lines;
    }

    public static RvBaseOBS readASCII(BufferedReader bufferedReader)  {
        if (bufferedReader == null)  return null;
        List<String> lines = getLinesASCII(bufferedReader);
        if (lines == null)  { return null; }

        RvMutable.Int iLine = new RvMutable.Int(0);
        return readASCII(lines, iLine);
    }


    public static String readStringFieldASCII(List<String> lines, RvMutable.Int iLine, String tagEnd)  {
        String str = "";
        boolean bDone = false;
        while (!bDone)  {
            // Reads up to the end tag or the end of lines. The end tag is consumed but not kept.
            // ["a", "b", "END COMMENTS"] gives "a\nb" and advances iLine by 3. Leading empty lines
            // are dropped, because an empty result restarts from the next line.
            if (iLine.get() >= lines.size())  { bDone = true; break; }
            String line = lines.get(iLine.get());
            iLine.increment();
            if (line.equals(tagEnd))  { bDone = true; break; }
            if (str.equals(""))  str = line;  else str = str + "\n" + line;
        }
        return str;
    }

    /**
     * Splits a line into its key and its value.
     * @param line
     * @param separator
     * @return  array of length {@code (2)}: key, value
     */
    public static String[] getKeyVal(String line, String separator) {
        // The separator is used as a regular expression. Extra separators inside the value become
        // single spaces: "NAME:: a::b" gives key "NAME" and value "a b". A line with no separator
        // gives an empty value.
        String[] tmpSplit = line.split(separator);
        String tag = tmpSplit[0].trim();
        String dataStr = "";
        if (tmpSplit.length >= 2)  {
            dataStr = tmpSplit[1].trim();
            if (tmpSplit.length > 2)  {
                for (int i = 2; i<tmpSplit.length; i++)  {
                    dataStr += " " + tmpSplit[i].trim();
                }
            }
        }
        String[] keyVal = new String[2];
        keyVal[0] = tag;
        keyVal[1] = dataStr;
        return keyVal;
    }


    public static RvBaseOBS readASCII(List<String> lines, RvMutable.Int iLine)  {
        RvBaseOBS currOBS = new RvBaseOBS();
        RvConfigurationManager mgr = currOBS.dataManager();
        boolean bDoneGroupDesc = false;
        while (!bDoneGroupDesc)  {
            if (iLine.get() >= lines.size())  {
                // Running out of lines ends the group quietly, and the description read so far is
                // returned.
                bDoneGroupDesc = true;     // the file should never run out of rows before the end of the group
                break;
            }
            String line = lines.get(iLine.get());
            iLine.increment();
            if (line == null)  { continue; }
            // The separator is trimmed to "::". The spaces around key and value are removed by
            // trim in getKeyVal.
            final String separatorStr = ":: ";
            final String[] keyVal = getKeyVal(line, separatorStr.trim());
            final String tag = keyVal[0];
            final String dataStr = keyVal[1];


            switch(tag)  {
                case "BEGIN ITEMS":
                {
                    List<RvConfigurationManager> attachedItemsDesc = new ArrayList<>();
                    // A preceding "items:: <n>" line has already stored the count under "items"
                    // through the default branch; this replaces it with the list of item
                    // descriptions, so the key ends up holding the list, not the count.
                    mgr.setConfigurationItem("items", attachedItemsDesc);
                    boolean bDoneItems = false;
                    while (!bDoneItems)  {
                        // Relies on an "END ITEMS" line before the end of lines. Lines other than
                        // ITEM and END ITEMS are ignored.
                        line = lines.get(iLine.get());
                        iLine.increment();
                        if (line.equals("ITEM"))  {
                            RvConfigurationManager mgrItem = RvDEItem.readASCII(lines, iLine);
                            // Item descriptions that read as null are left out.
                            if (mgrItem != null)  attachedItemsDesc.add(mgrItem);
                        }  else
                        if (line.equals("END ITEMS"))  { bDoneItems = true; }
                    }
                } break;

                case "BEGIN CHILDREN":
                {
                    boolean bDoneChildren = false;
                    while (!bDoneChildren)  {
                        line = lines.get(iLine.get());
                        iLine.increment();
                        if (line.equals("GROUP"))  {
                            // The recursive call consumes the child up to and including its "GROUP
                            // END".
                            RvBaseOBS childOBS = readASCII(lines, iLine);
                            currOBS.addChild(childOBS);
                        }
                        else
                        if (line.equals("END CHILDREN"))  { bDoneChildren = true; }
                    }
                } break;

                case "COMMENTS":
                case "METADATA":
                    // Both blocks are read the same way and stored under their opening tag.
                    String tagEnd = "";
                    if      ("COMMENTS".equals(tag)) tagEnd = "END COMMENTS"  ;
                    else if ("METADATA".equals(tag)) tagEnd = "END METADATA";
                    mgr.setConfigurationItem(tag, readStringFieldASCII(lines, iLine, tagEnd));
                    break;

                case "GROUP END":
                    bDoneGroupDesc = true;
                    break;

                default:
                    // Every other key is kept as a raw string, for example ID, NAME, COLOR and the
                    // children count.
                    mgr.setConfigurationItem(tag,  dataStr);
            }  // end switch case
        }
        return currOBS;
    }
    //=======================================================================================
    //=======================================================================================
    //
    //   Manage all interactions with import/export facilities: BEGIN
    //
    //=======================================================================================
    //=======================================================================================


    /*                                  FORMAT ASCII
    GROUP
    ID:: <val>       // id of the group
    NAME:: <name>    // name of the group
    COLOR:: <red> <green> <blue>    // color of the group
    FATHER ID:: <val>  // id of the parent. 0 if no parent
    COMMENTS
    <comments> // can be multilines
    END COMMENTS
    HYPERLINK:: <hyperpath (exported with toString())>
    CREATORID:: <creator id>
    METADATA
    <metadata serialization>
    END METADATA
    items:: <val>      // the group  contains <val> items that follows
    BEGIN ITEMS
    ITEM
    ...              // item description, written by RvDEItem.writeASCII
    END ITEMS
    children:: <val>   // the group  contains <val> children
    BEGIN CHILDREN
    GROUP ... (recursive description of child goup)
    END CHILDREN
    GROUP END          // *** end descriptor of the group ***
    */

    //-----------------------------------------------------------------------------------
                     //----------- ASCII VERSION ------------/
    //-----------------------------------------------------------------------------------

    public void writeASCII(PrintWriter out)  {

        // group desctiption starts
        out.println("GROUP");
        out.println("ID:: "+m_id);
        out.println("NAME:: "+m_name);
        out.println("COLOR:: "+m_color.getRed()+" "+m_color.getGreen()+" "+m_color.getBlue());
        int fatherId = 0;
        if (m_parent != null)  {
            // The parent id is narrowed to int. 0 stands for no parent, as in the format above.
            fatherId = (int) m_parent.id();
        }
        out.println("FATHER ID:: "+fatherId);

        // Empty comments and empty metadata are not written at all, so the reader then has no
        // COMMENTS or METADATA key.
        if (m_comment != null && !m_comment.equals(""))  {
            out.println("COMMENTS");
            out.println(m_comment);
            out.println("END COMMENTS");
        }
        if (!RvUtil.isNullOrEmpty(m_hyperPath))  {
            out.println("HYPERLINK:: "+m_hyperPath.toString());
        }
        out.println("CREATORID:: "+m_creatorId);

        if (!m_metadataSet.isEmpty())  {
            out.println("METADATA");
            out.println(m_metadataSet.serialize());
            out.println("END METADATA");
        }

        // items
        List<RvDEItem> items = safeItemList();
        out.println("items:: "+items.size());
        out.println("BEGIN ITEMS");
        items.forEach(i -> i.writeASCII(out));
        out.println("END ITEMS");

        // children
        out.println("children:: "+m_children.size());
        out.println("BEGIN CHILDREN");
        m_children.forEach(group -> group.writeASCII(out));
        out.println("END CHILDREN");

        // group description end
        out.println("GROUP END");
    }



         //-----------------------------------------------------------------------------------
                           //----------- BINARY VERSION ------------/
    //-----------------------------------------------------------------------------------


    public void writeBinary(@NotNull WriteBinaryParameters params) {

        // An id found in the map overrides m_id. A parent missing from the map is written as 0,
        // the same value used for no parent.
        Long groupIdInMap = params.getMapGroupIds() != null ? params.getMapGroupIds().get(this) : null;
        int groupId = (int)(groupIdInMap != null ? groupIdInMap.longValue() : m_id);

        int parentGroupId = 0;

        if (m_parent != null)  {
            if (params.getMapGroupIds() != null)
            {
                Long parentGroupIdInMap = params.getMapGroupIds().get(m_parent);
                parentGroupId =  (int) (parentGroupIdInMap != null ? parentGroupIdInMap.longValue() : 0);
            }
            else
                parentGroupId = (int) m_parent.id();
        }

        try {
            DataOutputStream dataOut = params.getDataOut();
            // Field order must match the reader. Any format other than "light" writes the full
            // record.
            if(params.getFormat().equals("light")) {

                dataOut.writeInt(groupId);
                dataOut.writeUTF(m_name);
                dataOut.writeInt(m_color.getRGB());
                dataOut.writeInt(parentGroupId);
                dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);

            }
            else {
                dataOut.writeInt(groupId);
                dataOut.writeUTF(m_name);
                dataOut.writeInt(m_color.getRGB());
                dataOut.writeInt(parentGroupId);
                dataOut.writeUTF(m_comment != null ? m_comment : "");
                dataOut.writeUTF(m_hyperPath.toString());
                dataOut.writeInt(m_creatorId);
                dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);

                java.util.Date dateModified = dateLastModified();
                dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0);

                // The provider is set before serialising, so the metadata serialisation sees this
                // group.
                params.setProvider(this);
                dataOut.writeUTF(m_metadataSet.serialize(params));
            }


        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }


    }

     public void writeBinaryRecursive(DataOutputStream data_out, String versionId, String format,
             boolean exportAttachedFiles, Path attachedFilesDirectory,
             boolean bWithItems, boolean bForVR, @NotNull List<Class<? extends RvDEItem>> acceptedClassesForVR) {


         // A null version defaults to "V1.0" and is then normalised: " V1.0 " becomes "v1.0".
         String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
         VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);

         RvAppState appState = RvAppState.getCurrent();

         try {
             data_out.writeUTF("BEGIN_GROUP");

             // No id map is set here, so the group record carries m_id and the parent's own id.
             writeBinary(new WriteBinaryParameters()
                                .setDataOut(data_out)
                                .setVersionId(versionId)
                                .setFormat(format)
             );

             if (bWithItems) {

                 forAllItems(item -> {

                     // Items unsupported by the target version are skipped entirely, with no
                     // BEGIN_ITEM/END_ITEM markers.
                     if (RvDEItemLegacyManager.isItemSupported(item,versionNumber)) {

                         RvDEItem itemToWrite = item;

                         // The class must match exactly, so subclasses of an accepted class are
                         // also written as mesh copies.
                         if(bForVR  && !acceptedClassesForVR.contains(item.getClass())) {

                             RvPrimIndexedMesh theMeshVersion = item.getMesh();

                             RvMeshItem theMeshItem = new RvMeshItem(appState, getRelatedProject());
                             theMeshItem.setTransformationMatrix_DUM(theMeshVersion.getTransformMatrix());
                             theMeshItem.compileWithThisPrimitive(theMeshVersion, true);
                             theMeshItem.setGroup_DUM(item.getGroup());

                             theMeshItem.name(item.name(), false);
                             theMeshItem.setDateCreation(new java.util.Date());
                             theMeshItem.setDateModified(theMeshItem.dateCreation(), false);

                             // The app state may be null, in which case no creator name is set.
                             if (appState != null) {
                                 theMeshItem.setCreatorName(appState.userName());
                             }

                             itemToWrite = theMeshItem;

                         }
                         // An IOException is logged and the remaining items are still written. The
                         // stream may then hold a BEGIN_ITEM with no matching END_ITEM.
                         try {
                             data_out.writeUTF("BEGIN_ITEM");
                             final WriteBinaryParameters params = new WriteBinaryParameters()
                                     .setDataOut(data_out)
                                     .setVersionId(versionId)
                                     .setFormat(format)
                                     .setCopyAttachedData(exportAttachedFiles)
                                     .setOutputDirectory(attachedFilesDirectory)
                                     .setMapGroupIds(null);

                             itemToWrite.writeBinary(params);
                             data_out.writeUTF("END_ITEM");

                         } catch (IOException e1) {

                             Rvlog.logger.error("error in ");
                             Rvlog.logger.error(Rvlog.toString(e1));
                         }
                     }
                 });
             }

             // Children are written after this group's items and inside its BEGIN_GROUP/END_GROUP
             // pair, so the nesting mirrors the tree.
             forAllChildren(grp -> {
                         grp.writeBinaryRecursive(
                         data_out,
                         versionId,
                         format,
                         exportAttachedFiles,
                         attachedFilesDirectory,
                         bWithItems, bForVR, acceptedClassesForVR);
             });

             data_out.writeUTF("END_GROUP");

         } catch (IOException e) {
             Rvlog.logger.error("error in writeBinaryRecursive");
             Rvlog.logger.error(Rvlog.toString(e));
         }
     }

} // end class RvDEItemGroup
