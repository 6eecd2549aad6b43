package IO;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import io.files.FileFormatStyle;
import io.files.RvImportOperation;
import io.util.RvUtilFormat;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tasks.RvTaskImportFiles;

import util.IFileChooser;
import util.RvTranslation;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;

/**
 * Import of 3D files: the user picks files of the importable group formats, and each one is
 * imported into the active project by an import task.
 */
public class Dialog_Import extends ImportDialog {

	private static final long serialVersionUID = 1L;

	/** The last folder and format chosen, kept for the next import. */
	private static File s_lastFolder = null;
	private static FileChooser.ExtensionFilter s_lastFormat = null;

	@NotNull private final MySurveyConfiguration m_config;

	protected Dialog_Import(Window frame, @NotNull RvAppState as, @NotNull MySurveyConfiguration config) {
		super(frame, as);
		m_config = config;
	}

	/** Asks for the files to import and starts their import. */
	public static void askUserToSelect(Window frame, @NotNull RvAppState as, @NotNull MySurveyConfiguration config) {
		Dialog_Import dlg = new Dialog_Import(frame, as, config);
		if (!dlg.chooseFiles())
			return;
		// the files come into the active group of the active project
		RvProject project = RvSelectionManager.getActiveProject();
		RvDEItemGroup group = (project != null && project.getDE() != null) ? project.getDE().getActiveGroup(true) : null;
		importFiles(frame, as, dlg.getFiles(), group).execute();
	}

	/**
	 * The task that imports the files into the group (none when null), the import and each of its files
	 * reporting to a notification on screen.
	 */
	static RvTaskImportFiles importFiles(Window frame, @NotNull RvAppState as, List<File> files, @Nullable RvDEItemGroup group) {
		List<RvImportOperation> operations = new ArrayList<>();
		for (File file : files) {
			operations.add(operationFor(as, file, group));
		}
		RvTaskImportFiles task = new RvTaskImportFiles(operations, frame, null, null);
		String title = RvTranslation.getString("Dialog_Import.ttc.title");
		task.createNotif(title, title);
		operations.forEach(operation -> operation.setNotif(task.getNotif()));
		return task;
	}

	/** The import of the file into the group (none when null). */
	static RvImportOperation operationFor(@NotNull RvAppState as, File file, @Nullable RvDEItemGroup group) {
		RvImportOperation operation = new RvImportOperation(as, file);
		operation.setFatherGroupNode(group != null ? group.getGroupStructureNode() : null);
		// a file of another format than the program's own holds real coordinates: taken to the
		// project's motor ones, as IO.CLIConverter does
		if (!RvUtilFormat.isNative(operation.getFileFormat()))
			operation.setMatUserToProjMotor(RvMatrixTransformation.prod(operation.getUserMatrixMotor(), RvTransformations.MATRIX_REAL2MOTOR));
		return operation;
	}

	/** @return a combo of the coordinate systems of the loaded projects. */
	public static JComboBox<IRvCoordinateSystem> createComboCS() {
		List<IRvCoordinateSystem> systems = RvProjectManager.getCurrent().getAllProjectCoordinateSystems(true);
		return new JComboBox<>(new DefaultComboBoxModel<>(systems.toArray(new IRvCoordinateSystem[0])));
	}

	@Override
	public @Nullable List<FileChooser.ExtensionFilter> getFilters() {
		return FileFormatStyle.GROUP.getImportFiltersFX(false, true);
	}

	@Override
	public @NotNull IFileChooser.SelectMode getOpenMode() {
		return IFileChooser.SelectMode.OPEN_MULTIPLE;
	}

	@Override
	public @Nullable File getPersistentPath() {
		return getDefaultChooseFolder(s_lastFolder, m_config, RvProjectManager.getCurrent().getMainProject());
	}

	@Override
	protected boolean setPersistentPath(@Nullable File file) {
		s_lastFolder = file;
		return true;
	}

	@Override
	public @Nullable FileChooser.ExtensionFilter getPersistentFormat() {
		return s_lastFormat;
	}

	@Override
	protected boolean setPersistentFormat(@Nullable FileChooser.ExtensionFilter format) {
		s_lastFormat = format;
		return true;
	}

	@Override
	protected RvTranslation getTitleTranslation() {
		return new RvTranslation("Dialog_Import.ttc.title");
	}
}
