/*
 * Builds the CryptLex version of the manual activation or deactivation dialog on top of an
 * inherited base dialog. createContentDialog lays out a header, then calls the web and mail
 * sections and adds the close button, in that order. The two sections place radio buttons in the
 * shared buttonGroup, so only one can be selected at a time, and the web option starts selected.
 * Their buttons delegate to the inherited openActivationWebSite and askActivationByMail, both fed
 * by the LicenseManager. createContentMail extends the base mail text with the manager's request
 * string.
 */
package license.gui;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import license.LicenceManualActivation_Dialog;
import license.LicenseManager;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

public class CryptLexManualActivationDialog extends LicenceManualActivation_Dialog
{

	/**
	 * Create the dialog.
	 */
	public CryptLexManualActivationDialog(JDialog parent,boolean activate,String hostname,String hardwareIDStr,LicenseManager licenseManager)
	{
		super(parent,activate,hostname,hardwareIDStr,licenseManager);
	}
	
	@Override
	protected void createContentDialog(boolean activate,String hostname,LicenseManager licenseManager)
	{
		setBounds(100, 100, 672, 425);
		getContentPane().setLayout(new BorderLayout());
		this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(this.contentPanel, BorderLayout.CENTER);
		// Three columns, the third one growing, and five rows; the cell constraints below place
		// the header across all three columns, the explanation across two, and each option's radio
		// button in columns 0 to 1 with its action button in column 2.
		this.contentPanel.setLayout(new MigLayout("", "[20px:n][][291.00,grow]", "[19.00px:n,top][30.00][55.00][][::60px,grow]"));
		
		String text = "";
		
		// The activate flag picks the activation or the deactivation wording throughout this
		// class, and it is also passed to the manager to choose the URL and the request string.
		if(activate)
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.1");
		}
		else
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.2");
		}
		final JLabel label = new JLabel(text);
		this.contentPanel.add(label, "cell 0 0 3 1");
		
		JLabel lblLactivationManuellePeut = new JLabel(Translation.getString("LicenceManualActivation_Dialog.ttc.3"));
		this.contentPanel.add(lblLactivationManuellePeut, "cell 0 1 2 1,aligny top");
		addActivationOnWeb(activate,licenseManager);
		addActivationByMail(activate,hostname,licenseManager);
		addCloseButton();
	}

	
	@Override
	protected void addActivationOnWeb(boolean activate,LicenseManager licenseManager)
	{
		String text = "";
		if(activate)
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.activateByWeb");
		}
		else
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.deactivateByWeb");
		}
		final JRadioButton rdbtnNewRadioButton = new JRadioButton(text);
		rdbtnNewRadioButton.setSelected(true);
		this.buttonGroup.add(rdbtnNewRadioButton);
		this.contentPanel.add(rdbtnNewRadioButton, "cell 0 2 2 1");
		// The URL is resolved once while the dialog is built, and its host is shown on a second
		// centred line of the HTML button caption.
		final URL webSiteUrl = licenseManager.getUrlForManualRequest(activate);
		final String btnCaption = "<HTML><BODY><center>"+Translation.getString("LicenceManualActivation_Dialog.ttc.7")+"<BR>"+webSiteUrl.getHost()+"</center></BODY></HTML>";
		final JButton btn_onlineManualActivation = new JButton(btnCaption);
		btn_onlineManualActivation.setVerticalAlignment(SwingConstants.TOP);
		btn_onlineManualActivation.addActionListener(e ->
		{
			// The request string is fetched from the manager only when the button is clicked, not
			// when the dialog is built.
			openActivationWebSite(webSiteUrl,licenseManager.getManualRequestString(activate));
		});

		this.contentPanel.add(btn_onlineManualActivation, "cell 2 2");
	}
	
	
	@Override
	protected void addActivationByMail(boolean activate,String hostname,LicenseManager licenseManager)
	{
		String text = "";
		if(activate)
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.activateByMail");
		}
		else
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.deactivateByMail");
		}
		final JRadioButton radioButton = new JRadioButton(text);
		this.buttonGroup.add(radioButton);
		this.contentPanel.add(radioButton, "cell 0 3 2 1");
		// The flag is tested a second time because text is reused, now for the caption of the mail
		// button.
		if(activate)
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.14");
		}
		else
		{
			text = Translation.getString("LicenceManualActivation_Dialog.ttc.15");
		}
		final JButton btnObtenirLeCode = new JButton(text);
		btnObtenirLeCode.addActionListener(event ->
		{
			askActivationByMail(activate,hostname,licenseManager);
		});

		this.contentPanel.add(btnObtenirLeCode, "cell 2 3,growx");
	}
	
	@Override
	public String createContentMail(boolean activate,String hostname,LicenseManager licenseManager)
	{
		String contentBase = super.createContentMail(activate,hostname,licenseManager);

		final StringBuilder builder = new StringBuilder(contentBase);
		// The appended lines use CRLF endings, matching the "\r\n" written after the request.
		builder.append("Request :\r\n");
		
		builder.append(licenseManager.getManualRequestString(activate));
		builder.append("\r\n");
		return builder.toString();
	}

}
