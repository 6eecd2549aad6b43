package algo.primitives;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox2D;

/**
 * A perspective viewing frustum: an eye, a viewing direction, an up vector, the half-angles of
 * aperture on the horizontal and vertical axes and the near and far clip distances.
 * <p>
 * The unit plane is the image plane at 1 m from the eye: u along the right axis, v along the up
 * axis.
 */
public class RvFrustum
{
	private final Point3d m_eye;
	/** Unit viewing direction */
	private final Vector3d m_direction;
	/** Unit right and up axes of the image plane */
	private final Vector3d m_right;
	private final Vector3d m_up;
	private final double m_tanHalfThetaX;
	private final double m_tanHalfThetaY;
	private final double m_nearClip;
	private final double m_farClip;

	/**
	 * @param up any vector not parallel to the direction; its part orthogonal to it is kept
	 */
	public RvFrustum(Point3d eye, Vector3d direction, Vector3d up, double halfThetaX, double halfThetaY, double nearClip, double farClip)
	{
		m_eye = new Point3d(eye);
		m_direction = new Vector3d(direction);
		m_direction.normalize();
		m_right = new Vector3d();
		m_right.cross(m_direction, up);
		m_right.normalize();
		m_up = new Vector3d();
		m_up.cross(m_right, m_direction);
		m_tanHalfThetaX = Math.tan(halfThetaX);
		m_tanHalfThetaY = Math.tan(halfThetaY);
		m_nearClip = nearClip;
		m_farClip = farClip;
	}

	public Point3d getEye()
	{
		return new Point3d(m_eye);
	}

	public Vector3d getDirection()
	{
		return new Vector3d(m_direction);
	}

	/** Width over height of the image */
	public double aspectRatio()
	{
		return m_tanHalfThetaX / m_tanHalfThetaY;
	}

	/** The image plane at 1 m from the eye, in unit plane coordinates */
	public RvBoundingBox2D getImagePlateAt1m()
	{
		RvBoundingBox2D bb = new RvBoundingBox2D();
		bb.add(-m_tanHalfThetaX, -m_tanHalfThetaY);
		bb.add(m_tanHalfThetaX, m_tanHalfThetaY);
		return bb;
	}

	/** The point of the unit plane at (u, v), in the frustum's data system */
	public Point3d fromUnitPlaneToData(Point2d uv)
	{
		return new Point3d(
				m_eye.x + m_direction.x + uv.x * m_right.x + uv.y * m_up.x,
				m_eye.y + m_direction.y + uv.x * m_right.y + uv.y * m_up.y,
				m_eye.z + m_direction.z + uv.x * m_right.z + uv.y * m_up.z);
	}

	/** The projection of the point on the unit plane, null if it is outside the frustum */
	public Point2d fromDataToUnitPlane(Point3d p)
	{
		double dx = p.x - m_eye.x, dy = p.y - m_eye.y, dz = p.z - m_eye.z;
		double depth = dx * m_direction.x + dy * m_direction.y + dz * m_direction.z;
		if (depth < m_nearClip || depth > m_farClip || depth <= 0)
			return null;
		double u = (dx * m_right.x + dy * m_right.y + dz * m_right.z) / depth;
		double v = (dx * m_up.x + dy * m_up.y + dz * m_up.z) / depth;
		if (Math.abs(u) > m_tanHalfThetaX || Math.abs(v) > m_tanHalfThetaY)
			return null;
		return new Point2d(u, v);
	}

	/**
	 * Whether the sphere of centre (x, y, z) and radius r may meet the frustum: it is on the inner
	 * side of, or crosses, each of the six planes.
	 */
	public boolean intersectsFrustum(double x, double y, double z, double r)
	{
		double dx = x - m_eye.x, dy = y - m_eye.y, dz = z - m_eye.z;
		double depth = dx * m_direction.x + dy * m_direction.y + dz * m_direction.z;
		if (depth < m_nearClip - r || depth > m_farClip + r)
			return false;
		double u = dx * m_right.x + dy * m_right.y + dz * m_right.z;
		double v = dx * m_up.x + dy * m_up.y + dz * m_up.z;
		// Distance to a side plane through the eye: (|u| - tan * depth) / sqrt(1 + tan^2)
		if ((Math.abs(u) - m_tanHalfThetaX * depth) / Math.sqrt(1 + m_tanHalfThetaX * m_tanHalfThetaX) > r)
			return false;
		if ((Math.abs(v) - m_tanHalfThetaY * depth) / Math.sqrt(1 + m_tanHalfThetaY * m_tanHalfThetaY) > r)
			return false;
		return true;
	}

	/** The corner (su, sv) = (+-1, +-1) of the frustum at the given depth */
	private Point3d corner(double depth, int su, int sv)
	{
		Point2d uv = new Point2d(su * m_tanHalfThetaX * depth, sv * m_tanHalfThetaY * depth);
		return new Point3d(
				m_eye.x + depth * m_direction.x + uv.x * m_right.x + uv.y * m_up.x,
				m_eye.y + depth * m_direction.y + uv.x * m_right.y + uv.y * m_up.y,
				m_eye.z + depth * m_direction.z + uv.x * m_right.z + uv.y * m_up.z);
	}

	/** The edges of the frustum as lines: the near and far rectangles and the four rays from the eye */
	public Shape3D createShape(Appearance appearance, Color color)
	{
		int[][] signs = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
		Point3d[] near = new Point3d[4], far = new Point3d[4];
		for (int i = 0; i < 4; i++)
		{
			near[i] = corner(m_nearClip, signs[i][0], signs[i][1]);
			far[i] = corner(m_farClip, signs[i][0], signs[i][1]);
		}
		LineArray lines = new LineArray(24, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
		int k = 0;
		for (int i = 0; i < 4; i++)
		{
			int j = (i + 1) % 4;
			lines.setCoordinate(k++, near[i]);
			lines.setCoordinate(k++, near[j]);
			lines.setCoordinate(k++, far[i]);
			lines.setCoordinate(k++, far[j]);
			lines.setCoordinate(k++, m_eye);
			lines.setCoordinate(k++, far[i]);
		}
		Color col = color != null ? color : Color.WHITE;
		Color3f c = new Color3f(col.getRed() / 255f, col.getGreen() / 255f, col.getBlue() / 255f);
		for (int i = 0; i < k; i++)
			lines.setColor(i, c);
		return new Shape3D(lines, appearance);
	}
}
