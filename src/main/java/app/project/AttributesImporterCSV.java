/*
 * Fills item metadata of a project from a semicolon-separated file. validate refuses to run until
 * the project and its group structure exist, then hands importAttributes to importAndLog together
 * with the message manager and KEY_MESSAGES. importAttributes indexes every item by name, then
 * writes each data line's columns onto all items of that name. Log text goes through setLog, which
 * also fires a change of the LOG property so that shown editors refresh.
 */
package app.project;

import app.deitem.RvDEItem;

import io.util.RvUtilFormat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.orga.RvMessageManager;

/**
 * Imports attributes of the items of a project from a CSV file: a header line "name;attribute
 * 1;attribute 2...", then one line an item, its name first. Each value becomes a metadata of every
 * item of that name. Unknown names and short lines are reported in the message manager.
 */
public class AttributesImporterCSV extends ImporterCSV {

    public static final String CSV_DELIMITER = ";";
    public static final String KEY_MESSAGES = "ATTRIBUTES IMPORT";

    @Nullable private final RvProject m_project;
    @NotNull private final RvMessageManager m_messageManager;

    /**
     * Order matters: setLog announces its change through index 1, the LOG entry.
     */
    private final IProperty[] m_properties = new IProperty[] {
            IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "CSV_PATH", ImporterCSV::getPathToCSV, ImporterCSV::setPathToCSV,
                                                      (p) -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING_LOG, "LOG", ImporterCSV::getLog, AttributesImporterCSV::setLog,
                                                      (p) -> IProperty.EditableState.ENABLED)
    };

    public AttributesImporterCSV(@Nullable RvProject project, @NotNull RvMessageManager messageManager) {
        m_project = project;
        m_messageManager = messageManager;
        updateLog();
    }

    @Override public boolean setLog(String sMessage) {
        // Taken before super.setLog replaces m_log, so the change event carries the previous text.
        final String logOld = m_log;
        super.setLog(sMessage);
        dispatchPropertyChange(m_properties[1], logOld);
        return true;
    }

    @Override protected boolean validate() {
        // importAttributes dereferences m_project and its group structure without checking, so
        // this guard must run first.
        if (m_project == null || m_project.getGroupStructure() == null) {
            setLog(new RvTranslation("Project.CSVImporter.notReady").toString());
            return false;
        }
        return importAndLog(() -> importAttributes(getPathToCSV()), m_messageManager, KEY_MESSAGES);
    }

    /**
     * @return the number of items that received attributes
     */
    private int importAttributes(Path pathToCSV) throws IOException {
        final List<String> lines = RvUtilFormat.readAllLinesCSV(pathToCSV);
        if (lines.isEmpty()) {
            throw new IOException("no header line in " + pathToCSV);
        }
        // Plain split drops trailing empty fields, while the data lines use limit -1 to keep them:
        // a header "name;color;" gives 2 columns, a line "wall;red;" gives 3 values, and the third
        // is ignored.
        final String[] headers = lines.get(0).split(CSV_DELIMITER);

        final Map<String, List<RvDEItem>> itemsByName = new HashMap<>();
        // Items sharing a name collect in one list, so every one of them receives that line's
        // values.
        m_project.getGroupStructure().forAllItems(item -> itemsByName.computeIfAbsent(item.name(), k -> new ArrayList<>()).add(item));

        int count = 0;
        for (int iLine = 1; iLine < lines.size(); iLine++) {
            final String line = lines.get(iLine);
            if (line.isBlank()) {
                continue;
            }
            final String[] values = line.split(CSV_DELIMITER, -1);
            final List<RvDEItem> items = itemsByName.get(values[0].trim());
            if (items == null) {
                m_messageManager.logMessage(KEY_MESSAGES, "line " + (iLine + 1) + ": no item named " + values[0].trim(), true);
                continue;
            }
            // A short line is only reported; the columns it does have are still applied below.
            if (values.length < headers.length) {
                m_messageManager.logMessage(KEY_MESSAGES, "line " + (iLine + 1) + ": " + values.length + " values for " + headers.length + " columns", true);
            }
            for (final RvDEItem item : items) {
                for (int iCol = 1; iCol < Math.min(values.length, headers.length); iCol++) {
                    item.addMetadata(headers[iCol].trim(), values[iCol].trim(), true);
                }
                // Counts each matched item once, even when no column could be applied to it.
                count++;
            }
        }
        m_messageManager.logMessage(KEY_MESSAGES, count + " items received attributes", true);
        return count;
    }

    @Override protected void updateLog() {
        final String key = canValidate() ? "Project.CSVImporter.ready" : "Project.CSVImporter.notReady";
        setLog(new RvTranslation(key).toString());
    }

    @Override public Stream<IProperty> getAllPropertiesStream() { return Stream.of(m_properties); }

    @Override public String contextDependentType() { return "Project.AttributesImporterCSV"; }

    @Override protected String getTitleTranslateID() { return "MySurvey_Core.ttc.importAttributes"; }

    @Override protected String getPreferenceKey() { return "AttributesImporterCSV"; }

}
