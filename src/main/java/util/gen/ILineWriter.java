package util.gen;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import util.logging.Rvlog;

/**
 * Writes a configuration file of "KEY::value" lines, see {@link ILineParser}.
 */
public interface ILineWriter {

	/** a writer with the default delimiters, that writes no line of its own */
	ILineWriter DEFAULT = pw -> {
	};

	default String getDelimKeyVal() {
		return "::";
	}

	default String getComment() {
		return "#";
	}

	/** writes the lines of the file */
	void writeLines(PrintWriter pw);

	default String concatLine(String key, String value) {
		return key + getDelimKeyVal() + value;
	}

	default void writeLine(PrintWriter pw, String line) {
		pw.println(line);
	}

	default void writeLine(PrintWriter pw, String key, String value) {
		pw.println(concatLine(key, value));
	}

	/** @return true when the file was written */
	default boolean writeConfigFile(File file) {
		try (PrintWriter pw = new PrintWriter(file, StandardCharsets.UTF_8)) {
			writeLines(pw);
			return !pw.checkError();
		} catch (IOException e) {
			Rvlog.logger.error("Could not write " + file + " : " + e.getMessage());
			return false;
		}
	}
}
