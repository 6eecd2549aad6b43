/*
 * Plugs a set of CAD exchange formats into the host's group file-format registry and routes their
 * import, export and conversion to a shared loader and to per-format exporter classes. init loads
 * the native libraries and checks the licence. Only when both succeed does registerCadExFormats
 * create one format object per family, register it under FileFormatStyle.GROUP and map upper-case
 * extension strings to reader classes in RvMeltaVexExplorer. All state is static: the initialized
 * flag gates every format's import and export availability, and the class loader stored by
 * setClassLoader becomes the thread context loader during each load. Imports go through the
 * private static load, exports through a new exporter per write call, and conversions straight to
 * RvIOCADExLoader.convert.
 */
package plugin.cadex;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import cadex.Collada_Reader;
import cadex.DXF_Reader;
import cadex.FBX_Reader;
import cadex.IFC_Reader;
import cadex.Para_Reader;
import cadex.SLD_Reader;
import cadex.STEP_Reader;
import cadex.STL_Reader;
import cadex.VRML_Reader;

import io.meltavex.COLLADAExport;
import io.meltavex.FBXExport;
import io.meltavex.IFCExport;
import io.meltavex.PARASOLIDExport;
import io.meltavex.RvMeltaVexExplorer;
import io.meltavex.RvIOCADExLoader;
import io.meltavex.STEPExport;
import io.meltavex.STLExport;
import io.meltavex.VRMLExport;
import io.files.FileFormatStyle;
import io.files.IGroupFileFormat;
import io.files.RvImportOperation;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.util.List;

import plugin.IPlugin;
import plugin.PluginManager;
import plugin.RvPlugin;

import rv3D.Nullable;
import rv3D.Reflect;

import tuples.Matrices;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.VersionNumber;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvMessageManager;

/**
 * Declares a jar folder and a native-library folder for the plugin; nothing in this class reads
 * these values directly.
 */
@RvPlugin(jarLocations = "lib/MeltaVex/", dllLocations = "Plugin_STEP/lib_64bits/MeltaVex")
@Reflect
public class CadExPlugin implements IPlugin {

	/**
	 * There is no instance state: every field is static, so all instances share the initialized
	 * flag, the class loader and the registered formats.
	 */
	@Reflect
	public CadExPlugin()
	{
	}

	//────────────────────────────────
	// fields
	//────────────────────────────────
	//region Fields

	public static final IRvFileExt.RvFileExt[] s_extsStep = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_STEP, RvUtilFormat.EXT_STP };

	/**
	 * Extension list returned by FormatIFC.getExtensions; the reader mapping for this format is
	 * registered separately under the string IFC.
	 */
	public static final IRvFileExt.RvFileExt[] s_extsIFS = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_IFC };

	/**
	 * Single-extension list for STL, paired in registerCadExFormats with the STL reader key.
	 */
	public static final IRvFileExt.RvFileExt[] s_extsSTL = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_STL };
	
	public static final IRvFileExt.RvFileExt[] s_extsVRML = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_VRML };
	
	public static final IRvFileExt.RvFileExt[] s_extsCOLLADA = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_COLLADA };

	/**
	 * Two extensions share one format here, and registerCadExFormats registers both X_T and X_B
	 * against Para_Reader, so either file type imports the same way.
	 */
	public static final IRvFileExt.RvFileExt[] s_extsPARASOLID = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_PARA_x_t,
			RvUtilFormat.EXT_PARA_x_b };
	
	/**
	 * Part and assembly extensions both belong to the one SOLIDWORKS format and both map to
	 * SLD_Reader.
	 */
	public static final IRvFileExt.RvFileExt[] s_extsSOLIDWORKS = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_SOLIDWORKS_sldprt,
			RvUtilFormat.EXT_SOLIDWORKS_sldasm
			};
	
	public static final IRvFileExt.RvFileExt[] s_extsFBX = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_FBX};
	
	/**
	 * Only list used by the DXF format, whose import additionally depends on debug mode.
	 */
	public static final IRvFileExt.RvFileExt[] s_extsDXF = new IRvFileExt.RvFileExt[] {
			RvUtilFormat.EXT_DXF};

	/**
	 * Each format field stays null until registerCadExFormats creates and registers it; that null
	 * check is what stops a second call from registering a format twice.
	 */
	private static FormatStep s_formatStep;
	private static FormatIFC s_formatIFC;
	private static FormatFBX s_formatFbx;
	private static FormatDXF s_formatDxf;
	private static FormatSTL s_formatSTL;
	private static FormatVRML s_formatVRML;
	private static FormatCOLLADA s_formatCOLLADA;
	private static FormatPARASOLID s_formatPARASOLID;
	private static FormatSOLIDWORKS s_formatSOLIDWORKS;
	/**
	 * Result of the last init: true only when the libraries loaded and the licence check passed.
	 * Every isImportAvailable and isExportAvailable check reads it, so until init succeeds no
	 * format offers import or export.
	 */
	private static boolean s_bInitialized;
	/**
	 * Set by setClassLoader and passed to load by every format; while it is null, load leaves the
	 * thread's context class loader untouched.
	 */
	private static ClassLoader s_classLoader;

	//endregion

	//────────────────────────────────
	// subclasses
	//────────────────────────────────
	//region Subclasses

	private final static class FormatStep implements IGroupFileFormat
	{
		public FormatStep()
		{
		}

		@Override
		public String getName()
		{
			return "STEP";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			// Matches the GROUP registry that registerCadExFormats adds this instance to.
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			// Import needs both conditions; for example, an initialized plugin whose STEP import
			// feature is unavailable reports false.
			if (s_bInitialized && Feature.ImportFormat_STEP.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			if (s_bInitialized && Feature.ExportFormat_STEP.isAvailable())
				return true;
			return false;
		}

		@Override
		public RvTranslation getType()
		{
			// Returns a translation key rather than display text; getDescription uses the same key
			// with a .desc suffix.
			return new RvTranslation("FileExtensions.STP");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			// Both STEP and STP, matching the two reader keys registered for this format.
			return s_extsStep;
		}

		@Override
		public boolean needsSubfolder()
		{
			return false;
		}

		@Override
		public String getEditor()
		{
			return "ISO 10303";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.STP.desc");
		}

		@Override
		public String toString()
		{
			// Display text is the name and the editor string joined by a dash.
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			// Delegates to the shared load, which returns null on any failure instead of throwing.
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			try
			{
				// A new exporter is created on every call, so no exporter state carries over
				// between writes.
				final STEPExport stepExport = new STEPExport();
				// The element, target file, transform matrix and message manager go to the
				// exporter unchanged, and its boolean result is returned as is.
				return stepExport.export(elem, file, mat, msgmgr);

			}
			catch (Exception e)
			{
				// Any exception is logged with the file path and its stack text, then reported as
				// false, so callers see it as an unsuccessful export.
				Rvlog.logger.error("error writing step file : " + file.toString());
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			// This call is not wrapped in a try block, so anything RvIOCADExLoader.convert throws
			// reaches the caller.
			return RvIOCADExLoader.convert(parameters, output);
		}

	}

	private final static class FormatIFC implements IGroupFileFormat
	{
		public FormatIFC()
		{
		}

		@Override
		public boolean knowsHowToWrite(IRvFileExt ext)
		{
			// Only forwards to the interface default, so behaviour is the same as if it were not
			// overridden.
			return IGroupFileFormat.super.knowsHowToWrite(ext);
		}

		@Override
		public String getName()
		{
			return "IFC";
		}

		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.IFC");
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.IFC.desc");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			return s_extsIFS;
		}

		@Override
		public String getEditor()
		{
			return "ISO 16739";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;

		}

		@Override
		public boolean isImportAvailable()
		{
			if (s_bInitialized && Feature.ImportFormat_STEP.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			if (s_bInitialized && Feature.ExportFormat_STEP.isAvailable())
				return true;
			return false;
		}


		@Override
		public String toString()
		{
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			// Same shared load as the other formats; which reader runs depends on the parameters
			// passed in.
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}

		@Override
		public boolean write(File file, RvDEElement elem, RvMessageManager msgmgr, Matrices.Mat4d mat)
		{
			try
			{
				final IFCExport ifcExport = new IFCExport();
				// Same write pattern as STEP: a fresh exporter, its result returned, and
				// exceptions logged and turned into false.
				return ifcExport.export(elem, file, mat, msgmgr);

			}
			catch (Exception e)
			{
				Rvlog.logger.error("error writing IFC file : " + file.toString());
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

	}

	private final static class FormatFBX implements IGroupFileFormat
	{
		public FormatFBX()
		{
		}

		@Override
		public String getName()
		{
			return "FBX";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			// Gated by the FBX-specific import feature as well as the initialized flag.
			if (s_bInitialized && Feature.ImportFormat_FBX.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			if (s_bInitialized && Feature.ExportFormat_FBX.isAvailable())
				return true;
			return false;
		}

		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.FBX");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			return s_extsFBX;
		}

		@Override
		public boolean needsSubfolder()
		{
			return false;
		}

		@Override
		public String getEditor()
		{
			return "Autodesk";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.FBX.desc");
		}

		@Override
		public String toString()
		{
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			try
			{
				final FBXExport fbxExport = new FBXExport();
				// Exports through FBXExport with the same arguments and error handling as the
				// other writers.
				return fbxExport.export(elem, file, mat, msgmgr);

			}
			catch (Exception e)
			{
				Rvlog.logger.error("error writing fbx file : " + file.toString());
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}

	}

	private static final class FormatDXF implements IGroupFileFormat
	{
		public FormatDXF()
		{
		}

		@Override
		public String getName()
		{
			return "DXF";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			// Besides initialization and its own import feature, DXF import needs the debug-mode
			// feature; with debug mode off it reports false even when fully licensed.
			if (s_bInitialized && Feature.ImportFormat_DXF.isAvailable() &&
					Feature.DebugMode.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			// Export is never offered for DXF, and write below returns false to match.
			return false;
		}
									  
		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.DXF");
		}
								
		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			return s_extsDXF;
		}
		
		@Override
		public boolean needsSubfolder()
		{
			return false;
		}

		@Override
		public String getEditor()
		{
			return "Autodesk";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.DXF.desc");
		}

		@Override
		public String toString()
		{
			// Unlike the other formats, this also appends the type object's string form in
			// parentheses, followed by trailing spaces.
			return this.getName() + " - " + this.getEditor() + " (" + this.getType() + ")   ";
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			// Reports failure without touching the file or the element.
			return false;
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}
	}

	private static final class FormatSTL implements IGroupFileFormat
	{
		public FormatSTL()
		{
		}

		@Override
		public boolean knowsHowToWrite(IRvFileExt ext)
		{
			return IGroupFileFormat.super.knowsHowToWrite(ext);
		}

		@Override
		public String getName()
		{
			return "STL";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			// Availability follows the STL feature flags together with the initialized flag.
			if (s_bInitialized && Feature.ImportFormat_STL.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			if (s_bInitialized && Feature.ExportFormat_STL.isAvailable())
				return true;
			return false;
		}
		
		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.STL");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			return s_extsSTL;
		}

		@Override
		public String getEditor()
		{
			return "3D Systems";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.STL.desc");
		}

		@Override
		public String toString()
		{
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			try
			{
				final STLExport stlExport = new STLExport();
				// Exports through STLExport; exceptions are logged with the file path and give
				// false.
				return stlExport.export(elem, file, mat, msgmgr);

			}
			catch (Exception e)
			{
				Rvlog.logger.error("error writing STL file : " + file.toString());
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}

	}
	
	private final static class FormatVRML implements IGroupFileFormat
	{
		public FormatVRML()
		{
		}

		@Override
		public boolean knowsHowToWrite(IRvFileExt ext)
		{
			return IGroupFileFormat.super.knowsHowToWrite(ext);
		}

		@Override
		public String getName()
		{
			return "VRML";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			// Availability follows the VRML feature flags together with the initialized flag.
			if (s_bInitialized && Feature.ImportFormat_VRML.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			if (s_bInitialized && Feature.ExportFormat_VRML.isAvailable())
				return true;
			return false;
		}
		
		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.VRML");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			return s_extsVRML;
		}

		@Override
		public String getEditor()
		{
			return "ISO 14772";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.VRML.desc");
		}

		@Override
		public String toString()
		{
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			try
			{
				final VRMLExport vrmlExport = new VRMLExport();
				return vrmlExport.export(elem, file, mat, msgmgr);

			}
			catch (Exception e)
			{
				Rvlog.logger.error("error writing VRML file : " + file.toString());
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}

	}
	
	private final static class FormatCOLLADA implements IGroupFileFormat
	{
		public FormatCOLLADA()
		{
		}

		@Override
		public boolean knowsHowToWrite(IRvFileExt ext)
		{
			return IGroupFileFormat.super.knowsHowToWrite(ext);
		}

		@Override
		public String getName()
		{
			return "COLLADA";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			// Availability follows the COLLADA feature flags together with the initialized flag.
			if (s_bInitialized && Feature.ImportFormat_COLLADA.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			if (s_bInitialized && Feature.ExportFormat_COLLADA.isAvailable())
				return true;
			return false;
		}
		
		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.COLLADA");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			// The reader for these files is registered under the key DAE rather than the format
			// name.
			return s_extsCOLLADA;
		}

		@Override
		public String getEditor()
		{
			return "ISO 17506";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.COLLADA.desc");
		}

		@Override
		public String toString()
		{
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			try
			{
				final COLLADAExport collaExport = new COLLADAExport();
				return collaExport.export(elem, file, mat, msgmgr);

			}
			catch (Exception e)
			{
				Rvlog.logger.error("error writing COLLADA file : " + file.toString());
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}

	}
	
	private final static class FormatPARASOLID implements IGroupFileFormat
	{
		public FormatPARASOLID()
		{
		}

		@Override
		public boolean knowsHowToWrite(IRvFileExt ext)
		{
			return IGroupFileFormat.super.knowsHowToWrite(ext);
		}

		@Override
		public String getName()
		{
			return "PARASOLID";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			// Availability follows the PARASOLID feature flags together with the initialized flag.
			if (s_bInitialized && Feature.ImportFormat_PARASOLID.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			if (s_bInitialized && Feature.ExportFormat_PARASOLID.isAvailable())
				return true;
			return false;
		}
		
		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.PARASOLID");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			return s_extsPARASOLID;
		}

		@Override
		public String getEditor()
		{
			return "SIEMENS";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.PARASOLID.desc");
		}

		@Override
		public String toString()
		{
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			try
			{
				final PARASOLIDExport collaExport = new PARASOLIDExport();
				return collaExport.export(elem, file, mat, msgmgr);

			}
			catch (Exception e)
			{
				Rvlog.logger.error("error writing PARASOLID file : " + file.toString());
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}

	}
	
	private final static class FormatSOLIDWORKS implements IGroupFileFormat
	{
		public FormatSOLIDWORKS()
		{
		}

		@Override
		public boolean knowsHowToWrite(IRvFileExt ext)
		{
			return IGroupFileFormat.super.knowsHowToWrite(ext);
		}

		@Override
		public String getName()
		{
			return "SOLIDWORKS";
		}

		@Override
		public FileFormatStyle getStyle()
		{
			return FileFormatStyle.GROUP;
		}

		@Override
		public boolean isImportAvailable()
		{
			if (s_bInitialized && Feature.ImportFormat_SOLIDWORKS.isAvailable())
				return true;
			return false;
		}

		@Override
		public boolean isExportAvailable()
		{
			// Import-only format: export is never offered, and write returns false without
			// writing.
			return false;
		}
		
		@Override
		public RvTranslation getType()
		{
			return new RvTranslation("FileExtensions.SOLIDWORKS");
		}

		@Override
		public IRvFileExt.RvFileExt[] getExtensions()
		{
			return s_extsSOLIDWORKS;
		}

		@Override
		public String getEditor()
		{
			return "DASSAULT SYSTEMES";
		}

		@Override
		public RvTranslation getDescription()
		{
			return new RvTranslation("FileExtensions.SOLIDWORKS.desc");
		}

		@Override
		public String toString()
		{
			return this.getName() + " - " + this.getEditor();
		}

		@Override
		public RvDEItemGroup load(RvImportOperation parameters)
		{
			return CadExPlugin.load(parameters, s_classLoader);
		}

		@Override
		public boolean write(final File file, final RvDEElement elem, final RvMessageManager msgmgr, final Matrices.Mat4d mat)
		{
			return false;
		}

		@Override
		public boolean convert(RvImportOperation parameters, File output)
		{
			return RvIOCADExLoader.convert(parameters, output);
		}

	}

	//────────────────────────────────
	// register and init
	//────────────────────────────────
	//region Methods

	@Override
	public boolean init(@Nullable RvAppState appstate, @Nullable PluginManager pluginmanager)
	{
		// Library loading and the licence check share one catch of Throwable, so errors such as a
		// failing native load are logged rather than propagated.
		try
		{
			s_bInitialized = RvIOCADExLoader.loadLibraries();

			// The && short-circuits, so CheckLicence runs only after the libraries loaded; a
			// failed load leaves the flag false without asking for the licence.
			s_bInitialized = s_bInitialized && RvIOCADExLoader.CheckLicence();

			Rvlog.logger.info("Init Importer PLUGIN...");

		}
		catch (Throwable e)
		{
			Rvlog.logger.error("Importer PLUGIN has crashed !");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// Reached both after a false result and after a throw; if the throw came before the first
		// assignment, the flag keeps its earlier value, which is false on a first call.
		if(!s_bInitialized)
		{
			Rvlog.logger.error("Importer plugin is NOT initialized !");
			return false;
		}
		try
		{
			// Formats are registered only once initialization succeeded, and init then returns the
			// registration result.
			return registerCadExFormats();
		}
		catch (Throwable e)
		{
			// Any registration failure makes init return false, even though formats registered
			// before the failure stay in the registry.
			Rvlog.logger.error("Error while registering Importer format !");
			return false;
		}
	}

	/**
	 * Runs one block per format, each only while its field is null: it creates the format, adds it
	 * to the GROUP registry and maps extension keys to a reader class. It does not consult
	 * s_bInitialized itself; init calls it only after that flag is true. It returns true once all
	 * blocks have run, and any exception goes to the caller.
	 */
	public static boolean registerCadExFormats()
	{

		if (s_formatStep == null)
		{
			Rvlog.logger.info("Registering STEP format...");
			s_formatStep = new FormatStep();
			FileFormatStyle.GROUP.registerFormat(s_formatStep);
			// Extension keys are upper-case and have no dot; STEP and STP both map to the same
			// reader.
			RvMeltaVexExplorer.registerExtension("STEP", STEP_Reader.class);
			RvMeltaVexExplorer.registerExtension("STP", STEP_Reader.class);
		}
		if (s_formatIFC == null)
		{
			Rvlog.logger.info("Registering IFC format...");
			s_formatIFC = new FormatIFC();
			FileFormatStyle.GROUP.registerFormat(s_formatIFC);
			RvMeltaVexExplorer.registerExtension("IFC", IFC_Reader.class);
		}
		if (s_formatSTL == null)
		{
			Rvlog.logger.info("Registering STL format...");
			s_formatSTL = new FormatSTL();
			FileFormatStyle.GROUP.registerFormat(s_formatSTL);
			RvMeltaVexExplorer.registerExtension("STL", STL_Reader.class);
		}
		if (s_formatVRML == null)
		{
			Rvlog.logger.info("Registering VRML format...");
			s_formatVRML = new FormatVRML();
			FileFormatStyle.GROUP.registerFormat(s_formatVRML);
			RvMeltaVexExplorer.registerExtension("VRML", VRML_Reader.class);
		}
		if (s_formatCOLLADA == null)
		{
			Rvlog.logger.info("Registering COLLADA format...");
			s_formatCOLLADA = new FormatCOLLADA();
			FileFormatStyle.GROUP.registerFormat(s_formatCOLLADA);
			RvMeltaVexExplorer.registerExtension("DAE", Collada_Reader.class);
		}
		if (s_formatPARASOLID == null)
		{
			Rvlog.logger.info("Registering PARASOLID format...");
			s_formatPARASOLID = new FormatPARASOLID();
			FileFormatStyle.GROUP.registerFormat(s_formatPARASOLID);
			// Both PARASOLID extensions map to one reader class.
			RvMeltaVexExplorer.registerExtension("X_T", Para_Reader.class);
			RvMeltaVexExplorer.registerExtension("X_B", Para_Reader.class);
		}
		if (s_formatSOLIDWORKS == null)
		{
			Rvlog.logger.info("Registering SOLIDWORKS format...");
			s_formatSOLIDWORKS = new FormatSOLIDWORKS();
			FileFormatStyle.GROUP.registerFormat(s_formatSOLIDWORKS);
			// Assembly and part files share SLD_Reader.
			RvMeltaVexExplorer.registerExtension("SLDASM", SLD_Reader.class);
			RvMeltaVexExplorer.registerExtension("SLDPRT", SLD_Reader.class);
		}
		if (s_formatFbx == null)
		{
			Rvlog.logger.info("Registering FBX format...");
			s_formatFbx = new FormatFBX();
			FileFormatStyle.GROUP.registerFormat(s_formatFbx);
			RvMeltaVexExplorer.registerExtension("FBX", FBX_Reader.class);
		}
	
		if (s_formatDxf == null)
		{
			Rvlog.logger.info("Registering DXF format...");
			s_formatDxf = new FormatDXF();
			FileFormatStyle.GROUP.registerFormat(s_formatDxf);
			// Registered regardless of debug mode; the debug-mode condition only applies later in
			// FormatDXF.isImportAvailable.
			RvMeltaVexExplorer.registerExtension("DXF", DXF_Reader.class);
		}
		
		// Logged after every format block, including repeat calls where nothing new was
		// registered.
		Rvlog.logger.info("Importer plugin is initialized!");
		return true;
	}

	@Override
	public boolean Install(File pluginDirectory)
	{
		return false;
	}

	@Override
	public VersionNumber getPluginVersion()
	{
		// Plugin version reported as 0.1.
		return new VersionNumber(0, 1);
	}

	@Override
	public VersionNumber checkMinMySurveyVersion()
	{
		// The minimum-version check reports 1.4.2.0.
		return new VersionNumber(1,4,2,0);
	}

	//endregion

	//────────────────────────────────
	// main routines
	//────────────────────────────────
	//region Main routines

	public static void main( String[] args )
	{
		// Running the class directly only prints a notice and waits for one byte of console input
		// before exiting.
		System.out.println("sorry, this file is a plugin for MySurvey");
		System.out.println("press any key...");

		try
		{
			System.in.read();

		}
		catch(IOException ex)
		{
			// A read failure is only logged at debug level, and main ends either way.
			Rvlog.logger.debug(Rvlog.toString(ex));
		}
	}

	//endregion

	//────────────────────────────────
	// private static methods
	//────────────────────────────────
	//region private static methods

	private static RvDEItemGroup load(RvImportOperation parameters, ClassLoader classLoader)
	{
		// The file and the format name are read before the try, so a failure here reaches the
		// caller instead of being logged and turned into null.
		final File file = parameters.getFile();
		final String name = parameters.getFileFormat().getName();

		// Stays null if loading throws, and null is then what callers receive.
		RvDEItemGroup group = null;
		// Captured so the original context loader can be put back whatever happens.
		final ClassLoader prev = Thread.currentThread().getContextClassLoader();
		// Records whether a swap happened, so the finally block restores the loader only in that
		// case.
		boolean loaderSet = false;
		try
		{
			// run the loader with the plugin class loader as context, restored afterwards
			if (classLoader != null)
			{
				Thread.currentThread().setContextClassLoader(classLoader);
				loaderSet = true;
			}
			// RvIOCADExLoader.load receives the parameters unchanged and does the parsing; the
			// format name read above is used only in log lines.
			group = RvIOCADExLoader.load(parameters);
			Rvlog.logger.info(name + " loaded file : " +file);
			Rvlog.logger.info(name + " group is : " + group);
		}
		catch(Throwable ex)
		{
			// Catches Throwable, so native and linkage errors are logged too, and the method
			// returns null instead of failing.
			Rvlog.logger.error(name + " file threw an error : " + file);
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		finally
		{
			// Restoring in finally keeps the plugin loader from leaking into later work on the
			// same thread, whether loading succeeded or threw.
			if (loaderSet)
				Thread.currentThread().setContextClassLoader(prev);
		}

		return group;
	}

	//endregion

	@Override
	public void appendContextualMenu(Object realObject, List<IRvMenuItem> list)
	{
		
	}

	@Override
	public void setClassLoader(final ClassLoader l)
	{
		// Stored statically and used by every later load; the last call wins.
		s_classLoader = l;
	}

	@Override
	public boolean isInitialized()
	{
		// Reflects the last init result and is false before init has run.
		return s_bInitialized;
	}
}
