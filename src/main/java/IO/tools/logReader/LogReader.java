package IO.tools.logReader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import IO.tools.logReader.csv.CSVWriter;
import util.logging.Rvlog;

public class LogReader {

	/** What stands before each parameter's value in the log lines that IO.CreateLogFiles writes at the start */
	private static final Map<Parameter, String> s_lineMarkers = new EnumMap<>(Map.of(
			Parameter.DATE, "Starting MySurvey : ",
			Parameter.MSVERSION, "MySurvey version  : ",
			Parameter.OS, "os.name: ",
			Parameter.USER, "user.name: ",
			Parameter.COMPUTER, "COMPUTER : ",
			Parameter.PROJECT, "Project path: ",
			Parameter.NBSTATIONS, "Project stations : ",
			Parameter.LAUNCHER_TYPE, "> APPLICATIONFILENAME :: "));
	
	/**
	 * Arguments are positional: log path, CSV path, then conf path. Each one is read only when all
	 * earlier ones are given.
	 */
	public static void readLogFiles(String[] args) {
		// Creating parameters list
		List<Parameter> parameters = new ArrayList<>();
		parameters.add(Parameter.FILENAME);
		parameters.add(Parameter.COMPUTER);
		parameters.add(Parameter.DATE);
		parameters.add(Parameter.MSVERSION);
		parameters.add(Parameter.NBSTATIONS);
		parameters.add(Parameter.OS);
		parameters.add(Parameter.PROJECT);
		parameters.add(Parameter.USER);
		parameters.add(Parameter.LAUNCHER_TYPE);
		
		String logPath = "." + File.separator;
		// Building default CSV file path if it is not given
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// Timestamp text contains colons, which Windows file names do not allow, so "hh:mm:ss"
		// becomes "hh-mm-ss".
		String csvPath = "." + File.separator + "LogReader_" + timestamp.toString().replace(":", "-") + ".csv"; // timestamp is in the file name
		String confPath = null;
		if (args.length > 0) {
			logPath = args[0]; 
			if (args.length > 1) {
				csvPath = args[1];
				if (args.length > 2) {
					confPath = args[2];
				} else {
					Rvlog.logger.info("No conf path given, assuming there is no conf file");
				}
			} else {
				Rvlog.logger.info("No csv path given, assuming csv file is " + csvPath);
			}
		} else {
			Rvlog.logger.info("No log files path given, assuming log files in " + logPath);
		}

		// One row a log file (the .log files of the folder, or the file given)
		File logs = new File(logPath);
		File[] logFiles = logs.isDirectory() ? logs.listFiles((dir, name) -> name.endsWith(".log")) : new File[] { logs };
		PrintWriter csvWriter = new CSVWriter(csvPath, parameters).getCSVWriter();
		int nbRows = 0;
		for (File logFile : logFiles == null ? new File[0] : logFiles) {
			Map<Parameter, String> values = readLogFile(logFile);
			if (values == null)
				continue;
			for (Parameter parameter : parameters) {
				csvWriter.print(values.getOrDefault(parameter, "") + ";");
			}
			csvWriter.println();
			nbRows++;
		}
		csvWriter.close();
		Rvlog.logger.info(nbRows + " log file(s) written in " + csvPath);
	}

	/**
	 * @return the values of the parameters that the log file holds, each from the first line where it stands; null
	 *         when the file can't be read
	 */
	static Map<Parameter, String> readLogFile(File logFile) {
		Map<Parameter, String> values = new EnumMap<>(Parameter.class);
		values.put(Parameter.FILENAME, logFile.getName());
		try {
			for (String line : Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8)) {
				for (Map.Entry<Parameter, String> marker : s_lineMarkers.entrySet()) {
					int index = line.indexOf(marker.getValue());
					if (index >= 0 && !values.containsKey(marker.getKey())) {
						values.put(marker.getKey(), line.substring(index + marker.getValue().length()).trim());
					}
				}
			}
		} catch (IOException e) {
			Rvlog.logger.error("Unable to read log file " + logFile + ": " + e.getMessage());
			return null;
		}
		return values;
	}
}
