package algo.primitives;

import java.util.List;

import org.jogamp.java3d.Geometry;

import rv3D.Nullable;

import tuples.Points.Point3f;

import util.model.primitives.RvPrimIndexedMesh;

/**
 * The computed geometry of a dish about Z: half an ellipsoid on the XY plane, of the radius at its
 * base and the height at its top, closed by its base disk. Rings of nbSubdiv points from the base
 * up, then the top point.
 */
public class RvAlgoDishParameters
{
	private final Point3f[] m_points;
	private final int m_nbRings;
	private final int m_ringSize;
	private RvPrimIndexedMesh m_mesh = null;
	private Geometry m_geometry = null;

	/**
	 * @param bComputeGeometry whether the mesh and its geometry are built too, beside the points
	 */
	public RvAlgoDishParameters(float radius, float height, int nbSubdiv, boolean bComputeGeometry)
	{
		m_ringSize = Math.max(3, nbSubdiv);
		m_nbRings = Math.max(2, m_ringSize / 4);
		m_points = new Point3f[m_nbRings * m_ringSize + 1];
		int k = 0;
		for (int j = 0; j < m_nbRings; j++)
		{
			double phi = 0.5 * Math.PI * j / m_nbRings;
			double rr = radius * Math.cos(phi), z = height * Math.sin(phi);
			for (int i = 0; i < m_ringSize; i++)
			{
				double a = 2 * Math.PI * i / m_ringSize;
				m_points[k++] = new Point3f((float) (rr * Math.cos(a)), (float) (rr * Math.sin(a)), (float) z);
			}
		}
		m_points[k] = new Point3f(0, 0, height);
		if (bComputeGeometry)
		{
			m_mesh = createMesh();
			List<?> geometries = m_mesh.createGeometry("dish", false, false);
			if (geometries != null && !geometries.isEmpty() && geometries.get(0) instanceof Geometry geom)
				m_geometry = geom;
		}
	}

	private RvPrimIndexedMesh createMesh()
	{
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		int[] indices = new int[m_points.length];
		for (int i = 0; i < m_points.length; i++)
			indices[i] = mesh.addVertex(m_points[i].x, m_points[i].y, m_points[i].z);
		for (int j = 0; j + 1 < m_nbRings; j++)
		{
			for (int i = 0; i < m_ringSize; i++)
			{
				int i2 = (i + 1) % m_ringSize;
				mesh.addFace(indices[j * m_ringSize + i], indices[j * m_ringSize + i2], indices[(j + 1) * m_ringSize + i2], indices[(j + 1) * m_ringSize + i]);
			}
		}
		int apex = indices[m_points.length - 1], last = (m_nbRings - 1) * m_ringSize;
		for (int i = 0; i < m_ringSize; i++)
			mesh.addFace(indices[last + i], indices[last + (i + 1) % m_ringSize], apex);
		// Base disk, facing down
		int[] base = new int[m_ringSize];
		for (int i = 0; i < m_ringSize; i++)
			base[i] = indices[m_ringSize - 1 - i];
		mesh.addFace(base);
		return mesh;
	}

	public int calculatedNbPoints()
	{
		return m_points.length;
	}

	/** Two a quad of the side, one a top triangle, and the base disk's fan */
	public int calculatedNbTriangles()
	{
		return 2 * (m_nbRings - 1) * m_ringSize + m_ringSize + (m_ringSize - 2);
	}

	public Point3f[] getCalculatedPoints()
	{
		return m_points;
	}

	/** The geometry of the mesh, null unless computed */
	@Nullable
	public Geometry getGeometry()
	{
		return m_geometry;
	}

	/** The mesh of the dish */
	public RvPrimIndexedMesh getMesh()
	{
		if (m_mesh == null)
			m_mesh = createMesh();
		return m_mesh;
	}
}
