/*
 * Reads and writes the binary group archive used for sharing and copying groups. `load` unzips an
 * MSZ or VSZ archive into a temporary folder, finds the first .msb file, passes it to an
 * `RvLoaderBinaryRV3D` configured through a `ParamsLoader`, then hands the result to an
 * `ImportFinalizer`. `ShareRV3D_Binary` goes the other way: it calls `saveBinary` to write the
 * group into a temporary subfolder, builds a "TAG:: value" zip comment and zips the folder to the
 * target file. The stream writer always starts with `writeHeaderBinary`, and `readHeaderBinary`
 * reads that header back in the same field order. Static helpers write the objects.txt
 * bounding-box index and convert coordinates between motor axes and real axes by writing (-x, z,
 * y).
 */
package io.rv3d;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.ImportFinalizer;
import io.files.GroupFileFormat;
import io.files.RvExportOperation;
import io.files.RvImportOperation;
import io.gen.ZipUtils;
import io.project.IRvProject;
import io.util.FileFinder;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.jogamp.vecmath.Tuple3d;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.ExportResult;

import tag.object.RvRFItem;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.parsing.RvRuleManager;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.VersionNumber;
import util.graphics.RvColorHelper;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;

public class RvIoBinaryRV3D
{/** DEBUG ONLY INFO */
	public static final boolean SETTING_DEBUG_READ = false;
	/**
	 * Name of the index entry written by writeObjectsTxtFile into the export folder, so it ends up
	 * at the archive root; containsElementsDAC reads it back only when the zip comment has no
	 * DACFILE entry.
	 */
	private static final String OBJECTS_INDEX_FILENAME_IN_MSZ = "objects.txt";

	/** Contains classes of RvDEItem instances that can be exported to vsz */
	public static final List<Class<? extends RvDEItem>> acceptedClassesForVR = new ArrayList<>();
	/**
	 * Filled once when the class loads. saveBinary tests membership with item.getClass(), so only
	 * these exact classes, not their subclasses, are written unchanged in VSZ mode; every other
	 * retained item is first rebuilt as an RvMeshItem. The same list is passed to
	 * writeBinaryRecursive when the tree-structure layout is used.
	 */
	static 
	{
		acceptedClassesForVR.add(RvGenericBoxItem.class);
		acceptedClassesForVR.add(RvGenericCylinderItem.class);
		acceptedClassesForVR.add(RvSphereItem.class);
		acceptedClassesForVR.add(RvRFItem.class);
		acceptedClassesForVR.add(RvMeshItem.class);
	}

	private RvAppState appState ;
	private int nbPrim = 0;
	private int nbPrimNonInst = 0;
	/**
	 * Starts as the shared NullNotification so getNotif() never returns null; the constructor
	 * swaps it only when a non-null notifier is supplied, so load can report errors without null
	 * checks.
	 */
	@NotNull private IRvNotifProgress m_notif = NullNotification.NULL;
	@NotNull public IRvNotifProgress getNotif() { return m_notif; }

	public boolean isVerbose = false;
	public boolean keepFullPaths = true;

	public RvIoBinaryRV3D (RvAppState appState,@Nullable IRvNotifProgress notif)
	{
		// Kept only to build the RvLoaderBinaryRV3D in load; the static writers take their own
		// RvAppState or look up the current one.
		this.appState = appState;
		if (notif != null) m_notif = notif;
	}
	// ------------------------------------------------------------------------
	// ACCESSORS
	// ------------------------------------------------------------------------

	public int getNbPrim() { return nbPrim; }
	public int getNbPrimNonInst() { return nbPrimNonInst; }

	// ------------------------------------------------------------------------
	// ------------------------------------------------------------------------

	public RvDEItemGroup load(RvImportOperation parameters) 
	{
		// The format handed to ImportFinalizer is always MSZ, even for VSZ archives or plain
		// binary files that are loaded directly.
		GroupFileFormat format = GroupFileFormat.MSZ;
		File completefileName = parameters.getFile();
		RvGroupStructureNode fatherGroupNode = parameters.getFatherGroupNode();
		RvDEItemGroup highestLevelGroup = parameters.getHighestLevelGroup();
		Matrices.Mat4d mtxUserToProjMotor = parameters.getUserMatrixMotor();
		Color col = parameters.getColor();
		boolean bStoreInDB = parameters.getStoreInDB();
		boolean bFireEventGroupAdded = parameters.getFireEventGroupAdded();
		boolean bReadOnly = parameters.getReadOnly();
		boolean bAddTransientDataToProject = parameters.addTransientDataToProject();
		boolean bWriteTransientData = parameters.getWriteTransientData();
		RvTask task = parameters.getTask();
		boolean addToDE = parameters.getAddToDE();
		boolean bCreateRootGroupInAdvance = parameters.getCreateRootGroupInAdvance();
		boolean bAllowTexture = parameters.getAllowTexture();
		// ================================================================
		boolean bRemoveFullPath = true;
		// A missing or nonexistent file ends the import before any temp folder is created; the
		// caller gets null and an error on the notifier.
		if (completefileName == null || !completefileName.exists()) 
		{
			String errMsg = "error in load MSZ : no valid file defined into import parameters";
			getNotif().addError(errMsg);
			return null;
		}
		// Once its extension is removed, this name also names the subfolder that the archive is
		// expected to unzip into.
		String fileName = completefileName.getName();
		Rvlog.logger.info("Load following file {}",fileName);

		IRvFileExt fileExtension = IRvFileExt.RvFileExt.NONE;
		File filetoImport = RvUtilFile.PATH_EMPTY.toFile();
		Path tempfolderName = null;
		File attachedFilesDirectoryF = null;		
		// Resolved from the father group node and passed to the loader, so the loaded items belong
		// to the father node's project.
		RvProject project = RvProjectManager.getRelatedProject(fatherGroupNode,RvProject.class);

		if (fileName.contains(".")) 
		{
			fileExtension = new IRvFileExt.RvFileExt(fileName);
			fileName = IRvFileExt.removeExt(fileName);
		}

		// Only the compressed object-file extension and VSZ are treated as archives to unzip; any
		// other file is given to the loader as the binary file itself.
		boolean isNativExt = fileExtension.equals(RvConfiguration.mySurveyObjectFilesExtension_compressed) || fileExtension.equals(RvUtilFormat.EXT_VSZ);

		// Folder extraction /////////////////////
		if (isNativExt) 
		{
			// Unzip shared file: MSZ
			Path tempFolder;
			// createTempDirectory makes a new, uniquely named folder under the system temp
			// directory, so concurrent imports do not share extraction space.
			try { tempFolder = Files.createTempDirectory("MySurveyTEMP"); } 
			catch (IOException e1) { 
				String errMsg = "error in load MSZ : can't create temp directory"; 
				getNotif().addError(errMsg);
				return null; 
			}

			// Only an explicit FALSE aborts the import; a null result from unzipFile is treated
			// like success and the import continues.
			Boolean bZipfolderSucess = ZipUtils.unzipFile(completefileName, tempFolder.toAbsolutePath(), bRemoveFullPath);
			if (Boolean.FALSE.equals(bZipfolderSucess)) 
			{
				String errMsg = RvUtil.fmt("error when decompressing share file {0}{1}{2}", tempFolder, File.separator, completefileName); 
				getNotif().addError(errMsg);
				return null;
			}

			// Zip comment extraction to get metadata of the MSZ (Timestamp & users)
			String zipComment = ZipUtils.getZipFileComments(completefileName);
			// The raw zip comment is stored back into the import parameters before loading, so the
			// caller can read the archive's "TAG:: value" metadata even if the import later fails.
			parameters.setFileMetadata(zipComment);

			// bRemoveFullPath is always true here, so the content is expected under a folder named
			// after the archive's base name, e.g. <temp>/site for site.msz.
			tempfolderName = bRemoveFullPath ? tempFolder.resolve(fileName.trim()) : tempFolder; // name of the unzipped folder
			
			// Looking for attached files
			attachedFilesDirectoryF = tempfolderName.resolve("ATTACHEDFILES").toFile();
			// When the ATTACHEDFILES folder is absent the variable becomes null, which later
			// leaves params.destAttachedFilesPath null so the loader has no attached-file source.
			if (attachedFilesDirectoryF.exists() == false) 
			{
				Rvlog.logger.debug("no attached files folder found");
				attachedFilesDirectoryF = null;
			}
			else { Rvlog.logger.info("attached files folder found : {}", attachedFilesDirectoryF.getAbsolutePath()); }
			
			
			// Scan unzipped folder to get .msb file
			Path searchPath = tempfolderName;
			// The finder pattern is "*" plus the dotted .msb extension. walkFileTree searches
			// every subfolder, and only the first name in the finder's list is imported.
			FileFinder finder = new FileFinder( new StringBuilder("*").append(RvUtilFormat.EXT_MSB.getDotExt()).toString() );
			try 
			{ 
				// walkfileTree visits every sub-folder recursively
				Files.walkFileTree(searchPath, finder); 
			} 
			catch (IOException e) { Rvlog.logger.error(e); }

			// When no .msb file is found, filetoImport stays the empty-path file and the loader is
			// still called; the failure then shows up as an exception or a null result below.
			if (RvUtil.isNullOrEmpty(finder.filenamelist) == false) 
			{
				filetoImport = new File(finder.filenamelist.get(0));
			}
			else Rvlog.logger.error("Finder didn't find any file to import !");
		}
		else filetoImport = completefileName;

		// Real import ////////////////////
		String rootGroupName = parameters.useFilenameAsRoot() ? completefileName.getName() : filetoImport.getName();
		// Only the last extension is cut off, e.g. "site.v2.msb" becomes root group name
		// "site.v2"; useFilenameAsRoot picks the archive's name instead of the inner file's name.
		if (rootGroupName.contains(".")) 
		{
			int endLength = rootGroupName.lastIndexOf(".");
			rootGroupName = rootGroupName.substring(0, endLength);
		}

		// The loader gets the task for progress reporting and the root name to use if it has to
		// create the top group itself.
		RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(appState, project, rootGroupName, task); 
		// The user-to-project matrix is read back from the loader when building the
		// ImportFinalizer, so the value passed to finalization is whatever the loader holds after
		// loading.
		loader.setMatUserToProjMotor(mtxUserToProjMotor);

		// ParamsLoader gathers every option the loader reads during parsing; it only takes effect
		// through setConfigurationManager, which must run before loadBinary.
		ParamsLoader params = new ParamsLoader();
		params.bStoreInDB = bStoreInDB;
		params.fatherGroupNode = fatherGroupNode;
		params.col = col;
		params.statusFlag = parameters.getElementStatusFlagClone();
		params.destAttachedFilesPath = attachedFilesDirectoryF!= null ? attachedFilesDirectoryF.toPath() : null;
		params.addToDE = addToDE;
		params.bAllowTexture = bAllowTexture;
		params.fileSource = completefileName;

		// Three cases: a caller-supplied group is reused as the top group; otherwise, with
		// bCreateRootGroupInAdvance, a new group is created under the father node and GROUP_ADDED
		// is fired at once, before any contents load; otherwise highestLevelGroup stays unset and
		// the loader's result is read back afterwards.
		if (highestLevelGroup != null) 
		{
			params.highestLevelGroup = highestLevelGroup;
		}
		else if (bCreateRootGroupInAdvance) // On ajoute au projet et structure le groupe principal contenu dans le MSZ
		{
			Date now = new Date();
			RvGroupStructureNode rootNode = RvGroupStructureNode.createGroup(appState, rootGroupName, fatherGroupNode, addToDE, bStoreInDB, now);
			highestLevelGroup = rootNode.getItemGroup();
			params.highestLevelGroup = highestLevelGroup;
			RvGroupStructure structure = highestLevelGroup.getRelatedGroupStructure();
			structure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, highestLevelGroup.getGroupStructureNode(),false);
		}

		loader.setConfigurationManager(params);
		byte[] bytes = null;

		// Any exception from loadBinary is reported on the notifier and turns into a null result.
		try { bytes = loader.loadBinary(filetoImport); }
		catch (Exception e) { 
			String errMsg = RvUtil.fmt("error trying to load file {0}", filetoImport);
			getNotif().addError(errMsg);
			getNotif().addException(e);
			return null;
		}
		if (bytes == null) 
		{ 
			String errMsg = RvUtil.fmt("loadbinary return an empty array when we try load {0} !", filetoImport);
			Rvlog.logger.error(errMsg);
			getNotif().addError(errMsg);
			return null;
		}

		// The top group is always taken from the loader's result manager. This covers the case
		// where the loader created it, and also replaces any group set in advance with what the
		// loader ended up using.
		highestLevelGroup = (RvDEItemGroup) loader.getResultManager().getConfigurationItem("highestLevelGroup");

		if (highestLevelGroup == null) 
		{
			String errMsg = RvUtil.fmt("error trying to load file : {0}", filetoImport);
			Rvlog.logger.error(errMsg);
			getNotif().addError(errMsg);
			return null;

		}

		// Delete the temp folder ///////
		if (tempfolderName != null)
		{
			// A failure to delete the unzipped folder is only reported; the loaded group is still
			// finalized and returned.
			File fd = tempfolderName.toFile();
			if (fd.exists() == true)
			{
				try { RvUtil.delete(fd); }
				catch (IOException e)
				{
					String errMsg = new StringBuilder("Couldn't delete temporary folder : ").append(tempfolderName).toString();
					getNotif().addError(errMsg);
					getNotif().addException(e);
				}
			}
		}
		// The raw bytes returned by loadBinary go to the finalizer together with the loader's
		// detected internal format and file version, so finalization uses the same buffer that was
		// parsed.
		ImportFinalizer importParams = new ImportFinalizer(highestLevelGroup,
				completefileName,
				format, 
				addToDE,
				bStoreInDB,
				bAddTransientDataToProject,
				bWriteTransientData,
				false,
				fatherGroupNode,
				loader.getMatUserToProjMotor(),			
				bReadOnly,
				bFireEventGroupAdded,
				bytes, 
				false,
				loader.getInputFileInternalFormat(),
				loader.getInputFileVersionId(),
				parameters.getRelatedTransientData());


		// A null result from finalizeImportAttributes is reported, as a warning only, when the
		// group was added to the DE and not stored in the database; in every case the loaded group
		// is returned.
		if (importParams.finalizeImportAttributes() == null && addToDE && !bStoreInDB)	
		{
			String errMsg = RvUtil.fmt("error during finalizing import attributes : {0}", filetoImport);
			Rvlog.logger.error(errMsg);
			getNotif().addWarning(errMsg);
		}
		return highestLevelGroup;
	}

	/**
	 * The DACFILE entry of the zip comment decides first: the value "1" means true, and any other
	 * value means false without looking inside the archive. Only when the key is absent is
	 * objects.txt scanned for one of the listed tags. A missing index or an I/O error gives false.
	 */
	public static boolean containsElementsDAC(@NotNull File completefileNameMSZ)
	{
		// first get comment from MSZ
		String zipComment = ZipUtils.getZipFileComments(completefileNameMSZ);
		// DACFILE:: 1
		boolean bContainsElementsDAC = false;
		// And try to extract DACFILE information
		String dacInfo = RvExportOperation.getZipCommentEntry(zipComment, "DACFILE");
		boolean bHasKeyDAC = dacInfo != null;
		if (bHasKeyDAC) { bContainsElementsDAC = dacInfo.equals("1") ; }
		// ----------------------------------------------------------------------------------------------------------------------------------------------------------------
		// fallback : we check if it contains elements DAC by parsing the objects.txt index
		else 
		{
			bContainsElementsDAC = false;
			// The archive is opened read-only in try-with-resources, so it is closed even when
			// reading the index fails.
			try ( ZipFile fileMSZ = new ZipFile(completefileNameMSZ, ZipFile.OPEN_READ) ) 
			{        
				ZipEntry objectsTxtFile = fileMSZ.getEntry(OBJECTS_INDEX_FILENAME_IN_MSZ);
				if (objectsTxtFile != null)
				{
					// we read back the objects.txt file buffer
					try ( BufferedReader bufReader = new BufferedReader( new InputStreamReader( fileMSZ.getInputStream( objectsTxtFile ) ) ) ) 
					{      
						String[] tagsDAC = {"ELEMENTS GC","PLATINES","SLEEVES","EARTHING_TERMINALS","RAILS"};
						String line = null;
						// The flag in the loop condition stops reading at the first matching line,
						// and the inner break stops checking the remaining tags for that line.
						while( ( line = bufReader.readLine() ) != null && bContainsElementsDAC == false) 
						{
							for (String tag: tagsDAC) 
							{
								if (line.contains(tag))
								{
									bContainsElementsDAC = true;
									break;
								}
							}
						}
					}
					catch (IOException e) 
					{ 
						Rvlog.logger.error("error in load");
						Rvlog.logger.error(Rvlog.toString(e)); 
					}  
				}
				else Rvlog.logger.warn(MessageFormat.format("The required ''{0}'' file is not present in MSZ file : ''{1}''.", OBJECTS_INDEX_FILENAME_IN_MSZ,completefileNameMSZ));    
			} 
			catch (IOException e) 
			{
				Rvlog.logger.error("error in load");
				Rvlog.logger.error(Rvlog.toString(e));  
			}        
		}
		return bContainsElementsDAC;
	}

	/** Write the objects.txt file which is an index file */
	public static void writeObjectsTxtFile(final RvDEElement element,final File exportFolderTemp) throws IOException
	{
		// Creates or overwrites objects.txt in the export folder. A group is indexed recursively.
		// A single item produces two lines: its own line, where the path is its quoted name
		// repeated (e.g. BB,"box","box"), and then BB,"box" for the element itself. Any other
		// element type leaves the file empty.
		File outFileName = new File(exportFolderTemp,OBJECTS_INDEX_FILENAME_IN_MSZ);
		try( PrintWriter out = new PrintWriter(new FileWriter(outFileName)) )
		{
			if (element instanceof RvDEItemGroup rootGroup)
			{
				Deque<String> list = new ArrayDeque<String>();
				writeObjectsTxtFileRecursuive(rootGroup,out,list);
			}
			else if (element instanceof RvDEItem)
			{
				String groupPath = getQuotedName(element);
				RvDEItem item = (RvDEItem)element;
				RvSiteStructure relatedSiteStructure = element.getRelatedSiteStructure();
				String itemDescr = writeItemBB(relatedSiteStructure,groupPath,item);
				out.println(itemDescr);
				out.println(writeBB(element.getBoundingBox(),3,relatedSiteStructure)+","+groupPath);
			}
		}
	}
	// ------------------------------------------------------------------------
	//i.e. quoted : "the class, has a comma" => "the class", "has a comma"
	//
	protected static void writeObjectsTxtFileRecursuive(final RvDEItemGroup rootGroup,
			final PrintWriter out,
			final Deque<String> list)
	{
		// The deque works as a stack of quoted ancestor names. groupPath joins them with commas,
		// e.g. "root","sub". Each item line is that path plus the item's quoted name.
		list.add(getQuotedName(rootGroup));
		final RvSiteStructure relatedSiteStructure = rootGroup.getRelatedSiteStructure();
		String groupPath = String.join(",", list);
		rootGroup.forAllItems(item->out.println( writeItemBB(relatedSiteStructure,groupPath,item)));
		// Recurse into the child groups
		rootGroup.forAllChildren(gp -> writeObjectsTxtFileRecursuive(gp,out,list) );
		String bbGroupDescr = writeBB(rootGroup.getBoundingBox(),3,relatedSiteStructure)+","+groupPath;
		out.println(bbGroupDescr);
		// Popping the group's name after its subtree is written restores the path for its
		// siblings; without this, sibling paths would keep growing.
		list.removeLast();
	}

	@SuppressWarnings("boxing")
	private static String writeItemBB(RvSiteStructure relatedSiteStructure,String groupPath,RvDEItem item)
	{
		// Each line is the quoted bounding-box text followed by the comma-separated quoted path,
		// always with 3 decimals.
		String safeName = getQuotedName(item);
		RvBoundingBox boundingBox = item.getBoundingBox();
		String path = groupPath + "," + safeName;
		return writeBB(boundingBox,3,relatedSiteStructure)+","+path;
	}
	public static CompletableFuture<ExportResult> ShareRV3D_Binary_Async(File fileToSave,
			// --------------------------
			String groupName,
			File tempFolder, 
			RvGroupStructureNode gsnode,
			String shareAsUser,
			long sharedDateStamp,
			// ------------------------------------------
			RvConfiguration mySurvey_Config, 
			String mySurveyVersion, 
			String mySurveyVersionDate,
			// ------------------------------------------
			String appropriationList,
			String comments,
			// ---------------------------------
			BiConsumer<Float, String> progressHandler,
			String additionalZipMetaDatas
			)
	{
		// supplyAsync runs the export on the common fork-join pool. ShareRV3D_Binary catches its
		// own exceptions into the ExportResult, so the future normally completes with errors
		// listed in the result's notifier rather than completing exceptionally.
		return CompletableFuture.supplyAsync(() ->
		ShareRV3D_Binary(
				fileToSave, groupName, tempFolder, gsnode, //
				shareAsUser, sharedDateStamp, // 
				mySurvey_Config, mySurveyVersion, mySurveyVersionDate, // 
				appropriationList, comments, // 
				progressHandler, additionalZipMetaDatas) // et on retourne la future du resultManager avec le ZIP
				);
	}
	// ------------------------------------------------------------------------

	public static ExportResult ShareRV3D_Binary(File fileToSave,
			// --------------------------
			String groupName,
			@NotNull File tempFolder, 
			RvGroupStructureNode gsnode,
			String shareAsUser,
			long sharedDateStamp,
			// ------------------------------------------
			RvConfiguration mySurvey_Config, 
			String mySurveyVersion, 
			String mySurveyVersionDate,
			// ------------------------------------------
			String appropriationList,
			String comments,
			// ---------------------------------
			BiConsumer<Float, String> progressHandler,
			String additionalZipMetaDatas
			)
	{
		ExportResult resultMgr = new ExportResult();
		try 
		{
			// Export needs the node to belong to a project, because the project's name and ID go
			// into the zip comment; without one, the method returns at once with two errors.
			IRvProject msProject = RvProjectManager.getRelatedProject(gsnode);
			if (msProject == null)
			{
				resultMgr.getNotif().addError("Group structure node is attached to no project (not allowed)");
				resultMgr.getNotif().addError(MessageFormat.format("Error while trying to export {0}", gsnode.name()));
				return resultMgr;
			}
			// Shares always use the .msb extension and the current MSB file version, whatever
			// extension fileToSave has; the version is recorded both in the stream header and in
			// the FORMATVERSION comment line.
			IRvFileExt fileExtension = RvUtilFormat.EXT_MSB;
			String versionId = RvSystemDef.get_Version_File_MSB();
			// Préparation des dossiers
			String fileName = FilenameUtils.getBaseName(fileToSave.getName());
			String destinationFolderName = fileToSave.getParent(); 
			File destinationFolder = new File(destinationFolderName);

			// mkdirs reports failure by returning false rather than throwing, so the folder's
			// existence is checked again below before anything is written.
			if (destinationFolder.exists() == false) 
			{
				try 
				{ 
					destinationFolder.mkdirs(); 
				}
				catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
			}

			if (destinationFolder.exists() == false)
			{
				resultMgr.getNotif().addError(new StringBuilder("Le dossier de partage (").append(destinationFolder).append(") n'existe pas. Vous devez configurer les partages dans les préférences.").toString());
			}
			else
			{
				// An empty share user falls back to the configured user name; this resolved value
				// is both passed into the binary header and written as SHAREUSER in the zip
				// comment.
				if (RvUtil.isNullOrEmpty(shareAsUser)) shareAsUser = mySurvey_Config.get_USER_NAME();
				// saveBinary writes into tempFolder/<base name>, and that subfolder is what gets
				// zipped, so the archive holds a single top folder named after the file. load
				// expects exactly this layout.
				File subDirectory = new File(tempFolder,fileName);
				RvDEItemGroup grp = gsnode.getItemGroup();
				boolean bCopyAttachedData = true;
				String internalFormat = null;

				/** Ecriture du fichier BINARY */
				final boolean bIgnoreRootLevel = false;
				// The group is written with its items and the flat layout, and attached data is
				// copied into an ATTACHEDFILES subfolder. Transient buffer indexes are not reset,
				// and VSZ conversion is off.
				byte[] bytes = saveBinary(
						grp,
						true,
						bIgnoreRootLevel,
						shareAsUser,
						subDirectory.toPath(),
						fileName,
						fileExtension,
						versionId,
						internalFormat,
						grp.appState(),
						bCopyAttachedData,
						progressHandler,
						false,
						false,
						false);

				resultMgr.setBytes(bytes);
				resultMgr.setFileExt(fileExtension);
				resultMgr.setVersionID(versionId);
				resultMgr.setInternalFormat(internalFormat);

				// Each metadata entry is one "TAG:: value" line ending in CRLF; getZipCommentEntry
				// reads entries back by tag, as containsElementsDAC does for DACFILE.
				String zipComment = "";
				zipComment += 	"MSVERSION:: " + mySurveyVersionDate + "::" + mySurveyVersion + "::" + RvSystemDef.get_Version_Database() + "::" + RvSystemDef.get_Version_File_MSZ()+"\r\n";
				zipComment +=	"MSLIC:: " +  RvFunctionManager.get_LicencedVersion().getName() + "\r\n";
				zipComment +=	"ORIGINHOST:: " +  mySurvey_Config.get_HOSTCOMPUTER_NAME() + "\r\n";
				zipComment +=	"SHAREUSER:: " +  shareAsUser + "\r\n"; 
				zipComment +=	"USERNAME:: " +  mySurvey_Config.get_USER_NAME() + "\r\n";
				zipComment += 	"SHAREDDATE:: " +  sharedDateStamp + "\r\n";
				zipComment += 	"PROJECTNAME:: " +  msProject.getName() + "\r\n";
				zipComment += 	"PROJECTID:: " +  msProject.getProjectID(true) + "\r\n"; 
				zipComment += 	"GROUPNAME:: " +  groupName + "\r\n"; 

				// additional Zip metadatas
				Pattern groupIdPattern = Pattern.compile("^GROUPID::", Pattern.MULTILINE );
				if (additionalZipMetaDatas == null || (groupIdPattern.matcher(additionalZipMetaDatas)).find() == false)
					zipComment +=	"GROUPID:: " +  grp.id() + "\r\n";  // conditional otherwise there is a conflict (duplicate) with the "GROUPID::" information of the additional metadatas

				zipComment += 	"GROUPCREATED:: " +  grp.dateCreation().getTime() + "\r\n"; //stamp
				zipComment += 	"GROUPMODIFIED:: " +  grp.dateLastModified().getTime() + "\r\n"; //stamp
				zipComment += 	"APPROPRIATION:: " +  appropriationList + "\r\n";
				zipComment += 	"COMMENTS:: " +  comments + "\r\n"; // comments about the group distribution information
				zipComment += 	"SHARED2ALL:: " + Feature.Sharing2All.isAvailable() + "\r\n";

				// Extra metadata goes in before FORMAT and FORMATVERSION, so those two lines
				// always come last, just before the group and symbol metadata added by
				// compileZipComment.
				if (additionalZipMetaDatas != null) zipComment += additionalZipMetaDatas + "\r\n";

				zipComment +=	"FORMAT:: " +  fileExtension + "\r\n";  
				zipComment +=	"FORMATVERSION:: " +  versionId + "\r\n";  

				// Groups / symbols metadatas
				zipComment = RvExportOperation.compileZipComment(zipComment,grp);
				// *************************************************************
				Boolean zipfolderSucess = ZipUtils.zipFolder(subDirectory.toPath().toAbsolutePath(), zipComment,RvConfiguration.mySurveyObjectFilesExtension_compressed,true);

				// The unzipped source subfolder is deleted whether or not zipping succeeded; a
				// failed deletion only adds an error.
				if (subDirectory.exists() && RvUtilFile.deleteDirNotSymLinks(subDirectory.toPath(), true ) == false) resultMgr.getNotif().addError(new StringBuilder("Could not delete folder ").append(subDirectory).toString()); 

				if (zipfolderSucess == false) resultMgr.getNotif().addError(new StringBuilder("Erreur lors de la compression du fichier de partage : ").append(subDirectory).append(File.separator).append(fileName).toString());
				else
				{
					// zipFolder leaves the archive next to the source folder, named as the
					// subfolder plus the compressed extension; ensureAppend rebuilds that path.
					File exportedZipFile = RvConfiguration.mySurveyObjectFilesExtension_compressed.ensureAppend(subDirectory ,false);
					// The state becomes FILEOK only after the archive is moved onto fileToSave,
					// replacing any existing file. If the archive is not found, neither state nor
					// file is set.
					if (tempFolder.getAbsolutePath().isEmpty() == false)
					{
						if (exportedZipFile.exists())
						{
							try 
							{
								Files.move(exportedZipFile.toPath(),fileToSave.toPath(),StandardCopyOption.REPLACE_EXISTING);
								resultMgr.setState(RvDEItemGroup.SharedStatus.FILEOK);
								resultMgr.setFile(fileToSave);
							}
							catch (IOException e) 
							{ 
								resultMgr.getNotif().addError(new StringBuilder("Erreur lors du déplacement du fichier depuis le dossier temporaire vers ").append(fileToSave).toString());
							}
						}
					}
					else {
						resultMgr.setState(RvDEItemGroup.SharedStatus.FILEOK);
						resultMgr.setFile(exportedZipFile);
					}
				}
				// The whole tempFolder is deleted at the end, including anything else it contains,
				// so callers must pass a folder used only for this export.
				if (RvUtilFile.deleteDirNotSymLinks(tempFolder.toPath(), true ) == false) resultMgr.getNotif().addError(new StringBuilder("Could not delete folder ").append(tempFolder).toString());
			}
		}
		catch (Exception e) 
		{
			// Any exception, including one from saveBinary or zipping, is recorded with its
			// message on the result instead of being thrown.
			resultMgr.getNotif().addException(e.getMessage(),e);
		}
		return resultMgr;
	}

	private static String getQuotedName(final RvDEElement element)
	{
		// A null element or an empty name gives the literal two quotes "". Embedded double quotes
		// are removed and commas are kept, e.g. Pipe "A", 2 becomes "Pipe A, 2", so the
		// surrounding quotes keep the commas from splitting fields in objects.txt.
		String name = RvUtil.defaultIfNull(element, RvDEBase::name,"");
		if (RvUtil.isNullOrEmpty(name)) return "\"\"";
		String strClean = name.replace("\"", "");
		return new StringBuilder("\"").append(strClean).append("\"").toString();
	}

	/** Format used 
	 * <pre>
	 * "[ {@link Points.Point3d min} ; {@link Vectors.Vector3d} ({@link RvBoundingBox#lengthX()}) ; {@link Vectors.Vector3d} ({@link RvBoundingBox#lengthY()}) ; {@link Vectors.Vector3d} ({@link RvBoundingBox#lengthZ()}) ]"
	 * </pre>
	 */
	public static String writeBB(RvBoundingBox boundingBox,int decimals,RvSiteStructure siteStrucureToUse)
	{
		// Points and vectors go through the owning project's native conversion when the site
		// structure has a project; otherwise the plain motor-to-real transform is used. Points and
		// direction vectors use separate converters.
		final Function<Points.Point3d, Tuple3d> convertorP = (p)->
		{
			if ( siteStrucureToUse != null && siteStrucureToUse.getProject() != null ) return siteStrucureToUse.getProject().getCopyDataToNatif(p,true);
			else return RvTransformations.motorToReal(p.x,p.y,p.z);
		};
		final Function<Vectors.Vector3d, Tuple3d> convertorV = (v)->
		{
			if ( siteStrucureToUse != null && siteStrucureToUse.getProject() != null ) return siteStrucureToUse.getProject().getCopyDataToNatif(v,true);
			else return RvTransformations.motorToRealVector(v.x,v.y,v.z);
		};

		// A null or invalid box becomes a fixed all-zero record, so every index line keeps the
		// same four-part shape.
		if (boundingBox == null || !boundingBox.isValid())
		{
			return "\"[ 0 0 0 ; 0 0 0 ; 0 0 0 ; 0 0 0 ]\"";
		}
		else
		{
			// Each axis vector is scaled by the box length along that axis, so it spans a full
			// edge from min; e.g. axisX (1,0,0) with lengthX 2.5 becomes (2.5,0,0) before
			// conversion.
			Points.Point3d min = boundingBox.min();
			Vectors.Vector3d vX = boundingBox.axisX();
			vX.scale(boundingBox.lengthX()) ;
			Vectors.Vector3d vY = boundingBox.axisY();
			vY.scale(boundingBox.lengthY()) ;
			Vectors.Vector3d vZ = boundingBox.axisZ();
			vZ.scale(boundingBox.lengthZ()) ;
			// Format example * : [ {ORIGIN } ; { X VECT } ; { Y VECT } ; { Z VECT }]
			return String.format("\"[ %s ; %s ; %s ; %s ]\"",write(convertorP.apply(min) ,decimals),
					write(convertorV.apply(vX),decimals),
					write(convertorV.apply(vY),decimals),
					write(convertorV.apply(vZ),decimals));
		}
	}
	// ------------------------------------------------------------------------

	public static String write(Tuple3d t,int decimals)
	{
		// The English locale fixes '.' as the decimal separator, but grouping is left on, so
		// 1234.56789 with 3 decimals is written as "1,234.568"; trailing zeros are dropped, so 2.5
		// stays "2.5".
		NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
		f.setMaximumFractionDigits(decimals);
		f.setMaximumFractionDigits(decimals);

		String[] values = { f.format(t.x),f.format(t.y),f.format(t.z)};
		return String.join(" ", values);
	}

	// ------------------------------------------------------------------------

	// ------------------------------------------------------------------------
	// saveBinary (stream) : write group into a stream 
	// ------------------------------------------------------------------------

	/**
	 * @param exportAttachedFiles tells if ATTACHEDFILES should be copied to \<outputDir>\ATTACHEDFILES. If false, craft params which describe the file location relative to MSZ root
	 * @return bytes as bytes array 
	 */
	public static byte[] saveBinary(RvDEElement elem,
			boolean bWithItems,  
			boolean bIgnoreRootLevel,
			String shareAsUser,
			Path outputDir,
			String fileName,
			IRvFileExt fileExtension,
			String versionId,
			String format,
			RvAppState appState,
			boolean exportAttachedFiles,
			BiConsumer<Float, String> progressHandler,
			boolean bResetTransientBufferStartIndex,
			boolean bForVR,
			boolean bAsTreeStructure) 
	{ 
		// A null handler becomes a no-op, so the stream writer can report progress without null
		// checks.
		if (progressHandler == null) { progressHandler = (val,text)->{/* do nothing */}; }

		Path outputDirAttachedFiles = null;
		if (exportAttachedFiles) 
		{
			// The ATTACHEDFILES folder is prepared only when attached files are exported; the same
			// path is passed down so items copy their files into it.
			outputDirAttachedFiles = outputDir.resolve("ATTACHEDFILES");
			RvUtilFile.ensureEmptyDirectory(outputDirAttachedFiles, false);
		}
		// The binary file is outputDir/fileName plus the extension; the returned bytes are an
		// in-memory copy of exactly what goes into this file.
		File outputfile = outputDir.resolve( fileExtension.ensureAppend(fileName, true) ).toFile();

		byte[] bytes = null;
		try(FileOutputStream fileOutput = new FileOutputStream( outputfile );) 
		{
			// On écrit à la fois dans le fichier et dans le tableau de byte[]
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The tee sends every byte to both the file and the byte array, and the counting
			// wrapper gives saveBinary the stream offsets it needs for transient indexes.
			CountingDataOutputStream ctdos = new CountingDataOutputStream(new BufferedOutputStream(new TeeOutputStream(fileOutput,bos)) );
			saveBinary(ctdos, elem, bWithItems,shareAsUser,versionId,format,appState,progressHandler,fileName, bIgnoreRootLevel,exportAttachedFiles,outputDirAttachedFiles,bResetTransientBufferStartIndex,bForVR,bAsTreeStructure);
			// The buffered stream must be flushed before toByteArray, or the last buffered bytes
			// would be missing from both the file and the returned array.
			ctdos.flush();
			bytes = bos.toByteArray();
		}
		catch (FileNotFoundException e) {
			// On an I/O failure the error is only logged and null is returned, which
			// ShareRV3D_Binary stores in the ExportResult as it is.
			Rvlog.logger.error("Unable to export MSZ.");
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (IOException e) {
			Rvlog.logger.error("Unable to close output stream.");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// An ATTACHEDFILES folder left empty is removed so it does not end up in the archive.
		if (outputDirAttachedFiles != null) // remove the attached files directory if nothing was exported into it
		{
			String[] contentList = outputDirAttachedFiles.toFile().list();
			if ( RvUtil.isNullOrEmpty(contentList)) 
			{
				if (RvUtilFile.deleteFile(outputDirAttachedFiles) == false)
				{ 
					Rvlog.logger.error(new StringBuilder("Unable to delete directory ").append(outputDirAttachedFiles).toString()); 
				}
			}
		}
		return bytes;
	}
	/**
	 * dataOut won't be closed
	 * @param exportAttachedFiles tells if ATTACHEDFILES should be copied to \<outputDir>\ATTACHEDFILES. If false, craft params which describe the file location relative to MSZ root
	 * @param attachedFilesDirectory destination directory of ATTACHEDFILES if "exportAttachedFiles" is true
	 */
	public static void saveBinary(CountingDataOutputStream data_out, 
			RvDEElement elem,
			boolean bWithItems,
			String sShareAsUser,
			String versionId,
			String format,
			RvAppState appState,
			BiConsumer<Float, String> progressHandler,
			String fileName,
			boolean bIgnoreRootLevel,
			boolean exportAttachedFiles,
			Path attachedFilesDirectory,
			boolean bResetTransientBufferStartIndex,
			boolean bVSZ,
			boolean bAsTreeStructure)
	{ 
		// Don't perform transient buffer reset in VR since files need to be modified (mapping)
		if ((bVSZ && bResetTransientBufferStartIndex))
		{
			// VSZ export needs the item files changed for mapping, so a requested transient-index
			// reset is turned off with an error log instead of aborting.
			Rvlog.logger.error("can not reset transient buffer index when preparing a VR MSZ !!!");
			bResetTransientBufferStartIndex = false;
		}
		// The current application state is used only to create and name mesh clones in VSZ mode;
		// the appState parameter is what the header uses for user names.
		RvAppState appstate = RvAppState.getCurrent();
		// ------------------------------------------------------------------------
		// Analyse version 
		// ------------------------------------------------------------------------
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);

		if (progressHandler == null) { progressHandler = (val,text)->{/* do nothing */}; }

		RvDEItemGroup rootGroup = null;
		String rootGroupName = "";
		boolean bNameInHeader = false;
		// we create a shortcut variable to point both to the RvDEItem and its containg RvDEItemGroup
		if (elem instanceof RvDEItem)
		{
			bNameInHeader = true;
			RvDEItem item = (RvDEItem)elem;
			rootGroup = item.getGroup();
			if (rootGroup == null)
			{
				rootGroup = RvDE.createGroup("");
				rootGroup.setIdForced_DUM(item.getItemGroupId());
			}
			rootGroupName = fileName != null ? fileName : rootGroup.name();
		}
		else if (elem instanceof RvDEItemGroup)
		{
			rootGroup = (RvDEItemGroup)elem;
			rootGroupName = rootGroup.name();
		}
		else
		{
			// An element that is neither an item nor a group produces only a 4-byte zero and no
			// header, so readers see an empty record.
			try { data_out.writeInt(0); } catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); } return;
		}
		RvProject project = elem.getRelatedProject();
		String additionalInfoStr = "";
		// Flags are joined with semicolons into one header string, e.g. format "complete" with the
		// tree layout gives "internal format = complete;tree structure". The v1.0 header drops
		// this string.
		if (format!=null && !format.equals(""))
			additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "")+"internal format = "+format;
		if (bIgnoreRootLevel)
			additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "")+"ignore root level";
		if (bNameInHeader) additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "")+"name in header";
		if (bAsTreeStructure) additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "")+"tree structure";

		// ---------------- HEADER ZONE ---------------------------
		int rootGroupIdToConsider = ( rootGroup != null ? (int)rootGroup.id() : 0);
		writeHeaderBinary("", "", rootGroupIdToConsider, rootGroupName, rootGroup.color(), sShareAsUser, additionalInfoStr, appState, data_out, versionId);
		if (!bAsTreeStructure)
		{
			// Collect all subgroups of msElem
			List<RvDEItemGroup> theGroups = new ArrayList<>();
			final List<RvDEItem> retainedItems = new ArrayList<>();
			// Group ids in the flat layout are relative, numbered from 1 in traversal order, with
			// the root first when elem is a group. In single-item mode the map stays empty.
			long rootGroupId = 1;
			// group ids are relative
			RvMutable.Long currGroupId = new RvMutable.Long();
			currGroupId.set(rootGroupId);
			final Map<RvDEItemGroup,Long> mapFromGroupToId = new HashMap<>();
			// identify subgroups
			if (elem instanceof RvDEItem)
			{
				theGroups.add(rootGroup);
				if (RvDEItemLegacyManager.isItemSupported((RvDEItem)elem,versionNumber)) { retainedItems.add((RvDEItem)elem); }
			}
			else if (elem instanceof RvDEItemGroup)
			{
				rootGroup = (RvDEItemGroup)elem;
				rootGroup.forAllGroupsRecursiveIncludingMe(group->
				{
					theGroups.add(group);
					mapFromGroupToId.put(group, currGroupId.get());
					currGroupId.set(currGroupId.get()+1);
				});
				// identify subItems
				rootGroup.forAllItemsRecursive( candidate->
				{
					// Items the target version cannot represent are skipped. In VSZ mode, items
					// that cannot provide a mesh are logged and left out, so the item count
					// written below covers only retained items.
					if (RvDEItemLegacyManager.isItemSupported(candidate,versionNumber))
						if (bVSZ && !candidate.canProvideMesh()) { Rvlog.logger.error("Trying to export item '{}' in VSZ which cannot be represented as a mesh!",candidate.name() ); }
						else retainedItems.add(candidate);
				});
			}
			// ---------------- GROUPS ZONE ---------------------------
			final WriteBinaryParameters params = new WriteBinaryParameters()
					.setDataOut(data_out)
					.setVersionId(versionId)
					.setFormat(formatVersion)
					.setMapGroupIds(mapFromGroupToId)
					.setCopyAttachedData(exportAttachedFiles)
					.setOutputDirectory(attachedFilesDirectory) ;
			if (bVSZ) params.setParser(RvRuleManager.getCurrent()) ;

			// Progress counts groups and items together; e.g. 3 groups and 7 items report 10%
			// after the first group and 100% after the last item.
			int nbObjectToExport = theGroups.size()+retainedItems.size();
			int nbObjectExported = 0;
			float percent = 00;
			String msg = "";

			// Flat layout after the header: int group count, each group record, a boolean true,
			// int item count, then each item record. A reader depends on this exact order.
			try { data_out.writeInt(theGroups.size()); } catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
			for (RvDEItemGroup grp : theGroups)
			{
				nbObjectExported++; percent = 100f*nbObjectExported /nbObjectToExport; msg = grp.name();
				progressHandler.accept(percent, msg);
				grp.writeBinary(params);
			}
			try {  data_out.writeBoolean(true); } catch (Exception e) { Rvlog.logger.error(Rvlog.toString(e)); }

			// ----------------------- COLLECTED VALID RRFITEMS -------------------------------
			if (bWithItems)
			{
				// This count must equal the number of writeBinary calls in the loop, which holds
				// because both come from retainedItems.
				try { data_out.writeInt(retainedItems.size()); } catch (Exception e) { Rvlog.logger.error(Rvlog.toString(e)); }

				for (RvDEItem item: retainedItems)
				{
					nbObjectExported++; percent = 100f*nbObjectExported /nbObjectToExport; msg = item.getGroupName() + " / " + item.type() + "." + item.getName();
					progressHandler.accept(percent, msg);

					long positionBefore = data_out.getByteCount();
					// In VSZ mode, any item whose exact class is not in acceptedClassesForVR is
					// written as a new RvMeshItem built from its mesh. The copy keeps name,
					// comments, hyperlink, metadata, group and override colour, gets new creation
					// and modification dates, and takes its creator from the current user, or
					// "CLI" when there is no application state.
					if (bVSZ && !acceptedClassesForVR.contains(item.getClass()))
					{
						final RvPrimIndexedMesh primMeshEquiv = item.getMesh();
						// Clone the original item
						final RvMeshItem theMeshItem = new RvMeshItem(appstate,project) ;
						theMeshItem.setTransformationMatrix_DUM(primMeshEquiv.getTransformMatrix());
						theMeshItem.compileWithThisPrimitive(primMeshEquiv, true, true);
						theMeshItem.setGroup_DUM(item.getGroup());
						theMeshItem.name(item.name(), false);
						theMeshItem.setComments(item.comments(), false);
						theMeshItem.setHyperlink(item.getHyperlink(), false);
						theMeshItem.addMetadata(item.getMetadataSet(),false);
						theMeshItem.setDateCreation(new Date());
						theMeshItem.setDateModified(theMeshItem.dateCreation(), false);
						Color itemCol = item.getOverrideColor();
						if (itemCol != null) theMeshItem.setOverrideColor(itemCol, false, false);
						theMeshItem.setCreatorName(RvUtil.defaultIfNull(appstate, RvAppState::userName,"CLI"));
						
						theMeshItem.writeBinary(params);
					}
					else 
					{
						item.writeBinary(params);
					}

					// The stored start index is 4 bytes past the position before the record; the
					// end index is the byte count after the record. Both are set only when a
					// transient reset was requested.
					positionBefore += Integer.BYTES;
					if (bResetTransientBufferStartIndex)
					{
						item.setTransientBufferStartIndex(positionBefore);
						item.setTransientBufferEndIndex(data_out.getByteCount());
					}
				}// end for
			}
			else
			{
				// writes empty 
				try {  data_out.writeInt(0); } catch (Exception e) { Rvlog.logger.error(Rvlog.toString(e)); }
			}
		}
		// ---------------- STRUCTURE ZONE ---------------------------	
		else // the structure is enclosed between BEGIN_STRUCTURE and END_STRUCTURE tags
		{
			try 
			{
				// In the tree layout, a recursive group writer produces the whole hierarchy
				// between two UTF markers, and no group or item counts are written here.
				data_out.writeUTF("BEGIN_STRUCTURE");
				rootGroup.writeBinaryRecursive(data_out,versionId,format,exportAttachedFiles,attachedFilesDirectory,bWithItems,bVSZ,acceptedClassesForVR);
				data_out.writeUTF("END_STRUCTURE");
			}
			catch (IOException e) 
			{
				Rvlog.logger.error("error in saveBinary");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}




	// ------------------------------------------------------------------------
	// saveBinary (stream) header 
	// ------------------------------------------------------------------------
	// V 1.0
	// projectName
	// projectID
	// groupid
	// groupname
	// shareuser (shareuser = creatorname)
	// username
	// date
	public static void writeHeaderBinary(String projectName,String projectId,
			RvDEItemGroup rootGroup,String shareAsUser,
			String additionalInfoStr,
			RvAppState appState,
			DataOutputStream data_out,
			String versionId)
	{
		// A null group gives id 0, an empty name and a null colour, which the full overload turns
		// into orange.
		writeHeaderBinary(projectName,
				projectId,
				rootGroup != null ? (int) rootGroup.id() : 0,
						rootGroup != null ? rootGroup.name() : "",
								rootGroup != null ? rootGroup.color() : null,
										shareAsUser,
										additionalInfoStr,
										appState,
										data_out,
										versionId);
	}

	public static void writeHeaderBinary(String projectName,
			String projectId, 
			int rootGroupId,
			String rootGroupName,
			Color rootGroupColor,
			String shareAsUser,
			String additionalInfoStr,
			@Nullable RvAppState appState,
			DataOutputStream data_out,
			String versionId)
	{
		// Only "v1.0" selects the short header; "v1.1" and every other string, including unknown
		// ones, use the v1.1 layout, which adds the additional-info string at the end. Both write
		// the normalized version string first so readHeaderBinary can choose the layout.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try 
		{
			switch (formatVersion) 
			{
			case "v1.0":
			{
				data_out.writeUTF(formatVersion);
				data_out.writeUTF(projectName);
				data_out.writeUTF(projectId);
				data_out.writeInt(rootGroupId);
				data_out.writeUTF(rootGroupName != null ? rootGroupName : "");
				// getRGB packs alpha into the top byte of the 4-byte int; readHeaderBinary splits
				// it back into four components.
				data_out.writeInt(rootGroupColor != null ? rootGroupColor.getRGB() : Color.ORANGE.getRGB());
				// An empty share user falls back to the current user name, or to an empty string
				// when there is no application state.
				if(shareAsUser == null || shareAsUser.equals("")) shareAsUser = appState != null ? appState.userName() : "";
				data_out.writeUTF(shareAsUser);
				data_out.writeUTF(appState != null ? appState.userName() : "");
				// v1.0 writes the date in a long format and v1.1 in a sortable one; both are
				// stored as plain strings and read back without parsing.
				DateFormat dateFormat = RvUtilDate.getFormatLongFR();
				Calendar cal = Calendar.getInstance();
				String currDateStr = dateFormat.format(cal.getTime());
				data_out.writeUTF(currDateStr);
				break;
			}
			case "v1.1":
			default:
			{
				data_out.writeUTF(formatVersion);
				data_out.writeUTF(projectName);
				data_out.writeUTF(projectId);
				data_out.writeInt(rootGroupId);
				data_out.writeUTF(rootGroupName != null ? rootGroupName : "");
				data_out.writeInt(rootGroupColor != null ? rootGroupColor.getRGB() : Color.ORANGE.getRGB());
				if(shareAsUser == null || shareAsUser.equals("")) shareAsUser = appState != null ? appState.userName() : "";
				data_out.writeUTF(shareAsUser);
				data_out.writeUTF(appState != null ? appState.userName() : "");
				DateFormat dateFormat = RvUtilDate.getFormatSorting();
				Calendar cal = Calendar.getInstance();
				String currDateStr = dateFormat.format(cal.getTime());
				data_out.writeUTF(currDateStr);
				data_out.writeUTF(additionalInfoStr != null ? additionalInfoStr : "");
				break;
			}
			}

		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}

	// ------------------------------------------------------------------------
	// readHeaderBinary /////////////////////////////////////////////////////////////////////////////////////
	// ------------------------------------------------------------------------
	/** Fill the .configurationMgr of the loader : 
	 * <br>"VERSIONID" : RvVersionNumber (STRING)
	 * <br>"PROJECTNAME" : Project name it was "shared" from
	 * <br>"PROJECTID" : The unique project ID
	 * **/
	public static RvConfigurationManager readHeaderBinary(DataInputStream dis,@NotNull IRvNotification notif)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		try 
		{
			// The version string is read first because it decides the layout of the rest. It is
			// stored under VERSIONID even when it is rejected just below.
			String formatVersion = dis.readUTF();
			mgr.setConfigurationItem("VERSIONID", formatVersion); // VERSION ID
			VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
			// An unknown version or one newer than the highest accepted gives null with an error,
			// so the caller must test for null before reading further.
			if (versionNumber == null) 
			{
				String errMsg = new StringBuilder("Format non reconnu : " ).append(formatVersion != null ? formatVersion : "null").toString();
				notif.addError(errMsg);
				return null;
			}
			if (VersionNumber.isStrictlyNewer(versionNumber,RvSystemDef.getHighestAcceptedVersionNumber()))
			{
				String errMsg = new StringBuilder("La version du fichier (")
						.append(versionNumber.toString())
						.append(") est incompatible avec la version actuelle de MySurvey.\nVeuillez mettre à jour l'application afin de charger ce fichier.")
						.toString();
				notif.addError(errMsg);
				return null ;
			}

			// Field order must mirror writeHeaderBinary exactly: project name, project id, int id,
			// group name, int colour, share user, user name, date, plus additional info for any
			// version other than v1.0.
			switch (formatVersion.toLowerCase()) 
			{
			case "v1.0":
			{
				mgr.setConfigurationItem("PROJECTNAME", dis.readUTF());
				mgr.setConfigurationItem("PROJECTID", dis.readUTF());
				mgr.setConfigurationItem("ID", dis.readInt());
				mgr.setConfigurationItem("NAME", dis.readUTF());
				int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
				mgr.setConfigurationItem("GROUPCOLOR",new Color (rgba[0],rgba[1],rgba[2],rgba[3]));
				mgr.setConfigurationItem("SHAREUSER", dis.readUTF());
				mgr.setConfigurationItem("USERNAME", dis.readUTF());
				mgr.setConfigurationItem("DATE",  dis.readUTF());
				break;
			}
			case "v1.1":
			default:
			{
				mgr.setConfigurationItem("PROJECTNAME", dis.readUTF());
				mgr.setConfigurationItem("PROJECTID", dis.readUTF());
				mgr.setConfigurationItem("ID", dis.readInt());
				mgr.setConfigurationItem("NAME", dis.readUTF());
				int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
				mgr.setConfigurationItem("GROUPCOLOR",new Color (rgba[0],rgba[1],rgba[2],rgba[3]));
				mgr.setConfigurationItem("SHAREUSER", dis.readUTF());
				mgr.setConfigurationItem("USERNAME", dis.readUTF());
				mgr.setConfigurationItem("DATE",  dis.readUTF());
				mgr.setConfigurationItem("ADDITIONAL INFO", dis.readUTF()); // i.e. "ignore root level"
				break;
			}
			}
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
		return mgr;
	}

	// ------------------------------------------------------------------------
	// Metrology convertor
	// ------------------------------------------------------------------------
	/** Writes the point as real coordinates (-x, z, y), relative to srcLocator if one is given */
	public static void writeCoordinatesBinaryMotorToReal(Points.Point3d P,RvLocator srcLocator,DataOutputStream data_out) { writeCoordinatesBinaryMotorToReal(P.x,P.y,P.z,srcLocator,data_out);}
	/**
	 * Same conversion for float points; the components are widened to double before the locator is
	 * applied.
	 */
	public static void writeCoordinatesBinaryMotorToReal(Points.Point3f P,RvLocator srcLocator,DataOutputStream data_out) { writeCoordinatesBinaryMotorToReal(P.x,P.y,P.z,srcLocator,data_out);}
	@SuppressWarnings("boxing")
	public static void writeCoordinatesBinaryMotorToReal(double px,double py,double pz,RvLocator srcLocator,DataOutputStream data_out)
	{
		// A locator first turns absolute motor coordinates into coordinates relative to it. Then
		// three floats (12 bytes) are written as -x, z, y; e.g. motor (1, 2, 3) is written as -1,
		// 3, 2.
		double x = px;
		double y = py;
		double z = pz;
		if (srcLocator != null)
		{
			Points.Point3d P = srcLocator.getRelativeCoordinates(px,py,pz);
			x = P.x;
			y = P.y;
			z = P.z;
		}
		try {
			data_out.writeFloat( (float)-x);
			data_out.writeFloat( (float)z);
			data_out.writeFloat( (float)y);
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); }
	}
	// Reverse of WriteBinaryCoordinatesMotorToReal
	public static Points.Point3f readCoordinatesBinaryRealToMotor(DataInputStream dis,String versionId)
	{
		// Returns null instead of a partial point when the three floats cannot be read.
		Points.Point3f result = new Points.Point3f();
		return ! readCoordinatesBinaryRealToMotor(dis,versionId,result) ? null : result;
	}

	public static Points.Point3f readCoordinatesBinaryRealToMotor(DataInputStream dis,String versionId,RvLocator srcLocator)
	{
		Points.Point3f result = new Points.Point3f();
		return ! readCoordinatesBinaryRealToMotor(dis,versionId,srcLocator,result) ? null : result;
	}

	public static boolean readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId, RvLocator srcLocator, Points.Point3f result)
	{
		try {
			// Undoes the write order: the floats -1, 3, 2 become x 1, z 3, y 2, giving motor (1,
			// 2, 3). A locator then turns relative coordinates back into absolute ones.
			result.x = - dis.readFloat();
			result.z = dis.readFloat();
			result.y = dis.readFloat();
			if (srcLocator != null)
			{
				srcLocator.toAbsoluteCoordinates(result);
			}
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); return false; }
		return true;
	}
	public static boolean readCoordinatesBinaryRealToMotor(DataInputStream dis,String versionId,Points.Point3f result) 
	{
		return readCoordinatesBinaryRealToMotor(dis,versionId,null,result);
	}


	/**
	 * Consumes exactly the 12 bytes of one coordinate record without converting it; read errors
	 * are only logged.
	 */
	public static void skipCoordinatesBinary(DataInputStream dis,String versionId)
	{
		try {
			dis.readFloat();
			dis.readFloat();
			dis.readFloat();
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); return ; }
	}


	// ------------------------------------------------------------------------
	// Metrology convertor
	// ------------------------------------------------------------------------

	public static String writeCoordinatesMotorToReal(Points.Point3d localP,int nbDecimals)
	{
		// The text overloads without a locator write absolute coordinates; those without a decimal
		// count use 4 decimals.
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z,nbDecimals,null);
	}
	public static String writeCoordinatesMotorToReal(Points.Point3f localP,int nbDecimals)
	{
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z,nbDecimals,null);
	}
	public static String writeCoordinatesMotorToReal(Points.Point3d localP,int nbDecimals,RvLocator srcLocator)
	{
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z,nbDecimals,srcLocator);
	}
	public static String writeCoordinatesMotorToReal(Points.Point3f localP,int nbDecimals,RvLocator srcLocator)
	{
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z,nbDecimals,srcLocator);
	}


	public static String writeCoordinatesMotorToReal(Points.Point3d localP)
	{
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z);
	}
	public static String writeCoordinatesMotorToReal(Points.Point3f localP)
	{
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z);
	}
	public static String writeCoordinatesMotorToReal(Points.Point3d localP,RvLocator srcLocator)
	{
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z,srcLocator);
	}
	public static String writeCoordinatesMotorToReal(Points.Point3f localP,RvLocator srcLocator)
	{
		return writeCoordinatesMotorToReal(localP.x,localP.y,localP.z,srcLocator);
	}
	public static String writeCoordinatesMotorToReal(double localX,double localY,double localZ)
	{
		return writeCoordinatesMotorToReal(localX,localY,localZ,null);
	}

	public static String writeCoordinatesMotorToReal(double localX,double localY,double localZ,int nbDecimals)
	{
		return writeCoordinatesMotorToReal(localX,localY,localZ,nbDecimals,null);
	}
	public static String writeCoordinatesMotorToReal(double localX,double localY,double localZ,RvLocator srcLocator)
	{
		return writeCoordinatesMotorToReal(localX,localY,localZ,4,srcLocator);
	}

	/** Writes the point as real coordinates "-x z y" rounded to nbDecimals, relative to srcLocator if one is given */
	public static String writeCoordinatesMotorToReal(double localX,double localY,double localZ,int nbDecimals,RvLocator srcLocator)
	{
		double x = localX;
		double y = localY;
		double z = localZ;
		if (srcLocator != null)
		{
			Points.Point3d P = srcLocator.getRelativeCoordinates(localX,localY,localZ);
			x = P.x;
			y = P.y;
			z = P.z;
		}

		// The values come out as "-x z y" separated by single spaces, matching
		// readCoordinatesRealToMotor. Rounding happens before negation, so x and its mirror round
		// the same way.
		return -RvUtil.round(x, nbDecimals) + " "
				+ RvUtil.round(z, nbDecimals) + " "
				+ RvUtil.round(y, nbDecimals);
	}
	@SuppressWarnings("boxing")
	public static String writeCoordinates(double x,double y,double z,int nbDecimals)
	{
		// Unlike the motor-to-real writers, this keeps the x y z order and signs unchanged.
		return RvUtil.round(x, nbDecimals) + " "
				+ RvUtil.round(y, nbDecimals) + " "
				+ RvUtil.round(z, nbDecimals);
	}


	// Reverse of WriteBinaryCoordinatesMotorToReal
	public static Points.Point3d readCoordinatesRealToMotor(String dataStr,RvLocator srcLocator)
	{
		// Splitting on a single space means doubled spaces create empty tokens; e.g. "1 2  3"
		// yields an empty third token, parsing fails and null is returned.
		String strSplit[] = dataStr.trim().split(" ");
		Points.Point3d result = new Points.Point3d();
		boolean bOk = readCoordinatesRealToMotor(strSplit,0,srcLocator,result);
		return bOk ? result : null;
	}

	public static Points.Point3d readCoordinatesRealToMotor(String dataStr)
	{
		return readCoordinatesRealToMotor(dataStr,null);
	}

	public static boolean readCoordinatesRealToMotor(String[] strSplit,int startingAt,RvLocator srcLocator, Points.Point3d result)
	{
		// Three tokens are needed from startingAt; e.g. with 3 tokens only startingAt 0 passes,
		// and any shorter array returns false without parsing.
		if (strSplit == null|| startingAt + 2 >= strSplit.length) return false;
		try 
		{
			// "-1 3 2" becomes x 1, z 3, y 2, i.e. motor (1, 2, 3); a locator then makes the point
			// absolute.
			result.x = - Double.parseDouble(strSplit[startingAt + 0].trim()); 
			result.y = Double.parseDouble(strSplit[startingAt + 2].trim());	
			result.z = Double.parseDouble(strSplit[startingAt + 1].trim());	
			if (srcLocator != null)
			{
				srcLocator.toAbsoluteCoordinates(result);
			}
		} catch (Exception e) { Rvlog.logger.debug(Rvlog.toString(e)); return false; };
		return true;
	}

	// ------------------------------------------------------------------------
	// Text header
	// ------------------------------------------------------------------------

	// Reads "TAG:: value" lines until the "HEADER END" tag or the end of the stream
	public static RvConfigurationManager readHeader(BufferedReader bufferedReader)
	{
		// Reads lines until "HEADER END" or the end of the stream; any lines after the end tag are
		// left in the reader for the caller.
		RvConfigurationManager mgr = new RvConfigurationManager();
		String line  ;
		String tmpSplit[];
		String dataStr = "";
		String tag = "";
		String dataSplit[];
		boolean bDone = false;
		try 
		{	
			while (bDone == false)
			{
				line = bufferedReader.readLine();
				if (line == null) 
				{
					bDone = true; break;
				}
				// Only a line that splits into exactly two parts keeps its value. "A::b::c" and a
				// line with no "::" both give an empty value, and the whole line without "::"
				// becomes the tag.
				tmpSplit = line.split("::");

				tag = tmpSplit[0];
				if (tmpSplit.length == 2) dataStr = tmpSplit[1]; 
				else dataStr = "";

				dataStr = dataStr.trim();
				switch (tag){
				case "PROJECTNAME":
					mgr.setConfigurationItem(tag, dataStr);
					break;
				// GROUPID and FATHER ID are stored as ints; a non-numeric value throws
				// NumberFormatException, which the IOException handler does not catch, so it
				// reaches the caller.
				case "GROUPID":
					mgr.setConfigurationItem("ID", Integer.parseInt(dataStr));
					break;
				case "FATHER ID":
					mgr.setConfigurationItem("FATHER ID", Integer.parseInt(dataStr));
					break;
				case "GROUPNAME":
					mgr.setConfigurationItem("NAME", dataStr);
					break;			
				case "GROUPCOLOR":
					// The colour value must hold four space-separated ints r g b a, e.g. "255 128
					// 0 255"; fewer tokens throw out of this method.
					dataSplit = dataStr.split(" ");
					int r = Integer.parseInt(dataSplit[0].trim());
					int g = Integer.parseInt(dataSplit[1].trim());
					int b = Integer.parseInt(dataSplit[2].trim());
					int a = Integer.parseInt(dataSplit[3].trim());
					mgr.setConfigurationItem("GROUPCOLOR", new Color(r,g,b,a));
					break;			
				case "PROJECTID":
					mgr.setConfigurationItem("PROJECTID", dataStr);
					break;					
				case "USERNAME":
					mgr.setConfigurationItem("USERNAME", dataStr);
					break;	
				case "SHAREUSER":
					mgr.setConfigurationItem("SHAREUSER", dataStr);
					break;					
				case "DATE":
					mgr.setConfigurationItem("DATE", dataStr);
					break;	
				case "HEADER END":	
					bDone = true;
					break;
				default:
					// Any unknown tag is kept as it is with its trimmed value, so extra header
					// entries are not lost.
					mgr.setConfigurationItem(tag, dataStr);
				}
			}
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return mgr;
	}

	/**
	 * Uses the current MSB file version and the "complete" internal format.
	 */
	@Nullable public static byte[] getBufferBinaryRV3D(RvDEItemGroup srcGroup, boolean bWithItems, boolean bIgnoreRootLevel,boolean bAsTreeStructure) { return getBufferBinaryRV3D(srcGroup,bWithItems,bIgnoreRootLevel,bAsTreeStructure,RvSystemDef.get_Version_File_MSB(),"complete"); }
	public static byte[] getBufferBinaryRV3D(RvDEItemGroup srcGroup, boolean bWithItems, boolean bIgnoreRootLevel,boolean bAsTreeStructure,String versionId, String format) 
	{
		// Serializes into memory only: no file, no attached-file copy, no progress and no
		// transient reset. A null group gives null, and the empty share user makes the header fall
		// back to the current user name.
		if (srcGroup == null) return null;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final CountingDataOutputStream ctdos =  new CountingDataOutputStream(baos);
		saveBinary(ctdos,srcGroup,bWithItems,"",versionId,format,RvAppState.getCurrent(),null,null,bIgnoreRootLevel,false,null,false/*transient*/,false,bAsTreeStructure);
		return baos.toByteArray();
	}
	/** parameter class which takes primitives & functions to handle the modification of an RvDEItemGroup 
	 * 	e.g. when copying a group to another **/
	public static class DrawParams
	{
		/**
		 * A null Boolean leaves that view flag unchanged on items. For groups, all three values go
		 * to setDisplaySettings in the order POV, TOP, 3D, while the other two settings are passed
		 * as null.
		 */
		public Boolean in3D;
		public Boolean inPOV;
		public Boolean inTOP;
		public boolean fireEvents;
		public void apply(final @NotNull RvDEElement elem)
		{
			if (elem instanceof RvDEItem)
			{
				RvDEItem item = (RvDEItem) elem;
				if (in3D != null) item.setDrawnOn3DView(in3D, fireEvents);
				if (inPOV != null) item.setDrawnOnPovView(inPOV, fireEvents);
				if (inTOP != null) item.setDrawnOnTopView(inTOP, fireEvents);
			}
			else if (elem instanceof RvDEItemGroup)
			{
				RvDEItemGroup group = (RvDEItemGroup) elem;
				group.setDisplaySettings(inPOV, inTOP, in3D, null,null,fireEvents);
			}
		}
	}
	/** 
	 * @param srcCol can be set to null
	 */
	@SuppressWarnings("boxing")
	@Nullable public static RvDEItemGroup addToDEBufferBinaryRV3D(byte[] bytes,
			RvDEItemGroup destGroup,
			Color srcCol,
			boolean bAllowTexture,
			File srcAttachedFileDir,
			@Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> attachedDataMap,
			boolean bReadOnly,
			DrawParams drawParams,
			String copyGroupName,
			@Nullable IRvNotifProgress notif)
	{
		// A null destination or buffer gives null before any group is created; progress starts at
		// 0 when a notifier is given.
		if (destGroup == null || bytes == null) return null;
		if (notif != null) { notif.setPercent(0f);}
		
		RvAppState appState  =  RvAppState.getCurrent();
		// Create a buffered reader to simulate a file
		CountingDataInputStream ctdis = new CountingDataInputStream(new ByteArrayInputStream(bytes));
		try 
		{
			RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(appState,destGroup.getRelatedProject(),"",notif);
			ParamsLoader mgr = new ParamsLoader();
			// Copies are always stored in the database, and attached files are taken from
			// srcAttachedFileDir and placed in the destination project's DE directory, when a
			// project exists.
			mgr.bStoreInDB = true;
			mgr.fatherGroupNode = destGroup.getGroupStructureNode();
			mgr.col = srcCol;
			mgr.srcAttachedFilesPath = srcAttachedFileDir != null ? srcAttachedFileDir.toPath() : null;
			mgr.destAttachedFilesPath = destGroup.getRelatedProject() != null ? Paths.get(destGroup.getRelatedProject().getDEDirectory()) : null;
			mgr.bAllowTexture = bAllowTexture;
			mgr.attachedDataMap = attachedDataMap;
			// 2.a.création d'un nouveau groupe
			RvGroupStructureNode dest = destGroup.getGroupStructureNode(); // on copie dans le dossier destination
			// A new group named copyGroupName is created under destGroup, added and stored, and
			// GROUP_ADDED is fired before parsing, so the parsed contents go into this new group
			// rather than into destGroup itself.
			RvGroupStructureNode rootGroupNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), copyGroupName , dest, true,true, new Date()); // make copied group with copyGroupName
			RvDEItemGroup copiedGroup = rootGroupNode.getItemGroup();
			mgr.highestLevelGroup=copiedGroup; 
			RvGroupStructure groupStructure = dest.relatedDE().getGroupStructure();
			groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, rootGroupNode,false);

			// 2.b.Assign the manager
			loader.setConfigurationManager(mgr);
			// 2.c.Assign the buffered reader
			loader.parseObjectStreamBinary(ctdis); // parses the rest of the buffer
			//
			ImportFinalizer importParams = new ImportFinalizer(copiedGroup, 
					null, 
					GroupFileFormat.MSZ, 
					true, 
					mgr.bStoreInDB, 
					false, false, false, //bAddTransientData | bWriteTransientData
					destGroup.getGroupStructureNode(), 
					null, 
					bReadOnly, 
					true, 
					bytes, 
					false, 
					loader.getInputFileInternalFormat(), 
					loader.getInputFileVersionId(),
					null);
			// The finalizer's result is not checked here. stripUncopyables runs next, and the draw
			// parameters are applied last so they override whatever the parsed data set.
			importParams.finalizeImportAttributes();
			copiedGroup.stripUncopyables();
			if ( drawParams != null ) drawParams.apply(copiedGroup );
			if ( notif != null ) notif.addInfo("Group successfully copied");
			return copiedGroup;
		} catch (Exception e) 
		{ 
			// Any failure during loading or finalization is logged and turns into a null result.
			Rvlog.logger.error(new StringBuilder("Error thrown during Copy Group : ").append(copyGroupName).toString());
			Rvlog.logger.error(Rvlog.toString(e)); 
		};
		return null;
	}
	// ------------------------------------------------------------------------
	// READ BINARY METHODS
	// ------------------------------------------------------------------------

	public static float readFloat(DataInputStream dis,String key) throws Exception
	{ 
		// Each helper reads exactly one big-endian primitive or modified-UTF string and lets read
		// errors reach the caller, unlike the coordinate readers, which swallow them.
		return dis.readFloat();
	}

	public static double readDouble(DataInputStream dis,String key) throws Exception
	{ 
		return dis.readDouble();
	}
	public static int readInt(DataInputStream dis,String key) throws Exception
	{ 
		return dis.readInt();
	}
	public static long readLong(DataInputStream dis,String key) throws Exception
	{ 
		return dis.readLong();
	}
	public static boolean readBoolean(DataInputStream dis,String key) throws Exception
	{ 
		return dis.readBoolean();
	}
	public static String readUTF(DataInputStream dis,String key) throws Exception
	{ 
		return dis.readUTF();
	}

}// end class RvIoBinaryRV3D
