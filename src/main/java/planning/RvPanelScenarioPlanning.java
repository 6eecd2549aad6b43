/*
 * Draws and hit-tests the scenario planning in one pass, first over the scenarios and then over
 * the move conflicts. The pass fills a scenario selection context that the mouse handlers then
 * read. On a mouse move or click, the panel clears the context, runs the pass without drawing to
 * find what is under the pointer, then shows the matching popup or updates the selection. A double
 * click moves the view date held in the inherited calendar.
 */
package planning;

import event.RvContextMenuEvent;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.List;

import planning.helper.IRvPopupProvider;
import planning.helper.IRvSelectionContext;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.scenario.My4DynScenario;

import tuples.Points.Point2f;

/**
 * Planning of the scenarios: one row for each scenario and below it one for each of its
 * elements, with the move conflicts over the elements they concern. It zooms and pans like the
 * task planning.
 */
public class RvPanelScenarioPlanning extends RvPanelTaskPlanning
{
	private static final long serialVersionUID = 1L;

	/**
	 * The mouse handlers and the popup logic both use this context, and a pass given another kind
	 * of context falls back to it.
	 */
	private final RvMy4DynScenarioPlanningSelectionContext m_scenarioSelectionContext = new RvMy4DynScenarioPlanningSelectionContext();
	/** the scenarios shown, all those of the planning when null */
	private final List<My4DynScenario> m_scenarios;

	public RvPanelScenarioPlanning(RvMy4DModule module, List<My4DynScenario> scenarios)
	{
		super(module);
		m_scenarios = scenarios;
	}

	private List<My4DynScenario> getScenarios()
	{
		// The list is read on each call, so with no list given the panel follows scenarios that
		// are added to or removed from the planning.
		return m_scenarios != null ? m_scenarios : m_module.getMy4DPlanning().getScenarios();
	}

	@Override
	public IRvSelectionContext selectionContext()
	{
		return m_scenarioSelectionContext;
	}

	@Override
	protected int getPlanningFullHeight()
	{
		// The height is the two header lines plus every row of every scenario; with header lines
		// of 20 and 25 and two scenarios of 60 and 40, the height is 145.
		int fullHeight = HEADER_LINE_SIZE_1 + HEADER_LINE_SIZE_2;
		for (My4DynScenario scenario : getScenarios())
			fullHeight += scenario.getRowsHeight();
		return fullHeight;
	}

	@Override
	protected boolean drawSelectMyPlanning(boolean bDraw, Point mousePosition, Graphics2D g2, IRvSelectionContext context)
	{
		RvMy4DynScenarioPlanningSelectionContext selectionContext = context instanceof RvMy4DynScenarioPlanningSelectionContext scenarioContext
				? scenarioContext : m_scenarioSelectionContext;
		fillPlanningDisplayGranularity();
		Point2f position = mousePosition != null ? new Point2f(mousePosition.x, mousePosition.y) : new Point2f(0, 0);
		// Adds the scroll offset so the mouse point is in planning coordinates, the same ones the
		// rows are drawn in.
		if (m_viewport != null)
			position.add(new Point2f(m_viewport.x, m_viewport.y));
		if (bDraw)
			drawBackGround_Behind(g2, m_cal);
		// Recomputes the scenario row positions before any scenario draws or is tested.
		m_module.getMy4DPlanning().updateScenarioYPosition(null);
		boolean bHovered = false;
		for (My4DynScenario scenario : getScenarios())
		{
			// The |= does not short-circuit, so every scenario and conflict is still drawn and
			// tested after one is found hovered.
			bHovered |= scenario.drawSelectGraphicSection(bDraw, position, g2, m_cal, m_planningDisplayGranularity, selectionContext, getWidth());
			bHovered |= scenario.drawSelectNameSection(bDraw, position, g2, m_cal, m_planningDisplayGranularity, selectionContext, getWidth());
		}
		// Conflicts come after the scenarios so they are drawn over the elements.
		for (RvMy4DMoveConflictElement moveConflict : m_module.getMy4DPlanning().getMoveConflictStructure().getMoveConflictList())
			bHovered |= moveConflict.drawSelectCoActivity(bDraw, position, g2, m_cal, m_planningDisplayGranularity, selectionContext, getWidth());
		if (bDraw)
			drawForeGround(g2, m_cal);
		return bHovered;
	}

	/** The popup of the hovered move conflicts, else of the hovered element or scenario. */
	@Override
	public void manageHoveredElements(Point mousePosition, Point mousePositionScreen)
	{
		IRvPopupProvider content = null;
		if (m_scenarioSelectionContext.m_hoveredMoveConflict != null)
		{
			List<RvMy4DMoveConflictElement> conflicts = m_scenarioSelectionContext.m_hoveredMoveConflict;
			// Joins the descriptions of all hovered conflicts, each followed by an empty
			// paragraph.
			content = () -> {
				String description = "";
				for (RvMy4DMoveConflictElement conflict : conflicts)
					description += conflict.getPopupDescription() + "<p></p>";
				return description;
			};
		}
		else if (m_scenarioSelectionContext.m_hoveredScenarioElementNode != null)
			content = m_scenarioSelectionContext.m_hoveredScenarioElementNode;
		else if (m_scenarioSelectionContext.m_hoveredScenarioNode != null)
			content = m_scenarioSelectionContext.m_hoveredScenarioNode;
		if (content != null)
			showPopupContent(mousePosition, content);
		else
			hidePopupContent(mousePositionScreen.x, mousePositionScreen.y);
		repaint();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		m_scenarioSelectionContext.clear();
		drawSelectMyPlanning(false, e.getPoint(), null, m_scenarioSelectionContext);
		manageHoveredElements(e.getPoint(), e.getLocationOnScreen());
	}

	/**
	 * A click selects the scenario or element under the mouse, a double click centres the view on
	 * its start, and a right click shows its contextual menu.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		m_scenarioSelectionContext.clear();
		m_scenarioSelectionContext.m_mouseActionType = MouseEvent.MOUSE_CLICKED;
		m_scenarioSelectionContext.m_mouseButton = MouseEvent.BUTTON1;
		m_scenarioSelectionContext.m_nbClick = e.getClickCount();
		drawSelectMyPlanning(false, e.getPoint(), null, m_scenarioSelectionContext);
		// A click on empty space clears the selection, and the method then returns without a
		// repaint.
		if (m_scenarioSelectionContext.m_hoveredScenarioElementNode == null && m_scenarioSelectionContext.m_hoveredScenarioNode == null)
			m_scenarioSelectionContext.m_selectedMy4DynElt = null;
		if (m_scenarioSelectionContext.m_selectedMy4DynElt == null)
			return;
		if (e.getButton() == MouseEvent.BUTTON3)
			new RvContextMenuEvent(m_scenarioSelectionContext.m_selectedMy4DynElt, e, this).showPopupMenu();
		else if (e.getClickCount() == 2)
		{
			m_cal.setTime(m_scenarioSelectionContext.m_selectedMy4DynElt.getStartDate().getTime());
			// Steps back half the visible columns from the start date at the display granularity;
			// with 20 columns the view starts 10 units before it.
			Calendar cal = getCurrentDate2(m_cal, m_planningDisplayGranularity.m_displayGranularity, -m_planningDisplayGranularity.m_numberOfColumn / 2);
			m_cal.setTime(cal.getTime());
		}
		repaint();
	}
}
