package util.components.parsing;

/** A method of the custom rules, called by its key in the rules code. */
public interface IMethodParse {
	/** @return the symbol that calls the method in the rules code */
	String getKey();
}
