package components;

public class JDoubleSlider extends javax.swing.JSlider {
}
