package IO;

public class ScreenshotManager extends javax.swing.JDialog {
}
