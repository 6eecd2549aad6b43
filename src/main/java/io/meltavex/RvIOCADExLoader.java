/*
 * Reads CAD files through the CAD Exchanger library into the application's group tree, or converts
 * them into an MSZ archive. Both entry points activate the licence once per process, build a scene
 * model and an explorer, then hand the heavy work to the explorer. load parses the explorer's
 * temporary binary file into groups, may swap in a legacy-format buffer, runs import finalization
 * and removes temporary files. convert lets the explorer write the output, copies referenced
 * textures beside it, writes an objects text file and zips the folder.
 */
package io.meltavex;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import cadex.Base_Settings;
import cadex.LicenseManager;
import cadex.ModelData_Model;

import io.CountingDataInputStream;
import io.ImportFinalizer;
import io.RvLoader;
import io.files.GroupFileFormat;
import io.files.RvExportOperation;
import io.files.RvImportOperation;
import io.rv3d.ParamsLoader;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import javax.swing.SwingUtilities;

import lombok.SneakyThrows;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FilenameUtils;

import util.RvDebug;
import util.RvSystemDef;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;

public class RvIOCADExLoader extends RvLoader {

	/**
	 * The group is required; the structure node may be null.
	 */
	public static class GroupPair extends javafx.util.Pair<RvDEItemGroup, RvGroupStructureNode> {
		public GroupPair(RvDEItemGroup value) {
			// vet returns null for a null group, so the null check in the two-argument constructor
			// raises its descriptive message instead of failing inside getGroupStructureNode.
			this(value, vet(value));
		}

		public GroupPair(RvDEItemGroup value, RvGroupStructureNode node) {
			super(value, node);
			// This check can only follow super, because the superclass call must be the first
			// statement.
			Objects.requireNonNull(value, "Error creating GroupPair: the RvDEItemGroup is null.");
		}

		static RvGroupStructureNode vet(RvDEItemGroup deItemGroup) {
			if (deItemGroup != null)
				return deItemGroup.getGroupStructureNode();
			return null;
		}

		public RvDEItemGroup group() {
			return getKey();
		}

		public RvGroupStructureNode node() {
			return getValue();
		}

		public Color getColor() {
			return group().color();
		}

	}

	/**
	 * Returns true only when every library loads. Loading stops at the first library that fails,
	 * so the ones listed after it are not attempted. Synchronization keeps two callers from
	 * running the sequence at once.
	 */
	public static synchronized boolean loadLibraries() {
		String libPath = System.getProperty("java.library.path");

		Rvlog.logger.debug("loading libs from path : {}", libPath);

		AtomicBoolean ret = new AtomicBoolean(false);
		try {
			System.loadLibrary("tbbmalloc");
			System.loadLibrary("tbb");
			System.loadLibrary("freeimage");
			System.loadLibrary("geom");
			System.loadLibrary("CadExCore");
			System.loadLibrary("CadExSTEP");
			System.loadLibrary("CadExIFC");
			System.loadLibrary("CadExFBX");
			System.loadLibrary("CadExACIS");
			System.loadLibrary("CadExDXF");
			System.loadLibrary("CadExSTL");
			System.loadLibrary("CadExVRML");
			System.loadLibrary("CadExCollada");
			System.loadLibrary("CadExPara");
			System.loadLibrary("CadExSLD");

			ret.set(true);

		} catch (UnsatisfiedLinkError e) {
			if (RvDebug.isDevelopmentEnvironment()) {
				// In development only, each path entry split on ';' is checked for the core
				// library file. For example, on a non-Windows system an entry "lib" is checked as
				// lib/libCadExCore followed by the native extension.
				String[] paths = libPath.split(";");
				for (String path : paths) {
					Path core = Paths.get(path).resolve(
							(RvUtil.OperatingSystem.isWindows() ? "CadExCore" : "libCadExCore") + RvUtilFormat.EXT_NATIVE.
									getDotExt());
					Rvlog.logger.error(String.format("%s : %s", core, core.toFile().exists()));
				}
				Rvlog.logger.error("Native code library failed to load.\n" + e);
				Rvlog.logger.error(Rvlog.toString(e));
				Rvlog.logger.error("");
			}
      // This error is logged in every environment, after any development-only diagnostics.
      Rvlog.logger.error("Native code library failed to load.\n");
      Rvlog.logger.error(String.format("%s %n", Rvlog.toString(e)));
      Rvlog.logger.error("");

		}
		return ret.get();

	}

  /**
   * The flag is set only after a successful activation, so a failed activation is retried on the
   * next call.
   */
  private static boolean s_IsLicenceOK = false;
	public static boolean CheckLicence() {
		if (s_IsLicenceOK)
			return true;
    String keyLicence = "<CADEX_LICENSE_KEY>";

    if (!LicenseManager.Activate(keyLicence)) {
      // Falls back to standard error when the logger has not been set up.
      if (Rvlog.logger != null)
        Rvlog.logger.error("Failed to activate CAD Exchanger license.");
      else
        System.err.println("Failed to activate CAD Exchanger license.");
      return false;
    }
		s_IsLicenceOK = true;
		return true;
	}

	@Override
	public RvBaseOBS getRootNode() {
		// Every call throws.
		throw new RvUtilExceptions.NotImplementedException();
	}

	/**
	 * SneakyThrows lets checked exceptions from the body propagate undeclared. The method returns
	 * null when licence activation or scene exploration fails, or when finalization yields no top
	 * group.
	 */
	@SneakyThrows
	public static RvDEItemGroup load(RvImportOperation parameters) {

		File fileToConvert = parameters.getFile();
		final String filenameOnly = fileToConvert.getName();

		long timeStarted = System.currentTimeMillis();

		boolean licenceOk = CheckLicence();
		if (!licenceOk) {
			Rvlog.logger.info("Licence was not activated !");
			return null;
		}
		long timeLicence = System.currentTimeMillis();
		// The logged duration is wall-clock milliseconds spent activating the licence.
		Rvlog.logger.info("multithread importer : time for activation of licence : " + (timeLicence - timeStarted));

		Rvlog.logger.info(String.format("Starting load of file %s...", fileToConvert));

		boolean displayProperties = true;
		boolean displayColor = true;
		ModelData_Model sceneModel = new ModelData_Model();
		RvGroupStructureNode fatherGroupNode = parameters.getFatherGroupNode();
		// project stays null when no father node was given.
		RvProject project = fatherGroupNode != null ? fatherGroupNode.getRelatedProject() : null;
		RvMeltaVexExplorer myExplorer = new RvMeltaVexExplorer(fileToConvert.toString(), parameters, sceneModel, project);

		// Turns on the library's UseExceptions setting before any model reading starts.
		Base_Settings.Default().SetValue(Base_Settings.Id.UseExceptions, true);
		// The explorer's temporary MSB file is read below only after this call succeeds.
		if (!myExplorer.exploreSceneGraph(filenameOnly, sceneModel, displayProperties, displayColor, parameters)) {
			return null;
		}

    RvDEItemGroup highestLevelGroup = null;
    // Textures are allowed only when the import is not stored in the database.
    boolean bAllowTexture = !parameters.getStoreInDB();
    try {
      // Decode binary rv3d
      try (FileInputStream fileInputStream = new FileInputStream(myExplorer.getTemporeryMSBFile())) {
        byte[] bytes = fileInputStream.readAllBytes();
        CountingDataInputStream ctdis = new CountingDataInputStream(new ByteArrayInputStream(bytes));
        // Keeps the raw bytes, because `bytes` may be replaced by a legacy buffer further down.
        byte[] originalBytes = bytes;
        RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(RvAppState.getCurrent(), fatherGroupNode.getRelatedProject());
        ParamsLoader mgr = new ParamsLoader();
        mgr.bStoreInDB = parameters.getStoreInDB();
        mgr.fatherGroupNode = fatherGroupNode;
        mgr.bAllowTexture = bAllowTexture;
          loader.setConfigurationManager(mgr);

        loader.parseObjectStreamBinary(ctdis);
        RvConfigurationManager resultManager = loader.getResultManager();
        highestLevelGroup = resultManager.get("highestLevelGroup", RvDEItemGroup.class);


        // Registers transient data that holds the raw bytes and attaches it so the legacy
        // serializer can see it. The legacy buffer then replaces `bytes`, and the transient data
        // is detached again, so the group leaves this block without it.
        if (highestLevelGroup != null && myExplorer.providesTreeStructuredMSZ()) {
          RvSystemDef.SystemGroup type = RvSystemDef.SystemGroup.get(fatherGroupNode.getItemGroup());
          RvTransientData tmpTransientData = RvTransientDataManager.getOrCreateRegisteredData(fileToConvert.toPath(), type, project);
          tmpTransientData.format = "msz";
          tmpTransientData.buffer = bytes;
          tmpTransientData.versionId = myExplorer.getVersionIdMSZ();
          tmpTransientData.internalFormat = myExplorer.getFormatMSZ();

          highestLevelGroup.setRelatedTransientData(tmpTransientData);
          // transient save
          byte[] bytesLegacy = RvIoBinaryRV3D.getBufferBinaryRV3D(highestLevelGroup, true, true, false, myExplorer.getVersionIdMSZ(), myExplorer.getFormatMSZ());
          bytes = bytesLegacy;
          highestLevelGroup.setRelatedTransientData(null);
        }


        // The finalizer receives `bytes`: the legacy buffer in the tree-structured case, otherwise
        // the original file content.
        ImportFinalizer importParams = new ImportFinalizer(highestLevelGroup, null, GroupFileFormat.MSZ,
            true, parameters.getStoreInDB(), true, parameters.getWriteTransientData(), false, fatherGroupNode,
            null, parameters.getReadOnly(),
            parameters.getFireEventGroupAdded(), bytes, true, loader.getInputFileInternalFormat(),
            loader.getInputFileVersionId(), null);
        importParams.setTextureIndirectionMap(myExplorer.getTextureIndirectionMap());
        importParams.finalizeImportAttributes();

        // Finalization has already run even when no top group was produced.
        if( highestLevelGroup == null ) {
          return null;
        }
        RvTransientData td = highestLevelGroup.relatedTransientData();
        // Points the transient data created by finalization back to the explorer's raw bytes
        // rather than the buffer passed to the finalizer.
        td.buffer = originalBytes;
        td.isTreeStructure = myExplorer.providesTreeStructuredMSZ();
      }
    } catch (Exception e) {
      Rvlog.logger.error( "Error thrown during import finalization : " );
      Rvlog.logger.error( Rvlog.toString( e ) );
    }

		// Deletion of the temporary MSB file is queued on the Swing event thread rather than run
		// inline.
		SwingUtilities.invokeLater(() -> RvUtilFile.deleteFileOrDirectory(myExplorer.getTemporeryMSBFile()));
		Pair<Path, Boolean> infoTempDestPathMSB = myExplorer.getInfoTemporaryDestPathMSB();
		if (infoTempDestPathMSB != null) {
			// The second temporary path is deleted, immediately, only when its flag is true.
			if (infoTempDestPathMSB.getValue()) {
				RvUtilFile.deleteFileOrDirectory(infoTempDestPathMSB.getKey().toFile());
			}
		}

		long timeEnded = System.currentTimeMillis();
		// The extension is used only for logging; for example, "part.step" is logged as STEP.
		String extensionFileToConvert = FilenameUtils.getExtension(fileToConvert.toString());
		Rvlog.logger.info(String.format("Loading of %s file %s is complete.", extensionFileToConvert.toUpperCase(), fileToConvert));
		Rvlog.logger.info("multithread " + extensionFileToConvert.toUpperCase() + " : TOTAL time taken : " + (timeEnded - timeStarted));

		return highestLevelGroup;

	}


/**
 * Returns false on licence failure, on a null result group or when the export folder is missing.
 * It returns true otherwise, including after an IOException, which is only logged.
 */
public static boolean convert(RvImportOperation parameters, File outputFile) {
    File fileToConvert = parameters.getFile();
    long timeStarted = System.currentTimeMillis();
    boolean licenceOk = CheckLicence();
    if (!licenceOk) {
      Rvlog.logger.info("Licence was not activated !");
      return false;
    }
    long timeLicence = System.currentTimeMillis();
    Rvlog.logger.info("multithread importer : time for activation of licence : " + (timeLicence - timeStarted));
    Rvlog.logger.info(String.format("Starting load of file %s...", fileToConvert));

    boolean displayProperties = true;
    boolean displayColor = true;
    ModelData_Model sceneModel = new ModelData_Model();
    RvGroupStructureNode fatherGroupNode = parameters.getFatherGroupNode();
    RvProject project = fatherGroupNode != null ? fatherGroupNode.getRelatedProject() : null;
    RvMeltaVexExplorer myExplorer = new RvMeltaVexExplorer(fileToConvert.toString(), parameters, sceneModel, project);

    Base_Settings.Default().SetValue(Base_Settings.Id.UseExceptions, true);
    // A progress of -1 is passed at creation. The notification then follows the explorer and the
    // zip step, and ends at 1.
    IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif(null, "Export Operation", -1f);
    RvDEItemGroup highestLevelGroup= myExplorer.convertSceneGraph(outputFile, sceneModel, displayProperties, displayColor, parameters, notif);

    if (highestLevelGroup == null) {
      return false;
    }

    // Copy mesh textures

    try {
      String name = FilenameUtils.getBaseName(outputFile.getName());
      // The export folder is a sibling of the output named after its base name; for example,
      // out/model.msz gives out/model.
      File exportedZipFile = outputFile.getParentFile().toPath().resolve(name).toFile();

      Map<Path, Path> textureMap = myExplorer.getTextureIndirectionMap();
      if (textureMap.size() > 0) {
        // Each entry maps a texture's full source path to a relative destination. The file is
        // copied into that destination's parent folder under the export folder.
        for (Map.Entry<Path, Path> entry : myExplorer.getTextureIndirectionMap().entrySet()) {
          Path textureSrcFullPath = entry.getKey();
          Path textureDestSubPathAndName = entry.getValue();
          Path textureDestSubFolder = textureDestSubPathAndName.getParent();
          //Writing of meshes texture
          RvExportOperation.copyTextureToDestFolder(textureSrcFullPath, exportedZipFile.toPath(), textureDestSubFolder);
        }
      }

      if (exportedZipFile == null) {
        Rvlog.logger.error( "Can't find export folder" );
        return false;
      }
      // 1) createObjectsTxtFile
      RvIoBinaryRV3D.writeObjectsTxtFile(highestLevelGroup, exportedZipFile);

      // 2) zip
      String materialsLibName = "";
      RvExportOperation.finalizeFileMSZ(outputFile, materialsLibName, exportedZipFile, notif);

      // Marks the operation complete at full progress.
      notif.accept(1f, "");
    } catch (IOException e) {
        Rvlog.logger.error("Error converting file" + e.getMessage());
        e.printStackTrace();
    }

    return true;
  }

}
