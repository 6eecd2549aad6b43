package components.panelStatus;

public class MainStatusPanel extends javax.swing.JPanel {
}
