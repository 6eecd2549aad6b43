/*
 * Extends Swing's file chooser with a shared default folder, the application icon and helpers that
 * return the chosen path. Each show method turns off the application's key processing through
 * RvSystemDef while the modal dialog is open and turns it back on when the dialog returns.
 * createDialog keeps the dialog so setIconImage can change its icon later, and updateUI builds the
 * chooser under the system look and feel. The static browse methods create a chooser and preset
 * its folder and file name. They then call the instance browse, which applies the mode and filters
 * and enforces the chosen filter's extension.
 */
package util;

import io.files.ExtensionFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.stage.FileChooser;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class RvFileChooser extends JFileChooser implements IFileChooser
{
	private JDialog m_dialog;
	
	/**
	 * Static, so one default folder is shared by all choosers; null means none.
	 */
	private static File s_defaultFolder = null;

	public static void set_defaultFolder(File s){s_defaultFolder=s;}
	
	public File get_defaultFolder() { return s_defaultFolder;	}

	/**
	 * A null folder makes JFileChooser fall back to the user's default directory.
	 */
	public RvFileChooser(File defaultFolder)
	{
		super();
		setCurrentDirectory(defaultFolder);

		this.addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent arg0)
			{
				// Each time the chooser is shown, its cursor is reset to the default one.
				RvFileChooser.this.setCursor(Cursor.getDefaultCursor());

			}
		});
	}

	public RvFileChooser()
	{
		this(s_defaultFolder);
	}

	public void apply_defaultFolder()
	{
		// Only an existing folder is applied; otherwise the current directory stays as it is.
		if ((s_defaultFolder != null) && (s_defaultFolder.exists()))
		{			setCurrentDirectory(s_defaultFolder);		}
	}

	// @OVERRIDE
	protected JDialog createDialog(Component parent)
			throws HeadlessException
	{
		JDialog dialog = super.createDialog(parent);
		Image image = Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath());
		dialog.setIconImage(image);
		// Kept for setIconImage, which needs the dialog to exist already.
		m_dialog = dialog;
		return dialog;
	}

	// @OVERRIDE
	public int showOpenDialog(Component parent)
	{
        // Application key handling is switched off only while the modal dialog blocks, and
        // switched back on once it returns.
        RvSystemDef.setProcessKeyForApplication(false);   
            int rvalue =  super.showOpenDialog(parent);
        RvSystemDef.setProcessKeyForApplication(true);
        return rvalue;
	}

	public void approveSelection()
	{
	   super.approveSelection();
        if ((getSelectedFile() == null)){return;}
     }
	
	
	
	public void setFileSelectionMode(int mode) 
	{
		super.setFileSelectionMode(mode);
		// Adds a directories-only filter; each call in this mode adds another instance.
		if (mode == JFileChooser.DIRECTORIES_ONLY) 
		{		addChoosableFileFilter(new FolderFilter());    }
	  }
	  
	public int showDialog(Component parent,String textbutton)
	{
		RvSystemDef.setProcessKeyForApplication(false);
		  int rvalue = super.showDialog(parent,textbutton);
		 RvSystemDef.setProcessKeyForApplication(true);
		 return rvalue;
	}
	

	public int showSaveDialog(Component parent)
	{
	      RvSystemDef.setProcessKeyForApplication(false);   
	        int rvalue =  super.showSaveDialog(parent);
	     RvSystemDef.setProcessKeyForApplication(true);
	     return rvalue;
	}

	public void setIconImage(String iconname)
	{
		Image image = Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource(iconname));
		m_dialog.setIconImage(image);
	}
	
	public void updateUI()
	{
	   // Switches to the system look and feel only while super.updateUI creates the UI delegates,
	   // so the chooser looks native. If that switch fails, old is set to null, so neither the
	   // background change nor the restore happens. A failed restore is only logged.
	   LookAndFeel old = UIManager.getLookAndFeel();
	   
	    try
	    {    	UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName() );    }
	    catch (Throwable ex)
	    {     old = null;    }

	    super.updateUI();

	    if(old != null)
	    { 
		        Color background = UIManager.getColor("Label.background"); setBackground(background);
		        setOpaque(true);

		        try { UIManager.setLookAndFeel(old); }
		        catch(UnsupportedLookAndFeelException ignored) 
		        {	Rvlog.logger.debug(Rvlog.toString(ignored));

		        }
	    }
	  }

	public File getSelectedFileEnforcingExtension(IRvFileExt.RvFileExt ext, boolean bClean)
	{
		return ext.ensureAppend(getSelectedFile(), bClean);
	}

	public static class FolderFilter extends FileFilter
	{
		public boolean accept(File file)
		{			return file.isDirectory();		}

		public String getDescription()
		{			return "Directory";		}
	}

	/**Ouvre un sélecteur de dossier.
	 * @param title
	 * @param currentPath
	 * @param window
	 * @return le folder choisi
	 */
	public static Path browseForFolder(String title, Path currentPath, Component window)
	{	
		return RvFileChooser.browse(title, currentPath, null, window, JFileChooser.DIRECTORIES_ONLY, null, false);
	}
	
	
	public static Path browse(String title, Path currentPath, String sFilename,	Component window, int fileMode, List<ExtensionFileFilter> vFilters, boolean forceExtension)
	{
		Path filePath = null;
		// Dialog Box
		RvFileChooser fileDialog = new RvFileChooser();
		if (currentPath != null)
		{	fileDialog.setCurrentDirectory(currentPath.toFile());		}

		if (!RvUtil.isNullOrEmpty(sFilename))
		{
			// Appends the first extension of the last filter, because that filter ends up selected
			// in the instance browse. For example, "report" with a last filter whose first
			// extension is csv becomes "report.csv".
			if (forceExtension && !RvUtil.isNullOrEmpty(vFilters)) { 	sFilename += "." + vFilters.get(vFilters.size() - 1).getExtensions()[0]; }
			fileDialog.setSelectedFile(new File(sFilename));
		}
		fileDialog.setDialogTitle(title);
					
		// The title is also used as the approve button text.
		filePath = fileDialog.browse(title, window, fileMode, vFilters, forceExtension);
		return filePath;
	}
	
	
	/**
	 * @param sButton
	 * @param window
	 * @param fileMode
	 * @param list Si null, accepte tous les ficher sans forcer l'extension
	 * @param forceExtension
	 * @return le chemin choisi, ou null si annulé
	 */
	public Path browse(String sButton, Component window, int fileMode, List<ExtensionFileFilter> list, boolean forceExtension)
	{
		// Mode
		this.setMultiSelectionEnabled(false);
		this.setFileSelectionMode(fileMode);

		// Extension
		this.setAcceptAllFileFilterUsed(list == null);
		if (list != null)
		{
			for (ExtensionFileFilter filter : list)
			{
				this.setFileFilter(filter);
			}
		}

		// Dialog
		int returnValue = this.showDialog(window, sButton);

		if (returnValue != JFileChooser.APPROVE_OPTION)
		{
			return null;
		}
		else
		{
			File selectedFile = this.getSelectedFile();
			ExtensionFileFilter filterExt;
			
			FileFilter filter = this.getFileFilter();
			// Any other current filter, such as the accept-all or folder filter, turns off
			// extension enforcement.
			if (filter instanceof ExtensionFileFilter)
			{	filterExt = (ExtensionFileFilter) this.getFileFilter();		}
			else
			{	
				filterExt = new ExtensionFileFilter("All Files",IRvFileExt.RvFileExt.NONE);
				forceExtension = false;
			}
			
			Path path = selectedFile.toPath();

			// When enforcement is on and the path ends with none of the filter's extensions, the
			// first extension is appended; otherwise the absolute path is returned.
			if ( forceExtension && !RvUtilFile.isExtension(path,filterExt.getExtensions()) )
			{
				return RvUtilFile.ensureExtension(path, filterExt.getExtensions()[0], true);
			}
			else
			{
				return path.toAbsolutePath();
			}
		}
	}


	@Override
	@NotNull
	public FileSelectionResult show(SelectMode modeSelect, File dirInit, String sFilename, List<FileChooser.ExtensionFilter> vFilters, RvTranslation trTitle )
	{
		throw new RvUtilExceptions.NotImplementedException();
	}

}
