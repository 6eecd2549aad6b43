package io.files;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.function.Consumer;

import notifications.ConsoleNotification;
import notifications.IRvNotifProgress;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;

import util.components.RvProgressBar;
import util.geom.RvMatrixTransformation;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * The import of one file into the application: the file, where its items go and how, read by the
 * loader of the file's format. {@link #load()} runs the import.
 */
public class RvImportOperation {

	/** the formats of no family: the format of no file */
	public static final IFileFormat[] LIST_NULL_FILE_FORMAT = { IFileFormat.NULL_FILE_FORMAT };

	/** a file could not be loaded */
	public static class LoadException extends Exception {
		private static final long serialVersionUID = 1L;

		public LoadException(String message) { super(message); }

		public LoadException(String message, Throwable cause) { super(message, cause); }
	}

	/** there is no file to load */
	public static class NoFile extends LoadException {
		private static final long serialVersionUID = 1L;

		public NoFile(@Nullable Path path) { super("No file to load: " + path); }
	}

	// options of the command line converter, handed on to the loaders
	public String m_versionFile = null;
	public boolean isVsz = false;
	public Consumer<RvDEItem> itemWatcher = RvUtil.noop();
	public boolean hasItemWatcher = false;

	private final RvAppState m_appState;
	private File m_file;
	private IRvNotifProgress m_notif;
	private RvProgressBar m_progressBar = null;
	private RvTask m_task = null;

	private RvGroupStructureNode m_fatherGroupNode = null;
	private RvDEItemGroup m_highestLevelGroup = null;
	private Matrices.Mat4d m_mtxUserToProjMotor = RvMatrixTransformation.getIdentity4d();
	private Color m_color = null;
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	private RvTransientData m_relatedTransientData = null;
	private String m_fileMetadata = null;

	private boolean m_bStoreInDB = true;
	private boolean m_bFireEventGroupAdded = true;
	private boolean m_bReadOnly = false;
	private boolean m_bAddTransientDataToProject = true;
	private boolean m_bWriteTransientData = true;
	private boolean m_bAddToDE = true;
	private boolean m_bCreateRootGroupInAdvance = false;
	private boolean m_bAllowTexture = true;
	private boolean m_bOneSingleGroup = false;
	private boolean m_bUseFilenameAsRoot = false;
	private boolean m_bTryToOptimize = true;

	public RvImportOperation(RvAppState appState, File file) {
		m_appState = appState;
		m_file = file;
		m_notif = new ConsoleNotification(false, "Import " + (file != null ? file.getName() : ""));
	}

	// ---------------------------------------------------------------------------------------------
	// the import
	// ---------------------------------------------------------------------------------------------

	/** @return the format of the file, after its extension; the null format when none knows it */
	@NotNull
	public IFileFormat getFileFormat() {
		if (m_file == null)
			return IFileFormat.NULL_FILE_FORMAT;
		IRvFileExt.RvFileExt ext = IRvFileExt.RvFileExt.getExtension(m_file);
		for (FileFormatStyle style : FileFormatStyle.values()) {
			for (IFileFormat format : style.getFormats())
				if (format.isImportAvailable() && format.knowsAbout(ext))
					return format;
		}
		return IFileFormat.NULL_FILE_FORMAT;
	}

	/**
	 * Loads the file through the loader of its format.
	 * @return the highest group of the items loaded
	 * @throws LoadException when the file is missing, of no known format, or could not be loaded
	 */
	public RvDEItemGroup load() throws LoadException {
		if (m_file == null || !m_file.exists())
			throw new NoFile(m_file != null ? m_file.toPath() : null);
		IFileFormat format = getFileFormat();
		if (format == IFileFormat.NULL_FILE_FORMAT)
			throw new LoadException("No import format knows the file " + m_file);
		RvDEItemGroup group;
		try {
			group = format.load(this);
		} catch (RuntimeException e) {
			throw new LoadException("Error while loading " + m_file + " as " + format.getName(), e);
		}
		if (group == null)
			throw new LoadException("The " + format.getName() + " loader read nothing from " + m_file);
		m_highestLevelGroup = group;
		return group;
	}

	/** same as {@link #load()}, null when the file could not be loaded */
	@Nullable
	public RvDEItemGroup tryLoad() {
		try {
			return load();
		} catch (LoadException e) {
			Rvlog.logger.error(e.getMessage());
			getNotif().addError(e.getMessage());
			return null;
		}
	}

	/**
	 * Converts the file into output without adding it to the application.
	 * @return false when the format can't convert or the conversion failed
	 */
	public boolean convert(File output) throws LoadException {
		if (m_file == null || !m_file.exists())
			throw new NoFile(m_file != null ? m_file.toPath() : null);
		IFileFormat format = getFileFormat();
		if (format == IFileFormat.NULL_FILE_FORMAT)
			throw new LoadException("No import format knows the file " + m_file);
		return format.convert(this, output);
	}

	/** tells how many primitives were read and how many were left out */
	public void reportOkAndMissCounts(int nbOk, int nbMissed) {
		getNotif().addInfo(nbOk + " primitive(s) read from " + (m_file != null ? m_file.getName() : ""));
		if (nbMissed > 0)
			getNotif().addWarning(nbMissed + " primitive(s) could not be read");
	}

	/** true when the items of the file may be copied into the user database: the file is a native one */
	public static boolean allowStorageInUserDB(File file) {
		return file != null && file.exists() && RvUtilFormat.isNative(IRvFileExt.RvFileExt.getExtension(file));
	}

	// ---------------------------------------------------------------------------------------------
	// accessors
	// ---------------------------------------------------------------------------------------------

	public RvAppState getAppState() { return m_appState; }

	public File getFile() { return m_file; }

	public void setFile(File file) { m_file = file; }

	/** the project of the father group, else the main project */
	public RvProject getProject() {
		RvProject project = RvProjectManager.getRelatedProject(m_fatherGroupNode, RvProject.class);
		return project != null ? project : RvProjectManager.getRelatedProject(RvProjectManager.getCurrent().getMainProject(), RvProject.class);
	}

	public IRvNotifProgress getNotif() { return m_notif; }

	public void setNotif(IRvNotifProgress notif) { m_notif = notif; }

	public RvMessageManager getMessageMgr() { return m_notif != null ? m_notif.getMessages() : null; }

	public RvProgressBar getProgressBar() { return m_progressBar; }

	public void setProgressBar(RvProgressBar progressBar) { m_progressBar = progressBar; }

	public RvTask getTask() { return m_task; }

	public void setTask(RvTask task) { m_task = task; }

	/** the percentage of the import done, shown on its progress bar */
	public void setProgress(int iPercent) {
		if (m_progressBar != null)
			m_progressBar.setProgress(iPercent);
	}

	public RvGroupStructureNode getFatherGroupNode() { return m_fatherGroupNode; }

	public void setFatherGroupNode(RvGroupStructureNode fatherGroupNode) { m_fatherGroupNode = fatherGroupNode; }

	public RvDEItemGroup getHighestLevelGroup() { return m_highestLevelGroup; }

	public Matrices.Mat4d getUserMatrixMotor() { return m_mtxUserToProjMotor; }

	public void setMatUserToProjMotor(Matrices.Mat4d mtx) { m_mtxUserToProjMotor = mtx; }

	public Color getColor() { return m_color; }

	public void setColor(Color color) { m_color = color; }

	public RvElementStatusFlag getElementStatusFlagRef() { return m_statusFlag; }

	public RvElementStatusFlag getElementStatusFlagClone() { return new RvElementStatusFlag(m_statusFlag); }

	public void setElementStatusFlag(RvElementStatusFlag statusFlag) { m_statusFlag = statusFlag; }

	/** in which views the items loaded are drawn */
	public void setShowInViews(boolean bShowInPovView, boolean bShowIn3D, boolean bShowInTopView) {
		m_statusFlag.setDrawnOnPovView(bShowInPovView);
		m_statusFlag.setDrawnOn3DView(bShowIn3D);
		m_statusFlag.setDrawnOnTopView(bShowInTopView);
	}

	public RvTransientData getRelatedTransientData() { return m_relatedTransientData; }

	/** the metadata held by the file (the comment of an archive) */
	public void setFileMetadata(String fileMetadata) { m_fileMetadata = fileMetadata; }

	public boolean getStoreInDB() { return m_bStoreInDB; }

	public void setStoreInDB(boolean bStoreInDB) { m_bStoreInDB = bStoreInDB; }

	public boolean getFireEventGroupAdded() { return m_bFireEventGroupAdded; }

	public void setFireEventGroupAdded(boolean bFire) { m_bFireEventGroupAdded = bFire; }

	public boolean getReadOnly() { return m_bReadOnly; }

	public void setReadOnly(boolean bReadOnly) { m_bReadOnly = bReadOnly; }

	public boolean addTransientDataToProject() { return m_bAddTransientDataToProject; }

	public void setAddTransientDataToProject(boolean bAdd) { m_bAddTransientDataToProject = bAdd; }

	public boolean getWriteTransientData() { return m_bWriteTransientData; }

	public void setWriteTransientData(boolean bWrite) { m_bWriteTransientData = bWrite; }

	public boolean getAddToDE() { return m_bAddToDE; }

	public void setAddToDE(boolean bAddToDE) { m_bAddToDE = bAddToDE; }

	public boolean getCreateRootGroupInAdvance() { return m_bCreateRootGroupInAdvance; }

	/** textures are kept only for the items not stored in the database */
	public boolean getAllowTexture() { return m_bAllowTexture && !m_bStoreInDB; }

	public boolean getBOneSingleGroup() { return m_bOneSingleGroup; }

	/** the items go in a group named after the file, or in one single group when not */
	public void setEmbedInFilenamedGroup(boolean bEmbed) {
		m_bOneSingleGroup = !bEmbed;
	}

	public boolean useFilenameAsRoot() { return m_bUseFilenameAsRoot; }

	public void setUseFilenameAsRoot(boolean bUse) { m_bUseFilenameAsRoot = bUse; }

	public boolean tryToOptimize() { return m_bTryToOptimize; }

	@Override
	public String toString() { return "Import of " + m_file; }
}
