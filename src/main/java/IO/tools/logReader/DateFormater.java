/*
 * Formats the current time with a caller-given SimpleDateFormat pattern, such as
 * "yyyy-MM-dd_HH-mm".
 */
package IO.tools.logReader;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DateFormater {
	
	public static String getFormatedDate(String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date(System.currentTimeMillis()));
	}

}
