package util.components.parsing;

/* SHELL */
public class ParserRules {

}
