/*
 * Builds and runs SQL for tables described by a flat array of name/type pairs, using the
 * connections and cached statements held by RvDatabaseHelper. createPreparedStatements must run
 * before insertRecord, updateRecord, updateRecords, updateRecordItem and updateFieldRecord, which
 * fetch statements under the same "INSERT t", "UPDATE t" and "UPDATE t FIELD f" keys. Reads go
 * through getContentTable, and getCurrentRecord turns each row into an RvConfigurationManager
 * keyed by field name; dumTable copies those rows into an Excel sheet. Values are bound by
 * setValueParam, which picks the JDBC setter from the column type's prefix and crops long VARCHAR
 * text. The public methods mostly log failures through Rvlog and report them as false or null.
 */
package database;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import database.RvDatabaseDEItem.DEItemFields;
import database.RvDatabaseHelper.FieldType;
import database.RvDatabaseHelper.StatementKey;
import database.RvDatabaseHelper.StatementKeyRuntime;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * All members are static and the class holds no state of its own; shared statements live in
 * RvDatabaseHelper under StatementKeyRuntime names.
 */
public class RvDatabaseTableHelper {
	/**
	 * Upper bound on the number of ids placed in one UPDATE ... IN (...) statement by
	 * updateRecordPartial.
	 */
	private static final int singleQueryMaxSizeAllowed = 10000;

	private static final boolean bUpdateRecordsPerBlock = true;

	/**
	 * Registers three kinds of prepared statement per table. For dbFieldNames
	 * {"ID","INT","NAME","VARCHAR(20)"} and key ID it builds INSERT ... VALUES(?, ?), UPDATE ...
	 * SET ID=?, NAME=? WHERE ID=?, and one single-column UPDATE for each field.
	 */
	public static void createPreparedStatements(RvDatabaseHelper databaseHelper, String dbKey, String schemaName,
			String tableName, String[] dbFieldNames, String primaryKey) {
		// ------ Create PreparedStatement
		// ------

		String sql = "INSERT INTO " + schemaName + "." + tableName + " VALUES(";

		// dbFieldNames holds name/type pairs, so length/2 is the column count. INSERT lists no
		// column names, so placeholders bind by position and the pairs must follow the table's
		// column order.
		for (int i = 0; i < dbFieldNames.length / 2; i++) {
			sql += "?";

			if (i != (dbFieldNames.length / 2) - 1) {
				sql += ", ";
			} else {
				sql += ")";
			}
		}

		boolean result = databaseHelper.createPreparedStatement(dbKey,
				new StatementKeyRuntime("INSERT " + tableName), sql);

		// ------ Update PreparedStatement
		// ------

		sql = "UPDATE " + schemaName + "." + tableName + " SET ";

		for (int i = 0; i < dbFieldNames.length / 2; i++) {
			sql += dbFieldNames[2 * i] + "=?";

			if (i != (dbFieldNames.length / 2) - 1) {
				sql += ", ";
			} else {
				sql += " ";
			}
		}

		// The key placeholder comes after every SET placeholder, so callers bind it at index
		// column count + 1.
		sql += "WHERE " + primaryKey + "=?";

		result = databaseHelper.createPreparedStatement(dbKey,
				new StatementKeyRuntime("UPDATE " + tableName), sql);

		// for each field, create a PreparedStatement
		for (int i = 0; i < dbFieldNames.length / 2; i++) {
			// Each single-field statement has exactly two parameters: 1 for the new value and 2
			// for the key, which is how updateFieldRecord binds them.
			sql = "UPDATE " + schemaName + "." + tableName + " SET " + dbFieldNames[2 * i] + "=? WHERE " + primaryKey
					+ "=?";

			String statementName = "UPDATE " + tableName + " FIELD " + dbFieldNames[2 * i];
			result = databaseHelper.createPreparedStatement(dbKey, new StatementKeyRuntime(statementName), sql);
		}
	}

	/**
	 * Builds CREATE TABLE from every name/type pair plus an optional PRIMARY KEY clause. It
	 * returns false only when execution fails with an SQL state other than X0Y32, or with a
	 * non-SQL exception.
	 */
	public static boolean createTable(RvDatabaseHelper databaseHelper, String dbKey, String schemaName, String tableName,
			String[] dbFieldNames, String[] primaryKeys) {
		boolean success = true;

		Statement statement = databaseHelper.getStatement(dbKey, StatementKey.SIMPLE);

		// ------ Create Table
		// ------

		String sql = "CREATE TABLE " + schemaName + "." + tableName + "(";

		// Each pair adds "name type, ". Example: {"ID","INT"} with keys {"ID"} gives "CREATE TABLE
		// s.t(ID INT, PRIMARY KEY (ID))".
		for (int i = 0; i < dbFieldNames.length / 2; i++) {
			sql += dbFieldNames[2 * i] + " " + dbFieldNames[2 * i + 1] + ", ";
		}

		if (primaryKeys != null) {
			sql += "PRIMARY KEY (";

			for (int i = 0; i < primaryKeys.length; i++) {
				sql += primaryKeys[i];

				if (i < primaryKeys.length - 1) {
					sql += ", ";
				}
			}

			sql += ")";
		} else if (sql.endsWith(", ")) {
			sql = sql.substring(0, sql.length() - 2);
		}

		sql += ")";

		try {
			statement.execute(sql);

		} catch (SQLException e) {
			// State X0Y32 is swallowed and leaves success true; any other state logs the message
			// with the query and yields false.
			if (!e.getSQLState().equals("X0Y32")) {
				Rvlog.logger.fatal("SQLException (createTable) : " + e.getMessage());
				Rvlog.logger.fatal("SQL query : " + sql);

				success = false;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}
		return success;
	}

	/**
	 * Adds columnName only when getColumnNames lacks it, using the type declared for it in
	 * dbFieldNames. A name missing from dbFieldNames does nothing, and the method still returns
	 * true.
	 */
	public static boolean createColumnIfNotExists(RvDatabaseHelper databaseHelper, String dbKey, String schemaName,
			String tableName, String[] dbFieldNames, String columnName) {
		boolean success = true;

		Statement statement = databaseHelper.getStatement(dbKey, StatementKey.SIMPLE);

		// ------ Create Column if necessary
		// ------
		List<String> columns = databaseHelper.getColumnNames(schemaName + "." + tableName);

		boolean bFoundCol = false;
		for (String colName : columns) {
			// The names are compared with equals, so the match is case-sensitive against whatever
			// getColumnNames returns.
			if (colName.equals(columnName)) {
				bFoundCol = true;
				break;
			}
		}

		if (!bFoundCol) {
			String columnType = null;
			columnType = getFieldType(dbFieldNames, columnName);

			if (columnType != null) {
				String sql = "ALTER TABLE " + schemaName + "." + tableName + " ADD " + columnName + " " + columnType;
				try {
					statement.execute(sql);

				} catch (SQLException e) {
					if (!e.getSQLState().equals("X0Y32")) {
						Rvlog.logger.fatal("SQLException (createColumnIfNotExists) : " + e.getMessage());
						Rvlog.logger.fatal("SQL query : " + sql);

						success = false;
					}
				} catch (Exception e) {
					Rvlog.logger.error(Rvlog.toString(e));
					success = false;
				}
			}
		}

		return success;
	}

	/**
	 * Selects every named column, optionally filtered on one column equal to filterValue and
	 * ordered by orderFieldName. It returns null when the query throws, and the caller owns
	 * closing the returned ResultSet.
	 */
	public static ResultSet getContentTable(RvDatabaseHelper databaseHelper, String dbKey, String schemaName, String tableName, String[] dbFieldNames, String filterFieldName, Object filterValue,  FieldType filterFieldType,
			boolean bOrderBy, String orderFieldName) {
		ResultSet rs = null;

		Statement statement = databaseHelper.getStatement(dbKey, StatementKey.SIMPLE);

		// ------ Get Table Content
		// ------

		String filterFld = filterFieldName;
		
		
		String sql = "SELECT ";
		
		int ctr = 0;
		
		// Columns are selected in dbFieldNames order, which is what getCurrentRecord's positional
		// reads expect.
		for (int i = 0; i < dbFieldNames.length / 2; i++) {
			if (i == 0) {
				sql += dbFieldNames[2 * i];
			} else {
				sql += ", " + dbFieldNames[2 * i];
			}
		}

		sql += " FROM " + schemaName + "." + tableName;
		
		if (filterFld != null) {
			// Only a placeholder goes into the SQL text; its shape comes from
			// filterValuePlaceholder, and the value is bound in executeFilteredQuery.
			sql += " WHERE " + filterFieldName + "=" + filterValuePlaceholder(filterFieldType);
		}
		
		
		if ( bOrderBy ) {
			// orderFieldName is appended exactly as given.
			sql += " ORDER BY " + orderFieldName;
		}
		
		try {
			if (filterFld != null) {
				// Filtered queries run on a new PreparedStatement. The shared SIMPLE statement
				// serves only the unfiltered case.
				rs = executeFilteredQuery(databaseHelper.getConnection(dbKey), statement, sql, filterValue, filterFieldType);
			} else {
				rs = statement.executeQuery(sql);
			}

		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getContentTable) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + sql);
		}

		return rs;
	}
	

	/**
	 * Runs the same query as the array overload, but dbFieldName is placed verbatim after SELECT,
	 * and the unfiltered case uses the GET_TABLE statement. It returns null up front when there is
	 * no connection or the connection is closed, and also when the query throws.
	 */
	@Nullable
	public static ResultSet getContentTable(RvDatabaseHelper databaseHelper, String dbKey, String schemaName, String tableName, String dbFieldName, String filterFieldName, Object filterValue,  FieldType filterFieldType,
			boolean bOrderBy, String orderFieldName) {
		Connection conn = databaseHelper.getConnection(dbKey);
		if (conn == null)
			return null;
		
		try {
			if (conn.isClosed()) {
				Rvlog.logger.error("getContentTable : connection is closed and should not be!!!");
				return null;
			}
		} catch (SQLException e1) {
			Rvlog.logger.error(Rvlog.toString(e1));
			return null;
		}
		
		ResultSet rs = null;
		
		String sql = "SELECT ";
		
		try {
			Statement statement;
			
			statement = databaseHelper.getStatement(dbKey, StatementKey.GET_TABLE);

			// ------ Get Table Content
			// ------

			
			String filterFld = filterFieldName;
			
			
			sql += dbFieldName;
			
			sql += " FROM " + schemaName + "." + tableName;
			
			if (filterFld != null) {
				sql += " WHERE " + filterFieldName + "=" + filterValuePlaceholder(filterFieldType);
			}
			
			
			if ( bOrderBy ) {
				sql += " ORDER BY " + orderFieldName;
			}
			
			if (filterFld != null) {
				rs = executeFilteredQuery(conn, statement, sql, filterValue, filterFieldType);
			} else {
				rs = statement.executeQuery(sql);
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getContentTable) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + sql);
		}

		return rs;
	}
	
	/**
	 * DATE filters are bound as a timestamp and reduced back to a date in SQL, so the column is
	 * compared with a date. TIMESTAMP filters are cast, and every other type uses a plain ?.
	 */
	private static String filterValuePlaceholder(FieldType filterFieldType) {
		if (filterFieldType == FieldType.DATE)
			return "DATE(CAST(? AS TIMESTAMP))";
		if (filterFieldType == FieldType.TIMESTAMP)
			return "CAST(? AS TIMESTAMP)";
		return "?";
	}

	/**
	 * Prepares sql on conn with the result-set type, concurrency and holdability of the given
	 * statement, so the returned ResultSet behaves like one from that statement. filterValue is
	 * then bound as parameter 1.
	 */
	private static ResultSet executeFilteredQuery(Connection conn, Statement statement, String sql, Object filterValue,
			FieldType filterFieldType) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, statement.getResultSetType(),
				statement.getResultSetConcurrency(), statement.getResultSetHoldability());
		try {
			if (filterFieldType == FieldType.STRING) {
				ps.setString(1, (String) filterValue);
			} else if (filterFieldType == FieldType.DATE) {
				// A DATE filter must be a java.sql.Date; its milliseconds become a Timestamp to
				// match the CAST(? AS TIMESTAMP) placeholder. Any other class throws
				// ClassCastException, which the catch below handles.
				ps.setTimestamp(1, new Timestamp(((Date) filterValue).getTime()));
			} else if (filterFieldType == FieldType.TIMESTAMP) {
				ps.setTimestamp(1, (Timestamp) filterValue);
			} else {
				ps.setObject(1, filterValue);
			}
			// closeOnCompletion ties the statement's life to the ResultSet, so when the caller
			// closes the result set this PreparedStatement closes too.
			ps.closeOnCompletion();
			return ps.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// After a failed bind or query nothing else holds ps, so it is closed here before the
			// exception reaches the caller's catch.
			ps.close();
			throw e;
		}
	}

	/**
	 * This unfiltered variant selects every column in dbFieldNames order through the shared SIMPLE
	 * statement; dumTable uses it. It returns null if the query throws.
	 */
	public static ResultSet getContentTable(RvDatabaseHelper databaseHelper, String dbKey, String schemaName, String tableName,
			String[] dbFieldNames, boolean bOrderBy, String orderFieldName) {
		ResultSet rs = null;

		Statement statement = databaseHelper.getStatement(dbKey, StatementKey.SIMPLE);

		// ------ Get Table Content
		// ------

		String sql = "SELECT ";
		
		for (int i = 0; i < dbFieldNames.length / 2; i++) {
			if (i == 0) {
				sql += dbFieldNames[2 * i];
			} else {
				sql += ", " + dbFieldNames[2 * i];
			}
		}

		sql += " FROM " + schemaName + "." + tableName;
		
		if ( bOrderBy ) {
			sql += " ORDER BY " + orderFieldName;
		}
		
		try {
			rs = statement.executeQuery(sql);

		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getContentTable) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + sql);
		}

		return rs;
	}

	/**
	 * Inserts one row through the cached "INSERT table" statement. Each record key that matches a
	 * field name binds to parameter j+1, keys not found in dbFieldNames are ignored, and fields
	 * the record lacks get defaults. Any exception is logged and yields false.
	 */
	public static boolean insertRecord(RvDatabaseHelper databaseHelper, String dbKey, String tableName, String[] dbFieldNames,
			RvConfigurationManager record) {
		boolean success = true;

		PreparedStatement psInsert = (PreparedStatement) databaseHelper.getStatement(dbKey,
				new StatementKeyRuntime("INSERT " + tableName));

		// The prepared statement is shared through RvDatabaseHelper, and binding then executing
		// are separate steps on its state. The lock stops another insertRecord call on the same
		// statement from binding in between.
		synchronized (psInsert) {
			try {
				int[] dbFieldMaxLengths = getFieldMaxLengths(dbFieldNames);
				
				// Records which column positions the record supplied, so the later loop can fill
				// every remaining INSERT placeholder before executeUpdate.
				boolean[] fieldsProcessed = new boolean[dbFieldNames.length / 2];
				for (int i = 0; i < fieldsProcessed.length; i++)
					fieldsProcessed[i] = false;

				for (int i = 0; i < record.nbConfigurationItems(); i++) {
					String fldName = record.configurationItemKey(i).toString();

					int fldIndex = -1;
					String fldType = null;
					int fldMaxLength = -1;
					for (int j = 0; j < dbFieldNames.length / 2; j++) {
						if (dbFieldNames[2 * j].equals(fldName)) {
							// Parameter indexes are 1-based, so field pair j binds to j+1.
							fldIndex = j + 1;
							fldType = dbFieldNames[2 * j + 1].trim();
							fldMaxLength = dbFieldMaxLengths[j];
							
							fieldsProcessed[j] = true;
							break;
						}
					}

					if (fldIndex != -1) {
						setValueParam(fldName, fldIndex, record.getConfigurationItem(fldName), psInsert, fldType, fldMaxLength);
					}
				}
				
				// fields absent from the record get a default value
				for (int i = 0; i < fieldsProcessed.length; i++)				
				{
					if (!fieldsProcessed[i])
					{
						int fldIndex = i + 1;
						
						// Defaults are chosen by type prefix: INT and SMALLINT get 0, VARCHAR gets
						// the empty string, and DATE and TIMESTAMP get null. Example: with
						// {"ID","INT","NAME","VARCHAR(20)"} and a record holding only NAME, NAME
						// binds to parameter 2 and ID gets 0.
						String fldType = dbFieldNames[2 * i + 1].trim();
						if (fldType.startsWith("INT")) 
						{
							psInsert.setInt(fldIndex, 0);
						}
						else if (fldType.startsWith("VARCHAR")) 
						{
							psInsert.setString(fldIndex, "");
						} 
						else if (fldType.startsWith("DATE")) 
						{
							psInsert.setDate(fldIndex, null);
						} 
						else if (fldType.startsWith("SMALLINT")) 
						{
							psInsert.setInt(fldIndex, 0);
						} 	
						else if (fldType.startsWith("TIMESTAMP")) 
						{
							psInsert.setTimestamp(fldIndex, null);
						}
					}
				}

				psInsert.executeUpdate();
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (insertRecord) : " + e.getMessage());
				success = false;
			}
		}

		return success;
	}
	
	
	
	/**
	 * Copies the row at the current cursor position into a new RvConfigurationManager keyed by
	 * field name. It never calls next, so the caller positions the cursor. Columns are read by
	 * position j+1, so the result set must list them in dbFieldNames order. A null result set
	 * gives null. If a read throws, the exception goes to the debug log and the fields read so far
	 * are returned. Types matching no prefix are not stored.
	 */
	public static RvConfigurationManager getCurrentRecord(ResultSet rs, String[] dbFieldNames) 
	{
		if ( rs == null )
			return null;
		
		RvConfigurationManager infoMgr = null;
		
		try 
		{

			infoMgr = new RvConfigurationManager();
			
			for (int j = 0; j < dbFieldNames.length / 2; j++)
			{
				String fldName = dbFieldNames[2 * j];
				String fldType = dbFieldNames[2 * j + 1].trim();

				if (fldType.startsWith("INT"))
					infoMgr.setConfigurationItem(fldName, rs.getInt(j + 1));
				else if (fldType.startsWith("VARCHAR"))
					infoMgr.setConfigurationItem(fldName, rs.getString(j + 1));
				else if (fldType.startsWith("DATE"))
					infoMgr.setConfigurationItem(fldName, rs.getDate(j + 1));
				else if (fldType.startsWith("SMALLINT"))
					infoMgr.setConfigurationItem(fldName, rs.getInt(j + 1));
				else if (fldType.startsWith("TIMESTAMP"))
					infoMgr.setConfigurationItem(fldName, rs.getTimestamp(j + 1));

			}
			
			return infoMgr;


		} catch (Exception exception) {
			Rvlog.logger.debug(Rvlog.toString(exception));
		}
		
		return infoMgr;
	}	

	
	/**
	 * Adds one full-row UPDATE per record to a batch on the cached "UPDATE table" statement and
	 * runs them all with a single executeBatch. Each record's fieldNameID item must be an Integer,
	 * because the cast to int unboxes it; it binds to the key parameter at column count + 1.
	 * Unknown record keys are logged and skipped. Any exception, including one from the batch,
	 * yields false.
	 */
	public static boolean updateRecords(RvDatabaseHelper databaseHelper, String dbKey, String tableName, String[] dbFieldNames,
			String fieldNameID, List<RvConfigurationManager> records) {
		boolean success = true;

		PreparedStatement ps = (PreparedStatement) databaseHelper.getStatement(dbKey,
				new StatementKeyRuntime("UPDATE " + tableName));

		try {
			int[] dbFieldMaxLengths = getFieldMaxLengths(dbFieldNames);

			for (RvConfigurationManager record : records) {
				for (int i = 0; i < record.nbConfigurationItems(); i++) {
					String fldName = record.configurationItemKey(i).toString();

					int fldIndex = -1;
					String fldType = null;
					int fldMaxLength = -1;
					for (int j = 0; j < dbFieldNames.length / 2; j++) {
						if (dbFieldNames[2 * j].equals(fldName)) {
							fldIndex = j + 1;
							fldType = dbFieldNames[2 * j + 1].trim();
							fldMaxLength =  dbFieldMaxLengths[j];
							break;
						}
					}

					if (fldIndex != -1) {
						setValueParam(fldName, fldIndex, record.getConfigurationItem(fldName), ps, fldType, fldMaxLength);
					} else {
						Rvlog.logger.error(
								"RvDatabaseTableHelper::updateRecord => fieldname '" + fldName + "' couldn't be processed");
					}
				}

				ps.setInt(1 + dbFieldNames.length / 2, (int) record.getConfigurationItem(fieldNameID));
				ps.addBatch();

			}
			ps.executeBatch();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (updateRecord) : " + e.getMessage());
			success = false;
		}

		return success;
	}
	

	public static boolean updateRecord(RvDatabaseHelper databaseHelper, String dbKey, String tableName, String[] dbFieldNames,
			String fieldNameID, RvConfigurationManager record) {
		boolean success = true;
		
		
		PreparedStatement ps = (PreparedStatement) databaseHelper.getStatement(dbKey,
				new StatementKeyRuntime("UPDATE " + tableName));

		try {
			
			
			int[] dbFieldMaxLengths = getFieldMaxLengths(dbFieldNames);
			for (int i = 0; i < record.nbConfigurationItems(); i++) {
				// Keys are cast to String here, so a non-String key throws ClassCastException and
				// the method returns false; updateRecords uses toString instead.
				String fldName = (String) record.configurationItemKey(i);
				
				int fldIndex = -1;
				String fldType = null;
				int fldMaxLength = -1;
				for (int j = 0; j < dbFieldNames.length / 2; j++) {
					if (dbFieldNames[2 * j].equals(fldName)) {
						fldIndex = j + 1;
						fldType = dbFieldNames[2 * j + 1].trim();
						fldMaxLength =  dbFieldMaxLengths[j];
						break;
					}
				}

				if (fldIndex != -1) {
					setValueParam(fldName, fldIndex, record.getConfigurationItem(fldName), ps, fldType, fldMaxLength);
				} else {
                    Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => fieldname '" + fldName + "' couldn't be processed");
				}
			}
			
			// The id item must be an Integer for the unboxing cast. It binds to the WHERE
			// parameter after the column count, as in updateRecords.
			int id = (int) record.getConfigurationItem(fieldNameID);
			ps.setInt(1 + dbFieldNames.length / 2, id);
			
			// Only executeUpdate is timed, not the binding, and the error log fires above 1000 ms.
			long nowMilli = System.currentTimeMillis();
			ps.executeUpdate();
			long durationMilli = System.currentTimeMillis() - nowMilli;
			
			if ( durationMilli > 1000 )
				Rvlog.logger.error("RvDatabaseTableHelper::updateRecord => took '" + durationMilli + "' ms to update item of id " + id);
			
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (updateRecord) : " + e.getMessage());
			success = false;
		}
		
		return success;
	}
	
	
	/**
	 * Sets the same values for a set of fields on every row whose fieldNameID is in concernedIds,
	 * splitting the ids into blocks of at most singleQueryMaxSizeAllowed per statement. Null or
	 * empty ids give false. The method stops at the first failing block, so later blocks are never
	 * sent. Example: 25000 ids give blocks of 10000, 10000 and 5000, starting at indexes 0, 10000
	 * and 20000.
	 */
	public static boolean updateRecordPartial(RvDatabaseHelper databaseHelper, String dbKey, String schemaName, String tableName, String[] dbFieldNames,
			String[] dbFieldNamesToUpdate, String[] dbFieldValues, String fieldNameID, String[] concernedIds) {

		if (concernedIds == null || concernedIds.length == 0) {
			return false;
		}
		
		String fields = "";
		for (String fld : dbFieldNamesToUpdate) {
			// The joined field list is used only in the error message.
			if (fields == "") {
				fields = fld;
			} else {
				fields += ", " + fld;
			}
		}


		long startTimeMilli = System.currentTimeMillis();
		
		// Process the ids in blocks of at most singleQueryMaxSizeAllowed per query
		String[] concernedIdsMaxCapacity = null;
		
		boolean bDone = false;
		int remainingToProcess = concernedIds.length;
		int startInd = 0;
		
		while ( !bDone ) {
			if ( remainingToProcess == 0 ) {
				bDone = true;
				break;
			}
			
			String[] concernedIdsPart = null;
			
			int processedThisStep = 0;
			if ( remainingToProcess >= singleQueryMaxSizeAllowed ) {
				processedThisStep = singleQueryMaxSizeAllowed;

				// Full-size blocks reuse one array across iterations. It can be refilled each time
				// because updateRecordPartialSafe binds and runs its statement before returning.
				if ( concernedIdsMaxCapacity == null )
					concernedIdsMaxCapacity = new String[singleQueryMaxSizeAllowed];
				concernedIdsPart = concernedIdsMaxCapacity;
				
				
			} else {
				processedThisStep = remainingToProcess;
				
				// The final, shorter block gets an array of exactly its size, because
				// updateRecordPartialSafe emits one placeholder per array element.
				concernedIdsPart = new String[remainingToProcess];
			}

			
			if ( processedThisStep == 0 || concernedIdsPart == null ) {
				bDone = true;
				break;
			}
			
			for ( int i = 0; i < processedThisStep; i++ ) {
				concernedIdsPart[i] = concernedIds[startInd+i];								
			}
			
			boolean result = updateRecordPartialSafe(databaseHelper, dbKey, schemaName, tableName, dbFieldNames,
					dbFieldNamesToUpdate, dbFieldValues, fieldNameID, concernedIdsPart); 

			if (!result) {
				Rvlog.logger.error("updateRecordPartial : failed updating items field(s) " + fields
						+ " in DB (" + concernedIds.length + " concerned items)");
				return false;
			}
			
			startInd += processedThisStep;
			remainingToProcess -= processedThisStep;
			
			if ( remainingToProcess < 0 )
				remainingToProcess = 0;
		}
		
		// A debug entry is logged when the whole run takes more than 1000 ms.
		long totalTimeSpentMilli = System.currentTimeMillis() - startTimeMilli;
		if ( totalTimeSpentMilli > 1000 )
			Rvlog.logger.debug("updateRecordPartial : took " + totalTimeSpentMilli + " ms to process for " + concernedIds.length + " items");
		
		return true;
	}

	/**
	 * Builds and runs one UPDATE ... SET f=?, ... WHERE id = ? or WHERE id IN (...) on a
	 * PreparedStatement taken from the connection and closed when done. Fields whose name is
	 * absent from dbFieldNames get no assignment and no parameter. The string values are converted
	 * by setValueParam, and ids are always bound as strings.
	 */
	private static boolean updateRecordPartialSafe(RvDatabaseHelper databaseHelper, String dbKey, String schemaName, String tableName, String[] dbFieldNames,
			String[] dbFieldNamesToUpdate, String[] dbFieldValues, String fieldNameID, String[] concernedIds) {

		if (concernedIds == null || concernedIds.length == 0) {
			return false;
		}

		StringBuilder queryAsList = new StringBuilder(100);
		queryAsList.append("UPDATE " + schemaName + "." + tableName + " SET ");
		
		String[] vTypes = new String[dbFieldNamesToUpdate.length];
		int[] fldMaxLengths = new int[dbFieldNamesToUpdate.length];

		List<String> vAssignments = new ArrayList<>(dbFieldNamesToUpdate.length);
		// Types and max lengths are looked up once per field and reused when binding, so the
		// assignment list and the binding loop skip exactly the same fields.
		for (int i = 0; i < dbFieldNamesToUpdate.length; i++) {
			vTypes[i] = getFieldType(dbFieldNames, dbFieldNamesToUpdate[i]);
			fldMaxLengths[i] = getFieldMaxLength(dbFieldNames, dbFieldNamesToUpdate[i]);
			if (vTypes[i] != null) {
				vAssignments.add(dbFieldNamesToUpdate[i] + "=?");
			}
		}

		queryAsList.append(String.join(", ", vAssignments));
		
		// A single id uses =; several ids use IN with one ? per id, so 3 ids give IN (?, ?, ?).
		if ( concernedIds.length == 1 )
			queryAsList.append(" WHERE " + fieldNameID + " = ?");
		else
			queryAsList.append(" WHERE " + fieldNameID + " IN (" + String.join(", ", Collections.nCopies(concernedIds.length, "?")) + ")");


		String sqlQuery = queryAsList.toString();

		Connection conn = databaseHelper.m_connectionManager.get(dbKey);

		boolean bFailed = false;

		try (final PreparedStatement ps = conn.prepareStatement(sqlQuery)) {
			// index advances only for fields that received an assignment, so value parameters stay
			// aligned with their placeholders and the id parameters follow directly after them.
			int index = 1;

			for (int i = 0; i < dbFieldNamesToUpdate.length; i++) {
				String fldType = vTypes[i];
				if (fldType == null) {
					Rvlog.logger.error(
							"Fieldname '" + dbFieldNamesToUpdate[i] + "' doesn't exist in DB.");
					continue;
				}
				

				int fldMaxLength = fldMaxLengths[i];
				if (!setValueParam(dbFieldNamesToUpdate[i], index, dbFieldValues[i], ps, fldType, fldMaxLength))
					bFailed = true;

				index++;

			}

			for (String concernedId : concernedIds) {
				ps.setString(index++, concernedId);
			}

			// If any value failed to bind, the statement is not executed and only a warning is
			// logged; the method still returns true.
			if (bFailed) {
				Rvlog.logger.warn("Table: " + tableName + " was not updated because of previous errors.");
			} else {
				int nbRecordsUpdated = ps.executeUpdate();
				if ( nbRecordsUpdated < vAssignments.size() ) {
					Rvlog.logger.warn("Not all assignments were completed. nbRecordsUpdated = " + nbRecordsUpdated + ", nbAssignments = " + vAssignments.size());
				}
			}
		} catch (SQLException sqlException) {
			// Only SQLException is handled here; try-with-resources has already closed ps before
			// false is returned.
			Rvlog.logger.fatal("Exception (updateRecordPartial table: " + tableName + " ) : " + sqlException.getMessage());
			Rvlog.logger.fatal("SQL query : " + sqlQuery);
			return false;
		}
		
		return true;
	}

	/**
	 * Returns the trimmed type of the first pair named fldName, or null when no pair matches.
	 * Callers treat null as "field not in the table".
	 */
	protected static String getFieldType(String[] dbFieldNames, String fldName) {
		String fldType = null;
		for (int j = 0; j < dbFieldNames.length / 2; j++) {
			if (dbFieldNames[2 * j].equals(fldName)) {
				fldType = dbFieldNames[2 * j + 1].trim();

				break;
			}
		}
		return fldType;
	}
	
	/**
	 * Gives the n of VARCHAR(n) for one named field, or -1 when the name is absent or the type is
	 * not VARCHAR.
	 */
	protected static int getFieldMaxLength(String[] dbFieldNames, String fldName) {
		int fldMaxLength = -1;
		for (int j = 0; j < dbFieldNames.length / 2; j++) {
			if (dbFieldNames[2 * j].equals(fldName)) {
				String fldType = dbFieldNames[2 * j + 1].trim();
				fldMaxLength = getStringFieldMaxLength(fldType);
				break;
			}
		}
		return fldMaxLength;
	}
	
	/**
	 * The max lengths are indexed by field position j, the same j used by the insert and update
	 * loops.
	 */
	private static int[] getFieldMaxLengths(String[] dbFieldNames) {
		int[] dbFieldMaxLengths = new int[ dbFieldNames.length / 2];

		for (int j = 0; j < dbFieldNames.length / 2; j++) {
			String fldType = dbFieldNames[2 * j + 1].trim();
			dbFieldMaxLengths[j] = getStringFieldMaxLength(fldType);
		}
		return dbFieldMaxLengths;
	}
	
	
	// Reads the length out of a "VARCHAR(n)" type, -1 when there is none
	private static int getStringFieldMaxLength(@NotNull String fldType) {
		if ( !fldType.startsWith("VARCHAR") )
			return -1;
		
		int fldMaxLength = -1;
		
		// Example: "VARCHAR(255)" gives 255, and "VARCHAR" without parentheses gives -1. Text
		// between the parentheses that is not an integer prints a stack trace and also gives -1.
		int pos = fldType.indexOf("(");
		if ( pos != -1) {
			String substr = fldType.substring(pos+1);
			pos = substr.indexOf(")");
			if ( pos != -1 ) {
				substr = substr.substring(0, pos);
				try {
					fldMaxLength = Integer.parseInt(substr);
				}
				catch ( Exception e ) {
					e.printStackTrace();
				} 
				
			}
		}
		
		return fldMaxLength;
	}
	
	
	
	/**
	 * Updates one column of one record through the cached "UPDATE table FIELD name" statement,
	 * with the value as parameter 1 and recordId as parameter 2. The field's type and crop length
	 * come from dbFieldNames.
	 */
	public static boolean updateFieldRecord(RvDatabaseHelper databaseHelper, String dbKey, String tableName, String[] dbFieldNames,
			String concernedFldName, Object concernedFldValue, int recordId) {
		boolean success = true;

		PreparedStatement ps = (PreparedStatement) databaseHelper.getStatement(dbKey,
				new StatementKeyRuntime("UPDATE " + tableName + " FIELD " + concernedFldName));

		try {
			String fldType = getFieldType(dbFieldNames, concernedFldName);
			
			int fldMaxLength = getFieldMaxLength(dbFieldNames, concernedFldName);
			
			setValueParam(concernedFldName, 1, concernedFldValue, ps, fldType, fldMaxLength);
			ps.setInt(2, recordId);
			
			ps.executeUpdate();

		} catch (Exception e) {
			Rvlog.logger.fatal(
					"Exception (table: " + tableName + ", field: " + concernedFldName + " ) : " + e.getMessage());
			success = false;
		}

		return success;
	}

	/**
	 * Binds value to the parameter at index using a setter chosen by the type prefix, and returns
	 * true. It logs and returns false when fldType is null or the value has the wrong class. A
	 * type matching no prefix binds nothing and still returns true. SQLException from the setters
	 * passes on to the caller.
	 */
	private static boolean setValueParam(String sFieldName, int index, Object value, final PreparedStatement ps, String fldType, int fldMaxLength) throws SQLException {
		try {
			if (fldType == null) {
				Rvlog.logger.error(
						"RvDatabaseTableHelper::updateFieldRecord => fieldname '" + sFieldName + "' couldn't be processed");
				return false;
			}

			// INT and SMALLINT both go through getAsInt, so strings and any Number are accepted; a
			// fractional number is truncated by intValue.
			if (fldType.startsWith("INT") || fldType.startsWith("SMALLINT")) {
				value = getAsInt(value);
				ps.setInt(index, (int) value);
			} else if (fldType.startsWith("VARCHAR")) {
				
				if ( value != null ) {
					
					// values longer than the column are cut and end with "..."
					String possiblyCroppedStr = value.toString();
					// Example: with VARCHAR(10) and a 15-character value, the first 7 characters
					// are kept and "..." is appended, giving exactly 10. A max length of -1 or 0
					// turns cropping off.
					if ( fldMaxLength > 0 && possiblyCroppedStr.length() > fldMaxLength) {
						String suffix = "...";
						
						possiblyCroppedStr = possiblyCroppedStr.substring(0, fldMaxLength-suffix.length());
						possiblyCroppedStr += suffix;
					}
					
					
					ps.setString(index, possiblyCroppedStr);
				}
				else
					ps.setString(index, "");
			} else if (fldType.startsWith("DATE")) {
				// A DATE value must already be a java.sql.Date and a TIMESTAMP value a Timestamp.
				// Any other class throws ClassCastException, which is caught below, while null
				// passes the cast unchanged.
				ps.setDate(index, (Date) value);
			} else if (fldType.startsWith("TIMESTAMP")) {
				ps.setTimestamp(index, (Timestamp) value);
			}
			
			return true;
		} catch (ClassCastException e) {
			Rvlog.logger.error("Field: " + sFieldName + " of type " + fldType + " can't be set value: " + value);
			Rvlog.logger.error(e.getMessage());			
			return false;
		}
	}

	/**
	 * Strings go through RvUtilParsing.string2Number with NaN as the fallback. A NaN Double
	 * becomes a ClassCastException so setValueParam reports it, and any Number is narrowed with
	 * intValue. Anything else reaches the final cast, which unboxes only an Integer; a null value
	 * throws NullPointerException there, which setValueParam does not catch.
	 */
	private static int getAsInt(Object value) {
	
		if (value instanceof String) {
			value = RvUtilParsing.string2Number((String) value, Double.NaN);
		}
		
		if (value instanceof Double && Double.isNaN(((Double) value).doubleValue())) {
			throw new ClassCastException("Cannot cast NaN to integer.");
		}
				
		if (value instanceof Number) {
			value = ((Number)value).intValue();
		}
		
		return (int) value;
	}

	/**
	 * Binds an enum-keyed map onto the cached full-row "UPDATE table" statement. key.ordinal() is
	 * used directly as the 1-based parameter index, so each constant's declaration position must
	 * match its column's placeholder. The id goes at map size + 1, which matches the WHERE
	 * parameter only when the map holds an entry for every column.
	 */
	public static boolean updateRecordItem(RvDatabaseHelper databaseHelper, String dbKey, String tableName, DEItemFields fieldID,
			Map<DEItemFields, Object> fieldsMap) {
		boolean success = true;

		PreparedStatement ps = (PreparedStatement) databaseHelper.getStatement(dbKey,
				new StatementKeyRuntime("UPDATE " + tableName));

		try {
			// The id entry must be a Number; a missing id causes a NullPointerException, which the
			// catch below turns into false.
			int idValue = ((Number) fieldsMap.get(fieldID)).intValue();

			for (Map.Entry<DEItemFields, Object> entryFieldMap : fieldsMap.entrySet()) {
				DEItemFields key = entryFieldMap.getKey();
				Object objectValue = entryFieldMap.getValue();

				FieldType type = key.type();

				switch (type) {
				case STRING:
					ps.setString(key.ordinal(), (String) objectValue);
					break;

				case INT:
					// Booleans are stored as 1 or 0; other non-numeric values are logged and leave
					// that parameter unbound.
					if (objectValue instanceof Boolean bool) {
						ps.setInt(key.ordinal(), Boolean.TRUE.equals(bool) ? 1 : 0);
					} else if (objectValue instanceof Number num) {
						ps.setInt(key.ordinal(), num.intValue());
					} else {
						Rvlog.logger.error("updateRecordItem : can't manage this entry " + objectValue.toString() + " is not Boolean or Number");
					}

					break;

				case DATE:
					ps.setDate(key.ordinal(), (Date) objectValue);
					break;

				case TIMESTAMP:
					ps.setTimestamp(key.ordinal(), (Timestamp) objectValue);
					break;

				default:
					Rvlog.logger.error("updateRecordItem : we don't manage this type of data " + type.toString());
					break;
				}
			}

			ps.setInt(fieldsMap.size() + 1, idValue);
			ps.executeUpdate();

		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (updateRecordItem) : " + e.getMessage());
			success = false;
		}

		return success;
	}


	
	/**
	 * Writes the whole table into the workbook sheet whose trimmed name equals tableName, creating
	 * the sheet if absent. Row 0 holds the field names, followed by one row per database record
	 * with each non-null value written as text. Changes are made only in memory here. Query and
	 * read errors are logged, and the method returns true unless the sheet is null.
	 */
	public static boolean dumTable(RvDatabaseHelper databaseHelper, String dbKey, String schemaName, String tableName,
			String[] dbFieldNames, XSSFWorkbook workbook)
	{		
		XSSFSheet srcDataSheet = null;
        for(int i=0; i < workbook.getNumberOfSheets(); i++)
        {
            if (tableName.equals(workbook.getSheetName(i).trim())) 
            {
            	srcDataSheet = workbook.getSheetAt(i);
            	break;
            }
        }
        
        if ( srcDataSheet == null ) {
        	srcDataSheet = workbook.createSheet(tableName);
        }
         
       
        
        if ( srcDataSheet == null )
        {
        	return false;
        }
          
        // Existing rows are removed from the last to the first before anything is written.
        if ( srcDataSheet.getLastRowNum() > 0 )
        {
        	// Clear sheet
        	for ( int i = srcDataSheet.getLastRowNum(); i >= 0; i-- )
        	{
        		srcDataSheet.removeRow(srcDataSheet.getRow(i));
        	}
        }
        
        // Maps each field name to its column, so values land under their header in whatever order
        // the record's entry set yields them.
        Map<String, Integer> mapFieldColIndex = new HashMap<>();
        
        int rowId = 0;
        XSSFRow row = srcDataSheet.createRow(rowId++);
        
        // create first row containing the field names as column titles
        int ctr = 0;
        for ( int j = 0; j < dbFieldNames.length / 2; j++ ) 
        {
        	String fldname = dbFieldNames[2*j];
        	Cell cell = row.createCell(ctr);
        	cell.setCellValue(fldname);
        	mapFieldColIndex.put(fldname, ctr);
        	ctr++;
        }
        

		// try-with-resources closes the ResultSet when the loop ends or fails.
		try (ResultSet rs = RvDatabaseTableHelper.getContentTable(databaseHelper, dbKey, schemaName, tableName, dbFieldNames, false, null)) 
		{
			
			while ( rs.next() )
			{
				row = srcDataSheet.createRow(rowId++);
				
				// getCurrentRecord reads the row that rs.next just moved to; its positional reads
				// match because getContentTable selected the columns in dbFieldNames order.
				RvConfigurationManager mgr = getCurrentRecord(rs, dbFieldNames);
				
				Set<Map.Entry<Object, Object>> set = mgr.getiterableSet();
				
				for (Map.Entry<Object, Object> entry : set) {
					String fldname = (String) entry.getKey();
					Object val = entry.getValue();
					
					// Null values are skipped, so no cell is created for them.
					if ( val == null )
						continue;
					
					if ( !mapFieldColIndex.containsKey(fldname) )
						continue;
					
					int colId = mapFieldColIndex.get(fldname);
					
				
					Cell cell = row.createCell(colId);
					cell.setCellValue(val.toString());
				}
			}
		} catch (Exception e) {
			Rvlog.logger.error("error trying to get content out of table " + tableName);
			Rvlog.logger.error(Rvlog.toString(e));									
		}
		
		return true;
	}
	
}
