/*
 * Edits and discovers locator text files, whose metadata lines have the form "NAME:: value", and
 * prepares locator images. Tag and ID edits stream the file into a sibling ".tmp" file, then move
 * the original to ".bak" and move the ".tmp" file into the original name. Folder scans recurse
 * through subdirectories using locFilter and keep locators by UHD or scan kind. The nested
 * LocatorInfoList runs a SwingWorker that walks a folder off the event thread, updates a progress
 * bar and label, and on completion stores the LocatorInfo list and rebuilds a configuration
 * manager keyed by locator name.
 */
package pov;

import debug.RvFileOpsWrapper;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.apache.commons.io.FilenameUtils;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.Nullable;

import util.components.RvProgressBar;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;

public class LocatorHelper {

	/**
	 * Directories are accepted so recursive scans can descend into them. Files must end with the
	 * locator extension, compared against the lowercased file name.
	 */
	public static final FileFilter locFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(RvLocator.EXT_LOCATORPLAIN.getDotExt()) ) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Copies the file line by line into FileName.tmp. The first line whose text before the first
	 * "::" equals TagName, ignoring case, becomes "TagName:: TagValue". For example, "id::42" with
	 * TagName "ID" and value 7 becomes "ID:: 7". Only the first match is replaced; every later
	 * line is copied unchanged. Returns true once the file swap runs; any exception shows an error
	 * dialog and returns false.
	 */
	static public boolean Update_Locator_Tag(File file, String TagName, String TagValue,	boolean ForceInsideHeaderSection) {

		String line = "";
		String FileExtension = FilenameUtils.getExtension(file.getName());
		String FileName = FilenameUtils.removeExtension(file.getAbsolutePath());
		String tag;
		boolean is_Tagged = false;
		String locatorEndSection = "-- LOCATOR END --";
		
		/////////////////
		//parsing file //
		/////////////////
		try {
			
			///////////////
			//opening file
			///////////////
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			FileWriter outFile_locator = null;
			PrintWriter outLocator = null;
			try{
				outFile_locator = new FileWriter(FileName + ".tmp");
				outLocator = new PrintWriter(outFile_locator);
			}
			catch(IOException e){
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (outLocator != null) { // at least can write the destination file
				line = bufferedReader.readLine();
				while (line != null) {
					if(is_Tagged == true){
						outLocator.println(line);
					}
					else {
						// Lines without "::" can never match a tag. Nothing is trimmed, so "ID
						// ::x" yields the tag "ID " and does not match "ID".
						if(line.contains("::")) {
							String[] tmpSplit = line.split("::");//get tag name
							tag = tmpSplit[0].toUpperCase();
							if(tag.equals(TagName.toUpperCase())) {
								is_Tagged = true;
								outLocator.println(TagName + ":: " + TagValue);
							}
							else {
								outLocator.println(line);
							}
							
						}
						else {
							// With ForceInsideHeaderSection, a tag not found before the whole line
							// "-- LOCATOR END --" is inserted just above that line. This keeps the
							// tag inside the header.
							if(ForceInsideHeaderSection == true && line.toUpperCase().equals(locatorEndSection)) {
								outLocator.println(TagName + ":: " + TagValue);
								is_Tagged = true;
								outLocator.println(locatorEndSection);
							}
							else{
								outLocator.println(line);
							}
						}
					}
					line = bufferedReader.readLine();
				}
				// The loop above only exits when readLine returned null, so this inner copy loop
				// does not run. A tag found nowhere is appended as the last line.
				if(is_Tagged == false){
					outLocator.println(TagName + ":: " + TagValue);
					is_Tagged = true;
					while (line != null) {
						outLocator.println(line);
						line = bufferedReader.readLine();
					}
				}
			}
			bufferedReader.close();
			bufferedReader = null;
			fileReader.close();
			outLocator.close();
			fileReader = null;

			////////////////////////
			// manage files backup
			////////////////////////
			File backupfile = RvFileOpsWrapper.GetFile(FileName + ".bak");
			// The old backup is removed first. The original is then renamed to .bak, which frees
			// its name before the .tmp file is renamed into it.
			if (backupfile.exists())
				backupfile.delete();
			File inputfile = RvFileOpsWrapper.GetFile(FileName + "." + FileExtension);
			inputfile.renameTo(backupfile);
			File outputfile = RvFileOpsWrapper.GetFile(FileName + ".tmp");
			outputfile.renameTo(inputfile);

			return true;
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Erreur lors de la mise à jour du locator", JOptionPane.ERROR_MESSAGE);
			return false;
		}			
	}

	/**
	 * True only when both the Z and the Z2 depth resources are present.
	 */
	public static boolean checkZZ2Exist(RvLocator locator) {
		if( locator.hasResource(LocImageType.Z_RES_DEPTH) && locator.hasResource(LocImageType.Z2_RES_DEPTH) ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * COLOR falls through into the GRAY branch, after converting JPG sources to RGB. Both modes
	 * resize smoothly to the canvas width and height unless the canvas is ORIG. DEPTH keeps the
	 * image when the canvas is ORIG or the width already matches the depth-buffer width. Otherwise
	 * it wraps the image as a panoramic depth buffer and resizes it, returning null if creation
	 * fails. Any other mode is logged and returns null.
	 */
	public static BufferedImage createImage(LocImageType type, BufferedImage imgOrig, ImageFileExt ext) {
		BufferedImage imResized;
		CanvasDimensions imageSize = type.getCanvasDim();

		switch (type.getMode()) {
		case COLOR:
			if( ext == ImageFileExt.JPG )
				imgOrig = RvUtilImage.convertToRGB(imgOrig);
			//no break: cont to grey copy
		case GRAY:
			if(imageSize == CanvasDimensions.ORIG)
				imResized = imgOrig;
			else
				imResized = RvUtilImage.getResizedImageSmooth(imgOrig, imageSize.getWidthImage(), imageSize.getHeightImage());
			// This check separates real GRAY types from COLOR types that fell through, so that
			// only GRAY types are converted.
			if( type.getMode() == RvLocator.ImageMode.GRAY )
				imResized = RvUtilImage.convertARGBToGray(imResized, false);
			break;
		case DEPTH:
			if(imageSize == CanvasDimensions.ORIG || imageSize.getWidthDB() == imgOrig.getWidth())
				imResized = imgOrig;
			else {
				RvDepthBufferPano db = RvDepthBufferPano.create( imgOrig, RvDepthBuffer.defaultDepthBufferFormat);
				imResized = db==null ? null : db.getResizedDepthBuffer(imageSize.getWidthDB(), false).getData();
			}
			break;
		default:
			Rvlog.logger.error("Cannot handle " + type);
			return null;
		}
		return imResized;
	}

	/** Durée écoulée entre deux valeurs en nanosecondes, formatée en millisecondes. */
	public static String nanoelapsed(long start, long end) {
		long duration = end - start;
		// The cast truncates toward zero, so start 0 and end 2_500_000 give 2.5, which becomes
		// "2ms".
		int millis = (int) (duration * 1e-06);
		return millis + "ms";
	}

	
	/**
	 * A null list makes the full overload allocate a fresh one.
	 */
	static public List<RvLocator> findLocators(File folder, LocFilter eFilter) {
		return findLocators(folder, null, eFilter);
	}
	
	/**
	 * SCAN_ONLY is the default filter when none is given.
	 */
	static public List<RvLocator> findLocators(File folder) {
		return findLocators(folder, LocFilter.SCAN_ONLY);
	}
	static public List<RvLocator> findLocators(File folder, List<RvLocator> locators) {
		return findLocators(folder, locators, LocFilter.SCAN_ONLY);
	}
	/** Instancie tous les locators trouvés dans le dossier donné. */
	static public List<RvLocator> findLocators(File folder, @Nullable List<RvLocator> locators, LocFilter eFilter) {
		// All recursion levels share one list, and each subdirectory's results are appended to it.
		// Each file becomes an RvLocator built from its path, and it is kept only if canAddLoc
		// accepts it. A null or non-directory folder is logged, and the given list (or a new empty
		// one) is returned.
		if( locators == null )
			locators = new ArrayList<>();
		File[] files=null;
		if(folder != null && folder.isDirectory()){
			files = folder.listFiles(locFilter);
		}
		else {
			Rvlog.logger.error("findLocators path is null or not a directory.");
		}
		if(files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					findLocators(file, locators, eFilter);
				} else  {
					RvLocator loc = new RvLocator(file.toPath(), null, true);
					if( canAddLoc(loc,eFilter) ) {
						locators.add(loc);
					}
				}
			}
			return locators;
		}
		else {
			// listFiles returns null when the directory cannot be read.
			Rvlog.logger.error("findLocators IOError.");
			return locators;
		}
	}

	
	
	
	/**
	 * Requires a non-null locator that has an image. A null filter or BOTH accepts every such
	 * locator. UHD locators are refused only by SCAN_ONLY, and non-UHD locators only by UHD_ONLY.
	 * As a result NONE accepts both kinds, just like BOTH.
	 */
	public static boolean canAddLoc( @Nullable RvLocator loc, @Nullable LocFilter eFilter ) {
		if( ( loc != null && loc.hasImage() && (
				eFilter==null || eFilter==LocFilter.BOTH
				||
				( loc.isUHD() && eFilter!=LocFilter.SCAN_ONLY )
				||
				( !loc.isUHD() && eFilter!=LocFilter.UHD_ONLY )
				)
			) )
					return true;
		else return false;
	}

	
	/** return true if succeeds */
	public static boolean overwriteLocFileID(Path locFile, int ID) {
		// Writes base.tmp next to the file, replacing every line that starts with "ID::" by "ID::
		// <ID>". A second such line is still replaced but also logged as an error. If no ID line
		// exists, it returns false and the original file is left untouched. Files are moved only
		// after the try-with-resources block has closed both streams. The original goes to .bak,
		// replacing any earlier backup, and the .tmp file then takes the original path.
		String line = "";
		String fileBaseName = FilenameUtils.removeExtension(locFile.getFileName().toString());
		Path locFilePath = locFile.getParent();
		File tempfile = locFilePath.resolve(fileBaseName + ".tmp").toFile();
		File backupfile =  locFilePath.resolve(fileBaseName + ".bak").toFile();
		boolean bFound = false;

		/////////////////
		//parsing file //
		/////////////////
		// Check that file has the universal ID

		///////////////
		//opening file
		///////////////
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(locFile.toFile()));
				PrintWriter outLocator = new PrintWriter(new FileWriter(tempfile))) {

			while (true) {
				if ((line = bufferedReader.readLine()) == null)
					break;
				// Unlike Update_Locator_Tag, this prefix test is case-sensitive and requires "::"
				// directly after ID.
				if (line.startsWith("ID::")) {
					if (bFound) {
						if (Rvlog.logger != null) {
							Rvlog.logger.error("The file " + locFile + " has more than one ID key line!");
						}
					} else {
						bFound = true;

					}
					outLocator.println("ID:: " + ID);
				} else {
					outLocator.println(line);
				}
			}

			if (!bFound) {
				if (Rvlog.logger != null) {
					Rvlog.logger.error("The file " + locFile + " does NOT have the ID key!");
				}
				return false;
			}

		} catch (Exception ex) {
			if(Rvlog.logger!=null)
				Rvlog.logger.error("can't update locator " + locFile + " " + ex.getMessage());
			return false;
		}

		////////////////////////
		// manage files backup
		////////////////////////
		try {
			Files.move(locFile, backupfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(tempfile.toPath(), locFile, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			if(Rvlog.logger!=null)
				Rvlog.logger.error("can't update locator " + locFile + " " + e.getMessage());
			return false;
		}

		return true;
	}

	
	/**
	 * Consumed by canAddLoc, where NONE gets no case of its own.
	 */
	public static enum LocFilter {
		NONE, UHD_ONLY, SCAN_ONLY, BOTH;
	}

	
	
	/**
	 * Holds the result of a background folder scan. locatorList and locatorListManager are
	 * replaced only when a MyWorker finishes.
	 */
	public static class LocatorInfoList
	{
		private List<LocatorInfo> locatorList = null;  // list of LocatorInfo retrieved from the worker

		private RvConfigurationManager locatorListManager = null; // a configuration manager built from the locator list


		public RvConfigurationManager getLocatorListManager() {
			return locatorListManager;
		}

		public void setlocatorList(List<LocatorInfo> loclist) {
			locatorList = loclist;
		}

		public List<LocatorInfo> getlocatorList() {
			return locatorList;
		}

		public int locatorsWithDATfile = 0;

		private JLabel labelInfo = null;
		private File baseFolder = null;
		private String excludeFolderName = null;
		private RvProgressBar progressbar = null;
		private boolean m_WorkInProgress = false;

		/**
		 * The excluded folder name is stored lowercased, and it is later compared ignoring case.
		 */
		public LocatorInfoList(File baseFolder, JLabel labelInfo, String excludeFolder, RvProgressBar progressbar) {
			super();
			this.baseFolder = baseFolder;
			this.labelInfo = labelInfo;
			this.progressbar = progressbar;
			excludeFolderName = null;
			if(excludeFolder != null){
				excludeFolderName = excludeFolder.toLowerCase();
			}
			locatorList = new ArrayList<>();
		}

		
		/**
		 * Skips subdirectories named like the excluded folder or named "img", ignoring case. Each
		 * locator file becomes a LocatorInfo, which reads its metadata at once. The watcher gets
		 * the fraction of the current folder's entries handled so far and the total found overall.
		 * For example, a file as the 3rd of 4 entries reports 0.75, and the fraction restarts
		 * inside each subfolder.
		 */
		private List<LocatorInfo> findLocators(File folder, List<LocatorInfo> locList, BiConsumer<Float, Integer> watcher)  {
			if (watcher == null)
				watcher = (percent, count) -> {};
			
			if( locList == null )
				locList = new ArrayList<>();

			File[] files = folder.listFiles(locFilter);
			if (files == null)
				return locList;

			int ctr = 0, total = files.length;
			for (File file : files) {
				ctr++;
				if (file.isDirectory()) {
					if ((excludeFolderName == null || !file.getName().equalsIgnoreCase(excludeFolderName)) && !file.getName().equalsIgnoreCase("img") ) {
						findLocators(file, locList, watcher);
					}
				} else {					
					LocatorInfo loc = new LocatorInfo(file);
						locList.add( loc );
						watcher.accept( (float)ctr / total, locList.size());					
				}
			}
			return locList;
		}

		/**
		 * doInBackground raises m_WorkInProgress and scans the folder into a fresh list, reporting
		 * through onProgress. done clears the flag.
		 */
		public class MyWorker extends SwingWorker<Object, String>
		{			
			private File folderPath;

			private List<LocatorInfo> locatorListinWorker = null;
			
			public MyWorker (List<LocatorInfo> LocList, File folder){			
				folderPath = folder;
			}

			@Override
			protected Object doInBackground() throws Exception
			{
				publish("Start");
				m_WorkInProgress = true;
				locatorListinWorker = findLocators(folderPath, null, this::onProgress);
				return locatorListinWorker;
			}

			@Override
			protected void process(List<String> chunks)
			{
				System.out.println("set progressBar visible ");
				progressbar.setVisible(true);
				progressbar.setIndeterminate(true);
			}
			
			private void onProgress(Float percent, Integer totalLOC) {
				progressbar.setProgress(percent * 100);
				labelInfo.setText( totalLOC + " locators à traiter");
			}
			
			@Override
			protected void done() {
				progressbar.setVisible(false);
				if (locatorListinWorker == null) {
					try {
						get();
					} catch (Exception e) {
						Rvlog.logger.error(Rvlog.toString(e));
					}
					locatorListinWorker = new ArrayList<>();
				}
				setlocatorList( locatorListinWorker );
				if(	!locatorListinWorker.isEmpty()  ) {
					labelInfo.setText(locatorListinWorker.size() + " locators à traiter" );
					labelInfo.setFont(new Font("Tahoma",Font.BOLD, 12));
					labelInfo.setForeground(new Color(0, 120, 0));
				}
				else{
					labelInfo.setText("aucun locator à traiter");
					labelInfo.setFont(new Font("Tahoma",Font.BOLD, 12));
					labelInfo.setForeground(Color.RED);
				}

				if(locatorListManager!=null) {
					locatorListManager = null;
				}
				// The manager is rebuilt from scratch, keyed by each LocatorInfo name: the
				// uppercased file name without its extension.
				locatorListManager=new RvConfigurationManager();
				for(LocatorInfo locinfo: locatorListinWorker ) {
					locatorListManager.setConfigurationItem( locinfo.getName(), locinfo ) ;
				}
				m_WorkInProgress = false;
			}
		}	

		/**
		 * Returns immediately after starting a new worker, and each call starts another one. The
		 * new list is available through getlocatorList only after done runs. An invalid folder
		 * shows the red message and leaves the current list unchanged.
		 */
		public void updateLocatorListFromFolder(File folder) {
			
			labelInfo.setText(" ( Recherche des locators dans le dossier sélectionné... )") ;
			labelInfo.setFont(new Font("Tahoma", Font.BOLD, 12)) ;
			labelInfo.setForeground(Color.ORANGE);
			if(folder != null && folder.isDirectory() ){
				int nbFilesuntilNow=0;
				MyWorker searchWorker = new MyWorker(locatorList, folder);
				searchWorker.execute();
			}
			else{
				labelInfo.setText("aucun locator à traiter");
				labelInfo.setFont(new Font("Tahoma",Font.BOLD, 12));
				labelInfo.setForeground(Color.RED);
			}
		}

	}
}
