package util.components.treeTable;

/* SHELL */
public class RvTreeTable extends org.jdesktop.swingx.JXTreeTable {

}
