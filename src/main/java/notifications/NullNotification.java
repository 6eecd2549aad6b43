/*
 * Implements the progress notification contract as a sink. Setters, tag, message, hover and update
 * calls return without effect, and getters give fixed values: id -1, empty title, no tags, no
 * message manager, 0 percent and no progress bar. Each call to render or getExitButton yields a
 * new empty Swing component. The start time is the only state, so elapsed time counts from
 * construction or from the last setStartTime.
 */
package notifications;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;

import rv3D.Nullable;

import util.components.RvProgressBar;
import util.orga.RvMessageManager;

/**
 * The notification of a job that reports to no one: it keeps nothing and shows nothing.
 */
public class NullNotification implements IRvNotifProgress
{
	/**
	 * Shared instance that holds one start time, so any holder that calls setStartTime moves the
	 * reference for every other holder.
	 */
	public static final NullNotification NULL = new NullNotification();
	/** Creates null notifications */
	public static final INotificationFactory TYPE = (manager, rest) -> new NullNotification();

	private long m_startTime = System.currentTimeMillis();

	public NullNotification() { }

	@Override public void setId(int id)								{ }
	/**
	 * Fixed at -1, the value the interface gives for an unregistered notification, whatever setId
	 * received.
	 */
	@Override public int getId()									{ return -1; }
	@Override public INotificationFactory getType()				{ return TYPE; }
	@Override public void setText(String text)						{ }
	@Override public void setTitle(String title)					{ }
	@Override public String getTitle()								{ return ""; }
	@Override public Component render(NotificationsUtil.RenderContext context) { return new JLabel(); }
	@Override public void notifyUpdate()							{ }
	@Override public AbstractButton getExitButton()				{ return new JButton(); }
	@Override public List<String> getTags()						{ return Collections.emptyList(); }
	@Override public void addTag(String tag)						{ }
	@Override public void addTags(String[] tags)					{ }
	@Override public void removeTag(String tag)					{ }
	@Override public void removeTags(String[] tags)				{ }
	@Override public void hover()									{ }
	@Override @Nullable public RvMessageManager getMessages()		{ return null; }
	@Override public void addMessage(String key, String text)		{ }
	@Override public boolean setPercent(@Nullable Float percent)	{ return false; }
	@Override public float getPercent()							{ return 0.f; }
	@Override @Nullable public RvProgressBar getProgressBar()		{ return null; }
	@Override public void setStartTime()							{ m_startTime = System.currentTimeMillis(); }
	@Override public long getStartTime()							{ return m_startTime; }
	@Override public long getTimeElapsed()							{ return System.currentTimeMillis() - m_startTime; }
	/**
	 * Overridden to do nothing, so the inherited finish(boolean) reaches only hover, which is also
	 * a no-op here.
	 */
	@Override public void finish()									{ }
}
