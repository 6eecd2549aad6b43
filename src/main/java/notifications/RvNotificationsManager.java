package notifications;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscribeNotifs;
import subscriptions.SubscriptionObject;

/**
 * Keeps and shows the notifications of the application. The last manager built is the current
 * one, which {@link #createNotif(String, String, Float)} reports to; with none (command-line
 * tools), notifications go to the log.
 */
public abstract class RvNotificationsManager
{
	@Nullable private static volatile RvNotificationsManager s_current = null;

	protected RvNotificationsManager()
	{
		s_current = this;
	}

	@Nullable public static RvNotificationsManager getCurrent()			{ return s_current; }

	/**
	 * A new notification with the text and title, added to the current manager and shown; a
	 * progress notification when a percentage is given (negative: undetermined).
	 */
	@NotNull
	public static IRvNotification createNotif(@Nullable String text, @Nullable String title, @Nullable Float percent)
	{
		RvNotificationsManager manager = s_current;
		if (manager == null)
		{
			ConsoleNotification notif = new ConsoleNotification(false, title, text);
			if (percent != null) notif.setPercent(percent);
			return notif;
		}
		// the kinds of notification are told apart by their arguments: a missing text is an empty one
		String body = text != null ? text : "";
		IRvNotification notif = percent == null ? manager.createNotification(body) : manager.createNotification(body, percent);
		if (notif == null) notif = new ConsoleNotification(false, title, text);
		notif = manager.addNotification(notif);
		if (title != null) notif.setTitle(title);
		notif.hover();
		return notif;
	}

	public abstract IRvNotification addNotification(INotificationFactory type, Object... rest);
	public abstract IRvNotification addNotification(IRvNotification notif);
	/** Removes the notification; one that waits for validation stays unless bValidated */
	public abstract void deleteNotification(IRvNotification notification, boolean bValidated);
	public abstract void deleteNotification(IRvNotification notification);
	public abstract void makeNotificationHover(IRvNotification notification);
	/** A new notification of the kind that the arguments fit, null if none does */
	@Nullable public abstract IRvNotification createNotification(Object... rest);
	public abstract IRvNotification createNotif(SubscribeNotifs type, SubscriptionObject subscription);
	public abstract IRvNotification createNotif(String text, String title, String buttonText, ActionListener action);
	public abstract IRvNotification createAndAddNotification(Object... rest);
	public abstract IRvNotification updateNotification(IRvNotification notification, Object... rest);
	public abstract IRvNotification replaceNotification(IRvNotification oldNotification, IRvNotification newNotification);
	public abstract Dimension getNotifWindowSize();
	/** The action of a notification's exit button */
	public abstract ActionListener getExitAction(IRvNotification notification);
	/** Redraws the notifications shown */
	public abstract void updateGUI();
}
