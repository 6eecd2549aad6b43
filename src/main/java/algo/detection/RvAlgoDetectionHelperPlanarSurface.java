package algo.detection;

import util.components.RvProgressBar;

import tuples.Vectors.Vector3d;

/**
 * Algo helper for the plane detection: the options of the polygon searched (holes, rectangle,
 * simplified contour, texture) and the progress bar of the job.
 */
public class RvAlgoDetectionHelperPlanarSurface extends RvAlgoDetectionHelper {

	public boolean bWithHoles;
	public boolean bRectangular;
	public boolean bCreateTextures;
	/** Whether the textures are taken from the panoramic images. */
	public boolean bUsingPanoForTextures;
	public boolean simplifyPolygon = false;

	/** The direction from the pivot towards the viewpoint. */
	public Vector3d searchTowards;

	/** The progress bar of the job, if any, and the range the detection moves it by. */
	public final RvProgressBar progressBar;
	public final double progressRange;

	public RvAlgoDetectionHelperPlanarSurface(RvDetectionFactory.RvDetectionJob detectionJob, boolean bWithHoles, boolean bRectangular,
			boolean bCreateTextures, boolean bUsingPanoForTextures) {
		super(detectionJob);
		this.bWithHoles = bWithHoles;
		this.bRectangular = bRectangular;
		this.bCreateTextures = bCreateTextures;
		this.bUsingPanoForTextures = bUsingPanoForTextures;
		this.progressBar = (detectionJob != null) ? detectionJob.progressBar : null;
		this.progressRange = (detectionJob != null) ? detectionJob.progressRange : 0;
	}
}
