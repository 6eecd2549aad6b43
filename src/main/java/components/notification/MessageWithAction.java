package components.notification;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import notifications.NotificationsUtil;
import notifications.RvNotificationsManager;

/**
 * A message notification with a button below its text. The button's action receives the
 * notification as the source of its event.
 */
public class MessageWithAction extends NotifMessage {

	private static final long serialVersionUID = 1L;

	private final JButton m_actionButton = new JButton("OK");
	private ActionListener m_action = null;

	public MessageWithAction(RvNotificationsManager manager) {
		super(manager);
		m_actionButton.addActionListener(e -> {
			if (m_action != null)
				m_action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
		});
	}

	@Override
	public StandardNotificationType getType() {
		return StandardNotificationType.MESSAGE_WITH_ACTION;
	}

	public JButton getActionButton() {
		return m_actionButton;
	}

	public void setButtonText(String text) {
		m_actionButton.setText(text);
		notifyUpdate();
	}

	/** The action run by the button, in place of the previous one. */
	public void setAction(ActionListener action) {
		m_action = action;
	}

	@Override
	public JPanel render(NotificationsUtil.RenderContext context) {
		JPanel panel = super.render(context);
		if (m_actionButton.getParent() != panel)
			panel.add(m_actionButton, "cell 0 2,alignx right");
		return panel;
	}
}
