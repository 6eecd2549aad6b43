package util.components.treeTable;

/* SHELL */
public class RvTreeTableCustomRenderer {

}
