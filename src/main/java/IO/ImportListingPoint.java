package IO;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.ImporterCSV;
import app.project.RvProject;
import app.site.RvTransformations;

import io.util.RvUtilFormat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import object.obj3d.points.RvPointItem;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points.Point3f;

import util.RvTranslation;
import util.orga.RvMessageManager;

/**
 * Imports a list of points from a CSV file, one point a line: "name;x;y;z" in the user's (real)
 * coordinates of the project, as its panels and exports show them. Each point goes into the active group of the project. Lines that cannot be read are
 * reported in the message manager.
 */
public class ImportListingPoint extends ImporterCSV {

	public static final String CSV_DELIMITER = ";";
	public static final String KEY_MESSAGES = "POINTS IMPORT";

	@Nullable private final RvProject m_project;
	@NotNull private final RvMessageManager m_messageManager;

	private final IProperty[] m_properties = new IProperty[] {
			IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "CSV_PATH", ImporterCSV::getPathToCSV, ImporterCSV::setPathToCSV,
					(p) -> IProperty.EditableState.ENABLED),
			IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING_LOG, "LOG", ImporterCSV::getLog, ImportListingPoint::setLog,
					(p) -> IProperty.EditableState.ENABLED)
	};

	public ImportListingPoint(@Nullable RvProject project, @NotNull RvMessageManager messageManager) {
		m_project = project;
		m_messageManager = messageManager;
		updateLog();
	}

	@Override
	public boolean setLog(String sMessage) {
		final String logOld = m_log;
		super.setLog(sMessage);
		dispatchPropertyChange(m_properties[1], logOld);
		return true;
	}

	@Override
	protected boolean validate() {
		if (m_project == null || m_project.getDE() == null) {
			setLog(new RvTranslation("Project.CSVImporter.notReady").toString());
			return false;
		}
		return importAndLog(() -> importPoints(getPathToCSV()), m_messageManager, KEY_MESSAGES);
	}

	/**
	 * @return the number of points created
	 */
	private int importPoints(Path pathToCSV) throws IOException {
		final List<String> lines = RvUtilFormat.readAllLinesCSV(pathToCSV);
		final RvDEItemGroup group = m_project.getDE().getActiveGroup(true);
		int count = 0;
		for (int iLine = 0; iLine < lines.size(); iLine++) {
			final String line = lines.get(iLine);
			if (line.isBlank())
				continue;
			final String[] values = line.split(CSV_DELIMITER, -1);
			if (values.length < 4) {
				m_messageManager.logMessage(KEY_MESSAGES, "line " + (iLine + 1) + ": " + values.length + " values, 4 expected", true);
				continue;
			}
			final float x, y, z;
			try {
				x = parse(values[1]);
				y = parse(values[2]);
				z = parse(values[3]);
			} catch (NumberFormatException e) {
				// a header line or a line with text in place of a coordinate
				m_messageManager.logMessage(KEY_MESSAGES, "line " + (iLine + 1) + ": not a point: " + line, true);
				continue;
			}
			// the file holds the user's (real) coordinates, the item the project's (motor) ones
			final Point3f center = RvTransformations.getRealToMotor(new Point3f(x, y, z));
			final RvPointItem point = new RvPointItem(RvAppState.getCurrent(), m_project);
			point.setCenter_raw(center.x, center.y, center.z, false);
			point.name(values[0].trim(), false);
			point.doneCreating_DUM();
			point.introduceToDE(group, null);
			count++;
		}
		m_messageManager.logMessage(KEY_MESSAGES, count + " points imported", true);
		return count;
	}

	/** Reads a coordinate written with a dot or a comma as decimal separator. */
	private static float parse(String value) {
		return Float.parseFloat(value.trim().replace(',', '.'));
	}

	@Override
	protected void updateLog() {
		final String key = canValidate() ? "Project.CSVImporter.ready" : "Project.CSVImporter.notReady";
		setLog(new RvTranslation(key).toString());
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(m_properties);
	}

	@Override
	public String contextDependentType() {
		return "Project.ImportListingPoint";
	}

	@Override
	protected String getTitleTranslateID() {
		return "MySurvey_Core.ttc.importListCoord";
	}

	@Override
	protected String getPreferenceKey() {
		return "ImportListingPoint";
	}
}
