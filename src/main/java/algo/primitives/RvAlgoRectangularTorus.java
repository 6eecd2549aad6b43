package algo.primitives;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

/**
 * Geometry of the portions of rectangular torus about Z: from the X axis, swept by the angle,
 * between the inside and outside radii, of the height (centred on the XY plane).
 */
public class RvAlgoRectangularTorus
{
	/**
	 * @param angle       swept angle in [0, 2PI), 0 for the whole torus
	 * @param angularStep the angle between two slices at most
	 */
	public static RvAlgoRectangularTorusParameters getRectangularTorusParameters(float angle, float insideRadius, float outsideRadius, float angularStep, float height)
	{
		double span = angle < 1e-6 ? 2 * Math.PI : angle;
		RvAlgoRectangularTorusParameters params = new RvAlgoRectangularTorusParameters();
		float d = 0.5f * (insideRadius + outsideRadius);
		float hz = 0.5f * height;
		params.calculatedD = d;
		params.calculatedHalfWidth = 0.5f * Math.abs(outsideRadius - insideRadius);
		params.calculatedC1 = new Point3f(d, 0, 0);
		params.calculatedN1 = new Vector3f(0, -1, 0);
		params.calculatedC2 = new Point3f((float) (d * Math.cos(span)), (float) (d * Math.sin(span)), 0);
		params.calculatedN2 = new Vector3f((float) -Math.sin(span), (float) Math.cos(span), 0);

		int nbSlices = RvAlgoCircularTorus.nbSlices(span, angularStep);
		List<Point3f[]> sections = new ArrayList<>();
		Vector3f[] normals = new Vector3f[4 * (nbSlices + 1)];
		for (int k = 0; k <= nbSlices; k++)
		{
			double t = span * k / nbSlices;
			float ct = (float) Math.cos(t), st = (float) Math.sin(t);
			sections.add(new Point3f[] {
					new Point3f(insideRadius * ct, insideRadius * st, -hz),
					new Point3f(outsideRadius * ct, outsideRadius * st, -hz),
					new Point3f(outsideRadius * ct, outsideRadius * st, hz),
					new Point3f(insideRadius * ct, insideRadius * st, hz) });
			normals[4 * k] = new Vector3f(-ct, -st, 0);
			normals[4 * k + 1] = new Vector3f(ct, st, 0);
			normals[4 * k + 2] = new Vector3f(ct, st, 0);
			normals[4 * k + 3] = new Vector3f(-ct, -st, 0);
		}
		params.m_sections = sections;
		params.calculatedNbSlices = nbSlices;
		params.calculatedPoints = RvAlgoRingMesh.flatten(sections);
		params.calculatedNormals = normals;
		params.calculatedNbPoints = params.calculatedPoints.length;
		params.calculatedNbTriangles = 8 * nbSlices;
		return params;
	}
}
