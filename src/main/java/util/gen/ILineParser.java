package util.gen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.logging.Rvlog;

/**
 * Reads a configuration file of "KEY::value1,value2" lines, handing each line to parseLine.
 */
public interface ILineParser {

	/** a parser with the default delimiters, that accepts every line */
	ILineParser DEFAULT = vParams -> true;

	default String getDelimKeyVal() {
		return "::";
	}

	default String getDelimVals() {
		return ",";
	}

	/** the start of a comment line */
	default String getComment() {
		return "#";
	}

	/**
	 * @param vParams the key, then the values of the line
	 * @return true when the line was understood
	 */
	boolean parseLine(List<String> vParams);

	/**
	 * Parses each line of the file, blank and comment lines left out; a line that is not understood is logged.
	 * @return true when the file was read
	 */
	default boolean parseConfigFile(File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith(getComment())) continue;
				int iDelim = trimmed.indexOf(getDelimKeyVal());
				List<String> vParams = new ArrayList<>();
				if (iDelim < 0) {
					vParams.add(trimmed);
				} else {
					vParams.add(trimmed.substring(0, iDelim).trim());
					String values = trimmed.substring(iDelim + getDelimKeyVal().length());
					vParams.addAll(Arrays.asList(RvUtilParsing.splitAndTrim(values, getDelimVals(), false)));
				}
				if (!parseLine(vParams)) {
					Rvlog.logger.warn("Unknown line in " + file + " : " + line);
				}
			}
		} catch (IOException e) {
			Rvlog.logger.error("Could not read " + file + " : " + e.getMessage());
			return false;
		}
		return true;
	}
}
