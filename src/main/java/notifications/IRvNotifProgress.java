package notifications;

import java.util.function.BiConsumer;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * A notification of a job in progress: a percentage (negative when undetermined) and a text,
 * which {@link #accept(Float, String)} updates together, either part being optional.
 */
public interface IRvNotifProgress extends IRvNotification, BiConsumer<Float, String>
{
	/** @return false if nothing was set (null percentage) */
	boolean setPercent(@Nullable Float percent);
	/** the percentage as a whole number */
	default boolean setPercent(int percent)	{ return setPercent((float)percent); }
	float getPercent();
	@Nullable RvProgressBar getProgressBar();
	void setStartTime();
	long getStartTime();
	long getTimeElapsed();

	/** Sets the percentage and the text, each only when not null */
	@Override
	default void accept(@Nullable Float percent, @Nullable String text)
	{
		if (percent != null) setPercent(percent);
		if (text != null) setText(text);
	}

	@Override
	default void finish()
	{
		setPercent(100.f);
		notifyUpdate();
	}

	/** Ends the job with an error */
	default void fail(String message)
	{
		addError(message);
		setText(message);
		finish();
	}

	default void addException(@NotNull Exception e)						{ addError(Rvlog.toString(e)); }
	default void addException(String message, @NotNull Exception e)		{ addError(message + " : " + Rvlog.toString(e)); }

	default boolean hasErrors()
	{
		RvMessageManager messages = getMessages();
		return messages != null && messages.numMessages(NotificationsUtil.MessType.ERROR.getKey()) > 0;
	}

	default boolean hasWarnings()
	{
		RvMessageManager messages = getMessages();
		return messages != null && messages.numMessages(NotificationsUtil.MessType.WARN.getKey()) > 0;
	}

	/** One line: the title, the time spent and the number of errors and warnings */
	default String createReportHeader()
	{
		RvMessageManager messages = getMessages();
		int nbErrors = messages == null ? 0 : messages.numMessages(NotificationsUtil.MessType.ERROR.getKey());
		int nbWarnings = messages == null ? 0 : messages.numMessages(NotificationsUtil.MessType.WARN.getKey());
		return String.format("%s (%d ms) : %d error(s), %d warning(s)", getTitle(), getTimeElapsed(), nbErrors, nbWarnings);
	}

	/** The header, then every message logged */
	default String createMessageReport()
	{
		RvMessageManager messages = getMessages();
		return createReportHeader() + System.lineSeparator() + (messages == null ? "" : messages.getAllMessagesAsString());
	}

	/**
	 * A notification for a part of this job: its percentage and text go to the given consumer
	 * (which maps them into this job's), its messages to this notification.
	 */
	default IRvNotifProgress createSub(@NotNull BiConsumer<Float, String> progress)
	{
		final IRvNotifProgress parent = this;
		return new ConsoleNotification(false, getTitle(), "")
		{
			@Override public boolean setPercent(@Nullable Float percent)	{ if (percent == null) return false; progress.accept(percent, null); return true; }
			@Override public void setText(String text)						{ progress.accept(null, text); }
			@Override public void accept(Float percent, String text)		{ progress.accept(percent, text); }
			@Override public RvMessageManager getMessages()				{ return parent.getMessages(); }
			@Override public void addMessage(String key, String text)		{ parent.addMessage(key, text); }
			@Override public void finish()									{ }
		};
	}
}
