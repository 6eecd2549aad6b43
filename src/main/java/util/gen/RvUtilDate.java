/*
 * Static helpers that turn dates and durations into text and back, using SimpleDateFormat patterns
 * held as constants. Each formatting or parsing call builds a new SimpleDateFormat, so no
 * formatter instance is shared between callers. toDate tries the FORMATS list in order with strict
 * parsing, while getFromString parses with one pattern chosen by the caller. The duration helpers
 * split a count of seconds into days, hours, minutes and seconds and render them as text, and the
 * nested renderer shows Date cells of a Swing table in the French sorting pattern.
 */
package util.gen;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang3.time.DurationFormatUtils;

import rv3D.Nullable;

import util.logging.Rvlog;

public class RvUtilDate {



	public static final String format_sorting = "yyyy-MM-dd HH:mm:ss";
	public static final String format_FR_sorting = "dd-MM-yyyy HH:mm";
	public static final String format_FR_Short = "dd.MM.yyyy HH:mm";
	public static final String format_FR_Long = "dd.MM.yyyy HH:mm:ss";
	public static final String format_FR_Short_NoHours = "dd/MM/yyyy";
	public static final String FORMAT_ID = "ddMMyy";
	public static final String DATE_FORMAT = "yyyy/MM/dd";
	public static final String DATE_FILE_EU_LONG = "dd-MM-yyyy HH-mm-ss";

	/**
	 * Order matters: toDate tries these patterns one after another and returns the first one that
	 * parses, so an earlier pattern wins over a later one that would also accept the string.
	 */
	public static final String[] FORMATS = { format_FR_Short, format_FR_Long, format_FR_Short_NoHours, format_sorting,
			DATE_FORMAT };

	/**
	 * Date values are shown with format_FR_sorting and get Date.toString as tooltip; any other
	 * value, null included, shows INVALID with Objects.toString of the value as tooltip, which is
	 * "null" for null.
	 */
	public static class DateRenderer extends DefaultTableCellRenderer {

		@Override
		public void setValue (@Nullable Object value) {
			// @formatter:off
			switch (value) {
			case Date d -> {
				setText (getFormatSortingFR ().format (d));
				setToolTipText (d.toString ());
			}
			case null, default -> {
				setText ("INVALID");
				setToolTipText (Objects.toString (value));
			}
			}
			// @formatter:on
		}
	}

	/**
	 * Shared mutable default pattern read by getDefaultFormatString, so changing it also changes
	 * createDefaultFormat, formatDefault, getFormattedCurrent() and getCurDateTimeString().
	 */
	protected static String s_sFormatLongDefault = format_FR_Long;
	public static String getDefaultFormatString() {
		return s_sFormatLongDefault;
	}

	public static String getFormattedCurrent(String sFormat) {
		final Date date = new Date ();
		final SimpleDateFormat fmt = getFormat(sFormat);
		return fmt.format (date);
	}
	/**
	 * Empty strings and unsupported types give null, a Long is taken as epoch milliseconds, and a
	 * Date is returned as the same instance.
	 */
	@Nullable
	public static Date toDate(@Nullable Object obj) {
		// @formatter:off
				switch (obj) {
				case String sDate -> {
					if (sDate.isEmpty())
						return null;
					// Only the message of the last failed pattern survives the loop, and it is
					// logged once all FORMATS have failed.
					String parsingError="";
					for (String sFormat : FORMATS) {
						final SimpleDateFormat format = new SimpleDateFormat (sFormat);
						// Strict parsing rejects out-of-range fields such as month 13 instead of
						// rolling them into the next year.
						format.setLenient (false);
						try {
							return format.parse (sDate);
						}
						catch (final ParseException e) {
							parsingError = e.getMessage();
						}
					}
					Rvlog.logger.error (parsingError);
					return null;
				}
				case Date d -> {
					return d;
				}
				case Long l -> {
					return new Date(l);
				}
				case null, default -> {
					return null;
				}
				}
				// @formatter:on
	}
	public static SimpleDateFormat getFormat(String sFormat) {
		return new SimpleDateFormat (sFormat);
	}
	public static SimpleDateFormat getFormatLongFR() {
		return new SimpleDateFormat (format_FR_Long);
	}
	public static SimpleDateFormat getFormatShortFR() {
		return new SimpleDateFormat (format_FR_Short);
	}
	public static SimpleDateFormat getFormatSorting() {
		return new SimpleDateFormat (format_sorting);
	}
	public static SimpleDateFormat getFormatSortingFR() {
		return new SimpleDateFormat (format_FR_sorting);
	}
	public static String getFormattedCurrent () {
		return formatDefault(new Date ());
		
	}
	public static String getDateSorting() {
		return getFormattedCurrent (format_sorting);
	}
	public static String getDateLongFR() {
		return getFormattedCurrent (format_FR_Long);
	}
	public static String getDateShortNoHoursFR() {
		return getFormattedCurrent (format_FR_Short_NoHours);
	}
	public static String getDateShortFR() {
		return getFormattedCurrent (format_FR_Short);
	}


	public static SimpleDateFormat createDefaultFormat() {
		return new SimpleDateFormat(getDefaultFormatString());
	}
	public static String formatDefault(Date date) {
		final SimpleDateFormat fmt = createDefaultFormat ();
		return fmt.format (date);
	}
	// =========================================================================
	// constructors
	// =========================================================================

	private RvUtilDate () {
		// forbidden usage !!! only static methods !!!
	}

	// =========================================================================
	// methods
	// =========================================================================

	public static String getCurDateTimeString () {
		return getCurDateTimeString(getDefaultFormatString());
	}
	public static String getCurDateTimeString (String format) {
		return getDateTimeString (getCurDateTime (), format);
	}

	/**
	 * Uses the default time zone and locale, giving the same instant as new Date().
	 */
	public static Date getCurDateTime () {
		final Calendar cal = Calendar.getInstance ();
		return cal.getTime ();
	}

	public static long getTimeInMillis () {
		return System.currentTimeMillis();
	}

	// --
	static public String getDateTimeString (Date aDate, String format) {
		// A null date yields an empty string instead of an exception.
		if (aDate == null) {
			return "";
		}
		final DateFormat dateFormat = new SimpleDateFormat (format);
		return dateFormat.format (aDate);
	}

	public static Date getFromString (String dateStr, String formatStr) {
		// On a parse failure the error is logged and null is returned, so callers must check the
		// result.
		final DateFormat format = new SimpleDateFormat (formatStr, Locale.getDefault ());

		Date date = null;
		try {
			date = format.parse (dateStr);
		}
		catch (final ParseException e) {
			Rvlog.logger.error ("RvUtilDate::getFromString : date '" + dateStr + "' couldn't be processed (wrong format "
					+ formatStr + "?");
		}
		return date;
	}

	public static double daysBetween (Date d1, Date d2) {
		// The subtraction and the division are done in long arithmetic before widening to double,
		// so the result is a whole number of days truncated toward zero; 36 hours gives 1.0 and
		// minus 36 hours gives -1.0.
		return (d2.getTime () - d1.getTime ()) / (1000 * 60 * 60 * 24);
	}

	public static String getTimeShortString (long seconds) {

		String pat = "HH:mm:ss";
		String pat_jour = "d 'jour' HH:mm:ss";
		String pat_jours = "d 'jours' HH:mm:ss";

		// negative durations are clamped to 0
		if(seconds < 0)
			seconds=0;

		//switching to ms
		long milisec = seconds*1000;
		String tstr ="";
		// The pattern depends on the length: under 86400 seconds only HH:mm:ss, then singular
		// "jour" below two days, plural after; 90061 seconds gives "1 jour 01:01:01" because
		// padding adds leading zeros.
		if (seconds<86400)
			tstr = DurationFormatUtils.formatDuration(milisec, pat, true);
		else if (seconds<(86400*2))
			tstr = DurationFormatUtils.formatDuration(milisec, pat_jour, true);
		else
			tstr = DurationFormatUtils.formatDuration(milisec, pat_jours, true);

		return tstr;
	}

	public static String getTimeElapsedShortString (long timeStart) {
		long seconds = RvUtilDate.getTimeElapsedSeconds(timeStart);
		return RvUtilDate.getTimeShortString(seconds);
	}
	/**
	 * Result layout is {days, hours, minutes, seconds}; 93784 seconds gives 4 seconds, 1563
	 * minutes leaving 3, 26 hours leaving 2, then 1 day, so {1, 2, 3, 4}.
	 */
	public static long[] getTimeInDaysHoursMinutesSeconds (long timeInSeconds) {
		long []diff = new long[4];
		diff[3] = (timeInSeconds >= 60)? (timeInSeconds % 60) : timeInSeconds;
		diff[2] = ((timeInSeconds /= 60) >= 60) ? (timeInSeconds % 60) : timeInSeconds;
		diff[1] = ((timeInSeconds /= 60) >= 24) ? (timeInSeconds % 24) : timeInSeconds;
		diff[0] = (timeInSeconds /= 24);
		return diff;
	}

	/**
	 * @param diff
	 * @return time in days, hours, minutes and/or seconds format<br>
	 * for ex  " 2 days 5 hours 3 seconds"
	 */
	public static String getTimeElapsedString (long[] diff) {
		// Zero fields are left out, so {1, 2, 0, 4} gives " 1 day 2 hours 4 seconds" with a
		// leading space, and an all-zero array gives "0ms".
		String [] desc = {" day", " hour", " minute", " second"};
		StringBuilder out = new StringBuilder(100);
		for (int i = 0; i < desc.length; i++) {
			if(diff[i]>0) {
				out.append(' ').append(diff[i]).append(desc[i]).append(getPluralSuffix(diff[i]));
			}
		}
		if (out.length()==0)
			out.append("0ms");
		return out.toString();
	}

	public static String getPluralSuffix (long amount) {

		// Any amount other than exactly 1 takes the plural suffix.
		return (amount == 1) ? "" : "s";
	}

	public static String getTimeElapsedString (final long timeMilliStart) {
		long[] diff = getTimeElapsed(timeMilliStart);
		return getTimeElapsedString(diff);
	}
	public static String displayElapsedString(final long milliElapsed) {
		// Milliseconds are divided as a float and then cast to long, dropping the fraction of a
		// second.
		final long[] diff = getTimeInDaysHoursMinutesSeconds((long)(milliElapsed/1000f));
		return getTimeElapsedString(diff);
	}
	/**
	 * @param timeStart
	 * @return elapsed seconds since timeStart
	 */
	public static long getTimeElapsedSeconds (final long timeStart) {
		// Rounds the elapsed span returned by Rvlog to the nearest whole second, so 2.5 seconds
		// becomes 3.
		return Math.round(Rvlog.getTimeSpan_seconds(timeStart));
	}
	/**
	 * @param timeStart
	 * @return time elapsed since timeStart : days (0), hours (1), minutes (2), seconds (3)
	 */
	public static long[] getTimeElapsed (final long timeStart) {
		long diff = 0;
		diff += getTimeElapsedSeconds(timeStart);
		return getTimeInDaysHoursMinutesSeconds(diff);
	}

	/**
	 * elapsed time between start and end
	 * @param start
	 * @param end
	 * @return the elapsed time beteen the two nanotime nbs as a String
	 */
	public static String nanoelapsed (long start, long end) {

		long duration = end - start;
		// The whole milliseconds are truncated from the nanosecond span, and the remainder is then
		// printed as a double after the dot; 2,500,000 ns gives millis 2 and a remainder of
		// 500000.0.
		int millis = (int)(duration * 0.000001);
		return millis+"."+(duration - (1E06 * millis));
	}

	/**
	 * @return le temps écoulé depuis le timer
	 */
	// ANCHOR getTimeSpan_seconds
	public static String getTimeSpan_seconds (long timeStart) {
		long stop = getTimeInMillis ();
		// Elapsed milliseconds, formatted as a time of day in UTC in the default locale.
		Date d = new Date (stop - timeStart);
		// Setting UTC keeps the span from being shifted by the local offset; only the time of day
		// is formatted, so a span of a day or more wraps back past midnight.
		DateFormat timeFormat = DateFormat.getTimeInstance ();
		timeFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
		return timeFormat.format (d);
	}
}
