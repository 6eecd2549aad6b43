package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvSphereItem;

import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.orga.RvMessageManager;

/** A RvPrimSphere primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimSphere extends RvPrimitive {

	public double diameter = 0.;

	public RvPrimSphere(RvMessageManager msgMgr) {
		super("Sphere".toUpperCase(), msgMgr);
	}

	/**
	 * A sphere of the given radius centered on the origin: an icosahedron whose faces are split in
	 * four recursionLevel times, the new vertices pushed onto the sphere.
	 */
	public static RvPrimIndexedMesh getSphereMesh(int recursionLevel, double radius) {
		List<Vector3d> vertices = new ArrayList<>();
		List<int[]> faces = icosphere(recursionLevel, vertices);
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		for (Vector3d v : vertices) {
			mesh.addVertex(radius * v.x, radius * v.y, radius * v.z);
		}
		for (int[] f : faces) {
			mesh.addFace(f);
		}
		mesh.compile();
		return mesh;
	}

	/**
	 * The unit directions of the icosphere of the recursion level that lie within halfAngle
	 * (radians) of the axis (all of them without an axis); with bOnlyPositiveSide, only those on
	 * the side of the axis (of Z without an axis).
	 */
	public static Vector3f[] getOutwardsDirections(int recursionLevel, @Nullable Vector3f axis, double halfAngle, boolean bOnlyPositiveSide) {
		List<Vector3d> vertices = new ArrayList<>();
		icosphere(recursionLevel, vertices);
		Vector3d ref = (axis != null) ? new Vector3d(axis) : new Vector3d(0, 0, 1);
		ref.normalize();
		double cosMax = Math.cos(halfAngle);
		List<Vector3f> result = new ArrayList<>();
		for (Vector3d v : vertices) {
			double cos = v.dot(ref);
			if (axis != null && cos < cosMax) continue;
			if (bOnlyPositiveSide && cos < 0) continue;
			result.add(new Vector3f(v));
		}
		return result.toArray(new Vector3f[0]);
	}

	/**
	 * Adds the unit direction unless the list holds it already (or, with bOppositeIsSame, its
	 * opposite), within the angle epsilon.
	 */
	public static void addDirectionIfRelevant(Vector3f direction, List<Vector3f> directions, boolean bOppositeIsSame) {
		if (direction == null || direction.length() == 0) return;
		Vector3f d = new Vector3f(direction);
		d.normalize();
		double cosEps = Math.cos(RvAlgoSettings.angleRadianEpsilon);
		for (Vector3f other : directions) {
			double cos = d.dot(other);
			if (cos >= cosEps || (bOppositeIsSame && -cos >= cosEps)) return;
		}
		directions.add(d);
	}

	/** Fills the unit vertices of the icosphere and returns its triangles. */
	private static List<int[]> icosphere(int recursionLevel, List<Vector3d> vertices) {
		double t = (1 + Math.sqrt(5)) / 2;
		double[][] ico = { { -1, t, 0 }, { 1, t, 0 }, { -1, -t, 0 }, { 1, -t, 0 }, { 0, -1, t }, { 0, 1, t }, { 0, -1, -t }, { 0, 1, -t },
				{ t, 0, -1 }, { t, 0, 1 }, { -t, 0, -1 }, { -t, 0, 1 } };
		for (double[] v : ico) {
			Vector3d u = new Vector3d(v[0], v[1], v[2]);
			u.normalize();
			vertices.add(u);
		}
		List<int[]> faces = new ArrayList<>(List.of(new int[] { 0, 11, 5 }, new int[] { 0, 5, 1 }, new int[] { 0, 1, 7 }, new int[] { 0, 7, 10 },
				new int[] { 0, 10, 11 }, new int[] { 1, 5, 9 }, new int[] { 5, 11, 4 }, new int[] { 11, 10, 2 }, new int[] { 10, 7, 6 },
				new int[] { 7, 1, 8 }, new int[] { 3, 9, 4 }, new int[] { 3, 4, 2 }, new int[] { 3, 2, 6 }, new int[] { 3, 6, 8 },
				new int[] { 3, 8, 9 }, new int[] { 4, 9, 5 }, new int[] { 2, 4, 11 }, new int[] { 6, 2, 10 }, new int[] { 8, 6, 7 },
				new int[] { 9, 8, 1 }));
		for (int level = 0; level < recursionLevel; level++) {
			Map<Long, Integer> middles = new HashMap<>();
			List<int[]> split = new ArrayList<>();
			for (int[] f : faces) {
				int a = middle(f[0], f[1], vertices, middles), b = middle(f[1], f[2], vertices, middles), c = middle(f[2], f[0], vertices, middles);
				split.add(new int[] { f[0], a, c });
				split.add(new int[] { f[1], b, a });
				split.add(new int[] { f[2], c, b });
				split.add(new int[] { a, b, c });
			}
			faces = split;
		}
		return faces;
	}

	private static int middle(int i, int j, List<Vector3d> vertices, Map<Long, Integer> middles) {
		long key = ((long) Math.min(i, j) << 32) | Math.max(i, j);
		return middles.computeIfAbsent(key, k -> {
			Vector3d m = new Vector3d(vertices.get(i));
			m.add(vertices.get(j));
			m.normalize();
			vertices.add(m);
			return vertices.size() - 1;
		});
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvSphereItem item = new RvSphereItem(appState, project);
		initItem(item);
		item.setRadius_DUM(diameter / 2, true);
		// placing the center makes the sphere valid
		item.setCenterTransformation_DUM((float) transformMatrix.m03, (float) transformMatrix.m13, (float) transformMatrix.m23);
		return finishItem(item, bCompleteCreation);
	}
}
