/*
 * Opens a CSV file in append mode and hands its PrintWriter to the caller, who writes the rows and
 * closes it. When the file is new, a header row of the parameter names, each followed by a
 * semicolon, is written first.
 */
package IO.tools.logReader.csv;

import IO.tools.logReader.Parameter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * Object which contains the PrintWriter enabling to write the results in CSV
 */
public class CSVWriter {
	
	PrintWriter csvWriter;
	List<Parameter> parameters;
	
	/**
	 * Constructor
	 * 
	 * @param csvLoc
	 * @param parameters
	 */
	public CSVWriter(String csvLoc, List<Parameter> parameters) {
		this.parameters = parameters;
		try {
			File csvFile = new File(csvLoc);
			// This must run before the FileWriter opens the file, because opening creates it and
			// newFile would then always be false.
			boolean newFile = csvFile.createNewFile();
			csvWriter = new PrintWriter(new BufferedWriter(new FileWriter(new File(csvLoc), true)));
			if (newFile) {
				for (Parameter parameter : parameters) {
					csvWriter.print(parameter + ";");
				}
				csvWriter.println();
				csvWriter.flush();
			}
		} catch (IOException e) {
			
			// If opening fails, csvWriter stays null and getCSVWriter returns null.
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void finalize() {
		csvWriter.flush();
	}
	
	public PrintWriter getCSVWriter() {
		return this.csvWriter;
	}

}
