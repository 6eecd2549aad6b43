/*
 * Dialog that imports locators from a CSV file into a project's site structure. The CSV path, UHD
 * image folder, plan image folder, header flag and log are exposed as editable properties, and
 * each setter rebuilds the log through updateLog to describe what validate will do. validate
 * parses the CSV and refuses the whole import if any locator is already in the structure.
 * Otherwise it adds each locator under its level node, compiles the structure, then gives each
 * node a plan image whose name matches the node.
 */
package app.project;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import notifications.NullNotification;

import pov.RvLocatorHelper;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.logging.Rvlog;

public class LocatorImporterCSV extends ImporterCSV {

    /**
     * This is null when the object is built with the public no-argument constructor, and validate
     * then only reports that the importer is not ready.
     */
    @Nullable private final RvProject m_project;

    private Path m_pathToUHDImages;
    private Path m_pathToPlanImages;
    private boolean m_hasHeader= true;

    /**
     * Order matters: the constructor takes the fifth entry, LOG, as the property whose changes
     * setLog announces.
     */
    private IProperty[] m_properties= new IProperty[] {
            IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "CSV_PATH", ImporterCSV::getPathToCSV, ImporterCSV::setPathToCSV,
                                                      (p) -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.FOLDER_PATH, "UHD_PATH", LocatorImporterCSV::getPathToUHDImages, LocatorImporterCSV::setPathToUHDImages,
                                                      (p) -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.FOLDER_PATH, "PLAN_PATH", LocatorImporterCSV::getPathToPlanImages, LocatorImporterCSV::setPathToPlanImages,
                                                      (p) -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "HAS_HEADER", LocatorImporterCSV::hasHeader, LocatorImporterCSV::setHasHeader,
                                                      (p) -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING_LOG, "LOG", ImporterCSV::getLog, LocatorImporterCSV::setLog,
                                                      (p) -> IProperty.EditableState.ENABLED)
    };

    @NotNull private IProperty m_logger;

    LocatorImporterCSV(@Nullable RvProject rvProject) {
        m_project= rvProject;
        updateLog();
        // Index 4 must stay the LOG entry if this array is reordered.
        m_logger= m_properties[4];
    }

    public LocatorImporterCSV() {
        this(null);
    }

    public Path getPathToUHDImages() { return m_pathToUHDImages; }

    public boolean setPathToUHDImages(Path pathToUHDImages) {
        m_pathToUHDImages= pathToUHDImages;
        updateLog();
        return true;
    }

    public Path getPathToPlanImages() { return m_pathToPlanImages; }

    public boolean setPathToPlanImages(Path pathToPlanImages) {
        m_pathToPlanImages= pathToPlanImages;
        updateLog();
        return true;
    }

    public boolean hasHeader() { return m_hasHeader; }

    public boolean setHasHeader(boolean hasHeader) {
        m_hasHeader= hasHeader;
        updateLog();
        return true;
    }

    @Override public boolean setLog(String sMessage) {
        // The previous text is kept so the change notification can carry the old value.
        final String logOld= m_log;
        super.setLog(sMessage);
        dispatchPropertyChange(m_logger, logOld);
        return true;
    }

    @Override protected boolean validate() {
        if (m_project == null) {
            setLog(new RvTranslation("Project.CSVImporter.notReady").toString());
            return false;
        }
        try {
            final Path pathToCSV= getPathToCSV();
            // With no existing UHD folder set, the CSV path is used. A file path becomes its parent folder,
            // e.g. /data/site.csv gives /data.
            final Path uhdFolder= getPathToUHDImages() != null && getPathToUHDImages().toFile().exists() ? getPathToUHDImages() : pathToCSV;
            final Path pathToUHDImages= uhdFolder != null && uhdFolder.toFile().isFile() ? uhdFolder.getParent() : uhdFolder;
            // Every row is parsed before anything is added, so an IOException from parsing leaves
            // the structure untouched.
            final List<RvLocatorHelper.LocatorCreationData> list= RvLocatorHelper.parseCSV(pathToCSV, hasHeader(), pathToUHDImages);
            final RvSiteStructure ss= m_project.getRelatedSiteStructure();
            // This check runs before the loop, so a single clash with an existing locator cancels
            // the whole import rather than part of it.
            checkForDuplicates(list, ss);
            for (final RvLocatorHelper.LocatorCreationData data : list) {
                final RvSiteStructureNode node= ss.getOrCreateLevelNode(data.level);
                ss.addLocatorNew(data.locator, node, false, NullNotification.NULL);
            }
            // The structure is compiled once after every locator is added, and before the tree is
            // walked for plan images.
            ss.compile(true);
            // Set each node's plan image if one exists
            ss.getRoot().forAllChildrenRecursive((siteNode) -> {
                // The plan folder falls back to the UHD folder worked out above. Each node then
                // looks for a file named after itself with the PNG or JPG extension: folder /plans
                // and node Floor1 give /plans/Floor1.
                Path pathToPlanImages= RvUtil.isNullOrEmpty(m_pathToPlanImages) ? pathToUHDImages : m_pathToPlanImages;
                pathToPlanImages= pathToPlanImages.resolve(siteNode.name());
                final File filePlanImage= RvUtilFile.getFirstExistingFile(pathToPlanImages.toFile(), false, ImageFileExt.PNG, ImageFileExt.JPG);
                if (filePlanImage != null) {
                    siteNode.mainGeoRef().setPathMapImage(filePlanImage.toPath(), siteNode);
                }
                return true;
            });
            return true;
        } catch (IOException e) {
            Rvlog.logger.error(e.getMessage());
            setLog(e.getMessage());
            return false;
        }
    }

    /**
     * Each parsed locator's file path is checked against the structure. Every clash becomes one
     * line of a single IOException, so two clashes give a two-line message.
     */
    private void checkForDuplicates(List<RvLocatorHelper.LocatorCreationData> list, RvSiteStructure ss) throws IOException {
        final List<String> duplicates= list.stream().filter((data) -> ss.hasLocator(data.locator.getPathLocFile()))
                                           .map((data) -> "locator " + data.locator.name() + " is already present")
                                           .collect(Collectors.toList());
        if (!RvUtil.isNullOrEmpty(duplicates)) {
            throw new IOException(String.join("\n", duplicates));
        }
    }

    /**
     * This mirrors the choices validate makes, so the user sees them before confirming: the header
     * mode, which folder stands in for the UHD folder, or why the CSV is rejected.
     */
    @Override protected void updateLog() {
        final Path pathToCSV= getPathToCSV();
        final List<RvTranslation> list= new ArrayList<>();
        if (canValidate()) {
            if (hasHeader()) {
                list.add(new RvTranslation("Project.CSVImporter.logHasHeader"));
            } else {
                list.add(new RvTranslation("Project.CSVImporter.logHasNoHeader"));
            }
            // With no UHD folder set, validate falls back to the CSV path and uses its parent
            // folder, which these lines announce.
            if (m_pathToUHDImages == null) {
                list.add(new RvTranslation("Project.CSVImporter.noUHDPath", m_pathToUHDImages));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", pathToCSV.getParent()));
            } else if (!m_pathToUHDImages.toFile().exists()) {
                list.add(new RvTranslation("Project.CSVImporter.badUHDPath", m_pathToUHDImages));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", pathToCSV.getParent()));
            } else if (!m_pathToUHDImages.toFile().isDirectory()) {
                list.add(new RvTranslation("Project.CSVImporter.badUHDPath", m_pathToUHDImages));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", m_pathToUHDImages.getParent()));
            }
            list.add(new RvTranslation("Project.CSVImporter.ready"));
        } else {
            // A missing file is reported first; a wrong extension is reported only when the file
            // exists.
            if (!hasCSV()) {
                list.add(new RvTranslation("Project.CSVImporter.noCSVPath", pathToCSV));
            } else if (!RvUtilFormat.EXT_CSV.isFileExtension(pathToCSV)) {
                list.add(new RvTranslation("Project.CSVImporter.badCSVPath", pathToCSV));
            }
            list.add(new RvTranslation("Project.CSVImporter.notReady"));
        }
        // The messages are joined one per line and go through setLog, so listeners on the LOG
        // property are notified.
        setLog(list.stream().map(RvTranslation::toString).collect(Collectors.joining("\n")));
    }

    @Override public Stream<IProperty> getAllPropertiesStream() { return Stream.of(m_properties); }

    @Override public String contextDependentType() { return "Project.CSVImporter"; }

    @Override protected String getTitleTranslateID() { return "Project.CSVImporter.windowTitle"; }

    /**
     * The key is a literal because the base class reads it during construction, before this
     * class's fields are set.
     */
    @Override protected String getPreferenceKey() { return "LocatorImporterCSV"; }

}
