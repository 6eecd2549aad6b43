/*
 * Produces HTML text for Swing tooltips and a tooltip component with a yellow background.
 * get_HtmlProjectTooltip fills an HTML table with one row per project field through
 * get_formatedTableLine, then adds a row for each additional launch variable. get_HtmlTooltip_Info
 * returns a fixed page of CSS tooltip styles with one sample paragraph. The HTML builders are
 * static and keep no state between calls.
 */
package util;

import app.project.MySurveyProject;

import java.awt.Color;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JToolTip;

import preferences.Translation;

public class MySurvey_Tooltip extends  JToolTip
{

	private static final long serialVersionUID = 1L;

	/**
	 * Binds the tooltip to the component it belongs to; the yellow background applies to this
	 * tooltip instance only.
	 */
	public MySurvey_Tooltip(JComponent jc)
	{
		super();
		this.setComponent(jc);
		this.setBackground(Color.yellow);
	}
	
	
	/**
	 * Returns one table row followed by a <br/>: the title in a 50-pixel-wide cell and the content
	 * in bold italic. strclass goes inside the <tr> tag as given, so callers pass the whole
	 * attribute, for example "class='r1'". Title and content are inserted as is, so any markup
	 * they hold is rendered.
	 */
	private static String get_formatedTableLine(String title,String content, String strclass)
	{
		return "<tr "+strclass+"><td width='50'><p>"+title+"</p></td><td><p><em><strong>"+content+"</strong></em></p></td></tr><br/>";
	}
	
	public static String  get_HtmlProjectTooltip(MySurveyProject project)
	{
		StringBuilder s = new StringBuilder();
		
		s.append("<HTML>");
		s.append("<HEAD>");
		
			// r0 styles the heading row, while r1 and r2 give the alternating shades of the data
			// rows.
			s.append("<style type='text/css'>");
				s.append(".datagrid {");
					s.append("\tfont-family: Arial, Helvetica, sans-serif; font-size: 9px}");
				s.append(".r0 { background-color:#FFCC00; font-size: 12px }");
				s.append(".r1 { background-color:#FFE8B7; }");
				s.append(".r2 { background-color:#FFFFCC; }");
			s.append("</style>");
		s. append("</HEAD>");
		s.append("<BODY>");
		s.append("<div class='datagrid'>");
			s.append("<table width='289' border='0'>");
				s.append("<tfoot class='r0'>");
					s.append("<tr><td colspan='2' align='center'><strong>Informations projet</strong></tr>");
				s.append("</tfoot>");

				s.append("<tbody>");
				// Labels come from the translation table, and rows alternate r1 and r2. Paired
				// fields are joined with " - ", so an owner A and a name B show as "A - B".
				s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.26"), project.getProjectOwner()+ " - " + project.getName(), "class='r1'"));
				s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.27"), project.getCustomer(), "class='r2'"));
				s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.28"), project.getProducer() + " - " + project.getSurveyDate(), "class='r1'"));
				s.append(get_formatedTableLine(Translation.getString("FirstLaunch_Dialog.ttc.29"), String.valueOf(project.getStations()), "class='r2'"));
				// Production date followed by the generator version in parentheses, as "... ( v. 3
				// )" for version 3.
				s.append(get_formatedTableLine("MySurvey",project.getProductionDate()+" ( v. "+ project.getGENERATOR_MYSURVEYVersion() +" )", "class='r1'"));
				s.append(get_formatedTableLine("Id",project.getProjectID(true), "class='r2'"));
				Map<String, String> addedvars = project.getAdditionalLaunchVariables();
				// Each extra variable becomes a row labelled "# " plus its key, all with class r1
				// and each followed by an extra <br/>; rows come in the map's iteration order.
				addedvars.forEach((key, value) ->	{
													s.append(get_formatedTableLine("# "+key,value, "class='r1'"));
													s.append("<br/>");
													} );
				s.append("</tbody>");
			s.append("</table>");
		s.append("</div>");
		s.append("</BODY>");
		s.append("</HTML>");

		return s.toString();
	}
	/**
	 * Builds the page by plain String concatenation. The CSS hides the .tooltip span until hover
	 * and defines the colour variants classic, critical, help, info and warning; the body holds
	 * one fixed sample paragraph in the classic style.
	 */
	public static String  get_HtmlTooltip_Info(String tooltipText)
	{
		String s = "";
		s +=("<HTML>");
			s +=("<HEAD>");
				s +=("<style type='text/css'>");
				s +=(".tooltip { border-bottom: 1px dotted #000000; color: #000000; outline: none; cursor: help; text-decoration: none; position: relative;\t}");
		
			s +=(".tooltip span {\tmargin-left: -999em; position: absolute;}");
		
			s +=(".tooltip:hover span {\tborder-radius: 5px 5px; -moz-border-radius: 5px; -webkit-border-radius: 5px;");
				s +=("box-shadow: 5px 5px 5px rgba(0, 0, 0, 0.1); -webkit-box-shadow: 5px 5px rgba(0, 0, 0, 0.1); -moz-box-shadow: 5px 5px rgba(0, 0, 0, 0.1);");
				s +=("font-family: Calibri, Tahoma, Geneva, sans-serif;position: absolute; left: 1em; top: 2em; z-index: 99;\tmargin-left: 0; width: 250px; }");
		
			s +=(".tooltip:hover img { border: 0; margin: -10px 0 0 -55px; float: left; position: absolute; }");
			s +=(".tooltip:hover em { font-family: Candara, Tahoma, Geneva, sans-serif; font-size: 1.2em; font-weight: bold;\tdisplay: block; padding: 0.2em 0 0.6em 0;\t}");
			s +=(".classic { padding: 0.8em 1em; }");
			s +=(".custom { padding: 0.5em 0.8em 0.8em 2em; }");
			s +=("* html a:hover { background: transparent; }");

			s +=(".classic {background: #FFFFAA; border: 1px solid #FFAD33; }");
			s +=(".critical { background: #FFCCAA; border: 1px solid #FF3334;\t}");
			s +=(".help { background: #9FDAEE; border: 1px solid #2BB0D7;\t}");
			s +=(".info { background: #9FDAEE; border: 1px solid #2BB0D7;\t}");
			s +=(".warning { background: #FFFFAA; border: 1px solid #FFAD33; }");
			s +=("</style>");
			s +=("</HEAD>");
		s +=("<BODY>");
			s +=("<p class='tooltip'><span class='classic'>This is just an example of what you can do using a CSS tooltip, feel free to get creative and produce your own!</span></p>");
		s +=("</BODY>");
		s +=("</HTML>");
		return s;
	}
	
}
