/*
 * Exports one element, a single item or a whole group, into a zip archive placed next to a
 * destination file. export() first builds the zip comment, a list of "KEY:: value\r\n" header
 * lines. It then runs exportGroup_MSZ on the common fork-join pool and blocks until that finishes.
 * exportGroup_MSZ fills a temporary folder with the serialized binary, or with bytes supplied up
 * front, plus the textures and an objects text file. finalizeFileMSZ then zips that folder with
 * the comment, deletes the folder and moves the zip into the destination's folder.
 * setZipCommentEntry and getZipCommentEntry edit and read single comment lines.
 */
package io.files;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import io.gen.ZipUtils;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import orys.object.RvElementGCItem;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.RvMutable;
import util.RvSystemDef;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvFunctionManager;

/**
 * Holds the state of one export; fields are public and are set by the constructors or by callers
 * before export() runs, and export() itself updates m_bytes, progressHandler and the zip comment.
 */
public class RvExportOperation {

    /**
     * Relative folder passed to each item's own texture copy when no texture indirection is
     * registered.
     */
    public static final Path textureSubFolder = Paths.get("TEXTURES");
    /**
     * When still null as the comment header is built, createZipComment replaces it with the
     * current configuration.
     */
    public RvConfiguration config;
    /**
     * Its parent folder receives the final zip and its base name names the temporary folder; both
     * parameterized constructors reject null here.
     */
    @NotNull
    public File destination;
    /**
     * When non-null with a non-empty absolute path, the temporary export folder is created inside
     * it instead of next to the destination.
     */
    @Nullable
    public File tmpFolder;
    /**
     * Element to export; exportGroup_MSZ returns false when it is null, and buildZipComments reads
     * its name, id and dates.
     */
    public RvDEElement elem;
    public IRvProject m_project;
    // if null, the notification progress is used.
    @Deprecated
    public BiConsumer<Float, String> progressHandler;
    /**
     * Passed through to saveBinary.
     */
    public boolean isExportAttachedFiles;
    /**
     * Written as the FORMAT comment entry, which falls back to "MSB" when this is null.
     */
    @Nullable
    public String internalFileFormat;
    /**
     * Passed to saveBinary as the internal format; only the first full constructor sets it.
     */
    public String m_internalFormat;
    /**
     * Written as FORMATVERSION and passed to saveBinary; both full constructors overwrite this
     * default with their argument.
     */
    public String versionId = RvSystemDef.get_Version_File_MSB();
    /**
     * SHAREUSER value, replaced by the host name when the CLI is running.
     */
    public String m_shareAsUser;
    /**
     * SHAREDDATE value; when null, the time at which the header is built is used.
     */
    public Date m_currentDate;
    public String m_softVersion;
    /**
     * Passed straight to saveBinary.
     */
    public boolean m_bResetTransientBufferStartIndex = false;
    /**
     * Receives error texts and the final status text, and stands in as progress handler when
     * progressHandler is null.
     */
    @NotNull
    public IRvNotifProgress notif;
    /**
     * When non-null before export, serialization is skipped and these bytes are written as the
     * binary file; otherwise saveBinary's result is stored here, so a second export on the same
     * instance reuses it.
     */
    private byte[] m_bytes;
    /**
     * Set true by the default constructor and not changed in this class; gates both texture copy
     * paths.
     */
    private boolean m_bEmbedTexturesInMSZ;
    /**
     * Passed as the compile flag to each item's texture copy.
     */
    private boolean m_bCompileOnTextureIndirection;
    /**
     * Passed to saveBinary through isVSZ().
     */
    private boolean m_bVSZ;
    /** zip comment */
    private String m_zipComment;
    /**
     * source texture paths mapped to their destination paths inside the MSZ
     */
    private Map<Path, Path> m_texturePathIndirectSrcToDestMap = new HashMap<>();
    public void setNotifProgress(IRvNotifProgress notifProgress) {
        this.notif = notifProgress;
    }
    public byte[] getBytes() {
        return m_bytes;
    }
    /**
     * Setting bytes before export() makes exportGroup_MSZ write them as-is instead of serializing
     * elem.
     */
    public void setBytes(byte[] bytes) {
        m_bytes = bytes;
    }
    /**
     * When non-null, addZipCommentMatrices writes it as the MATRIXEXPORT comment entry.
     */
    @Nullable
    public Matrices.Mat4d m_mtxProjToUserMotor;
    /**
     * register texture in texturePathIndirectSrcToDestMap. The texture is copied at export time
     * if m_bEmbedTexturesInMSZ == true.
     *
     * @param srcTexturePathAndName  full path name of texture file to handle
     * @param destTextureSubPathAndNameInMSZ internal MSZ path of the file to create. Only its parent folder is used,
     *                               the file keeps its source name. Subfolders are created if needed.
     *                               Any existing files will be overwritten.
     */
    public void addTextureIndirection(@NotNull Path srcTexturePathAndName, Path destTextureSubPathAndNameInMSZ) {
        // Registering the same source twice keeps the last destination; once the map holds any
        // entry, exportGroup_MSZ copies only these textures and skips the per-item copy.
        m_texturePathIndirectSrcToDestMap.put(srcTexturePathAndName, destTextureSubPathAndNameInMSZ);
    }

    /**
     * Every other constructor starts here, so each instance gets its own notification and has both
     * texture flags set.
     */
    public RvExportOperation() {
        this.notif = (IRvNotifProgress) RvNotificationsManager.createNotif(null, "Export Operation", -1f);
        m_bEmbedTexturesInMSZ = true;
        m_bCompileOnTextureIndirection = true;
    }

    /**
     * Serializes elem at export time, because m_bytes stays null; this is the only constructor
     * that sets the internal format and the VSZ flag.
     */
    public RvExportOperation(RvDEElement deElem, RvConfiguration msConfig, File fileToSave, File tempFolder,
                             IRvProject project, BiConsumer<Float, String> progressHandler, boolean bExportAttachedFiles,
                             String internalfileFormat, String versionIdString, String internalFormat,
                             String shareAsUser, Date currentDate, String softVersion, boolean bForVR,
                             Matrices.Mat4d mtxProjToUserMotor) {
        this();
        this.elem = deElem;
        this.config = msConfig;
        // Fails immediately with a NullPointerException rather than later during export.
        this.destination = Objects.requireNonNull(fileToSave);
        this.tmpFolder = tempFolder;
        this.m_project = project;
        this.progressHandler = progressHandler;
        this.isExportAttachedFiles = bExportAttachedFiles;
        this.internalFileFormat = internalfileFormat;
        this.versionId = versionIdString;
        this.m_internalFormat = internalFormat;
        this.m_shareAsUser = shareAsUser;
        this.m_currentDate = currentDate;
        this.m_softVersion = softVersion;
        setVSZ(bForVR);
        this.m_mtxProjToUserMotor = mtxProjToUserMotor;
    }

    /**
     * Takes pre-built bytes, so export only writes them; m_internalFormat stays null and the VSZ
     * flag stays false.
     */
    public RvExportOperation(RvDEElement deElem, byte[] bytes, RvConfiguration msConfig, File fileToSave,
                             File tempFolder, IRvProject project, BiConsumer<Float, String> progressHandler,
                             boolean bExportAttachedFiles, String internalfileFormat, String versionIdString,
                             String shareAsUser, Date currentDate, String softVersion, Matrices.Mat4d mtxExport) {
        this();
        this.elem = deElem;
        this.m_bytes = bytes;
        this.config = msConfig;
        this.destination = Objects.requireNonNull(fileToSave);
        this.tmpFolder = tempFolder;
        this.m_project = project;
        this.progressHandler = progressHandler;
        this.isExportAttachedFiles = bExportAttachedFiles;
        this.internalFileFormat = internalfileFormat;
        this.versionId = versionIdString;
        this.m_shareAsUser = shareAsUser;
        this.m_currentDate = currentDate;
        this.m_softVersion = softVersion;
        this.m_mtxProjToUserMotor = mtxExport;
    }

    /**
     * @return false in case of failure, true in case of success.
     */
    public boolean export() {
        // Renumbers the group's ids from a counter starting at 0 without firing events, so the ids
        // written by saveBinary come from that counter.
        if (elem instanceof RvDEItemGroup group) {
            // reset the group ids before export
            group.forceGroupIds_NoEventFired(new AtomicLong(0L), 1);
        }

        // The comment must exist before the task starts, because exportGroup_MSZ passes
        // getZipComment() to finalizeFileMSZ.
        createZipCommentIfNeeded();
        CompletableFuture<Boolean> exportResult = exportGroup_MSZAsync();
        boolean bSuccess = false;
        try {
            // get() blocks the calling thread, so export() returns only after the whole export has
            // finished; exceptions thrown inside exportGroup_MSZ arrive here wrapped in an
            // ExecutionException.
            bSuccess = exportResult.get();
            if (notif != null) {
                if (bSuccess) {
                    notif.setText("Succeeded");
                } else {
                    notif.setText("Export failed.");
                }
            }
        } catch (InterruptedException e) {
            String sError = Arrays.toString(e.getStackTrace());
            if (notif != null) {
                notif.addError(sError);
            }
            // Restores the interrupt flag cleared by get(), so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (notif != null) {
                notif.addError(Rvlog.toString(e));
            }
        }
        // Stays false when either exception was caught.
        return bSuccess;
    }

    /**
     * @param zipComment base zip comment to be updated with provided element entries.
     * @param elem RvDEElement element to scan, either a complex RvDEItemGroup or a simple RvDEItem (in this latter case,
     *             the method only consider the provided element only).
     * @return String updated zip comment (String) Should never return null.
     */
    public static String compileZipComment(@NotNull String zipComment, RvDEElement elem) {
        // Example: a group holding one RvElementGCItem anywhere in its tree turns "A:: 1\r\n" into
        // "A:: 1\r\nDACFILE:: 1\r\n"; a plain item or a null elem gives "DACFILE:: 0", and an
        // existing DACFILE line is replaced in place.
        String amendedZipComment = zipComment;
        // 1.look for DAC elements
        final RvMutable.Boolean containsElementsDAC = new RvMutable.Boolean(false);
        if (elem instanceof RvDEItemGroup group) {
            group.forAllItemsRecursive(item -> {
                // Once a match is found, later items are skipped cheaply, although the recursion
                // still visits them.
                if (containsElementsDAC.get()) {
                    return;
                }
                if (item instanceof RvElementGCItem) {
                    containsElementsDAC.set(true);
                }
            });
        } else if (elem instanceof RvElementGCItem) {
            containsElementsDAC.set(true);
        }

        // 2.Write in Comment: "DAC file"
        amendedZipComment = setZipCommentEntry(amendedZipComment, "DACFILE", containsElementsDAC.get() ? "1" : "0");
        return amendedZipComment;
    }

    /**
     * Each append goes through setZipComment, so DACFILE is recomputed after each matrix line; the
     * project matrix, when present, always comes before the export matrix.
     */
    public void addZipCommentMatrices() {
        Matrices.Mat4d matDataToCommon = m_project != null ? m_project.getMatDataToCommon(false) : null;
        if (matDataToCommon != null) {
            appendZipComment("PROJECTMATRIXDATATOCOMMON:: " + RvMatrixTransformation.getStringMatrix(matDataToCommon)
                    + "\r\n");
        }
        if (m_mtxProjToUserMotor != null) {
            appendZipComment("MATRIXEXPORT:: " + RvMatrixTransformation.getStringMatrix(m_mtxProjToUserMotor) + "\r\n");
        }
    }

    /**
     * Only the first call builds the full header and the matrix lines; a comment already set by a
     * caller gets just its DACFILE entry refreshed and no matrices.
     */
    private void createZipCommentIfNeeded() {
        if (this.m_zipComment == null) {
            this.m_zipComment = createZipComment();
            addZipCommentMatrices();
        } else {
            this.m_zipComment = compileZipComment(this.m_zipComment, this.elem);
        }
    }

    @NotNull
    private String createZipComment() {
        // buildZipComments dereferences config, so a missing configuration is filled in first.
        if (this.config == null) {
            this.config = RvConfiguration.getcurrent();
        }
        // Build output Zip comment.
        String zipComment = buildZipComments();

        // 1.look for DAC elements
        // 2.Write in Comment: "DAC file":
        zipComment = compileZipComment(zipComment, this.elem);

        return zipComment;
    }

    /**
     * Builds the header entries of the zip comment.
     */
    protected String buildZipComments() {
        // In CLI mode the host name replaces both user fields, and the converter name replaces the
        // software version.
        String sNameHostComp = this.config.get_HOSTCOMPUTER_NAME();
        String sNameUser = RvDebug.isCLIRunning() ? sNameHostComp : this.config.get_USER_NAME();
        String currDateStr = RvUtilDate.getDateTimeString(this.m_currentDate != null ?
                this.m_currentDate : new Date(), "dd.MM.yyyy HH:mm:ss");

        StringBuilder zipComment = new StringBuilder();
        // software version and MSZ file version
        zipComment.append("MSVERSION:: ").append(RvDebug.isCLIRunning() ? this.getConverterCLIName() :
                this.m_softVersion).append("::").append(RvSystemDef.get_Version_File_MSZ()).append("\r\n");
        // licensed version
        zipComment.append("MSLIC:: ").append(RvFunctionManager.get_LicencedVersion().getName())
                .append("\r\n");
        // host name
        zipComment.append("ORIGINHOST:: ").append(sNameHostComp).append("\r\n");
        // For CLI, use ORIGINHOST for USER fields.
        zipComment.append("SHAREUSER:: ").append(RvDebug.isCLIRunning() ? sNameHostComp : this.m_shareAsUser)
                .append("\r\n");
        // Each line follows the "KEY:: value\r\n" shape that setZipCommentEntry and
        // getZipCommentEntry parse.
        zipComment.append("USERNAME:: ").append(sNameUser).append("\r\n");
        // Current day. by default, use system date
        zipComment.append("SHAREDDATE:: ").append(currDateStr).append("\r\n");
        // Project name
        if (this.m_project != null) {
            zipComment.append("PROJECTNAME:: ").append(this.m_project.getName()).append("\r\n");
            // Project ID
            zipComment.append("PROJECTID:: ").append(this.m_project.getProjectID(true)).append("\r\n");
        }
        // group name
        zipComment.append("GROUPNAME:: ").append(this.elem.name()).append("\r\n");
        // group ID
        zipComment.append("GROUPID:: ").append(this.elem.id()).append("\r\n");
        // group creation date
        Date now = new Date();
        // Creation and modification dates are stored as epoch milliseconds; a missing date falls
        // back to the same current instant for both entries.
        Date dateCreation = this.elem.dateCreation();
        Date dateToConsider = dateCreation != null ? dateCreation : now;
        zipComment.append("GROUPCREATED:: ").append(dateToConsider.getTime()).append("\r\n");
        // group last modified date
        dateToConsider = this.elem.dateLastModified() != null ? this.elem.dateLastModified() : now;
        zipComment.append("GROUPMODIFIED:: ").append(dateToConsider.getTime()).append("\r\n");
        // SHARED2ALL: true if the Sharing2All feature is available.
        zipComment.append("SHARED2ALL:: ").append(Feature.Sharing2All.isAvailable()).append("\r\n");
        // Format: default is MSB
        zipComment.append("FORMAT:: ").append(this.internalFileFormat != null ? this.internalFileFormat
                : "MSB").append("\r\n");
        // Format version
        zipComment.append("FORMATVERSION:: ").append(this.versionId).append("\r\n");

        return zipComment.toString();
    }

    /**
     * Used as the MSVERSION software part when the CLI is running.
     */
    private String getConverterCLIName() {
        return "MySurvey_File_Converter_".concat(RvDebug.getCLIVersionDefined());
    }

    /**
     * supplyAsync without an executor runs the task on ForkJoinPool.commonPool().
     */
    private CompletableFuture<Boolean> exportGroup_MSZAsync() {
        return CompletableFuture.supplyAsync(this::exportGroup_MSZ);
    }

    /**
     * Checked exceptions thrown in the body propagate undeclared and reach export() inside an
     * ExecutionException.
     */
    @SneakyThrows
    private boolean exportGroup_MSZ() {
        if (elem == null) {
            return false;
        }
        var appState = RvAppState.getCurrent();
        // The notification is handed to saveBinary as the progress callback when no handler was
        // given.
        if (progressHandler == null) {
            progressHandler = notif;
        }
        // TODO param internalFormat
        // TODO param ExportMSZ
        IRvFileExt internalExtension = RvUtilFormat.EXT_MSB;
        // Example: destination "site.msz" gives the base name "site", which names both the
        // temporary folder and the inner binary file.
        String fileName = FilenameUtils.getBaseName(destination.getName());
        String finalExtension = FilenameUtils.getExtension(destination.getName());
        if (RvUtil.isNullOrEmpty(finalExtension)) {
            finalExtension = RvUtilFormat.EXT_MSZ.getExt();
        }
        // By default the temporary folder sits beside the destination, e.g. "/out/site" for
        // "/out/site.msz".
        File outputFolder = this.destination.getParentFile();
        if (tmpFolder != null && !tmpFolder.getAbsolutePath().equals("")) {
            outputFolder = tmpFolder;
        }
        File exportFolderTemp = new File(outputFolder, fileName);
        RvUtilFile.ensureEmptyDirectory(exportFolderTemp.toPath(), false);
        if (m_bytes == null) {
            // A single item is saved without a root group level.
            boolean bIgnoreRootLevel = (elem instanceof RvDEItem);
            // When no application state exists, an empty user name is passed.
            m_bytes = RvIoBinaryRV3D.saveBinary(elem, true, bIgnoreRootLevel,
                    appState != null ? appState.userName() : "", exportFolderTemp.toPath(), fileName, internalExtension,
                    versionId, this.m_internalFormat, appState, isExportAttachedFiles, progressHandler,
                    m_bResetTransientBufferStartIndex, isVSZ(), false
            );
            // A null result aborts before any texture or zip step, leaving the temporary folder on
            // disk.
            if (m_bytes == null) {
                if (notif != null) {
                    notif.addError("error in exportGroup_MSZ. See logs");
                }
                Rvlog.logger.error("saveBinary returned an empty byte array => export aborted");
                return false;
            }
        } else {
            // Bytes that were supplied up front skip serialization and are written as "<base
            // name>" plus the MSB extension. A write error here is reported and aborts the
            // export.
            File outputfile = new File(exportFolderTemp, internalExtension.ensureAppend(fileName, false));
            // try-with-resources closes the stream even when write() fails.
            try (var fileOutput = new FileOutputStream(outputfile);){
                fileOutput.write(m_bytes);

            } catch (FileNotFoundException e) {
                if (notif != null) {
                    notif.addError("Unable to export MSZ. See logs.");
                }
                Rvlog.logger.error(Rvlog.toString(e));
                return false;
            } catch (IOException e2) {
                if (notif != null) {
                    notif.addError("Unable to close output stream. See logs.");
                }
                Rvlog.logger.error(Rvlog.toString(e2));
                return false;
            }
        }

        // Any exception from texture copying or from writing the objects text file aborts the
        // export before zipping.
        try {
            if (m_bEmbedTexturesInMSZ) {
                if (m_texturePathIndirectSrcToDestMap.size() > 0) {
                    for (var entry : m_texturePathIndirectSrcToDestMap.entrySet()) {
                        // copy the texture into its destination sub folder
                        Path textureSrcFullPath = entry.getKey();
                        Path textureDestSubPathAndName = entry.getValue();
                        // Example: a value "TEXTURES/wood.jpg" gives the parent "TEXTURES", while
                        // a bare "wood.jpg" gives null and the texture lands in the folder root.
                        Path textureDestSubFolder = textureDestSubPathAndName.getParent();
                        copyTextureToDestFolder(textureSrcFullPath, exportFolderTemp.toPath(), textureDestSubFolder);
                    }
                } else {
                    // The returned map of copied paths is not used here.
                    copyTexturesInLocalFolder(elem, destination, exportFolderTemp, m_bCompileOnTextureIndirection);
                }
            }
            // Writes the objects text file into the temporary folder, so it is zipped along with
            // the binary.
            RvIoBinaryRV3D.writeObjectsTxtFile(elem, exportFolderTemp);
        } catch (Exception ex) {
            if (notif != null) {
                notif.addError("error in exportGroup_MSZ. See logs.");
            }
            Rvlog.logger.error(Rvlog.toString(ex));
            return false;

        }

        // Uses the comment built in export() before this task started.
        return finalizeFileMSZ(this.destination, this.getZipComment(), exportFolderTemp, this.notif);
    }


    /**
     * @param textureSrcFullPath fully qualified source texture path and name
     * @param destRootFolder MSZ output root folder
     * @param destSubFolder texture sub folder NOT containing the texture name.
     *        If value is null, the texture is copied into destRootFolder.
     * @return Path internal MSZ path of the texture, or null if the source file does not exist
     */
    public static Path copyTextureToDestFolder(@NotNull Path textureSrcFullPath, @NotNull Path destRootFolder,
                                               Path destSubFolder) {
        // Example: source "/data/wood.jpg", root "/tmp/site" and subfolder "TEXTURES" return
        // "TEXTURES/wood.jpg" and copy to "/tmp/site/TEXTURES/wood.jpg"; a missing source returns
        // null and copies nothing.
        Path textureDestSubPath = null;
        File srcFile = textureSrcFullPath.toFile();
        if (srcFile.exists()) {
            String textureName = srcFile.getName();
            textureDestSubPath = destSubFolder != null ? destSubFolder.resolve(textureName) : Paths.get(textureName);
            Path textureDestFolder = destSubFolder != null ? destRootFolder.resolve(destSubFolder) : destRootFolder;
            Path textureDestFullPath = destRootFolder.resolve(textureDestSubPath);
            try {
                RvUtilFile.ensureFolderExists(textureDestFolder);
                FileUtils.copyFile(srcFile, textureDestFullPath.toFile());
            } catch (Exception e) {
                // A copy failure is only logged; the computed internal path is still returned.
                Rvlog.logger.error("Unable to copy texture " + textureSrcFullPath + " to " + textureDestFullPath);
            }
        }
        return textureDestSubPath;
    }

    private static Map<Path, Path> copyTexturesInLocalFolder(@NotNull RvDEElement elem,
                                                              @NotNull File destination, @NotNull File exportFolderTemp,
                                                              boolean bCompile) {
        // Each item adds its source-to-destination texture paths to this shared map.
        Map<Path, Path> pathIndirectSrcToDestMap = new HashMap<>();
        if (elem instanceof RvDEItem) {
            ((RvDEItem) elem).copyTexturesInLocalFolder(pathIndirectSrcToDestMap,
                    destination, exportFolderTemp.toPath(), textureSubFolder, bCompile);
        } else if (elem instanceof RvDEItemGroup) {
            ((RvDEItemGroup) elem).forAllItemsRecursive(item -> {
                item.copyTexturesInLocalFolder(pathIndirectSrcToDestMap,
                        destination, exportFolderTemp.toPath(), textureSubFolder, bCompile);
            });
        }
        return pathIndirectSrcToDestMap;
    }

    /**
     * Zips the temporary export folder, deletes it and moves the zip file next to the destination.
     *
     * @param destination destination file, its extension is used for the zip file
     * @param zipComment comment written into the zip file
     * @param exportFolderTemp temporary export folder to zip
     * @param notif notification receiving errors, may be null
     * @return boolean computation succesful (true) or not (false)
     */
    public static boolean finalizeFileMSZ(@NotNull File destination, String zipComment, @NotNull File exportFolderTemp,
                                          IRvNotifProgress notif) {
        boolean bSuccess = true;
        // Example: "site.msz" gives extension "msz", and an empty extension falls back to the MSZ
        // format.
        IRvFileExt finalExtension = new IRvFileExt.RvFileExt(FilenameUtils.getExtension(destination.getName()));
        if (RvUtil.isNullOrEmpty(finalExtension)) {
            finalExtension = RvUtilFormat.EXT_MSZ;
        }

        File destinationFolder = destination.getParentFile();

        // The folder is zipped from its absolute path, with the comment passed along.
        Boolean bZipfolderSucess = ZipUtils.zipFolder(exportFolderTemp.toPath().toAbsolutePath(), zipComment,
                finalExtension, notif != null);
        // The temporary folder is deleted whether or not zipping succeeded.
        if (exportFolderTemp.exists()) {
            RvUtilFile.deleteDirNotSymLinks(exportFolderTemp.toPath(), true);
        }
        if (!bZipfolderSucess) {
            if (notif != null) {
                notif.addError("erreur lors de la compression du fichier: " + exportFolderTemp);
            }
            return false;
        }

        // The zip is expected at the temporary folder path plus the extension.
        File exportedZipFile = new File(exportFolderTemp.getAbsolutePath() + finalExtension);
        // When no zip file is found there, nothing is moved and the result stays true.
        if (exportedZipFile.exists()) {
            // The target keeps the zip's own name, placed in the destination's folder.
            File destinationFile = new File(destinationFolder, exportedZipFile.getName());
            try {
                // REPLACE_EXISTING overwrites an earlier export with the same name.
                Files.move(exportedZipFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e1) {
                bSuccess = false;
                if (notif != null) {
                    notif.addError("See logs. Erreur lors du déplacement du fichier depuis le dossier temporaire vers "
                            + destinationFile.toPath());
                }
                Rvlog.logger.error(Rvlog.toString(e1));
            }
        }
        return bSuccess;
    }

    public boolean isVSZ() {
        return m_bVSZ;
    }

    /**
     * saveBinary receives this flag; the first full constructor sets it from bForVR.
     */
    public void setVSZ(boolean bVSZ) {
        this.m_bVSZ = bVSZ;
    }

    public String getZipComment() {
        return m_zipComment;
    }

    /**
     * Side effect: if an element is set, adds the DACFILE:: 0|1 entry
     * @param zipComment String new zipComment
     */
    public void setZipComment(String zipComment) {
        this.m_zipComment = zipComment;
        // compileZipComment replaces any existing DACFILE line instead of adding a second one.
        if (this.elem != null) {
            this.m_zipComment = compileZipComment(this.m_zipComment, this.elem);
        }
    }

    public static String setZipCommentEntry(String zipComment, @NotNull String key, @NotNull String val) {
        String delimEntry = "\r\n";
        // Example: key "DACFILE" and value "1" give "DACFILE:: 1\r\n".
        String entryToConsider = key + "::" + " " + val + delimEntry;
        // First case: set comment if empty: "zipComment" is empty
        String updatedZipComment = null;
        // A null or empty comment becomes just the new entry.
        if (RvUtil.isNullOrEmpty(zipComment)) {
            updatedZipComment = entryToConsider;
        } else {
            String[] entries = zipComment.split(delimEntry);
            // split never returns null, but a comment made only of "\r\n" delimiters splits to an
            // empty array and gets the entry appended.
            if (entries == null || entries.length == 0) {
                updatedZipComment = zipComment + entryToConsider;
            } else {
                // entries.length >= 1
                boolean bKeyIsNew = true;
                updatedZipComment = "";
                for (final String entry : entries) {
                    // Only lines that split into exactly two parts can match; a line such as
                    // "MSVERSION:: x::y" has three and is always kept unchanged.
                    String[] keyVal = entry.split("::");
                    String entryKey = keyVal != null && keyVal.length == 2 ? keyVal[0].trim() : null;
                    if (!key.equals(entryKey)) {
                        updatedZipComment += entry + delimEntry;
                    } else {
                        // Every matching line is replaced, so duplicates all receive the new
                        // value; each kept line is rewritten ending in "\r\n".
                        updatedZipComment += entryToConsider;
                        bKeyIsNew = false;
                    }
                }
                // append:
                if (bKeyIsNew) {
                    updatedZipComment += entryToConsider;
                }
            }
        }
        return updatedZipComment;
    }

    /**
     * The first matching line wins, and null inputs return null.
     */
    public static String getZipCommentEntry(String zipComment, String key) {
        if (zipComment == null || key == null) {
            return null;
        }
        String delimEntry = "\r\n";
        String[] entries = zipComment.split(delimEntry);
        if (entries == null || entries.length == 0) {
            return null;
        }
        for (final String entry : entries) {
            // Lines without "::" are skipped.
            String[] keyVal = entry.split("::");
            if (keyVal ==null || keyVal.length <= 1) {
                continue;
            }
            String entryKey = keyVal[0].trim();
            if (!key.equals(entryKey)) {
                continue;
            }
            // The value is not trimmed: "FORMAT:: MSB" returns " MSB", and "MSVERSION:: 2::7"
            // rejoins its extra parts into " 2::7".
            String entryVal = keyVal[1];
            for (int i = 2; i < keyVal.length; i++) {
                entryVal += "::" + keyVal[i];
            }
            return entryVal;

        }
        // return null if not found
        return null;
    }

    /**
     * Goes through setZipComment, so the DACFILE entry is recomputed after each append.
     */
    public void appendZipComment(String zipComment) {
        this.setZipComment(this.getZipComment() + zipComment);
    }
}
