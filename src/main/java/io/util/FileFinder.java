package io.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import util.logging.Rvlog;

/**
 * Collects, during Files.walkFileTree, the paths of the files whose name matches a glob pattern ("*.jpg").
 */
public class FileFinder extends SimpleFileVisitor<Path> {

	private final PathMatcher m_matcher;

	/** the paths of the files found */
	public List<String> filenamelist = new ArrayList<>();

	public FileFinder(String pattern) {
		m_matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
		Path name = file.getFileName();
		if (name != null && m_matcher.matches(name)) {
			filenamelist.add(file.toString());
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		Rvlog.logger.warn("Could not visit " + file + " : " + exc.getMessage());
		return FileVisitResult.CONTINUE;
	}

	/** Logs the number of files found */
	public void done() {
		Rvlog.logger.debug("FileFinder found " + filenamelist.size() + " files");
	}
}
