/*
 * Base for import dialogs that read one CSV file. The CSV path is restored from a saved
 * preference, and each change to the path refreshes a log text that the subclass builds.
 * Validation is allowed only when the path points at an existing file with a CSV extension.
 * Subclasses supply the preference key, the log text and the import itself. They can run an
 * importer through importAndLog, which turns its count or its IOException into the log.
 */
package app.project;

import app.RvInterface;

import io.RvPathBrowser;
import io.util.RvUtilFormat;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.function.IOSupplier;

import rv3D.NotNull;

import util.HyperPath;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

public abstract class ImporterCSV extends RvInterface {

    /**
     * This is filled while the base constructor runs, so getPreferenceKey must not rely on
     * subclass fields.
     */
    @NotNull protected HyperPath m_pathToCSV= RvPathBrowser.getPathPreference(getPreferenceKey());
    protected String m_log;

    protected ImporterCSV() { }

    protected abstract String getPreferenceKey();

    public Path getPathToCSV() { return m_pathToCSV.getPath(); }

    public boolean setPathToCSV(Path pathToCSV) {
        // A null path is stored as an empty HyperPath, so the field is never null, and only a real
        // path is saved as the preference.
        final HyperPath hyperPath= pathToCSV != null ? new HyperPath(pathToCSV) : new HyperPath();
        m_pathToCSV= hyperPath;
        updateLog();
        if (pathToCSV != null) RvPathBrowser.savePathPreference(getPreferenceKey(), pathToCSV);
        return true;
    }

    public String getLog() { return m_log; }

    public boolean setLog(String sMessage) {
        m_log= sMessage;
        return true;
    }

    @Override protected ValidationType getValidationType() { return ValidationType.VALIDATE_CANCEL; }

    @Override protected void revalidate() {
        updateLog();
        super.revalidate();
    }

    @Override protected abstract boolean validate();

    @Override protected boolean canValidate() { return (hasCSV() && RvUtilFormat.EXT_CSV.isFileExtension(m_pathToCSV.getPath())); }

    protected abstract void updateLog();

    /**
     * Runs an import that counts what it read, then shows as log the messages kept under key, or
     * the error that stopped it.
     * @return whether anything was imported
     */
    protected boolean importAndLog(IOSupplier<Integer> importer, RvMessageManager messageManager, String key) {
        try {
            final int count = importer.get();
            setLog(messageManager.getMessagesAsString(key));
            // The messages are read after the importer has finished, so they include whatever it
            // recorded under key during the run.
            return count > 0;
        } catch (IOException e) {
            Rvlog.logger.error(e.getMessage());
            setLog(e.getMessage());
            return false;
        }
    }

    protected boolean hasCSV() { return (!RvUtil.isNullOrEmpty(m_pathToCSV) && m_pathToCSV.toFile().isFile()); }

}
