/*
 * Builds the project-management toolbar for the one project given at construction. The constructor
 * stores that project and then calls create, which adds every button in a fixed order, with two
 * separators splitting them into three groups. The button actions hand off to the project manager,
 * the site structure, the app state or an external executable. Executable paths are taken from the
 * project data directory when the button is built. Some buttons are skipped entirely depending on
 * feature availability or editor mode, while the two launcher buttons are always added but may be
 * disabled.
 */
package components.toolbars;

import IO.Export_import_Objects;

import app.RvInterface;
import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import converter.MySurveyImportParameters;

import io.files.GroupFileFormat;

import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.orga.Feature;

public class ManagerToolBar extends MsToolBar {

	private static final long serialVersionUID = 1L;
	private JButton m_btnSave;
	private JButton m_btnPublish;

	private JButton m_btnReloadSS;
	private JButton m_btnReloadPC;
	private JButton m_btnImportCSV;
	private JButton m_btnExportCSV;

	private JButton m_btnConvTool;
	private JButton m_btnCreatePC;

	@NotNull
	private RvProject m_project;

	public ManagerToolBar(MySurvey_Core core, int orientation, RvProject project) {
		super(core, orientation);
		// A null project throws NullPointerException here, before create runs, because the
		// listeners and the launcher paths built in create all read m_project.
		m_project = Objects.requireNonNull(project);
		create();
	}

	@Override
	public final boolean create() {
		// The call order is the on-screen order: save, publish and the two reload buttons come
		// first, then import and export after a separator, then the two launchers after another
		// separator.
		addButtonSave();
		addButtonPublish();
		addButtonReloadSS();
		addButtonReloadPC();
		addButtonImportCSV();
		addButtonExportPovCSV();
		addButtonConversionTool();
		addButtonCreationPC();

		return true;
	}

	private void addButtonSave() {
		List<String> iconStates = ButtonFeatures.createIconStates("managerSave-64.png");
		m_btnSave = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MANAGER_SAVE"), getCurrentIconSize());
		m_btnSave.addActionListener(e -> {
			RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerSaveSiteStructure");
			// The translation is passed to the save task along with the project, and a new one is
			// built on every click.
			RvProjectManager.getCurrent().saveSiteTask(m_project, tText);
		});
		add(m_btnSave);
	}

	private void addButtonPublish() {
		List<String> iconStates = ButtonFeatures.createIconStates("managerImportFolder-64.png");
		m_btnPublish = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MANAGER_PUBLISH"), getCurrentIconSize());
		m_btnPublish.addActionListener(e -> RvProjectManager.getCurrent().publishTask(m_project));
		add(m_btnPublish);
	}

	private void addButtonReloadSS() {
		// Without the MSCREATOR feature this button is not created and its field stays null.
		if (Feature.MSCREATOR.isAvailable() == false)
			return;

		List<String> iconStates = ButtonFeatures.createIconStates("icons/toolbar/refresh_structure.png");
		m_btnReloadSS = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, "", null, null,
				new RvTranslation("ContextualMenuManager.ttc.reloadSiteStructure"), getCurrentIconSize());
		m_btnReloadSS.addActionListener(e -> RvSiteStructureNode.reloadSiteStructureFile(m_project));
		add(m_btnReloadSS);
	}

	private void addButtonReloadPC() {
		RvAppState as = RvAppState.getCurrent();
		// The button is skipped when there is no current app state, or when editor mode is off and
		// MSCREATOR is also unavailable. For example, editor mode on with the feature missing
		// still adds it.
		if (as == null || (as.getEditorMode() == false && Feature.MSCREATOR.isAvailable() == false))
			return;

		List<String> iconStates = ButtonFeatures.createIconStates("icons/toolbar/refresh_pointcloud.png");
		m_btnReloadSS = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, "", null, null,
				new RvTranslation("ContextualMenuManager.ttc.reloadOctree"), getCurrentIconSize());
		m_btnReloadSS.addActionListener(e -> m_project.reloadPointCloud());
		add(m_btnReloadSS);
	}

	private void addButtonImportCSV() {

		// This separator opens the CSV group, since addButtonImportCSV is called after the reload
		// buttons.
		add(new JToolBar.Separator());

		List<String> iconStates = ButtonFeatures.createIconStates("managerImportCSV-64.png");
		m_btnImportCSV = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MANAGER_IMPORT_CSV"), getCurrentIconSize());
		m_btnImportCSV.addActionListener(e -> {
			// The importer is fetched from the project on each click, not at build time, and is
			// then displayed through the app state.
			RvInterface importer = m_project.getOrCreateCSVImporter();
			getAppState().showInterface(importer);
		});
		add(m_btnImportCSV);
	}

	private void addButtonExportPovCSV() {
		// The operational root is read once at build time. If it is null, no export button is
		// added, and the listener keeps this same node for every later click.
		RvSiteStructureNode nodeProj = m_project.getSiteStructure().operationalRoot();
		if (nodeProj == null)
			return;

		// One translation object serves as both the tooltip and the argument passed to the export.
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerExportCSV");

		List<String> iconStates = ButtonFeatures.createIconStates("icons/toolbar/managerExportCSV");
		m_btnExportCSV = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, getPathIcons(), null, null, tr,
				getCurrentIconSize());
		m_btnExportCSV.addActionListener(e -> exportPovsRecursively(nodeProj, tr));
		add(m_btnExportCSV);
	}

	private void addButtonCreationPC() {

		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.launch.SiocGenerator");

		List<String> iconStates = ButtonFeatures.createIconStates("icons/import_cloud");
		m_btnCreatePC = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, "", null, null, tr,
				getCurrentIconSize());
		// Both folders are resolved once at build time under the data directory (queried with
		// false), in its STRUCTURE and SIOC subfolders, and turned into absolute path strings.
		String structurePath = m_project != null
				? m_project.getProjectDataDir(false).resolve("STRUCTURE").toAbsolutePath().toString() : "";
		String siocPath = m_project != null
				? m_project.getProjectDataDir(false).resolve("SIOC").toAbsolutePath().toString() : "";
		// Arguments go in key and value pairs: the input-folder key followed by the STRUCTURE
		// path, then the output-folder key followed by the SIOC path.
		m_btnCreatePC.addActionListener(e -> RvUtil.launchExternalApp("MySurvey_SIOCGenerator.exe",
				MySurveyImportParameters.FOLDER_INPUT_PATH.defaultKey(), structurePath,
				MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(), siocPath));

		// this is disabled in development environment
		m_btnCreatePC.setEnabled(!RvDebug.isDevelopmentEnvironment() && Feature.MSCREATOR_SCAN.isAvailable());

		// The button is added even when disabled, unlike the reload buttons, which are left out
		// when their condition fails.
		add(m_btnCreatePC);
	}

	private void addButtonConversionTool() {

		// This separator sets the launcher group apart, so the conversion tool must be built
		// before the creation button for both to follow it.
		add(new JToolBar.Separator());

		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.launch.MSImport");

		List<String> iconStates = ButtonFeatures.createIconStates("icons/mySurvey_import");
		m_btnConvTool = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, "", null, null, tr,
				getCurrentIconSize());
		// This uses the data directory queried with true, and passes it as the only argument,
		// under the output-folder key.
		String projectPath = m_project != null ? m_project.getProjectDataDir(true).toAbsolutePath().toString() : "";
		m_btnConvTool.addActionListener(e -> RvUtil.launchExternalApp("MySurvey_Import.exe",
				MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(), projectPath));

		// this is disabled in development environment
		m_btnConvTool.setEnabled(!RvDebug.isDevelopmentEnvironment() && Feature.MSCREATOR_SCAN.isAvailable());

		add(m_btnConvTool);
	}

	/**
	 * Being static, this can be called without a toolbar instance. It always exports in CSV
	 * format, starting from the given node.
	 */
	public static void exportPovsRecursively(RvSiteStructureNode nodeProj, RvTranslation tr) {
		Export_import_Objects.exportPovsRecursively(GroupFileFormat.CSV, nodeProj, tr);
	}

}
