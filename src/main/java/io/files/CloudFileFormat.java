/*
 * Describes the point-cloud file formats as enum constants. Each constant passes a name, a type
 * label, an editor label, a description and its extensions to one private constructor, and
 * overrides whether import and export are offered. The getters hand those constructor values to
 * ICloudFileFormat callers, and FileFormatStyle.CLOUD lists them through values(). PTS and XYZ are
 * offered both ways, PTX and MSO are import only, and E57 import depends on a feature flag. A
 * single write shared by all constants returns false.
 */
package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import io.util.RvUtilFormat;

import java.io.File;

import preferences.Translation;

import tuples.Matrices;

import util.RvTranslation;
import util.images.IRvFileExt;
import util.indexation.RvOctreeSerializer;
import util.orga.Feature;
import util.orga.RvMessageManager;

/** Enumeration of cloud file formats. */
public enum CloudFileFormat implements ICloudFileFormat
{
	/**
	 * The type and the description both come from RvUtilFormat constants, and the editor is a
	 * plain string that is not translated.
	 */
	PTS("PTS", RvUtilFormat.s_typeCloudFlat, "Leica", RvUtilFormat.s_typeCloudXYZ, RvUtilFormat.EXT_PTS) {
		@Override
		public boolean isExportAvailable() {
			return true;
		}
		@Override
		public boolean isImportAvailable() {
			return true;
		}
		@Override
		public RvDEItemGroup load(final RvImportOperation ioOp) {
			return null;
		}
	},
	/**
	 * The editor label is resolved through Translation.getString when the enum class initialises,
	 * so it stays in the language active at that moment. This constant alone lists two extensions,
	 * and both count as XYZ.
	 */
	XYZ("XYZ", RvUtilFormat.s_typeCloudFlat, Translation.getString("Export_Dialog.ttc.Generique"), RvUtilFormat.s_typeCloudXYZ, RvUtilFormat.EXT_XYZ, RvUtilFormat.EXT_TEXT) {
		@Override
		public boolean isExportAvailable() {
			return true;
		}
		@Override
		public boolean isImportAvailable() {
			return true;
		}
		@Override
		public RvDEItemGroup load(final RvImportOperation ioOp) {
			return null;
		}
	},
	/**
	 * The type label is a new RvTranslation built from a key, not a shared RvUtilFormat constant.
	 * Export stays off while import is on.
	 */
	PTX("PTX", new RvTranslation("Export_Dialog.ttc.NuageGridee"), "Leica", RvUtilFormat.s_typeCloudXYZ, RvUtilFormat.EXT_PTX) {
		@Override
		public boolean isExportAvailable() {
			return false;
		}
		@Override
		public boolean isImportAvailable() {
			return true;
		}
		@Override
		public RvDEItemGroup load(final RvImportOperation ioOp) { 
			return null;
		}
	},
	/**
	 * Import is offered only while Feature.ImportFormat_E57 reports available. The flag is read on
	 * each call, so the answer can change at runtime.
	 */
	E57("E57", RvUtilFormat.s_typeCloudFlat, Translation.getString("Export_Dialog.ttc.Standard"), RvUtilFormat.s_typeCloudFlat, RvUtilFormat.EXT_E57) {
		@Override
		public boolean isExportAvailable() {
			return false;
		}
		@Override
		public boolean isImportAvailable() {
			return Feature.ImportFormat_E57.isAvailable();
		}
		@Override
		public RvDEItemGroup load(final RvImportOperation ioOp) { 
			return null;
		}
	},
	/**
	 * The only extension comes from RvOctreeSerializer, not RvUtilFormat. The type label and the
	 * description use the same constant.
	 */
	MSO("MSO", RvUtilFormat.s_typeCloudMSO, "MySurvey", RvUtilFormat.s_typeCloudMSO, RvOctreeSerializer.EXT_MSO) {
		@Override
		public boolean isImportAvailable() {return true;}
		@Override
		public boolean isExportAvailable() {return false;}
        @Override
        public RvDEItemGroup load(final RvImportOperation ioOp) {
        	return null;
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
	
	/** PTS extension. */
	public static final IRvFileExt.RvFileExt EXT_PTS 	= new IRvFileExt.RvFileExt("pts");
	/** PTX extension. */
	public static final IRvFileExt.RvFileExt EXT_PTX 	= new IRvFileExt.RvFileExt("ptx");
	/** XYZ extension. */
	public static final IRvFileExt.RvFileExt EXT_XYZ 	= new IRvFileExt.RvFileExt("xyz");
	
	/** Constructor with all parameters.
	 * @param sName       File format name.
	 * @param sType       File format type.
	 * @param sEditor     Editor.
	 * @param sDescription   File format description.
	 * @param extensions  Associated extensions. */
	private CloudFileFormat(final String sName, final RvTranslation sType, final String sEditor, final RvTranslation sDescription, final IRvFileExt.RvFileExt... extensions)
	{
		m_sName = sName;
		m_sType = sType;
		m_sEditor = sEditor;
		m_sDescription = sDescription;
		// The varargs array is stored as given. A constant with one extension still gets a
		// one-element array, never null.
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
		// Returns the stored array itself, so a caller that writes into it changes the extensions
		// this constant reports to every later caller.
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
		// Builds a display label in the form "PTS - <editor> (<type>)", followed by three trailing
		// spaces. The type is rendered through RvTranslation's toString.
		return m_sName + " - " + m_sEditor + " (" + m_sType + ")   ";
	}
	
	@Override
	public boolean write(final File file, final RvDEElement group, final RvMessageManager msgMgr, final Matrices.Mat4d mtxDataToCS) {
		return false;
	}
		
}
