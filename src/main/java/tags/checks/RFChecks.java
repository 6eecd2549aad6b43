/*
 * Collects integrity checks on imported CSV rows, sorted by check type, and appends their failures
 * to a log file. Callers build the nested check classes and register them. Each check records a
 * file name and a line number, and decides pass or fail from values captured when it was
 * constructed. registerAnIntegrityCheck files each check under the type it reports. logAllErrors
 * then walks the types in enum order, re-runs every registered check, and prints one section for
 * each type that has failures, with the failing lines grouped by consecutive file name. The static
 * passTestsAndReturnOnFailure runs any list of checks, independently of the registry.
 */
package tags.checks;

import app.deitem.RvDEItemGroup;
import app.site.RvSiteStructure;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.EventListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;
import org.jogamp.vecmath.Tuple2i;

import pov.RvLocator;

import tags.RFPanel_CheckRepresentation;
import tags.io.RvRFio;

import util.RvUtilFile;
import util.logging.Rvlog;

public class RFChecks {

    /**
     * Expected header columns of an imported CSV file. Each constant's ordinal is the zero-based
     * position its name must occupy, and RFLineCheckHeaderInconsistancy relies on this, so
     * reordering or inserting constants changes which headers are accepted. There are 14 columns,
     * with path last.
     */
    public static enum CSVcolumns{
			filename,
			index,
			x1,y1,
			x2,y2,
			x3,y3,
			x4,y4,
			status,
			equipment,
			extra_equipment,
			path
    }

	/**
	 * Registry of checks by type. The instance initializer below gives every RFTestType its own
	 * empty list, so a lookup by any enum constant never returns null, and later code can add or
	 * iterate without a null check.
	 */
	private Map<RFTestType, List<IRFIntegrityCheck>> m_listOfChecks = new EnumMap<RFTestType, List<IRFIntegrityCheck>>(RFTestType.class);
	{
		for (RFTestType type : RFTestType.values()){
			m_listOfChecks.put(type, new LinkedList<IRFIntegrityCheck>());			
		}
	}

	public static final String NOMBRE_D_ERREURS_DETECTEES = "Nombre d'erreur(s) détectée(s) : ";
	public static final String LIGNES_EN_ERREUR = "Ligne(s) en erreur : ";
	public static final String FICHIER_CONCERNE = "Dans le fichier : ";	
	public static final String NOMBRE_DE_REPERES_FONCTIONNELS_IMPORTES = "Nombre de repères fonctionnels importés :";

	public RFChecks() {
		super();
	}

	/**
	 * Appends the check to the list for the type it reports and returns it, so the caller can keep
	 * a reference. Registering the same check twice keeps both entries, and it is then evaluated
	 * and reported twice.
	 */
	public IRFIntegrityCheck registerAnIntegrityCheck(IRFIntegrityCheck theTest) {
		m_listOfChecks.get(theTest.getType()).add(theTest);
		return theTest;
	}

	/**
	 * Returns the live registry list, not a copy, so changes the caller makes to it alter what
	 * logAllErrors reports.
	 */
	public List<IRFIntegrityCheck> getAllIntegrityTestsForType(RFTestType type){
		return m_listOfChecks.get(type);
	}

	/**
	 * Returns false at the first failing check without evaluating the rest; an empty list returns
	 * true.
	 */
	public static boolean passTestsAndReturnOnFailure(List<IRFIntegrityCheck> testToPass) {
		boolean passAllTest = true;
		for(IRFIntegrityCheck check : testToPass){
			if(!check.passTest())
			{
				passAllTest = false;
				break;
			}
		}
		return passAllTest;
	}


	
	/**
	 * perform all the registered checks in the logical order
	 */
	public void logAllErrors(Path logpath,Date launchDate,int numberOfImports) {
		
		//#1 ensure that the path to the logfile exists
		RvUtilFile.ensurePathToFileExists(logpath);
		
		//#2 open the logfile
		try {
			// Creation is attempted only when the file is absent. If it cannot be created, the
			// method logs and returns before writing anything, so no check is run.
			if (!logpath.toFile().exists()){
				if (!logpath.toFile().createNewFile()){
					throw new IOException("Impossible to access to the file: " + logpath);
				}
			}
			
		} catch (IOException e) {
			// A failure to create the log file is reported only to the application logger; the
			// caller gets no signal.
			Rvlog.logger.error("Error while creating the logFile in RFChecks: " + e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
			return;
		}
		
		//#3 listing all the errors
		try(PrintWriter pw = new PrintWriter(new FileOutputStream(logpath.toFile(), true));) {
			
			// The stream is opened in append mode, so each call adds a new block to the existing
			// log: this separator, the launch date, the import count after a tab, a blank line,
			// then the per-type failure sections.
			pw.println("--------------");
			pw.println(launchDate.toString());
			pw.println(NOMBRE_DE_REPERES_FONCTIONNELS_IMPORTES + '\t' + numberOfImports);
			pw.println();
			
			// Checks are evaluated only after the header is written, so a log block carries a
			// header even when no check fails.
			agglomerateAndWriteErrors(pw);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught first because it is a subclass of IOException; with
			// the two clauses reversed the code would not compile.
			Rvlog.logger.error("Error while opening to write in: " + logpath);
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (IOException e) {
			Rvlog.logger.error("Error while writing in" + logpath);
			Rvlog.logger.error(Rvlog.toString(e));
		}
		
	}
	
	/**
	 * For each RFTestType in declaration order, re-runs every registered check of that type. If
	 * any fail, it writes the translated type name, the failure count, and the failing line
	 * numbers grouped by file. Types with no failures produce no output at all.
	 */
	private void agglomerateAndWriteErrors(PrintWriter pw) throws IOException { 

		for(RFTestType type : RFTestType.values())
		{
			List<IRFIntegrityCheck> allIntegrityTestsForType = getAllIntegrityTestsForType(type);
			List<IRFIntegrityCheck> listOfChecksFailedByType = new ArrayList<IRFIntegrityCheck>();
			int numberOfFailed = 0;
			for(IRFIntegrityCheck check : allIntegrityTestsForType){
				// passTest is called again here even if a caller already ran it, so checks must
				// give the same answer on repeated calls.
				if(!check.passTest()){
					numberOfFailed++;
					listOfChecksFailedByType.add(check);				    
				}								
			}
			if(numberOfFailed!=0){ 

				pw.println("-> "+type.getTranslatedName());
				pw.println();
				StringBuilder sb = new StringBuilder();
				List<Integer> listOfLines = new ArrayList<Integer>();
				// The count label comes from RFPanel_CheckRepresentation, and each fragment
				// appended to the builder is prefixed by a tab.
				sb.append('\t'+RFPanel_CheckRepresentation.getNumberOfOccurencesString(numberOfFailed));
				
				// group the failing line numbers by file
				String currentFileName="";
				for(IRFIntegrityCheck check : listOfChecksFailedByType){
					
					// While no name has been seen, the first check's name is adopted. A failure
					// whose file name is empty leaves currentFileName empty, so its line is merged
					// into the group of the next check that has a name.
					if(Strings.isEmpty(currentFileName)) { 
						currentFileName = check.getFileName();
					}
					
					else if(!currentFileName.equals(check.getFileName())){
						if (Strings.isNotEmpty(currentFileName)){
							sb.append('\t'+RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
							sb.append('\t'+RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));

						}
						currentFileName = check.getFileName();
						// Clearing comes after the previous group has been rendered into the
						// builder as text, which keeps its lines out of the next file's list
						// without altering what was already appended.
						listOfLines.clear();
					}
					
					listOfLines.add(check.getLineNumber());
					
				}				
				// The last group is never flushed inside the loop, so it is written here. The loop
				// has run at least once, because numberOfFailed is non-zero.
				sb.append('\t'+RFPanel_CheckRepresentation.getFileOfOccurence(currentFileName));
				sb.append('\t'+RFPanel_CheckRepresentation.getErrorsLinesString(listOfLines));
				pw.println(sb.toString());				
				pw.println();
			}
			
			

		}

	}
	

	/**
	 * Fails when any corner coordinate equals Integer.MIN_VALUE, and remembers which coordinate
	 * column was found first.
	 */
	public static class RFLineCheckCoordinatesInconsistancy implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.LINECHECK_COORDINATES;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;//column index with the error
		/**
		 * The constructor replaces this array with the caller's, so passTest walks the length the
		 * caller passed rather than a fixed four.
		 */
		private Tuple2i[] m_tagCoordinates = new Tuple2i[4];
		
		public RFLineCheckCoordinatesInconsistancy(String fileName, int lineNumber, Tuple2i[] coordinates){
			m_lineNumber = lineNumber;
			m_tagCoordinates = coordinates;
			m_filename = fileName;
		}
		
		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		//test for missing coordinates, marked with Integer.MIN_VALUE
		public boolean passTest() {
			// Corner i maps to coordinate column 2i for x and 2i+1 for y, counted from x1. For
			// example, a missing y on the second corner (i=1) gives index 3. The loop stops at the
			// first corner with a missing value, and if both x and y of that corner are missing,
			// the y index is kept.
			for (int i = 0; i < m_tagCoordinates.length; i++) {
				if (m_tagCoordinates[i].x == Integer.MIN_VALUE){
					m_columnIndex = i*2;
				}
				if (m_tagCoordinates[i].y == Integer.MIN_VALUE){
					m_columnIndex = i*2 + 1;
				}
				if(m_columnIndex!=-1){
					return false;
				}
			}
			return true;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

	}

	/**
	 * Fails when the status value is null, empty or whitespace only. The constructor keeps the
	 * empty-string default for null or empty input, so passTest never sees null.
	 */
	public static class RFLineCheckStateMissingInconsistancy implements IRFIntegrityCheck {


		private RFTestType m_type = RFTestType.LINECHECK_STATE_MISSING;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;//column index with the error
		private String m_state = "";

		public RFLineCheckStateMissingInconsistancy(String filename, int lineNumber, String state) {
			m_filename = filename;
			m_lineNumber = lineNumber;
			if(Strings.isNotEmpty(state)){
				m_state = state;
			}
			
		}
		
		@Override
		public RFTestType getType() {
			return m_type;	
		}

		@Override
		public boolean passTest() {
			
			if(Strings.isNotBlank(m_state)){
				return true;
			}else{
				return false;
			}

		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}

	
	/**
	 * Applies the same rule and reports the same type as RFLineCheckStateMissingInconsistancy: it
	 * passes only when the given state is not blank.
	 */
	public static class RFTest implements IRFIntegrityCheck {


		private RFTestType m_type = RFTestType.LINECHECK_STATE_MISSING;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;//column index with the error
		private String m_state = "";

		public RFTest(String filename, int lineNumber, String state) {
			m_filename = filename;
			m_lineNumber = lineNumber;
			if(Strings.isNotEmpty(state)){
				m_state = state;
			}
			
		}
		
		@Override
		public RFTestType getType() {
			return m_type;	
		}

		@Override
		public boolean passTest() {
			
			if(Strings.isNotBlank(m_state)){
				return true;
			}else{
				return false;
			}

		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}
	/**
	 * Applies the same rule and reports the same type as RFLineCheckStateMissingInconsistancy: it
	 * passes only when the given state is not blank.
	 */
	public static class RFMyCheck implements IRFIntegrityCheck {


		private RFTestType m_type = RFTestType.LINECHECK_STATE_MISSING;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;//column index with the error
		private String m_state = "";

		public RFMyCheck(String filename, int lineNumber, String state) {
			m_filename = filename;
			m_lineNumber = lineNumber;
			if(Strings.isNotEmpty(state)){
				m_state = state;
			}
			
		}
		
		@Override
		public RFTestType getType() {
			return m_type;	
		}

		@Override
		public boolean passTest() {
			
			if(Strings.isNotBlank(m_state)){
				return true;
			}else{
				return false;
			}

		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}

	/**
	 * Validates the CSV header row against CSVcolumns. Names must match the constants exactly and
	 * in ordinal order, and the row must hold all 14 columns or omit only path.
	 */
	public static class RFLineCheckHeaderInconsistancy implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.FILECHECK_HEADER;
		private String m_filename;
		private int m_lineNumber;
		private String[] m_columns = null;
		
		public RFLineCheckHeaderInconsistancy(String filename, int lineNumber, String[] columns) {
			m_filename = filename;
			m_lineNumber = lineNumber;
			m_columns = columns;
			
		}
		
		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			// The length test is waived only when every column except path is found in the row. A
			// 13-column header without path therefore goes on to the ordinal loop, while any other
			// length mismatch fails at once.
			if(m_columns.length != CSVcolumns.values().length
					&& !isOnlyPathExcluded(m_columns)) {
				return false;
			}
			// Position matters as well as presence: for example, a header starting index,filename
			// fails at iField 0 because index has ordinal 1.
			for(int iField = 0; iField < m_columns.length; iField++){
				try {
					CSVcolumns expectedCol = CSVcolumns.valueOf(m_columns[iField]);
					if(expectedCol == null || expectedCol.ordinal() != iField) {
						return false;
					}
				} catch (Exception e) {
					Rvlog.logger.error("unexpected column name in CSV RF file: {}", m_columns[iField]);
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Returns true when every constant other than path appears in the row. Presence is tested
		 * by substring search in the Arrays.toString rendering, such as "[filename, index, ...]",
		 * not by comparing whole elements.
		 */
		private boolean isOnlyPathExcluded(String column[]) {
			String columns = Arrays.toString(column);
			for(CSVcolumns header : CSVcolumns.values()){
				if (!columns.contains(header.name())){
					if(!CSVcolumns.path.name().equals(header.name()))
					{
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}  

	/**
	 * Fails only when the status is exactly "delete" (case-sensitive) and either equipment field
	 * is non-empty; any other status, including an empty one, passes. Example: status delete,
	 * empty equipment and extra equipment E1 make hasEquipment true, so the check fails.
	 */
	public static class RFLineCheckStateDeleteWithEquipmentInconsistancy implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.LINECHECK_STATE_DELETE_WITH_EQUIPMENT;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";
		private String m_equipment = "";
		private String m_extraEquipment = "";
		
		public RFLineCheckStateDeleteWithEquipmentInconsistancy(String fileName , int lineNumber , String state,
				String equipment, String extra_equipment) {
			m_filename = fileName;
			m_lineNumber = lineNumber;
			// Null or empty inputs leave the empty-string defaults, which lets passTest call
			// equals on m_state without a null check.
			if(Strings.isNotEmpty(state)){
				m_state = state;
			}
			if(Strings.isNotEmpty(equipment)){
				m_equipment = equipment;
			}
			if(Strings.isNotEmpty(extra_equipment)){
				m_extraEquipment = extra_equipment;
			}
		}
		
		@Override
		public RFTestType getType() {
			return m_type;	
		}

		@Override
		public boolean passTest() {
			
			boolean hasEquipment = false;
			if(m_state.equals("delete")){
				hasEquipment = Strings.isNotEmpty(m_equipment) || Strings.isNotEmpty(m_extraEquipment); 
			}
			if(Strings.isEmpty(m_state)){
				return true;
			}
			return !hasEquipment;

		}
		
		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}

	/**
	 * Reports type LINECHECK_STATE_DONE_WITHOUT_EQUIPMENT. It fails only when the status is
	 * exactly "done" and both equipment fields are empty; a done status with either field filled
	 * passes.
	 */
	public static class RFLineCheckStateDoneWithEquipmentInconsistancy implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.LINECHECK_STATE_DONE_WITHOUT_EQUIPMENT;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";
		private String m_equipment = "";
		private String m_extraEquipment = "";
		
		public RFLineCheckStateDoneWithEquipmentInconsistancy(String fileName , int lineNumber , String state,
				String equipment, String extra_equipment) {
			m_filename = fileName;
			m_lineNumber = lineNumber;
			if(Strings.isNotEmpty(state)){
				m_state = state;
			}
			if(Strings.isNotEmpty(equipment)){
				m_equipment = equipment;
			}
			if(Strings.isNotEmpty(extra_equipment)){
				m_extraEquipment = extra_equipment;
			}
		}
		
		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			boolean hasNoEquipment = false;
			if(m_state.equals("done")){
				hasNoEquipment = Strings.isEmpty(m_equipment) && Strings.isEmpty(m_extraEquipment); 
			}
			if(Strings.isEmpty(m_state)){
				return true;
			}
			return !hasNoEquipment;

		}
		
		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}
	
	/**
	 * Fails only when the status is exactly "done" and both equipment and extra equipment are
	 * non-empty. Together with the previous check, a done row passes both only when exactly one of
	 * the two fields is filled.
	 */
	public static class RFLineCheckStateDoneWithTwoEquipmentsInconsistancy implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.LINECHECK_STATE_DONE_WITH_TWO_EQUIPMENT;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_state = "";
		private String m_equipment = "";
		private String m_extraEquipment = "";
		
		public RFLineCheckStateDoneWithTwoEquipmentsInconsistancy(String fileName , int lineNumber , String state,
				String equipment, String extra_equipment) {
			m_filename = fileName;
			m_lineNumber = lineNumber;
			if(Strings.isNotEmpty(state)){
				m_state = state;
			}
			if(Strings.isNotEmpty(equipment)){
				m_equipment = equipment;
			}
			if(Strings.isNotEmpty(extra_equipment)){
				m_extraEquipment = extra_equipment;
			}
		}
		
		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			boolean hasTwoEquipment = false;
			if(m_state.equals("done")){
				hasTwoEquipment = Strings.isNotEmpty(m_equipment) && Strings.isNotEmpty(m_extraEquipment);
			}
			if(Strings.isEmpty(m_state)){
				return true;
			}
			return !hasTwoEquipment;

		}
		
		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}
	
	/**
	 * Fails when the station name is null, empty or whitespace only.
	 */
	public static class RFLineCheckStationNameInconsistancy implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.LINECHECK_STATION_NAME;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;//column index with the error
		private String m_name = "";
		
		public RFLineCheckStationNameInconsistancy(String fileName, int lineNumber, String name){
			m_filename = fileName;
			m_lineNumber = lineNumber;
			if(Strings.isNotEmpty(name)){
				m_name = name;
			}
		}
		@Override
		public RFTestType getType() {
			return m_type;
		}

		@Override
		public boolean passTest() {
			
			if(Strings.isNotBlank(m_name)){
				return true;
			}else{
				return false;
			}
		}

		@Override
		public Map<String, EventListener> getActions() {
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			return m_lineNumber;
		}
		
	}

	/**
	 * Resolves the station name against the site structure through RvRFio.tryToFindALocator once,
	 * in the constructor, so later changes to the site structure do not alter the result. passTest
	 * fails when no locator was found.
	 */
	public static class RFLocatorCheckNotFound implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.LOCATORCHECK_NOT_FOUND;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_name = "";
		private boolean m_exists;
		private boolean m_checkForOrphanUHD = true; //=true, we check for orphan element in UHD
		
		public RFLocatorCheckNotFound(String fileName, 
				int lineNumber, String stationName, RvSiteStructure siteStructure, boolean checkForOrphanUHD) {
			// The four-argument constructor does the lookup and leaves the orphan flag at its
			// default of true; this overload only overrides the flag afterwards.
			this(fileName, lineNumber, stationName, siteStructure);
			m_checkForOrphanUHD = checkForOrphanUHD;
		}

		public RFLocatorCheckNotFound(String fileName, 
				int lineNumber, String stationName, RvSiteStructure siteStructure) {
			
			m_filename = fileName;
			m_lineNumber = lineNumber;
			RvLocator locUHD = null;
			// An empty or null station name skips the lookup and leaves locUHD null, so such a row
			// always fails this check.
			if(Strings.isNotEmpty(stationName)){
				m_name = stationName;
				
				//check if the loc is in DB
				locUHD = RvRFio.tryToFindALocator(stationName, siteStructure);
			}
			m_exists = locUHD !=null;
		}
		
		@Override
		public RFTestType getType() {
			
			return m_type;
		}

		@Override
		public boolean passTest() {
			
			return m_exists;
		}

		@Override
		public Map<String, EventListener> getActions() {
			
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			
			return m_lineNumber;
		}
		
	}
	
	/**
	 * Scans every item of the given group recursively for one whose name equals tagElementName
	 * exactly, and fails when such an item exists; the station name argument plays no part.
	 */
	public static class RFAlreadyExistsInDE implements IRFIntegrityCheck {

		private RFTestType m_type = RFTestType.RF_ALREADY_EXISTS_IN_DE;
		private String m_filename;
		private int m_lineNumber;
		private int m_columnIndex = -1;
		private String m_name = "";
		private boolean m_exists;
		
		public RFAlreadyExistsInDE(String fileName, int lineNumber, String stationName, String tagElementName, RvDEItemGroup tagElementsGroup) {
			m_filename = fileName;
			m_lineNumber = lineNumber;
			// A one-element array holds the flag because a lambda can only capture effectively
			// final locals, and a plain boolean could not be set from inside it.
			boolean bFoundFlag[] = new boolean[1];
			bFoundFlag[0] = false;
			
			tagElementsGroup.forAllItemsRecursive(item->{
				// Once a match is found, later items are skipped cheaply, but the traversal itself
				// still visits the rest of the group.
				if(bFoundFlag[0]) return;
				if(item.getName().equals(tagElementName)){
					bFoundFlag[0] = true;
				}
			});
			
			m_exists = bFoundFlag[0];
		}
		
		@Override
		public RFTestType getType() {
			
			return m_type;
		}

		@Override
		public boolean passTest() {
			
			return !m_exists;
		}

		@Override
		public Map<String, EventListener> getActions() {
			
			return new HashMap<String, EventListener>();
		}

		@Override
		public String getFileName() {
			
			return m_filename;
		}

		@Override
		public int getLineNumber() {
			
			return m_lineNumber;
		}
		
	}


}
