package algo.primitives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * The computed geometry of a generic cone about Z: the bottom section centred at (-xOffset/2,
 * -yOffset/2, -height/2), the top one at (xOffset/2, yOffset/2, height/2), each section plane
 * tilted by its shear angles (radians): z grows by tan(xShear) along X and tan(yShear) along Y.
 */
public class RvAlgoConeParameters
{
	/** Half the opening angle of the cone, 0 for a cylinder */
	public float m_halfAngle;
	/** Distance between the centres of the sections */
	public float m_axisLength;
	/** Outward unit normals of the section planes */
	public Vector3d m_nBottomLocal;
	public Vector3d m_nTopLocal;
	/** Origin at the bottom centre, vertical axis towards the top centre */
	public RvCartesianSystem m_axisCartesian;
	/**
	 * Points of the circles of the sections perpendicular to the axis, in the same direction from
	 * the axis: the segment between them is a generatrix of the cone.
	 */
	public Point3f cercleProjTopSeed;
	public Point3f cercleProjBotSeed;

	private float m_diameterTop, m_diameterBottom, m_xOffset, m_yOffset, m_height;
	private int m_nbSubdiv;

	/** The parameters of the cone of these dimensions; nbSubdiv points a section for its mesh */
	public static RvAlgoConeParameters getConeParameters(float diameterTop, float diameterBottom, float xOffset, float yOffset, float height,
			float xTopShear, float yTopShear, float xBottomShear, float yBottomShear, int nbSubdiv)
	{
		RvAlgoConeParameters params = new RvAlgoConeParameters();
		params.m_diameterTop = diameterTop;
		params.m_diameterBottom = diameterBottom;
		params.m_xOffset = xOffset;
		params.m_yOffset = yOffset;
		params.m_height = height;
		params.m_nbSubdiv = Math.max(3, nbSubdiv);

		params.m_nTopLocal = new Vector3d(-Math.tan(xTopShear), -Math.tan(yTopShear), 1);
		params.m_nTopLocal.normalize();
		params.m_nBottomLocal = new Vector3d(Math.tan(xBottomShear), Math.tan(yBottomShear), -1);
		params.m_nBottomLocal.normalize();

		Point3d bottom = new Point3d(-xOffset / 2.0, -yOffset / 2.0, -height / 2.0);
		Point3d top = new Point3d(xOffset / 2.0, yOffset / 2.0, height / 2.0);
		Vector3d axis = new Vector3d();
		axis.sub(top, bottom);
		params.m_axisLength = (float) axis.length();
		params.m_axisCartesian = new RvCartesianSystem();
		params.m_axisCartesian.setOrigin(bottom);
		params.m_axisCartesian.setVerticalAxis(axis, false);

		double rTop = diameterTop / 2.0, rBottom = diameterBottom / 2.0;
		params.m_halfAngle = params.m_axisLength > 0 ? (float) Math.atan(Math.abs(rBottom - rTop) / params.m_axisLength) : 0f;

		Vector3d u = params.m_axisCartesian.axisX_double();
		u.normalize();
		params.cercleProjTopSeed = new Point3f((float) (top.x + rTop * u.x), (float) (top.y + rTop * u.y), (float) (top.z + rTop * u.z));
		params.cercleProjBotSeed = new Point3f((float) (bottom.x + rBottom * u.x), (float) (bottom.y + rBottom * u.y), (float) (bottom.z + rBottom * u.z));
		return params;
	}

	/**
	 * The points of a section (index 0 the bottom one, 1 the top one): its circle about the centre,
	 * raised onto the section's plane of the given normal.
	 */
	public static List<Point3f> getSectionLocal(int index, Vector3d nTopLocal, Vector3d nBottomLocal, float diameterTop, float diameterBottom,
			float xOffset, float yOffset, float height, int nbSubdiv)
	{
		int n = Math.max(3, nbSubdiv);
		float sign = index == 0 ? -0.5f : 0.5f;
		float cx = sign * xOffset, cy = sign * yOffset, cz = sign * height;
		Vector3d normal = index == 0 ? nBottomLocal : nTopLocal;
		double radius = (index == 0 ? diameterBottom : diameterTop) / 2.0;
		List<Point3f> section = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
		{
			double a = 2 * Math.PI * i / n;
			double x = radius * Math.cos(a), y = radius * Math.sin(a);
			double z = normal.z != 0 ? -(normal.x * x + normal.y * y) / normal.z : 0;
			section.add(new Point3f((float) (cx + x), (float) (cy + y), (float) (cz + z)));
		}
		return section;
	}

	/** The mesh of the side, closed by the bottom (withLids[0]) and top (withLids[1]) sections */
	public RvPrimIndexedMesh getMesh(boolean[] withLids)
	{
		List<Point3f[]> rings = new ArrayList<>();
		for (int index = 0; index < 2; index++)
		{
			List<Point3f> section = getSectionLocal(index, m_nTopLocal, m_nBottomLocal, m_diameterTop, m_diameterBottom, m_xOffset, m_yOffset, m_height, m_nbSubdiv);
			rings.add(section.toArray(new Point3f[0]));
		}
		boolean[] lids = withLids != null ? Arrays.copyOf(withLids, 2) : new boolean[2];
		return RvAlgoRingMesh.fromRings(rings, true, lids[0], lids[1]);
	}
}
