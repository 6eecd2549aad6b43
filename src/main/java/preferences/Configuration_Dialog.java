package preferences;

public class Configuration_Dialog extends javax.swing.JDialog {
}
