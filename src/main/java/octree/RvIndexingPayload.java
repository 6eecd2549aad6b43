/*
 * Holds the per-node state of an octree while it is being indexed: a bit grid that is stored
 * either as a live SparseBitSet or as deflated serialized bytes, usage counters, point counts and
 * a per-node lock. A caller takes the grid with getOrCreateBitGrid, fills it, and hands it back
 * with updateGrid; compressGrid later swaps the live grid for its compressed bytes to save memory.
 * The lock is an AtomicBoolean taken by awaitLock or obtainLock, and the DeferredUnlocker they
 * return releases it. The node files written under the folder given to setWritingFolder are
 * finally appended into concatenated files, and each append records an index line of the form "id
 * offset size".
 */
package octree;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvMutable;
import util.datastructures.SparseBitSet;
import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;

public class RvIndexingPayload extends RvPointCloudPayload {
    private static final int COMPRESSING_DEPTH_LIMIT = 7;

    public RvIndexingPayload(@NotNull OctreeNode node) {
        this(null, node);
    }

    protected RvIndexingPayload(@Nullable RvBoundingBox bb, @NotNull OctreeNode node) {
        super(bb, node);
    }

    public static RvIndexingPayload createBlank() {
        return new RvIndexingPayload(null);
    }

    public static final class CouldntLockException extends Exception {
        private static final long serialVersionUID = 1L;};

    /**
     * close clears the lock flag, so wrapping awaitLock or obtainLock in try-with-resources
     * releases the lock on exit, including when an exception is thrown.
     */
    public final class DeferredUnlocker implements AutoCloseable {
        @Override public void close() {
            m_lock.set(false);
        }
    }

    /**
     * false means free; only the compareAndSet calls in awaitLock and obtainLock set it to true.
     */
    AtomicBoolean  m_lock = new AtomicBoolean();

    private Path  m_selfFileFolder;


    /**
     * Used for grid writing
     *
     * @return a dedicated file to write the current bitgrid
     */
    public File getSelfWriteFile() {
        // setWritingFolder must be called first, otherwise m_selfFileFolder is null and resolve
        // throws.
        return m_selfFileFolder.resolve( getNodeStringGlobalId() + RvOctreeSerializer.EXT_MSR.getDotExt() ).toFile();
    }


    // ----------------------------------------------------
    // information about the content of the bitgrid
    //

    private int m_nbOfUsing = 0;

    /**
     * @return the number of time this grid has been used (ie visualized)
     */
    public int getNbOfUsing( ) {
        return m_nbOfUsing;
    }


    /**
     * Despite its name, this holds the System.currentTimeMillis timestamp of the last use,
     * starting at creation time; updateNodeParameter and updateGrid refresh it.
     */
    private double m_notUseDuration = System.currentTimeMillis();

    /**
     * @return the time in ms of the last use
     */
    public double getNotUseDuration( ) {
        return m_notUseDuration;
    }


    // ----------------------------------------------------
    // bitgrid management
    //

    private SparseBitSet m_bitGrid;

    /**
     * Written by compressGrid; getOrCreateBitGrid decodes it but never clears it, so it is decoded
     * again on every call until a live grid is stored.
     */
    private byte[] m_serializedBitGrid;

    /**
     * get the current bit grid<br/>
     * <u>the obtained grid is removed from the payload, the next access will rebuild it from the compressed copy or create a blank one</u>
     * @return a loaded bitgrid<br/>
     * the grid is removed from memory before returned
     */
    public synchronized SparseBitSet getOrCreateBitGrid() {
        // Take-and-clear: only one caller receives the live grid, and it must return it through
        // updateGrid or the changes are kept only in the caller's copy.
        SparseBitSet bs = m_bitGrid;
        m_bitGrid = null;
        if (bs!=null)
            return bs;

        // Second choice after the live grid; if decoding fails or yields another type, the error
        // is logged and a blank grid is returned.
        if (m_serializedBitGrid!=null) {
            try {
                Object readObject = new ObjectInputStream(
                        new InflaterInputStream(
                                new ByteArrayInputStream(m_serializedBitGrid)
                        )
                ).readObject();
                if (readObject instanceof  SparseBitSet) {
                    return (SparseBitSet)readObject;
                }
            } catch (ClassNotFoundException | IOException e) {
                Rvlog.logger.error("error in getOrCreateBitGrid");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }

        // A blank cube of gridSize bits per side, e.g. gridSize 64 gives 262144 bits; any gridSize
        // above 1290 overflows the int product.
        int gridSize = getGridSize();
        int nx = gridSize;
        int ny = gridSize;
        int nz = gridSize;
        return new SparseBitSet(nx * ny * nz);
    }

    @Override public String toString() {
        return new StringBuilder( ).append("Node ").append(getNodeStringGlobalId( )).toString( );
    }

    /**
     * Blocking variant: it retries every 1 ms until the flag flips from false to true; if
     * interrupted while sleeping, the exception propagates and the lock is not taken.
     */
    public DeferredUnlocker awaitLock() throws InterruptedException {
        while (!m_lock.compareAndSet(false, true)) {
            Thread.sleep(1);
        }
        return new DeferredUnlocker(); 
    }

    /**
     * Non-blocking variant: a single attempt that throws CouldntLockException when another holder
     * has the flag.
     */
    public DeferredUnlocker obtainLock() throws CouldntLockException {
        if ( m_lock.compareAndSet(false, true)) {
            return new DeferredUnlocker();
        } else {
            throw new CouldntLockException();
        }    	
    }

    /**
     * Synchronizing on the children collection stops two threads from each creating the same
     * child; a new node is built whenever slot i does not yet carry an RvIndexingPayload.
     */
    public OctreeNode getOrCreateChild(byte i) {
        synchronized ( getNode().m_children) {
            if (!(getNode().getChild(i).getPayload() instanceof RvIndexingPayload)) {
                OctreeNode child = getStructure().createNode( getNode().getBoundingBoxOctreeOfChild(i));
                getNode().addChild(child, i);
            }
            return getNode().getChild(i);
        }	
    }

    /**
     * Synchronized so that concurrent workers adding counts do not lose updates.
     */
    public synchronized void addSelfDescPoints(int selfPoints, int descPoints) {
        m_nbEigenPoints += selfPoints;
        m_nbEigenAndDescendantPoints += descPoints;
    }

    /**
     * dataIndex is supplied by the caller, which must advance it by the returned size. For
     * example, a 4096-byte file at dataIndex 10000 appends "id 10000 4096" and returns 4096. A
     * missing file returns 0 with no index line, and on a copy error the size becomes the bytes
     * actually copied.
     */
    public long octreeFileConcatenation(StringBuilder octreeIndexation, OutputStream fConcatenateFile, long dataIndex, String path, String fileFormat, RvPointCloudOctree.OctreePointInfo octreePtInfo) {
        int size = 0;
        File file = getSelfWriteFile(); 
        size =(int)file.length();
        CountingOutputStream cos = new CountingOutputStream(fConcatenateFile);

        if (file.exists()) {  

            try (FileInputStream is = new FileInputStream(file)) { 
                long ts = System.currentTimeMillis();
                org.apache.commons.io.IOUtils.copy( is, cos );
                long te = System.currentTimeMillis();
                octreePtInfo.logWrites(te-ts, size);

                String content =  new StringBuilder().append(getNodeStringGlobalId()).append(" ").append(dataIndex).append(" ").append(size).append("\n").toString();

                octreeIndexation.append(content);
            } catch (FileNotFoundException e) {
                Rvlog.logger.debug(  Rvlog.toString(e));
                size = (int)cos.getByteCount();
            }
            catch(IOException e) {
                Rvlog.logger.debug(  Rvlog.toString(e));
                size = (int)cos.getByteCount();
            }                            
        }


        return size;
    }


    /**
     * Appends the node file to the concatenated file that findConcatenateFileName picks, then
     * writes the index line; errors are only logged at debug level.
     */
    public static void octreeFileConcatenation(FileOutputStream fOctreeIndexation, String path,String fileFormat, int endDepthOfTopConcat, int concatanationStep,  RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int depth, String nodeStringGlobalId) {

        String concatenateFileName = RvPointCloudPayload.findConcatenateFileName(depth, nodeStringGlobalId, concatenationMethodType, endDepthOfTopConcat, concatanationStep, false);  
        int size = 0;

        try{                                        
            String filePath = path+"\\"+nodeStringGlobalId+fileFormat;       
            FileInputStream is =new FileInputStream(filePath);
            size = is.available();
            BufferedInputStream bis = new BufferedInputStream(is);


            FileOutputStream os = null;

            // Creates the concatenate subfolder when it is absent; all paths are built with
            // backslash separators.
            File dossier = new File(path+"\\concatenate\\");
            if (!dossier.exists() || !dossier.isDirectory())
            {
                File dir = new File(path+"\\concatenate\\");
                dir.mkdirs();
            }

            String filePathOut = path+"\\concatenate\\"+concatenateFileName+fileFormat;    
            File fileOut = new File(filePathOut);
            os = new FileOutputStream(fileOut,true);
            if(!fileOut.exists())         
                fileOut.createNewFile();

            // The offset is read before the copy, so a concatenated file already holding 2048
            // bytes gets the line "id 2048 512" for a 512-byte node file.
            long dataIndex = fileOut.length();            	

            IOUtils.copy(is, os);

            os.close();
            is.close();

            // appending at the end of the index file
            String content =  new StringBuilder().append(nodeStringGlobalId).append(" ").append(dataIndex).append(" ").append(size).append("\n").toString();
            byte[] contentInBytes = content.getBytes();                

            // Flushed after each line so the index file keeps pace with the concatenated data.
            fOctreeIndexation.write(contentInBytes);
            fOctreeIndexation.flush();

        }
        catch (FileNotFoundException e) {
            Rvlog.logger.debug(  Rvlog.toString(e));
        }
        catch(IOException e) {
            Rvlog.logger.debug(  Rvlog.toString(e));
        }        


    }

    /**
     * concatenate all the bitgrid of the traveled branch
     * @param fOctreeIndexation
     * @param path
     * @param fileFormat
     * @param endDepthOfTopConcat
     * @param concatanationStep
     * @param concatenationMethodType
     * @param nodeCpt
     * @return the node counter after the branch has been traveled
     */
    public int createOctreeIndexation(FileOutputStream fOctreeIndexation, String path,String fileFormat, int endDepthOfTopConcat, int concatanationStep,  RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int nodeCpt) {
        // Pre-order: this node is written before its children.
        octreeFileConcatenation(fOctreeIndexation, path, fileFormat, endDepthOfTopConcat, concatanationStep, concatenationMethodType, getDepth(), getNodeStringGlobalId());
        
        // The counter goes up once per child before the recursion, so the result is nodeCpt plus
        // the number of descendants; for example, a node with two leaf children and nodeCpt 0
        // returns 2.
        RvMutable.Int i = new RvMutable.Int(nodeCpt);
        forAllChildren( child-> {
        	i.increment();
        	i.set(((RvIndexingPayload)child).createOctreeIndexation(fOctreeIndexation, path, fileFormat, endDepthOfTopConcat, concatanationStep, concatenationMethodType, i.get())); // recursive call
		});
    	
    	return i.get();
    }


    public void setWritingFolder(Path path) {
        m_selfFileFolder = path;
    }

    public void updateNodeParameter(){
        m_notUseDuration = System.currentTimeMillis();
        m_nbOfUsing++;
    }

    /**
     * Replaces any live grid and leaves the compressed copy in place; it always returns 0.
     */
    public synchronized int updateGrid(SparseBitSet nodeGrid) throws IOException {
        m_notUseDuration = System.currentTimeMillis();
        m_nbOfUsing++;
        m_bitGrid = nodeGrid;

        return 0;
    }

    /**
     * Compress the current bit grid and release the uncompressed one
     * @return the memory saved
     * @throws IOException
     */
    public synchronized int compressGrid() throws IOException
    {
        // With no live grid, nothing is saved and any existing compressed copy is left unchanged.
        if (m_bitGrid==null) {
            return 0;
        }

        // bitset size
        int size = m_bitGrid.estimateMemSize();

        // serialize and deflate the grid
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        ObjectOutputStream stream = new ObjectOutputStream(new DeflaterOutputStream(out));
        stream.writeObject(m_bitGrid);
        // Closing finishes the deflater, so the full compressed data is in out before toByteArray
        // is called.
        stream.close();

        m_serializedBitGrid = out.toByteArray();

        m_bitGrid = null;
        // The saving is estimateMemSize minus the compressed length, and it is negative if the
        // compressed bytes exceed the estimate.
        return (size-m_serializedBitGrid.length);
    }
    
    /**
     * Throws ClassCastException when the node carries a payload of another type.
     */
    public static RvIndexingPayload getPayload(@NotNull OctreeNode node) {
    	return (RvIndexingPayload)node.getPayload();
    }
    

    
}
