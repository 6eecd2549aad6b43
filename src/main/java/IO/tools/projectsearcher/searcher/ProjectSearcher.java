package IO.tools.projectsearcher.searcher;

import IO.tools.projectsearcher.MSProjectFinderBuilder;

import java.io.File;
import java.util.HashMap;

import util.logging.Rvlog;

/**
 * Il s'agit de la classe qui parcours l'ensemble des sous dossier à la recherche d'un projet.
 * </br>
 * </br>La méthode findProjects s'occupe de déclenche la recherche au sien de l'arboréscence en rappelant la méthode deeper()
 * La méthode getProjectsToWork renvoie une hashmap contenant tout les projets à traiter
 */
public class ProjectSearcher {

	/**
	 * The search state is static and shared: findProjects resets all three fields, so
	 * getProjectsToWork only reflects the last search.
	 */
	private static int nbProjects;
	private static HashMap<File, HashMap<String, String>> projectsToWork;
	private static File mainFolder;

	public static void findProjects(String inputPath){
		projectsToWork = new HashMap<File, HashMap<String, String>>();
		nbProjects=0;
		mainFolder=new File(inputPath);
		if(mainFolder.isDirectory()){
			deeper(mainFolder);
		}else{
			Rvlog.logger.error("Le chemin \""+mainFolder.getPath()+"\" ne mène pas à un dossier");
		}
		Rvlog.logger.info("Arboresence parcourue.\n"+nbProjects+" projet(s) trouvé(s).");
	}

	/**
	 * A folder is a project if it holds MySurvey.myp or MySurvey.xml. MySurvey.myp takes
	 * precedence even when it is listed after the XML. Subfolders of a project folder are never
	 * searched.
	 */
	private static void deeper(File folder){
		boolean xml = false;
		File xmlFile = null;
		try{
			// listFiles returns null when the folder cannot be read. The NullPointerException this
			// causes is caught below and logged, and that branch is then skipped.
			for(File file : folder.listFiles()){//Scan tout les fichiers du dossier fourni
				if(file.isFile()){
					if(file.getName().equals("MySurvey.xml")){//Si un fichier est nommé MySurvey, on passe la variable en true
						xml=true;
						xmlFile=file;
					}
					else if(file.getName().equals("MySurvey.myp")){//si le projet est un projet myreport, ceci est le seul fichier reconnu
						nbProjects++; // Un projet a été trouvé !
						projectsToWork.put(file, MSProjectFinderBuilder.defineProjectInfo()); // On récupère toutes les informations du projet
						return;
					}
				}
			}
			if(xml){// Si le fichier XML a été trouvé alors c'est un projet
				nbProjects++; // Un projet a été trouvé !
				projectsToWork.put(xmlFile, MSProjectFinderBuilder.defineProjectInfo()); // On récupère toutes les informations du projet
				return;
			}else{// Sinon, on descend dans les sous-dossiers
				// The folder is listed a second time here, so the recursion only looks at
				// subfolders present at this point.
				for(File file : folder.listFiles()){
					if(file.isDirectory()){
						Rvlog.logger.info("Test du dossier \""+file.getPath()+"'");
						deeper(file);
					}
				}
			}
		}
		catch(NullPointerException e){
			Rvlog.logger.error("Ce dossier est vide ou illisible");
		}
	}

	public static HashMap<File, HashMap<String, String>> getProjectsToWork() {
		return projectsToWork;
	}
}
