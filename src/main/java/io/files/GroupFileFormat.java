/*
 * Lists the formats for importing and exporting groups as enum constants, each built from a name,
 * a type, an editor label, a description and its extensions. Each constant decides through Feature
 * flags, or fixed values, whether it offers import and export. load hands the import operation to
 * a format-specific reader, and write hands the group and the data-to-coordinate-system matrix to
 * an RvUtilFormat exporter. FileFormatStyle.GROUP returns these values() together with any
 * registered formats, and canImport matches a file against that combined list.
 */
package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import io.obj.RvIoOBJ;
import io.rv3d.RvIoBinaryRV3D;
import io.rvm.RvIoAtt;
import io.rvm.RvIoDatal;
import io.rvm.RvIoRVM;
import io.rvm.RvLoaderRVM;
import io.util.RvUtilFormat;

import java.io.File;
import java.util.stream.Stream;

import tuples.Matrices;

import util.RvTranslation;
import util.images.IRvFileExt;
import util.orga.Feature;
import util.orga.RvMessageManager;

/** Enumeration des formats d'import / export de groupes. */
public enum GroupFileFormat implements IGroupFileFormat
{
	/**
	 * VSZ and MSZ both load through RvIoBinaryRV3D, built from the operation's app state and
	 * notifier, and their write returns false.
	 */
	VSZ("VSZ", RvUtilFormat.s_typeViSu, "MySurvey", RvUtilFormat.s_descViSu, RvUtilFormat.EXT_VSZ) {
		@Override
		public boolean isExportAvailable() {
			return Feature.Export.isAvailable();
		}
		@Override
		public boolean isImportAvailable() {
			return Feature.Import.isAvailable();
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) {
			final RvIoBinaryRV3D loader = new RvIoBinaryRV3D(ioOp.getAppState(), ioOp.getNotif());
			return loader.load(ioOp);
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return false;
		}
	},
	MSZ("MSZ", RvUtilFormat.s_typeMySurvey, "MySurvey", RvUtilFormat.s_descMySurvey, RvUtilFormat.EXT_MSZ) {
		@Override
		public boolean isExportAvailable() {
			return Feature.Export.isAvailable();
		}
		@Override
		public boolean isImportAvailable() {
			return Feature.Import.isAvailable();
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) {
			final RvIoBinaryRV3D loader = new RvIoBinaryRV3D(ioOp.getAppState(), ioOp.getNotif());
			return loader.load(ioOp);
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return false;
		}
	},
	/**
	 * Unlike the binary formats, the loader gets the message manager rather than the notifier.
	 * Only this constant answers true for canReconstructPrim and false for canAutoDetect.
	 */
	OBJ("OBJ", RvUtilFormat.s_typeMesh, "Wavefront", RvUtilFormat.s_descMeshOBJ, RvUtilFormat.EXT_OBJ) {
		@Override
		public boolean isExportAvailable() {
			return Feature.ExportFormat_OBJ.isAvailable();
		}
		@Override
		public boolean isImportAvailable() {
			return Feature.ImportFormat_OBJ.isAvailable();
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) {
			final RvIoOBJ loader = new RvIoOBJ(ioOp.getAppState(), ioOp.getMessageMgr());
			return loader.load(ioOp);
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return RvUtilFormat.exportOBJ(file, group, mtxDataToCS);
		}
		@Override
		public boolean canReconstructPrim() {
			return true;
		}
		@Override
		public boolean canAutoDetect(final File file) {
			return false;
		}
	},
	/**
	 * Import is fixed off, so FileFormatStyle.getFilters never lists XML for import. Export writes
	 * the group through the matrix and depends on Feature.ExportFormat_XML.
	 */
	XML("XML", RvUtilFormat.s_typeProperties, "MySurvey", RvUtilFormat.s_descProperties, RvUtilFormat.EXT_XML) {
		@Override
		public boolean isExportAvailable() {
			return Feature.ExportFormat_XML.isAvailable();
		}
		@Override
		public boolean isImportAvailable() {
			return false;
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) { 
			return null;
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return RvUtilFormat.exportGroup_XML(file, group, mtxDataToCS);
		}
	},
	CSV("CSV", RvUtilFormat.s_typeProperties, "MySurvey", RvUtilFormat.s_descProperties, RvUtilFormat.EXT_CSV) {
		@Override
		public boolean isExportAvailable() {
			return Feature.ExportFormat_CSV.isAvailable();
		}
		@Override
		public boolean isImportAvailable() {
			return false;
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) { 
			return null;
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			// Groups the items by type with getMapItemsPerType before writing to the path. The
			// matrix is not used here.
			return RvUtilFormat.exportGroupCSV(file.toPath(), RvUtilFormat.getMapItemsPerType(group));
		}
		// CSV and EDF_DIPDE are the only constants that answer true for needsSubfolder.
		@Override
		public boolean needsSubfolder() {
			return true;
		}
	},
	/**
	 * Uses EXT_TEXT, the same extension that CloudFileFormat.XYZ lists, so a lookup by extension
	 * finds it only within the GROUP style.
	 */
	EDF_DIPDE("EDF DIPDE", RvUtilFormat.s_typeEDF_DIPDE, "MySurvey", RvUtilFormat.s_descEDFDIPDE, RvUtilFormat.EXT_TEXT) {
		@Override
		public boolean isExportAvailable() {
			return Feature.EXPORT_EDF_DIPDE.isAvailable();
		}
		@Override
		public boolean isImportAvailable() {
			return false;
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) { 
			return null;
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return false;
		}
		@Override
		public boolean needsSubfolder() {
			return true;
		}
	},
	/**
	 * Two extensions map to RVM. Import and export each have their own Feature flag.
	 */
	RVM("RVM", RvUtilFormat.s_typeModel3D, "Aveva", RvUtilFormat.s_descRVM, RvUtilFormat.EXT_RVM, RvUtilFormat.EXT_RVMA) {
		@Override
		public boolean isImportAvailable() {
			return Feature.ImportFormat_RVM.isAvailable();
		}
		@Override
		public boolean isExportAvailable() {
			return Feature.ExportFormat_RVM.isAvailable();
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) { 
			return RvIoRVM.loadRVM(ioOp);
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return RvUtilFormat.exportGroup_RVM(file, group, mtxDataToCS);
		}
		/** {@inheritDoc} */
		@Override
		public boolean canAutoDetect(final File file) {
			// Auto-detection succeeds only when RvLoaderRVM finds an internal coordinate system in
			// the file.
			return RvLoaderRVM.hasInternalCS(file);
		}
	},
	/**
	 * Import and export are gated by different flags, IMPORT_DATAL and ExportFormat_PDMS_RF. The
	 * export passes false as the fourth argument of exportDATAL.
	 */
	DATAL("DATAL", RvUtilFormat.s_typeModel3D, "Aveva", RvUtilFormat.s_descPDMS, RvUtilFormat.EXT_DATAL) {
		@Override
		public boolean isImportAvailable() {
			return Feature.IMPORT_DATAL.isAvailable();
		}
		@Override
		public boolean isExportAvailable() {
			return Feature.ExportFormat_PDMS_RF.isAvailable();
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) { 
			return RvIoDatal.loadDatal(ioOp); 
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return RvUtilFormat.exportDATAL(file, group, mtxDataToCS, false);
		}
	},
	/**
	 * Both availability flags are fixed false, so FileFormatStyle leaves ATT out of every filter
	 * list. Its load and write still run if they are called directly.
	 */
	ATT("ATT", RvUtilFormat.s_typeModel3D, "Aveva", RvUtilFormat.s_descPDMS, RvUtilFormat.EXT_ATT) {
		@Override
		public boolean isExportAvailable() {
			return false;
		}
		@Override
		public boolean isImportAvailable() {
			return false;
		}
		@Override
		public RvDEItemGroup load(RvImportOperation ioOp) {
			return RvIoAtt.loadAtt(ioOp);
		}
		@Override
		public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
			return RvUtilFormat.exportATT(file, group, mtxDataToCS);
		}
	};
	
	/** File format name. */
	private String m_sName = "";
	/** File format type. */
	private RvTranslation m_sType = RvTranslation.EMPTY;
	/** Editor. */
	private String m_sEditor = "";
	/** File format description. */
	private RvTranslation m_sDescription = RvTranslation.EMPTY;
	/** Associated extensions. */
	private IRvFileExt.RvFileExt[] m_extensions = new IRvFileExt.RvFileExt[0];
	
	/** Constructor with all parameters.
	 * @param sName       Group file format name.
	 * @param sType       Group file format type.
	 * @param sEditor     Editor.
	 * @param sDescription   File format description.
	 * @param extensions  Associated extensions. */
	private GroupFileFormat(final String sName, final RvTranslation sType, final String sEditor, final RvTranslation sDescription, final IRvFileExt.RvFileExt... extensions)
	{
		m_sName = sName;
		m_sType = sType;
		m_sEditor = sEditor;
		m_sDescription = sDescription;
		// The varargs array is kept as passed and returned as is by getExtensions.
		m_extensions = extensions;
	}
	
	@Override
	public String getName() {
		return m_sName;
	}
	
	@Override
	public RvTranslation getType() {
		return m_sType;
	}
	
	@Override
	public IRvFileExt.RvFileExt[] getExtensions() {
		return m_extensions;
	}
	
	@Override
	public String getEditor() {
		return m_sEditor;
	}
	
	@Override
	public RvTranslation getDescription() {
		return m_sDescription;
	}
	
	@Override
	public String toString() {
		return m_sName + " - " + m_sEditor + " (" + m_sType + ")   ";
	}
	
	
	/** True if one of the known group formats handles this file. */
	static public boolean canImport(File file) {
		// Scans the GROUP formats, registered ones included, and tests only knowsAbout(file). It
		// does not check isImportAvailable, so a file matched only by an export-only format such
		// as CSV still counts.
		return Stream.of(FileFormatStyle.GROUP.getFormats()).anyMatch(g->g.knowsAbout( file)); 
	}
	
}
