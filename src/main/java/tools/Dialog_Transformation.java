package tools;

/* SHELL */
public class Dialog_Transformation extends javax.swing.JDialog {

}
