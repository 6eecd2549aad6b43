package components.toolbars;

/* SHELL */
public abstract class MsToolBar extends javax.swing.JToolBar {

}
