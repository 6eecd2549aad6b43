package planning.my4DElement.tasks;

import event.RvContextMenuEvent;

import java.awt.Graphics2D;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import planning.ContextualMenu4D;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvTopChrono;
import planning.helper.RvMy4DHelper;

import rv3D.Reflect;

import tuples.Points;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

/**
 * Task of an imported planning: a business node grouping activities, or an activity. It keeps
 * the row it was read from, so that a modified task is written back with its new dates, and it
 * can anchor the scenarios that run during it.
 */
public class My4DTask implements IRvTreeTableComponent, IRvMenuProvider, IRvTopChrono
{
	protected String[] m_rawData = new String[0];
	protected String m_id = "";
	protected ArrayList<String> m_successors = new ArrayList<>();
	protected String m_name = "";
	protected String m_duration = "";
	protected String m_type = "";
	protected Calendar m_startDate = Calendar.getInstance();
	protected Calendar m_endDate = Calendar.getInstance();
	protected Calendar m_earliestStartDate = Calendar.getInstance();
	protected Calendar m_earliestEndDate = Calendar.getInstance();
	protected Calendar m_latestStartDate = Calendar.getInstance();
	protected Calendar m_latestEndDate = Calendar.getInstance();
	protected String m_constraintType = "";
	protected String m_wbs = "";
	protected long m_durationMillisecond = 0;

	protected ArrayList<My4DTask> m_children = new ArrayList<>();
	protected RvMy4DPlanning m_my4DPlanning = null;
	/** the task is part of the 4D data (it has volumes): only those may be edited */
	protected boolean m_bIsMy4Data = false;
	protected boolean m_bDirty = false;
	/** vertical position of its row in the planning panel */
	protected int m_posY = 0;

	My4DTask()
	{
	}

	My4DTask(String[] rawData, String id, ArrayList<String> successor, String name, String duration, String type,
			Calendar startDate, Calendar endDate, Calendar earliestStartDate, Calendar earliestEndDate,
			Calendar latestStartDate, Calendar latestEndDate, String constraintType, String wbs)
	{
		m_rawData = rawData;
		m_id = id;
		if (successor != null)
			m_successors = successor;
		m_name = name;
		m_duration = duration;
		m_type = type;
		m_startDate = startDate;
		m_endDate = endDate;
		m_earliestStartDate = earliestStartDate;
		m_earliestEndDate = earliestEndDate;
		m_latestStartDate = latestStartDate;
		m_latestEndDate = latestEndDate;
		m_constraintType = constraintType;
		m_wbs = wbs;
		m_durationMillisecond = endDate.getTimeInMillis() - startDate.getTimeInMillis();
	}

	@Reflect
	public String getId() { return m_id; }
	@Reflect
	public String getName() { return m_name; }
	@Reflect
	public String getType() { return m_type; }
	public String getWbs() { return m_wbs; }
	public ArrayList<My4DTask> getChildren() { return m_children; }
	public ArrayList<String> getSuccessors() { return m_successors; }
	public void setMy4DPlanning(RvMy4DPlanning planning) { m_my4DPlanning = planning; }
	public int getPosY() { return m_posY; }

	@Override
	public Calendar getStartDate() { return m_startDate; }
	@Override
	public Calendar getEndDate() { return m_endDate; }
	public Calendar getEarliestStartDate() { return m_earliestStartDate; }
	public Calendar getEarliestEndDate() { return m_earliestEndDate; }
	public Calendar getLatestStartDate() { return m_latestStartDate; }
	public Calendar getLatestEndDate() { return m_latestEndDate; }

	@Reflect
	public String getStartDateString() { return RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm"); }
	@Reflect
	public String getEndDateString() { return RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm"); }
	@Reflect
	public String getDurationSmartString() { return RvMy4DHelper.getDurationSmartString(m_durationMillisecond); }

	public long getDurationMillisecond() { return m_durationMillisecond; }
	public void setDurationMillisecond(long duration) { m_durationMillisecond = duration; }

	public boolean getIsMy4Data() { return m_bIsMy4Data; }
	public boolean isDirty() { return m_bDirty; }
	public void setDirty(boolean bDirty) { m_bDirty = bDirty; }

	/** The task is 4D data when one of its children is. */
	public boolean updateIsMy4Data()
	{
		m_bIsMy4Data = false;
		for (My4DTask child : m_children)
			m_bIsMy4Data |= child.updateIsMy4Data();
		return m_bIsMy4Data;
	}

	public RvMy4DPlanning.My4DPlanningSetting getPlanningSetting()
	{
		return m_my4DPlanning.getPlanningSetting();
	}

	/** The names of the successors, or their ids when the planning does not hold them. */
	public ArrayList<String> getSucessorString()
	{
		ArrayList<String> names = new ArrayList<>();
		HashMap<String, My4DTask> tasks = m_my4DPlanning != null ? m_my4DPlanning.getTaskHashMap() : new HashMap<>();
		for (String id : m_successors)
			names.add(tasks.containsKey(id) ? tasks.get(id).getName() : id);
		return names;
	}

	/** The earliest start of the children, the task's own start without children. */
	public Calendar getAllChildrenStartDate()
	{
		Calendar start = null;
		for (My4DTask child : m_children)
			if (start == null || child.getStartDate().before(start))
				start = child.getStartDate();
		return start != null ? start : m_startDate;
	}

	/** The latest end of the children, the task's own end without children. */
	public Calendar getAllChildrenEndDate()
	{
		Calendar end = null;
		for (My4DTask child : m_children)
			if (end == null || child.getEndDate().after(end))
				end = child.getEndDate();
		return end != null ? end : m_endDate;
	}

	/** Days from the earliest start to the latest end of the children. */
	public double getAllChildrenDuration()
	{
		return (getAllChildrenEndDate().getTimeInMillis() - getAllChildrenStartDate().getTimeInMillis()) / 86400000.0;
	}

	/** Keeps the vertical position of its row. */
	public boolean compile(int posY)
	{
		m_posY = posY;
		return true;
	}

	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		return false;
	}

	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		return false;
	}

	/** The row the task was read from, with its dates as they are now. */
	public String[] getCurrentRow()
	{
		String[] row = m_rawData.clone();
		HashMap<String, Integer> columns = m_my4DPlanning.getColumnNames();
		setColumn(row, columns.get(RvMy4DTaskStructure.COLUMN_START), RvMy4DHelper.timeString(m_startDate));
		setColumn(row, columns.get(RvMy4DTaskStructure.COLUMN_END), RvMy4DHelper.timeString(m_endDate));
		return row;
	}

	private static void setColumn(String[] row, Integer index, String value)
	{
		if (index != null && index >= 0 && index < row.length)
			row[index] = value;
	}

	/**
	 * Writes the row of a modified task, with its dates as they are now, in the columns of the
	 * imported file; an unmodified task writes nothing.
	 */
	public boolean csvFileWriter(DataOutputStream data_out)
	{
		if (!m_bDirty)
			return false;
		try
		{
			data_out.writeBytes(String.join(";", getCurrentRow()) + ";\n");
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); return false; }
		return true;
	}

	/** The value of a getter (with its argument after '#') as text, for the table columns and filters. */
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument)
	{
		Object obj = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return obj != null ? obj.toString() : "";
	}

	public String getOriginSourceType()
	{
		return "Task";
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		return ContextualMenu4D.getContextualMenuItems("getContextualMenuItems_My4DTask", e);
	}
}
