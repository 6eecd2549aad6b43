package trajectories;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.jogamp.vecmath.AxisAngle4f;
import org.jogamp.vecmath.Matrix3f;

import planning.my4DElement.kinematics.My4DynKinematic;

import rv3D.Nullable;

import search.IJsonIO;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.geom.RvMatrixTransformation;

/**
 * A position of the animated object along its trajectory: the matrix from its reference position
 * to this one, and the centre it turns about towards the next. Compiling a milestone against
 * another gives the move between them (a translation and a rotation about the centre) and its
 * duration at the milestone's speeds.
 */
public class TrajectoryMilestone implements IJsonIO {

	/** metres per second and radians per second of the moves */
	private float m_translationSpeed = 0.5f;
	private float m_rotationSpeed = (float) (Math.PI / 8);

	private Mat4f m_matFromReferenceToMilestoneStart = null;
	private Point3f m_rotationCenter = null;

	// the move compiled
	private final Vector3f m_translation = new Vector3f();
	private final Vector3f m_rotationAxis = new Vector3f(0, 0, 1);
	private float m_angle = 0f;
	private long m_durationMs = 0;

	public TrajectoryMilestone() {}

	public TrajectoryMilestone(JsonObject from) {
		readJSON(from);
	}

	public boolean matFromReferenceIsSet() { return m_matFromReferenceToMilestoneStart != null; }

	public boolean rotationCenterIsSet() { return m_rotationCenter != null; }

	public Mat4f getMatFromReferenceToMilestoneStart() { return m_matFromReferenceToMilestoneStart; }

	public void setMatFromReferenceToMilestoneStart(@Nullable Mat4f mat) { m_matFromReferenceToMilestoneStart = mat; }

	public Point3f getRotationCenter() { return m_rotationCenter; }

	/** the move from prev to this milestone, turning about the rotation centre of prev */
	public void compileStep(TrajectoryMilestone prev, boolean bCompileDurations) {
		compileMove(prev.m_matFromReferenceToMilestoneStart, m_matFromReferenceToMilestoneStart, prev.m_rotationCenter, bCompileDurations);
	}

	/** the move from this milestone to next, turning about the rotation centre of this one */
	public void compileStep_NEW(TrajectoryMilestone next, boolean bCompileDurations) {
		compileMove(m_matFromReferenceToMilestoneStart, next.m_matFromReferenceToMilestoneStart, m_rotationCenter, bCompileDurations);
	}

	/**
	 * Splits the move from the from position to the to position into a rotation about the centre
	 * and a translation: to = T * C * R * C^-1 * from.
	 */
	private void compileMove(Mat4f from, Mat4f to, Point3f center, boolean bCompileDurations) {
		if (from == null || to == null)
			return;
		Mat4f delta = RvMatrixTransformation.prod(new Mat4f[] { to, RvMatrixTransformation.invert(from) });
		Matrix3f rot = new Matrix3f();
		delta.getRotationScale(rot);
		AxisAngle4f aa = new AxisAngle4f();
		aa.set(rot);
		m_angle = aa.angle;
		if (aa.angle != 0)
			m_rotationAxis.set(aa.x, aa.y, aa.z);
		Point3f c = center != null ? new Point3f(center) : new Point3f();
		Point3f rotated = new Point3f(c);
		rot.transform(rotated);
		// the rotation about c moves the origin by c - R c; the rest is the translation
		m_translation.set(delta.m03 - (c.x - rotated.x), delta.m13 - (c.y - rotated.y), delta.m23 - (c.z - rotated.z));
		if (bCompileDurations) {
			double seconds = Math.max(m_translation.length() / m_translationSpeed, Math.abs(m_angle) / m_rotationSpeed);
			m_durationMs = Math.round(seconds * 1000);
		}
	}

	/** adds the compiled move to the kinematic, turning about rotCenter */
	public void addToKinematic(My4DynKinematic kinematic, Point3f rotCenter, int index) {
		Point3d center = rotCenter != null ? new Point3d(rotCenter.x, rotCenter.y, rotCenter.z) : new Point3d();
		kinematic.addKinematicElement(index, new Vector3f(m_translation), m_angle, new Vector3f(m_rotationAxis), center, m_durationMs, "");
	}

	@Override
	public boolean writeJSON(JsonObjectBuilder into) {
		into.add("translationSpeed", m_translationSpeed).add("rotationSpeed", m_rotationSpeed);
		if (m_matFromReferenceToMilestoneStart != null) {
			JsonArrayBuilder mat = Json.createArrayBuilder();
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
					mat.add(m_matFromReferenceToMilestoneStart.getElement(i, j));
			into.add("matFromReference", mat);
		}
		if (m_rotationCenter != null)
			into.add("rotationCenter", Json.createArrayBuilder().add(m_rotationCenter.x).add(m_rotationCenter.y).add(m_rotationCenter.z));
		return true;
	}

	@Override
	public boolean readJSON(JsonObject from) {
		if (from.containsKey("translationSpeed"))
			m_translationSpeed = (float) from.getJsonNumber("translationSpeed").doubleValue();
		if (from.containsKey("rotationSpeed"))
			m_rotationSpeed = (float) from.getJsonNumber("rotationSpeed").doubleValue();
		JsonArray mat = from.getJsonArray("matFromReference");
		if (mat != null && mat.size() == 16) {
			m_matFromReferenceToMilestoneStart = new Mat4f();
			for (int k = 0; k < 16; k++)
				m_matFromReferenceToMilestoneStart.setElement(k / 4, k % 4, (float) mat.getJsonNumber(k).doubleValue());
		}
		JsonArray center = from.getJsonArray("rotationCenter");
		if (center != null && center.size() == 3)
			m_rotationCenter = new Point3f((float) center.getJsonNumber(0).doubleValue(), (float) center.getJsonNumber(1).doubleValue(),
					(float) center.getJsonNumber(2).doubleValue());
		return true;
	}
}
