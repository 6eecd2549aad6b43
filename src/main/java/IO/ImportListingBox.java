package IO;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.site.RvTransformations;

import io.util.RvUtilFormat;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;

import object.obj3d.volumes.RvGenericBoxItem;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point3d;

import util.IFileChooser;
import util.RvTranslation;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;

/**
 * Imports a list of boxes from CSV files, one box a line: "name;xmin;ymin;zmin;xmax;ymax;zmax" in
 * the user's (real) coordinates of the active project. Each box goes into the active group.
 */
public class ImportListingBox extends ImportDialog {

	private static final long serialVersionUID = 1L;
	public static final String CSV_DELIMITER = ";";

	/** The last folder and format chosen, kept for the next import. */
	private static File s_lastFolder = null;
	private static FileChooser.ExtensionFilter s_lastFormat = null;

	protected ImportListingBox(Window frame, @NotNull RvAppState as) {
		super(frame, as);
	}

	/** Asks for the CSV files and imports their boxes into the active project. */
	public static void askUserToSelect(Window frame, @NotNull RvAppState as) {
		ImportListingBox dlg = new ImportListingBox(frame, as);
		if (!dlg.chooseFiles())
			return;
		RvProject project = RvSelectionManager.getActiveProject();
		if (project == null || project.getDE() == null) {
			Rvlog.logger.error("No active project to import boxes into.");
			return;
		}
		int count = 0;
		List<String> errors = new ArrayList<>();
		for (File file : dlg.getFiles()) {
			try {
				count += importBoxes(file, project, errors);
			} catch (IOException e) {
				errors.add(file + ": " + e.getMessage());
			}
		}
		for (String error : errors)
			Rvlog.logger.warn(error);
		String msg = RvTranslation.getString("ImportListingBox.ttc.done", count)
				+ (errors.isEmpty() ? "" : "\n" + String.join("\n", errors));
		JOptionPane.showMessageDialog(frame, msg, RvTranslation.getString("MySurvey_Core.ttc.importListBox"),
				errors.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * @return the number of boxes created from the file; unreadable lines are added to errors
	 */
	static int importBoxes(File file, RvProject project, List<String> errors) throws IOException {
		List<String> lines = RvUtilFormat.readAllLinesCSV(file.toPath());
		int count = 0;
		for (int iLine = 0; iLine < lines.size(); iLine++) {
			String line = lines.get(iLine);
			if (line.isBlank())
				continue;
			String[] values = line.split(CSV_DELIMITER, -1);
			double[] c = new double[6];
			try {
				if (values.length < 7)
					throw new NumberFormatException();
				for (int i = 0; i < 6; i++)
					c[i] = Double.parseDouble(values[i + 1].trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				errors.add(file.getName() + " line " + (iLine + 1) + ": not a box: " + line);
				continue;
			}
			// the corners are real coordinates, the box is made in the project's motor ones
			RvBoundingBox bb = new RvBoundingBox(RvTransformations.getRealToMotor(new Point3d(c[0], c[1], c[2])),
					RvTransformations.getRealToMotor(new Point3d(c[3], c[4], c[5])));
			// its base on the horizontal plane (motor X and Z) and its height up (motor Y): the
			// dimensions (Lu, Lv, height) are the lengths along the real x, y and z
			RvCartesianSystem cartesian = new RvCartesianSystem();
			cartesian.setOrigin(bb.center());
			cartesian.setAxis(RvUtilGeom.axisX(), RvUtilGeom.axisZ(), false, false);
			RvGenericBoxItem.createBox(cartesian, project, 0.5 * bb.lengthX(), 0.5 * bb.lengthZ(), 0.5 * bb.lengthY(),
					values[0].trim(), -1f, true, true, true, true, true);
			count++;
		}
		return count;
	}

	@Override
	public @Nullable List<FileChooser.ExtensionFilter> getFilters() {
		List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
		filters.add(RvUtilFormat.EXT_CSV.getFileExtFilter());
		return filters;
	}

	@Override
	public @NotNull IFileChooser.SelectMode getOpenMode() {
		return IFileChooser.SelectMode.OPEN_MULTIPLE;
	}

	@Override
	public @Nullable File getPersistentPath() {
		return s_lastFolder;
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
		return new RvTranslation("MySurvey_Core.ttc.importListBox");
	}
}
