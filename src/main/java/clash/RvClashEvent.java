package clash;

import java.util.ArrayList;
import java.util.List;

import app.RvEvent;

/**
 * Event on the clash elements registered in the clash manager. Setters return this so they can be
 * chained on the constructor.
 */
public class RvClashEvent extends RvEvent
{
	private final boolean m_bLightOperation;
	private List<ClashDEElement> m_concernedClashElements = new ArrayList<>();

	public RvClashEvent(boolean bLightOperation)
	{
		m_bLightOperation = bLightOperation;
	}

	public boolean isLightOperation() { return m_bLightOperation; }

	public RvClashEvent setConcernedClashElements(List<ClashDEElement> elems) { m_concernedClashElements = elems; return this; }

	public List<ClashDEElement> getConcernedClashElements() { return m_concernedClashElements; }
}
