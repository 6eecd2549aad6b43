/*
 * Builds the notification list panel: a header row holding a filter label, the filter combo and a
 * clear-all button sits above a scroll pane whose column holds the notifications. It adds no
 * listeners and no notifications itself; its getters expose the combo, the button, the column and
 * the scroll pane, and render sizes the panel.
 */
package components.notification;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

/**
 * The list of notifications: a filter combo and a "clear all" button above a scrolled column of
 * notifications.
 */
public class NotificationPopupWindow extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JComboBox<String> m_filtersCombo = new JComboBox<>();
	private final JButton m_clearAllButton = new JButton(RvTranslation.getString("NotificationPopupWindow.clearAll"));
	private final JPanel m_displayArea = new JPanel();
	private final JScrollPane m_displayScrollPane = new JScrollPane(m_displayArea);

	public NotificationPopupWindow() {
		super(new BorderLayout());
		// Three columns: the label, the combo growing to fill the free width, then the button at
		// its natural size, all inside 2-pixel insets.
		JPanel header = new JPanel(new MigLayout("ins 2", "[][grow,fill][]", "[]"));
		header.add(new JLabel(RvTranslation.getString("NotificationPopupWindow.filter")));
		header.add(m_filtersCombo);
		header.add(m_clearAllButton);
		add(header, BorderLayout.NORTH);

		// Notifications added to the area stack top to bottom.
		m_displayArea.setLayout(new BoxLayout(m_displayArea, BoxLayout.Y_AXIS));
		// Each scroll unit moves 16 pixels, so the wheel crosses the list at a usable pace.
		m_displayScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(m_displayScrollPane, BorderLayout.CENTER);
	}

	public JComboBox<String> getFiltersCombo() {
		return m_filtersCombo;
	}

	public JButton getClearAllButton() {
		return m_clearAllButton;
	}

	public JPanel getDisplayArea() {
		return m_displayArea;
	}

	public JScrollPane getDisplayScrollPane() {
		return m_displayScrollPane;
	}

	/** @return this window, sized to the given size. */
	public NotificationPopupWindow render(Dimension size) {
		// Setting the preferred size serves a parent layout, and setting the size serves a parent
		// without one; revalidate then lays the children out at that size.
		setPreferredSize(size);
		setSize(size);
		revalidate();
		return this;
	}
}
