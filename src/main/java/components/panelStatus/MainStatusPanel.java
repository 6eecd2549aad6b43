package components.panelStatus;

/* SHELL */
public class MainStatusPanel extends javax.swing.JPanel {

}
