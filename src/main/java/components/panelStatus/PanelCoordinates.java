package components.panelStatus;

/* SHELL */
public class PanelCoordinates extends javax.swing.JPanel {

}
