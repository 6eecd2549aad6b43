/*
 * Persists DE item groups in the EXPLOITATION.DEGROUP table. It handles table creation and
 * extension, inserts, batched deletes, full and partial updates, reading all groups of one DE, and
 * a workbook dump. dbFieldNames alternates column name and SQL type and drives every
 * RvDatabaseTableHelper call. toString renders one column of a live RvDEItemGroup as text under
 * those same column names. getGroups turns each row into a group with RvDEItemGroup.fromRecord and
 * pairs it with its father id so callers can rebuild the hierarchy. deleteGroups also clears the
 * owning DE's active group when that group is among the ids being deleted.
 */
package database;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This class contains the code to access DE group records in the database
 * 
 */
public class RvDatabaseDEGroup
	{
	// TABLE NAME
	private final static String DEGROUP_TABLE_NAME = "DEGROUP";

	// Field names used in DATABASE HELPER
	/* Creation of DE item group */
	private static String[] dbFieldNames =
		{
		"ID",
		"INT NOT NULL",
		"IDDE",
		"INT NOT NULL",
		"ISDEFAULT",
		"INT NOT NULL",
		"NAME",
		"VARCHAR(100)",
		"COLOR",
		"VARCHAR(20)",
		"IDFATHER",
		"INT",
		"COMMENTS",
		"VARCHAR(1000)", 
		"HYPERLINK",
		"VARCHAR(255)", 
		"CREATORID", 
		"INT", 
		"DATECREATIONTS", 
		"TIMESTAMP", 
		"METADATA", 
		"VARCHAR(32672)" ,
		"DATELASTMODIFIEDTS", 
		"TIMESTAMP",  
		"ISSYSTEM", 
		"INT"
		};
	
	/**
	 * Creates the table with ID as primary key. It then adds, one by one, each later column that
	 * an existing table may lack.
	 */
	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey)
		{
		// first create table and Primary Key
		boolean success = RvDatabaseTableHelper.createTable(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME,
				dbFieldNames, new String[]
					{ "ID" });

		// Then create column if they do not exists
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"IDFATHER");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"COMMENTS");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"HYPERLINK");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"CREATORID");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"DATECREATIONTS");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"METADATA");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"DATELASTMODIFIEDTS");
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"ISSYSTEM");
		
 
		// Only the last column step's result is returned, because each assignment replaces the
		// previous one.
		return success;
		}

	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey)
		{
		RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames,
				"ID");
		}
	
	public static boolean insertGroup(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record)
		{
		// The record's values are looked up by the names in dbFieldNames.
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, DEGROUP_TABLE_NAME, dbFieldNames, record);
		}

	public static boolean insertGroup(RvDatabaseHelper databaseHelper, String dbKey, RvDEItemGroup group)
		{
		// A null group inserts nothing and returns false. Otherwise the group is converted with
		// toRecord.
		if (group==null)return false; 
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, DEGROUP_TABLE_NAME, dbFieldNames, group.toRecord());
		}

	/**
	 * Delete group from database
	 * 
	 * @param id
	 * @param fromThisDE 
	 * @return number of groups deleted
	 */
	public static int deleteGroup(RvDatabaseHelper databaseHelper, String dbKey, int id, RvDE fromThisDE)
		{
		// Wraps the single id in a list so that the batched path below is shared.
		return deleteGroups(databaseHelper, dbKey,RvUtil.listOf(id), fromThisDE); 
		}

	/**
	 * Delete  groups from database if they exist
	 * 
	 * @param ids
	 * @param fromThisDE 
	 * @return number of groups deleted
	 */
	public static int deleteGroups(RvDatabaseHelper databaseHelper, String dbKey, List<Integer> ids, RvDE fromThisDE)
		{
		// A null or empty list deletes nothing and returns 0.
		if (RvUtil.isNullOrEmpty(ids))
			return 0; 

		// fromThisDE must not be null, since its active group is read unconditionally. The value
		// -1 stays in place when the DE has no active group.
		int activeGroupId = -1;
		if ( fromThisDE.getActiveGroup(false) != null )
			{
			activeGroupId = (int) fromThisDE.getActiveGroup(false).id();
			}
		
		// split the ids into sub lists to limit the request size
		List<List<String>> subLists = new ArrayList<List<String>> ();
		List<String> currSubLst = new ArrayList<String>() ;
		subLists.add(currSubLst );
		
		for ( int id : ids)
			{
			// The active group is cleared on the DE before any delete is sent, so the DE never
			// keeps a deleted group as active.
			if (id == activeGroupId) 
				{
				fromThisDE.setItemGroupActive(null, true);
				}
			// The size check runs before each add, so a batch holds up to 10001 ids. For example,
			// 25000 ids go out as batches of 10001, 10001 and 4998.
			if (currSubLst.size()>10000)
				{
				currSubLst= new ArrayList<String>() ;
				subLists.add(currSubLst);
				}
			currSubLst.add(String.valueOf(id));
			}
		int nbRecordsDeleted =0;
		for ( List<String> subLst : subLists )
			{
			// Each batch becomes one DELETE keyed on the listed ids, and the counts reported by
			// the helper are summed.
			nbRecordsDeleted += RvDatabaseHelper.executeSimpleStringIdBasedRequest(databaseHelper, dbKey,
				"DELETE FROM EXPLOITATION." + DEGROUP_TABLE_NAME, subLst);
			}

		// The log reports how many ids were requested, which can differ from the returned count of
		// deleted rows.
		Rvlog.logger.debug("Deleted "+ids.size()+" groups in DB");
		return nbRecordsDeleted;
		}

	private static boolean updateDEItemGroup(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record)
		{
		// Rewrites every column of the row whose ID matches the record.
		return RvDatabaseTableHelper.updateRecord(databaseHelper, dbKey, DEGROUP_TABLE_NAME, dbFieldNames,"ID", record);
		}

	public static boolean updateDEItemGroup(RvDatabaseHelper databaseHelper, String dbKey, RvDEItemGroup group)
		{
		if (group==null)return false; 
		// When assertions are enabled, updating the group with id 1 throws AssertionError. Without
		// them, the update proceeds.
		assert(group.id() != 1L);
		if (group.id() == 1L )
			{
			assert (Boolean.TRUE);
			}
		return updateDEItemGroup(databaseHelper, dbKey, group.toRecord());
		}

	public static ResultSet getContentDEGroupTable(RvDatabaseHelper databaseHelper, String dbKey, int idde, boolean bOrderById)
		{
		// Returns only rows whose IDDE equals idde, ordered by ID when bOrderById is true.
		return RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames, 
				"IDDE",idde,RvDatabaseHelper.FieldType.INT,
				bOrderById, "ID");
		}

	public static List<RvConfigurationManager> getGroups(RvDatabaseHelper databaseHelper, String dbKey, int idde)
		{
		List<RvConfigurationManager> lst = null;
		RvAppState.getCurrent();
		RvDEItemGroup root_group_MY_OBJECTS = null;

		boolean bOrderById = true;
		// Rows are always requested ordered by ID here.
		ResultSet rs = getContentDEGroupTable(databaseHelper, dbKey, idde, true);
		if (rs != null)
			{
			lst = new ArrayList<RvConfigurationManager>();
			try
				{
				while (rs.next())
					{
					RvConfigurationManager record = getCurrentRecord(rs);
					RvDEItemGroup group = RvDEItemGroup.fromRecord(record);
					if (group.isDefaultGroup())
						root_group_MY_OBJECTS = group;

					RvConfigurationManager mgr = new RvConfigurationManager();
					mgr.setConfigurationItem("GROUP", group);
					// Each entry holds the group under "GROUP" and its parent's id under
					// "FATHERID", where 0 means no parent. A null IDFATHER would throw on
					// unboxing. That would end the loop, and only the rows read before it would be
					// returned.
					mgr.setConfigurationItem("FATHERID", Integer.valueOf(((Integer) record.getConfigurationItem("IDFATHER"))));
					lst.add(mgr);
					}
				}
			catch (Exception e)
				{
				Rvlog.logger.fatal("Exception (getGroups) : " + e.getMessage());
				}
			try
				{
				rs.close();
				}
			catch (Exception e)
				{
				Rvlog.logger.fatal("Exception (getGroups) : " + e.getMessage());
				}
			}
		// Null when the query gave no result set. The result set is closed after reading in both
		// cases.
		return lst;
		}

	public static RvConfigurationManager getCurrentRecord(ResultSet rs)
		{
		// Maps columns to record items by the names in dbFieldNames.
		return RvDatabaseTableHelper.getCurrentRecord(rs, dbFieldNames);
		}
	
	/**
	 * 
	 * Convert value to string
	 * 
	 * @param group
	 * @param dbFieldName
	 * @return the string representing the value
	 */
	public static String toString(RvDEItemGroup group, String dbFieldName)
		{
		String value = null;
		// Returns null for every column when the group has no related project.
		IRvProject project = RvProjectManager.getRelatedProject(group);
		if (project == null)
			{
			Rvlog.logger.error("Group " +group.name() + ": Project is null and should not be! (aborted)");
			return null;
			}
		switch (dbFieldName)
			{
			case "ID":
				value = String.valueOf(group.id());
				break;
			case "IDDE":
				// The DE id comes from the project, not from the group itself.
				value = String.valueOf(project.getDE().id());
				break;
			case "ISDEFAULT":
				value =  String.valueOf(group.isDefaultGroup()?1:0);
				break;
			case "NAME":
				value = group.name();
				if (value==null) value="";
				break;
			case "COLOR":
				// Stored as space-separated red, green and blue values, so an orange of 255, 128,
				// 0 becomes "255 128 0".
				value =  group.color().getRed()+" "+group.color().getGreen()+" "+group.color().getBlue();
				break;
			case "IDFATHER":
				// A root group writes 0 as its parent id.
				value =   String.valueOf( (group.getParent()!=null ? group.getParent().id() : 0L) );
				break;
			case "COMMENTS":
				value =   group.getComments();
				if (value==null) value="";
				break;
			case "HYPERLINK":
				value =   group.hyperlink() ;
				if (value==null) value="";
				break;
			case "CREATORID":
				value =   String.valueOf( group.creatorId()   );
				break;
			case "DATECREATIONTS":
				// Timestamp.toString gives the JDBC escape form yyyy-mm-dd hh:mm:ss.fffffffff.
				Timestamp timeStamp = new Timestamp(  group.dateCreation().getTime() ); 
				value =  timeStamp.toString()  ;
				break;
			case "METADATA":
				value =   group.getMetadataSet().serialize()   ;
				break;
			case "DATELASTMODIFIEDTS":
				// A group never modified falls back to its creation date, so this column is always
				// filled.
				if ( group.dateLastModified() == null)
					 timeStamp = new Timestamp(  group.dateCreation().getTime() );
				else
					timeStamp = new Timestamp(  group.dateLastModified().getTime() ); 
				value =  timeStamp.toString()  ;
				break;
			case "ISSYSTEM":
				value =   String.valueOf( group. getSystemGroupId()  )   ;
				break; 
			// Column names not listed here yield null.
			default:
				break;
			}
		return (value);
		}
	
	/**
	 * 
	 * Update the records of the specified groups
	 * 
	 * @param databaseHelper
	 * @param dbKey
	 * @param groups groups to update
	 * @param mgr field names and values to update
	 * @return
	 */
	public static boolean updatePartialDEGroups(RvDatabaseHelper databaseHelper, String dbKey,List<RvDEItemGroup> groups, RvConfigurationManager mgr)
		{
		// A null or empty group list updates nothing and returns false.
		if (groups==null || groups.size()==0) return false;
		// find the fields which were updated
		String [] dbFieldNamesToUpdate = new String[mgr.nbConfigurationItems()];
		String [] dbFieldValues = new String[mgr.nbConfigurationItems()];
		int ctr=0;
		Set<Map.Entry<Object, Object>> set = mgr.getiterableSet();
		for (Map.Entry<Object,  Object> entry : set) 
			{
			String fieldName = (String) entry.getKey();
			String fieldVal = String.valueOf( entry.getValue() );
			dbFieldNamesToUpdate[ctr] = fieldName; 
			dbFieldValues[ctr] = fieldVal;
			ctr++;
			}
		// For example, mgr {NAME=A} with groups 4 and 9 gives names [NAME], values [A] and ids
		// ["4","9"].
		String [] concernedIds = new String [groups.size()];
		ctr=0;
		for (RvDEItemGroup g:groups)
			{
			concernedIds[ctr]= String.valueOf( g.id() );
			ctr++;
			}
		// The same field values are written to every row whose ID is among the concerned ids.
		return RvDatabaseTableHelper.updateRecordPartial(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames, dbFieldNamesToUpdate,  dbFieldValues, "ID", concernedIds);
		}

	/**
	 * 
	 * Update the record of the specified group
	 * 
	 * @param databaseHelper
	 * @param dbKey
	 * @param g group to update
	 * @param mgr field names and values to update
	 * @return
	 */
	public static boolean updatePartialDEGroup(RvDatabaseHelper databaseHelper, String dbKey,RvDEItemGroup g, RvConfigurationManager mgr)
		{
		// Wraps the group in a one-element list to reuse the multi-group path. A null g reaches
		// g.id() there.
		ArrayList<RvDEItemGroup> groups = new ArrayList<RvDEItemGroup>();
		groups.add(g);
		return updatePartialDEGroups(databaseHelper, dbKey, groups,mgr);
		}

	public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook)
		{
		// Copies the table's rows into the workbook through the helper.
		return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey, "EXPLOITATION", DEGROUP_TABLE_NAME, dbFieldNames, workbook);
		}

	}
