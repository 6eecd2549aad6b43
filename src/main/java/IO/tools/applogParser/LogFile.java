/*
 * Parses one application log into CSV rows. User, computer and project ID come from the
 * underscore-separated file name, and each body line becomes a map of logParam fields. The
 * constructor validates the file and calls parseLog straight away, so each instance is fully
 * loaded once built. toString then writes one row per parsed line, in file order.
 */
package IO.tools.applogParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import rv3D.NotNull;

import util.logging.Rvlog;

public class LogFile {

    private File log;
    private String user;
    private String computer;
    private String projectID;
    /**
     * One map per body line that parsed to at least one field, in file order.
     */
    private ArrayList<Map<logParam, String>> fileContent;
    private char separator = ';';

    public LogFile(File log, char separator) {
        // Requires an existing file whose name ends in ".log", ignoring case.
        if (log.isFile() && log.getName().toLowerCase().endsWith(".log")) {
            Rvlog.logger.info("File to parse : " + log.getName());
            this.log = log;
            this.fileContent = new ArrayList<>();
            this.user = null;
            this.computer = null;
            this.projectID = null;
            this.separator = separator;
            parseLog();
        } else {
            throw new IllegalArgumentException("Given path is not a valid file : " + log);
        }
    }


    private void parseLog() {
        String fileName = log.getName();
        // For "alice_host_A_B.log", user is "alice", computer "host", and the project ID is "A_B"
        // once the remaining parts are rejoined and the extension cut; a name with no underscore
        // leaves computer null.
        String [] parsedName = fileName.split("_");
        this.user = parsedName[0];
        this.computer = parsedName.length > 1 ? parsedName[1] : null;
        // A third part containing "undefined" leaves projectID null, which toString prints as
        // "null".
        if (parsedName.length > 2 && !parsedName[2].trim().contains("undefined")) {
            StringBuilder pidBuilder = new StringBuilder();
            for (int index = 2; index < parsedName.length; index++) {
                pidBuilder.append(parsedName[index]+((index == parsedName.length-1 ? "" : "_")));
            }
            this.projectID = pidBuilder.toString();
            this.projectID = projectID.substring(0, projectID.lastIndexOf('.'));
        } else {
            Rvlog.logger.info("ProjectID undefined");
        }

        try {
            // Bytes are decoded with the platform charset and split on "\n" only, so a trailing
            // "\r" stays and is removed by the later trims.
            String [] rawLines = new String(Files.readAllBytes(log.toPath())).split("\n");
            for (String line : rawLines) {
                if (!line.isEmpty()) {
                    Map<logParam, String> parsedLine = newStartData(line);
                    if (!parsedLine.isEmpty()) {
                        this.fileContent.add(parsedLine);
                    }
                }
            }
        } catch (IOException e) {
            Rvlog.logger.error("Error reading log file : " + log.getAbsolutePath());
            e.printStackTrace();
        }
    }

    @NotNull
    private Map<logParam, String> newStartData(String line) {
        Map<logParam, String> startup = new HashMap<>();
            // Always splits on ";", whatever separator the instance holds, and trailing empty
            // fields are dropped by split.
            String [] parsedLine = line.split(";");
            // Four or five fields: the last is the duration, and control falls through to case 3;
            // field 1 is never read, e.g. "d1;x;LIC->d2;5" gives start d1, licence LIC, end d2,
            // duration 5. Other counts give an empty map.
            switch (parsedLine.length) {
                case 4:
                case 5:
                    // The last field holds the duration; the remaining fields are parsed below
                    startup.put(logParam.DURATION, parsedLine[parsedLine.length-1].trim());
                case 3:
                    startup.put(logParam.DATE_STARTED, parsedLine[0].trim());
                    // Without "->" only the licence is set, and the missing end date prints as
                    // "null".
                    String [] subParsedLine = parsedLine[2].split("->");
                    startup.put(logParam.LICENCE, subParsedLine[0].trim());
                    if (subParsedLine.length > 1) {
                        startup.put(logParam.DATE_ENDED, subParsedLine[1].trim());
                    }
                    break;
                default:
                    Rvlog.logger.error("Could not parse line : "+line);
                    break;
            }
        return startup;
    }

    @Override
    public String toString() {
        StringBuilder logToString = new StringBuilder();
        for (Map<logParam, String> startup: this.fileContent) {
            // Every row ends with a separator before its newline, so each row carries the eight
            // header columns plus an empty ninth.
            logToString.append(user+separator);
            logToString.append(computer+separator);
            logToString.append(startup.get(logParam.LICENCE)+separator);
            logToString.append(startup.get(logParam.DATE_STARTED)+separator);
            logToString.append(startup.get(logParam.DATE_ENDED)+separator);
            logToString.append(startup.get(logParam.DURATION)+separator);
            logToString.append(projectID+separator);
            logToString.append(log.getAbsolutePath()+separator);
            logToString.append('\n');
        }
        return logToString.toString();
    }
}
