package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

import util.logging.Rvlog;

/**
 * Time range during which a scenario element hangs on the element of another scenario (its
 * parent hook) and follows its moves: held at a pair of pivots, or, with the special behaviour,
 * lifted between two points at a given elevation.
 */
public class KinematicHookObjectTimed extends ObjectTimed
{
	/** the element that carries this one during the time range */
	public My4DynScenarioElement parentHook = null;
	/** id of the parent hook as read from a file, until the planning resolves it */
	private String m_parentHookId = "";

	private boolean m_bHookedPivot = false;
	private Mat4f m_catchyPivot = identity();
	private Mat4f m_hookedPivot = identity();

	private boolean m_bSpecialBehaviour = false;
	private Point3f m_behaviourPt1 = new Point3f();
	private Point3f m_behaviourPt2 = new Point3f();
	private float m_elevation = 0;
	private boolean m_bReverse = false;

	private static Mat4f identity()
	{
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		return mtx;
	}

	public String getParentHookId() { return parentHook != null ? parentHook.getId() : m_parentHookId; }

	public boolean getHoockedPivotStatus() { return m_bHookedPivot; }
	/** pivot of the parent element that catches this one */
	public Mat4f getCatchyPivot() { return m_catchyPivot; }
	/** pivot of this element held by the parent */
	public Mat4f getHookedPivot() { return m_hookedPivot; }

	public boolean getSpecialBehaviourStatus() { return m_bSpecialBehaviour; }
	public Point3f getBehaviourPt1() { return m_behaviourPt1; }
	public Point3f getBehaviourPt2() { return m_behaviourPt2; }
	public float getEvelation() { return m_elevation; }
	public boolean getReverseFlag() { return m_bReverse; }

	@Override
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		super.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
		writeHook(data_out);
	}

	@Override
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		super.writeBinaryVR(data_out, versionId, bCopyAttachedData, outputDirectory);
		writeHook(data_out);
	}

	private void writeHook(DataOutputStream data_out)
	{
		try
		{
			data_out.writeUTF(getParentHookId());
			data_out.writeBoolean(m_bHookedPivot);
			writeMatrix(data_out, m_catchyPivot);
			writeMatrix(data_out, m_hookedPivot);
			data_out.writeBoolean(m_bSpecialBehaviour);
			writePoint(data_out, m_behaviourPt1);
			writePoint(data_out, m_behaviourPt2);
			data_out.writeFloat(m_elevation);
			data_out.writeBoolean(m_bReverse);
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	@Override
	public void readBinary(DataInputStream dis, String versionId)
	{
		super.readBinary(dis, versionId);
		if (dis == null)
			return;
		try
		{
			m_parentHookId = dis.readUTF();
			m_bHookedPivot = dis.readBoolean();
			readMatrix(dis, m_catchyPivot);
			readMatrix(dis, m_hookedPivot);
			m_bSpecialBehaviour = dis.readBoolean();
			readPoint(dis, m_behaviourPt1);
			readPoint(dis, m_behaviourPt2);
			m_elevation = dis.readFloat();
			m_bReverse = dis.readBoolean();
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	private static void writeMatrix(DataOutputStream data_out, Mat4f mtx) throws java.io.IOException
	{
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				data_out.writeFloat(mtx.getElement(i, j));
	}

	private static void readMatrix(DataInputStream dis, Mat4f mtx) throws java.io.IOException
	{
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				mtx.setElement(i, j, dis.readFloat());
	}

	private static void writePoint(DataOutputStream data_out, Point3f pt) throws java.io.IOException
	{
		data_out.writeFloat(pt.x);
		data_out.writeFloat(pt.y);
		data_out.writeFloat(pt.z);
	}

	private static void readPoint(DataInputStream dis, Point3f pt) throws java.io.IOException
	{
		pt.set(dis.readFloat(), dis.readFloat(), dis.readFloat());
	}
}
