package util.components.parsing;

/* SHELL */
public interface IElementCode {

}
