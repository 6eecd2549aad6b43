package io.files;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Locale;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Vector3d;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tuples.Matrices;

import util.logging.Rvlog;

/**
 * Changes the XML section of an existing E57 file in place: the new XML is appended in new pages
 * at the end of the file, and the header is pointed at it. The binary sections are left as they are.
 */
public class E57Appender {

	private final Path m_file;

	public E57Appender(Path file) {
		m_file = file;
	}

	/**
	 * Moves every scan and image of the file by the matrix: the pose of each becomes mtx times its
	 * pose (an identity pose for those without one).
	 */
	public void updatePoseElement(Matrices.Mat4d mtx) throws IOException {
		E57IO.Header header = E57IO.readHeader(m_file.toFile());
		Document dom = E57IO.readXML(E57IO.extractXMLBytes(m_file.toFile(), header));
		if (dom == null)
			throw new IOException("Can't read the XML of " + m_file);
		Element data3D = (Element) dom.getDocumentElement().getElementsByTagName("data3D").item(0);
		if (data3D == null)
			throw new IOException("No scan in " + m_file);
		int nbScans = updatePoses(dom, data3D, mtx);
		// the images of the scans move with them
		int nbImages = updatePoses(dom, (Element) dom.getDocumentElement().getElementsByTagName("images2D").item(0), mtx);
		Rvlog.logger.info("Updated the pose of " + nbScans + " scan(s) and " + nbImages + " image(s) of " + m_file);
		appendXML(header, toBytes(dom));
	}

	/** moves each child of the vector (data3D or images2D) by the matrix; answers their count */
	private static int updatePoses(Document dom, Element vector, Matrix4d mtx) {
		int nb = 0;
		for (Node child = vector == null ? null : vector.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element item && "vectorChild".equals(item.getTagName())) {
				updatePose(dom, item, mtx);
				nb++;
			}
		}
		return nb;
	}

	private static void updatePose(Document dom, Element scan, Matrix4d mtx) {
		Element pose = child(dom, scan, "pose");
		Element rotation = child(dom, pose, "rotation");
		Element translation = child(dom, pose, "translation");
		Quat4d q = new Quat4d(value(rotation, "x", 0), value(rotation, "y", 0), value(rotation, "z", 0), value(rotation, "w", 1));
		Vector3d t = new Vector3d(value(translation, "x", 0), value(translation, "y", 0), value(translation, "z", 0));
		Matrix4d m = new Matrix4d(q, t, 1.0);
		m.mul(mtx, m);
		m.get(q);
		m.get(t);
		setValue(dom, rotation, "w", q.w);
		setValue(dom, rotation, "x", q.x);
		setValue(dom, rotation, "y", q.y);
		setValue(dom, rotation, "z", q.z);
		setValue(dom, translation, "x", t.x);
		setValue(dom, translation, "y", t.y);
		setValue(dom, translation, "z", t.z);
	}

	/** the direct child element of that name, added as a structure if missing */
	private static Element child(Document dom, Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element el && name.equals(el.getTagName()))
				return el;
		Element el = dom.createElement(name);
		el.setAttribute("type", "Structure");
		parent.appendChild(el);
		return el;
	}

	private static double value(Element parent, String name, double defaultValue) {
		NodeList list = parent.getElementsByTagName(name);
		if (list.getLength() == 0)
			return defaultValue;
		try {
			return Double.parseDouble(list.item(0).getTextContent().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static void setValue(Document dom, Element parent, String name, double value) {
		Element el = child(dom, parent, name);
		el.setAttribute("type", "Float");
		el.setTextContent(String.format(Locale.ROOT, "%.17g", value));
	}

	private static byte[] toBytes(Document dom) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(dom), new StreamResult(bos));
			return bos.toByteArray();
		} catch (TransformerException e) {
			throw new IOException("Can't write the E57 XML: " + e.getMessage(), e);
		}
	}

	/** writes the XML in new pages at the end of the file, then the header that points at them */
	private void appendXML(E57IO.Header header, byte[] xml) throws IOException {
		int pageSize = header.pageSize;
		int logicalPerPage = pageSize - E57IO.CHECKSUM_SIZE;
		try (RandomAccessFile raf = new RandomAccessFile(m_file.toFile(), "rw")) {
			long start = (raf.length() + pageSize - 1) / pageSize * pageSize;
			long pageStart = start;
			for (int pos = 0; pos < xml.length; pos += logicalPerPage, pageStart += pageSize) {
				byte[] page = new byte[logicalPerPage];
				System.arraycopy(xml, pos, page, 0, Math.min(logicalPerPage, xml.length - pos));
				raf.seek(pageStart);
				raf.write(page);
				E57IO.writePageChecksum(raf, pageStart, pageSize);
			}
			header.xmlPhysicalOffset = start;
			header.xmlLogicalLength = xml.length;
			header.filePhysicalLength = pageStart;
			raf.seek(0);
			raf.write(header.toBytes());
			E57IO.writePageChecksum(raf, 0, pageSize);
		}
	}
}
