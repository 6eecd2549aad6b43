/*
 * Represents a user with identity fields and a map of per-host, per-project settings
 * (UserHostconfig), and persists those settings in .msuser XML files named login@projectID.
 * Loading scans a folder for files with that extension and parses each one through UserHostconfig.
 * Entries are merged into the map under upper-cased keys, so later files replace earlier entries
 * that share a key. Lookup tries host@project first and then the host alone; getOrCreateConfig
 * builds a new entry from the configuration's paths only when both are missing. Writing builds a
 * DOM document with one config element per entry and writes it to the launch file for the given
 * project.
 */
package system;

import app.project.MySurveyProject;

import io.project.IRvProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import license.MySurvey_versionInfo;

import main.launch.MySurvey_ProjectLaunchFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.LicenceVersion;

public final class MySurveyUser implements IRvUser
{
	/**
	 * Orders entries by last-open date, newest first.
	 */
	private static final Comparator<UserHostconfig> COMPARATOR = Comparator.comparing(UserHostconfig::getProjectLastOpenDate).reversed();
	
	private Map<String, UserHostconfig> m_mHostConfigs;
	/**
	 * Returns a new sorted list, so reordering or removing items from it leaves the map untouched.
	 */
	public List<UserHostconfig> getHostconfigs() {
		List<UserHostconfig> list = new ArrayList<>(m_mHostConfigs.values());
		list.sort(COMPARATOR);
		return list;
	}

	/**
	 * Used to find user files; get_User_ProjectLaunchFileName spells ".msuser" literally, so both
	 * must stay in step.
	 */
	public static final IRvFileExt EXT_MS_USER = new IRvFileExt.RvFileExt("msuser");
	
	private boolean m_alwaysAskForFolder = false;
	/**
	 * Given a random value at construction and replaceable through userUUDI(UUID).
	 */
	private UUID m_userUUDI = null;
	private String m_osLogin = "";
	private String m_mysurveyUserName = "";
	private String m_firstname = "";
	private String m_lastname = "";
	private String m_mail = "";
	private String m_description = "";
	private boolean m_validator = false;
	
	private LicenceVersion m_maxAllowedLicense;
	private boolean m_mainProjectWasNew;
	private boolean m_userSelectedANewPath;

	private static MySurveyUser[] getDebugUsers() {
		return new MySurveyUser[] {
			new MySurveyUser("AM2017", "Alice", "Martin", "", "", false, LicenceVersion.EDFSTANDARD),
			new MySurveyUser("BL2017", "Bruno", "Lefort", "", "", false, LicenceVersion.EDFSTANDARD),
			new MySurveyUser("CR2017", "Claire", "Roux", "", "", true, LicenceVersion.EDFAVANCEE),
			new MySurveyUser("DP2017", "David", "Petit", "", "", false, LicenceVersion.EDFAVANCEE),
			new MySurveyUser("EM2017", "Eva", "Moreau", "", "", false, LicenceVersion.EDFSTANDARD),
			
			new MySurveyUser("AM2017", "Alice", "Martin", "", "", false, LicenceVersion.EDFSTANDARD),
			new MySurveyUser("BL2017", "Bruno", "Lefort", "", "", false, LicenceVersion.EDFSTANDARD),
			new MySurveyUser("CR2017", "Claire", "Roux", "", "", true, LicenceVersion.EDFAVANCEE),
			new MySurveyUser("DP2017", "David", "Petit", "", "", false, LicenceVersion.EDFAVANCEE),
			new MySurveyUser("EM2017", "Eva", "Moreau", "", "", false, LicenceVersion.EDFSTANDARD),
			
			new MySurveyUser("AM2017", "Alice", "Martin", "", "", false, LicenceVersion.EDFSTANDARD),
			new MySurveyUser("BL2017", "Bruno", "Lefort", "", "", false, LicenceVersion.EDFSTANDARD),
			new MySurveyUser("CR2017", "Claire", "Roux", "", "", true, LicenceVersion.EDFAVANCEE),
			new MySurveyUser("DP2017", "David", "Petit", "", "", false, LicenceVersion.EDFAVANCEE),
			new MySurveyUser("EM2017", "Eva", "Moreau", "", "", false, LicenceVersion.EDFSTANDARD),
		};
	}

	
	/**
	 * The application user name doubles as first and last name, with no mail, no validator flag
	 * and an UNDEFINED license.
	 */
	public MySurveyUser(String osLogin, String msUsername) {
		this(osLogin, msUsername, msUsername, "", "", "", false, LicenceVersion.UNDEFINED);
	}
	
	/**
	 * The OS login is used as both login and application user name.
	 */
	private MySurveyUser(String osLogin, String firstname, String lastname, String mail, String description, boolean validator, LicenceVersion maxAllowedLicense) {
		this(osLogin, osLogin, firstname, lastname, mail, description, validator, maxAllowedLicense);
	}
	
	private MySurveyUser(String osLogin, String msUsername, String firstname, String lastname, String mail, String description, boolean validator, LicenceVersion maxAllowedLicense) 
	{
		// The name is stored in formatted form, so getMSUserName can differ from the argument
		// passed here.
		setMSUserName(msUsername);
		setOSLogin(osLogin);
		setFirstname(firstname);
		setLastname(lastname);
		setMail(mail);
		setDescription(description);
		setValidator(validator);
		setMaxallowedLicense(maxAllowedLicense);
		m_userUUDI = UUID.randomUUID();
		
		// Keys are upper-cased host names or host@projectID strings.
		m_mHostConfigs = new HashMap<>();
	}
	
	public void setMainProjectWasNew(boolean newUserCreated) { m_mainProjectWasNew = newUserCreated; }
	public boolean wasMainProjectNew() { return m_mainProjectWasNew; }
	
	public void setUserSelectedPath(boolean value) { m_userSelectedANewPath = value; }
	public boolean didUserSelectANewPath() { return m_userSelectedANewPath; }
	
	
	@Override
	public String getOSLogin() { return m_osLogin; }
	
	@Override
	public void setOSLogin(String osLogin) { m_osLogin = osLogin; }
	
	@Override
	public String getMSUserName() { return m_mysurveyUserName; }
	
	@Override
	public void setMSUserName(String msLogin) { m_mysurveyUserName = MySurveyConfiguration.get_UserformattedName(msLogin); }
	
	@Override
	public String getFirstname() { return m_firstname; }
	
	@Override
	public void setFirstname(String firstname) { m_firstname = firstname; }
	
	@Override
	public String getLastname() { return m_lastname; }
	@Override
	public void setLastname(String name) { m_lastname = name; }
	
	public String getMail() { return m_mail; }
	public void setMail(String mail) { m_mail = mail; }
	
	public String getDescription() { return m_description; }
	public void setDescription(String description) { m_description = description; }
	
	public boolean isValidator() { return m_validator; }
	public void setValidator(boolean isValidator) { m_validator = isValidator; }

	public LicenceVersion getMaxallowedLicense() { return m_maxAllowedLicense; }
	public void setMaxallowedLicense(LicenceVersion maxallowedLicense) { m_maxAllowedLicense = maxallowedLicense; }

	public boolean alwaysAskForFolder() { return m_alwaysAskForFolder; }
	public void alwaysAskForFolder(boolean askForFolder) { m_alwaysAskForFolder = askForFolder; }

	public UUID userUUDI() { return m_userUUDI; }
	public void userUUDI(UUID uuid) { m_userUUDI = uuid; }

	/**
	 * Uses the OS login, not the application user name, to build the file name.
	 */
	public String get_User_ProjectLaunchFileName(IRvProject projet) {
		return get_User_ProjectLaunchFileName(m_osLogin, projet);
	}
	
	public static String get_User_ProjectLaunchFileName(String userName, IRvProject projet) {
		userName = MySurveyConfiguration.get_UserformattedName(userName);
		if(projet != null)
			return userName + "@" + projet.getProjectID(true) + ".msuser";
		return userName + "@noProject.msuser";
	}

	public static boolean doesUserExist(Path appdataPath, String userName, IRvProject projet) {
		File f = appdataPath.resolve(get_User_ProjectLaunchFileName(userName, projet)).toFile();
		// Checks only for the file's existence; its content is not read.
		return f.exists();
	}
	
	public UserHostconfig getHostConfigForProject(String hostMachineName, MySurveyProject project) {
		if(project != null) {
			return getHostConfigForProject(hostMachineName, project.getProjectID(true));
		} else {
			// A null project maps to an empty ID, which selects the host-only key.
			return getHostConfigForProject(hostMachineName, "");
		}
	}
	
	public UserHostconfig getHostConfigForProject(String hostMachineName, String projectID) {
		String key = hostMachineName.toUpperCase();
		// Host "pc1" with project "ab" gives key "PC1@AB". An empty ID leaves the key as "PC1", so
		// both lookups hit the same entry. hostMachineName must be non-null.
		if (!RvUtil.isNullOrEmpty(projectID))
			key = (hostMachineName + "@" + projectID).toUpperCase();
		
		// falls back to the host-only entry when no project-specific entry exists
		UserHostconfig defaultConfig = m_mHostConfigs.get(hostMachineName.toUpperCase());
		// Returns null when neither the project entry nor the host-only entry exists.
		return m_mHostConfigs.getOrDefault(key, defaultConfig);
	}

	public UserHostconfig getOrCreateConfig(MySurveyConfiguration config, MySurveyProject project) {
		UserHostconfig theConfig = getHostConfigForProject(config.get_HOSTCOMPUTER_NAME(), project);
		// A new entry is created only when both lookups fail, so an existing host-only entry is
		// returned for a project that has no entry of its own.
		if (theConfig == null) {
			String hostMachineName = config.get_HOSTCOMPUTER_NAME();
			theConfig = new UserHostconfig(hostMachineName, project);
			// The paths come from the configuration, computed for this project.
			theConfig.setPathUser(config.get_COMPUTED_USER_PATH(project, true));
			theConfig.setUserHomeDir(config.get_USER_BASEPATH(project));
			theConfig.setHostMachineName(hostMachineName);
			theConfig.setUserPathInProject(config.get_USER_BASEPATH_isInProjectPath(project));
			// Registered in the map so that later lookups for this host and project can return the
			// same object.
			addHostConfig(theConfig);
		}
		return theConfig;
	}
	public UserHostconfig addHostConfig(UserHostconfig newConfig) {
		// Replaces any entry with the same upper-cased key and returns the argument, not the
		// replaced entry.
		UserHostconfig previous = m_mHostConfigs.put(newConfig.getKey().toUpperCase(), newConfig);
		return newConfig;
    }

	public void initlastOpenedProjectList(MySurveyConfiguration config) {
		// Scans the OS user application data path without descending into subfolders.
		initlastOpenedProjectList(config.get_OS_USER_APPLICATION_DATAPATH(), false);
	}
	public void initlastOpenedProjectList(Path path, boolean subfolders) {
		// A null or empty path leaves the map unchanged.
		if (RvUtil.isNullOrEmpty(path))
			return;
		
		List<File> vFiles = RvUtilFile.findFilesByExt(path.toFile(), EXT_MS_USER, subfolders);
		// If no files are found, the method logs at info level and the map stays as it was.
		if (RvUtil.isNullOrEmpty(vFiles)) {
			Rvlog.logger.info("No {} files found into following folder : {}", EXT_MS_USER, path);
			return;
		}
		
		for (File msUserFile : vFiles)
			readMySurveyUserXML(msUserFile);
	}
	public void readMySurveyUserXML(File fileMSUser) {
		readMySurveyUserXML(fileMSUser, null);
	}
	
	public void readMySurveyUserXML(File fileMSUser, MySurveyProject project) {
			List<UserHostconfig> vConfigs = null;
			try {
				// Parse errors are logged at debug level and leave vConfigs null, so nothing below
				// runs.
				vConfigs = UserHostconfig.readMySurveyUSERXML(fileMSUser, null);
			} catch (SAXException | IOException | ParserConfigurationException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (!RvUtil.isNullOrEmpty(vConfigs)) {
				// The user name is taken from the first entry in the file.
				setMSUserName(vConfigs.get(0).getUserName());
			
				for (UserHostconfig cfgFromXML : vConfigs) {
					// Each entry gets the given project (null from the one-argument overload) and
					// is then added, replacing any entry with the same key.
					cfgFromXML.setProject(project);
					addHostConfig(cfgFromXML);
				}
			}
	}
	public void write_MySurveyXML_User(MySurveyProject project, boolean writeAllEntries, String hostComputerName, Path userApplicationDataPath) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element xml_ApplicationContext = doc.createElement("MySurvey");
			doc.appendChild(xml_ApplicationContext);
			
			xml_ApplicationContext.setAttribute("version", MySurvey_versionInfo.getMySurveyVersion());
			xml_ApplicationContext.setAttribute("versiondate", MySurvey_versionInfo.getMySurveyVersionDate());

			// With writeAllEntries, every entry is written, newest first. Otherwise only the entry
			// for this host and project is written, falling back to the host-only entry.
			if (writeAllEntries)
			{
				for (UserHostconfig hostConfig : getHostconfigs()) {
					populate_XMLHostConfig(doc, xml_ApplicationContext, hostConfig, "");
				}
			}
			else
			{
				UserHostconfig user_hostconfig = getHostConfigForProject(hostComputerName, project);
				// If no entry is found, an error is logged but the document is still written with
				// an empty root element.
				if (user_hostconfig != null)
					populate_XMLHostConfig(doc, xml_ApplicationContext, user_hostconfig, "");
				else
					if (Rvlog.logger != null)
						Rvlog.logger.error("Error while writing msuser file for project : " + project.getProjectID(true) + " (userHostConfig was null)");
					else
						System.err.println("Error while writing msuser file for project : " + project.getProjectID(true) + " (userHostConfig  was null)");
			}
			
			// Parser and transformer failures are caught below and logged at debug level, so
			// nothing is thrown to the caller.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Uses the indent-amount output property to indent each level by six spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
			DOMSource source = new DOMSource(doc);
			// The target file name is built from the OS login and the project, placed under
			// userApplicationDataPath.
			File userXmlFile = MySurvey_ProjectLaunchFile.get_XML_File(userApplicationDataPath, get_User_ProjectLaunchFileName(project));
			StreamResult result = new StreamResult(userXmlFile);
			transformer.transform(source, result);
		} catch (ParserConfigurationException pce) {
			Rvlog.logger.debug(Rvlog.toString(pce));
		} catch (TransformerException tfe) {
			Rvlog.logger.debug(Rvlog.toString(tfe));
		}
	}
	
	/**
	 * Adds a child element containing a single text node.
	 */
	private void addElementToXML(Document doc, Element parentElement, String key, String value) {
	    Element newElement = doc.createElement(key);
		newElement.appendChild(doc.createTextNode(value));
	    parentElement.appendChild(newElement);
	}
	
	protected void populate_XMLHostConfig(Document doc, Element xml_ApplicationContext, UserHostconfig user_hostconfig, String applicationPath) {
		Element xml_User = doc.createElement("config");
		xml_ApplicationContext.appendChild(xml_User);
		
		// Host name and project ID go in attributes; the other values become child elements.
		xml_User.setAttribute("HostName", user_hostconfig.getHostMachineName());
		xml_User.setAttribute("ProjectID", user_hostconfig.getProjectID());

		// Writes this user's name, not a name stored in the entry, so every element in the file
		// carries the same user name.
		addElementToXML(doc, xml_User, "MySurvey_UserName", getMSUserName());
		
		addElementToXML(doc, xml_User, "HomePath", user_hostconfig.userHomeDir());
		// The paths are written with toString, so the entry must hold non-null paths.
		addElementToXML(doc, xml_User, "Path", user_hostconfig.getUserPath().toString());
		addElementToXML(doc, xml_User, "UserPath_isInProject", String.valueOf(user_hostconfig.isUserPathInProject()));
		addElementToXML(doc, xml_User, "lastProjectPath", user_hostconfig.getlastProjectPath().toString());
		
		addElementToXML(doc, xml_User, "ProjectLastOpenDate", user_hostconfig.getProjectLastOpenDateString());
		
		
		// A null or empty argument is replaced by the current configuration's application path;
		// write_MySurveyXML_User always passes "", so that path is always used.
		if (applicationPath == null || applicationPath.equals(""))
			applicationPath = MySurveyConfiguration.getcurrent().get_APPLICATION_PATH();
		addElementToXML(doc, xml_User, "ApplicationPath", applicationPath);
	}
}
