package notifications;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * A progress notification without a window, for the command-line tools and for jobs run before
 * the application shows: it keeps its state and messages, and when verbose writes them to the log.
 */
public class ConsoleNotification implements IRvNotifProgress
{
	/** Creates console notifications, the title being the first argument */
	public static final INotificationFactory TYPE = (manager, rest) ->
			new ConsoleNotification(false, rest.length > 0 ? String.valueOf(rest[0]) : "", "");

	private final boolean m_bVerbose;
	private int m_id = -1;
	@NotNull private String m_title;
	@NotNull private String m_text;
	private float m_percent = 0.f;
	private long m_startTime;
	@NotNull private final List<String> m_tags = new ArrayList<>();
	@NotNull private final RvMessageManager m_messages = new RvMessageManager();
	@Nullable private JButton m_exitButton;

	public ConsoleNotification()									{ this(false); }
	public ConsoleNotification(boolean bVerbose)					{ this(bVerbose, "", ""); }
	public ConsoleNotification(boolean bVerbose, String title)		{ this(bVerbose, title, ""); }

	/** @param bVerbose if true, every change and message is written to the log */
	public ConsoleNotification(boolean bVerbose, @Nullable String title, @Nullable String text)
	{
		m_bVerbose = bVerbose;
		m_title = title == null ? "" : title;
		m_text = text == null ? "" : text;
		setStartTime();
	}

	@Override public void setId(int id)								{ m_id = id; }
	@Override public int getId()									{ return m_id; }
	@Override public INotificationFactory getType()				{ return TYPE; }
	@Override public String getTitle()								{ return m_title; }
	@Override public float getPercent()							{ return m_percent; }
	@Override @Nullable public RvProgressBar getProgressBar()		{ return null; }
	@Override public List<String> getTags()						{ return m_tags; }
	@Override public void addTag(String tag)						{ m_tags.add(tag); }
	@Override public void addTags(String[] tags)					{ m_tags.addAll(Arrays.asList(tags)); }
	@Override public void removeTag(String tag)					{ m_tags.remove(tag); }
	@Override public void removeTags(String[] tags)				{ m_tags.removeAll(Arrays.asList(tags)); }
	@Override public RvMessageManager getMessages()				{ return m_messages; }
	@Override public final void setStartTime()						{ m_startTime = System.currentTimeMillis(); }
	@Override public long getStartTime()							{ return m_startTime; }
	@Override public long getTimeElapsed()							{ return System.currentTimeMillis() - m_startTime; }
	/** Nothing is displayed, so there is nothing to refresh */
	@Override public void notifyUpdate()							{ }

	@Override public void setTitle(@Nullable String title)
	{
		m_title = title == null ? "" : title;
		if (m_bVerbose) Rvlog.logger.info("[" + m_title + "]");
	}

	@Override public void setText(@Nullable String text)
	{
		m_text = text == null ? "" : text;
		if (m_bVerbose) Rvlog.logger.info("[" + m_title + "] " + m_text);
	}

	@Override public boolean setPercent(@Nullable Float percent)
	{
		if (percent == null) return false;
		m_percent = Math.min(percent, 100.f);
		if (m_bVerbose) Rvlog.logger.debug("[" + m_title + "] " + m_percent + "%");
		return true;
	}

	@Override public void addMessage(String key, String text)
	{
		m_messages.logMessage(key, text, m_bVerbose);
	}

	/** Writes the title and text to the log */
	@Override public void hover()									{ Rvlog.logger.info("[" + m_title + "] " + m_text); }

	/** A label with the title and the text */
	@Override public Component render(NotificationsUtil.RenderContext context)
	{
		return new JLabel(m_title + " : " + m_text);
	}

	@Override public AbstractButton getExitButton()
	{
		if (m_exitButton == null) m_exitButton = new JButton("X");
		return m_exitButton;
	}

	@Override public String toString()								{ return m_title + " : " + m_text + " (" + m_percent + "%)"; }
}
