package tasks;

import algo.detection.RvAlgoDetectionHelperPlanarSurface;
import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvAlgoTexture;
import algo.detection.RvMeanSquareFitParameters;
import algo.primitives.RvAlgoPolygonParameters;
import algo.segmentation.RvSlabDetectionResult;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemHelper;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvMeshItem;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.gen.RvTriplet;
import util.geom.RvCartesianSystem;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;

import lorranix.RegionContainer;

/**
 * This class is in charge of detecting the planar surfaces
 */
@Deprecated
public class RvTaskAutodetectPlanes extends RvTask {

	/**
	 * Every seed carries a point, a spread direction and the project the point is expressed in.
	 */
	private RvNotificationsManager m_notifManager;
	private IRvNotification m_myNotif;
	
	private RvProject m_project;
	private List<RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject>> m_seeds;
	private boolean[] m_processedFlags;
	private boolean[] m_failedFlags;
	
	private boolean m_bWithHoles;
	private boolean m_bUpdateOnTheFly;
	private boolean m_bCreateTextures;
	private boolean m_bExcludeDetectedStructuresForFurtherSearch;

	private boolean m_bFilteredWithMask;
	private int m_mask;
	
	/**
	 * A single detection helper is configured in the constructor and reused for every seed.
	 */
	private RvAlgoDetectionHelperPlanarSurface m_helper;

	// Excluding volumes
	private List<RegionContainer> m_exclusionVolumes;

	/**
	 * This returns the live list, which grows with an envelope volume for each detected plane when
	 * exclusion is enabled.
	 */
	public List<RegionContainer> getExclusionVolumes()
	{
		return m_exclusionVolumes;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param project the {@link RvProject} to which this tasks applies
	 * @param seeds the list of pivot points, each with a vector representing the spread direction and the project it is expressed in
	 * @param exclusionVolumes some volumes to exclude from the point cloud for analysis (like the one that have been deemed invalid)
	 * @param bFilteredWithMask whether the points are filtered with the mask
	 * @param mask the mask that indicates which points to exclude
	 * @param bExcludeDetectedStructuresForFurtherSearch whether to exclude the detected structures from further searches
	 * @param bSimplifyPolygon whether to simplify the detected polygons
	 * @param bWithHoles whether the detected polygons may have holes
	 * @param bUpdateOnTheFly whether to update the geometries once calculated
	 * @param bCreateTextures whether to create textures for the detected polygons
	 * @param bUsingPanoForTextures whether to use panoramas for the textures
	 * @param progressBar the progress bar to update, may be null
	 */
	public RvTaskAutodetectPlanes(RvProject project, List<RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject>> seeds, List<RegionContainer> exclusionVolumes, boolean bFilteredWithMask, 
			int mask, boolean bExcludeDetectedStructuresForFurtherSearch, boolean bSimplifyPolygon, boolean bWithHoles, 
			boolean bUpdateOnTheFly, boolean bCreateTextures, boolean bUsingPanoForTextures, RvProgressBar progressBar)
	{
		super(progressBar);
		
		m_project = project;
		if(RvAppState.getCurrent() != null)
		{
			m_notifManager = RvAppState.getCurrent().getNotificationManager();
		}
		
		// The seeds are copied so the flag arrays stay sized to them. The seeds list must not be
		// null, but exclusionVolumes may be.
		m_seeds = new ArrayList<RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject>>();
		m_seeds.addAll(seeds);
		
		m_exclusionVolumes = new ArrayList<RegionContainer>();
		if(exclusionVolumes != null)
		{
			m_exclusionVolumes.addAll(exclusionVolumes);
		}
		
		m_processedFlags = new boolean[m_seeds.size()];
		m_failedFlags = new boolean[m_seeds.size()];
		
		m_bExcludeDetectedStructuresForFurtherSearch = bExcludeDetectedStructuresForFurtherSearch;
		m_bWithHoles = bWithHoles;
		m_bUpdateOnTheFly = bUpdateOnTheFly;
		m_bCreateTextures = bCreateTextures;
		
		// Hole handling, texture creation and panorama use are fixed here for the whole run.
		m_helper = new RvAlgoDetectionHelperPlanarSurface(null, bWithHoles, /*bAutoStartFitNot*/false, bCreateTextures, bUsingPanoForTextures);
		m_helper.simplifyPolygon = bSimplifyPolygon;
		
		m_helper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());
		
		m_helper.algoResultPath = Paths.get(m_project.getDEDirectory());
		m_helper.bUsingPanoForTextures = bUsingPanoForTextures;
		
		m_bFilteredWithMask = bFilteredWithMask;
		m_mask = mask;
	}

	/**
	 * Seeds are processed in list order. Items are named PLANE_1, PLANE_2 and so on, and are added
	 * to the project's active group node as soon as they are built.
	 */
	@Override
	public Integer doInBackground() {

		super.doInBackground();
		
		int progress = 0; //Initialize progress property
		setProgress(progress);
	
		m_myNotif = m_notifManager.createAndAddNotification("Début de la détection", 0);
		if(m_progressBar != null)
		{
			m_progressBar.setMyComponentsVisible(true, true, true, RvTranslation.getString("RvTasks.ttc.pointcloudClipping"), 0);

			@SuppressWarnings("serial")
			Action action = new AbstractAction("")
			{
			    @Override 
			    public void actionPerformed(ActionEvent e)
			    {
			    	// The progress bar's cancel button routes to cancelMe.
			    	cancelMe();
			    }
			};
			m_progressBar.setCancelAction(action);
		}

		RvAppState appState = RvAppState.getCurrent();
		
		RvDEItemGroup thisGroup = m_project.getDE().getActiveGroup(true);
		RvGroupStructure groupStructure = m_project.getGroupStructure();
		RvGroupStructureNode gsNode = groupStructure.getGroupNodeById(thisGroup.id());
		RvGroupStructureNode parentGsNode = gsNode;

		boolean bAbort = false;
		
		//Perform long running task
		//Iterate through and update progress
		int currProgress = 0;
		int ctr = 1;
		int nbSeeds = m_seeds.size();
		int nbFailed = 0;
		int currRecordIndex = 0;
		boolean bDone = false;
		
		currRecordIndex = 0;
		bDone = false;
		while(!bDone)
		{
			// Cancellation is only checked between seeds, and cancelling is disabled while one
			// seed is being processed.
			if (isRequestingCancellation())
			{
				// Exit thread
				setCancellable(true);
				return null;
			} 

			setCancellable(false);
			
			String itemName = "PLANE_" + ctr;
			RvTriplet<Points.Point3d, Vectors.Vector3d, RvProject> seed = m_seeds.get(currRecordIndex);
			m_helper.setSearchPivot(seed.getFirst(), seed.getThird());
			// The seed's vector steers the direction in which the surface is grown.
			m_helper.searchTowards = seed.getSecond();

			// Detect the planar surface
			RvSlabDetectionResult slabMgrInParentGroupProject = RvAlgoPlaneDetection.detectPolygonWithHoles(m_helper, /*dimension*/2, m_exclusionVolumes, m_bFilteredWithMask, m_mask, 
					m_bUpdateOnTheFly, /*simplifyPrimitive*/false, parentGsNode, "tmp_" + itemName);
			
			// The detection call leaves a temporary mesh named tmp_ plus the item name; it is
			// deleted right away whether or not a polygon was found.
			if(slabMgrInParentGroupProject != null)
			{
				// Delete the associated tmp mesh item
				RvMeshItem meshItem = slabMgrInParentGroupProject.meshItem;
				if(meshItem != null)
				{
					List<RvDEItem> itemsToDelete = new ArrayList<RvDEItem>();
					itemsToDelete.add(meshItem);
					RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEMS, itemsToDelete);
				}
			}
			
			RvPrimPolygon primPolyInParentGroupProject = slabMgrInParentGroupProject != null ? slabMgrInParentGroupProject.resultPolygon : null;
			if(primPolyInParentGroupProject != null)
			{
				RvProject refProject = parentGsNode.getRelatedProject();
				// This throwaway item is created without app state and is only used to compute fit
				// results when it is a line item.
				RvDEItem itemtmp = primPolyInParentGroupProject.createDEItem(/*bUpdate*/true, /*appState*/null, refProject, /*bAutoSetItemId*/false, /*alsoAddItemOriginoToMetadata*/false);
				RvMeanSquareFitParameters fitResults = null;
				if(itemtmp instanceof RvLineItem)
				{
					// Octree nodes temporarily loaded for the fit
					Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<RvPointCloudOctreeNode, RvPointCloudOctreeNode>();
					
					fitResults = ((RvLineItem)itemtmp).computeFitResults(m_helper.getSpatialIndexingHelpers(), m_exclusionVolumes, m_bFilteredWithMask, m_mask);
					
					// Unloading temporarily loaded nodes
					for(Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet())
					{
						RvPointCloudOctreeNode node = entry.getValue();
						if(node != null)
						{
							// Desallocation
							node.unloadNodeEigenPointCloud();
						}
					}
				}
				
				RvPrimitive resultPrimInParentGroupProject = primPolyInParentGroupProject; 
				// With textures enabled, the textured primitive replaces the plain polygon. If
				// that returns null, no item is created for this seed.
				if(m_bCreateTextures)
				{
					resultPrimInParentGroupProject = RvAlgoTexture.createTexturedPrimitive(primPolyInParentGroupProject, parentGsNode.getRelatedProject() , 
							m_helper, /*bTryToCreateSeamelessTexture*/false);
				}

				if(resultPrimInParentGroupProject != null)
				{
					if(resultPrimInParentGroupProject.metadataset != null)
					{
						// temp ProjItems should have no Metadata at this stage and when created from a RvPrimitiveGroup
						resultPrimInParentGroupProject.metadataset.removeAll();
					}

					boolean bAutosetId = false;
					// Only this second createDEItem call receives the app state and records the
					// item origin in metadata.
					RvDEItem item = resultPrimInParentGroupProject.createDEItem(/*bUpdate*/true, appState, parentGsNode.getRelatedProject(), bAutosetId, /*alsoAddItemOriginoToMetadata*/true);
					if(m_bCreateTextures && item instanceof RvMeshItem)
					{
						// Force deporting complementary data in attached file
						((RvMeshItem)item).setDeportDescriptionInAttachedFile_DUM(true);
					}
					item.name(itemName, /*overwriteRedundantIntegers*/false);
					item.setDateCreation(new Date());
					
					// Add mean square fit parameters
					if(fitResults != null)
					{
						item.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
					}

					// Add the new item right away
					m_project.getDE().processAddItem(item, parentGsNode, new RvElementStatusFlag(true, true, false), /*bCopyMetadata*/true, -1, /*PathInfo[] - openedInsideGroupPath*/null);
					groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED, parentGsNode, false);

					// The contour comes from the untextured polygon, so exclusion and seed
					// skipping use the same geometry either way.
					List<Points.Point3f> contourInParentGroupProject = primPolyInParentGroupProject.getContour(false);

					if(m_bExcludeDetectedStructuresForFurtherSearch)
					{
						// Create an envelope volume around the detected polygon
						RvCartesianSystem localPlaneCartesianInParentGroupProject = RvCartesianSystem.getCartesianSystem(contourInParentGroupProject, false);
						// When no local frame can be built from the contour, no envelope is added,
						// although seed skipping below still runs.
						if(localPlaneCartesianInParentGroupProject != null)
						{
							// The envelope spans the full search thickness. For example, a half
							// thickness of 0.05 gives a slab 0.1 thick.
							double searchThickness = 2 * RvAlgoSettings.searchHalfThicknessDefault;
							RvGenericExtrudedPolygonItem detectedEnvelop = RvDEItemHelper.createVolume(contourInParentGroupProject, searchThickness, parentGsNode.getRelatedProject());
							detectedEnvelop.addMetadata("item", item, false);

							// Add the volume to the exclusion list
							m_exclusionVolumes.add(new ClippingContainer(detectedEnvelop, RvClippingManager.ClippingState.EXCLUDE));
						}
					}

					// Seeds lying on the detected polygon need no further processing
					RvAlgoPolygonParameters polygoneParamInParentGroupProject = new RvAlgoPolygonParameters(contourInParentGroupProject, false);
					for(int k = currRecordIndex + 1; k < nbSeeds; k++)
					{
						if(m_processedFlags[k] == false)
						{
							Points.Point3d seed2 = m_seeds.get(k).getFirst();
							// Each seed is converted into the parent group's project before the
							// containment test, which uses the search half thickness as tolerance.
							Points.Point3d seedInParentGroupProject = RvProjectManager.getPoint(seed2, m_seeds.get(k).getThird(), parentGsNode.getRelatedProject());
							if(polygoneParamInParentGroupProject.contains(seedInParentGroupProject.getX(), seedInParentGroupProject.getY(), seedInParentGroupProject.getZ(), RvAlgoSettings.searchHalfThicknessDefault))
							{
								m_processedFlags[k] = true;
							}
						}
					}

					m_failedFlags[currRecordIndex] = false;
				}
				// ctr advances whenever a polygon was found, even if the textured primitive was
				// null, so PLANE_ numbers can skip a value.
				ctr++;
			}
			else
			{
				m_failedFlags[currRecordIndex] = true;
				nbFailed++;
			}
			
			// The current seed counts as processed whether or not detection succeeded.
			m_processedFlags[currRecordIndex] = true;

			currRecordIndex++;
			setCancellable(true);

			// Move to the first unprocessed seed after the current one; if none remain, the loop
			// ends.
			boolean bNothingElseToProcess = true;
			for(int k = currRecordIndex; k < nbSeeds; k++)
			{
				if(m_processedFlags[k] == false)
				{
					currRecordIndex = k;
					bNothingElseToProcess = false;
					break;
				}
			}
			if(bNothingElseToProcess)
			{
				bDone = true;
				break;
			}
			
			// The multiply is done in float before dividing and truncating. For example, index 5
			// of 12 seeds gives 41.
			progress = (int)(100.0f * currRecordIndex/nbSeeds);
			if(progress%1 == 0 && progress != 0)
			{
				setPercent(Math.min(progress, 100));
				publish(Math.min(progress,100));
			}

			currProgress = progress;
			setPercent(Math.min(progress,100));
			if(currRecordIndex >= nbSeeds)
			{
				bDone = true;
				break;
			}
		}

		progress = 100;
		setProgress(Math.min(progress,100));

		if(m_progressBar != null)
		{
			m_progressBar.setMyComponentsVisible(false);
		}
		
		final ActionListener test = new ActionListener() {
			public void actionPerformed(ActionEvent evt) 
			{
			}
		};
		// The running notification is closed and replaced by a separate completion notification.
		m_notifManager.updateNotification(m_myNotif, "Detection terminée !", 100);
		m_notifManager.deleteNotification(m_myNotif);
		m_notifManager.createAndAddNotification("Detection terminée !", test);

		return null;
	}
	 
	/**
	 * This runs from the progress bar's cancel action. It hides the bar and replaces the running
	 * notification with a cancellation notice.
	 */
	@Override
	public  void cancelMe()
	{
		super.cancelMe();
		if(m_progressBar != null)
		{
			m_progressBar.setMyComponentsVisible(false);
		}
		m_notifManager.deleteNotification(m_myNotif);
		m_notifManager.createAndAddNotification("L'extraction a été annulée");

	}
}
