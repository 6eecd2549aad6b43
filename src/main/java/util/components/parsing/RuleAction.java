package util.components.parsing;

/* SHELL */
public class RuleAction extends RuleNode {

}
