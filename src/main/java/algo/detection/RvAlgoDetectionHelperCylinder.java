package algo.detection;

import app.project.RvProject;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Algo helper for the cylinder and tube detection: the circle search parameters, the optional
 * constraints (a search axis, two boundary centres) and what to do beyond the seed cylinder.
 */
public class RvAlgoDetectionHelperCylinder extends RvAlgoDetectionHelper {

	/** The radius constraint of the circle searches. */
	public final RvAlgoCircleSearchParameters circleSearchParam;

	/** Whether the tube is searched on each side of the seed. */
	public boolean bTryToStrech = false;

	/** Whether elbows and extensions are searched. */
	public boolean bTryToPropagate = false;

	/** Whether the detected items are aligned on the axes. */
	public boolean minecraftMode = false;

	/** The cylinder the detection starts from, if any. */
	public RvGenericCylinderItem sourceCylinder;

	/** The cylinder calculated by the detection, if any. */
	public RvGenericCylinderItem calculatedCylinder;

	/** An imposed axis, in the data system of imposedSearchAxisRefProject. */
	public Vector3d imposedSearchAxis;
	public RvProject imposedSearchAxisRefProject;

	/** Imposed centres of the two ends, each in the data system of its project. */
	public Point3d imposedBoundaryC1;
	public Point3d imposedBoundaryC2;
	public RvProject imposedBoundaryC1RefProject;
	public RvProject imposedBoundaryC2RefProject;

	public RvAlgoDetectionHelperCylinder(RvDetectionFactory.RvDetectionJob detectionJob, boolean bUseRadiusConstraint, double radiusMin, double radiusMax) {
		super(detectionJob);
		circleSearchParam = new RvAlgoCircleSearchParameters(bUseRadiusConstraint, radiusMin, radiusMax);
	}

	/** @return the imposed first end in the data system of destProject, null if none */
	public Point3d getImposedC1(RvProject destProject) {
		return toProject(imposedBoundaryC1, imposedBoundaryC1RefProject, destProject);
	}

	/** @return the imposed second end in the data system of destProject, null if none */
	public Point3d getImposedC2(RvProject destProject) {
		return toProject(imposedBoundaryC2, imposedBoundaryC2RefProject, destProject);
	}
}
