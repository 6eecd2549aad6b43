package app.deitem;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;

import decision.IRvFilterable;

import io.CountingDataInputStream;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvColorSettings;

import util.HyperPath;
import util.RvUtilFile;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.graphics.RvColorHelper;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.text.RvUtilText;
import view.pov.IRvMenuProvider;

/**
 * Class RvDEItem:
 * Abstract class which defines commons features for all items.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider,IRvOctreeComponent{

    //-----------------------------------------------------------
    // Members
    //-----------------------------------------------------------

    /** List of local user defined RvPivots */
    @NotNull
    protected List<RvPivot> m_localUserDefinedPivots = new ArrayList<>();

    /** Override color if specified */
    @Nullable
    protected Color m_overrideColor = null;

    /** A set of key-value couples */
    @NotNull
    private RvMetadataSet m_metadataSet = new RvMetadataSet();

    /** Handler for overlay comments */
    protected RvOverlayCommentHandler m_commentHandler = null;

    /** Id */
    private long m_id;
    /** A name which indicates the first source of the element. */
    protected String m_srcLocatorName;
    /** Creator Id */
    private int m_creatorId = 0;
    /** Creator Name */
    @NotNull
    private String m_creatorName = "";
    /** Name */
    @NotNull
    protected String m_name = "";
    /** Name of the file attached as input data of the element */
    protected String m_attachedFileName;
    /** Comments*/
    protected String m_comments = "";
    /** Path linked to the element */
    @NotNull
    private HyperPath m_hyperPath = new HyperPath();
    /** Groupe ID */
    private long m_itemGroupId = 0;
    /** Groupe */
    private RvDEItemGroup m_itemGroup = null;
    /** 
     * Site Structure node Path.<br>
     * Indicates the full path in the site structure tree where the item is present.
     */
    @Deprecated
    protected String m_siteStructureNodePath = "";

    /**
     * Write information in binary flux.
     * 
     * @param params Parameters.
     * 
     * @return success or not.
     */
    public final boolean writeBinary(@NotNull WriteBinaryParameters params) {

        // parameter extraction and prep
        final String formatVersion = params.getVersionIdSanitized();
        // A group id mapped by the parameters takes precedence over the stored m_itemGroupId.
        Long groupIdInMap = params.getGroupIdInMap(m_itemGroup);
        final int groupId = (groupIdInMap != null ? groupIdInMap.intValue() : (int)m_itemGroupId) ;
        DataOutputStream dataOut = params.getDataOut();

        // writing data
        try {
            // generic properties
            switch (formatVersion) {
            case "v1.0": {
                dataOut.writeInt(classId());
                // Ids are narrowed to int and read back with readInt, so only ids within int range
                // round-trip unchanged.
                dataOut.writeInt((int) m_id);
                dataOut.writeInt(groupId);
                dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");
                dataOut.writeInt(m_creatorId);
                dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
                // A missing date is written as 0 and reads back as the epoch, not as null.
                dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);
                Date dateModified = dateLastModified();
                dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0);
                dataOut.writeUTF(m_name != null ? m_name : "");
                dataOut.writeBoolean(isPickingContributor());
                dataOut.writeUTF(m_comments != null ? m_comments : "");
                dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
                // The copy result is ignored, but an IOException aborts the whole write after part
                // of the record is already in the stream.
                saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());
                dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
                // Must precede serialize so the metadata serialization receives this item through
                // params.
                params.setProvider(this);
                dataOut.writeUTF(m_metadataSet.serialize(params));
                break;
            }
                
            default:
                VersionNumber versionNumber = params.getVersionNumber();
                // Versions other than v1.0 write the class id through the legacy manager. If that
                // fails, nothing more is written and false is returned.
                if (!RvDEItemLegacyManager.writeBinaryClassId(dataOut, classId(), versionNumber)) {
                    Rvlog.logger.error("Unable to write : " + getName() + " of class " + this.getClass().getName() + " (classId=" + classId() + ")");
                    return false;
                }

                if (params.getFormat().equals("light")) {
                    dataOut.writeInt((int) m_id);
                    dataOut.writeInt(groupId);
                    dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);
                    String nameAndAdditionalInfo = m_name != null ? m_name : "" ;
                    
                    // adding additional info if generated 
                    String additionalInfoStr = getAdditionalInfo();
                    if (!RvUtil.isNullOrEmpty(additionalInfoStr)) {
                        // The light format folds additional info into the name. The reader splits
                        // at this marker, so a name containing it would be cut there on read.
                        nameAndAdditionalInfo += "__AdditionalInfos__"+additionalInfoStr; 
                    }
                    
                    dataOut.writeUTF(nameAndAdditionalInfo);
                    // Only v1.1 omits the override-color block. The reader makes the same test on
                    // its lowercased version id.
                    if (!formatVersion.equals("v1.1")) {
                        dataOut.writeBoolean(m_overrideColor != null);
                        // getRGB keeps alpha. On read, a color equal to the default color is
                        // dropped, so such an override does not survive a round trip.
                        if (m_overrideColor != null)
                            dataOut.writeInt(m_overrideColor.getRGB());
                    }
                }
                else {
                    dataOut.writeInt((int) m_id);
                    dataOut.writeInt(groupId);
                    dataOut.writeUTF(m_srcLocatorName != null ? m_srcLocatorName : "");
                    dataOut.writeInt(m_creatorId);
                    dataOut.writeUTF(m_creatorName != null ? m_creatorName : "");
                    dataOut.writeLong(m_dateCreation != null ? m_dateCreation.getTime() : 0);
                    Date dateModified = dateLastModified();
                    dataOut.writeLong(dateModified != null ? dateModified.getTime() : 0);
                    dataOut.writeUTF(m_name != null ? m_name : "");
                    if (!formatVersion.equals("v1.1")) {
                        dataOut.writeBoolean(m_overrideColor != null);
                        if (m_overrideColor != null)
                            dataOut.writeInt(m_overrideColor.getRGB());
                    }
                    // No orders are written any more. The reader still consumes nbOrders name/flag
                    // pairs so that older files stay readable.
                    dataOut.writeInt(0); // nb orders
                    dataOut.writeBoolean(isDrawnOn3DView());
                    dataOut.writeBoolean(isDrawnOnTopView());
                    dataOut.writeBoolean(isDrawnOnPovView());
                    dataOut.writeBoolean(isDrawnByDefault());
                    dataOut.writeBoolean(isPickingContributor());
                    dataOut.writeUTF(m_comments != null ? m_comments : "");
                    dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
                    
                    saveAttachedFile(params.isCopyAttachedData(), params.getOutputDirectory());
                    
                    dataOut.writeBoolean(allowsCommentsEditing());
                    dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
                    dataOut.writeUTF(m_siteStructureNodePath != null ? m_siteStructureNodePath : "");
                    dataOut.writeUTF(""); // unused, written empty
                    params.setProvider(this);
                    dataOut.writeUTF(m_metadataSet.serialize(params));
                    
                    // display overlay name & comments values
                    dataOut.writeBoolean(isNameOverlayShown());
                    dataOut.writeBoolean(isCommentOverlayShown());
                    // The flag is always false, so no transparency float follows. The reader reads
                    // the float only when the flag is true.
                    dataOut.writeBoolean(false); //hasOverriddenTransparency
                    
                    // writing overlay comment handler
                    if (overlayCommentHandler() != null) {
                        // A record is always written, empty if there is no handler, because the
                        // reader always reads one.
                        overlayCommentHandler().writeBinary(dataOut);
                    } else {
                        RvOverlayCommentHandler.writeBinaryEmptyRecord(dataOut);
                    }
                    
                    // gathering anything that is not written elsewhere as a string
                    String additionalInfoStr = getAdditionalInfo();
                    // A string is always written, even an empty one, because the reader always
                    // reads one here.
                    if (!RvUtil.isNullOrEmpty(additionalInfoStr)) {
                        dataOut.writeUTF(additionalInfoStr);
                    }
                    else {
                        dataOut.writeUTF("");
                    }
                }
                break;
            }
        } catch(Exception e) {
            Rvlog.logger.error("writeBinary failed for item {} of type {} \n {}", getName(), type(), Rvlog.toString(e));
            return false;
        }

        // element-specific part 
        boolean bCouldWriteFast = false;
        
        //--------------------------------------------------------------------------
        // Giving a try to the fast way: copying the transient buffer bytes
        // when version and format are unchanged
        //--------------------------------------------------------------------------
        boolean bCanPossiblyUseByteArray = false;
        // The fast path needs a transient item with both byte indices recorded, where -1 means
        // unset, and a non-empty specific block. If end equals start, the specific data is written
        // anew instead.
        bCanPossiblyUseByteArray = RvDE.isTransient(this) && (getTransientBufferSpecificStartIndex() != -1) &&
                (getTransientBufferEndIndex() != -1) && (getTransientBufferEndIndex() < Integer.MAX_VALUE) && (getTransientBufferEndIndex() > getTransientBufferSpecificStartIndex());
        if (bCanPossiblyUseByteArray) {
            RvTransientData transientData = getRelatedTransientData();
            
            // Old bytes are reused only when version and format both match those they were read
            // with, since the byte layout depends on both.
            if (transientData != null && transientData.buffer != null 
                    && RvUtil.stringEqual(transientData.versionId, params.getVersionId(), false)
                    && RvUtil.stringEqual(transientData.internalFormat, params.getFormat(), false)) {
                // The recorded stream byte counts are used directly as buffer offsets, so the
                // buffer must begin where counting began. For example, with specific start 120 and
                // end 300, 180 bytes are copied from offset 120.
                int len = (int)(getTransientBufferEndIndex()-getTransientBufferSpecificStartIndex());    
                try {
                    dataOut.write(transientData.buffer, (int)getTransientBufferSpecificStartIndex(), len);
                    bCouldWriteFast = true;
                } catch (IOException e) {
                    Rvlog.logger.error("error in writeBinary");
                    Rvlog.logger.error(Rvlog.toString(e));
                    return false;
                }
            }
        }
        
        // Only the specific block is ever copied; the generic block above is always rebuilt from
        // the current fields.
        if (!bCouldWriteFast) {
            writeBinarySpecificData(params);
        }
        
        // writeBinarySpecificData reports no outcome, so true is returned whenever the generic
        // part succeeded.
        return true;
    }

    private RvUtil.Result saveAttachedFile(boolean bCopyAttachedData, Path outputDirectory) throws IOException {
        // Returns SKIP when there is no linked path, when copying is not requested, or when the
        // path has no file.
        if (RvUtil.isNullOrEmpty(m_hyperPath)) {
            return RvUtil.Result.SKIP;
        }

        if (bCopyAttachedData && m_hyperPath.toFile() != null) {
            // The target is the linked file's name inside the output directory, then passed to
            // getRenamed together with the item id.
            Path dirOutput = outputDirectory.resolve(m_hyperPath.getPath().getFileName());
            
            dirOutput = RvUtilFile.getRenamed(dirOutput, String.valueOf(id()));
            
            if (RvUtilFile.copyFile(dirOutput, m_hyperPath.getPath()))
                return RvUtil.Result.SUCCESS;
            else
                return RvUtil.Result.FAIL;
        }
        
        return RvUtil.Result.SKIP;
    }

    /**
     * Gets the additional info of the element.<br>
     * Additional info are anything that is not written elsewhere in the generation of the element.
     * 
     * @return the additional info string.
     */
    private String getAdditionalInfo() {
        // Builds one line per pivot as "PIVOT::<serialized pivot>", then the specific info, each
        // line ending in "\n". Two pivots a and b plus specific info X give
        // "PIVOT::a\nPIVOT::b\nX\n".
        String additionalInfoStr = "";
        
        // adding RvPivots infos (instances)
        if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
            for (RvPivot pivot : m_localUserDefinedPivots) {
                additionalInfoStr+="PIVOT"+"::"+
                        pivot.toStringSerialize()+"\n";
            }
        }
        
        // adding element-specific infos if any
        String specificInfo = getSpecificAdditionalInfo();
        if (!RvUtil.isNullOrEmpty(specificInfo)) {
            additionalInfoStr+=specificInfo+"\n";
        }
        return additionalInfoStr;
    }
    
    /**
     * Gets the specific part of the additional info to save in module files. <br>
     * To be overriden.
     * @return the specific additional info.
     */
    public String getSpecificAdditionalInfo() {
        // Null adds nothing to the additional info.
        return null;
    }
    
    /**
     * Writes the specific infos of the element in binary format. <br>
     * To be added to the format of the module files.
     * @param params parameters.
     */
    public abstract void writeBinarySpecificData(@NotNull WriteBinaryParameters params);

    /**
     * Reads information in binary flux.
     * 
     * @param dis               Data stream.
     * @param versionId         Version Id.
     * @param format            Format.
     * @param bSkipGeneric      flag to skip generic data
     * @param textureRootPath   Path for node textures.
     */
    public void readBinary(DataInputStream dis, String versionId, String format, boolean bSkipGeneric, @Nullable Path textureRootPath) {
        // transient data
        long startIndexGeneric = -1;
        // Byte positions are recorded only for a counting stream. Otherwise the transient indices
        // are left as they were.
        if (dis instanceof CountingDataInputStream) {
            CountingDataInputStream cdis = (CountingDataInputStream) dis;
            startIndexGeneric = cdis.getByteCount();
            setTransientBufferStartIndex(startIndexGeneric);
        }

        // reading generic (doing nothing in skip mode, but that does not impact)
        readBinaryGeneric(dis, versionId, format, bSkipGeneric);

        // reading specific data
        long startIndexSpecific = -1;
        // The specific start is taken after the generic block, so the bytes later reused by
        // writeBinary exclude it.
        if (dis instanceof CountingDataInputStream) {
            CountingDataInputStream cdis = (CountingDataInputStream) dis;
            startIndexSpecific = cdis.getByteCount();
            setTransientBufferSpecificStartIndex(startIndexSpecific);
        }
        
        // The success flag returned here is not checked. The end index below is recorded whatever
        // happened.
        readBinarySpecificData(dis, versionId, format, textureRootPath);
        
        // transient data
        long endIndex = -1;
        if (dis instanceof CountingDataInputStream) {
            CountingDataInputStream cdis = (CountingDataInputStream) dis;
            endIndex = cdis.getByteCount();
            setTransientBufferEndIndex(endIndex);
        }
    }

    /**
     * Reads generic information from binary flux.
     * 
     * @param dis           Data stream.
     * @param versionId     Format version Id.
     * @param format        Format.
     * @param bSkipGeneric  flag to skip generic data
     */
    protected void readBinaryGeneric(DataInputStream dis, String versionId, String format, boolean bSkipGeneric) {
        // A null stream leaves every field untouched.
        if (dis == null) return;
        // A null version is read as v1.0. Trimming and lowercasing make "V1.1 " match "v1.1".
        String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

        try {
            switch (formatVersion) {
            // v1.0 has no override color, display flags, overlay or additional info. Each branch
            // ends in its own break, so nothing falls through.
            case "v1.0":
                if (!bSkipGeneric) {
                    setIdForced_DUM(
                            RvIoBinaryRV3D.readInt(dis, "m_id"));
                    m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
                    m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
                    m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
                    m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
                    // A stored 0 becomes the epoch date, not null.
                    m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
                    m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
                    m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
                    setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
                    m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
                    m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
                    m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
                    String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
                    // An empty metadata string keeps the existing metadata set.
                    if (metadataStr != null && !metadataStr.equals("")) {
                        m_metadataSet = new RvMetadataSet();
                        m_metadataSet.fromString(metadataStr);
                    }
                    break;
                }
                else {
                    // This skip branch must consume exactly the bytes the reading branch above
                    // consumes, or every following field shifts. Keep both in step with
                    // writeBinary.
                    dis.readInt(); // m_id
                    dis.readInt(); // m_itemGroupId
                    dis.readUTF(); // m_srcLocatorName
                    dis.readInt(); // m_creatorId
                    dis.readUTF(); // m_creatorName
                    dis.readLong(); // m_dateCreation
                    dis.readLong(); // m_dateLastModified
                    dis.readUTF(); // m_name
                    dis.readBoolean(); // m_pickingContributor
                    dis.readUTF(); // m_comments
                    dis.readUTF(); // m_hyperPath
                    dis.readUTF(); // m_attachedFileName
                    dis.readUTF(); // metadataStr
                    break;
                }
            // v1.1 and every unrecognised version share this path. Only v1.1 lacks the
            // override-color block.
            case "v1.1":
            default:
                if (format != null && format.equals("light")) {
                    if (!bSkipGeneric) {
                        setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
                        m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
                        m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
                        // The light format carries no modification date, so the creation date
                        // object is reused for it.
                        m_dateLastModified = m_dateCreation;
                        String nameAndAdditionalInfo = RvIoBinaryRV3D.readUTF(dis, "nameAndAdditionalInfo");
                        m_name = nameAndAdditionalInfo;
                        
                        // recuperating additional info if necessary 
                        if (nameAndAdditionalInfo.contains("__AdditionalInfos__")) {
                            String[] tmpSplit = RvUtilText.splitOne(nameAndAdditionalInfo ,"__AdditionalInfos__",true);
                            m_name = tmpSplit[0];
                            String additionalInfoStr = tmpSplit[1];
                            
                            // reading additional information
                            readAdditionalInfo(additionalInfoStr);
                        }
                        
                        // The && short-circuits: for v1.1, no flag byte is read at all.
                        if (!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
                            int rgba[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
                            // A default color leaves m_overrideColor as it was instead of
                            // resetting it.
                            if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
                                m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
                            }
                        }
                        break;
                    }
                    else {
                        dis.readInt(); // m_id
                        dis.readInt(); // m_itemGroupId
                        dis.readLong(); // m_dateCreation
                        dis.readUTF(); // m_name
                        if (!formatVersion.equals("v1.1") && dis.readBoolean()) {
                            dis.readInt(); // m_overrideColor
                        }
                        break;
                    }
                }
                // classical full format mode
                if (!bSkipGeneric) {
                    setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
                    m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
                    m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
                    m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
                    m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
                    m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
                    m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
                    m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
                    if (!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
                        int rgba[] = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));
                        if (!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3])) {
                            m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
                        }
                    }
                    // A zero or negative count reads no pairs.
                    int nbOrders = RvIoBinaryRV3D.readInt(dis, "nbOrders"); // just reading old parameters, they will be ignored
                    for (int i=0; i<nbOrders; i++) {
                        RvIoBinaryRV3D.readUTF(dis, null); // just reading old parameters, they will be ignored
                        RvIoBinaryRV3D.readBoolean(dis, null); // just reading old parameters, they will be ignored
                    }
                    setDrawnOn3DView_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnOn3DView"));
                    setDrawnOnTopView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnTopView"), false);
                    setDrawnOnPovView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnPovView"), false);
                    setDrawnByDefault_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnByDefault"));
                    setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
                    m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
                    m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
                    setAllowsCommentsEditing(RvIoBinaryRV3D.readBoolean(dis, "allowsCommentsEditing"));
                    m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
                    m_siteStructureNodePath = RvIoBinaryRV3D.readUTF(dis, "m_siteStructureNodePath"); //m_siteStructurePath
                    RvIoBinaryRV3D.readUTF(dis, null); // unused, written empty
                    String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
                    if (metadataStr != null && !metadataStr.equals("")) {
                        m_metadataSet = new RvMetadataSet();
                        m_metadataSet.fromString(metadataStr);
                    }
                    // overlay and transparency attributes
                    setDisplayOverlayName(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayName"), false, false);
                    setDisplayOverlayComments(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayComments"), false, false);
                    if (RvIoBinaryRV3D.readBoolean(dis, "hasOverriddenTransparency")) {
                        setOverriddenTransparency(RvIoBinaryRV3D.readFloat(dis, "overriddenTransparency"), false);
                    }
                    // The handler record is always present in the full format, even when empty.
                    RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
                    handler.readBinary(dis, versionId, bSkipGeneric);
                    // An empty record leaves m_commentHandler null.
                    m_commentHandler = !handler.isEmpty() ? handler : null;
                    
                    // reading additional string attributes if there are any
                    String additionalInfoStr = RvIoBinaryRV3D.readUTF(dis, "additionalInfoStr");
                    readAdditionalInfo(additionalInfoStr);
                    
                }
                else {
                    dis.readInt(); // m_id
                    dis.readInt(); // m_itemGroupId
                    dis.readUTF(); // m_srcLocatorName
                    dis.readInt(); // m_creatorId
                    dis.readUTF(); // m_creatorName
                    dis.readLong(); // m_dateCreation
                    dis.readLong(); // m_dateLastModified
                    dis.readUTF(); // m_name
                    if (!formatVersion.equals("v1.1") && dis.readBoolean()) {
                        dis.readInt(); // m_overrideColor
                    }
                    int nbOrders = dis.readInt(); // just reading old parameters, they will be ignored
                    for (int i=0; i<nbOrders; i++) {
                        dis.readUTF(); // just reading old parameters, they will be ignored
                        dis.readBoolean(); // just reading old parameters, they will be ignored
                    }
                    dis.readBoolean(); // drawnOn3DView
                    dis.readBoolean(); // drawnOnTopView
                    dis.readBoolean(); // drawnOnPovView
                    dis.readBoolean(); // drawnByDefault
                    dis.readBoolean(); // m_pickingContributor
                    dis.readUTF(); // m_comments
                    dis.readUTF(); // m_hyperPath
                    dis.readBoolean(); // allowsCommentsEditing
                    dis.readUTF(); // m_attachedFileName
                    dis.readUTF(); // m_siteStructureNodePath
                    dis.readUTF(); // unused, written empty
                    dis.readUTF(); // metadataStr
                    dis.readBoolean(); // displayOverlayName
                    dis.readBoolean(); // displayOverlayComments
                    if (dis.readBoolean()) {
                        dis.readFloat(); // overriddenTransparency
                    }
                    // reading past the overlay comment handler
                    RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
                    // The record is read only to advance the stream; its content is discarded.
                    handler.readBinary(dis, versionId, bSkipGeneric);
                    // reading additional string attributes if there are any
                    dis.readUTF();
                }
                break;
            }
        } catch(Exception e) {
            // Failures are only logged. Fields already assigned keep their new values, and
            // readBinary goes on with the specific data from wherever the stream stopped.
            Rvlog.logger.error("readBinary failed for item " + getName() + " of type " + type());
        }
    }

    /**
     * Reads additional info string according to the format of it.
     * 
     * @param additionalInfoStr The string of additional info.
     */
    private void readAdditionalInfo(String additionalInfoStr) {
        if (additionalInfoStr == null) {
            return;
        }
        
        // String.split drops trailing empty strings, so the final "\n" written by
        // getAdditionalInfo adds no empty line.
        String[] lines = additionalInfoStr.split("\n");
        
        // interpreting pivots
        for (int ctr=0;ctr<lines.length;++ctr) {
            String line = lines[ctr];
            // Any line containing "PIVOT" is parsed as a pivot, so specific info lines must not
            // contain it. Only the part after the first "::" is kept, so a serialized pivot must
            // not contain "::".
            if (line.contains("PIVOT")) {
                String[] tmpSplit = line.split("::");
                
                RvPivot pivot = RvPivot.fromString(tmpSplit[1].trim());
                addLocalUserDefinedPivot_DUM(pivot);
            }
        }

        // interpreting element-related additional info
        readSpecificAdditionalInfo(lines);
    }

    /**
     * Interprets the specific additional info stored in the binary files format. <br>
     * To be overriden.
     * @param lines the additional info as an array of string, each line being a cell of the array.
     */
    public void readSpecificAdditionalInfo(String[] lines) {
        
    }
    
    /**
     * Reads element-specific data from binary flux. <br>
     * Method to be overriden.
     * 
     * @param dis           Data stream.
     * @param versionId     Version Id.
     * @param format        Format.
     * 
     * @return true if read was successful, false otherwise.
     */
    public abstract boolean readBinarySpecificData(DataInputStream dis, String versionId, String format);
    
    /**
     * Reads element-specific data from binary flux. <br>
     * Complete method including textures.
     * 
     * @param dis           Data stream.
     * @param versionId     Version Id.
     * @param format        Format.
     * @param textureRootPath Path root for nodes textures
     * 
     * @return true if read was successful, false otherwise.
     */
    protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, @Nullable Path textureRootPath) {
        // The default ignores textureRootPath.
        return readBinarySpecificData(dis, versionId, format); //to be override if textures usefull
    }
}
