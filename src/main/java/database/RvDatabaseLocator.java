/*
 * Stores user-defined locators as rows of the EXPLOITATION.LOCATOR table, one row per locator
 * name. The dbFieldNames array lists each column next to its SQL type. It is handed to
 * RvDatabaseTableHelper for table creation, prepared statements, inserts, reads, partial updates
 * and workbook dumps. Inserts build a record field by field through toString. Deletion and the
 * existence check run their own parameterized SQL on the connection of the given key.
 */
package database;

import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.project.IRvProject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import database.RvDatabaseHelper.FieldType;

import pov.RvLocator;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This class contains the code to access the records of the user defined (virtual) locators in the
 * database, keyed by locator name
 */
public class RvDatabaseLocator
	{
	// TABLE NAME
	private final static String LOCATOR_TABLE_NAME = "LOCATOR";

	// Field names used in DATABASE HELPER
	private static String[] dbFieldNames =
		{
		"NAME", "VARCHAR(255) NOT NULL",
		"FILENAME", "VARCHAR(1000)",
		"SHORTPATH", "VARCHAR(1000)",
		"SITENODE", "VARCHAR(1000)",
		"COMMENTS", "VARCHAR(1000)",
		"HYPERLINK", "VARCHAR(255)",
		"CREATORID", "INT",
		"DATECREATIONTS", "TIMESTAMP",
		"METADATA", "VARCHAR(32672)"
		};

	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey)
		{
		// The last argument names NAME as the key column list, matching the WHERE NAME = ? lookups
		// used by delete, exists and update.
		return RvDatabaseTableHelper.createTable(databaseHelper, dbKey, "EXPLOITATION", LOCATOR_TABLE_NAME, dbFieldNames,
				new String[]
					{ "NAME" });
		}

	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey)
		{
		RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey, "EXPLOITATION", LOCATOR_TABLE_NAME, dbFieldNames,
				"NAME");
		}

	public static boolean insertVirtualLocator(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator)
		{
		RvConfigurationManager record = new RvConfigurationManager();
		// dbFieldNames alternates name and type, so only even indexes are column names: i = 0
		// reads "NAME", i = 1 reads "FILENAME", up to i = 8 reading "METADATA".
		for (int i = 0; i < dbFieldNames.length / 2; i++)
			{
			String field = dbFieldNames[2 * i];
			// CREATORID and DATECREATIONTS are stored as an int and a Timestamp rather than text.
			// A locator without a creation date is stamped with the current time.
			if (field.equals("CREATORID"))
				record.setConfigurationItem(field, locator.creatorId());
			else if (field.equals("DATECREATIONTS"))
				record.setConfigurationItem(field, new Timestamp(
						locator.dateCreation() != null ? locator.dateCreation().getTime() : System.currentTimeMillis()));
			else
				record.setConfigurationItem(field, toString(locator, field));
			}
		// The record is keyed by field name, so its items line up with the column list given here.
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, LOCATOR_TABLE_NAME, dbFieldNames, record);
		}

	/** @return the number of records deleted */
	public static int deleteVirtualLocator(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator)
		{
		// Returns the executeUpdate row count. Any exception, such as a failing connection, is
		// logged, and 0 is returned, so 0 means either no matching row or a failure.
		try (PreparedStatement ps = databaseHelper.getConnection(dbKey)
				.prepareStatement("DELETE FROM EXPLOITATION." + LOCATOR_TABLE_NAME + " WHERE NAME = ?"))
			{
			ps.setString(1, locator.name());
			return ps.executeUpdate();
			}
		catch (Exception e)
			{
			Rvlog.logger.fatal("Exception (deleteVirtualLocator) : " + e.getMessage());
			}
		return 0;
		}

	public static boolean locatorExists(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator)
		{
		try (PreparedStatement ps = databaseHelper.getConnection(dbKey)
				.prepareStatement("SELECT NAME FROM EXPLOITATION." + LOCATOR_TABLE_NAME + " WHERE NAME = ?"))
			{
			ps.setString(1, locator.name());
			try (ResultSet rs = ps.executeQuery())
				{
				// True as soon as one row carries the locator's name; the column values are not
				// read.
				return rs.next();
				}
			}
		catch (Exception e)
			{
			Rvlog.logger.fatal("Exception (locatorExists) : " + e.getMessage());
			}
		// Reached only after an exception, so a failed query reads the same as a missing locator.
		return false;
		}

	public static ResultSet getContentLocatorTable(RvDatabaseHelper databaseHelper, String dbKey, String filterFieldName,
			Object filterValue, FieldType filterFieldType, boolean bOrderByName)
		{
		return RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", LOCATOR_TABLE_NAME, dbFieldNames,
				filterFieldName, filterValue, filterFieldType, bOrderByName, "NAME");
		}

	public static RvConfigurationManager getCurrentRecord(ResultSet rs)
		{
		return RvDatabaseTableHelper.getCurrentRecord(rs, dbFieldNames);
		}

	/**
	 * Convert value to string. SITENODE is the path of the locator's site node under the operational
	 * root, written from "STRUCTURE", as the project reads it back.
	 * 
	 * @return the string representing the value, null for an unknown field
	 */
	public static String toString(RvLocator locator, String dbFieldName)
		{
		// Known fields whose value is null end as "" through defaultIfNull. The default branch
		// returns null directly, so callers can tell an unknown field from an empty one.
		String value = null;
		switch (dbFieldName)
			{
			case "NAME":
				value = locator.name();
				break;
			case "FILENAME":
				value = locator.getPathLocFile() != null ? locator.getPathLocFile().toString() : "";
				break;
			case "SHORTPATH":
				value = locator.shortPath() != null ? locator.shortPath().toString() : "";
				break;
			case "SITENODE":
				value = siteNodePath(locator);
				break;
			case "COMMENTS":
				value = locator.comments();
				break;
			case "HYPERLINK":
				value = locator.hyperlink();
				break;
			case "CREATORID":
				value = String.valueOf(locator.creatorId());
				break;
			case "DATECREATIONTS":
				// A missing creation date gives "" here, whereas insertVirtualLocator stores the
				// current time for it.
				value = locator.dateCreation() != null ? new Timestamp(locator.dateCreation().getTime()).toString() : null;
				break;
			case "METADATA":
				value = locator.getMetadataSet().serialize();
				break;
			default:
				return null;
			}
		return RvUtil.defaultIfNull(value, "");
		}

	private static String siteNodePath(RvLocator locator)
		{
		// Gives the bare "STRUCTURE" when the locator has no parent, when its related project is
		// not an RvProject, or when the parent path lies outside the operational root.
		RvSiteStructureNode parent = locator.getParent();
		IRvProject project = RvProjectManager.getRelatedProject(locator);
		RvSiteStructure siteStructure = project instanceof RvProject ? project.getSiteStructure() : null;
		if (parent == null || siteStructure == null)
			return "STRUCTURE";
		String parentPath = parent.pathAsString(true);
		String rootPath = siteStructure.operationalRoot().pathAsString(true);
		// A plain string-prefix test: with root path "R" and parent path "R/a/b", the result is
		// "STRUCTURE" + "/a/b".
		if (parentPath.startsWith(rootPath))
			return "STRUCTURE" + parentPath.substring(rootPath.length());
		return "STRUCTURE";
		}

	/** Updates the given fields (names to string values) of the record of the locator */
	public static boolean updatePartialLocator(RvDatabaseHelper databaseHelper, String dbKey, RvLocator locator,
			RvConfigurationManager mgr)
		{
		// Both arrays are sized to the item count and filled in the same iteration order, so each
		// index pairs a name with its value. String.valueOf turns a null value into the text
		// "null".
		String[] dbFieldNamesToUpdate = new String[mgr.nbConfigurationItems()];
		String[] dbFieldValues = new String[mgr.nbConfigurationItems()];
		int ctr = 0;
		for (Map.Entry<Object, Object> entry : mgr.getiterableSet())
			{
			dbFieldNamesToUpdate[ctr] = (String) entry.getKey();
			dbFieldValues[ctr] = String.valueOf(entry.getValue());
			ctr++;
			}
		// Only the listed columns change, in the row whose NAME equals the locator's current name.
		return RvDatabaseTableHelper.updateRecordPartial(databaseHelper, dbKey, "EXPLOITATION", LOCATOR_TABLE_NAME, dbFieldNames,
				dbFieldNamesToUpdate, dbFieldValues, "NAME", new String[] { locator.name() });
		}

	public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook)
		{
		// Writes every column of the table into the given workbook through the shared helper.
		return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey, "EXPLOITATION", LOCATOR_TABLE_NAME, dbFieldNames, workbook);
		}
	}
