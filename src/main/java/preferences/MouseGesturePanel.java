package preferences;

/* SHELL */
public class MouseGesturePanel extends javax.swing.JPanel {

}
