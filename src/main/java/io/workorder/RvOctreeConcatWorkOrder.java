package io.workorder;

import io.octree.RvPointCloudIndexingOctree;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.Predicate;

import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtilDate;
import util.indexation.RAFBackedOutputStream;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.logging.Rvlog;

public class RvOctreeConcatWorkOrder {
	
	/**
	 * Counts the bytes each visited node will take and registers the node with the output
	 * serializer; the data itself is written afterwards, file by file.
	 */
	private class WriterNodeToFile implements Predicate<RvOctreeNode>, AutoCloseable{

		private long m_iBytesToWrite = 0;
		
		WriterNodeToFile () throws IOException {			
		}
		
		@Override
		public boolean test(RvOctreeNode n) {
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
			int pointsInNode = node.getNbEigenPoints();
			int iRecordByteSize = m_serOutput.getFormat(node.getDepth())
					.recordByteSize();
			
			// Size in bytes of one node's records, for example 1000 points of 16-byte records give
			// 16000.
			long addOneNodeSize = pointsInNode * iRecordByteSize; 
			// A node that no longer fits in the current range opens a new range; if that fails,
			// the node is not counted and false goes back to the walk.
			if (m_serOutput.appendOverflows(addOneNodeSize)) {
				if (!m_serOutput.addNewNodeRange()) {
					return false;
				}
			}
			// Drives getProgress, so only nodes that were accepted count.
			m_iBytesToWrite += addOneNodeSize; 															
			m_serOutput.m_iNumPointsGlobal += pointsInNode;
			m_serOutput.m_iNumNodesGlobal++;
			m_serOutput.addNodeToFlatList(node, (int) addOneNodeSize);

			if (m_serOutput.m_indexWriter != null) {
				m_serOutput.m_indexWriter.printf("%s %d%n", node.getNodeStringGlobalId(), addOneNodeSize);
			}
			return true;
		}
		
		public float getProgress() {
			// Ratio against an estimate, so it is not bounded by 1; with a zero estimate, float
			// division gives NaN or Infinity rather than throwing.
			return (float) m_iBytesToWrite / (float) m_iEstimateTotalBytesToWrite;
		}
		
		public float getProgressRatio() {
			// Percentage, for example 50 MB counted out of 200 MB estimated gives 25.0.
			return getProgress() * 100f;
		}
		
		protected void createDataFile(File file) throws IOException {
			// Any existing file is deleted first so createNewFile starts from an empty file.
			if (file.exists()) {
				Files.delete(file.toPath());
			}
			if (!file.createNewFile()) {
				throw new IOException("couldn't create file for index");
			}
			m_stepReport.accept("Created " + file);
			RandomAccessFile dataStream = new RandomAccessFile(file, "rw");
			m_RAFStreamOut = new RAFBackedOutputStream(dataStream);
			BufferedOutputStream streamOut = new BufferedOutputStream(m_RAFStreamOut);
			m_dataStreamOut = new DataOutputStream(streamOut);
		}

		@Override
		public void close() throws IOException {
			Rvlog.logger.info("closing one pair");
			if (m_indexWriter != null) {
				m_indexWriter.close();
				m_indexWriter = null;
			}
			// The data stream is closed before the RAF stream so its buffered bytes are flushed
			// into the file first.
			if (m_dataStreamOut != null) {
				m_dataStreamOut.close();
				m_dataStreamOut = null;
			}
			if (m_RAFStreamOut != null) {
				m_RAFStreamOut.close();
				m_RAFStreamOut = null;
			}
			if (m_serOutput.m_indexWriter != null) {
				m_serOutput.m_indexWriter.close();
				m_serOutput.m_indexWriter = null;
			}
		}
		
	}
		
	protected static final Path DEBUG_IN_FOLDER = Paths.get(System.getenv("LOCALAPPDATA"), "Temp", "SIOC_FLAT");

	protected static final Path DEBUG_OUT_FOLDER = Paths.get("D:", "tmp", "SIOC");
	
	/**
	 * 400 MiB, that is 419,430,400 bytes, kept free beyond the estimated output.
	 */
	protected static final long SAFETY_DISK_SPACE = 400 * 1024 * 1024;
	
	protected RvPointCloudOctree m_octSource;
	
	protected RvOctreeSerializer<RvPointCloudIndexingOctree> m_serInputFlat;
	
	protected RvOctreeSerializer<RvPointCloudIndexingOctree> m_serOutput;
	
	protected RAFBackedOutputStream m_RAFStreamOut;
	
	protected DataOutputStream m_dataStreamOut;
	
	@Deprecated
	protected PrintWriter m_indexWriter;

	long m_iEstimateTotalBytesToWrite = 0;
	
	private Consumer<Float> m_progressReport = f -> {};
	
	private Consumer<String> m_stepReport = Rvlog.logger::debug;
	
	private long m_startTime;
	
	public long getStartTime() {
		return m_startTime;
	}
	
	public float getProgress() {
		return m_serOutput.getProgress();
	}
	
	private boolean m_bIsRunning = false;
	
	public boolean isRunning() {
		return m_bIsRunning;
	}
	
	/**
	 * this one is the easy one, just a folder in a different format
	 * @param serSource
	 * @param pathTopDest
	 * @throws IOException
	 */
	public RvOctreeConcatWorkOrder(RvOctreeSerializer<? extends RvPointCloudOctree> serSource, Path pathTopDest) throws IOException {
		// Any other source class leaves m_serInputFlat null.
		if (serSource.m_class == RvPointCloudIndexingOctree.class) {
			m_serInputFlat = (RvOctreeSerializer<RvPointCloudIndexingOctree>) serSource;
		}
		// Must run first: createConcatSerializerFromFlat reads m_octSource.
		setSourceOctree(serSource.getOctree(), pathTopDest);
		m_serOutput = createConcatSerializerFromFlat(pathTopDest, m_serInputFlat);
	}

	/**
	 * In this case, we send a new instance of Serializer, and a random octree.
	 * Potential bugs ahead, if the serializer is not clean enough. 
	 * Prefer using the other constructor if you want to export an existing octree
	 * that has actually got files loaded.
	 * @param serDest
	 * @param octSource
	 * @throws IOException
	 */
	public RvOctreeConcatWorkOrder(RvOctreeSerializer<RvPointCloudIndexingOctree> serDest, RvPointCloudOctree octSource) throws IOException {
		setSourceOctree(octSource, serDest.getPathTopDir());
		m_serOutput  = serDest;
		m_serOutput.resetParseNodeEndIndex();
	}

	
	private void setSourceOctree(@NotNull RvPointCloudOctree octSrc, Path pathDest) throws IOException {
		m_octSource = octSrc;
		RvPointCloudOctreeNode root = m_octSource.getRoot();
		long freeSpace = pathDest.toAbsolutePath().getRoot().toFile().getFreeSpace();
		File outFolder = pathDest.toFile();
		//check if output folder exists
		if (outFolder.exists() == false && !outFolder.mkdirs()) {
			throw new IOException("tried and failed to create folder " + outFolder);
		}
		if (outFolder.isDirectory() == false) {
			throw new IllegalArgumentException("output is not a folder");
		}
		// For example 10,000,000 points of 16 bytes give 160,000,000 bytes, so about 581 MB must
		// be free once the margin and the 1% are added.
		long estimatedSize = root.getNbEigenAndDescendantPoints() * root.recordByteSize(); 
		// rv_todo - use something other than x1.01
		if (freeSpace < SAFETY_DISK_SPACE + estimatedSize * 1.01f) {
			throw new IllegalArgumentException("not enough space on disk.");
		}
	}
	
	/**
	 * visInputFlat must be non-null; its elapsed time and ranged meta are read.
	 */
	private RvOctreeSerializer<RvPointCloudIndexingOctree> createConcatSerializerFromFlat(Path pathDestTop, RvOctreeSerializer<RvPointCloudIndexingOctree> visInputFlat) {
		//1) create a new visitor "pointing" to the dest. folder.
		//accumulates all data and hierarchy into a writer
		RvOctreeSerializer<RvPointCloudIndexingOctree> visOutput = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, null, RvSpatialIndexingPointGroupFormat.FORMAT_POINT_CLOUD_DEFAULT, pathDestTop , visInputFlat);
		visOutput.setSecondsElapsedFlat(visInputFlat.getSecondsElapsedFlat());
		// the ranged format is equivalent to FlatFormat's.
		visOutput.setCompactRangedFormat(visInputFlat.getRangedMeta());
		
		//inherit bounding box
		RvBoundingBox octreeBoundingBox = m_octSource.getOctreeBoundingBox(false);
		// The output box is a cube centred on the source box.
		visOutput.m_BB = RvBoundingBox.makeCenteredCubicBB(octreeBoundingBox);
		//compute meta info.
		visOutput.resetParseNodeEndIndex();
		// need to build the ranged format at the end again.
		visOutput.setRangedMeta(visOutput.getRangedMeta(), this.m_octSource.getDepthMax(), RvSpatialIndexingPointFormats.defaultClass);

		return visOutput;
	}
	
	public static void main (String [] params) {		
		Path folderIn = null;
		if (params.length >= 1) {
			folderIn = Paths.get(params[0]);
		}
		// A missing or nonexistent argument falls back to the debug folder.
		if (folderIn == null || !folderIn.toFile().exists()) {
			folderIn = DEBUG_IN_FOLDER;
		}
		RvSpatialIndexingPointGroupFormat format = RvSpatialIndexingPointGroupFormat.FORMAT_POINT_CLOUD_DEFAULT;
		
		File [] files = {folderIn.resolve(format.getMainHeaderFileName()).toFile()};
		if (files.length == 0) {
			return;
		}
		Rvlog.logger.info(folderIn + " octree loaded successfully.");
		Path folderOut = null; 
		if (params.length >= 2) {
			folderOut = Paths.get(params[1]);
		}
		if (folderOut == null || !folderOut.toFile().exists()) {
			folderOut = DEBUG_OUT_FOLDER;
		}
		Rvlog.logger.info("Checking that directory is empty: " + folderOut);
		// The output folder must be empty before concatenation.
		if (RvUtilFile.ensureEmptyDirectory(folderOut, true) == false) {
			return;
		}
		Consumer<Float> progressConcatReporter = new Consumer<Float>() {

			@Override
			public void accept(Float t) {}

		};
		// produces the octree in-memory
		RvOctreeSerializer<RvPointCloudIndexingOctree> serLoad;
		try {
			serLoad = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class, folderIn);
			serLoad.buildOctreeFromFolder();
			RvOctreeConcatWorkOrder rvOctreeConcatWorkOrder = new RvOctreeConcatWorkOrder(serLoad, folderOut);
			rvOctreeConcatWorkOrder.runConcat(progressConcatReporter, System.out::println);
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}	
	}
	
	/**
	 * call the one that needs 2 args below with nulls if so you wish
	 */
	public boolean runConcat() {
		return runConcat(null, null);
	}
	
	/**
	 * runs the "pre" step, then the actual conversion, then releases the source RAFs
	 * @param progressReport set to null if you don't want to use it
	 * @param stepReport set to null to print the steps to the console
	 */
	public boolean runConcat(Consumer<Float> progressReport, Consumer<String> stepReport) {

		// Order matters: preConcat sets the byte estimate and the reporters used by concatNodes,
		// and the source RAFs are released only after every file is written.
		preConcat(progressReport, stepReport);
		
		boolean bConcatOk = concatNodes();
		
		this.m_octSource.releaseAllRAFS();
		return bConcatOk;
	}
	
	private void preConcat(Consumer<Float> progressReport, Consumer<String> stepReport) {
		//we need to know the total size of the points descended from the root,
		//so that the progress can be estimated
			RvPointCloudOctreeNode root = m_octSource.getRoot();
		
			// we can only estimate the total bytes to write, not knowing the compression format
			// (wr/nw). The accuracy depends on how dispersed octree is.
			m_iEstimateTotalBytesToWrite = root.getNbEigenAndDescendantPoints() * m_serOutput.getFormat(root.getDepth()).recordByteSize() ;

			// A null progress callback becomes a no-op, and null step reporting prints to the
			// console.
			m_progressReport = progressReport == null ? f -> {} : progressReport;
			m_stepReport = stepReport == null ? System.out::println : stepReport;
					
			m_startTime = System.currentTimeMillis();
			
			m_bIsRunning = true;		
	}
	
	/**
	 * Old algo of concat octree.
	 * The octree is walked level by level twice.
	 */
	private boolean concatNodesLegacy(){
		File file = m_serOutput.getPathTopDir().resolve( "_nodeIndex.txt" ).toFile();
		try {
			m_serOutput.writeFile(new FileOutputStream(file), m_progressReport);
		} catch (IOException e1) {
			Rvlog.logger.error(Rvlog.toString(e1));
			return false;
		}		
		try ( WriterNodeToFile cbNodeWriter = new WriterNodeToFile() ) {
			Thread loggerThread = new Thread(() -> {
				boolean bRun = true;
				while (bRun) {
					bRun 		= this.isRunning();

					m_serOutput.setProgress(cbNodeWriter.getProgressRatio());
		
					System.out.println(String.format("Concatenation Progression: %.2f %% -- " + RvUtilDate.getTimeElapsedString(m_startTime), m_serOutput.getProgress()));
					
					try {
						Thread.sleep(1000);  // X number of seconds between each output (in milli-seconds)
					} catch ( InterruptedException e ) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
			});
			loggerThread.start();			
			
			m_octSource.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, cbNodeWriter);		
			
			
			m_bIsRunning = false;
			m_serOutput.setProgress(cbNodeWriter.getProgressRatio());
			String concatOctreeTimeSpanstr = RvUtilDate.getTimeElapsedString(m_startTime);

 			System.out.println("\n====================================================================================\n\n\n");
 			
 			Rvlog.logger.info("Duration : " + concatOctreeTimeSpanstr);
			
			System.out.println("\nConcat Octree Generation Done!");
	        
			System.out.println("\n\n\n====================================================================================");
			
			m_octSource.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.LEVEL_BY_LEVEL, cbNodeWriter);		
			
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return true;
	}

	/**
	 * New file format.
	 */
	private boolean concatNodes(){

		try (WriterNodeToFileV1 cbNodeWriter = new WriterNodeToFileV1() ) {
			// no need to setup the start time every time!
			m_serOutput.setStartTime();
			// pick the octree to walk
			RvPointCloudOctree oct = m_serOutput.needsToLoad() ? m_octSource : m_serOutput.getOctree();
			oct.getRoot().walkDescendants(RvOctreeNode.WalkingMethod.DEPTH_FIRST, cbNodeWriter);		
			/*
			 * now, write down the "super" elected nodes in sub-files. 
			 * We need to walk depht-first to keep the nodes inside the file close to each other.
			 */
			if (!m_serOutput.addNewNodeRange()) {
				return false;
			}
			// After the final range, the file index equals the number of files to write.
			m_serOutput.m_iMaxFilesNeeded = m_serOutput.m_iFileIndex;
			
			m_stepReport.accept("The concatenated octree format will generate " + m_serOutput.m_iMaxFilesNeeded + " file(s).");
			for (short fileIndex= 0; fileIndex < m_serOutput.m_iMaxFilesNeeded; fileIndex++) {
				m_stepReport.accept("writing file " + (fileIndex + 1) + "/" + m_serOutput.m_iMaxFilesNeeded);
				// Keeps the serializer's current file index in step with the file being written.
				m_serOutput.m_iFileIndex = fileIndex;
				cbNodeWriter.writeFileI(fileIndex);
				// For example, with 3 files, progress goes 33.3, 66.7, then 100.
				m_serOutput.setProgress(100f * ((float) (fileIndex + 1) / (float) m_serOutput.m_iMaxFilesNeeded));
			}
			m_serOutput.calcElapsedConcat();
			m_serOutput.writeHumanReadable();			
			m_stepReport.accept("Finished concatenating octree.");

		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		} finally {
			// The running flag is cleared whether the concatenation succeeds or throws.
			m_bIsRunning = false;
		}
		return true;
	}
	
	private class WriterNodeToFileV1 extends WriterNodeToFile {
		
		WriterNodeToFileV1() throws IOException {
			super();
		}
		
		protected long writeFileI(int iFile) throws IOException {
			File file = m_serOutput.getDataFile(iFile);
			// The serializer's current file is set before writing so that later steps refer to
			// this file.
			m_serOutput.m_fileCur = file;
			createDataFile(file);
			long bytesWritten = m_serOutput.writeFile(m_dataStreamOut, m_progressReport);
			m_stepReport.accept("Wrote " + bytesWritten + " Bytes file("  + iFile + ").");
			// Closing before the checksum and the length check flushes buffered bytes, so the file
			// on disk is complete.
			close();
			m_serOutput.calcCheckSumFile(true, true);
			if (bytesWritten != file.length()) {
				Rvlog.logger.error("Size mismatch detected! Expected to write " + bytesWritten + ", but actually wrote " + file.length() + " bytes");
			}
			return bytesWritten;
		
		}
		
	}
	
}
