package preferences;

public class MouseGesturePanel extends javax.swing.JPanel {
}
