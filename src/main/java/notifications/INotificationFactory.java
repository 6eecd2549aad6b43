package notifications;

/**
 * A kind of notification, which creates its notifications for a manager.
 */
public interface INotificationFactory
{
	/** A new notification of this kind, built from the given arguments */
	IRvNotification create(RvNotificationsManager manager, Object... rest);
}
