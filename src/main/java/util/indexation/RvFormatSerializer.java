package util.indexation;

import app.GenericMslPayload;
import app.HeavyMslPayload;
import app.ITreeNode;
import app.MslNode;
import app.RootMslPayload;
import app.TocMslPayload;

import io.CountingDataInputStream;
import io.util.RvUtilFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import octree.RvPointCloudPayload;

import pov.RvLocator;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/** Serialization base for Rv's custom file format MSO. An MSO is really a group of files,
 *  each made of blocks: a short block type, an int byte length, then the block data. */
public abstract class RvFormatSerializer<T> {

    /** (MSO) limited to 2GB!!! */
    public static final long MSO_MAX_FILE_SIZE      = (long)Integer.MAX_VALUE+1;//2147483648 exactly
    /** (MSO) file signature; its lowest byte holds the major version */
    public static final int MSO_SIGNATURE           = 1297305345;
    public static final float MSO_MINOR_VERSION     = 0.002f;

    /**
     * The constructor sets the actual mode.
     */
    protected boolean m_bWriting = true;

    /** Serialization may create a directory of files, program should have a default way of viewing them */
    private Path m_pathTopDir;

    /** the group's main header file, may be unset */
    protected @Nullable File m_fileMain;

    /** for writing: used to count the bytes for all nodes of the current file */
    public long m_iAllNodesHeavySize = 0;

    /** for writing: global index of the current node, across all files */
    protected int m_iCurNodeGlobal = 0;

    /** used to say how many nodes are put into the Index Block.
     * Will be global during writing or reading (each file will not have its own number)
     * Use {@link #getNumNodesGlobal()} to access this */
    public long m_iNumNodesGlobal = 0;

    /** The total number of points. Read in to be referenced by other classes.
     * Use {@link #getNumPointsGlobal()} to access this */
    public long m_iNumPointsGlobal = 0;

    /** ArrayList<Long> that will store 2 longs for each file: the first for how many bytes it takes up,
     *  the 2nd for how many nodes there are. This allows nodes to be loaded per file (in parallel),
     *  at certain offsets based on the preceding files. */
    protected List<Long> m_parseNodeEndIndex;

    /** remember which node index we're on;
     *  being a counter, -1 is set for first element/index */
    protected int m_iCurNode = -1;

    /** how the points (R/G/B) are represented
     * @see #getGroupFormat() */
    protected RvSpatialIndexingPointGroupFormat m_groupFormat;

    /** should always be {@link RvPointCloudPayload.ConcatenationMethodType#SIZE_LIMIT}, unless using
     *  a flat file for debugging */
    protected RvPointCloudPayload.ConcatenationMethodType m_concatType = RvPointCloudPayload.ConcatenationMethodType.UNDEFINED;

    public @NotNull final Class<T> m_class;

    /** which file index of the group we're on */
    public short m_iFileIndex;

    /** from root node: how many files are necessary to fully maintain all this data.
     * @see #m_iFileIndex */
    public int m_iMaxFilesNeeded;

    /** Delivers the current file. After loading, should be reset to a null value */
    public DataInputStream m_input;

    /** The File object for multi-file used when loading or saving. */
    public File m_fileCur;

    /** position within the current block, reset whenever a block is read */
    public int m_iBlockPos;

    /** byte size of the current block's data */
    public int m_iCurBlockSize;

    /**	This is the heart of the index; it is the base node wrapping other children/block types (mostly the TOC, but may include extras in the furure). */
    protected final @NotNull MslNode m_nodeRoot;

    /** keeps tabs on how many bytes we've read, while checking each block/node position in the file. When we start a new file, should be zeroed */
    @Deprecated
    public long m_iFilePosition;

    /** updated to the next node's position, or else the starting octree-node block is read */
    public long m_iNodeBytePosition;

    /** for reading in a file to set position limit */
    public long m_iSizeOfFile;

    /** for node hash so that corruption can be checked for on loading */
    public int m_iChecksum = 0;

    /** if false, {@link #calcCheckSumFile(boolean, boolean)} skips the checksum check */
    public boolean m_bNodeChecksum = false;

    /** The start time (processed to an elapsed amount when saved to a master block).
     *  Set with {@link #setStartTime()} or {@link #setStartTime(long)}. */
    protected long m_timeCreateStart = 0;

    /** elapsed seconds since {@link #m_timeCreateStart} once the flat data was built.
     * 	@see #calcEndFlatTime() */
    protected long m_elapsedSecondsFlat = 0;

    /** elapsed seconds since {@link #m_timeCreateStart} once the concat was built.
     * @see #calcElapsedConcat() */
    protected long m_elapsedSecondsConcat = 0;

    /** program may want to keep track of multiple MSO files by using different names in their captions */
    protected String m_sName = "NONE";

    /** when written the elapsed total time to build/save so far. Should use {@link #m_timeCreateStart} to compute this. */
    protected long m_iElapsedCreated = 0;

    /** This allows for an external progress monitor, usually for a ProgressController */
    protected Consumer<Float> m_progressHandler = (Float f) -> {};

    /** This field keeps track of the overall progress (from 0 to 1)
     *  @see #setProgress(float) */
    private float m_progress = 0;

    /**
     * Starts at the epoch so getDateCreated never returns null; setDateCreated ignores null to
     * keep that true.
     */
    protected @NotNull Date m_dateCreated = new Date(0);

    public long getMaxFileSizeMSO() { return MSO_MAX_FILE_SIZE; }
    public static int getSigMSO() { return MSO_SIGNATURE; }
    public float getMinorVersion() { return MSO_MINOR_VERSION; }
    /**
     * The major version is the lowest byte of the signature.
     */
    public byte getMajorVersion() { return (byte)(getSigMSO() & 0xFF); }
    /**
     * With major 1 and minor 0.002 this yields "1.0.002".
     */
    public String getFullVersion() { return String.format("%d.%.3f", getMajorVersion(), getMinorVersion()); }

    /** @return The version, according to the minor (float) and major (byte) where major is the lowest byte of the signature */
    public String getVersionString() { return "MSO "+getFullVersion(); }

    public boolean isWriting() { return m_bWriting;	}
    public boolean isReading() { return !isWriting(); }

    /** Serialization may create a directory of files, program should have a default way of viewing them
     * @return a {@link Path} to the directory of the group's files */
    public Path getPathTopDir() { return m_pathTopDir; }

    protected RvFormatSerializer(Class<T> clsCloud, boolean bWriting, RvSpatialIndexingPointGroupFormat format) {
        m_class = clsCloud;
        m_bWriting = bWriting;
        m_groupFormat = format;
        // The root is created once here and the field is final, so getRoot and getRootPayload
        // never return null.
        m_nodeRoot = new MslNode(null, new RootMslPayload());
        m_iFilePosition = 0;
        m_iNodeBytePosition = 0;
        m_iFileIndex = 0;
        m_input = null;
    }

    /** @param pathSrc Should specify mostly a directory. Could be left empty for static serializers.
     *  If it names a file instead, that file becomes the main file and its parent the top directory.
     * @param bMainFileToo if true and a group format is set, also sets the main file from the format's main header file name */
    public void setPathTopDir(Path pathSrc, boolean bMainFileToo) {
        // Null or empty leaves m_pathTopDir as it was.
        if (RvUtil.isNullOrEmpty(pathSrc)) { //a static serializer doesn't have any pathTopDir; this is more of a sanity check
            Rvlog.logger.debug("Creating static serializer...");
        } else {
            File fileTop = pathSrc.toFile(); //verify a dir was passed
            // A path counts as a directory only when it has no file extension, so a directory
            // whose name has one is taken as the main file.
            boolean bDir = IRvFileExt.RvFileExt.EMPTY.equals(IRvFileExt.RvFileExt.getExtension(fileTop)); //should be a directory, so there is no file extension
            if (bDir) {
                m_pathTopDir = pathSrc;
                // Without a group format no main file name can be derived, so only the directory
                // is kept.
                if (bMainFileToo && m_groupFormat != null) { //normal path
                    String fileMain = getMainHeaderFileName();
                    if (!RvUtil.isNullOrEmpty(fileMain)) {
                        setMainFile(pathSrc.resolve(fileMain).toFile(), false); //create the expected main file path (consistent!)
                    }
                }
            } else {	//as a convenience, allow passing in instead the "main file", in which case store its folder path
                // The main file's parent becomes the top directory, set with bMainFileToo off for
                // that call.
                setMainFile(fileTop, true); //in case you specify "file.abc/def.xyz", still store the top-level path
            }
        }
    }

    /** @return the {@link RvLocator}s as read in from {@link #m_nodeRoot}.
     *  @see #setLocators(List)
     *  @see #addLocator(RvLocatorResourcePack) */
    public List<RvLocator> getLocators() {
        List<RvLocator> vLocs = new ArrayList<>();
        // getTocOrCreate adds a ToC to the root if none exists, so even reading locators can
        // change the tree.
        getTocOrCreate().getNodeMsl().forAllChildren(n -> {
            if (n.getPayload() instanceof PackMslPayload) {
                PackMslPayload nodeLoc = n.getPayload();
                vLocs.add(nodeLoc.getLocator());
            }
        });
        return vLocs;
    }

    /** removes and adds the new ones
     * @see #getLocators() #addLocator()
     * @see #removeLocators() */
    public void setLocators(List<RvLocator> locList) { setLocators(locList, true); }
    /** @param bClear if true, removes the existing locators first
     * @return false as soon as a locator couldn't be added
     * @see #getLocators() #addLocator()
     * @see #removeLocators() */
    public boolean setLocators(List<RvLocator> locList, boolean bClear) {
        if (bClear) {
            removeLocators();
        }
        for (RvLocator loc : locList) {
            // Stops at the first locator that fails, and the ones already added stay. Since
            // addLocator returns false unless overridden, any non-empty list fails here by
            // default; an empty list returns true.
            if (!addLocator(loc.getPack())) {
                return false;
            }
        }
        return true;
    }
    /** From ToC and heavy nodes */
    public void removeLocators() {
        // Both getters create their node if it is missing, so clearing can add empty ToC and heavy
        // nodes.
        getTocOrCreate().getNodeMsl().removeChildren(BlockType.LOCATOR);
        getHeavyOrCreate().getNodeMsl().removeChildren(BlockType.LOCATOR);
    }

    /** @return a {@link File} object that will point to the MSO's main file. Not guaranteed to exist! */
    public @Nullable File getMainFile() { return m_fileMain; }
    /** @param fileSrc Since {@link #m_fileMain} is protected, this is the way to set it from outside packages.
     * @param bTopPathToo if true, {@link #setPathTopDir(Path, boolean)} is also called with the parent of {@link #m_fileMain} */
    public void setMainFile(@NotNull File fileSrc, boolean bTopPathToo) {
         m_fileMain = fileSrc;
        if (bTopPathToo) {
            setPathTopDir(fileSrc.toPath().getParent(), false); //don't recurse again
        }
    }

    /** of all files!
     * @see #m_iNumNodesGlobal */
    public long getNumNodesGlobal() { return m_iNumNodesGlobal; }

    /** This number is fetched from the Root file's data when loaded.
     *  During runtime from a grid, this number will be updated to the current number. */
    public long getNumPointsGlobal() { return m_iNumPointsGlobal; }

    /** essentially a list of the number of nodes per file */
    public List<Long> getParseNodeEndIndex() { return m_parseNodeEndIndex; }

    /** Creates/resets the index counter used for loading nodes into the serializer. */
    public void resetParseNodeEndIndex() {
        if (m_parseNodeEndIndex == null) {
            m_parseNodeEndIndex = new ArrayList<>();
        } else {
            m_parseNodeEndIndex.clear();
        }
        m_parseNodeEndIndex.add((long)0); //put starting value so that the offset for the first node (0) will be the starting file position
        // Must restart together with the list, since addNewNodeRange advances it once per file.
        m_iFileIndex = 0;
    }

    /** Must loop over the index (2 elements for each file: byte length of nodes, then total number of nodes)
     * @see #m_parseNodeEndIndex */
    public abstract boolean hasNextNode();

    /** @return the range of global node index for the current file {@link #m_iFileIndex} */
    public IntRange getNodeIndexRange() {
        int startNodeIndex = getParseNodeEndIndex().get(2*m_iFileIndex).intValue(); //will be 0 for the first file (as intended)
        int endNodeIndex = getParseNodeEndIndex().get(2*m_iFileIndex + 2).intValue(); //+2 to get the next file's entry (odd indices hold byte lengths, even ones node counts)
        // The list holds [0, bytes0, end0, bytes1, end1, ...]. With 100 nodes in file 0 and 50 in
        // file 1, file 1 gives the range 100 to 150. The end comes from the next entry, so a file
        // whose entries were never added makes get throw IndexOutOfBoundsException.
        return new IntRange(startNodeIndex, endNodeIndex);
    }

    /** @param iFileIndex index of the file
     * @return byte length of the nodes of that file */
    public long getNodeIndexLength(int iFileIndex) {
        // For file 1 this reads index 3, that file's byte length.
        return getParseNodeEndIndex().get(2*iFileIndex + 1); //+1 to get node length
    }

    /** current point-cloud format configured for the current serializers instance. */
    public RvSpatialIndexingPointGroupFormat getGroupFormat() { return m_groupFormat; }
    public void setGroupFormat(RvSpatialIndexingPointGroupFormat groupFormat) { m_groupFormat = groupFormat; }

    /** <b>VERY IMPORTANT</b> on how how the files are created/loaded/stored */
    public RvPointCloudPayload.ConcatenationMethodType getConcatType() { return m_concatType; }
    /** IMPORTANTE:
     * @param concatType leave it just {@link RvPointCloudPayload.ConcatenationMethodType#SIZE_LIMIT} unless you know you want to use a single file */
    public void setConcatType(RvPointCloudPayload.ConcatenationMethodType concatType) {m_concatType = concatType; }

    public String getName() { return m_sName; }
    public void setName(String sName) { m_sName = sName; }

    /** @return the overall progress set in {@link #setProgress(float)} */
    public float getProgress() { return m_progress; }
    /** Will also fire the {@link #m_progressHandler}.
     *  This field keeps track of the overall progress (from 0 to 1) */
    public void setProgress(float f) { m_progress = f; m_progressHandler.accept(f); }

    /** @return always saved to the root MslNode (if non-existent, will be created) */
    @NotNull
    public TocMslPayload getTocOrCreate() {
        return RootMslPayload.getTocOrCreate(getRoot());
    }
    /** @return the heavy payload of the root, created if it doesn't exist */
    @NotNull
    public HeavyMslPayload getHeavyOrCreate() { return (HeavyMslPayload)RootMslPayload.getHeavyOrCreate(getRoot()).getPayload(); }

    @NotNull
    public MslNode getRoot() { return m_nodeRoot; }
    /** @return may be <b>null</b> if the root has no direct TOC child */
    @Nullable
    public MslNode getToc() { return getRoot().findFirst(BlockType.TOC, ITreeNode.SearchStyle.CHILD_DIRECT); }
    /** @return Never <b>NULL</b> while serializing (reading OR writing), since {@link #m_nodeRoot} is created in the constructor. */
    @NotNull
    public final RootMslPayload getRootPayload() { return RootMslPayload.class.cast(m_nodeRoot.getPayload()); }

    /** elapsed time since the time set with {@link #setStartTime(long)}, also stored as the elapsed creation time */
    public long computeElapsedTime() {
        // Milliseconds. With no start time set (0), the result is the milliseconds since the
        // epoch.
        m_iElapsedCreated = System.currentTimeMillis() - m_timeCreateStart;
        return m_iElapsedCreated;
    }

    public void setStartTime(long time) { m_timeCreateStart = time; }

    /** sets to now */
    public void setStartTime() { m_timeCreateStart = System.currentTimeMillis(); }

    /** set and return the elapsed time, in seconds
     * @see #m_elapsedSecondsFlat */
    public long calcEndFlatTime() {
        // Seconds, unlike computeElapsedTime, which works in milliseconds.
        setSecondsElapsedFlat(RvUtilDate.getTimeElapsedSeconds(m_timeCreateStart));
        return m_elapsedSecondsFlat;
    }

    /** elapsed time since {@link #m_timeCreateStart}, stored in {@link #m_elapsedSecondsConcat}.
     * @return set and return the elapsed time, in seconds */
    public long calcElapsedConcat() {
        setSecondsElapsedConcat(RvUtilDate.getTimeElapsedSeconds(m_timeCreateStart));
        return m_elapsedSecondsConcat;
    }

    /** @see #m_elapsedSecondsFlat */
    public long getSecondsElapsedFlat() { return m_elapsedSecondsFlat; }
    /** @see #m_elapsedSecondsFlat */
    public void setSecondsElapsedFlat(long time) { m_elapsedSecondsFlat = time; }

    /** @see #m_elapsedSecondsConcat */
    public long getSecondsElapsedConcat() { return m_elapsedSecondsConcat; }
    /** @see #m_elapsedSecondsConcat */
    public void setSecondsElapsedConcat(long time) { m_elapsedSecondsConcat = time; }

    protected void copyBasic(RvFormatSerializer<T> input) {
        // A null source leaves this serializer unchanged.
        if (input==null) return;
        m_iNumNodesGlobal = input.m_iNumNodesGlobal;
        m_iNumPointsGlobal = input.m_iNumPointsGlobal;
        setElapsedCreated(input.getElapsedCreated());
        // The whole root tree is cloned, so block ranges come along with the counts.
        getRoot().cloneFrom(input.getRoot());
        m_elapsedSecondsFlat = input.m_elapsedSecondsFlat;
        m_concatType = input.m_concatType;
        setDateSurveyed(input.getDateSurveyed());
    }

    /** Gets the exact File (path) for the index of the one you want to load.
     * @throws IOException if can't get the file to use */
    public abstract File getDataFile(int iFile) throws IOException;

    /** wipe all the node data and just reinitialized the ToC.
     * Call this at the start of each file in a sequence of data files. */
    public void startNewFile(DataInputStream buff) {
        m_input = buff;
        // Cleared before the positions restart, so no range of the previous file carries over into
        // the new one.
        clearToC();
        m_iSizeOfFile = 0;
        m_iBlockPos = 0;
        m_iCurBlockSize = 0;
        m_iFilePosition = 0;
        m_iNodeBytePosition = 0;
    }
    /** Closes the current input file, increments {@link #m_iFileIndex} and opens that file.
     * @return false if the file can't be read or the end of the input files has been reached. */
    public boolean openNextFile() throws IOException {
        // Closes before incrementing, so the previous stream is closed whatever openFile returns.
        closeCurrentFile();
        m_iFileIndex++;
        return openFile(m_iFileIndex);
    }
    /** checks the header of the given file, then reads its data
     * @return <b>TRUE</b> on success */
    public boolean openFile(short iFile) throws IOException {
        m_iFileIndex = iFile;
        m_fileCur = getDataFile(iFile);
        // File 0 is always let through, because m_iMaxFilesNeeded is only known after the root
        // file's FILE_IND_COUNT block has been read.
        if (m_iFileIndex!=0 && m_iFileIndex >= m_iMaxFilesNeeded) {
            Rvlog.logger.error(String.format("Node structure still has unfilled nodes: %s%nTrying to load file %d/%d (expected). All remaining nodes will be left empty.",
                    m_fileCur, m_iFileIndex+1, m_iMaxFilesNeeded));
            return false;
        } else if (!calcCheckSumFile(false, false)) {
            Rvlog.logger.error("Could NOT properly read header of file: "+m_fileCur);
            return false;
        }
        m_iNodeBytePosition = getNodeDataStart();
        // A false preRead leaves the data unread, with m_iFileIndex and m_fileCur already moved to
        // this file.
        if (!preRead()) {
            return false;
        } else {
            readData(m_fileCur);
            return true;
        }
    }
    /** This is a quick convenience to wipe out the ToC before loading a new file */
    public void clearToC() {
        // Removes every child of the root, not only the ToC, so all block ranges of the previous
        // file go too.
        getRoot().removeChildren();
    }
    /** hook called from {@link #openFile(short)} before the data is read; subclasses may override */
    protected boolean preRead() { return true; }
    /** Always closes {@link #m_input}, then sets it to null. */
    public void closeCurrentFile() throws IOException {
        // Calling it again once m_input is null does nothing.
        if (m_input != null) {
            m_input.close();
            m_input = null;
        }
    }
    /** @return start of the {@link BlockType#ALLNODE_HEAVY_DATA} block
     *  @see #m_iNodeBytePosition */
    public long getNodeDataStart() {
        return getBlockDataStart(BlockType.ALLNODE_HEAVY_DATA);
    }
    public long getBlockDataStart(BlockType blockType) {
        return getRoot().getBlockDataStart(blockType);
    }
    public LongRange getBlockDataLimits(BlockType blockType) {
        return getRoot().getBlockDataLimits(blockType);
    }
    /** @return true if calculation has passed for all files */
    public boolean testCheckSum(boolean bHeavy) {
        boolean bSuccess = true;
        // Keeps checking after a failure so every bad file is logged; the result passes only when
        // all files pass.
        for (int i = 0; i < m_iMaxFilesNeeded; i++) {
            try {
                m_fileCur = getDataFile(i);
            } catch (IOException e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
            if (!calcCheckSumFile(false, bHeavy)) {
                bSuccess = false;
            }
        }
        return bSuccess;
    }
    /** @return true if calculation has passed, will not return false if no checksum is present */
    protected boolean calcCheckSumHeader(boolean bOverWrite, RandomAccessFile raf) throws IOException {
        long iBegin = getBlockDataStart(BlockType.CHECKSUM_BEGIN);
        long iEnd = getBlockDataStart(BlockType.CHECKSUM_END);
        // A negative data start means the block is missing. Both missing passes; only one of the
        // two missing fails.
        if (iBegin < 0 && iEnd < 0) {
            Rvlog.logger.warn("Octree doesn't have node checksum info. That's OK, it's likely an older/Flat version.");
            return true;
        } else if (iBegin < 0 || iEnd < 0) {
            return false; //TODO: bad node in checksum pointers messages
        }
        // The range runs from the data start of CHECKSUM_BEGIN up to the data start of
        // CHECKSUM_END. It covers the CHECKSUM_END type and length fields but not the stored
        // checksum, so writing that value never changes the result.
        int iCheckSum = calcCheckSum(raf, iBegin, iEnd-iBegin);
        // After calcCheckSum the file pointer sits exactly at iEnd, where the stored 4-byte
        // checksum is, so the write or read here needs no seek. Any read or write placed between
        // the two calls would move it off that spot.
        if (bOverWrite) {
            raf.writeInt(iCheckSum);
        } else {
            int iChecksumSaved = raf.readInt();
            if (iChecksumSaved != iCheckSum) {
                Rvlog.logger.error("Octree header checksum ["+iBegin+","+iEnd+"] [FAIL]. Should be: "+iChecksumSaved+
                        ", calcualted: "+iCheckSum+
                "\n\tLoading will NOT continue, there is no guarantee the node index will contain valid pointers.");
                return false;
            }
        }
        return true;
    }
    /** CRC32 over the given byte range
     * @throws IOException usually due to EOFException or problem with RandomAccessFile */
    protected int calcCheckSum(RandomAccessFile raf, long iBegin, long iLength) throws IOException {
        // CRC32 gives an unsigned 32-bit value in a long. The cast at the end keeps the same 32
        // bits, possibly as a negative int, which is how readInt returns the stored value.
        Checksum checksum = new CRC32();
        // chunk datastream
        int iRem = (int)iLength; // number of bytes left according to position
        // Reads in chunks of at most 2048 bytes, so a length of 5000 is read as 2048, 2048 and
        // 904. A length of 0 reads nothing and returns the CRC of no data.
        int iChunk = Math.min(2048, iRem); // size of next chunk
        byte[] bytes = new byte[iChunk];
        raf.seek(iBegin);
        while (iRem > 0) {
            raf.read(bytes, 0, iChunk);
            checksum.update(bytes, 0, iChunk);
            iRem -= iChunk;
            // Only the last chunk shrinks, to exactly the bytes left, so no byte past
            // iBegin+iLength is summed.
            if (iRem < iChunk) {
                iChunk = iRem;
            }
        }
        return (int)checksum.getValue();
    }
    /** node checksum, implemented per serializer */
    protected abstract long calcCheckSumNodes(boolean bOverWrite, RandomAccessFile raf) throws IOException;
    /** @return number of file bytes to skip before node index begins; 0 by default */
    protected int getIndexOffset() {
        return 0;
    }
    /** @return how many bytes an index element takes up */
    protected abstract int getNodeIndexSize();
    /** reads the header of {@link #m_fileCur}, then tests or writes its checksum.
     * @param bOverWrite if false, will try to test a value. If true, will write a new value.
     * @return true if success */
    public boolean calcCheckSumFile(boolean bOverWrite, boolean bHeavy) {
        try {
            // The header must be read first, because it fills the root with the block ranges that
            // calcCheckSumHeader looks up by type.
            readFileHeader(m_fileCur);
        } catch (IOException e1) {
            Rvlog.logger.error(Rvlog.toString(e1));
            return false;
        }
        // With node checksums off, a readable header is enough to pass.
        if (!m_bNodeChecksum) return true; //no checksum to test or update
        String fileAccessMode = bOverWrite?"rw" : "r";
        try (RandomAccessFile raf = new RandomAccessFile(m_fileCur, fileAccessMode)) {
            // Order matters: when writing, node checksums are written before the header checksum,
            // and when testing, the header is checked before the nodes. A result of zero or more
            // from calcCheckSumNodes counts as failure; only a negative result lets the check go
            // on.
            if (bOverWrite && bHeavy && calcCheckSumNodes(bOverWrite, raf)>=0) {
                return false;
            } else if (!calcCheckSumHeader(bOverWrite, raf)) {
                return false;
            } else if (!bOverWrite && bHeavy && calcCheckSumNodes(bOverWrite, raf)>=0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any exception, including a missing file, ends as false instead of propagating.
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }
    /** called when the last node of each file is finished. It is important that this
     *  is called BEFORE a new size is started, otherwise the size of the next file is being added.
     *  Stores the byte length and end node index of the file in {@link #m_parseNodeEndIndex}.
     * @return TRUE if no problems */
    public boolean addNewNodeRange() {
        Rvlog.logger.info(String.format("Adding node range for File%d: end node %d (%d bytes)",
                m_iFileIndex, m_iCurNodeGlobal, m_iAllNodesHeavySize));
        // Node ends are read back with intValue() in getNodeIndexRange, so larger values are
        // refused here.
        if (!RvUtil.fitsInto32(m_iCurNodeGlobal)) {
            Rvlog.logger.error("Global node index exceeds 2^31: "+m_iCurNodeGlobal);
            return false;
        } else if (m_iAllNodesHeavySize<0) {
            Rvlog.logger.error("New node byte length invalid: "+m_iAllNodesHeavySize);
            return false;
        } else {
            // The byte length must go in before the node end so that odd indices stay byte lengths
            // and even ones node ends.
            m_parseNodeEndIndex.add(m_iAllNodesHeavySize); //useful for reading in nodes by a specific length/index alone!
            m_parseNodeEndIndex.add((long)m_iCurNodeGlobal);
            m_iAllNodesHeavySize = 0;//reset it again for the next file!
            // addNewNodeRange advances the file index once per file; resetParseNodeEndIndex puts
            // it back to 0.
            m_iFileIndex++;
            return true;
        }
    }

    /** This now allows subclasses to adjust the maximum file size */
    public long getMaxFileSize() { return getFileSizeLimit(); }
    /** Subclasses may override in case there are more (non-index and non-node) data.
     * @return the number of bytes (5MB) that remain free in the file before reaching its maximum size, reserved for the {@link #m_nodeRoot} node
     *  otherwise, some files would require recursively moving on to further files. */
    public long getReservedHeaderSize() { return 5242880; }
    /** @return a projection of the resulting bytes, as opposed to {@link #m_iAllNodesHeavySize}
     * @see #addNewNodeRange() */
    public boolean appendOverflows(long addedByteSize) {
        return appendOverflows(m_iAllNodesHeavySize, addedByteSize);
    }
    /** @return a projection of the resulting bytes, as opposed to {@link #m_iAllNodesHeavySize}
     * @see #addNewNodeRange() */
    public boolean appendOverflows(long byteSizeCur, long byteSizeADd) {
        // The limit is 2147483648 minus 5242880 reserved bytes, which is 2142240768. With
        // 2142000000 bytes used, adding 300000 overflows, while landing exactly on the limit still
        // fits.
        if (byteSizeCur+byteSizeADd > getMaxFileSize()-getReservedHeaderSize()) {
            return true;
        } else {
            return false;
        }
    }

    public String getHumanReadableFilename() { return RvUtilFormat.EXT_TEXT.getFileName("HRH"); }
    public boolean writeHumanReadable() {
        String sFileName = getHumanReadableFilename();
        File file = getPathTopDir().resolve(sFileName).toFile();
        Rvlog.logger.info("Writing human-readable header: "+file);
        boolean bSuccess = true;
        try (PrintWriter writeFile = new PrintWriter(file)) {
            Rvlog.logger.info("writing the HRH file...");
            bSuccess = writeInfoString(writeFile, 0);
        } catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            bSuccess = false;
        }
        if (!bSuccess)	Rvlog.logger.error("Failed to write human-readable header: "+file);
        else			Rvlog.logger.info("Finished writing human-readable header.");
        return bSuccess;
    }
    /** Useful info about the octree.
     * @param out to be written to
     * @param iVerbosity 0 for full
     * @return true */
    public boolean writeInfoString(PrintWriter out, int iVerbosity) {
        out.println("Host Name: " + RvUtil.getComputerName());
        // Stored in seconds, so multiplied by 1000 for the display helper.
        out.println("Flat creation elapsed: "+ RvUtilDate.displayElapsedString(getSecondsElapsedFlat()*1000));
        out.println("Concat elapsed: "+ RvUtilDate.displayElapsedString(getSecondsElapsedConcat()*1000));
        int numLocs = (int) getRoot().countBlocks(BlockType.LOCATOR, false);
        if (numLocs > 0) {
            // Only nodes with a PackMslPayload can count; all others return false.
            long iTotalColor = getRoot().countAll(n -> {
                PackMslPayload payloadLoc = n.getPayload(PackMslPayload.class);
                if (payloadLoc == null) {
                    return false;
                }
                return payloadLoc.getLocator().hasAnyColor();
            }, false);
            // Locators without color are counted as intensity, so 5 locators with 3 colored print
            // "3 + 2 = 5".
            out.println("Locator quantities (Color + Intensity = Total): "+iTotalColor + " + "+ (numLocs-iTotalColor) +" = "+numLocs);
        }
        out.println("Number of MSO files: "+m_iMaxFilesNeeded);
        out.println("Global number of nodes: " + m_iNumNodesGlobal);
        out.println("Global number of points: " + m_iNumPointsGlobal);
        return true;
    }

    public abstract T getTarget();
    public abstract void setTarget(T target);

    protected boolean needsToLoad() {
        // Loading is needed only while no target is set.
        if (getTarget()==null) {
            return true;
        } else {
            return false;
        }
    }

    /** Standard MSO file has a signature and contains how many blocks are in this file. */
    protected void writeSigAndNumBlocks(DataOutputStream dataOut, int numBlocks) throws IOException {
        // 8 bytes in all, matched by the +8 in readSigAndNumBlocks.
        dataOut.writeInt(getSigMSO()); //8 bytes first (2 ints)
        dataOut.writeInt(numBlocks);
        m_iFilePosition+=8;
    }

    /** checks the signature
     * @return numBlocks (however many is read in) */
    protected int readSigAndNumBlocks(DataInputStream buff) throws IOException {
        int value = buff.readInt();
        // A wrong signature throws before the block count is read.
        if (value!=getSigMSO()) {
            throw new IOException("The OCX1 file signature ("+getSigMSO()+" doesn't match read: "+value);
        }
        value = buff.readInt(); //number of blocks
        m_iFilePosition+=8;
        return value;
    }

    /** Adds a block type to a OCX1-outstream. */
    public static void writeType(DataOutputStream dos, @NotNull BlockType eBlock) throws IOException
    {
        dos.writeShort(eBlock.getID());
    }

    /** reads a block type written by {@link #writeType(DataOutputStream, BlockType)} */
    public static BlockType readType(DataInputStream dis) throws IOException
    {
        return BlockType.find(dis.readShort());
    }

    /** Reads the next block's type and length and adds its byte range to {@link #m_nodeRoot} as a new child node.
     * @param bSkipToPos if true, skips over the block data to the next block
     * @return true */
    protected boolean addNextBlockPos(DataInputStream buffIn, boolean bSkipToPos) throws IOException
    {
        BlockType blockType = readType(buffIn);
        if (blockType == BlockType.UNDEFINED) {
            Rvlog.logger.error("addNextBlockPos found unknown block ID");
            Rvlog.logger.error("Read file as: " + getRoot());
        }
        int iLength = buffIn.readInt();//this is the size of the block data, in bytes; 2 BYTES FOR TYPE & 4 BYTES FOR LENGTH
        // 2 bytes for the type plus 4 for the length; the stored range starts after them.
        m_iFilePosition+=6;
        long iEnd = m_iFilePosition+iLength;
        GenericMslPayload pGen = new GenericMslPayload(blockType, m_iFilePosition, iEnd);//regardless of block type, a range is stored
        getRoot().addChild(pGen);
        // When not skipping, m_iFilePosition stays at the data start and the caller must read the
        // block data.
        if (bSkipToPos) {
            skipBytes(buffIn, iLength);
            m_iFilePosition = iEnd;
        }
        // Holds the end of the latest block, so after the last block it is the file size that ends
        // later scans.
        m_iSizeOfFile = iEnd;
        return true;
    }


    /** just calls {@link #skipToThenReadBlock} and doesn't actually read the data
     * @return immediately after finding the first block with the specified type */
    protected BlockType skipToBlock(CountingDataInputStream inStream, BlockType blockType) throws IOException {
        return skipToThenReadBlock(inStream, false, blockType);
    }
    /** This allows reading multiple blocks, instead of doing them one by one which would add overhead for opening/closing MSO file.
     *  Since {@link #skipToThenReadBlock} may throw {@link IOException}, this one could as well.
     * @return the block type that was found and read */
    protected BlockType skipToReadBlocks(CountingDataInputStream buff, BlockType... blockTypes) throws IOException
    {
        return skipToThenReadBlock(buff, true, blockTypes);
    }

    /** @param bReadToo if true, reads the found blocks; otherwise returns at the first found block
     * @param blockTypes indicates which blocks to look for
     * @throws IOException if a requested block isn't found, or reading it failed */
    protected BlockType skipToThenReadBlock(CountingDataInputStream buff, boolean bReadToo, BlockType... blockTypes) throws IOException
    {
        List<BlockType> vFound = new ArrayList<>(blockTypes.length);
        BlockType blockFound = null;
        // Scans block headers until the position reaches m_iSizeOfFile, so that field must already
        // hold the end of the file's last block. With m_input null nothing is scanned and the
        // not-found exception follows.
        while (m_input!=null && m_iFilePosition<m_iSizeOfFile) {
            blockFound = readType(buff);
            m_iCurBlockSize = BlockType.readSize32(buff);//size of this block (the actual data length), in bytes
            m_iFilePosition+=6;//4+2
            boolean bFound = false;
            for (BlockType blockType : blockTypes) {
                if (blockFound==blockType) {
                    vFound.add(blockFound); //remember which block it was
                    bFound = true;
                    if (!bReadToo) {
                        // With bReadToo false, returns with the stream at the found block's data
                        // start and m_iFilePosition already pointing there.
                        return blockFound;
                    } else if (!readBlock(buff, blockType)) {
                        throw new IOException("Found requested block, but error occurred while reading it: " + blockType);
                    } else { //don't return yet, other requested blocks may follow
                        break; //just exit this for loop so we can continue to check for a second block, but don't skip any bytes
                    }
                }
            }
            if (!bFound) {
                skipBytes(buff, m_iCurBlockSize);
            }

            m_iFilePosition+=m_iCurBlockSize; //constantly updated so we know where to quit checking
        }
        // Throws only when none of the requested types is found; finding some of them is enough.
        if (vFound.isEmpty()) {
            throw new IOException("Couldn't find requested block(s) in MSO file: "+Arrays.toString(blockTypes));
        }
        else if (vFound.size()>blockTypes.length)
        {
            // Each repeat of a type is counted, so more finds than requested types means some
            // blocks occur more than once.
            Rvlog.logger.error(String.format("Duplicates found?\n%s\n%s", vFound.toString(), Arrays.toString(blockTypes)));
        }
        // After a full scan this is the type of the last header read, which need not be one of the
        // requested types.
        return blockFound;
    }

    /** Just a simple helper function to make sure the right number of bytes is skipped.
     * @throws IOException on a stream error
     * @see java.io.InputStream#skip(long) */
    public static void skipBytes(DataInputStream buffIn, int iLength) throws IOException
    {
        for (int iRead=0; iLength>0; )
        {
            // skip may move fewer bytes than asked, so it repeats until the whole length has been
            // passed. A negative return stops the loop and logs an error.
            iRead = (int)buffIn.skip(iLength);
            if (iRead<0) {
                Rvlog.logger.error("Skip error!");
                return;
            }
            else if (iRead==0) {
                if (buffIn.read()<0) {
                    throw new EOFException("End of stream reached with "+iLength+" bytes left to skip");
                }
                iLength--;
            }
            else iLength -= iRead;
        }
    }

    /** writes the given blocks in order */
    protected void writeBlocks(DataOutputStream dataOut, BlockType... blockTypes) throws IOException {
        for (BlockType blockType : blockTypes)
        {
            writeBlockFull(dataOut, blockType);
        }
    }

    /** writes the block type and its data, and adds the block's byte range to {@link #m_nodeRoot}.
     * @throws IOException */
    protected void writeBlockFull(DataOutputStream dataOut, BlockType blockType) throws IOException {
        writeType(dataOut, blockType);//SHORT: 2 bytes
        // For FILE_IND_COUNT writeBlock returns 4, so the whole block spans 2+4+4 = 10 bytes in
        // the file.
        m_iFilePosition+=6;//the block size (int: 4 bytes) is written by writeBlock()

        // iStart is the block's data start, the same position addNextBlockPos records when the
        // file is read back.
        long iStart = m_iFilePosition;
        long byteSizeCustom = writeBlock(dataOut, blockType);
        m_iFilePosition = iStart + byteSizeCustom;
        // m_iFilePosition must share its origin with dataOut.size(), which is why
        // writeSigAndNumBlocks also adds its 8 bytes.
        if (m_iFilePosition != dataOut.size()) {
            Rvlog.logger.error(blockType+" Mismatch in byte count: "+m_iFilePosition+" vs. "+dataOut.size());
        }
        GenericMslPayload pGen = new GenericMslPayload(blockType, iStart, m_iFilePosition);//regardless of block type, a range is stored
        getRoot().addChild(pGen);
        // After each block, the known file size is the end of the last block written.
        m_iSizeOfFile = m_iFilePosition;
    }

    /** Each block handles the data is its own way.
     * @return how many bytes are written for the given data */
    protected long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException {
        long byteSizeCustom;
        switch (blockType) {
            case CHECKSUM_BEGIN:
                // Size 0 and no data: the block only marks where the header CRC range starts.
                byteSizeCustom = 0;
                BlockType.writeSize32(dataOut, 0L);//just size of 0 and nothing else
                break;
            case CHECKSUM_END:
                // Holds m_iChecksum as last set; the header CRC itself is written later, in place,
                // by calcCheckSumHeader.
                byteSizeCustom = writeSizedBlockInt(dataOut, m_iChecksum, 4); //just one int value for this block
                break;
            case NUM_POINTS_GLOBAL:
                byteSizeCustom = writeSizedBlockInt(dataOut, getNumPointsGlobal(), 8);
                break;
            case FILE_IND_COUNT:
                byteSizeCustom = 4;
                BlockType.writeSize32(dataOut, byteSizeCustom);//SIZE OF BLOCK DATA (INT)
                dataOut.writeShort(m_iFileIndex);//SHORT: 2 bytes
                // writeShort keeps only the low 16 bits of these ints, and readBlockFileCount
                // reads them back as shorts.
                dataOut.writeShort(m_iMaxFilesNeeded);//SHORT: 2 bytes
                break;
            case NUM_NODES_GLOBAL:
                // Written in 4 bytes and cast back to int when read.
                byteSizeCustom = writeSizedBlockInt(dataOut, getNumNodesGlobal(), 4);
                break;
            case NAME:
                byteSizeCustom = writeSizedBlockString(dataOut, getName());
                break;
            case DATE_CREATED:
                byteSizeCustom = writeSizedBlockInt(dataOut, getDateCreated().getTime(), 8);
                break;
            case ELAPSED_CREATED:
                byteSizeCustom = writeSizedBlockInt(dataOut, getElapsedCreated(), 8);
                break;
            case DATE_SURVEY:
                byteSizeCustom = writeSizedBlockInt(dataOut, getDateSurveyed().getTime(), 8);
                break;
            case TRANSFORMATION:
                byteSizeCustom = writeSizedBlockMatrix(dataOut, getTransformation());
                break;
            case ALLNODE_HEAVY_DATA:
                byteSizeCustom = writeNodeHeavyData(dataOut);
                break;
            case ALLNODE_INDEX:
                byteSizeCustom = writeBlockAllNodeIndex(dataOut, false);
                break;
            case ALLNODE_INDEX_CHECKSUM:
                byteSizeCustom = writeBlockAllNodeIndex(dataOut, true);
                break;
            // For any other type nothing is written, not even a size, and 0 is returned.
            default:
                byteSizeCustom = 0;
        }
        return byteSizeCustom;
    }

    /** to write the {@link BlockType#TRANSFORMATION} block */
    protected abstract Matrices.Mat4d getTransformation();
    /** to load from the {@link BlockType#TRANSFORMATION} block */
    protected abstract void setTransformation(Matrices.Mat4d mat);

    /** @see #m_iElapsedCreated*/
    public long getElapsedCreated() { return m_iElapsedCreated; }

    public @NotNull Date getDateCreated() { return m_dateCreated; }

    public abstract Date getDateSurveyed();

    /** @return true if successful */
    public abstract boolean setDateSurveyed(Date date);

    /** null is ignored
     * @see #m_dateCreated */
    protected void setDateCreated(Date date) {
        if (date!=null) m_dateCreated = date;
    }

    /** @see #m_iElapsedCreated*/
    protected void setElapsedCreated(long iElapsedCreated) { m_iElapsedCreated = iElapsedCreated; }

    /** Reads the data of the current block, whose size is {@link #m_iCurBlockSize}.
     * @param buff
     * @param blockType will be used in the switch statement.
     * @return false if the block type isn't handled or its node indices couldn't be loaded */
    protected boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException {
        // Each block starts at position 0 so bulky readers can track their progress within it.
        m_iBlockPos=0;//so that future read methods can keep track of it (particularly bulky data fields)
        switch (blockType) {
            case UNDEFINED:
            case IGNORE:
                skipBytes(buff, m_iCurBlockSize);
                Rvlog.logger.warn("Skipping UNKNOWN data in MSO.");
                break;
            case CHECKSUM_BEGIN:
                break;
            case CHECKSUM_END:
                // The stored checksum is read in whatever size the block declares.
                m_iChecksum = (int)BlockType.readIntType(buff, m_iCurBlockSize);
                break;
            case NUM_POINTS_GLOBAL:
                m_iNumPointsGlobal = BlockType.readIntType(buff, m_iCurBlockSize);
                break;
            case FILE_IND_COUNT:
                readBlockFileCount(buff);
                break;
            case NUM_NODES_GLOBAL:
                m_iNumNodesGlobal = (int)BlockType.readIntType(buff, m_iCurBlockSize);
                break;
            case NAME:
                setName(BlockType.readStringType(buff));
                break;
            case DATE_CREATED:
                setDateCreated(new Date(BlockType.readIntType(buff, m_iCurBlockSize)));
                break;
            case ELAPSED_CREATED:
                setElapsedCreated( BlockType.readIntType(buff, m_iCurBlockSize));
                break;
            case DATE_SURVEY:
                // Read as 8 bytes, the size writeBlock uses for this block.
                setDateSurveyed( new Date(BlockType.readIntType(buff, 8)));
                break;
            case TRANSFORMATION:
                setTransformation( RvRangedPointRecordAttribute.readMatrix(buff) );
                break;
            // Heavy and small-node data are never read through here. They are skipped so the scan
            // position stays right.
            case ALLNODE_HEAVY_DATA:
            case SMALLNODE_DATA:
                Rvlog.logger.error(blockType + " should never be reached in this manner!");
                skipBytes(buff, m_iCurBlockSize);
                break;
            //This is a REALLY important block.  It needs to just very quickly set all the node positions and block size to know the position in the file where a node can be loaded later.
            case ALLNODE_INDEX:
            case SMALLNODE_INDEX:
            case ALLNODE_INDEX_CHECKSUM:
                // A false result from the index loader fails the whole read, like an unhandled
                // type.
                if (!loadNodeIndices(buff, blockType, m_iCurBlockSize)) {
                    return false;
                }
                break;
            // Unhandled types return false, which makes skipToThenReadBlock throw.
            default:
                return false;
        }
        return true;
    }

    /** Reads the node index block, so that {@link #m_parseNodeEndIndex} and the node positions/sizes are set for the file being read.
     * @param buff
     * @param iLength
     * @return false if the given serializer isn't fully implemented
     * @throws IOException */
    protected abstract boolean loadNodeIndices(CountingDataInputStream buff, BlockType blockType, int iLength) throws IOException;

    /** @return # bytes written */
    protected static int writeSizedBlockInt(DataOutputStream out, long iValue, int byteSizeCustom) throws IOException {
        // The size comes first, since readers take it before the data.
        BlockType.writeSize32(out, byteSizeCustom); //size int, 4 bytes
        return BlockType.writeIntType(out, iValue, byteSizeCustom);
    }

    /** @return # bytes written */
    protected static int writeSizedBlockFloat(DataOutputStream out, double fValue, int byteSizeCustom) throws IOException {
        BlockType.writeSize32(out, byteSizeCustom); //size int, 4 bytes
        return BlockType.writeFloatType(out, fValue, byteSizeCustom);
    }

    /** this way we can get an unsigned byte for length, and 255 allows plenty of characters.
     *  **NOTE: char is 2 BYTES
     *  int for the size, then the string chars!
     * @return # bytes written */
    @Deprecated
    protected static int writeSizedBlockString16(DataOutputStream out, String sValue) throws IOException {
        int iLen = sValue.length()>255? 255 : sValue.length();
        // Strings longer than 255 chars are capped at 255; 10 characters give 2*10+1 = 21 bytes.
        BlockType.writeSize32(out, 2*iLen + 1L); //unsigned byte for string length: 1 byte, then 2 bytes per char
        return BlockType.writeStringType16(out, sValue);
    }

    /** ONLY prepends an 32-bit length, in bytes
     * @return # bytes written */
    protected static int writeSizedBlockString(DataOutputStream out, String sValue) throws IOException {
        return BlockType.writeStringType(out, sValue, true);
    }

    /** has a 32-bit byte length (16*8  doubles)
     * @return # bytes written */
    protected static int writeSizedBlockMatrix(DataOutputStream out, Matrices.Mat4d mat) throws IOException {
        // 16 doubles of 8 bytes each, 128 bytes.
        BlockType.writeSize32(out, 16*8L); //16 doubles
        return RvRangedPointRecordAttribute.writeMatrix(out, mat);
    }

    /** reads the file index and the number of files of the group; the number of files is only taken if not yet set.
     * @throws IOException if the file index exceeds the number of files for {@link RvPointCloudPayload.ConcatenationMethodType#SIZE_LIMIT} */
    protected void readBlockFileCount(DataInputStream buff) throws IOException
    {
        // Read in the order writeBlock writes them: file index, then file count, as two shorts.
        short fileIndex = buff.readShort();
        short fileMax = buff.readShort();
        // A mismatched index is only logged, and loading goes on.
        if (m_iFileIndex!=fileIndex) {
            Rvlog.logger.error("Was expecting to read file index "+m_iFileIndex+" but found "+fileIndex);
        }
        // Only the first value read is taken, so the root file's count wins and later files cannot
        // change it.
        if (m_iMaxFilesNeeded<=0) {
            Rvlog.logger.info("Root file says we need to load a total of "+fileMax+" files.");
            m_iMaxFilesNeeded = fileMax;
        }
        // Only the size-limited layout enforces the count; a flat file passes whatever index it
        // reports.
        if (m_concatType == RvPointCloudPayload.ConcatenationMethodType.SIZE_LIMIT && m_iFileIndex>=m_iMaxFilesNeeded) {
            String sError = "Error in readBlock: File "+m_iFileIndex+"/"+(m_iMaxFilesNeeded-1)+" exceeds maximum!";
            Rvlog.logger.error(sError);
            throw new IOException(sError);
        }
    }
    /** writes the node index block
     * @return # bytes written */
    protected abstract long writeBlockAllNodeIndex(DataOutputStream dataOut, boolean bChecksum) throws IOException;
    /** writes the heavy data of all nodes
     * @return # bytes written */
    protected abstract long writeNodeHeavyData(DataOutputStream dataOut) throws IOException;

    /** writes one file to the given {@link DataOutputStream}
     * @return the # bytes written */
    public abstract long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException;

    /** @param raf {@link RandomAccessFile} assumes seek is at 0
     * @return the # bytes written */
    public long writeFile(RandomAccessFile raf, Consumer<Float> reportProgress) throws IOException {
        // Block positions are counted from the start of the stream, hence the position 0
        // assumption.
        return writeFile(RvUtil.funnelToOutputStream(raf), reportProgress);
    }

    /** calls {@link #writeFile(DataOutputStream, Consumer)}
     * @return the # bytes written */
    public long writeFile(OutputStream output, Consumer<Float> reportProgress) throws IOException {
        return writeFile(RvUtil.funnelToOutputStream(output), reportProgress);
    }

    /** calls {@link #writeFile(DataOutputStream, Consumer)} */
    public long writeFile(ByteBuffer buff, Consumer<Float> reportProgress) throws IOException {
        return writeFile(RvUtil.funnelToOutputStream(buff), reportProgress);
    }

    public long writeFile(byte[] bytes, Consumer<Float> reportProgress) throws IOException {
        return writeFile(RvUtil.funnelToOutputStream(bytes), reportProgress);
    }

    /** reads according to {@link #m_concatType}
     * @throws IOException for when the file isn't even valid, or can't be read correctly (for the expected data) */
    public void readData(CountingDataInputStream inStream) throws IOException {
        m_input=inStream;
        // Block positions count from the start of this stream, so a value left from the previous
        // file would misplace every range.
        m_iFilePosition=0;//MUY importanto!!!
        switch (m_concatType) {
            case SIZE_LIMIT:
                readConcatData(inStream);
                break;
            case FLAT:
                readFlatData(inStream);
                break;
            // Any other concat type, including UNDEFINED, the default, reads nothing and only
            // logs.
            default:
                Rvlog.logger.error("Unknown concat method for readData");
                break;
        }
    }

    /** wraps the file in an input stream then calls {@link #readData(CountingDataInputStream)} */
    public void readData(File file) throws IOException {
        readData(RvUtil.funnelToInputStream(file));
    }

    /** MSO type (for a 1-file group, see {@link #readFlatData(CountingDataInputStream)}). This should be called for <b>EACH</b> TOC
     *  for each file, since each one stores a reference to *ITS* node index
     * @param inStream will only be closed here if its needs to be loaded.
     * @throws IOException on file loading error */
    protected void readConcatData(CountingDataInputStream inStream) throws IOException {
        int numBlocks = readSigAndNumBlocks(inStream);
        // A block count of zero or less is rejected before any block is scanned.
        if (numBlocks<=0) {
            throw new IOException("Wrong number of blocks in file! "+numBlocks);
        }
        // Without a target, the wanted blocks are read and the stream is closed here. With a
        // target, the stream stays open at the node index data for later loading.
        if (needsToLoad()) { //no target yet, so read the blocks in
            skipToReadBlocks(inStream, BlockType.R_CONCAT_OCTREE_BLOCKS); //THROWS IOEXCEPTION AUTOMATICALLY IF BLOCK NOT FOUND
            closeCurrentFile();
        } else { //only skip to the node index so later on loading can happen
            BlockType allNodeIndexBlock;
            // The checksum variant is chosen only if an earlier header read recorded it in the
            // root, and choosing it also turns node checksums on.
            if (getRoot().containsBlock(BlockType.ALLNODE_INDEX_CHECKSUM, ITreeNode.SearchStyle.DFS)) {
                m_bNodeChecksum = true;
                allNodeIndexBlock = BlockType.ALLNODE_INDEX_CHECKSUM;
            } else {
                allNodeIndexBlock = BlockType.ALLNODE_INDEX;
            }
            if (skipToBlock(inStream, allNodeIndexBlock) == null) {
                throw new IOException("Missing node index block: " + allNodeIndexBlock);
            }
        }
    }

    /** reads a single flat file */
    protected abstract void readFlatData(CountingDataInputStream inStream) throws IOException;

    /** @return 2GB per file */
    protected static long getFileSizeLimit() {
        // 2^31 bytes, computed as a long so the +1 does not wrap to a negative int.
        return MSO_MAX_FILE_SIZE;
    }

    public abstract <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass();

    /** @see #m_groupFormat
     * @see IRvSpatialIndexingFormat#getMainHeaderFileName() */
    public String getMainHeaderFileName() { return m_groupFormat.getMainHeaderFileName(); }

    /** Only works from the format class that is set here!
     * @see IRvSpatialIndexingFormat#getIndexFileName(int) */
    public String getIndexFileName(int iFile) { return m_groupFormat.getIndexFileName(iFile); }

    /** @see #m_groupFormat
     * @see IRvSpatialIndexingFormat#getRawFlatExt() */
    public IRvFileExt.RvFileExt getRawFlatExt() { return m_groupFormat.getRawFlatExt(); }

    /** reads the header of the whole group
     * @return true on success
     * @throws IOException on read errors
     * @see #getRoot() */
    public abstract boolean readGroupHeader(DataInputStream buff) throws IOException;
    /** @throws IOException */
    public boolean readGroupHeader(byte[] bytes) throws IOException {
        return readGroupHeader(RvUtil.funnelToInputStream(bytes));
    }
    public boolean readGroupHeader(ByteBuffer buff) throws IOException {
        return readGroupHeader(RvUtil.funnelToInputStream(buff));
    }

    /** THIS is the function that delivers a 'complete' TOC for a file, setting ALL the blocks and their data entries within the file */
    protected boolean readFileHeader(DataInputStream buff) throws IOException
    {
        // Resets the ToC and all positions, so the ranges recorded next are relative to this
        // stream's start.
        startNewFile(buff);
        int numBlocks = readSigAndNumBlocks(buff);
        for (int i=0; i<numBlocks; i++) {
            // Every block but the last is skipped, so the stream is never read past the last
            // block's header. The last block's range is still recorded from its length field.
            if (!addNextBlockPos(buff, i!=numBlocks-1)) {
                return false;
            }//should set all the block and their data ranges so that they can be utilized later!!
        }
        // Closes buff, which startNewFile made m_input.
        closeCurrentFile();
        return true;
    }
    protected boolean readFileHeader(ByteBuffer buff) throws IOException {
        return readFileHeader(RvUtil.funnelToInputStream(buff));
    }
    protected boolean readFileHeader(byte[] bytes) throws IOException {
        return readFileHeader(RvUtil.funnelToInputStream(bytes));
    }
    protected boolean readFileHeader(InputStream in) throws IOException {
        return readFileHeader(RvUtil.funnelToInputStream(in));
    }
    protected boolean readFileHeader(FileInputStream in) throws IOException {
        return readFileHeader(RvUtil.funnelToInputStream(in));
    }
    public boolean readFileHeader(File file) throws IOException {
        return readFileHeader(RvUtil.funnelToInputStream(file));
    }
    /** reads the header of {@link #m_fileCur} from the given position
     * @param position byte offset of the header in the file
     * @return false if can't read properly */
    protected boolean readFileHeader(long position) throws IOException {
        try (FileInputStream fis = new FileInputStream(m_fileCur)) {
            // A short skip, such as a position beyond the file end, counts as failure instead of
            // reading from a wrong offset.
            if (fis.skip(position) != position) {
                Rvlog.logger.error("Error while reading file info in file "+getMainFile()+" at position "+position);
                return false;
            }
            return readFileHeader(new BufferedInputStream(fis));
        }
    }

    /** set callback which will receive progress (0 to 1)
     * @see #getProgress() */
    public void setProgressHandler(@Nullable Consumer<Float> progressHandler) {
        // A null handler becomes a no-op, so setProgress never has to check for null.
        if (progressHandler == null) {
            m_progressHandler = (Float f) -> {}; //initialize with empty function
        } else {
            m_progressHandler = progressHandler;
        }
    }

    /** @param loc the locator to add
     * @return true on success; false by default */
    public boolean addLocator(RvLocatorResourcePack loc) { return false; }
}
