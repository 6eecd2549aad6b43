/*
 * Collects export helpers for the data tree: translated file-type labels, delimiters and file
 * extensions, plus static writers that turn an RvDEElement into XML, CSV, text, Circe, RVM, OBJ or
 * macro files. Most exporters take the same path. They flatten the element with
 * RvDEItemGroup.getItemsFlatList, optionally bucket the items by type with getMapItemsPerType,
 * then hand each bucket or item to its own export method and report success as a boolean. The
 * macro exporter builds its lines in memory, lets the element append its own lines, writes them,
 * then writes a second file for tube items. Values meant for CSV pass through toStringExport,
 * which fixes units and number formatting before sanitizing.
 */
package io.util;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.site.RvTransformations;

import io.files.GroupFileFormat;
import io.files.IFileFormat;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import notifications.NullNotification;

import object.obj3d.volumes.RvGenericTubeItem;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import properties.IProperty;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.ILineParser;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.images.IRvFileExt.RvFileExt;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfTime;
import util.units.UnitOfVolume;

/**
 * Holds only static members; the private constructor below blocks instantiation.
 */
public class RvUtilFormat
{

	/**
	 * Locale that addStringMapExport uses for CSV values; French formatting writes decimals with a
	 * comma, so a comma-delimited file would split numbers, and CSV_DELIMITER is the semicolon.
	 */
	private static final Locale LOCALE_EXPORT_CSV = Locale.FRENCH;

	/**
	 * Decimal count that addStringMapExport passes to toStringExport; integer values ignore it.
	 */
	private static final int NUM_DECIMAL_EXPORT_CSV = 5;

	// Types de fichier
	public static final RvTranslation s_typeMySurvey= new RvTranslation("FileFormat.ttc.Natif");
	public static final RvTranslation s_typeViSu= new RvTranslation("FileFormat.ttc.NatifViSu");
	public static final RvTranslation s_typeProperties = new RvTranslation("FileFormat.ttc.Proprietes");
	public static final RvTranslation s_typeEDF_DIPDE = new RvTranslation("FileFormat.ttc.edfDipde");

	public static final RvTranslation s_typeMesh = new RvTranslation("FileFormat.ttc.Maillage");
	public static final RvTranslation s_typeModel3D = new RvTranslation("FileFormat.ttc.Modele3D");

	// Type descriptions
	public static final RvTranslation s_descMySurvey = new RvTranslation("FileFormat.ttc.FichierMySurvey");
	public static final RvTranslation s_descViSu = new RvTranslation("FileFormat.ttc.ViSuFile");
	public static final RvTranslation s_descProperties = new RvTranslation("FileFormat.ttc.EnsembleProprieteObjets");
	public static final RvTranslation s_descEDFDIPDE = new RvTranslation("FileFormat.ttc.descEDFDIPDE");

	public static final RvTranslation s_descMeshOBJ = new RvTranslation("FileFormat.ttc.MaillageOBJ");
	public static final RvTranslation s_descRVM = new RvTranslation("FileFormat.ttc.RVMmodele3D");
	public static final RvTranslation s_descPDMS = new RvTranslation("FileFormat.ttc.Modele3DnonCatalogue");
	public static final RvTranslation s_descDXF = new RvTranslation("FileFormat.ttc.modele3DAutocad");

	// Cloud de point
	public final static RvTranslation s_typeCloudFlat = new RvTranslation("Export_Dialog.ttc.NuagePlat");
	public final static RvTranslation s_typeCloudXYZ = new RvTranslation("Export_Dialog.ttc.NuageSousFormeXYZ");

	public final static RvTranslation s_typeCloudMSO = new RvTranslation("Export_Dialog.ttc.MSO");

	// Editeurs
	public static final String s_editorWavefront = "Wavefront";
	public static final String s_editorAveva = "Aveva";
	public static final String s_editorAutodesk = "Autodesk";
	public static final String s_editorLeica = "Leica";
	public static final String s_editorMySurvey = "MySurvey";

	// Format et caractères remarquables
	public static final String COMMA_DELIM = ",";
	public static final String SEMICOLON_DELIM = ";";
	public static final String CSV_DELIMITER = SEMICOLON_DELIM;
	public static final String NEWLINE_DELIMITER = "\n";
	public static final String NEWLINE_SAN_DELIMITER = "||";
	/**
	 * Follows the host platform's line separator, unlike NEWLINE_DELIMITER, which is always a bare
	 * line feed.
	 */
	public static final String CR_DELIM = System.lineSeparator();
	public static final String TAB_DELIMITER = "\t";

	// Special sanitized item
	public static final String SKIPPED_ITEM = "SKIPPED_ITEM";

	// extensions
	public static final RvFileExt EXT_TEXT = new RvFileExt("txt");
	public static final RvFileExt EXT_CSV = new RvFileExt("csv");
	public static final RvFileExt EXT_CIRCE = new RvFileExt("circe");
	public static final RvFileExt EXT_XML = new RvFileExt("xml");
	public static final RvFileExt EXT_MYP = new RvFileExt("myp");
	public static final RvFileExt EXT_VYP = new RvFileExt("vyp");
	public static final RvFileExt EXT_BAK= new RvFileExt("bak");
	public static final RvFileExt EXT_BIN= new RvFileExt("bin");
	public static final RvFileExt EXT_CONF= new RvFileExt("conf");
	public static final RvFileExt EXT_RULES= new RvFileExt("rules");
	public static final RvFileExt EXT_ZIP= new RvFileExt("zip");

	public static final RvFileExt EXT_PTS = new RvFileExt("pts");
	public static final RvFileExt EXT_PTX = new RvFileExt("ptx");
	public static final RvFileExt EXT_XYZ = new RvFileExt("xyz");
	public static final RvFileExt EXT_E57 = new RvFileExt("e57");
	public static final RvFileExt EXT_MSZ = new RvFileExt("msz");
	public static final RvFileExt EXT_MSB = new RvFileExt("msb");
	public static final RvFileExt EXT_VSZ = new RvFileExt("vsz");
	public static final RvFileExt EXT_OBJ = new RvFileExt("obj");
	public static final RvFileExt EXT_RVM = new RvFileExt("rvm");
	public static final RvFileExt EXT_RVMA = new RvFileExt("rvma");

	public static final RvFileExt EXT_PDMS = new RvFileExt("PdmsMac");
	public static final RvFileExt EXT_STEP = new RvFileExt("step");
	public static final RvFileExt EXT_STP = new RvFileExt("stp");
	public static final RvFileExt EXT_IFC = new RvFileExt("ifc");
	public static final RvFileExt EXT_STL = new RvFileExt("stl");
	public static final RvFileExt EXT_VRML = new RvFileExt("vrml");
	public static final RvFileExt EXT_COLLADA = new RvFileExt("dae");
	public static final RvFileExt EXT_PARA_x_t = new RvFileExt("x_t");
	public static final RvFileExt EXT_PARA_x_b = new RvFileExt("x_b");
	public static final RvFileExt EXT_SOLIDWORKS_sldprt = new RvFileExt("sldprt");
	public static final RvFileExt EXT_SOLIDWORKS_sldasm = new RvFileExt("sldasm");
	public static final RvFileExt EXT_FBX = new RvFileExt("fbx");

	public static final RvFileExt EXT_DXF = new RvFileExt("dxf");
	public static final RvFileExt EXT_DATAL = new RvFileExt("datal");
	public static final RvFileExt EXT_ATT = new RvFileExt("att");
	public static final RvFileExt EXT_HTML = new RvFileExt("html");
	public static final RvFileExt EXT_DLL = new RvFileExt("dll");
	public static final RvFileExt EXT_SO = new RvFileExt("so");
	/**
	 * Chosen once at class load from the running system: dll on Windows, so on any other system.
	 */
	public static final RvFileExt EXT_NATIVE = (RvUtil.OperatingSystem.isWindows()) ? EXT_DLL : EXT_SO;

	// Liste contenant uniquement le format nul
	public static final IFileFormat[] LIST_NULL_FILE_FORMAT = new IFileFormat[] { IFileFormat.NULL_FILE_FORMAT};

	private RvUtilFormat()
	{}

	/**
	 * Builds a DOM whose single root gets, flat under it, one empty element per group name and
	 * then one empty element per flattened item named after the item's type. The group names are
	 * added only when elem is a group, itself included. Three items of one type therefore give
	 * three identical sibling elements. Parser, transformer and DOM errors are logged at debug
	 * level and reported as false.
	 */
	public static boolean exportGroup_XML(File file,RvDEElement elem,final Mat4d mtxDataToCS) {
		try {

			final DocumentBuilderFactory	docFactory = DocumentBuilderFactory.newInstance();
			final DocumentBuilder				docBuilder = docFactory.newDocumentBuilder();

			// root XML
			final Document		doc								= docBuilder.newDocument();
			final Element		xml_ApplicationContext	= doc.createElement("MySurveyExport");
			doc.appendChild(xml_ApplicationContext);
			if (elem instanceof RvDEItemGroup group) {
				group.forAllGroupsRecursiveIncludingMe(g ->
					{
						final String	name					= g.name();
						final Element	xml_GroupName	= doc.createElement(name);
						xml_ApplicationContext.appendChild(xml_GroupName);
					});
			}
			final List<RvDEItem> allItems=RvDEItemGroup.getItemsFlatList(elem);
			for (RvDEItem item :allItems){
				final String	itype					= item.type();
				Element xml_ObjectType=doc.createElement(itype);
				xml_ApplicationContext.appendChild(xml_ObjectType);
			}


			// output settings
			final TransformerFactory transformerFactory = TransformerFactory.newInstance();
			final Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets the indent width to six spaces through a processor-specific key rather than a
			// standard OutputKeys entry.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
			// Writing to a StreamResult built on the File replaces any existing content at that
			// location.
			transformer.transform(new DOMSource(doc), new StreamResult(file));

			return true;
		} catch (ParserConfigurationException | TransformerException | DOMException pce) {
			Rvlog.logger.debug(Rvlog.toString(pce));
		}
		return false;
	}

	/**
	 * Single source of the CSV charset, so that getWriterCSV, getReaderCSV and readAllLinesCSV
	 * encode and decode the same way.
	 */
	private static Charset getWindowsCharset() {
		// les fichiers CSV sont lus et écrits en Windows-1252
		return Charset.forName("windows-1252");
	}

	/**
	 * Resolves the name through getCsvFileFromPath, so the file opened for writing is the same one
	 * getReaderCSV would open for the same path argument.
	 */
	public static BufferedWriter getWriterCSV(Path pathFile) throws IOException {
		final File fileCSV = getCsvFileFromPath(pathFile);

		final Charset windows1252 = getWindowsCharset();

		return new BufferedWriter(new FileWriter(fileCSV, windows1252));
	}

	private static File getCsvFileFromPath(Path pathFile) {
		return EXT_CSV.ensureAppend(pathFile, true).toFile();
	}

	public static BufferedReader getReaderCSV(Path pathFile) throws IOException {
		final File fileCSV = getCsvFileFromPath(pathFile);

		final Charset windows1252 = getWindowsCharset();

		return new BufferedReader(new FileReader(fileCSV, windows1252));
	}

	/**
	 * Unlike getReaderCSV, reads the path exactly as given, without EXT_CSV.ensureAppend, and
	 * loads the whole file into memory at once.
	 */
	public static List<String> readAllLinesCSV(Path file) throws IOException {
		final Charset windows1252 = getWindowsCharset();

		return Files.readAllLines(file, windows1252);
	}

	/**
	 * Exports each type bucket, typically from getMapItemsPerType, to its own CSV file through
	 * RvUtilExport.exportToCSV with no progress notification. Stops at the first failing type and
	 * returns false, so files already written stay on disk and later types are not attempted.
	 * Which types come first depends on the map's iteration order. An empty map returns true.
	 */
	public static boolean exportGroupCSV(Path pathParent, Map<String,List<RvDEItem>> mapItems)
	{
		Iterator<Entry<String, List<RvDEItem>>> it= mapItems.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, List<RvDEItem>> pair= it.next();
			String sType= pair.getKey();
			List<? extends RvDEBase> vItems = pair.getValue();

			Rvlog.logger.info("going to export item type : {}",sType);
			if (!RvUtilExport.exportToCSV(pathParent, sType,vItems, NullNotification.NULL))
			{
				Rvlog.logger.error("error on CSV export : {}",sType);
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the CSV text of val under prop with the fixed locale and decimal count; a null val
	 * stores null, and any earlier entry for that property is replaced.
	 */
	public static void addStringMapExport(IProperty prop,Object val,Map<IProperty,String> mMap)
	{
		mMap.put(prop, toStringExport(val,LOCALE_EXPORT_CSV,NUM_DECIMAL_EXPORT_CSV));
	}

	/**
	 * Dispatches on the runtime type of value. Measurement, colour, number, HyperPath and fallback
	 * results all go through RvUtil.safeStringForCSV at the end. Strings, booleans, Paths and
	 * enums return early and are not sanitized. A null value returns null before any test.
	 */
	public static String toStringExport(Object value,Locale locale,int nbDecimals)
	{
		if (value==null)
			return null;
		String returnedVal=null;
		if (value instanceof RvMeasurement<?> measurement)
		{
			// in some views, the units are known based on the type
			returnedVal = toStringMeasurement(measurement, locale, nbDecimals);
		}
		else if (value instanceof Color colorValue)
		{
			returnedVal = RvUtilFrom.toString(colorValue);
		}
		else if (value instanceof Number number)
		{

			// Integer types keep their exact toString, so no decimals or locale separators appear:
			// Integer 1234 gives "1234", while Double 1234.5 is formatted by prettyPrintNumberOnly
			// with the given decimals and locale.
			if (RvUtilFrom.isIntegerType(number))
				returnedVal = number.toString();
			else
				returnedVal = IRvUnit.prettyPrintNumberOnly(number, nbDecimals, 1, locale);

		}
		else if (value instanceof HyperPath hp)
		{
			returnedVal=hp.toString();
		}
		else if (value instanceof String s)
		{
			return s; // no sanitize
		}
		else if ((value instanceof Boolean) || (value instanceof Path) || (value.getClass().isEnum()))
		{
			return value.toString(); // no sanitize
		}
		else
		{
			// Unknown types are logged as errors but still exported through toString and then
			// sanitized.
			Rvlog.logger.error("Unhandled sanitize for writing CSV: {}",value);
			returnedVal=value.toString();
		}

		return RvUtil.safeStringForCSV(returnedVal);
	}

	/**
	 * Convert in the understood csv unit
	 * 
	 * @param measurement the measurement to convert
	 * @param locale the locale
	 * @param nbDecimals the number of decimals
	 * @return the string representation of the measurement
	 */
	private static String toStringMeasurement(RvMeasurement<?> measurement, Locale locale, int nbDecimals)
	{
		String returnedVal;

		// Each listed dimension is converted to its base SI unit before printing, so the CSV holds
		// bare numbers in fixed units. A length of 250 mm becomes 0.25 in metres, formatted with
		// the requested decimals and locale. Dimensions not listed keep their own unit.
		DimensionUniverse type = measurement.getDimension();
		switch (type)
		{
			case LENGTH -> returnedVal=measurement.convertTo(UnitOfLength.METRE).prettyPrintNumberOnly(nbDecimals, locale);
			case SURFACE -> returnedVal=measurement.convertTo(UnitOfSurface.METRE2).prettyPrintNumberOnly(nbDecimals, locale);
			case VOLUME -> returnedVal=measurement.convertTo(UnitOfVolume.METRE3).prettyPrintNumberOnly(nbDecimals, locale);
			case ANGLE -> returnedVal=measurement.convertTo(UnitOfAngle.RADIAN).prettyPrintNumberOnly(nbDecimals, locale);
			case TIME -> returnedVal=measurement.convertTo(UnitOfTime.SECONDS).prettyPrintNumberOnly(nbDecimals, locale);
			default -> returnedVal=measurement.prettyPrintNumberOnly(nbDecimals, locale);
		}
		return returnedVal;
	}

	/**
	 * Flattens the element first, then buckets the items by type with the list overload.
	 */
	public static Map<String,List<RvDEItem>> getMapItemsPerType(RvDEElement elemToExport)
	{
		List<RvDEItem> vItemsFlat=RvDEItemGroup.getItemsFlatList(elemToExport);
		return getMapItemsPerType(vItemsFlat);
	}

	/**
	 * Retourne une structure classant les items par type
	 * ie une map avec en clef le nom du type et en valeur la liste des items de ce type
	 * 
	 * @param allItems liste de tous les items
	 * @return la map des items par type (vide si allItems est null)
	 */
	public static Map<String,List<RvDEItem>> getMapItemsPerType(List<RvDEItem> allItems)
	{
		// A HashMap, so the order of the types in the result is unspecified; within one type,
		// items keep their order from the input list.
		Map<String,List<RvDEItem>> map = new HashMap<>();
		if (allItems!=null)
		{
			for (RvDEItem item: allItems)
			{
				// prepare map
				String sType=item.type();
				// The first item of a type creates and registers its list; later items of that
				// type are appended to the same list.
				List<RvDEItem> vSubItems=map.get(sType);
				if (vSubItems==null)
				{
					vSubItems = new ArrayList<>();
					map.put(sType, vSubItems);
				}
				else
				{
					vSubItems=map.get(sType);
				}

				// store item in it's vector
				vSubItems.add(item);
			}
			return map;
		}
		else
		{
			return map; // map vide
		}
	}


	/**
	 * Assembles the whole text in memory. The opening lines are a HEAD record with the application
	 * version, a blank line, a timestamp, contact and encoding lines, the MODL header and the
	 * element name prefixed by "/". Then elem.exportRVM appends its own lines, starting at level 0
	 * with elem as root, and the END block closes the file. The text is written with FileWriter's
	 * default charset; I/O errors are logged and return false.
	 */
	public static boolean exportGroup_RVM(File file,RvDEElement elem,ArrayList<Color> allColors,Mat4d mtxDelta) {

		final List<String> lines=new ArrayList<>();
		final RvAppState as=RvAppState.getCurrent();
		// This single list entry embeds its own line feeds, so the HEAD record spans three
		// physical lines once the entries are joined.
		lines.add("HEAD"+"\n"+" \t"+" 1"+" \t"+" 2 "+"\n"+"mySurvey ["+as.getMySurveyVersion()+"] ("+as.getMySurveyVersionDate()+")");
		lines.add("");
		// No Locale is given, so the day and month names in the timestamp come from the default
		// locale.
		final DateFormat dateFormat_STAMP     = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
		final Date actualDate                 = new Date();
		final String dateStamp                = dateFormat_STAMP.format(actualDate);
		lines.add(dateStamp);
		lines.add("support@vendor.example");
		lines.add("Unicode UTF-8");
		lines.add("MODL");
		lines.add("\t 1\t 1");
		lines.add("QDC");
		lines.add("/"+elem.name());

		elem.exportRVM(lines, 0, elem, allColors,mtxDelta);

		lines.add("END:");
		lines.add("\t 1\t 1");
		lines.add("");

		// Entries are joined with bare line feeds on every platform; the trailing empty entry
		// makes the file end with a line feed after the END block.
		final String result=String.join("\n",lines);
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
		{
			writer.write(result);
		} catch (final IOException e) {
			Rvlog.logger.error("Error in export group RVM : "+Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/**
	 * Returns true if current format is MySurvey native
	 * 
	 * @param format te format to test
	 * @return true if format is native MySurvey
	 */
	public static boolean isNative(IFileFormat format) {
		// Uses equals against the two native group formats, so only those format objects, or ones
		// equal to them, count as native.
		return GroupFileFormat.MSZ.equals(format)|| GroupFileFormat.VSZ.equals(format);
	}

	/**
	 * Returns true if current format is MySurvey native
	 * 
	 * @param ext te extention to test
	 * @return true if format is native MySurvey
	 */
	public static boolean isNative(IRvFileExt ext) {
		// Delegates to knowsAbout on each native format, so any extension that either format
		// accepts counts as native.
		return GroupFileFormat.MSZ.knowsAbout(ext) || GroupFileFormat.VSZ.knowsAbout(ext);
	}

	/**
	 * Seeds the colour list with a null entry, so index 0 is taken before the element sees the
	 * list; the list starts with room for 64 entries.
	 */
	public static boolean exportGroup_RVM(File file,RvDEElement elem,final Mat4d mtxDataToCS) {
		final ArrayList<Color> allColors=new ArrayList<>(64);
		allColors.add(null); // no schema
		return exportGroup_RVM(file,elem,allColors,mtxDataToCS);
	}

	/**
	 * Same export as exportPDMS, but the success flag is discarded.
	 */
	public static void exportGroup_PDMS(File file,RvDEElement elem, Mat4d mtxDelta, boolean exportFullPath) {
		exportPDMS(file,elem,mtxDelta,exportFullPath);
	}

	/**
	 * Writes two files. The main file holds a comment header, ONERROR CONTINUE and whatever
	 * elem.exportPDMS appends, starting at level 0 with ZONE as the top-level type. A sibling file
	 * with the .AGR extension is added when the element is a tube, or a group containing usable
	 * tubes, and lists each tube as an aid group of line segments. Returns true only when the main
	 * file was written and the tube file was either not needed or written. A failed main write
	 * does not stop the tube file from being attempted.
	 */
	public static boolean exportPDMS(File file,RvDEElement elem, Mat4d mtxDelta, boolean exportFullPath) {
		final SimpleDateFormat shortDateTimeFormat=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		final List<String> lines=new ArrayList<>();
		// HEADER
		String author = RvConfiguration.getComputerName_Local();
		final RvConfiguration config=RvConfiguration.getcurrent();
		if (config!=null) {
			author=config.get_HOSTCOMPUTER_NAME()+"\\"+config.get_HOSTUSER_NAME();
		}
		lines.add("$(");
		lines.add("  source software : Example Vendor MySurvey "+RvAppState.getCurrent().getMySurveyVersion());
		lines.add("  destination software : PDMS");
		lines.add("  export version : 1.1");
		lines.add("  date : "+shortDateTimeFormat.format(new Date()));
		lines.add("  author : "+author);
		lines.add("$)");
		lines.add("ONERROR CONTINUE");
		elem.exportPDMS(lines, 0, elem, mtxDelta,"ZONE",exportFullPath);

		// fichier
		boolean bWriteSuccess = false;
		final String result=String.join("\n",lines);
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
		{
			writer.write(result);
			bWriteSuccess = true;
		} catch (final IOException e) {
			Rvlog.logger.error("Error in export group DATAL : "+Rvlog.toString(e));
		}

		// Export tubes
		boolean bWriteTubesSuccess = true;
		RvDEItemGroup rootGroup = null;
		final List<RvGenericTubeItem> theTubes = new ArrayList<>();
		// A lone tube uses its own group as the root for relative paths; a group collects every
		// tube found recursively and is itself the root. Any other element leaves rootGroup null,
		// so no tube file is produced.
		if (elem instanceof RvGenericTubeItem)
		{
			rootGroup = ((RvGenericTubeItem) elem).getGroup();
			theTubes.add((RvGenericTubeItem) elem);
		}
		else if (elem instanceof RvDEItemGroup group)
		{
			// -- collect tubes
			group.forAllItemsRecursive(item ->
				{
					if (item instanceof RvGenericTubeItem) {
						theTubes.add((RvGenericTubeItem) item);
					}
				});
			rootGroup = group;
		}

		if (!RvUtil.isNullOrEmpty(theTubes) && (rootGroup != null))
		{
			// Tab separates fields and the vertical bar encloses string values, which is why
			// vertical bars in comments are replaced by slashes below.
			final String fieldSep = "\t";
			final String valSep = "|";

			boolean bHasValidTubes = false;
			List<String> linesTubes = new ArrayList<>();

			// header - comment
			linesTubes.add("$(");
			linesTubes.add("  source software : Example Vendor MySurvey "+RvAppState.getCurrent().getMySurveyVersion());
			linesTubes.add("  destination software : PDMS Macro");
			linesTubes.add("  export version : 1.1");
			linesTubes.add("  date : "+shortDateTimeFormat.format(new Date()));
			linesTubes.add("  author : "+author);
			linesTubes.add("$)");

			for (RvGenericTubeItem tube : theTubes)
			{
				// Invalid tubes and tubes with fewer than two computed vertices are skipped;
				// bHasValidTubes records whether any tube was kept, so a group of only skipped
				// tubes writes no .AGR file.
				if (!tube.isValid())
					continue;
				List<Point3f> vertices = tube.getCopyCalculatedVertices(false);
				if (!RvUtil.isNullOrEmpty(vertices) && (vertices.size() >= 2))
				{
					bHasValidTubes = true;
					// FUNC carries the tube's group path relative to the export root; spaces in
					// the tube name are replaced by underscores.
					String relativePath = tube.getGroup().getGroupStructureNode().pathRelativeTo(rootGroup.getGroupStructureNode());

					String objectName = tube.name().replaceAll(" ", "_");
					String line = "NEW AIDGRO /"+objectName+fieldSep+"FUNC "+valSep+relativePath+valSep;
					String comments = toStringPDMS(tube.comments());
					if (!RvUtil.isNullOrEmpty(comments))
					{
						comments = comments.replace(valSep, "/");
						line += fieldSep+"DESC "+valSep+comments+valSep;
					}
					linesTubes.add(line);
					// let's draw a segment between each point
					int nbPts = vertices.size()+(tube.isCloseLine() ? 1 : 0);
					for (int i=0; i<nbPts-1; i++)
					{
						Point3d p1 = new Point3d(vertices.get(i));
						Point3d p2 = new Point3d(vertices.get((i+1)%vertices.size()));
						// Each segment's FUNC holds the tube diameter, twice the radius, scaled by
						// mtxDelta and written in millimetres through toStringDimensionPDMS.
						line = "NEW AIDLINE"+fieldSep+"POSSTART "+toStringPDMS(p1,tube.getRelatedProject(),mtxDelta,null)+fieldSep+"POSEND "+toStringPDMS(p2,tube.getRelatedProject(),mtxDelta,null)+fieldSep+"FUNC "+valSep+toStringDimensionPDMS(2*tube.getRadiusTube(false),mtxDelta)+valSep;
						linesTubes.add(line);
					}
				}
			}

			if (bHasValidTubes)
			{
				// The .AGR path is the main file's absolute path with its extension removed, so
				// out.mac yields out.AGR in the same folder.
				final String absPathNoExtension = RvUtilFile.removeExtension(file.getAbsolutePath());
				final File fileTubes = new File(absPathNoExtension+".AGR");

				// fichier
				final String resultTubes = String.join("\n",linesTubes);
				try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileTubes)))
				{
					writer.write(resultTubes);
				} catch (final IOException e) {
					Rvlog.logger.error("Error in export tubes items : "+Rvlog.toString(e));
					bWriteTubesSuccess = false;
				}
			}
		}

		if (bWriteSuccess && bWriteTubesSuccess)
			return true;
		return false;
	}

	/**
	 * Generate a path constructed on the predefined structure
	 * 
	 * @param name
	 * @param classId
	 * @param rootNode
	 * @param exportFullPath : indicates if the full path has to be exported or only the last parent
	 * 
	 * @return the corresponding path
	 */
	public static String getPathPDMS(String name,int classId,RvDEElement rootNode,boolean exportFullPath) {
		// Falls back to the translated class name when name is null or empty, strips accents and
		// prefixes a slash. With exportFullPath and a group root, the root's own path is put in
		// front. Spaces become underscores last, so the prepended part is converted too: name
		// "Pipe A" without a full path gives "/Pipe_A".
		String safeName=!RvUtil.isNullOrEmpty(name)?name:RvDEItem.getTranslatedNameForID(classId);
		String path="/"+RvUtil.withoutAccent(safeName);
		if (exportFullPath && (rootNode instanceof RvDEItemGroup)) {
			path=((RvDEItemGroup)rootNode).getPathPDMS(rootNode,exportFullPath)+path;
		}
		path=path.replaceAll(" ", "_");
		return path;
	}

	public static String toStringPDMS(final String str) {
		// Null becomes an empty string; line feeds become semicolons so the text stays on one
		// macro line, and accents are stripped.
		return (str!=null)?RvUtil.withoutAccent(str.replace("\n", ";")):"";
	}

	public static String toStringPDMS(final Point3d coordInDataSys,IRvProject project,Mat4d mtxDelta,String relativeTo) {
		// NUVU
		// Coordinates of the point dots (E:East, N:North, U:Up) in system wrt coordinates (e.g. WRT / ROOT /PIDV ...)
		// in the sense : point expressed in Zone systm
		// Format: E <num> mm N <num> mm U <num> mm [wrt <ToPrivilegedSystem>]
		// To avoid issues of decimal separator, a limitation of two decimal is applied

		final Point3d positionReal = RvTransformations.getTransformedPoint(new Point3d(coordInDataSys), mtxDelta);

		// in mm
		// in PDMS, coord exported with angle and distances,always with . as decimal separator
		final float xRealMilli = (float)positionReal.x*1000.0f;
		// Each coordinate is narrowed to float before the metre-to-millimetre scaling.
		final float yRealMilli = (float)positionReal.y*1000.0f;
		final float zRealMilli = (float)positionReal.z*1000.0f;

		// A point at (1.2345, 0, -0.5) metres after mtxDelta gives "E 1234.50mm N 0.00mm U
		// -500.00mm"; a non-empty relativeTo appends " wrt " and its value. Locale.US keeps the
		// dot as decimal separator whatever the default locale is.
		final String str = "E "+String.format(Locale.US,"%.2f",xRealMilli)+"mm "+"N "+String.format(Locale.US,"%.2f",yRealMilli)+"mm "+"U "+String.format(Locale.US,"%.2f",zRealMilli)+"mm"
		+((!RvUtil.isNullOrEmpty(relativeTo))?" wrt "+relativeTo:"");

		return str;
	}

	/**
	 * Convert a matrix to a string with the format expected by PDMS
	 * 
	 * @param matInDataSys
	 * @return a string corresponding to the position and orientation in the format expected by PDMS
	 * 
	 */
	public static String toStringOrientationPDMS(final Mat4f matInDataSys,Mat4d mtxDelta,IRvProject project) {
		// NUOR
		// Example : UP N20.00E ATTACH FORWARD

		final Mat4d mtx = RvMatrixTransformation.prod(mtxDelta, matInDataSys);

		// The delta and data-to-common transforms are chained, so the rotation is read in the
		// project's common frame; the product is narrowed back to a Mat4f for getRotationAsString.
		Mat4d mtxInCommon=RvMatrixTransformation.prod(project.getMatDataToCommon(false),mtx);
		// UP is based on Z, not Y
		return RvTransformations.getRotationAsString(new Mat4f(mtxInCommon), true, false);
	}

	public static String toStringAnglePDMS(final double valInRadian) {
		// e.g. 30 degree
		final double valDegree=RvUtilGeom.rad2deg(valInRadian);
		// Converts to degrees with two decimals and no space before the unit: Math.PI/6 prints as
		// "30.00degree".
		return String.format(Locale.US,"%.2f",valDegree)+"degree";
	}

	public static String toStringDimensionPDMS(final double val,Mat4d mtxDelta) {
		// toujours exporter en mm
		final double scale = mtxDelta != null ? mtxDelta.getScale() : 1.0;
		final double valMilli=scale*val*1000.0;
		return String.format(Locale.US,"%.2f",valMilli)+"mm";
	}


	/**
	 * Return the sub level type for a given level type in PDMS
	 * 
	 * @param levelType : SITE / ZONE / EQUI / SUBEQUI
	 * @return ZONE/EQUI/SUBEQUI
	 */
	public static String getSubLevelTypePDMS(String levelType) {
		// Matching ignores case; unknown levels, and SUBEQUI itself, map to SUBEQUI, and a null
		// levelType throws on toUpperCase.
		String type="";
		switch (levelType.toUpperCase())
		{
		case "SITE": type="ZONE";break;
		case "ZONE": type="EQUI";break;
		case "EQUI": type="SUBEQUI";break;
		default: type="SUBEQUI";break;
		}
		return type;
	}

	////////////////////////////////////////////////////////////

	public static boolean exportGroupTXT(Path pathParent, Map<String,List<RvDEItem>> mapItems) {
		// Writes one text file per type bucket through exportItemsTXT and stops at the first
		// failure. A type whose items cannot be exported as text is skipped and counts as success.
		Iterator<Entry<String, List<RvDEItem>>> it= mapItems.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<RvDEItem>> pair= it.next();
			String sType= pair.getKey();
			List<RvDEItem> vSubItems= pair.getValue();
			if (!exportItemsTXT(pathParent, sType,vSubItems))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Same loop as exportGroupTXT, writing each type bucket through exportItemsCirce and stopping
	 * at the first failure.
	 */
	public static boolean exportGroupCirce(Path pathParent, Map<String,List<RvDEItem>> mapItems) {
		Iterator<Entry<String, List<RvDEItem>>> it= mapItems.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, List<RvDEItem>> pair= it.next();
			String sType= pair.getKey();
			List<RvDEItem> vSubItems= pair.getValue();
			if (!exportItemsCirce(pathParent, sType,vSubItems))
			{
				return false;
			}
		}
		return true;
	}



	/**
	 * Runs an external executable with the source folder and its MACRO subfolder as the two
	 * arguments. The subfolder is prepared through RvUtilFile.ensureEmptyDirectory, and if that
	 * fails the command is not run. Success requires exit code 0. A missing or empty exe path is
	 * logged and returns false without touching the folder.
	 */
	public static boolean exportGroupMacro(File dirSource,Path fileExe) {
		// -- prepare variables
		Path pathExport = dirSource.toPath().resolve("MACRO");

		// -- run action
		if (!RvUtil.isNullOrEmpty(fileExe) && fileExe.toFile().exists())
		{
			// create folder
			if (!RvUtilFile.ensureEmptyDirectory(pathExport, true))
				return false;

			// launch exe file
			int iRes= RvUtilCommandLine.runCommand(fileExe.toString(),dirSource.toString(),pathExport.toString());

			if (iRes==0) // no error
				return true;
		}
		else
		{
			Rvlog.logger.error("Macro exe doesn't exist: "+fileExe);
		}

		return false;

	}

	public static boolean exportItemsTXT(Path pathParent,String sFilename, List<RvDEItem> vItems) {
		// An empty list, or a first item that cannot be exported as text, returns true without
		// creating any file.
		if (vItems.isEmpty()){
			return true;
		}

		// The first item supplies both the export capability and the column header, so the list is
		// expected to hold a single type, as getMapItemsPerType produces.
		RvDEItem itemFirst= vItems.get(0); // All items have the same type: get first
		if (!itemFirst.canExportAsTXT()) { // test whether this type of object is exportable
			return true;
		}
		File fileTXT= pathParent.resolve(EXT_TEXT.ensureAppend(sFilename, true)).toFile();

		try (BufferedWriter writerTXT = new BufferedWriter(new FileWriter(fileTXT)))
		{
			// Both header lines start with the default parser comment marker; a blank line follows
			// before each item writes its own rows. FileWriter replaces any existing file.
			writerTXT.write(ILineParser.DEFAULT.getComment()+"Date: "+RvUtilDate.getCurDateTimeString()+"\n");
			writerTXT.write(ILineParser.DEFAULT.getComment()+RvUtil.join("\t", itemFirst.getExportFileHeaderTXT())+"\n\n");

			for (RvDEItem item : vItems)
			{
				item.exportItemTXT(writerTXT);
			}

		} catch (final IOException e) {
			Rvlog.logger.error("Error in export group TXT: "+Rvlog.toString(e));
			return false;
		}
		return true;
	}

	/**
	 * Follows exportItemsTXT, but writes only a commented Date line built by the default line
	 * writer and a blank line before the items.
	 */
	public static boolean exportItemsCirce(Path pathParent,String sFilename, List<RvDEItem> vItems) {
		if (vItems.isEmpty()){
			return true;
		}

		RvDEItem itemFirst= vItems.get(0); // All items have the same type: get first
		if (!itemFirst.canExportAsCirce()) { // test whether this type of object is exportable
			return true;
		}
		File fileCirce= pathParent.resolve(EXT_CIRCE.ensureAppend(sFilename, true)).toFile();

		try (BufferedWriter writerCirce = new BufferedWriter(new FileWriter(fileCirce)))
		{
			// no header
			writerCirce.write(ILineWriter.DEFAULT.getComment()+ILineWriter.DEFAULT.concatLine("Date",RvUtilDate.getCurDateTimeString())+"\n");
			// no title, name, pnmdesc, agentdesc, dept or authorsdesc
			writerCirce.write("\n");

			for (RvDEItem item : vItems)
			{
				item.exportItemCirce(writerCirce);
			}

		} catch (final IOException e) {
			Rvlog.logger.error("Error in export group TXT: "+Rvlog.toString(e));
			return false;
		}
		return true;
	}


	/**
	 * Opens the OBJ writer in try-with-resources, so it is closed on every path, and has each
	 * flattened item write its geometry transformed by mtxDataToCS. A null item list still returns
	 * true. I/O errors are logged at debug level and return false.
	 */
	public static boolean exportOBJ(final File file,final RvDEElement elem,final Mat4d mtxDataToCS) {

		try (RvWriterOBJ writer=new RvWriterOBJ(file))
		{
			final List<RvDEItem> allItems=RvDEItemGroup.getItemsFlatList(elem);
			if (allItems!=null) {

				for (RvDEItem item :allItems) {
					item.write3D(writer,mtxDataToCS);
				}
			}
			return true;
		} catch (final IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return false;
	}



	/**
	 * DATAL export is the same export as exportPDMS, including the .AGR tube file.
	 */
	public static boolean exportDATAL(File file,RvDEElement elem, Mat4d mtxDataToCS, boolean exportFullPath)
	{
		return exportPDMS(file, elem, mtxDataToCS, exportFullPath);
	}

	public static boolean exportATT(File file,RvDEElement elem,Mat4d mtxDataToCS) {
		return false;
	}

}
