package object.obj3d.volumes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * A regular grid over a mesh, for the collision tests on the GPU: each cell lists the triangles
 * that come within the threshold of it. Triangles are numbered in the order the mesh item streams
 * them (a triangle face gives one, a quadrangle two, (0,1,2) and (2,3,0), other faces none), in
 * the grid's system, where a cell is a unit cube and the grid starts at 0 (calcCollInvMatrix
 * leads there from the mesh's system).
 *
 * Buffers (native order): cells, floats: nx, ny, nz, then for each cell (x fastest) the index of
 * its first entry in the poly groups and its number of entries; poly groups, ints: the triangle
 * numbers of the cells one after the other.
 */
public class RvPartition {

	/** Most cells along an axis. */
	private static final int MAX_CELLS_PER_AXIS = 32;

	public RvPrimIndexedMesh m_prim;
	private final float m_threshold;

	/** Triangles, mesh's system. */
	private final List<Point3d[]> m_triangles = new ArrayList<>();
	private final double[] m_min = new double[3];
	private final int[] m_nbCells = { 1, 1, 1 };
	private double m_cellSize = 1;
	private List<Integer>[] m_cells;
	private int m_mostPolyInCell = 0;
	private ByteBuffer m_buffCellInd;
	private ByteBuffer m_buffPolyGroups;

	public RvPartition(RvMeshItem meshItem, float threshold) {
		m_prim = (meshItem != null) ? meshItem.getPrimitive() : null;
		m_threshold = Math.max(threshold, 0);
	}

	/** The triangles of the mesh, numbered as the item streams them, and their bounds. */
	public void createTopology() {
		m_triangles.clear();
		m_prim.compile();
		Point3d[] V = m_prim.tabVerticesLocal;
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		m_min[0] = m_min[1] = m_min[2] = Double.MAX_VALUE;
		for (RvIndexedGroup g : m_prim.indexedGroups) {
			for (RvIndexedFace face : g.faces) {
				List<Integer> idx = face.vertexIndices;
				if (idx.size() == 3) {
					m_triangles.add(new Point3d[] { V[idx.get(0)], V[idx.get(1)], V[idx.get(2)] });
				} else if (idx.size() == 4) {
					m_triangles.add(new Point3d[] { V[idx.get(0)], V[idx.get(1)], V[idx.get(2)] });
					m_triangles.add(new Point3d[] { V[idx.get(2)], V[idx.get(3)], V[idx.get(0)] });
				}
			}
		}
		for (Point3d[] tri : m_triangles) {
			for (Point3d P : tri) {
				double[] c = { P.x, P.y, P.z };
				for (int a = 0; a < 3; a++) {
					m_min[a] = Math.min(m_min[a], c[a] - m_threshold);
					max[a] = Math.max(max[a], c[a] + m_threshold);
				}
			}
		}
		double extent = 0;
		for (int a = 0; a < 3; a++) {
			extent = Math.max(extent, max[a] - m_min[a]);
		}
		// cells no smaller than the threshold, at most MAX_CELLS_PER_AXIS along the widest axis
		m_cellSize = Math.max(Math.max(m_threshold, extent / MAX_CELLS_PER_AXIS), 1e-6);
		for (int a = 0; a < 3; a++) {
			m_nbCells[a] = Math.max(1, (int) Math.ceil((max[a] - m_min[a]) / m_cellSize));
		}
	}

	/** From the mesh's system to the grid's: translation to the grid's corner, then 1/cell size. */
	public Mat4f calcCollInvMatrix() {
		Mat4f m = new Mat4f();
		m.setIdentity();
		float s = (float) (1 / m_cellSize);
		m.m00 = s;
		m.m11 = s;
		m.m22 = s;
		m.m03 = (float) (-m_min[0] * s);
		m.m13 = (float) (-m_min[1] * s);
		m.m23 = (float) (-m_min[2] * s);
		return m;
	}

	/** Each triangle goes into the cells that its bounds, grown by the threshold, cover. */
	@SuppressWarnings("unchecked")
	public void populateCells() {
		m_cells = new List[m_nbCells[0] * m_nbCells[1] * m_nbCells[2]];
		for (int i = 0; i < m_cells.length; i++) {
			m_cells[i] = new ArrayList<>();
		}
		for (int t = 0; t < m_triangles.size(); t++) {
			int[] lo = new int[3], hi = new int[3];
			for (int a = 0; a < 3; a++) {
				double tmin = Double.MAX_VALUE, tmax = -Double.MAX_VALUE;
				for (Point3d P : m_triangles.get(t)) {
					double c = (a == 0) ? P.x : (a == 1) ? P.y : P.z;
					tmin = Math.min(tmin, c);
					tmax = Math.max(tmax, c);
				}
				lo[a] = clamp((int) Math.floor((tmin - m_threshold - m_min[a]) / m_cellSize), a);
				hi[a] = clamp((int) Math.floor((tmax + m_threshold - m_min[a]) / m_cellSize), a);
			}
			for (int z = lo[2]; z <= hi[2]; z++) {
				for (int y = lo[1]; y <= hi[1]; y++) {
					for (int x = lo[0]; x <= hi[0]; x++) {
						m_cells[x + m_nbCells[0] * (y + m_nbCells[1] * z)].add(t);
					}
				}
			}
		}
		m_mostPolyInCell = 0;
		for (List<Integer> cell : m_cells) {
			m_mostPolyInCell = Math.max(m_mostPolyInCell, cell.size());
		}
	}

	private int clamp(int i, int axis) {
		return Math.max(0, Math.min(m_nbCells[axis] - 1, i));
	}

	public void fillBuffers() {
		int nbEntries = 0;
		for (List<Integer> cell : m_cells) {
			nbEntries += cell.size();
		}
		m_buffCellInd = ByteBuffer.allocate(4 * (3 + 2 * m_cells.length)).order(ByteOrder.nativeOrder());
		m_buffPolyGroups = ByteBuffer.allocate(4 * nbEntries).order(ByteOrder.nativeOrder());
		m_buffCellInd.putFloat(m_nbCells[0]).putFloat(m_nbCells[1]).putFloat(m_nbCells[2]);
		int start = 0;
		for (List<Integer> cell : m_cells) {
			m_buffCellInd.putFloat(start).putFloat(cell.size());
			for (int t : cell) {
				m_buffPolyGroups.putInt(t);
			}
			start += cell.size();
		}
	}

	public ByteBuffer getBuffCellInd() {
		return m_buffCellInd;
	}

	public ByteBuffer getBuffPolyGroups() {
		return m_buffPolyGroups;
	}

	public int getMostPolyInCell() {
		return m_mostPolyInCell;
	}
}
