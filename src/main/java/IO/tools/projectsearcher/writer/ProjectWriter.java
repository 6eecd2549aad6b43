package IO.tools.projectsearcher.writer;

import IO.tools.projectsearcher.reader.ProjectReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import util.logging.Rvlog;

/**
 * Il s'agit de la classe s'occupant d'écrire le CSV
 * </br>
 * La méthode writeColumn permet d'écrire le titre des colonnes du CSV
 * La méthode writeProjectsInfos écrit les informations de chaque projet
 */

public class ProjectWriter {

	/**
	 * Cette méthode permet d'écrire les données des projets
	 * @param csvFile
	 */
	public static void writeProjectsInfos(File csvFile){
		// Rows come from ProjectReader's map, not from the map that ProjectSearcher builds.
		HashMap<File, HashMap<String, String>> projectsInfos = ProjectReader.getProjectsInfos();
		PrintWriter csvWriter;
		try {
			// The file is opened in append mode, so every call adds to the end of the file. The
			// header from writeColumn must be written first.
			csvWriter = new PrintWriter(new BufferedWriter(new FileWriter(csvFile,true)));
			for (Map.Entry<File, HashMap<String, String>> project : projectsInfos.entrySet()) { // Pour chaque projet
				HashMap<String, String> projectInfo = project.getValue();
				Rvlog.logger.info("Écriture des informations du projet \""+projectInfo.get("projectpath")+"\"");
				// Values are written in this map's own key iteration order, which is the same kind
				// of iteration writeColumn uses for the header. Each value is followed by a tab,
				// so each row ends with a tab.
				for(String key : projectInfo.keySet()){//Écrit les valeurs récupérées
					csvWriter.print(projectInfo.get(key)+"\t");
				}
				
				csvWriter.println();// On saute à la ligne
			}
			csvWriter.flush();
			csvWriter.close();
		} catch (IOException e) {
			Rvlog.logger.error("An unexpected error occured");
			e.printStackTrace();
		}
	}

	/**
	 * Cette méthode permet d'écrire les noms des colonnes du csv
	 * @param projectInfo
	 * @param csvFile
	 */
	public static void writeColumn(HashMap<String, String> projectInfo, File csvFile){
		PrintWriter csvWriter;
		try {
			csvWriter = new PrintWriter(new BufferedWriter(new FileWriter(csvFile,true)));
			// Only the keys are used. The values of projectInfo are never written.
			for(String key : projectInfo.keySet()){
				csvWriter.print(key+"\t");
				Rvlog.logger.info("Ajout du champ \""+key+"\" au CSV");
			}
			csvWriter.println();
			csvWriter.flush();
			csvWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
