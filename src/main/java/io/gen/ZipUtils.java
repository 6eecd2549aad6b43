/*
 * Packs folders or explicit file lists into zip archives, unpacks archives into folders, and reads
 * single entries or the archive comment. The zip direction goes from zipFolder, which lists the
 * files, through zipFiles, which opens the output and sets the comment, to zipFilesStream, which
 * writes one entry per file. The unzip direction uses unzipFile, which prepares an empty folder
 * and calls unzipStream; unzipTo is a second extractor that keeps existing directories. Most
 * public entry points catch exceptions, log them, and report failure through a boolean or null.
 * zipFiles, zipFilesStream, unzipStream, unzipTo(Path, InputStream) and
 * isZipContainingAttachedFiles instead let IOException propagate.
 */
package io.gen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public class ZipUtils {
	private ZipUtils() {
	}

	/**
	 * The archive path comes from ext.ensureAppend applied to the source folder path itself, so
	 * the zip is written next to the folder rather than inside it.
	 */
	public static boolean zipFolder(@NotNull Path pathSourceFolder, @Nullable String comments, @NotNull IRvFileExt ext, boolean bVerbose) {
		Path zipFile = ext.ensureAppend(pathSourceFolder, false);
		return zipFolder(pathSourceFolder, comments, zipFile, bVerbose);
	}

	/**
	 * Returns false when the source does not exist or when listing or writing fails. The exception
	 * is only logged, so a partially written zip may remain on disk.
	 */
	public static boolean zipFolder(@NotNull Path pathSrc, @Nullable String comments, @NotNull Path fileOutZip, boolean bVerbose) {
		try {
			if (!pathSrc.toFile().exists()) {
				return false;
			}

			List<String> vFiles = RvUtilFile.getAllFilesIn(pathSrc);
			zipFiles(pathSrc, comments, fileOutZip, vFiles, bVerbose);

			return true;
		} catch (Exception ex) {
			Rvlog.logger.error("error while saving file {} \n {}", pathSrc, ex.getMessage());
			return false;
		}
	}

	/**
	 * Closing the ZipOutputStream at the end of the try block writes the central directory. The
	 * comment must therefore be set before that point, and the archive is only valid once the
	 * block ends normally.
	 */
	public static void zipFiles(@NotNull Path pathSrc, @Nullable String comments, @NotNull Path fileOutZip, @NotNull List<String> vFiles, boolean bVerbose)
			throws IOException {
		if (vFiles == null) {
			return;
		}

		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileOutZip.toFile()))) {
			if (bVerbose) {
				Rvlog.logger.info("Started packing file: {}", fileOutZip);
			}
			if (!RvUtil.isNullOrEmpty(comments)) {
				zos.setComment(comments);
			}
			zipFilesStream(pathSrc, vFiles, zos, bVerbose);
			if (bVerbose) {
				Rvlog.logger.info("Succesfully packed {}", fileOutZip);
			}
		}

	}

	/**
	 * Entry names are paths relative to pathSrc with '/' separators. For example, source /data/p
	 * and file /data/p/img/a.png give the entry "img/a.png". A file equal to pathSrc relativizes
	 * to an empty path and is skipped. Each putNextEntry closes the previous entry, and the
	 * 2048-byte buffer is reused for every file.
	 */
	public static void zipFilesStream(Path pathSrc, List<String> vFiles, ZipOutputStream zos, boolean bVerbose) throws IOException {
		byte[] buffer = new byte[2048];
		for (String filename : vFiles) {

			Path pathRelative = pathSrc.relativize(Paths.get(filename));
			if (RvUtil.isNullOrEmpty(pathRelative)) {
				continue;
			}
			String sPathRel = RvUtilFile.convertDelimsUnix(pathRelative);
			if (bVerbose) {
				Rvlog.logger.info("  File Added : {}", sPathRel);
			}
			ZipEntry ze = new ZipEntry(sPathRel);
			zos.putNextEntry(ze);
			try (InputStream in = new FileInputStream(filename)) {
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
			}
		}
	}



	public static String getZipFileComments(String zipFileName) {
		return getZipFileComments(new File(zipFileName));
	}

	/**
	 * Returns "" on any error. ZipFile.getComment returns null when the archive has no comment, so
	 * callers can receive either value.
	 */
	public static String getZipFileComments(File zipFile) {
		try (ZipFile zfile = new ZipFile(zipFile);) {
			return zfile.getComment();
		} catch (Exception ex) {
			Rvlog.logger.error("error while reading file " + zipFile + "\n" + ex.getMessage());
			return "";
		}
	}

	/**
	 * Creates the parent directory of every entry before writing it, because an archive may list a
	 * file before its directory entry, or with no directory entry at all. Closing the
	 * ZipInputStream also closes the caller's stream. It returns true whenever no exception
	 * escapes.
	 */
	public static Boolean unzipStream(InputStream in, Path outfolder) throws IOException {
		if (!outfolder.toFile().exists()) {
			outfolder.toFile().mkdirs();
		}

		ZipInputStream zis = new ZipInputStream(in);
		byte[] buffer = new byte[1024];
		ZipEntry ze = zis.getNextEntry();
		while (ze != null) {
			String fileName = ze.getName();
			File newFile = null;
			Path destPath = outfolder.resolve(fileName).normalize();
			// entries resolving outside the output folder are skipped
			if (!destPath.startsWith(outfolder.normalize())) {
				ze = zis.getNextEntry();
				continue;
			}
			newFile = destPath.toFile();

			String parentStr = newFile.getParent();
			new File(parentStr).mkdirs();
			if (!ze.isDirectory()) {
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			} else {
				newFile.mkdirs();
			}
			ze = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();

		return true;
	}

	/**
	 * With createFolderfromFileName, the archive is extracted into a subfolder named from the
	 * zip's file name through IRvFileExt.removeExt. If that folder cannot be emptied, the thrown
	 * exception lands in the same catch, so the method logs and returns false without extracting.
	 */
	public static Boolean unzipFile(File zipFile, Path destinationFolder, boolean createFolderfromFileName) {
		try {
			if (createFolderfromFileName) {
				String filenameshort = IRvFileExt.removeExt(zipFile.getName());
				destinationFolder = destinationFolder.resolve(filenameshort);
			}
			boolean bEmptied = RvUtilFile.ensureEmptyDirectory(destinationFolder, false);
			if (!bEmptied) {
				throw new FileAlreadyExistsException(destinationFolder.toString());
			}
			return unzipStream(new FileInputStream(zipFile), destinationFolder);
		} catch (Exception e) {
			Rvlog.logger.error("Error while unziping file : " + zipFile + " in folder " + destinationFolder);
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Stops at the first non-directory entry whose name starts with ATTACHEDFILES, so the result
	 * is true only if such an entry exists. Directory entries are ignored.
	 */
	public static Boolean isZipContainingAttachedFiles(String fname) throws IOException {
		InputStream in = new FileInputStream(fname);
		ZipInputStream zis = new ZipInputStream(in);
		boolean containsFileInsideAttachedFilesFolder = false;
		ZipEntry ze = zis.getNextEntry();
		while (ze != null && !containsFileInsideAttachedFilesFolder) {
			if (!ze.isDirectory()) {
				String fileName = ze.getName();
				if (fileName.startsWith("ATTACHEDFILES")) {
					containsFileInsideAttachedFilesFolder = true;
				} else {
					containsFileInsideAttachedFilesFolder = false;
				}
			}
			ze = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();

		return containsFileInsideAttachedFilesFolder;
	}

	/**
	 * FileNotFoundException must be caught before IOException because it is a subclass. Reversing
	 * the order would not compile.
	 */
	public static boolean unzipTo(Path targetPath, Path sourcePath) {
		try (InputStream input = new FileInputStream(sourcePath.toFile())) {
			unzipTo(targetPath, input);
			return true;
		} catch (FileNotFoundException e) {
			Rvlog.logger.error("could not unzip " + sourcePath + " : file doesn't exist.");
			return false;
		} catch (IOException e) {
			Rvlog.logger.error("problem while unzipping " + sourcePath + " :");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Unlike unzipStream, an existing directory is left as it is, so files already present in it
	 * survive. Each file entry is truncated through ensureEmptyFile and then overwritten.
	 * IOUtils.copy reads only up to the end of the current entry. A failure on one file is logged,
	 * and the loop moves on to the next entry.
	 */
	public static void unzipTo(Path targetPath, InputStream input) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(input)) {
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String entryName = ze.getName();
				Path destPath = targetPath.resolve(entryName).normalize();
				// entries resolving outside the target folder are skipped
				if (!destPath.startsWith(targetPath.normalize())) {
					ze = zis.getNextEntry();
					continue;
				}

				if (ze.isDirectory()) {
					boolean surely_exists = (destPath.toFile().exists());
					if (!surely_exists) {
						boolean success = RvUtilFile.ensureEmptyDirectory(destPath, false);
						if (!success) {
							Rvlog.logger.error(destPath + " could not be emptied while unzipping!");
						}
					}
				} else {
					File file = destPath.toFile();
					RvUtilFile.ensureEmptyFile(file);
					try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
						IOUtils.copy(zis, fileOutputStream);
					} catch (Exception e) {
						Rvlog.logger.error(Rvlog.toString(e));
					}
				}

				ze = zis.getNextEntry();
			}
		}
	}

	/**
	 * Opens the archive as a zip FileSystem so the internal path can be copied directly.
	 * Files.copy without options fails when outputFile already exists, and that case returns
	 * false.
	 */
	public static boolean extractFileFromZip(@NotNull Path pathZip, @NotNull Path pathInternal, @NotNull Path outputFile) {
		try (FileSystem fileSystem = FileSystems.newFileSystem(pathZip)) {
			Path source = fileSystem.getPath(pathInternal.toString());
			Files.copy(source, outputFile);
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	@Nullable
	public static ZipEntry getZipEntry(@NotNull Path pathInternal, ZipFile zf) {
		ZipEntry ze = zf.getEntry(pathInternal.toString());
		if (ze != null) {
			return ze;
		}

		String pathUnixDelims = RvUtilFile.convertDelimsUnix(pathInternal);
		return zf.getEntry(pathUnixDelims);
	}

	public static Enumeration<? extends ZipEntry> getZipEntries( Path pathZip )
	{
		try (ZipFile zf = new ZipFile(pathZip.toFile()))
		{
			// The entries are copied into a list before the ZipFile closes, so the returned
			// enumeration stays usable afterwards. On error, the exception is printed to standard
			// output and null is returned.
			return Collections.enumeration(Collections.list(zf.entries()));
		}
		catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

}
