/*
 * Builds a modal dialog for activating or deactivating the licence by hand, in two ways that share
 * one button group: a licensing web page, and a mail to the support. The web way is offered only
 * when the LicenseManager gives a page URL; its button copies the request string to the clipboard,
 * then opens the page in the browser. The mail button builds a mailto URI with an encoded subject
 * and body and hands it to the desktop mail program. A failure to open either is only logged.
 */
package license;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * Manual (de)activation of the licence, for a computer that can't reach the licence server: on the
 * licensing web page, or by a mail to the support holding the computer's identifiers.
 */
@SuppressWarnings("serial")
public class LicenceManualActivation_Dialog extends JDialog
{
	protected final JPanel contentPanel = new JPanel();
	protected final ButtonGroup buttonGroup = new ButtonGroup();
	protected final String m_hardwareID;

	public LicenceManualActivation_Dialog(JDialog parent, boolean activate, String hostname, String hardwareIDStr, LicenseManager licenseManager)
	{
		super(parent, true);
		// Kept for createContentMail, which runs on each click of the mail button, after
		// construction.
		m_hardwareID = hardwareIDStr;
		createContentDialog(activate, hostname, licenseManager);
		// Placed after the content is built, so the dialog is centred on its parent at its set
		// size of 600 by 300.
		setLocationRelativeTo(parent);
	}

	protected void createContentDialog(boolean activate, String hostname, LicenseManager licenseManager)
	{
		setBounds(100, 100, 600, 300);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Three columns with the last one growing, and five rows; the cells named in the add calls
		// below depend on this grid.
		contentPanel.setLayout(new MigLayout("", "[20px:n][][291.00,grow]", "[19.00px:n,top][30.00][55.00][][::60px,grow]"));
		contentPanel.add(new JLabel(Translation.getString(activate ? "LicenceManualActivation_Dialog.ttc.1" : "LicenceManualActivation_Dialog.ttc.2")), "cell 0 0 3 1");
		contentPanel.add(new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.3")), "cell 0 1 2 1,aligny top");
		addActivationOnWeb(activate, licenseManager);
		addActivationByMail(activate, hostname, licenseManager);
		addCloseButton();
	}

	/** The licensing web page, opened from a button showing its host. */
	protected void addActivationOnWeb(boolean activate, LicenseManager licenseManager)
	{
		final URL webSiteUrl = licenseManager.getUrlForManualRequest(activate);
		// With no URL (for example an address LicenseManager could not parse and logged), no web
		// choice is shown, and the mail choice is left as the only, unselected radio button.
		if (webSiteUrl == null)
		{
			return;
		}
		final JRadioButton radioButton = new JRadioButton(Translation.getString(activate ? "LicenceManualActivation_Dialog.ttc.activateByWeb" : "LicenceManualActivation_Dialog.ttc.deactivateByWeb"));
		// The radio buttons only show which way is suggested; each action button works whatever
		// the selection.
		radioButton.setSelected(true);
		buttonGroup.add(radioButton);
		contentPanel.add(radioButton, "cell 0 2 2 1");
		final JButton button = new JButton("<HTML><BODY><center>" + Translation.getString("LicenceManualActivation_Dialog.ttc.7") + "<BR>" + webSiteUrl.getHost() + "</center></BODY></HTML>");
		// The request string is fetched on each click, so it reflects the licence state at that
		// moment.
		button.addActionListener(e -> openActivationWebSite(webSiteUrl, licenseManager.getManualRequestString(activate)));
		contentPanel.add(button, "cell 2 2");
	}

	/** A mail to the support, written by createContentMail. */
	protected void addActivationByMail(boolean activate, String hostname, LicenseManager licenseManager)
	{
		final JRadioButton radioButton = new JRadioButton(Translation.getString(activate ? "LicenceManualActivation_Dialog.ttc.activateByMail" : "LicenceManualActivation_Dialog.ttc.deactivateByMail"));
		buttonGroup.add(radioButton);
		contentPanel.add(radioButton, "cell 0 3 2 1");
		final JButton button = new JButton(Translation.getString(activate ? "LicenceManualActivation_Dialog.ttc.14" : "LicenceManualActivation_Dialog.ttc.15"));
		button.addActionListener(e -> askActivationByMail(activate, hostname, licenseManager));
		contentPanel.add(button, "cell 2 3,growx");
	}

	protected void addCloseButton()
	{
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton closeButton = new JButton(Translation.getString("Base.OK"));
		// Closing returns nothing to the caller; the dialog only offers actions.
		closeButton.addActionListener(e -> dispose());
		buttonPane.add(closeButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(closeButton);
	}

	/** The identifiers of the computer and of the licence, one a line. */
	public String createContentMail(boolean activate, String hostname, LicenseManager licenseManager)
	{
		StringBuilder builder = new StringBuilder();
		// Lines end with CRLF, so the body keeps one identifier a line once it is encoded into the
		// mailto URI.
		builder.append(activate ? "Activation request" : "Deactivation request").append("\r\n");
		builder.append("Host : ").append(hostname).append("\r\n");
		builder.append("Hardware ID : ").append(m_hardwareID).append("\r\n");
		builder.append("License ID : ").append(licenseManager.getLicenseID()).append("\r\n");
		return builder.toString();
	}

	/** Opens the mail to the support in the mail program of the computer. */
	protected void askActivationByMail(boolean activate, String hostname, LicenseManager licenseManager)
	{
		// Without a current configuration the recipient is empty and the mail opens with no
		// address.
		String recipient = RvConfiguration.getcurrent() != null ? RvConfiguration.getcurrent().getContactEmailSupport() : "";
		String subject = activate ? "Activation request" : "Deactivation request";
		browse("mailto:" + recipient + "?subject=" + encode(subject) + "&body=" + encode(createContentMail(activate, hostname, licenseManager)));
	}

	/** Puts the request in the clipboard, to paste on the page, and opens the page. */
	protected void openActivationWebSite(URL webSiteUrl, String requestString)
	{
		if (requestString != null)
		{
			// No clipboard owner is given, so nothing is told when another program replaces the
			// contents.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(requestString), null);
		}
		browse(webSiteUrl.toString());
	}

	private static void browse(String uri)
	{
		try
		{
			// Errors are caught and logged here, both from a malformed URI and from a platform
			// without desktop support.
			Desktop.getDesktop().browse(new URI(uri));
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Can't open " + uri + ": " + e.getMessage());
		}
	}

	/**
	 * For example, "Activation request" is encoded as "Activation+request" and then becomes
	 * "Activation%20request".
	 */
	private static String encode(String str)
	{
		// a mailto URI reads "+" as a plus, not a space
		return URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
