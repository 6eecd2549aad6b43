package preferences;

public class ModelManagerDialog extends javax.swing.JDialog {
}
