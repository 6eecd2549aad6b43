package util.components.treeTable;

/* SHELL */
public class CustomFields {

}
