package util.orga;

import app.deitem.WriteBinaryParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 * Free metadata of an object: keys and values kept in the order they were added.
 *
 * Its text form ({@link #serialize()}, {@link #fromString(String)}) holds one "KEY=VALUE" line per
 * item, a line break inside a value being written "\n"; a locator file holds "KEY:: VALUE" lines
 * ({@link #write(PrintWriter)}); the XML form is a MetadataSet element with one
 * &lt;Metadata key="KEY"&gt;VALUE&lt;/Metadata&gt; child per item.
 */
public class RvMetadataSet
{
	public static final String XML_TAG = "MetadataSet";
	private static final String XML_ITEM = "Metadata";

	@NotNull private final Map<Object, Object> m_data = new LinkedHashMap<>();

	public RvMetadataSet() { }

	/** A copy of the given set (an empty set for null) */
	public RvMetadataSet(@Nullable RvMetadataSet source)
	{
		if (source != null) m_data.putAll(source.m_data);
	}

	public synchronized void addMetadata(String key, Object value)			{ m_data.put(key, value); }
	public synchronized void addMetadata(@Nullable RvMetadataSet other)	{ if (other != null && other != this) m_data.putAll(other.m_data); }
	/** every text attribute as a metadata */
	public synchronized void addMetadata(@Nullable RvStringMap attributes)	{ if (attributes != null) m_data.putAll(attributes); }
	public void putAll(@Nullable RvMetadataSet other)						{ addMetadata(other); }
	public synchronized void putAll(@Nullable Map<String, String> map)		{ if (map != null) m_data.putAll(map); }
	public synchronized void removeMetadata(String key)					{ m_data.remove(key); }
	public synchronized void removeAll()									{ m_data.clear(); }
	public synchronized boolean isEmpty()									{ return m_data.isEmpty(); }
	@Nullable public synchronized Object getMetadata(String key)			{ return m_data.get(key); }
	public synchronized Object[] getKeys()									{ return m_data.keySet().toArray(); }
	/** The live set of the items */
	public Set<Map.Entry<Object, Object>> getIterableSet()					{ return m_data.entrySet(); }
	public synchronized void forEach(BiConsumer<Object, Object> consumer)	{ m_data.forEach(consumer); }

	/** The value as text, null when there is none */
	@Nullable public String getStringMetadata(String key)
	{
		Object value = getMetadata(key);
		return value == null ? null : value.toString();
	}

	@NotNull public String getStringMetadata(String key, @NotNull String valueIfNull)
	{
		String value = getStringMetadata(key);
		return value == null ? valueIfNull : value;
	}

	// ------------------------------------------------------------------ text

	/** The items as "KEY=VALUE" lines */
	@NotNull public synchronized String serialize()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Object, Object> e : m_data.entrySet())
		{
			if (sb.length() > 0) sb.append("\n");
			sb.append(escape(e.getKey())).append("=").append(escape(e.getValue()));
		}
		return sb.toString();
	}

	/** The text form written in a binary file: the same as {@link #serialize()} */
	@NotNull public String serialize(@Nullable WriteBinaryParameters params)	{ return serialize(); }

	/** The items on one line, separated by "; " */
	@NotNull public String toStringSingleLine()								{ return serialize().replace("\n", "; "); }

	@Override public String toString()										{ return serialize(); }

	/** Replaces the items by those of the text form */
	public synchronized void fromString(@Nullable String text)
	{
		m_data.clear();
		addFromString(text);
	}

	/** Adds the items of the text form, replacing those of the same key */
	public synchronized void addFromString(@Nullable String text)
	{
		if (text == null) return;
		for (String line : text.split("\r?\n")) parseLine(line, "=");
	}

	/** Writes the items as "KEY:: VALUE" lines, as a locator file holds them */
	public synchronized void write(@NotNull PrintWriter out)
	{
		m_data.forEach((k, v) -> out.println(escape(k) + ":: " + escape(v)));
	}

	/** Adds the "KEY:: VALUE" (or "KEY=VALUE") lines that the reader holds, up to its end */
	public void read(@NotNull BufferedReader reader) throws IOException
	{
		String line;
		while ((line = reader.readLine()) != null)
		{
			synchronized (this) { parseLine(line, line.contains("::") ? "::" : "="); }
		}
	}

	private void parseLine(String line, String separator)
	{
		int i = line.indexOf(separator);
		if (i <= 0) return;
		String key = unescape(line.substring(0, i).trim());
		m_data.put(key, unescape(line.substring(i + separator.length()).trim()));
	}

	private static String escape(Object o)			{ return String.valueOf(o).replace("\\", "\\\\").replace("\n", "\\n"); }

	private static String unescape(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n);
			}
			else sb.append(c);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ XML

	/** The items as a MetadataSet element of the document */
	@NotNull public synchronized Element writeXML(@NotNull Document doc)
	{
		Element el = doc.createElement(XML_TAG);
		m_data.forEach((k, v) -> {
			Element item = doc.createElement(XML_ITEM);
			item.setAttribute("key", String.valueOf(k));
			item.setTextContent(String.valueOf(v));
			el.appendChild(item);
		});
		return el;
	}

	/** Adds the items of a MetadataSet element */
	public synchronized void readXML(@Nullable Element el)
	{
		if (el == null) return;
		NodeList items = el.getElementsByTagName(XML_ITEM);
		for (int i = 0; i < items.getLength(); i++)
		{
			Element item = (Element) items.item(i);
			m_data.put(item.getAttribute("key"), item.getTextContent());
		}
	}
}
