package util.indexation;

import app.ITreeNode;

import io.CountingDataInputStream;
import io.workorder.SourceType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import octree.RvPointCloud;
import octree.RvPointCloudPayload;

import tuples.Points;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Base serializer for point clouds. On top of the blocks handled by RvFormatSerializer, it writes
 * and reads the source type and the bounding box, and writes the global point and node counts.
 */
public abstract class RvPointCloudSerializer<T extends RvPointCloud> extends RvFormatSerializer<T>
{
    public RvBoundingBox m_BB = null;
    public RvMetadataSet m_metadataSet;
    protected SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;

    //---------------------------------------------------------------------------------------------
    // Constructors:
    //---------------------------------------------------------------------------------------------

    /**Given the number of source IDs, how long to make the ID in the metaRec?*/
    public static void setOptimizedRangeStationID(RvPointRecordMeta rangedMeta, int iMaxSrcID)
    {
        // A zero count adds no attribute. A negative count is logged as an error and also adds
        // nothing.
        if (iMaxSrcID == 0)
            Rvlog.logger.info("No locator IDs will be added to the MSO.");
        else if (iMaxSrcID< 0)
            Rvlog.logger.error("Negative locator total specified?");
        else
        {
            // The SOURCE_ID width is sized to hold iMaxSrcID, so the record only grows by the
            // bytes that value needs.
            int numBytes = RvUtil.howManyBytesToFitInt(iMaxSrcID);
            rangedMeta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.SOURCE_ID, numBytes,
                AttributeStyle.UNSIGNED,
                IntRange.FULL,"StationID"));
        }
    }

    protected RvPointCloudSerializer( Class<T> clsCloud, boolean bWriting, RvSpatialIndexingPointGroupFormat format)
    {
        super(clsCloud,bWriting,format);
        m_metadataSet = null;
    }

    /**
     * A null input leaves this object unchanged. The bounding box and metadata set references are
     * shared with the input, not copied.
     */
    protected void copyBasic(RvPointCloudSerializer<T> input)
    {
        if (input== null)
            return;
        super.copyBasic(input);
        this.m_BB = input.m_BB;
        this.m_metadataSet = input.m_metadataSet;
        if (this.m_BB == null)
            Rvlog.logger.debug("Warning: No BB was specified for the input PointCloudSerializer!");
    }

    //---------------------------------------------------------------------------------------------
    // WRITING SEQUENTIAL BLOCKS OF DATA TO A FORWARD-ONLY DATA-OUTPUT-STREAM:
    //---------------------------------------------------------------------------------------------

    /**@return the number of bytes written to the data output-stream.*/
    @Override
    public long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException
    {
        // The superclass gets the first chance at the block. A positive size means it wrote the
        // block, and it is returned as is.
        long byteSizeCustom = super.writeBlock(dataOut,blockType);
        if (byteSizeCustom > 0)
            return byteSizeCustom;
        switch(blockType)
        {
            case NUM_POINTS_GLOBAL:
                // The point count gets 8 bytes and the node count gets 4 bytes.
                byteSizeCustom = writeSizedBlockInt(dataOut,getNumPointsGlobal(),8);break;
            case NUM_NODES_GLOBAL:
                byteSizeCustom = writeSizedBlockInt(dataOut,getNumNodesGlobal(),4);break;
            case SOURCE_TYPE:
                byteSizeCustom = writeSizedBlockString16(dataOut,m_sourceType.name());break;
            case BB_32F_XYZ:
                // 24 bytes is 6 floats of 4 bytes each: min x, y, z, then max x, y, z. readBlockBB
                // reads them in the same order. m_BB must be set before this block is written.
                byteSizeCustom = 24;
                BlockType.writeSize32(dataOut,byteSizeCustom);
                Points.Point3f pt = new Points.Point3f(m_BB.min());
                dataOut.writeFloat(pt.x);dataOut.writeFloat(pt.y);dataOut.writeFloat(pt.z);
                pt = new Points.Point3f(m_BB.max());
                dataOut.writeFloat(pt.x);dataOut.writeFloat(pt.y);dataOut.writeFloat(pt.z);
                break;
            default:
                // Zero tells the caller that neither this class nor the superclass handles the
                // block type.
                byteSizeCustom = 0;
        }
        return byteSizeCustom;
    }

    //---------------------------------------------------------------------------------------------
    // READING SEQUENTIAL BLOCKS OF DATA:
    //---------------------------------------------------------------------------------------------

    public boolean readBlock(CountingDataInputStream buff) throws IOException
    {
        // Every block starts with its type, followed by a 32-bit size. An undefined type is
        // skipped by that size so the stream stays aligned. A short skip returns false.
        BlockType blockFound = RvFormatSerializer.readType(buff);
        int iByteSize = BlockType.readSize32(buff);
        if (blockFound == BlockType.UNDEFINED ) { // Skip any undefined?
            if (buff.skip(iByteSize) == iByteSize)
                return true;
            else
                return false;
        }
        return readBlock(buff, blockFound);
    }

    /**Reads a block when the BlockType is specified.
     * The root data pulls the first "Type" value, and then hands off to the appropriate serialization module.
     * THIS MUST BE OVERRIDEN TO COMPLETE THE LOADING AND PROCESSING OF THE BLOCK TYPE.
     * @return whether or not the data was successfully found and that we are completed.
     */
    @Override
    public boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException
    {
        // Only SOURCE_TYPE and BB_32F_XYZ are handled here. For any other type not handled by the
        // superclass, this returns false so a subclass can handle it.
        if (super.readBlock(buff, blockType))
            return true; // super found it.
        switch(blockType)
        {
        case SOURCE_TYPE:
            setSourceType(SourceType.SourceTypeImport.getTypeFromString(BlockType.readStringType16(buff)));
            break;
        case BB_32F_XYZ:
            readBlockBB(buff);
            break;
        default: return false;
        }
        return true;
    }

    protected void setSourceType(SourceType.SourceTypeImport sourceType) { m_sourceType = sourceType; }

    @Override
    public void readConcatData(CountingDataInputStream inStream) throws IOException
    {
        // A block count of zero or less is rejected before anything else is read.
        int numBlocks = readSigAndNumBlocks(inStream);
        if (numBlocks <= 0)
            throw new IOException("Wrong number of blocks in file! "+numBlocks);
        // When loading, only the blocks listed by getBlocksToRead are read, and then the file is
        // closed. Otherwise the stream is left positioned at the node index block.
        if (needsToLoad()) {
            skipToReadBlocks(inStream,getBlocksToRead()); // Seek and read data-type.
            closeCurrentFile();
        }
        else
        {
            BlockType allNodeIndexBlock;
            // The checksum variant is chosen only when the root has it as a direct child.
            // m_bNodeChecksum is set so later reads expect the checksums.
            if (getRoot().containsBlock(BlockType.ALLNODE_INDEX_CHECKSUM,ITreeNode.SearchStyle.CHILD_DIRECT)) {
                m_bNodeChecksum = true;
                allNodeIndexBlock = BlockType.ALLNODE_INDEX_CHECKSUM; // Should be the very next thing in the data-input stream...
            } else
                allNodeIndexBlock = BlockType.ALLNODE_INDEX;
            if (skipToBlock(inStream,allNodeIndexBlock) == null)
                throw new IOException("Missing node index block: " + allNodeIndexBlock);
        }
    }

    protected abstract BlockType[] getBlocksToRead();

    protected void readBlockBB(DataInputStream buff) throws IOException
    {
        // The box is rebuilt from the two stored corners. Any previous m_BB is replaced.
        m_BB = new RvBoundingBox();
        Points.Point3f pt = new Points.Point3f(buff.readFloat(), buff.readFloat(), buff.readFloat());
        m_BB.add(pt);
        pt.set(buff.readFloat(), buff.readFloat(), buff.readFloat());
        m_BB.add(pt);
    }

    //---------------------------------------------------------------------------------------------
    //  FILE-SERIALIZATION:
    //---------------------------------------------------------------------------------------------

    /**Determines the filename for a particular index.*/
    @Override public File getDataFile(int iFile) throws IOException
    {
        return getPathTopDir().resolve(getIndexFileName(iFile)).toFile();
    }

    @Override protected boolean preRead()
    {
        // A negative position means the node data start is not known yet, so it is taken from the
        // SMALLNODE_DATA block in the header. If that is also negative, reading fails. Taking it
        // from the header selects FLAT concatenation. A position that is already set selects
        // SIZE_LIMIT.
        if (m_iNodeBytePosition < 0) {
            m_iNodeBytePosition = getBlockDataStart(BlockType.SMALLNODE_DATA);
            if (m_iNodeBytePosition < 0) {
                Rvlog.logger.error("Invalid node address from header of file: " + m_fileCur);
                return false;
            }
            m_concatType = RvPointCloudPayload.ConcatenationMethodType.FLAT; // We should check flat compression eventually?
        } else {
            m_concatType = RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT;
        }
        // This guards the division. With no file total, a small nonzero progress is reported. For
        // example, file 3 of 12 reports 0.25.
        if (m_iMaxFilesNeeded == 0)
            setProgress(0.0001f);
        else
            setProgress((float) m_iFileIndex / (float) m_iMaxFilesNeeded);
        return true;
    }

    /**Writes the the output-stream contents into a file, with standard headers and correct BBs for a SubTree.*/
    @Override public long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException
    {
        // The position and table of contents are reset so each file is counted from its own start.
        m_iFilePosition = 0;
        clearToC();
        setProgressHandler(reportProgress);
        BlockType blocks[] = getHeaderBlocks();
        // The count is the header blocks plus one for ALLNODE_HEAVY_DATA, which is written after
        // them. For example, 5 header blocks give a count of 6.
        writeSigAndNumBlocks(dataOut,blocks.length+1); // Include the data-block, which is written last...
        writeBlocks(dataOut,blocks);
        writeBlockFull(dataOut, BlockType.ALLNODE_HEAVY_DATA); // All subclasses should include this data-block.
        Rvlog.logger.debug("Wrote file as: "+getRoot());
        return m_iFilePosition;
    }

    // Put the header-block data in whatever needs to be written first...
    protected abstract BlockType[] getHeaderBlocks();

    public static void writeBoundingBoxAndParams( RvBoundingBox bb, OutputStream file,
            int gridSize, RvPointCloudPayload.ConcatenationMethodType methodType, SpatialIndexingParams params, RvMetadataSet meta) throws IOException
    {
        Rvlog.logger.info("Created "+file);
    }

}
