/*
 * Describes why a project may need updating, checks whether a project's path can be opened, and
 * sends an update request by mail. The reason is a static field shared by all instances and starts
 * as UNDEFINED. sendmailRequest builds a message body from the current main project's metadata and
 * the reason's index. It passes the body to mailto, which URL-encodes the subject and body and
 * opens the resulting mailto URI through the desktop browse action.
 */
package main.launch;

import app.project.MySurveyProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.project.IRvProject;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import license.MySurvey_versionInfo;

import system.MySurveyConfiguration;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class ProjectLaunchControl 
{
	/**
	 * Each constant pairs a lookup name with a readable reason and two presence flags. Enum
	 * constants are single shared instances, so setDateString changes the date for every user of
	 * that constant in the JVM.
	 */
	public enum ProjectUpdateReasonEnum
	{
		UNDEFINED("nothing","undefined",false,false,null),
		ADDROJECTPATH("AddProjectPath" , "managing data path updates" ,false,false,null),
		ADDROJECTID("AddProjectID" , "Add computed project ID" , true,false,null) ,
		GENERATING_LIGHTDEPTHBUFFER("lightDepthBuffer", "generating light depth buffers" , true, false, null),
		CONVERTING_TOMYSFORMAT("ConvertedToMysFormat" ,"Converting the locators to MYS format", false,false,null),
		CONVERTING_TOMYGFORMAT("ConvertedToMygFormat" ,"Converting the locators to MYG format", false,false,null),
		CRYPTING_SITESTRUCTURE("CryptingSiteStructure" ,"Converting the siteStructure XML file to a crypted version", true,true,null),
		SECUREDLAUNCHFILE("SecuredLaunchFile","managing the secured launch with optional linked contraints", true, true,null);








		private String reason = "" ;
		private String name = "";

		private boolean warnIfNotPresent = false ;
		private boolean blockIfNotPresent = false ;

		private String datestring = null ;

		/**
		 * The index is the declaration position, so reordering the constants changes the "Code"
		 * sent in the request mail.
		 */
		public int getIndex() {
			return this.ordinal() ;
		}
		public String getName() { return name ;}
		/**
		 * Returns the lookup name rather than the constant identifier. For example, ADDROJECTID
		 * prints as "AddProjectID".
		 */
		public String toString() { return name ; }
		public String getReason() { return reason; }

		public String getDateString() { return datestring; }
		public void setDateString(String d) { datestring = d;}


		public boolean warnIfNotPresent() { return this.warnIfNotPresent ; }
		public boolean blockIfNotPresent() { return this.blockIfNotPresent ; }

		ProjectUpdateReasonEnum (String nameParam, String reasonParam, boolean warnifNotpresentParam, boolean blockifNotpresentParam, String datestringParam)
		{
			this.name = nameParam ;
			this.reason = reasonParam ;
			this.warnIfNotPresent = warnifNotpresentParam ;
			this.blockIfNotPresent = blockifNotpresentParam ;
			this.datestring = datestringParam ;
		}


	    /**
	     * Matches against the lookup name, ignoring case. For example, "securedlaunchfile" gives
	     * SECUREDLAUNCHFILE, while null or an unknown text gives null.
	     */
	    public static ProjectUpdateReasonEnum fromName(String text) {
	        if (text != null) {
	          for (ProjectUpdateReasonEnum b : ProjectUpdateReasonEnum.values()) {
	            if (text.equalsIgnoreCase(b.name)) {
	              return b;
	            }
	          }
	        }
	        return null;
	      }
	}



		public static final String DateSinceProjectAccessConfigurationisRequired = "26/12/2014";




		private MySurveyConfiguration m_systemconfig = null;


		private static String dialogmsg = "";
		private static String dialogtitle = "";

		public static ProjectUpdateReasonEnum get_ProjectUpdateReason() { return  ProjectUpdateReason ; }
		private static ProjectUpdateReasonEnum ProjectUpdateReason = ProjectUpdateReasonEnum.UNDEFINED ;


		/**
		 * Per-instance manager, created empty by the constructor.
		 */
		public RvConfigurationManager ProjectUpdatesList;


		public ProjectLaunchControl (MySurveyConfiguration systemconfig)
		{
			this.m_systemconfig = systemconfig;
			ProjectUpdatesList = new RvConfigurationManager() ;
		}


		/**
		 * A null project is invalid, and a site-mode project is accepted without further checks.
		 * Any other project is valid only if an existing site structure file is found for it.
		 */
		public static boolean is_ProjectPathValid(IRvProject project)
		{

			if(project == null)
				return false;
			if(!project.isSiteMode())
			{
				if(RvSiteStructure.getExistingSiteStructureFile(project, false) == null)
					return false;
			}
			return true;
		}




		private boolean sendmailRequest()
		{
			// Uses the current manager's main project. Any exception while building the body or
			// calling mailto is caught, logged, and reported as false.
			MySurveyProject project = RvProjectManager.getCurrent().getMainProject(MySurveyProject.class);

			String mailSupportForProject = project.getProducerMail();

			String mailsubject = "Demande de mise à jour de projet mySurvey" ;

			try
			{
				String mailcontent = "";
				mailcontent = "Bonjour " + project.getProducer() + ",\n";
				mailcontent += "\n";
				mailcontent += "Le projet ci dessous nécessite une mise à jour afin d'être ouvert avec mySurvey " + MySurvey_versionInfo.getMySurveyVersion() + " du "+ MySurvey_versionInfo.getMySurveyVersionDate() + "\n" ;
				mailcontent += "\n";
				mailcontent += "-----------------------------------------------------\n" ;
				mailcontent += "Project name : " + project.getName() + "\n";
				mailcontent += "Project ID" +"   : " + project.getProjectID(true) + "\n";

				mailcontent += "Site owner"   +" : " + project.getProjectOwner() + "\n";
				mailcontent += "Customer" +"     : " + project.getCustomer() + "\n";
				mailcontent += "Survey date"  +" : " + project.getSurveyDate() + "\n";
				mailcontent += "Stations"  +"    : " + project.getStations() + "\n";
				mailcontent += "Generated by " + project.getProducer() + " on " + project.getProductionDate() +"\n";
				mailcontent += "Generated with " + project.getGENERATOR_VERSION() + " for " + project.getGENERATOR_MYSURVEYVersion() +"\n";
				mailcontent += "Requested by " + this.m_systemconfig.get_USER_NAME() + "\n";
				// Sends the ordinal of the shared static reason, not its name.
				mailcontent += "Code " + ProjectUpdateReason.getIndex() + "\n";
				mailcontent += "-----------------------------------------------------\n" ;
				mailcontent += "\n" ;
				mailcontent += "Votre Message : \n" ;
				mailcontent += "\n" ;



				// The boolean from mailto is not checked, so true is returned even when the
				// desktop cannot browse.
				mailto ( mailSupportForProject, mailsubject, mailcontent ) ;

				return true;
			}
			catch (Exception e)
			{
				Rvlog.logger.error("Error in sending update request email : " + e.getMessage());
				return false;
			}
		}

		public static boolean mailto(String recipient, String subject, String body) throws IOException, URISyntaxException
		{
			// Only the subject and body are encoded, and the recipient is inserted as it stands.
			String uriStr = String.format("mailto:%s?subject=%s&body=%s", recipient, urlEncode(subject), urlEncode(body));
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;

			// Requires desktop support and the BROWSE action. Otherwise nothing is opened and
			// false is returned.
			if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE))
			{
				Desktop.getDesktop().browse(new URI(uriStr));
				return true;
			}

			return false;
		}

		private final static String urlEncode(String str)
		{
			try
			{
				// URLEncoder turns spaces into "+", which a mailto body would show literally, so
				// each "+" is replaced with %20. For example, "a b" becomes "a+b" and then
				// "a%20b". Every Java platform supports UTF-8, so the catch does not fire in
				// practice.
				return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
}
