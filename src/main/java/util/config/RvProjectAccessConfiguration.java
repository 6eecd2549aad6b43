/*
 * Holds a project's access configuration, read from a line-oriented "project.conf" under the
 * project's data path and optionally from "projectprivate.conf" under the application data path.
 * The constructor seeds defaults through setSystemConfigurationItem. Then load parses each "TAG ::
 * value" line into the m_cmProject store, the user allow and deny lists, or the monitors table,
 * and pushes three flags into global settings. Later queries read from that shared store. These
 * include user access checks with a small wildcard syntax, monitor roles, auto-load paths and
 * folder names resolved with project variables.
 */
package util.config;

import app.appstate.RvAppState;
import app.de.RvTransientDataManager;
import app.project.RvProject;

import demolition.RvDemoManager;

import io.project.IRvProject;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import rv3D.Nullable;

import settings.RvGraphicalSettings;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.text.RvUtilText;

/**
 * Liste des options possible pour la configuration du mode accessible au projet
 * @see RvProject
 */
public class RvProjectAccessConfiguration {

	/**
	 * Configuration keys
	 */
	private static final String USE_MYG_AND_MYJ = "USE_MYG_AND_MYJ";
	private static final String MYG_MYJ_UHDBLOCKS = "MYG_MYJ_UHDBLOCKS";
	private static final String SITEMODE_MAPNAME = "SITEMODE_FOREIGN_LOCATOR_MAPNAMECOMPLIANT";
	private static final String SITEMODE_ALTITUDE = "SITEMODE_FOREIGN_LOCATOR_ALTITUDECOMPLIANT";
	private static final String RW_LOCAL_LOCATOR_CACHE = "READ_WRITE_LOCAL_LOCATOR_CACHE";
	private static final String ENABLE_DEMOLITION = "ENABLE_DEMOLITION";
	private static final String PROJECT_ACCESS_TO_ALL = "PROJECT_ACCESS_TO_ALL";
	private static final String AUTOLOAD_FILES = "AUTOLOAD_FILES";
	@Deprecated private static final String SITE_LOCAL_AREA_STRUCTURE = "SITE_LOCAL_AREA_STRUCTURE";
	private static final String LOCAL_AREA_MSZFILEPATH = "LOCAL_AREA_MSZFILEPATH";
	private static final String COORDINATE_SYSTEMS = "COORDINATE_SYSTEMS";
	private static final String SITE_STRUCTURE = "SITE_STRUCTURE";
	private static final String POINTCLOUDFOLDER = "POINTCLOUDFOLDER";
	// Config keys for virtual survey
	private static final List<String> VISU_KEYS = Arrays.asList("ANIMATEDOBJPATH");

	/**
	 * Public so the parser's switch and getDemoCampFolder share one key.
	 */
	public static final String DEMOCAMPPATH = "DEMOCAMPPATH";

	/**
	 * Key/value store behind every getter; a key's read-only marker is kept beside it as key +
	 * readOnlySuffix.
	 */
	private RvConfigurationManager m_cmProject;
	/**
	 * Name patterns whose USERS section entry starts with "true"; isUserAllowed checks these only
	 * after the deny list.
	 */
	private List<String> m_userList;
	/**
	 * Name patterns from the USERS section whose first field is anything but "true"; a match here
	 * always denies access.
	 */
	private List<String> m_userBlackList;
	/**
	 * Maps a user-name pattern from the MONITORS section to its whole data string, which
	 * getUserRole returns as the role.
	 */
	private RvConfigurationManager m_monitorsList;

	/**
	 * A key is read-only when its companion entry parses as true, for example
	 * "USE_MYG_AND_MYJ#READONLY" = "true".
	 */
	public boolean isConfigKeyReadOnly( String key ) {
		var value = (String) m_cmProject.getConfigurationItem( key+readOnlySuffix );
		if( value!=null && Boolean.valueOf(value) )
			return true;
		return false;
	}
	/**
	 * Central writer for the configuration store, used both for defaults and for parsed lines. A
	 * value starting with "+" locks the key. For example, "+TRUE" stores "TRUE" and sets
	 * KEY#READONLY to "true". After that, a public-file write with a different value is only
	 * logged and dropped.
	 */
	public void setSystemConfigurationItem(Object key, Object item, boolean readingPrivateConf)
	{
		String actualKey = key.toString();
		// Lines from the private file bypass the lock, so projectprivate.conf can override keys
		// the public file marked read-only.
		if(!readingPrivateConf && isConfigKeyReadOnly(actualKey.toString())) {
			String existingkeyValue = RvConfiguration.get_ConfigurationItemWithSolvedVariables(m_cmProject, actualKey);
			// Rewriting the same value onto a locked key is silently accepted, and no warning is
			// given.
			if( !existingkeyValue.equals(item.toString())) {
				if( Rvlog.logger != null)
					Rvlog.logger.error( new StringBuilder("Warning: the configuration key '").append(actualKey.toString()).append("' is set as read-only and can't be overwritten with '").append(item.toString()).append("'").toString() );
				else
					System.err.println(new StringBuilder("Warning: the configuration key '").append(actualKey.toString()).append("' is set as read-only and can't be overwritten with '").append(item.toString()).append("'").toString());
			}
		}else {
			// The lock is set before the value is stored, and the "+" is stripped so that only the
			// plain value lands under the key.
			if( item.toString().startsWith( "+") ) {
				m_cmProject.setConfigurationItem( actualKey+readOnlySuffix, "true");
				item = item.toString().substring(1, item.toString().length());
			}
			m_cmProject.setConfigurationItem( actualKey, item);
		}
	}
	private boolean m_siteMode;

	public static final String PROJECTACCESS_CONFIGFILENAME = "project.conf";
	public static final String PRIVATE_PROJECTACCESS_CONFIGFILENAME = "projectprivate.conf";

	/**
	 * Overwritten only by a SHAREPOLICY line outside any section.
	 */
	private String m_sharePolicy = "DEFAULT";
	private IRvProject m_project;
	/**
	 * Stays null until the first load, which caches the outcome.
	 */
	private Boolean m_loaded;

	private static String readOnlySuffix = "#READONLY";

	// valeurs par defaut
	public RvProjectAccessConfiguration(IRvProject project) {
		m_cmProject = new RvConfigurationManager();
		m_userList = new ArrayList<String>( 50 );
		m_userBlackList = new ArrayList<String>( 50 );
		m_monitorsList = new RvConfigurationManager();
		m_project = project;

		// Defaults go in before any file is read, so a key missing from the file still has a value
		// and is not reported as unknown by the parser.
		initializeSystemVariables();
	}

	public void initializeSystemVariables() {
		setSystemConfigurationItem(USE_MYG_AND_MYJ, "FALSE",false);
		setSystemConfigurationItem(MYG_MYJ_UHDBLOCKS, "FALSE",false);
		setSystemConfigurationItem(PROJECT_ACCESS_TO_ALL, "FALSE",false);
		setSystemConfigurationItem(ENABLE_DEMOLITION, false,false);
		// Stores an empty list as the initial AUTOLOAD_FILES value.
		setSystemConfigurationItem(AUTOLOAD_FILES, new ArrayList<Path>(),false);
		setSystemConfigurationItem(POINTCLOUDFOLDER, "SPATIAL_INDEX",false);
		setSystemConfigurationItem(SITE_STRUCTURE, "Site_Structure",false);
		setSystemConfigurationItem(COORDINATE_SYSTEMS, "Reperes",false);
		setSystemConfigurationItem(SITE_LOCAL_AREA_STRUCTURE, "SiteLocalAreaStructure.xml",false);
		setSystemConfigurationItem(LOCAL_AREA_MSZFILEPATH, "",false);
		setSystemConfigurationItem(RW_LOCAL_LOCATOR_CACHE, true,false);
		setSystemConfigurationItem(SITEMODE_ALTITUDE, true,false);
		setSystemConfigurationItem(SITEMODE_MAPNAME, false,false);
	}
	/**
	 * Only the first call parses a file; later calls return the cached result, whatever
	 * loadPrivate they pass.
	 */
	public boolean load(boolean loadPrivate) {
		if( m_loaded == null )
			m_loaded = load(m_project, loadPrivate);
		return RvUtil.unBox( m_loaded );
	}

	/**
	 * @return true if a configuration file was found and parsed without error.
	 */
	private boolean load(IRvProject project, boolean readPrivate) {
		Path filePath = Path.of("");

		// Lecture du fichier de config du projet
		try {
			// If this throws, an error dialog is shown and filePath stays Path.of(""), so parsing
			// is skipped but the global flags below are still applied.
			filePath = getConfigFilePath(project, readPrivate);
		} catch (Exception e) {
			String msg = new StringBuilder( String.valueOf( RvTranslation.getString( "Errors.ttc.configFile1" ) ) ).append(project).toString() ;
			String title = RvTranslation.getString( "Errors.ttc.ErrorTitle1" );
			JFrame frame = RvAppState.getCurrent()==null
					? null
					: RvAppState.getCurrent().getApplicationFrame();

			JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
			if( Rvlog.logger != null) Rvlog.logger.error( msg );
		}
		// A missing file is not an error here: parseConfigurationFileSystem returns true for an
		// absent path and the defaults remain.
		if( !parseConfigurationFileSystem( readPrivate, filePath ) )
			return false;

		// Configuration de la cryptographie
		boolean crypt = m_cmProject.getBoolean( USE_MYG_AND_MYJ, false );
		// These global switches are set from the store after parsing, so file values win over the
		// constructor defaults.
		RvUtilImage.setCrypto( crypt );

		crypt = m_cmProject.getBoolean( MYG_MYJ_UHDBLOCKS, false );
		RvGraphicalSettings.UHDPartsAreObfuscated = crypt;

		boolean bDemol = m_cmProject.getBoolean(ENABLE_DEMOLITION, false);
		RvDemoManager.setEnabled(bDemol);

		// True only when a file was actually found and parsed.
		return !RvUtil.isNullOrEmpty( filePath );
	}
	/** @return false if an error occurred */
	private boolean parseConfigurationFileSystem(boolean readPrivate, Path filePath) {
		String line = null;
		int linenumber = 0;
		// getConfigFilePath returns null when the file does not exist; that case counts as success
		// with nothing read.
		if( RvUtil.isNullOrEmpty( filePath ) )
			return true;

		// try-with-resources closes the reader even when a line throws; the catch then reports the
		// last line number read.
		try( BufferedReader bufferedReader = new BufferedReader( new FileReader( filePath.toFile() ) ) ) {
			boolean inSection_Users = false;
			boolean inSection_Monitors = false;

			while ((line = bufferedReader.readLine())!=null) {
				++linenumber;

				line = line.trim();
				// Blank lines and lines starting with "*" are comments.
				if (line.isEmpty() || line.startsWith("*")) {
					continue;
				}
				// "A :: B :: C" gives three fields. A line of only "::" splits to an empty array
				// and is skipped.
				String[] tmpSplit = line.split("::");
				if (tmpSplit.length==0)
					continue;

				String tag = tmpSplit[0].trim();
				String dataStr;
				if (tmpSplit.length==1) {
					dataStr = "";
				}
				else {
					// When splitOne finds the "ABSOLUTE | " marker and a non-empty remainder, the
					// remainder replaces the field, so "ABSOLUTE | C:/x" becomes "C:/x".
					String []splitPath = RvUtilText.splitOne(tmpSplit[1], "ABSOLUTE | " , true);
					if (!splitPath[1].isEmpty()) 
						tmpSplit[1] = splitPath[1];
					dataStr = tmpSplit[1].trim();
				}

				// Global keys are rejected inside a USERS or MONITORS section. Inside a section,
				// untagged lines become user or monitor entries in the default branch.
				switch(tag) {
				case "SHAREPOLICY":{
					if( inSection_Users || inSection_Monitors ) {
						if( Rvlog.logger != null)
							Rvlog.logger.error( "SUBSCRIPTIONMODE config line can't be inside any section");
					}
					else {
						// Kept in its own field for getSharePolicy as well as in the store.
						m_sharePolicy = dataStr;   
						setSystemConfigurationItem(tag, dataStr,readPrivate);
					}
				}break;
				/*-----------------------------------------------------------------------
				| DEMOCAMPPATH
				|-----------------------------------------------------------------------
				| Ligne optionnelle
				| Chemin vers les données de démolition
				|-----------------------------------------------------------------------
				| exemples
				|
				| * DEMOCAMPPATH :: ABSOLUTE | C:/processedDem0/urSavedDemoCamp 
				| * DEMOCAMPPATH :: myProject
				|
				|----------------------------------------------------------------------*/
				case DEMOCAMPPATH:
				case POINTCLOUDFOLDER:
				case LOCAL_AREA_MSZFILEPATH:
				case SITE_STRUCTURE:
				case COORDINATE_SYSTEMS:{
					if( inSection_Users || inSection_Monitors ) {
						if( Rvlog.logger != null)
							Rvlog.logger.error( new StringBuilder(tag).append(" config line can't be inside any section").toString() );
					}
					else {
						// Double quotes are removed so quoted paths are stored bare.
						dataStr = dataStr.replaceAll("\"", "");
						setSystemConfigurationItem(tag, dataStr,readPrivate);
					}
				}break;
				case "VALIDATIONFOLDERS":{
					if( inSection_Users || inSection_Monitors ) {
						if( Rvlog.logger != null)
							Rvlog.logger.error( "VALIDATIONFOLERS config line can't be inside any section");
					}else {
						setSystemConfigurationItem(tag, dataStr,readPrivate);
					}
				}break;
				/*-----------------------------------------------------------------------
				| SECTIONSTART
				| SECTIONEND
				|-----------------------------------------------------------------------
				| Ligne optionnelle
				| SectionEnd doit être appelé aprés un SectionStart, les sections ne 
				| peuvent pas s'imbriquer
				| Deux sections parsable "USERS" et "MONITORS"
				| Dans USERS, un utilisateur dont le premier champ vaut "true" est 
				| autorisé, sinon il est exclu.
				| Dans MONITORS, seules les lignes dont le premier champ vaut 
				| "validation" sont retenues.
				|-----------------------------------------------------------------------
				| exemples                
				|
				|  SECTIONSTART :: MONITORS
				|  Autre Regex+C :: VAlidation: sHaRedfodler 
				|  SECTIONEND :: MONITORS
				|
				|  SECTIONSTART :: USERS
				|  USeRNaMe1 :: True: ignoredField // inclu utilisateur
				|  USEr*Name2 :: fALSe:ignoredField // exclus utilisateur
				|  SECTIONEND :: USERS
				|
				|----------------------------------------------------------------------*/
				case "SECTIONSTART":{
					// A section opens only when the other one is closed. For example, SECTIONSTART
					// :: USERS while MONITORS is open is logged and ignored.
					if( dataStr.equals("USERS") && !inSection_Monitors )
						inSection_Users = true;
					else if( dataStr.equals("MONITORS") && !inSection_Users )
						inSection_Monitors = true;
					else {
						if( Rvlog.logger != null)
							Rvlog.logger.error( "Sections can't be imbricated.");
					}
				}break;
				case "SECTIONEND":{
					if( dataStr.equals("USERS") && !inSection_Monitors )
						inSection_Users = false;
					else if( dataStr.equals("MONITORS") && !inSection_Users )
						inSection_Monitors = false;
					else {
						if( Rvlog.logger != null)
							Rvlog.logger.error( "Sections can't be imbricated.");
					}
				}break;
				/*-----------------------------------------------------------------------
				| AUTOLOAD_FILES
				|-----------------------------------------------------------------------
				| Ligne optionnelle
				| Chemin des dossiers de sessions de scan ou des fichiers.myg 
				| chargés au lancement du projet.
				| Le troisième champ optionnel de la ligne est un drapeau de status.
				|-----------------------------------------------------------------------
				| exemples
				|
				| * AUTOLOAD_FILES :: E:/path/of/the/dateScanSessionAutoLoaded :: EXAMINED
				| * AUTOLOAD_FILES :: E:/path/of/the/filesAutoLoaded.myg
				|
				|----------------------------------------------------------------------*/
				case AUTOLOAD_FILES:{
					if( inSection_Users || inSection_Monitors ) {
						if( Rvlog.logger != null)
							Rvlog.logger.error( new StringBuilder(tag).append(" config line can't be inside any section").toString() );
					}else {
						// The raw field is flattened with the store and the project, so the stored
						// path is already resolved.
						HyperPath hyper = new HyperPath(dataStr, Path.class);
						Path pathFull = hyper.getFlat(m_cmProject, m_project).getPath();
						// The optional third field, for example "EXAMINED", is the status flag;
						// without it null is passed.
						String statusFlag = tmpSplit.length>=3
								? tmpSplit[2].trim()
										: null;
							// No line text is passed, so entries read from the file are not
							// written back to it.
							addAutoLoadPath( pathFull, null, statusFlag );
					}
				}break;
				default:
					if( inSection_Users ) {
						// format "+mydomain\..*BRL.* :: TRUE: inutil"
						String[] dataSplit = dataStr.split(":");
						if( dataSplit.length>0 ) {
							if( dataSplit[0].trim().toLowerCase().equals("true") )
								m_userList.add(tag);
							else
								m_userBlackList.add(tag);
						}
					}else if( inSection_Monitors ) {
						// format "+mydomain\..*BRL.* :: Validation: <folder>"
						String[] dataSplit = dataStr.split(":");
						if( dataSplit.length>0 ) {
							// Only entries whose first field is "validation", in any case, are
							// kept; other lines in MONITORS are dropped silently.
							if( dataSplit[0].trim().toLowerCase().equals("validation") )
								m_monitorsList.setConfigurationItem( tag, dataStr );
						}
					}else{
						// A leading "+" on the tag only suppresses the unknown-key messages. It is
						// not the read-only "+", which belongs on the value.
						if( tag.startsWith("+") ) {
							tag = tag.substring(1, tag.length() );
						} else {
							if( VISU_KEYS.contains(tag) ) {
								if( Rvlog.logger != null)
									Rvlog.logger.info( new StringBuilder("Configuration key used only VirtualSurvey: ").append(tag).append(" = ").append(dataStr).toString() );
							}else if(  !m_cmProject.containsConfigurationItem( tag ) ) {
								if( Rvlog.logger != null)
									Rvlog.logger.warn( new StringBuilder("Configuration key not processed : ").append(tag).append(" = ").append(dataStr).toString() );
							}
						}
						setSystemConfigurationItem(tag, dataStr,readPrivate);
					}
				}
			}
			return true;
		} catch (final Exception ex) {
			// Any exception while reading ends parsing at this line. A dialog and the log report
			// the file, line number and text, and the method returns false.
			String msg = new StringBuilder(String.valueOf(RvTranslation.getString("Errors.ttc.configFile1"))).append(filePath).append("\n").append("on line #").append(linenumber ).append(" (" ).append(line).append(")").toString();
			String title = RvTranslation.getString( "Errors.ttc.ErrorTitle1" );
			Component frame = RvAppState.ifCurrent( RvAppState::getApplicationFrame, null );
			JOptionPane.showMessageDialog( frame, msg, title, JOptionPane.ERROR_MESSAGE);
			if(Rvlog.logger != null){
				Rvlog.logger.error( new StringBuilder("Error while reading the file : ").append(filePath).append("on line #" ).append(linenumber).append(" (").append(line).append(")").toString() );
				Rvlog.logger.error( Rvlog.toString( ex ) );
			}
		}
		return false;
	}
	/** return true if the line has been added successfully to the config file. False if there was an issue */
	public boolean appendLine(@Nullable String sLine) {
		// Lines always go to the public project.conf, never to the private file.
		if( sLine==null )
			return false;
		// Null when the project has no data path or the file does not exist, so appending never
		// creates the file.
		var pathConf = getConfigFilePath( m_project, false );
		if( pathConf==null )
			return false;
		RvUtilFile.appendTextToFile(pathConf, sLine, true);
		return true;
	}

	@Nullable
	private Path getConfigFilePath(@Nullable IRvProject project, boolean readPrivate) {
		if( project == null )
			return null;

		//	Verifier si project.conf existe
		Path filePath = null;
		// The public file lives under the project's data path and is null when absent.
		if (!readPrivate) {
			Path pathData = project.getPathData();
			if( RvUtil.isNullOrEmpty( pathData ) )
				return filePath;
			filePath = pathData.resolve(PROJECTACCESS_CONFIGFILENAME);
			File f = filePath.toFile();
			if (f.exists()) {
				if( Rvlog.logger != null)
					Rvlog.logger.info(new StringBuilder("Loading project configuration file : ").append(filePath).toString());
			} else{
				if( Rvlog.logger != null) Rvlog.logger.error(new StringBuilder("Project configuration file not found : ").append(filePath).toString());
				filePath = null;
			}
		} else {
			// The private file is looked up under the application data path, whatever the project
			// is.
			RvConfiguration theConfig = RvConfiguration.getcurrent();
			filePath = Paths.get(theConfig.get_APPLICATION_DATAPATH_STRING(),PRIVATE_PROJECTACCESS_CONFIGFILENAME);
			File f = filePath.toFile();
			if (f.exists()) {
				System.out.println(new StringBuilder("loading private System configuration file (overriding previous system settings) : ").append(filePath).toString());
			} else{
				filePath = null;
			}
		}
		return filePath;
	}

	/**
	 * Site mode admits everyone. Otherwise the deny list is checked first, so a name on both lists
	 * is refused.
	 */
	public boolean isUserAllowed(String username) {
		if( m_project.isSiteMode() ) {
			return true;
		}
		/*
		 * Un utilisateur exclu est refusé, un utilisateur listé est autorisé.
		 * Sinon le drapeau PROJECT_ACCESS_TO_ALL decide (vrai par defaut).
		 */

		boolean DefaultAccessAllowed = true;
		// The local default of true applies only when the key is missing; the constructor seeds it
		// with "FALSE".
		String defaultAccessKey = PROJECT_ACCESS_TO_ALL;
		if (m_cmProject.containsConfigurationItem(defaultAccessKey))
			DefaultAccessAllowed = Boolean.parseBoolean(m_cmProject.getString(defaultAccessKey, "false"));

		if( isMatch( username, m_userBlackList ) )
			return false;
		if( isMatch( username, m_userList ) )
			return true;
		else
			return DefaultAccessAllowed;
	}
	/**
	 * @param username
	 * @param userList
	 * @return true if there is a regex match in the list
	 */
	private static boolean isMatch(String username, Iterable<String> userList) {
		// Returns on the first matching pattern, so order in the list does not change the outcome.
		for (String regex:userList){
			if(RegexUserMach(regex, username))
				return true;
		}
		return false;
	}
	/**
	 * LITERAL makes "*" a plain separator for split rather than a regex token.
	 */
	static final Pattern aStar = Pattern.compile("*",Pattern.LITERAL|Pattern.MULTILINE);
	/**
	 * Matches a name against a pattern where "*" is any run, "+" one digit and "?" one character.
	 * Without any of these, only exact equality matches. For example, "*BRL*" matches "xxBRLyy"
	 * through contains, "ab+?" matches "ab7z", and "ab+?" does not match "abz7".
	 */
	static boolean RegexUserMach(String regex, String username ) {
		if("*".equals(regex))
			return true;
		if( isRegex(regex) ) {
			// With "*" at both ends, a plain middle is a substring test. A middle with wildcards
			// is instead matched against the whole name.
			if(regex.startsWith("*") && regex.endsWith("*")){
				String subRegex = regex.substring(1 , regex.length()-1);
				if( isRegex(subRegex) ) {
					return RegexUserMach(subRegex, username);
				}else {
					return username.contains(subRegex);
				}
			}
			// A leading "*" alone becomes an endsWith test on the rest, for example "*BRL" against
			// "xBRL".
			if(regex.startsWith("*")){
				String subRegex = regex.substring(1 , regex.length());
				if( isRegex(subRegex) ) {
					return RegexUserMach(subRegex, username);
				}else {
					return username.endsWith(subRegex);
				}
			}
			// A trailing "*" alone becomes a startsWith test on the prefix.
			if(regex.endsWith("*")){
				String subRegex = regex.substring(0 , regex.length()-1);
				if( isRegex(subRegex) ) {
					return RegexUserMach(subRegex, username);
				}else {
					return username.startsWith(subRegex);
				}
			}
			if( regex.contains("*")){
				// la cle est alors composé de deux parties
				String[] split = aStar.split(regex);
				switch(split.length){
				case 1:
				{
					if( regex.startsWith( split[0] ) && username.startsWith( split[0] ) )
						return true;
					if( regex.endsWith( split[0] ) && username.endsWith( split[0] ) )
						return true;
					return false;
				}
				case 2: // xx*xx
				{
					// The pattern's length includes the "*", so the name must be at least one
					// character longer than the two parts. "ab*cd" matches "abXcd" (5 ≤ 5) but not
					// "abcd" (5 > 4).
					if(regex.length() > username.length())
						return false;
					// Each part is matched against an equal-length slice from the start or the end
					// of the name, so "+" and "?" still work inside the parts.
					if(	RegexUserMach(split[0], username.substring(0, split[0].length())) &&
						RegexUserMach(split[1], username.substring(username.length() - split[1].length())) )
						return true;
					return false;
				}
				// With more than one "*", the code only warns and then falls through to the
				// position-by-position check, where "*" matches only itself.
				default:
					Rvlog.logger.warn(new StringBuilder("ATTENTION ! le pattern \"").append(regex).append("\" contient plus d'un *.").toString());
				}
			}
			// ?,+et caractère classique
			if( username.length() != regex.length() )
					return false;
			// Reached with equal lengths only, so each pattern character lines up with one name
			// character.
			for(int i = 0; i<username.length(); ++i ) {
				char charAtRegex = regex.charAt( i );
				char charAtName = username.charAt( i );
				switch(charAtRegex) {
				case '+': // any number
					// Accepts '0' to '9'; 0x39 is the code of '9'.
					if( charAtName>='0' && charAtName <=0x39)
						break;
					else
						return false;
				case '?': // any character
					break;
				default:
					if( charAtName != charAtRegex )
						return false;
				}
			}
			return true;
		}else {
			// A pattern with no wildcard is compared exactly and case-sensitively.
			return username.equals(regex);
		}
	}

	static final Pattern anyChar = Pattern.compile("\\?");
	static final Pattern anyDigit = Pattern.compile("\\+");
	static final Pattern anyThing = Pattern.compile("\\*");
	static final String anything = "\\.";

	/**
	 * Builds an anchored java.util.regex Pattern from the same wildcard syntax. For example,
	 * "ab+*" becomes \Aab\d.+\Z and "a?" becomes \Aa.\Z. Each step only rewrites its own wildcard,
	 * and none adds another step's wildcard, so the order is harmless.
	 */
	static Pattern CompileRegex(String regex) {
		// 1. Header, footer, '+' est un chiffre
		String str = new StringBuilder("\\A").append( anyDigit.matcher( regex ).replaceAll("\\\\d") ).append("\\Z").toString();
		// 2. '*' est toute chaine de caracteres
		str = anyThing.matcher(str).replaceAll("\\." + "+");
		// 3. any char
		str = anyChar.matcher(str).replaceAll( anything );
		return Pattern.compile(str,Pattern.MULTILINE);
	}
	/**
	 * @param regex
	 * @return true if the pattern contains one of the wildcards '+', '*' or '?'
	 */
	private static boolean isRegex(String regex) 
	{
		// Returns true when any of '+', '*' or '?' is present, even one that is meant as a literal
		// character.
		if( !regex.contains("+") && !regex.contains("*") && !regex.contains("?")) 
			return false;
		else 
			return true;
	}

	public String getUserRole(String userName) {
		// The first entry whose pattern matches wins, and its full data string, for example
		// "Validation: folder", is returned.
		for( Map.Entry<Object, Object> entry:m_monitorsList.getiterableSet() ) {
			String key = entry.getKey().toString();
			if (RegexUserMach(key,userName))
				return entry.getValue().toString();
		}
		// Names that match no monitor pattern get the plain "user" role.
		return "user";
	}

	public boolean hasAutoloadPath(@Nullable Path path) {
		var list = getAutoloadConfPaths();
		// Uses Path.equals, so a null argument is never found.
		for( Path p:list ) {
			if( p.equals(path) )
				return true;
		}
		return false;
	}
	public List<Path> getAutoloadConfPaths() {
		return m_cmProject.getAsList(AUTOLOAD_FILES, Path.class);
	}
	@Nullable
	public Path getFirstAutoloadPath() {
		var list = getAutoloadConfPaths();
		if( list.isEmpty() )
			return null;
		else
			return list.get(0);
	}

	/**
	 * Verifie d'abord qu'il n'existe pas deja
	 */
	public RvUtil.Result addAutoLoadPath(@Nullable Path pathAutoLoad, @Nullable String sLine, @Nullable String statusFlagDesc) {
		// Duplicate paths, from the file or from callers, are logged and reported as SKIP without
		// touching the transient manager.
		if( hasAutoloadPath(pathAutoLoad) ){
			Rvlog.logger.error("Duplicate autoload entry specified: {}", pathAutoLoad );
			return RvUtil.Result.SKIP;
		}
		// The transient data manager is told first, along with the status flag, before the path is
		// added to the configuration list.
		RvTransientDataManager man = m_project.getTransientDataManager();
		man.addAutoload( pathAutoLoad, statusFlagDesc );
		List<Path> listPaths = m_cmProject.getAsList(AUTOLOAD_FILES, Path.class);
		listPaths.add(pathAutoLoad);
		
		// With a line text, the entry is also saved to project.conf, and FAIL means the file could
		// not be located.
		if( sLine!=null ) { 
			return appendLine(sLine) ? RvUtil.Result.SUCCESS : RvUtil.Result.FAIL;
		}
		return RvUtil.Result.SUCCESS;
	}

	public Object getSharePolicy() {
		return m_sharePolicy;
	}

	/** null if the demolition view feature is not available **/
	public Path getDemoCampFolder(RvProject proj) {
		// Returns null without reading the key when the demolition view feature is off.
		if( !Feature.DEMOL_VIEW.isAvailable() )
			return null;
		return RvConfiguration.getConfigItemWithSolvedVariables(m_cmProject,DEMOCAMPPATH, false, proj);
	}

	public String getPointCloudFolder(RvProject proj) {
		// Falls back to "SPATIAL_INDEX" and then resolves project variables in the raw value.
		String rawPathStr = m_cmProject.getString( POINTCLOUDFOLDER , "SPATIAL_INDEX");
		return RvConfiguration.solveStringValueWithProjectVariables(m_cmProject, false, proj, rawPathStr);
	}
	public String getSiteStructureFileName() { return m_cmProject.getString( SITE_STRUCTURE , "Site_Structure" ); }
	public String getCoordinateSystemsFileName() { return m_cmProject.getString( COORDINATE_SYSTEMS , "Reperes" ); }

	public Path getLocalAreaMszFileName(RvProject proj) {
		return RvConfiguration.getConfigItemWithSolvedVariables(m_cmProject, LOCAL_AREA_MSZFILEPATH , false, proj);
	}
	
	public boolean getUseLocalLocatorCache() { 
		return m_cmProject.getBoolean( RW_LOCAL_LOCATOR_CACHE, true ); 
	}
	public boolean is_ForeignLocatorAltitudeCompliantMode() { return m_cmProject.getBoolean(SITEMODE_ALTITUDE, true );	}
	public boolean is_ForeignLocatorMapNameCompliantMode() {		return m_cmProject.getBoolean(SITEMODE_MAPNAME, false );	}

	/**
	 * The raw VALIDATIONFOLDERS value is returned as one element, without splitting, and is ""
	 * when unset.
	 */
	public List<String> getValidationFolders(){
		return Collections.unmodifiableList(Arrays.asList(m_cmProject.getString("VALIDATIONFOLDERS", "")));	
	}

	/**
	 * Substitutes project variables in any string against this configuration's store and the
	 * owning project.
	 */
	public String resolve(String str) { return RvConfiguration.solveStringValueWithProjectVariables(m_cmProject, true, m_project, str); }
}
