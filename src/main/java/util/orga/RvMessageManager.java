package util.orga;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import notifications.NotificationsUtil;

import rv3D.NotNull;

import util.logging.Rvlog;

/**
 * Messages gathered during a job, sorted by key (a category such as "ERROR" or "DETECTION"),
 * each key keeping its messages in the order they were logged.
 */
public class RvMessageManager
{
	public static final String KEY_RULES = "RULES";
	public static final String KEY_STATISTIQUES = "STATISTIQUES";

	@NotNull private final Map<String, List<String>> m_messages = new LinkedHashMap<>();

	public RvMessageManager() { }

	public void logMessage(String key, String message)						{ logMessage(key, message, false); }

	/** Stores the message under the key; with bLog it also goes to the application log */
	public synchronized void logMessage(String key, String message, boolean bLog)
	{
		m_messages.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
		if (bLog) Rvlog.logger.info("[" + key + "] " + message);
	}

	/** The messages of the key (a copy), empty when there are none */
	@NotNull public synchronized List<String> getMessages(String key)
	{
		List<String> list = m_messages.get(key);
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	/** The messages of the key, one a line, "" when there are none */
	@NotNull public String getMessagesAsString(String key)				{ return String.join(System.lineSeparator(), getMessages(key)); }

	public synchronized int numMessages(String key)
	{
		List<String> list = m_messages.get(key);
		return list == null ? 0 : list.size();
	}

	public synchronized boolean isEmpty()
	{
		return m_messages.values().stream().allMatch(List::isEmpty);
	}

	public synchronized void clear()										{ m_messages.clear(); }

	/** Every message, grouped by key: the key on a line, then its messages, one a line */
	@NotNull public synchronized String getAllMessagesAsString()
	{
		StringBuilder sb = new StringBuilder();
		m_messages.forEach((key, list) -> appendKey(sb, key, list));
		return sb.toString();
	}

	/** Every message, one a line (an HTML paragraph when bHtml), each after the prefix */
	@NotNull public synchronized String getAllMessagesAsString(String prefix, boolean bHtml)
	{
		StringBuilder sb = new StringBuilder();
		m_messages.forEach((key, list) -> list.forEach(msg -> sb.append(bHtml ? "<p>" : "").append(prefix).append(msg)
				.append(bHtml ? "</p>" : System.lineSeparator())));
		return sb.toString();
	}

	/** Writes the messages of every key into the file */
	public void writeAllKeys(String filePath)
	{
		List<String> keys;
		synchronized (this) { keys = new ArrayList<>(m_messages.keySet()); }
		write(filePath, keys);
	}

	/**
	 * Writes into the file the messages of the keys defined for every job: the message types of
	 * the notifications, then the rules and statistics.
	 */
	public void writeDefinedKeys(String filePath)
	{
		List<String> keys = new ArrayList<>();
		for (NotificationsUtil.MessType type : NotificationsUtil.MessType.values()) keys.add(type.getKey());
		keys.add(KEY_RULES);
		keys.add(KEY_STATISTIQUES);
		write(filePath, keys);
	}

	private void write(String filePath, Collection<String> keys)
	{
		StringBuilder sb = new StringBuilder();
		synchronized (this)
		{
			for (String key : keys)
			{
				List<String> list = m_messages.get(key);
				if (list != null && !list.isEmpty()) appendKey(sb, key, list);
			}
		}
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(filePath), StandardCharsets.UTF_8)))
		{
			out.print(sb);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("could not write messages to " + filePath + " : " + e);
		}
	}

	private static void appendKey(StringBuilder sb, String key, List<String> list)
	{
		sb.append("[").append(key).append("]").append(System.lineSeparator());
		for (String msg : list) sb.append(msg).append(System.lineSeparator());
	}
}
