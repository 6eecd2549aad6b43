package components.toolbars;

/* SHELL */
public class MainToolbarPanel extends javax.swing.JPanel {

}
