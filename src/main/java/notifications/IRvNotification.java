package notifications;

import java.awt.Component;
import java.util.List;

import javax.swing.AbstractButton;

import rv3D.Nullable;

import util.RvTranslation;
import util.orga.RvMessageManager;

/**
 * A notification shown to the user: a title, a text, tags to filter it by, and the messages that
 * the job behind it logged.
 */
public interface IRvNotification
{
	void setId(int id);
	/** -1 until a manager registers it */
	int getId();
	INotificationFactory getType();
	void setText(String text);
	void setTitle(String title);
	String getTitle();
	Component render(NotificationsUtil.RenderContext context);
	/** Tells the manager that the notification changed */
	void notifyUpdate();
	AbstractButton getExitButton();
	List<String> getTags();
	void addTag(String tag);
	void addTags(String[] tags);
	void removeTag(String tag);
	void removeTags(String[] tags);
	/** Shows the notification over the application */
	void hover();
	@Nullable RvMessageManager getMessages();
	void addMessage(String key, String text);

	default void addLog(NotificationsUtil.MessType type, String message)	{ addMessage(type.getKey(), message); }
	default void addDebug(String message)									{ addLog(NotificationsUtil.MessType.DEBUG, message); }
	default void addInfo(String message)									{ addLog(NotificationsUtil.MessType.INFO, message); }
	/** the translated message */
	default void addInfo(RvTranslation message)							{ addInfo(message.toString()); }
	default void addWarning(String message)								{ addLog(NotificationsUtil.MessType.WARN, message); }
	default void addError(String message)									{ addLog(NotificationsUtil.MessType.ERROR, message); }

	/** Forgets the logged messages */
	default void clear()
	{
		RvMessageManager messages = getMessages();
		if (messages != null) messages.clear();
	}

	/** Shows the notification to the user */
	default void popup()													{ hover(); }

	/** The job behind the notification is over */
	default void finish()													{ notifyUpdate(); }

	/** @see #finish(); with bShow the notification is shown over the application */
	default void finish(boolean bShow)
	{
		finish();
		if (bShow) hover();
	}
}
