/*
 * Draws one activity as a row of the planning panel: a name cell on the left and a bar from its
 * start date to its end date on the right. It can also draw orange overlays for the co-activities
 * it takes part in. Each draw method either paints (bDraw true) or only hit-tests the mouse. On a
 * hit it records itself in the shared selection context as hovered, and also as selected on a left
 * click. Whether its volume list is empty decides if it counts as 4D data, which sets the bar
 * colour and whether overlays appear.
 */
package planning.my4DElement.tasks;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Calendar;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.IRvPopupProvider;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.volumes.RvMy4DVolume;

import tuples.Points;

import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;

/**
 * Activity of a business node: a bar from its start to its end date in the planning panel. Its
 * volumes are the 3D items where it takes place; two activities sharing space at the same time
 * are a co-activity.
 */
public class RvMy4DActivityNode extends My4DTask implements IRvPopupProvider
{
	/**
	 * The list is returned by reference, so changes made through getVolumeList show up here and in
	 * updateIsMy4Data.
	 */
	private final ArrayList<RvMy4DVolume> m_volumeList = new ArrayList<>();
	private boolean m_bCoActivity = false;

	RvMy4DActivityNode(String[] rawData, String id, ArrayList<String> successor, String name, String duration, String type,
			Calendar startDate, Calendar endDate, Calendar earliestStartDate, Calendar earliestEndDate,
			Calendar latestStartDate, Calendar latestEndDate, String constraintType, String wbs)
	{
		super(rawData, id, successor, name, duration, type, startDate, endDate, earliestStartDate, earliestEndDate,
				latestStartDate, latestEndDate, constraintType, wbs);
	}

	public ArrayList<RvMy4DVolume> getVolumeList() { return m_volumeList; }
	public boolean getCoActivity() { return m_bCoActivity; }
	public void setCoActivity(boolean bCoActivity) { m_bCoActivity = bCoActivity; }

	/**
	 * Compares by identity, not equals: this is true only when a volume holds this very item.
	 */
	public boolean containsVolume(RvDEItem item)
	{
		for (RvMy4DVolume volume : m_volumeList)
			if (volume.getItem() == item)
				return true;
		return false;
	}

	/** An activity is 4D data when it has volumes. */
	@Override
	public boolean updateIsMy4Data()
	{
		// Unlike the base class, this ignores children, so an activity without volumes stops being
		// 4D data even if it was before.
		m_bIsMy4Data = !m_volumeList.isEmpty();
		return m_bIsMy4Data;
	}

	@Override
	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		int lineHeight = settings.m_activityLineSize;
		int indent = 30;
		Color fill = selectionContext.m_selectedTask == this ? new Color(200, 200, 200) : new Color(255, 255, 255);
		// The cell starts 30 pixels in and ends at the edge of the vertical header, so its width
		// is the header width minus that indent; the same rectangle is painted and hit-tested.
		boolean bHovered = RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2, new Points.Point2d(indent, m_posY),
				settings.m_verticalHeader - indent, lineHeight, RvAppState.DrawingStyle.FILLED, fill, null, null, null, null, null);
		if (bHovered)
			select(selectionContext);
		if (bDraw)
		{
			Font font = new Font("Arial", Font.PLAIN, 14);
			float height = RvUtilJava2D.getHeightTextLayout(g2, m_name, font);
			Color nameColor = m_bDirty ? new Color(200, 100, 0) : new Color(0, 0, 0);
			// The baseline sits half a line plus half the text height below the row top, which
			// centres the name; with a 20 pixel line and 10 pixel text it lands at m_posY + 15.
			RvUtilJava2D.drawTextLayout(g2, m_name, new Points.Point2d(indent, m_posY + 0.5 * lineHeight + 0.5 * height), font, false,
					nameColor, nameColor, 2.0f, 0.0f, new AffineTransform());
		}
		return bHovered;
	}

	@Override
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DPlanningSelectionContext selectionContext, int width)
	{
		// Hover is read from the context, as set by whichever call last hit this activity, not
		// from the current mouse position. A hovered bar gets a 3 pixel edge, and hovered or
		// selected bars are more opaque (0.8 against 0.5).
		boolean bHovered = selectionContext.m_hoveredActivityNode == this;
		boolean bSelected = selectionContext.m_selectedTask == this;
		Color fill = m_bIsMy4Data ? new Color(0, 0, 200) : new Color(100, 100, 100);
		Color hedge = bSelected ? new Color(200, 0, 0) : new Color(0, 0, 100);
		if (drawSelectBar(bDraw, mousePosition, g2, m_startDate, m_endDate, dateStart, planningDisplayGranularity, width, fill, hedge,
				bHovered || bSelected ? 0.8f : 0.5f, bHovered ? 3 : 1))
		{
			select(selectionContext);
			return true;
		}
		return false;
	}

	/**
	 * Draws the part of the co-activity that this activity takes, from start to end, over its
	 * bar; true when it is hovered.
	 */
	public boolean drawSelectCoActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, RvMy4DCoActivityElement coActivity,
			RvMy4DPlanningSelectionContext selectionContext, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity,
			int width, Calendar start, Calendar end)
	{
		// Unless the planning displays all tasks, activities without volumes draw no overlay and
		// report no hover.
		if (!m_my4DPlanning.getDislayAllTaskStatus() && !m_bIsMy4Data)
			return false;
		boolean bHovered = selectionContext.m_hoveredCoactivities != null && selectionContext.m_hoveredCoactivities.contains(coActivity);
		return drawSelectBar(bDraw, mousePosition, g2, start, end, dateStart, planningDisplayGranularity, width, new Color(255, 120, 0),
				new Color(200, 0, 0), bHovered ? 0.9f : 0.6f, bHovered ? 3 : 1);
	}

	/** Draws the bar of a time range on the row of this activity, and tells whether it is hovered. */
	private boolean drawSelectBar(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2, Calendar start, Calendar end, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, int width, Color fill, Color hedge, float opacity, float hedgeWidth)
	{
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		// The graph area starts right after the vertical header, so its width is the panel width
		// minus the header, and the x coordinates are relative to it.
		int graphWidth = width - settings.m_verticalHeader;
		int xStart = RvPanelTaskPlanning.getXCoordForDate(start, dateStart, planningDisplayGranularity.m_displayGranularity, graphWidth);
		int xEnd = RvPanelTaskPlanning.getXCoordForDate(end, dateStart, planningDisplayGranularity.m_displayGranularity, graphWidth);
		// a bar wholly outside the window is neither drawn nor hovered
		if (xEnd < 0 || xStart > graphWidth)
			return false;
		// The bar is clipped to the graph area; with graphWidth 800, an xStart of -50 and an xEnd
		// of 900 become 0 and 800.
		xStart = Math.max(xStart, 0);
		xEnd = Math.min(xEnd, graphWidth);
		// A quarter of the line height is left above and below the bar, so a 20 pixel line gives a
		// 5 pixel margin and a 10 pixel high bar.
		int margin = settings.m_activityLineSize / 4;
		// The width is at least 1, so a range whose ends map to the same x still shows and can be
		// hovered.
		return RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2, new Points.Point2d(settings.m_verticalHeader + xStart, m_posY + margin),
				Math.max(xEnd - xStart, 1), settings.m_activityLineSize - 2 * margin, RvAppState.DrawingStyle.FILLED_AND_HEDGE, fill, hedge, null,
				new BasicStroke(hedgeWidth), AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity), null);
	}

	/** Records this activity as hovered, and as selected on a click of the first button. */
	private void select(RvMy4DPlanningSelectionContext selectionContext)
	{
		// Hover is set on every hit, so the last row drawn under the mouse wins; selection changes
		// only on a click of the first button.
		selectionContext.m_hoveredActivityNode = this;
		if (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED && selectionContext.m_mouseButton == MouseEvent.BUTTON1)
			selectionContext.m_selectedTask = this;
	}

	@Override
	public String getPopupDescription()
	{
		// Builds the HTML of the hover popup: the name as a heading, then the time range and
		// duration, then volumes and successors only when there are any.
		String str = "<H3><font color=\"black\">" + m_name + "</H3></font>";
		str += "<p>    Plage temporelle :</p>";
		str += "<p>      - du " + RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm") + " au "
				+ RvUtilDate.getDateTimeString(m_endDate.getTime(), "dd.MM.yyyy HH:mm") + "</p>";
		str += "<p>      - durée " + getDurationSmartString() + "</p>";
		if (!m_volumeList.isEmpty())
		{
			str += "<p>    Volumes :</p>";
			for (RvMy4DVolume volume : m_volumeList)
				str += "<p>      - " + volume.getName() + "</p>";
		}
		if (!m_successors.isEmpty())
		{
			str += "<p>    Successeurs :</p>";
			// Successors appear by name where the planning knows them, otherwise by id.
			for (String successor : getSucessorString())
				str += "<p>      - " + successor + "</p>";
		}
		return str;
	}

	@Override
	public String getOriginSourceType()
	{
		// Replaces the base "Task" tag so that activities can be told apart from other tasks.
		return "Activity";
	}
}
