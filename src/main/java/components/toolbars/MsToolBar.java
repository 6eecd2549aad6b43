package components.toolbars;

public abstract class MsToolBar extends javax.swing.JToolBar {
}
