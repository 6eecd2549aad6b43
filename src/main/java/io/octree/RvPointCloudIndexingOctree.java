/*
 * Octree whose nodes are RvIndexingOctreeNode, each given a group folder as it is created, plus
 * static entry points that run a full point-cloud import. createSIOCsync with a file path fills
 * default parameters for the file format and delegates to createSIOCsync with
 * SpatialIndexingParams. That method runs the asynchronous octree-creation work order while
 * polling its progress, then rebuilds the octree from the flat folder and concatenates it into the
 * destination. The construction phase fills the first 80% of the span between the task's current
 * progress and progressToReach, and concatenation fills the last 20%. On failure, a notification
 * replaces the caller's.
 */
package io.octree;

import app.appstate.RvAppState;

import io.files.CloudFileFormat;
import io.files.E57Reader;
import io.workorder.RvOctreeConcatWorkOrder;
import io.workorder.RvOctreeCreationWorkOrder;
import io.workorder.SourceType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvPointCloudPayload;

import resource.RvDepthBuffer;

import tasks.RvTask;

import tuples.Points;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.indexation.RvOctreeSerializer;
import util.indexation.RvSpatialIndexingPointFormats;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;

public class RvPointCloudIndexingOctree extends RvPointCloudOctree {

	private final SpatialIndexingParams m_params;
	private final AtomicInteger m_totalNodes;
	
	/**
	 * Errors from initRoot are logged and not rethrown.
	 */
	public RvPointCloudIndexingOctree(RvBoundingBox bb, SpatialIndexingParams params) {
		super(RvIndexingOctreeNode.getFactory());
		m_gridSize=params.gridSize;
		m_params = params;
		m_totalNodes = new AtomicInteger(0);
		m_groupFormat = params.m_rootRecordFormat.getGroupFormat();
		m_sourceType = params.m_sourceType;
		try {
			initRoot(bb);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	/**
	 * Keeps default parameters, whose indexationDir and filesPerDir createNode then uses.
	 */
	public RvPointCloudIndexingOctree() {
		super(RvIndexingOctreeNode.getFactory());
		m_params = new SpatialIndexingParams();
		m_totalNodes = new AtomicInteger(0);
	}
	
	/**
	 * Nodes are numbered from 1 in creation order and grouped by integer division: with
	 * filesPerDir 1000, nodes 1 to 999 go to group_0 and node 1000 to group_1. The counter is
	 * atomic, so concurrent creation gives distinct numbers.
	 */
	public RvIndexingOctreeNode createNode(RvBoundingBox bb){
		RvIndexingOctreeNode node = (RvIndexingOctreeNode)super.createNode(bb);
		Path indexationDir = m_params.indexationDir;
		
		int num = m_totalNodes.incrementAndGet();
		Path pGroup = indexationDir.resolve("group_"+(num / m_params.filesPerDir));
		node.setWritingFolder(pGroup);
		return node;
	}
	
	
	/**
	 * Non supporté par cet octree.
	 * @throws UnsupportedOperationException toujours
	 */
	public void createOctreeIndexation(StringBuilder octreeIndexation, final String path, int startdepthOfFileConcatanation, 
			int concatenateStep, RvPointCloudPayload.ConcatenationMethodType concatenationMethodType, int nodeCpt, HashMap<String, Set<RvPointCloudOctreeNode>> finalFileMap, String indexationFolderPath) throws IOException{
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Baseline settings for imports with no UI state; createSIOCsync then overrides the source
	 * type, reader, source path, granularity, decimation and folder.
	 */
	private static SpatialIndexingParams createDefaultFlatParams() {
		SpatialIndexingParams params = new SpatialIndexingParams();
		params.readerListE57 = null;
		params.indexationDir = null;
		params.acquisitionKey = "";
		params.locatorSourcePath = null;
		params.origin = new Points.Point2d(0,0);
		params.pointSpacingInMeter = 0.0;
		params.limitGranularity = 3e-3f;
		params.fPosPrecision = 1e-3f;
		params.endDepthOfTopConcat = 4;
		params.concatenateStep = 2;
		params.concatenationMethodTypeInt = 1;
		params.bDecimation = true;
		params.writeMin = 200;
		params.gridSize =128;
		params.useSimplifiedLocatorBB =true;
		// at least one, on machines with two cores or fewer too
		int parallelThreads=Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
		params.parallelThreads = parallelThreads;
		// Points whose id is -1 are excluded.
		params.filter = p->p.getId()!=-1;
		params.m_qualityVersion=RvDepthBuffer.defaultDepthBufferFormat;
		params.m_rangedMeta = RvSpatialIndexingPointFormats.createFastRangedMeta(true, 0, false, 4);
		params.m_rootRecordFormat = flattenRecordMeta(params.m_rangedMeta, 0, RvSpatialIndexingPointFormats.defaultClass)[0];
		params.m_iMaxStationID = 0;
		SourceType.SourceTypeImport sourceType = SourceType.SourceTypeImport.UNDEFINED;
		params.m_sourceType = sourceType;
		params.m_dateCreated = new Date();
		params.treatLocatorsConcentrically =false;
		params.dynamicallyCutGranularity =false;
		// 2^30 times 2 is 2,147,483,648 bytes; shifting a long keeps it from overflowing int.
		params.m_iMaxFileSize = (1L<<30) * 2;
		return params;
	}
	
	/**
	 * import par défaut, sans mémoire de l'interface.
	 * @param pathToFile fichier à importer
	 * @param format format du fichier
	 * @param tmpFolder dossier temporaire où créer les fichiers à concaténer
	 * @param siocFolder sioc à créer
	 * @param imposedBoundingBox room marquée si connue
	 * @param task tâche de template UI pour sauvegarde de progression
	 * @param progressToReach progression à atteindre
	 * @return la réussite ou l'échec de la tâche
	 */
	public static boolean createSIOCsync(Path pathToFile, CloudFileFormat format, Path tmpFolder, Path siocFolder,
			RvBoundingBox imposedBoundingBox, RvTask task, int progressToReach, IRvNotifProgress notif) {
		// Returns false before any notification when the source file is missing.
		if(!pathToFile.toFile().exists())return false;
		SpatialIndexingParams params = createDefaultFlatParams();
		switch (format) {
		// XYZ, PTS and PTX all go through the PTS source type; E57 also opens a reader on the
		// file.
		case XYZ:case PTS:case PTX:
			params.m_sourceType = SourceType.SourceTypeImport.PTS;
			break;
		case E57:
			params.m_sourceType = SourceType.SourceTypeImport.E57;
			params.readerListE57= RvUtil.listOf(E57Reader.initReader(pathToFile,false));
			break;
		default:
			break;
		}
		
		// Any other format keeps the UNDEFINED type from the defaults and ends here.
		if(params.m_sourceType == SourceType.SourceTypeImport.UNDEFINED){
			Rvlog.logger.error("Unsupported cloud import format "+format);
			notif.setText(format.getName()+" import format not supported");
			notif.setPercent(0f);
			return false;
		}
		
		params.locatorSourcePath = pathToFile;
		params.limitGranularity = 1e-3f;
		params.bDecimation = false;
		params.indexationDir = tmpFolder;

		params.imposedBoundingBox = imposedBoundingBox;
		boolean success = false;

		try { 
			success = createSIOCsync(params, siocFolder, task, progressToReach,notif);
		}catch(InterruptedException e) {
			Rvlog.logger.error("error in createSIOCsync");
			Rvlog.logger.error(Rvlog.toString(e));
			// Restores the interrupt flag cleared by catching the exception, so callers can still
			// see it.
			Thread.currentThread().interrupt();
		} catch (ExecutionException | IOException e) {
			Rvlog.logger.error("error in createSIOCsync");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return success;
	}
	
	/**
	 * import par défaut, sans mémoire de l'interface.
	 * @param allParams paramètres entièrement définis
	 * @param pathTopDest fichier à créer
	 * @param task 
	 * @param progressToReach
	 * @param notif 
	 * @throws InterruptedException si interrompu 
	 * @throws ExecutionException si concaténation ou octree problematiques
	 * @throws IOException si problèmes lors de la création du SIOC
	 * @return la réussite ou l'échec de la tâche
	 */
	public static boolean createSIOCsync(
			SpatialIndexingParams allParams, 
			Path pathTopDest, RvTask task, int progressToReach, IRvNotifProgress notif) throws InterruptedException, ExecutionException, IOException {
		
		RvOctreeCreationWorkOrder woSpacialIndexation = null;
		Path flatFolder = allParams.indexationDir;
		woSpacialIndexation = new RvOctreeCreationWorkOrder(allParams);
		
		// Steps are printed on one console line, each overwriting the last through the carriage
		// return.
		Consumer<String> stepReport=t->System.out.print(t+"\r");
		
		
		RvBiProgressReporter progressReport=new RvBiProgressReporter();
		// Baseline for mapping both phases into the span up to progressToReach; it is 0 without a
		// task.
		float progressAtStart = task!=null?task.getProgress():0;
		// Ignores its argument and reads both ratios from progressReport. Read and write together
		// cover 80% of the span: start 10, target 60, read 1.0 and write 0.5 give 10 + 0.4 × 1.5 ×
		// 50 = 40.
		Consumer<Float> indexingProgressReport = progress0To1 -> {
			float readProg = progressReport.getRead0to1();
			float writProg = progressReport.getWrit0to1();

			float progressSoFar = (progressAtStart + 0.4f * (readProg + writProg) * (progressToReach-progressAtStart));
			if(task!=null)
				task.setPercent((int)progressSoFar);
			if(notif!=null)
				notif.setPercent(progressSoFar);
		};
		
		
		// exceptionally turns any failure into a returned Exception, so construction errors arrive
		// as the future's value rather than being thrown from get.
		CompletableFuture<Exception> octreeConstruction = woSpacialIndexation.doAsync(progressReport, stepReport)
			.exceptionally(error -> {
				Rvlog.logger.error("");
				Rvlog.logger.error(Rvlog.toString(error));
				return new Exception(error);
			});
		Exception e=null;
		// Polls once a second. An interrupt cancels the construction, records an
		// InterruptedException as the failure and restores the interrupt flag.
		while(!octreeConstruction.isDone()) {
		try {
			Thread.sleep(1000);
			float p = 0.5f*(woSpacialIndexation.getReadProgress()+woSpacialIndexation.getWriteProgress());
			indexingProgressReport.accept(p);
		}  catch (InterruptedException ex) {
			e = new InterruptedException("User aborted the octree generation.");
			octreeConstruction.cancel(true);
			Thread.currentThread().interrupt();
			break;
		}
	}
		// Reached only without interruption; e becomes whatever value the future completed with.
		if(e==null)
			e=octreeConstruction.get();

		if(e==null) {
		
			// BUILD OCTREE TOP using the existing folder
			RvOctreeSerializer<RvPointCloudIndexingOctree> serSrcFlat = new RvOctreeSerializer<>(RvPointCloudIndexingOctree.class,flatFolder);

			// The flat per-node files in indexationDir are read back to form the octree that the
			// concatenation step consumes.
			serSrcFlat.buildOctreeFromFolder();
			
			RvOctreeConcatWorkOrder woConcat = new RvOctreeConcatWorkOrder(serSrcFlat,pathTopDest);



			Consumer<Float> concatProgressReport = progress0To1 -> {

				// Concatenation covers the last 20% of the span: with start 10, target 60 and
				// halfway progress, 10 + 0.9 × 50 = 55.
				float progressSoFar = (progressAtStart + (0.8f + 0.2f * progress0To1) * (progressToReach-progressAtStart));
				
				if(task!=null) 
					task.setPercent((int)progressSoFar);
				if(notif!=null)
					notif.setPercent(progressSoFar);
			};

			woConcat.runConcat(concatProgressReport,stepReport);
			serSrcFlat.getOctree().releaseAllRAFS();
		}else {
			Rvlog.logger.error("Flat construction failed\n" + Rvlog.toString(e));
			// Replaces the caller's progress notification with a translated failure message
			// carrying the exception text.
			RvNotificationsManager notifManager = RvAppState.getCurrent()
					.getNotificationManager();
			IRvNotification notifNew = notifManager.createNotification(RvTranslation.getString("PointCloud.ttc.Import.failed", e.getMessage()));
			notifManager.replaceNotification(notif, notifNew);
			notifManager.makeNotificationHover(notifNew);
		}
		// True only when no failure or interruption was recorded.
		return e==null;
	}

}
