package util;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JOptionPane;

import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * The bug report form: a mail to the support contact of the configuration, opened in the user's mail client with
 * the description of the system filled in.
 */
public final class BugReportBrowser {

	private BugReportBrowser() {
	}

	/** @return true when the support can be reached from here: a support contact is configured and the system can open a mail */
	public static boolean getOnlineSupportState() {
		RvConfiguration config = RvConfiguration.getcurrent();
		String address = config != null ? config.getContactEmailSupport() : null;
		return address != null && !address.isBlank() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL);
	}

	/** Opens the bug report mail; tells the user when the support can't be reached */
	public static void showForm() {
		RvConfiguration config = RvConfiguration.getcurrent();
		String address = config != null ? config.getContactEmailSupport() : null;
		String body = "\n\n---\nOS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + "\nJava: "
				+ System.getProperty("java.version");
		String mail = MSStringUtils.formatToMailRequest(address, "Bug report", body);
		try {
			if (mail.isEmpty() || !getOnlineSupportState()) {
				throw new IllegalStateException("no support contact or mail client");
			}
			Desktop.getDesktop().mail(new URI(mail));
		} catch (Exception e) {
			Rvlog.logger.error("Unable to open the bug report: " + e.getMessage());
			JOptionPane.showMessageDialog(null, address != null ? address : "", "Bug report", JOptionPane.INFORMATION_MESSAGE);
		}
	}
}
