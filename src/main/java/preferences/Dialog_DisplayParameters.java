package preferences;

public class Dialog_DisplayParameters extends javax.swing.JDialog {
}
