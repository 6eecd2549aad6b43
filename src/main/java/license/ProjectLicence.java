/*
 * Decides whether a licence-protected survey project may be opened. It finds a .lic file in the
 * project's data folder, loads it through ProductLicense into a LicenceInformation, and runs it
 * through a chain of checks in the main constructor. Each failed check shows a French error dialog
 * and returns early. So the allowed flag, which starts false, becomes true only when every check
 * passes or the project needs no licence. The one-argument constructor only loads licence data
 * without any check, and the static loader, padding and disk-serial helpers can be called on their
 * own.
 */
package license;

import app.project.MySurveyProject;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.ValidationStatus;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import rv3D.Nullable;

import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class ProjectLicence {
    	/**
    	 * Warning window in days: a licence with this many days or fewer left triggers the expiry
    	 * warning, and a negative count blocks the project.
    	 */
    	private final long m_remainingDaysWarning = 10;
    	private static final ProductLicense.Product PROJECT_PRODUCT = ProductLicense.Product.MYSURVEYPROJECT;
    /**
     * Passed to ProductLicense.checkCustomFeatures at the end of loadProjectLicenceFile.
     */
    static public final boolean listAvailableFeaturesOnCheck = false;

    
    /**
     * Stays false unless the main constructor reaches its last step or the project does not need a
     * licence; callers read it through isProjectAllowed.
     */
    private boolean m_isProjectAllowed = false;
    
    


    public boolean isProjectAllowed() {	return m_isProjectAllowed; }
    private void setProjectAllowed(boolean ok) { m_isProjectAllowed = ok; }


    //******************************************************************
    //**********************      fields    ******************************
    //******************************************************************
    private LicenceInformation m_licenceInfo;
    public LicenceInformation getLicenceInfo() {
	return m_licenceInfo;
    }

    public void setLicenceInfo(LicenceInformation licenceInfo) {
        this.m_licenceInfo = licenceInfo;
    }

    //**************************************************************************
    //**************************************************************************
    //************************      constructeurs     **************************
    //**************************************************************************
    //**************************************************************************
    public ProjectLicence(Window parent, RvConfiguration config, MySurveyProject project) {
        // Gives the dialogs below an owner window, which ProtectionCodeDialog takes as its parent.
        if (parent==null) parent=new JFrame();
	setProjectAllowed(false);
	if (!project.isSecureWithLicence()) {
	    // licence not required
	    setProjectAllowed(true);
	    return;
	}
	// licence required

	File licenceFile = null;
	Path psLic = project.getPathData();
	// Only one .lic file is used; with none, the user is told which folder to copy one into and
	// the project stays blocked.
	licenceFile = getLicenseFile(psLic.toFile());
	if (licenceFile == null) {
	    String msg = "Ce projet nécessite la présence d'une licence spécifique."+"\r\n\r\n";
	    msg = msg+"Si vous disposez d'une licence, copiez le fichier correspondant dans le dossier DATA du projet :"+"\r\n";
	    msg = msg + psLic+"\r\n\r\n";
	    msg = msg+"Sinon, veuillez prendre contact avec le responsable du projet."+"\r\n";
	    JOptionPane.showMessageDialog(parent, msg, "MySurvey - Absence de licence Projet", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());
	    return;
	}


	m_licenceInfo = loadProjectLicenceFile(parent, licenceFile);
	// loadProjectLicenceFile has already shown its own error when it returns null, so no further
	// message is needed here.
	if (m_licenceInfo == null) return;


	// check projectID
	if (m_licenceInfo.getSecureProjectID() == null || ! m_licenceInfo.getSecureProjectID().equals(project.getProjectID())) {
	    // A licence with no project ID counts as a mismatch and is reported as an unknown project.
	    String msg = "La licence sélectionnée ne concerne pas le projet en cours"+"\r\n\r\n";
	    msg = msg+"La licence a été établie pour le projet : "+"\r\n";
	    if (m_licenceInfo.getSecureProjectID() == null) msg = msg+"projet inconnu"+"\r\n";
	    else msg = msg + m_licenceInfo.getSecureProjectID()+"\r\n";
	    JOptionPane.showMessageDialog(parent, msg, "MySurvey - licence incompatible", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());
	    return;
	}

	License l4jLicense = m_licenceInfo.getL4jLicense();
	
	
	// A licence without text or without an expiry date is rejected before its ID, status and dates
	// are read, since those reads go through the text.
	if (l4jLicense.getLicenseText()==null || l4jLicense.getLicenseText().getLicenseExpireDate() == null) {
	    String msg = "La licence présente un problème."+"\r\n\r\n";
	    msg = msg+"Veuillez prendre contact avec le responsable du projet."+"\r\n";
	    JOptionPane.showMessageDialog(parent, msg, "MySurvey - Erreur de licence", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());
	    return;	    
	}
	else {
	    long licId = l4jLicense.getLicenseText().getLicenseID();
	    
	    ValidationStatus vs = l4jLicense.getValidationStatus();
	    // Any status other than LICENSE_VALID blocks the project, covering both the invalid and
	    // the expired cases named in the message.
	    if (vs.equals(ValidationStatus.LICENSE_VALID ) == false) {
		
		String msg = "La licence (id "+licId+") présente un problème. (Invalide ou Expirée)" +"\r\n";
		msg = msg + "\r\n";
		msg = msg+"Veuillez prendre contact avec le responsable du projet."+"\r\n";
		JOptionPane.showMessageDialog(parent, msg, "MySurvey - Erreur de licence", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());
		return;	    
	    }

	    Date licenceLimitDate = l4jLicense.getLicenseText().getLicenseExpireDate(); 
	    Date today = new Date();
	    // daysBetween rounds up, so a licence expiring 2.5 days from now gives 3 and one that
	    // expired half a day ago gives 0, which still only warns; the project is refused from -1
	    // on, that is once more than a full day has passed since expiry.
	    int remainingDays = daysBetween(today, licenceLimitDate);
	    if (remainingDays <= m_remainingDaysWarning) {
		    if (remainingDays < 0) {
			// licence expirée
			String msg = "La licence (id "+licId+") du projet a expiré." +"\r\n";
			msg = msg + "\r\n";
			msg = msg+"Veuillez prendre contact avec le responsable du projet afin de la prolonger."+"\r\n";
			JOptionPane.showMessageDialog(parent, msg, "MySurvey - Expiration de la licence projet", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());
			return;
		    }
		    else {
			String msg = "La licence projet (id "+licId+") va bientôt arriver à échéance. " +"\r\n";
			msg = msg + "\r\n";
			// Exactly 1 gets the last-day wording; 0 falls to the general branch and reads as zero
			// days left.
			if (remainingDays == 1) {
			    msg = msg+"C'est le dernier jour avant l'expiration de la licence Projet."+"\r\n";
			}
			else {
			    msg = msg+"Il reste "+remainingDays+" jours avant l'expiration de la licence Projet."+"\r\n";
			}
			// The warning does not stop the process; once it is closed the remaining checks still
			// run.
			JOptionPane.showMessageDialog(parent, msg, "MySurvey - Date d'expiration de la licence projet", JOptionPane.WARNING_MESSAGE, Rv_Resourceloader.getKeyIcon());
		    }
	    }
	}
	
	// disk check
	if (m_licenceInfo.getSecureWithHDSerial() != null && !m_licenceInfo.getSecureWithHDSerial().equals("") && !m_licenceInfo.getSecureWithHDSerial().equals("false")) {
	    // The disk check runs only when the licence's serial setting is present, non-empty and not
	    // the text false; the serial computed here must then equal it exactly, so the licence must
	    // hold the same eight-digit uppercase hex form that getHDSerial produces.
	    String rootpath = project.getPathAsString().substring(0, 2);
	    String serial = getHDSerial(project.getPath());
	    // A null serial, from an empty path or an I/O failure, is treated as a mismatch.
	    boolean ok=true;
	    if (serial == null)
		ok = false;
	    else if (! m_licenceInfo.getSecureWithHDSerial().equals(serial)) {
		ok = false;
	    }
	    if (!ok) {
		String msg = "Le disque contenant le projet n'est pas compatible avec cette licence."+"\r\n\r\n";
		msg = msg+"Veuillez prendre contact avec le responsable du projet afin d'obtenir un support adéquat."+"\r\n";
		JOptionPane.showMessageDialog(parent, msg, "MySurvey - Disque non autorisé", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());

		return;
	    }
	}
	
	// Ordinateurs autorisés
	if (m_licenceInfo.getSecureWithDomain() != null && !m_licenceInfo.getSecureWithDomain().equals("") && !m_licenceInfo.getSecureWithDomain().equals("false")) {
	    // The domain check uses the same present, non-empty, not-false rule; the host's DNS domain
	    // from the configuration is compared ignoring case, and a missing host domain becomes
	    // empty so it cannot match a non-empty licence domain.
	    String thisComputerDomain = config.get_HOSTCOMPUTER_DNSDOMAIN();
	    if (thisComputerDomain == null) {
		thisComputerDomain = "";
	    }
	    if (m_licenceInfo.getSecureWithDomain().equalsIgnoreCase(thisComputerDomain) == false) {
		String msg = "Cet ordinateur n'est pas autorisé par la licence du projet."+"\r\n\r\n";
		msg = msg+"Veuillez prendre contact avec le responsable du projet afin d'obtenir une licence adéquate."+"\r\n";
		JOptionPane.showMessageDialog(parent, msg, "MySurvey - Poste non autorisé", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());
		return;
	    }
	}
	
	// The code is only collected here and stored in the licence information; an empty or cancelled
	// entry leaves the project blocked, and this constructor does not compare it with the
	// licence's key string.
	if (m_licenceInfo.isSecureWithCode()) {
	    String codeString="";
	    ProtectionCodeDialog codeDialog = new ProtectionCodeDialog(parent);
	    codeString = codeDialog.showDialog();
	    if (codeString==null || codeString.equals("")) {
		return;
	    }
	    m_licenceInfo.setSecureCode(codeString);
	}


	// Reached only after every enabled check has passed.
	setProjectAllowed(true);
	return;
    }

    /**
     * Loads the licence data with no parent for error dialogs and runs none of the checks, so
     * isProjectAllowed stays false for this instance.
     */
    public ProjectLicence(File file) {
	m_licenceInfo = loadProjectLicenceFile(null, file);
    }
    
    /**
     * Returns the signed day count from d1 to d2, rounded up; for example 36 hours gives ceil(1.5)
     * = 2, and d2 one hour before d1 gives ceil(-0.04) = 0.
     */
    public int daysBetween(Date d1, Date d2){
	    double dayms = 1000.0 * 60.0 * 60.0 * 24.0;
	    double debms = d1.getTime();
	    double finms = d2.getTime();
	    int nbdays = (int) Math.ceil((finms - debms) / dayms);
	    return nbdays;
	}

    // licence : extension.lic
    public static final IRvFileExt EXT_LIC = new IRvFileExt.RvFileExt("lic");
    
    //***************************************************************
    private static File getLicenseFile (File projectDataFolder) {
	// Which file counts as first depends on the order RvUtilFile returns them in; an empty list
	// yields null.
	List<File> vFiles = RvUtilFile.findFilesByExt ( projectDataFolder, EXT_LIC, false);   
	return vFiles.isEmpty() ? null : vFiles.get(0); 
    }

    
    /**
     * Reads the whole file as text, has ProductLicense validate it for the project product, and
     * accepts it only when activation is completed or not required. Any other status, or a null
     * licence whose status then stays the LICENCE VIDE placeholder, shows an error and returns
     * null, as do read errors and other exceptions.
     */
    public static LicenceInformation loadProjectLicenceFile(Component parentFrame, File fileSelection) {
	License l4jLicense = null;
	if (fileSelection != null) {
	    String licenseTextInFile = null;
	    try {
		String activationStatus="LICENCE VIDE";

		licenseTextInFile = FileUtils.readFileToString(fileSelection);
		
		ProductLicense pl = new ProductLicense(licenseTextInFile, PROJECT_PRODUCT);
		l4jLicense = pl.validateLicense();

		if (l4jLicense != null) activationStatus = l4jLicense.getActivationStatus().toString();
		if (activationStatus.equals(ActivationStatus.ACTIVATION_COMPLETED.toString()) || 
			activationStatus.equals(ActivationStatus.ACTIVATION_NOT_REQUIRED.toString())) {
		} else {
			String msg = "Erreur lors de l'activation de la licence : " + activationStatus +"\r\n";
			JOptionPane.showMessageDialog(parentFrame, msg, "MySurvey - Erreur d'activation", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	    }
	    catch (IOException ex) {
		JOptionPane.showMessageDialog(parentFrame, "Erreur lors de la lecture de la licence ",
			"Erreur de licence", JOptionPane.ERROR_MESSAGE);
		return null;
	    }
	    catch (Exception ex) {
		JOptionPane.showMessageDialog(parentFrame, "Erreur de lecture de licence \n"+Rvlog.toString(ex),
			"Erreur de licence", JOptionPane.ERROR_MESSAGE);
		return null;
	    }
	}
	// here we have L4Jlicence , and file
	LicenceInformation licenceInfo=null;
	
	// Each licence setting comes from a custom feature of the licence, looked up by its
	// ProjectFeature name.
	String licProjectID =         ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.PROJECTID.name());
	String licCode      =         ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.LICCODE.name());
	String licDNS       =         ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.LICDNS.name());
	String licHWID      =         ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.LICHWID.name());
	String licKeyString=         ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.KEYSTRING.name());


	ValidationStatus vs = l4jLicense.getValidationStatus();
	String strVS = vs.toString();
	    // Without licence text no LicenceInformation is built, and null is returned after the
	    // feature check.
	    if (l4jLicense.getLicenseText() != null) {
		licenceInfo = new LicenceInformation(ProductLicense.Product.MYSURVEYPROJECT, l4jLicense, fileSelection);
		// The code requirement is on when the feature reads true or yes in any case; serial and
		// domain are copied only when present, and the constructor's null and empty checks then
		// skip those checks.
		licenceInfo.setSecureProjectID(licProjectID);
		// ici on prends tout en compte : code / serial / domain
		licenceInfo.setSecureWithCode((licCode.equalsIgnoreCase("true") ||licCode.equalsIgnoreCase("yes")));
		if (licHWID!=null) licenceInfo.setSecureWithHDSerial(licHWID);
		if (licDNS!=null) licenceInfo.setSecureWithDomain(licDNS);
		// The key string is padded to 44 characters before being stored.
		licKeyString = formatSecureStringtoMatchL4Jlimits(licKeyString);
		licenceInfo.setSecureString(licKeyString);
	    }
	ProductLicense.checkCustomFeatures(l4jLicense, listAvailableFeaturesOnCheck);
	return licenceInfo;
    }
    
    // pads the string with '=' up to 44 characters
    public static String formatSecureStringtoMatchL4Jlimits(String inputString) {
	if (inputString==null) return null;
	String rtn = inputString;
	// Appends one '=' per pass, so abc becomes abc followed by 41 '=' signs; strings already 44 or
	// longer are returned unchanged, and null stays null.
	while (rtn.length()<44) {
	    StringBuilder inputStringB = new StringBuilder();
	    inputStringB.append(rtn);
	    inputStringB.append("=");
	    rtn = inputStringB.toString();
	}
	return rtn;
    }
    
    /**
     * Returns the volume:vsn attribute of the file store holding the path's root as eight
     * uppercase hex digits, or null for a null or empty path or an I/O error, which is logged.
     */
    @Nullable
    public static String getHDSerial(Path path){
    	    	
    	if (RvUtil.isNullOrEmpty(path))
	    return null;

    	FileStore fs;
		try {
			fs = Files.getFileStore(path.getRoot());
			if (fs == null)
				return null;
	    	String result = fs.getAttribute("volume:vsn").toString();
	    	if (result == null)
	    		return null;
	    	
	        // The attribute is parsed as a decimal integer and turned into hex; for example 255
	        // becomes FF, then is left-padded to 000000FF, while a negative value already gives
	        // eight digits in two's complement, such as -1 giving FFFFFFFF.
	        int value = Integer.parseInt(result.trim());
	        // convert to hexadecimal
	        String hex = Integer.toHexString(value).toUpperCase();
	        while (hex.length()<8) {
		    StringBuilder stringBuilderForHex = new StringBuilder();
		    stringBuilderForHex.append("0");
		    stringBuilderForHex.append(hex);
		    hex = stringBuilderForHex.toString();
	        }
	        
	        return hex;

		} catch (IOException e1) {
			Rvlog.logger.error(e1);
		}
		return null;
    }

    
}
