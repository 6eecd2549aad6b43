package util.components.parsing;

/* SHELL */
public abstract class ElementCodeList implements IElementCode {

}
