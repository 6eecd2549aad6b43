/*
 * Prepares the output CSV and the ordered set of column keys for the project finder. setupCSVFile
 * creates the file when it is missing and hands it to ProjectWriter.writeColumn with the map built
 * by defineProjectInfo. An existing file is left unwritten here, and the same File is returned in
 * every case.
 */
package IO.tools.projectsearcher;

import IO.tools.projectsearcher.writer.ProjectWriter;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;

import util.logging.Rvlog;

public class MSProjectFinderBuilder {

	/**
	 * Returns a File for outputPath whether or not creation succeeded, so callers go on to write
	 * even after the error branch has run.
	 */
	public static File setupCSVFile(String outputPath) {

		File csvFile = new File(outputPath);
		LinkedHashMap<String, String> projectInfo = defineProjectInfo();

		try {

			// createNewFile returns true only when no file existed and one was created, so
			// writeColumn runs once per new file and never on a file that is already there.
			if (csvFile.createNewFile()) {

				Rvlog.logger.info("Fichier inexistant, création d'un fichier CSV à \"" + csvFile.getPath() + "\"");

				ProjectWriter.writeColumn(projectInfo, csvFile);

			} else {

				Rvlog.logger.info(
						"Fichier existant à \"" + csvFile.getPath() + "\", ajout des informations à la fin du fichier");
			}

		} catch (IOException e) {

			// The failure is logged and shown in a dialog, then control falls through to the
			// return with the same File object.
			Rvlog.logger.error("An unexpected error occured");
			JOptionPane.showMessageDialog(null,
					"Le fichier de sortie ne peux pas être crée ici, fermeture du programme",
					"Erreur à la création du fichier de sortie", JOptionPane.INFORMATION_MESSAGE);

			e.printStackTrace();
		}

		return csvFile;
	}

	/**
	 * LinkedHashMap keeps insertion order, so any iteration over this map follows the puts below;
	 * every value starts as an empty string. ProjectReader replaces values under these same key
	 * strings and matches lines against "<key>".
	 */
	public static LinkedHashMap<String, String> defineProjectInfo() {

		LinkedHashMap<String, String> projectInfo = new LinkedHashMap<String, String>();

		projectInfo.put("File readen path", "");
		projectInfo.put("File type", "");
		projectInfo.put("id", "");
		projectInfo.put("name", "");
		projectInfo.put("sitearea", "");
		projectInfo.put("projectpath", "");
		projectInfo.put("owner", "");
		projectInfo.put("stations", "");
		projectInfo.put("panosUHD", "");
		projectInfo.put("surveydate", "");
		projectInfo.put("productiondate", "");

		return projectInfo;
	}
}
