package util.gen;

import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import clash.ClashDEElement;
import clash.RvClashManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;

import search.IJsonIO;

import tuples.Vector3;
import tuples.Vectors;

import util.HyperPath;
import util.RvTranslation;
import util.components.parsing.TokenizerCloseable;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.RvMeasurement;

/**
 *
 * Utility class for various parsing, not strictly file configuration.
 *
 */
@SuppressWarnings("deprecation") // Suppress deprecation warnings for the whole class

public class RvUtilParsing {

	/** @return the symbol used by the system to separate lines in the output. */
	public static final String SYSTEM_LINE_SEPARATOR = System.lineSeparator();
	/** @deprecated the symbol used to separate lines in exchanged files
	 * @see RvUtilParsing#SYSTEM_LINE_SEPARATOR */
	@Deprecated
	public static final String EXCHANGE_LINE_SEPARATOR = "\n";
	
	/** Common locales, I haven't found a method in the JDK to get them directly.
	 * These locales are used in RvUtilParsing#guessLocale and reprioritized to try first the most
	 * likely ones when processing a string.
	 * @see RvUtilParsing#string2Number(String, Number)
	 * @see RvUtilParsing#setPriorityLocales(Locale) */
	protected final static Locale[] s_defaultLocales = { Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN };
	/** Main processing locales are set according to the machine's default locale upon construction.
	 * These locales are used in RvUtilParsing#string2Number(String, Number) when the string is not purely numeric (dot-decimal) and no informative guess could be made from the pattern in the string. */
	protected static Locale[] s_priorityLocales = setPriorityLocales(Locale.getDefault());

	/** Locales priority if English numeral patterns are found in the string
	 * @see RvUtilParsing#guessLocale(String) */
	final static Locale[] s_ENPriorityLocales = getLocalesForcingFirst(Locale.ENGLISH);
	/** Locales priority if European numeral patterns are found in the string
	 * @see RvUtilParsing#guessLocale(String)*/
	final static Locale[] s_EUPriorityLocales = getLocalesForcingFirst(Locale.FRENCH);
	
	private RvUtilParsing() {}

	/** Converts from either:
	 * <br>- 6 hexadecimal characters, optionally prefixed with "0x" or "#"
	 * <br>- decimal float RGB in the format with space delimiter "xxx xxx xxx" (preferred)
	 * <br>or "xxx,xxx,xxx" (supported)
	 *
	 * @param param the string read from file
	 * @return the converted color, null for "clear" or "view"
	 * @throws IllegalArgumentException */
	public static Color parseColor(String param) throws IllegalArgumentException {
		Color ret = null;
		// A null param throws NullPointerException here.
		if (param.equals("clear"))
			return ret;
		if (param.equals("view"))
			return ret;

		// Every "#" and "0x" is removed wherever it occurs, so "#1A2B3C" and "0x1A2B3C" both
		// become "1A2B3C".
		param = param.replace("#", "").replace("0x", "");
		// The split uses a single space, so doubled spaces produce empty entries and the count is
		// no longer 3.
		String[] split = param.trim().split(" ");
		// Only a single space-free token is retried with commas. "255,128,0" gives three parts,
		// while "0,5 0,2 0,1" keeps the space split and its commas become decimal points below.
		if (split.length == 1)
			split = param.trim().split(",");

		if (split.length == 3) {
			// Decimal above 1 is in the 0-255 scale, below it is in the 0-1 scale
			// Allow for comma delimiter and convert them transparently
			// TODO this can cause minor color errors when writing from and reading to the same file but actually fixes many imports
			float r = Float.parseFloat(split[0].trim().replace(",", "."));
			float g = Float.parseFloat(split[1].trim().replace(",", "."));
			float b = Float.parseFloat(split[2].trim().replace(",", "."));
			// If any component exceeds 1, all three are taken on the 0-255 scale: "255 128 0"
			// becomes 1.0, 0.502, 0.0. "1 1 1" stays on the 0-1 scale and is white. Values above
			// 255 or negative values make the float Color constructor throw
			// IllegalArgumentException.
			if (r > 1 || g > 1 || b > 1)
				ret = new Color(r / 255, g / 255, b / 255);
			else
				ret = new Color(r, g, b);
		} else if (split.length == 1 && split[0].length() == 6) {
			// A non-hex pair throws NumberFormatException, which is an IllegalArgumentException.
			// "FF8000" gives 255, 128, 0.
			int hexR = Integer.parseInt(split[0].substring(0, 2), 16);
			int hexG = Integer.parseInt(split[0].substring(2, 4), 16);
			int hexB = Integer.parseInt(split[0].substring(4, 6), 16);
			ret = new Color(hexR, hexG, hexB);
		} else {
			throw new IllegalArgumentException("Illegal : colors must be either float 'R G B' or hexa 'RRGGBB', got : " + param);
		}
		return ret;
	}

	/**
	 * Converts a string representing a 3D vector into a Vector3d object.
	 *
	 * This method delegates to the {@link tuples.Vector3#parse(String)} method to perform the actual parsing.
	 *
	 * @param dataStr The string representation of the 3D vector.
	 * @return A new Vector3d object representing the parsed string.
	 *
	 * @see tuples.Vector3#parse(String)
	 */
	public static Vectors.Vector3d parseVector3(@Nullable String dataStr) {
		return Vector3.parse(dataStr);
	}
	/**
	 * @return RGB in the 0-255 scale, black if the color is null,
	 * <br>ex: "35 43 64" */
	public static String writeColor(Color colorBG) {
		if (colorBG == null)
			colorBG = Color.BLACK;
		// Alpha is dropped and components are written as 0-255 integers. parseColor reads them
		// back on that scale only when at least one exceeds 1, so "0 0 1" is read back as full
		// blue.
		return String.format("%d %d %d", colorBG.getRed(), colorBG.getGreen(), colorBG.getBlue());
	}
	/**
	 * <br> Dummy parser. Assigns keywords to the whole line.
	 * <br> Keywords are trimmed and upper-cased, values are trimmed.
	 * <br> Lines starting with "#" are ignored as comments.
	 * <br> Lines without an expected "::" are ignored.
	 *
	 * @param file in
	 * @return dictionary, containing keywords as keys, and values.
	 */
	public static Map<String, String> parseFile(File file) throws FileNotFoundException {
		// FileNotFoundException comes from opening the stream, before any parsing. The stream is
		// closed by the overload that reads it.
		return parseFile(new FileInputStream(file));
	}

	/**
	 * @param file in
	 * @return dictionary, containing keywords as keys, and values.
	 */
	public static Map<String, String> parseFile(Path file) throws FileNotFoundException {
		return parseFile(file.toFile());
	}
	/**
	 * @param file in
	 * @return dictionary, containing keywords as keys, and values.
	 */
	public static Map<String, String> parseFile(String file) throws FileNotFoundException {
		return parseFile(Paths.get(file));
	}

	/**
	 * Parses the configuration file with sections
	 * <br> Assigns keywords to the whole line.
	 * <br> Keywords are trimmed and upper-cased, values are trimmed.
	 * <br> Lines starting with "#" are ignored as comments.
	 * <br> Lines without an expected "::" are ignored.
	 * <br> Errors are logged.
	 *
	 * @param input the input stream representing the configuration file.
	 * @return a {@code RvConfigurationManager} object containing the parsed configuration items with keywords as keys and values as strings.
	 */
	public static RvConfigurationManager parseFileWithSections(InputStream input) {
		RvConfigurationManager man = new RvConfigurationManager();
		// The reader uses the platform default charset, and closing it also closes the caller's
		// stream. Any Throwable is only logged, and the items read so far are kept.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(input));) {
			String line;
			while ((line = reader.readLine()) != null) {
			    // Ignore comment lines
				if (line.startsWith("#")) {
					continue;
				}
				// split drops trailing empty strings, so "KEY::" has length 1 and is skipped, as
				// is any line with two or more "::".
				String[] tmpSplit = line.split("::");
				if (tmpSplit.length == 2) {
					man.setConfigurationItem(tmpSplit[0].trim().toUpperCase(), tmpSplit[1].trim());
				}
			}
		} catch (Throwable t) {
			if (Rvlog.logger != null) {
				Rvlog.logger.error(t.toString());
			}
		}
		return man;
	}

	/**
	 * Sections aren't taken into account.
	 * <br> Assigns keywords to the whole line.
	 * <br> Keywords are trimmed and upper-cased, values are trimmed.
	 * <br> Lines starting with "#" are ignored as comments.
	 * <br> Lines without an expected "::" are ignored.
	 * <br> Note: a line starting with "**" stores the number of lines read so far under the key "SEPARATOR"; beware that the key separator is "::".
	 *
	 * @param input the configuration stream
	 * @return a dictionary containing keywords as keys and their corresponding values.
	 */
	public static Map<String, String> parseFile(InputStream input) {
		// LinkedHashMap keeps keys in first-insertion order. A repeated key takes the last value
		// but keeps its original position.
		Map<String, String> value = new LinkedHashMap<String, String>();
		
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(input));) {
			int numberOfLinesRead = 0;
			String line;

			while ((line = reader.readLine()) != null) {

				// Ignore comment lines
				if (line.startsWith("#")) {
					continue;
				}

				// A "**" line records how many lines were counted before it, and a later "**"
				// overwrites that value. For example, "#c", "A::1", "junk", "**" gives SEPARATOR =
				// "2".
				if (line.startsWith("**")) {
					value.put("SEPARATOR", numberOfLinesRead + "");
					continue;
				}

				String[] tmpSplit = line.split("::");
				if (tmpSplit.length == 2) {
					value.put(tmpSplit[0].trim().toUpperCase(), tmpSplit[1].trim());
				}
				// Every line that is neither a comment nor a "**" line is counted, including lines
				// dropped for lacking "::".
				numberOfLinesRead++;
			}

		} catch (Throwable t) {
			if (Rvlog.logger != null) {
				Rvlog.logger.error(t.toString());
			}
		}

		return value;
	}


	/**
	 *
	 * <li>Read a file line by line</li>
	 * <li>Process each line with the given lambda callback</li>
	 * <li>Log any error</li>
	 *
	 * @param file the file to read
	 * @param parseLine the line parser
	 */
	public static void scanLines(File file, Consumer<String> parseLine){

		try {
			try (Scanner fileScanner = new Scanner(file)) {
				while (fileScanner.hasNextLine()) {
					String line = fileScanner.nextLine(); 
					// An exception thrown by parseLine is caught as well, which stops the scan at
					// that line.
					parseLine.accept(line);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.error("Error in reading/parsing file : " 
					+ file 
					+ "\n"
					+ Rvlog.toString(e));
		} 
	}



	/**
	 * Convert strNum to number and check its bounds.
	 * @param strNum the number to convert
	 * @param min min value
	 * @param max max value
	 * @throws NumberFormatException if the number is out of range or strNum cannot be parsed
	 * @return the parsed number
	 * @see #string2Number(String, Number)
	 */
	public static Number string2NumberInRange(String strNum, double min, double max) {
		Number value = string2Number(strNum);
		// Bounds are compared on floatValue, so the comparison uses float precision.
		if (DoubleRange.contained(value.floatValue(), min, max)) {
			return value;
		}
		
		throw new NumberFormatException(String.format("string2NumberInRange %.3e: Out of bounds [%.3e, %.3e]!", value.floatValue(), min, max));
	}
	/**
	 * @param fail value returned if strNum cannot be parsed or is out of range
	 * @see #string2NumberInRange(String, double, double)
	 */
	public static Number string2NumberInRange(String strNum, double fail, double min, double max) {
		Number value = null;
		try {
			// Any failure returns fail, including a null strNum, because string2Number(String)
			// throws when nothing can be parsed.
			value = string2Number(strNum);
		} catch (Exception err) {
			return fail;
		}

		if (DoubleRange.contained(value.floatValue(),  min,  max)) {
			return value;
		}
		return fail;
	}
	
	/**
	 * First try to parse the string as a double, then check string for commas to distinguish between US/EU patterns.
	 * <br/>= string2Number(strNum, null)
	 * @return the number 
	 * @see #string2Number(String, Number)
	 */
	public static @NotNull Number string2Number(String strNum) throws NumberFormatException {
		var out = string2Number(strNum,(Number)null);
		// With a null default, a null result can only mean that no parse succeeded.
		if (out == null) {
			throw new NumberFormatException(String.format("string2Number cannot parse string \"%s\"", strNum));
		}
		return out;
	}
	
	/**
	 * First try to parse the string as a double, then check string for commas to distinguish between US/EU patterns.
	 * @param strNum the number to convert to string
	 * @param defVal will be returned if the strNum is null or cannot be parsed
	 * @return the number from strNum or default if null or if cannot be parsed
	 * @see #setPriorityLocales(Locale)
	 */
	public static @Nullable Number string2Number(@Nullable String strNum, @Nullable Number defVal) {
		if (strNum == null) {
			return defVal;
		}
		
		try {
			// Double.valueOf handles plain dot-decimal and exponent forms such as "-0.456" or
			// ".45e12", as well as "Infinity" and surrounding whitespace. Only strings it rejects,
			// and "NaN", go on to the locale guess.
			Double val = Double.valueOf(strNum);
			if (!Double.isNaN(val)) {
				return val;
			}
		} catch (NumberFormatException nan) {
			// Do nothing, parsing may still succeed
		}
		return string2Number(strNum, defVal, guessLocale(strNum.trim()));
	}

	/**
	 * Change the priority locales and the default locale. Commonly used to add the user's locale or an Excel spreadsheet decimal comma.
	 * <br/>The default locales are always appended after the priority locale.
	 * @see #getLocalesForcingFirst(Locale)
	 */
	public static Locale[] setPriorityLocales(Locale defLocale) {
		// Locale.setDefault changes the default for the whole JVM, not only for this class. The
		// English-first and French-first lists were built once at class loading and are not
		// changed by this call.
		Locale.setDefault(defLocale);
		s_priorityLocales = getLocalesForcingFirst(Locale.getDefault());
		return s_priorityLocales;
	}
	/**
	 * Utility method called by {@link #setPriorityLocales(Locale)}.
	 * <br/>@see RvUtilParsing#s_defaultLocales
	 * @param first the priority locale to add at first position
	 * @return the list of default locales forcing the desired first priority locale 
	 */
	static Locale[] getLocalesForcingFirst(Locale first) {
		var out = new ArrayList<Locale>(4);
		// The requested locale comes first, then each default locale not already present. A
		// country-specific default such as fr_FR is not equal to Locale.FRENCH, so it yields five
		// entries: fr_FR, en, fr, de, it.
		out.add(first);
		for (int i=0; i < s_defaultLocales.length; i++) {
			if (!out.contains(s_defaultLocales[i])) {
				out.add(s_defaultLocales[i]);
			}
		}
		return out.toArray(new Locale[out.size()]);
	}
	/**
	 * The returned locales array can be static, or the priority vector if the string is not sufficiently informative about the locale pattern, see {@link #setPriorityLocales(Locale)}.
	 * <br/>If the string contains 1 comma and no dot, it's guessed to be a decimal comma unless digits precede it and exactly 3 characters follow it (thousands separator).
	 * A single dot without comma is guessed to be a decimal dot; otherwise the priority locales are used.
	 * @param strNum the string to guess the locale
	 * @return the static locales or priority vector. Don't modify it.
	 */
	public static Locale[] guessLocale(String strNum) {
		strNum = strNum.trim();
		int nCommas = 0, nDecimals = 0, nUnknown = 0;
		boolean bLessThanOne = true;
		int lastPos = -1;
		for (int i=0; i < strNum.length(); i++) {
			char ch = strNum.charAt(i);
			if (ch == '.') {
				nDecimals++;
			} else if (ch == ',') {
				nCommas++;
				lastPos = i;
			} else if (Character.isDigit(ch)) {
				// bLessThanOne stays true only when no digit appears before the first comma or
				// dot, as in ",5" or "-.5".
				if (nCommas == 0 && nDecimals == 0) {
					bLessThanOne = false;
				}
			} else if (ch != '-') {
				nUnknown++;
			}
		}
		if (nUnknown > 0) {
			Rvlog.logger.warn(nUnknown + " non-numeric character(s) in string: " + strNum);
		}
		// A single comma with no dot is read as a decimal comma unless a digit comes before it and
		// exactly three characters follow it. "12,50" and ",5" pick the French-first list. "1,234"
		// looks like a thousands group and falls through to the priority locales, giving 1234 with
		// English first or 1.234 with French first.
		if (nCommas == 1 && nDecimals == 0 && (bLessThanOne || lastPos != strNum.length() - 4)) {
			return s_EUPriorityLocales;
		} else if (nDecimals == 1 && nCommas == 0) {
			return s_ENPriorityLocales;
		}
		return s_priorityLocales;
	}
	
	/**Convert a string with comma or decimal dot to a number
	 * Check the number with {@link #isNumeric(String)}
	 * @see NumberFormat#parse(String)
	 * @param defaultVal will be returned if the string is not parsed
	 * @return the value from strNum or defaultVal if cannot be parsed */
	@Nullable
	public static Number string2Number(@NotNull String strNum, @Nullable Number defaultVal, Locale ... locales) {
		// All plain spaces are removed first, so "1 234,5" reaches the parser as "1234,5".
		strNum = strNum.trim().replace(" ", "");
		// This is checked before the locale loop, so "nan" in any case yields NaN even when no
		// locale is given.
		if ("Nan".equalsIgnoreCase(strNum)) {
			return Double.NaN; // No locale makes sense
		}
		// A blank or space-only string returns defaultVal, and so does a call with an empty
		// locales array.
		if (strNum.isEmpty()) {
			return defaultVal;
		}
		for (Locale locale : locales) {
			// NumberFormat instances are not thread-safe, so a new one is created for each
			// attempt.
			var nf = NumberFormat.getInstance(locale);
			try {
				// NumberFormat.parse reads the longest valid prefix, so a locale that leaves text
				// unread fails: "12abc" is no number, and "1.234,5" goes on past English to 1234.5.
				// With English tried first, "1,5" still parses as 15, so the order of the locales
				// array decides the result.
				var pos = new ParsePosition(0);
				Number numOut = nf.parse(strNum, pos);
				if (pos.getIndex() < strNum.length()) {
					throw new ParseException(strNum, pos.getIndex());
				}
				// The result is a Long when the parsed value is integral and a Double otherwise:
				// "12" gives 12L, and "1,5" under French gives 1.5.
				return numOut; // success
			} catch (ParseException e) {
				Rvlog.logger.debug("Failed to parse \"" + strNum + "\" with Locale " + locale);
			}
		}
		return defaultVal;
	}
	
	/** Check the specified string if it can be a number
	 * @see #string2Number(String)
	 * Example, following formats are recognized:
	 * <li>123</li>
	 * <li>-0.456</li>
	 * <li>.45e12</li>
	 * <li>134,567.45E-12</li> Ambiguous cases can happen depending on the priority locales.
	 * Set the locale to avoid wrong interpretation 
	 * <li>1 234 567,45</li>
	 * @return true if the specified string can be interpreted as number, false otherwise
	 */
	public static boolean isNumeric(String strNum)
	{
		if (strNum == null)
		{
			return false;
		}
		
		try
		{
			string2Number(strNum);
		}
		catch(Exception nfe)
		{
			return false;
		}
		return true;
	}
	
	/**Process the configuration file with the specified parser
	 * @param parser the parser to use
	 * @param fileConfig the configuration file
	 * @return false if the parser is null, otherwise the parser's result
	 * @throws FileNotFoundException if the specified file doesn't exist
	 */
	public static boolean parseConfigFile(ILineParser parser, File fileConfig) throws FileNotFoundException {
		if (parser == null) {
			return false;
		}
		return parser.parseConfigFile(fileConfig);
	}
	
	public static String[] splitAndTrim(String line, String separator, boolean removeRedundantSeparator) {
		if (removeRedundantSeparator) {
			// The separator is a regular expression in both replaceAll and split, so characters
			// like "|" or "." must be escaped. A single replaceAll pass turns ",,," into ",,", so
			// one empty field remains.
			line = line.replaceAll(separator + separator, separator);
		}
		// Limit -1 keeps trailing empty fields: "a,b," gives "a", "b", "".
		return Stream.of(line.split(separator, -1))
			    .map(String::trim)
			    .toArray(String[]::new);
	}


	/**
	 * Reads the specified configuration file and updates an output configuration manager.
	 * <p>
	 * This method internally calls
	 * {@link #readConfigFile(File, RvConfigurationManager, String, String)} with
	 * the default delimiter "::" and comment "*".
	 * </p>
	 *
	 * @param file the configuration file to read
	 * @param outputMgr the configuration manager to update
	 * @return An empty string if everything went fine, or a warning message for unknown keys
	 * @deprecated This is no longer the preferred format.
	 */
	@Deprecated
	public static String readConfigFile(File file, RvConfigurationManager outputMgr) {
	    return readConfigFile(file, outputMgr, "::", "*");
	}

	/**
	 * Reads the specified configuration file and updates an output configuration manager.
	 * This method assumes that the configuration items are line stamped, and that the 
	 * whitespaces are not significant, so first and last are trimmed from the extracted dataStr.
	 * <br> Validates that all read information are coherent with the configuration manager.
	 *
	 * @param file the configuration file to read
	 * @param outputMgr the configuration manager to update
	 * @param delimiter option to change the delimiter for parsing the line
	 * @param comment option to change character(s) to flag the comment
	 * 
	 * @return An empty string if everything went fine, or a potentially final error/warning message to be 
	 * shown to the user at the end of the loading phase.
	 * 
	 * @deprecated This is no longer the preferred format.
	 */
	@Deprecated
	public static String readConfigFile(File file, RvConfigurationManager outputMgr, String delimiter, String comment) {

		String msg = "";

		// A missing file is not an error and returns an empty message.
		if (! file.exists()) {
			return msg;
		}

		int iLine = 0;
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file));) {

			String sLine, tag, dataStr;
			while ((sLine = bufferedReader.readLine()) != null) {
				// iLine counts every physical line, blanks and comments included, starting at 1,
				// so the logged line number matches the file.
				iLine++;

				// Trim the line
				sLine = sLine.trim();

				// Check if the line is empty
				if (sLine.isEmpty()) {
					continue;
				}

				// Ignore comment lines
				if (sLine.startsWith(comment)) {
					continue;
				}

				// The delimiter is a regular expression, and text after a second delimiter is
				// dropped. A line made only of delimiters, such as "::", splits into an empty
				// array and is skipped.
				String[] tmpSplit = sLine.split(delimiter);
				if (tmpSplit.length == 0) {
					continue;
				}

				// The tag is not trimmed, so "KEY :: v" yields the tag "KEY " with a trailing
				// space. A tag starting with "+" loses both its first and last characters, so
				// "+KEY+" becomes "KEY", and it is stored without the known-key check.
				tag = tmpSplit[0];
				
				if (tmpSplit.length == 1) {
					dataStr = "";
				} else {
					dataStr = tmpSplit[1].trim();
				}

				// Check if the tag exists in the configuration manager
				if (tag.startsWith("+")) {
					// If the tag starts with "+", strip the first and last characters and add the item without validation
					tag = tag.substring(1, tag.length() - 1);
				} else if (!outputMgr.containsConfigurationItem(tag)) {
					// If the tag does not exist in the manager, add an alarm message
					msg += RvTranslation.getString("Errors.ttc.configFile1") + file.toString() + "\n";
					// Unknown keys are reported in the returned message and logged, but are still
					// stored in the manager.
					msg += RvTranslation.getString("Errors.ttc.configFile2") + tag + " = " + dataStr + "\n";
					
					// Log a warning message with the tag and value that was not processed
					if (Rvlog.logger != null) {
						Rvlog.logger.warn("Configuration key not processed : " + tag + " = " + dataStr);
					}
				}

				// Add the tag and value to the configuration manager
				outputMgr.setConfigurationItem(tag, dataStr.trim());
			}

		} catch(Exception e) {
			// After an exception the remaining lines are not read, and the message built so far is
			// still returned.
			String errormsg = RvTranslation.getString("Errors.ttc.configFile1") + file.toString();
			Rvlog.logger.error(errormsg + " on line #" + iLine + "\n" + Rvlog.toString(e));
		}
		
		return msg;
	}


	/**
	 * Appends a new element with a specified name and contents as a child of the provided parent element in an XML document.
	 *
	 * @param doc The XML document where the new element will be created and added.
	 * @param xmlParent The parent element to which the new element will be added.
	 * @param sName The name of the new element to be created.
	 * @param contents The object whose string representation will be the text content of the new element.
	 * 
	 * @return {@code true} if the element was successfully created and added; {@code false} if the provided name is null or empty or if the contents object is null.
	 * 
	 * @see #appendElement(Document, Element, String, String)
	 */
	public static boolean appendElement(Document doc, Element xmlParent, String sName, Object contents) {
		if (contents == null) {
			return false;
		}
		return appendElement(doc, xmlParent, sName, contents.toString());
	}

	/**
	 * Appends a new element with a specified name and contents as a child of the provided parent element in an XML document.
	 *
	 * @param doc The XML document where the new element will be created and added.
	 * @param xmlParent The parent element to which the new element will be added.
	 * @param sName The name of the new element to be created.
	 * @param sContents The text contents of the new element. If null, the element will have no text node.
	 *
	 * @return {@code true} if the element was successfully created and added; {@code false} if the provided name is null or empty.
	 *
	 * @see Document#createElement(String)
	 * @see Document#createTextNode(String)
	 * @see Element#appendChild(Node)
	 */
	public static boolean appendElement(Document doc, Element xmlParent, String sName, String sContents) {
		if (RvUtil.isNullOrEmpty(sName)) {
			return false;
		}
		
		Element xmlEl = doc.createElement(sName);
		
		if (sContents != null) {
			// Create a text node with the provided contents and append it to the new element
			xmlEl.appendChild(doc.createTextNode(sContents));
		}
		
		// Append the new element to the parent element
		xmlParent.appendChild(xmlEl);
		
		return true;
	}
	
	public static StreamTokenizer createTokenizerASCII(Reader reader) {
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		// resetSyntax makes every character ordinary and disables number parsing, so digits end up
		// inside word tokens and are returned as strings in sval.
		tokenizer.resetSyntax();
		tokenizer.eolIsSignificant(true); // "\n" produces ttype EOL, instead of skipped
		// Normal characters, numeric, alphabetic or unicode
		tokenizer.wordChars('!', 0x7E);
		// StreamTokenizer treats characters above 0xFF as word characters regardless of this call.
		tokenizer.wordChars(0x80, 0xFF);
		// ASCII control characters
		tokenizer.whitespaceChars(' ', ' ');
		// Line breaks must be whitespace characters for TT_EOL to be reported. StreamTokenizer
		// only detects an end of line while skipping whitespace, and an ordinary '\n' would come
		// back as a plain character token.
		tokenizer.whitespaceChars('\n', '\n');
		tokenizer.whitespaceChars('\r', '\r');
		tokenizer.whitespaceChars('\t', '\t');
		return tokenizer;
	}
	
	public static TokenizerCloseable createCStyleTokenizer(Reader reader) {
		TokenizerCloseable tokenizer = new TokenizerCloseable(reader);
		tokenizer.resetSyntax();
		tokenizer.eolIsSignificant(true); // "\n" produces ttype EOL, instead of skipped
		// Normal characters
		tokenizer.wordChars('0', '9'); // numeric
		// The range 'A'..'z' also takes in '[', '\\', ']', '^', '_' and '`'. The brackets are
		// turned back into ordinary characters below; the others stay part of words.
		tokenizer.wordChars('A', 'z'); // alphabetic
		tokenizer.slashStarComments(true);
		tokenizer.slashSlashComments(true);
		// A quoted string is one token whose ttype is '"' and whose sval holds the text without
		// the quotes.
		tokenizer.quoteChar('\"');
		// Other special characters must be read with tokenizer.ordinaryChar(int ch)
		tokenizer.commentChar('#');
		tokenizer.ordinaryChar(',');
		tokenizer.ordinaryChar('[');
		tokenizer.ordinaryChar(']');
		tokenizer.ordinaryChar('(');
		tokenizer.ordinaryChar(')');
		tokenizer.ordinaryChar('{');
		tokenizer.ordinaryChar('}');
		// ASCII control characters
		tokenizer.whitespaceChars(' ', ' ');
		tokenizer.whitespaceChars('\n', '\n');
		tokenizer.whitespaceChars('\r', '\r');
		tokenizer.whitespaceChars('\t', '\t');
		return tokenizer;
	}
	
    /**
     * Reads tokens from the given StreamTokenizer until the end of the line is reached,
     * and calculates the total length of the non-null token strings 'sval' encountered.
     * 
     * If the token value is null when the method stops reading, it has reached a non-word token
     * such as the EOF. This is why the method is designed to break out of the loop when the token value is null.
     *
     * @param tokenizer The StreamTokenizer to read tokens from.
     * @param sizeRead is the size of the string already parsed.
     * @return The sum of the lengths of the non-null token strings encountered.
     * @throws IOException If an I/O error occurs during tokenization.
     */
	public static int readToEOL(StreamTokenizer tokenizer, int sizeRead) throws IOException {
		// This stops at the first token without sval: end of line, end of input, or any ordinary
		// character. Only word and quoted-text lengths are added; whitespace is not. "ab cd"
		// followed by a newline adds 4.
		while(tokenizer.nextToken() != StreamTokenizer.TT_EOL && tokenizer.sval != null) {
			sizeRead += tokenizer.sval.length();
		}
		return sizeRead;
	}
    /**
     * Reads and collects tokens from the given StreamTokenizer until the end of the line is reached.
     * 
     * This method iteratively calls {@link StreamTokenizer#nextToken()} to advance through the tokens.
     * It stops at the end of the line, indicated by {@link StreamTokenizer#TT_EOL}, or
     * at the end of the input stream, indicated by {@link StreamTokenizer#TT_EOF}.
     * Word tokens are added as their {@link StreamTokenizer#sval}, other tokens as their character.
     * 
     * @param tokenizer The StreamTokenizer to read tokens from.
     * @return A List of Strings containing all tokens read from the tokenizer until the end of the line.
     * @throws IOException If an I/O error occurs during tokenization.
     */
	public static List<String> readToEOL(StreamTokenizer tokenizer) throws IOException {
		List<String> vList = new ArrayList<String>();
		// The EOL token is consumed. Quoted strings are added without their quotes, and ordinary
		// characters such as ',' as one-character strings.
		while(tokenizer.nextToken() != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
			if (tokenizer.sval != null) {
				vList.add(tokenizer.sval);
			}
			else {
				vList.add(Character.toString((char) tokenizer.ttype));
			}
		}
		return vList;
	}
	
    /**
     * Skips tokens in the given StreamTokenizer until the beginning of the next line is reached.
     * 
     * This method iterates over consecutive end-of-line (EOL) tokens using {@link StreamTokenizer#nextToken()}.
     * It advances through the tokens as long as they are EOL tokens, stopping when a non-EOL token is found.
     * This effectively moves the tokenizer to the start of the next line. It is used when reaching the end of the line
     * by {@link #readToEOL(StreamTokenizer)} or when reaching empty lines.
     * 
     * @param tokenizer The StreamTokenizer to advance to the next line.
     * @return {@code true} if the tokenizer has advanced to the next line, {@code false} otherwise.
     * @throws IOException If an I/O error occurs during tokenization.
     */
	public static boolean goToNextLine(StreamTokenizer tokenizer) throws IOException {
		boolean bAdvanved = false;
		// This only acts when the current token is already EOL. Afterwards the tokenizer has read
		// the first token of the next non-empty line, or TT_EOF, so the caller must use ttype and
		// sval before calling nextToken again.
		while (tokenizer.ttype == StreamTokenizer.TT_EOL) {
			tokenizer.nextToken();
			bAdvanved = true;
		}
		return bAdvanved;
	}

    /**
     * Reads a line of tokens from a StreamTokenizer and returns them as a list of strings.
     * 
     * This method continues to call {@link StreamTokenizer#nextToken()} until it encounters
     * the end of the current line, which is indicated by the {@link StreamTokenizer#TT_EOL} token type.
     * All tokens read in this process are added to a list, which is then returned.
     * 
     * @param tokenizer the {@link StreamTokenizer} instance to read from.
     * @return a list of strings, each representing a token read from the tokenizer up to the end-of-line.
     * @throws IOException if an I/O error occurs while reading the tokens.
     */
	@NotNull
	private List<String> readLine(StreamTokenizer tokenizer) throws IOException {
		List<String> vParams = new ArrayList<>(16);
		String sWord;
		while(true) {
			// The EOL token is consumed and not added. Ordinary-character tokens add null because
			// they have no sval.
			tokenizer.nextToken();
			if (tokenizer.ttype == StreamTokenizer.TT_EOL) {
				break;
			}
			sWord = tokenizer.sval;
			vParams.add(sWord);
		}
		return vParams;
	}

    /**
     * Reads a line of tokens from a StreamTokenizer and returns them as an array of strings.
     * 
     * @param tokenizer the {@link StreamTokenizer} instance to read from.
     * @return an array of strings, each representing a token read from the tokenizer up to the end-of-line.
     * @throws IOException if an I/O error occurs while reading the tokens.
     * @see #readLine(StreamTokenizer)
     */
	@NotNull
	private String[] readLineArray(StreamTokenizer tokenizer) throws IOException {
		List<String> vParams = readLine(tokenizer);
		String[] aParams = new String[vParams.size()];
		return vParams.toArray(aParams);
	}
	
	/**
	 * Check if character sequence is an integer. Does not interpret the 
	 * dot-decimal like 12.35e7 which is a number but not an integer.
	 * @param str
	 * @return true if string (sequence of characters) is an integer number
	 * @see #isNumeric(String)
	 */
	public static boolean isInteger(String str) {
		StringUtils.isNumeric(str); //Reminder: apache.commons.lang
		if (RvUtil.isNullOrEmpty(str)) {
			return false;
		}
		int length = str.length();
		int i = 0;
		// Only a leading '-' is accepted, not '+', and "-" alone is false.
		if (str.charAt(0) == '-') {
			if (length == 1) {
				return false;
			}
			i = 1;
		}
		for (; i < length; i++) {
			char c = str.charAt(i);
			// No length limit applies, so true does not mean the value fits in an int or a long;
			// "99999999999999999999" passes.
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param str the string to parse
	 * @return true if can be correctly parsed
	 * @see RvUtilParsing#string2Number
	 */
	public static boolean isFloat(@NotNull String str) {
        try {
        	// Float.parseFloat also accepts "NaN", "Infinity", hex floats, "1f" or "2d" suffixes
        	// and surrounding whitespace. A null string throws NullPointerException, which is not
        	// caught.
        	Float.parseFloat(str);
        } catch (NumberFormatException e) {
        	return false;
        }
        //only got here if we didn't return false
        return true;
	}

	/**
	 * @return true for the following instances {@link Long}, {@link Integer}, {@link Short}, {@link BigInteger}
	 */
	public static boolean isIntegerType(@Nullable Object o) {
		if (!(o instanceof Number)) {
			return false;
		}
		return isIntegerType( (Number) o );
	}
	/**
	 * @return true for the following instances {@link Long}, {@link Integer}, {@link Short}, {@link BigInteger},
	 * and {@link Byte}.
	 * It can only be false for floating point objects {@link Float} or {@link Double}.
	 */
	public static boolean isIntegerType(@Nullable Number num) {
		if (num == null) {
			return false;
		}
		// Any Number that is neither Double nor Float counts as integral, including BigDecimal.
		if ( (num instanceof Double) || (num instanceof Float) ) {
			return false;
		}
		return true;
	}
	/**
	 * @return true if the number can be truncated without loss
	 */
	public static boolean isIntValue(Number num) {
		// intValue truncates and saturates, so 3.0 is true, while 3.5, 1e10, a Long above int
		// range and NaN are false.
		if (num.intValue() == num.doubleValue()) {
			return true;
		}
		return false;					
	}
	/**
	 * @param obj to parse, e.g. a JSON generic object
	 * @return obj converted to double, or the default value if cannot be parsed
	 */
	public static double toDouble(Object obj, double def) {
		if (obj instanceof String) {
			// The result is never null because def is the fallback.
			return string2Number((String) obj, def).doubleValue();
		}
		if (obj instanceof Double) {
			return (Double) obj;
		}
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		}
		if (obj instanceof RvMeasurement) {
			return ((RvMeasurement) obj).doubleValue();
		}
		return def;
	}
	/**
	 * @param obj to parse, e.g. a JSON generic object
	 * @return obj converted to int, or the default value if cannot be parsed
	 */
	public static int toInt(@Nullable Object obj, int def) {
		if (obj instanceof String) {
			// Parsed decimals are truncated, so "3.7" gives 3. Long, Double and other types return
			// def.
			return string2Number((String) obj, def).intValue();
		}
		if (obj instanceof Integer) {
			return (Integer) obj;
		}
		if (obj instanceof RvMeasurement) {
			return ((RvMeasurement) obj).intValue();
		}
		return def;
	}
	/** @return true or false, null if cannot be parsed */
	public static @Nullable Boolean toBoolean(@Nullable Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else if (obj instanceof String) {
			String s = (String) obj;
			// "1" and "0" must match exactly. Other words such as "yes" give null, as do Short,
			// Byte and Double objects.
			if (s.equalsIgnoreCase("TRUE") || s.equalsIgnoreCase("ON") || s.equals("1")) {
				return true;
			} else if (s.equalsIgnoreCase("FALSE") || s.equalsIgnoreCase("OFF") || s.equals("0")) {
				return false;
			}
		} else if (obj instanceof Integer) {
			// Any positive value is true; zero and negative values are false.
			if ( (Integer) obj > 0 ) {
				return true;
			}
			return false;
		} else if (obj instanceof Long) {
			if ( (Long) obj > 0 ) {
				return true;
			}
			return false;
		}
		return null;
	}
	/** @return the object converted to the equivalent Path, 
	 * <li> or null if the object is not a recognized path</li>
	 * <li> if it's already a Path, just return it</li>
	 * <li> if it's a String, try Paths.get(String)</li>
	 * <li> if it's a HyperPath, return the Path given by HyperPath#getPath()</li>
	 * <li> if it's a File, return toPath()</li>
	 */
	public static @Nullable Path toPath(Object o) {
		if (o instanceof Path) {
			return (Path) o;
		} else if (o instanceof String) {
			// Paths.get throws InvalidPathException for a string the file system rejects. A null
			// object returns null.
			return Paths.get( (String) o);
		} else if (o instanceof HyperPath) {
			return ((HyperPath) o).getPath();
		} else if (o instanceof File) {
			return ((File) o).toPath();
		}
		return null;
	}

	/**
	 * @param obj to parse, e.g. a JSON generic object
	 * @return obj converted to boolean, or the default value if cannot be parsed
	 */
	public static boolean toBoolean(Object obj, boolean def) {
		Boolean res = toBoolean(obj);
		return res == null ? def : res;
	}

	/**Creates an output String that represents the list as such `[v1,v2,v3]`, with `,` as separator.
	 * The separator can be changed with the other function variant, or by splitting and using join directly.
	 * Similar function in Python is directly: ",".join(list[start:end])
	 * @param vList
	 * @return ex: `[v1,v2,v3]`
	 */
	public static String printList(List<String> vList) {
		return printList(vList, ",");
	}	
	/**Creates an output String that represents the list as such `[v1, v2, v3]`,
	 * @param vList the list of strings
	 * @param sDelim separator between elements
	 * @return ex: `[v1, v2, v3]` */
	public static String printList(List<String> vList, String sDelim) {
		return printList(vList, sDelim, "[", "]");
	}
	/**Creates an output String that represents the list as such `[v1, v2, v3]`,
	 * @param vList the list of strings
	 * @param sDelim separator between elements
	 * @param sOpen optional string to add in front, e.g. "["
	 * @param sClose optional string added at the end, e.g. "]"
	 * @return ex: `[v1, v2, v3]` */
	public static String printList(List<String> vList, String sDelim, String sOpen, String sClose) {
		// String.join prints null elements as "null", and an empty list gives sOpen + sClose, e.g.
		// "[]".
		return sOpen + String.join(sDelim, vList) + sClose;
	}

	/**
	 * @param reader
	 * @return a map with key and values parsed
	 */
	public static Map<String, String> readHeaderInfos(Reader reader) {
		Map<String, String> mapInfos = new HashMap<>();
		try (BufferedReader bufferedReader = new BufferedReader(reader);) {

			String line, tag;
			boolean bDone = false;
			while (! bDone) {
				if ( (line = bufferedReader.readLine()) == null) {
					bDone = true;
					break;
				}
				String[] tmpSplit = line.split("::");
				tag = tmpSplit[0].trim();

				// Skip the line if the tag is not alphabetic
				if (!tag.matches("^[a-zA-Z]*$")) {
					continue; // todo: use fail limits
				}

				String dataStr;
				// A line with more than one "::" gets an empty value, and so does "KEY::" because
				// split drops the trailing empty part. Repeated tags keep the last value.
				if (tmpSplit.length == 2) {
					dataStr = tmpSplit[1];
				} else {
					dataStr = "";
				}

				dataStr = dataStr.trim();

				mapInfos.put(tag, dataStr);

			}

		} catch(IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return mapInfos;
	}

	/**
	 * Writes the clash elements as JSON to an output file.
	 * @param data the configuration properties of the JSON writer factory.
	 * @param file the output file to which the JSON data will be written.
	 * @return true if the JSON data was successfully written to the file, false otherwise.
	 * @see javax.json.JsonWriter
	 * @see #buildJsonClashObject(JsonWriter)
	 */
	public static boolean writeJsonToFile(Map<String, Object> data, File file) { 
		// FileOutputStream truncates an existing file, and a failure while writing can leave it
		// partly written. data configures the writer factory, e.g. JsonGenerator.PRETTY_PRINTING.
		try (OutputStream os = new FileOutputStream(file);
				JsonWriter jsonWriter = Json.createWriterFactory(data).createWriter(os)) {
			buildJsonClashObject(jsonWriter);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds a JSON array representing the clash detection elements
	 * of the RvClashManager, and writes it using the provided JsonWriter.
	 * 
	 * The method retrieves a list of clash detection elements from the RvClashManager and
	 * iterates over them, creating a JsonObjectBuilder for each element that contains
	 * details like name, ID, type, operation type, whether clash detection is enabled,
	 * the clash detection threshold, and specific details for RvDEItemGroup and RvDEItem types.
	 * For RvDEItemGroup, it adds the source file path. For RvDEItem, it adds the source file path
	 * and the class ID. Once all elements are added to a JsonArrayBuilder, the resulting JSON array
	 * is written using the given JsonWriter.
	 * 
	 * @param jsonWriter The JsonWriter used to write the JSON array to an output stream.
	 */
	protected static void buildJsonClashObject(JsonWriter jsonWriter) {
		List<ClashDEElement> elementList = RvClashManager.getInstance().getClashDEElements();

		// Create a JsonArrayBuilder to build the array of JSON objects
		JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();

		// Iterate over each ClashDEElement
		for (ClashDEElement elem : elementList) {
			RvDEElement rvDEElement = elem.getElement();
			// JsonObjectBuilder.add throws NullPointerException for a null value. A null string
			// from any of these getters therefore ends the whole write, and writeJsonToFile
			// returns false.
			JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder()
					.add("name", elem.getName())
					.add("id", rvDEElement.id())
					.add("type", rvDEElement.type())
					.add("operationType", "Clash")
					.add("clashEnable", elem.isbIsParticipating())
					.add("threshold", elem.getThreshold());
				
			// Check the specific type and add the appropriate keys
			if (rvDEElement instanceof RvDEItemGroup) {
				RvDEItemGroup grp = (RvDEItemGroup) rvDEElement;
				// Groups with transient data report the transient path, and others their stored
				// path.
				jsonObjectBuilder.add("sourceFile", (grp.relatedTransientData() == null) ? grp.path() : grp.getTransientPath().toString());
			}

			if (rvDEElement instanceof RvDEItem) {
				RvDEItem item = (RvDEItem) rvDEElement;
				RvTransientData relatedTransientData = item.getRelatedTransientData();
				// Items without transient data get no "sourceFile" key.
				if (relatedTransientData != null) {
					jsonObjectBuilder.add("sourceFile", relatedTransientData.getPathFull().toString());
				}
				jsonObjectBuilder.add("classId", item.classId());
			}

			// Add the complete JsonObject as an element of the array
			jsonArrayBuilder.add(jsonObjectBuilder.build());
		}

		// Write the array of JSON objects using the jsonWriter
		jsonWriter.writeArray(jsonArrayBuilder.build());
	}

	/**
	 * Reads JSON data from a file and can return either a Map or a List
	 * depending on the content of the file.
	 *
	 * @param jsonFile The path to the JSON file.
	 * @return Map<String, Object> if the JSON file contains an object at the root,
	 *         or List<Object> if the file contains a JSON array at the root.
	 * @throws IOException If an I/O error occurs reading from the file or a malformed JSON is found.
	 */
	public static Object readJsonFromFile(String jsonFile) throws IOException {
		JsonFactory factory = new JsonFactory();
		try (JsonParser parser = factory.createParser(new File(jsonFile))) {
			// Look at the first JSON token to determine the type of root structure
			JsonToken firstToken = parser.nextToken();

			if (firstToken == JsonToken.START_OBJECT) {
				// The root of the JSON is an object, return a Map
				return parseJsonObject(parser);
			} else if (firstToken == JsonToken.START_ARRAY) {
				// The root of the JSON is an array, return a List
				return parseJsonArray(parser);
			} else {
				throw new IOException("Le fichier JSON doit commencer par un objet ou un tableau.");
			}
		}
	}

	/**
	 * Parses a JSON object into a Map, handling nested objects and arrays.
	 *
	 * @param parser The JsonParser instance used to read the JSON content.
	 * @return Map<String, Object> containing the key-value pairs from the JSON object.
	 * @throws IOException If an I/O error occurs reading from the parser or a malformed JSON is found.
	 */
	private static Map<String, Object> parseJsonObject(JsonParser parser) throws IOException {
		// HashMap does not keep key order, and a repeated key keeps its last value.
		Map<String, Object> data = new HashMap<>();
		Deque<Map<String, Object>> objectStack = new ArrayDeque<>();
		Deque<String> fieldStack = new ArrayDeque<>();

		// Only the root map is ever on objectStack, because nested objects are built by recursion.
		// This method is called after START_OBJECT was consumed and returns after its matching
		// END_OBJECT.
		objectStack.push(data); // Start by adding the root object

		JsonToken token;
		while ((token = parser.nextToken()) != JsonToken.END_OBJECT) {
			if (token == JsonToken.FIELD_NAME) {
				// Push the field name onto the stack
				String fieldName = parser.getCurrentName();
				fieldStack.push(fieldName);
			} else if (token == JsonToken.START_OBJECT) {
				// Handle nested object, read up to its own end
				Map<String, Object> nestedObject = parseJsonObject(parser);
				String currentField = fieldStack.peek();
				if (currentField != null) {
					objectStack.peek().put(currentField, nestedObject);
					fieldStack.pop(); // Pop the field name from the stack
				}
			} else if (token == JsonToken.START_ARRAY) {
				// Handle array
				List<Object> array = parseJsonArray(parser);
				String currentField = fieldStack.peek();
				if (currentField != null) {
					objectStack.peek().put(currentField, array);
					fieldStack.pop(); // Pop the field name from the stack
				}
			} else {
				// Handle simple value
				String currentField = fieldStack.peek();
				if (currentField != null) {
					objectStack.peek().put(currentField, parseSimpleValue(parser, token));
					fieldStack.pop(); // Pop the field name from the stack
				}
			}
		}

		return data;
	}


	/**
	 * Parses a simple JSON value (String, Integer, Double, Boolean) from the parser.
	 *
	 * @param parser  The JsonParser instance used to read the JSON content.
	 * @param token   The current JSON token indicating the type of the value.
	 * @return Object representing the value extracted from the JSON content, null for other tokens.
	 * @throws IOException If an I/O error occurs reading from the parser.
	 */
	private static Object parseSimpleValue(JsonParser parser, JsonToken token) throws IOException {
		switch (token) {
		case VALUE_STRING:
			return parser.getValueAsString();
		case VALUE_NUMBER_INT:
			// Integers come back as Integer, or as Long or BigInteger when they exceed the int range.
			return parser.getNumberValue();
		case VALUE_NUMBER_FLOAT:
			return parser.getValueAsDouble();
		case VALUE_TRUE:
		case VALUE_FALSE:
			return parser.getValueAsBoolean();
		// JSON null and other tokens give null, so a null field is stored as a null value rather
		// than omitted.
		default:
			return null; // Handle unexpected token types
		}
	}

	/**
	 * Parses a JSON array into a List of objects, including nested objects and arrays.
	 *
	 * @param parser The JsonParser instance used to read the JSON content.
	 * @return List<Object> containing the elements from the JSON array.
	 * @throws IOException If an I/O error occurs reading from the parser or a malformed JSON is found.
	 */
	private static List<Object> parseJsonArray(JsonParser parser) throws IOException {
		List<Object> array = new ArrayList<>();
		JsonToken token;

		// This is called after START_ARRAY was consumed and stops after the matching END_ARRAY.
		// JSON nulls become null entries.
		while ((token = parser.nextToken()) != JsonToken.END_ARRAY) {
			if (token == JsonToken.START_OBJECT) {
				array.add(parseJsonObject(parser));
			} else if (token == JsonToken.START_ARRAY) {
				array.add(parseJsonArray(parser));
			} else {
				array.add(parseSimpleValue(parser, token));
			}
		}

		return array;
	}

	/**
	 * Writes a JSON representation of the given object to a file at the specified path.
	 * <br> The file is created if it does not exist.
	 *
	 * @param destination the path where the file is to be created (if not exists) and the JSON data is to be written into.
	 * @param object the object which will be written as JSON. It must implement the {@link IJsonIO} interface for serialization.
	 * @param <T> A type that extends {@link IJsonIO}, ensuring the object knows how to convert itself to JSON.
	 * @return true if the JSON data was successfully written to the file, false if an error occurred during file creation 
	 *         or writing.
	 *         
	 * @throws IOException may be thrown when opening the file.
	 * 
	 * @see #writeJson(OutputStream, IJsonIO)
	 * @see #writeJson(OutputStream, Iterable)
	 */

	public static <T extends IJsonIO> boolean writeJson(Path destination, T object) throws IOException {
		// Check if the file exists and create it if not
		try {
			// If the file appears between these two calls, createFile throws
			// FileAlreadyExistsException and false is returned.
			if (!Files.exists(destination)) {
				Files.createFile(destination);
			}
		} catch (IOException e) {
			Rvlog.logger.error(RvUtil.concat("An error occurred while creating the file: ", e.getMessage()));
			return false;
		}

		// Create an OutputStream from the destination path and write the JSON data
		OutputStream os = new FileOutputStream(destination.toString());
		return writeJson(os, object);
	}



	/**
	 * Writes a JSON representation of the given iterable collection of objects to a file at the specified path.
	 * <br> The file is created if it does not exist.
	 *
	 * @param destination A path to the file where the JSON data is to be written.
	 * @param objects An iterable collection of objects which will be serialized as JSON. 
	 *        Each object must implement the {@link IJsonIO} interface for serialization.
	 * @param <T> A type that extends {@link IJsonIO}, ensuring each object in the collection knows how to convert itself to JSON.             
	 * @return true if the JSON data was successfully written to the file, false if an error occurred during file creation 
	 *         or writing.
	 *         
	 * @throws IOException may be thrown when opening or closing the file.
	 * 
	 * @see #writeJson(OutputStream, IJsonIO)
	 * @see #writeJson(OutputStream, Iterable)
	 */

	public static <T extends IJsonIO> boolean writeJson(Path destination, Iterable<T> objects) throws IOException {
		// Check if the file exists and create it if not
		try {
			if (!Files.exists(destination)) {
				Files.createFile(destination);
			}
		} catch (IOException e) {
			Rvlog.logger.error(RvUtil.concat("An error occurred while creating the file: ", e.getMessage()));
			return false;
		}

		// Create an OutputStream directly from Path and write the JSON data
		try (OutputStream os = new FileOutputStream(destination.toFile())) {
			return writeJson(os, objects);
		}
	}



	/**
	 * Writes a pretty-printed JSON representation of a single {@link IJsonIO} object to the provided output stream.
	 *
	 * @param destination The output stream to write JSON data to. It is closed afterwards.
	 * @param object The {@link IJsonIO} object to be serialized to JSON.
	 * @return true if the object was successfully written to the output stream, false otherwise.
	 */
	public static <T extends IJsonIO> boolean writeJson(OutputStream destination, T object) {
		try {
			Map<String, Object> properties = new HashMap<>(1);
			properties.put(JsonGenerator.PRETTY_PRINTING, true);
			try (JsonWriter jsonWriter = Json.createWriterFactory(properties).createWriter(destination);) {
				JsonObjectBuilder builder = Json.createObjectBuilder();
				// On false nothing is written, but the writer is still closed, which closes
				// destination. The Path overload then leaves an empty file.
				if (!object.writeJSON(builder)) {
					Rvlog.logger.error("Error writing json");
					return false;
				}
				jsonWriter.writeObject(builder.build());
			}
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
			return false;
		}
	}


	/**
	 * Writes a pretty-printed JSON representation of an {@link Iterable} collection of {@link IJsonIO} objects to the 
	 * provided output stream. Objects failing to write themselves are skipped.
	 *
	 * @param destination The output stream to write JSON data to. It is closed afterwards.
	 * @param objects The {@link Iterable} collection of {@link IJsonIO} objects to be serialized to JSON.
	 * @return true if the objects were successfully written to the output stream, false otherwise.
	 */
	public static <T extends IJsonIO> boolean writeJson(OutputStream destination, Iterable<T> objects) {
		try {
			Map<String, Object> properties = new HashMap<>(1);
			properties.put(JsonGenerator.PRETTY_PRINTING, true);

			try (JsonWriter jsonWriter = Json.createWriterFactory(properties).createWriter(destination)) {
				JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
				
				for (IJsonIO object : objects) {
					JsonObjectBuilder builder = Json.createObjectBuilder();
					// Objects returning false are left out without changing the result, so true
					// with an empty array is possible.
					if (object.writeJSON(builder)) {
						jsonArrayBuilder.add(builder.build());
					}
				}
				
				jsonWriter.writeArray(jsonArrayBuilder.build());
			}
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
			return false;
		}
	}

	public static <T extends IJsonIO> T readJson (Path source, Class<T> topClass)  throws IOException {
		// The stream is closed by the JsonReader in readJsony.
		InputStream is = new FileInputStream(source.toString());
		return readJsony(is, topClass);
	}

	public static <T extends IJsonIO> List<T> readJsonArray (Path source, Class<T> topClass) {
		String fileName = source.toAbsolutePath().toString();
		// Any failure, including a missing file, gives an empty list, which cannot be told apart
		// from an empty JSON array.
		try (InputStream is = new FileInputStream(fileName)){
			return readJsonArray(is, topClass);
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	public static <T extends IJsonIO> T readJsony(InputStream source, Class<T> topClass) {
		try (JsonReader jsonReader = Json.createReader(source);){
			// topClass needs a no-argument constructor accessible from here; otherwise the error
			// is logged and null is returned. Malformed JSON, or a root that is not an object,
			// throws a JsonException subclass, which is not caught here.
			Constructor<T> declaredConstructor = topClass.getDeclaredConstructor();
			T object = declaredConstructor.newInstance();
			object.readJSON(jsonReader.readObject());
			return object;
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | 
				InvocationTargetException | NoSuchMethodException | SecurityException e) {
			Rvlog.logger.error(RvUtil.concat("Error creating clazz object - " + e.getMessage()));
		}
		return null;
	}
	
	public static <T extends IJsonIO> List<T> readJsonArray(InputStream source, Class<T> topClass) {
		List<T> list = new ArrayList<T>();
		try (JsonReader jsonReader = Json.createReader(source);){
			JsonArray jsonArray = jsonReader.readArray();
			// Every element must be a JSON object, otherwise getValuesAs throws
			// ClassCastException. If instantiation fails, the list built so far is returned.
			for (JsonObject jsonObject : jsonArray.getValuesAs(JsonObject.class)) {
				Constructor<T> declaredConstructor = topClass.getDeclaredConstructor();
				T object = declaredConstructor.newInstance();
				object.readJSON(jsonObject);
				list.add(object);
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | 
				InvocationTargetException | NoSuchMethodException | SecurityException e) {
			Rvlog.logger.error(RvUtil.concat("Error creating clazz object - " + e.getMessage()));
		}
		return list;
	}
	/**
	 * Return the lines of a text
	 * @param text 
	 * @return the lines of the text specified with the correspondent line number (1st index = 0)
	 * 
	 */
	public static String[] linesOf(String text) {
	    // LF and CRLF breaks are split, but a lone CR is not, and trailing empty lines are
	    // dropped: "a\r\nb\n\n" gives "a", "b".
	    return text.split("\\r?\\n");
	}

}
