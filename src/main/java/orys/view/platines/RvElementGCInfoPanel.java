/*
 * Shows, in a read-only HTML pane, the values of the element currently held by the element panel.
 * The template file is read once, in the constructor. When the file is not given or cannot be
 * read, each refresh builds a table of the criteria of the element's family instead, showing the
 * theoretical value, the measured value and the compliance looked up through getStringDAC. Nothing
 * here listens for changes, so refresh must be called again whenever the element or its values
 * change.
 */
package orys.view.platines;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JPanel;

import orys.object.RvElementGCItem;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;

import util.logging.Rvlog;

/**
 * The conformity panel of the element frame: the values and compliance of the element shown in
 * the element panel. An HTML template may be given, whose {KEY} fields are replaced by the
 * element's values (getStringDAC); without one, a table of the family's criteria is shown.
 */
public class RvElementGCInfoPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Matches a field made of capitals, digits, underscores and square brackets between braces;
	 * group 1 is the key, so {A_1[2]} asks getStringDAC for A_1[2].
	 */
	private static final Pattern s_field = Pattern.compile("\\{([A-Z0-9_\\[\\]]+)\\}");

	private final RvElementGCGenericPanel m_panel;
	private final String m_template;
	private final JEditorPane m_view = new JEditorPane("text/html", "");

	/**
	 * @param templateFileName HTML template, null for the default table
	 */
	public RvElementGCInfoPanel(String templateFileName, RvElementGCFrame frame, RvElementGCGenericPanel panel)
	{
		super(new BorderLayout());
		m_panel = panel;
		m_template = readTemplate(templateFileName);
		m_view.setEditable(false);
		add(m_view, BorderLayout.CENTER);
		refresh();
	}

	private static String readTemplate(String fileName)
	{
		if (fileName == null)
			return null;
		try
		{
			// Files.readString decodes the whole file as UTF-8.
			return Files.readString(Paths.get(fileName));
		}
		catch (IOException e)
		{
			// A read failure is logged and the panel falls back to the criteria table.
			Rvlog.logger.error("conformity template not read: " + fileName + " " + e.getMessage());
			return null;
		}
	}

	/** Shows the values of the element of the element panel */
	public void refresh()
	{
		RvElementGCItem item = m_panel != null ? m_panel.getItem() : null;
		// With no element, the page is empty.
		m_view.setText(item == null ? "<html><body></body></html>" : m_template != null ? fill(m_template, item) : table(item));
		// Moves the caret back to the start so the pane shows the top of the new page.
		m_view.setCaretPosition(0);
	}

	private static String fill(String template, RvElementGCItem item)
	{
		Matcher m = s_field.matcher(template);
		StringBuilder sb = new StringBuilder();
		while (m.find())
		{
			String value = item.getStringDAC(m.group(1));
			// quoteReplacement keeps any $ or backslash in a value literal; a missing value turns
			// the field into empty text.
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : ""));
		}
		// Copies the text that follows the last field.
		m.appendTail(sb);
		return sb.toString();
	}

	private static String table(RvElementGCItem item)
	{
		StringBuilder sb = new StringBuilder("<html><body>");
		sb.append("<h3>").append(item.getName()).append(" - ").append(item.detailedFamily()).append("</h3>");
		sb.append("<p>").append(item.isLocalizedString()).append(", ").append(item.isDetectedString()).append("</p>");
		List<String> criteria = RvDUS.getConcernedCriteria(item.getEnhancedDetailedFamily());
		// A family without a criteria list gets only the heading and the state line.
		if (criteria != null)
		{
			sb.append("<table border='1'><tr><th>Critère</th><th>Théorique</th><th>Mesuré</th><th>Conforme</th></tr>");
			for (String criterion : criteria)
			{
				sb.append("<tr><td>").append(criterion).append("</td>");
				// This key and the next one differ only in their first flag: true for the column
				// headed Théorique and false for the one headed Mesuré.
				sb.append("<td>").append(value(item, RvComplianceRequestDUS.askedKey(criterion, -1, -1, true, false, false, false, false))).append("</td>");
				sb.append("<td>").append(value(item, RvComplianceRequestDUS.askedKey(criterion, -1, -1, false, false, false, false, false))).append("</td>");
				sb.append("<td>").append(value(item, RvComplianceRequestDUS.askedComplianceKey(criterion))).append("</td></tr>");
			}
			sb.append("</table>");
		}
		return sb.append("</body></html>").toString();
	}

	private static String value(RvElementGCItem item, String key)
	{
		String value = item.getStringDAC(key);
		return value != null ? value : "";
	}
}
