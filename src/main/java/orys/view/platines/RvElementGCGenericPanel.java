package orys.view.platines;

public class RvElementGCGenericPanel extends javax.swing.JPanel
{
}
