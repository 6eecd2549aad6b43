package algo.segmentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The contours of a set of cells of a grid: closed loops of cell corners, the set on their left,
 * so that the outer contour turns counterclockwise and the holes clockwise.
 */
class RvGrid2DContours
{
	/** The loops of the boundary of the cells set in the mask, keeping only their turning corners */
	static List<List<int[]>> traceLoops(boolean[] mask, int nbX, int nbY)
	{
		// Directed boundary edges, by start corner: the cell on the left of each
		Map<Long, List<int[]>> edges = new HashMap<>();
		for (int iy = 0; iy < nbY; iy++)
		{
			for (int ix = 0; ix < nbX; ix++)
			{
				if (!mask[iy * nbX + ix])
					continue;
				if (iy == 0 || !mask[(iy - 1) * nbX + ix])
					addEdge(edges, ix, iy, ix + 1, iy);
				if (ix == nbX - 1 || !mask[iy * nbX + ix + 1])
					addEdge(edges, ix + 1, iy, ix + 1, iy + 1);
				if (iy == nbY - 1 || !mask[(iy + 1) * nbX + ix])
					addEdge(edges, ix + 1, iy + 1, ix, iy + 1);
				if (ix == 0 || !mask[iy * nbX + ix - 1])
					addEdge(edges, ix, iy + 1, ix, iy);
			}
		}
		List<List<int[]>> loops = new ArrayList<>();
		while (!edges.isEmpty())
		{
			long startKey = edges.keySet().iterator().next();
			int[] edge = take(edges, startKey, null);
			List<int[]> corners = new ArrayList<>();
			int[] start = { edge[0], edge[1] };
			corners.add(start);
			while (!(edge[2] == start[0] && edge[3] == start[1]))
			{
				int[] next = take(edges, key(edge[2], edge[3]), edge);
				if (next == null)
					break;
				corners.add(new int[] { edge[2], edge[3] });
				edge = next;
			}
			loops.add(turningCorners(corners));
		}
		return loops;
	}

	private static long key(int x, int y)
	{
		return ((long) x << 32) ^ (y & 0xffffffffL);
	}

	private static void addEdge(Map<Long, List<int[]>> edges, int x0, int y0, int x1, int y1)
	{
		edges.computeIfAbsent(key(x0, y0), k -> new ArrayList<>()).add(new int[] { x0, y0, x1, y1 });
	}

	/**
	 * Removes and returns an edge leaving the corner: where two leave it (cells touching by a
	 * corner), the right turn from the incoming edge, so that such cells stay in one loop.
	 */
	private static int[] take(Map<Long, List<int[]>> edges, long k, int[] incoming)
	{
		List<int[]> out = edges.get(k);
		if (out == null)
			return null;
		int best = 0;
		if (incoming != null && out.size() > 1)
		{
			int dx = incoming[2] - incoming[0], dy = incoming[3] - incoming[1];
			for (int i = 0; i < out.size(); i++)
			{
				int ex = out.get(i)[2] - out.get(i)[0], ey = out.get(i)[3] - out.get(i)[1];
				// A right turn has a negative cross product
				if (dx * ey - dy * ex < 0)
					best = i;
			}
		}
		int[] edge = out.remove(best);
		if (out.isEmpty())
			edges.remove(k);
		return edge;
	}

	private static List<int[]> turningCorners(List<int[]> corners)
	{
		List<int[]> result = new ArrayList<>();
		int n = corners.size();
		for (int i = 0; i < n; i++)
		{
			int[] prev = corners.get((i - 1 + n) % n), cur = corners.get(i), next = corners.get((i + 1) % n);
			int cross = (cur[0] - prev[0]) * (next[1] - cur[1]) - (cur[1] - prev[1]) * (next[0] - cur[0]);
			if (cross != 0)
				result.add(cur);
		}
		return result;
	}

	/** Shoelace area, positive counterclockwise, in cells */
	static double signedArea(List<int[]> loop)
	{
		double a = 0;
		for (int i = 0; i < loop.size(); i++)
		{
			int[] p = loop.get(i), q = loop.get((i + 1) % loop.size());
			a += (double) p[0] * q[1] - (double) q[0] * p[1];
		}
		return a / 2;
	}
}
