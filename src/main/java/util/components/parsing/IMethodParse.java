package util.components.parsing;

/* SHELL */
public interface IMethodParse {

}
