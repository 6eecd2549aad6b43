package components.notification;

import java.awt.event.ActionListener;

import notifications.INotificationFactory;
import notifications.IRvNotification;
import notifications.RvNotificationsManager;

/**
 * The kinds of notification that the manager builds from argument lists:
 * (String) a message, (String, int|float|Float) a progress bar with its message and percent, and
 * (String, ActionListener) a message with an action button.
 */
public enum StandardNotificationType implements INotificationFactory {

	MESSAGE {
		@Override
		public boolean accept(Object... rest) {
			return rest.length == 1 && rest[0] instanceof String;
		}

		@Override
		public IRvNotification create(RvNotificationsManager manager, Object... rest) {
			NotifMessage notif = new NotifMessage(manager);
			notif.setText((String) rest[0]);
			return notif;
		}
	},

	PROGRESSBAR {
		@Override
		public boolean accept(Object... rest) {
			return rest.length == 2 && rest[0] instanceof String && rest[1] instanceof Number;
		}

		@Override
		public IRvNotification create(RvNotificationsManager manager, Object... rest) {
			ProgressBarNotification notif = new ProgressBarNotification(manager);
			notif.setText((String) rest[0]);
			notif.setPercent(((Number) rest[1]).floatValue());
			return notif;
		}
	},

	MESSAGE_WITH_ACTION {
		@Override
		public boolean accept(Object... rest) {
			return rest.length == 2 && rest[0] instanceof String && rest[1] instanceof ActionListener;
		}

		@Override
		public IRvNotification create(RvNotificationsManager manager, Object... rest) {
			MessageWithAction notif = new MessageWithAction(manager);
			notif.setText((String) rest[0]);
			notif.setAction((ActionListener) rest[1]);
			return notif;
		}
	};

	/** @return true when this kind builds its notification from the given arguments. */
	public abstract boolean accept(Object... rest);
}
