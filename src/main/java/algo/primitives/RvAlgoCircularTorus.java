package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

/**
 * Geometry of the portions of circular torus about Z: from the X axis, swept by the angle, between
 * the inside and outside radii.
 */
public class RvAlgoCircularTorus
{
	/** The number of slices for the angle at the angular step, at least one */
	static int nbSlices(double angle, double angularStep)
	{
		return Math.max(1, (int) Math.ceil(Math.abs(angle) / angularStep));
	}

	/**
	 * @param angle       swept angle in [0, 2PI), 0 for the whole torus
	 * @param nbSubdiv    number of points of a ring of the tube
	 * @param angularStep the angle between two slices at most
	 */
	public static RvAlgoCircularTorusParameters getCircularTorusParameters(float angle, float insideRadius, float outsideRadius, int nbSubdiv, float angularStep)
	{
		double span = angle < 1e-6 ? 2 * Math.PI : angle;
		RvAlgoCircularTorusParameters params = new RvAlgoCircularTorusParameters();
		float r = 0.5f * Math.abs(outsideRadius - insideRadius);
		float d = 0.5f * (insideRadius + outsideRadius);
		params.calculatedRadius = r;
		params.calculatedD = d;
		params.calculatedC1 = new Point3f(d, 0, 0);
		params.calculatedN1 = new Vector3f(0, -1, 0);
		params.calculatedC2 = new Point3f((float) (d * Math.cos(span)), (float) (d * Math.sin(span)), 0);
		params.calculatedN2 = new Vector3f((float) -Math.sin(span), (float) Math.cos(span), 0);
		params.calculatedArea = (float) (2 * Math.PI * r * d * span);
		params.calculatedVolume = (float) (Math.PI * r * r * d * span);

		int n = Math.max(3, nbSubdiv);
		int nbSlices = nbSlices(span, angularStep);
		List<Point3f[]> rings = new ArrayList<>();
		for (int k = 0; k <= nbSlices; k++)
		{
			double t = span * k / nbSlices;
			double ct = Math.cos(t), st = Math.sin(t);
			Point3f[] ring = new Point3f[n];
			for (int i = 0; i < n; i++)
			{
				double a = 2 * Math.PI * i / n;
				double radial = d + r * Math.cos(a);
				ring[i] = new Point3f((float) (radial * ct), (float) (radial * st), (float) (r * Math.sin(a)));
			}
			rings.add(ring);
		}
		params.m_rings = rings;
		params.m_bWhole = angle < 1e-6;
		params.calculatedPoints = RvAlgoRingMesh.flatten(rings);
		params.calculatedNbPoints = params.calculatedPoints.length;
		params.calculatedNbTriangles = 2 * n * nbSlices;
		return params;
	}

	/** The centres of the slices of the tube, from the X axis to the angle */
	public static List<Point3f> getSliceCenters(float angle, float insideRadius, float outsideRadius, float angularStep)
	{
		float d = 0.5f * (insideRadius + outsideRadius);
		double span = angle < 1e-6 ? 2 * Math.PI : angle;
		int nbSlices = nbSlices(span, angularStep);
		List<Point3f> centers = new ArrayList<>(nbSlices + 1);
		for (int k = 0; k <= nbSlices; k++)
		{
			double t = span * k / nbSlices;
			centers.add(new Point3f((float) (d * Math.cos(t)), (float) (d * Math.sin(t)), 0));
		}
		return centers;
	}
}
