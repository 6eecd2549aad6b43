package app.project;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import demolition.RvDemoManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import main.HeadlessAppState;

import org.apache.commons.io.FileUtils;

import system.MySurveyConfiguration;

import util.orga.Feature;

/**
 * One project for the tests of a run, created in a folder of its own and loaded as the program creates
 * and loads it, without windows (Java 3D without a display) and behind the licence checks; demolition is
 * enabled in its configuration and granted, as a licence would.
 */
public final class HeadlessProject
{
	private static MySurveyProject s_project;

	private HeadlessProject() {}

	public static synchronized MySurveyProject get() throws IOException
	{
		if (s_project == null)
			s_project = create();
		// other tests may have made their own project the main one, read its configuration (which
		// sets whether demolition is enabled) or changed the features of the licence meanwhile
		RvProjectManager.initMainProject(s_project, null, null);
		RvSelectionManager.getCurrent().setActiveProject(s_project);
		RvDemoManager.setEnabled(true);
		for (Feature feature : List.of(Feature.POINT_CLOUD, Feature.OCL, Feature.DEMOL_VIEW, Feature.DEMOL_EDIT))
			feature.setAllowedExt(true);
		return s_project;
	}

	private static MySurveyProject create() throws IOException
	{
		System.setProperty("j3d.rend", "noop");
		RvAppState appState = new HeadlessAppState();
		Path root = Files.createTempDirectory("project");
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(root.toFile())));
		MySurveyConfiguration config = MySurveyConfiguration.getcurrent();
		config.set_USER_BASEPATH(root.resolve("user").toString());

		Path dir = root.resolve("site");
		RvProject.createNewProject(dir, MySurveyProject.class, MySurveyProject.MS_TEMPLATE_PATH);
		Files.writeString(dir.resolve("DATA/project.conf"), "ENABLE_DEMOLITION :: TRUE\n", StandardOpenOption.APPEND);
		MySurveyProject project = MySurveyProject.readProjectAt(dir, true);
		RvProjectManager.initMainProject(project, null, null);
		RvProjectManager.getCurrent().initAllProjects(appState, "DE", "DATABASES", "MYSURVEYDB", config);
		project.load(null, 100);
		return project;
	}
}
