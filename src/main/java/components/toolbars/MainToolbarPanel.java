package components.toolbars;

public class MainToolbarPanel extends javax.swing.JPanel {
}
