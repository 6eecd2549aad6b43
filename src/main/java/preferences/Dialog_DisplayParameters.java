package preferences;

/* SHELL */
public class Dialog_DisplayParameters extends javax.swing.JDialog {

}
