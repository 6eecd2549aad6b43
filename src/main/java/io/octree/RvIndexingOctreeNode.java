/*
 * Octree node used during point-cloud import. It carries a spin-lock flag handed out as an
 * AutoCloseable unlocker. It also holds a per-node occupancy bit grid that moves between a live
 * SparseBitSet and a deflate-compressed serialized copy, plus use counters updated alongside the
 * grid. Each node's own data file lives in the folder given to setWritingFolder, and the
 * concatenation methods append those files to a shared output while recording "id offset size"
 * index lines. getOrCreateChild keeps the tree uniform by creating children through the owning
 * octree's factory.
 */
package io.octree;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import org.apache.commons.io.IOUtils;

import util.datastructures.SparseBitSet;
import util.gen.RvBoundingBox;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;

/**
 * Noeud d'octree permettant le verrouillage et l'écriture asynchrone .
 *
 */
@Deprecated
public class RvIndexingOctreeNode extends RvPointCloudOctreeNode{

	private static final int COMPRESSING_DEPTH_LIMIT = 7;
	
	/**
	 * Exception checked lancé pour les verrouillages en tryLock échoués.
	 */
	public static final class CouldntLockException extends Exception{
		private static final long serialVersionUID = 1L;
	}
	/**
	 * Proxy contenant un try-return et un déverrouillage interne.
	 *
	 */
	public final class DeferredUnlocker implements AutoCloseable{
		/**
		 * Libère le verrou d'écriture.
		 */
		public void close() {m_lock.set( false );};
	};
	/**
	 * Verrou d'écriture.
	 */
	AtomicBoolean m_lock=new AtomicBoolean();

	///////////////////////////
	// Attributs pour l'indexation propre aux tâches d'imports de nuage de points.
	///////////////////////////

	/**
	 * Dossier choisi pour l'indexation spatiale.
	 */
	private Path m_selfFileFolder;
	
	/**
	 * The file name is the node's global id plus the serializer's extension, resolved inside the
	 * writing folder, so setWritingFolder must have been called first.
	 */
	public File getSelfWriteFile() {
		return m_selfFileFolder.resolve( getNodeStringGlobalId()+RvOctreeSerializer.EXT_MSR.getDotExt()).toFile();
	}
	
	// définition de la structure de la grille au sein du noeud
	private SparseBitSet m_bitGrid;
	/**
	 * Filled by compressGrid, which clears m_bitGrid at the same moment.
	 */
	private byte[] m_serializedBitGrid;
		
	public int getNbOfUsing() {return m_nbOfUsing;}

	private int m_nbOfUsing=0;
	
	public double getNotUseDuration() {return m_notUseDuration;}
	
	/**
	 * Epoch milliseconds of the last use, set at construction and refreshed by updateNodeParameter
	 * and updateGrid.
	 */
	private double m_notUseDuration=System.currentTimeMillis();
	
	/**
	 * Hands the grid out and drops the node's reference, so the caller owns it until it passes it
	 * back through updateGrid. Sources are tried in order: the live grid, then the compressed
	 * bytes (which stay stored), then a fresh empty grid of gridSize cubed bits; a gridSize of 128
	 * gives 2,097,152 bits. A failed decode, or one that yields something other than a
	 * SparseBitSet, is logged and falls through to the empty grid.
	 */
	public synchronized SparseBitSet getOrCreateBitGrid() {
		SparseBitSet bs = m_bitGrid;
		m_bitGrid = null;
		// on enlève les références donc on n'a pas à se préoccuper de la taille 
		if (bs != null) {
			return bs;
		} else if (m_serializedBitGrid != null) {
			try (var stream = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(m_serializedBitGrid)))) {
				var nsbs = stream.readObject();
				if(nsbs instanceof SparseBitSet) {
					return (SparseBitSet)nsbs;
				}
			} catch (ClassNotFoundException | IOException e) {
				Rvlog.logger.error("error in getOrCreateBitGrid");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		int gridSizeX = getGridSize();
		int gridSizeY = getGridSize();
		int gridSizeZ = getGridSize();
		return new SparseBitSet(gridSizeX * gridSizeY * gridSizeZ);
	}
	
	@Override
	public String toString() {
		return "Node "+getNodeStringGlobalId();
	}

	public RvIndexingOctreeNode(RvBoundingBox region) {
		super(region);
	}
	
	/**
	 * Passed to the octree base constructor so that every node the tree creates is of this class.
	 */
	public static Function<RvBoundingBox, RvPointCloudOctreeNode> getFactory(){
		return RvIndexingOctreeNode::new;
	}
	
	/**
	 * Tente d'obtenir un verrou, et s'il est occupé, attend qu'il se libère.
	 * @return le proxy contenant le déverrouillage
	 * @throws InterruptedException
	 */
	public DeferredUnlocker awaitLock() throws InterruptedException {
		// Spins with 1 ms sleeps until the compare-and-set wins; only an interrupt during a sleep
		// ends the wait early.
		for(;;) {
			if(m_lock.compareAndSet(false, true)) {
				break;
			}
			Thread.sleep(1);
		}
		return new DeferredUnlocker();
	}

	/**
	 * obtient un verrou.
	 * @return le proxy contenant le déverrouillage
	 * @throws CouldntLockException si le verrou n'est pas libre
	 */
	public DeferredUnlocker obtainLock() throws CouldntLockException {
		// Makes a single compare-and-set attempt. On failure the loop body throws at once, so it
		// never retries.
		for(;;) {
			if(m_lock.compareAndSet(false, true)) {
				break;
			}
				throw new CouldntLockException();
		}
		return new DeferredUnlocker();
	}
	
	/**
	 * Change the type of the octree created to RvIndexingOctreeNode.
	 */
	public RvIndexingOctreeNode getOrCreateChild( byte i ) {
		// Locking on the children array makes check-and-create atomic, so two threads asking for
		// the same slot get the same node. A new child is made when the slot is empty or holds a
		// node of another class, but only when the owning structure is an RvPointCloudOctree;
		// otherwise the slot is returned as it is.
		synchronized( getChildren() ){
			if (!(getChild( i ) instanceof RvIndexingOctreeNode) && getOctreeStructure() instanceof RvPointCloudOctree){
	
				var octree = ((RvPointCloudOctree) getOctreeStructure());
				var child =  ((RvIndexingOctreeNode)octree.createNode( getBoundingBoxOctreeOfChild( i ) ));
				
				setChild( i , child);
				
			}
			return (RvIndexingOctreeNode)getChild( i );
		}
	}

	/**
	 * The arguments are increments, not totals; the method is synchronized so that concurrent
	 * workers adding to one node don't lose updates.
	 */
	public synchronized void addSelfDescPoints(int selfPoints, int descPoints) {
		m_nbEigenPoints+=selfPoints;
		m_nbEigenAndDescendantPoints+=descPoints;
	}
	
	/**
	 * Copies this node's own file to the shared stream in 8 KB blocks, logs the timing and byte
	 * count, and appends "globalId dataIndex size" to the index. It returns the file length, or 0
	 * when the file is absent and no index line is added. If reading fails, it returns the bytes
	 * already copied and adds no index line.
	 */
	public long octreeFileConcatenation(StringBuilder octreeIndexation, OutputStream fConcatenateFile, long dataIndex, final String path, final String fileFormat, RvPointCloudOctree.OctreePointInfo octreePtInfo){
		int size = 0;
				
		File file = getSelfWriteFile();
		long ts,te;
		
		// Read before the existence check; File.length gives 0 for a missing file, which is what
		// the method then returns.
		size = (int) file.length();
		long written = 0;
		
		if (file.exists() ) {
			try ( InputStream is = new FileInputStream(file)){
				{
					ts = System.currentTimeMillis();
					byte[] buf = new byte[8192];
					int n;
					while ((n = is.read(buf)) != -1) {
						fConcatenateFile.write(buf, 0, n);
						written += n;
					}
					
					te = System.currentTimeMillis();
					octreePtInfo.logWrites(te-ts,size);
				}
				
				String content = getNodeStringGlobalId() +" "+ dataIndex + " " + size + "\n";
				octreeIndexation.append(content);
			}catch (FileNotFoundException e){
				size = (int) written;
				Rvlog.logger.debug(Rvlog.toString(e));
			}catch (IOException e){
				size = (int) written;
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		return size;
	}
	
	
	/**
	 * Appends one node's file, path\globalId plus format, to the concatenated file under
	 * path\concatenate, whose name findConcatenateFileName derives from depth and the
	 * concatenation settings. The output's length before the copy becomes the entry's offset: with
	 * an existing 5,000-byte target and a 1,200-byte node file, the index line reads "id 5000
	 * 1200". Failures before the copy completes are logged at debug level and write no index line.
	 */
	public static void octreeFileConcatenation(FileOutputStream fOctreeIndexation, final String path, final String fileFormat,
											   int endDepthOfTopConcat, int concatanationStep, RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, final int depth, String m_strGlobalId){
		int size = 0;
		String concatenateFileName;
		
		concatenateFileName = findConcatenateFileName(depth, m_strGlobalId, concatenationMethodType, endDepthOfTopConcat, concatanationStep, false);
		
		try {
			String filePath = path + "\\" + m_strGlobalId + fileFormat;
			FileInputStream is = new FileInputStream(filePath);
			// available() on a freshly opened file stream is taken here as the file size.
			size = is.available();
			InputStream bufferedIS = new BufferedInputStream(is);
			FileOutputStream os = null;
			
			File dossier = new File(path+"\\concatenate\\");
			if (!(dossier.exists() && dossier.isDirectory()) ) {
				File dir = new File(path+"\\concatenate\\");
				dir.mkdirs();
			}
				
			String filePathOut = path + "\\concatenate\\" + concatenateFileName + fileFormat;
			File fileOut = new File(filePathOut);

			// Append mode keeps earlier nodes' data, which is why the current length is a valid
			// offset for this node.
			os = new FileOutputStream(fileOut, true);
			if (!fileOut.exists())
				fileOut.createNewFile();

			long dataIndex = fileOut.length();
			
			IOUtils.copy(is, os);
			os.close();
			is.close();

			String content = m_strGlobalId + " " + dataIndex + " " + size + "\n";
			byte[] contentInBytes = content.getBytes();
			fOctreeIndexation.write(contentInBytes);
			fOctreeIndexation.flush();
			
		} catch (FileNotFoundException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
	
	/**
	 * Walks the subtree depth-first, this node before its children in slot order 0 to 7, so index
	 * lines appear in pre-order. nodeCpt counts visited children and is threaded through the
	 * recursion; the return value is the count after the whole subtree, so a root with two leaf
	 * children called with 0 returns 2.
	 */
	public int createOctreeIndexation(FileOutputStream fOctreeIndexation, final String path, final String fileFormat,
			int endDepthOfTopConcat, int concatanationStep, RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int nodeCpt) {	
		
		RvIndexingOctreeNode child;
		
		octreeFileConcatenation(fOctreeIndexation, path, fileFormat, 
				endDepthOfTopConcat, concatanationStep, concatenationMethodType, 
			this.getDepth(), this.getNodeStringGlobalId());
		
		for( int i = 0; i < 8; i++ ) {
			 child =  (RvIndexingOctreeNode) this.getChild( i );
			if( child != null ) {
				nodeCpt++;
				System.out.println("\t\tnodeCounter: " + nodeCpt);
				nodeCpt = child.createOctreeIndexation(fOctreeIndexation, path, fileFormat,
						endDepthOfTopConcat, concatanationStep, concatenationMethodType, nodeCpt);
			}
		}
		return nodeCpt;
	}
	
	
	public void setWritingFolder(Path path) {
		m_selfFileFolder = path;
	}

	
	public void updateNodeParameter() {
		m_notUseDuration=System.currentTimeMillis();
		m_nbOfUsing++;
	}
	
	/**
	 * Takes back ownership of a grid from getOrCreateBitGrid and records a use; it always returns
	 * 0.
	 */
	public synchronized int updateGrid(SparseBitSet nodeGrid) throws IOException {
		m_notUseDuration=System.currentTimeMillis();
		m_nbOfUsing++;
		m_bitGrid=nodeGrid;
		return 0;
	}
	
	/**
	 * Serializes the live grid through a deflater into m_serializedBitGrid and drops the live
	 * reference, so the next getOrCreateBitGrid decodes it. Returns the estimated bytes saved,
	 * estimateMemSize minus the compressed length, which can be negative. Returns 0 when no live
	 * grid is held.
	 */
	public synchronized int compressGrid()throws IOException{
		if (m_bitGrid == null) {
			return 0;
		}
		int size = m_bitGrid.estimateMemSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		
		// Closing the stream in try-with-resources finishes the deflater, so out holds the
		// complete compressed data only after this block.
		try (ObjectOutputStream stream = new ObjectOutputStream(new DeflaterOutputStream(out))) {
			stream.writeObject(m_bitGrid);
		}
		m_serializedBitGrid = out.toByteArray();
		m_bitGrid = null;
		return size - m_serializedBitGrid.length;


	}
	
	public int numChildren() {
		int cpt = 0;
		for( RvOctreeNode c : getChildren() ) {
			if( c != null ) {
				cpt++;
			}
		}
		return cpt;
	}
}
