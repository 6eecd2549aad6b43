package view.gen;

import io.project.IRvProject;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * The pick ray of a mouse position in a canvas: the eye and the unit direction through the pixel,
 * for the current position and for the pivot position (where a drag started, the current position without one). The ray is in the
 * data system of the given project (the common system when null).
 */
public class RvPickRayParam {
	public Point3d eye;
	public Vector3d clickedDirection;
	public Point3d eyePivot;
	public Vector3d clickedDirectionPivot;
	/** The points under the mouse at the viewing distance (current and pivot). */
	private Point3d m_pointAt;
	private Point3d m_pointAtPivot;

	public RvPickRayParam(RvCanvas3D canvas, @Nullable Point2d mousePositionPivot, Point2d mousePosition, @Nullable IRvProject project) {
		// without a drag, the pivot is the mouse position
		if (mousePositionPivot == null) mousePositionPivot = mousePosition;
		int x = (int) Math.round(mousePosition.x);
		int y = (int) Math.round(mousePosition.y);
		int xp = (int) Math.round(mousePositionPivot.x);
		int yp = (int) Math.round(mousePositionPivot.y);
		m_pointAt = canvas.getMousePointAt(x, y, project);
		m_pointAtPivot = canvas.getMousePointAt(xp, yp, project);
		clickedDirection = canvas.getClickedDirection(x, y, project);
		clickedDirectionPivot = canvas.getClickedDirection(xp, yp, project);
		eye = eyeOf(canvas, m_pointAt, clickedDirection, project);
		eyePivot = eyeOf(canvas, m_pointAtPivot, clickedDirectionPivot, project);
	}

	/** A ray from a point along a direction. */
	public RvPickRayParam(Point3d eye, Vector3d direction) {
		this.eye = new Point3d(eye);
		this.clickedDirection = new Vector3d(direction);
		this.eyePivot = new Point3d(eye);
		this.clickedDirectionPivot = new Vector3d(direction);
		m_pointAt = new Point3d(eye);
		m_pointAtPivot = new Point3d(eye);
	}

	private RvPickRayParam(RvPickRayParam other) {
		this(other.eye, other.clickedDirection);
		eyePivot = new Point3d(other.eyePivot);
		clickedDirectionPivot = new Vector3d(other.clickedDirectionPivot);
		m_pointAt = new Point3d(other.m_pointAt);
		m_pointAtPivot = new Point3d(other.m_pointAtPivot);
	}

	/** The camera in perspective; in a parallel projection, the point of the ray at the camera plane. */
	private static Point3d eyeOf(RvCanvas3D canvas, Point3d pointAt, Vector3d dir, @Nullable IRvProject project) {
		if (canvas.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
			return canvas.getCameraCoordinates(project);
		}
		double d = canvas.distVisee();
		return new Point3d(pointAt.x - dir.x * d, pointAt.y - dir.y * d, pointAt.z - dir.z * d);
	}

	/** The point under the mouse at the viewing distance. */
	public Point3d getPointAt() {
		return new Point3d(m_pointAt);
	}

	/** The point under the pivot position at the viewing distance. */
	public Point3d getPointAtPivot() {
		return new Point3d(m_pointAtPivot);
	}

	/** Moves the ray by the matrix (points and directions); no matrix (null) is the identity. */
	public void applyMatrix(@Nullable Mat4d mat) {
		if (mat == null)
			return;
		mat.transform(eye);
		mat.transform(eyePivot);
		mat.transform(m_pointAt);
		mat.transform(m_pointAtPivot);
		mat.transform(clickedDirection);
		mat.transform(clickedDirectionPivot);
		clickedDirection.normalize();
		clickedDirectionPivot.normalize();
	}

	/** A copy of this ray (given in the common system) in the project's data system. */
	public RvPickRayParam commonToData(@Nullable IRvProject project) {
		RvPickRayParam res = new RvPickRayParam(this);
		Mat4d toData = project != null ? project.getMatCommonToData(false) : null;
		if (toData != null) res.applyMatrix(new Mat4d(toData));
		return res;
	}
}
