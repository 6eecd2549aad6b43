package algo.primitives;

import java.util.List;

import org.jogamp.vecmath.Tuple3f;

import util.model.primitives.RvPrimIndexedMesh;

/**
 * Builds the mesh of a surface swept by rings of points of the same size (a torus, a cone, a
 * dish): quads between consecutive rings, and the first and last rings as lids if asked.
 */
class RvAlgoRingMesh
{
	/**
	 * @param rings       the rings, in sweeping order
	 * @param bClosedRing whether each ring is closed (its last point joins its first)
	 */
	static RvPrimIndexedMesh fromRings(List<? extends Tuple3f[]> rings, boolean bClosedRing, boolean bFirstLid, boolean bLastLid)
	{
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		int[][] indices = new int[rings.size()][];
		for (int i = 0; i < rings.size(); i++)
		{
			Tuple3f[] ring = rings.get(i);
			indices[i] = new int[ring.length];
			for (int j = 0; j < ring.length; j++)
				indices[i][j] = mesh.addVertex(ring[j].x, ring[j].y, ring[j].z);
		}
		for (int i = 0; i + 1 < rings.size(); i++)
		{
			int n = indices[i].length;
			int nbQuads = bClosedRing ? n : n - 1;
			for (int j = 0; j < nbQuads; j++)
			{
				int k = (j + 1) % n;
				mesh.addFace(indices[i][j], indices[i + 1][j], indices[i + 1][k], indices[i][k]);
			}
		}
		if (bFirstLid && !rings.isEmpty())
			mesh.addFace(indices[0]);
		if (bLastLid && !rings.isEmpty())
		{
			int[] last = indices[rings.size() - 1];
			int[] reversed = new int[last.length];
			for (int j = 0; j < last.length; j++)
				reversed[j] = last[last.length - 1 - j];
			mesh.addFace(reversed);
		}
		return mesh;
	}

	/** The points of the rings one after the other */
	static tuples.Points.Point3f[] flatten(List<? extends Tuple3f[]> rings)
	{
		int size = 0;
		for (Tuple3f[] ring : rings)
			size += ring.length;
		tuples.Points.Point3f[] points = new tuples.Points.Point3f[size];
		int k = 0;
		for (Tuple3f[] ring : rings)
			for (Tuple3f P : ring)
				points[k++] = new tuples.Points.Point3f(P);
		return points;
	}
}
