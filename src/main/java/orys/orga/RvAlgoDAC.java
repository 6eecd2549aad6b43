/*
 * Builds background tasks that compute bounding-rectangle data or run rectangle autodetection on
 * element items from the point cloud, and ranks locators by how well they can see an anchor point.
 * createAutoDetectionTask picks the items whose per-item action flags ask for work and wraps each
 * one in its own task through createDetectionTask and createDetectionTaskMultiElements. It returns
 * a task manager capped at RvDUS.nbMaxThreadsAllowed threads. Each task dispatches on the item's
 * detailed family, writes results back into the item, requests a shape recalculation and notifies
 * the static listener list through fireEvent. getBestVisibleLocators is independent of the tasks
 * and only reads the site structure.
 */
package orys.orga;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.detection.RvAlgoRectangleDetection;

import app.deitem.RvDEItemEvent;
import app.site.RvSiteStructure;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import octree.RvPointCloudOctreeNode;

import orys.object.RvElementGCItem;
import orys.object.RvHoleItem;
import orys.object.RvSleeveItem;

import pov.RvLocator;

import tasks.RvTask;
import tasks.taskmanager.RvTaskManager;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

public class RvAlgoDAC {

	/**
	 * Static and shared by every task; the copy-on-write list lets fireEvent iterate a snapshot
	 * from task threads while listeners are added or removed, without a
	 * ConcurrentModificationException.
	 */
	private static List<RvElementGCDetectionListener> s_listeners = new CopyOnWriteArrayList<RvElementGCDetectionListener>();
	
	public static void addDetectionListener(RvElementGCDetectionListener listener) {
		// Duplicates are ignored, so a listener registered twice still receives each event once.
		if(!s_listeners.contains(listener)) {
			s_listeners.add(listener);
		}
	}
	
	public static void removeDetectionListener(RvElementGCDetectionListener listener) {
		// Removing a listener that was never registered is a no-op.
		if(!s_listeners.contains(listener)) {
			return;
		}
		
		s_listeners.remove(listener);
	}
	
	/**
	 * elementsGC and actionsToPerform are parallel lists matched by index, so actionsToPerform
	 * needs at least as many entries as elementsGC or get throws IndexOutOfBoundsException.
	 * Returns null, not an empty manager, when no item has any enabled action, so callers must
	 * check for null.
	 */
	public static RvTaskManager createAutoDetectionTask(List<RvElementGCItem> elementsGC,
															List<RvConfigurationManager> actionsToPerform,
															String acquisitionKey,
															RvConfigurationManager paramManager,
															RvMessageManager messageMgr) {
		boolean bAtLeastOneItemToProcess = false;
		List<RvElementGCItem> itemsToBeProcessedWithGlobalPointCloud = new ArrayList<RvElementGCItem>();
		List<RvConfigurationManager> actionsToPerformForItemsToBeProcessedWithGlobalPointCloud = new ArrayList<RvConfigurationManager>();
		
		// ctr keeps the index into actionsToPerform in step with the for-each over elementsGC.
		int ctr = 0;
		for (RvElementGCItem item : elementsGC) {
			RvConfigurationManager actionsToPerformForThisItem = actionsToPerform.get(ctr);
			
			boolean bGenerateBoundingRectangleDataOneSided = false;
			boolean[] bGenerateBoundingRectangleDataTwoSided = new boolean[2];
			for (int iSide = 0; iSide < 2; iSide++) {
				bGenerateBoundingRectangleDataTwoSided[iSide] = false;
			}
			boolean bSomethingMustBeDone = false;
			
			//---------------------------------------------------------------------
			// Do the processings match the user's choice ? - If yes, 
			// do them asynchronously. If no, go to next item to process (if any)
			//---------------------------------------------------------------------
			if (item.isTwoSided()) {
				// Two-sided items read one key per side, suffixed " 0" and " 1"; a missing key
				// counts as false. For example, side 1 true and side 0 false still selects the
				// item.
				for (int iSide = 0; iSide < 2; iSide++) {
					bGenerateBoundingRectangleDataTwoSided[iSide] = actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA " + iSide, false);
				}
				if (bGenerateBoundingRectangleDataTwoSided[0] || bGenerateBoundingRectangleDataTwoSided[1]) {
					bSomethingMustBeDone = true;
				}
			} else {
				// One-sided items use the unsuffixed key instead.
				bGenerateBoundingRectangleDataOneSided = actionsToPerformForThisItem.getBoolean("GENERATE BOUNDING RECTANGLE DATA", false);
				if (bGenerateBoundingRectangleDataOneSided) {
					bSomethingMustBeDone = true;
				}
			}
			// AUTODETECT is honoured here only for "PLATINE ANCRAGE"; a RAIL item whose only true
			// flag is AUTODETECT is not selected. Once selected, however, the task also reads
			// AUTODETECT for RAIL and EARTHING TERMINAL.
			boolean bAutodetect = "PLATINE ANCRAGE".equals(item.detailedFamily()) ? actionsToPerformForThisItem.getBoolean("AUTODETECT", false) : false;
			if (bAutodetect) {
				bSomethingMustBeDone = true;
			}
			if (bSomethingMustBeDone) {
				//---------------
				// Yes, do it
				//---------------
				bAtLeastOneItemToProcess = true;
				// Items and their action sets are appended in the same order, so index i in the
				// second loop pairs them again.
				itemsToBeProcessedWithGlobalPointCloud.add(item);
				actionsToPerformForItemsToBeProcessedWithGlobalPointCloud.add(actionsToPerformForThisItem);
			} 			
			ctr++;
		} // Loop on items that must be calculated or autodetected
		if (!bAtLeastOneItemToProcess) {
			return null;
		}
		List<RvTask> taskList = new ArrayList<RvTask>();
		List<String> milestoneList = new ArrayList<String>();
		if (!RvUtil.isNullOrEmpty(itemsToBeProcessedWithGlobalPointCloud)) {
			for (int i = 0; i < itemsToBeProcessedWithGlobalPointCloud.size(); i++) {
				RvElementGCItem elem = itemsToBeProcessedWithGlobalPointCloud.get(i);
				RvConfigurationManager actionsToPerformForThisItem = actionsToPerformForItemsToBeProcessedWithGlobalPointCloud.get(i);
				
				// The milestone string is the same one set as the task's start milestone below.
				milestoneList.add(elem.getName() + "-GLOBAL SEARCH IN POINT CLOUD");  
				// The locator argument is null here; inside the task it only changes the debug log
				// text.
				RvTask task = RvAlgoDAC.createDetectionTask(elem, actionsToPerformForThisItem, (String)null, acquisitionKey, paramManager, messageMgr);
				if (task != null) {
					task.setStartMilestone(elem.getName() + "-GLOBAL SEARCH IN POINT CLOUD");
					taskList.add(task);
				}
			} // global point cloud processing
		}
		
		// Parallelism is bounded by the shared RvDUS.nbMaxThreadsAllowed setting.
		return new RvTaskManager(taskList, milestoneList, RvDUS.nbMaxThreadsAllowed);
	}

	/**
	 * Wraps one item and its actions into one-element lists so the multi-element task can be
	 * reused.
	 */
	private static RvTask createDetectionTask(RvElementGCItem elem, RvConfigurationManager actionsToPerform, String forThisLocator, String acquisitionKey, RvConfigurationManager paramManager, RvMessageManager messageMgr) {
		List<RvElementGCItem> concernedElems = new ArrayList<RvElementGCItem>();
		concernedElems.add(elem);
		
		List<RvConfigurationManager> concernedActions = new ArrayList<RvConfigurationManager>();
		concernedActions.add(actionsToPerform);
		return createDetectionTaskMultiElements(concernedElems, concernedActions, forThisLocator, acquisitionKey, paramManager, messageMgr);
	}

	/**
	 * The returned task captures these parameters and processes concernedElems in order, pairing
	 * each element with concernedActions at the same index. No work starts until the task manager
	 * runs doInBackground.
	 */
	private static RvTask createDetectionTaskMultiElements(List<RvElementGCItem> concernedElems, List<RvConfigurationManager> concernedActions,
																String forThisLocator, String acquisitionKey, RvConfigurationManager paramManager,
																RvMessageManager messageMgr) {
		return new RvTask(null) {
			@Override
			public Integer doInBackground() {
				super.doInBackground();
				
				int progress = 0;
				// Progress 0 is published before any work starts.
				publish(progress);
	    		
				Rvlog.logger.debug("LOCATOR " + (forThisLocator != null ? forThisLocator : "") + " :: createDetectionTaskMultiElements -> starting ");
				//=====================================================
				// Check memory available for garbage collection
				//=====================================================
				Runtime runtime = Runtime.getRuntime();
				// freeMemory is the free part of the currently allocated heap, not of the maximum.
				// With a 4 GB maximum the threshold is 0.8 GB, so 0.5 GB free triggers a gc
				// request.
				long maxMemory = runtime.maxMemory();
				long allocatedMemory = runtime.totalMemory();
				long freeMemory = runtime.freeMemory();
				double gcActionThreshold = 0.2;
				
				if (freeMemory < gcActionThreshold * maxMemory) {
					runtime.gc();
					Rvlog.logger.debug("Garbage collecting : free memory is now " + runtime.freeMemory());
				}
    		   
				int ctr = 0;
				// Mask filtering is off; these values go unchanged to every helper call below.
				boolean bFilteredWithMask = false;
				int mask = 0;
				long timeStart = Rvlog.setStartTimeStamp();
				// Loop on concerned elements
				for (RvElementGCItem  elem : concernedElems) {
					RvConfigurationManager actionToPerform = concernedActions.get(ctr);
					
					String family = elem.detailedFamily();
					
					// An item with a null family is skipped but still counts toward progress.
					if (family != null) {
						List<RvAlgoDetectionHelperRectangle2D> helpers = new ArrayList<RvAlgoDetectionHelperRectangle2D>();
						RvConfigurationManager detectionEntryParamManager = null;
						// Created empty for each item and filled only by the detection calls it is
						// passed to. The loop after the switch unloads its nodes.
						Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();
						
						// A family matching no case does no detection; only the node unload after
						// the switch runs.
						switch (family) {
							// Sleeves always generate side 0 only, whatever the item's action
							// flags say. They use a density minimum of 150000, against 5000 for
							// holes and 10000 for anchor-like families.
							case "SLEEVE" :
								RvSleeveItem sleeve = (RvSleeveItem)elem;
								detectionEntryParamManager = sleeve.getDetectionEntryParameters(acquisitionKey, paramManager);
								{
									{
										// A configuration value under "HELPER" that is not a
										// RvAlgoDetectionHelperRectangle2D makes this cast throw
										// ClassCastException.
										RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
										boolean[] bGenerateSides = new boolean[2];
										bGenerateSides[0] = true;
										bGenerateSides[1] = false;
										int densityMinInHistogramSearch = 150000;
										double searchThicknessInflateRatio = 1.5;
										double searchThicknessInflateValueDefault = 2.0;
										double surfaceThreshold = 20.0;
										
										{
											RvAlgoDetectionHelperRectangle2D[] results = helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(	bFilteredWithMask, mask,
																												temporarilyLoadedNodes, 
																												densityMinInHistogramSearch, searchThicknessInflateRatio,
																												searchThicknessInflateValueDefault,
																												true, false, null, 0, surfaceThreshold,
																												RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality, bGenerateSides);
											
											if (results != null) {
												boolean bSomethingWasDone = false;
												for (int iSide = 0; iSide < 2; iSide++) {
													// Each non-null side result is merged into the
													// item's theoretical data. The modification date and
													// data event fire only if at least one side produced
													// a result.
													if (results[iSide] != null) {
														elem.updateTheoricDataManager(results[iSide], false);
														bSomethingWasDone = true;
													}
												}
												if (bSomethingWasDone) {
													elem.setDateModified(new Date(), true);
													elem.fireEventSpecificDataModified(false);
												}
											}
										}
										// Runs even when results is null, so listeners get
										// DETECTION_FINISHED for every sleeve.
										elem.makeShapeObsolete();
										elem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

										RvElementGCDetectionEvent event = new RvElementGCDetectionEvent(elem, RvElementGCDetectionEvent.DetectionEventType.DETECTION_FINISHED);
										fireEvent(event);
									}
								}
								break;
							case "TREMIE" :
							case "FOURREAU" :
								// TREMIE and FOURREAU are both handled as holes with two-sided
								// detection parameters.
								RvHoleItem hole = (RvHoleItem)elem;
								detectionEntryParamManager = hole.getDetectionEntryParameters_twoSided(acquisitionKey, paramManager);
								{
									//=====================================================
									// Two sided algo
									//=====================================================
									{
										RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
										boolean[] bGenerateSides = new boolean[2];
										bGenerateSides[0] = true;
										bGenerateSides[1] = true;
										boolean bSomethingMustBeDone = false;
										for (int iSide = 0; iSide < 2; iSide++) {
											// The true values set above are overwritten by the
											// action flags, so a missing key disables that side.
											bGenerateSides[iSide] = actionToPerform.getBoolean("GENERATE BOUNDING RECTANGLE DATA " + iSide, false);
										}
										if (bGenerateSides[0] || bGenerateSides[1]) {
											bSomethingMustBeDone = true;
										}
										
										//-------------------------------------
										// Do calculations if needed
										//-------------------------------------
										if (bSomethingMustBeDone) {
											int densityMinInHistogramSearch = 5000;  
											double searchThicknessInflateRatio = 1.5;
											double searchThicknessInflateValueDefault = 2.0;
											double surfaceThreshold = 20.0;
											RvAlgoDetectionHelperRectangle2D[] results = helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(	bFilteredWithMask, mask,
																												temporarilyLoadedNodes, 
																												densityMinInHistogramSearch, searchThicknessInflateRatio,
																												searchThicknessInflateValueDefault,
																												true, false, null, 0, surfaceThreshold,
																												RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality, bGenerateSides);
											
											if (results != null) {
												boolean bSomethingWasDone = false;
												for (int iSide = 0; iSide < 2; iSide++) {
													if (results[iSide] != null) {
														// Save the data to the data manager inside the item
														elem.updateTheoricDataManager(results[iSide], false);
														bSomethingWasDone = true;
													}
												}
												if (bSomethingWasDone) {
													hole.fireEventSpecificDataModified(false);
													hole.setDateModified(new Date(), true);
												}
											}
											elem.makeShapeObsolete();
											elem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

											RvElementGCDetectionEvent event = new RvElementGCDetectionEvent(elem, RvElementGCDetectionEvent.DetectionEventType.DETECTION_FINISHED);
											fireEvent(event);
										}
									}
								}
								break;
							case "PLATINE ANCRAGE" :
							case "EARTHING TERMINAL" :
							case "RAIL" : {
								//=========================================
								//  Remove existing algo data in fit manager => new will be calculated
								//=========================================
									elem.removeFitAlgoData_DUM();
								//===========================
								// Do auto detection 
								//===========================
									boolean bGenerateBoundingData = actionToPerform.getBoolean("GENERATE BOUNDING RECTANGLE DATA", false);
									boolean bAutodetect = actionToPerform.getBoolean("AUTODETECT", false);
									int densityMinInHistogramSearch = 10000; 
									if (bGenerateBoundingData || bAutodetect) {
										detectionEntryParamManager = elem.getDetectionEntryParameters(acquisitionKey, paramManager);
										RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) detectionEntryParamManager.getConfigurationItem("HELPER");
										// Autodetection takes precedence: when AUTODETECT is true,
										// the bounding-rectangle generation below is skipped. The
										// rest of the branch reads its results from the helper's
										// fields.
										if (bAutodetect) {
											RvAlgoRectangleDetection.autodetect(helper, temporarilyLoadedNodes, densityMinInHistogramSearch, RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality, messageMgr);
										} else {
											// Only index 0 is set; index 1 keeps Java's default
											// false, so only side 0 is generated.
											boolean[] bGenerateSides = new boolean[2];
											bGenerateSides[0] = true;
											// Unlike sleeves and holes, this call passes 1.0 and
											// 0.5 instead of 1.5 and 2.0, and false instead of
											// true for the first boolean flag.
											RvAlgoDetectionHelperRectangle2D[] results = helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(	bFilteredWithMask, mask,
																												temporarilyLoadedNodes, 
																												densityMinInHistogramSearch, 1.0, 0.5, 
																												false, false, null, 0, 20.0, 
																												RvDUS.bHighQuality, RvDUS.precisionTextureWhenHighQuality, bGenerateSides);
											RvAlgoDetectionHelperRectangle2D result = results != null ? results[0] : null;
											if (result != null) {
												// Copies the side-0 result back into the helper, so
												// the code below and updateTheoricDataManager read
												// one object whichever path ran.
												helper.boundingRectangleDataCalculationStatus = result.boundingRectangleDataCalculationStatus;
												helper.pointSetResults = result.pointSetResults;
												helper.adjustedPlaneCartesian = result.adjustedPlaneCartesian;
												helper.theoricBoundingRectangle = result.theoricBoundingRectangle;
												helper.boundingRectangleHeight = result.boundingRectangleHeight;
												helper.boundingRectangleWidth = result.boundingRectangleWidth;
												helper.boundingRectangleMinSize = result.boundingRectangleMinSize;
												helper.boundingPointBufferFilename = result.boundingPointBufferFilename;
												helper.boundingTextureFilename = result.boundingTextureFilename;
												helper.boundingTextureFnNoExtension = result.boundingTextureFnNoExtension;
											}
										}
										helpers.add(helper);
						
										String str = "";
										RvConfigurationManager fitAlgoDataMgr = elem.fitAlgoDataManager();
										List<Points.Point3d> MBR = helper.minimumBoundingRectangle;
										str = "";
										if (MBR != null) {
											for (Points.Point3d P : MBR) {
												// Rounds to three decimals, for example 1.23456 to
												// 1235 thousandths, which gives 1.235.
												double x = Math.round(P.x * 1000) / (double) 1000;
												double y = Math.round(P.y * 1000) / (double) 1000;
												double z = Math.round(P.z * 1000) / (double) 1000;
												// Each point is written as "-x z y" in one
												// space-separated list, three values per point. The
												// point (1.235, 2.0, 0.5) becomes "-1.235 0.5 2.0",
												// and x = 0.0 prints as "-0.0".
												String strP = ((-x) + " " + z + " " + y);
												if (str.equals("")) {
													str = strP;
												} else {
													str += " " + strP;
												}
											}
											// MBR and PROCESSED are written only when the helper
											// has a minimum bounding rectangle.
											fitAlgoDataMgr.setConfigurationItem("MBR", str);
											fitAlgoDataMgr.setConfigurationItem("PROCESSED", "1");
										}
										// The detected rectangle is applied only when
										// autodetection succeeded and produced a coordinate
										// system.
										if (helper.autodetectStatus) {
												Path textureDirectory = helper.textureDirectory;
												
												RvCartesianSystem cartesianResultRectangle = helper.detectedRectangleCartesian;
												if (cartesianResultRectangle != null) {
													double finalRectangleW = helper.detectedRectangleWidth;
													double finalRectangleH = helper.detectedRectangleHeight; 
													elem.setCalculatedData_DUM(cartesianResultRectangle, finalRectangleW, finalRectangleH);
												}
										}
										// Runs after the fit data manager has been updated above,
										// so it sees the new MBR entries.
										elem.processFitAlgoData_DUM();
										
										elem.updateTheoricDataManager(helper, true);
										elem.makeShapeObsolete();
										elem.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);

										RvElementGCDetectionEvent event = new RvElementGCDetectionEvent(elem, RvElementGCDetectionEvent.DetectionEventType.DETECTION_FINISHED);
										fireEvent(event);
									}
								}
							}
							
							//==================================================================
							// Unload nodes that have been temporarily loaded for the detection
							//==================================================================
						  	for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedNodes.entrySet()) {
						  		RvPointCloudOctreeNode node = entry.getValue();
						  		if (node != null) {
						  			node.unloadNodeEigenPointCloud();
						  		}
						  	}
						}
					ctr++;
					// With three elements, progress goes 33, 66, 100. The division stays inside
					// the loop, so an empty list never divides by zero.
					progress = (int) (100 * ctr / (double)concernedElems.size());
					setPercent(Math.min(progress, 100));
				}
				// Sets and publishes 100 even when the list was empty or the last item was
				// skipped.
				progress = 100;
				setPercent(Math.min(progress, 100));
				publish(Math.min(progress, 100));
	   
				Rvlog.doStamp("\nAutodetection finished for " + concernedElems.size() + " elements ", timeStart);
				
				return null;
			};
		};
	}

	/**
	 * Returns locator names in tier order (very good, then ok, then poor), each tier sorted by
	 * ascending distance to the anchor. The size check against nbMaxLocatorsAllowed runs after
	 * each insertion except the very first one.
	 */
	public static ArrayList<String>  getBestVisibleLocators(String itemKey, Points.Point3f anchorPosition, Vectors.Vector3f anchorNormal, ArrayList<String> listeDesLocaux, int nbMaxLocatorsAllowed,
																RvSiteStructure structure, RvMessageManager messageMgr) {
		Set<RvLocator> allLocators = structure.allLocatorsFlatList();
		boolean bCanBeSeenEvenFromFarAway = false;
		RvConfigurationManager mgrVeryGood = new RvConfigurationManager();
		RvConfigurationManager mgrOk = new RvConfigurationManager();
		RvConfigurationManager mgrPoor = new RvConfigurationManager();
		for (RvLocator locator : allLocators) {
			// Get the locator local ('area')
			boolean bProcess = false;
			// "Module" may list several areas separated by "/": "A / B" gives ["A", "B"], trimmed
			// and without duplicates. A value without a slash is kept untrimmed.
			String locatorLocalStr = (String)locator.getMetadata("Module");
			ArrayList<String> locatorLocaux = new ArrayList<String>();
			// With the area filter off, every locator goes on to the geometric tests.
			if (RvDUS.useSiteAreasInVisibilityCheck) {
				if (locatorLocalStr != null && !locatorLocalStr.equals("")) {
					if (locatorLocalStr.contains("/")) {
						String[] tmpSplit = locatorLocalStr.split("/");
						for (String s : tmpSplit) {
							if (!locatorLocaux.contains(s.trim())) {
								locatorLocaux.add(s.trim());
							}
						}
					} else {
						if (!locatorLocaux.contains(locatorLocalStr)) {
							locatorLocaux.add(locatorLocalStr);
						}
					}
				}
				
				// A locator with no area is accepted, and so is any locator when listeDesLocaux is
				// null or empty. Otherwise a case-insensitive match is needed: listeDesLocaux
				// ["b"] accepts "A/B".
				if (locatorLocaux != null && locatorLocaux.size() != 0) {
					if (listeDesLocaux != null && listeDesLocaux.size() > 0) {
						// Look for intersections
						for (String aLocal : listeDesLocaux) {
							for (String s : locatorLocaux) {
								if (aLocal.equalsIgnoreCase(s)) {
									bProcess = true;
								}
							}
						}
					} else {
						bProcess = true;
					}
				} else {
					// No local at all
					bProcess = true;
				}
			} else {
				bProcess = true;
			}
			if (bProcess) {
				Points.Point3d C = locator.position();
				// V points from the locator to the anchor. Its length is taken before normalizing,
				// so d is the true distance.
				Vectors.Vector3d V = new Vectors.Vector3d(anchorPosition.x - C.x, anchorPosition.y - C.y, anchorPosition.z - C.z);
				double d = V.length();
				V.normalize();
				double scal = RvUtilGeom.produitScalaire(anchorNormal, V);
				// Negative means the anchor's normal faces back toward the locator. With normal
				// (0,0,1) and the anchor directly below the locator, V = (0,0,-1) and scal = -1,
				// so it is accepted.
				if (scal < 0.0) {
					double limitLattitude = locator.getLimitLattitude();
					Vectors.Vector3d up = locator.axisY();
					double scalNadir = RvUtilGeom.produitScalaire(up, V);
					// The component of V along the locator's axisY must exceed the sine of its
					// limit latitude; for a unit axis, this means the direction's elevation must
					// be above that limit.
					if (scalNadir > Math.sin(limitLattitude)) {
						// Set once any locator passes the facing and latitude tests, even if that
						// locator then misses both angle thresholds of its distance band.
						bCanBeSeenEvenFromFarAway = true;
						// Within shortDist the very-good bound is cosAcceptableShortDistance, and
						// up to maxDist it is cosVeryGood. Beyond maxDist the locator goes to the
						// poor tier whatever its angle.
						if (d < RvDUS.shortDist) {
							if (scal < -RvDUS.cosAcceptableShortDistance) {
								// The key is the locator name, the value is |scal| and the
								// argument is the distance, which the sort later reads back.
								mgrVeryGood.setConfigurationItem(locator.name(), Double.valueOf(Math.abs(scal)), Double.valueOf(d));
							} else if (scal < -RvDUS.cosMax) {
								mgrOk.setConfigurationItem(locator.name(), Double.valueOf(Math.abs(scal)), Double.valueOf(d));
							}
						} else if (d < RvDUS.maxDist) {
							if (scal < -RvDUS.cosVeryGood) {
								mgrVeryGood.setConfigurationItem(locator.name(), Double.valueOf(Math.abs(scal)), Double.valueOf(d));
							} else if (scal < -RvDUS.cosMax) {
								mgrOk.setConfigurationItem(locator.name(), Double.valueOf(Math.abs(scal)), Double.valueOf(d));
							}
						} else {
							mgrPoor.setConfigurationItem(locator.name(), Double.valueOf(Math.abs(scal)), Double.valueOf(d));
						}
					}
				}
			}
		}
		
		// The warning is only logged when a message manager is given; the list is still built.
		if (!bCanBeSeenEvenFromFarAway) {
			String errMsg = "L'item " + itemKey + " : ne peut être vu d'aucune station, même de loin => Est-il bien orienté ?";
			if (messageMgr != null) {
				messageMgr.logMessage("VISIBILITE", errMsg);
			}
		}
		ArrayList<String> bestVisibleLocatorNames = new ArrayList<String>();
		ArrayList<Double> relatedDistances = new ArrayList<Double>();
		// Sort them by distance and add them in final list
		RvConfigurationManager[] mgrs = new RvConfigurationManager[3];
		mgrs[0] = mgrVeryGood;
		mgrs[1] = mgrOk;
		mgrs[2] = mgrPoor;
		
		// Tiers are concatenated in order. Each tier's insertion sort starts at
		// startCtrInListForThisType, so a nearer entry never jumps ahead of a better tier. A
		// very-good L1 at 3.0 stays ahead of an ok L2 at 1.0.
		for (int iType = 0; iType < mgrs.length; iType++ ) {
			int startCtrInListForThisType = bestVisibleLocatorNames.size();
			RvConfigurationManager mgr = mgrs[iType];
			for (int i = 0; i < mgr.nbConfigurationItems(); i++) {
				String key = (String) mgr.configurationItemKey(i);
				// Reads the distance stored as the item's argument by the tier code above.
				double d = (double) mgr.getConfigurationItemArguments(key);
				if (bestVisibleLocatorNames.size() == 0) {
					bestVisibleLocatorNames.add(key);
					relatedDistances.add(Double.valueOf(d));
				} else {
					boolean bInserted = false;
					for (int j = startCtrInListForThisType; j < bestVisibleLocatorNames.size(); j++) {
						String key2 = bestVisibleLocatorNames.get(j);
						double d2 = (double) mgr.getConfigurationItemArguments(key2);
						if (d < d2) {
							bestVisibleLocatorNames.add(j, key);
							bInserted = true;
							break;
						}
					}
					if (!bInserted) {
						bestVisibleLocatorNames.add(key);
					}
					if (bestVisibleLocatorNames.size() >= nbMaxLocatorsAllowed) {
						return bestVisibleLocatorNames;
					}
				}
			}
		}
		return bestVisibleLocatorNames;
	}
	
	/**
	 * Runs on whatever thread executes the task. An exception from a listener skips the remaining
	 * listeners and propagates out of doInBackground, ending the task's loop early.
	 */
	private static void fireEvent(RvElementGCDetectionEvent event) {
		if(RvUtil.isNullOrEmpty(s_listeners)) {
			return;
		}
		
		for(RvElementGCDetectionListener listener : s_listeners) {
			listener.onEventDetection(event);
		}
	}
 }
