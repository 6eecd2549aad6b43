package components;

public class FloatingCoordinateSpinner extends javax.swing.JPanel {
}
