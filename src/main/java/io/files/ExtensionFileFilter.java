package io.files;

import java.io.File;
import java.util.Arrays;

import javax.swing.filechooser.FileFilter;

import util.images.IRvFileExt;

/**
 * Swing file filter accepting folders and the files of the given extensions; the NONE extension
 * accepts every file.
 */
public class ExtensionFileFilter extends FileFilter {

	private final String m_description;
	private final IRvFileExt[] m_extensions;

	public ExtensionFileFilter(String description, IRvFileExt... extensions) {
		m_description = description;
		m_extensions = extensions;
	}

	public IRvFileExt[] getExtensions() { return m_extensions; }

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) return true;
		return Arrays.stream(m_extensions).anyMatch(ext -> ext.isEmpty() || ext.isFileExtension(f));
	}

	@Override
	public String getDescription() { return m_description; }
}
