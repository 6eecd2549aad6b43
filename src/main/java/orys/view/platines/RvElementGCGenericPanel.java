package orys.view.platines;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.deitem.RvDEItem;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import orys.object.RvElementGCItem;
import orys.orga.RvElementGCDetectionEvent;
import orys.orga.RvElementGCDetectionListener;

import view.threed.RvPanel3D;

/**
 * The 3D panel of the element frame that shows the selected element alone, in its own frame: one
 * side (front or back) or both. The elements draw themselves differently in it (see
 * RvElementGCPanelContext).
 */
public class RvElementGCGenericPanel extends RvPanel3D implements RvSelectionListener, RvElementGCDetectionListener
{
	private static final long serialVersionUID = 1L;

	private final RvElementGCFrame m_frame;
	private RvElementGCItem m_item = null;
	private int m_displayMode = 1;
	private int m_displayModeUp = 2;
	private int m_displaySide = 1;

	public RvElementGCGenericPanel(RvElementGCFrame frame, RvAppState appState, boolean bPlugToApplication)
	{
		super(appState, RvAppState.PanelContentMode.MANUAL, bPlugToApplication, null);
		m_frame = frame;
	}

	/** @return the element shown, null if none */
	public RvElementGCItem getItem()	{ return m_item; }

	public int getDisplayMode()			{ return m_displayMode; }

	public int getDisplayModeUp()		{ return m_displayModeUp; }

	public int getDisplaySide()			{ return m_displaySide; }

	/** Shows one side (1 front, 2 back) or, with bothSides, the two */
	public void setDisplay(int side, boolean bothSides)
	{
		m_displaySide = side == 2 ? 2 : 1;
		m_displayMode = bothSides ? 2 : 1;
		updateMeForced();
	}

	/** Redraws the element when the panel is shown */
	public void updateMe()
	{
		if (isShown())
			updateMeForced();
	}

	/** Redraws the element, shown or not */
	public void updateMeForced()
	{
		Set<RvDEItem> items = new HashSet<>();
		if (m_item != null)
			items.add(m_item);
		setItemsToDisplayManual(items, m_item != null ? m_item.getRelatedProject() : null, false);
		canvas().autoAdjustLookAt(true);
	}

	/** The selected element becomes the one shown */
	@Override
	public void onEventSelection(RvSelectionEvent event)
	{
		if (event.type() != RvSelectionEvent.SelectionEventType.SELECTION_CHANGED)
			return;
		RvDEItem item = event.getCurrentItem();
		RvElementGCItem elem = item instanceof RvElementGCItem e ? e : null;
		if (elem == m_item)
			return;
		m_item = elem;
		SwingUtilities.invokeLater(() -> {
			updateMe();
			if (m_frame != null)
				m_frame.acknowledgeItemSelectionChanged();
		});
	}

	/** The detection of the element shown ended: it is redrawn */
	@Override
	public void onEventDetection(RvElementGCDetectionEvent e)
	{
		if (e.getElement() != null && e.getElement() == m_item)
			SwingUtilities.invokeLater(this::updateMe);
	}
}
