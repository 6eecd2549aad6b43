package util.graphics;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The display parameters of the items on a top view (plan) of a site level: the size of the
 * point items and of their texts, the scale of the annotations and the length of the field of
 * view cones of the 3D views (-1: the application's setting). The site structure gives its
 * default manager to its nodes; they are written in the project file as an element of their
 * own. A size of -1 means the application's own.
 */
public class RvDisplayManagerTopView2D {
	private static final RvDisplayManagerTopView2D s_default = new RvDisplayManagerTopView2D();

	private double m_itemPointDisplaySize = 0.5;
	private double m_itemTextDisplaySize = -1.;
	private double m_annotationScaleFactor = 1.;
	private double m_fovConicLength = -1.;

	/** The default manager, shared by the nodes that have none of their own. */
	public static RvDisplayManagerTopView2D getDefault() {
		return s_default;
	}

	/** The size (in meters on the plan) of the point items. */
	public double getItemPointDisplaySize() {
		return m_itemPointDisplaySize;
	}

	/** The size (in meters on the plan) of a text unit, -1 when the text's own size applies. */
	public double getItemTextDisplaySize() {
		return m_itemTextDisplaySize;
	}

	public double displayAnnotationScaleFactor() {
		return m_annotationScaleFactor;
	}

	/** The length of the field of view cones, -1 when the application's setting applies. */
	public double getFoVConicLength() {
		return m_fovConicLength;
	}

	/** Adds the parameters to the parent, as a child element of the tag. */
	public void buildXML(Element parent, String tag) {
		Element el = parent.getOwnerDocument().createElement(tag);
		el.setAttribute("itemPointDisplaySize", String.valueOf(m_itemPointDisplaySize));
		el.setAttribute("itemTextDisplaySize", String.valueOf(m_itemTextDisplaySize));
		el.setAttribute("annotationScaleFactor", String.valueOf(m_annotationScaleFactor));
		el.setAttribute("fovConicLength", String.valueOf(m_fovConicLength));
		parent.appendChild(el);
	}

	/** Reads the parameters of the parent's first child element of the tag; missing values stay. */
	public void readXML(Element parent, String tag) {
		NodeList lst = parent.getElementsByTagName(tag);
		if (lst == null || lst.getLength() == 0) return;
		Node node = lst.item(0);
		if (!(node instanceof Element)) return;
		Element el = (Element) node;
		m_itemPointDisplaySize = readDouble(el, "itemPointDisplaySize", m_itemPointDisplaySize);
		m_itemTextDisplaySize = readDouble(el, "itemTextDisplaySize", m_itemTextDisplaySize);
		m_annotationScaleFactor = readDouble(el, "annotationScaleFactor", m_annotationScaleFactor);
		m_fovConicLength = readDouble(el, "fovConicLength", m_fovConicLength);
	}

	private static double readDouble(Element el, String attr, double defaultValue) {
		String s = el.getAttribute(attr);
		if (s == null || s.isEmpty()) return defaultValue;
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
