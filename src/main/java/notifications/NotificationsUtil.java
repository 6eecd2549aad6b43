package notifications;

/**
 * The message types and rendering contexts of the notifications.
 */
public class NotificationsUtil
{
	private NotificationsUtil() { }

	/** The type of a logged message, which is its key in the message manager */
	public enum MessType
	{
		DEBUG, INFO, WARN, ERROR;

		public String getKey()				{ return name(); }
	}

	/** Where a notification is drawn: in the list of notifications, or alone over the application */
	public enum RenderContext
	{
		LIST(480), HOVER(480);

		private int m_width;
		RenderContext(int width)				{ m_width = width; }
		public int getWidth()					{ return m_width; }
		public void setWidth(int width)		{ m_width = width; }
	}

	/** A new progress notification with the given title, added to the current manager */
	public static IRvNotifProgress createAndAddNotification(String title)
	{
		IRvNotification notif = RvNotificationsManager.createNotif("", title, 0.f);
		if (notif instanceof IRvNotifProgress progress) return progress;
		return new ConsoleNotification(false, title, "");
	}
}
