package planning.my4DElement.scenario;

import event.RvContextMenuEvent;

import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import planning.ContextualMenu4D;
import planning.RvMy4DPlanning.My4DPlanningSetting;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvPopupProvider;
import planning.helper.IRvTopChrono;
import planning.helper.RvMy4DHelper;

import rv3D.Reflect;

import tuples.Matrices.Mat4f;
import tuples.Points.Point2f;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/**
 * Element of the 4D scenarios: a scenario, or one of its elements. It has a time range, an
 * initial position (a matrix in the world), a parent, and predecessors that must end before it
 * starts. Its faults are kept in its message manager.
 */
public class My4DynElement implements IRvTreeTableComponent, IRvMenuProvider, IRvPopupProvider
{
	protected String m_id = "";
	protected String m_name = "";
	protected My4DynElement m_parent = null;
	protected My4DPlanningSetting m_planningSetting = null;

	protected Calendar m_startDate = Calendar.getInstance();
	protected Calendar m_endDate = Calendar.getInstance();
	private Calendar m_originalStartDate = null;
	private Calendar m_originalEndDate = null;
	private long m_originalDuration = 0;

	/** initial position in the world: the parent's one times the intrinsic one */
	protected Mat4f m_initialPosition = RvMatrixTransformation.createIdentityMatrix_4f();
	/** initial position relative to the parent */
	protected Mat4f m_initialPositionIntrinsecOnStage = null;

	protected ArrayList<My4DynElement> m_predecessor = new ArrayList<>();
	protected ArrayList<My4DynElement> m_successors = new ArrayList<>();

	protected RvMessageManager m_messageManager = new RvMessageManager();
	protected boolean m_bDirty = false;
	protected boolean m_bIsMy4Data = true;
	/** vertical position of its row in the scenario planning panel */
	protected int m_posY = 0;

	public My4DynElement(My4DynElement parent, My4DPlanningSetting planningSetting)
	{
		m_parent = parent;
		m_planningSetting = planningSetting;
	}

	@Reflect
	public String getId() { return m_id; }
	public void setId(String id) { m_id = id; }
	@Reflect
	public String getName() { return m_name; }
	public void setName(String name) { m_name = name; }

	public My4DynElement getParent() { return m_parent; }
	public void setParent(My4DynElement parent) { m_parent = parent; }

	public My4DPlanningSetting getPlanningSetting() { return m_planningSetting; }
	public void setPlanningSetting(My4DPlanningSetting planningSetting) { m_planningSetting = planningSetting; }

	public RvMessageManager getMessageManager() { return m_messageManager; }
	public boolean hasErrors() { return !m_messageManager.isEmpty(); }

	public Calendar getStartDate() { return m_startDate; }
	public Calendar getEndDate() { return m_endDate; }
	public long getDurationMillisecond() { return getEndDate().getTimeInMillis() - getStartDate().getTimeInMillis(); }

	@Reflect
	public String getDurationSmartString() { return RvMy4DHelper.getDurationSmartString(getDurationMillisecond()); }
	public String getStartDateString(String format) { return RvUtilDate.getDateTimeString(getStartDate().getTime(), format); }
	public String getEndDateString(String format) { return RvUtilDate.getDateTimeString(getEndDate().getTime(), format); }

	public void setOriginalStartDate(Calendar date) { m_originalStartDate = (Calendar) date.clone(); }
	public void setOriginalEndDate(Calendar date) { m_originalEndDate = (Calendar) date.clone(); }
	public void setOriginalDuration(long duration) { m_originalDuration = duration; }

	public Mat4f getInitialPosition() { return m_initialPosition; }
	public void setInitialPosition(Mat4f initialPosition) { m_initialPosition = initialPosition; }
	public Mat4f getInitialPositionIntrinsec() { return m_initialPositionIntrinsecOnStage; }

	/** The translation of the initial position, as text. */
	@Reflect
	public String getInitialPositionString()
	{
		return "(" + m_initialPosition.m03 + ", " + m_initialPosition.m13 + ", " + m_initialPosition.m23 + ")";
	}

	/** The time anchor of the element; a scenario element uses the one of its scenario. */
	public IRvTopChrono getTopChronoAnchor() { return m_parent != null ? m_parent.getTopChronoAnchor() : null; }
	/** 0 when the anchor is a task of the planning, 1 when it is a free top chrono. */
	public int getTopChronoAnchorType() { return m_parent != null ? m_parent.getTopChronoAnchorType() : -1; }

	public List<My4DynElement> getPredecessor() { return m_predecessor; }
	public List<My4DynElement> getSucessors() { return m_successors; }

	public void addPredecessor(My4DynElement element)
	{
		if (!m_predecessor.contains(element))
			m_predecessor.add(element);
	}

	public void removePredecessor(My4DynElement element) { m_predecessor.remove(element); }

	public void addSuccessor(My4DynElement element)
	{
		if (!m_successors.contains(element))
			m_successors.add(element);
	}

	public void removeSuccessor(My4DynElement element) { m_successors.remove(element); }

	/** The latest end of the predecessors; without predecessor, the start of the time anchor. */
	public Calendar getAllPredecessorEndDate()
	{
		Calendar end = null;
		for (My4DynElement predecessor : m_predecessor)
			if (end == null || predecessor.getEndDate().after(end))
				end = predecessor.getEndDate();
		if (end != null)
			return end;
		IRvTopChrono anchor = getTopChronoAnchor();
		return anchor != null ? anchor.getStartDate() : getStartDate();
	}

	/** Keeps the vertical position of its row. */
	public boolean compile(int posY)
	{
		m_posY = posY;
		return true;
	}

	public boolean drawSelectNameSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		return false;
	}

	public boolean drawSelectGraphicSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		return false;
	}

	/** Writes the element when modified; returns whether it wrote. */
	public boolean csvFileWriter(DataOutputStream data_out)
	{
		return false;
	}

	/** Record of the element: id, name, dates and initial position relative to the parent. */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		try
		{
			data_out.writeUTF(m_id);
			data_out.writeUTF(m_name);
			data_out.writeLong(m_startDate.getTimeInMillis());
			data_out.writeLong(m_endDate.getTimeInMillis());
			data_out.writeBoolean(m_initialPositionIntrinsecOnStage != null);
			if (m_initialPositionIntrinsecOnStage != null)
				for (int i = 0; i < 4; i++)
					for (int j = 0; j < 4; j++)
						data_out.writeFloat(m_initialPositionIntrinsecOnStage.getElement(i, j));
			data_out.writeInt(m_predecessor.size());
			for (My4DynElement predecessor : m_predecessor)
				data_out.writeUTF(predecessor.getId());
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	/** The VR export has the same record. */
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
	}

	/** ids of the predecessors as read, until the parent links them */
	protected ArrayList<String> m_predecessorIds = new ArrayList<>();

	public void readBinary(DataInputStream dis, String versionId)
	{
		if (dis == null)
			return;
		try
		{
			m_id = dis.readUTF();
			m_name = dis.readUTF();
			m_startDate.setTimeInMillis(dis.readLong());
			m_endDate.setTimeInMillis(dis.readLong());
			if (dis.readBoolean())
			{
				m_initialPositionIntrinsecOnStage = new Mat4f();
				for (int i = 0; i < 4; i++)
					for (int j = 0; j < 4; j++)
						m_initialPositionIntrinsecOnStage.setElement(i, j, dis.readFloat());
			}
			m_predecessorIds.clear();
			int nb = dis.readInt();
			for (int i = 0; i < nb; i++)
				m_predecessorIds.add(dis.readUTF());
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return obj != null ? obj.toString() : "";
	}

	@Override
	public String getPopupDescription()
	{
		return "<H3><font color=\"black\">" + m_name + "</H3></font><p>- " + getDurationSmartString() + "</p>";
	}

	public String getOriginSourceType()
	{
		return "Element";
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		return ContextualMenu4D.getContextualMenuItems("getContextualMenuItems_My4DynElement", e);
	}
}
