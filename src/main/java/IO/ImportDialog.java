/*
 * Serves as the base for application-modal import dialogs. Subclasses supply the filters, open
 * mode, remembered folder and remembered format. chooseFiles shows a JavaFX chooser seeded with
 * those values, then stores the selected files and saves the first file's folder and the chosen
 * filter for next time.
 */
package IO;

import app.appstate.RvAppState;

import io.project.IRvProject;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.stage.FileChooser;

import javax.swing.JDialog;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.IFileChooser;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.gen.RvUtil;

public abstract class ImportDialog extends JDialog
{
	private static final long serialVersionUID = -5460344758856904363L;

	protected @NotNull RvAppState m_appState;
	/**
	 * This starts as an empty list, is replaced only by a valid selection, and is never null.
	 */
	protected @NotNull List<File> m_vFiles = new ArrayList<>();
	public @NotNull List<File> getFiles() { return m_vFiles; }

	protected ImportDialog(Window frame,@NotNull RvAppState as) {
		super(frame,Dialog.ModalityType.APPLICATION_MODAL);
		m_appState = Objects.requireNonNull(as);
	}

	public abstract @Nullable List<FileChooser.ExtensionFilter> getFilters();
	public abstract @NotNull IFileChooser.SelectMode getOpenMode();
	public abstract @Nullable File getPersistentPath();
	protected abstract boolean setPersistentPath(@Nullable File file);
	public abstract @Nullable FileChooser.ExtensionFilter getPersistentFormat();
	protected abstract boolean setPersistentFormat(@Nullable FileChooser.ExtensionFilter format);

	protected RvTranslation getTitleTranslation() {return null;}
	protected boolean allowAny() {return true;}

	public boolean chooseFiles() {

		List<FileChooser.ExtensionFilter> filters = getFilters();
		// When allowAny is true (the default), the filter list is handed to
		// IFileChooser.createFilterAny before the chooser is shown.
		if( allowAny() )
			IFileChooser.createFilterAny(filters);

		IFileChooser.FileSelectionResult selection = JFXFileChooser.showFileChooser(getOpenMode(), getPersistentPath(), "", filters, getPersistentFormat(), getTitleTranslation() );

		// A null or invalid selection leaves m_vFiles and the persisted settings unchanged and
		// returns false.
		if( selection != null && selection.isValid())
		{
			m_vFiles = selection.getSelectedFiles();
			// Only the folder of the first selected file is remembered.
			setPersistentPath( RvUtilFile.getFolder(getFiles().get(0)) );
			setPersistentFormat(selection.getSelectedFilter());
			return true;
		}

		return false;
	}

	/**
	 * An empty folder falls back to the project's export folder. If that folder does not exist,
	 * the computed user path is used instead, without checking that it exists.
	 */
	public static File getDefaultChooseFolder(@Nullable File folder,@NotNull MySurveyConfiguration cm,@NotNull IRvProject mainproject)
	{
		if(RvUtil.isNullOrEmpty(folder) )
			folder = cm.get_EXPORTFOLDER_PATH(mainproject).toFile();
		if(!folder.exists())
			folder = cm.get_COMPUTED_USER_PATH(mainproject, false).toFile();
		return folder;
	}
}
