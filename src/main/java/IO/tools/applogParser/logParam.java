/*
 * Keys for the fields LogFile parses from each log line.
 */
package IO.tools.applogParser;

public enum  logParam {
    DATE_STARTED, DATE_ENDED, LICENCE, DURATION
}
