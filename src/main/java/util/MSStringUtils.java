package util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import util.logging.Rvlog;

public class MSStringUtils {

	public static String padRight(String s, int n) {
		// n must be positive; 0 or less makes String.format throw. Longer strings are not
		// truncated, and padRight("ab", 5) gives "ab   ".
		return String.format("%1$-" + n + "s", s);
	}

	public static String padLeft(String s, int n) {
		return String.format("%1$" + n + "s", s);
	}

	/**
	 * Creates an URL for mailto protocol string, containing recipient, subject
	 * and body. Subject and body are URL encoded with spaces turned into "%20".
	 */
	public static String formatToMailRequest(String address, String subject, String body) {
		String result = "";
		try {

			String format = "";

			// the mail can be without a subject or body
			if (address != null && !address.isEmpty()) {

				format = "mailto:%1$s";

				if (subject != null && subject.isEmpty() == false) {
					format = format.concat("?subject=%2$s");
				}

				if (body != null && body.isEmpty() == false) {
					// The body is joined with "&" when a subject has already opened the query
					// part.
					format = format.concat(format.contains("?") ? "&body=%3$s" : "?body=%3$s");
				}

				result = String.format(format, address, formatStringToURL(subject), formatStringToURL(body));
			}

		} catch (UnsupportedEncodingException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return result;
	}

	private static String formatStringToURL(String text) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) {
			return "";
		}

		// URLEncoder turns spaces into "+" and encodes a literal "+" as "%2B", so only spaces
		// become "%20", e.g. "a b+c" gives "a%20b%2Bc".
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}
}
