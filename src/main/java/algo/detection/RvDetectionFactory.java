package algo.detection;

import app.appstate.RvSelectionManager;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import octree.RvPointCloudOctreeNode;

import pov.RvLocator;

import resource.RvDepthBuffer;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;

/**
 * The Class RvDetectionFactory is dedicated to creation, management and execution of detection jobs.
 */
public class RvDetectionFactory {
    
	/** The thread factory. */
	private static final ThreadFactory factory = (Runnable r) -> {
        Thread t = new Thread(r);
        t.setName("Automatic detection thread");
        return t;
    };
    
    /** The job manager. */
    private static final ScheduledExecutorService s_jobManager;
    
    /** Stack of jobs waiting for execution. */
    private static List<RvDetectionJob> s_jobStack = new ArrayList<>();
    
    /** The job execution schedule if any is ongoing. */
    private static ScheduledFuture<?> s_schedule;
    
    /** Stack of jobs currently running. */
    private static List<RvDetectionJob> s_runningJobs = new ArrayList<>();
    
    /** List of the automatic detection listeners. */
    private static List<RvDetectionListener> s_listeners = new CopyOnWriteArrayList<>();
    
    // static constructor
	static {
        // A single worker thread runs the polling task, every detection job and everything passed
        // to submitCallable, so they never overlap; a long detection delays all of them.
        s_jobManager = Executors.newSingleThreadScheduledExecutor(factory);
        
        // Polls the queue immediately and then every 50 ms. A run that overruns the period delays
        // the next one and never runs beside it.
        s_schedule = s_jobManager.scheduleAtFixedRate(RvDetectionFactory::manageDetectionJobs, 
        		0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Checks if is a job is currently waiting or running.
     *
     * @return true, if is job currently waiting or running
     */
    public static boolean isJobWaitingOrRunning() {
		boolean bJobWaitingOrRunning = false;
		synchronized (s_jobStack) {
			bJobWaitingOrRunning = s_jobStack.size() > 0;
		}
		if ( bJobWaitingOrRunning ) {
			
		} else {
			synchronized (s_runningJobs) {
				bJobWaitingOrRunning = s_runningJobs.size() > 0;
			}
		}
		return bJobWaitingOrRunning;
	}
	
	/**
	 * Adds a detection listener.
	 *
	 * @param listener the listener to add
	 */
	public static void addDetectionListener(RvDetectionListener listener) {
		// The contains check keeps a listener from being registered twice and so notified twice
		// per event.
		if ( s_listeners.contains(listener) )
		    return;
		
		s_listeners.add(listener);
	}
	
	/**
	 * Removes a detection listener.
	 *
	 * @param listener the listener to remove
	 */
	public static void removeDetectionListener(RvDetectionListener listener) {
		if (!s_listeners.contains(listener))
		    return;
		
		s_listeners.remove(listener);
	}
	
	/**
	 * Propagates a detection event to all listener added.
	 *
	 * @param event the event
	 */
	public static void fireEvent(RvDetectionEvent event) {
		if ( event == null )
		    return;
		
		// and call the listeners
		if ( RvUtil.isNullOrEmpty(s_listeners) )
		    return;
		
        // CopyOnWriteArrayList iterates over a snapshot, so listeners may add or remove themselves
        // during dispatch. A listener that throws is logged and the rest are still notified.
        for (RvDetectionListener l: s_listeners) {
            try {
                l.onEventDetection(event);
            } catch (Exception e) {
                Rvlog.logger.error("error in fireEvent when firing on a " 
                + l.getClass().getSimpleName());
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }
	
    /**
     * Submit a callable to the job manager.
     *
     * @param <T> the generic type
     * @param c the c
     * @return the future for notifying request termination 
     */
    public static <T> Future<T> submitCallable(Callable<T> c) {
        // Queued on the detection thread, so it runs only after the polling tick or job in
        // progress finishes.
        return s_jobManager.submit(c);
    }
    
    /**
     * Submit a basic job to the job manager.
     *
     * @param r the r
     * @return the future for notifying request termination 
     */
    public static Future<?> submitCallable(Runnable r) {
        return s_jobManager.submit(r);
    }
	
    /**
     * Push a detection job on the job stack, manager being scheduled by default.
     *
     * @param me the me
     */
    public static void pushJob(RvDetectionJob me) {
		// Locks the queue, then the schedule. Polling is restarted if it was cancelled or
		// finished, so a pushed job is always picked up.
		synchronized (s_jobStack) {
			synchronized (s_schedule) {
				if ( s_schedule == null || s_schedule.isCancelled()
						|| s_schedule.isDone() ) {
					s_schedule = s_jobManager.scheduleAtFixedRate( () -> manageDetectionJobs(),
							0, 50, TimeUnit.MILLISECONDS );
				}
		    }
			// Appended at the end and taken from index 0, so jobs run in submission order.
			s_jobStack.add(me);
		}
	}

	/**
	 * Manage the detection jobs running in background.
	 */
	private static void manageDetectionJobs() {
		// Catches everything because an exception escaping a scheduleAtFixedRate task cancels all
		// later runs, which would stop the queue from ever being polled again.
		try {
			long timeStarted = System.currentTimeMillis();
			
			RvDetectionJob job = null;
			// get next job
			synchronized (s_jobStack) {
				if ( !s_jobStack.isEmpty() ) {
					// Only one job is taken per tick; the next one waits for a later tick.
					job = s_jobStack.get(0);
					s_jobStack.remove(job);
				}
			}
			if ( job != null ) {
				// add the job to the running stack
				synchronized (s_runningJobs) {
					// The contains check keeps a job from being listed twice as running.
					if ( !s_runningJobs.contains(job) )
						s_runningJobs.add(job);
				}
				
				try {
					// A job run from the queue is always treated as the first item.
					doDetectionJob(job, 1);
				} finally {
					// remove the termination requested job from the running jobs stack, also
					// when the detection failed
					job.terminate(true);
				}
				
				// After every job, including one that returned an error message.
				if (RvSelectionManager.getCurrent()!=null)
					RvSelectionManager.getCurrent().refreshPM();
				
				long l = System.currentTimeMillis() - timeStarted;
			}
		} catch (Throwable t) {
			Rvlog.logger.error( Rvlog.toString(t));
		}
	}

	/**
	 * Removes the job.
	 *
	 * @param job the job
	 */
	public static void removeJob(@NotNull RvDetectionJob job) {
		// Removes the job from both the queue and the running list. Missing entries are ignored.
		synchronized (s_jobStack) {
			if ( !s_jobStack.isEmpty() )
				s_jobStack.remove(job);
		}
		synchronized (s_runningJobs) {
			s_runningJobs.remove(job);
		}
	}
	
	/**
	 * Detection job.
	 *
	 * @param event the job
	 * @param itemIndex the item index among the other detected items being detected
	 * @return a message if needed
	 */
	public static String doDetectionJob(@NotNull RvDetectionJob event, int itemIndex) {
		// Read before running so the bar ends at start plus range whatever the algorithm set in
		// between.
		int progressAtStart = (int)RvProgressBar.getProgress( event.progressBar );
		String returnMsg = null;
		// compute pivot if needed
		if ( event.pivot == null
				&& event.mousePosition != null 
				&& event.canvas != null
				&& event.canvas.panel() != null) 
		{
    		// The pivot is picked from the mouse position only when the job was created without
    		// one. If nothing is hovered it stays null, and every type then returns the no-point
    		// message.
    		RvPickPointInfo rec = event.canvas.panel().getHoveredPointOfTheCloud(
    				event.mousePosition.x, event.mousePosition.y,
    				RvDepthBuffer.DepthBufferPointQuality.STANDARD, true,
    				event.bFilteredWithMask, event.mask,
    				false
    			);
    		event.pivot = rec != null
    				? rec.getPoint()
    				: null;
   			if ( event.pivot != null ) {
   				// Picking gives common coordinates; the algorithms expect coordinates of
   				// pivotRefProject. pivotTowards is the unit vector from the pivot to the camera
   				// eye.
   				event.pivot = IRvProject.common2Data(event.pivot, event.pivotRefProject);
   				Points.Point3d eye = event.canvas.getCameraCoordinates(event.pivotRefProject);
   				event.pivotTowards = RvUtilGeom.vecteurUnitaire(event.pivot, eye);
   			}
		}
		Path algoResultPath = event.algoResultDirectory != null
				? event.algoResultDirectory
				: null;
		// An unrecognised type runs nothing, returns null and still completes the progress bar.
		switch( event.detectionType ) {
			case RvDetectionJob.TYPE_CYLINDER :
				if ( event.pivot == null ) {
					returnMsg = "Aucun point trouvé sous le curseur...";
				} else {
					// The cylinder algorithm records the octree nodes it had to load here. Only
					// the values are unloaded afterwards, and null values are skipped.
					Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
					returnMsg = RvAlgoCylinderDetection.detectCylinder(event,  
							itemIndex,
							temporarilyLoadedOctreeNodes);
					for (Map.Entry<RvPointCloudOctreeNode, 
							RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet()) 
					{
						// unload the temporarily loaded octree nodes
						RvPointCloudOctreeNode node = entry.getValue();
						if ( node != null )
							node.unloadNodeEigenPointCloud();
					} // end of for()
				}
				break;
				
			case RvDetectionJob.TYPE_PLANE :
				if ( event.pivot == null ) {
					returnMsg = "Aucun point trouvé sous le curseur...";
				} else {
					returnMsg = RvAlgoPlaneDetection.detectStructurePlane(event,
							event.spatialIndexingHelpers,
							event.pivot,
							event.pivotTowards,
							event.pivotRefProject,
							2,
							event.bFilteredWithMask, 
							event.mask, 
							algoResultPath,
							event.userData,
							event.parentGsNode,
							itemIndex);
				}
				break;
				
			case RvDetectionJob.TYPE_SPHERE :
				if ( event.pivot == null ) {
					returnMsg = "Aucun point trouvé sous le curseur...";
				} else {
					returnMsg = RvAlgoSphere.detectSphere(event,
							event.spatialIndexingHelpers, 
							event.pivot,
							event.pivotTowards,
							event.pivotRefProject,
							2, 
							event.bFilteredWithMask, 
							event.mask, 
							algoResultPath,
							event.userData,
							event.parentGsNode,
							itemIndex);
				}
				break;
		
		}
		
		// Example: a job created with start 20 and range 30 leaves the bar at 50 and no longer
		// indeterminate.
		if ( event.progressBar != null ) {
			RvProgressBar.setProgress( event.progressBar, progressAtStart + event.progressRange );
			event.progressBar.setIndeterminate( false );
		}
		RvProgressBar.undisplay( event.progressBar );

		return returnMsg;
	}

	/**
	 * Creates the job.
	 *
	 * @param detectionType the detection type
	 * @param resultName the name of the detection result
	 * @param canvas3D the canvas 3D
	 * @param pInRefProject the p in reference project
	 * @param refProject the reference project
	 * @param detectionParams the detection parameters 
	 * @param mousePosition the mouse position on the canvas
	 * @param locator the locator
	 * @param parentGsNode the parent node in the group structure tree
	 * @param rootResultPath the root result path
	 * @param progressBar the progress bar being update if needed
	 * @param actionName the action name
	 * @param progressStart the progress start
	 * @param progressRange the progress range
	 * @return the detection job
	 */
	public static RvDetectionJob createJob(int detectionType, 
				String resultName,
				RvCanvas3D canvas3D, 
				Points.Point3d pInRefProject, 
				RvProject refProject, 
				Object detectionParams, 
				Point mousePosition,
				RvLocator locator,
				@NotNull RvGroupStructureNode parentGsNode,
				Path rootResultPath,
				RvProgressBar progressBar,
				String actionName,
				double progressStart,
				double progressRange
	) {
		// Searches every currently loaded spatial indexing helper.
		return createJob(detectionType, 
				resultName, 
				canvas3D, 
				pInRefProject, 
				refProject,
				RvProjectManager.getAllLoadedSpatialIndexingHelpers(),
				detectionParams, 
				mousePosition, 
				locator, 
				parentGsNode, 
				rootResultPath, 
				progressBar, 
				actionName,
				progressStart,
				progressRange);		
	}
		
	/**
	 * Creates the job.
	 *
	 * @param detectionType the detection type
	 * @param resultName the name of the detection result
	 * @param canvas3D the canvas 3D
	 * @param pInRefProject the p in reference project
	 * @param refProject the reference project
	 * @param sihs the spatial indexing helpers
	 * @param detectionParams the detection parameters 
	 * @param mousePosition the mouse position on the canvas
	 * @param locator the locator
	 * @param parentGsNode the parent node in the group structure tree
	 * @param rootResultPath the root result path
	 * @param progressBar the progress bar being update if needed
	 * @param actionName the action name
	 * @param progressStart the progress start
	 * @param progressRange the progress range
	 * @return the detection job
	 */
	public static RvDetectionJob createJob(int detectionType, 
			String resultName,
			RvCanvas3D canvas3D, 
			Points.Point3d pInRefProject, 
			RvProject refProject, 
			List<RvSpatialIndexingHelper> sihs,
			Object detectionParams, 
			Point mousePosition,
			RvLocator locator,
			@NotNull RvGroupStructureNode parentGsNode,
			Path rootResultPath,
			RvProgressBar progressBar,
			String actionName,
			double progressStart,
			double progressRange
	) {	
		// pivotTowards is set only when both a canvas and a point are given. With a point but no
		// canvas it stays null, because doDetectionJob recomputes it only when the pivot is
		// missing.
		Points.Point3d eye = canvas3D != null
				? canvas3D.getCameraCoordinates(refProject)
				: null;
		Vectors.Vector3d pivotTowards = null;
		if ( eye != null
			&& pInRefProject != null ) 
		{
			pivotTowards = RvUtilGeom.vecteurUnitaire(pInRefProject, eye);
		} 
		
		RvDetectionJob job = new RvDetectionJob(
				resultName, 
				progressBar,
				actionName, 
				progressStart, 
				progressRange, 
				pivotTowards, 
				detectionParams,
				detectionType, 
				pInRefProject, 
				refProject, 
				mousePosition, 
				canvas3D, 
				locator,
				sihs);

		// The result folder exists only in debug mode with a root path. Example: root "out", group
		// path "a/b", name "P1" gives out/a/b/P1; without a name "_tmp" is used. It is emptied, so
		// output from an earlier job with the same name is discarded.
		if ( Feature.DebugMode.isAvailable()
				&& rootResultPath != null )
		{			
			String groupPath = parentGsNode.getItemGroup().path();
			Path resultPath = rootResultPath;
			resultPath = resultPath.resolve( groupPath );
			resultPath = resultPath.resolve( job.name != null 
					? job.name 
					: "_tmp" 
				);
			RvUtilFile.ensureFolderExists(resultPath, false);
			job.algoResultDirectory = resultPath;
			RvUtilFile.ensureEmptyDirectory( job.algoResultDirectory, false );
		}

		// Set here because the constructor does not take the parent node.
		job.parentGsNode = parentGsNode;
		return job;
	}

	/**
	 * The Class RvDetectionJob.
	 */
	public static class RvDetectionJob {
		
		/** The Constant TYPE_CYLINDER. */
		public static final int TYPE_CYLINDER = 1;
		
		/** The Constant TYPE_PLANE. */
		public static final int TYPE_PLANE = 2;
		
		/** The Constant TYPE_SPHERE. */
		public static final int TYPE_SPHERE = 3;
		
		/** The job name. */
		public String name;
		
		/** The user data. */
		public Object userData;
		
		/** The detection type {TYPE_CYLINDER, TYPE_PLANE, TYPE_SPHERE}. */
		public int detectionType;
		
		/** The terminated job indicator. */
		protected boolean isTerminated;
		
		/** The pick point in the 3D data reference project coordinate system. */
		public Points.Point3d pivot;
		
		/** The direction of the pivot towards the current CV viewpoint. */
		public Vectors.Vector3d pivotTowards;
		
		/** The live or virtual cloud project the pivot coordinate system refers to. */
		public RvProject pivotRefProject;
		
		/** The mouse position corresponding to pInRefProject. */
		public Point mousePosition;

		/** The canvas 3D. */
		public RvCanvas3D canvas;  
		
		/** The spatial indexing helpers. */
		public List<RvSpatialIndexingHelper> spatialIndexingHelpers;
		
		/** The filtering status. */
		public boolean bFilteredWithMask;
		
		/** The active filtering mask. */
		public int mask;
		
		/** The locator whose pov must be changed after detection if any. */
		public RvLocator sourceLocator;
		
		/** The algorithm helper. */
		public RvAlgoDetectionHelper helper;
		
		/** The progress bar being update if any. */
		public RvProgressBar progressBar;
		
		/** The range used for progressing within the progress bar. */
		public double progressRange;

		/** The algo result directory if any. */
		public Path algoResultDirectory;

		/** The parent node in the group structure tree. */
		public RvGroupStructureNode parentGsNode;


		/**
		 * Requests job termination.
		 * <p>This action only flags the job as terminated; it does not stop
		 * the algorithm which must monitor the termination request</p>
		 */
		public void requestTerminate() {
			// Only sets the flag. The running algorithm must poll isTerminated() to stop early.
			isTerminated = true;
		}
		
		/**
		 * Terminates the job.
		 *
		 * @param bRemoveFromStack the remove from stack
		 */
		private void terminate(boolean bRemoveFromStack){
			// terminate the job and remove from the stack
			requestTerminate();
			// Drops the job from both the queue and the running list, so isJobWaitingOrRunning no
			// longer counts it.
			RvDetectionFactory.removeJob(this);
		}
		
		/**
		 * Checks if is terminated.
		 *
		 * @return true, if is terminated
		 */
		public boolean isTerminated() {
			return isTerminated;
		}
		
		/**
		 * Delete the algo result directory.
		 */
		public void deleteAlgoResultDirectory() {
			if ( this.algoResultDirectory != null ) {
				RvUtilFile.deleteDirNotSymLinks( this.algoResultDirectory, true );
			}			
		}

		/**
		 * Instantiates a new rv detection job.
		 */
		public RvDetectionJob() {
			// Leaves every field at its default. detectionType 0 matches no type, so
			// doDetectionJob runs nothing.
			super();
		}
		
		/**
		 * Instantiates a new rv detection job.
		 *
		 * @param name the name
		 * @param progressBar the progress bar
		 * @param actionName the action name
		 * @param progressStart the progress start
		 * @param progressRange the progress range
		 * @param pivotTowards the pivot towards
		 * @param userData the user data
		 * @param detectionType the detection type
		 * @param pivot the pivot in the active cloud's coordinate system
		 * @param pivotRefProject the project the pivot coordinate system refers to
		 * @param mousePosition the mouse position
		 * @param canvas the canvas
		 * @param sourceLocator the locator whose pov must be changed after detection if any
		 * @param sihs the spatial indexing helpers
		 */
		public RvDetectionJob(String name,
				RvProgressBar progressBar,
				String actionName,
				double progressStart,
				double progressRange,
				Vectors.Vector3d pivotTowards,
				Object userData,
				int detectionType,
				Points.Point3d pivot,
				RvProject pivotRefProject,
				Point mousePosition,
				RvCanvas3D canvas,
				RvLocator sourceLocator,
				List<RvSpatialIndexingHelper> sihs) {
			super();
			this.isTerminated = false;
			this.name = name;
			this.progressBar = progressBar; 
			// The bar is shown when the job is created, not when the worker thread starts it.
			RvProgressBar.prepareAndDisplay( progressBar, actionName, progressStart );
			this.progressRange = progressRange;
			// A job owning the whole 0 to 100 range shows an indeterminate bar; doDetectionJob
			// clears this when it finishes.
			if ( progressBar != null
					&& progressStart == 0 
					&& progressRange == 100 ) 
			{
				progressBar.setIndeterminate( true );
			}
			this.pivotTowards = pivotTowards;
			this.userData = userData;
			this.detectionType = detectionType;
			this.pivot = pivot;
			this.pivotRefProject = pivotRefProject;
			this.mousePosition = mousePosition;
			this.canvas = canvas;
			this.sourceLocator = sourceLocator;
			this.spatialIndexingHelpers = sihs;
		}
		
	} // end of class RvDetectionJob

} // end of class RvDetectionFactory
