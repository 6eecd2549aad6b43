package algo.primitives;

import java.util.List;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.model.primitives.RvPrimIndexedMesh;

/**
 * The computed geometry of a portion of rectangular torus about Z, swept from the X axis: four
 * points a section (inner bottom, outer bottom, outer top, inner top), one section a slice limit,
 * with a normal a point for the inner and outer sides.
 */
public class RvAlgoRectangularTorusParameters
{
	/** Radius of the circle of the sections' centres */
	public float calculatedD;
	/** Half the radial width of a section */
	public float calculatedHalfWidth;
	/** Centre and outward normal of the first end face (angle 0) and of the last one */
	public Point3f calculatedC1;
	public Vector3f calculatedN1;
	public Point3f calculatedC2;
	public Vector3f calculatedN2;
	public int calculatedNbSlices;
	public int calculatedNbPoints;
	public int calculatedNbTriangles;
	public Point3f[] calculatedPoints;
	/** The normal of the side at each point: towards the axis for the inner points, away for the outer ones */
	public Vector3f[] calculatedNormals;

	List<Point3f[]> m_sections;

	/** The mesh of the four sides, closed at both ends when asked */
	public RvPrimIndexedMesh getMesh(boolean bWithSections)
	{
		return RvAlgoRingMesh.fromRings(m_sections, true, bWithSections, bWithSections);
	}
}
