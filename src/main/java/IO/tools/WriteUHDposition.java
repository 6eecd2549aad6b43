/*
 * Updates the scanner position inside locator files, using coordinates read from a
 * semicolon-separated CSV in a fixed working folder. findLocators first walks the structure folder
 * and maps each locator's name to its file. main then reads each CSV row and looks up the locator
 * for that row. It moves the locator to a ".bakPosition" sibling, then copies it back line by line
 * with the position line rewritten, so the backup keeps the previous contents.
 */
package IO.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import pov.LocatorHelper;

import util.logging.Rvlog;

public class WriteUHDposition {
	
	final static String csvName = "coords_v3.csv";
	final static String workingFolder = "J:/Project-Site/Scanjob_UHD";
	final static String structureFolder = "J:/Project-Site/MySurvey_UHD/DATA/STRUCTURE";
	final static String positionZero = "SCANNER POSITION:: ";
	
	/**
	 * Recurses into each directory the filter returns, filling one shared map; a null map creates
	 * it. Keys are file names with every ".loc" removed, and a later file with the same key
	 * replaces an earlier one.
	 */
	private static Map<String, File> findLocators(File folder, Map<String, File> ret) {	
		if(ret == null) {
			ret = new HashMap<>();
		}
		// listFiles gives null when the folder is not a readable directory, and the map then comes
		// back unchanged.
		File[] files = folder.listFiles(LocatorHelper.locFilter);
		if(files != null) {
		for(final File file : files ) {
			if(file.isDirectory()) {
				ret = findLocators(file, ret);
			} else {
				String fileName = file.getName();
				fileName = fileName.replace(".loc", "");
				ret.put(fileName, file);
			}
		}
		return ret;
		}
		return ret;
	}
	
	public static void main(String[] args) {
		// Makes the "%.5f" format below write a dot as the decimal separator.
		Locale.setDefault(Locale.ENGLISH);
		final File csvFile = Paths.get(workingFolder).resolve(csvName).toFile();
		// Without the CSV nothing is done.
		if(!csvFile.exists()) return;
		final File strucFile = Paths.get(structureFolder).toFile();
		final Map<String, File> theLocators = findLocators(strucFile, null);
		
		try(Scanner scanner = new Scanner(new FileInputStream(csvFile));){
			String line;
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				// Decimal commas become dots, so "S01;1,5;2;3" splits into name "S01" and x=1.5;
				// commas inside the name change too.
				line = line.replaceAll(",", ".");
				final String[] infos = line.split(";");
				final String name = infos[0];
				float x,y,z;
				try {
					x = Float.parseFloat(infos[1]);					
					y = Float.parseFloat(infos[2]);
					z = Float.parseFloat(infos[3]);
				}catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// Lines whose coordinates are missing or not numbers, such as a header, are skipped.
					continue;
				}

				// Locator keys carry an extra "P", so row "S01" matches "S01P.loc".
				final File loc = theLocators.get(name+"P");
				if(loc != null && loc.exists()) {
					final File backup = loc.toPath().getParent().resolve(name+"P.bakPosition").toFile();
					System.out.println(backup.toString() +"\n");
					try {
						// Moving first means a failed move leaves the locator untouched and skips
						// the row; REPLACE_EXISTING overwrites a backup left by an earlier run.
						Files.move(loc.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
						continue;
					}
					// Copy the backup back to the locator, replacing the scanner position line
					try(Scanner locScan = new Scanner(backup)){
						try (PrintWriter writer = new PrintWriter(loc)) {
							while (locScan.hasNextLine()) {
								String locLine = locScan.nextLine();
								// Only lines starting with the exact prefix, including its
								// trailing space, are rewritten; e.g. 1.5, 2, 3 gives "SCANNER
								// POSITION:: 1.50000 2.00000 3.00000".
								if(locLine.startsWith(positionZero)) {
									locLine = String.format(positionZero + "%.5f %.5f %.5f", x, y, z);
								}
								writer.println(locLine);
							}
						}
					} catch(Exception e) {
						Rvlog.logger.debug(Rvlog.toString(e));
					}
				}
			}
		}catch(IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		System.out.println("END");
	}
}
