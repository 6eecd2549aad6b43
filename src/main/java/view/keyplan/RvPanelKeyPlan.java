package view.keyplan;

import app.appstate.RvAppState;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import pov.RvLocator;

import rv3D.Nullable;

import tuples.Points.Point3d;

import view.gen.RvPanel;
import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;

/**
 * The key plan drawn over a panel: the plan (top view) of the site level where the panel's
 * station stands, centred on the station, following the panel as it changes station.
 */
@SuppressWarnings("serial")
public class RvPanelKeyPlan extends JPanel implements RvPanelListener {

	private final RvPanelOrtho m_siteLevelPanel;
	@Nullable private RvPanel m_parentPanel = null;
	private boolean m_bAllowTranslate = true;
	private boolean m_bWithBackButton = false;
	@Nullable private RvLocator m_shownLocator = null;

	public RvPanelKeyPlan(RvAppState appState, @Nullable RvSiteStructureNode node, @Nullable RvPanel parentPanel) {
		super(new BorderLayout());
		m_siteLevelPanel = new RvPanelOrtho(appState, RvAppState.PanelContentMode.AUTOMATIC, "");
		add(m_siteLevelPanel, BorderLayout.CENTER);
		if (node != null) m_siteLevelPanel.applySiteLevel(node);
		setParentPanel(parentPanel);
	}

	/** The plan shown. */
	public RvPanelOrtho siteLevelPanel() {
		return m_siteLevelPanel;
	}

	/** Follows the panel: the plan shows the level of its station. */
	public void setParentPanel(@Nullable RvPanel parentPanel) {
		if (m_parentPanel == parentPanel) return;
		if (m_parentPanel != null) m_parentPanel.removeListener(this);
		m_parentPanel = parentPanel;
		// the plan follows the panel from its next event: the panel may still be under construction
		if (m_parentPanel != null) m_parentPanel.addListener(this);
	}

	/** Whether the plan may be moved with the mouse. */
	public void setAllowTranslate(boolean val) {
		m_bAllowTranslate = val;
		m_siteLevelPanel.setAllowUserControls(val);
	}

	public boolean allowTranslate() {
		return m_bAllowTranslate;
	}

	public void setWithBackButton(boolean val) {
		m_bWithBackButton = val;
	}

	public boolean withBackButton() {
		return m_bWithBackButton;
	}

	@Override
	public void panelEventHappened(RvPanelEvent e) {
		if (e == null || e.source() != m_parentPanel) return;
		switch (e.getType()) {
			case EVT_TYPE_OPEN:
			case EVT_TYPE_ORIENT_CHANGE:
			case EVT_TYPE_FINISHED:
				followParent();
				break;
			default:
				break;
		}
	}

	/** Shows the level of the parent's station, centred on it, when the station changed. */
	private void followParent() {
		RvLocator loc = m_parentPanel != null ? m_parentPanel.locator() : null;
		if (loc == null || loc == m_shownLocator) return;
		m_shownLocator = loc;
		RvSiteStructurePov pov = loc.siteStructurePov();
		RvSiteStructureNode node = pov != null ? pov.getParent() : null;
		Point3d center = loc.getCenter();
		if (node != m_siteLevelPanel.siteStructureNode()) {
			m_siteLevelPanel.applySiteLevel(node, center, loc.getRelatedProject());
		} else if (center != null) {
			m_siteLevelPanel.centerTo(center, loc.getRelatedProject(), -1.);
		}
	}
}
