package io.xml;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rv3D.NotNull;
import rv3D.Nullable;
import util.logging.Rvlog;

/**
 * Small helpers to read and write the xml files of the program (DOM).
 */
public final class RvXmlHelper {

	private RvXmlHelper() {
	}

	/** @return the parsed document, or null when the stream is no readable xml */
	@Nullable
	public static Document parseXMLStream(@NotNull InputStream in) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			Rvlog.logger.error("Unable to parse xml stream: " + e.getMessage());
			return null;
		}
	}

	/** Writes the document into the file, indented or not; false on error. */
	public static boolean writeXMLFile(@NotNull File file, @NotNull Document doc, boolean bIndent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			if (bIndent) {
				deleteNullNode(doc);
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			}
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("Error while writing the xml file : " + file + " " + e.getMessage());
			return false;
		}
	}

	/** Removes the blank text nodes, so that an indented output gets no empty lines. */
	public static void deleteNullNode(@NotNull Node node) {
		NodeList children = node.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				deleteNullNode(child);
			}
		}
	}

	/** @return the first child element of the given name, else the first such descendant, else null */
	@Nullable
	public static Element getFirstChild(@NotNull Element parent, @NotNull String tagName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tagName.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		NodeList list = parent.getElementsByTagName(tagName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	/** @return the text of the element of the given name under parent, null when it is missing */
	@Nullable
	public static String getTextValue(@NotNull Element parent, @NotNull String tagName) {
		Element el = getFirstChild(parent, tagName);
		return el == null ? null : el.getTextContent();
	}

	/** @return the integer value of the element of the given name, 0 when it is missing or no integer */
	public static int getIntValue(@NotNull Element parent, @NotNull String tagName) {
		String text = getTextValue(parent, tagName);
		try {
			return text == null ? 0 : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** @return the double value of the element of the given name, defaultValue when it is missing or no number */
	public static double getDoubleValue(@NotNull Element parent, @NotNull String tagName, double defaultValue) {
		String text = getTextValue(parent, tagName);
		try {
			return text == null ? defaultValue : Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return the attribute's value, null when the element has no such attribute */
	@Nullable
	public static String getTextAttribute(@NotNull Element el, @NotNull String attributeName) {
		return el.hasAttribute(attributeName) ? el.getAttribute(attributeName) : null;
	}

	/** @return the attribute read as a boolean, defaultValue when it is missing */
	public static boolean getBooleanAttribute(@NotNull Element el, @NotNull String attributeName, boolean defaultValue) {
		String text = getTextAttribute(el, attributeName);
		return text == null ? defaultValue : Boolean.parseBoolean(text.trim());
	}

	/** @return the element under parent (at any depth) whose attribute id is the given one, or null */
	@Nullable
	public static Element getChildById(@NotNull Element parent, @NotNull String id) {
		NodeList list = parent.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			if (id.equals(el.getAttribute("id"))) {
				return el;
			}
		}
		return null;
	}

	/** Adds a new element of the given name under parent and returns it. */
	@NotNull
	public static Element appendChildWithNodeName(@NotNull Element parent, @NotNull String nodeName) {
		Element el = parent.getOwnerDocument().createElement(nodeName);
		parent.appendChild(el);
		return el;
	}

	/** Adds a new element of the given name holding the given text under parent and returns it. */
	@NotNull
	public static Element appendChild(@NotNull Element parent, @NotNull String nodeName, @Nullable String text) {
		Element el = appendChildWithNodeName(parent, nodeName);
		el.setTextContent(text);
		return el;
	}
}
