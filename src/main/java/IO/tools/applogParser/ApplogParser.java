/*
 * Turns application log files into one semicolon-separated CSV report. main takes a log folder or
 * a single log file, plus an optional output path. Each file is parsed by LogFile, whose toString
 * gives its CSV rows. The rows are joined and handed to writeCSV, which appends them to the output
 * file.
 */
package IO.tools.applogParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.logging.Rvlog;

public class ApplogParser {

	private static char separator = ';';
	
    public static void main (String [] args) {
        
        // The logs folder path is joined with a backslash, Windows style.
        Rvlog.initialize(Paths.get(System.getProperty("user.dir")+"\\logs"));
        if (args.length >= 1) {
            // Input parameters, the applogs folder path
            File applogsFolder = new File(args[0]);
            // Output CSV path, where it will be saved, default is applogs folder parent
            File outputCSVFolder = new File((args.length > 1) ? args[1] : applogsFolder.getAbsoluteFile().getParent());

            String csvContent = "";

            if (applogsFolder.isDirectory()) {
                csvContent = parseApplogsFolder(applogsFolder);
            }
            else {
                // A single path that is not a ".log" file throws IllegalArgumentException out of
                // main here, whereas in folder mode such files are only logged and skipped.
                LogFile logFile = new LogFile(applogsFolder, separator);
                csvContent = logFile.toString();
            }
            // No file is created when no rows were produced.
            if (!csvContent.trim().equals("")) {
                writeCSV(outputCSVFolder, csvContent);
            }
        } else {
            Rvlog.logger.error("Not enough parameters, please provide the applogs path");
        }
    }

    private static String parseApplogsFolder(File applogsFolder) {
        File [] logs = applogsFolder.listFiles();
        StringBuilder csvBuilder = new StringBuilder();
        // Only direct plain files are read; subfolders are not searched.
        for (File log : logs) {
            if (log.isFile()) {
                try {
                    LogFile logFile = new LogFile(log, separator);
                    csvBuilder.append(logFile.toString());
                } catch (IllegalArgumentException e) {
                    Rvlog.logger.error(e.getMessage());
                }
            }
        }
        return csvBuilder.toString();
    }

    private static void writeCSV(File outputCSVFolder, String csvContent) {
        File outputCSV = null;
        // An output path ending in ".csv" is used as the file itself; any other path is treated as
        // a folder and gets a minute-stamped name.
        if (outputCSVFolder.getName().toLowerCase().endsWith(".csv")) {
            outputCSV = outputCSVFolder;
        } else {
            // Timestamped file name
            String fileName = "applogs_analyse_" + new SimpleDateFormat("yyyyMMddHHmm'.csv'").format(new Date());
            outputCSV = Paths.get(outputCSVFolder.getAbsolutePath(), fileName).toFile();
        }

        try {
            String header = "";
            // The header goes only into a newly created file; for an existing file header stays
            // empty, so println adds a blank line before the appended rows.
            if (outputCSV.createNewFile()) {
                header = "User"+separator+"Computer"+separator+"Licence"+separator
                        +"Date start"+separator+"Date end"+separator+"Duration"+separator
                        +"ProjectID"+separator+"File path";
            }
            // Opening in append mode keeps earlier content, so two runs in the same minute write
            // into one file.
            PrintWriter csvWriter = new PrintWriter(new BufferedWriter(new FileWriter(outputCSV, true)));
            csvWriter.println(header);
            csvWriter.print(csvContent);
            csvWriter.flush();
            Rvlog.logger.info("File written");
        } catch (IOException e) {
            Rvlog.logger.error("Could not write the csv file : " + outputCSV.getAbsolutePath());
        }
    }
}
