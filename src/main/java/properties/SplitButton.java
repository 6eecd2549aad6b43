/*
 * Builds one button per entry, once, from its features. The first entry becomes the main button in
 * the center, and an arrow on the east side opens a popup with one item per entry. Choosing an
 * item hides the popup, moves that entry into the center and then clicks it, so the entry's own
 * listeners or action run.
 */
package properties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

import util.components.ButtonFeatures;

/**
 * A button that runs the entry chosen last, beside an arrow that lists all entries; choosing one
 * runs it and puts it on the button.
 */
public class SplitButton extends JPanel {
	private static final long serialVersionUID = 1L;

	private final List<AbstractButton> m_vEntries = new ArrayList<>();
	private AbstractButton m_main;
	private final Dimension m_dims;

	public SplitButton(List<ButtonFeatures> vEntries, Dimension dimsButton) {
		super(new BorderLayout(0, 0));
		m_dims = dimsButton;
		for (ButtonFeatures ft : vEntries)
			m_vEntries.add(ft.createButton());
		JButton arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
		arrow.setPreferredSize(new Dimension(16, dimsButton.height));
		// With no entries the arrow is disabled and the center stays empty.
		arrow.setEnabled(!m_vEntries.isEmpty());
		arrow.addActionListener(e -> showEntries(arrow));
		add(arrow, BorderLayout.EAST);
		if (!m_vEntries.isEmpty())
			setMain(m_vEntries.get(0));
	}

	private void setMain(AbstractButton entry) {
		// Removing the old main button first keeps a single button in the center. The calls to
		// revalidate and repaint make the swap visible.
		if (m_main != null)
			remove(m_main);
		m_main = entry;
		m_main.setPreferredSize(m_dims);
		add(m_main, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	private void showEntries(JButton arrow) {
		JPopupMenu popup = new JPopupMenu();
		for (AbstractButton entry : m_vEntries) {
			// The item is a new button that copies the entry's text, icon and tip. A Swing
			// component has only one parent, so adding the entry itself to the popup would pull it
			// out of the panel.
			JButton item = new JButton(entry.getText(), entry.getIcon());
			item.setToolTipText(entry.getToolTipText());
			item.setBorderPainted(false);
			item.addActionListener(e -> {
				popup.setVisible(false);
				// The entry is made the main button before it is clicked, so it is already in
				// place when its listeners run.
				setMain(entry);
				entry.doClick();
			});
			popup.add(item);
		}
		popup.show(arrow, 0, arrow.getHeight());
	}
}
