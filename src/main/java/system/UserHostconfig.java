/*
 * Holds one user's settings for one host and one project, filled either through the setters or by
 * readMySurveyUSERXML, which parses an XML file and builds one instance per "config" element.
 * getKey joins the host name and the project id, and that id comes from the attached project when
 * there is one, otherwise from the file's ProjectID attribute. Child elements that are missing
 * read as empty text, so paths become empty paths, the flag becomes false and the date falls back
 * to the epoch.
 */
package system;

import app.project.MySurveyProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import util.gen.RvUtil;

/**
 * Settings of one user on one host for one project, as stored in the .msuser file: user path,
 * home folder, last project path and last opening date.
 */
public class UserHostconfig
{
	/**
	 * One pattern serves both for writing the last opening date and for parsing it back, so the
	 * two stay compatible.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private String m_hostMachineName = "";
	private String m_projectID = "";
	private String m_userName = "";
	private String m_userHomeDir = "";
	private Path m_pathUser = Paths.get("");
	private boolean m_bUserPathInProject = false;
	private Path m_lastProjectPath = Paths.get("");
	/**
	 * The epoch stands for a project never opened, and it is also the fallback when the stored
	 * date cannot be parsed.
	 */
	private Date m_projectLastOpenDate = new Date(0);
	private MySurveyProject m_project;

	public UserHostconfig(String hostMachineName, MySurveyProject project)
	{
		m_hostMachineName = hostMachineName;
		setProject(project);
	}

	/** host name, followed by "@" and the project id when there is one */
	public String getKey()
	{
		// For example, host "PC1" with project id "P7" gives "PC1@P7", and with an empty id gives
		// just "PC1".
		return RvUtil.isNullOrEmpty(m_projectID) ? m_hostMachineName : m_hostMachineName + "@" + m_projectID;
	}

	/** ties the configuration to the project; null keeps the project id read from the file */
	public void setProject(MySurveyProject project)
	{
		m_project = project;
		// A null project leaves m_projectID unchanged, which lets readMySurveyUSERXML set the id
		// from the file after the constructor has run.
		if (project != null)
		{
			m_projectID = project.getProjectID();
		}
	}

	public MySurveyProject getProject() { return m_project; }

	public String getProjectID() { return m_projectID; }

	public String getHostMachineName() { return m_hostMachineName; }

	public void setHostMachineName(String name) { m_hostMachineName = name; }

	public String getUserName() { return m_userName; }

	public String userHomeDir() { return m_userHomeDir; }

	public void setUserHomeDir(String dir) { m_userHomeDir = dir; }

	public Path getUserPath() { return m_pathUser; }

	public void setPathUser(Path path) { m_pathUser = path; }

	public boolean isUserPathInProject() { return m_bUserPathInProject; }

	public void setUserPathInProject(boolean b) { m_bUserPathInProject = b; }

	public Path getlastProjectPath() { return m_lastProjectPath; }

	public void setLastProjectPath(Path path) { m_lastProjectPath = path; }

	public Date getProjectLastOpenDate() { return m_projectLastOpenDate; }

	public void setProjectLastOpenDateToNow() { m_projectLastOpenDate = new Date(); }

	/**
	 * A new formatter is made on each call, so no SimpleDateFormat instance is shared; that class
	 * is not thread-safe.
	 */
	public String getProjectLastOpenDateString() { return new SimpleDateFormat(DATE_FORMAT).format(m_projectLastOpenDate); }

	/** reads every "config" entry of a .msuser file, tied to the given project */
	public static List<UserHostconfig> readMySurveyUSERXML(File file, MySurveyProject project)
			throws SAXException, IOException, ParserConfigurationException
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// getElementsByTagName matches "config" elements at any depth, in document order.
		NodeList nodes = doc.getElementsByTagName("config");
		List<UserHostconfig> configs = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			UserHostconfig config = new UserHostconfig(e.getAttribute("HostName"), project);
			if (project == null)
			{
				// DOM getAttribute returns "" for an absent attribute, so a missing ProjectID
				// gives an empty id and getKey is then the host name alone.
				config.m_projectID = e.getAttribute("ProjectID");
			}
			config.m_userName = text(e, "MySurvey_UserName");
			config.m_userHomeDir = text(e, "HomePath");
			config.m_pathUser = Paths.get(text(e, "Path"));
			// parseBoolean gives true only for "true" in any case; a missing element ("") or any
			// other text gives false.
			config.m_bUserPathInProject = Boolean.parseBoolean(text(e, "UserPath_isInProject"));
			config.m_lastProjectPath = Paths.get(text(e, "lastProjectPath"));
			try
			{
				config.m_projectLastOpenDate = new SimpleDateFormat(DATE_FORMAT).parse(text(e, "ProjectLastOpenDate"));
			}
			catch (ParseException ex)
			{
				// An empty or malformed date makes parse throw, so that entry falls back to the
				// epoch instead of failing the whole read.
				config.m_projectLastOpenDate = new Date(0);
			}
			configs.add(config);
		}
		return configs;
	}

	private static String text(Element parent, String tag)
	{
		NodeList list = parent.getElementsByTagName(tag);
		// Only the first matching descendant counts, and it may be found at any depth below the
		// parent; its text is trimmed.
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}
}
