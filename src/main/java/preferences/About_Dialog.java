package preferences;

public class About_Dialog extends javax.swing.JDialog {
}
