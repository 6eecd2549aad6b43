/*
 * Appends locator check results to a semicolon-separated file. The constructor creates the file
 * and writes a header row only when the file did not exist yet; each writeErrors call then appends
 * one row per map entry. A row holds the station file name, one OUI/NON cell per error slot, the
 * full path and the analysis date. The header has one column per Error constant, so rows line up
 * only when each array has that many slots. IO failures are logged rather than thrown.
 */
package IO.tools.locatorChecker.writer;

import IO.tools.locatorChecker.finder.Error;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import util.logging.Rvlog;

public class CSVWriter {
	
	private File csvFile;
	private String separator = ";";
	
	public CSVWriter(File outputFile) {
		csvFile = outputFile;
		try {
			// createNewFile returns true only when it created the file, so the header is written
			// once and an existing file just gets rows appended.
			if (csvFile.createNewFile()) {
				Rvlog.logger.info("Creating new file at "+ csvFile.getPath());
				// Append mode, so an existing file is extended instead of overwritten.
				PrintWriter csvWriter = new PrintWriter(new BufferedWriter(new FileWriter(csvFile, true)));
				csvWriter.print("Stations"+ separator);
				for (Error error: Error.values()) {
					csvWriter.print(error.toString() + separator);
				}
				csvWriter.print("Chemin de la station complet" + separator);
				csvWriter.print("Date de l'analyse" + separator);
				csvWriter.println();
				csvWriter.flush();
				csvWriter.close();
			} else {
				Rvlog.logger.info("The CSV file already exist at "+ csvFile.getPath()+" adding new informations at the end of the file");
			}
		} catch (IOException e) {
			Rvlog.logger.error("Error when writing CSV file " + (Object[]) e.getStackTrace());
		}
	}
	
	public void writeErrors(Map<File, Error[]> locatorErrorList) {
		try {
			// The date is taken once per call, so every row written by one call carries the same
			// timestamp.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");  
			Date date = new Date();
			PrintWriter csvWriter = new PrintWriter(new BufferedWriter(new FileWriter(csvFile, true)));
			for (Map.Entry<File, Error[]> locator : locatorErrorList.entrySet()) {
				csvWriter.print(locator.getKey().getName() + separator);
				for (int index = 0 ; index < locator.getValue().length; index++) {
					// A null slot means the check passed, so {null, e} prints "OUI;NON;".
					String toPrint = locator.getValue()[index] == null ? "OUI" : "NON" ;
					csvWriter.print(toPrint + separator);
				}
				csvWriter.print(locator.getKey().getAbsolutePath() + separator);
				csvWriter.print(formatter.format(date) + separator);
				csvWriter.println();
			}
			csvWriter.flush();
			csvWriter.close();
		} catch (IOException e) {
			Rvlog.logger.error("Error when writing CSV file " + (Object[]) e.getStackTrace());
		}
	}

}
