/*
 * Builds a plain-text licence request that describes the current host, the licence it runs under
 * and one project. The request can be copied to the clipboard, opened as a mailto message, or
 * saved as a .lre file. getMailContent writes one "TAG:: value" line per field, and parseContent
 * reads the same lines back into the fields, so a saved file can be reloaded through the
 * file-taking constructor. The project-taking constructor fills the fields from the
 * configuration's licence manager and the host. Licence terms (days, limit date, DNS, hardware
 * serial, code flag) are set afterwards through setters and written out with the rest.
 */
package license;

import app.project.MySurveyProject;

import com.license4j.HardwareID;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import system.MySurveyConfiguration;

import util.logging.Rvlog;

public class LicenceRequest {
	/**
	 * Day-month-year pattern used both to write and to parse the LICDATE value, so both sides must
	 * keep the same pattern.
	 */
	public static final SimpleDateFormat licDateFormat = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Timestamp of the request. saveLicenceRequest strips its colons and replaces its space to
	 * build a file name.
	 */
	public static final SimpleDateFormat cryptDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	private String originAdminVersion="";
	private String originlicenceID="";	
	private String originlicenceUserFullName="";	
	private String originlicenceContactMail="";	
	private String originlicenceCompany="";     	
	private String hostComputerName="";     	
	private String hostUserName="";     	
	private String hostDomain="";    	
	/**
	 * Stays null unless a project or a PROJECTID line sets it; string concatenation then writes
	 * the text "null".
	 */
	private String projectID=null;
	private String HardwareIDString="";
	private String requestDateStr="";
	/**
	 * A value above zero is the only thing that makes getMailContent print licLimitDate, so
	 * licLimitDate must be non-null whenever this is positive, or formatting throws.
	 */
	private int licDays=0;
	private Date licLimitDate=null;
	private String licDNS="";
	private String licHDSerial="";
	private boolean lichasCode=false;
	private String secureString="";
	private String mailObject="<** MySurvey-Project licence request **>";
	private String mailadressForRequest="licenses@licensing.example";
	private Component parentWindow;
	private MySurveyConfiguration mySurveyConfig;
	private File licRequestFile=null;
	
	
	public LicenceRequest(Component parentFrame, MySurveyConfiguration config,String originAdminVersion){
		
			
	}
	
	/**
	 * Fields are filled only from the tags found in the file; the rest keep their defaults.
	 */
	public LicenceRequest(Component parentFrame, MySurveyConfiguration config,String originAdminVersion,File licRequestFile){
		this.licRequestFile=licRequestFile;
		loadFromLicenceRequest(licRequestFile);	
	}

	
	public LicenceRequest(Component parentFrame, MySurveyConfiguration config,String originAdminVersion,MySurveyProject project){
		this.parentWindow=parentFrame;
		this.mySurveyConfig=config;	
		this.originAdminVersion=originAdminVersion;	
		LicenseManager lic= config.getLicenseManager();
		this.originlicenceID=lic.getLicenseID();
		this.originlicenceUserFullName=lic.getUserField(LicenceInformation.LicenseUserField.USER_NAME);		
		this.originlicenceContactMail=lic.getUserField(LicenceInformation.LicenseUserField.USER_MAIL);
		this.originlicenceCompany=lic.getUserField(LicenceInformation.LicenseUserField.USER_COMPANY);
		this.hostComputerName=config.get_HOSTCOMPUTER_NAME();
		this.hostUserName=config.get_HOSTUSER_NAME();        
		this.hostDomain=config.get_HOSTCOMPUTER_DNSDOMAIN();
		this.projectID=project.getProjectID(true);
		// The hardware identifier comes from the license4j library, derived from the host name.
		this.HardwareIDString= HardwareID.getHardwareIDFromHostName();
		// Stamped once at construction, so repeated saves of the same request reuse the same file
		// name.
		requestDateStr=LicenceRequest.cryptDateFormat.format(new Date());		
		this.mailadressForRequest="licenses@licensing.example";
		this.mailObject="<** MySurvey-Project licence request **>";
		
	}
	
	public String getMailContent(){
		String content="";
		content=content+"\r\n";
		// The first line of the output is the subject marker, which lets a reader spot the request
		// inside a mail body.
		content=mailObject+"\r\n";
		String limiDateStr="";
		// With licDays 30 the value becomes "<limit date> (30)"; with 0 or less the LICDATE line
		// is left empty.
		if(licDays>0) limiDateStr=licDateFormat.format(licLimitDate)+" ("+licDays+")";
		content=content+"ADMINVER:: " + this.getOriginAdminVersion()+"\r\n";
		content=content+"DATE:: " + requestDateStr+"\r\n";
		// Written as user@domain\computer; parseContent splits this on "@" and then on the
		// backslash, so the order of these parts matters.
		content=content+"HOST:: " + hostUserName+"@"+hostDomain+"\\"+hostComputerName+"\r\n";
		content=content+"HOSTHID:: " + HardwareIDString+"\r\n";			
		content=content+"ADMINLIC:: " + originlicenceID+"\r\n";	
		// Name and company are joined with " - ", which the parser splits on "-".
		content=content+"LICUSER:: " + originlicenceUserFullName+" - "+originlicenceCompany+"\r\n";	
		content=content+"LICMAIL:: " +originlicenceContactMail+"\r\n";
		content=content+"PROJECTID:: " +projectID+"\r\n";
		content=content+"LICDATE:: " +limiDateStr+"\r\n";
		content=content+"LICDNS:: " +licDNS+"\r\n";
		content=content+"LICHWID:: " +licHDSerial+"\r\n";	
		content=content+"LICCODE:: " +lichasCode+"\r\n";

		content=content+"-----------------------------------------------------------"+"\r\n";		
		return content;
	}
		
	
	public void copyToClipboard(){
		String content = getMailContent();
		StringSelection stringSelection = new StringSelection(content);
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A null owner means no callback is made when another program takes over the clipboard.
		clpbrd.setContents(stringSelection, null);
	}
	
	
	/**
	 * Sends to the fixed request address, with the marker string as subject.
	 */
	public void sendMail() throws IOException,URISyntaxException{
		String content = getMailContent();
		sendMail( mailadressForRequest,  mailObject, content);
	}
	
	public void sendMail(String recipient, String subject, String body) throws IOException, URISyntaxException {
        // The recipient is inserted without encoding; the subject and body are percent-encoded so
        // that line breaks survive in the mailto URI.
        String uriStr = String.format("mailto:%s?subject=%s&body=%s", recipient, urlEncode(subject), urlEncode(body));
        // Hands the URI to the platform's default handler; Desktop throws
        // UnsupportedOperationException where browsing is not supported.
        Desktop.getDesktop().browse(new URI(uriStr));
    }
 
    private static final String urlEncode(String str) {
        try {
            // URLEncoder turns spaces into "+", which mail clients would show literally, so they
            // are rewritten as %20. UTF-8 is a charset every JVM must support, so the catch only
            // wraps a checked exception.
            return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
	
	
	/**
	 * Returns false at once for a null folder, without a dialog. The file is named
	 * computer_date-time.lre, with the colons removed and the space turned into "_", so
	 * "dd-MM-yyyy HH:mm:ss" becomes "dd-MM-yyyy_HHmmss".
	 */
	public boolean saveLicenceRequest(File basePath){
		boolean success=false;			
		if(basePath!=null){
			String rdate=requestDateStr.replace(":","");
			rdate=rdate.replace(" ", "_");
			String licRequestFileName=hostComputerName+"_"+rdate+".lre";
			String fname=basePath.getAbsolutePath()+File.separator+licRequestFileName;		
			try (FileWriter outFile= new FileWriter(fname)) {
				PrintWriter outFileprinter= new PrintWriter(outFile);
				String content = getMailContent();
				// println adds one more line separator after the content's trailing CRLF.
				outFileprinter.println(content);
				outFileprinter.close();
				// Updated only after a successful write, so a failed save keeps the previous file
				// reference.
				licRequestFile=new File(fname);
				success=true;
			} catch (IOException e) {
				// Message type 2 is JOptionPane.WARNING_MESSAGE.
				JOptionPane.showMessageDialog(parentWindow, "Impossible de sauvegarder la requête de licence dans :\n"+fname, "Erreur de sauvegarde", 2);	
				Rvlog.logger.error("Error in saveLicenceRequest : "+Rvlog.toString(e));
				success=false;
			}
		}
		return success;
	}
	

	/**
	 * A missing file is only logged, and the fields keep their values.
	 */
	public void loadFromLicenceRequest(File licRequestFile){
		String line=null;
		String tag="";	
		if(licRequestFile.exists()){
			try (FileReader fileReader = new FileReader(licRequestFile)) {
				BufferedReader bufferedReader= new BufferedReader(fileReader);
				parseContent(bufferedReader);
			} catch (Exception ex) {
				if(Rvlog.logger!=null) {	
					Rvlog.logger.error("Error on licence requestFile (Tag="+tag+") : "+licRequestFile.getAbsolutePath());
					Rvlog.logger.error(Rvlog.toString(ex));
				}else {
					System.err.println("Error on licence requestFile (Tag= "+tag+") : "+licRequestFile.getAbsolutePath());					
				}		
			}
		} else {
			if(Rvlog.logger!=null) {
				Rvlog.logger.error("Configuration file does not exist : "+licRequestFile.getAbsolutePath());		
			}else {
				System.err.println("Configuration file does not exist : "+licRequestFile.getAbsolutePath());			
			}		
		}
	}
	
	
	/**
	 * Unknown tags, and lines without "::" (the whole line then becomes the tag), match no case
	 * and are skipped. The reader is closed only when all lines have been read.
	 */
	public void parseContent(BufferedReader bufferedReader){
		String line=null;
		String tag="";
		try {
			if(bufferedReader!=null) {
				while ((line = bufferedReader.readLine()) != null) {
					// Only the first two pieces are used, so any text after a second "::" in a
					// value is dropped.
					String[] tmpSplit= line.split("::");
					if(tmpSplit.length>0){									
						tag=tmpSplit[0];	
						String dataStr="";
						if(tmpSplit.length==1){	// no value after the tag
							dataStr="";
						} else {	
							dataStr=tmpSplit[1].trim();
						}
						switch(tag) {
							case "ADMINVER":
								
								break;
							case "DATE":
								requestDateStr=dataStr;
								break;
							case "HOST": 
								// "user@dom\pc" gives user "user", domain "dom" and computer "pc";
								// a value without "@" sets only the user name.
								String[] tmpSplit2=dataStr.split("@");
								if(tmpSplit2.length>0) hostUserName=tmpSplit2[0].trim();
								if(tmpSplit2.length>1){ 
									String[] tmpSplit3=tmpSplit2[1].split("\\\\");
									if(tmpSplit3.length>0) hostDomain=tmpSplit3[0].trim();
									if(tmpSplit3.length>1) hostComputerName=tmpSplit3[1].trim();
								}
								
								break;
							case "HOSTHID":
								HardwareIDString=dataStr;
								break;
							case "ADMINLIC":
								originlicenceID=dataStr;
								break;
							case "LICUSER":
								tmpSplit2=dataStr.split("-");
								if(tmpSplit2.length>0) originlicenceUserFullName=tmpSplit2[0].trim();
								if(tmpSplit2.length>1) originlicenceCompany=tmpSplit2[1].trim();																
								break;
							case "LICMAIL":
								originlicenceContactMail=dataStr;
								break;
							case "PROJECTID":
								projectID=dataStr;
								break;	
							case "LICDATE":
								String dStr="";
								// "dd-MM-yyyy (30)" splits into the date and "(30)"; the digits
								// between the brackets give licDays 30. An empty value leaves
								// licDays unchanged and makes the date parse fail, which is logged
								// here.
								tmpSplit2=dataStr.split(" ");
								if(tmpSplit2.length>0) dStr=tmpSplit2[0].trim();
								if(tmpSplit2.length>1) {
									int idx1=tmpSplit2[1].indexOf("(");
									int idx2=tmpSplit2[1].indexOf(")");
									// A second part without brackets or digits throws, and the
									// outer catch stops reading the remaining lines.
									licDays= Integer.valueOf(tmpSplit2[1].substring(idx1+1, idx2).trim());
								}
								try {
									licLimitDate=licDateFormat.parse(dStr);
								} catch (Exception e) {
									Rvlog.logger.error("error while retrieving licence limit date ");
								}
								break;
							case "LICDNS":
								licDNS=dataStr;
								break;	
							case "LICHWID":
								licHDSerial=dataStr;
								break;		
							case "LICCODE":
								// Only "true", in any letter case, sets the flag; any other value
								// clears it.
								lichasCode=dataStr.toLowerCase().equals("true");
								break;		
						}							
					}
				}				
				bufferedReader.close();
				bufferedReader=null;
			}else {
				if(Rvlog.logger!=null) {
					Rvlog.logger.error("Configuration file does not exist : "+licRequestFile.getAbsolutePath());		
				}else {
					System.err.println("Configuration file does not exist : "+licRequestFile.getAbsolutePath());			
				}
			}
		}catch(Exception ex){
			Rvlog.logger.error("Error on licence requestFile (Tag="+tag+") : "+licRequestFile.getAbsolutePath());
			Rvlog.logger.error(ex.getStackTrace());			
		}
	}


	public int getLicDays() {
		return licDays;
	}


	/**
	 * A positive value also makes getMailContent format licLimitDate, so set the date as well.
	 */
	public void setLicDays(int licDays) {
		this.licDays = licDays;
	}


	public Date getLicLimitDate() {
		return licLimitDate;
	}


	/**
	 * Printed only while licDays is above zero.
	 */
	public void setLicLimitDate(Date licLimitDate) {
		this.licLimitDate = licLimitDate;
	}


	public String getLicDNS() {
		return licDNS;
	}


	public void setLicDNS(String licDNS) {
		this.licDNS = licDNS;
	}


	public String getLicHDSerial() {
		return licHDSerial;
	}


	public void setLicHDSerial(String licHDSerial) {
		this.licHDSerial = licHDSerial;
	}


	public boolean isLichasCode() {
		return lichasCode;
	}


	public void setLichasCode(boolean lichasCode) {
		this.lichasCode = lichasCode;
	}


	public File getLicRequestFile() {
		return licRequestFile;
	}


	public void setLicRequestFile(File licRequestFile) {
		this.licRequestFile = licRequestFile;
	}


	public String getSecureString() {
		return secureString;
	}


	public void setSecureString(String secureString) {
		this.secureString = secureString;
	}


	public String getProjectID() {
		return projectID;
	}


	public String getOriginlicenceID() {
		return originlicenceID;
	}


	public String getRequestDateStr() {
		return requestDateStr;
	}


	public String getHostComputerName() {
		return hostComputerName;
	}


	public String getHostUserName() {
		return hostUserName;
	}


	public String getHostDomain() {
		return hostDomain;
	}

	/**
	 * Feeds the ADMINVER line of getMailContent.
	 */
	public String getOriginAdminVersion() {
		return originAdminVersion;
	}

	public void setOriginAdminVersion(String originAdminVersion) {
		this.originAdminVersion = originAdminVersion;
	}

}
