/*
 * Represents one source file queued for import: a PTX cloud, one scan of an E57 file, or a
 * panoramic JPG/PNG image shown as a row of a FileTableManager table. importFile creates the
 * objects from a file's extension and gives each a station id and locator name;
 * doAnalyzeImportFile then fills in the refined type, size, scanner position, comment and status;
 * the duplicate checks flag clashing names or positions; doConversion runs the matching converter
 * and appends a line to a tab-separated import log. The progress field holds both a status (an
 * ErrorType index) and a conversion percentage, and changing it or the comment refreshes the
 * object's table row.
 */
package converter;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import converter.e57.E57Converter;
import converter.pano.UltraHDImageConverter;
import converter.ptx.PTXConverter;

import io.LocSourceType;
import io.files.E57Reader;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javafx.util.Pair;

import lombok.SneakyThrows;

import notifications.NotificationsUtil;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.vecmath.Vector3d;

import tasks.RvTask;

import tuples.Points;

import util.RvMemoryUtil;
import util.RvMutable;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class ImportFileObject {
	
    /**
     * Statuses written into the progress field. Every index is zero or negative, so positive
     * progress values can be read as conversion percentages.
     */
    public enum ErrorType {
        READY (0,"Prêt pour l'import",""),
        ANALYSING(-1,"En cours d'analyse",""),
        UNDEFINED(-2,"indéfini",""),
        READERROR  (-3,"Erreur à la lecture",""),
        MEMORYLOW  (-4, "Mémoire insufisante",""),
        PROCESSERROR(-5,"Erreur lors du traitement",""),
        DUPLICATENAME(-6,"Nom du locator en doublon",""),
        DUPLICATEPOSITION(-7,"Position du scanner existante",""); 

        private int m_index = -2;
        private String m_description = "";
        private String m_iconName = "";

        private ErrorType(int index, String description, String iconName) {
            m_index = index;
            m_description = description;
            m_iconName = iconName;
        }

        public int getIndex() {
            return this.m_index;
        }
        /**
         * Every constant here has an empty icon name, so this returns only the folder prefix.
         */
        public String geticonName() {
            return "res/" + this.m_iconName;
        }
        
        public String getDesciption() {
            return this.m_description;
        }

        /**
         * Returns the constant name; the French text for display comes from getDesciption.
         */
        @Override
        public String toString() {
            return this.name();
        }
	}
    
	/**
	 * Format of the start and end columns that finalizeAndCloseImportLog writes into the import
	 * log.
	 */
	private static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

	/**
	 * Subdivision passed to PTXConverter during analysis only; convertPTXFile replaces it with a
	 * value computed from the image width.
	 */
	private static final int SUBDIV_LONG = 20;
	
	/**
	 * Created in the output folder by getImportLog and then appended to by every conversion that
	 * uses that folder.
	 */
	private static final String logFileBaseName = "MySurveyImport.Log";
	public final static LocSourceType[] fileTypes = LocSourceType.values(); 
	
	public final static ErrorType[] errorTypes = ErrorType.values();

	private LocSourceType	m_type              = LocSourceType.UNDEFINED;
	private File		    m_file     	        = null;
	private String		    m_stationName 	    = ""; 
	private int			    m_id	            = -1;
	/**
	 * Holds an ErrorType index while analysing or checking, and a percentage during conversion; -2
	 * is the UNDEFINED index.
	 */
	private int			    m_progress  	    = -2;					
	/**
	 * Last value that caused a table refresh; -100 matches no status, so the first setProgress
	 * call always refreshes.
	 */
	private int			    m_progressPrevious  = -100;
	private RvProgressBar	m_progressBar   	= null;
	/**
	 * Set to 0 when doConversion starts; importFile passes -1 at creation.
	 */
	private int			    m_state     	    = -1;
	private String		    m_comment     	    = "";
	private PTXConverter	m_PTXconverter;
	private E57Converter    m_E57converter;
	private String		    m_tooltip;
	/**
	 * Set to 1 when the PTX converter reports that its RGB values are not real colour.
	 */
	private int			    m_warning		    = -1;
	private int			    m_width	            = 0;
	private int			    m_height	        = 0;
	/**
	 * "x;y;z" text with six decimals, "0;0;0" for the origin, empty until a position is known.
	 * Duplicate checks compare this text.
	 */
	private String          m_ScannerPosition  = "";

	private FileTableManager 	m_parentTable;

	/**
	 * Row index passed to the table when a cell of this object must be redrawn.
	 */
	private int			m_rowinTable	= -1;
	/**
	 * Stays -1 until a converter reports success, then 1.
	 */
	private int         m_conversionState;

	
	/**
	 * Leaves the table and progress bar null; setProgress dereferences the bar, so setProgressBar
	 * must be called before any progress is set.
	 */
	public ImportFileObject() {}
	
	/**
	 * Converters start null and the conversion state at -1; each object gets its own orange
	 * progress bar.
	 */
	public ImportFileObject(FileTableManager parentTable, File file, LocSourceType type, String stationName, int stationId, int state, String comment) {

		this.m_parentTable	= parentTable;
		this.m_type     	= type;
		this.m_file     	= file;	
		this.m_id 	    	= stationId;
		this.m_stationName 	= stationName;
		this.m_comment    	= comment;
		this.m_state     	= state;
		this.m_PTXconverter  = null;
		this.m_E57converter  = null;
		this.m_conversionState=-1;
		this.m_progressBar   = new RvProgressBar();
		this.m_progressBar.progressBar().setForeground(Color.orange);
	}
	
	public File getFile() {
		return m_file;
	}
    public void setFile(File f) {
        m_file = f;
    }
	
	public void setDum(String s)
	{
		;
	}

	public LocSourceType getType() {
		return m_type;
	}
	
	public void setType(LocSourceType i) {
		this.m_type = i;
	}

	/**
	 * Folder holding the source file, or null when no file is set; used to locate external colour
	 * images beside the scan.
	 */
	public Path getFilePath() {
		Path res = null;
		if (m_file != null) {
			res = Paths.get(m_file.getParent());
		}
		return res;
	}

	/**
	 * Name without folder or extension, e.g. "scan01" for "scan01.ptx"; empty when no file is set.
	 */
	public String getFileName() {
		String res = "";
		if (m_file != null) {
			res = FilenameUtils.getBaseName(m_file.getName());
		}
		return res;
	}

	public IRvFileExt getExtension() {
			
		IRvFileExt res = IRvFileExt.NONE;
		if (m_file != null) {
			res = new IRvFileExt.RvFileExt(m_file);
		}
		return res;
	}

	public String getStationName() {
		return m_stationName;
	}

	public void setStationName(String s) {
		m_stationName = s;
	}

	public int getId() {
		return m_id;
	}

	public void setId(int i) {
		this.m_id = i;

	}

	public String getComment() {
		return m_comment;
	}

	/**
	 * Only the COMMENT cell is redrawn, and only when the object belongs to a table.
	 */
	public void setComment(String s) {
		this.m_comment = s;
		if (m_parentTable != null) {
			m_parentTable.refreshrow(m_rowinTable, FileTableManager.Columns.COMMENT.getIndex());
		}
	}

	public int getState() {
		return m_state;
	}

	public void setState(int i) {
		this.m_state = i;
	}

	public String getTooltip() {
		return m_tooltip;
	}

	public void setTooltip(String s) {
		this.m_tooltip = s;
	}

	public int getWarning() {
		return m_warning;
	}

	public  void setWarning(int i) {
		this.m_warning = i;
	}

	public int getWidth() {
		return m_width;
	}
	public void setWidth(int i) {
		this.m_width = i;
	}

	public int getHeight() {
		return m_height;
	}
	public void setHeight(int i) {
		this.m_height = i;
	}
	public int getRow() {
		return m_rowinTable;
	}
	public void setRow(int i) {
		this.m_rowinTable = i;
	}
	
	public PTXConverter getPTXConverter() {
		return m_PTXconverter;
	}
	
	public E57Converter getE57Converter() {
		return m_E57converter;
	}
	
	public RvProgressBar getProgressBar() {
		return m_progressBar;
	}

	public void setProgressBar(RvProgressBar rp) {
		m_progressBar = rp;
	}

	public int getProgress() {
		return m_progress;
	}
	/**
	 * The bar is updated on every call, but the STATUS cell is redrawn only when the value
	 * changes, so a progress callback that reports 42 several times in a row triggers one refresh.
	 */
	public void setProgress(int i) {
		this.m_progress = i;
		m_progressBar.progressBar().setValue(i);

		if (this.m_progress != this.m_progressPrevious) {
			m_progressPrevious = m_progress;
			if (m_parentTable != null) {
				m_parentTable.refreshrow(m_rowinTable, FileTableManager.Columns.STATUS.getIndex());
			}
		}
	}

	public String get_ScannerPosition() {
		return m_ScannerPosition;
	}

	public void setScannerPosition(String s) {
		this.m_ScannerPosition = s;
	}

	/**
	 * Wraps the vector as a point and reuses the point overload so both share one text format.
	 */
	public void setScannerPosition(Vector3d v) {
			
		Points.Point3d p = new Points.Point3d(v);

		this.setScannerPosition(p);
	}


	/**
	 * String.format uses the default locale, so the decimal separator may be a comma;
	 * getStationsWithSamePosition turns commas back into dots when parsing. Example: (1.5, -2,
	 * 0.25) gives "1.500000;-2.000000;0.250000", and the origin gives exactly "0;0;0".
	 */
	public void setScannerPosition(Points.Point3d p) {

		String s = "";
		if ( (p.getX()!=0) || (p.getY()!=0) || (p.getZ()!=0) ) {
			s += String.format("%.6f", p.getX()) + ";";
			s += String.format("%.6f", p.getY()) + ";";
			s += String.format("%.6f", p.getZ());
		}
		else {
			s= "0;0;0";
		}
			
		this.m_ScannerPosition =  s;
	}
	
	
	//*****************************************************************************************************************
	// analyse File
	//*****************************************************************************************************************
	
	/**
	 * Returns true if an update of the GUI is needed
	 * @param options
	 * @return
	 */
	public boolean doAnalyzeImportFile( ImportOptions options) {


		// Only the panoramic branch returns true; the PTX and E57 branches return false even
		// though their setProgress and setComment calls already redraw the row.
		boolean bInformWorld = false;
		this.setProgress(ErrorType.ANALYSING.getIndex());
		File file = this.getFile();
		String locTypeAsString = this.getType().toString();

		// Types are compared by text prefix, so any type whose text starts with the PTX type's
		// text takes this branch.
		if ( locTypeAsString.startsWith(LocSourceType.PTX.toString()) ) {

			Rvlog.logger.info("Analyse du fichier : " + file.toString());

			PTXConverter converter = this.getPTXConverter();
			// Analysis runs only when no PTX converter is stored on the object.
			if (converter == null) {
				
				File filenameExternalImageColorRAW = null;
				if (options.bUseExternalImage) {
					
					// The external colour image must sit beside the scan as base name + suffix +
					// ".jpg", with ".png" tried next, e.g. scan01_col.jpg then scan01_col.png;
					// when neither exists the converter receives null.
					filenameExternalImageColorRAW = this.getFilePath().resolve(this.getFileName() + options.externalImageSuffix + ".jpg").toFile();
					if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
						//	Plan B : .png
						filenameExternalImageColorRAW = this.getFilePath().resolve(this.getFileName() + options.externalImageSuffix+ ".png").toFile();
					}
					if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
						filenameExternalImageColorRAW = null;

					}
				}
				Path outputFolder = file.toPath().getParent();
				converter = new PTXConverter(this,filenameExternalImageColorRAW, outputFolder, SUBDIV_LONG,0.0);
				if (converter.m_pixelType == 10) {
					// MONOCHROME
					if (converter.m_intensityMax == 0) {
						// Force to 1 if intensity from original file to avoid big black images to be created
						this.setComment("intensité max inconnue");
						converter.m_intensityMax = 1;
					}
					// The refined type is what later shows in the table and in the import log's
					// type column.
					this.setType(LocSourceType.PTXBW);
				} else if (converter.m_pixelType == 1) {
					this.setType(LocSourceType.PTXRGBBW);
				}

				if (converter.m_pixelTypeFalseRGB) {

					this.setWarning(1);
				}

				StringBuilder comment = new StringBuilder();
				// The external image must match the scan size exactly. For a 10000x5000 scan with
				// an 8000x4000 image the comment becomes "! Image externe: Taille attendue
				// 10000x5000".
				if ( converter.m_filenameExternalImageColorRAWDimension != null) {
					if ( converter.m_filenameExternalImageColorRAWDimension.height == converter.m_originSize.height && converter.m_filenameExternalImageColorRAWDimension.width == converter.m_originSize.width ) {
						comment.append("< Image couleur externe;");
					} else {
						comment.append("! Image externe: Taille attendue " + converter.m_originSize.width + "x" +converter.m_originSize.height);
					}
				}
				if (converter.m_bInverted_RowsDetected) {
					comment.append("Verticalement inversé;");
				}
				if (converter.m_bCorrectedCorruptedLine11) {

					comment.append("ligne 11 corrigée;");
				}
				// Replaces any comment set above, including the unknown maximum intensity note.
				this.setComment(comment.toString());
				this.setWidth( converter.m_originSize.width);
				this.setHeight(converter.m_originSize.height);

				this.setScannerPosition(converter.get_scannerPosition());

			}
			this.setProgress(ErrorType.READY.getIndex());
		}

		else if ( locTypeAsString.startsWith(LocSourceType.E57.toString()) ) {
			// E57 types are assumed to be set only on ImportFileObjectE57 instances; any other
			// object would fail this cast.
			ImportFileObjectE57 fileObjectE57 = (ImportFileObjectE57) this;
			
			File filenameExternalImageColorRAW = null;
			if (options.bUseExternalImage) {

				filenameExternalImageColorRAW = this.getFilePath().resolve(this.getFileName() + options.externalImageSuffix + ".jpg").toFile();
				if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
					//	Plan B : .png
					filenameExternalImageColorRAW = this.getFilePath().resolve(this.getFileName() + options.externalImageSuffix + ".png").toFile();
				}
				if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
					filenameExternalImageColorRAW = null;
				}
			}
			// Unlike the PTX branch, a new E57 converter is built on every analysis, with no
			// stored converter to skip the work.
			E57Converter converter = new E57Converter(fileObjectE57, filenameExternalImageColorRAW, options);
			E57Reader.PointsPrototype proto = converter.get_pointProto();
			StringBuilder comment = new StringBuilder();
			
			Rvlog.logger.info("Analyse du scan : " + this.getFileName() + " | " + proto.getScanName() + " (guid= " +  proto.getScanGuid() + " )");

			
			// Four fields give E57RGBBW; intensity without all three colours gives E57BW; all
			// three colours without intensity give E57RGB; anything else leaves the type
			// UNDEFINED.
			if ( proto.hasValuesForName("colorRed") && proto.hasValuesForName("colorGreen") && proto.hasValuesForName("colorBlue") && proto.hasValuesForName("intensity") )
					this.setType(LocSourceType.E57RGBBW);

			else if ( proto.hasValuesForName("intensity") )
				this.setType(LocSourceType.E57BW);

			else if ( proto.hasValuesForName("colorRed") && proto.hasValuesForName("colorGreen") && proto.hasValuesForName("colorBlue") )
				this.setType(LocSourceType.E57RGB);
			
			else {
				this.setType(LocSourceType.UNDEFINED);
			}	

			if ( converter.m_filenameExternalImageColorRAWDimension != null) {
			
				// The image's height is compared with the scan's row count and its width with the
				// column count.
				if ( converter.m_filenameExternalImageColorRAWDimension.height == proto.getNbRow() && converter.m_filenameExternalImageColorRAWDimension.width == proto.getNbCol() ) {
					comment.append("< Image couleur externe;");
				} else {
					comment.append("! Image externe: Taille attendue " + proto.getNbCol() + "x" + proto.getNbRow());
				}
				
		
			}
			this.setProgress(ErrorType.READY.getIndex());

			this.setComment(comment.toString());
			this.setWidth(proto.getNbCol());
			this.setHeight(proto.getNbRow());
			this.setScannerPosition(proto.getTranslation());
		}

		else {
			// Panoramic files
			Dimension imageSize = RvUtilImage.getImageSize(file);
			
			if (imageSize == null) {
				this.setProgress(ErrorType.READERROR.getIndex());
				
			} else {
				this.setWidth(imageSize.width);
				this.setHeight(imageSize.height);
				// Memory estimate: the decoded image size times 1.3 times 4. A 100 MB image needs
				// 520 MB, so with 400 MB available the file is marked MEMORYLOW with both numbers
				// in the comment.
				long availableMemory = RvMemoryUtil.get_JVMAvailableMemoryInMegabytes();
				
				long   imageMemoryOccupation = RvMemoryUtil.get_JpegMemoryOccupationinMegabytes(imageSize);
				float imageMemoryFactor = 1.3f;
				int   imageUseTime = 4;
				long expectedMemoryUsag =  (long) (imageMemoryOccupation * imageMemoryFactor * imageUseTime);
				
				Rvlog.logger.info("Expected image mem (mb) : " + expectedMemoryUsag);
				Rvlog.logger.info("available memory (mb)   : " + availableMemory);

				
				if ( expectedMemoryUsag > availableMemory ) {
					this.setComment("Mémoire nécessaire : " +  expectedMemoryUsag + " Mo." + " 'Java' dipose actuellement de " + availableMemory + " Mo");
					this.setProgress(ErrorType.MEMORYLOW.getIndex());
				}
				
				else {
					// Only equirectangular images pass: 8000x4000 is READY, while 8000x4500 gets
					// READERROR and a comment.
					if (imageSize.width == 2 * imageSize.height) {

						this.setProgress(ErrorType.READY.getIndex());
					}
					else {
						this.setProgress(ErrorType.READERROR.getIndex());
						this.setComment("Non Equi-Rectangulaire !");
					}
				}
			}
			bInformWorld = true;
		}
		return bInformWorld;
	}

	
	/**
	 * Every optional part except the file name starts with "_" and is emptied when nothing follows
	 * it. With file "scan01", scan name "Scan 3", id 7 and file name, scan name and id included,
	 * the parts give "scan01_Scan 3_ID007", and removeSpaces makes it "scan01_Scan3_ID007".
	 * Without the file name the leading "_" is stripped. The id and the resulting name are also
	 * stored on the object.
	 */
	public String computeLocatorName(int id,boolean includeScanName,boolean includeGuid,boolean includeFileName,boolean includeMSID,boolean replaceDots,boolean removeSpaces) {

		String fileNamePart = "";
		String scanNamePart = "_";
		String guidPart = "_";
		String idPart = "_";

			// Scan name and GUID exist only for E57 objects, which must then be
			// ImportFileObjectE57 instances; PTX and JPG files contribute nothing at this step.
			if (RvUtilFormat.EXT_E57.equals(this.getExtension())) {
				ImportFileObjectE57 foE57 = (ImportFileObjectE57)this; 
				E57Reader.PointsPrototype pointProto = foE57.getPointProto();
				if (includeScanName) {	
					scanNamePart = scanNamePart + pointProto.getScanName(); 
				}

				if (includeGuid) {
					guidPart = guidPart + pointProto.getScanGuid(); 
				}
			}
			else if (RvUtilFormat.EXT_PTX.equals(this.getExtension())) {;}
			else if (ImageFileExt.JPG.equals(this.getExtension())) {;}

			
			if (includeFileName) 
				fileNamePart = this.getFileName(); 


			if (includeMSID) 
				idPart = idPart + ImportFileObject.getCalculatedID(id);		


			if (fileNamePart.equals("_")) {
				fileNamePart = "";
			}
			if (scanNamePart.equals("_")) {
				scanNamePart = "";
			}
			if (guidPart.equals("_")) {
				guidPart = "";
			}
			if (idPart.equals("_")) {
				idPart = "";
			}		
			
			// When every part is excluded or empty the name is the empty string.
			String locname = fileNamePart +  scanNamePart + guidPart + idPart;
			if (locname.startsWith("_"))
				locname = locname.substring(1);

			if (replaceDots)
				locname = locname.replace(".","-");
			
			if (removeSpaces)
				locname = locname.replace(" ","");
			
			
		this.setId(id);
		this.setStationName(locname);
		return locname;
	}
	
	/**
	 * Left-pads to three digits: 7 gives "ID007", 42 gives "ID042", and 1234 gives "ID1234"
	 * because the pad length is clamped at zero.
	 */
	private static String getCalculatedID(int id) {

		String istr = String.valueOf(id);
		// Left-pad with zeros to 3 digits
		String tstr = new String(new char[Math.max(0, 3-istr.length())]);
		String padded = tstr.replace('\0','0') +  istr;
		padded = "ID" + padded;
		return padded;
	}
	
	public void doConversion(Path outputfolder, String scanProducer, ImportOptions options, boolean rowtransform, RvTask task) {
				
		// Progress 1 is the first positive value, so the row shows a running conversion instead of
		// a status.
		this.setState(0);
		float progress = 0;
		if (task != null)
			task.setPercent(progress);
		this.setProgress(1);
		if (this.getType().toString().startsWith(LocSourceType.PTX.toString())) { 
			convertPTXFile(this, outputfolder,scanProducer, options,rowtransform,task);
		} 

		else if ( this.getType().toString().startsWith(LocSourceType.E57.toString())) {
			// An object with an E57 type that is not the E57 subclass is only logged and left
			// unconverted.
			if (this instanceof ImportFileObjectE57 currFileObj) {
				convertE57File(currFileObj, outputfolder,scanProducer, options,task);
			} else {
				Rvlog.logger.info("Warning! Le fichier courant aurait dû être un E57 : " + this.getFileName());
			}
		}
		else if ( this.getType().toString().startsWith(LocSourceType.PANO.toString())) {
			Rvlog.logger.info( "Importing Photo: " + this.getFileName() + " -> " + this.getStationName()  );
			// Only the panoramic path sets the conversion state here; the PTX and E57 helpers set
			// it themselves.
			if ( convertPANORAMICImage(this, outputfolder, scanProducer, options, task)) {
				this.setConversionState(1);
			}
		}
		if (task != null)
			task.setPercent(100f);		
	}


	//*****************************************************************************************************************
	// CONVERSION PTX
	//*****************************************************************************************************************
	private static void convertPTXFile( ImportFileObject fileObject, Path outputfolder, String ScanProducer, ImportOptions options, boolean rowtransform, RvTask task) {
	
		// Every exception ends in the outer catch and is only logged, so doConversion returns
		// normally and the failure shows only in the log and possibly the comment.
		try {

			PTXConverter converter = null;
			boolean bInvert = false;

			RvMemoryUtil.printJVMMemoryInformations(true);

			Rvlog.logger.info("-----------------------------------------------------");
			Rvlog.logger.info( "Importing PTX cloud: " + fileObject.getFileName() + " -> " +  fileObject.getStationName() );


			long startTime = Calendar.getInstance().getTimeInMillis();

			File filenameExternalImageColorRAW = null;
			if (options.bUseExternalImage) {
                                
				filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName() + options.externalImageSuffix + ".jpg").toFile();
				if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
					//	Plan B : .png
					filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName() + options.externalImageSuffix + ".png").toFile();
				}
				if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
					filenameExternalImageColorRAW = null;
				}
			}
			Boolean bImageInSamefolder = false;
			Path outputPath = bImageInSamefolder ? outputfolder.resolve("Java-Panoramics") :  outputfolder;
			// Unlike in analysis, the external image rotation angle from the options is passed
			// here.
			converter = new PTXConverter(fileObject, filenameExternalImageColorRAW, outputPath, SUBDIV_LONG, options.externalImageRotationAngle); 

			int subdivLong_computed =0;
			int imWidth = converter.m_originSize.width;
			// The width is divided by the tile width (512 less the converter's margin) and
			// rounded; an odd result is raised to the next even number, e.g. 19 becomes 20.
			subdivLong_computed = Math.round(imWidth / (512 - PTXConverter.m_imageMargin));
			if (subdivLong_computed %2 != 0) {
				subdivLong_computed++;
			}
			converter.m_subdivLong = subdivLong_computed;

			// Options must be copied onto the converter before convertFromPTX or
			// transformPTX_InvertedRow runs, since the conversion reads them.
			converter.m_bCreateOnlyLocator = options.bgenerateOnlyLocator;
			converter.m_bcreateDepthBuffer = options.bgenerateDepthImage;
			converter.m_bFillBlankPixels = options.bFillBlankPixels;
			converter.m_badjusthistogram = options.badjusthistogram;
			converter.m_bFillPixelsFromNeighbors = options.bFillPixelsFromNeighbors;
			converter.m_bcreateThumbnails = options.bgenerateThumbnails;
			converter.m_thumbnailsWidth = options.thumbnailWidth;
			converter.m_bcreateRAWimage = options.bgenerateRAWimage;
			converter.m_forcetoGrayscale = options.bforceGrayscale;
			converter.m_UseRGBforIntensity = options.bUseRGBforIntensity;
			converter.m_colorWhenNoGreyInfo = options.colorWhenNoGreyInfo;

			// An inverted header is only reported in the log here.
			bInvert = converter.m_bInverted_ColandRowinHeader;

			if (bInvert) {
				Rvlog.logger.info("PTX has inverted lines & columns");
			}

			PrintWriter outLogFile = null;

			try {
				// The log is opened before converting so a missing file gets its header first;
				// finalizeAndCloseImportLog closes it, and the second close in finally has no
				// effect on a PrintWriter.
				outLogFile = getImportLog(outputfolder);

				if (rowtransform) {
					converter.transformPTX_InvertedRow(task, null);
				} else {
					converter.convertFromPTX(task, null);
				}

				if (converter.m_bSuccesfullyCreatedLocatorFile) {
					fileObject.setConversionState(1);
					fileObject.setComment("Traitement terminé.");

					// The source file is deleted only after the locator file was created.
					if (options.bdeleteFileAfterImport) {
						if (fileObject.getFile().exists()) {
							if (fileObject.getFile().delete()) {
								Rvlog.logger.info("File deleted " + fileObject.getFile().toString());
							}
						}
					}
				} else {
					// A failed PTX conversion changes only the comment; the progress field keeps
					// its last value.
					fileObject.setComment("Erreur lors du traitement !");
				}
				finalizeAndCloseImportLog(fileObject, fileObject.getStationName(), startTime, outLogFile);

				converter = null;
			} catch (IOException e) {
				fileObject.setComment("Erreur lors du traitement !");
				Rvlog.logger.error("Error in convertion :" + e.getMessage());

			} finally {
				if (outLogFile != null) {
					outLogFile.close();
				}
			}

		} catch (Exception e) {
			Rvlog.logger.info("Exception in thread  : " + Rvlog.toString(e));
		}
	}

	public int getConversionState() {
		return m_conversionState;
	}

	protected void setConversionState(int i) {
		this.m_conversionState = i;
	}

	//*****************************************************************************************************************
	// CONVERSION E57
	//*****************************************************************************************************************
	@SneakyThrows
	private static void convertE57File( ImportFileObjectE57 fileObject, Path outputfolder, String ScanProducer, ImportOptions options, RvTask task) {

		// Lombok's SneakyThrows lets checked exceptions from the converter leave this method
		// undeclared; only IOException inside the try below is caught.
		RvMemoryUtil.printJVMMemoryInformations(true);

		Rvlog.logger.info("---------------------------------------------------------------------------------");
		// "file|scan|guid" identifies the scan in the log's originScan column and in the finish
		// message.
		String scanName = fileObject.getFileName()+"|" + fileObject.getPointProto().getScanName() +"|" + fileObject.getPointProto().getScanGuid();
		Rvlog.logger.info( "Importing E57 cloud: " + scanName + " -> " +  fileObject.getStationName() );

		long startTime = Calendar.getInstance().getTimeInMillis();

		File filenameExternalImageColorRAW = null;
		if (options.bUseExternalImage) {

			filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName() + options.externalImageSuffix + ".jpg").toFile();
			if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
				//	Plan B : .png
				filenameExternalImageColorRAW = fileObject.getFilePath().resolve(fileObject.getFileName() + options.externalImageSuffix + ".png").toFile();
			}
			if (filenameExternalImageColorRAW != null && !filenameExternalImageColorRAW.exists()) {
				filenameExternalImageColorRAW = null;
			}
		}
		
		E57Converter converter = new E57Converter(fileObject, filenameExternalImageColorRAW, options); 

		// Maps a fraction to a percentage capped at 100: 0.425 gives 42, 1.02 gives 100. Progress
		// goes through setProgress, so repeated values do not redraw the row.
		Consumer<Double> progressReporter = progressRepLocal -> {
			// Logique pour la mise à jour de la barre de progression
			int pg = (int) (100*progressRepLocal);
			if (pg > 100)
				pg = 100;
       		fileObject.setProgress(pg);
       		if (task != null) {
       			task.setPercent(pg);
       		}
		};

		
		// Options must be copied before convert runs; deleting the source after import is not
		// applied for E57 files.
		converter.m_bCreateOnlyLocator = options.bgenerateOnlyLocator;
		converter.m_bFillBlankPixels = options.bFillBlankPixels;
		converter.m_badjusthistogram = options.badjusthistogram;
		converter.m_bFillPixelsFromNeighbors = options.bFillPixelsFromNeighbors;
		converter.m_bcreateThumbnails = options.bgenerateThumbnails;
		converter.m_thumbnailsWidth = options.thumbnailWidth;
		converter.m_bcreateRAWimage = options.bgenerateRAWimage;
		converter.m_forcetoGrayscale = options.bforceGrayscale;
		converter.m_useRGBforIntensity = options.bUseRGBforIntensity;
		converter.m_colorWhenNoGreyInfo = options.colorWhenNoGreyInfo;
		converter.m_ConsiderBadE57File = options.bConsiderBadE57File;
		converter.m_bMustOffsetRows = options.bOffsetRowsinE57becauseOfNormals;
		
		// Compute subdivision factor
		int subdivLong_computed =0;
		// Same tile count as for PTX, but taken from the scan's larger count (the converter swaps
		// columns and rows when there are fewer columns) and passed to convert instead of being set
		// on the converter.
		int imWidth = Math.max(converter.get_pointProto().getNbCol(), converter.get_pointProto().getNbRow());
		subdivLong_computed = Math.round(imWidth / (512 - PTXConverter.m_imageMargin));
		if (subdivLong_computed %2 != 0) {
			subdivLong_computed++;
		}

		PrintWriter outLogFile = null;

		try {
			outLogFile = getImportLog(outputfolder);
			// The computed subdivision is passed to convert rather than stored on the converter.
			converter.convert(outputfolder, subdivLong_computed, progressReporter);

			// The log line is written even when the conversion logged errors.
			finalizeAndCloseImportLog(fileObject, scanName,startTime,outLogFile);
			
			// Check if Process Errors have to be placed in data frame
			RvMessageManager messageMgr = converter.get_messageMgr();
			// Any ERROR message from the converter marks the object PROCESSERROR and leaves the
			// conversion state at -1; otherwise it becomes 1.
			String errorLogsStr = (messageMgr.getMessagesAsString(NotificationsUtil.MessType.ERROR.getKey()));
			if (errorLogsStr != null && !errorLogsStr.equals("")) {
				fileObject.setProgress(ErrorType.PROCESSERROR.getIndex());
			}
			else {
				fileObject.setConversionState(1);
			}
			converter = null;
		} catch (IOException e) {
			fileObject.setComment("Erreur lors du traitement !");
			Rvlog.logger.error("Error in convertion :" + e.getMessage());

		} finally {
			if (outLogFile != null) {
				outLogFile.close();
			}
		}
	}


	//*****************************************************************************************************************
	// CONVERSION PANO
	//*****************************************************************************************************************

	private static boolean convertPANORAMICImage(ImportFileObject fileObject,  Path outputfolder, String ScanProducer, ImportOptions options, RvTask task) {

		boolean bSuccess = false;
		
		try {

			RvMemoryUtil.printJVMMemoryInformations(true);

			Rvlog.logger.info("-----------------------------------------------------");
			Rvlog.logger.info( "Importing image: " 
					+ fileObject.getFileName() 
					);


			long startTime = Calendar.getInstance().getTimeInMillis();
			UltraHDImageConverter converter = new UltraHDImageConverter(fileObject,outputfolder);

			PrintWriter outLogFile = null;
			outLogFile = getImportLog(outputfolder);

			// 2 percent shows that the image conversion has started.
			if (task != null)
				task.setPercent(2);
			
			// Options must be copied before processPanoramicHDImage runs.
			converter.p_bgenerateBlocks = options.bgenerateBlocks;
			converter.p_GeneratesmallImage= options.bgenerateSmallPanoramic;
			converter.p_smallImageWidth= options.SmallPanoramicWidth;
			converter.p_ScanProducer = ScanProducer;
			converter.imageWidthlimitforDezoom = options.maxImageWidthForZ;

			bSuccess = converter.processPanoramicHDImage(task);

			finalizeAndCloseImportLog(fileObject, fileObject.getFileName(),startTime,outLogFile);

			return bSuccess;

		} catch (Exception e) {
			Rvlog.logger.error("Error : Thread  interrupted : {}", Rvlog.toString(e));
		} 
		
		return false;
	}


	//*****************************************************************************************************************
	// Import log
	//*****************************************************************************************************************
	public static PrintWriter getImportLog(Path outputfolder) throws IOException {
		// The header is written only when the log file does not yet exist; later calls append. The
		// caller owns the returned writer, which finalizeAndCloseImportLog closes.
		String header = "";
		File f = outputfolder.resolve(logFileBaseName).toFile();

		if (!f.exists()) {
			header = "Started at\tended at\tstation\tID\ttype\toriginScan\tsize\tprocesserror\ttimespan";
		}

		PrintWriter outLogFile = new PrintWriter( new FileWriter(f,true));

		if (!header.equals("")) {
			outLogFile.println(header);
		}
		// Flushing puts the header on disk at once, before the long conversion starts.
		outLogFile.flush();

		return outLogFile;

	}
	
	/**
	 * Writes one tab-separated record with start and end times, station, id, type, scan name, WxH
	 * size and duration, or only the duration when no object is given, then closes the writer.
	 */
	private static void finalizeAndCloseImportLog( ImportFileObject fo, String scanName, long startTime, PrintWriter outLogFile) {
		long stop = Calendar.getInstance().getTimeInMillis();
		Date startDate = new Date(startTime);

		String startDateStr = shortDateTimeFormat.format(startDate);
		Date endDate = new Date(stop);
		String endDateStr = shortDateTimeFormat.format(endDate);

		String timeAsString = RvUtilDate.getTimeSpan_seconds(startTime);

		Rvlog.logger.info("Finished in " + timeAsString + ": " + scanName);

		if (outLogFile != null) {
			if (fo != null) {
				// The processerror column of the header is not written
				outLogFile.println(
						startDateStr  + "\t"
								+ endDateStr    + "\t"
								+ fo.getStationName() 	+ "\t"
								+ fo.getId()    		+ "\t"
								+ fo.getType() 		+ "\t"
								+ scanName 		+ "\t"
								+ fo.getWidth()+ "x" + fo.getHeight()	+ "\t"
								+ timeAsString					+ "\t"
						);
			} else {
				outLogFile.println(	timeAsString	+ "\t");
			}
			outLogFile.close();
		}
	}

	/**
	 * creates ImportFileObjects, but does not do file analysis (expensive for E57)
	 * @param file
	 * @param stationID
	 * @param options
	 * @param fileTableManager
	 * @param includeScanName
	 * @param includeGuid
	 * @param includeFileName
	 * @param includeMSID
	 * @param replaceDots
	 * @param removeSpaces
	 * @return
	 */
	public static List<ImportFileObject> importFile(File file,  RvMutable.Int stationID, ImportOptions options, FileTableManager fileTableManager,   
			boolean includeScanName, 
    		boolean includeGuid , 
    		boolean includeFileName, 
    		boolean includeMSID, 
    		boolean replaceDots,
    		boolean removeSpaces)
	{
		// Returns the ImportFileObjects for this file
		if ( (file == null) || (!file.exists()) )
			return null;

		// Returns null rather than an empty list both for a missing file and for an unsupported
		// extension.
		String fileName  = FilenameUtils.getBaseName(file.getName());
		String fileExtension = FilenameUtils.getExtension(file.getName());
	
		// Extensions match case-insensitively: ptx gives PTX, jpg and png give PANO, and e57 gives
		// E57RGBBW, which analysis later refines from the scan's fields.
		LocSourceType fileType = LocSourceType.UNDEFINED;
		
		
		if (fileExtension.equalsIgnoreCase("PTX"))
			fileType = LocSourceType.PTX;
		
		if (fileExtension.equalsIgnoreCase("JPG"))
			fileType = LocSourceType.PANO;
		
		if (fileExtension.equalsIgnoreCase("PNG"))
			fileType = LocSourceType.PANO;
	
	
		if (fileExtension.equalsIgnoreCase("E57"))
			fileType = LocSourceType.E57RGBBW;

		if (fileType == LocSourceType.UNDEFINED)
			return null;
		
		List<ImportFileObject> listIFOs = new ArrayList<ImportFileObject>();

		String stationName = fileName;

		if (fileType == LocSourceType.E57RGBBW) {

			// Analyse file structure
			boolean saveE57HeaderASXmlFile = options.bSaveE57HeaderASXmlFile;
			// The E57 file is opened here only to list its scans; one object is created per scan,
			// all sharing the same file.
			E57Reader m_reader = E57Reader.initReader( file, saveE57HeaderASXmlFile);
			
			for (E57Reader.PointsPrototype proto : m_reader.getAllPointsProto()) {
				
				// The counter's current value goes to the constructor, then it is incremented and
				// the new value is stored by computeLocatorName. Starting at 5 with three scans,
				// the objects end with ids 6, 7 and 8, and the counter with 8.
				ImportFileObjectE57 fileObject = new ImportFileObjectE57(fileTableManager, file, proto.getScanName() , stationName, stationID.get(), saveE57HeaderASXmlFile);
				stationID.increment();
				fileObject.computeLocatorName(stationID.get(), includeScanName, includeGuid, includeFileName, includeMSID, replaceDots,removeSpaces);
				listIFOs.add(fileObject);
			}
			return listIFOs;
		}
		 
		// File other than .E57 format
		else {

			// A non-E57 file gives exactly one object, created with state -1 and an empty comment.
			ImportFileObject fileObject = new ImportFileObject(fileTableManager, file, fileType, stationName, stationID.get(), -1, "");
			stationID.increment();
			fileObject.computeLocatorName(stationID.get(), includeScanName, includeGuid, includeFileName, includeMSID, replaceDots,removeSpaces);
			listIFOs.add(fileObject);
		}


		return listIFOs;
	}
	
	
	/**
	 * Retrieves all stations with the same name
	 * @param fileObjects
	 * @param siteStructure
	 * @return null if the station name is null
	 */
	public Pair<List<ImportFileObject>,List<RvSiteStructurePov>> getStationsWithSameName(List<ImportFileObject> fileObjects,RvSiteStructure siteStructure) {
		
		// Names are compared case-insensitively; the object itself is skipped by identity, while
		// other objects with the same name, such as other scans of one E57 file, are counted.
		String searchName = this.getStationName();
		if (searchName == null)
			return null;

		// The key collects matching objects from the list, and the value collects matching
		// viewpoint nodes already in the site structure.
		Pair<List<ImportFileObject>,List<RvSiteStructurePov>> results = new Pair<> (new ArrayList<>(), new ArrayList<>());
		
		// Check fileObjects
		if (!RvUtil.isNullOrEmpty(fileObjects)) {

			 for (ImportFileObject fo: fileObjects) {				
				if (fo == this)
					continue;
				if (searchName.equalsIgnoreCase(fo.getStationName())) {
					results.getKey().add(fo);
				}
			}
		}
		
		// Check site structure
		if (siteStructure != null) {
			RvSiteStructureNode root = siteStructure.operationalRoot();
			root.forAllPOVNodesRecursive( povNode -> {
				if (searchName.equalsIgnoreCase(povNode.name()))
					results.getValue().add(povNode);
				return true;
			});			
		}
		return results;
	}

	
	/**
	 *  Checks whether any IFO of the list has the same name (including IFOs already imported)
	 * @param fileObjects
	 * @return list of files with duplicate name
	 */
	
	public static List<ImportFileObject> checkDuplicateLocatorNames(List<ImportFileObject> fileObjects,RvSiteStructure siteStructure) {

		// Each object is checked against all the others, so the cost grows with the square of the
		// list size. An object that matches is flagged together with its matching peers; "S1" and
		// "s1" clash because the comparison ignores case.
		List<ImportFileObject> fileObjectsWithDuplicateNames = new ArrayList<>();

		for (ImportFileObject searchedFileObject : fileObjects) {

			Pair<List<ImportFileObject>,List<RvSiteStructurePov>> results =  searchedFileObject.getStationsWithSameName(fileObjects, siteStructure);
			List<ImportFileObject> 		IFOsSameName = (results != null) ? results.getKey() : null;
			List<RvSiteStructurePov> 	POVsSameName = (results != null) ? results.getValue() : null;

			// Only a DUPLICATENAME status is reset to READY, so statuses such as MEMORYLOW or
			// READERROR survive; a name clash, however, overwrites any status.
			if (RvUtil.isNullOrEmpty(IFOsSameName) && RvUtil.isNullOrEmpty(POVsSameName)) {
				if (searchedFileObject.getProgress() == ErrorType.DUPLICATENAME.getIndex()) {
					searchedFileObject.setProgress(ErrorType.READY.getIndex());
				}
				continue;
			}

			// Each object is added at most once, on its own turn, even when it was already flagged
			// as a peer.
			fileObjectsWithDuplicateNames.add(searchedFileObject);

			if (searchedFileObject.getProgress() != ErrorType.DUPLICATENAME.getIndex()) {
				searchedFileObject.setProgress(ErrorType.DUPLICATENAME.getIndex());
			}
			for (ImportFileObject fo: IFOsSameName) {
				if (fo.getProgress() != ErrorType.DUPLICATENAME.getIndex()) {
					fo.setProgress(ErrorType.DUPLICATENAME.getIndex());
				}
			}
		} 
		return fileObjectsWithDuplicateNames;
	}
	
	/**
	 * Retrieves all stations with the same scanner position
	 * @param fileObjects
	 * @param siteStructure
	 * @return null if the scanner position is unset or 0;0;0
	 */
	public Pair<List<ImportFileObject>,List<RvSiteStructurePov>> getStationsWithSamePosition(List<ImportFileObject> fileObjects,RvSiteStructure siteStructure) {

		// Against the import list, positions must match as exact text; against the site structure
		// they are compared by distance.
		String scannerPos = get_ScannerPosition();
		// An unset or all-zero position counts as unknown and is never reported as a duplicate.
		if (scannerPos.isEmpty() || scannerPos.equals("0;0;0"))
			return null;
		
		Pair<List<ImportFileObject>,List<RvSiteStructurePov>> results = new Pair<> ( new ArrayList<>(), new ArrayList<>());

		if (!RvUtil.isNullOrEmpty(fileObjects)) {

			 for (ImportFileObject fo: fileObjects) {				
				if (fo == this)
					continue;
				if (scannerPos.equalsIgnoreCase(fo.get_ScannerPosition())) {
					results.getKey().add(fo);
				}
			}
		}
		
		if (siteStructure != null) {

			// Viewpoint nodes closer than 0.1 in the coordinates returned by realToMotor count as
			// the same position.
			double tolerance = 1.0 / 10;
			try {
				String[] splitStr = scannerPos.split(";");
				// Commas are turned into dots because the stored text may have been written with a
				// locale that uses comma decimals.
				double xReal 	= Double.parseDouble(splitStr[0].trim().replace(',', '.'));
				double yReal	= Double.parseDouble(splitStr[1].trim().replace(',', '.'));
				double zReal 	= Double.parseDouble(splitStr[2].trim().replace(',', '.'));
				
				Points.Point3d scannerPosMotor = RvTransformations.realToMotor(xReal,yReal,zReal); 
				RvSiteStructureNode root = siteStructure.operationalRoot();
				root.forAllPOVNodesRecursive( povNode -> {
						double distance = RvUtilGeom.distance(povNode.getCenter(), scannerPosMotor);   
						if (distance < tolerance)
							results.getValue().add(povNode);
						return true;

				});			
			}
			catch (Exception e) {
				Rvlog.logger.error("error in getStationsWithSamePosition");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
		return results;
	}
	
	/**
	 *  Checks whether any IFO of the list has the same scanner position (including IFOs already imported)
	 * @param fileObjects
	 * @return list of files with duplicate position
	 */

	public static List<ImportFileObject> checkDuplicateLocatorPositions(List<ImportFileObject> fileObjects,RvSiteStructure siteStructure) {
		
		// Works like the name check but with DUPLICATEPOSITION. Both checks write the same
		// progress field, so an object that clashes on both name and position keeps the status of
		// whichever check runs last, and only DUPLICATEPOSITION is reset here.
		List<ImportFileObject> fileObjectsWithDuplicatePositions = new ArrayList<>();
		
		for (ImportFileObject searchedFileObject : fileObjects) {
	
			Pair<List<ImportFileObject>,List<RvSiteStructurePov>> 	results 			= searchedFileObject.getStationsWithSamePosition(fileObjects,siteStructure);
			List<ImportFileObject> 									IFOsSamePosition 	= (results != null) ? results.getKey()   : null ;
			List<RvSiteStructurePov> 								POVsSamePosition 	= (results != null) ? results.getValue() : null ;
			if (RvUtil.isNullOrEmpty(IFOsSamePosition) && RvUtil.isNullOrEmpty(POVsSamePosition))  {	                                 
				if (searchedFileObject.getProgress() == ErrorType.DUPLICATEPOSITION.getIndex()) {
					searchedFileObject.setProgress(ErrorType.READY.getIndex());
				}
				continue;
			}
			
			// An object that matches only viewpoint nodes in the site structure is still flagged,
			// but has no peers to flag.
			fileObjectsWithDuplicatePositions.add(searchedFileObject);

			if (searchedFileObject.getProgress() != ErrorType.DUPLICATEPOSITION.getIndex()) {
				searchedFileObject.setProgress(ErrorType.DUPLICATEPOSITION.getIndex());
			}
			for (ImportFileObject fo: IFOsSamePosition) {
				if (fo.getProgress() != ErrorType.DUPLICATEPOSITION.getIndex()) {
					fo.setProgress(ErrorType.DUPLICATEPOSITION.getIndex());
				}
			}
		}
		return fileObjectsWithDuplicatePositions;
	}
}
