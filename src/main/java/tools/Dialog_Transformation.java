package tools;

public class Dialog_Transformation extends javax.swing.JDialog {
}
