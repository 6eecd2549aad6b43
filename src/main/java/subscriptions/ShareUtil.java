/*
 * Publishes a group as an MSZ archive in a share folder, showing a modal progress dialog while an
 * asynchronous binary export runs. shareGroupBase works out the folder and file name and hands off
 * to shareGroup. shareGroup deletes any old target, runs checkState (which may move group nodes
 * through extracted), starts the export and waits for its future. On success it records share
 * metadata, fills transient data and fires GROUP_SHARED. One static progress dialog serves every
 * call, and two table renderers display share states and file names.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import notifications.IRvNotification;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class ShareUtil {

    private ShareUtil() {
    }

    /**
     * Created lazily by the first share call, using that call's parent window, and reused
     * afterwards; later calls only replace its message.
     */
    private static RvProgressDialog s_dlgProgress = null;

    @NotNull
    public static ExportResult shareGroupBase(Window parent,
            final RvDEItemGroup selectedGroup,
            final RvConfiguration mySurvey_Config,
            RvAppState appState) {

        // The configured share folder and the group's own name are the defaults.
        Path shareFolder = mySurvey_Config.get_SHAREFOLDER_PATH();

        String shareasUser = mySurvey_Config.get_SHAREASUSER();
        final String sharedFileString = selectedGroup.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);
        String shareFileName = selectedGroup.name();
        // A group already published keeps its previous location, e.g. metadata
        // "/data/share/Site.msz" gives folder "/data/share" and base name "Site", so republishing
        // replaces the same file.
        if (!RvUtil.isNullOrEmpty(sharedFileString)) {
            shareFolder = Paths.get(sharedFileString).getParent();
            shareFileName = FilenameUtils.getBaseName(sharedFileString);
        }
        // Passes no comments, no subscription and no validation flag, with null extra zip
        // metadata; that metadata is only read in the subscription branch, which a null subObj
        // skips.
        String appropriationList = "";

        return shareGroup(parent, selectedGroup, mySurvey_Config,
                shareFileName, shareFolder, shareasUser, appropriationList, "", null, false, null);
    }

    @NotNull
    public static ExportResult shareGroup(
            @Nullable Window parent,
            RvDEItemGroup selectedGroup,
            RvConfiguration cfgSystem,
            String shareFileName,
            Path shareFolder,
            String shareasUser,
            String appropriationList,
            String comments,
            @Nullable SubscriptionObject subObj,
            boolean isValidation,
            String additionalZipMetaDatas) {
        IRvProject project = selectedGroup.getRelatedProject();
        RvGroupStructureNode gsNode = selectedGroup.getGroupStructureNode();

        // The trimmed name gets the MSZ extension through RvUtilFormat.EXT_MSZ before it is
        // resolved against the folder.
        final Path sharedFilePath = shareFolder.resolve(RvUtilFormat.EXT_MSZ.ensureAppend(shareFileName.trim(), true));
        final File shareFile = sharedFilePath.toFile();

        // The old archive must be removed first; if that fails, an error result is returned before
        // any dialog or export starts.
        if (!RvUtilFile.deleteFileIfExists(shareFile)) {
            ExportResult result = new ExportResult();
            result.getNotif().addError("Could not delete file %s".formatted(shareFile));
            return result;
        }
        // The last-modified time of the group structure's item group is passed to the export.
        final long timeLastModified = gsNode.getItemGroup().dateLastModified().getTime();
        // timeStart is used later to stamp the success message with the elapsed time.
        long timeStart = Rvlog.setStartTimeStamp();

        Rvlog.logger.info("Starting share of group '%s' as file '%s' in folder: '%s'".formatted(selectedGroup.name(), shareFileName, shareFolder));
        String msg = new StringBuilder()
                .append("<html>Publication de '").append(shareFileName).append("'")
                .append("<br>dans le dossier:<p font size='2' face='verdana'>")
                .append(shareFolder).append("</p></html>").toString();
        if (s_dlgProgress == null) {
            s_dlgProgress = new RvProgressDialog(parent, Dialog.ModalityType.APPLICATION_MODAL, msg, true, true, "");
        }
        s_dlgProgress.setLabelMessage(msg);
        // The export reports percentages from 0 to 100, while the dialog takes a fraction, so 45
        // becomes 0.45.
        BiConsumer<Float, String> progressHandler = (percent, message) -> {
            s_dlgProgress.setProgress(percent / 100.f);
            s_dlgProgress.setAdditionalInfo(message);
        };

        CompletableFuture<ExportResult> shareResult;
        try {
            // checkState runs before the export because it may move the selected group under a
            // validation system group.
            checkState(selectedGroup, shareFileName, subObj, isValidation, project, gsNode);

            // The export works in a fresh temporary directory.
            Path destinationTempFolder = Files.createTempDirectory("MySurveyTEMP");
            File tempFolder = destinationTempFolder.toFile();

            RvAppState appState = RvAppState.getCurrent();
            shareResult = RvIoBinaryRV3D.ShareRV3D_Binary_Async(shareFile, shareFileName, tempFolder,
                    gsNode, shareasUser, timeLastModified, cfgSystem,
                    appState.getMySurveyVersion(), appState.getMySurveyVersionDate(),
                    appropriationList, comments, progressHandler, additionalZipMetaDatas);

        } catch (IOException e1) {
            // A failure to create the temp directory is wrapped in an already completed future, so
            // the waiting and result handling below stay the same.
            ExportResult resultMgr = new ExportResult();
            resultMgr.getNotif().addError("Error in load MSZ : can't create temp directory");
            shareResult = CompletableFuture.completedFuture(resultMgr);
        }
        // The hide hook is registered before show(), because the application-modal dialog holds
        // the caller there. When the future completes, the hook hides the dialog on the event
        // thread. If the export already finished, no dialog is shown.
        if (!shareResult.isDone()) {
            shareResult.thenRun(() -> SwingUtilities.invokeLater(s_dlgProgress::hide));
            s_dlgProgress.show();
        }
        ExportResult result;
        try {
            // get() waits for the export result. Interruption restores the thread's flag, and both
            // failure kinds become an ERROR result.
            result = shareResult.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = new ExportResult();
            result.setState(RvDEItemGroup.SharedStatus.ERROR);
            result.getNotif().addError("Sharing Interrupted");
        } catch (ExecutionException e) {
            result = new ExportResult();
            result.setState(RvDEItemGroup.SharedStatus.ERROR);
            result.getNotif().addException(e);
        }
        // Only FILEOK counts as success; any other state goes to the error branch.
        if (result.getState() == RvDEItemGroup.SharedStatus.FILEOK) {
            result.getNotif().addInfo(Rvlog.doStamp("Succesfully published file '%s'".formatted(shareFileName), timeStart));

            if (subObj != null) {

                Path savedFile = result.getFile().toPath();
                // The group that is being shared is just maybe a subgroup
                // of the main subscription group, so let's find it out
                ShareValidationState subObjState = subObj.getValidationState();
                // The search root is the source project's Subscriptions system group, or its
                // ValidationProcess group when the subscription has a validation state. With no
                // source project, the root is null.
                RvDE de = subObj.getSourceProject() != null ? subObj.getSourceProject().getDE() : null;
                RvSystemDef.SystemGroup s = (subObjState == null) ? RvSystemDef.SystemGroup.Subscriptions: RvSystemDef.SystemGroup.ValidationProcess;
                RvDEItemGroup rootGroup = de != null ? de.getSystemGroup_createIfNeeded(s):null;
                RvDEItemGroup highestLevelGroup = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, savedFile);

                // If no enclosing subscription root is found for the saved file, the metadata goes
                // on the group that was shared.
                if (highestLevelGroup == null) {
                    highestLevelGroup = selectedGroup;
                }

                // Extra zip metadata mentioning VALIDATIONSTATUS leaves the publication status
                // NONE; anything else marks it OK. In this branch the string must not be null.
                RvDEItemGroup.SharedStatus publicationStatus = additionalZipMetaDatas.contains("VALIDATIONSTATUS") ? RvDEItemGroup.SharedStatus.NONE : RvDEItemGroup.SharedStatus.OK;
                highestLevelGroup.setGroupShareMetadata(publicationStatus, savedFile.toString(), shareasUser, comments, appropriationList);
            } else {
                Rvlog.logger.warn("No subscription object!");
            }

            // For a transient group, the subscription's transient data is refilled from the export
            // result: buffer, version id and internal format.
            if (RvDE.isTransient(selectedGroup) && subObj != null) {
                RvTransientData data = subObj.getTransientData();
                data.format = "MSZ";
                data.setSystemGroup(selectedGroup.getParent());
                data.setRootGroup(selectedGroup);
                data.rootGroupId = (int) selectedGroup.id();
                data.bOneSingleGroup = false;
                data.bReadOnly = false;

                if (result != null) {
                    data.buffer = result.getBytes();
                    data.versionId = result.getVersionID();
                    data.internalFormat = result.getInternalFormat();
                }
            }
            // Listeners receive the shared group under "GROUP" and the target file under "FILE".
            RvConfigurationManager mgr = new RvConfigurationManager();
            mgr.setConfigurationItem("GROUP", selectedGroup);
            mgr.setConfigurationItem("FILE", shareFile);
            RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.GROUP_SHARED, mgr);
        } else {
            // The error message includes the result's string form, and the notification is
            // finished here.
            IRvNotification notif = result.getNotif();
            notif.addError("Error while publishing file '%s' : %s".formatted(shareFileName, result));
            notif.finish();
        }
        return result;
    }

    /**
     * Does nothing without a subscription, or when the subscription has no validation state and
     * this is not a validation share. Otherwise it finds the highest shared group for the
     * subscription's path and passes it to extracted.
     */
    protected static void checkState(final RvDEItemGroup selectedGroup, String shareFileName, @Nullable SubscriptionObject subObj, boolean isValidation, IRvProject project, RvGroupStructureNode gsNode) {
        if (subObj == null) {
            return;
        }
        if (subObj.getValidationState() == null && !isValidation) {
            return;
        }

        // The group that is being shared is just maybe a subgroup
        // of the main subscription group, so let's find it out
        ShareValidationState subObjState = subObj.getValidationState();
        RvDE de = subObj.getSourceProject() != null ? subObj.getSourceProject().getDE() : null;
        RvSystemDef.SystemGroup typeGroup = (subObjState == null) ? RvSystemDef.SystemGroup.Subscriptions: RvSystemDef.SystemGroup.ValidationProcess;
        RvDEItemGroup rootGroup = de != null ? de.getSystemGroup_createIfNeeded(typeGroup):null;

        RvDEItemGroup currentHighestGroupShared = RvDEItemGroup.getFirstDescendingSubscriptionRootGroup(rootGroup, subObj.getPath());
        extracted(selectedGroup, shareFileName, subObj, project, gsNode, currentHighestGroupShared);
    }

    protected static void extracted(final RvDEItemGroup selectedGroup, String shareFileName, SubscriptionObject subObj, IRvProject project, RvGroupStructureNode gsNode, RvDEItemGroup currentHighestGroupShared) {
        // Reorganises the group tree under the project's ValidationProcess system group.
        RvSystemDef.SystemGroup systemGroup = RvSystemDef.SystemGroup.ValidationProcess;
        // There is nothing to move when no shared group was found, or when its parent is already
        // the ValidationProcess system group.
        if (currentHighestGroupShared == null) {
            return;
        }

        if (currentHighestGroupShared.getParent().getSystemGroupId() == systemGroup.id()) {
            return;
        }

        RvGroupStructure groupStructure = gsNode.structure();
        RvDEItemGroup concernedGroup = project.getDE().getSystemGroup_createIfNeeded(systemGroup);
        // If the share name differs from the shared group's name (e.g. group "Site" shared as
        // "Site_v2"), a new group named after the file is created under the validation group. It
        // records the subscription file and copies the selected group's metadata, and the selected
        // group moves beneath it.
        if (!currentHighestGroupShared.name().equals(shareFileName)) {
            // This is a new file, publish original file with this name
            RvGroupStructureNode myNewShareHatGroupNode = null;
            RvDEItemGroup myNewShareHatGroup;
            RvDEItemGroup father = concernedGroup;
            // With no validation group, the new node gets parent id 0.
            myNewShareHatGroupNode = groupStructure.createGroupStructureNode(shareFileName, 0, father != null ? father.id() : 0L, null);

            myNewShareHatGroup = myNewShareHatGroupNode.getItemGroup();

            // Record the subscription path and copy metadata of the original group
            myNewShareHatGroup.addMetadata("SUBSCRIPTIONPATH", subObj.getFileName(), true);
            myNewShareHatGroup.getMetadataSet().addMetadata(selectedGroup.getMetadataSet());

            // Move the shared group under the new group
            groupStructure.moveGroupNode(selectedGroup.getGroupStructureNode(), myNewShareHatGroupNode, true);
        } else {
            // Original file, let's put it in "Published for validation folder" to track it
            groupStructure.moveGroupNode(currentHighestGroupShared.getGroupStructureNode(), concernedGroup.getGroupStructureNode(), true);
        }
    }

    /**
     * Each cell shows a name, a tooltip and a 16-pixel icon taken from a ShareState,
     * SubscribeAction or ShareValidationState. Any other value appears as "INVALID" with the value
     * in the tooltip and no icon name.
     */
    public static class ShareStatusCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public void setValue(@Nullable Object value) {
            String text;
            String ttip;
            String iconName;
            if (value instanceof ShareState) {
                ShareState state = (ShareState) value;
                text = state.getName();
                ttip = state.getDescription();
                iconName = state.geticonName();
            } else if (value instanceof SubscribeAction) {
                SubscribeAction action = (SubscribeAction) value;
                // Action labels come from translations keyed by the lower-cased action name; an
                // action named SKIP would use "Dialog_SubscriptionsManager.ttc.skip". Every action
                // shares the same icon.
                var tr = new RvTranslation("Dialog_SubscriptionsManager.ttc.%s".formatted(action.name().toLowerCase()));
                text = tr.toString();
                ttip = tr.getTooltip().toString();
                iconName = "icons/dialogues/ignored.png";
            } else if (value instanceof ShareValidationState) {
                ShareValidationState validation = (ShareValidationState) value;
                text = validation.getName();
                ttip = validation.getDesciption();
                iconName = validation.geticonName();
            } else {
                text = "INVALID";
                ttip = "Unknown state: %s".formatted(Objects.toString(value));
                iconName = "";
            }

            // The empty border adds 5 pixels of left padding before the icon.
            this.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            this.setText(text);
            this.setToolTipText(ttip);
            this.setIcon(RvIconHelper.setImageIcon("", iconName, 16));
        }
    }

    /**
     * Shows a short file name with the full path as the tooltip. A Path shows its last element,
     * and a String shows its base name without the extension, e.g. "/share/Site.msz" shows "Site".
     * Any other value shows "INVALID".
     */
    public static class SubscriptionCellRendererFileName extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public void setValue(@Nullable Object value) {
            if (value instanceof Path) {
                Path filePath = (Path) value;
                this.setText(filePath.getFileName().toString());
                this.setToolTipText(filePath.toString());
            } else if (value instanceof String) {
                String name = (String) value;
                String fname = FilenameUtils.getBaseName(name);
                this.setText(fname);
                this.setToolTipText(name);
            } else {
                this.setText("INVALID");
                this.setToolTipText(Objects.toString(value));
            }
        }
    }
}
