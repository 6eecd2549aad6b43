/*
 * Static helpers for everyday file-system work: finding files by extension, creating, emptying and
 * deleting folders, copying and moving files and trees, keeping sibling backup copies, comparing
 * folder trees, building and cleaning names and paths, and making temporary folders. Most methods
 * report failure by returning false, null or an empty list and log the cause through Rvlog; a few
 * throw IOException or an error instead. The two-file copy helpers take the destination first and
 * the source second, and the backup, restore and move fallbacks depend on that order. Methods with
 * a prompt flag show JOptionPane dialogs, so they block the calling thread until the user answers.
 */
package util;

import io.util.FileFinder;
import io.util.RvUtilFormat;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.text.RvUtilText;

public class RvUtilFile {

	/**
	 * An empty path, which the platform resolves against the current working directory.
	 */
	public static final Path	PATH_EMPTY	= Paths.get( "" );
	public static final File	FILE_EMPTY	= new File( "" );

	/**
	 * Throwing here means the class cannot be created even by reflection; every member is static.
	 */
	private RvUtilFile() {
		throw new IllegalStateException( "Utility class" );
	}

	/**
	 * Only non-directory entries add to the count, because a directory contributes just what lies
	 * under it. For example, a folder holding one file and one empty subfolder gives 1.
	 */
	public static long countFilesAndFoldersRecursively(File folder) {
		long ret = 0;
		// safeListFiles returns an empty array for a missing folder, a plain file or an unreadable
		// folder, so the recursion needs no null check.
		for (File child : safeListFiles( folder )) {
			if (child.isDirectory()) {
				ret += countFilesAndFoldersRecursively( child );
			}
			else
				ret++;
		}
		return ret;
	}

	public static List<File> getFilesByExt(File fileDir, IRvFileExt ext) {
		// Searches only the folder's direct children.
		return findFilesByExt( fileDir, ext, false );
	}

	public static List<File> findFilesByExt(File fileDir, IRvFileExt ext, boolean bRecursive) {
		if (fileDir == null) return Collections.emptyList();
		return findFilesByExt( fileDir.toPath(), ext, bRecursive );
	}

	public static List<File> findFilesByExt(Path fileDir, IRvFileExt ext) {
		return findFilesByExt( fileDir, ext, false );
	}

	@NotNull
	public static List<File> findFilesByExt(Path fileDir, IRvFileExt ext, boolean bRecursive) {
		// Same search as findPathsByExt, with each match turned into a File.
		return findPathsByExt( fileDir, ext, bRecursive, Path::toFile );
	}

	@NotNull
	public static List<Path> findPathsByExt(Path fileDir, IRvFileExt ext, boolean bRecursive) {
		return findPathsByExt( fileDir, ext, bRecursive, Function.identity() );
	}

	@NotNull
	public static <T> List<T> findPathsByExt(Path fileDir, IRvFileExt ext, boolean bRecursive, @NotNull Function<Path, T> mapper) {
		// Returns an empty list for null, missing or non-directory input before any walk starts.
		if (!RvUtilFile.isExistingDirectory( fileDir )) return Collections.emptyList();

		// A depth of 1 visits the start folder and its direct children, and Integer.MAX_VALUE
		// visits the whole tree. The start folder itself is also offered to the extension filter.
		int maxValue = bRecursive ? Integer.MAX_VALUE : 1;
		try (Stream<Path> s = java.nio.file.Files.walk( fileDir, maxValue )) {
			// The extension predicate runs before the mapper, so the mapper only sees matching
			// paths.
			return s.filter( ext.asPathPredicate() )
			        .filter( Objects::nonNull )
			        .map( mapper )
			        .collect( Collectors.toList() );
		} catch (Exception e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
			return Collections.emptyList();
		}
	}

	public static boolean isEmptyFolder(File folder) {
		// A missing path or a plain file counts as not empty, so false does not prove the folder
		// has content.
		if ((!folder.exists()) || (!folder.isDirectory())) return false;
		if (folder.list().length == 0)
			return true;
		else
			return false;
	}

	/** Given "filename.ext", returns "filename" */
	public static String getBaseName(String fileNameWithExt) {
		// Only the last extension is dropped and any folder part is removed. For example,
		// "dir/a.tar.gz" gives "a.tar".
		return FilenameUtils.getBaseName( fileNameWithExt );
	}

	/**
	 * Deletes everything under the folder but keeps the folder itself. Subfolders are emptied
	 * first so that their own delete can succeed.
	 */
	public static void cleanFolderRecursively(@NotNull File folder, @Nullable Consumer<Integer> cons) {
		if (folder == null) return;
		File[] listFiles = safeListFiles( folder );
		for (File child : listFiles) {
			if (child.isDirectory()) {
				cleanFolderRecursively( child, cons );
			}
			// The result of delete is ignored, so a file that stays behind does not stop the loop
			// or show up in the result.
			child.delete();
		}
		// The consumer gets the number of direct children listed, not the number actually deleted
		// and not the count in nested folders.
		if (cons != null) cons.accept( listFiles.length );
	}

	public static void cleanDirectory(Path pathRoot) {
		File folderExisting = pathRoot.toFile();
		// A missing folder is left missing and no error is logged.
		if (!folderExisting.exists()) return;
		try {
			FileUtils.cleanDirectory( folderExisting );
		} catch (IOException e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
	}

	public static String fileName(String s) {
		return fileName( Paths.get( s ) );
	}

	@NotNull
	public static String fileName(Path p) {
		if (p == null) return "";
		// getFileName is null for a root path such as "/", so this line expects a path that has a
		// name.
		return p.getFileName().toString();
	}

	public static String baseName(Path p) {
		// For example, "/x/report.final.txt" gives "report.final".
		return getBaseName( fileName( p ) );
	}

	public static boolean isAvailableForWriting(String destPathStr) {
		File destFile = new File( destPathStr );
		// Opening the stream in append mode creates a missing file but leaves an existing one's
		// content untouched.
		try (FileOutputStream outFile = new FileOutputStream( destFile, true );) {
			// attempting to open the file for writing
		} catch (Exception e1) {
			return false;
		}
		return true;
	}

	public static boolean copyFolder(File folderSrc, File folderDest, boolean bRecursive) {
		// Only the source has to be an existing directory here; the destination is created where
		// needed.
		if ((folderSrc == null) || (!folderSrc.isDirectory()) || (folderDest == null)) {
			Rvlog.logger.error( "Both source and dest must be directories." );
			return false;
		}
		try {
			// The recursive mode copies the whole tree in one call. The other mode copies only the
			// top-level files and skips subfolders entirely.
			if (bRecursive) {
				FileUtils.copyDirectory( folderSrc, folderDest );
			}
			else {
				Path pathDest = folderDest.toPath();
				// The destination folder has to exist before files can be copied into it by name.
				if (!RvUtilFile.ensureFolderExists( pathDest ))
					return false;
				File[] files = safeListFiles( folderSrc );
				for (File fileSrc : files) {
					if (fileSrc.isDirectory())
						continue;
					File fileDest = pathDest.resolve( fileSrc.getName() ).toFile();
					FileUtils.copyFile( fileSrc, fileDest );
				}
			}
		} catch (IOException e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
			return false;
		}
		return true;
	}

	/**
	 * Uses the two-argument File overload, which copies recursively by hand rather than through
	 * FileUtils.
	 */
	public static boolean copyFolder(Path source, Path destination) {
		return RvUtilFile.copyFolder( source.toFile(), destination.toFile() );
	}

	/**
	 * Copies a single file or a whole tree. Directories are rebuilt level by level, and the first
	 * child that fails ends the copy, leaving a partial copy behind.
	 */
	public static boolean copyFolder(File source, File destination) {
		if (!source.exists()) return false;

		if (source.isDirectory()) {
			// The mkdirs result is not checked; if the folder cannot be made, the first file copy
			// below fails instead.
			if (!destination.exists())
				destination.mkdirs();

			String[] files = source.list();
			for (String file : files) {
				File srcFile = new File( source, file );
				File destFile = new File( destination, file );
				if (!copyFolder( srcFile, destFile )) return false;

			}
		} else {
			try {
				// Files overwrite existing targets, but file attributes are not copied, unlike
				// copyFile.
				Files.copy( source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING );
				return true;
			} catch (IOException e) {
				Rvlog.logger.error( "error in copyFolder" );
				Rvlog.logger.error( Rvlog.toString( e ) );
				return false;
			}
		}
		return true;
	}

	public static boolean moveFolder(Path dirSrc, Path dirDest, boolean bOverwrite) {
		return moveFolder( dirSrc.toFile(), dirDest.toFile(), bOverwrite );
	}

	/**
	 * warning: not (necessarily) symlink safe. bOverwrite deletes the dest folder without warning
	 */
	public static boolean moveFolder(File source, File destination, boolean bOverwrite) {
		try {
			// With overwrite on, an existing destination is deleted first; if that delete fails,
			// nothing is moved. Without overwrite, FileUtils.moveDirectory refuses an existing
			// destination, so the call ends in the catch and returns false.
			if (bOverwrite && destination.exists())
				if (!deleteDirNotSymLinks( destination.toPath(), true ))
					return false;
			FileUtils.moveDirectory( source, destination );
		} catch (Exception e) {
			Rvlog.logger.error( e.getMessage() );
			return false;
		}
		return true;
	}

	/** Moves/renames a file to the target name/path. If that fails and bCopyIfFail, copies the file to the target instead */
	public static boolean moveFile(@NotNull Path source, @NotNull Path target, boolean bCopyIfFail) { return moveFile( source, target, bCopyIfFail, StandardCopyOption.REPLACE_EXISTING ); }

	public static boolean moveFile(@NotNull Path source, @NotNull Path target, boolean bCopyIfFail, CopyOption... options) {
		// Null or empty paths are rejected before any file-system call.
		if ((RvUtil.isNullOrEmpty( source )) || (RvUtil.isNullOrEmpty( target ))) return false;
		try {
			// With the default REPLACE_EXISTING option, an existing target is overwritten.
			Files.move( source, target, options );
			return true;
		} catch (IOException e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
			// The fallback copy leaves the source in place, so after a fallback both files exist.
			// copyFile takes the target first.
			if (bCopyIfFail)
				return copyFile( target.toFile(), source.toFile() );
			else
				return false;
		}
	}

	/**
	 * A null File fails here with a NullPointerException before the null check in the Path
	 * overload is reached.
	 */
	public static boolean ensurePathToFileExists(File file) { return RvUtilFile.ensurePathToFileExists( file.toPath() ); }

	public static boolean ensurePathToFileExists(Path file) {
		if (file == null) {
			Rvlog.logger.error( "NULL file specified." );
			return false;
		}

		// getParent is null for a bare file name such as "a.txt", which ensureFolderExists treats
		// as failure.
		Path folderParent = file.getParent();

		return ensureFolderExists( folderParent );
	}

	public static boolean ensureFolderExists(Path folder) {
		return ensureFolderExists( folder, false );
	}

	public static boolean ensureFolderExists(@Nullable Path folder, boolean bPrompt) {
		if (folder == null) {
			return false;
		} else if (folder.toFile().exists()) {
			return true;
		} else if (bPrompt) {
			int res = JOptionPane.showConfirmDialog( null, RvTranslation.getString( "RvAppState.ttc.folderDNE", folder ), RvTranslation.getString( "RvAppState.ttc.folderDNE.title" ), JOptionPane.YES_NO_OPTION );
			// An answer of 1 is JOptionPane's No and stops before anything is created.
			if (res == 1) return false;
		}

		// mkdirs also creates any missing parent folders along the way.
		if (folder.toFile().mkdirs()) return true;
		String sMess = RvTranslation.getString( "RvAppState.ttc.createfolder.failed", folder );
		Rvlog.logger.error( sMess );
		if (bPrompt) {
			JOptionPane.showMessageDialog( null, sMess, RvTranslation.getString( "RvAppState.ttc.createfolder.title" ), JOptionPane.ERROR_MESSAGE );
		}
		return false;
	}

	public static boolean isExistingEmptyDirectory(@Nullable Path path) {

		if (path == null) return false;

		File f = path.toFile();
		// isDirEmpty already checks for a directory, so the first two checks only guard against a
		// missing path.
		if ((f.exists()) && (f.isDirectory()) && RvUtilFile.isDirEmpty( path ))
			return true;
		return false;
	}

	public static boolean isExistingDirectory(@Nullable Path path) {
		if (path == null) return false;
		File f = path.toFile();
		// A missing path gives false, because File.isDirectory is false for anything that does not
		// exist.
		return f.isDirectory();
	}

	public static boolean isExistingFile(@Nullable Path path) {
		if (path == null) return false;
		File f = path.toFile();
		return f.isFile();
	}

	public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bPrompt, @Nullable Component parent) {
		// Never deletes symbolic links and never removes the folder itself.
		return ensureEmptyDirectory( folder, false, false, bPrompt, parent );
	}

	public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bPrompt) {
		return ensureEmptyDirectory( folder, false, false, bPrompt );
	}

	/**
	 * bPrompt: if the folder ISN'T empty, prompt to delete its contents
	 */
	public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bDeleteSymLinks, boolean bDeleteTop, boolean bPrompt) { return ensureEmptyDirectory( folder, bDeleteSymLinks, bDeleteTop, bPrompt, null ); }

	public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bDeleteSymLinks, boolean bDeleteTop, boolean bPrompt, @Nullable Component parent) {
		if (folder == null) return false;
		// A root path equals its own getRoot(), so refusing it keeps a whole drive from being
		// emptied.
		if (folder.equals( folder.getRoot() )) {
			Rvlog.logger.error( "Safety check prevents deleting a root dir, " + folder );
			return false;
		}

		File f = folder.toFile();
		if (!f.exists()) {
			// With bDeleteTop the caller wants the folder gone, so a missing folder already counts
			// as success; otherwise it is created.
			if (bDeleteTop)
				return true;
			else
				return f.mkdirs();
		}
		if (!f.isDirectory()) {
			Rvlog.logger.error( "ensureEmptyDirectory: '" + folder + "' is not a directory!" );
			return false;
		}

		if (RvUtilFile.isDirEmpty( folder )) {
			// When the top folder is to be removed, an empty folder is deleted here. The delete
			// result is ignored and true is returned anyway.
			if (bDeleteTop) deleteDirNotSymLinks( folder, true );
			return true;
		}

		if (bPrompt) {
			String question = bDeleteTop ? RvTranslation.getString( "RvUtilFile.ensureEmptyFolder.deleteFolder" ) : RvTranslation.getString( "RvUtilFile.ensureEmptyFolder.deleteContent" );
			int res = JOptionPane.showConfirmDialog( parent, RvTranslation.getString( "RvUtilFile.ensureEmptyFolder.containsFiles", folder ) + "\n" + question, RvTranslation.getString( "RvUtilFile.ensureEmptyFolder.title" ), JOptionPane.YES_NO_OPTION );
			// Any answer other than Yes, including closing the dialog, leaves the folder
			// untouched.
			if (res != JOptionPane.YES_OPTION) return false;
		}

		try {
			// The FileUtils calls remove the contents of linked folders as well. The else branch
			// skips symbolic links and always keeps the top folder, whatever bDeleteTop says.
			if (bDeleteSymLinks) {
				if (bDeleteTop)
					FileUtils.deleteDirectory( f );
				else
					FileUtils.cleanDirectory( f );
				return true;
			} else {
				if (deleteDirNotSymLinks( folder, false )) return true;
			}
		} catch (IOException e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		// This error dialog appears even when bPrompt is false, so a failed delete always
		// interrupts the user.
		JOptionPane.showMessageDialog( null, "Output directory \"" + folder + "\" could NOT be deleted!\nCheck that no other programs are using any contained files and try again.", "Directory in use", JOptionPane.ERROR_MESSAGE );
		return false;
	}


	@NoDiscard
	public static boolean deleteFile(@Nullable Path pathFile) {
		if (pathFile == null) return false;
		try {
			// A path that is missing, or that is a directory, is skipped and still reports true.
			// Only a failed delete of an existing file returns false.
			if (isExistingFile( pathFile )) Files.delete( pathFile );
			return true;
		} catch (IOException e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		return false;
	}

	@NoDiscard
	public static boolean deleteFile(@Nullable File file) {
		if (file == null) return false;
		return deleteFile( file.toPath() );
	}

	@NoDiscard
	public static boolean deleteFileIfExists(@Nullable File file) {
		if (file == null) return false;
		// Directories are refused so that only plain files are ever removed here. A file that is
		// already absent counts as success.
		if (file.isDirectory()) return false;
		if (!file.exists()) return true;

		try {
			Files.delete( file.toPath() );
			return true;
		} catch (IOException e) {
			// A failed delete is logged at debug level only, so callers must rely on the return
			// value.
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		return false;
	}

	// Will not follow Symbolic link
	public static boolean deleteDirNotSymLinks(@NotNull Path path, boolean bDeleteTop) {
		File file = path.toFile();

		// File.exists follows links, so a dangling link at the top is treated as already gone.
		if (!file.exists()) return true;

		// listFiles returns null for a plain file, so a file skips the loop and is deleted as the
		// top entry.
		File[] contents = file.listFiles();
		boolean bSuccess = true;

		if (contents != null) {
			for (File f : contents) {
				// Symbolic links among the children are neither followed nor removed. A folder
				// that still holds such a link cannot be deleted, which turns the result false.
				if (!Files.isSymbolicLink( f.toPath() ))
					if (!deleteDirNotSymLinks( f.toPath(), true )) bSuccess = false;
			}
		}
		try {
			// Files.delete only removes empty folders, so every child has to be deleted before
			// this call.
			if (bDeleteTop) Files.delete( path );
		} catch (IOException ex) {
			bSuccess = false;
		}
		if (!bSuccess) {
			Rvlog.logger.error( "Could not delete file/directory " + path );
		}
		return bSuccess;
	}

	/** if file exists, deletes it, if file path (directories above) does not exist, creates them. */
	public static boolean createEmptyFile(File file) throws IOException {
		if (file.exists()) {
			// Deleting an existing file first makes createNewFile below return true for it.
			Files.delete( file.toPath() );
		} else {
			// The parent folders are only created when the file is missing.
			if (!ensurePathToFileExists( file.toPath() )) return false;
		}
		return file.createNewFile();
	}

	public static String getBackupName(String sNameFile, boolean bAfter) {
		// For example, "a.txt" gives "a.txt" followed by the backup extension, while the other
		// branch puts that extension before ".txt".
		if (bAfter)
			return sNameFile + RvUtilFormat.EXT_BAK.getDotExt();
		else
			return RvUtilFile.appendBeforeExtension( sNameFile, RvUtilFormat.EXT_BAK.getDotExt() );
	}

	/**
	 * RtnStr = "FileBase + sAppend + FileExt"<br>
	 * example: FolderA/sheep.doc , ".backup" -> "sheep.backup.doc"
	 */
	public static String appendBeforeExtension(String sNameFile, String sAppend) {
		// getBaseName drops any folder part, so the returned name never includes the folder of the
		// input.
		String sBase = FilenameUtils.getBaseName( sNameFile );
		String sExt = FilenameUtils.getExtension( sNameFile );
		// A name without an extension gets no trailing dot. For example, "notes" with ".backup"
		// gives "notes.backup".
		return sBase + sAppend + (sExt.isEmpty() ? "" : "." + sExt);
	}

	/** Example: Base: foo.bar, Append: ".baz" -> "foo.baz.bar" */
	@Nullable
	public static Path appendBeforeExtension(@Nullable Path path, String sAppend) {
		if (path == null) return null;
		String sFilename = appendBeforeExtension( path.getFileName().toString(), sAppend );
		// A bare file name has no parent, so it is returned relative, like the input.
		if (path.getParent() == null) return Paths.get( sFilename );
		return path.getParent().resolve( sFilename );
	}

	/** bAfter: the backup extension is appended after the file name, otherwise it is inserted before the extension */
	@Nullable
	public static File getBackup(File filePath, boolean bAfter) {
		if (filePath == null) return null;
		String sFilenameBak = RvUtilFile.getBackupName( filePath.getName(), bAfter );
		// resolveSibling keeps the backup in the same folder as the original.
		return filePath.toPath().resolveSibling( sFilenameBak ).toFile();
	}

	@Nullable
	public static File ensureBackupExists(int iBackup, @NotNull File fileOrig, File fileBackup, Consumer<String> callbackTextOut) throws IOException {
		Rvlog.logger.debug( "Creating backup file: " + fileBackup );
		// Each of these three failures throws rather than returning null, which the wrapper
		// overload below turns into a logged null.
		if ((fileOrig == null) || (fileBackup == null) || (!fileOrig.exists()))
			throw new IOException( "Cannot backup file: " + fileOrig + " to " + fileBackup );

		boolean bCreateCopy = true;
		// Only iBackup equal to 1 keeps an existing backup. Every other value, such as the 0
		// passed by ensureBackupExists(File), copies over it again.
		if (iBackup == 1) // if only ONE backup required,
			bCreateCopy = !fileBackup.exists(); // check if one already exists before inserting new one
		if (bCreateCopy) {
			if (callbackTextOut != null) callbackTextOut.accept( "Creating backup: " + fileBackup.toString() );
			// copyFile takes the destination first, so this copies the original onto the backup.
			if (!copyFile( fileBackup, fileOrig )) return null;
		} else {
			if (callbackTextOut != null) callbackTextOut.accept( "Retaining existing backup: " + fileBackup.toString() );
		}
		return fileBackup;
	}

	public static boolean renameToBackup(File fileOrig) {
		if (fileOrig == null) return false;
		File fileBackup = getBackup( fileOrig, false );
		// Returns whatever File.renameTo reports, which can fail if the backup name is already
		// taken.
		return fileOrig.renameTo( fileBackup );
	}

	@Nullable
	public static File ensureBackupExists(File fileOrig) { return RvUtilFile.ensureBackupExists( fileOrig, false ); }

	@Nullable
	public static File ensureBackupExists(File fileOrig, boolean bAfter) { return ensureBackupExists( 0, fileOrig, null, bAfter ); }

	@Nullable
	public static File ensureBackupExistsOnce(File fileOrig, boolean bAfter) { return ensureBackupExists( 1, fileOrig, null, bAfter ); }

	/**
	 *
	 * @param iBackup
	 *           - 1 backup only if no existing backup exists, otherwise always backup
	 * @param fileOrig
	 *           - can be null
	 * @return the backup file, or null on failure
	 *
	 */
	@Nullable
	public static File ensureBackupExists(int iBackup, File fileOrig, Consumer<String> callbackTextOut, boolean bAfter) {
		try {
			// getBackup returns null for a null original, which makes the inner overload throw, so
			// a null original ends as a logged null here.
			return ensureBackupExists( iBackup, fileOrig, getBackup( fileOrig, bAfter ), callbackTextOut );
		} catch (IOException e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		return null;
	}

	public static boolean restoreFromBackup(File fileOrig) { return restoreFromBackup( fileOrig, false ); }

	public static boolean restoreFromBackup(File fileOrig, boolean bAfter) {
		if (fileOrig == null) {
			Rvlog.logger.error( "restoreFromBackup null input!" );
			return false;
		}
		// Uses the same naming rule as ensureBackupExists, so bAfter has to match the value used
		// when the backup was made.
		File fileBackup = RvUtilFile.getBackup( fileOrig, bAfter );
		Rvlog.logger.debug( "Restoring file: " + fileOrig + "\nfrom backup: " + fileBackup );
		// Copies the backup over the original; the destination comes first.
		return RvUtilFile.copyFile( fileOrig, fileBackup );
	}

	public static void restoreBlankFiles(File... files) throws IOException {
		for (File f : files) {
			// File.length is 0 for a missing file as well, so missing files also trigger a restore
			// attempt.
			if ((f != null) && (f.length() == 0)) {
				Rvlog.logger.error( f + "exists but is empty, attempting to restore from backup." );
				// Checking the length again after the copy catches a backup that was itself empty.
				if (!RvUtilFile.restoreFromBackup( f ) || (f.length() == 0))
					throw new IOException( "Could not restore missing " + f + "from backup!" );
			}
		}
	}

	@NoDiscard
	public static boolean copyFile(File fileDest, File fileSource) { return copyFile( fileDest.toPath(), fileSource.toPath() ); }

	@NoDiscard
	public static boolean copyFile(Path pathDest, Path pathSource) {
		try {
			// The source's attributes, such as the last-modified time, are carried over. Any
			// failure, including a missing source, returns false.
			Files.copy( pathSource, pathDest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES );
			return true;
		} catch (Exception e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
			return false;
		}
	}

	/** makes sure you end up with a file of name srcFile in folder destFolderPath */
	public static boolean copyFileToDir(File srcFilePath, Path destFolderPath) {
		try {
			// Any exception from the helper, including one thrown for a null path, is logged and
			// reported as false.
			return RvUtilFile.copyFileToDirAndCreateDestination( srcFilePath, destFolderPath.toFile() );
		} catch (Exception e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
			return false;
		}
	}

	public static boolean copyFileAndCreateDestination(File source, File dest) {
		if (dest == null) return false;
		// Creates dest's parent folder if needed, then copies source to dest under dest's own name.
		// Copying a.txt to dir/b.txt produces dir/b.txt.
		if (!ensurePathToFileExists( dest )) return false;
		// The destination comes first here too.
		return copyFile( dest, source );
	}

	/** like {@link FileUtils#copyFileToDirectory}, but creates the destination if it doesn't exist */
	public static boolean copyFileToDirAndCreateDestination(File source, File destinationFolder) {
		// For example, copying "a/x.txt" into "b" first creates "b" if needed, then targets
		// "b/x.txt".
		if (!ensureFolderExists( destinationFolder.toPath() )) return false;
		File destinationFile = destinationFolder.toPath().resolve( source.getName() ).toFile();
		// The check compares paths as they were written, not as canonical paths, so the same file
		// named two different ways is still copied onto itself.
		if (destinationFile.equals( source )) {
			Rvlog.logger.warn( String.format( "Copy Source and Dest files are the same!%n%s", source ) );
			return true;
		}

		try {
			// A missing destination is created empty first; if that fails, the method gives up
			// before copying.
			if ((!destinationFile.exists()) && (!destinationFile.createNewFile())) return false;
			FileUtils.copyFileToDirectory( source, destinationFolder );
		} catch (IOException e) {
			Rvlog.logger.error( String.format( "Source: %s%nDest: %s%n%s", source, destinationFolder, Rvlog.toString( e ) ) );
			return false;
		}
		return true;
	}

	public static boolean ensureEmptyFile(@NotNull File fileTruncate) {
		// An existing file keeps its identity and is only emptied; a missing one is created
		// together with its folders.
		if (fileTruncate.exists())
			return RvUtilFile.truncateFileToZero( fileTruncate );
		else
			return RvUtilFile.ensureFileExists( fileTruncate );
	}

	public static boolean ensureFileExists(File fileCreate) {
		try {
			if (!ensurePathToFileExists( fileCreate.toPath() )) return false;
			// The createNewFile result is ignored, so a file that already exists also gives true.
			fileCreate.createNewFile();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean truncateFileToZero(File toCreate) {
		// Opening without append mode truncates the file to zero bytes, and the empty flush writes
		// nothing.
		try (FileOutputStream fos = new FileOutputStream( toCreate, false )) {
			fos.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks if directory is empty. If it does not exist or is not a directory -> FALSE
	 *
	 * @param path
	 *           - folder to check
	 * @return - TRUE if directory is empty
	 */
	public static boolean isDirEmpty(Path path) {
		// Asking for a missing path or a file therefore also gives false.
		if ((path == null) || (!path.toFile().isDirectory())) return false;
		try (Stream<Path> entries = java.nio.file.Files.list( path )) {
			// Only the first entry is read, so a large folder is not listed in full.
			return !entries.findFirst().isPresent();
		} catch (IOException e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		return false;
	}

	public static boolean bothExist(File dir1, File dir2) {
		// An empty path is rejected before the existence checks.
		if ((RvUtil.isNullOrEmpty( dir1 )) || (RvUtil.isNullOrEmpty( dir2 ))) return false;
		if (!dir1.exists() || !dir2.exists()) return false;
		return true;
	}

	public static List<File> getFlatFilesRecusrively(File dir) {
		final List<File> vFiles = new ArrayList<>();
		if (RvUtil.isNullOrEmpty( dir )) return vFiles;
		try {
			// walkFileTree does not follow symbolic links by default, so linked folders are not
			// searched.
			Files.walkFileTree( dir.toPath(), new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					if (attrs.isRegularFile()) vFiles.add( file.toFile() );
					return super.visitFile( file, attrs );
				}
			} );
		} catch (IOException e) {
			Rvlog.logger.info( Rvlog.toString( e ) );
		}
		return vFiles;
	}

	/**
	 * Compares 2 lists of files to see if all names and sizes are the same. Both lists are sorted first.
	 */
	protected static boolean nameAndSizeEquals(List<File> fileList1, List<File> fileList2) {
		// Different counts are rejected before the lists are sorted.
		if (fileList1.size() != fileList2.size()) {
			Rvlog.logger.error( String.format( "Paths have different number of recursive files: %d vs. %d", fileList1.size(), fileList2.size() ) );
			return false;
		}

		// Sorting happens in place on the caller's lists. folderContentEquals depends on this,
		// because it compares contents pairwise in the order left behind here.
		Collections.sort( fileList1 );
		Collections.sort( fileList2 );

		for (int i = 0; i < fileList1.size(); i++) {
			File file1 = fileList1.get( i );
			File file2 = fileList2.get( i );
			// Only file names are compared, not paths relative to each root, so the same names
			// sitting in different subfolders can still match.
			if (!file1.getName().equals( file2.getName() )) {
				Rvlog.logger.error( String.format( "Filename mismatch: %s, %s", file1.getName(), file2.getName() ) );
				return false;
			} else if (file1.length() != file2.length()) {
				Rvlog.logger.error( String.format( "File lengths don't match:\n%d bytes (%s)\n%d bytes(%s)", file1.length(), file1, file2.length(), file2 ) );
				return false;
			}
		}
		return true;
	}

	/**
	 * compares all sub-file names, directory structure, and file contents of 2 folders, recursively
	 */
	public static boolean folderContentEquals(File dir1, File dir2) throws IOException {
		// Unlike getFlatFilesRecusrively, this throws if a folder is missing or cannot be walked.
		List<File> vFiles1 = RvUtilFile.getFlatFilesRecusrive( dir1 );
		List<File> vFiles2 = RvUtilFile.getFlatFilesRecusrive( dir2 );
		if (!nameAndSizeEquals( vFiles1, vFiles2 )) return false;

		// The contents are compared only after nameAndSizeEquals has sorted both lists, so each
		// index pairs matching files.
		return RvUtilFile.filesContentEquals( vFiles1, vFiles2 );
	}

	/**
	 * compares the # of sub-files (recursively) of 2 folders. does NOT consider directory structure, or file contents
	 */
	public static boolean folderFileCountEquals(File dir1, File dir2) throws IOException {
		List<File> vFiles1 = RvUtilFile.getFlatFilesRecusrive( dir1 );
		List<File> vFiles2 = RvUtilFile.getFlatFilesRecusrive( dir2 );
		// Only regular files are counted, so folder structure and empty folders make no
		// difference.
		if (vFiles1.size() == vFiles2.size()) return true;

		return false;
	}

	public static boolean folderFileCountEquals(File dir, int iNumFiles) throws IOException {
		// This count is not recursive and includes subfolders as well as files.
		if (RvUtilFile.getFileCount( dir, false ) == iNumFiles) return true;
		return false;
	}

	private static boolean filesContentEquals(List<File> vFiles1, List<File> vFiles2) throws IOException {
		for (int i = 0; i < vFiles1.size(); i++) {
			// The lists must have the same size and be aligned by index; this private helper is
			// only called after nameAndSizeEquals has made sure of both.
			if (!FileUtils.contentEquals( vFiles1.get( i ), vFiles2.get( i ) )) return false;
		}
		return true;
	}


	/*============================
	 * File Crawling etc.
	 ============================*/

	/** does NOT follow links */
	public static long getFileCount(File dir, boolean bRecursive) throws IOException {
		// The two modes count different things: recursive counts only regular files anywhere
		// below, while non-recursive counts every direct entry, folders included.
		if (bRecursive)
			return RvUtilFile.getFlatFilesRecusrive( dir ).size();
		else {
			// The stream holds an open directory handle, so it is closed with try-with-resources.
			try (Stream<Path> entries = Files.list( dir.toPath() )) {
				return entries.count();
			}
		}
	}


	public static List<File> getFlatFilesRecusrive(File dir) throws IOException {
		final List<File> vFiles = new ArrayList<>();
		Files.walkFileTree( dir.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// Only regular files are collected, so folders, links and special files are left
				// out.
				if (!attrs.isDirectory() && attrs.isRegularFile()) vFiles.add( file.toFile() );
				return super.visitFile( file, attrs );
			}
		} );
		return vFiles;
	}

	/*============================
	 * File Extensions etc.
	 ============================*/

	public static Path removeExtension(Path pathFileWithExt) {
		// The folder part is kept and only the last extension of the name is removed. For example,
		// "/d/a.tar.gz" gives "/d/a.tar".
		return pathFileWithExt.resolveSibling( RvUtilFile.removeExtension( pathFileWithExt.getFileName().toString() ) );
	}

	public static File removeExtension(File fileWithExt) {
		return new File( removeExtension( fileWithExt.toString() ) );
	}

	public static String removeExtension(String sPathWithExt) {
		return FilenameUtils.removeExtension( sPathWithExt );
	}

	public static boolean isExtension(Path path, IRvFileExt... extensions) {
		for (IRvFileExt ext : extensions) {
			// Only the path is lowercased, so the match ignores case only when the extension given
			// is itself lower case.
			if (FilenameUtils.isExtension( path.toString().toLowerCase(), ext.getExt() )) return true;
		}
		return false;
	}

	public static boolean isExtension(Path path, String... extensions) {
		return FilenameUtils.isExtension(path.toString().toLowerCase(), extensions);
	}

	/** Example: ("something.txt", ".MA") -> "something.MA.txt" */
	public static Path addSuffixToFileName(Path path, String strInsert) {
		// For example, "something.txt" with ".MA" finds the dot extension ".txt" and replaces it
		// with ".MA.txt".
		IRvFileExt.RvFileExt ext = RvUtilFile.getExtension( path );
		// A path without an extension just gets the text added at its end.
		if (RvUtil.isNullOrEmpty( ext ))
			return Paths.get( path.toString() + strInsert );
		else
			return Paths.get( path.toString().replace( ext.getDotExt(), strInsert + ext.getDotExt() ) );
	}

	public static IRvFileExt.RvFileExt getExtension(Path path) {
		return new IRvFileExt.RvFileExt( path.toFile() );
	}

	public static IRvFileExt.RvFileExt getExtension(File file) {
		return new IRvFileExt.RvFileExt( file );
	}

	public static String getExtensionString(File file) {
		return FilenameUtils.getExtension( file.getName() );
	}

	/** Example: rootPath/FileBase.ext -> rootPath/FileBase */
	public static Path getPathBaseName(Path path) {
		// For example, "/r/File.ext" gives "/r/File".
		return path.getParent().resolve( FilenameUtils.getBaseName( path.getFileName().toString() ) );
	}

	public static Path ensureExtension(Path path, String[] vExt, boolean bClean) {
		// Only the first extension in the array is used.
		return ensureExtension( path, new IRvFileExt.RvFileExt( vExt[ 0 ] ), bClean );
	}

	/**
	 * Example: FileBase.ext1.illegalext -> FileBase.ext1.ext OR FileBase.ext
	 *
	 * @param path
	 *           - returns null if null
	 * @param ext
	 *           - returns null if null
	 * @param bClean
	 *           - remove one/all illegal extensions from input path
	 */
	public static Path ensureExtension(Path path, IRvFileExt ext, boolean bClean) {
		if ((path == null) || (ext == null)) return null;
		// Delegates the one-or-all cleaning choice to the extension type and turns the resulting
		// File back into a Path.
		return ext.ensureAppend( path.toFile(), bClean ).toPath();
	}

	/*============================
	 * Strings, Paths, and Other Types
	 ============================*/

	public static String shorten(Path pathLong, int iMaxChars) {
		if (pathLong == null) return "null";
		// A null path gives the text "null" instead of throwing.
		return RvUtilText.shorten( pathLong.toString(), iMaxChars );
	}

	public static boolean isRoot(Path path) {
		if (path == null) return false;
		// Only a root such as "/" has no name elements; even the empty path has one.
		if (path.getNameCount() == 0) return true;
		return false;
	}

	public static String getPathNameLeaf(Path path) {
		if (path == null) return "";
		if (isRoot( path ))
			return path.toFile().getName();
		else
			return path.getFileName().toString();
	}

	public static boolean isPathExtensionIgnoreCase(Path path, String... extensions) {
		String extension = FilenameUtils.getExtension( path.toString() );
		// getExtension returns an empty string when there is no extension, so passing "" matches
		// paths without one.
		return Stream.of( extensions ).anyMatch( extension::equalsIgnoreCase );
	}

	public static boolean isPathExtension(Path path, String... extensions) {
		String extension = FilenameUtils.getExtension( path.toString() );
		return Stream.of( extensions ).anyMatch( extension::equals );
	}

	/** Returns a file in pathParent named sName, or sName_N with the first free counter N if that already exists */
	public static File getNonDuplicateFileName(String sName, Path pathParent, IRvFileExt.RvFileExt ext) {
		// The extension is added to the base name without cleaning any extension already in it.
		File fileToSave = pathParent.resolve( ext.ensureAppend( sName, false ) ).toFile();
		if (fileToSave.exists()) {
			boolean bDone = false;
			int ctr = 1;
			// The counter starts at 1 and goes up until a free name is found. For example, if
			// "report.txt" and "report_1.txt" exist, the result is "report_2.txt".
			while (!bDone) {
				String shortNameWithNumber = sName + "_" + ctr;
				String shortNameWithNumberAndExtension = ext.ensureAppend( shortNameWithNumber, false );
				File fileWithNumberToSave = pathParent.resolve( shortNameWithNumberAndExtension ).toFile();
				if (!fileWithNumberToSave.exists()) {
					bDone = true;
					sName = shortNameWithNumber;
					fileToSave = fileWithNumberToSave;
				}
				ctr++;
			}
			return fileToSave;
		}
		return fileToSave;
	}

	public static String readFileAsString(Path fileText) throws IOException {
		// The bytes are decoded with the platform's default charset.
		return new String( Files.readAllBytes( fileText ) );
	}

	/** splits up a path by its filename parts */
	public static List<String> split(Path path) {
		List<String> vOut = new ArrayList<>();
		if (RvUtil.isNullOrEmpty( path )) return vOut;
		// Walks from the leaf up to the top, adding each name to the front. The root has no file
		// name, so it is left out; for example, "/a/b" gives ["a", "b"].
		for (Path pathNow = path; (pathNow != null) && (pathNow.getFileName() != null); pathNow = pathNow.getParent()) {
			vOut.add( 0, pathNow.getFileName().toString() );
		}
		return vOut;
	}

	@NotNull
	public static Path getPath(String first, String... more) {

		// Starts from the empty path, so null or empty parts are simply skipped and the result is
		// relative unless one of the parts is absolute.
		Path path = Paths.get( "" );
		try {
			if (!RvUtil.isNullOrEmpty( first )) path = path.resolve( first );

			for (String p : more) {
				if (!RvUtil.isNullOrEmpty( p )) path = path.resolve( p );
			}
		} catch (Exception e) {
			Rvlog.logger.error( "Malformed path attempted: " + e.getMessage() );
		}
		return path;
	}

	public static Path getPath(Path first, String... more) {
		if (first == null) return null;
		// Unlike the String overload, a null or empty part here is passed straight to Paths.get.
		return Paths.get( first.toString(), more );
	}

	/** ./res/... */
	public static Path getPathRes(String... vFolders) {
		return RvUtilFile.getPath( Paths.get( ".", "res" ), vFolders );
	}

	/** ./res_edf/... */
	public static Path getPathResEDF(String... vFolders) {
		return RvUtilFile.getPath( Paths.get( ".", "res_edf" ), vFolders );
	}

	@Nullable
	public static String pathFileName(@Nullable Path aPath) {
		// A null path is returned as null.
		return RvUtil.defaultIfNull( aPath, p -> p.getFileName().toString(), null );
	}

	public static void copyZipEntry(ZipInputStream zis, Path path) throws IOException {
		RvUtilFile.copyZipEntry( zis, path.toFile() );
	}

	public static void copyZipEntry(ZipInputStream template, File file) throws IOException {
		// The target is emptied or created first, so the copied bytes never mix with old content.
		if (!RvUtilFile.ensureEmptyFile( file )) throw new IOException( "couldn't create " + file.toString() );
		try (FileOutputStream fos = new FileOutputStream( file, false )) {
			// Copying ends where ZipInputStream reports the end of its current entry, so the
			// caller must have positioned the stream with getNextEntry. The stream stays open for
			// the next entry.
			IOUtils.copy( template, fos );
		}
	}

	public static ZipFile openZipFile(File file) {
		if (file == null) return null;
		ZipFile zipFile = null;
		try {
			// The caller owns the returned ZipFile and must close it. Any failure to open gives
			// null.
			zipFile = new ZipFile( file );
		} catch (IOException ioException) {
			return null;
		}
		return zipFile;
	}

	/** safesafe! Never gets nullpointerexception */
	@NotNull
	public static File[] safeListFiles(@Nullable Path folder) {
		if (folder == null) return new File[ 0 ];
		return safeListFiles( folder.toFile() );
	}

	@NotNull
	private static File[] safeListFiles(@Nullable File folder) {
		if ((folder == null) || (!folder.exists()) || (!folder.isDirectory()))
			return new File[ 0 ];
		else
			return RvUtil.defaultIfNull( folder.listFiles(), new File[ 0 ] );
	}

	/**
	 * Finds the first existing fileBase + exts[i] combination
	 *
	 * @return null if no matches, or if fileBase is null/empty
	 */
	@Nullable
	public static File getFirstExistingFile(File fileBase, boolean bClean, IRvFileExt... exts) {
		if (RvUtil.isNullOrEmpty( fileBase )) return null;
		// The extensions are tried in argument order, so the first one listed wins when several
		// files exist.
		for (IRvFileExt ext : exts) {
			File fOut = ext.ensureAppend( fileBase, bClean );
			if (fOut.exists()) return fOut;
		}
		return null;
	}

	public static Date getFileCreationTime(Path pathToFile) { return RvUtilFile.getFileCreationTime( pathToFile, null ); }

	public static Date getFileCreationTime(Path pathToFile, Date defaultValue) {
		FileTime fileTime = null;
		try {
			// A missing file skips the read and falls through to the default value.
			if (pathToFile.toFile().exists()) {
				BasicFileAttributes attr = Files.readAttributes( pathToFile, BasicFileAttributes.class );
				fileTime = attr.creationTime();
			}
		} catch (IOException | UnsupportedOperationException | SecurityException e) {
			Rvlog.logger.warn( "unable to get file time for " + pathToFile.toString() + ". using current date" );
		}
		// A creation time that was read is turned into a Date; otherwise the caller's default is
		// returned, which is null for the one-argument overload.
		return RvUtil.defaultIfNull( fileTime, ft -> new Date( ft.toMillis() ), defaultValue );
	}

	@NotNull
	public static Path sanitizeForFile(@NotNull String fileName) {
		// Removes \ / : * ? " < > | $ and %, then trims. For example, " a:b?.txt " gives "ab.txt".
		return Paths.get( fileName.replaceAll( "[\\\\/:*?\"<>|$%]", "" ).trim() );
	}

	@NotNull
	public static Path sanitizeForName(@NotNull String fileName) {
		String result = sanitizeForFile( fileName ).toString();
		// Whitespace runs become underscores before the punctuation is removed, and dots are
		// removed too. For example, "my file.txt" gives "my_filetxt".
		result = result.replaceAll( "\\s+", "_" );
		result = result.replaceAll( "[,.@#&^+!~`{}\\[\\]]", "" );
		return Paths.get( result );
	}

	public static Stream<String> getPathParts(Path p) {
		// Iterating a Path yields its name elements without the root, so "/a/b" gives "a" and "b".
		return StreamSupport.stream( p.spliterator(), false ).map( Object::toString );
	}

	public static String convertDelims(@NotNull Path path, @NotNull String sDelim) {
		// Only backslashes are replaced; forward slashes already in the path are kept.
		return path.toString().replace( "\\", sDelim );
	}

	public static String convertDelimsUnix(@NotNull Path path) {
		return RvUtilFile.convertDelims( path, "/" );
	}

	public static List<String> getAllFilesIn(Path path) throws IOException {
		FileFinder finder = new FileFinder( "*.*" );
		Files.walkFileTree( path, finder );
		// done is called after the walk and before the collected name list is read.
		finder.done();
		return finder.filenamelist;
	}

	public static Path getTempDir() {
		return Paths.get( System.getProperty( "java.io.tmpdir" ) );
	}

	@Nullable
	public static Path buildFullFilePath(Path folderParent, @NotNull String fileName, IRvFileExt extension) {
		if (RvUtil.isNullOrEmpty( fileName ))
			return null;
		// The dot extension is added as it is, even if the name already ends with it.
		if (extension != null)
			fileName = fileName.concat( extension.getDotExt() );

		if (folderParent != null)
			return folderParent.resolve( fileName );
		else
			return Paths.get( fileName );
	}

	public static Path getRenamed(@Nullable Path pathOld, String sFileName) {
		if (pathOld == null) return null;
		// The old path's extension is applied to the new name with cleaning turned on.
		IRvFileExt ext = IRvFileExt.find( pathOld.getFileName().toFile() );
		return ext.ensureAppend( pathOld.getParent().resolve( sFileName ), true );
	}

	public static boolean appendTextToFile(@NotNull Path path, @NotNull String sText, boolean bBackup) {
		boolean bSuccess = false;
		File file = path.toFile();
		if (!file.exists()) {
			Rvlog.logger.error( file + " does not exist for appending" );
			return false;
		}
		try {
			// The backup is always refreshed before writing. If it cannot be made, nothing is
			// appended.
			if (bBackup)
				if (ensureBackupExists( file ) == null) return false;
			// The text is encoded with the platform's default charset.
			Files.write( path, sText.getBytes(), StandardOpenOption.APPEND );
			bSuccess = true;
		} catch (Exception e) {
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
		// After a failed append, the file is restored from the backup made just before.
		if ((!bSuccess) && (bBackup)) {
			if (!restoreFromBackup( file )) Rvlog.logger.error( "Failed to restore from backup: " + file );
		}

		return bSuccess;
	}

	@Nullable
	public static File getFolder(@Nullable File file) {
		if (file == null) return null;
		// A directory or a path that does not exist is returned unchanged; only an existing file
		// maps to its parent.
		if (file.isFile()) return file.getParentFile();
		return file;
	}

	@NotNull
	public static Path createTempDirHolding(@Nullable Path subDir, float sizeInMB, String namePrefix) throws FileAlreadyExistsException {
		Path tempDirectory = createTempDir( subDir, namePrefix );
		// A new temporary folder should be empty, so finding content means the folder was not
		// freshly made.
		if ((tempDirectory == null) || !RvUtilFile.isDirEmpty( tempDirectory ))
			throw new FileAlreadyExistsException( tempDirectory == null ? "" : tempDirectory.toString() );

		final long oneMeg = 1048576;
		long freeSpace = tempDirectory.toFile().getFreeSpace();
		// The size is in mebibytes. For example, 10 MB needs more than 10 × 1048576 = 10485760
		// free bytes on the temporary folder's volume.
		if (freeSpace <= sizeInMB * oneMeg) {
			// OutOfMemoryError is an Error, not a checked exception, so callers that catch only
			// exceptions will not see it.
			throw new OutOfMemoryError( "Insuficient disk space (" + sizeInMB + "MB) to create folder: " + (tempDirectory == null ? "" : tempDirectory.toString()) );
		}
		return tempDirectory;
	}

	@NotNull
	public static Path createTempDirHolding(@Nullable Path subDir, float sizeInMO) throws FileAlreadyExistsException {
		return createTempDirHolding( subDir, sizeInMO, "MySurvey" );
	}

	@NotNull
	public static Path createTempDirHolding(float sizeInMO) throws FileAlreadyExistsException { return RvUtilFile.createTempDirHolding( (Path) null, sizeInMO ); }

	@NotNull
	public static Path createTempDirHolding(@NotNull String subDir, float sizeInMO) throws FileAlreadyExistsException { return RvUtilFile.createTempDirHolding( Paths.get( subDir ), sizeInMO ); }

	@Nullable
	private static final Path createTempDir() { return RvUtilFile.createTempDir( null ); }

	@Nullable
	private static final Path createTempDir(@Nullable String namePrefix) { return RvUtilFile.createTempDir( null, namePrefix ); }

	/** creates folder in the temporary folder. Will create intermediate folders along SUBPATH */
	@Nullable
	public static final Path createTempDir(@Nullable Path subDir, @Nullable String namePrefix) {
		final Path pathRootOutput;
		try {
			// Every call creates a new, uniquely named folder under the system temporary
			// directory; a null prefix is accepted.
			pathRootOutput = Files.createTempDirectory( namePrefix );
		} catch (Exception e) {
			Rvlog.logger.error( "Failed to create temp folder: " + e.toString() );
			return null;
		}

		if (subDir != null) {
			Path subOutput = pathRootOutput.resolve( subDir );
			// Any missing folders along subDir are created under the new temporary folder.
			if (RvUtilFile.ensureFolderExists( subOutput )) {
				return subOutput;
			} else {
				return null;
			}
		}
		return pathRootOutput;
	}

	public static void deleteFileOrDirectory(File f) {
		if ((f == null) || (!f.exists())) return;
		if (f.isDirectory()) {
			try {
				// Folders are removed without following symbolic links; failures are logged and
				// not returned.
				RvUtilFile.deleteDirNotSymLinks( f.toPath(), true );
			} catch (Exception e) {
				Rvlog.logger.error( RvUtil.concat( "unable to delete directory ", f.getAbsolutePath() ) );
			}
		} else {
			try {
				// The result of deleteFile is ignored here.
				RvUtilFile.deleteFile( f );
			} catch (Exception e) {
				Rvlog.logger.error( RvUtil.concat( "unable to delete file ", f.getAbsolutePath() ) );
			}
		}
	}


}
