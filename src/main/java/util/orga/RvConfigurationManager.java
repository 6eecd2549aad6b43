package util.orga;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Col3f;
import tuples.Points;

import util.logging.Rvlog;

/**
 * Ordered set of configuration items: each key (usually a String) holds a value and optional
 * arguments. The items keep the order in which they were first set, so they can also be read by
 * index.
 *
 * A configuration file read by {@link #readXML(URL)} holds one element per item, anywhere under
 * the root:
 * <pre>
 * &lt;item key="3DVIEW FOV DEFAULT" type="Double"&gt;1.6&lt;/item&gt;
 * &lt;item key="browserTableStructure"&gt;field:name,header:Name;field:date,header:Date&lt;/item&gt;
 * </pre>
 * The type is one of String (default), Integer, Double, Float, Boolean, Col3f and Color ("r g b"),
 * Point3d ("x y z"), int[], double[] (values separated by spaces or commas) and String[] (values
 * separated by ';').
 */
public class RvConfigurationManager
{
	/** The items, in insertion order */
	@NotNull private final Map<Object, Object> m_items = new LinkedHashMap<>();
	/** Arguments attached to some items */
	@NotNull private final Map<Object, Object> m_arguments = new HashMap<>();

	public RvConfigurationManager() { }

	/** A copy of the items and arguments of the given manager (an empty manager for null) */
	public RvConfigurationManager(@Nullable RvConfigurationManager source)
	{
		add(source);
	}

	// ------------------------------------------------------------------ items

	public synchronized void setConfigurationItem(Object key, Object value)				{ m_items.put(key, value); }
	/** Sets the value and the arguments of an item */
	public synchronized void setConfigurationItem(Object key, Object value, Object arguments)
	{
		m_items.put(key, value);
		m_arguments.put(key, arguments);
	}
	public synchronized void setConfigurationItemArguments(Object key, Object arguments)	{ m_arguments.put(key, arguments); }
	@Nullable public synchronized Object getConfigurationItem(Object key)				{ return m_items.get(key); }
	@Nullable public synchronized Object getConfigurationItemArguments(Object key)		{ return m_arguments.get(key); }
	public synchronized boolean containsConfigurationItem(Object key)					{ return m_items.containsKey(key); }
	public synchronized int nbConfigurationItems()										{ return m_items.size(); }
	public synchronized void removeConfigurationItem(Object key)						{ m_items.remove(key); m_arguments.remove(key); }
	public synchronized void removeAllConfigurationItems()								{ m_items.clear(); m_arguments.clear(); }

	/**
	 * The value of the item, or the default when there is none; with bStoreDefault the default
	 * is also stored as the item's value.
	 */
	public synchronized Object getConfigurationItem(Object key, Object defaultValue, boolean bStoreDefault)
	{
		if (m_items.containsKey(key) && m_items.get(key) != null) return m_items.get(key);
		if (bStoreDefault) m_items.put(key, defaultValue);
		return defaultValue;
	}

	/** The key of the index-th item, in insertion order */
	public synchronized Object configurationItemKey(int index)
	{
		int i = 0;
		for (Object key : m_items.keySet())
		{
			if (i++ == index) return key;
		}
		throw new IndexOutOfBoundsException("no configuration item " + index + " (" + m_items.size() + " items)");
	}

	public synchronized Object[] getKeys()												{ return m_items.keySet().toArray(); }

	/** The keys as strings, sorted */
	public synchronized List<String> getsortedKeyList()
	{
		List<String> keys = new ArrayList<>();
		for (Object key : m_items.keySet()) keys.add(String.valueOf(key));
		keys.sort(null);
		return keys;
	}

	/** The live set of the items */
	public Set<Map.Entry<Object, Object>> getiterableSet()								{ return m_items.entrySet(); }

	/** Copies every item and argument of the given manager into this one */
	public synchronized void add(@Nullable RvConfigurationManager other)
	{
		if (other == null || other == this) return;
		synchronized (other)
		{
			m_items.putAll(other.m_items);
			m_arguments.putAll(other.m_arguments);
		}
	}

	/** The items as text: keys and values through toString */
	public synchronized Map<String, String> toMap()
	{
		Map<String, String> map = new LinkedHashMap<>();
		m_items.forEach((k, v) -> map.put(String.valueOf(k), v == null ? null : v.toString()));
		return map;
	}

	// ------------------------------------------------------------------ typed reading

	@Nullable public String getString(Object key)										{ return getString(key, null); }

	public String getString(Object key, String defaultValue)
	{
		Object value = getConfigurationItem(key);
		return value == null ? defaultValue : value.toString();
	}

	public int getInt(Object key, int defaultValue)										{ return get(key, Integer.class, defaultValue); }
	public double getDouble(Object key, double defaultValue)								{ return get(key, Double.class, defaultValue); }
	public float getFloat(Object key, float defaultValue)									{ return get(key, Float.class, defaultValue); }
	public boolean getBoolean(Object key, boolean defaultValue)							{ return get(key, Boolean.class, defaultValue); }

	/** The item converted to the given class, or null when it is missing or can't be converted */
	@Nullable public <T> T get(Object key, Class<T> cls)								{ return get(key, cls, null); }

	/** The item converted to the given class, or the default when it is missing or can't be converted */
	public <T> T get(Object key, Class<T> cls, T defaultValue)
	{
		Object value = getConfigurationItem(key);
		if (value == null) return defaultValue;
		try
		{
			T converted = convert(value, cls);
			if (converted != null) return converted;
		}
		catch (RuntimeException e)
		{
			Rvlog.logger.warn("configuration item '" + key + "' can't be read as " + cls.getSimpleName() + ": " + value);
		}
		return defaultValue;
	}

	/**
	 * The live list stored under the key; an empty list is stored first when there is none, so
	 * what the caller adds stays in this manager.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> getAsList(Object key, Class<T> cls)
	{
		Object value = m_items.get(key);
		if (value instanceof List<?>) return (List<T>) value;
		List<T> list = new ArrayList<>();
		if (value instanceof Object[] array)
		{
			for (Object o : array) list.add(convert(o, cls));
		}
		else if (value != null)
		{
			list.add(convert(value, cls));
		}
		m_items.put(key, list);
		return list;
	}

	@SuppressWarnings("unchecked")
	private static <T> T convert(Object value, Class<T> cls)
	{
		Class<?> boxed = box(cls);
		if (boxed.isInstance(value)) return (T) value;
		if (value instanceof Number n)
		{
			if (boxed == Integer.class) return (T) Integer.valueOf(n.intValue());
			if (boxed == Double.class)  return (T) Double.valueOf(n.doubleValue());
			if (boxed == Float.class)   return (T) Float.valueOf(n.floatValue());
			if (boxed == Long.class)    return (T) Long.valueOf(n.longValue());
		}
		if (!(value instanceof String))
		{
			if (boxed == String.class) return (T) value.toString();
			return null;
		}
		String s = ((String) value).trim();
		if (boxed == String.class)			return (T) s;
		if (boxed == Integer.class)			return (T) Integer.valueOf(s);
		if (boxed == Long.class)			return (T) Long.valueOf(s);
		if (boxed == Double.class)			return (T) Double.valueOf(s);
		if (boxed == Float.class)			return (T) Float.valueOf(s);
		if (boxed == Boolean.class)			return (T) Boolean.valueOf(s);
		if (boxed == java.nio.file.Path.class) return (T) java.nio.file.Paths.get(s);
		if (boxed == String[].class)		return (T) s.split(";");
		double[] values = parseDoubles(s);
		if (boxed == double[].class)		return (T) values;
		if (boxed == int[].class)			return (T) Arrays.stream(values).mapToInt(d -> (int) d).toArray();
		if (boxed == Col3f.class)			return (T) new Col3f((float) values[0], (float) values[1], (float) values[2]);
		if (boxed == Points.Point3d.class)	return (T) new Points.Point3d(values[0], values[1], values[2]);
		return null;
	}

	private static double[] parseDoubles(String s)
	{
		return Arrays.stream(s.split("[\\s,;]+")).filter(x -> !x.isEmpty()).mapToDouble(Double::parseDouble).toArray();
	}

	private static Class<?> box(Class<?> cls)
	{
		if (!cls.isPrimitive()) return cls;
		if (cls == int.class) return Integer.class;
		if (cls == double.class) return Double.class;
		if (cls == float.class) return Float.class;
		if (cls == boolean.class) return Boolean.class;
		if (cls == long.class) return Long.class;
		return cls;
	}

	// ------------------------------------------------------------------ text descriptions

	/** @see #setConfigurationItems(String, String) */
	public void setConfigurationItems(String description)								{ setConfigurationItems(description, ""); }

	/**
	 * Stores each "tag:value" pair of the description (pairs separated by ',' or ';', a value may
	 * hold ':') as the item tag+suffix with the value as a String.
	 */
	public synchronized void setConfigurationItems(String description, String suffix)
	{
		if (description == null) return;
		String sfx = suffix == null ? "" : suffix;
		for (String pair : description.replace("\t", "").replace("\n", " ").split("[;,]"))
		{
			int colon = pair.indexOf(':');
			if (colon < 0) continue;
			String tag = pair.substring(0, colon).trim();
			if (tag.isEmpty()) continue;
			m_items.put(tag + sfx, pair.substring(colon + 1).trim());
		}
	}

	// ------------------------------------------------------------------ file

	/**
	 * Reads the items of a configuration file (format in the class comment) into this manager;
	 * a missing or unreadable file is logged and leaves the manager as it was.
	 */
	public void readXML(@Nullable URL url)
	{
		if (url == null)
		{
			Rvlog.logger.error("no configuration file to read");
			return;
		}
		try (InputStream in = url.openStream())
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			NodeList nodes = doc.getElementsByTagName("*");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element el = (Element) nodes.item(i);
				if (!el.hasAttribute("key")) continue;
				String type = el.hasAttribute("type") ? el.getAttribute("type") : "String";
				setConfigurationItem(el.getAttribute("key"), fromText(el.getTextContent(), type));
			}
		}
		catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | RuntimeException e)
		{
			Rvlog.logger.error("could not read configuration file " + url + " : " + e);
		}
	}

	private static Object fromText(String text, String type)
	{
		return switch (type)
		{
			case "Integer"	-> convert(text, Integer.class);
			case "Double"	-> convert(text, Double.class);
			case "Float"	-> convert(text, Float.class);
			case "Boolean"	-> convert(text, Boolean.class);
			case "Col3f"	-> convert(text, Col3f.class);
			case "Color"	-> convert(text, Col3f.class).get();
			case "Point3d"	-> convert(text, Points.Point3d.class);
			case "int[]"	-> convert(text, int[].class);
			case "double[]"	-> convert(text, double[].class);
			case "String[]"	-> convert(text, String[].class);
			default			-> text.trim();
		};
	}

	@Override
	public synchronized String toString()						{ return "RvConfigurationManager" + toMap(); }
}
