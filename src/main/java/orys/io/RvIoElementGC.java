/*
 * Turns the direct child elements of a DAC XML file into primitives and adds their DE items to one
 * group of the project. load resolves or creates the group, parses the file and, for each element,
 * calls toPrimitive, which builds the frame from number, vector and frame. Errors on the file or
 * the group end the import with 0. Errors on an element are logged, and only that element is
 * skipped.
 */
package orys.io;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.io.File;
import java.nio.file.Paths;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import orys.primitives.RvPrimElementAncrage;
import orys.primitives.RvPrimHole;
import orys.primitives.RvPrimSleeve;

import tuples.Matrices;

import util.logging.Rvlog;
import util.model.primitives.RvPrimitive;
import util.orga.RvMessageManager;

/**
 * Reads the theoretical elements of a DAC file (.xml or .orys) into the DE. Each element is an XML
 * element named after its kind (PLATINE, SLEEVE or TREMIE), with the attributes name, U, V and
 * CENTER ("x y z": its two in-plane axes and its centre), lengthU, lengthV, lengthVInt, lengthN
 * and, for a TREMIE, holeType; its METADATA children give its metadata (attribute key, text value).
 */
public class RvIoElementGC
{
	private final RvAppState m_appState;
	private final RvMessageManager m_messageMgr;

	public RvIoElementGC(RvAppState appState, RvMessageManager messageMgr)
	{
		m_appState = appState;
		// With no manager given, a private one is used, so the logging calls below need no null
		// check.
		m_messageMgr = messageMgr != null ? messageMgr : new RvMessageManager();
	}

	/**
	 * Adds the elements of the file to the group, or, without one, to a new group named after the
	 * file under the father node.
	 * @return the number of elements added
	 */
	public int load(String filePath, RvGroupStructureNode fatherNode, RvDEItemGroup group)
	{
		// Without a group, a new one is named after the file's base name; for example, "plan.xml"
		// gives "plan".
		RvGroupStructureNode node = group != null ? group.getGroupStructureNode()
				: RvGroupStructureNode.createGroup(m_appState, FilenameUtils.getBaseName(filePath), fatherNode, true, true, new Date());
		RvProject project = node != null ? node.getRelatedProject() : null;
		// Checked before parsing, so a file is never read when its items would have nowhere to go.
		if (node == null || project == null || project.getDE() == null)
		{
			m_messageMgr.logMessage("error", "No group to import the elements of " + filePath, true);
			return 0;
		}
		Document doc;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// These three features stop the parser from resolving external entities and from
			// loading an external DTD while reading the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = factory.newDocumentBuilder().parse(new File(filePath));
		}
		catch (Exception e)
		{
			m_messageMgr.logMessage("error", "Unreadable file " + Paths.get(filePath).getFileName() + " : " + e.getMessage(), true);
			return 0;
		}
		int nbAdded = 0;
		// Only the root's direct children are elements to import; deeper elements are read only as
		// METADATA of their ancestor.
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			// Text, whitespace and comment nodes between elements are skipped.
			if (!(nodes.item(i) instanceof Element el))
				continue;
			RvPrimitive prim;
			try
			{
				prim = toPrimitive(el);
			}
			catch (RuntimeException e)
			{
				m_messageMgr.logMessage("error", "Element " + el.getAttribute("name") + " not read: " + e.getMessage(), true);
				continue;
			}
			if (prim == null)
			{
				m_messageMgr.logMessage("warning", "Unknown element kind " + el.getTagName() + " skipped");
				continue;
			}
			RvDEItem item = prim.createDEItem(false, m_appState, project, true, false);
			// A null item is not counted in nbAdded.
			if (item == null)
				continue;
			project.getDE().processAddItem(item, node);
			nbAdded++;
		}
		m_messageMgr.logMessage("info", nbAdded + " elements imported from " + Paths.get(filePath).getFileName(), true);
		Rvlog.logger.info("[DAC IMPORT] " + nbAdded + " elements from " + filePath);
		return nbAdded;
	}

	private static RvPrimitive toPrimitive(Element el)
	{
		// A missing length becomes 0. A non-numeric one throws NumberFormatException, which load
		// catches.
		double lengthU = number(el, "lengthU"), lengthV = number(el, "lengthV");
		double lengthVInt = number(el, "lengthVInt"), lengthN = number(el, "lengthN");
		RvPrimitive prim;
		// Upper-casing makes "sleeve" and "Sleeve" match. Any other tag returns null, and load
		// logs that as a warning.
		switch (el.getTagName().toUpperCase())
		{
			case "PLATINE":
				RvPrimElementAncrage plate = new RvPrimElementAncrage();
				plate.lengthU = lengthU; plate.lengthV = lengthV; plate.lengthVInt = lengthVInt; plate.lengthN = lengthN;
				prim = plate;
				break;
			case "SLEEVE":
				RvPrimSleeve sleeve = new RvPrimSleeve();
				sleeve.lengthU = lengthU; sleeve.lengthV = lengthV; sleeve.lengthVInt = lengthVInt; sleeve.lengthN = lengthN;
				prim = sleeve;
				break;
			case "TREMIE":
				RvPrimHole hole = new RvPrimHole();
				hole.lengthU = lengthU; hole.lengthV = lengthV; hole.lengthVInt = lengthVInt; hole.lengthN = lengthN;
				hole.holeType = el.hasAttribute("holeType") ? el.getAttribute("holeType") : null;
				prim = hole;
				break;
			default:
				return null;
		}
		prim.name = el.getAttribute("name");
		prim.setTransformationMatrix(frame(vector(el, "U"), vector(el, "V"), vector(el, "CENTER")));
		// getElementsByTagName searches all descendants, so METADATA nested deeper in the element
		// also counts.
		NodeList children = el.getElementsByTagName("METADATA");
		for (int j = 0; j < children.getLength(); j++)
		{
			Node child = children.item(j);
			// A METADATA element without a key is ignored. Its text is stored trimmed.
			if (child instanceof Element meta && meta.hasAttribute("key"))
				prim.metadataset.addMetadata(meta.getAttribute("key"), meta.getTextContent().trim());
		}
		return prim;
	}

	private static double number(Element el, String attribute)
	{
		return el.hasAttribute(attribute) ? Double.parseDouble(el.getAttribute(attribute).trim()) : 0;
	}

	private static double[] vector(Element el, String attribute)
	{
		// A missing attribute gives an empty string, which splits into one value and throws. For
		// example, "1 0 0" gives three values.
		String[] values = el.getAttribute(attribute).trim().split("\\s+");
		if (values.length != 3)
			throw new IllegalArgumentException("attribute " + attribute + " needs 3 numbers");
		return new double[] { Double.parseDouble(values[0]), Double.parseDouble(values[1]), Double.parseDouble(values[2]) };
	}

	// columns: U, V, their normal U x V, and the centre
	private static Matrices.Mat4d frame(double[] u, double[] v, double[] c)
	{
		// The normal is U × V; for example, U=(1,0,0) and V=(0,1,0) give N=(0,0,1).
		double[] n = { u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0] };
		// The arguments run row by row, and the last row 0 0 0 1 keeps the matrix affine. U and V
		// are not normalised, so their lengths scale the frame.
		return new Matrices.Mat4d(u[0], v[0], n[0], c[0], u[1], v[1], n[1], c[1], u[2], v[2], n[2], c[2], 0, 0, 0, 1);
	}
}
