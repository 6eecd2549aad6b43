package license;

import javax.swing.JDialog;

public class LicenceManualActivation_Dialog extends JDialog
{
}
