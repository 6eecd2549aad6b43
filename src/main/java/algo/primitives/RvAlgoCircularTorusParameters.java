package algo.primitives;

import java.util.List;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.model.primitives.RvPrimIndexedMesh;

/**
 * The computed geometry of a portion of circular torus about Z, swept from the X axis: its tube,
 * its end faces, its measures and its points (one ring of the tube a slice).
 */
public class RvAlgoCircularTorusParameters
{
	/** Radius of the tube */
	public float calculatedRadius;
	/** Radius of the circle of the tube's centres */
	public float calculatedD;
	/** Centre and outward normal of the first end face (angle 0) and of the last one */
	public Point3f calculatedC1;
	public Vector3f calculatedN1;
	public Point3f calculatedC2;
	public Vector3f calculatedN2;
	/** Lateral area and volume */
	public float calculatedArea;
	public float calculatedVolume;
	public int calculatedNbPoints;
	public int calculatedNbTriangles;
	/** The rings of the tube, one after the other */
	public Point3f[] calculatedPoints;

	/** The rings of the tube, kept for the mesh */
	List<Point3f[]> m_rings;
	/** Whether the torus is whole, without end faces */
	boolean m_bWhole;

	/** The mesh of the tube, closed at both ends when asked and the torus is not whole */
	public RvPrimIndexedMesh getMesh(boolean bWithSections)
	{
		return RvAlgoRingMesh.fromRings(m_rings, true, bWithSections && !m_bWhole, bWithSections && !m_bWhole);
	}
}
