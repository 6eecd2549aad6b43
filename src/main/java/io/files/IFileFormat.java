package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;

import util.orga.RvMessageManager;

import tuples.Matrices;

import util.IFileChooser;
import util.RvNonTranslation;
import util.RvTranslation;
import util.images.IRvFileExt;

/**
 * A file format that the program imports or exports: its name, extensions and the load and
 * write of its files.
 */
public interface IFileFormat extends IFileExporterEnumValue {

	/** the format of no file: nothing to import nor export */
	IFileFormat NULL_FILE_FORMAT = new IFileFormat() {
		@Override public String getName() { return ""; }
		@Override public RvTranslation getType() { return RvTranslation.EMPTY; }
		@Override public IRvFileExt.RvFileExt[] getExtensions() { return new IRvFileExt.RvFileExt[0]; }
		@Override public String getEditor() { return ""; }
		@Override public RvTranslation getDescription() { return RvTranslation.EMPTY; }
		@Override public boolean isImportAvailable() { return false; }
		@Override public boolean isExportAvailable() { return false; }
		@Override public RvDEItemGroup load(RvImportOperation ioOp) { return null; }
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msgMgr, Matrices.Mat4d mat) { return false; }
		@Override public String toString() { return "-"; }
	};

	RvTranslation getType();

	IRvFileExt.RvFileExt[] getExtensions();

	String getEditor();

	RvTranslation getDescription();

	boolean isImportAvailable();

	boolean isExportAvailable();

	RvDEItemGroup load(RvImportOperation ioOp);

	boolean write(File file, RvDEElement elem, RvMessageManager msgMgr, Matrices.Mat4d mtxDataToCS);

	default FileFormatStyle getStyle() { return FileFormatStyle.NONE; }

	/** true when the export writes several files in a folder of its own */
	default boolean needsSubfolder() { return false; }

	/** converts the operation's file into output without loading it in the project */
	default boolean convert(RvImportOperation ioOp, File output) { return false; }

	default boolean knowsHowToWrite(IRvFileExt ext) { return isExportAvailable() && knowsAbout(ext); }

	default boolean knowsHowToRead(IRvFileExt ext) { return isImportAvailable() && knowsAbout(ext); }

	default boolean knowsAbout(IRvFileExt ext) {
		return ext != null && Arrays.stream(getExtensions()).anyMatch(e -> e.equalsExt(ext));
	}

	default boolean knowsAbout(File file) {
		return file != null && Arrays.stream(getExtensions()).anyMatch(e -> e.isFileExtension(file));
	}

	/** true when the file's content tells it is of this format */
	default boolean canAutoDetect(File file) { return knowsAbout(file); }

	default IRvFileExt.RvFileExt getExtensionMain() {
		IRvFileExt.RvFileExt[] exts = getExtensions();
		return exts.length > 0 ? exts[0] : new IRvFileExt.RvFileExt("");
	}

	/** "name (*.a, *.b)" filter of these extensions, null when there is none */
	static ExtensionFileFilter createFilter(RvTranslation trDesc, List<IRvFileExt> vExts) {
		if (vExts == null || vExts.isEmpty()) return null;
		return new ExtensionFileFilter(trDesc.toString(), vExts.toArray(new IRvFileExt[0]));
	}

	default FileChooser.ExtensionFilter createFilterFX(boolean bImport) {
		List<String> vExts = new ArrayList<>();
		for (IRvFileExt ext : getExtensions()) vExts.add(ext.getExt());
		return IFileChooser.createFilterFX(new RvNonTranslation(getName() + " - " + getDescription()), vExts);
	}

	/** adds the filter of this format to list, its extensions to vExts (either may be null) and returns it */
	default ExtensionFileFilter addFilterToList(boolean bImport, List<ExtensionFileFilter> list, List<IRvFileExt> vExts) {
		List<IRvFileExt> exts = Arrays.asList(getExtensions());
		ExtensionFileFilter filter = createFilter(new RvNonTranslation(getName() + " - " + getDescription()), exts);
		if (filter != null && list != null) list.add(filter);
		if (vExts != null) vExts.addAll(exts);
		return filter;
	}

	default ExtensionFileFilter addExportFiltersToList(List<ExtensionFileFilter> list, List<IRvFileExt> vExts) {
		return addFilterToList(false, list, vExts);
	}

	default void addFilterToListFX(boolean bImport, List<FileChooser.ExtensionFilter> list, List<String> vExts) {
		FileChooser.ExtensionFilter filter = createFilterFX(bImport);
		if (filter == null) return;
		list.add(filter);
		vExts.addAll(filter.getExtensions());
	}
}
