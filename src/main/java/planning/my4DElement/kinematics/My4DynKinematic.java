package planning.my4DElement.kinematics;

import event.RvContextMenuEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import planning.ContextualMenu4D;
import planning.helper.RvMy4DHelper;

import rv3D.Reflect;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/**
 * Kinematic of the 4D module: the list of steps that an animated object follows one after the
 * other. The move at a time is the moves of the steps done, then the part done of the current
 * step, each expressed in the frame reached by the steps before it.
 */
public class My4DynKinematic implements IRvTreeTableComponent, IRvMenuProvider
{
	private int m_id = -1;
	private String m_name = "";
	public List<My4DynKinematicElement> m_kinematicElementList = new ArrayList<>();
	private long m_duration = 0;
	/** part done (0 to 1) of the step reached by the last time asked to getAnimationMatrix */
	private float m_currentKinematicEltRatio = 0;

	public int getId() { return m_id; }
	public void setId(int id) { m_id = id; }
	@Reflect
	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }
	public List<My4DynKinematicElement> getKinematicElementList() { return m_kinematicElementList; }
	public float getCurrentKinematicEltRatio() { return m_currentKinematicEltRatio; }

	@Reflect
	public String getDurationSmartString() { return RvMy4DHelper.getDurationSmartString(compileKinematicDuration()); }

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return obj != null ? obj.toString() : "";
	}

	@Reflect
	public int getNbElements() { return m_kinematicElementList.size(); }

	public void addKinematicElement(int id, Vector3f translation, float angleValue, Vector3f rotationAxis, Point3d rotationCenter, long duration, String comment)
	{
		m_kinematicElementList.add(new My4DynKinematicElement(id, translation, angleValue, My4DynKinematicElement.getRotationAxisType(rotationAxis), rotationCenter, duration, comment));
		compilekinematicSetting();
	}

	public void addKinematicElement(int id, Vector3d translation, float angleValue, Vector3f rotationAxis, Point3d rotationCenter, long duration, String comment)
	{
		addKinematicElement(id, new Vector3f(translation), angleValue, rotationAxis, rotationCenter, duration, comment);
	}

	public void removeKinematicElement(My4DynKinematicElement elt)
	{
		m_kinematicElementList.remove(elt);
		compilekinematicSetting();
	}

	/** The total duration of the steps, in milliseconds. */
	public long compileKinematicDuration()
	{
		long duration = 0;
		for (My4DynKinematicElement elt : m_kinematicElementList)
			duration += elt.getDuration();
		m_duration = duration;
		return m_duration;
	}

	/** Sets the start of each step from the start of the kinematic, and the total duration. */
	public void compilekinematicSetting()
	{
		long offset = 0;
		for (My4DynKinematicElement elt : m_kinematicElementList)
		{
			elt.m_startOffset = offset;
			offset += elt.getDuration();
		}
		m_duration = offset;
	}

	/** The move when the steps before index are done and the given part of step index. */
	public Mat4d getAnimationMatrix(int index, float ratio)
	{
		Mat4d mtx = new Mat4d();
		mtx.setIdentity();
		for (int i = 0; i < index && i < m_kinematicElementList.size(); i++)
			mtx.mul(m_kinematicElementList.get(i).getMatrix(1.0));
		if (index >= 0 && index < m_kinematicElementList.size())
			mtx.mul(m_kinematicElementList.get(index).getMatrix(ratio));
		return mtx;
	}

	/**
	 * The move at the current time for a kinematic started at startDate (milliseconds); before
	 * the start nothing moves and after the end every step is done. insideKineFlag[0] tells
	 * whether the time falls inside the kinematic.
	 */
	public Mat4d getAnimationMatrix(long startDate, long currentDate, boolean[] insideKineFlag)
	{
		compilekinematicSetting();
		long elapsed = currentDate - startDate;
		boolean bInside = elapsed >= 0 && elapsed <= m_duration;
		if (insideKineFlag != null && insideKineFlag.length > 0)
			insideKineFlag[0] = bInside;
		if (elapsed < 0 || m_kinematicElementList.isEmpty())
		{
			m_currentKinematicEltRatio = 0;
			return getAnimationMatrix(0, 0.0f);
		}
		for (int i = 0; i < m_kinematicElementList.size(); i++)
		{
			My4DynKinematicElement elt = m_kinematicElementList.get(i);
			if (elapsed < elt.m_startOffset + elt.getDuration())
			{
				m_currentKinematicEltRatio = elt.getDuration() > 0 ? (float) (elapsed - elt.m_startOffset) / elt.getDuration() : 1.0f;
				return getAnimationMatrix(i, m_currentKinematicEltRatio);
			}
		}
		m_currentKinematicEltRatio = 1.0f;
		return getAnimationEndMatrix();
	}

	/** The move once every step is done. */
	public Mat4d getAnimationEndMatrix()
	{
		return getAnimationMatrix(m_kinematicElementList.size() - 1, 1.0f);
	}

	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		try
		{
			data_out.writeInt(m_id);
			data_out.writeUTF(m_name);
			data_out.writeInt(m_kinematicElementList.size());
			for (My4DynKinematicElement elt : m_kinematicElementList)
				elt.writeBinary(data_out);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	/** Reads a kinematic written by writeBinary; false when the stream ends or fails. */
	public boolean readBinary(DataInputStream dis, String versionId)
	{
		try
		{
			m_id = dis.readInt();
			m_name = dis.readUTF();
			m_kinematicElementList.clear();
			int nb = dis.readInt();
			for (int i = 0; i < nb; i++)
				m_kinematicElementList.add(My4DynKinematicElement.readBinary(dis));
			compilekinematicSetting();
			return true;
		}
		catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		return ContextualMenu4D.getContextualMenuItems("getContextualMenuItems_My4DynKinematic", e);
	}
}
