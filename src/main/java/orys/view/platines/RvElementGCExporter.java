/*
 * Fills measurement results into an Excel template and writes plain result tables, using Apache
 * POI. exportIntoTemplate opens the template and finds the data sheet by name. It locates the
 * header row through its ID column, maps header texts to columns and ID texts to rows, then writes
 * each item's values into the matching cells. Fields are enabled per element family, and
 * setCellStyleVersusCompliance colors noncompliant cells red through the style cache in
 * getDerivedStyle. exportResults instead builds a new workbook from a table structure: one header
 * row, then rows written by each item.
 */
package orys.view.platines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import orys.object.RvElementGCItem;
import orys.orga.RvComplianceRequestDUS;

import util.RvTranslation;
import util.components.treeTable.RvTreeTableHelper;
import util.logging.Rvlog;

public class RvElementGCExporter {

	/** A centered copy of srcStyle, red filled if asked, made once per source style and kept in styles. */
	private static CellStyle getDerivedStyle(XSSFWorkbook workbook, Map<String, CellStyle> styles, CellStyle srcStyle, boolean redFill) {
		// The cache key is the source style index plus an optional suffix, so source index 5 gives
		// "5" for the centered copy and "5_R" for the red one. Style indices only have meaning
		// inside one workbook, so the map must not be shared across workbooks.
		String key = srcStyle.getIndex() + (redFill ? "_R" : "");
		CellStyle style = styles.get(key);
		if (style == null) {
			style = workbook.createCellStyle();
			// Cloning first and then overriding the alignment keeps the template's borders, font
			// and number format while centering the value.
			style.cloneStyleFrom(srcStyle);
			style.setAlignment(HorizontalAlignment.CENTER);
			style.setVerticalAlignment(VerticalAlignment.CENTER);
			if (redFill) {
				// A solid pattern is needed for the foreground color to show as a cell fill.
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				style.setFillForegroundColor(IndexedColors.RED.getIndex());
			}
			styles.put(key, style);
		}
		return style;
	}

	/**
	 * Returns null when the filled workbook was written to destPathStr, otherwise an error text
	 * for the caller. Any Throwable, including I/O failures and errors raised by the items, is
	 * logged as fatal and turned into the translated generic export error.
	 */
	public static String exportIntoTemplate(List<RvElementGCItem> allItems, String srcPathStr, String destPathStr) {
		try {
			Rvlog.logger.info("[DAC EXPORT] Start export results (" + allItems.size() + " items) into file : " + srcPathStr);

			Rvlog.logger.info("[DAC EXPORT] Exported file path : " + srcPathStr);

			FileInputStream file = new FileInputStream(srcPathStr);

			XSSFWorkbook workbook = new XSSFWorkbook(file);

			// The data sheet is accepted under either of these names, compared with the trimmed
			// sheet name; the first sheet in workbook order that matches is used.
			List<String> possibleSrcDataSheetNames = new ArrayList<String>();
			possibleSrcDataSheetNames.add("Document Loader");
			possibleSrcDataSheetNames.add("Donn\u00e9es d'entr\u00e9e");

			// Header texts that identify the ID column; the value that matched is kept in
			// fieldName_ID.
			List<String> possibleIDfieldNames = new ArrayList<String>();
			possibleIDfieldNames.add("Unique Reference (ECS)");
			possibleIDfieldNames.add("Reference unique");

			// Filled later with each trimmed header text and the column where it first appears in
			// the header row.
			Map<String, Integer> mapFieldColIndex = new HashMap<>();

			// Maps a template header text to the value spec passed to the item writer: either a
			// bare getter name or getter#KEY, where the part after '#' also drives the compliance
			// check. Several wordings (English or French, m or mm, numbered variants) point to the
			// same spec, and a key put again with the same spec leaves the map unchanged. As a
			// HashMap, it is later iterated in no fixed order, so fields are not written in
			// insertion order.
			Map<String, String> mapFieldsDAC = new HashMap<>();
			mapFieldsDAC.put("ABP: X (m)", "getUniqueRefValueDACNoUnit#ASK_P_X_MES");
			mapFieldsDAC.put("ABP: Y (m)", "getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
			mapFieldsDAC.put("ABP: Z (m)", "getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
			mapFieldsDAC.put("ABRP: X (m)", "getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
			mapFieldsDAC.put("ABRP: Y (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
			mapFieldsDAC.put("ABRP: Z (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");
			mapFieldsDAC.put("ABP: X (mm)", "getUniqueRefValueDACNoUnit#ASK_P_X_MES");
			mapFieldsDAC.put("ABP: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
			mapFieldsDAC.put("ABP: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
			mapFieldsDAC.put("ABRP: X (mm)", "getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
			mapFieldsDAC.put("ABRP: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
			mapFieldsDAC.put("ABRP: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");
			mapFieldsDAC.put("ABD L DIR", "getUniqueRefValueDACNoUnit#ASK_L_DIR_MES");
			mapFieldsDAC.put("ABD F DIR", "getUniqueRefValueDACNoUnit#ASK_F_DIR_MES");
			mapFieldsDAC.put("D: X (mm)", "getUniqueRefValueDACNoUnit#ASK_D_X_MILLI");
			mapFieldsDAC.put("D: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Y_MILLI");
			mapFieldsDAC.put("D: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Z_MILLI");
			mapFieldsDAC.put("DR: X (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_X_MILLI");
			mapFieldsDAC.put("DR: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Y_MILLI");
			mapFieldsDAC.put("DR: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Z_MILLI");
			mapFieldsDAC.put("D: U (mm)", "getUniqueRefValueDACNoUnit#ASK_D_U_MILLI");
			mapFieldsDAC.put("D: V (mm)", "getUniqueRefValueDACNoUnit#ASK_D_V_MILLI");
			mapFieldsDAC.put("D: IR (mm)", "getUniqueRefValueDACNoUnit#ASK_D_UV_MILLI");
			mapFieldsDAC.put("D: N (mm)", "getUniqueRefValueDACNoUnit#ASK_D_N_MILLI");
			mapFieldsDAC.put("DR: U (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_U_MILLI");
			mapFieldsDAC.put("DR: V (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_V_MILLI");
			mapFieldsDAC.put("DR: IR (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_UV_MILLI");
			mapFieldsDAC.put("DR: N (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_N_MILLI");
			mapFieldsDAC.put("D: L DIR (deg)", "getUniqueRefValueDACNoUnit#ASK_ANGLE_UV");
			mapFieldsDAC.put("Slope (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Slope U (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_U_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Slope V (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_V_AS_PLANNED_MILLI");
			mapFieldsDAC.put("D: Rail Rot (mm)", "getUniqueRefValueDACNoUnit#ASK_MISALIGNMENT_MILLI");
			mapFieldsDAC.put("D: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_P_MILLI");
			mapFieldsDAC.put("DR: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_RP_MILLI");
			mapFieldsDAC.put("PASS / FAIL", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform / Not Comform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform/Non Conform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("MySurvey Status", "getUniqueRefWorkflowStatus");
			mapFieldsDAC.put("MySurvey Comments", "getUniqueRefComments");
			mapFieldsDAC.put("MySurevy Comments", "getUniqueRefComments");
			mapFieldsDAC.put("Room / Section", "getUniqueRefLocalGEN");
			mapFieldsDAC.put("P Update Date", "getUniqueRefUpdateDateP");
			mapFieldsDAC.put("RP Update Date", "getUniqueRefUpdateDateRP");
			mapFieldsDAC.put("RP1: X (m)", "getUniqueRefValueDACNoUnit#ASK_P_X_MES");
			mapFieldsDAC.put("RP1: Y (m)", "getUniqueRefValueDACNoUnit#ASK_P_Y_MES");
			mapFieldsDAC.put("RP1: Z (m)", "getUniqueRefValueDACNoUnit#ASK_P_Z_MES");
			mapFieldsDAC.put("RP2: X (m)", "getUniqueRefValueDACNoUnit#ASK_RP_X_MES");
			mapFieldsDAC.put("RP2: Y (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Y_MES");
			mapFieldsDAC.put("RP2: Z (m)", "getUniqueRefValueDACNoUnit#ASK_RP_Z_MES");
			mapFieldsDAC.put("RD L DIR", "getUniqueRefValueDACNoUnit#ASK_L_DIR_MES");
			mapFieldsDAC.put("RD F DIR", "getUniqueRefValueDACNoUnit#ASK_F_DIR_MES");
			mapFieldsDAC.put("D1: X (mm)", "getUniqueRefValueDACNoUnit#ASK_D_X_MILLI");
			mapFieldsDAC.put("D1: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Y_MILLI");
			mapFieldsDAC.put("D1: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_D_Z_MILLI");
			mapFieldsDAC.put("D2: X (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_X_MILLI");
			mapFieldsDAC.put("D2: Y (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Y_MILLI");
			mapFieldsDAC.put("D2: Z (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_Z_MILLI");
			mapFieldsDAC.put("D1: U (mm)", "getUniqueRefValueDACNoUnit#ASK_D_U_MILLI");
			mapFieldsDAC.put("D1: V (mm)", "getUniqueRefValueDACNoUnit#ASK_D_V_MILLI");
			mapFieldsDAC.put("D1: N (mm)", "getUniqueRefValueDACNoUnit#ASK_D_N_MILLI");
			mapFieldsDAC.put("D2: U (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_U_MILLI");
			mapFieldsDAC.put("D2: V (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_V_MILLI");
			mapFieldsDAC.put("D2: N (mm)", "getUniqueRefValueDACNoUnit#ASK_DR_N_MILLI");
			mapFieldsDAC.put("Pente (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Pente U (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_U_AS_PLANNED_MILLI");
			mapFieldsDAC.put("Pente V (mm)", "getUniqueRefValueDACNoUnit#ASK_SLOPE_V_AS_PLANNED_MILLI");
			mapFieldsDAC.put("D: Rail Rot (mm)", "getUniqueRefValueDACNoUnit#ASK_MISALIGNMENT_MILLI");
			mapFieldsDAC.put("D: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_P_MILLI");
			mapFieldsDAC.put("DR: DbC (mm)", "getUniqueRefValueDACNoUnit#ASK_OFFSET_SPACING_RP_MILLI");
			mapFieldsDAC.put("PASS / FAIL", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform / Not Comform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Conform/Non Conform", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("MySurvey Status", "getUniqueRefWorkflowStatus");
			mapFieldsDAC.put("MySurvey Comments", "getUniqueRefComments");
			mapFieldsDAC.put("MySurevy Comments", "getUniqueRefComments");
			mapFieldsDAC.put("Room / Section", "getUniqueRefLocalGEN");
			mapFieldsDAC.put("P Update Date", "getUniqueRefUpdateDateP");
			mapFieldsDAC.put("RP Update Date", "getUniqueRefUpdateDateRP");
			mapFieldsDAC.put("Conformit\u00e9", "getUniqueRefValueDACNoUnit#ASK_IF_ALL_COMPLIANT_SHORTSTRING");
			mapFieldsDAC.put("Statut", "getUniqueRefWorkflowStatus");
			mapFieldsDAC.put("Commentaires", "getUniqueRefComments");

			// keys Maps
			Map<String, Map<String, Boolean>> mapFlagFieldsDAC_perEnhancedFamily = new HashMap<>();
			// Each element family gets a map of header text to enabled flag. A field is written
			// only when its header exists in the sheet and its flag is present and true, so an
			// item whose family has no entry writes nothing.
			Map<String, Boolean> mapFlagFieldsDAC_platines = new HashMap<>();
			mapFlagFieldsDAC_perEnhancedFamily.put("PLATINE ANCRAGE", mapFlagFieldsDAC_platines);

			// Every known header starts enabled, then the puts below switch off what this family
			// does not report; these exceptions must come after the loop or it would reset them to
			// true.
			for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet()) {
				mapFlagFieldsDAC_platines.put(entry.getKey(), true);
			}
			// except...
			mapFlagFieldsDAC_platines.put("D: IR (mm)", false);
			mapFlagFieldsDAC_platines.put("DR: IR (mm)", false);
			mapFlagFieldsDAC_platines.put("Slope (mm)", false);
			mapFlagFieldsDAC_platines.put("D: Rail Rot (mm)", false);
			mapFlagFieldsDAC_platines.put("D: DbC (mm)", false);
			mapFlagFieldsDAC_platines.put("DR: DbC (mm)", false);
			mapFlagFieldsDAC_platines.put("RP Update Date", false);
			mapFlagFieldsDAC_platines.put("Room / Section", false);

			Map<String, Boolean> mapFlagFieldsDAC_rails = new HashMap<>();
			// Both rail families share this one map object, so any change to it affects both.
			mapFlagFieldsDAC_perEnhancedFamily.put("RAIL", mapFlagFieldsDAC_rails);
			mapFlagFieldsDAC_perEnhancedFamily.put("COUPLE RAIL", mapFlagFieldsDAC_rails);
			for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet()) {
				mapFlagFieldsDAC_rails.put(entry.getKey(), true);
			}
			// except...
			mapFlagFieldsDAC_rails.put("D: IR (mm)", false);
			mapFlagFieldsDAC_rails.put("D: N (mm)", false);
			mapFlagFieldsDAC_rails.put("DR: IR (mm)", false);
			mapFlagFieldsDAC_rails.put("DR: N (mm)", false);
			mapFlagFieldsDAC_rails.put("Slope (mm)", false);
			mapFlagFieldsDAC_rails.put("Slope U (mm)", false);
			mapFlagFieldsDAC_rails.put("Slope V (mm)", false);
			mapFlagFieldsDAC_rails.put("RP Update Date", false);
			mapFlagFieldsDAC_rails.put("Room / Section", false);
			mapFlagFieldsDAC_rails.put("D: L DIR (deg)", false);

			// The clone is taken after the plate exceptions, so earthing terminals inherit them
			// and differ only by the three puts below. HashMap.clone is shallow, but Boolean
			// values are immutable, so changes to the copy do not reach the plate map.
			Map<String, Boolean> mapFlagFieldsDAC_earthingTerminals = (HashMap<String, Boolean>) ((HashMap<String, Boolean>) mapFlagFieldsDAC_platines)
					.clone();
			mapFlagFieldsDAC_perEnhancedFamily.put("EARTHING TERMINAL", mapFlagFieldsDAC_earthingTerminals);
			// except...
			mapFlagFieldsDAC_earthingTerminals.put("Slope U (mm)", false);
			mapFlagFieldsDAC_earthingTerminals.put("Slope V (mm)", false);
			// Re-enables a field that the plate map switches off.
			mapFlagFieldsDAC_earthingTerminals.put("D: IR (mm)", true);

			Map<String, Boolean> mapFlagFieldsDAC_fixedpointSleeves = new HashMap<>();
			mapFlagFieldsDAC_perEnhancedFamily.put("FIXED POINT SLEEVE", mapFlagFieldsDAC_fixedpointSleeves);
			for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet()) {
				mapFlagFieldsDAC_fixedpointSleeves.put(entry.getKey(), true);
			}
			// except...
			mapFlagFieldsDAC_fixedpointSleeves.put("ABD L DIR", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("ABD F DIR", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: N (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("DR: N (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: L DIR (deg)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("Slope (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: Rail Rot (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("D: DbC (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("DR: DbC (mm)", false);
			mapFlagFieldsDAC_fixedpointSleeves.put("Room / Section", false);

			// Sleeves start from the fixed point sleeve flags as they stand after its exceptions
			// and additionally hide Slope U and V.
			Map<String, Boolean> mapFlagFieldsDAC_sleeves = (HashMap<String, Boolean>) ((HashMap<String, Boolean>) mapFlagFieldsDAC_fixedpointSleeves)
					.clone();
			mapFlagFieldsDAC_perEnhancedFamily.put("SLEEVE", mapFlagFieldsDAC_sleeves);
			mapFlagFieldsDAC_sleeves.put("Slope U (mm)", false);
			mapFlagFieldsDAC_sleeves.put("Slope V (mm)", false);

			// GRID shares the sleeve map object rather than a copy of it.
			mapFlagFieldsDAC_perEnhancedFamily.put("GRID", mapFlagFieldsDAC_sleeves);

			// HOLES
			Map<String, Boolean> mapFlagFieldsDAC_hole = new HashMap<>();
			mapFlagFieldsDAC_perEnhancedFamily.put("HOLE", mapFlagFieldsDAC_hole);
			for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet()) {
				mapFlagFieldsDAC_hole.put(entry.getKey(), true);
			}
			// except
			mapFlagFieldsDAC_hole.put("D: N (mm)", false);
			mapFlagFieldsDAC_hole.put("DR: N (mm)", false);
			mapFlagFieldsDAC_hole.put("Slope (mm)", false);
			mapFlagFieldsDAC_hole.put("D: Rail Rot (mm)", false);
			mapFlagFieldsDAC_hole.put("D: DbC (mm)", false);
			mapFlagFieldsDAC_hole.put("DR: DbC (mm)", false);
			mapFlagFieldsDAC_hole.put("Room / Section", false);

			// add Slope U and V for holes
			mapFlagFieldsDAC_hole.put("Slope U (mm)", true);
			mapFlagFieldsDAC_hole.put("Slope V (mm)", true);
			mapFlagFieldsDAC_perEnhancedFamily.put("HOLE", mapFlagFieldsDAC_hole);

			Rvlog.logger.info("[DAC EXPORT] reading Excel file and search sheet");

			XSSFSheet srcDataSheet = null;
			// The labelled break stops at the first sheet whose trimmed name is an accepted name;
			// if none matches, srcDataSheet stays null and nothing is written.
			loopShName: for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				for (String shname : possibleSrcDataSheetNames) {
					if (shname.equals(workbook.getSheetName(i).trim())) {
						srcDataSheet = workbook.getSheetAt(i);
						break loopShName;
					}
				}
			}

			// Both stay -1 until the ID header is found; the error branch at the end tests them to
			// choose its message.
			int rowIndex_TITLE = -1;
			int colIndex_ID = -1;
			boolean bSomethingWasDone = false;
			String fieldName_ID = null;

			if (srcDataSheet != null) {
				Rvlog.logger.info("[DAC EXPORT] Read Excel file and search for header row and ID field");

				int firstRow = srcDataSheet.getFirstRowNum();
				int lastRow = srcDataSheet.getLastRowNum();

				// find titles row and ID field
				int MAXCOLUMNS_TITLE_SEARCH = 256;
				// The header search covers columns 0 to 255 and row indices from the first row up
				// to 20 inclusive, so a header placed below row 20 is not found.
				int MAXROWS_TITLE_SEARCH = 20;
				boolean bFoundColID = false;
				// Rows absent from the sheet come back null from getRow and are skipped.
				rowloop: for (int iRow = firstRow; iRow <= MAXROWS_TITLE_SEARCH; iRow++) {
					bFoundColID = false;
					XSSFRow titleRow = srcDataSheet.getRow(iRow);
					if (titleRow == null) {
						continue;
					}
					// the whole row is scanned, a later matching column overrides the first one
					for (int iCol = 0; iCol < MAXCOLUMNS_TITLE_SEARCH; iCol++) {
						// if the cell is null, create it so that later it will be saved
						Cell cell = titleRow.getCell(iCol, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						if (cell == null) {
							continue;
						}
						String cellText = null;
						try {
							// getStringCellValue throws for a cell holding a number, which is
							// logged and then skipped; blank cells created by the policy read as
							// an empty string.
							cellText = cell.getStringCellValue();
						} catch (Exception readError) {
							Rvlog.logger.error("[DAC EXPORT] error while reading Excel file");
							Rvlog.logger.error("[DAC EXPORT] " + Rvlog.toString(readError));
						} if (cellText == null) {
							continue;
						} for (String fldNameID : possibleIDfieldNames) {
							if (fldNameID.equals(cellText.trim())) {
								rowIndex_TITLE = iRow;
								colIndex_ID = iCol;
								bFoundColID = true;
								fieldName_ID = fldNameID;
								break;
							}
							// once the ID column is found, further cells are only matched against the first name
							if (bFoundColID) {
								break;
							}
						}
					}
					// Rows below the first one holding an ID header are never examined.
					if (bFoundColID) {
						break rowloop;
					}
				}

				if (colIndex_ID == -1 || rowIndex_TITLE == -1) {
					// error
					Rvlog.logger.error("[DAC EXPORT] Couldn't find title line");
				} else {
					// General case here
					for (int iCol = 0; iCol < MAXCOLUMNS_TITLE_SEARCH; iCol++) {
						XSSFRow row = srcDataSheet.getRow(rowIndex_TITLE);
						if (row == null) {
							continue;
						}
						Cell cell = srcDataSheet.getRow(rowIndex_TITLE).getCell(iCol,
								Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						if (cell == null) {
							continue;
						}
						String cellText = null;
						try {
							cellText = cell.getStringCellValue();
						} catch (Exception readError) {
							Rvlog.logger.error("[DAC EXPORT] error in actionPerformed");
							Rvlog.logger.error("[DAC EXPORT] " + Rvlog.toString(readError));
						} if (cellText == null) {
							continue;
						}
						// A duplicated header keeps its leftmost column; for example, "Statut" in
						// columns 4 and 9 maps to 4.
						if (!mapFieldColIndex.containsKey(cellText.trim())) {
							mapFieldColIndex.put(cellText.trim(), iCol);
						}
					}

					// read and write ....
					Map<String, Integer> mapNameIndex = new HashMap<>();
					// Every row below the header, up to the last row, is indexed by its trimmed ID
					// text. If an ID repeats, the lower row replaces the earlier one, so only that
					// row receives values.
					for (int iRow = rowIndex_TITLE + 1; iRow <= lastRow; iRow++) {
						XSSFRow row = srcDataSheet.getRow(iRow);
						if (row == null) {
							continue;
						}
						Cell cell = srcDataSheet.getRow(iRow).getCell(colIndex_ID,
								Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
						if (cell == null) {
							continue;
						}
						String cellText = null;
						try {
							cellText = cell.getStringCellValue();
						} catch (Exception readError) {
							Rvlog.logger.error("[DAC EXPORT] error in actionPerformed");
							Rvlog.logger.error("[DAC EXPORT] " + Rvlog.toString(readError));
						} if (cellText == null) { continue; }
						// The emptiness test uses the untrimmed text, so a cell holding only
						// spaces is stored under the empty key.
						if (!"".equals(cellText)) {
							mapNameIndex.put(cellText.trim(), iRow);
						}
					}
					// An empty index is only logged; the export still goes on and writes the
					// workbook unchanged.
					if (mapNameIndex.size() == 0) {
						Rvlog.logger.error("[DAC EXPORT] file seems to be empty...");
					}
					// Created once per export, so each derived style is made once for this
					// workbook and reused by all cells sharing a source style.
					Map<String, CellStyle> derivedStyles = new HashMap<>();
					for (RvElementGCItem elem : allItems) {
						// Items are matched to sheet rows by their trimmed unique reference. Items
						// of an unconfigured family, or without a row in the sheet, are skipped,
						// and their rows keep the template content.
						String family = elem.getEnhancedDetailedFamily();
						Map<String, Boolean> mapFlagsThisFamily = mapFlagFieldsDAC_perEnhancedFamily.get(family);
						if (mapFlagsThisFamily == null) {
							continue;
						}

						String elemUID = elem.getUniqueReference().trim();
						if (!mapNameIndex.containsKey(elemUID)) {
							continue;
						}
						int iRow = mapNameIndex.get(elemUID);
						if (iRow == 3 || iRow == 2) {
							int i = 2;
						}

						for (Map.Entry<String, String> entry : mapFieldsDAC.entrySet()) {
							String fieldKey = entry.getKey();
							String fieldType = entry.getValue();
							// Example: for a PLATINE ANCRAGE item, "ABP: X (m)" is written if that
							// header exists in the sheet, while "Slope (mm)" is skipped because
							// its flag is false, leaving the template cell as it was.
							if (!mapFieldColIndex.containsKey(fieldKey) || !mapFlagsThisFamily.containsKey(fieldKey)
									|| !mapFlagsThisFamily.get(fieldKey)) {
								continue;
							}
							int colIndex = mapFieldColIndex.get(fieldKey);
							String fieldDACName = entry.getValue();
							XSSFRow row = srcDataSheet.getRow(iRow);
							if (row == null) {
								continue;
							}
							// The cell is created if missing, so the written value is saved with
							// the sheet.
							Cell cell = srcDataSheet.getRow(iRow).getCell(colIndex,
									Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
							// The style is derived from the template cell's own style before the
							// item puts its value for this spec into the cell through
							// writeCellXLS.
							setCellStyleVersusCompliance(workbook, derivedStyles, cell, elem, fieldDACName);
							elem.writeCellXLS(cell, fieldDACName);
						}
					} // end loop item

					// Set whenever the header was found, even if no item matched a row, so the
					// destination file is still written in that case.
					bSomethingWasDone = true;
				} // end if title line and ID col
			} // end if valid source data file / table

			// Closing the input here is possible because the workbook already holds the whole
			// template in memory.
			file.close();

			if (bSomethingWasDone) {
				File destFile = new File(destPathStr);

				// The destination is created or truncated; if destPathStr names the template
				// itself, the template is replaced.
				FileOutputStream outFile = new FileOutputStream(destFile);
				workbook.write(outFile);
				outFile.close();
				return null;
			} else {
				// colIndex_ID is also -1 when no data sheet was found, so a missing sheet reports
				// a missing header cell.
				if (colIndex_ID == -1) {
					String msg = "[DAC EXPORT] Unable to find the header cell containing [ " + fieldName_ID
							+ " ] in the Excel file !";
					Rvlog.logger.error(msg);
					return msg;
				} else if (rowIndex_TITLE == -1) {
					String msg = "[DAC EXPORT] Unable to find the header row in the Excel file !";
					Rvlog.logger.error(msg);
					return msg;
				} else {
					return "[DAC EXPORT] " + RvTranslation.getString("RvElementGCFrame.ttc.exportError");
				}
			}

		} catch (Throwable errExport) {
			Rvlog.logger.fatal("[DAC EXPORT] " + Rvlog.toString(errExport));
			return RvTranslation.getString("RvElementGCFrame.ttc.exportError");
		}
	}

	/**
	 * Gives the cell a centered copy of its current style. For specs of the form getter#KEY, it
	 * then asks the item whether that key is compliant: 0 switches to the red copy, while -1 or
	 * any other value keeps the centered copy. Both copies are derived from the cell's original
	 * style, not from each other.
	 */
	private static void setCellStyleVersusCompliance(XSSFWorkbook workbook, Map<String, CellStyle> derivedStyles, Cell cell, RvElementGCItem elem, String fieldDACName) {
		// Derived styles are reused per workbook and source style instead of changing the shared
		// one, so other cells using the template style keep it.
		CellStyle srcStyle = cell.getCellStyle();
		CellStyle existingStyle = getDerivedStyle(workbook, derivedStyles, srcStyle, false);
		cell.setCellStyle(existingStyle);

		if (!fieldDACName.contains("#")) {
			return;
		}

		// Takes the text after the '#', so "getUniqueRefValueDACNoUnit#ASK_P_X_MES" gives
		// "ASK_P_X_MES".
		String keyDAC = fieldDACName.split("#")[1].trim();

		// check if relies to a compliance...

		RvComplianceRequestDUS request = new RvComplianceRequestDUS(keyDAC);
		// The compliance key is built from the request's fieldKey with the arguments 1 and -1 and
		// looked up on the item.
		int isCompliant = elem.isUniqueKeyCompliant(RvComplianceRequestDUS.askedComplianceKey(request.fieldKey, 1, -1));
		if (isCompliant == -1) {
			return;
		} else if (isCompliant == 0) {
			existingStyle = getDerivedStyle(workbook, derivedStyles, srcStyle, true);
		}
		cell.setCellStyle(existingStyle);
		return;
	}

	/**
	 * Opens the workbook, puts the text "Pass" into the given cell of the first sheet and writes
	 * it back to the same path. The workbook is declared before the output stream, so the file is
	 * fully read before the stream truncates it; resources close in reverse order.
	 */
	private static void POC_writeXLSXFile(int row, int col) throws IOException {
		try (FileInputStream file = new FileInputStream(new File("C:\\Demo\\Data\\Data.xlsx"));
				XSSFWorkbook workbook = new XSSFWorkbook(file);
				FileOutputStream out = new FileOutputStream(new File("C:\\Demo\\Data\\Data.xlsx"))) {
			XSSFSheet sheet = workbook.getSheetAt(0);

			Cell cell = null;

			cell = sheet.getRow(row).getCell(col);

			cell.setCellValue("Pass");

			workbook.write(out);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a new workbook to filename with one sheet whose row 0 holds the headings from
	 * tableStructure, followed by the rows each item writes. Returns true when the file was
	 * written and false on any exception, which is logged only at debug level.
	 */
	public static boolean exportResults(List<RvElementGCItem> items, String[] tableStructure, String filename,
			String sheetName) {
		try {
			String[] headers = RvTreeTableHelper.getHeadingsArray(tableStructure);
			String[] fieldNames = RvTreeTableHelper.getFieldNamesArray(tableStructure);

			XSSFWorkbook wb = new XSSFWorkbook();
			XSSFSheet sheet = wb.createSheet(sheetName);
			int startRowId = 0;
			int startColId = 0;
			int currRowId = startRowId;
			Row row = sheet.createRow(currRowId);
			currRowId++;

			int ctr = 0;
			for (String header : headers) {
				Cell cell = row.createCell(startColId + ctr);
				cell.setCellValue(header);
				ctr++;
			}

			for (RvElementGCItem elem : items) {
				// The index returned by each item becomes the start row of the next one, so items
				// are written one after another.
				currRowId = elem.writeXLS(sheet, fieldNames, currRowId, startColId);
			}

			File excel = new File(filename);
			FileOutputStream os = new FileOutputStream(excel);
			wb.write(os);
			os.close();
			wb.close();

		} catch (Exception ex) {
			Rvlog.logger.debug(Rvlog.toString(ex));
			return false;
		}
		return true;
	}
}
