/*
 * Stores and reads DE rows in the EXPLOITATION.DE table, each holding an id, a name and the id of
 * the DE's active group. The dbFieldNames array alternates column name and SQL type, and
 * RvDatabaseTableHelper uses it to create the table, build prepared statements, insert rows, read
 * the table and dump it to a workbook. Reads return RvConfigurationManager records keyed by column
 * name. updateDE instead writes straight from a live RvDE through the helper's UPDATE_DE prepared
 * statement.
 */
package database;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This class contains the code to access DE records in the database
 * 
 */
public class RvDatabaseDE
	{
	// TABLE NAME
	private final static String DE_TABLE_NAME = "DE";

	// Field names used in DATABASE HELPER
	/* Creation of DE TABLE */
	private static String[] dbFieldNames =
		{
		"ID",
		"INT NOT NULL",
		"NAME",
		"VARCHAR(100)",
		"ACTIVEGROUPID", 
		"INT"
		};

	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey)
		{
		// Registers the helper's statements for this table under dbKey, keyed on ID. updateDE
		// depends on the UPDATE_DE statement from the helper.
		RvDatabaseTableHelper.createPreparedStatements(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, "ID");
		}

	/**
	 * Creates the table with ID as primary key. It also adds ACTIVEGROUPID when an existing table
	 * lacks that column.
	 */
	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey)
		{
		// first create table and Primary Key
		boolean success = RvDatabaseTableHelper.createTable(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, new String[]
			{ "ID" });

		// Then create column if they do not exists
		success = RvDatabaseTableHelper.createColumnIfNotExists(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames,
				"ACTIVEGROUPID");

		// The value returned is the result of the column step, because that step overwrote the
		// table-creation result.
		return success;
		}

	public static boolean insertDE(RvDatabaseHelper databaseHelper, String dbKey, RvConfigurationManager record)
		{
		// Column values are taken from the record by the names in dbFieldNames.
		return RvDatabaseTableHelper.insertRecord(databaseHelper, dbKey, DE_TABLE_NAME, dbFieldNames, record);
		}

	public static List<RvConfigurationManager> getContentDETable(RvDatabaseHelper databaseHelper, String dbKey, boolean bOrderById)
		{
		List<RvConfigurationManager> lst = null;
		// Reads every row, ordered by ID when bOrderById is true.
		ResultSet rs = RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, bOrderById,
				"ID");
		// With no result set the method returns null rather than an empty list. If reading fails
		// partway, the rows gathered so far are still returned.
		if (rs != null)
			{
			lst = new ArrayList<RvConfigurationManager>();
			try
				{
				while (rs.next())
					{
					RvConfigurationManager mgr = getCurrentRecord(rs);
					lst.add(mgr);
					}
				}
			catch (Exception e)
				{
				Rvlog.logger.fatal("Exception (getContentDETable) : " + e.getMessage());
				}
			// The result set is closed after the loop in both cases, whether or not the loop
			// threw.
			try
				{
				rs.close();
				}
			catch (Exception sqle)
				{
				Rvlog.logger.fatal("Exception (getContentDETable) : " + sqle.getMessage());
				}
			}
		return lst;
		}

	public static boolean updateDE(RvDatabaseHelper databaseHelper, String dbKey, RvDE de)
		{
		boolean success = true;

		// get matching prepared statement
		PreparedStatement ps = (PreparedStatement) databaseHelper.getStatement(dbKey, RvDatabaseHelper.StatementKey.UPDATE_DE);
		// Returns false without writing when the helper holds no UPDATE_DE statement for this
		// dbKey.
		if (ps == null)
			{
			return false;
			}
		// Parameters are bound by position in the order ID, NAME, ACTIVEGROUPID, then ID again.
		// The statement's placeholders must follow this order.
		int ctr = 1;
		try
			{
			ps.setInt(ctr, de.id());
			ctr++;
			ps.setString(ctr, de.name());
			ctr++;
			// A DE with no active group stores 0. The group's long id is cast to int.
			int activeGroupId = 0;
			RvDEItemGroup activeGroup = de.getActiveGroup(false);
			if (activeGroup != null)
				activeGroupId = (int) activeGroup.id();
			ps.setInt(ctr, activeGroupId );
			ctr++;
			// The second ID binds the row selector.
			ps.setInt(ctr, de.id());
			ctr++;
			ps.executeUpdate();
			}
		catch (Exception e)
			{
			Rvlog.logger.fatal("Exception (updateDE) : " + e.getMessage());
			success = false;
			}
		return success;
		}

	public static RvConfigurationManager getCurrentRecord(ResultSet rs)
		{
		if (rs == null)
			return null;
		RvConfigurationManager infoMgr = null;
		try
			{
			infoMgr = new RvConfigurationManager();
			// Columns are read by position 1 to 3, so the query must select ID, NAME and
			// ACTIVEGROUPID in that order. A SQL NULL in an INT column reads as 0 under JDBC. On
			// an exception, the partly filled record is returned.
			infoMgr.setConfigurationItem("ID", Integer.valueOf(rs.getInt(1)));
			infoMgr.setConfigurationItem("NAME", rs.getString(2));
			infoMgr.setConfigurationItem("ACTIVEGROUPID", Integer.valueOf(rs.getInt(3)));
			}
		catch (Exception e)
			{
			Rvlog.logger.debug(Rvlog.toString(e));
			}
		return infoMgr;
		}

	public static RvConfigurationManager getRecord(RvDatabaseHelper databaseHelper, String dbKey, int id)
		{
		ResultSet rs = null;
		Statement s = databaseHelper.getStatement(dbKey, RvDatabaseHelper.StatementKey.SIMPLE);
		String sql = "SELECT ";
		// Takes the even-indexed entries as column names: 6 entries give 3 names, so for id 7 the
		// query is "SELECT ID, NAME, ACTIVEGROUPID FROM EXPLOITATION.DE WHERE ID=7".
		for (int i = 0; i < dbFieldNames.length / 2; i++)
			{
			if (i == 0)
				sql += dbFieldNames[2 * i];
			else
				sql += (", " + dbFieldNames[2 * i]);
			}
		sql += (" FROM EXPLOITATION." + DE_TABLE_NAME + " WHERE ID=" + id);

		try
			{
			rs = s.executeQuery(sql);
			}
		catch (Exception e)
			{
			Rvlog.logger.fatal("Exception (getRecord) : " + e.getMessage());
			}

		// A failed query leaves rs null, so the method returns null.
		if (rs == null)
			return null;
		RvConfigurationManager infoMgr = null;
		try
			{
			infoMgr = new RvConfigurationManager();
			// When no row matches, an empty record is returned rather than null. When several rows
			// match, the last one wins.
			while (rs.next())
				{
				infoMgr = getCurrentRecord(rs);
				}
			return infoMgr;
			}
		catch (Exception e)
			{
			Rvlog.logger.debug(Rvlog.toString(e));
			}
		return infoMgr;
		}

	public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, XSSFWorkbook workbook)
		{
		// Copies the table's rows into the workbook through the helper.
		return RvDatabaseTableHelper.dumTable(databaseHelper, dbKey, "EXPLOITATION", DE_TABLE_NAME, dbFieldNames, workbook);
		}

	}
