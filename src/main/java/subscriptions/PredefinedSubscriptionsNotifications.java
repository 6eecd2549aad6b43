package subscriptions;

import java.awt.event.ActionListener;

import main.MySurveyAppState;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import util.RvTranslation;

/**
 * The notifications about a shared file: a text naming the group, and a button that opens the
 * subscriptions or, for a share awaiting validation, loads it.
 */
public class PredefinedSubscriptionsNotifications
{
	private PredefinedSubscriptionsNotifications()
	{
	}

	/** @return the notification of the kind for the share, null without a notification manager */
	public static IRvNotification createNotification(MySurveyAppState appState, SubscribeNotifs type, SubscriptionObject subObj)
	{
		RvNotificationsManager manager = appState != null ? appState.getNotificationManager() : null;
		if (manager == null)
			return null;
		String text = RvTranslation.getString("SubscribeNotifs." + type.name(), subObj.getGroupname(), subObj.getSharedAsUser());
		String title = RvTranslation.getString("SubscriptionsManager.sharePending");
		ActionListener action;
		String button;
		if (type == SubscribeNotifs.VALIDATION_PENDING)
		{
			button = RvTranslation.getString("SubscriptionsManager.loadShares");
			action = ae -> {
				CollaborativeSystemManager collab = appState.getCollaborativeSystemManager();
				if (collab != null)
					collab.treatChangedSubObj(subObj, false);
			};
		}
		else
		{
			button = RvTranslation.getString("SubscriptionsManager.openShares");
			action = ae -> appState.controlSubscriptions();
		}
		return manager.createNotif(text, title, button, action);
	}
}
