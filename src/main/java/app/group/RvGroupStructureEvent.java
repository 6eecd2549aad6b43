package app.group;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;

import java.util.ArrayList;
import java.util.List;

import tuples.Matrices;

/**
 * Event on the group structure: the node concerned, the groups and items it touches and, for a
 * move, the matrix applied. Setters return this so they can be chained on the constructor.
 */
public class RvGroupStructureEvent extends RvDEItemEvent
{
	/** stage of a live modification */
	public static enum EventStage
	{
		BEGIN,
		MIDDLE,
		END,
		ABORT
	}

	private RvGroupStructureNode m_node;
	private List<RvDEItemGroup> m_concernedGroups = new ArrayList<>();
	private List<RvDEItem> m_concernedItems = new ArrayList<>();
	private Matrices.Mat4d m_matrix;
	private boolean m_bRelative;
	private boolean m_bInnerSystem;

	public RvGroupStructureEvent(RvDEItemEvent.Type type, boolean bLightOperation)
	{
		this(null, type, bLightOperation);
	}

	/** An event that concerns item (added, moved or removed), which its listeners read as item(). */
	public RvGroupStructureEvent(RvDEItem item, RvDEItemEvent.Type type, boolean bLightOperation)
	{
		super(item, type, bLightOperation);
	}

	public RvGroupStructureEvent setNode(RvGroupStructureNode node) { m_node = node; return this; }

	public RvGroupStructureNode getGroupStructureNode() { return m_node; }

	@Override
	public RvGroupStructureEvent setStage(EventStage stage) { super.setStage(stage); return this; }

	public RvGroupStructureEvent setConcernedGroups(List<RvDEItemGroup> groups) { m_concernedGroups = groups; return this; }

	public List<RvDEItemGroup> getConcernedGroups() { return m_concernedGroups; }

	public RvGroupStructureEvent setConcernedItems(List<RvDEItem> items) { m_concernedItems = items; return this; }

	public List<RvDEItem> getConcernedItems() { return m_concernedItems; }

	public RvGroupStructureEvent setMatrix(Matrices.Mat4d matrix) { m_matrix = matrix; return this; }

	public Matrices.Mat4d getMatrix() { return m_matrix; }

	public RvGroupStructureEvent setRelative(boolean bRelative) { m_bRelative = bRelative; return this; }

	public boolean isRelative() { return m_bRelative; }

	public RvGroupStructureEvent setInnerSystem(boolean bInnerSystem) { m_bInnerSystem = bInnerSystem; return this; }

	public boolean isInnerSystem() { return m_bInnerSystem; }
}
