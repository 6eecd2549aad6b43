package util.text;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 *	Misc. static """convenience""" functions to manipulate String.
 */
public class RvUtilText {

	/**
	 * This is a real empty string and is also used as the "no part" value in split results.
	 */
	public final static String STRING_EMPTY = "";

	/***	Prohibit instantiation	 */
	protected RvUtilText() {
		//static use
	}

	/**
		Split a String originalTxt in 2 elements at the first indication of separatorTxt.
		If separatorTxt is empty/not present, result[0] will be the whole original text and result[1] empty
		- this code is case-sensitive
		@param excludeSeparator	skip separator entirely when creating the second portion of the String ?
	**/
	public static String[] splitOneCaseSensitive(String originalTxt,
			String separatorTxt,
			boolean excludeSeparator) {
		String[] result = new String[2];
		result[0] = STRING_EMPTY;
		result[1] = STRING_EMPTY;

		if (RvUtil.isNullOrEmpty(originalTxt)) {
			return result;
		}
		result[0] = originalTxt;//by default

		if (RvUtil.isNullOrEmpty(separatorTxt)) {
			return result;
		}

		// By default result[1] keeps the separator. Example: ("a=b", "=", false) gives ["a",
		// "=b"]; with true it gives ["a", "b"].
		int index = originalTxt.indexOf(separatorTxt, /*fromIndex*/0);
		if (index != -1) {
			result[0] = originalTxt.substring(0, index);
			result[1] = originalTxt.substring(index);

			if (excludeSeparator) {
				// A separator that ends the text leaves an empty second part.
				if (index + separatorTxt.length() < originalTxt.length()) {
					result[1] = originalTxt.substring(index + separatorTxt.length());
				} else {
					result[1] = STRING_EMPTY;
				}
			}
		}//if found
		return result;
	}//end>> splitOneCaseSensitive

	/**
		The same but not case sensitive!
	**/
	public static String[] splitOne(String originalTxt,
			String separatorTxt,
			boolean excludeSeparator) {
		String[] result = new String[2];
		result[0] = STRING_EMPTY;
		result[1] = STRING_EMPTY;

		if (RvUtil.isNullOrEmpty(originalTxt)) {
			return result;
		}
		String lowerOriginal = originalTxt.toLowerCase();
		result[0] = originalTxt;//by default

		if (RvUtil.isNullOrEmpty(separatorTxt)) {
			return result;
		}

		String lowerSeparator	= separatorTxt.toLowerCase();
		// The index is found in the lowercased copies but applied to the original text. This only
		// lines up where lowercasing keeps the string length.
		int index = lowerOriginal.indexOf(lowerSeparator, /*fromIndex*/0);
		if (index != -1) {
			result[0] = originalTxt.substring(0, index);
			result[1] = originalTxt.substring(index);

			if (excludeSeparator) {
				if (index + separatorTxt.length() < originalTxt.length()) {
					result[1] = originalTxt.substring(index + separatorTxt.length());
				} else {
					result[1] = STRING_EMPTY;
				}
			}
		}//if found
		return result;
	}//end>> splitOne

	/**
		Surround a trimmed string containing spaces with double quotes,
		escaping inner quotes with a backslash. Strings without spaces or
		already quoted are returned as they are; null/empty gives "".
	**/
	public static String getSurroundedQuotes(String str) {
		if (RvUtil.isNullOrEmpty(str)) {
			return "\"\"";
		}
		str = str.trim();
		// Text without spaces is returned trimmed and unquoted, even if it contains quotes.
		if (!str.contains(" ")) {
			return str;
		}

		// already quoted
		if (str.startsWith("\"") && str.endsWith("\"")) {
			return str;
		}
		if (str.contains("\"")) {
			// unescape first so that already escaped quotes are not escaped twice
			str = str.replace("\\\"", "\"");
			str = str.replace("\"", "\\\"");
		}

		if (!str.startsWith("\"") || !str.endsWith("\"")) {
			str = "\"" + str + "\"";
		}
		return str;
	}

	/** Do what it takes to correctly interpret any HTML text given (newlines)
		@param sBody 	the text, which may include simple HTML tags
		@return 		the complete HTML text */
	public static String wrapHTML(String sBody, boolean bStrong) {
		String cr = RvConfiguration.DELIM_LINE;
		StringBuilder text = new StringBuilder();
		text.append("<HTML>");
			// Note: we can use non-breaking space for blanks, use '&nbsp;'
		text.append(cr + "<BODY>");
		if (bStrong) {
			text.append(cr + "<strong>");
		}
		text.append(sBody);
		if (bStrong) {
			text.append("</strong>");
		}
		text.append(cr + "</BODY>");
		text.append(cr + "</HTML>");
		return text.toString();
	}

	/**
	 * @param sName - wished name
	 * @param vNames - database of existing names, for example like
	 *            Arrays.asList(group.getUniqueItemNames());
	 * @return a String -
	 *
	 *         Returns the same name if it is unique, otherwise the name with
	 *         a numeric suffix (i.e. name1, name2.. etc) not yet in vNames
	 */
	@NoDiscard
	public static String getUniqueName(@Nullable String sName, Set<String> vNames) {
		// Null or empty names fall back to "_".
		String sNew = RvUtil.isNullOrEmpty(sName) ? "_" : sName;
		AtomicInteger val	= new AtomicInteger(1);
		// Trailing digits become the first suffix tried. Example: "box3" among {"box3"} gives
		// "box4", and "box" among {"box"} gives "box1".
		final String sBase	= trimTrailingDigits(sNew, val);

		int i = val.get();
		while (vNames.contains(sNew)) {
			sNew	= String.format("%s%d", sBase, i);
			i++;
		}
		return sNew;
	}

	/**
	 * Tries to detect trailing digits in sToTrim and separates the string in 2 parts) -
	 *
	 * @param sToTrim
	 *            the string to trim
	 * @param val
	 *            if not an empty reference, this will be set to the value of
	 *            the trailing digits (existing case only!)
	 * @return
	 *            the base of the #string (everything before trailing digits), empty if only digits, or null if sToTrim is null
	 *
	 */
	@NoDiscard
	@Nullable
	public static String trimTrailingDigits(@NotNull String sToTrim, @Nullable AtomicInteger val) {
		if (sToTrim == null) {
			return null;
		}
		int i = sToTrim.length();
		// Find index where digits begin
		while (i > 0 && Character.isDigit(sToTrim.charAt(i - 1))) {
			i--;
		}

		String sVal = sToTrim.substring(i);
		// No trailing digits: the string is returned as is, and val is left unchanged.
		if (i == sToTrim.length()) {
			return sToTrim;
		}
		if (val != null) {
			// A digit run beyond int range makes new Integer throw NumberFormatException.
			val.set(new Integer(sVal));
		}
		return sToTrim.substring(0, i);
	}

	/**
		Strip all leading occurrences of 'ch' from the String 'sID'
	**/
	public static String stripStart(String sID, char ch) {
		return StringUtils.stripStart(sID, String.valueOf(ch));
	}

	/**
		Trash leading and trailing whitespace
	**/
	public static List<String> stripAll(List<String> vStrings) {
		List<String> vListTrimmed	= new ArrayList<>(vStrings.size());
		for (int i = 0; i < vStrings.size(); i++) {
			vListTrimmed.add(vStrings.get(i).trim());
		}
		return vListTrimmed;
	}


	/**
		Return the text after the last delimiter (trailing empty part ignored)
	**/
	public static String trimBeforeLast(@NotNull String sVal, @NotNull char cDelimRegEx) {
		// Example: "a/b/" with '/' gives "b". Empty input gives an empty array and returns sVal.
		String[] tmpSplit = split(sVal, cDelimRegEx);
		if (tmpSplit.length == 0) {
			return sVal;
		}
		return tmpSplit[tmpSplit.length - 1];
	}

	/**
		Return the trimmed text before the first delimiter (sDelim is matched literally by split)
	**/
	public static String trimAfterFirst(@NotNull String sVal, @NotNull String sDelim) {
		if (sVal.contains(sDelim)) {
			sVal = sVal.split(Pattern.quote(sDelim))[0].trim();
		}
		return sVal;
	}


	/**
		Basically a workaround since String.split
		will use REGEX to divide the String, hence the special character treatment
		which may well end up in an error since we expect to split by a single char.
	**/
	public static String[] split(String input, char delimiter) {
		return split(input, delimiter, 0);
	}

	/**
		Split by a single char; a positive iLimit caps the number of parts,
		a non-negative iLimit drops a trailing empty part.
	**/
	public static String[] split(String input, char delimiter, int iLimit) {
		// Examples: ("a,b,", ',', 0) gives ["a", "b"]; ("a,b,c", ',', 2) gives ["a", "b,c"];
		// ("a,", ',', -1) gives ["a", ""]. Empty input with iLimit >= 0 gives an empty array.
		List<String> parts = new ArrayList<>();

		int startIndex = 0;
		for (int i = 0; i < input.length(); ++i) {
			if (input.charAt(i) == delimiter) {
				parts.add(input.substring(startIndex, i));
				startIndex = i + 1;
				if (iLimit > 0 && iLimit - 1 == parts.size()) {
					break;
				}
			}
		}
		parts.add(input.substring(startIndex));
		// parts is never empty here, because the last part is always added just above.
		int ilast = parts.size() - 1;
		if (iLimit >= 0 && !parts.isEmpty() && (parts.get(ilast)).isEmpty()) {
			parts.remove(ilast);
		}

		return parts.toArray(new String[]{});
	}


	/**
	 * @param strToShorten the string to shorten.
	 * @param iMaxChars maximum number of characters of the returned string.
	 * If it is not smaller than the string length, strToShorten is returned unchanged.
	 * @return the given string shortened, with "..." in the middle.
	 */
	public static String shorten(String strToShorten, int iMaxChars) {
		if (strToShorten == null) {
			return "null";
		}
		int iLenTotal = strToShorten.length();
		if (iMaxChars >= iLenTotal) {
			return strToShorten;
		}
		// Example: "abcdefghij" with 8 keeps 2 chars per side, giving "ab...ij" (7 chars). Below
		// 4, iKeep is 0 and the result is "...", which is longer than iMaxChars when iMaxChars is
		// under 3.
		int iKeep = Math.max(0, (iMaxChars / 2) - 2);
		return strToShorten.substring(0, iKeep) + "..." + strToShorten.substring(iLenTotal-iKeep, iLenTotal);
	}

	/**
	  	Computes and returns the total length of the specified character
	 	sequence. The length is the number of bytes required to encode the
	 	sequence as UTF-8.
	  	@param  sequence  The character sequence.
	  	@return           Number of bytes required to UTF-8 encode.
	*/
	public static int lengthUTF8( CharSequence sequence ) {
		int count = 0;
		int len = sequence.length();
		for ( int i = 0; i < len; i++ ) {
			char ch = sequence.charAt(i);
			if ( ch <= 0x7f ) {
				count++;
			}
			else if ( ch <= 0x7ff ) {
				count += 2;
			}
			else if ( Character.isHighSurrogate(ch) ) {
				count += 4;
				i++;
			}
			else {
				count += 3;
			}
		}
		return (count);
	}//end>> lengthUTF8

	public static String getIndent(int iLevel) {
		return getIndent(iLevel, 2);
	}

	public static String getIndent(int iLevel, int iSpacesPerTab) {
		// Example: level 3 with 2 spaces gives 6 spaces. A negative product makes repeat throw
		// IllegalArgumentException.
		return iLevel == 0 ? "" : " ".repeat(iSpacesPerTab*iLevel);
	}

	public static String getIndentLine(int iLevel) {
		// The newline comes before the indent, so the result starts a new line.
		return iLevel == 0 ? "" : "\n" + getIndent(iLevel, 2);
	}

	public static  boolean writeToFile(@NotNull String sText, @NotNull File fileOut) {
		// FileOutputStream truncates an existing file. Only a failure to open returns false, since
		// PrintStream records write errors internally instead of throwing.
		try (PrintStream out = new PrintStream(new FileOutputStream(fileOut))) {
		    out.print(sText);
		} catch (FileNotFoundException ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
			return false;
		}
		return true;
	}

}//end
