package preferences;

public class DemoCampaignDialog extends javax.swing.JDialog {
}
