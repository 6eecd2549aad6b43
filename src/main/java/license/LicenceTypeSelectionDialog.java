package license;

import javax.swing.JDialog;

public class LicenceTypeSelectionDialog extends JDialog
{
}
