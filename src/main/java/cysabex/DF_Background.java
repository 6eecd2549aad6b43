package cysabex;

import IO.ScreenshotManager;

import bibliothek.gui.DockFrontend;
import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.DefaultDockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import main.MySurveyAppState;
import main.MySurvey_Core;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.logging.Rvlog;

import view.gen.RvPanel;

/**
 * Base of the docking frames of the main window. A frame knows the core, its placeholder in the
 * dock stations, its title icon and the entry that shows or hides it from a menu.
 */
@SuppressWarnings("serial")
public abstract class DF_Background extends DefaultDockable {

	/** The main program. */
	protected final MySurvey_Core m_core;
	/** The placeholder of this frame in the dock stations. */
	private final Path m_placeholder;

	public DF_Background(MySurvey_Core core, Path placeHolder) {
		m_core = core;
		m_placeholder = placeHolder;
	}

	/** @return the main component shown by this frame. */
	public abstract Component component();

	/** @return a new source for the actions of the title bar. */
	protected abstract DefaultDockActionSource getDefActionOffers();

	/** @return the icon of the title bar and of the menu entry, relative to the resources. */
	protected abstract java.nio.file.Path getIconPathRel();

	public Path getPlaceholder() {
		return m_placeholder;
	}

	public MySurvey_Core getCore() {
		return m_core;
	}

	/** @return the application state of the core, null without a core. */
	@Nullable
	public MySurveyAppState getAppState() {
		return m_core == null ? null : m_core.appState();
	}

	/** Sets the title icon from {@link #getIconPathRel()}. */
	public void updateTitleIcon() {
		java.nio.file.Path path = getIconPathRel();
		setTitleIcon(path == null ? null : RvIconHelper.setImageIcon(path, 18));
	}

	/**
	 * A stack of frames lays its tabs out again after one of their titles changed, and a tab that
	 * no longer fits goes into its menu with no repaint of where it was drawn: the stack is
	 * repainted, after that layout, so that no tab stays drawn that is no longer there.
	 */
	@Override
	public void setTitleText(String text) {
		super.setTitleText(text);
		if (getDockParent() instanceof Dockable stack)
			stack.getComponent().repaint();
	}

	/** Sets the title text from {@link #getTitleText()}, which subclasses compute. */
	public void updateTitleText() {
		setTitleText(getTitleText());
	}

	/** @return the text of the menu entry; the title by default. */
	public String getMenuText() {
		return getTitleText();
	}

	protected boolean isMenuEnabled() {
		return true;
	}

	protected boolean isMenuVisible() {
		return true;
	}

	protected String getMenuTooltipText() {
		return null;
	}

	/** Shows this frame at its last place in the front end. */
	public void doShow() {
		DockFrontend frontend = m_core == null ? null : m_core.getMainFrontend();
		if (frontend != null && !frontend.isShown(this))
			frontend.show(this);
	}

	/** Hides this frame; the front end keeps its place for the next show. */
	public void doClose() {
		DockFrontend frontend = m_core == null ? null : m_core.getMainFrontend();
		if (frontend != null && frontend.isShown(this))
			frontend.hide(this);
	}

	/** @return true while the front end shows this frame, even behind another one of its stack. */
	private boolean isShownInFrontend() {
		DockFrontend frontend = m_core == null ? null : m_core.getMainFrontend();
		return frontend != null ? frontend.isShown(this) : isDockableShowing();
	}

	/** Shows this frame and puts it in front of the other frames of its station. */
	public void bringToFront() {
		if (!isShownInFrontend())
			doShow();
		DockStation parent = getDockParent();
		if (parent != null)
			parent.setFrontDockable(this);
	}

	/** Adds a title bar button that hides this frame. */
	protected void addActionClose(@NotNull DefaultDockActionSource actions) {
		SimpleButtonAction button = new SimpleButtonAction();
		button.setText(Translation.getString("Base.CLOSE"));
		button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "close", 18));
		button.addActionListener(e -> doClose());
		actions.add(button);
	}

	/**
	 * Creates the entry of this frame in the given menu: checked while the frame is shown, it
	 * shows or hides the frame. Its state is read again each time the menu opens.
	 *
	 * @return the entry added.
	 */
	public JCheckBoxMenuItem createMenuItem(@NotNull JMenu menu) {
		java.nio.file.Path iconPath = getIconPathRel();
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(getMenuText(),
				iconPath == null ? null : RvIconHelper.setImageIcon(iconPath, 18));
		item.addActionListener(e -> {
			if (item.isSelected())
				bringToFront();
			else
				doClose();
		});
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				updateMenuItem(item);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		updateMenuItem(item);
		menu.add(item);
		return item;
	}

	private void updateMenuItem(JCheckBoxMenuItem item) {
		item.setText(getMenuText());
		item.setVisible(isMenuVisible());
		item.setEnabled(isMenuEnabled());
		item.setToolTipText(getMenuTooltipText());
		item.setSelected(isShownInFrontend());
	}

	/**
	 * Captures the frame's component as shown on screen and opens it in the screenshot editor.
	 */
	public void screenShot(ActionEvent e) {
		Component comp = component();
		if (comp == null || !comp.isShowing()) {
			Rvlog.logger.warn("Screenshot of a frame that is not shown.");
			return;
		}
		try {
			Point origin = comp.getLocationOnScreen();
			BufferedImage image = new Robot()
					.createScreenCapture(new Rectangle(origin.x, origin.y, comp.getWidth(), comp.getHeight()));
			ScreenshotManager manager = new ScreenshotManager(m_core.getFrame(), image, getAppState(), 1);
			manager.setVisible(true);
		} catch (AWTException ex) {
			Rvlog.logger.error("Screenshot impossible: " + ex.getMessage());
		}
	}

	/**
	 * A frame showing one panel of the application (3D view, point of view, site level).
	 */
	public abstract static class WithPanel extends DF_Background {

		public WithPanel(MySurvey_Core core, Path placeHolder) {
			super(core, placeHolder);
		}

		/** @return the panel shown, null while none is set. */
		@Nullable
		public abstract RvPanel panel();

		/** The entry is enabled only while the frame holds something to show. */
		@Override
		protected boolean isMenuEnabled() {
			return component() != null;
		}

		@Override
		protected String getMenuTooltipText() {
			return getMenuText();
		}
	}
}
