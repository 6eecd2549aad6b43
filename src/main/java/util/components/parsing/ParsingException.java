package util.components.parsing;

import java.io.File;

/** A syntax error in the custom rules code, with the place where it was found. */
public class ParsingException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParsingException(String sMessage) {
		super(sMessage);
	}

	/** The message starts with the file and the line, such as main.rules:12: */
	public ParsingException(String sMessage, File fileSource, int iLine) {
		super((fileSource == null ? "" : fileSource.getName()) + ":" + iLine + ": " + sMessage);
	}
}
