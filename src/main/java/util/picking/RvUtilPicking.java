package util.picking;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import object.misc.RvPovItem;

import octree.IRvOctreeComponent;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;

import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava3D;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.profiling.RvProfiler;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.gen.RvPanelStateManager;

/**
 * Helper class for picking.
 */
public class RvUtilPicking {

	/**
	 * Whether to use the legacy method to retrieve picking results on a point cloud
	 */
	public static final boolean SETTING_USE_POINT_CLOUD_LEGACY_PICKING = true;
	
	/**
	 * Whether to use the model 3D octree structure of the canvas for picking standard items
	 * (in addition to the Java 3D picking).
	 */
	private static boolean USE_MODEL3D_OCTREE_FOR_PICKING = true;
	
	/** Maximum distance for the point picking, for the pick result to be considered valid */
	public static final double pickRayDistanceToPivotMax = 10000.d;
	
	/** Minimum distance for the point picking, for the pick result to be considered valid */
	public static final double pickRayDistanceToPivotMin = 0.1d;
	
	/** Initial radius of the picking neighborhood */
	public static final float pickRayNeighborhoodRadius = 0.02f;
	
	/** Node size under which a picked node is considered tiny */
	public static final double pickRayNodeTinySizeLimit = 0.2d;
	
	/** Default distance tolerance used when comparing the distance to the eye of a picked item with the one of the point cloud */
	public static final double pickingOffsetThreshold = 0.1d;

	/**
	 * Distance from eye to a point of the cloud used as a threshold for the picking of the point cloud.
	 */
	public static final double pointCloudPickingDistanceToEyeThreshold = 0.005d;

	/** Threshold of distance used to judge whether a detected point should be taken into account for determining the hovered point */
	public static double pointCloudPickingPlanarDistanceThresholdAtOneMeter = 0.02d;

	/** Granularity used for the fast search in the octree */
	public static final int pointCloudPickingGranularityFastSearch = 2;
	
	/** Voxel size threshold used when searching in the octree */
	public static final double pointCloudPickingVoxelSizeThreshold = 0.05d;
	
	/**
	 * Shapes of the area to consider for ray casting when searching points in the octree.
	 */
	public static final int pointCloudPickingShapeCylinder = 1;
	public static final int pointCloudPickingShapeCone = 2;

	
	/** 
	 * Max number of ancestors to consider when we have found at least one point at this 
	 * granularity, to define whether computation ends 
	 */
	public static final int pointCloudPickingNbAncestorsMax = 3;

	/**
	 * Distance threshold at which dots are influencing other around (old picking algorithm)
	 */
	public static final double pointPickingInfluenceAt1meterDistance_RELEASE183 = 0.005d;

	/** 
	 * Granularity used for the fast search in the octree (old picking algorithm) 
	 */
	public static final int pointCloudPickingGranularityFastSearch_RELEASE183 = 10;

	public static double pointCloudPickingPlanarDistanceThresholdAtOneMeter_RELEASE183 = 0.01d;
	
	////////////////////////////////////////////////////////////////////////////
	// METHODS FOR PICKING MESHES, IN PARTICULAR WITH A MOUSE                 //
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Encapsulates the process of launching the picking mechanism of JAVA3D.
	 */
	public static PickResult[] getPickResults(int x, int y, PickCanvas pickCanvas) {

		long t = System.currentTimeMillis();
		pickCanvas.setShapeLocation(x, y);
		PickResult[] results = null;
		try {
			// Any exception from Java 3D picking leaves results null, so callers must accept null.
			results = pickCanvas.pickAllSorted();
		} catch (Exception e) {
			// Picking failures are ignored: no results are returned
		}

		if (RvPanel.mousedebug) {
			int nbResults = 0;
			nbResults = results != null ? results.length : 0;
			if (nbResults > 0) {
				Rvlog.logger.debug("getPickResults : found " + nbResults + " results in " + (System.currentTimeMillis() - t) + " millisec");
			}
			t = System.currentTimeMillis();
		}
		return results;
	}
	
	private final static RvProfiler.Averager s_cloudTimes = RvProfiler.Averager.make("hovered structure : cloud", 1000, false);
	private final static RvProfiler.Averager s_itemTimes = RvProfiler.Averager.make("hovered structure : items", 1000, false);
	
	/**
	 * Builds the picking result for a pixel in stages: reference item elements, then the cloud
	 * point, then items from the octree and Java 3D picking, then a choice between the cloud and
	 * the closest contributor. It never returns null, and returns an empty manager when canvas is
	 * null.
	 */
	public @NotNull
	static RvPickingManager getHoveredStructure(int pixelPosX, 
												int pixelPosY, 
												RvCanvas3D canvas,
												@Nullable RvDEElement element, 
												boolean bAllowScannedPointPicking,
												boolean bAllowPickingOnReferenceItem,
												boolean bUseMagnetism,
												double magnestismRangeInPixels,
												double pickTolerance,
												IRvPointQualityFilter filterpointquality,
												boolean bReallyNeedAPointOfTheCloudIfExists
											   ) {

		boolean bFilteredWithMask = false;
		int mask = 0;
		
		long startTimeMillis = System.currentTimeMillis();

		RvPickingManager outputPickingMgr = new RvPickingManager(canvas);
		if (canvas == null) {
			return outputPickingMgr;
		}

		@Nullable
		RvPanel panel = canvas.panel();
		RvPanelStateManager panelStateMgr = panel != null ? panel.getStateManager() : null;
		// ignoreEPC is taken from the panel's own manager, and false when there is no panel or
		// state manager.
		outputPickingMgr.ignoreEPC = panelStateMgr != null && panelStateMgr.pickManager.ignoreEPC;

		/*************************************************************************/
		/*** 1. PARAMETERS OF CURRENT VIEW                                     ***/
		/*************************************************************************/
		
		// Current view parameters
		Points.Point3d eyeInCommonSystem = canvas.getCameraCoordinates(null);
		outputPickingMgr.eyeInCommonSystem = eyeInCommonSystem;
		Vectors.Vector3d lookAtDirectionInCommonSystem = new Vectors.Vector3d();
		Points.Point3d cInCommonSystem 					= new Points.Point3d();
		Vectors.Vector3d upInCommonSystem 					= new Vectors.Vector3d();
		canvas.getLookAtParameters(lookAtDirectionInCommonSystem, cInCommonSystem, upInCommonSystem, null);
		
		// Point at vector
		Vectors.Vector3d pointAtDirectionInCommonSystem = new Vectors.Vector3d(lookAtDirectionInCommonSystem);
		
		// Retrieve point of view if existing
		RvPov pointOfView = canvas.getPointOfView();
		
		/*************************************************************************/
		/*** 2. PICK A POINT ON CURRENT ITEM (IF EXISTS) = REFERENCE ITEM PICK ***/
		/*************************************************************************/
		
		// Find hovered vertexes, edges and faces
		if (element != null) {
			double distanceThresholdPixVertex = pickTolerance;

            int hoveredVertexInd        = element.getHoveredVertexIndex(pixelPosX, pixelPosY, canvas, eyeInCommonSystem, distanceThresholdPixVertex);
            int hoveredSegmentInd       = element.getHoveredEdgeIndex  (pixelPosX, pixelPosY, canvas, eyeInCommonSystem, pickTolerance);
            int hoveredFaceInd          = element.getHoveredFaceIndex  (pixelPosX, pixelPosY, canvas, eyeInCommonSystem, pickTolerance);

            int hoveredOverlayVertexInd = element.getHoveredOverlayVertexIndex(pixelPosX, pixelPosY, pointOfView, canvas, eyeInCommonSystem, pointAtDirectionInCommonSystem, distanceThresholdPixVertex);

            outputPickingMgr.pickedElementsConcernedItem.setFaceIndex(hoveredFaceInd);
            outputPickingMgr.pickedElementsConcernedItem.setEdgeIndex(hoveredSegmentInd);
            outputPickingMgr.pickedElementsConcernedItem.setVertexIndex(hoveredVertexInd);
            outputPickingMgr.pickedElementsConcernedItem.setOverlayVertexIndex(hoveredOverlayVertexInd);
            outputPickingMgr.pickedElementsConcernedItem.setSrcCanvas(canvas);

            if (RvPanel.mousedebug) {
                if(outputPickingMgr.pickedElementsConcernedItem.isSomeElementPicked())
                	Rvlog.logger.error("("+pixelPosX+", "+pixelPosY+") :"+"picked elements on reference item: " + outputPickingMgr.pickedElementsConcernedItem.toString());
                else
                	Rvlog.logger.error("("+pixelPosX+", "+pixelPosY+") : NOTHING UNDER THE MOUSE");

            }
		}
	
		/*************************************************************************/
		/*** 3. PICK A POINT IN THE CLOUD IF NEEDED = CLOUD PICK                  ***/
		/*************************************************************************/

		RvPickPointInfo aRecordOfTheCloudInCommonSystem = null;

		if (panel != null) {
			long timemilli = System.currentTimeMillis();
			try(RvProfiler.Sample s = s_cloudTimes.startAsync()) {
				aRecordOfTheCloudInCommonSystem = 
							panel.getHoveredPointOfTheCloud(	pixelPosX, pixelPosY, 
																filterpointquality, bReallyNeedAPointOfTheCloudIfExists,
																bFilteredWithMask, mask,
																true);
			}
			// Only cloud lookups slower than 200 ms are logged.
			if(System.currentTimeMillis()-timemilli>200)
				Rvlog.logger.error(panel.customName()+" => getHoveredStructure : getHoveredPointOfTheCloud" + " TOOK "+Rvlog.durationSinceMilli(timemilli));
		}
	
		outputPickingMgr.setPickedPointFromCloudInfo(aRecordOfTheCloudInCommonSystem);		
		

		/*************************************************************************/
		/*** 4. COMPUTE THE CLOSEST ELEMENT = HOVERED ITEM (if applicable)     ***/
		/*************************************************************************/
		
		// Object definition of what could be picked
		Points.Point3d aPointOfTheCloudInCommonSystem = aRecordOfTheCloudInCommonSystem != null ? aRecordOfTheCloudInCommonSystem.getPoint() : null;
		
		/** Distance between eye and best found point in the cloud */
		double distToBestPointInTheCloud = Double.POSITIVE_INFINITY;
		// Stays infinite when the cloud gave no point, so no item is treated as occluded by the
		// cloud.
		if(aPointOfTheCloudInCommonSystem != null) 
			distToBestPointInTheCloud = RvUtilGeom.distance(eyeInCommonSystem, aPointOfTheCloudInCommonSystem);
		
		List<RvPickPointInfo> pickInfosOfTypeItem = outputPickingMgr.getPickInfos();
		
		// Special case: segmentation items that have been picked in the cloud => add them as picked items
		if( aRecordOfTheCloudInCommonSystem != null &&
			aRecordOfTheCloudInCommonSystem.getUserDataType() == RvPickPointInfo.UserDataType.OCTREE_CONTEXT &&
			aRecordOfTheCloudInCommonSystem.userDataDetail instanceof RvSegmentationItem
		  ) {
			
			// The copy swaps the roles: the segmentation item becomes the user data of type ITEM,
			// and the octree context becomes the detail. This lets the loop treat it like any
			// picked item.
			RvPickPointInfo newInfo = new RvPickPointInfo(aRecordOfTheCloudInCommonSystem);
			newInfo.setUserData(aRecordOfTheCloudInCommonSystem.userDataDetail, RvPickPointInfo.UserDataType.ITEM);
			newInfo.userDataDetail = aRecordOfTheCloudInCommonSystem.getUserData();
			pickInfosOfTypeItem.add(newInfo);
		}
		
		Points.Point3d	 aPointFromAPickingContributor 	= null;
		Object	 concernedContributor 			= null;
		boolean  bWasMagnetized 				= false;
		boolean  bFoundReliablePickingContributorYet = false;
		boolean  bFoundPickingContributorYet 	= false;
		boolean  bFoundItemNonPickingContributor = false;
		boolean  bFoundStation 					= false;
		double threshold = pickingOffsetThreshold;
		/** Threshold of the retained contributor, which the final choice against the cloud reads */
		double contributorThreshold = pickingOffsetThreshold;

		/** Distance between the picking element and the eye */
		double distPickingElement = Double.POSITIVE_INFINITY;
		
		Predicate<IRvOctreeComponent> pickablePredicate = new Predicate<IRvOctreeComponent>() {
			     @Override
			     public boolean test(IRvOctreeComponent comp) {
			         if (comp instanceof RvDEItem) {
			        	 RvDEItem item = (RvDEItem) comp;
			        	 
			        	 // Segmentation items only enter through the cloud record above. Excluding
			        	 // them here keeps the standard picking from reporting them too.
			        	 if(comp instanceof RvSegmentationItem)
			        		 return false;
			        	 
			             return item.checkIfShouldBeDisplayed(panel);
			         }
			         return false;
			     }
			};
		
		// Simply pick everything and test later if the hovered point is close enough to the picked structure 
		List<RvPickPointInfo> pickInfosStandardItem = 
				getPickedStandardItems(pixelPosX, pixelPosY, canvas, pickablePredicate, pickTolerance);
		if(!RvUtil.isNullOrEmpty(pickInfosStandardItem))
			pickInfosOfTypeItem.addAll(pickInfosStandardItem);
		
		// The first-found flags below rely on this order, so the first entry kept for each role is
		// the one nearest the eye.
		RvPickPointInfo.sortByDistance(pickInfosOfTypeItem, eyeInCommonSystem);
		
		long timemilli = System.currentTimeMillis();
		double closestPickedDistance = Double.POSITIVE_INFINITY;
		for(RvPickPointInfo pickPointInfo : pickInfosOfTypeItem) {
			
			IRvSpatialIndexingRecord pickedRecord = pickPointInfo.getRecord();
			if(pickedRecord == null)
				continue;

			
			Object pickedItem = pickPointInfo.getUserData();
			Object pickedDetail = pickPointInfo.userDataDetail;
			
			// Do not retrieve current item if specified so
			if(!bAllowPickingOnReferenceItem && isEquivalent(element, pickedItem))
				continue;
			
			RvPickingManager resultMgrThisPick = 
					getPickedContributorCoordinates_EXTENDED(pickedItem, pickedRecord, eyeInCommonSystem, 
					                                         element, bAllowPickingOnReferenceItem, 
					                                         bUseMagnetism, 
					                                         magnestismRangeInPixels, canvas);
			
			if(resultMgrThisPick != null) {
				resultMgrThisPick.pickedDetail = pickedDetail;
				resultMgrThisPick.rvCanvas = canvas;
			}
			
			// The first point found is kept as the default picked point
			if(resultMgrThisPick.foundPoint()) {
				if(!outputPickingMgr.foundPoint()) {
					outputPickingMgr.setPickedPoint(resultMgrThisPick.pickedPointInCommonSystem());
				}
			}
			
			// Report the detail picked on the reference item
			if(resultMgrThisPick.pickedObject != null && 
			   resultMgrThisPick.pickedObject == element && 
			   resultMgrThisPick.pickedDetail != resultMgrThisPick.pickedObject) {
				outputPickingMgr.pickedElementsConcernedItem.setDetail(resultMgrThisPick.pickedDetail);
			}
				
			// Qualifier of the picked record for this particular contributor (OK only if an item is involved)
			Object item = resultMgrThisPick.pickedObject;
			
			/** true if a valid point was found */
			boolean bIsValidPickingContributor 	= resultMgrThisPick.isPickingContributor && 
												  resultMgrThisPick.foundPoint() && 
												  item != null;
			// When picking on the reference item is disallowed, it can never become the picking
			// contributor.
			if(!bAllowPickingOnReferenceItem && bIsValidPickingContributor) {
				bIsValidPickingContributor = (item != element);
			}
			
			boolean  bIsValidNonPickingContributor = !resultMgrThisPick.isPickingContributor && 
													 resultMgrThisPick.foundPoint() && item != null &&
													 item instanceof RvDEItem && !(item instanceof RvPovItem);

			RvPovItem pickedPovItem = null;
			if(item instanceof RvPovItem) 
				pickedPovItem = (RvPovItem)item;
			
			boolean  bIsValidStation 				= !resultMgrThisPick.isPickingContributor
					                                   && resultMgrThisPick.foundPoint() && pickedPovItem != null;
			
		
			// Each item may widen or narrow the tolerance used against the cloud distance.
			threshold = item instanceof RvDEItem ? ((RvDEItem)item).overridePickingOffsetThreshold(pickingOffsetThreshold) : pickingOffsetThreshold;
			
			// Calculates the distance between the eye and resultMgrThisPick.pickedPoint
			if(resultMgrThisPick.pickedPointInCommonSystem() != null) {
				distPickingElement = RvUtilGeom.distance(eyeInCommonSystem, resultMgrThisPick.pickedPointInCommonSystem());
			} else {
				distPickingElement = Double.POSITIVE_INFINITY;
			}

			// An item point is kept only if it lies no farther from the eye than the cloud point
			// plus the threshold. For example, a cloud point at 4.0 with a threshold of 0.1 keeps
			// item points up to 4.1 away. With no cloud point, distToBestPointInTheCloud is
			// infinite and every entry passes. Top view, stations in a point-of-view frame,
			// magnetized points and ignoreEPC bypass the occlusion test.
			boolean bPickedElemIsWatchableFromHere 
									= outputPickingMgr.ignoreEPC || distPickingElement < distToBestPointInTheCloud + threshold
										|| // take a picked point from the element even in top view, simply to keep a positive 
										   // answer if there exists one
									(panel != null && panel.frameType() == RvAppState.FrameType.TOP_VIEW)
									|| // it's possible to pick on stations, even if occluded in RGB view 	  
									(panel != null  && panel.frameType() == RvAppState.FrameType.POV && bIsValidStation)
									|| // take magnetized point anyway
									(resultMgrThisPick.magnetizedPointInCommonSystem != null);
			
			if(!bPickedElemIsWatchableFromHere) {
				// ignore this contributor since it is behind the point cloud
				continue;
			}
			
			if(!bFoundReliablePickingContributorYet && bIsValidPickingContributor) {
				// Once a contributor has been accepted, later ones must lie within five times the
				// first accepted distance, floored at 1. A first hit at 0.4 allows up to 5.0, and
				// a first hit at 3.0 allows up to 15.0.
				boolean bThisPickIsNotTooFarComparedToTheFirstOne = 							
						!bFoundPickingContributorYet ||
						distPickingElement < 5.d * Math.max(closestPickedDistance,1.d);
				
				if(bThisPickIsNotTooFarComparedToTheFirstOne && 
				   (resultMgrThisPick.pickedPointIsReliable || !bFoundPickingContributorYet)) {
					aPointFromAPickingContributor = resultMgrThisPick.pickedPointInCommonSystem();
					concernedContributor = resultMgrThisPick.pickedObject;
					contributorThreshold = threshold;
					if(resultMgrThisPick.magnetizedPointInCommonSystem != null) {
						bWasMagnetized = true;
					}

					outputPickingMgr.setPickedPoint(aPointFromAPickingContributor);
					outputPickingMgr.contributor = concernedContributor;
					outputPickingMgr.isMagnetized = bWasMagnetized;
					outputPickingMgr.magnetType = resultMgrThisPick.magnetType;
					outputPickingMgr.pickedPointIsReliable = resultMgrThisPick.pickedPointIsReliable;
					bFoundReliablePickingContributorYet = resultMgrThisPick.pickedPointIsReliable;
					bFoundPickingContributorYet = true;
					
					// This is the distance associated to the closest picked element found
					if(closestPickedDistance == Double.POSITIVE_INFINITY)
						closestPickedDistance = distPickingElement;
						
					outputPickingMgr.setPickedPointFromContributor(pickPointInfo);
				}
			}

			// Only the first non-contributor item in distance order is kept. The same applies to
			// stations below.
			if(!bFoundItemNonPickingContributor && bIsValidNonPickingContributor) {
				outputPickingMgr.nonContributor = resultMgrThisPick.pickedObject;
				outputPickingMgr.pickedNonContributorPointInCommonSystem = resultMgrThisPick.pickedPointInCommonSystem();
				bFoundItemNonPickingContributor = true;
			}
	
			if(!bFoundStation && bIsValidStation) {
				outputPickingMgr.station = pickedPovItem;
				outputPickingMgr.pickedStationPointInCommonSystem = resultMgrThisPick.pickedPointInCommonSystem(); 
				outputPickingMgr.pickedDetailStation = resultMgrThisPick.pickedDetail;
				bFoundStation = true;
			}
			
		}
		
		if(System.currentTimeMillis()-timemilli>100) 
			Rvlog.logger.error("getHoveredStructure : analysing pickresults" + " TOOK "+Rvlog.durationSinceMilli(timemilli));
		
		// Without a contributor point, the result rests on the cloud point, which is treated as
		// reliable.
		if(aPointFromAPickingContributor == null) {
			// No point found on a picking contributor => the cloud point is used instead, if any
			outputPickingMgr.pickedPointIsReliable = true;
		}

		if(System.currentTimeMillis()-startTimeMillis>1000) 
		Rvlog.logger.error("getHoveredStructure : PICK RESULTS ANALYSIS" + " TOOK "+Rvlog.durationSinceMilli(startTimeMillis));
		
		// Do not go looking for a point of the cloud
		if(!bAllowScannedPointPicking)
			return outputPickingMgr;				
		
		// If the best picking item is just the currently edited item, then don't pick.
		if(aPointFromAPickingContributor != null && concernedContributor == element) {
			if(RvPanel.mousedebug)
				Rvlog.logger.debug("L'item "+element.name()+" se pick lui meme");
			// The cloud info is cleared so that neither the reference item nor the cloud point is
			// reported as the pick.
			outputPickingMgr.setPickedPointFromCloudInfo(null);
			return outputPickingMgr;
		}

		// No sense to continue at this point, no point of the cloud has been found in the first place
		if(aPointOfTheCloudInCommonSystem == null) 
			return outputPickingMgr;				

		
		/*************************************************************************/
		/*** 5. MAKE A DECISION BETWEEN POINT CLOUD AND CLOSEST ELEMENT        ***/
		/*************************************************************************/
		// Between the point of the cloud and the point of the picking contributor, retain
		// the point most likely to have been selected.
		Points.Point3d pickedPointSelectedInCommonSystem = null;
		if(aPointFromAPickingContributor == null) {
			// No point on a picking contributor: use the point of the cloud
			pickedPointSelectedInCommonSystem = aPointOfTheCloudInCommonSystem;
			outputPickingMgr.pickedPointIsReliable = true;
		} else if(bWasMagnetized) {
			// A magnetized point is always retained
			pickedPointSelectedInCommonSystem = aPointFromAPickingContributor;
			
			// The cloud info is dropped so only the magnetized contributor point is reported.
			outputPickingMgr.setPickedPointFromCloudInfo(null);			
		}
		else { // !bWasMagnetized
			
			pickedPointSelectedInCommonSystem = aPointFromAPickingContributor;

			// Compute the distance between the eye camera and the point picked on the contributor
			double dist = RvUtilGeom.distance(eyeInCommonSystem, aPointFromAPickingContributor);

			// If the point of the cloud is closer to the eye by more than the contributor's threshold (except in top view), take the point of the cloud
			if(!outputPickingMgr.ignoreEPC && distToBestPointInTheCloud < dist - contributorThreshold
			   && panel != null && panel.frameType() != RvAppState.FrameType.TOP_VIEW
			  )
			{
				// This overwrites the coordinates of the selected point object in place rather
				// than rebinding the variable.
				pickedPointSelectedInCommonSystem.set(aPointOfTheCloudInCommonSystem);
				outputPickingMgr.contributor = null;
				outputPickingMgr.pickedPointIsReliable = true;
				outputPickingMgr.setPickedPointFromContributor(null);
			}
			else  {
				// The point picked on the contributor is retained
				outputPickingMgr.setPickedPointFromCloudInfo(null);

			}
		}

		outputPickingMgr.setPickedPoint(pickedPointSelectedInCommonSystem);
			
		if(RvPanel.mousedebug)
			Rvlog.logger.debug("getHoveredStructure : end");
		
		return outputPickingMgr;
	}

	
	/**
	 * Test whether <code>DEElement</code> <code>element</code> refers to the same item as
	 * <code>pickedItem</code>: either they are equal, or <code>element</code> refers to the item <code>pickedItem</code>.
	 */
	public static boolean isEquivalent(RvDEElement element, Object pickedItem) {
		// Objects.equals also returns true when both arguments are null.
		if(Objects.equals(element, pickedItem)) {
			return true;
		}
		
		if(pickedItem == null) {
			return false;
		}

		//for the moment, support only RefItems of type RvRFItem
		if(element instanceof RvRFItem) {
			RvRFItem rfItem = (RvRFItem)element;
			return pickedItem.equals(rfItem.getReference());
		}
		else {
			return false;
		}		
	}

	public static RvDEItem getHoveredDEItem(RvPickingManager pickingMgr, RvCanvas3D canvas) {

		
		// A station is returned first when there is no point of view, or when its locator name
		// differs from the one in use. The station of the locator in use falls through to the
		// hovered items.
		if(pickingMgr.station != null) {
			
			if(canvas.getPointOfView() == null)
				return pickingMgr.station;
			
			if(canvas.getPointOfView().usedLocator() != null
					&& !pickingMgr.station.locator().name().equals(canvas.getPointOfView().usedLocator().name()))
				return pickingMgr.station;
		} 
		
		List<RvDEItem> hoveredItems = pickingMgr.getHoveredItems();
		
		if(RvUtil.isNullOrEmpty(hoveredItems))
			return null;
		
		if(hoveredItems.size() > 0) {
			return hoveredItems.get(0);
		}
		else return null;
	}	

	/**
	 * Computes the picked point on the given picked object from the picked record, applying magnetism
	 * when the object is a picking contributor other than the reference item.
	 */
	private static RvPickingManager getPickedContributorCoordinates_EXTENDED(
								Object pickedObject,
								@NotNull IRvSpatialIndexingRecord pickedRecord,
								Points.Point3d eye, 
								RvDENode referenceItem, 
								boolean bAllowPickingOnReferenceItem,
								boolean bUseMagnetism,
								double magnetismRangeInPixels,
								@NotNull RvCanvas3D canvas) 
	{
		/// Initialization ///
		// -----------------------------------------------------//

		boolean bIsPickingContributor = false;
			
		// Identity comparison: an equal but distinct object is not treated as the reference item.
		boolean bPickedItemExistsAndIsReferenceItem = (pickedObject != null) && (pickedObject == referenceItem);

		if(pickedObject != null) {
			if(pickedObject instanceof RvPovItem) {
				bIsPickingContributor = false;
			}
			else if(pickedObject instanceof RvDEItem) {
				RvDEItem pickedItem = (RvDEItem)pickedObject;
				bIsPickingContributor = pickedItem.isPickingContributor();
			}
		}
		
		RvPickingManager outputResultMgr 	= new RvPickingManager(canvas);
		// Non-contributor items still get a point so they can be reported as stations or
		// non-contributors. Objects that are not items return an empty manager.
		if(!bIsPickingContributor && !(pickedObject instanceof RvDEItem)) {
			return outputResultMgr;
		}

		if(!bAllowPickingOnReferenceItem && bPickedItemExistsAndIsReferenceItem) {
			// Ignore the reference item
			return outputResultMgr;
		}

		/// Process ///
		// -----------------------------------------------------//
		outputResultMgr.setPickedPoint(pickedRecord.getCoordsD());
		
		// Magnetism applies only to contributors other than the reference item.
		if( bIsPickingContributor && 
			bUseMagnetism && 
			pickedObject instanceof RvDEItem && 
			pickedObject != referenceItem
		   ) {
			
				// These fields must be set before magnetizePickedPoint, which receives this
				// manager.
				outputResultMgr.targetInCommonSystem		= outputResultMgr.pickedPointInCommonSystem();
				outputResultMgr.distanceThresholdPixels 	= magnetismRangeInPixels;
				outputResultMgr.eyeInCommonSystem 			= eye;
				
				boolean bHasBeenMagnetized	= ((RvDEItem) pickedObject).magnetizePickedPoint(outputResultMgr);
				
				// The raw record point is kept unless magnetization reports success and supplies a
				// point.
				if(bHasBeenMagnetized && outputResultMgr.magnetizedPointInCommonSystem != null) {
					// MAGNETIZED POINT = POINT AS RESULTING AFTER CORRECTION BY MAGNETIZATION SYSTEM				
					outputResultMgr.setPickedPoint(outputResultMgr.magnetizedPointInCommonSystem);
				}
			}			
		
		outputResultMgr.pickedObject 				= pickedObject;
		outputResultMgr.isPickingContributor 	= bIsPickingContributor;
		outputResultMgr.pickedPointIsReliable 	= true;

		return outputResultMgr;		
	}

	/**
	 * Returns true if the 'referenceItem' has been picked inside the 'pickResult', false otherwise
	 */
	public static boolean pickResultConcernsDENode(PickResult pickResult, RvDENode referenceItem) {
		
		if(pickResult == null || referenceItem == null)
			return false;
		
		if(pickResult.numIntersections() == 0)
			return false;
		
		RvDENode userData = RvUtilJava3D.getFirstUserDataFoundOfTypeDENode(pickResult.getObject());
		if(userData == referenceItem) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the picked point coordinates taken from the point cloud of the locator, or NULL if no point could be detected.
	 * The returned coordinates are expressed in the locator system.
	 */
	@Nullable
	public static Points.Point3d getLocatorPickedPointCloudCoordinates(
						RvLocator locator,
						Vectors.Vector3d clickedDirectionInLocatorSystem,
						IRvPointQualityFilter filterPointquality
	) {
		if(locator == null)
			return null;

		return locator.pickNearestPoint(filterPointquality, clickedDirectionInLocatorSystem, false);		
	}
	
	/**
	 * Returns coordinates in the locator system. fromThisLocator must be non-null, since it is
	 * dereferenced before any check.
	 */
	public static Points.Point3d getPickedPointCloudCoordinates(
			RvLocator fromThisLocator, 
			Vectors.Vector3d dir,
			IRvProject dirRefProject,
			RvDepthBuffer.DepthBufferPointQuality pointQuality) {
		
		// Optional transformation to match the coordinates of the locator
		IRvProject locatorProject 		= fromThisLocator.getRelatedProject();

		Vectors.Vector3d dirInLocatorSystem 	= dir;
		
		// The direction is transformed only when the projects differ and a transition matrix
		// exists. Otherwise it is used unchanged.
		if(locatorProject != dirRefProject) {
			Matrices.Mat4d matrixFromMeToLocator = RvProjectManager.getCurrent().
												getTransitionMatrixFast(dirRefProject, locatorProject);

			if(matrixFromMeToLocator != null) {
				// The copy keeps the caller's direction vector unmodified by the transform.
				dirInLocatorSystem = new Vectors.Vector3d(dir);
				matrixFromMeToLocator.transform(dirInLocatorSystem);
			}
		}

		Points.Point3d aPointFromTheCloudInLocatorSystem = getLocatorPickedPointCloudCoordinates(	fromThisLocator, 
																				dirInLocatorSystem,
																				pointQuality);	
		
		return aPointFromTheCloudInLocatorSystem;		
	}
	
	//////////////////////////////////////////////////////////////////////////
	// FUNCTIONS FOR NEW PICKING METHODS (JAVA3D)                          ///
	//////////////////////////////////////////////////////////////////////////
	
	private static List<RvPickPointInfo> getPickedStandardItems(int pixelPosX, int pixelPosY, 
			@NotNull RvCanvas3D canvas, 
			@Nullable Predicate<IRvOctreeComponent> pickablePredicate, 
			double pickTolerance) {

		List<RvPickPointInfo> pickInfosOfTypeItem = new ArrayList<>();
		
		@Nullable
		RvPanel panelPossiblyNull = canvas.panel();
		long timemilli = System.currentTimeMillis();
		
		// Octree results come first and Java 3D results are appended. The caller sorts the merged
		// list by distance.
		if(RvUtilPicking.USE_MODEL3D_OCTREE_FOR_PICKING) {
			RvCanvas3DSupportFields supportFields = canvas.getSupportFields(null);
			List<RvPickPointInfo> pis = supportFields.getPickResults(pixelPosX, pixelPosY, panelPossiblyNull, pickablePredicate, pickTolerance, false);
			if(!RvUtil.isNullOrEmpty(pis))
				pickInfosOfTypeItem.addAll(pis);
		}
		
		timemilli = System.currentTimeMillis();

		PickResult[] pickResults ;
		try(RvProfiler.Sample s = s_itemTimes.startAsync()) {
			PickCanvas pickCanvas = canvas.pickCanvas();
			// The tolerance is set on the canvas's PickCanvas and remains in place for later
			// picks.
			pickCanvas.setTolerance((float) pickTolerance);
			pickResults = getPickResults(pixelPosX, pixelPosY, pickCanvas);
		}
		timemilli = System.currentTimeMillis();

		if (pickResults == null) {
			return pickInfosOfTypeItem;
		}	
		else {
			// Cycle through each returned object found in pick results
			// -----------------------------------------------------------//
			for(PickResult pickResult : pickResults) {
				if(pickResult == null || pickResult.numIntersections() == 0)
					continue;
				
				// returns the first intersected piece of the PickResult object
				Node pickedNode 	= pickResult.getObject();		
				RvDENode pickedItem = RvUtilJava3D.getFirstUserDataFoundOfTypeDENode(pickedNode);
								
				// Ignore the NULL case OR if the user data is a point cloud geometry
				Object pickedDetail = RvUtilJava3D.getFirstUserDataFound(pickedNode);
				// Point cloud geometry is skipped so cloud points come only from the panel's cloud
				// lookup.
				if( pickedDetail == null || 
					pickedDetail instanceof String && 
					pickedDetail.equals(RvPointCloudOctreeNode.geometryKey)
				  )
					continue;
				
				
				/** the current closest 3D point picked */
				Points.Point3d pickedIntersection = canvas.getPickedIntersection(pickResult);
				// Only hits with an intersection point produce entries. Without a node of type
				// RvDENode, the entry has no user data and is later ignored as a contributor.
				if(pickedIntersection != null) {
					RvPickPointInfo info = new RvPickPointInfo(new IRvSpatialIndexingRecord.Coord3D(pickedIntersection));
					if(pickedItem != null) {
						info.setUserData(pickedItem, RvPickPointInfo.UserDataType.ITEM); // Add a reference to the picked item
					}
					
					info.userDataDetail = pickedDetail;
					pickInfosOfTypeItem.add(info);
				} 
				 
			}
			
			return pickInfosOfTypeItem;
		}
	} 
    
}
