/*
 * Represents one survey project whose properties come from a launch file in the project folder. A
 * project is built from a folder path or from an underscore-separated key. `readProjectLaunchFile`
 * or `hydrate` then copies the launch file's fields onto the project and rewrites any non-`.myp`
 * launch file in the `.myp` format. Saving generates a project ID when none is set, writes the
 * launch file and renames a legacy XML launch file to a backup. Licence and request objects copy
 * their security parameters into the `secure*` fields, which `getFullSecureString` joins into the
 * key that `translateStream` uses once the site structure is found to be crypted. The nested
 * `Site` type serves site-mode folders and is chosen by `readProjectAt`. The subscription hooks
 * tag imported groups and write the loaded transient data to an `Autoloads.conf` file.
 */
package app.project;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.site.RvSiteStructure;

import components.notification.NotifMessage;
import components.notification.ProgressBarNotification;

import io.files.RvCrypt;
import io.files.RvCryptoException;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import license.LicenceInformation;
import license.LicenceRequest;
import license.ProjectLicence;

import main.launch.MySurvey_ProjectLaunchFile;
import main.launch.ProjectLaunchControl;

import notifications.RvNotificationsManager;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.ShareState;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;

import tasks.RvTask;

import util.RvDebug;
import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

public class MySurveyProject extends RvProject {
    
    /**
     * A bare file name, so `Paths.get` yields a relative path.
     */
    public static final Path MS_TEMPLATE_PATH = Paths.get("MySurveyProject_template.zip");

    /**
     * Stays null until `initializeProjectFromLaunchPath` runs, which `readProjectLaunchFile`
     * triggers lazily.
     */
    private MySurvey_ProjectLaunchFile projectLaunchFile;
    private Date lastOpenedDate = null;
    private String modifiedOrigin = "";
    private String msProject_GENERATOR_VERSION = "";
    private String msProject_GENERATION_DATE = "";
    private String msProject_GENERATOR_MYSURVEYVersion = null;
    /**
     * Set through `setLicenceInfo` (also from `checkSecurity`) and cleared by `setLicenceRequest`;
     * `checkCrypted` only reads it to decide whether to log a warning.
     */
    private LicenceInformation licenceInfo = null;
    private LicenceRequest licenceRequest = null;
    private File secureLicenceFile = null;
    private File secureLicenceRequestFile = null;
    /**
     * The `secure*` fields below are filled from a licence or a licence request;
     * `getFullSecureString` joins `secureString` and `secureCode` into the decryption key.
     */
    protected boolean secureWithLicence = false;
    protected boolean secureWithCode = false;
    protected String secureCode = null;
    protected String secureWithHDSerial = null;
    protected String secureWithDomain = null;
    protected String secureString = null;
    /**
     * `hasID` treats this value the same as a null or empty ID.
     */
    public static final String UNDEFINED_ID = "undefined";
    /**
     * Tri-state cache for `isCrypted`: null means the files have not been checked yet.
     */
    private Boolean m_bCrypted = null;

    /**
     * Also called from `fillProjectFromLaunchFile` with the launch file's licence flag.
     */
    public void setSecureWithLicence(boolean securedWithLicence) {
        this.secureWithLicence = securedWithLicence;
    }

    private void setSecureWithCode(boolean secureWithCode) {
        this.secureWithCode = secureWithCode;
    }

    private void setSecureWithHDSerial(String secureWithHDSerial) {
        this.secureWithHDSerial = secureWithHDSerial;
    }

    private void setSecureWithDomain(String secureWithDomain) {
        this.secureWithDomain = secureWithDomain;
    }

    public void setSecureString(String secureString) {
        this.secureString = secureString;
    }

    public void setSecureCode(String secureCode) {
        this.secureCode = secureCode;
    }

    /**
     * True also for a crypted site structure with the flag unset; the call may trigger the
     * one-time crypted-file check.
     */
    public boolean isSecureWithLicence() {
        return secureWithLicence || isCrypted();
    }

    public boolean isSecureWithCode() {
        return secureWithCode;
    }

    public String getSecureWithHDSerial() {
        return secureWithHDSerial;
    }

    public String getSecureWithDomain() {
        return secureWithDomain;
    }

    public String getSecureString() {
        return secureString;
    }

    public String getSecureCode() {
        return secureCode;
    }

    public Date getLastOpenedDate() {
        return lastOpenedDate;
    }

    public void setLastOpenedDate(Date date) {
        lastOpenedDate = date;
    }

    public String getGENERATOR_VERSION() {
        return msProject_GENERATOR_VERSION;
    }

    public void setGENERATOR_VERSION(String gENERATOR_VERSION) {
        msProject_GENERATOR_VERSION = gENERATOR_VERSION;
    }

    public String getGENERATION_DATE() {
        return msProject_GENERATION_DATE;
    }

    public void setGENERATION_DATE(String gENERATION_DATE) {
        msProject_GENERATION_DATE = gENERATION_DATE;
    }

    public String getGENERATOR_MYSURVEYVersion() {
        return msProject_GENERATOR_MYSURVEYVersion;
    }

    public void setGENERATOR_MYSURVEYVersion(String gENERATOR_version) {
        msProject_GENERATOR_MYSURVEYVersion = gENERATOR_version;
    }

    public File getSecureLicenceFile() {
        return secureLicenceFile;
    }

    public void setSecureLicenceFile(File licFile) {
        this.secureLicenceFile = licFile;
    }

    public File getSecureLicenceRequestFile() {
        return secureLicenceRequestFile;
    }

    public void setSecureLicenceRequestFile(File licFile) {
        this.secureLicenceRequestFile = licFile;
    }

    /* *********************************************************** constructors */

    public MySurveyProject(String name, Path pathtoFolder) {
        // Defaults `readConf` to false.
        super(name, pathtoFolder, false);
    }

    public MySurveyProject(String name, Path pathtoFolder, boolean readConf) {
        super(name, pathtoFolder, readConf);
    }

    public MySurveyProject(Path pathtoFolder) {
        // Empty name; `fillProjectFromLaunchFile` sets the real name when a launch file is read.
        this("", pathtoFolder);
    }

    /**
     * Builds a project from a project key of the form version_name_owner_creatorDateStations.
     */
    public MySurveyProject(String projectKeyParam) {
        // Starts with an empty folder path, so a project built from a key has no location until
        // one is set.
        this(projectKeyParam, RvUtilFile.PATH_EMPTY);
        
        try {
            projectLaunchFile = null;
            setKey(projectKeyParam);
            String key = getKey();

            // A key without an underscore keeps only the key; the name and other fields stay
            // unset.
            if (!key.contains("_")) {
                Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
                return;
            }

            if (key.equals("")) {
                return;
            } else {
                // The whole key is the name for now; only version "1" keys overwrite it below.
                setName(key);
            }

            // `split` takes a regex, so the separator is quoted to match literally. A key made
            // only of underscores, such as "__", splits into an empty array because trailing empty
            // strings are dropped, and that takes the else branch.
            String[] tmpSplit = key.split(Pattern.quote("_"));

            if (tmpSplit.length > 0) {
                setInitialKeyVersion(tmpSplit[0]);
            } else {
                Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
                return;
            }

            // Version "1" needs at least four fields. With fewer, indexing throws and the catch
            // below logs it, leaving whatever fields were already set.
            if (getInitialKeyVersion().equals("1")) {
                setName(tmpSplit[1]);
                setProjectOwner(tmpSplit[2]);

                String creatorDateStation = tmpSplit[3];

                // For "1_Alpha_Owner_ABCD24011512", the last field gives creator "ABCD",
                // production date "240115" and stations "12". If that field is exactly ten
                // characters long, stations defaults to "0".
                String creator = creatorDateStation.length() > 3 ? creatorDateStation.substring(0, 4) : creatorDateStation;
                String prodDate = (creatorDateStation.length() > 9) ? creatorDateStation.substring(4, 10) : "";
                String stations = (creatorDateStation.length() > 10) ? creatorDateStation.substring(10, creatorDateStation.length()) : "0";
                setProductionDate(prodDate);
                setStations(stations);
            }

        } catch (Exception e) {
            Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + getKey() + ")");
        }
    }

    /**
     * Returns true if the site structure is stored as a crypted file; the result is computed once.
     */
    @Override
    public boolean isCrypted() {
        // Computed on the first call and kept for the object's lifetime, so adding or removing the
        // crypted file later does not change the answer.
        if (m_bCrypted == null) {
            m_bCrypted = checkCrypted();
        }
        return m_bCrypted;
    }

    @NotNull
    private Boolean checkCrypted() {
        // The crypted file wins when both files exist. When neither exists the project counts as
        // plain and a warning is logged.
        File cryptedFile = RvSiteStructure.getSiteStructureCryptedFile(this);
        File plainFile = RvSiteStructure.getSiteStructurePlainFile(this, false);

        if (cryptedFile.exists()) {
            // Only a warning. Whether it fires depends on whether `checkSecurity` or
            // `setLicenceInfo` ran before the first check.
            if (licenceInfo == null) {
                Rvlog.logger.warn("The site structure at \"" + cryptedFile.toString() + "\" is crypted but has no license.");
            }
            return true;
        }
        else if (plainFile.exists()) {
            return false;
        }
        else {
            Rvlog.logger.warn("Project file \"" + plainFile.toString() + "\" doesn't exist.");
            return false;
        }
    }

    @Override
    public InputStream translateStream(InputStream stream) throws RvCryptoException {
        // The key is the secure string followed by the secure code. Plain projects get the same
        // stream back untouched.
        if (isCrypted()) {
            String key = getFullSecureString();
            return RvCrypt.decryptStreamtoStream(key, stream);
        }
        return stream;
    }


    @Override
    public int hashCode() {
        // Built from the canonical class name and the path joined by "::", for example
        // "app.project.MySurveyProject::/data/p1". A `Site` at the same path uses its own nested
        // class name.
        return new StringBuilder(String.valueOf(getClass().getCanonicalName())).append("::").append(getPath()).toString().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof MySurveyProject) {
            String projectId = m_projectId;
            MySurveyProject project = ((MySurveyProject) other);
            
            // A project without an ID equals nothing, not even itself.
            if (RvUtil.isNullOrEmpty(projectId)) {
                return false;
            }
            
            // Both the project ID and the path must match.
            return projectId.equals(project.getProjectID(false)) && getPath().equals(project.getPath());
        }
        return false;
    }
    
    /* ****************************************************** import/export */

    public MySurvey_ProjectLaunchFile getProjectLaunchFile() {
        return projectLaunchFile;
    }

    public MySurvey_ProjectLaunchFile readProjectLaunchFile() {
        // Only the first call builds the launch file object from `m_path`, but every call reloads
        // the access configuration. The result is null when `m_path` is empty.
        if (projectLaunchFile == null) {
            initializeProjectFromLaunchPath(m_path);
        }
        getAccessConfig().load(false);
        return projectLaunchFile;
    }
    
    /*
     *      - read the launch file
     *      - load the site structure
     */
    @Override 
    public void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE, @Nullable RvTask task, int dedicatedTaskProgression) {
        // Fills name, path, data folder and the other fields from the launch file before the
        // superclass loads anything.
        readProjectLaunchFile();
        super.hydrate(bLoadSiteStructure, bLoadSIOC, bLoadDE, task, dedicatedTaskProgression);
    }
    
    /**
     *
     * @param path Path to the launcher file
     * @return false if the path is empty, true otherwise
     */
    public boolean initializeProjectFromLaunchPath(Path path) {
        // Returns false only for an empty path; a folder with no launch file still returns true
        // and leaves the project unfilled.
        if (RvUtil.isNullOrEmpty(path)) {
            return false;
        }

        projectLaunchFile = new MySurvey_ProjectLaunchFile(path.toFile(), true, isSiteMode());
        // Valid means the launch file object found an actual file.
        if (hasValidLaunchFile()) {
        	
            // False means the contents the launch file object has already read are used without
            // reading the file again.
            fillProjectFromLaunchFile(false);
            File fileLaunch = getLaunchFile();
            
            // Update project launch file
            if (!RvUtilFormat.EXT_MYP.isFileExtension(fileLaunch))
            {
                Rvlog.logger.info("Project is using a legacy launch file: "+fileLaunch);
                if (isSiteMode()) {
                    saveLaunchFile(m_path, MySurvey_ProjectLaunchFile.OutputFormat.SITE_MYP);
                }
                else
                {
                    saveLaunchFile(m_path, MySurvey_ProjectLaunchFile.OutputFormat.MYP);
                }
            }
        }
        return true;

    }
    
    private boolean deprecateLaunchXML(File file) {
        // Returns false for an empty file or a failed rename. Returns true when the file is
        // already `.myp`, when it does not exist, or when the rename to backup succeeds.
        if (RvUtil.isNullOrEmpty(file)) {
            return false;
        }
        if (RvUtilFormat.EXT_MYP.isFileExtension(file)) {
            return true;
        }
        
        Rvlog.logger.info("Renaming legacy file to backup: "+file);
        if (file.exists() && !RvUtilFile.renameToBackup(file)) {
            Rvlog.logger.warn("Unable to rename file to backup: "+file);
            return false;
        }
        return true;
    }

    public File getLaunchFile() {
    	// Null when no launch file object exists yet.
    	return projectLaunchFile ==null?null:projectLaunchFile.getMySurveyLaunchFile();
    }

    public boolean hasValidLaunchFile() {
        if (getLaunchFile()!=null)
        	return true;
        else
        	return false;
    }

        
    /* ****************************************************** Variables */
        
    /**
     * Replaces the &lt;key&gt; placeholders with the launch file variables.
     * @param strOrig string to resolve
     * @return the resolved string
     */
    @Override
    public String solveVariablesFromLaunch(String strOrig) {
        // Without a launch file, the string skips both variable sets and even the superclass
        // resolution.
        if (projectLaunchFile == null)
            return strOrig;
        
        RvConfigurationManager userVariables = projectLaunchFile.get_LaunchVariables();
        
        // Replacement is sequential, so a value that itself contains a placeholder can be replaced
        // by a later entry. For example, "<site>/data" with site=Paris becomes "Paris/data".
        // Entries whose key or value is not a String are skipped.
        for (var entry : userVariables.getiterableSet())
        {
        	Object key = entry.getKey();
        	Object val = entry.getValue();
        	if ( key instanceof String && val instanceof String)
            	strOrig = strOrig.replace("<" + (String)key + ">", (String) val);
        }		        	        
        
        
        // Added variables run after the user variables, so they only see placeholders that the
        // user variables left in place.
        RvConfigurationManager addedVariables = projectLaunchFile.get_addedLaunchVariables();
        for (var entry : addedVariables.getiterableSet())
        {
        	Object key = entry.getKey();
        	Object val = entry.getValue();
        	if ( key instanceof String && val instanceof String)
            	strOrig = strOrig.replace("<" + (String)key + ">", (String) val);
        }
        
        // Placeholders still unresolved are passed on to the superclass.
        return super.solveVariablesFromLaunch(strOrig);
    }
    
    @Override public String invokeGetter(String fieldName)
    {
    	switch(fieldName)
    	{
	    	case "ModifiedOrigin":
	    		return getModifiedOrigin();
	    	case "ModifiedDate":
	    		// The date is formatted as "yyyy-MM-dd HH:mm:ss".
	    		return RvUtilDate.getDateTimeString(getDateModified(), "yyyy-MM-dd HH:mm:ss");
	    	default:
	    	    return super.invokeGetter(fieldName);
    	}
    }
    
    @Override public void invokeSetter(String fieldName, String param)
    {
    	switch(fieldName)
    	{
	    	// The setter accepts both the field name and the setter-style name, while
	    	// `invokeGetter` accepts only the field name.
	    	case "ModifiedOrigin", "setModifiedOrigin":
	    		setModifiedOrigin(param);
                break;
	    	case "ModifiedDate", "setModifiedDate":
	    		setDateModified(param);
                break;
	    	default:
	    	    super.invokeSetter(fieldName, param);
    	}
    }

    /* ****************************************************** IO launch file */

    public boolean isValidSiteStructurePath() {
        return ProjectLaunchControl.is_ProjectPathValid(this);
    }

    /**
     * False for an empty path or for a path that does not exist on disk.
     */
    public boolean isValidPath() {
        Path path = getPath();
        if (!RvUtil.isNullOrEmpty(path)) {
            return path.toFile().exists();
        }
        return false;
    }


    private void fillProjectFromLaunchFile(boolean readFile) {
        if (projectLaunchFile == null) {
            return;
        }
        
        // Does nothing unless the launch file object exists and points to an existing file.
        if (projectLaunchFile.getMySurveyLaunchFile() == null || !projectLaunchFile.getMySurveyLaunchFile().exists()) {
            return;
        }
        
        // True clears the stored variable keys before re-reading, so variables from an earlier
        // read do not survive.
        if (readFile){
        	projectLaunchFile.clear_LaunchFileVariablesKeys();
            projectLaunchFile.read_MySurveyPROJECTFILE_XML();
        }

        // The ID is read first and applied only after all other properties are set.
        String id = projectLaunchFile.get_XML_PROJECT_ID();

        setName(projectLaunchFile.get_XML_PROJECT_NAME());

        setProjectOwner(projectLaunchFile.get_XML_PROJECT_OWNER());
        setCustomer(projectLaunchFile.get_XML_PROJECT_CUSTOMER());
        setCustomerMail(projectLaunchFile.get_XML_PROJECT_CUSTOMERMAIL());
        setTripodHeight(projectLaunchFile.get_XML_PROJECT_TRIPODHEIGHT());
        setProducer(projectLaunchFile.get_XML_PROJECT_PRODUCER());
        setProducerMail(projectLaunchFile.get_XML_PROJECT_PRODUCERMAIL());
        setGENERATOR_MYSURVEYVersion(projectLaunchFile.get_XML_GENERATOR_MYSURVEYVersion());
        setGENERATOR_VERSION(projectLaunchFile.get_XML_GENERATOR_VERSION());
        setProductionDate(projectLaunchFile.get_XML_GENERATOR_DATE());

        // in site mode the path is not taken from the launch file
        if (!isSiteMode()) {
            // In site mode the project keeps the path it was constructed with.
            setPathAsString(projectLaunchFile.get_XML_PROJECT_SITEPATH());
        }
        setDataFolder(projectLaunchFile.get_XML_PROJECT_DATAFOLDER());

        setStations(projectLaunchFile.get_XML_PROJECT_STATIONSQUANTITY());
        setSurveyDate(projectLaunchFile.get_XML_PROJECT_SURVEYDATE());
        setSiteName(projectLaunchFile.get_XML_PROJECT_SITE());
        setSiteOwner(projectLaunchFile.get_XML_PROJECT_SITEOWNER());
        setSiteAreaName(projectLaunchFile.get_XML_PROJECT_SITEAREA());
        setSitePalier(projectLaunchFile.get_XML_PROJECT_SITEPALIER());
        setDescription(projectLaunchFile.get_XML_PROJECT_DESCRIPTION());
        setSurveyorName(projectLaunchFile.get_XML_PROJECT_SURVEYORNAME());
        setCountUHD(projectLaunchFile.get_XML_PROJECT_UHD());
        setParentProjectID(projectLaunchFile.get_XML_PROJECT_PARENT_ID());
        setVersion(projectLaunchFile.get_XML_PROJECT_VERSION());
        // The stored string is converted to a `Date` here, while `invokeSetter` passes a String to
        // `setDateModified`.
        setDateModified(RvUtilDate.toDate(projectLaunchFile.get_XML_PROJECT_MODIFIEDDATE()));
        setModifiedOrigin(projectLaunchFile.get_XML_PROJECT_MODIFIEDBY());
        setSecureWithLicence(projectLaunchFile.get_XML_PROJECT_ISLICENCED());
        setObfuscated(projectLaunchFile.get_XML_PROJECT_ISOBFUSCATED());

        setProjectID(id);
    }

    @Override
    public IProperty.EditableState getEditable() {

    	// Editable only when the current app state reports editor mode; `false` is the value given
    	// when no current state applies.
    	return (RvAppState.ifCurrent(RvAppState::getEditorMode, false)? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY);
    }

   
    /* ****************************************************** save ******************************************************* */

   
    /**
     * write the launcher file of the project.
     * 
     * @param pathParent   : project parent path.
     * @param format       : output format of the launch file.
     * 
     * @return returns true if writting succed.
     */
    public boolean saveLaunchFile(Path pathParent, MySurvey_ProjectLaunchFile.OutputFormat format) {
        
        // The file name comes from the format's default, placed directly inside `pathParent`.
        File file = pathParent.resolve(format.getDefaultFileName()).toFile();
        
        MySurvey_ProjectLaunchFile launchFile = new MySurvey_ProjectLaunchFile(file, false, isSiteMode());
        
        // A project without a usable ID (see `hasID`) gets a new one first, so the written launch
        // file always carries an ID.
        if (!hasID()) {
            String sID = createProjectID(IRvProject.ProjectType.MY_SURVEY);
            Rvlog.logger.info("Generated new ID for project: "+sID);
            setProjectID(sID);
        }

        // The legacy XML is renamed only after a successful write, so a failed write leaves the
        // old file in place.
        if (launchFile.writeMySurveyProjectLaunchFile(this, file, format)) {
            renameLegacyXML(pathParent);
            return true;
        }
        return false;
    }
    
    private void renameLegacyXML(Path pathParent) {
        if (isSiteMode()) {
            String launchFileName = MySurveyConfiguration.getMySurveySiteLaunchFileNameXML();
        }
        else {
            // Outside site mode, the legacy XML launch file in `pathParent` is renamed to a
            // backup; a `.myp` name or a missing file is left alone.
            String launchFileName = MySurveyConfiguration.getMySurveyLaunchFileNameXML();
            Path pathXML = pathParent.resolve(launchFileName);
            deprecateLaunchXML(pathXML.toFile());
        }
    }

    @Override public boolean publish(@NotNull RvTask task) {
        // Nothing below runs if the superclass refuses to publish.
        if (!super.publish(task)) {
            return false;
        }
        // The ID is replaced before saving so that the new ID is what gets written. The project
        // then becomes read-only.
        String sID = getProjectID(true);
        task.getNotif().addInfo("Generating a new project ID: " + sID);
        setProjectID(sID);

        setEditable(IProperty.EditableState.READ_ONLY);

        saveLaunchFile();
        return true;
    }


    @Override public boolean saveLaunchFile() {
        // Always writes the `MYP` format into `m_path`, even in site mode.
        return saveLaunchFile(m_path, MySurvey_ProjectLaunchFile.OutputFormat.MYP);
    }

    public String getFullSecureString() {
        // Only in a development environment with no secure string set is a placeholder key
        // returned.
        if (RvDebug.isDevelopmentEnvironment() && getSecureString()==null) {
            return "<DEV_SECURE_STRING>";
        }
        // With secure string "S" and code "C" the key is "SC"; with no code it is just "S".
        return getSecureString() + (getSecureCode()!=null? getSecureCode() : "");
    }

    public LicenceRequest getLicenceRequest() {
        return licenceRequest;
    }

    public void setLicenceRequest(LicenceRequest licRequest) {
        this.licenceRequest = licRequest;
        setSecureWithLicence(true);
        setSecureLicenceRequestFile(licRequest.getLicRequestFile());
        
        licenceInfo = null;
        setSecureWithCode(licRequest.isLichasCode());
        setSecureWithHDSerial(licRequest.getLicHDSerial());
        setSecureWithDomain(licRequest.getLicDNS());
        setSecureString(licRequest.getSecureString());
        setObfuscated(true);
    }

    @Override
    public boolean checkSecurity(RvConfiguration mySurveyConfig) throws ForbiddenProjectError {
        // Only a `MySurveyConfiguration` is checked. Any other configuration returns false without
        // a check, and a project that is not allowed throws instead of returning.
        if (mySurveyConfig instanceof MySurveyConfiguration) {
            ProjectLicence projectLicence = new ProjectLicence(null, mySurveyConfig, this);
            if (!projectLicence.isProjectAllowed()) {
                throw new ForbiddenProjectError(this);
            }
            setLicenceInfo(projectLicence.getLicenceInfo());
            return true;
        }
        return false;
    }

    public LicenceInformation getLicenceInfo() {
        return licenceInfo;
    }

    public void setLicenceInfo(LicenceInformation licInfo) {
        // Passing null clears only `licenceInfo`; the `secure*` fields keep their previous values.
        this.licenceInfo = licInfo;
        if (licInfo != null) {
            setSecureWithLicence(true);
            setSecureLicenceFile(licInfo.getlicenceFile());
            setSecureWithCode(licInfo.isSecureWithCode());
            setSecureCode(licInfo.getSecureCode());
            setSecureWithHDSerial(licInfo.getSecureWithHDSerial());
            setSecureWithDomain(licInfo.getSecureWithDomain());
            setSecureString(licInfo.getSecureString());
        }
    }

    /* ****************************************************** MultiCampaign / Site ******************************************************* */

    private static class Site extends MySurveyProject implements IRvSiteProject {
        private List<RvProjectManager.ProjectInfo> m_projects;
        private List<RvMultiCampaign> m_multiCampaigns;

        protected Site(Path pathtoFolder) {
            super(pathtoFolder);
            m_projects = new ArrayList<>();
            m_multiCampaigns = new ArrayList<>();
            // The superclass constructor has already run, and both lists exist before the launch
            // file is read. If reading yields null, the lists stay empty.
            MySurvey_ProjectLaunchFile projectLaunchFile = readProjectLaunchFile();
            if (projectLaunchFile == null) {
                Rvlog.logger.error("Null Project launch file.");
            } else {
                m_projects.addAll(projectLaunchFile.getSiteProjects());
                m_multiCampaigns.addAll(projectLaunchFile.getMultiCampaigns());
            }
        }
        

        @Override
        public List<RvProjectManager.ProjectInfo> getProjects() {
            // Returns a copy, so callers cannot change the site's list.
            return new ArrayList<>(m_projects);
        }

        @Override
        public List<RvMultiCampaign> getMultiCampaigns() {
            return new ArrayList<>(m_multiCampaigns);
        }

        public static boolean isReadable(Path path) {
            // True when a launch file is found in the folder, using the lookup flag set to true.
            if (MySurvey_ProjectLaunchFile.getLaunchFileFromPath(path.toFile(), true)!= null) {
                return true;
            }
            return false;
        }
        
        @Override public boolean equals(Object other) {
            // A `Site` is equal only to another `Site`, and then by ID and path as in the parent.
            if (other instanceof Site) {
                return super.equals(other);
            }
            return false;
        }

        @Override
        public void init() {
            // Only reloads the access configuration.
            getAccessConfig().load(false);
        }
    }


    public static MySurveyProject readProjectAt(Path path, boolean readConf) {
        File file = path.toFile();
        
        boolean exists = file.exists();
        boolean isDirectory = file.isDirectory();
        
        // An existing file is replaced by its parent folder; a directory or a path that does not
        // exist is used as given. For example, an existing "/p/x.myp" becomes "/p".
        Path folderPath = (isDirectory || !exists ? path : path.getParent());
        
        // A readable site folder always reads its launch file, whatever `readConf` says.
        if (Site.isReadable(folderPath)) {
            return new Site(folderPath);
        }
        MySurveyProject mySurveyProject = new MySurveyProject(folderPath);
        if (readConf) {
            mySurveyProject.readProjectLaunchFile();
        }
        return mySurveyProject;
    }
    
    public void setIsSubProject(boolean subProject) {
        this.isSubProject = subProject;
    }
    
    public final boolean hasID() {
        if (RvUtil.isNullOrEmpty(m_projectId)) {
            return false;
        }
        // Null, empty and "undefined" all count as having no ID.
        return !UNDEFINED_ID.equals(m_projectId);
    }

    @Override
    protected void finalizeTransientFileImport(@NotNull RvTransientData data, @Nullable RvDEItemGroup highestLevelGroup) {
        // Without a top-level group there is nothing to tag.
        if (highestLevelGroup == null) {
            
            return;
        }
        
        RvMetadataSet metadataSet = highestLevelGroup.getMetadataSet();
        Object userData = metadataSet.getMetadata("USER_DATA");
        // A `SubscriptionObject` already stored as user data is kept; anything else is replaced by
        // the data's own subscription.
        userData = !(userData instanceof SubscriptionObject) ? data.getSubscription() : userData;
        
        // Nothing is tagged unless a subscription is found.
        if (userData instanceof SubscriptionObject subObj) {
            metadataSet.addMetadata("USER_DATA", subObj);

            String path = subObj.getPath().toString();
            metadataSet.addMetadata("SUBSCRIPTIONPATH", path);

            // The group's creation date and published or shared dates are taken from the
            // subscription.
            highestLevelGroup.setDateCreation(subObj.getDateCreated(false));
            highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_IMPORTEDPUBLISHEDDATE, subObj.getDateModifiedGroup(false).getTime(), false);
            highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, subObj.getFileName(), false);
            highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, subObj.getDateModifiedGroup(false).getTime(), true);

            highestLevelGroup.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.globally);

            long id = highestLevelGroup.id();
            // A group with a single child records the child's ID. For example, a group 3 holding
            // only group 7 stores 7 as the imported group ID.
            if (highestLevelGroup.nbChildren() == 1) {
                id = highestLevelGroup.getChild(0).id();
            }
            subObj.setImportedGroupID(id);

            // Marking the pull as up to date happens only after the group is fully tagged.
            subObj.setStatePull(ShareState.UP_TO_DATE);

            overrideSettings(subObj);

            Rvlog.logger.debug("End loading subscription file");

            Rvlog.logger.debug("Finishing the loading process");
            
            // The progress notification is stored in the group's metadata. If it is there, it is
            // set to 100% and swapped for a hovering text message; if not, this step is skipped.
            ProgressBarNotification notification = (ProgressBarNotification) metadataSet.getMetadata("NOTIFICATION");
            if (notification != null) {
                notification.setPercent(100f);
                RvNotificationsManager notificationManager = RvAppState.getCurrent().getNotificationManager();
                
                NotifMessage textNotif = new NotifMessage(notificationManager);
                textNotif.setText("Abonnement(s) termin\u00e9(s)");
                notificationManager.replaceNotification(notification, textNotif);
                notificationManager.makeNotificationHover(textNotif);
            }
        }
    }
    
    private boolean overrideSettings(@NotNull SubscriptionObject subObj) {
        RvTransientData subObjData = subObj.getTransientData();
        if (subObjData != null) {
            Path subObjDataPath = subObjData.getPathFull();
            SubscriptionsManager manager = RvAppState.getCurrent().getSubscriptionMan();
            // `return` inside the lambda only ends the current subscription's turn, so each
            // non-ignored subscription with the same full data path applies its custom settings in
            // turn.
            manager.forEach(subscription -> {
                if (subscription.isIgnored()) {
                    return;
                }
                RvTransientData customData = subscription.getTransientData();
                Path dataPath = customData.getPathFull();
                if (subObjDataPath.equals(dataPath)) {
                    subObjData.setCustomSettings(customData.getCustomSettings(), true);
                    return;
                }
            });
        }
        return false;
    }
    
    @Override
    public void removeAllTransientData() {
        // Runs after the superclass clears its data, then also clears the data of the active
        // subscriptions for this project.
        super.removeAllTransientData();
        
        List<SubscriptionObject> subsTransientToClearThisProject = getAppState().getSubscriptionMan().getActiveSubscriptionObjects(this, false, true);
        
        if (!RvUtil.isNullOrEmpty(subsTransientToClearThisProject)) {

            for (SubscriptionObject so : subsTransientToClearThisProject){
                RvTransientData data = so.getTransientData();
                if (data != null)
                    data.clear();
            }
       }
    }
    
    @Override
    public void writeTransientData() {
        super.writeTransientData();
        writeSubscriptionData();
    }
    
    private void writeSubscriptionData() {
        // Writes all loaded subscription data for this project into "Autoloads.conf" under the
        // user root directory.
        String transientVersionId = RvSystemDef.get_Version_File_TransientDataConfFile();
        Path path = userRootDirectory().resolve("Autoloads.conf");
        File destinationFileName = new File(path.toString());
        
        List<SubscriptionObject> subsTransientLoadedThisProject = getAppState().getSubscriptionMan().getActiveSubscriptionObjects(this, false, true);
        List<RvTransientData> transientFiles = new ArrayList<>();
        
        for (SubscriptionObject so : subsTransientLoadedThisProject){
            RvTransientData data = so.getTransientData();
            // Data without a root group has nothing loaded and is left out.
            if (data != null && data.getRootGroup() != null){
                transientFiles.add(data);
            }
        }
        
        RvTransientDataManager.writeTransientData(transientFiles, destinationFileName, transientVersionId);
    }
    
    
    @Override
    public boolean writeProject() {
        // Writes the `MYP` format into the project path.
        return writeLaunchFile(MySurvey_ProjectLaunchFile.OutputFormat.MYP, getPath());
    }

    /**
     * write the launcher file of the project.
     * 
     * @param format       : output format of the launch file.
     * @param pathParent   : project parent path.
     * 
     * @return returns true if writting succed.
     */
    public boolean writeLaunchFile(MySurvey_ProjectLaunchFile.OutputFormat format, Path pathParent) {
        
        // Unlike `saveLaunchFile`, this neither generates a missing ID nor renames a legacy XML.
        // It also sets the upgrade feature date from the secured-launch-file reason before
        // writing.
        File file = pathParent.resolve(format.getDefaultFileName()).toFile();
        
        MySurvey_ProjectLaunchFile mySurveyLaunch = new MySurvey_ProjectLaunchFile(file, false, isSiteMode());
        mySurveyLaunch.setUpgradefeatureDate(ProjectLaunchControl.ProjectUpdateReasonEnum.SECUREDLAUNCHFILE.getName());

        return mySurveyLaunch.writeMySurveyProjectLaunchFile(this, file, format);
    }


    @NotNull public Map<String, String> getAdditionalLaunchVariables() {
        // Without a launch file, a new empty map is returned instead of null.
        if (getProjectLaunchFile() != null){
            return getProjectLaunchFile().get_addedLaunchVariables().toMap();
        }
        return new HashMap<>();
    }
    
}
