package view.gen;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import ui.immediate.ImmediateModeComponent;

import view.threed.RvPanel3D;

/**
 * The navigation bar drawn over a panel: one button an item (ways of moving, projection, reset,
 * display of the point clouds and stations, automatic loading), in a column on the left side of
 * the panel, at the top or at the middle.
 */
public class NavigationToolbar extends ImmediateModeComponent {
	private static final long serialVersionUID = 1L;

	/** The items the bar may show. */
	public enum NavigationItem {
		MOVE_AROUND("Move"),
		MOVE_LEGACY("Legacy"),
		FLY_WALK("Walk"),
		HUMAN_HEIGHT("Height"),
		PROJECTION_CAMERA("Proj."),
		RESET_VIEW("Reset"),
		SEPARATOR(""),
		DISPLAY_POINT_CLOUD("Cloud"),
		DISPLAY_STATIONS("Stations"),
		DISPLAY_AUTOLOAD("Auto");

		private final String m_label;

		NavigationItem(String label) {
			m_label = label;
		}

		public String label() {
			return m_label;
		}
	}

	/** Where the bar stands along the panel's height. */
	public enum VerticalPosition {
		TOP,
		CENTER
	}

	private static final int BUTTON_WIDTH = 64;
	private static final int BUTTON_HEIGHT = 24;
	private static final int GAP = 4;
	private static final int SEPARATOR_HEIGHT = 10;

	private final RvPanel m_panel;
	private final List<NavigationItem> m_items;
	private final VerticalPosition m_vertPos;

	protected NavigationToolbar(RvPanel panel, List<NavigationItem> items, VerticalPosition vertPos) {
		super(panel);
		m_panel = panel;
		m_items = new ArrayList<>(items);
		m_vertPos = vertPos;
	}

	/** A bar of the items on the panel, to be shown; null when there is no item. */
	public static NavigationToolbar create(RvPanel panel, List<NavigationItem> items, VerticalPosition vertPos) {
		if (panel == null || items == null || items.isEmpty()) return null;
		return new NavigationToolbar(panel, items, vertPos);
	}

	private int barHeight() {
		int h = GAP;
		for (NavigationItem item : m_items) {
			h += (item == NavigationItem.SEPARATOR ? SEPARATOR_HEIGHT : BUTTON_HEIGHT) + GAP;
		}
		return h;
	}

	@Override
	protected Rectangle layoutIn(int iWidth, int iHeight) {
		int h = barHeight();
		int y = m_vertPos == VerticalPosition.CENTER ? Math.max(0, (iHeight - h) / 2) : GAP;
		return new Rectangle(GAP, y, BUTTON_WIDTH + 2 * GAP, h);
	}

	@Override
	protected void paintFrame(Graphics2D g) {
		g.setColor(new Color(30, 30, 30, 120));
		g.fillRoundRect(0, 0, BUTTON_WIDTH + 2 * GAP, barHeight(), 10, 10);
		int y = GAP;
		for (NavigationItem item : m_items) {
			if (item == NavigationItem.SEPARATOR) {
				y += SEPARATOR_HEIGHT + GAP;
				continue;
			}
			if (button(g, new Rectangle(GAP, y, BUTTON_WIDTH, BUTTON_HEIGHT), item.label())) {
				apply(item);
			}
			y += BUTTON_HEIGHT + GAP;
		}
	}

	/** Runs the action of the item on the panel. */
	private void apply(NavigationItem item) {
		RvCanvas3D canvas = m_panel.canvas();
		switch (item) {
			case MOVE_AROUND:
				if (m_panel instanceof RvPanel3D panel3D) panel3D.refreshMoveType();
				else m_panel.setMovementType(CameraManipulator.ManipTypes.FLY);
				break;
			case MOVE_LEGACY:
				m_panel.setMovementType(CameraManipulator.ManipTypes.NONE);
				break;
			case FLY_WALK:
				if (m_panel instanceof RvPanel3D panel3D) panel3D.toggleWalkMode();
				break;
			case HUMAN_HEIGHT:
				if (m_panel instanceof RvPanel3D panel3D) {
					panel3D.adjustToHumanHeight();
				}
				break;
			case PROJECTION_CAMERA:
				m_panel.setProjectionMode(m_panel.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE
						? RvCanvas3D.ProjectionMode.ORTHOGRAPHIC : RvCanvas3D.ProjectionMode.PERSPECTIVE);
				break;
			case RESET_VIEW:
				m_panel.resetView(CanvasMovements.FRONT);
				break;
			case DISPLAY_POINT_CLOUD:
				m_panel.doDisplayMainCampaignPointClouds(!m_panel.isSomeMainCampaignPointCloudsDisplayed());
				break;
			case DISPLAY_STATIONS:
				m_panel.setShowPointsOfViewEnabled(!m_panel.isEnabledShowPointsOfView(), true);
				break;
			case DISPLAY_AUTOLOAD:
				boolean bAuto = m_panel.contentMode() != RvAppState.PanelContentMode.AUTOMATIC;
				m_panel.m_contentMode = bAuto ? RvAppState.PanelContentMode.AUTOMATIC : RvAppState.PanelContentMode.MANUAL;
				canvas.setAutoManageDisplayedItems(bAuto);
				if (bAuto) canvas.updateAutoDisplayedContent(false);
				break;
			default:
				break;
		}
		m_panel.forcePanelToRedraw();
	}
}
