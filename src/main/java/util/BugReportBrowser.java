package util;

public class BugReportBrowser {
}
