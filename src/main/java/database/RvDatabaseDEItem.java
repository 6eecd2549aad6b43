package database;

import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import database.RvDatabaseHelper.FieldType;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This class contains the code to access DE item records in the database
 * 
 */
public class RvDatabaseDEItem
	{
	// TABLE NAME
	private final static String DEITEM_TABLE_NAME = "DEITEM";

	/**
	 * The columns of the item table, in table order. The ordinal of a field is its parameter index in
	 * the full UPDATE statement, hence the first constant that stands for no column.
	 */
	public enum DEItemFields
		{
		NONE(null),
		ID(FieldType.INT),
		IDDE(FieldType.INT),
		CLASSID(FieldType.INT),
		NAME(FieldType.STRING),
		GROUPID(FieldType.INT),
		SRCLOCATORNAME(FieldType.STRING),
		CREATORID(FieldType.INT),
		CREATORNAME(FieldType.STRING),
		SITENODEPATH(FieldType.STRING),
		DATECREATIONTS(FieldType.TIMESTAMP),
		DATELASTMODIFIEDTS(FieldType.TIMESTAMP),
		DISPLAYEDINTOPVIEW(FieldType.INT),
		DISPLAYEDINPOVVIEW(FieldType.INT),
		DISPLAYEDBYDEFAULT(FieldType.INT),
		DISPLAYEDIN3D(FieldType.INT),
		PICKINGCONTRIBUTOR(FieldType.INT),
		ALLOWCOMMENTEDITING(FieldType.INT),
		COMMENTS(FieldType.STRING),
		HYPERLINK(FieldType.STRING),
		ATTACHEDFILE(FieldType.STRING),
		METADATA(FieldType.STRING),
		SPECIFICDATA(FieldType.STRING);

		private final FieldType m_type;

		DEItemFields(FieldType type)
			{
			m_type = type;
			}

		public FieldType type()
			{
			return m_type;
			}
		}

	// Field names used in DATABASE HELPER, in the order of DEItemFields
	private static String[] dbFieldNames =
		{
		"ID", "INT NOT NULL",
		"IDDE", "INT NOT NULL",
		"CLASSID", "INT NOT NULL",
		"NAME", "VARCHAR(255)",
		"GROUPID", "INT",
		"SRCLOCATORNAME", "VARCHAR(255)",
		"CREATORID", "INT",
		"CREATORNAME", "VARCHAR(100)",
		"SITENODEPATH", "VARCHAR(1000)",
		"DATECREATIONTS", "TIMESTAMP",
		"DATELASTMODIFIEDTS", "TIMESTAMP",
		"DISPLAYEDINTOPVIEW", "INT",
		"DISPLAYEDINPOVVIEW", "INT",
		"DISPLAYEDBYDEFAULT", "INT",
		"DISPLAYEDIN3D", "INT",
		"PICKINGCONTRIBUTOR", "INT",
		"ALLOWCOMMENTEDITING", "INT",
		"COMMENTS", "VARCHAR(1000)",
		"HYPERLINK", "VARCHAR(255)",
		"ATTACHEDFILE", "VARCHAR(255)",
		"METADATA", "VARCHAR(32672)",
		"SPECIFICDATA", "VARCHAR(32672)"
		};

	/**
	 * The columns after ID are added one by one so that older tables gain them.
	 */
	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey)
		{
		boolean success = RvDatabaseTableHelper.createTable(databaseHelper, dbKey, "EXPLOITATION", DEITEM_TABLE_NAME,
				dbFieldNames, new String[]
					{ "ID" });
		for (int i = 1; i < dbFieldNames.length / 2; i++)
			success &= RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DEITEM_TABLE_NAME,
					dbFieldNames, dbFieldNames[2 * i]);
		return success;
		}

	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey)
		{
		RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey, "EXPLOITATION", DEITEM_TABLE_NAME, dbFieldNames,
				"ID");
		}

	/**
	 * Removes the rows of items that were never given an id (id 0 or less): such items are never
	 * written, a row of them can only be a leftover.
	 * @return the number of rows removed
	 */
	public static int checkTableIntegrity(RvDatabaseHelper databaseHelper, String dbKey)
		{
		int nbRemoved = 0;
		try (PreparedStatement ps = databaseHelper.getConnection(dbKey)
				.prepareStatement("DELETE FROM EXPLOITATION." + DEITEM_TABLE_NAME + " WHERE ID <= ?"))
			{
			ps.setInt(1, 0);
			nbRemoved = ps.executeUpdate();
			RvDatabaseHelper.commitTransaction(databaseHelper.getConnection(dbKey));
			}
		catch (Exception e)
			{
			Rvlog.logger.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
		if (nbRemoved > 0)
			Rvlog.logger.warn("checkTableIntegrity : removed " + nbRemoved + " item rows without id");
		return nbRemoved;
		}

	public static ResultSet getContentDEItemTable(RvDatabaseHelper databaseHelper, String dbKey, String filterFieldName,
			int filterValue, FieldType filterFieldType, boolean bOrderById)
		{
		return RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", DEITEM_TABLE_NAME, dbFieldNames,
				filterFieldName, filterValue, filterFieldType, bOrderById, "ID");
		}

	/**
	 * Maps the columns by name using the field array.
	 */
	public static RvConfigurationManager getCurrentRecord(ResultSet rs)
		{
		return RvDatabaseTableHelper.getCurrentRecord(rs, dbFieldNames);
		}

	/** @return the number of items of the DE */
	public static int getNbItems(RvDatabaseHelper databaseHelper, String dbKey, int idde)
		{
		return count(databaseHelper, dbKey, "SELECT COUNT(*) FROM EXPLOITATION." + DEITEM_TABLE_NAME + " WHERE IDDE = ?", idde);
		}

	/** @return the number of items of the given class in the DE */
	public static int getNbItemsOfType(RvDatabaseHelper databaseHelper, String dbKey, int classId, int idde)
		{
		return count(databaseHelper, dbKey,
				"SELECT COUNT(*) FROM EXPLOITATION." + DEITEM_TABLE_NAME + " WHERE CLASSID = ? AND IDDE = ?", classId, idde);
		}

	private static int count(RvDatabaseHelper databaseHelper, String dbKey, String sql, int... values)
		{
		try (PreparedStatement ps = databaseHelper.getConnection(dbKey).prepareStatement(sql))
			{
			for (int i = 0; i < values.length; i++)
				ps.setInt(i + 1, values[i]);
			try (ResultSet rs = ps.executeQuery())
				{
				return rs.next() ? rs.getInt(1) : 0;
				}
			}
		catch (Exception e)
			{
			Rvlog.logger.fatal("Exception (count items) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + sql);
			}
		return 0;
		}

	public static boolean insertDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item)
		{
		RvConfigurationManager record = toRecord(item);
		if (record == null)
			return false;
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, DEITEM_TABLE_NAME, dbFieldNames, record);
		}

	public static boolean updateDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item)
		{
		RvConfigurationManager record = toRecord(item);
		if (record == null)
			return false;
		return RvDatabaseTableHelper.updateRecord(databaseHelper, dbKey, DEITEM_TABLE_NAME, dbFieldNames, "ID", record);
		}

	/**
	 * Delete items from database
	 * 
	 * @return number of items deleted
	 */
	public static int deleteDEItems(RvDatabaseHelper databaseHelper, String dbKey, List<Integer> ids)
		{
		int nb = RvDatabaseHelper.executeSimpleIdBasedRequest(databaseHelper, dbKey,
				"DELETE FROM EXPLOITATION." + DEITEM_TABLE_NAME, ids);
		Rvlog.logger.debug("Deleted " + nb + " items in DB");
		return nb;
		}

	/**
	 * Copies a record of the item table into the DE of id iddeCopy, under the id newId. Its group is
	 * the copy of its group, found in groupIdMgr (source group id to new id); the data attached to
	 * the item in DEDirectory is copied under the new id.
	 */
	public static boolean copyDEItem(RvDatabaseHelper databaseHelper, String dbKey, ResultSet rs, int newId, int iddeCopy,
			RvConfigurationManager groupIdMgr, RvConfigurationManager constituantIdMgr, String DEDirectory)
		{
		RvConfigurationManager record = getCurrentRecord(rs);
		Object srcId = record.getConfigurationItem("ID");
		Object srcGroupId = record.getConfigurationItem("GROUPID");
		Object newGroupId = srcGroupId != null ? groupIdMgr.getConfigurationItem(srcGroupId) : null;
		record.setConfigurationItem("ID", newId);
		record.setConfigurationItem("IDDE", iddeCopy);
		if (newGroupId != null)
			record.setConfigurationItem("GROUPID", newGroupId);
		boolean bOk = RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, DEITEM_TABLE_NAME, dbFieldNames, record);
		if (bOk && srcId != null)
			copyAttachedData(DEDirectory, String.valueOf(srcId), String.valueOf(newId));
		return bOk;
		}

	/**
	 * Inserts the item under the id assignThisId, its attached data in DEDirectory copied under that id.
	 */
	public static boolean copyDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item, int assignThisId,
			String DEDirectory)
		{
		RvConfigurationManager record = toRecord(item);
		if (record == null)
			return false;
		record.setConfigurationItem("ID", assignThisId);
		boolean bOk = RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, DEITEM_TABLE_NAME, dbFieldNames, record);
		if (bOk)
			copyAttachedData(DEDirectory, String.valueOf(item.id()), String.valueOf(assignThisId));
		return bOk;
		}

	/** Copies the file or folder named srcName in the directory, if any, to destName */
	private static void copyAttachedData(String DEDirectory, String srcName, String destName)
		{
		if (RvUtil.isNullOrEmpty(DEDirectory))
			return;
		Path src = Paths.get(DEDirectory, srcName);
		Path dest = Paths.get(DEDirectory, destName);
		if (!Files.exists(src) || Files.exists(dest))
			return;
		try (Stream<Path> paths = Files.walk(src))
			{
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, dest.resolve(src.relativize(p).toString()));
			}
		catch (IOException e)
			{
			Rvlog.logger.error("copy of the data of item " + srcName + " failed : " + e.getMessage());
			}
		}

	/**
	 * @return the record of the item, null when it belongs to no project
	 */
	public static RvConfigurationManager toRecord(RvDEItem item)
		{
		Map<DEItemFields, Object> fields = getFieldsFromItem(item, EnumSet.allOf(DEItemFields.class));
		if (fields == null)
			return null;
		RvConfigurationManager record = new RvConfigurationManager();
		for (Map.Entry<DEItemFields, Object> entry : fields.entrySet())
			record.setConfigurationItem(entry.getKey().name(), entry.getValue());
		return record;
		}

	/**
	 * The values of the given fields of the item, as stored in the table: ints, strings and
	 * timestamps. Null when the item belongs to no project.
	 */
	public static Map<DEItemFields, Object> getFieldsFromItem(RvDEItem item, Set<DEItemFields> fieldsSet)
		{
		IRvProject project = RvProjectManager.getRelatedProject(item);
		if (project == null)
			{
			Rvlog.logger.error("Item " + item.name() + ": Project is null and should not be! (aborted)");
			return null;
			}
		Map<DEItemFields, Object> map = new EnumMap<>(DEItemFields.class);
		for (DEItemFields field : fieldsSet)
			{
			if (field == DEItemFields.NONE)
				continue;
			map.put(field, getValue(item, field, project));
			}
		return map;
		}

	private static Object getValue(RvDEItem item, DEItemFields field, IRvProject project)
		{
		switch (field)
			{
			case ID:					return (int) item.id();
			case IDDE:					return project.getDE().id();
			case CLASSID:				return item.classId();
			case NAME:					return RvUtil.defaultIfNull(item.name(), "");
			case GROUPID:				return (int) item.getItemGroupId();
			case SRCLOCATORNAME:		return item.sourceLocatorName();
			case CREATORID:				return item.creatorId();
			case CREATORNAME:			return RvUtil.defaultIfNull(item.getCreatorName(), "");
			case SITENODEPATH:			return RvUtil.defaultIfNull(item.siteStructureNodePath(), "");
			case DATECREATIONTS:		return timestamp(item.dateCreation());
			case DATELASTMODIFIEDTS:	return timestamp(item.dateLastModified() != null ? item.dateLastModified() : item.dateCreation());
			case DISPLAYEDINTOPVIEW:	return item.isDrawnOnTopView() ? 1 : 0;
			case DISPLAYEDINPOVVIEW:	return item.isDrawnOnPovView() ? 1 : 0;
			case DISPLAYEDBYDEFAULT:	return item.isDrawnByDefault() ? 1 : 0;
			case DISPLAYEDIN3D:			return item.isDrawnOn3DView() ? 1 : 0;
			case PICKINGCONTRIBUTOR:	return item.isPickingContributor() ? 1 : 0;
			case ALLOWCOMMENTEDITING:	return item.allowsCommentsEditing() ? 1 : 0;
			case COMMENTS:				return RvUtil.defaultIfNull(item.getComments(), "");
			case HYPERLINK:				return RvUtil.defaultIfNull(item.hyperlink(), "");
			case ATTACHEDFILE:			return RvUtil.defaultIfNull(item.attachedFileName(), "");
			case METADATA:				return item.getMetadataSet().serialize();
			case SPECIFICDATA:			return RvUtil.defaultIfNull(item.getMyDescription(), "");
			default:					return null;
			}
		}

	// Missing dates are stored as the time of saving.
	private static Timestamp timestamp(Date date)
		{
		return new Timestamp(date != null ? date.getTime() : System.currentTimeMillis());
		}

	/**
	 * 
	 * Convert value to string
	 * 
	 * @return the string representing the value, null for an unknown field
	 */
	public static String toString(RvDEItem item, String dbFieldName)
		{
		IRvProject project = RvProjectManager.getRelatedProject(item);
		DEItemFields field;
		try
			{
			field = DEItemFields.valueOf(dbFieldName);
			}
		catch (IllegalArgumentException e)
			{
			return null;
			}
		if (project == null || field == DEItemFields.NONE)
			return null;
		Object value = getValue(item, field, project);
		return value != null ? value.toString() : null;
		}

	/**
	 * 
	 * Update the records of the specified items
	 * 
	 * @param mgr field names and values to update
	 */
	public static boolean updatePartialDEItems(RvDatabaseHelper databaseHelper, String dbKey, List<RvDEItem> items,
			RvConfigurationManager mgr)
		{
		if (items == null || items.size() == 0)
			return false;
		String[] dbFieldNamesToUpdate = new String[mgr.nbConfigurationItems()];
		String[] dbFieldValues = new String[mgr.nbConfigurationItems()];
		int ctr = 0;
		for (Map.Entry<Object, Object> entry : mgr.getiterableSet())
			{
			dbFieldNamesToUpdate[ctr] = (String) entry.getKey();
			dbFieldValues[ctr] = String.valueOf(entry.getValue());
			ctr++;
			}
		String[] concernedIds = new String[items.size()];
		ctr = 0;
		for (RvDEItem item : items)
			concernedIds[ctr++] = String.valueOf(item.id());
		return RvDatabaseTableHelper.updateRecordPartial(databaseHelper, dbKey, "EXPLOITATION", DEITEM_TABLE_NAME, dbFieldNames,
				dbFieldNamesToUpdate, dbFieldValues, "ID", concernedIds);
		}

	public static boolean updatePartialDEItem(RvDatabaseHelper databaseHelper, String dbKey, RvDEItem item,
			RvConfigurationManager mgr)
		{
		List<RvDEItem> items = new ArrayList<>();
		items.add(item);
		return updatePartialDEItems(databaseHelper, dbKey, items, mgr);
		}

	public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook)
		{
		return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey, "EXPLOITATION", DEITEM_TABLE_NAME, dbFieldNames, workbook);
		}
	}
