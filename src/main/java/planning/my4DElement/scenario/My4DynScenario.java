package planning.my4DElement.scenario;

import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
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
import planning.helper.IRvTopChrono;
import planning.helper.RvTopChrono;

import rv3D.Reflect;

import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2f;

import util.components.popup.IRvMenuItem;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

/**
 * Scenario of the 4D module: scenario elements that move animated objects, timed from a time
 * anchor (a task of the planning or a free top chrono). An active scenario plays in the media
 * player: each element moves its object along its kinematic.
 */
public class My4DynScenario extends My4DynElement implements IRvUpdatable
{
	/** kind of scenario: objects moving, or camera sequence */
	public static enum ScenarioType
	{
		Scenario_Objet,
		Sequenceur_Camera
	}

	private ScenarioType m_scenarioType = ScenarioType.Scenario_Objet;
	private final ArrayList<My4DynElement> m_children = new ArrayList<>();
	private IRvTopChrono m_topChronoAnchor = new RvTopChrono();
	/** id of the task anchoring the scenario, as read from a file, until the planning links it */
	private String m_topChronoTaskId = null;
	private boolean m_bActif = true;

	public My4DynScenario(My4DPlanningSetting planningSetting)
	{
		super(null, planningSetting);
		m_initialPosition.setIdentity();
	}

	public My4DynScenario(My4DPlanningSetting planningSetting, String name, String id, long startDeltaTime, Mat4f initialPosition)
	{
		this(planningSetting);
		m_name = name;
		m_id = id;
		m_topChronoAnchor.getStartDate().setTimeInMillis(m_topChronoAnchor.getStartDate().getTimeInMillis() + startDeltaTime);
		m_initialPosition = new Mat4f(initialPosition);
	}

	public ScenarioType getScenarioType() { return m_scenarioType; }
	public void setScenarioType(ScenarioType scenarioType) { m_scenarioType = scenarioType; }

	@Reflect
	public boolean getActifStatut() { return m_bActif; }
	public void setActifStatut(boolean bActif) { m_bActif = bActif; }

	@Override
	public IRvTopChrono getTopChronoAnchor() { return m_topChronoAnchor; }

	@Override
	public int getTopChronoAnchorType() { return m_topChronoAnchor instanceof RvTopChrono ? 1 : 0; }

	/** Times the scenario from the anchor: a free top chrono, or a task of the planning. */
	public void setTopChronoAnchor(IRvTopChrono anchor)
	{
		m_topChronoAnchor = anchor;
		m_topChronoTaskId = null;
		updateScenarioTime();
	}

	/** id of the task read as anchor, null when none is waiting to be linked */
	public String getTopChronoTaskId() { return m_topChronoTaskId; }

	@Reflect
	public String getTopChronoAnchorName()
	{
		if (m_topChronoAnchor instanceof RvTopChrono topChrono)
			return topChrono.getName();
		return m_topChronoAnchor instanceof planning.my4DElement.tasks.My4DTask task ? task.getName() : "";
	}

	public ArrayList<My4DynElement> getChildren() { return m_children; }

	public My4DynScenarioElement getScenarioElementById(String id)
	{
		for (My4DynElement child : m_children)
			if (child instanceof My4DynScenarioElement elt && elt.getId().equals(id))
				return elt;
		return null;
	}

	public void addScenarioElement(My4DynScenarioElement elt)
	{
		if (m_children.contains(elt))
			return;
		elt.setParent(this);
		elt.setPlanningSetting(getPlanningSetting());
		m_children.add(elt);
	}

	public void addScenarioElements(List<My4DynScenarioElement> elts)
	{
		for (My4DynScenarioElement elt : elts)
			addScenarioElement(elt);
		updateScenarioTime();
	}

	/** Removes the element, and the links of the other elements to it. */
	public void removeScenarioElement(My4DynScenarioElement elt)
	{
		m_children.remove(elt);
		for (My4DynElement child : m_children)
		{
			child.removePredecessor(elt);
			child.removeSuccessor(elt);
		}
		updateScenarioTime();
	}

	@Override
	public void setPlanningSetting(My4DPlanningSetting planningSetting)
	{
		super.setPlanningSetting(planningSetting);
		for (My4DynElement child : m_children)
			child.setPlanningSetting(planningSetting);
	}

	/**
	 * Times the elements again from the anchor, each after its predecessors, and the scenario
	 * from the start of its anchor to the last end of its elements.
	 */
	public void updateScenarioTime()
	{
		if (m_topChronoAnchor == null)
			return;
		// each pass times every element again: after as many passes as elements, every chain of
		// predecessors is settled
		List<My4DynScenarioElement> elts = new ArrayList<>();
		for (My4DynElement child : m_children)
			if (child instanceof My4DynScenarioElement elt)
				elts.add(elt);
		for (int pass = 0; pass < elts.size(); pass++)
			for (My4DynScenarioElement elt : elts)
				elt.updateScenarioElement();
		m_startDate.setTimeInMillis(m_topChronoAnchor.getStartDate().getTimeInMillis());
		long end = m_startDate.getTimeInMillis();
		for (My4DynElement child : m_children)
			end = Math.max(end, child.getEndDate().getTimeInMillis());
		m_endDate.setTimeInMillis(end);
	}

	/** Lays out the row of the scenario, then one row for each element below it. */
	@Override
	public boolean compile(int posY)
	{
		m_posY = posY;
		if (getPlanningSetting() == null)
			return false;
		int pos = posY + getPlanningSetting().m_businessLineSize;
		for (My4DynElement child : m_children)
		{
			child.compile(pos);
			pos += getPlanningSetting().m_activityLineSize;
		}
		return true;
	}

	/** Height of the rows of the scenario in the scenario planning panel. */
	public int getRowsHeight()
	{
		return getPlanningSetting() == null ? 0 : getPlanningSetting().m_businessLineSize + m_children.size() * getPlanningSetting().m_activityLineSize;
	}

	@Override
	public boolean drawSelectNameSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		My4DPlanningSetting settings = getPlanningSetting();
		if (settings == null)
			return false;
		boolean bHovered = RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Point2d(0, m_posY), settings.m_verticalHeader,
				settings.m_businessLineSize, RvAppState.DrawingStyle.FILLED, selectionContext.m_selectedMy4DynElt == this ? new Color(200, 200, 200) : new Color(255, 255, 255),
				null, null, null, null, null);
		if (bHovered)
		{
			selectionContext.m_hoveredScenarioNode = this;
			if (selectionContext.m_mouseActionType == MouseEvent.MOUSE_CLICKED && selectionContext.m_mouseButton == MouseEvent.BUTTON1)
				selectionContext.m_selectedMy4DynElt = this;
		}
		if (bDraw)
		{
			RvUtilJava2D.drawLine(g2D, new Point2d(0, m_posY), new Point2d(width, m_posY), new Color(100, 100, 100), new BasicStroke(0.5f), null);
			Font font = new Font("Arial", Font.PLAIN, 16);
			String text = m_name + (m_bActif ? "" : " (inactif)");
			float height = RvUtilJava2D.getHeightTextLayout(g2D, text, font);
			RvUtilJava2D.drawTextLayout(g2D, text, new Point2d(0, m_posY + 0.5 * settings.m_businessLineSize + 0.5 * height), font, false,
					new Color(0, 0, 0), new Color(0, 0, 0), 2f, 0.0f, new AffineTransform());
		}
		for (My4DynElement child : m_children)
			bHovered |= child.drawSelectNameSection(bDraw, mousePosition, g2D, dateStart, planningDisplayGranularity, selectionContext, width);
		return bHovered;
	}

	@Override
	public boolean drawSelectGraphicSection(boolean bDraw, Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width)
	{
		if (bDraw)
			RvUtilJava2D.drawLine(g2D, new Point2d(0, m_posY), new Point2d(width, m_posY), new Color(100, 100, 100), new BasicStroke(0.5f), null);
		boolean bHovered = false;
		for (My4DynElement child : m_children)
			bHovered |= child.drawSelectGraphicSection(bDraw, mousePosition, g2D, dateStart, planningDisplayGranularity, selectionContext, width);
		return bHovered;
	}

	// ------------------------------------------------------------------ animation

	/** Puts the objects at the start of their scenario elements. */
	@Override
	public boolean init()
	{
		for (My4DynElement child : m_children)
			if (child instanceof My4DynScenarioElement elt)
				elt.placeObjectAtDesiredPosition("start");
		return true;
	}

	/** Moves the objects of an active scenario to where they are at the current date. */
	@Override
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec)
	{
		if (!m_bActif)
			return false;
		boolean bMoved = false;
		for (My4DynElement child : m_children)
			if (child instanceof My4DynScenarioElement elt)
				bMoved |= elt.updateAndRecord_NOT_WORKING_ON_GROUP_IF_RECORD_OR_COMPILE(startgamePlayDateMilliSec, currentgamePlayDateMilliSec, null, false);
		return bMoved;
	}

	/** Puts the objects back at their reference position. */
	@Override
	public void onMediaPlayerClosed(IRvUpdatable scenario)
	{
		for (My4DynElement child : m_children)
			if (child instanceof My4DynScenarioElement elt)
				elt.placeObjectAtDesiredPosition("reference");
	}

	@Override
	public void stateChanged(IRvState oldState, IRvState newState) {}

	// ------------------------------------------------------------------ files

	@Override
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory)
	{
		super.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
		try
		{
			data_out.writeUTF(m_scenarioType.name());
			data_out.writeBoolean(m_bActif);
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
					data_out.writeFloat(m_initialPosition.getElement(i, j));
			data_out.writeBoolean(m_topChronoAnchor instanceof RvTopChrono);
			if (m_topChronoAnchor instanceof RvTopChrono topChrono)
				topChrono.writeBinary(data_out);
			else
				data_out.writeUTF(((planning.my4DElement.tasks.My4DTask) m_topChronoAnchor).getId());
			data_out.writeInt(m_children.size());
			for (My4DynElement child : m_children)
				child.writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads a scenario written by writeBinary, with its elements linked to their predecessors. The
	 * planning links the kinematics, the animated objects and a task anchor.
	 */
	@Override
	public void readBinary(DataInputStream dis, String versionId)
	{
		super.readBinary(dis, versionId);
		if (dis == null)
			return;
		try
		{
			m_scenarioType = ScenarioType.valueOf(dis.readUTF());
			m_bActif = dis.readBoolean();
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
					m_initialPosition.setElement(i, j, dis.readFloat());
			if (dis.readBoolean())
			{
				RvTopChrono topChrono = new RvTopChrono();
				topChrono.readBinary(dis);
				m_topChronoAnchor = topChrono;
			}
			else
				m_topChronoTaskId = dis.readUTF();
			m_children.clear();
			int nb = dis.readInt();
			for (int i = 0; i < nb; i++)
			{
				My4DynScenarioElement elt = new My4DynScenarioElement(this);
				elt.readBinary(dis, versionId);
				addScenarioElement(elt);
			}
			for (My4DynElement child : m_children)
				for (String id : child.m_predecessorIds)
				{
					My4DynScenarioElement predecessor = getScenarioElementById(id);
					if (predecessor != null)
					{
						child.addPredecessor(predecessor);
						predecessor.addSuccessor(child);
					}
				}
		}
		catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	@Override
	public String getOriginSourceType()
	{
		return "Scenario";
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		return ContextualMenu4D.getContextualMenuItems("getContextualMenuItems_My4DynScenario", e);
	}
}
