package orys.view;

public class RvDACOptionsDialog extends javax.swing.JDialog
{
}
