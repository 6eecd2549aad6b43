package util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import rv3D.Nullable;

/**
 * The information of a conversion of the stations of a project to a serialized locator file (msl, mss), as written
 * in the project's launch file: the values of the child elements of its element, in their order.
 */
public class MslConversionInfo {

	private final Map<String, String> m_values = new LinkedHashMap<>();

	/** @return the information of the element: the text of each of its child elements */
	public static MslConversionInfo readFrom(Element el) {
		MslConversionInfo info = new MslConversionInfo();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element child) {
				info.m_values.put(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return info;
	}

	/** Writes the values as child elements of el; @return el */
	public Element writeXML(Element el) {
		m_values.forEach((key, value) -> {
			Element child = el.getOwnerDocument().createElement(key);
			child.setTextContent(value);
			el.appendChild(child);
		});
		return el;
	}

	@Nullable
	public String get(String key) {
		return m_values.get(key);
	}

	public void set(String key, String value) {
		m_values.put(key, value);
	}
}
