/*
 * Locates, reads and writes the XML launch file that describes a project or a site of several
 * projects. The constructor resolves a file or folder to a launch file and, if asked, parses it.
 * Parsing sorts each value into m_LaunchFileVariables (known keys) or m_AddedLaunchFileVariables
 * (unknown keys, kept so a rewrite preserves them), and fills the generator info, path flags,
 * MSL/MSS data and, for a site root, the sub-project and multi-campaign lists. The linked-licence
 * fields travel as one encrypted "TAG::value" block: build_PROJECT_CRYPTEDDATA packs it and
 * decrypt_PROJECT_CRYPTEDDATA unpacks it after a read. writeMySurveyProjectLaunchFile backs up the
 * target, empties it, rebuilds the DOM from a MySurveyProject and serializes it, restoring the
 * backup if an exception occurs.
 */
package main.launch;

import app.project.MySurveyProject;
import app.project.RvMultiCampaign;
import app.project.RvProjectManager;

import io.files.RvCryptString;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.xml.RvXmlHelper;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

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

import main.launch.ProjectLaunchControl.ProjectUpdateReasonEnum;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import util.MslConversionInfo;
import util.RvDebug;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.graphics.RvColorHelper;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;

/** 
 * 
 * Cette classe definit les methodes de gestion du projet MySurvey (lecture et ecriture des fichiers de projet,
 * attributs du projet disponibles
 * XML_PROJECT_ID
 * XML_PROJECT_NAME
 * XML_PROJECT_OWNER
 * XML_PROJECT_CUSTOMER
 * XML_PROJECT_SURVEYDATE
 * XML_PROJECT_VERSION
 * XML_PROJECT_STATIONSQUANTITY
 * XML_PROJECT_KEY
 * + tous ceux qui apparaissent dans le fichier de projet
 * 
 * 
 */
public class MySurvey_ProjectLaunchFile 
{
	//***************	
	public enum OutputFormat
	{
		/**
		 * Current single-project format, written under the root tag "MySurvey" with format version
		 * "2.0"; its ID rule reuses the project's existing ID.
		 */
		MYP("2.0","MySurvey.myp")
		{
			@Override
			public String determineProjectID(MySurveyProject project)
			{
				// The no-argument call runs first, so an ID the project already holds is reused;
				// only a null or empty result makes the code call getProjectID(true) and log that
				// a default ID was created.
				String projectID = project.getProjectID();// ! ne pas creer un id ici.
				if (RvUtil.isNullOrEmpty(projectID))
				{
					projectID = project.getProjectID(true); // creation de l'id final
					Rvlog.logger.info("Attention, l'ID du projet n'était pas renseigné, création de l'ID par défaut");
				}
				return projectID;
			}

			@Override
			public String getXmlTagName(){return "MySurvey";}

			@Override
			public IRvFileExt.RvFileExt getExtension(){return RvUtilFormat.EXT_MYP;}
		},
		/** Format de fichier VYP.
		 */
		VYP("1.0","Visu.vyp")
		{
			// Each call asks the project to create a new ID of type VIRTUAL_SURVEY, so a VYP file
			// never reuses the source project's own ID.
			@Override
			public String determineProjectID(MySurveyProject project)
			{
				return project.createProjectID(IRvProject.ProjectType.VIRTUAL_SURVEY);
			}

			// Overrides the default rule: the parent is the source project's own ID, created if
			// needed, so the VYP file points back to the project it was made from; the writer
			// aborts VYP output when this comes back empty.
			@Override
			public String determineParentProjectID(MySurveyProject project)
			{
				if (project!=null)
					return project.getProjectID(true);
				return null;
			}

			@Override
			public String getXmlTagName(){return "VirtualSurvey";}

			@Override
			public IRvFileExt.RvFileExt getExtension(){return RvUtilFormat.EXT_VYP;}
		},
		/**
		 * Site launch file in the .myp extension; its ID is null for a project not in site mode,
		 * otherwise the stored ID with creation turned off.
		 */
		SITE_MYP("1.0","MySurveySite.myp")
		{
			@Override
			public String determineProjectID(MySurveyProject project)
			{
				if(!project.isSiteMode())
					return null;
				return project.getProjectID(false);
			}

			@Override
			public String getXmlTagName(){return "MySurveySite";}

			@Override
			public IRvFileExt.RvFileExt getExtension(){return RvUtilFormat.EXT_MYP;}
		},
		/**
		 * Same ID rule and root tag as SITE_MYP through delegation; only the default file name and
		 * the .xml extension differ.
		 */
		SITE_XML("1.0","MySurveySite.xml")
		{
			@Override
			public String determineProjectID(MySurveyProject project)
			{
				return SITE_MYP.determineProjectID(project);
			}

			@Override
			public String getXmlTagName(){return "MySurveySite";}

			@Override
			public IRvFileExt.RvFileExt getExtension(){return RvUtilFormat.EXT_XML;}
		};

		/**
		 * Format version written as a root attribute, named by getXmlAttributeName.
		 */
		private String m_version;
		/**
		 * File name looked for inside a folder by getLaunchFileIntoDir and used to locate the
		 * sibling site XML when writing.
		 */
		private String m_defaultFileName;
		
		private OutputFormat(String fileVersion, String defaultName)
		{
			m_version = fileVersion;
			m_defaultFileName = defaultName;
		}
		
		public String getVersion(){return m_version;}

		/**
		 * Joins the constant's name and "version", e.g. MYP gives "MYPversion";
		 * getAndCompileGlobalInfo reads that same attribute name back when parsing.
		 */
		public String getXmlAttributeName(){ return name().concat("version");}
		
		public String getDefaultFileName(){return m_defaultFileName;}
		
		/**
		 * Each constant supplies its own ID rule; the writer places the result both as the Project
		 * "id" attribute and as an "id" child.
		 */
		public abstract String determineProjectID(MySurveyProject project);
		public abstract String getXmlTagName();
		/**
		 * Default parent rule for every format but VYP: the project's stored parent ID, or null
		 * for a null project, in which case no "parentid" element is written.
		 */
		public String determineParentProjectID(MySurveyProject project)
		{
			if (project!=null)
				return project.getParentProjectID();
			return null;
		}
		public abstract IRvFileExt.RvFileExt getExtension();
	}

	
	/**
	 * Constructeur : ouverture du fichier de launch, lecture des informations du projet
	 * @param launchFileOrDir
	 */
	public MySurvey_ProjectLaunchFile(File launchFileOrDir, boolean readExistingFile, boolean multiProjectOnly) 
	{
		// A folder is turned into the launch file it contains; a result of null makes
		// setMySurveyLaunchFile return at once, so both the file and its folder stay null.
		launchFileOrDir = getLaunchFileFromPath(launchFileOrDir, multiProjectOnly);
		
		setMySurveyLaunchFile(launchFileOrDir, readExistingFile);
	}

/** Folder path
 * 
 */
	private Path m_pathProjectLaunch = null;

	/**
	 * Stays null until a launch file that exists on disk has been set, since the folder is
	 * recorded only in that case.
	 */
	public Path getMySurveyLaunchFilePath() 
	{
		return m_pathProjectLaunch;
	}
	
/** File 
 * 
 */
	private File m_fileProjectLaunch = null;

	public File getMySurveyLaunchFile() 
	{
		return m_fileProjectLaunch;
	}

	/**
	 * Set the current project launch file to the given one and read inner data
	 * @param launchFile
	 * @param readExistingFile
	 */
	public void setMySurveyLaunchFile(File launchFile, boolean readExistingFile) 
	{
		// A null argument leaves the previous file and folder in place.
		if (launchFile==null)
			return;
		// Stored even when the file does not exist yet, so a later write can target a new launch
		// file.
		m_fileProjectLaunch = launchFile;
		
		Path parentfolder = launchFile.toPath().getParent();
		
		// The folder is recorded and the content parsed only for an existing file with a parent; a
		// new file leaves m_pathProjectLaunch at its earlier value.
		if (launchFile.exists() && parentfolder!=null)
		{
			m_pathProjectLaunch = parentfolder;
		
			if (readExistingFile)
				read_MySurveyPROJECTFILE_XML();
		}
	}

	/**
	 * Create a file backup in the same folder with backup extension
	 * @return
	 */
	public boolean createBackup()
	{
		// Requires a launch file to have been set, because m_fileProjectLaunch is dereferenced
		// before any check.
		boolean success = false;
		
		String parentfolder = m_fileProjectLaunch.getParent();
		
		if (m_fileProjectLaunch.exists() && parentfolder!=null)
		{
		    Date dt = new Date();
		    String fdt = new SimpleDateFormat("yyyyMMdd_HHmmss").format(dt);
		    
		    String fname = FilenameUtils.removeExtension(m_fileProjectLaunch.getName());
		    String fext = FilenameUtils.getExtension (m_fileProjectLaunch.getName());
		    // The timestamp goes before the extension and "bak" is appended to it: "Project.myp"
		    // becomes "Project_<yyyyMMdd_HHmmss>.mypbak" in the same folder.
		    String destFileName = fname+"_"+fdt+"."+fext+"bak";
	        
	        File destFile = new File(parentfolder + File.separator + destFileName);
	        
	        // REPLACE_EXISTING lets two backups made within the same second overwrite each other,
	        // and COPY_ATTRIBUTES keeps the source file's timestamps on the copy.
	        CopyOption[] options = new CopyOption[]
            { 
              StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.COPY_ATTRIBUTES
            }; 
	        try 
	        {
				Files.copy(m_fileProjectLaunch.toPath(), destFile.toPath(), options);
				success = true;
			} 
	        catch (IOException e) 
	        {
	        	// A copy failure is only logged at debug level; the caller learns of it from the
	        	// false result.
	        	Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		
		return success;
	}

	/**
	 * MASTERIZE
	 * Store the project info that will be available into the .myp launch file
	 *  
	 */
	private RvConfigurationManager m_LaunchFileVariables = new RvConfigurationManager();

	/**
	 * Holds each recognised key read from the launch file with a non-empty value; the
	 * get_XML_PROJECT_* getters read it with their own defaults.
	 */
	public RvConfigurationManager get_LaunchVariables() 
	{
		return m_LaunchFileVariables;
	}

	/**
	 * MASTERIZE 
	 * Store the new project info that were added into the .myp launch file but
	 * need to be taken into account when re-writing the project launch file 
	 */
	private RvConfigurationManager m_AddedLaunchFileVariables = new RvConfigurationManager();

	/**
	 * Holds elements read under unrecognised names; the writer emits each one again under the
	 * Project element so a read-then-write round trip keeps them.
	 */
	public RvConfigurationManager get_addedLaunchVariables() 
	{
		return m_AddedLaunchFileVariables;
	}

	
	/*********************************
	 *  XML project description file
	 *********************************/

	// Noms des noeuds XML dont la valeur correspond aux variables accessibles
	private final String XML_PROJECT_NAME_KEY = "name"; 
	private final String XML_PROJECT_KEY_KEY = "key";
	private final String XML_PROJECT_ID_KEY = "id";
	private final String XML_PROJECT_OWNER_KEY = "owner";
	private final String XML_ROOTPATH_KEY = "rootpath";
	private final String XML_PROJECT_SITE_KEY = "site";
	private final String XML_PROJECT_SITEOWNER_KEY = "siteowner";
	private final String XML_PROJECT_SITEAREA_KEY = "sitearea";
	private final String XML_PROJECT_SITEPALIER_KEY = "palier";
	private final String XML_PROJECT_PARENT_KEY_KEY = "parentkey";
	private final String XML_PROJECT_PARENT_ID_KEY = "parentid";
	private final String XML_PROJECT_DESCRIPTION_KEY = "description";
	private final String XML_PROJECT_SURVEYDATE_KEY = "surveydate";
	private final String XML_PROJECT_SURVEYORNAME_KEY = "surveyor";
	private final String XML_PROJECT_STATIONSQUANTITY_KEY = "stations";
	private final String XML_PROJECT_UHD_KEY = "panosUHD";
	private final String XML_PROJECT_CUSTOMER_KEY = "customer";
	private final String XML_PROJECT_CUSTOMERMAIL_KEY = "customermail";
	private final String XML_PROJECT_TRIPODHEIGHT = "tripodheight";
	private final String XML_PROJECT_PRODUCER_KEY = "producer";
	private final String XML_PROJECT_PRODUCERMAIL_KEY = "producermail";
	private final String XML_PROJECT_PRODUCTIONDATE_KEY = "productiondate";
	private final String XML_PROJECT_MODIFIEDBY_KEY = "modifiedby";
	private final String XML_PROJECT_MODIFIEDDATE_KEY = "modifieddate";
	private final String XML_PROJECT_MSL_KEY = "msl";
	private final String XML_PROJECT_MSS_KEY = "mss";
	private final String XML_PROJECT_ISLICENCED_KEY = "projectlic";
	private final String XML_PROJECT_ISOBFUSCATED_KEY = "obfuscated";
	private final String XML_PROJECT_VERSION_KEY = "version";
	private final String XML_PROJECT_PATH_KEY = "projectpath";
	/**
	 * Old key whose value combined project path and data folder; reading it sets
	 * XML_FILE_NEEDSTOBEUPDATED_DATAPATH.
	 */
	private final String XML_PROJECT_DATAFOLDER_KEY = "datafolder";
	private final String XML_PROJECT_PATH_DEPRECATEDKEY = "path";
	private final String XML_PROJECT_ISONLOCALPATH_KEY = "islocalpath";
	private final String XML_PROJECT_CRYPTEDDATA_KEY = "secureddata";
	/**
	 * Element whose children carry one date string per ProjectUpdateReasonEnum constant.
	 */
	private final String XML_PROJECT_UPDATES_KEY = "Updates";

	
	//Generated info
	private String  XMLUSER_FOLDERPREFIX = "USER_";
	/**
	 * Set by getAndCompileProjectPathInfo to an absolute folder with a trailing separator; stays
	 * null for site roots and until a single-project file is read.
	 */
	private String  XML_PROJECT_SITEPATH = null;
	/**
	 * Default data folder name; after reading a single-project file it holds whatever the file
	 * gave, possibly an empty string.
	 */
	private String  XML_PROJECT_DATAFOLDER = "DATA";
	private boolean XML_PROJECT_ISONLOCALPATH = false;
	/**
	 * Set when the file used the deprecated "path" key, so the caller can rewrite it in the
	 * current layout.
	 */
	private	boolean XML_FILE_NEEDSTOBEUPDATED_DATAPATH = false; 
	/**
	 * Set when a single-project file had no "secureddata" element.
	 */
	private	boolean XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS = false;
	
	//***** Generator infos
	private String XML_GENERATOR_VERSION = null; //Numero de version de l'application 
	private String XML_GENERATOR_DATE = null; //Date de generation du fichier
	private String XML_GENERATOR_MYSURVEYVersion = null;	
	/**
	 * Only filled from the "MYPversion" root attribute, in the branch of getAndCompileGlobalInfo
	 * that runs when no generatorversion child element exists.
	 */
	private String XML_MYPversion = null; //"version" du format 
	// accessed through "get_..."
	private String XML_PROJECT_PRODUCER_DEFAULT="Example Survey Company";
	private String XML_PROJECT_PRODUCERMAIL_DEFAULT="support@example-survey.example";
	/**
	 * Encrypted form of the four LINKED fields below; build_PROJECT_CRYPTEDDATA produces it and
	 * decrypt_PROJECT_CRYPTEDDATA splits it back into them.
	 */
	private String XML_PROJECT_CRYPTEDDATA = "";
	private String XML_PROJECT_CRYPTEDDATAVERSION = "";
	/**
	 * Default linked licence index is that of DISCOVERPLUS; clear_LaunchFileVariablesKeys restores
	 * the same default.
	 */
	private String XML_PROJECT_LINKED_LICENSEINDEX = String.valueOf(LicenceVersion.DISCOVERPLUS.getIndex());
	private String XML_PROJECT_LINKED_PROJECTID = "";
	private String XML_PROJECT_LINKED_DOMAINNAME = "";
	private String XML_PROJECT_LINKED_LICENSEFEATURE = ""; 
	/**
	 * Null until a site-mode root has been read; readSiteModeProjects replaces this list and
	 * m_multiCampaigns on each such read.
	 */
	private List<RvProjectManager.ProjectInfo> m_siteModeProjects;
	private List<RvMultiCampaign> m_multiCampaigns;
	/**
	 * Filled from an "msl" element when reading, and written back by addMSLInfoToXML only when
	 * non-null.
	 */
	private MslConversionInfo m_msl = null;
	private MslConversionInfo m_mss = null;
	
	
	/**
	 * Any key missing from m_LaunchFileVariables yields an empty string; unknown keys stored in
	 * the added map are not looked up here.
	 */
	public String get_XML_VALUE( String key)
	{
		return m_LaunchFileVariables.getString(key, "");
	}
	
	public String get_XMLUSER_FOLDERPREFIX()
	{
		return XMLUSER_FOLDERPREFIX;
	}
	
	public boolean is_XML_FILE_NEEDSTOBEUPDATED_DATAPATH()
	{
		return XML_FILE_NEEDSTOBEUPDATED_DATAPATH;
	}
	
	public boolean is_XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS()
	{
		return XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS;
	}

	// Path
	public String get_XML_PROJECT_SITEPATH()
	{
		return XML_PROJECT_SITEPATH;
	}

	public String get_XML_PROJECT_DATAFOLDER() {
		return XML_PROJECT_DATAFOLDER;
	}
		
		public boolean get_XML_PROJECT_ISONLOCALPATH()
	{
		return XML_PROJECT_ISONLOCALPATH;
	}

	// generated Version number taken to create the project file
	public String get_XML_GENERATOR_VERSION()
	{
		return XML_GENERATOR_VERSION;
	}

	public String get_XML_GENERATOR_DATE()
	{
		return XML_GENERATOR_DATE;
	}
	
	public String get_XML_GENERATOR_MYSURVEYVersion()
	{
		return XML_GENERATOR_MYSURVEYVersion;
	}
	

	// GETTERS
	// ********

	public String get_XML_PROJECT_ID()
	{
		// Returns "undefined" rather than an empty string when no id was read.
		return m_LaunchFileVariables.getString(XML_PROJECT_ID_KEY, "undefined");
	}

	public String get_XML_PROJECT_NAME()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_NAME_KEY, "");		
	}

	public String get_XML_PROJECT_OWNER()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_OWNER_KEY, ""); 
	}

	public String get_XML_PROJECT_CUSTOMER()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_CUSTOMER_KEY, ""); 
	}

	public String get_XML_PROJECT_PRODUCER()
	{
		// Producer name and mail fall back to the built-in defaults when the file gives none.
		return m_LaunchFileVariables.getString(XML_PROJECT_PRODUCER_KEY,XML_PROJECT_PRODUCER_DEFAULT);
		 
	}

	public String get_XML_PROJECT_PRODUCERMAIL()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_PRODUCERMAIL_KEY,XML_PROJECT_PRODUCERMAIL_DEFAULT);
	}

	public String get_XML_PROJECT_SURVEYDATE()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_SURVEYDATE_KEY, "");
	}

	public String get_XML_PROJECT_VERSION()
	{
		 // "-1" marks a file that had no version element.
		 return m_LaunchFileVariables.getString(XML_PROJECT_VERSION_KEY, "-1");
	}
	
	public String get_XML_PROJECT_STATIONSQUANTITY()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_STATIONSQUANTITY_KEY, ""); 
	}

	// TODO A DETRUIRE
	public String get_XML_PROJECT_KEY()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_KEY_KEY,"");  
	}
	
	public String get_XML_PROJECT_SITE()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_SITE_KEY, ""); 
	}
	
	public String get_XML_PROJECT_SITEOWNER()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_SITEOWNER_KEY, ""); 
	}
	
	public String get_XML_PROJECT_SITEAREA()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_SITEAREA_KEY, ""); 
	}
	
	public String get_XML_PROJECT_SITEPALIER()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_SITEPALIER_KEY, ""); 
	}
	
	public String get_XML_PROJECT_PARENT_KEY()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_PARENT_KEY_KEY, ""); 
	}
	
	public String get_XML_PROJECT_PARENT_ID()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_PARENT_ID_KEY, ""); 
	}
	
	public String get_XML_PROJECT_DESCRIPTION()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_DESCRIPTION_KEY, ""); 
	}
	
	public String get_XML_PROJECT_SURVEYORNAME()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_SURVEYORNAME_KEY, ""); 
	}
	
	public String get_XML_PROJECT_UHD()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_UHD_KEY, ""); 
	}

	public String get_XML_PROJECT_CUSTOMERMAIL()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_CUSTOMERMAIL_KEY,""); 
	}
	
	public String get_XML_PROJECT_TRIPODHEIGHT()
	{
		// Falls back to "1.7" when the file has no tripod height.
		return m_LaunchFileVariables.getString(XML_PROJECT_TRIPODHEIGHT,"1.7");
	}

	public String get_XML_PROJECT_PRODUCTIONDATE()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_PRODUCTIONDATE_KEY,""); 
	}

	public String get_XML_PROJECT_MODIFIEDBY()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_MODIFIEDBY_KEY,""); 
	}

	public String get_XML_PROJECT_MODIFIEDDATE()
	{
		return m_LaunchFileVariables.getString(XML_PROJECT_MODIFIEDDATE_KEY,""); 
	}

	public boolean get_XML_PROJECT_ISLICENCED()
	{
		// Boolean.valueOf is true only for "true" ignoring case, so a missing or any other value
		// gives false.
		return Boolean.valueOf(m_LaunchFileVariables.getString(XML_PROJECT_ISLICENCED_KEY,"false")); 
	}

	public boolean get_XML_PROJECT_ISOBFUSCATED()
	{
		return Boolean.valueOf(m_LaunchFileVariables.getString(XML_PROJECT_ISOBFUSCATED_KEY,"false")); 
	}

	

	public String get_XML_PROJECT_CRYPTEDDATAVERSION()
	{
		return XML_PROJECT_CRYPTEDDATAVERSION;
	}

	public void set_XML_PROJECT_CRYPTEDDATAVERSION(String value)
	{
		XML_PROJECT_CRYPTEDDATAVERSION = value;
	}
	public String get_XML_PROJECT_CRYPTEDDATA()
	{
		return XML_PROJECT_CRYPTEDDATA;
	}

	public void set_XML_PROJECT_CRYPTEDDATA(String value)
	{
		XML_PROJECT_CRYPTEDDATA = value;
	}

	/**
	 * A null licence stores index 0 rather than the DISCOVERPLUS default; the four fields are
	 * stored first because the no-argument overload reads them back through their getters.
	 */
	public String build_PROJECT_CRYPTEDDATA(LicenceVersion linktoLicence,String linktoProjectID, String linktoDomainName,String linktoLicenceFeature)
	{
		int licIndex = 0;
		if (linktoLicence!=null)
			licIndex = linktoLicence.getIndex();
		set_XML_PROJECT_LINKED_LICENSEINDEX(String.valueOf(licIndex));
		set_XML_PROJECT_LINKED_PROJECTID(linktoProjectID);
		set_XML_PROJECT_LINKED_DOMAINNAME(linktoDomainName);
		set_XML_PROJECT_LINKED_LICENSEFEATURE(linktoLicenceFeature);
		set_XML_PROJECT_CRYPTEDDATA(build_PROJECT_CRYPTEDDATA());
		return get_XML_PROJECT_CRYPTEDDATA(); 
	}
	
	
	/**
	 * Packs the four LINKED fields as "TAG::value" lines, e.g. a licence index of 3 gives the
	 * first line "LINKTO_LICENCEINDEX::3", then encrypts the whole text and stores it; the
	 * encoding version is set to "1" on each call.
	 */
	public String build_PROJECT_CRYPTEDDATA()
	{
		
		// version de l'encodage
		set_XML_PROJECT_CRYPTEDDATAVERSION("1");
		
		String clearString = "";
		
		clearString += "LINKTO_LICENCEINDEX::"+get_XML_PROJECT_LINKED_LICENSEINDEX()+"\n";
		clearString += "LINKTO_PROJECTID::"+get_XML_PROJECT_LINKED_PROJECTID()+"\n";
		clearString += "LINKTO_DOMAINNAME::"+get_XML_PROJECT_LINKED_DOMAINNAME()+"\n";
		clearString += "LINKTO_LICENCEFEATURE::"+get_XML_PROJECT_LINKED_LICENSEFEATURE()+"\n";
		
		String cryptedString = null ;
		
		try 
		{
			// On an exception only an error line goes to standard error, and the stored encrypted
			// data becomes null.
			cryptedString = RvCryptString.encrypt(null, null,clearString);
		} 
		catch (Exception e) 
		{
			System.err.println("erreur de cryptage : "+e.getMessage());
		}	
		
		set_XML_PROJECT_CRYPTEDDATA(cryptedString);
		
		return get_XML_PROJECT_CRYPTEDDATA();
	}
	
	/**
	 * Inverse of build_PROJECT_CRYPTEDDATA: each decrypted line is split on "::" and its tag
	 * selects which LINKED field receives the value.
	 */
	public void decrypt_PROJECT_CRYPTEDDATA()
	{
		
		String crypted = get_XML_PROJECT_CRYPTEDDATA();
		String decrypted = RvCryptString.decrypt(null,null, crypted);
		StringReader sr = new StringReader(decrypted);
		
		BufferedReader bufferedReader = new BufferedReader(sr);
		
		String line = "";
				
		try 
		{
			while ( (line = bufferedReader.readLine()) != null)
			{
				// String.split drops trailing empty parts, so "LINKTO_DOMAINNAME::" yields one
				// part and the value becomes empty; with more than one separator only the text
				// between the first and second is kept.
				String[] tmpSplit = line.split("::");
				if (tmpSplit.length > 0)
				{
					String tag = tmpSplit[0];
					String data = "";
					if (tmpSplit.length == 1)
						data = "";
					else
						data = tmpSplit[1].trim();
					switch (tag)
					{
						case "LINKTO_LICENCEINDEX" : set_XML_PROJECT_LINKED_LICENSEINDEX(data); break;
						case "LINKTO_PROJECTID" : set_XML_PROJECT_LINKED_PROJECTID(data); break;
						case "LINKTO_DOMAINNAME" : set_XML_PROJECT_LINKED_DOMAINNAME(data); break;
						case "LINKTO_LICENCEFEATURE" : set_XML_PROJECT_LINKED_LICENSEFEATURE(data);break;
						default :
						    // Tags other than the four known ones are logged and otherwise
						    // ignored.
						    Rvlog.logger.error("decrypt_PROJECT_CRYPTEDDATA - key not processed : "+ tag +" = "+data);
						    break;
					}	
				}
			}
			bufferedReader.close();
			bufferedReader = null;
			sr.close();
			sr = null;
		} 
		catch (IOException e) 
		{
			Rvlog.logger.error("decrypt_PROJECT_CRYPTEDDATA exception: "+e.getMessage());
		}	
	}
	
	public String get_XML_PROJECT_LINKED_LICENSEINDEX()
	{
		return XML_PROJECT_LINKED_LICENSEINDEX;
	}	
	public String get_XML_PROJECT_LINKED_PROJECTID()
	{
		return XML_PROJECT_LINKED_PROJECTID;
	}
	public String get_XML_PROJECT_LINKED_DOMAINNAME()
	{
		return XML_PROJECT_LINKED_DOMAINNAME;
	}
	public String get_XML_PROJECT_LINKED_LICENSEFEATURE()
	{
		return XML_PROJECT_LINKED_LICENSEFEATURE;
	}
	
	public void set_XML_PROJECT_LINKED_LICENSEINDEX(String value)
	{
		XML_PROJECT_LINKED_LICENSEINDEX = value;
	}	
	public void set_XML_PROJECT_LINKED_PROJECTID(String value)
	{
		XML_PROJECT_LINKED_PROJECTID = value;
	}
	public void set_XML_PROJECT_LINKED_DOMAINNAME(String value)
	{
		XML_PROJECT_LINKED_DOMAINNAME = value;
	}
	public void set_XML_PROJECT_LINKED_LICENSEFEATURE(String value)
	{
		XML_PROJECT_LINKED_LICENSEFEATURE = value;
	}
	
	
	/**
	 * Resolve the given file name inside the given folder
	 * @param pathToFile
	 * @param filename
	 * @return
	 */
	public static File get_XML_File(Path pathToFile, String filename)
	{
		// Path.resolve returns an absolute filename as it stands; a relative one is taken inside
		// the given folder.
		File xmlFile = pathToFile.resolve(filename).toFile();
	
		return xmlFile;
	}

	/**
	 * Returns bare file names, not paths, of the folder's direct entries whose lower-cased name
	 * ends with the launch extension; sub-folders are not searched.
	 */
	public static List<String> get_mypFilesInDir (
			/** Folder path **/
			String  dirname ) 
	{
		List<String> pFiles = new ArrayList<String>();
		File dir = new File(dirname);
	
		for (final File file : dir.listFiles()) 
		{
			if (file.getName().toLowerCase().endsWith(MySurveyConfiguration.getMySurveyLaunchFileExt().getDotExt())) 
				pFiles.add(file.getName());
		}
		return pFiles;
	}

	/**
	 * Walks sub-folders depth first and returns absolute paths, unlike the non-recursive variant.
	 */
	public static List<String> get_mypFilesInDirRecursive (
			/** Folder path **/
			String  dirname ) 
	{
		List<String> pFiles = new ArrayList<String>();
		File[] dirFiles = new File(dirname).listFiles(); 
	
		// A folder that does not exist or cannot be listed gives a null or empty array, which ends
		// this branch with an empty list.
		if (!RvUtil.isNullOrEmpty(dirFiles))
		{
			for (final File file : dirFiles) 
			{	
				if (file.isDirectory())
				{
					pFiles.addAll(get_mypFilesInDirRecursive(file.getAbsolutePath()));
				}
				else
				{
					if (file.getName().toLowerCase().endsWith(MySurveyConfiguration.getMySurveyLaunchFileExt().getDotExt())) 
						pFiles.add(file.getAbsolutePath());
				}
			}
			return pFiles;
		}
		else
		{	
			return 	pFiles;
		}
	}

	
	/**
	 * Shorthand that turns the string into a File and never restricts the search to multi-project
	 * files.
	 */
	@Deprecated
	public static File getLaunchFileFromPath(String path)
	{
		return getLaunchFileFromPath(new File(path), false);
	}
	
	/**
	 * 
	 * @param path
	 * @param multiProjectOnly
	 * @return
	 */
	public static File getLaunchFileFromPath(File path, boolean multiProjectOnly)
	{
		// Null, empty and non-existent paths give null, which the constructor passes on to
		// setMySurveyLaunchFile.
		if (RvUtil.isNullOrEmpty(path) || !path.exists())
			return null;

		// If the path is a folder
		if(path.isDirectory())
		{
			return getLaunchFileIntoDir(path, multiProjectOnly);
		}

		// A file named like the site XML launch file, compared ignoring case, is accepted even
		// when multiProjectOnly is set.
		String filenameMulti = MySurveyConfiguration.getMySurveySiteLaunchFileNameXML();
		// si le fichier correspond au nom du fichier multiprojet
		if(filenameMulti.equalsIgnoreCase(path.getName()))
			return path;

		// en multi projet, on ne traite pas les autres extensions de fichiers possibles
		if(multiProjectOnly)
			return null;

		// si le fichier comprend l'extension .myp ou .xml
		IRvFileExt.RvFileExt mypExtension = MySurveyConfiguration.getMySurveyLaunchFileExt();
		String p = path.toPath().toString();
		// Any file with the launch extension or ending in ".xml" (lower-cased first, so "A.XML"
		// passes) is accepted whatever its name; other files give null.
		if(mypExtension.isFileExtension(p)
			  || p.toLowerCase().endsWith(RvUtilFormat.EXT_XML.getDotExt()))
			return path;

		return null;
	}

	/**
	 * 
	 * @param directoryPath
	 * @param multiProjectOnly
	 * @return
	 */
	private static File getLaunchFileIntoDir(File directoryPath, boolean multiProjectOnly) 
	{
		// Looks in a fixed order: the SITE_MYP default name, then the SITE_XML default name, and
		// only without multiProjectOnly the standard prefix with .myp or .xml.
		String prefixStd = MySurveyConfiguration.getMySurveyLaunchPrefix();
		IRvFileExt.RvFileExt mypExtension = MySurveyConfiguration.getMySurveyLaunchFileExt();
		
		// TODO remove deprecated condition since multi project file is now .myp !
		// format .myp
		File launchfile = directoryPath.toPath().resolve(OutputFormat.SITE_MYP.getDefaultFileName()).toFile();
		if(launchfile.exists())
			return launchfile;
		
		// format .xml
		launchfile = directoryPath.toPath().resolve(OutputFormat.SITE_XML.getDefaultFileName()).toFile();
		if(launchfile.exists())
			return launchfile;
		
		// en multi-projet, on ne cherche pas le fichier de lancement standard.
		if(multiProjectOnly)
			return null;
				
		String filename = mypExtension.ensureAppend(prefixStd, true);
		File launchfileMYP = directoryPath.toPath().resolve(filename).toFile();
		filename = RvUtilFormat.EXT_XML.ensureAppend(prefixStd, true);
		File launchfileXML = directoryPath.toPath().resolve(filename).toFile();

		// The .xml name wins only when it exists and the .myp one does not; otherwise the .myp
		// path is returned even if absent, giving callers a target to create.
		if(launchfileXML.exists() && !launchfileMYP.exists())
			return launchfileXML;

		return launchfileMYP;
	}

	/**
	 * Removes only the listed known keys, so other keys such as "rootpath" and the whole
	 * m_AddedLaunchFileVariables map keep values from an earlier read.
	 */
	public void clear_LaunchFileVariablesKeys() 
	{
		m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_CRYPTEDDATA_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_OWNER_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_NAME_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ID_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PATH_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_DATAFOLDER_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PATH_DEPRECATEDKEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ISONLOCALPATH_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_CUSTOMER_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PRODUCER_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PRODUCERMAIL_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SURVEYDATE_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_VERSION_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_STATIONSQUANTITY_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_UPDATES_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_KEY_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITE_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITEOWNER_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITEAREA_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SITEPALIER_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PARENT_KEY_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PARENT_ID_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_DESCRIPTION_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_SURVEYORNAME_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_UHD_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_TRIPODHEIGHT);
			
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_CUSTOMERMAIL_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_PRODUCTIONDATE_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_MSL_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_MSS_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_MODIFIEDBY_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_MODIFIEDDATE_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ISLICENCED_KEY);
			m_LaunchFileVariables.removeConfigurationItem(XML_PROJECT_ISOBFUSCATED_KEY);
		
		// The generated and linked fields are put back to the same values their declarations give.
		XMLUSER_FOLDERPREFIX = "USER_";
		XML_PROJECT_SITEPATH = null;
		XML_PROJECT_DATAFOLDER = "DATA";
		XML_PROJECT_ISONLOCALPATH = false;	
		XML_FILE_NEEDSTOBEUPDATED_DATAPATH  = false; 
		XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS = false;
		
		//***** Generator infos
		XML_GENERATOR_VERSION 	= null; //Numero de version de l'application 
		XML_GENERATOR_DATE 		= null; //Date de generation du fichier
		XML_GENERATOR_MYSURVEYVersion 	= null;	
		
		// accessed through "get_..."
		
		XML_PROJECT_CRYPTEDDATA = "";
		XML_PROJECT_CRYPTEDDATAVERSION = "";
		XML_PROJECT_LINKED_LICENSEINDEX = String.valueOf(LicenceVersion.DISCOVERPLUS.getIndex());
		XML_PROJECT_LINKED_PROJECTID = "";
		XML_PROJECT_LINKED_DOMAINNAME = "";
		XML_PROJECT_LINKED_LICENSEFEATURE  = ""; 
	}

	
	/**
	 * lire la definition XML du projet, et le localiser/le stocker dans les variables accessibles de la
	 * classe. 
	 */
	public void read_MySurveyPROJECTFILE_XML() 
	{
		String key="";
		String nodeValue="";
		try 
		{
			// These flags and the encrypted data are reset on each call, before the existence
			// check, so a missing file leaves them at these values.
			XML_PROJECT_ISONLOCALPATH 						= true;
			XML_FILE_NEEDSTOBEUPDATED_DATAPATH  			= false; 
			XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS 		= false;
			XML_PROJECT_CRYPTEDDATA 						= "";
			
			if ( (m_fileProjectLaunch !=null) && (m_fileProjectLaunch.exists()) )
			{
				if (Rvlog.logger!=null)
					Rvlog.logger.info("Reading project launch file : {}",m_fileProjectLaunch.getAbsolutePath());
				else
				    System.out.println("Reading project launch file : "+m_fileProjectLaunch.getAbsolutePath()); 
				String xmlFilePath = m_fileProjectLaunch.getParent();
				
				// Cleared before parsing so values from a previously read file do not mix with the
				// new one.
				clear_LaunchFileVariablesKeys();

				boolean isSiteMode = false;

				// External general and parameter entities and external DTD loading are turned off,
				// and entity references are not expanded, so parsing reads only the file itself.
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// pas de resolution d'entites externes
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(m_fileProjectLaunch);

				Element documentElement = doc.getDocumentElement();
				// Merges adjacent text nodes so later reads of a child's first text node see the
				// whole value.
				documentElement.normalize();

				// mode multi projet
				switch(documentElement.getNodeName().toLowerCase())
				{
				case "mysurvey":
					isSiteMode = false;
					break;
				case "mysurveysite":
					isSiteMode = true;
					break;
				default:
					Rvlog.logger.error("Project file is not readable : root node unknown : {}",documentElement.getNodeName());
				}

				// recuperation des infos du document xml qui concernent tous les projets de la liste (version,
				// modificateurs du document xml, ETC
				getAndCompileGlobalInfo(documentElement);

				// mode multi projet
				if(isSiteMode) 
					readSiteModeProjects(doc, documentElement);

				else
				{
					// getElementsByTagName searches the whole tree, and anything other than
					// exactly one Project element is logged and leaves the path information unset.
					NodeList nList = doc.getElementsByTagName("Project");
					if(nList.getLength() == 1) // One Project per XML file.
						getAndCompileProjectPathInfo(nList.item(0), xmlFilePath);
					else
						Rvlog.logger.error("supposed to get exactly one 'Project' node");
				}
				
				
				// The secured block is decrypted only when the current "projectpath" key was read;
				// a file with only the deprecated "path" key keeps the LINKED defaults.
				if (m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_PATH_KEY)) 
				{
					XML_PROJECT_CRYPTEDDATA = m_LaunchFileVariables.getString(XML_PROJECT_CRYPTEDDATA_KEY, "");
					if (!XML_PROJECT_CRYPTEDDATA.isEmpty())
						decrypt_PROJECT_CRYPTEDDATA();
				}

			}
			else
			{
				if (Rvlog.logger!=null) 
				{
					if (m_fileProjectLaunch!=null)
						Rvlog.logger.error("Can't read project launch file : {}",m_fileProjectLaunch.getAbsolutePath());
					else
						Rvlog.logger.error("Can't read null project launch file");
				}
				else 
				{
					if (m_fileProjectLaunch!=null)
						System.err.println("Can't read project launch file : "+m_fileProjectLaunch.getAbsolutePath());
					else
						System.err.println("Can't read null project launch file");
				}
				
			}
		}
		catch(Exception e) 
		{
			// Parse or read failures are logged and not rethrown, so callers see whatever state
			// was filled before the exception.
			if (Rvlog.logger!=null) 
			{
				if (m_fileProjectLaunch!=null)
					Rvlog.logger.error("Error while reading the xml launch file "+m_fileProjectLaunch);
				else
					Rvlog.logger.error("Error while reading an undefined xml launch file !");
				Rvlog.logger.error("\t error took place on node "+key+"="+nodeValue);
			}
			else 
			{
				if (m_fileProjectLaunch!=null)
					System.err.println("Error while reading the xml launch file "+m_fileProjectLaunch);
				else
					System.err.println("Error while reading an undefined xml launch file !");
				System.err.println("\t error took place on node "+key+"="+nodeValue);
			}
		}
	}

	/**
	 * Generator version, date and application version come first from child elements of the root;
	 * the writer stores them as root attributes instead, so files written here take the attribute
	 * branch.
	 */
	private void getAndCompileGlobalInfo(Element documentElement) 
	{
		// Informations globales propre au fichier xml et pas a un projet.
		XML_GENERATOR_VERSION 	= ""; 
		
		NodeList nmp = documentElement.getChildNodes(); 
		for (int i = 0; i < nmp.getLength(); i++) 
		{
			Node nNode = nmp.item(i);
			
			String nodeName = nNode.getNodeName();
			String nodeText = nNode.getTextContent();
			
			switch (nodeName)
			{
				case "generatorversion" : XML_GENERATOR_VERSION=nodeText; break;
				case "generationDate" : XML_GENERATOR_DATE=nodeText; break;
				case "mySurvey_version" : XML_GENERATOR_MYSURVEYVersion = nodeText;  break;
				default : // Nothing here
			}
		}
		
		// An empty version after the children loop means no generatorversion child existed, so the
		// same names plus the format version are read from root attributes.
		if ( XML_GENERATOR_VERSION.equals("") ) //dans ce cas, chercher les infos des noeuds en attributes
		{
			String attVal = documentElement.getAttribute("generatorversion"); 
			if (attVal!="")
				XML_GENERATOR_VERSION = attVal;
			
			attVal = documentElement.getAttribute("generationDate"); 
			if (attVal!="")
				XML_GENERATOR_DATE = attVal;
			
			attVal = documentElement.getAttribute("mySurvey_version"); 
			if (attVal!="")
				XML_GENERATOR_MYSURVEYVersion = attVal;
			
			attVal = documentElement.getAttribute("MYPversion"); 
			if (attVal!="")
				XML_MYPversion = attVal;
			
		}
		
	}
	
	/**
	 * Reads the site root's own child values into the launch variables, then builds a ProjectInfo
	 * for each "project" child and a RvMultiCampaign for each "multicampaign" child.
	 */
	private void readSiteModeProjects(Document doc, Element documentElement)
	{
		boolean bIsSubProject = true;
		readProjectinfo(documentElement);
		// Sub-project paths are relative to "rootpath", taken from the launch file's folder;
		// without that key ".." is used, so /a/b/MySurveySite.myp gives root /a/b/.. .
		String rootPathStr = m_LaunchFileVariables.getString(XML_ROOTPATH_KEY, "..");
		Path rootPath = m_fileProjectLaunch.toPath().getParent().resolve(rootPathStr);
		
		m_siteModeProjects = new ArrayList<>();
		m_multiCampaigns = new ArrayList<>();
		NodeList childNodes = documentElement.getChildNodes();
		
		for(int i = 0; i < childNodes.getLength(); i++)
		{
			Node node = childNodes.item(i);
			// Text and comment nodes between elements are skipped; element names other than the
			// two handled below are ignored here, having already been read by readProjectinfo.
			if(node.getNodeType() != Element.ELEMENT_NODE)
				continue;
			
			Element elem = (Element) childNodes.item(i);
			String elemType = elem.getNodeName();
			
			switch(elemType.toLowerCase())
			{
			case "project":
				// directly a ProjectInfo
				RvProjectManager.ProjectInfo info = getProjectInfo(elem, rootPath, bIsSubProject);
				if(info != null) m_siteModeProjects.add(info);						
				break;
			case "multicampaign":
				// multi-campaign element, read as a RvMultiCampaign
				readMultiCampaignNode(elem, rootPath, bIsSubProject);
				break;
			}
		}
	}

	/**
	 * 
	 * @param elem
	 * @param rootPath
	 * @param bIsSubProject
	 */
	private void readMultiCampaignNode(Element elem, Path rootPath, boolean bIsSubProject) 
	{
		List<Integer> indicesLst = new ArrayList<>();
		NodeList campaignNodes = elem.getChildNodes();
		
		for(int j = 0; j < campaignNodes.getLength(); j++)
		{
			Node childNode = campaignNodes.item(j);
			if(childNode.getNodeType() != Element.ELEMENT_NODE)
				continue;
			
			Element campaign = (Element) childNode;
			RvProjectManager.ProjectInfo info = getProjectInfo(campaign, rootPath, bIsSubProject);
			if(info != null)
			{
				m_siteModeProjects.add(info);
				// The index is taken right after the append: with two projects already listed, the
				// campaign's entries get indices 2 and 3.
				indicesLst.add(m_siteModeProjects.size() - 1);
			}
		}
		
		// A multi-campaign is created only when at least one of its campaigns gave a ProjectInfo;
		// otherwise the element adds nothing.
		if(!RvUtil.isNullOrEmpty(indicesLst))
		{
			RvMultiCampaign multiCampaign = new RvMultiCampaign(RvXmlHelper.getTextAttribute(elem, "name"), indicesLst);
			String path = RvXmlHelper.getTextValue(elem, "path");
			String filename = RvXmlHelper.getTextValue(elem, "filename");
			multiCampaign.setFolderName(path);
			multiCampaign.setFilename(filename);
			multiCampaign.setRootPath(rootPath);
			m_multiCampaigns.add(multiCampaign);
		}
	}

	/**
	 * 
	 * @param projectElem
	 * @param rootPath
	 * @param bIsSubProject
	 */
	private RvProjectManager.ProjectInfo getProjectInfo(@NotNull Element projectElem, @NotNull Path rootPath, boolean bIsSubProject) 
	{
		// Returns null for non-element nodes; both callers already skip them, so this guards
		// direct use.
		if(projectElem.getNodeType() != Element.ELEMENT_NODE)
			return null;
		
		String projectName = RvXmlHelper.getTextAttribute(projectElem, "name");
		projectName = projectName == null ? "" : projectName;
		
		boolean isActive = RvXmlHelper.getBooleanAttribute(projectElem, "active", false);
		boolean isUnloaded = RvXmlHelper.getBooleanAttribute(projectElem, "unloaded", false);
		
		// getElementsByTagName also finds nested "path" elements; the first one found is used and
		// more than one only draws a warning.
		NodeList pathNodes = projectElem.getElementsByTagName("path");
		if(pathNodes.getLength() == 0)
		{
			Rvlog.logger.error("!! no path element for project node {}", projectName);
			return null;
		}
		if(pathNodes.getLength() > 1)
			Rvlog.logger.warn("!! more than one path element for project node {}", projectName);
		
		// Project path : absolute, or relative to the root path
		Element pathElem = (Element) pathNodes.item(0);
		// The "absolute" flag is read from the project element, not from the path element.
		boolean isAbs = RvXmlHelper.getBooleanAttribute(projectElem, "absolute", false);
		Path path;
		if(isAbs)
			path = Paths.get(pathElem.getTextContent());
		else
			path = rootPath.resolve(pathElem.getTextContent());
	 
		Color projectColor = parseColor(projectElem);
		
		// projectName is reassigned above, so it is not effectively final; this copy lets the
		// lambda capture the name.
		String projName = projectName;
		// The project is not loaded here; reading happens only when the supplier is called, and
		// then the display name, colour and sub-project flag are applied.
		Supplier<MySurveyProject> projectGetter = () ->
		{
			MySurveyProject p = MySurveyProject.readProjectAt(path, true);
			p.setIsSubProject(bIsSubProject);
			p.setDisplayName(projName);
			p.setColor(projectColor);
			return p;
		};
		
		// An "unloaded" attribute set to true gives false for the second argument; "active" is
		// passed through, defaulting to false.
		return new RvProjectManager.ProjectInfo(projectGetter, !isUnloaded, isActive);
	}

	/**
	 * parse the color definition in the project node 
	 * @param projectElem
	 * @return
	 */
	private Color parseColor(Element projectElem) 
	{
		NodeList colorNodes = projectElem.getElementsByTagName("color");
		if(colorNodes.getLength() == 0) 
		{
			Rvlog.logger.warn("Color node undefined");
			return null;
		}
		
		return RvColorHelper.hexToColor(colorNodes.item(0).getTextContent());
	}

	/**
	 * 
	 * @param nNode
	 * @param xmlFilePath
	 */
	private void getAndCompileProjectPathInfo(Node nNode, String xmlFilePath)
	{
		Element eElement = (Element) nNode;
		
		readProjectinfo(eElement);

		String pathinFile = null;
		String dataFolder = "";
		// The current "projectpath" key wins and brings its own "datafolder"; without a
		// "datafolder" element the data folder name becomes empty.
		if (m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_PATH_KEY))
		{
			pathinFile = (String) m_LaunchFileVariables.getConfigurationItem(XML_PROJECT_PATH_KEY);
			if (m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_DATAFOLDER_KEY))
				dataFolder = (String) m_LaunchFileVariables.getConfigurationItem(XML_PROJECT_DATAFOLDER_KEY);	
		}
		else if (m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_PATH_DEPRECATEDKEY))
		{
			pathinFile = (String) m_LaunchFileVariables.getConfigurationItem(XML_PROJECT_PATH_DEPRECATEDKEY);
			XML_FILE_NEEDSTOBEUPDATED_DATAPATH = true;
			
			if (pathinFile.endsWith("DATA\\"))
			{
				pathinFile = pathinFile.substring(0, pathinFile.length()-5);
				dataFolder = "DATA";
			}
			else if (pathinFile.endsWith("DATA"))
			{
				pathinFile = pathinFile.substring(0, pathinFile.length()-4);
				dataFolder = "DATA";
			}
		}
		// Drops one trailing backslash so "C:\proj\" ends as "C:\proj".
		if ( pathinFile!=null && pathinFile.endsWith("\\") )
		{
			pathinFile = pathinFile.substring(0, pathinFile.length()-1);
		}
		
		String projectPath = ""; 
		
		// The path written in the file is used only in a development environment, and only when
		// the launch file's folder ends with "mysurvey\bin" (compared lower-cased) and the path is
		// non-empty; in every other case the launch file's own folder is the project path.
		if (RvDebug.isDevelopmentEnvironment())
		{
			// *** DEBUGGING VERSION	
			if ( pathinFile!=null && xmlFilePath.toLowerCase().endsWith("mysurvey\\bin") 
					&& (!pathinFile.equals("")) )
				projectPath = pathinFile;
			else
				projectPath = xmlFilePath;
	
		}
		else 
		{
			projectPath = xmlFilePath;
		}
	
		File filepath =new File(projectPath);
		
		// A relative folder is made absolute against the process working directory.
		if (!filepath.isAbsolute())
			projectPath = filepath.getAbsolutePath();

		// ensure on a des separateurs identiques en fin de chemin: \\
		XML_PROJECT_SITEPATH = (RvUtil.addPathSeparator(projectPath));
		
		System.out.println("Loading project path : " + projectPath);

		// The data folder keeps at most one trailing backslash removed; when neither path key was
		// read it stays the empty string, replacing the "DATA" default.
		if (dataFolder.endsWith("\\"))
			dataFolder = dataFolder.substring(0, dataFolder.length()-1);
		XML_PROJECT_DATAFOLDER = dataFolder;
		
		if (!m_LaunchFileVariables.containsConfigurationItem(XML_PROJECT_CRYPTEDDATA_KEY))
			XML_FILE_NEEDSTOBEUPDATED_SECUREDACCESS = true;
	}

	/**
	 * 
	 * @param eElement
	 */
	private void readProjectinfo(Element eElement)
	{
		NodeList nodeList = eElement.getChildNodes();
		for (int i = 0;i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			
			if(node.getNodeType() != Element.ELEMENT_NODE)
				continue;
			
			boolean addkey = true;
			String key = node.getNodeName().trim();
			String nodeValue = null;
			if (node.hasChildNodes())
				nodeValue = node.getChildNodes().item(0).getTextContent().trim();

			switch(key)
			{
			case "msl":
				// The msl element is parsed into m_msl and, when its first child carries text, its
				// key is stored as well through the addkey path.
				m_msl = MslConversionInfo.readFrom((Element)node);
				break;
			case "mss":
				m_mss = MslConversionInfo.readFrom((Element)node);
			case "id":	
			case "projectlic":	
			case "obfuscated":	
			case "name":				
			case "key" :
			case "site":
			case "siteowner":
			case "sitearea":
			case "palier":
			case "parentkey":
			case "parentid":
			case "description":			  
			case "customer" :	
			case "producer" : 
			case "producermail" : 
			case "surveydate" : 
			case "version" : 
			case "stations" : 
			case "surveyor":	
			case "panosUHD":	
			case "tripodheight":	
			case "customermail":	
			case "productiondate":	
			case "modifieddate":	
			case "modifiedby":	
				// Every listed known key only breaks, so its value goes through addkey into
				// m_LaunchFileVariables.
				break;
			case "secureddata" :
				break;
			case "owner" : 
				break;
			case XML_PROJECT_PATH_DEPRECATEDKEY : 
			case XML_PROJECT_PATH_KEY : 
				break;
			case XML_PROJECT_DATAFOLDER_KEY:
				break;
			case "islocalpath":
				break;
			case "rootpath":
				break;
			case XML_PROJECT_UPDATES_KEY : 
				{
					if (node.hasChildNodes())
					{
						NodeList upd = node.getChildNodes();
						for(int u=0; u<upd.getLength(); u++)
						{
							Node nupd = upd.item(u);
							String nodeName = nupd.getNodeName();
							String nodeText = nupd.getTextContent();
							if (!nodeName.equals("#text"))
							{				
								// Dates are set on the enum constants themselves, which are shared
								// by every instance of this class in the process.
								ProjectUpdateReasonEnum projectUpdate = ProjectUpdateReasonEnum.fromName(nodeName);
								if (projectUpdate!=null)
									projectUpdate.setDateString(nodeText);
								else
									if (Rvlog.logger!=null)
										Rvlog.logger.error("MYP file reading : unknown project update tag : "+nodeName);
									else
									    System.err.println("MYP file reading : unknown project update tag : "+nodeName);
							}
						}
					}
				}
				break;
			default:
				// cle inconnue : conservee a part pour etre reecrite dans le fichier
				if (!RvUtil.isNullOrEmpty(nodeValue))	
				{			
					// Unknown keys with a value are kept only in the added map; an unknown element
					// with an empty value is dropped.
					addkey=false;
					m_AddedLaunchFileVariables.setConfigurationItem(key, nodeValue);
				}
				break;
			}
			
			if (addkey)
			{
				// Empty values are not stored, so getters return their defaults for elements
				// present but blank.
				if (!RvUtil.isNullOrEmpty(nodeValue))
					m_LaunchFileVariables.setConfigurationItem(key, nodeValue);
			}
		}
	}
	
	
	/**
	 * Mettre a jour la date de mise a jour pour cette feature avec la date du jour
	 * @param featureName
	 */
	public void setUpgradefeatureDate(String featureName)
	{
		Calendar today = Calendar.getInstance();
		String dstr =  MySurveyConfiguration.shortDateFormat.format(today.getTime());
		ProjectUpdateReasonEnum projectUpdate = ProjectUpdateReasonEnum.fromName(featureName);
		if (projectUpdate!=null)
		{
			projectUpdate.setDateString(dstr);
		}
		else
		{
			// An unknown feature name changes nothing and is only logged.
			if (Rvlog.logger!=null)
				Rvlog.logger.error("Set upgrade feature : unknown feature update tag : "+featureName);
			else
			    System.err.println("Set upgrade feature : unknown feature update tag : "+featureName);
		}
	}

	/**
	 * Ajoute une variable au fichier XML
	 * @param doc
	 * @param parentElement
	 * @param key
	 * @param value
	 */
	private boolean addElementToXML(Document doc, Element parentElement, String key, String value)
	{
		if(key == null || value == null)
		{
			Rvlog.logger.error("Cannot write " + key + "::" + value + " pair to xml");
			return false;
		}
		
		Element newElement = doc.createElement(key);
		newElement.appendChild(doc.createTextNode(value));
		parentElement.appendChild(newElement);
		
		return true;
	}

	/**
	 * Writes the MSL or MSS block only when the matching info is non-null, using the key as the
	 * element name.
	 */
	private boolean addMSLInfoToXML(Document doc, Element xmlProject, String key)
	{
		if(key == null)
		{
			Rvlog.logger.error("Cannot write " + key + " to xml");
			return false;
		}
		
		MslConversionInfo mslInfo = getMslMssLinked(key);
		if(mslInfo != null)
		{
			Element mslXML = mslInfo.writeXML(doc.createElement(key));
			xmlProject.appendChild(mslXML);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Any key other than "msl" or "mss" yields null.
	 */
	private MslConversionInfo getMslMssLinked(String key) 
	{
		switch(key)
		{
		case "msl": return m_msl;
		case "mss": return m_mss;
		}
		
		return null;
	}

	/**
	 * 
	 * @param project
	 * @param fileLaunch
	 * @param format
	 * @return
	 */
	public boolean writeMySurveyProjectLaunchFile(MySurveyProject project, File fileLaunch, OutputFormat format)
	{
		if(project == null || fileLaunch == null || format == null)
			return false;
		
		// SITE_MYP builds no XML here; that case only backs up and copies files.
		if(format == OutputFormat.SITE_MYP)
			return writeMySurveyMultiProjectsLaunchFile(project, fileLaunch);
		
		// With overwrite set the backup is refreshed before every write of this kind.
		if(!manageBackup(fileLaunch, true))
			return false;
		
	    if (!RvUtilFile.ensureEmptyFile(fileLaunch))
			return false;

		StreamResult result = null;
		try 
	    {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			
			docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

				Element xmlApplicationContext = doc.createElement(format.getXmlTagName());
				doc.appendChild(xmlApplicationContext);

				// Attributes for the "ApplicationContext" tag 
				xmlApplicationContext.setAttribute("generatorversion",project.getGENERATOR_VERSION()); 
				xmlApplicationContext.setAttribute("generationDate",RvUtilDate.getDateTimeString(project.getProductionDate(),"dd/MM/yyyy"));
				xmlApplicationContext.setAttribute("mySurvey_version",MySurvey_versionInfo.getMySurveyVersion());
				// Records the format's own version, e.g. MYPversion="2.0" for MYP.
				xmlApplicationContext.setAttribute(format.getXmlAttributeName(), format.getVersion());
		
				Element xmlProject = doc.createElement("Project");
				xmlApplicationContext.appendChild(xmlProject);
				
				String projectID = format.determineProjectID(project);
				String parentProjectID = format.determineParentProjectID(project);
				// Only VYP requires a parent; other formats go on and omit "parentid" when it is
				// null.
				if (RvUtil.isNullOrEmpty(parentProjectID) && format==OutputFormat.VYP)
				{
					String errorMsg = "VYP creation abort. Parent project id undefined ! ";
					if (Rvlog.logger!=null)
					{
						Rvlog.logger.error(errorMsg);
					}
					else
						System.err.println(errorMsg);
					return false;
				}
		
				// Set unique ID
				xmlProject.setAttribute("id",projectID);
		
				// CHILDS FOR PROJECT IN PROJECT LAUNCH FILE
				addElementToXML(doc,xmlProject,"id",projectID);
				addElementToXML(doc,xmlProject,"parentid",parentProjectID);
			
				// Set easy to read parameters
				addElementToXML(doc,xmlProject,"owner",project.getProjectOwner());
				addElementToXML(doc,xmlProject,XML_PROJECT_NAME_KEY,project.getName());
				addElementToXML(doc,xmlProject,XML_PROJECT_PATH_KEY,project.getPathAsString());
				addElementToXML(doc,xmlProject,XML_PROJECT_DATAFOLDER_KEY,project.getDataFolderName());
				addElementToXML(doc,xmlProject,XML_PROJECT_CUSTOMER_KEY,project.getCustomer());
				addElementToXML(doc,xmlProject,XML_PROJECT_PRODUCER_KEY, project.getProducer());
				addElementToXML(doc,xmlProject,XML_PROJECT_PRODUCERMAIL_KEY, project.getProducerMail());
				addElementToXML(doc,xmlProject,XML_PROJECT_SURVEYDATE_KEY, project.getSurveyDate());
				addElementToXML(doc,xmlProject,XML_PROJECT_STATIONSQUANTITY_KEY, project.getStations()+"");
				
				addElementToXML(doc,xmlProject,XML_PROJECT_SITE_KEY,project.getSitename());
				addElementToXML(doc,xmlProject,XML_PROJECT_SITEOWNER_KEY, project.getSiteowner());
				addElementToXML(doc,xmlProject,XML_PROJECT_SITEAREA_KEY, project.getSiteAreaName());
				addElementToXML(doc,xmlProject,XML_PROJECT_SITEPALIER_KEY, project.getSitePalier());
				
				addElementToXML(doc,xmlProject,XML_PROJECT_DESCRIPTION_KEY, project.getDescription());
				addElementToXML(doc,xmlProject,XML_PROJECT_SURVEYORNAME_KEY, project.getSurveyorName());
				addElementToXML(doc,xmlProject,XML_PROJECT_UHD_KEY, project.getCountUHD()+"");
				
				addElementToXML(doc,xmlProject,XML_PROJECT_CUSTOMERMAIL_KEY, project.getCustomerMail());
				// Production date uses day/month/year while the modified date uses a sortable
				// date-time pattern; readers get both as plain strings.
				addElementToXML(doc,xmlProject,XML_PROJECT_PRODUCTIONDATE_KEY, RvUtilDate.getDateTimeString(project.getProductionDate(),"dd/MM/yyyy"));
				addElementToXML(doc,xmlProject,XML_PROJECT_MODIFIEDBY_KEY, project.getModifiedOrigin());
				addElementToXML(doc,xmlProject,XML_PROJECT_MODIFIEDDATE_KEY, RvUtilDate.getDateTimeString(project.getDateModified(),"yyyy-MM-dd HH:mm:ss"));
				addElementToXML(doc,xmlProject,XML_PROJECT_ISLICENCED_KEY, String.valueOf(project.isSecureWithLicence()));
				addElementToXML(doc,xmlProject,XML_PROJECT_ISOBFUSCATED_KEY, String.valueOf(project.isObfuscated()));
				
				
				addMSLInfoToXML(doc, xmlProject, XML_PROJECT_MSL_KEY);
				addMSLInfoToXML(doc, xmlProject, XML_PROJECT_MSS_KEY);
				
				// Ajoute les infos supplementaires lues dans le fichier, pour qu'elles soient
				// conservees dans le XML.
				Object[] keys = m_AddedLaunchFileVariables.getKeys();
				for (Object addedkey : keys)
				{
					String item= m_AddedLaunchFileVariables.getString(addedkey, "");
					Element xmlProjectAddedkey = doc.createElement(addedkey.toString());
					xmlProjectAddedkey.appendChild(doc.createTextNode(item));
					xmlProject.appendChild(xmlProjectAddedkey);
				}
				
				
				// Conserve la gestion des secured Variables 
				Element xmlProjectSecuredData = doc.createElement(XML_PROJECT_CRYPTEDDATA_KEY);
				xmlProjectSecuredData.setAttribute("version", get_XML_PROJECT_CRYPTEDDATAVERSION());
				xmlProjectSecuredData.appendChild(doc.createTextNode(String.valueOf(get_XML_PROJECT_CRYPTEDDATA()))); 
				xmlProject.appendChild(xmlProjectSecuredData);
				
				// on ajoute l'ensemble des infos de mise a jour que gere le projet
				Element xmlProjectUpdates = doc.createElement(XML_PROJECT_UPDATES_KEY);
				xmlProject.appendChild(xmlProjectUpdates);
					// Only update reasons with a date set are written; the dates are those held on
					// the shared enum constants.
					for (ProjectUpdateReasonEnum ProjectUpdates : ProjectUpdateReasonEnum.values())
					{
						String nodeName = ProjectUpdates.getName();
						String nodetext = ProjectUpdates.getDateString();
						
						// On ne traite que les updates notees 
						if (nodetext!=null)
						{
							Element update = doc.createElement(nodeName);
							update.appendChild(doc.createTextNode(nodetext));
							xmlProjectUpdates.appendChild(update);
						}
					}
				
					
				// write the content into xml file
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				// This output property is read by Apache-based XSLT transformers, such as the
				// JDK's built-in one, to indent by six spaces.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
				
				DOMSource source = new DOMSource(doc);
				result = new StreamResult(fileLaunch);
				transformer.transform(source, result);
				
				// Success returns here; the finally block still runs before the method exits.
				return true;
		} 
	    catch (ParserConfigurationException | TransformerException e2) 
	    {
	    	Rvlog.logger.error(Rvlog.toString(e2));
		}
		finally
		{
			// Closes the output stream only when the result holds one.
			if(result != null)
			{	
				if(result.getOutputStream() != null)
				{	
					try 
					{
						result.getOutputStream().close();
					} 
					catch (Exception e) 
					{
						Rvlog.logger.error(Rvlog.toString(e));
					}
				}
			}
		}
		// if we got here, something went wrong and we have to restore the backup if applicables
		RvUtilFile.restoreFromBackup(fileLaunch);
		return false;
	}

	/**
	 * 
	 * @param fileLaunch
	 * @param overwrite
	 * @return
	 */
	private boolean manageBackup(File fileLaunch, boolean overwrite) 
	{
		if(fileLaunch.exists())
		{
			File f;
			// create a backup Of The Launch File
			if (overwrite)
				f = RvUtilFile.ensureBackupExists(fileLaunch, true);
			else
				f = RvUtilFile.ensureBackupExistsOnce(fileLaunch, true);
			
			if(f == null) // Problem
			{
				Rvlog.logger.error("Could not create backup file of "+fileLaunch+". Aborting");
				return false;
			}
		}
		return true;
	}

	/**
	 * Backs up the launch file without overwriting an existing backup, then passes it and the
	 * sibling site XML file to RvUtilFile.copyFile; when that XML file is absent, false is
	 * returned.
	 */
	private boolean writeMySurveyMultiProjectsLaunchFile(MySurveyProject project, File fileLaunch) 
	{
		if(!manageBackup(fileLaunch, false))
			return false;
			
		File xmlFile = fileLaunch.getParentFile().toPath().resolve(OutputFormat.SITE_XML.getDefaultFileName()).toFile();
		if(xmlFile.exists())
			return RvUtilFile.copyFile(fileLaunch, xmlFile);
		else
			return false;
	}

	/**
	 * Null until a site-mode root has been read.
	 */
	public List<RvProjectManager.ProjectInfo> getSiteProjects()
	{
		return m_siteModeProjects;
	}
	
	public List<RvMultiCampaign> getMultiCampaigns()
	{
		return m_multiCampaigns;
	}
	
	public boolean hasMultiCampaigns()
	{
		// False both before any site-mode read and when the site had no multi-campaign.
		return getMultiCampaigns() != null && !getMultiCampaigns().isEmpty();
	}
	
	public MslConversionInfo getMsl() 
	{
		return m_msl;
	}
	
	public void setMsl(MslConversionInfo mslInfos)
	{
		m_msl = mslInfos;
	}
	
	public MslConversionInfo getMss() 
	{
		return m_mss;
	}
	
	public void setMss(MslConversionInfo mslInfos)
	{
		m_mss = mslInfos;
	}
}
