package app.appstate;

import java.awt.Component;

import rv3D.Nullable;

import view.gen.RvPanel;

/** Which component the mouse is over and which panel is active, for the whole application. */
public class RvFocusManager
{
	private static final RvFocusManager s_current = new RvFocusManager();

	private @Nullable Component m_hoveredComponent;
	private @Nullable RvPanel m_activePanel;

	public static RvFocusManager getCurrent () { return s_current; }

	public @Nullable Component getHoveredComponent () { return m_hoveredComponent; }

	public void setHoveredComponent (@Nullable Component component) { m_hoveredComponent = component; }

	/** The mouse left component: it is no longer the hovered one (if it still was). */
	public void leaveHoveredComponent (@Nullable Component component)
	{
		if (m_hoveredComponent == component)
			m_hoveredComponent = null;
	}

	public @Nullable RvPanel getActivePanel () { return m_activePanel; }

	/** Makes panel the active one, for the application state too. */
	public void setActivePanel (@Nullable RvPanel panel)
	{
		m_activePanel = panel;
		RvAppState appState = RvAppState.getCurrent();
		if (appState != null)
			appState.setActivePanel(panel);
	}
}
