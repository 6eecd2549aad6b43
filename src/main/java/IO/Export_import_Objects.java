/*
 * Exports the points of view of a site node and all its descendants to a file that the user picks
 * in a JavaFX save chooser, and reports progress through a notification and a result popup. The
 * chooser starts in the project's suggested export folder, with a suggested file name. A second
 * helper builds the matrix from a user coordinate system into the project's, taking the
 * source-project matrix from the MSZ file header when the format is MSZ.
 */
package IO;

import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import io.files.GroupFileFormat;
import io.files.IGroupFileFormat;
import io.gen.RvIOHelper;
import io.project.IRvProject;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscriptionObject;

import tuples.Matrices;

import util.IFileChooser;
import util.RvSystemDef;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;

public class Export_import_Objects
{
	/**
	 * Recursive export of the povs of a given site node and all its descendants
	 * @param format the target format
	 * @param nodeLevel the given site node with pov of all its descendants
	 * @return true if no error was encountered.
	 */
	public static boolean exportPovsRecursively(@NotNull GroupFileFormat format, @NotNull RvSiteStructureNode nodeLevel,
			@NotNull RvTranslation tr) {
		// The notification is created here and is always finished with the outcome, including when
		// the user cancels the chooser (false).
		IRvNotification notif = RvNotificationsManager.createNotif("",tr.toString(),null);
		boolean bSuccess = exportPovsRecursively(format, nodeLevel, notif);
		notif.finish(bSuccess);
		return bSuccess;
	}

	public static boolean exportPovsRecursively(@NotNull GroupFileFormat format, @NotNull RvSiteStructureNode nodeLevel,
												@NotNull IRvNotification notif)
	{
		List<FileChooser.ExtensionFilter> vList = new ArrayList<>();
		List<String> vExt = new ArrayList<>();
		format.addFilterToListFX(false, vList, vExt);
		RvProject project = nodeLevel.getRelatedProject();

		// Without a related project, folderStart stays null and the chooser uses its own default
		// location.
		File folderStart = null;
		String sFileName = RvIOHelper.getSuggestedExportFileName(project, nodeLevel.name(), true);
		if( project != null ){
			Path path = Dialog_Export.getSuggestedExportFolder(project);
			folderStart = path.toFile();
		}
		IFileChooser.FileSelectionResult result =
				JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE,folderStart, sFileName, vList);

		// On cancel or an invalid selection, nothing is exported and no result popup is shown.
		if (!result.isValid()) {return false;}

		Path pathOut = result.getFile().toPath();
		boolean bSuccess = nodeLevel.exportPovsRecursively(format,pathOut,notif);
		// The popup is shown for both success and failure.
		Dialog_Export.popupExportResult(pathOut, bSuccess, null,  null);

		return bSuccess;
	}

	/**
	 * Each missing input becomes null before being passed to RvTransformations: the header matrix
	 * for non-MSZ formats, an empty path or an unreadable header; the user-to-common matrix when
	 * csUserToCommon is null; and the common-to-project matrix when proj is null.
	 */
	public static Matrices.Mat4d getMatrixFromUserToProject(IGroupFileFormat format, @Nullable Path filePath, IRvCoordinateSystem csUserToCommon, double scaleFactorSrc, IRvProject proj) {

		Matrices.Mat4d mtxToSrcProj = null;
		if(format == GroupFileFormat.MSZ) { // get matrix from the MSZ file header
			if (!RvUtil.isNullOrEmpty(filePath))
			{
				// The header is read without registering the subscription object in the
				// application.
				SubscriptionObject mszHeaderInfos = SubscriptionObject.tryToCreateUnregistered(filePath, RvSystemDef.SystemGroup.ImportedFiles);
				mtxToSrcProj = mszHeaderInfos != null ? mszHeaderInfos.getMatrixExport() : null;
			}
		}

		Matrices.Mat4d mtxUserToCommon = csUserToCommon != null ? csUserToCommon.getInnerToCommon() : null;
		Matrices.Mat4d mtxCommonToProj = proj != null ? proj.getMatCommonToData(false) : null;
		Matrices.Mat4d mtxUserToProjMotor =
				RvTransformations.getMatrixFromSourceSystemToDestProject(scaleFactorSrc, mtxToSrcProj, mtxUserToCommon, mtxCommonToProj);
		return mtxUserToProjMotor;
	}
}
