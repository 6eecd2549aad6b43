package IO.tools.logReader;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import util.logging.Rvlog;

public class LogReader {
	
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
		
		String logPath = ".\\";
		// Building default CSV file path if it is not given
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		// Timestamp text contains colons, which Windows file names do not allow, so "hh:mm:ss"
		// becomes "hh-mm-ss".
		String csvPath = ".\\LogReader_" + timestamp.toString().replace(":", "-") + ".csv"; // timestamp is in the file name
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
	}
}
