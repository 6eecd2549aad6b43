package util.components.parsing;

/* SHELL */
public class RuleCondition extends RuleNode {

}
