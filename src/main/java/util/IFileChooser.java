/*
 * Describes a file chooser dialog and builds the JavaFX extension filters it shows. The one
 * abstract show method returns the chosen files together with the filter that was active. Static
 * helpers turn plain extension lists into "*.ext" patterns under a translated label. They can also
 * put one combined filter first, covering every extension, when more than one is offered.
 * SelectMode gives the default title that the short show overload passes on.
 */
package util;

import io.files.IFileFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.IRvFileExt;

public interface IFileChooser {

    /** Title for a file selection according to mode. */
    enum SelectMode {
        OPEN_ONE(new RvTranslation("SystemFolderPanel.ttc.openFile")),
        OPEN_MULTIPLE(new RvTranslation("SystemFolderPanel.ttc.selectFiles")),
        SAVE_ONE(new RvTranslation("SystemFolderPanel.ttc.saveFile"));

        private RvTranslation m_trTitle;

        public RvTranslation getTitle() { return m_trTitle; }

        private SelectMode(RvTranslation trTitle) { m_trTitle = trTitle; }
    }

    public static class FileSelectionResult {

        private final List<File>                      m_vFiles;
        @Nullable private final FileChooser.ExtensionFilter m_selectedExtensionFilter;

        public FileSelectionResult(List<File> vFiles, FileChooser.ExtensionFilter selectedExtensionFilter) {
            m_vFiles = vFiles;
            m_selectedExtensionFilter = selectedExtensionFilter;
        }

        public List<File> getSelectedFiles() { return m_vFiles; }

        @Nullable
        public File getFile() {
            return isValid() ? m_vFiles.get(0) : null;
        }

        public FileChooser.ExtensionFilter getSelectedFilter() { return m_selectedExtensionFilter; }

        /**
         * Valid means a non-empty list whose first entry is non-null; entries after index 0 are
         * not checked, so getFile returns only that first file.
         */
        public boolean isValid() {

            if (RvUtil.isNullOrEmpty(getSelectedFiles()) || getSelectedFiles().get(0) == null) {
                return false;
            }
            return true;
        }
    }

    public static class ExtensionFormatFilter {
        public FileChooser.ExtensionFilter filter;
        public IFileFormat                 format;
    }

    // ---------------------------------------------------------------------------------------------
    public static FileChooser.ExtensionFilter createFilterFX(RvTranslation trDesc, List<String> vExts) {

        // A null or empty list yields null rather than a filter, so callers must check the result
        // before adding it.
        if (RvUtil.isNullOrEmpty(vExts)) {
            return null;
        }
        int iLen = vExts.size();

        List<String> allDots = new ArrayList<String>(iLen);

        for (String ext : vExts) {
            // Example: ["png", "*.jpg"] with description "Images" gives patterns "*.png" and
            // "*.jpg" and the label "Images (*.png, *.jpg)".
            if (!ext.startsWith("*.")) {
                ext = "*." + ext;
            }
            allDots.add(ext);
        }

        String[] allArray = new String[allDots.size()];
        return new FileChooser.ExtensionFilter(trDesc.toString() + " (" + String.join(", ", allDots) + ")", allDots.toArray(allArray));
    }

    public static boolean createFilterAny(@Nullable List<FileChooser.ExtensionFilter> listPorters) {

        // With one filter or none, a combined filter would add nothing, so false is returned and
        // the list is left unchanged.
        if (listPorters == null || listPorters.size() <= 1) {
            return false;
        }

        List<String> vExtStrings = new ArrayList<String>();
        for (FileChooser.ExtensionFilter porter : listPorters) {
            vExtStrings.addAll(porter.getExtensions());
        }

        return createFilterAny(listPorters, vExtStrings);
    }

    public static boolean createFilterAnyExts(@Nullable List<FileChooser.ExtensionFilter> listPorters, @Nullable List<IRvFileExt> vExts) {
        // The threshold counts extensions, not filters, so two filters offering one extension in
        // total get no combined entry.
        if (listPorters == null || vExts == null || vExts.size() <= 1) {
            return false;
        }
        List<String> vExtStrings = new ArrayList<String>();
        for (IRvFileExt ext : vExts) {
            vExtStrings.add(ext.getExt());
        }
        return createFilterAny(listPorters, vExtStrings);
    }

    public static boolean createFilterAny(@Nullable List<FileChooser.ExtensionFilter> listPorters, @Nullable List<String> vExts) {

        if (listPorters == null || vExts == null || vExts.size() <= 1) {
            return false;
        }

        // Duplicate extensions are kept, so they appear twice in the label. The filter cannot be
        // null here because vExts holds at least two entries. It goes in at index 0 so the
        // combined choice is listed first.
        FileChooser.ExtensionFilter filter = createFilterFX(new RvTranslation("Export_Dialog.ttc.filterSupported"), vExts);
        if (filter != null) {
            listPorters.add(0, filter);
        }

        return true;
    }

    /**
     * Displays a file chooser dialog.
     *
     * @param modeSelect
     * @param dirInit
     * @param fileName
     * @param filters Filters shown in the UI.
     * @param title
     * @return never null but can be a bad result.
     */
    public @NotNull FileSelectionResult show(SelectMode modeSelect, File dirInit, String fileName, List<FileChooser.ExtensionFilter> filters, RvTranslation title);

    public default @NotNull FileSelectionResult show(SelectMode modeSelect, File dirInit, List<FileChooser.ExtensionFilter> filters) {

       // Uses an empty file name and the title belonging to the mode.
       return show(modeSelect, dirInit, "", filters, modeSelect.getTitle());
    }
}
