package license;

import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import license.ProductLicense.Product;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.RvUtilFile;
import util.components.RvIconHelper;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

public class LicenceInformation 
{
    private Component parentFrame = null;
    
    /** liste les features disponibles lors du controle de la licence */
    public boolean listAvailableFeaturesOnCheck = true;
    
    private License l4jLicense;
    private File licenceFile = null;
    
    // liste des constantes possibles
    /** Extension de fichier de licence */
    public static final String LICFILEEXT = ".MSlic";

    /** Suffixe du fichier contenant la clef de licence juste */
    public static final String LICSUFFIX_KEY = "_Key" + LICFILEEXT;
    
    /** Suffixe du fichier contenant le texte de la licence */
    public static final String LICSUFFIX_TEXT = "_Text" + LICFILEEXT;
    
    /** Suffixe des fichiers de licence quand une licence existe dans le app path */
    public static final String LICSUFFIX_TRUSTED = "_Trust";

    private Product currentProduct;
    
    LicenceVersion m_LicencedVersion = LicenceVersion.UNDEFINED;

    public void setL4jLicense(
			License lic) {
    	l4jLicense = lic;
	}

	public License getL4jLicense() {
		return l4jLicense;
	}
	
	public void setlicenceFile(
			File file) {
		licenceFile = file ;
	}

	public File getlicenceFile() {
		return licenceFile;
	}

	/** indique le produit en cours */
	public Product getCurrentProduct() {
		return currentProduct;
	}

	public LicenceVersion get_LicencedVersion() {
		return m_LicencedVersion;
	}

	public void set_LicencedVersion(LicenceVersion licencedVersion) {
		this.m_LicencedVersion = licencedVersion;
		RvFunctionManager.set_versiontype(m_LicencedVersion);
	}

	/** indique si le dossier de licence est accessible en écriture */
	private boolean licenceFolderIswritable = false;		
	public boolean isLicenceFolderIswritable() {
		return licenceFolderIswritable;
	}

	/** Le nom de fichier du fichier de clef */
	private File licenceKeyFileOnDisk = null;
	public File getLicenceKeyFileOnDisk() {
		return licenceKeyFileOnDisk;
	}

	private File licenseTextFileOnDisk = null;
	public File getLicenceTextFileOnDisk() {
		return licenseTextFileOnDisk;
	}
	
	/** la description associee a la license */
	private String licenseDescription = "";

	/** le nom complet de la licence */
	public String getLicenseDescription() {
		return licenseDescription;
	}
	
	/** Le nom de fichier du fichier de texte licence */
	private String m_licenceFileName = "";
	public String getLicenceFileName() {
		return m_licenceFileName;
	}
	
	/** le nom de la licence sur le programpath => prioritaire sur toutes les autres !
	 * Si trouvée MySurvey.lic => LicenceVersion.EDFAVANCEE */
	
	private static String m_LicenseApplicationName = "MySurvey.lic";
	private static String DateString_AddedVersionCheckFromLicence = "23.04.2017 00:00";
	private LicenceVersion versionType_onDISK = null;
	private LicenceVersion versionType_fromProgramPath = null;
	public LicenceVersion getVersionFromProgramPath() {
		return versionType_fromProgramPath;
	}

	private LicenceVersion versionType_selected = null;
	public LicenceVersion getVersionTypeSelected() {
		return versionType_selected;
	}

	public void setVersionTypeSelected(LicenceVersion versionType_selected) {
		this.versionType_selected = versionType_selected;
	}

	/** indique si la licence doit etre mise a jour, et si c'est obligatoire */
	private boolean licenseNeedsUpdate = false;
	private boolean licenseUpdateIsMandatory = false;
	
	public boolean licenseNeedsUpdate() {
		return licenseNeedsUpdate;
	}
	
	private String licenceKeyString;
	public String getLicenceKeyString() {
		return licenceKeyString;
	}
	
	/* icone relativement a la licence */
	private static Icon keyIcon = RvIconHelper.setImageIcon("icons/dialogues/", "key-icon.png", 24);

	public LicenceInformation(Product product, License l4jLicense, File licenceFile) {
		currentProduct = product;
		this.l4jLicense = l4jLicense;
		this.licenceFile = licenceFile;
	}

	public LicenceInformation(Product product) 
	{
		this.currentProduct = product;
	}

	private boolean m_isForced;

	/** Verifie la licence d'entree d'application */
	public boolean check_Licence_ONLAUNCH(
			MySurveyConfiguration mySurveyConfig,
			boolean forcedisplayLicensingDialog)
	{
		JFrame parent = new javax.swing.JFrame();  
		this.parentFrame = parent ;
		
		// cherche les clefs depuis le disque
		checkLicense_FromDisk(parent, mySurveyConfig);

		boolean allowedtoContinue = true;
		boolean bDisplayLicensingDialog = false;
		
		l4jLicense = checkLicense(parent);
		
		bDisplayLicensingDialog = forcedisplayLicensingDialog;
		
		if (l4jLicense != null)
		{
			String licString =  l4jLicense.getLicenseString();
			if (licString == null) licString = "null string !";
			else if (licString.indexOf(")") > -1) licString = licString.substring(0,licString.indexOf(")")  + 1);
			
			Rvlog.logger.info("Licensing: " + licString);

			if (!LicenseManager.domainIsAllowed(mySurveyConfig.get_HOSTCOMPUTER_DNSDOMAIN()))
			{
				// clef non reconnue
				return false;
			}
			else if (l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_VALID)
			{
				// licence valide mais activation requise
				if (l4jLicense.isActivationRequired()|| (l4jLicense.getLicenseActivationDaysRemaining(null) ==0))
					{
						bDisplayLicensingDialog = true;
						Rvlog.logger.info("License needs activation...");

						String str1 = Translation.getString("MySurvey_Application.ttc.28");
						JOptionPane.showMessageDialog(parent, 
								str1,
								Translation.getString("MySurvey_Application.ttc.25"),
								JOptionPane.WARNING_MESSAGE);
					}
			}
			else if (l4jLicense.getValidationStatus() == null )
			{
				// clef non reconnue
				Rvlog.logger.info("License is not valid.");

				String licenceError1 = Translation.getString("MySurvey_Application.ttc.30");
				String licenceError2 = Translation.getString("MySurvey_Application.ttc.licenceError2");
		    	JOptionPane.showMessageDialog(parent, 
		    			licenceError1, 
		    			licenceError2,
						JOptionPane.ERROR_MESSAGE);
		    	bDisplayLicensingDialog = true;
			}
			else
			{
				String message = "";
				String title = "";
		
				if (l4jLicense.getValidationStatus()== ValidationStatus.LICENSE_EXPIRED 
						|| l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_MAINTENANCE_EXPIRED)
				{
					
					String dstr = new SimpleDateFormat("dd-MM-yyyy").format(l4jLicense.getLicenseText().getLicenseExpireDate());
							
					message = Translation.getString("MySurvey_Application.ttc.32") + " " + dstr + ". \r\n\r\n";
					title = Translation.getString("MySurvey_Application.ttc.34");

		        	Rvlog.logger.info("License has expired on " + dstr);
				}
				else
				{
					message = Translation.getString("MySurvey_Application.ttc.35") + l4jLicense.getValidationStatus() + ")";
					title = Translation.getString("MySurvey_Application.ttc.licenceError2");
					Rvlog.logger.info(message);
				}
				
	        	Rvlog.logger.info("No fallback allowed.");

				message += Translation.getString("Licensing.ttc.Error1");
		    	JOptionPane.showMessageDialog(parent, 
		    			message,
		    			title,
						JOptionPane.WARNING_MESSAGE);
		    	bDisplayLicensingDialog = true;
			}
		}
		else
		{
			// Licence pas trouvée !
			if (mySurveyConfig.get_PROMPT_FORLICENCE()) bDisplayLicensingDialog = true;
		}
		
		if (bDisplayLicensingDialog)
			MySurveyLicenceUtility.displayLicenseDialog (parent, mySurveyConfig);

		boolean licenseAllowed = mySurveyConfig.getLicenseManager().isLicenseAllowed() ;

		if (this.get_LicencedVersion()==null 
				|| this.get_LicencedVersion()==LicenceVersion.UNDEFINED 
				|| !licenseAllowed	)
			{
				allowedtoContinue = false;
				Rvlog.logger.info ("Licensing failed. Closing");
			} 
		
    	return allowedtoContinue;
	}

	/** cherche les fichiers de licence */
	public boolean checkLicense_FromDisk(Component parentFrame,
			MySurveyConfiguration mySurveyConfig) 
	{
		// initialisation a no licence
		this.parentFrame = parentFrame;
		versionType_fromProgramPath = LicenceVersion.UNDEFINED;
		
		Path licensePath = RvUtilFile.PATH_EMPTY;
		String licenseDependencyName;
		String trustedLicenceSuffix = "";
		
		switch (this.getCurrentProduct()) 
		{
		case MYSURVEYADMIN:
			licenseDependencyName = Product.MYSURVEYADMIN.getLicFilePrefix();
			licensePath = mySurveyConfig.get_LICENSE_PATH();
			break;
			
		default:
			licenseDependencyName = mySurveyConfig.getLicensePrefix();
			licensePath = mySurveyConfig.get_LICENSE_PATH();

			// si un licence existe dans le app path
			// => cette licence est prioritaire
			if (isLicenseFileInApplicationPath (mySurveyConfig))
				{
				trustedLicenceSuffix = LicenceInformation.LICSUFFIX_TRUSTED;
				}
			
			break;
		}

		File fileTest = licensePath.toFile();
		
		this.licenceFolderIswritable =true;
		if (!fileTest.exists()) 
			{
				if (!fileTest.mkdirs())
					{
					String msg11= Translation.getString("LicenseKeyGUI.ttc.0");
					JOptionPane.showMessageDialog(parentFrame, msg11 + licensePath 
						, Translation.getString("LicenseKeyGUI.ttc.1"), JOptionPane.ERROR_MESSAGE);
					this.licenceFolderIswritable=false;
					}
		 	}
		
		this.licenceKeyFileOnDisk = licensePath.resolve(licenseDependencyName + trustedLicenceSuffix + LicenceInformation.LICSUFFIX_KEY).toFile();
		this.licenseTextFileOnDisk = licensePath.resolve(licenseDependencyName + trustedLicenceSuffix + LicenceInformation.LICSUFFIX_TEXT).toFile();

		return isLicenceFolderIswritable();
	}

	/** indique si un fichier de licence existe dans le dossier de l'application */
	public boolean isLicenseFileInApplicationPath(MySurveyConfiguration mySurveyConfig) 
	{
    	// prend le fichier de licence du texte du Fallback
	    // => prioritaire pour le moment
	    m_licenseTextFileOnProgramPath = mySurveyConfig.get_APPLICATION_DATAPATH_STRING()+ m_LicenseApplicationName ;
	    File fileTest = new File (m_licenseTextFileOnProgramPath);
	    
		if (fileTest.exists())
			{
			versionType_fromProgramPath = LicenceVersion.EDFAVANCEE;
			return true;
			}
	    
	    return false;
		
	}

	/** le nom de la licence sur le programpath => prioritaire sur les autres */
	private String m_licenseTextFileOnProgramPath =null;

	/** Vérifie que la licence est présente, et si le POSTE AUTORISE LA LICENCE
	 * @param parentFrame
	 * @return la licence trouvée, ou null
	 */
	public License checkLicense(Component parentFrame)
	{       
    	try
	    {
    		// met a jour m_licenceFileName
		    boolean licenseFileExist = false;
	    	
	    	String licFileString = "";
	    	String licenseTextString = "";
	    	m_licenceFileName ="";
	    	
	    	boolean readLicenceFromprogramPath = false;
	    	
	    	// la premiere clef testée est celle qui est au niveau du programpath
	    	if (LicenceVersion.isEDFLicenceVersion (versionType_fromProgramPath))
		    	{
		    	// la clef au nievau du programpath existe :
		    	// => on l'utilise automatiquement
		    	readLicenceFromprogramPath = true;
				licenseFileExist = true;
				m_licenceFileName = m_licenseTextFileOnProgramPath;
		    	File progamPathlicfile = new File (m_licenseTextFileOnProgramPath);
				licFileString = FileUtils.readFileToString(progamPathlicfile); 
				licenseTextString = licFileString;
				
				versionType_selected = versionType_fromProgramPath;
				
		    	if (this.licenseTextFileOnDisk.exists())
			    	{
			    	// la clef au niveau du disque existe aussi
			    	// => met à jour la versionType en fonction
					licFileString = FileUtils.readFileToString(this.licenseTextFileOnDisk); 
					versionType_onDISK = LicenceVersion.EDFSTANDARD;

			        if (licFileString.startsWith("**"))
				        {
						// le fichier contient le tag de version
						versionType_onDISK=LicenceVersion.getFromHeaderString(licFileString);

						// si la versionType n'est pas une version du programpath
						// => c'est une clef pour un autre produit
						if (!LicenceVersion.isEDFLicenceVersion(versionType_onDISK))
						{
						// on force à la version standard
						versionType_onDISK = LicenceVersion.EDFSTANDARD;
						}
					} else licenseTextString = licFileString;
								
			    	versionType_selected = versionType_onDISK;

			    	Rvlog.logger.info("Licence text file check " + versionType_selected.getName() + " found : " + m_licenceFileName);
			    	}
		    	} 

	    	else 
		    	{
		    	// la clef au nievau du programpath n'existe pas :
			    versionType_onDISK = LicenceVersion.UNDEFINED;
		    	m_licenceFileName = licenseTextFileOnDisk.getAbsolutePath();
	
		    	if (this.licenseTextFileOnDisk.exists())
			    	{
					licenseFileExist = true;
	
					int beginIndex = 0;
							
					licFileString = FileUtils.readFileToString(this.licenseTextFileOnDisk); 
					
			        if (licFileString.startsWith("**"))
				        {
						/** le fichier contient le tag de version en plus */
						versionType_onDISK = LicenceVersion.getFromHeaderString(licFileString);

					// Recherche le debut du texte : 
					beginIndex = licFileString.lastIndexOf("**");
					// ajoute 4 pour retirer les ** + une entrée et un signe
					if(licFileString.length() > beginIndex + 4)
				        	licenseTextString = licFileString.substring(beginIndex + 4);
					else licenseTextString = "";
				
					}  else licenseTextString = licFileString;
					
			    	// reporte la version management sur le système
			    	versionType_selected = versionType_onDISK;

			    	Rvlog.logger.info("License text file check " + versionType_selected.getName() + " found : " + m_licenceFileName);
			    	}
				}
	        
				if (licenseFileExist)
			    	{
				    // cherche la description de la licence dans l'entete du texte
	        		if(licenseTextString.startsWith("#"))
	        			{
	        			String[] tmpSplit = licenseTextString.split(" ");
	        			if (tmpSplit.length>4)
	        				{
	        				if(tmpSplit[1].equals("MySurvey"))
	        					{
	        	        			licenseDescription =  tmpSplit[2] + " " + tmpSplit[3];
	        					}        				
	        				}
	        			}

					if(licenseTextString.equals(""))
					{
						this.l4jLicense = null;
					}
					else
				        {
						ProductLicense productLicense = new ProductLicense(licenseTextString, currentProduct);
			        	l4jLicense = productLicense.validateLicense(false);
						
			        	// gestion des licences dépendantes d'une feature...
			        	if (!readLicenceFromprogramPath)
				        	{
			        		// verifie que la licence future ne depend pas d'une feature donnee
			        		LicenceVersion checklicenceFromFeature = ProductLicense.CheckLicenceFromCustomFeature(l4jLicense);

				        	if (checklicenceFromFeature != versionType_selected)
				        		{

				        		// update version to feature version
				        		if (checklicenceFromFeature!=null)
				        			{
			        				Rvlog.logger.error("Warning : the local licence "+versionType_selected.getName()+
				        					" does not match the one from the feature ("+checklicenceFromFeature.getName()+")");
			        			}
			        			else Rvlog.logger.error("Warning : there was no previous licence");
				        		
				        		// gere la licence
				        		if (l4jLicense!=null && l4jLicense.getLicenseText() != null)
				        			{
					        			LicenseText licenseText = l4jLicense.getLicenseText();
				        						        				
				        				Long generationDateLong = licenseText.getLicenseGenerationDateTime();
					        			if (generationDateLong != null)
					        				{
					        				Date generationDate_DATE = new Date(generationDateLong);
					        				Rvlog.logger.error("generationDate : "+ generationDate_DATE);
					        				Date dateAddedVersionCheckFromLicence = new Date();
					        				try {
												dateAddedVersionCheckFromLicence = RvUtilDate.getFormatShortFR().parse(DateString_AddedVersionCheckFromLicence);
											} catch (ParseException e) {
				        						Rvlog.logger.error("error while parsing the date : " + DateString_AddedVersionCheckFromLicence);
											}
					        				
					        				licenseNeedsUpdate = true;
					        				if (generationDate_DATE.compareTo(dateAddedVersionCheckFromLicence)>0)
					        					{
					        					licenseUpdateIsMandatory = true;
					        					}
					        				else licenseUpdateIsMandatory = false; // comportement classique = update
					        				}
			        					
				        				if (licenseUpdateIsMandatory)
				        					{
					        				String title = Translation.getString("LicenseKeyGUI.ttc.licenceMismatch1");
					        				String msg = MessageFormat.format(Translation.getString("LicenseKeyGUI.ttc.licenceMismatch2"), versionType_selected,checklicenceFromFeature);
					        				JOptionPane.showMessageDialog(parentFrame,
					            					msg ,
					            					title,
					            					JOptionPane.WARNING_MESSAGE, keyIcon);
					        				Rvlog.logger.error(MessageFormat.format("The licence is updated from {0} to {1} ",versionType_selected,checklicenceFromFeature) );
					        				
					        				versionType_selected = checklicenceFromFeature;
	
					        				// on écrit dans le fichier de texte de licence la propriété de version :
					        				writeLicencefile (licenseTextFileOnDisk, versionType_selected.getName(), l4jLicense.getLicenseString());				        					
				        					}
				        				else
				        					{
						        			// met juste un message d'information
					        				String title = Translation.getString("LicenseKeyGUI.ttc.licenceUpdate1");
					        				String msg = Translation.getString("LicenseKeyGUI.ttc.licenceUpdate2");
	
					        				JOptionPane.showMessageDialog(parentFrame,
					            					msg ,
					            					title,
					            					JOptionPane.INFORMATION_MESSAGE, keyIcon);
				        					}
				        			}
				        		else
				        			Rvlog.logger.error("Error : Not able to get licence feature ! textString= " + licenseTextString );
				        		}
				        	}
				        
					    	// Cherche la clef de licence si le fichier existe...
			            if (licenceKeyFileOnDisk.exists())
			            	{
							String keyFileString = FileUtils.readFileToString(this.licenceKeyFileOnDisk); 
							licenceKeyString = this.getLicenceKeyFromHeader(keyFileString);
			            	}
						}
					
					if (l4jLicense == null)
						{
						this.setL4jLicense(null);
						if (versionType_fromProgramPath != LicenceVersion.UNDEFINED)
							{
							versionType_fromProgramPath = LicenceVersion.UNDEFINED;
							versionType_selected = LicenceVersion.UNDEFINED;
							}
	
						this.set_LicencedVersion(versionType_selected);
	
						}   	
					else
					{
						this.set_LicencedVersion(versionType_selected);
					    ProductLicense.checkCustomFeatures(l4jLicense, listAvailableFeaturesOnCheck);
						this.setL4jLicense(l4jLicense);
					}
	
					return l4jLicense;
		        } 
	    }
	    catch (IOException ex) 
	    	{
		    Rvlog.logger.warn(ex); 
	    	}    
    
	    // 
	    // Pas de fichier texte de licence : on cherche le fichier de clef
	    //
	    
    	try
	    {
	    	if (this.licenceKeyFileOnDisk.exists())
	    	{
			String keyFileString = FileUtils.readFileToString(this.licenceKeyFileOnDisk); 

			// Cette fois c'est bien la version du fichier de clef
			versionType_onDISK = LicenceVersion.getFromHeaderString(keyFileString);
			versionType_selected = versionType_onDISK;

			licenceKeyString = this.getLicenceKeyFromHeader(keyFileString);
			
	    	Rvlog.logger.info("Licence key file check : " + " " + versionType_selected.getName() + " found : " + licenceKeyFileOnDisk);

		    String licenceProductOption = ProductLicense.hardwareIDMethod;
			ProductLicense productLicense = new ProductLicense(licenceKeyString, 3, licenceProductOption, getCurrentProduct());
        	l4jLicense = productLicense.validateLicense();
			this.set_LicencedVersion(versionType_selected);
			}
	    	return l4jLicense;
	    }
	    catch (IOException ex) 
	    	{
		    Rvlog.logger.error(ex); 
	    	return null;
	    	}  
    }

	public void forceLicense(
			License lic, 
			LicenceVersion val) {
    	l4jLicense = lic;
    	versionType_fromProgramPath = val;
    	versionType_selected = val;
    	versionType_onDISK = val;
		this.set_LicencedVersion(val);
		m_isForced = true;
		
	}

	/** ecrit le fichier de licence et retourne si l'ecriture s'est bien passee */
	public boolean writeLicencefile (
			File file,
			String versiontype,
			String key)
		{
		if (m_isForced)	return true;

		try (FileWriter licFile = new FileWriter(file, false))
		{
	        PrintWriter outLicFile = new PrintWriter(licFile);
	        
	        // ecrit le header
	        outLicFile.println(getFileHeaderFromLicenceString(versiontype));

	        // ecrit la licence
	        outLicFile.print(key);
	        
	        // ferme le fichier
	        outLicFile.close();
	        
	        Rvlog.logger.info("Ecriture du fichier de licence " + versiontype + " : " + file.getAbsolutePath());
	        
	        return true;
		} catch (IOException e) 
			{
	        Rvlog.logger.error ("Erreur \u00e0 l'\u00e9criture du fichier de licence " + versiontype + " : " + file.getAbsolutePath());
			Rvlog.logger.error(e);
	        String msg = Translation.getString("MySurvey_Application.ttc.licenceError3") + "\n" + file.getAbsolutePath();
			JOptionPane.showMessageDialog(parentFrame, 
					msg, 
					Translation.getString("LicenseKeyGUI.ttc.1"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	public static String getFileHeaderFromLicenceString (String versiontype)
		{
		final String LABEL_CURRENT_VERSION2 = "** VERSION=";
		return LABEL_CURRENT_VERSION2 + versiontype+ " **";
		}

	public static String getLicenceStringFromFileHeader (String fileHeader)
		{
		final String LABEL_CURRENT_VERSION2 = "** VERSION=";
		
		int i = LABEL_CURRENT_VERSION2.length();
		int j = fileHeader.indexOf(" **", i);
		String licenceString = fileHeader.substring(i, j);
		return licenceString;
		}

	public String getLicenceKeyFromHeader (String licFileString)
		{
    	String licFileKey = "";

    	if (licFileString == null) return "";
    	
        if (licFileString.startsWith("**"))
	        {
	        int beginIndex;
			// donc VERSION déjà ajouté
			// Recherche le debut du texte : 
			beginIndex = licFileString.lastIndexOf("**");
			// ajoute 4 pour retirer les ** + une entrée et un signe
			if(licFileString.length() > beginIndex + 4)
		    	licFileKey = licFileString.substring(beginIndex + 4);
	       	}  else licFileKey = licFileString;
        
		return licFileKey;
		}

	private boolean secureWithCode =  false;
	private String secureCode = null;
    private String secureProjectID = null;

	private String secureWithHDSerial = null;
	private String secureWithDomain = null;
	private String secureString = null;

	public boolean isSecureWithCode() {
		return secureWithCode;
	}
	public void setSecureWithCode(boolean secureWithCode) {
		this.secureWithCode = secureWithCode;
	}
	public String getSecureWithHDSerial() {
		return secureWithHDSerial;
	}
	public void setSecureWithHDSerial(String secureWithHDSerial) {
		this.secureWithHDSerial = secureWithHDSerial;
	}
	public String getSecureWithDomain() {
		return secureWithDomain;
	}
	public void setSecureWithDomain(String secureWithDomain) {
		this.secureWithDomain = secureWithDomain;
	}
	public String getSecureString() {
		return secureString;
	}
	public void setSecureString(String secureString) {
		this.secureString = secureString;
	}
	public String getSecureProjectID() {
		return secureProjectID;
	}
	public void setSecureProjectID(String secureProjectID) {
		this.secureProjectID = secureProjectID;
	}

	public String getSecureCode() {
		return secureCode;
	}
	public void setSecureCode(String secureCode) {
		this.secureCode = secureCode;
	}
	
//***************** gestion coordonnées client  */
	public enum LicenseUserField {USER_NAME, USER_MAIL, USER_COMPANY };

	public String getUserInfoField(
			LicenseUserField field) {
		if (l4jLicense==null) return "";
		
		LicenseText text = l4jLicense.getLicenseText();
		if (text==null) return "";
		
		switch (field)
			{
			case USER_NAME:
				return text.getUserFullName()!=null?text.getUserFullName():"";
			case USER_MAIL:
				return text.getUserEMail()!=null?text.getUserEMail():"";
			case USER_COMPANY:
				return text.getUserCompany()!=null?text.getUserCompany():"";
			default:
				break;	
			}
		
		return "";
	}

	public License manageNewKey(
			String keyString) {

    	licenseNeedsUpdate = false;

        versionType_selected = LicenceVersion.UNDEFINED;

        // on verifie la licence avec cet ID Materiel
	    keyString = keyString.trim();
	    
	    String licenceProductOption = ProductLicense.hardwareIDMethod;
		ProductLicense productLicense = new ProductLicense(
				keyString, 
				3, 
				licenceProductOption, 
				this.getCurrentProduct());
    	License l4jLicense = productLicense.validateLicense();
    	
    	return l4jLicense;
	}
	
	/** activation licence*/
	public void activateLicence() {
		
		License currentL4jLicense = getL4jLicense();
		
		if (currentL4jLicense!= null)
		{
			// verifie si la licence est valide
			// verifie si l'activation a ete faite !
			
			License activatedLicense = LicenseValidator.autoActivate(currentL4jLicense);
			
			if (activatedLicense.isActivationCompleted()||(!activatedLicense.isActivationRequired()))
				{
					// met à jour
					setL4jLicense(activatedLicense);
					
					// verifie que la licence future ne depend pas d'une feature donnee
					LicenceVersion checklicenceFromFeature = ProductLicense.CheckLicenceFromCustomFeature(activatedLicense);
					
					if (checklicenceFromFeature != versionType_selected)
						{
						// update version to feature version
						Rvlog.logger.error ("Warning : the local licence "+getVersionTypeSelected().getName()+
								" does not match the one from the feature ("+checklicenceFromFeature.getName()+")");
						Rvlog.logger.error ("The licence is updated to " + checklicenceFromFeature.getName());
						
				      	setVersionTypeSelected(checklicenceFromFeature);
	    			}

	    			this.set_LicencedVersion(getVersionTypeSelected());

      				String key = "ACTIVATION_NOT_REQUIRED";
      				if (activatedLicense.isActivationCompleted()) 
      					key = l4jLicense.getLicenseString();
      			
      				// met a jour le texte de la licence pour activation !
      				writeLicencefile(getLicenceTextFileOnDisk() ,getVersionTypeSelected().getName(), key );

      				ProductLicense.checkCustomFeatures(l4jLicense, listAvailableFeaturesOnCheck);
				}
			}
		
	}

}
