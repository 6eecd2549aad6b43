package util.components.dialogs;

/* SHELL */
public class RvProgressDialog extends javax.swing.JDialog {

}
