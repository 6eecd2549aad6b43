package util.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A small window holding one text field, shown at a position relative to its owner. Enter sends
 * the action command to the listener (the text is then read with getText()) and closes the window;
 * Escape closes it.
 */
public class RvComponentTextField extends JWindow {

	private static final long serialVersionUID = 1L;

	private final JTextField m_textField;

	/**
	 * @param listener receives the action command when Enter is pressed
	 * @param owner the component the position is relative to, or null for the listener when it is a component
	 * @param sActionCommand the command sent
	 * @param x horizontal position relative to the owner
	 * @param y vertical position relative to the owner
	 * @param sText the initial text
	 * @param iColumns width of the field in columns
	 * @param iWidth width of the window
	 * @param iHeight height of the window
	 * @param bSelectAll select the initial text
	 */
	public RvComponentTextField(ActionListener listener, Component owner, String sActionCommand, int x, int y, String sText,
			int iColumns, int iWidth, int iHeight, boolean bSelectAll) {
		super(owner != null ? SwingUtilities.getWindowAncestor(owner)
				: listener instanceof Component c ? SwingUtilities.getWindowAncestor(c) : null);
		Component reference = owner != null ? owner : listener instanceof Component c ? c : null;
		m_textField = new JTextField(sText, iColumns);
		getContentPane().add(m_textField, BorderLayout.CENTER);
		setSize(iWidth, iHeight);
		Point location = new Point(x, y);
		if (reference != null && reference.isShowing()) {
			SwingUtilities.convertPointToScreen(location, reference);
		}
		setLocation(location);

		m_textField.addActionListener(e -> {
			setVisible(false);
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, sActionCommand));
			dispose();
		});
		m_textField.registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_FOCUSED);
		if (bSelectAll)
			m_textField.selectAll();
		setFocusableWindowState(true);
	}

	/** @return the text typed in the field */
	public String getText() {
		return m_textField.getText();
	}

	@Override
	public void setVisible(boolean bVisible) {
		super.setVisible(bVisible);
		if (bVisible)
			m_textField.requestFocusInWindow();
	}
}
