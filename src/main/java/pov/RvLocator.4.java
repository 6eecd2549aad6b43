package pov;
import app.site.RvTransformations;

import debug.RvFileOpsWrapper;

import io.LocSourceType;
import io.files.RvCryptoException;
import io.project.IRvProject;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import octree.RvPointCloud;
import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvDebug;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.orga.RvStringMap;

/*************************************************************************
 * Subclass of RvPointCloud with labels, creator and other properties.
 ************************************************************************/
public class RvLocator extends RvPointCloud {

	/**
	 * Files with this extension are only read through a project; see initFromFile.
	 */
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED		= new IRvFileExt.RvFileExt("myl");

	/** acquisition keys read from the locator */
	private ArrayList<String>			acquisitionKeys					= new ArrayList<>();

	/** symbol form */
	private int							symbolform						= 1;

	/** symbol size */
	private int							symbolsize						= 6;

	/** symbol fill color */
	private Color						fillcolor						= RvLocator.DEFAULT_FILLCOLOR;

	/** symbol outline color */
	private Color						outlinecolor					= RvLocator.DEFAULT_OUTLINECOLOR;

	/** symbol outline size */
	private int							outlinesize						= 3;

	/** label font name */
	private String						fontname						= "Impact";

	/** label font size */
	private int							fontsize						= 11;

	/** frame form */
	private int							frameform						= 0;

	/** frame fill color */
	private Color						framefillcolor					= RvLocator.DEFAULT_FRAMEFILLCOLOR;

	/** frame outline color */
	private Color						frameoutlinecolor				= RvLocator.DEFAULT_FRAMEOUTLINECOLOR;

	/** frame outline size */
	private int							frameoutlinesize				= 1;

	/** whether the locator is calibrated  */
	private boolean						m_bIsCalibrated					= true;

	/** locator name */
	@NotNull
	private String						m_name;

	/**
	 * The version date of the locator creation software.
	 * */
	private VersionDate					m_versiondate					= VersionDate.DEFAULT;

	/** was the locator processed in spatial index format*/
	private Boolean						m_ProcessedinSpatialIndex		= false;

	/** path prefix of the cubemap (locator mode).  */
	private String						m_cubemapDirectory;

	/** folder containing the point cloud. */
	private String						m_pointCloudDirectory;

	/** prefix of the slice mask. */
	private String						m_pointCloudMaskSlicePrefix;

	/** prefix of the point cloud slices or tiles. */
	private String						m_pointCloudSlicePrefix;

	/** extension name of the point cloud slice or tile. */
	private String						m_pointCloudSliceFormat			= ".dat";

	/** intensity min for a BW point cloud **/
	private int							m_BWINTENSITY_MIN				= 0;

	/** intensity med for a BW point cloud **/
	private int							m_BWINTENSITY_MED				= 1;

	/** intensity max for a BW point cloud **/
	private int							m_BWINTENSITY_MAX				= 255;

	/**
	 * matrix to link:
	 * <ul>
	 * <li>depth buffer coordinate system (column major, OpenGL matrix convention)
	 * <li> to point cloud tile(s) coordinate system (row major).
	 * </ul>
	 * Coordinate system axis:
	 * <ul>
	 * <li>Y front
	 * <li>Z up
	 * <li>X right side
	 * </ul>
	 */
	@NotNull
	private Matrices.Mat4d					m_matDepthToData				= RvMatrixTransformation.getIdentity4d();

	/**
	 * cache of the data to depth transformation
	 */
	@NotNull
	private Matrices.Mat4d					m_matDataToDepth				= RvMatrixTransformation.getIdentity4d();

	/** number of pixels in width of the depth buffer **/
	private int							m_theoricDepthBufferWidth		= 0;

	/**
	 * original image width. allows to compute the projection scale when the underlying cube map have been
	 * resized.
	 */
	private int							m_originalImageWidth			= 0;

	/** possibly original image height.  */
	private int							m_originalImageHeight			= 0;

	/**
	 * descriptive comment. Using carriage returns
	 * 
	 * @see #setComments(String)
	 * @see #setComments(Object) */
	@NotNull
	protected String					m_comments						= "";

	/**
	 * hyper link
	 */
	@NotNull
	private HyperPath					m_hyperPath						= new HyperPath();

	/** all tags as read. */
	private final RvStringMap			m_tagMap						= new RvStringMap();

	/** creator id. **/
	private int							m_creatorId						= 0;

	/**
	 * This defaults to construction time and is replaced when the file has a "datecreation" tag.
	 */
	private Date						m_dateCreation					= new Date();

	/** value of the 'Locator Type' tag. */
 	@Deprecated
	private String						m_sSourceType					= "";

 	/** georeferencing data validity. */
 	private boolean						m_georefValue					= true;

	/** gamma_correction for RGB field */
	private double						m_gammaCorrection				= 1.0;

	public enum VersionDate {
		MSL("17.02.2025"), DEFAULT("13.07.2015");

		String dateStr;

		public String getDateStr() {
			return dateStr;
		}

		/**
		 * A null or empty string gives DEFAULT. Otherwise "-" and "/" become "." and the first
		 * constant whose date starts with the text wins. So "17-02" gives MSL, and "1" also gives
		 * MSL because MSL is declared first.
		 */
		static VersionDate fromString(String str){
			if(RvUtil.isNullOrEmpty(str)) 
				return VersionDate.DEFAULT;

			str = str.replace("-", ".");
			str = str.replace("/", ".");

			for (VersionDate value : VersionDate.values()) {
				if(value.getDateStr().startsWith(str))
					return value;	
			}			
			return VersionDate.DEFAULT;	
		}

		VersionDate(String valueStr) {			
			dateStr=valueStr;
		}
	}

	/**
	 * Sets the property matching the tag; unknown tags are added to the metadata.
	 * @param tag metadata tag
	 * @param dataStr data
	 * @param line line number in the locator file, -1 if none
	 * @return false if the data could not be interpreted
	 */
	private boolean setLocatorTag(String tag, String dataStr, int line) {		
		// The raw value is stored before parsing, so a tag that fails to parse still shows up in
		// the tag map.
		m_tagMap.put(tag, dataStr);
		try {
			switch (tag.toLowerCase()) {
			case "id":
				setId(Integer.parseInt(dataStr)); // -> setId
				break;

			case "calibrated":
				// Only exactly 1 means calibrated. A non-numeric value throws and leaves the flag
				// as it was, which is true after readLocatorInfo's reset.
				if (Integer.parseInt(dataStr) == 1) {
					m_bIsCalibrated = true;
				} else {
					m_bIsCalibrated = false;
				}
				break;

			case "georef":
				// Only "final" or "true", in any case, mark the georeferencing as valid. Any other
				// text clears it.
				m_georefValue = dataStr.equalsIgnoreCase("final") || dataStr.equalsIgnoreCase("true");
				break;

			case "fillcolor":
				fillcolor = readColorInLine(dataStr);
				break;

			case "outlinecolor":
				outlinecolor = readColorInLine(dataStr);
				break;

			case "outlinesize":
				outlinesize = Integer.parseInt(dataStr);
				break;

			case "symbolform":
				symbolform = Integer.parseInt(dataStr);
				break;

			case "symbolsize":
				symbolsize = Integer.parseInt(dataStr);
				break;

			case "fontname":
				fontname = dataStr;
				break;

			case "fontsize":
				fontsize = Integer.parseInt(dataStr);
				break;

			case "frameform":
				frameform= Integer.parseInt(dataStr);
				break;

			case "framefillcolor":
				framefillcolor = readColorInLine(dataStr);
				break;

			case "frameoutlinecolor":
				frameoutlinecolor = readColorInLine(dataStr);
				break;

			case "frameoutlinesize":
				frameoutlinesize = Integer.parseInt(dataStr);
				break;

			case "name":
				m_name = dataStr;
				break;

			case "versiondate":
				m_versiondate = VersionDate.fromString(dataStr);
				break;

			case "locator type":
				// The raw text is kept in the deprecated field, while the station type is looked
				// up from the upper-cased text.
				m_sSourceType = dataStr;   			
				setStationType(StationType.getTypeFromString(dataStr.toUpperCase())); 
				break;

			// The value is ignored: the mere presence of this tag marks the locator as spatially
			// indexed, even "0".
			case "spatial indexed":
				m_ProcessedinSpatialIndex = true;
				break;

			case "bwintensity_min":
				m_BWINTENSITY_MIN = Integer.parseInt(dataStr);
				break;

			case "bwintensity_med":
				m_BWINTENSITY_MED = Integer.parseInt(dataStr);
				break;

			case "bwintensity_max":
				m_BWINTENSITY_MAX = Integer.parseInt(dataStr);
				break;

			case "point cloud prefix":
				m_pointCloudSlicePrefix = dataStr;
				break;

			case "mask prefix":
				m_pointCloudMaskSlicePrefix = dataStr;
				break;

			case "format":
				m_pointCloudSliceFormat = dataStr;
				break;

			case "point cloud directory":
				// A backslash is appended, so the stored directory always ends with a separator
				// and the value in the file must not.
				m_pointCloudDirectory = dataStr + "\\";
				break;

			case "cubemap directory":
				m_cubemapDirectory = dataStr;
				break;

			case "image rotation":
				// An empty or non-numeric rotation is logged and falls back to 0. Any value is
				// then wrapped into one turn, so -π/2 is stored as 3π/2.
				double imageRotation = 0.0;
				if (RvUtil.isNullOrEmpty(dataStr)){
					Rvlog.logger.error(RvUtil.fmt("RvLocator::getLocatorInfo: 'IMAGE ROTATION' is empty! (%s)", name()));
				}
				else if (!RvUtilParsing.isNumeric(dataStr)) {
					Rvlog.logger.error(RvUtil.fmt("Locator %s has an 'IMAGE ROTATION' not numeric : '%s", name(), dataStr));
				}
				else {
					imageRotation = RvUtilParsing.string2Number(dataStr, 0D).doubleValue();
				}

				setImageDeltaRotation(RvUtilGeom.positiveModulo(imageRotation, 2D*Math.PI), false);
				break;

			case "width":
				m_theoricDepthBufferWidth = Integer.parseInt(dataStr);
				break;

			case "original width":
				m_originalImageWidth = Integer.parseInt(dataStr);
				break;

			case "original height":
				m_originalImageHeight = Integer.parseInt(dataStr);
				break;

			case "scanner position":
			{
				// Only the translation is set here, so position and axis tags may arrive in any
				// order without overwriting each other.
				final Vectors.Vector3d pos = RvUtilParsing.parseVector3(dataStr);
				m_matDepthToData.setTranslation(RvTransformations.realToMotor(pos));
			}
			break;

			case "scanner axis x":
			{
				// The scanner axes are remapped into the depth-buffer frame (Y front, Z up, X
				// right). Scanner X is negated and becomes X, scanner Y becomes Z, and scanner Z
				// becomes Y. Changing any sign or slot mirrors or tilts every projection.
				final Vectors.Vector3d axisX = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisX);
				axisX.normalize();
				axisX.scale(-1D);
				RvMatrixTransformation.setAxisX(m_matDepthToData, axisX);
			}
			break;

			case "scanner axis y":
			{
				final Vectors.Vector3d axisY = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisY);
				axisY.normalize();
				RvMatrixTransformation.setAxisZ(m_matDepthToData, axisY);
			}
			break;

			case "scanner axis z":
			{
				final Vectors.Vector3d axisZ = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisZ);
				axisZ.normalize();
				RvMatrixTransformation.setAxisY(m_matDepthToData, axisZ);
			}
			break;


			// The value is milliseconds since the epoch, as taken by the Date(long) constructor.
			case "datecreation":
				m_dateCreation = new Date(Long.parseLong(dataStr));
				break;

			case "gamma_correction":
				m_gammaCorrection = Double.parseDouble(dataStr);  				
				break;

			// "||" encodes a line break, so multi-line comments fit on one line of the locator
			// file.
			case "comments": // << "||" > "\n"
				setComments(dataStr.replace("||", "\n")); 
				break;

			case "producername"://<< this.setProducerName(...)
				setProducerName(dataStr.toUpperCase());
				break;

			case "infilename": //<< this.setInFileName(...)
				setInFileName(dataStr.toUpperCase());
				break;

			case "infiletype": // << this.setSourceType
				setSourceType(dataStr.toUpperCase());
				break;

			case "creatorid":
				m_creatorId = Integer.parseInt(dataStr);
				break;

			case "acquisition key":
				acquisitionKeys.add(dataStr);
				break;

			case "hyperlink":
				m_hyperPath = new HyperPath(dataStr, URI.class);
				break;

			// Unknown tags are kept as metadata, with the same "||" to line-break decoding as
			// comments.
			default:
				m_metadata.addMetadata( tag, dataStr.replace("||", "\n"));  				
			}    		

			return true;

		} catch ( Exception e ) {

			Path path = getPathLocFile();

			if (line == -1) {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", path.getFileName(), line));					
			} else {
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", path.getFileName()));
			} 

			if (e instanceof NumberFormatException) {
				Rvlog.logger.error(MessageFormat.format(">>> {0} couldn't be parsed as number", dataStr));
			}
			else {
				Rvlog.logger.error( Rvlog.toString(e) );
			}
			Rvlog.logger.error(">>> continuing. but please solve.");

			return false;
		}
	}

	/**
	 * The expected form is "R G B" with single spaces and each value in 0..255. Fewer parts, a
	 * double space or an out-of-range value throws, and the caller's catch turns that into a false
	 * return.
	 */
	private Color readColorInLine(String dataStr) {
		String[] dataSplit = dataStr.split(" ");
		return (new Color(Integer.parseInt(dataSplit[0].trim()), Integer.parseInt(dataSplit[1].trim()), Integer.parseInt(dataSplit[2].trim())));
	}

	/**
	 * Read the locator info, from the cache if given, else from the locator file.
	 * @param msgmgr optional manager for GUI warning messages
	 * @param cache optional cached tags
	 * @param project optional project, needed for encrypted locators
	 * @return true on success
	 */
	private boolean readLocatorInfo(@Nullable RvMessageManager msgmgr, 
			@Nullable RvStringMap cache, 
			@Nullable IRvProject project) {
		// These are reset before reading so that re-reading a locator does not accumulate
		// acquisition keys or keep comments from the previous read.
		m_comments = "";
		m_bIsCalibrated = true;
		acquisitionKeys = new ArrayList<>();

		// Cached tags take priority and the locator file is then not opened at all.
		if (cache != null) {
			initialize(cache);
		} else {
			if (! initFromFile(msgmgr, project)) {
				return false;
			}
		}
		// This runs after either source so that missing station and source types are replaced by
		// UNDEFINED.
		setPathAndTypes();

		return true;
	}   		  


	/** 
	 * Read the locator file.
	 * @return true en cas de succès
	 */
	@SuppressWarnings("nls")
	private boolean initFromFile(@Nullable RvMessageManager msgmgr, @Nullable IRvProject project) {
		try {
			Path path = getPathLocFile();
			if (path == null) {
				return false;
			}

			// open Locator File
			File fileToLoad = path.toFile();
			if (!fileToLoad.exists()) {
				String s = "Cannot load missing locator file: " + getPathLocFile(); //NLS
				if (msgmgr != null) {
					msgmgr.logMessage("LOCATOR_MISSING", getPathLocFile().toString()); //NLS
				} else {
					Rvlog.logger.error(s);
				}			    	
				return false;
			}

			// Encrypted locators can only be decoded through the project's translateStream, so
			// without a project the read stops here.
			if (project == null && EXT_LOCATORCRYPTED.isFileExtension(fileToLoad)) {
				String s = "Trying to read an encrypted file without a project: " + getPathLocFile().toString(); //NLS

				if (msgmgr != null) {
					msgmgr.logMessage("LOCATOR_MISSING", s); //NLS
				} else {
					Rvlog.logger.error(s);
				}			    	
				return false;
			}

			try( InputStream fis = new FileInputStream(fileToLoad) ) {			

				Reader theReader = getDataReader(fis, project);			

				BufferedReader bufferedReader = new BufferedReader(theReader);			
				AtomicInteger linecounter = new AtomicInteger(0);

				// The counter is passed to the factory before sorting, so each line is numbered in
				// file order, not sorted order.
				LocFileLine[] theLines= bufferedReader.lines()
						.map(LocFileLine.Factory(linecounter))
						.sorted()
						.toArray(LocFileLine[]::new);

				initialize(theLines);


			} catch (IOException ex) {
				// An I/O failure returns false and is reported only when a message manager is
				// given.
				if (msgmgr != null) {
					msgmgr.logMessage("LOCATOR_ERROR", new StringBuilder().append(getPathLocFile()).append(" (read of file impossible) ").toString()); //NLS
				}
				return false;
			}


			catch (Exception ex) {
				if (RvDebug.isDevelopmentEnvironment()) {
					Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading locator " + getPathLocFile());
					Rvlog.logger.error( Rvlog.toString(ex));

				}
				if (msgmgr != null) {
					msgmgr.logMessage("LOCATOR_ERROR", new StringBuilder().append(getPathLocFile()).append(" (file content generate an error)").toString()); //NLS
				}
				return false;

			}

			return true;
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * Set proper instantiation from tags
	 */
	public void setPathAndTypes() {
		if (getStationType() == null) {
			Rvlog.logger.error("RvLocator::getLocatorInfo => failed to find locator type, using UNDEFINED.");
			setStationType(StationType.UNDEFINED); 
		}
		if (getSourceType() == null) {
			setSourceType(LocSourceType.UNDEFINED);   
		}
	}
	
	/**
	 * Sets as many properties of this locator as possible from the <code>RvStringMap</code>.
	 * @param mLines RvStringMap representation of the locator
	 */
	private void initialize(@NotNull RvStringMap mLines) {
		// set bean properties
		mLines.forEach(this::setLocatorTag);

		// Parameters receive the same tag map after the locator's own properties have been set.
		getParams().initialize(mLines);		
	}

	/**
	 * Sets as many properties of this locator as possible from the lines of the locator file.
	 * @param aLines lines of the locator file
	 */
	private void initialize(LocFileLine[] aLines) {
		// set bean properties
		Stream.of(aLines).forEach(this::setLocatorTag);

		getParams().initialize(aLines);		
	}

	private Reader getDataReader(InputStream stream, @Nullable IRvProject project) throws RvCryptoException{
		// Without a project the bytes are read as they are; the reader uses the platform default
		// charset in both cases.
		return new InputStreamReader((project == null) ? stream : project.translateStream(stream));
	}

	/// <summary>
	/// Update the locator file tag if already exist, or create it
	/// </summary>
	/// <param name="TagName">TagName to Update</param>
	/// <param name="TagValue">TagValue to set</param>
	public void Update_Locator_Tag(String TagName, String TagValue)  {
		// The file is rewritten to a .tmp file. The first line whose tag matches, ignoring case,
		// is replaced and later duplicates are copied unchanged.
		String line = "";
		String locFilename = getPathLocFile().toString();
		String FileExtension = FilenameUtils.getExtension(locFilename);    	
		String FileName = FilenameUtils.removeExtension(locFilename);			
		boolean is_Tagged = false;
		String locatorEndSection = "-- LOCATOR END --";

		try {
			// Create the FileBuffer object 
			FileReader fileReader = new FileReader(locFilename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);			
			FileWriter outFile_locator = null;
			PrintWriter outLocator = null;
			try {
				outFile_locator = new FileWriter(FileName + ".tmp");					
				outLocator = new PrintWriter(outFile_locator);					
			}
			catch (IOException e) { Rvlog.logger.debug(Rvlog.toString(e)); }			

			if (outLocator != null) {
				// Read file line by line until EOF
				line = bufferedReader.readLine(); 
				while (line != null) {
					if (is_Tagged)
						outLocator.println(line); 		
					else {
						   String [] tmpSplit = line.split("::");
                            if (tmpSplit.length > 1) {
                                String tag = tmpSplit[0].toUpperCase();
								if (tag.equals(TagName.toUpperCase())) {                                   
									is_Tagged = true;
									outLocator.println(TagName + ":: " + TagValue);									
								} else                                
									outLocator.println(line);
                            } else {                                 
                                 // If the tag was not found before the end marker, it is inserted
                                 // just above the marker so that it stays inside the locator
                                 // section.
                                 if (line.toUpperCase().equals(locatorEndSection)) {                                                                      
                                     outLocator.println(TagName + ":: " + TagValue); 
                                     is_Tagged = true;
                                     outLocator.println(locatorEndSection);
                                 } else                                  
                                     outLocator.println(line);
                            }
					}    			             
					// Read and append the next line.
					line = bufferedReader.readLine(); 
				}

				// If there was neither a matching tag nor an end marker, the tag is appended as
				// the last line.
				if (!is_Tagged) {
					outLocator.println(TagName + ":: " + TagValue);					
					is_Tagged = true;
				}
				while (line!=null){ 
					outLocator.println(line); 					
					// Read and append the next line.
					line = bufferedReader.readLine(); 
				}
			}
			// Close and clean up.
			bufferedReader.close();
			bufferedReader = null;
			fileReader.close();
			fileReader = null;
			outLocator.close();

			// Any older .bak file is removed, the original becomes the new .bak, and the .tmp file
			// takes the original name. The previous content is therefore kept as one backup.
			File backupfile = RvFileOpsWrapper.GetFile(FileName + ".bak");
			if (backupfile.exists())
				backupfile.delete();

			File inputfile = RvFileOpsWrapper.GetFile(FileName + "." + FileExtension);
			inputfile.renameTo(backupfile);
			File outputfile = RvFileOpsWrapper.GetFile(FileName + ".tmp");
			outputfile.renameTo(inputfile);				
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Erreur lors de la mise \ufffd jour du locator", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Return the position of the direction vector on the spherical image.
	 * 
	 * @param directionInDataSys direction in the data coordinate system, not necessarily normalized.
	 * @param angleStart start angle of the sweep.
	 * @return position on the image
	 */
	public Points.Point2d getSphericalCoordinates(Vectors.Vector3d directionInDataSys, double angleStart) {	
		// This uses the cached data-to-depth matrix, not m_matDepthToData.
		return RvLocatorHelper.getSphericalCoordinates(directionInDataSys, angleStart, m_matDataToDepth);
	}
}
