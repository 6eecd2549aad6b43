/*
 * An event on an annotation structure node that carries that node and any user data, both fixed
 * when it is built, next to the inherited keyed data.
 */
package app.annotation;

import app.RvEvent;

/**
 * Event on a node of the annotation structure.
 */
public class RvAnnotationStructureEvent extends RvEvent
{
	private final RvAnnotationStructureNode m_node;
	private final Object m_userData;

	public RvAnnotationStructureEvent(RvAnnotationStructureNode node, Object userData)
	{
		m_node = node;
		m_userData = userData;
	}

	public RvAnnotationStructureNode node() { return m_node; }

	public Object userData() { return m_userData; }
}
