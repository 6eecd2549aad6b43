/*
 * Values a log reader can extract; their names serve as CSV column headers.
 */
package IO.tools.logReader;

public enum Parameter {
	
	FILENAME,
	MSVERSION,
	DATE,
	USER,
	COMPUTER,
	PROJECT,
	OS,
	NBSTATIONS,
	ERROR,
	LAUNCHER_TYPE,
	LOADING_TIMES;

}
