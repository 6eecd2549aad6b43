package planning.my4DElement.kinematics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jogamp.vecmath.AxisAngle4d;
import org.jogamp.vecmath.Tuple3f;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

/**
 * One step of a kinematic: during its duration the object moves by a translation and turns by an
 * angle around an axis through a rotation centre, all in the motor frame of the object.
 */
public class My4DynKinematicElement
{
	private int m_id;
	private String m_name;
	private final Point3f m_translation;
	private float m_angleValue;
	private String m_rotationAxisType;
	private final Point3d m_rotationCenter;
	private long m_duration;
	private String m_comment;
	/** start of this step from the start of the kinematic, set by compilekinematicSetting */
	long m_startOffset = 0;

	public My4DynKinematicElement(int id, Tuple3f translation, float angleValue, String rotationAxisType, Point3d rotationCenter, long duration, String comment)
	{
		m_id = id;
		m_name = "Elt" + id;
		m_translation = new Point3f(translation);
		m_angleValue = angleValue;
		m_rotationAxisType = rotationAxisType;
		m_rotationCenter = new Point3d(rotationCenter);
		m_duration = duration;
		m_comment = comment != null ? comment : "";
	}

	/**
	 * The motor axis of a real axis name: real X is motor -x, real Y motor z and real Z motor y.
	 * An unknown name gives the real Z axis.
	 */
	public static Vector3f getRotationAxis(String axisType)
	{
		switch (axisType != null ? axisType : "Z")
		{
			case "X": return new Vector3f(-1, 0, 0);
			case "Y": return new Vector3f(0, 0, 1);
			default:  return new Vector3f(0, 1, 0);
		}
	}

	/** The real axis name of a motor axis, the nearest of X, Y and Z. */
	static String getRotationAxisType(Vector3f axis)
	{
		float x = Math.abs(axis.x), y = Math.abs(axis.y), z = Math.abs(axis.z);
		return (x >= y && x >= z) ? "X" : (z >= y ? "Y" : "Z");
	}

	public int getId() { return m_id; }
	public void setId(int id) { m_id = id; }
	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }
	public long getDuration() { return m_duration; }
	public void setDuration(long duration) { m_duration = duration; }
	public String getComment() { return m_comment; }
	public void setComment(String comment) { m_comment = comment; }
	public float getAngleValue() { return m_angleValue; }
	public void setAngleValue(float angleValue) { m_angleValue = angleValue; }
	public String getRotationAxisType() { return m_rotationAxisType; }
	public void setRotationAxisType(String axisType) { m_rotationAxisType = axisType; }

	/** The translation of this step (motor frame), to read or change in place. */
	public Point3f getComponentLastTranslation() { return m_translation; }

	/** The point reached at the end of this step from its start: the translation itself. */
	public Point3f getTrajectoryLastPoint() { return m_translation; }

	/**
	 * The move of this step when the given part of it is done (0 to 1): the translation so far,
	 * then the rotation so far around the centre.
	 */
	public Mat4d getMatrix(double ratio)
	{
		Mat4d translation = new Mat4d();
		translation.setIdentity();
		translation.setTranslation(new Vector3d(m_translation.x * ratio, m_translation.y * ratio, m_translation.z * ratio));

		Vector3f axis = getRotationAxis(m_rotationAxisType);
		Mat4d rotation = new Mat4d();
		rotation.setIdentity();
		rotation.set(new AxisAngle4d(axis.x, axis.y, axis.z, m_angleValue * ratio));
		Mat4d toCenter = new Mat4d();
		toCenter.setIdentity();
		toCenter.setTranslation(new Vector3d(m_rotationCenter));
		Mat4d fromCenter = new Mat4d();
		fromCenter.setIdentity();
		fromCenter.setTranslation(new Vector3d(-m_rotationCenter.x, -m_rotationCenter.y, -m_rotationCenter.z));

		translation.mul(toCenter);
		translation.mul(rotation);
		translation.mul(fromCenter);
		return translation;
	}

	void writeBinary(DataOutputStream data_out) throws IOException
	{
		data_out.writeInt(m_id);
		data_out.writeUTF(m_name);
		data_out.writeFloat(m_translation.x);
		data_out.writeFloat(m_translation.y);
		data_out.writeFloat(m_translation.z);
		data_out.writeFloat(m_angleValue);
		data_out.writeUTF(m_rotationAxisType);
		data_out.writeDouble(m_rotationCenter.x);
		data_out.writeDouble(m_rotationCenter.y);
		data_out.writeDouble(m_rotationCenter.z);
		data_out.writeLong(m_duration);
		data_out.writeUTF(m_comment);
	}

	static My4DynKinematicElement readBinary(DataInputStream dis) throws IOException
	{
		int id = dis.readInt();
		String name = dis.readUTF();
		Point3f translation = new Point3f(dis.readFloat(), dis.readFloat(), dis.readFloat());
		float angle = dis.readFloat();
		String axisType = dis.readUTF();
		Point3d center = new Point3d(dis.readDouble(), dis.readDouble(), dis.readDouble());
		My4DynKinematicElement elt = new My4DynKinematicElement(id, translation, angle, axisType, center, dis.readLong(), dis.readUTF());
		elt.setName(name);
		return elt;
	}
}
