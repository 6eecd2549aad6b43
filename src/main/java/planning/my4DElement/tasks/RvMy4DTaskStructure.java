package planning.my4DElement.tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.RvMy4DStructure;
import planning.my4DElement.scenario.My4DynScenario;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The tasks of the planning: its business nodes, their activities, and under each activity the
 * scenarios it anchors. It also builds the tasks from the rows of an exported planning.
 */
public class RvMy4DTaskStructure extends RvMy4DStructure
{
	// columns of an exported planning (";" separated, with a header row)
	public static final String COLUMN_ID = "Id";
	public static final String COLUMN_NAME = "Nom";
	public static final String COLUMN_DURATION = "Durée";
	public static final String COLUMN_TYPE = "Type";
	public static final String COLUMN_START = "Début";
	public static final String COLUMN_END = "Fin";
	public static final String COLUMN_EARLIEST_START = "Début au plus tôt";
	public static final String COLUMN_EARLIEST_END = "Fin au plus tôt";
	public static final String COLUMN_LATEST_START = "Début au plus tard";
	public static final String COLUMN_LATEST_END = "Fin au plus tard";
	public static final String COLUMN_CONSTRAINT_TYPE = "Type de contrainte";
	public static final String COLUMN_WBS = "WBS";
	public static final String COLUMN_SUCCESSORS = "Successeurs";

	public RvMy4DTaskStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		for (RvMy4DBusinessNode business : m_my4DPlanning.getBusinessList())
		{
			RvTreeTableUserObjectStructure businessNode = node(business);
			for (My4DTask activity : business.getChildren())
			{
				RvTreeTableUserObjectStructure activityNode = node(activity);
				for (My4DynScenario scenario : m_my4DPlanning.getScenarios())
					if (scenario.getTopChronoAnchor() == activity)
						activityNode.addSubTree(node(scenario));
				businessNode.addSubTree(activityNode);
			}
			root.addSubTree(businessNode);
		}
	}

	/** The header row of a planning: each column name with its index. */
	public static HashMap<String, Integer> readColumns(String header)
	{
		HashMap<String, Integer> columns = new HashMap<>();
		String[] names = header.split(";", -1);
		for (int i = 0; i < names.length; i++)
			if (!names[i].trim().isEmpty())
				columns.put(names[i].trim(), i);
		return columns;
	}

	/**
	 * Builds the tasks of the rows of a planning. A row whose WBS has no "." is a business node;
	 * the others are activities of the business node whose WBS starts theirs ("2" holds "2.1" and
	 * "2.1.3"). Without a WBS column every row is an activity of one business node named after the
	 * planning. Each task is also put in tasks by id.
	 */
	public static ArrayList<RvMy4DBusinessNode> buildTasks(RvMy4DPlanning planning, String planningName, HashMap<String, Integer> columns,
			List<String[]> rows, HashMap<String, My4DTask> tasks)
	{
		ArrayList<RvMy4DBusinessNode> businessList = new ArrayList<>();
		HashMap<String, RvMy4DBusinessNode> businessByWbs = new HashMap<>();
		RvMy4DBusinessNode defaultBusiness = null;
		for (String[] row : rows)
		{
			String id = field(row, columns, COLUMN_ID);
			String name = field(row, columns, COLUMN_NAME);
			String duration = field(row, columns, COLUMN_DURATION);
			String type = field(row, columns, COLUMN_TYPE);
			String constraintType = field(row, columns, COLUMN_CONSTRAINT_TYPE);
			String wbs = field(row, columns, COLUMN_WBS);
			Calendar start = date(field(row, columns, COLUMN_START), null);
			Calendar end = date(field(row, columns, COLUMN_END), start);
			Calendar earliestStart = date(field(row, columns, COLUMN_EARLIEST_START), start);
			Calendar earliestEnd = date(field(row, columns, COLUMN_EARLIEST_END), end);
			Calendar latestStart = date(field(row, columns, COLUMN_LATEST_START), start);
			Calendar latestEnd = date(field(row, columns, COLUMN_LATEST_END), end);
			ArrayList<String> successors = new ArrayList<>();
			for (String successor : field(row, columns, COLUMN_SUCCESSORS).split(","))
				if (!successor.trim().isEmpty())
					successors.add(successor.trim());

			My4DTask task;
			if (!wbs.isEmpty() && !wbs.contains("."))
			{
				RvMy4DBusinessNode business = new RvMy4DBusinessNode(row, id, successors, name, duration, type, start, end, earliestStart,
						earliestEnd, latestStart, latestEnd, constraintType, wbs);
				businessByWbs.put(wbs, business);
				businessList.add(business);
				task = business;
			}
			else
			{
				RvMy4DBusinessNode business = wbs.isEmpty() ? null : businessByWbs.get(wbs.substring(0, wbs.indexOf('.')));
				if (business == null)
				{
					if (defaultBusiness == null)
					{
						defaultBusiness = new RvMy4DBusinessNode(planningName);
						defaultBusiness.setMy4DPlanning(planning);
						businessList.add(defaultBusiness);
					}
					business = defaultBusiness;
				}
				task = new RvMy4DActivityNode(row, id, successors, name, duration, type, start, end, earliestStart, earliestEnd, latestStart,
						latestEnd, constraintType, wbs);
				business.getChildren().add(task);
			}
			task.setMy4DPlanning(planning);
			tasks.put(task.getId(), task);
		}
		return businessList;
	}

	private static String field(String[] row, HashMap<String, Integer> columns, String column)
	{
		Integer index = columns.get(column);
		return index != null && index < row.length ? row[index].trim() : "";
	}

	/** The date of the text, or a copy of the default one when the text is empty. */
	private static Calendar date(String text, Calendar defaultDate)
	{
		Calendar cal = Calendar.getInstance();
		if (!text.isEmpty())
			RvMy4DHelper.parseTimes(text, cal);
		else if (defaultDate != null)
			cal.setTimeInMillis(defaultDate.getTimeInMillis());
		return cal;
	}

	/** The rows of a planning file: its lines after the header, split on ";". */
	public static List<String[]> readRows(List<String> lines)
	{
		List<String[]> rows = new ArrayList<>();
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
			if (!line.trim().isEmpty())
				rows.add(line.split(";", -1));
		return rows;
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) { fireStructureModified(e); }
}
