/*
 * Runs cylinder and tube detection in the background from a list of seed points, each paired with
 * the project its coordinates are expressed in. Seeds are visited in index order, and each one
 * becomes the search pivot of a single shared detection helper, which is run against the current
 * exclusion volumes and mask settings. A found item gets fit metadata and a sequential name, and
 * is added to the detected-volume list. When exclusion is enabled, a widened copy of the shape
 * joins the exclusion volumes, and later seeds inside it are marked processed so they are skipped.
 * Progress and notifications are updated as it goes, and the progress bar's cancel action routes
 * to cancelMe.
 */
package tasks;

import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoDetectionHelperCylinder;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import clash.ClashContainer;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.swing.AbstractAction;
import javax.swing.Action;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import settings.RvAlgoSettings;

import tuples.Points;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.logging.Rvlog;

import lorranix.RegionContainer;

@Deprecated
public class RvTaskAutodetectCylinders extends RvTask {

	/**
	 * Set only when an application state exists at construction time.
	 */
	private RvNotificationsManager m_notifManager;
	/**
	 * Created at the start of doInBackground and deleted when detection finishes or is cancelled.
	 */
	private IRvNotification m_myNotif;
	
	private RvProject m_project;
	/**
	 * Private copy of the caller's seeds; list order is processing order, and both flag arrays are
	 * indexed in parallel with it.
	 */
	private List<Pair<Points.Point3d, RvProject>> m_seeds;
	/**
	 * True once a seed has been run, or has been skipped because it fell inside the embedding
	 * volume of an earlier detection.
	 */
	private boolean[] m_processedFlags;
	/**
	 * True when detection at that seed returned no item; reset to false on success.
	 */
	private boolean[] m_failedFlags;
	
	private boolean m_bExcludeDetectedCylindersForFurtherSearch;
	private boolean m_bTryToStrech;
	private boolean m_bTryToPropagate;
	private boolean m_bUpdateOnTheFly;
	
	private boolean m_bFilteredWithMask;
	private int m_mask;
	
	/**
	 * Each successfully detected item, wrapped for clash detection, in detection order.
	 */
	private List<RegionContainer> m_detectedVolumes;
	
	// Excluding volumes
	private List<RegionContainer> m_exclusionVolumes;

	/**
	 * Returns the field itself rather than a copy, so it also holds the embedding volumes added
	 * during detection.
	 */
	public List<RegionContainer> getExclusionVolumes()
	{
		return m_exclusionVolumes;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param project the {@link RvProject} to which this tasks applies
	 * @param seeds the list of pivot points, each with the project it is expressed in
	 * @param exclusionVolumes some volumes to exclude from the point cloud for analysis (like the one that have been deemed invalid)
	 * @param bFilteredWithMask whether the points are filtered with the mask
	 * @param mask the mask that indicates which points to exclude
	 * @param bExcludeDetectedCylindersForFurtherSearch whether to exclude the detected cylinders from further searches
	 * @param bTryToStrech whether to use the stretching algorithm
	 * @param bTryToPropagate whether to use the propagation algorithm
	 * @param bUpdateOnTheFly whether to update the geometries once calculated
	 * @param progressBar the progress bar to update, may be null
	 */
	public RvTaskAutodetectCylinders(RvProject project, List<Pair<Points.Point3d, RvProject>> seeds, List<RegionContainer> exclusionVolumes, boolean bFilteredWithMask, 
			int mask, boolean bExcludeDetectedCylindersForFurtherSearch, boolean bTryToStrech, 
			boolean bTryToPropagate, boolean bUpdateOnTheFly, RvProgressBar progressBar)
	{
		super(progressBar);
		
		m_project = project;
		if(RvAppState.getCurrent() != null)
		{
			m_notifManager = RvAppState.getCurrent().getNotificationManager();
		}
		
		m_seeds = new ArrayList<Pair<Points.Point3d, RvProject>>();
		// Copying here fixes the seed count, so the flag arrays sized below stay in step even if
		// the caller's list changes later.
		m_seeds.addAll(seeds);
		
		m_exclusionVolumes = new ArrayList<RegionContainer>();
		// A null list is accepted and leaves the exclusion list empty.
		if(exclusionVolumes != null)
		{
			m_exclusionVolumes.addAll(exclusionVolumes);
		}
		
		m_processedFlags = new boolean[m_seeds.size()];
		m_failedFlags = new boolean[m_seeds.size()];
		
		m_detectedVolumes = new ArrayList<RegionContainer>();
		
		m_bFilteredWithMask = bFilteredWithMask;
		m_mask = mask;
		
		m_bExcludeDetectedCylindersForFurtherSearch = bExcludeDetectedCylindersForFurtherSearch;
		m_bTryToStrech = bTryToStrech;
		m_bTryToPropagate = bTryToPropagate;
		m_bUpdateOnTheFly = bUpdateOnTheFly;
	}

	@Override
	public Integer doInBackground() {

		super.doInBackground();
		
		int progress = 0; //Initialize progress property
		setProgress(progress);
	
		// Progress notification starting at zero percent.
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
			    	cancelMe();
			    }
			};
			m_progressBar.setCancelAction(action);
		}

		// Detected items are created under the group-structure node of the project's active group.
		RvDEItemGroup thisGroup = m_project.getDE().getActiveGroup(true);
		RvGroupStructure groupStructure = m_project.getGroupStructure();
		RvGroupStructureNode gsNode = groupStructure.getGroupNodeById(thisGroup.id());
		RvGroupStructureNode parentGsNode = gsNode;

		boolean bAbort = false;
		
		if(bAbort)
		{
			Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
			progress = 100;
			setPercent(Math.min(progress,100));
			publish(Math.min(progress,100));
			if(m_progressBar != null)
			{
				m_progressBar.setMyComponentsVisible(false);
			}
			return null;
		}

		//Perform long running task
		//Iterate through and update progress
		int currProgress = 0;
		int ctr = 1;
		int nbSeeds = m_seeds.size();
		int nbFailed = 0;
		int currRecordIndex = 0;
		boolean bDone = false;

		// One helper serves every seed; only its search pivot changes per iteration, so the
		// options set below apply to all seeds.
		RvAlgoDetectionHelperCylinder cylHelper = new RvAlgoDetectionHelperCylinder(null, true, /*secsautoclean*/0.0, 0.5);
		cylHelper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());
		
		cylHelper.algoResultPath = Paths.get(m_project.getDEDirectory());
		cylHelper.calculatedCylinder = null;
		// Algorithm options
		cylHelper.minecraftMode = false;
		cylHelper.calculatedCylinder = null;
		cylHelper.bTryToStrech = m_bTryToStrech;
		cylHelper.bTryToPropagate = m_bTryToPropagate;
		
		currRecordIndex = 0;
		bDone = false;
		while(!bDone)
		{
			// Cancellation is checked once per seed before any work, so a seed already being
			// processed always completes.
			if (isRequestingCancellation())
			{
				// Exit thread
				setCancellable(true);
				return null;
			} 

			// Not cancellable while a seed is processed; cancellability is restored after its
			// flags are updated.
			setCancellable(false);
			
			// ctr advances only on success, so names stay contiguous: if seed 0 fails and seed 1
			// succeeds, the item is CYLINDER_1.
			String itemName = "CYLINDER_" + ctr;
			Pair<Points.Point3d, RvProject> pair = m_seeds.get(currRecordIndex);
			cylHelper.setSearchPivot(pair.getKey(), pair.getValue());

			// The exclusion list passed here already contains the embedding volumes of earlier
			// detections, so already found shapes are not found again.
			RvDEItem detectedItem = RvAlgoCylinderDetection.detectCylinderOrTubeItem(cylHelper, m_exclusionVolumes, m_bFilteredWithMask, m_mask, parentGsNode, null, 
					m_bUpdateOnTheFly, true, true, true, false, "");
			if(detectedItem != null)
			{

				// The fit uses the same exclusion volumes and mask as the detection itself.
				RvMeanSquareFitParameters fitResults = detectedItem.computeFitResults(cylHelper.getSpatialIndexingHelpers(), m_exclusionVolumes, m_bFilteredWithMask, m_mask);
				if(fitResults != null)
				{
					detectedItem.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
				}
				
				// Rename the item
				detectedItem.name(itemName, true);

				// Add the volume to the clash detection list
				m_detectedVolumes.add(new ClashContainer(detectedItem, detectedItem.getRelatedProject()));
				
				if(m_bExcludeDetectedCylindersForFurtherSearch)
				{
					RvDEItem embeddingVolume = null;
					if(detectedItem instanceof RvGenericTubeItem)
					{
						RvGenericTubeItem detectedTube = (RvGenericTubeItem)detectedItem;
						// Widened radius: with a neighborhood ratio of 0.2 and a tube radius of
						// 0.05, the embedding tube gets radius 0.06 along the same vertices.
						double enhancedRadius = (1+RvAlgoSettings.ratioCylinderRadiusNeighborhood)*detectedTube.getRadiusTube(false);
						RvGenericTubeItem embeddingTube = new RvGenericTubeItem(null, m_project);
						List<Points.Point3f> vertices = detectedTube.getCopyCalculatedVertices(false);
						embeddingTube.setGeometry_DUM(vertices, enhancedRadius);
						embeddingVolume = embeddingTube;
					}
					else
					{
						RvGenericCylinderItem detectedCyl = (RvGenericCylinderItem)detectedItem;
						// The diameter is halved to a radius before widening: diameter 0.3 with
						// ratio 0.2 gives 0.18.
						double enhancedRadius = (1+RvAlgoSettings.ratioCylinderRadiusNeighborhood)*detectedCyl.getDiameter(false)/2;
						RvGenericCylinderItem embeddingCyl = new RvGenericCylinderItem(null, m_project);
						// Reuses the two centers read from the detected cylinder, so only the
						// radius grows.
						embeddingCyl.set_DUM(detectedCyl.getCenter_double(/*spaceType*/0, false), detectedCyl.getCenter_double(/*spaceType*/1, false), enhancedRadius);

						embeddingVolume = embeddingCyl;
					}
					if(embeddingVolume != null)
					{
						// Creation is finalized before the volume is used for containment tests
						// and clipping.
						embeddingVolume.doneCreating_DUM();
						// Links the exclusion volume back to the item it surrounds.
						embeddingVolume.addMetadata("item", detectedItem, false);
						
						// Add the volume to the exclusion list
						m_exclusionVolumes.add(new ClippingContainer(embeddingVolume, RvClippingManager.ClippingState.EXCLUDE));

						// Seeds lying inside the embedding volume need no further processing
						for(int k = currRecordIndex + 1; k < nbSeeds; k++)
						{
							if(m_processedFlags[k] == false)
							{
								pair = m_seeds.get(k);
								Points.Point3d seed = RvProjectManager.getPoint(pair.getKey(), pair.getValue(), embeddingVolume.getRelatedProject());
								if(embeddingVolume.contains_raw(seed.getX(), seed.getY(), seed.getZ()))
								{
									m_processedFlags[k] = true;
								}
							}
						}
					}
				}
				
				m_failedFlags[currRecordIndex] = false;
				ctr++;
			}
			else
			{
				m_failedFlags[currRecordIndex] = true;
			}
			
			// Set whether detection succeeded or failed, so a seed is never retried.
			m_processedFlags[currRecordIndex] = true;

			setCancellable(true);
			currRecordIndex++;
			
			boolean bNothingElseToProcess = true;
			// Jumps to the next unprocessed seed, skipping those absorbed by embedding volumes;
			// when none remain the loop ends.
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
			// Progress is the share of seed indices already passed: with 8 seeds and next index 3,
			// this gives 37.
			progress = (int)(100.0f * currRecordIndex/nbSeeds);
			if(progress%1 == 0 && progress != 0)
			{
				setPercent(Math.min(progress, 100));
				publish(Math.min(progress,100));
			}
			
			currProgress = progress;
			setPercent(Math.min(progress,100));

			Rvlog.logger.debug("currRecordIndex = " + currRecordIndex);
			if(currRecordIndex >= nbSeeds)
			{
				bDone = true;
				break;
			}
		}

		// Reaching this point means every seed was processed, so progress is set to 100.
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
		
		// The running notification is moved to 100, then replaced by a completion notification.
		m_notifManager.updateNotification(m_myNotif, "Detection terminée !", 100);
		m_notifManager.deleteNotification(m_myNotif);
		m_notifManager.createAndAddNotification("Detection terminée !", test);

		return null;
	}
	 
	@Override
	public  void cancelMe()
	{
		// The base cancellation runs first, then the bar is hidden and the start notification is
		// replaced by a cancellation message.
		super.cancelMe();
		if(m_progressBar != null)
		{
			m_progressBar.setMyComponentsVisible(false);
		}
		m_notifManager.deleteNotification(m_myNotif);
		m_notifManager.createAndAddNotification("L'extraction a été annulée");
		
	}
}
