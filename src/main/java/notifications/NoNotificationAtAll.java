package notifications;

/**
 * The notification of a job that must not report at all, not even to the log.
 */
public class NoNotificationAtAll extends NullNotification
{
	public static final NoNotificationAtAll NO_NOTIF = new NoNotificationAtAll();

	public NoNotificationAtAll() { }
}
