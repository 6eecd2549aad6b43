package orys.view.platines;

public class RvElementGCInfoPanel extends javax.swing.JPanel
{
}
