package IO.tools.projectsearcher.reader;

import IO.tools.projectsearcher.searcher.ProjectSearcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import util.logging.Rvlog;

/**
 * The ProjectReader class processes project files and retrieves necessary informations
 */
public class ProjectReader {

	/**
	 * Static state replaced on each workFiles call; null until the first call.
	 */
	private static HashMap<File, HashMap<String, String>> projectsInfos;

	/**
	 * Reads the project files and fills their informations
	 */
	public static void workFiles() {

		projectsInfos = ProjectSearcher.getProjectsToWork();

		for (Map.Entry<File, HashMap<String, String>> project : projectsInfos.entrySet()) {

			Rvlog.logger.info("Lecture des infos du fichier \"" + project.getKey().getName() + "\"");

			// Initialisation de certaines colonnes
			projectsInfos.get(project.getKey()).replace("File readen path", project.getKey().getPath());

			// Takes the last three characters of the name, e.g. "site.xml" gives "XML".
			projectsInfos.get(project.getKey()).replace("File type",
					project.getKey().getName().substring(project.getKey().getName().length() - 3).toUpperCase());

			// Lecture des fichiers ligne par ligne et replace des strings si la clé est contenue dans la ligne lue
			try {

				// FileReader decodes with the platform default charset.
				BufferedReader projectReader = new BufferedReader(new FileReader(project.getKey()));
				String line = projectReader.readLine();

				while (line != null) {

					// Only tags opening and closing on the same line are read, and a later
					// matching line overwrites an earlier value.
					for (String keyword : projectsInfos.get(project.getKey()).keySet()) {
						if (line.contains("<" + keyword + ">")) {
							// "<name>Site A</name>" gives "Site A"; the rest of the loop then
							// matches keywords against this value.
							line = line.split("<" + keyword + ">", -1)[1].split("</" + keyword + ">", -1)[0];
							// replace only updates keys already in the map, so unknown tags are
							// ignored.
							projectsInfos.get(project.getKey()).replace(keyword, line);
							Rvlog.logger.info(keyword + " : " + line);
						}
					}
					line = projectReader.readLine();
				}
				projectReader.close();

			} catch (FileNotFoundException e) {

				Rvlog.logger.error("Fichier \"" + project.getKey().getPath() + "\" introuvable");
				e.printStackTrace();

			} catch (IOException e) {

				Rvlog.logger.error("An unexpected error occured");
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return les informations des projets lus
	 */
	public static HashMap<File, HashMap<String, String>> getProjectsInfos() {
		return projectsInfos;
	}
}
