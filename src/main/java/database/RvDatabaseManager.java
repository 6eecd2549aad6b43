/*
 * Keeps a project's operating data in an SQL database stored at DBDirectory/DBName under the
 * EXPLOITATION schema. The schema holds users, DEs, item groups, items, virtual locators and a
 * MAXID table whose row 0 stores the last id handed out per kind. establishDBConnection must run
 * before anything else: it registers the path and credentials, opens the connection, creates
 * schema and tables, prepares statements and seeds the counters, a default DE and a first user.
 * After that, add/update/delete calls and the event handlers onEventItem, onEventGroup and
 * activeGroupModified turn application changes into SQL on the connection registered under
 * DBName(), usually followed by a commit. When SETTING_SAVE_IN_DATABASE is off, ids and per-class
 * counts come from in-memory fields instead.
 */
package database;

import app.de.RvDE;
import app.de.RvDEEvent;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import pov.RvLocator;

import rv3D.NotNull;

import tasks.RvTask;

import util.RvTranslation;
import util.RvUtilFile;
import util.debug.StopWatch;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Builds on the helper's shared maps (m_dbNameManager, m_connectionPropertyManager,
 * m_connectionManager, m_statementManager), which are keyed by the database key; most methods here
 * use DBName() as that key.
 */
public class RvDatabaseManager extends RvDatabaseHelper implements IRvDatabaseManager {
	public static final int maxAllowedDescriptionField = 32672;

	/**
	 * In-memory id counters, read by getMaxId and raised by addGroupInDataBase and
	 * addDEItemInDataBase only when SETTING_SAVE_IN_DATABASE is false; the database counters are
	 * used otherwise.
	 */
	private int m_maxIdDE = 2;
	private int m_maxIdDEItem = 1001;
	private int m_maxIdDEGroup = 3;
	/**
	 * Per-class item counts for the in-memory mode, keyed by class id; addDEItemInDataBase only
	 * increments class ids already present, and getNbItemsOfType returns 0 for absent ones.
	 */
	private final Map<Integer, Integer> m_nbItemsPerClass = new HashMap<>();

	public RvDatabaseManager(RvProject project, String DBName, String DBDirectory) {
		super(project, DBName, DBDirectory);
	}

	/**
	 * 
	 * @param acquisitionKey can be null
	 * @param dbName
	 * @return #dbName if acquisitionKey is null or empty ; acquisitionKey#dbName
	 *         otherwise
	 */
	public static String getSpatialIndexDBKey(String acquisitionKey, String dbName) {
		String dbKey = "";
		if (acquisitionKey != null && !acquisitionKey.equals("")) {
			dbKey = acquisitionKey;
		}
		// The separator is appended in every case, so ("ACQ1", "MSDB") gives "ACQ1#MSDB" and
		// (null, "MSDB") or ("", "MSDB") gives "#MSDB".
		dbKey += "#" + dbName;
		return dbKey;
	}

	public boolean isDBConnectionAlive(String dbKey) {
		// Alive here only means getConnection returned a non-null connection for the key; no query
		// is sent to check it.
		if (getConnection(dbKey) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Doubles single quotes so that the value can be embedded in an SQL string
	 * literal
	 */
	private static String escapeSqlLiteral(String value) {
		// Example: O'Brien becomes O''Brien, so the quote no longer ends the literal in the SELECT
		// strings built by createUserIfNeeded and getUserId.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public Connection establishDBConnection() {
		// Registrations are cleared first so that only this database is known to the helper; the
		// key is the bare DBName and the value its full path, e.g. directory D and name MSDB give
		// D + separator + MSDB.
		m_dbNameManager.removeAllConfigurationItems();
		final String dbKey = DBName();
		final String dbName = DBDirectory() + File.separator + dbKey;
		m_dbNameManager.setConfigurationItem(dbKey, dbName);

		m_connectionPropertyManager.removeAllConfigurationItems();
		// Empty user and password properties are registered under the same key, for use when the
		// connection is opened.
		final Properties props = new Properties();
		props.put("user", "");
		props.put("password", "");
		m_connectionPropertyManager.setConfigurationItem(dbKey, props);

		// Any earlier connection entries are dropped before opening, so the map holds only the one
		// put back below.
		m_connectionManager.clear();

		Connection conn = null;
		try {
			// On failure the error is logged and null returned; names and properties stay
			// registered but no connection or statement is stored.
			conn = openConnection(dbKey, false);
		} catch (Exception e1) {
			Rvlog.logger.error(e1.getMessage());
			return null;
		}
		m_connectionManager.put(dbKey, conn);

		// Statements belong to the new connection, so they are rebuilt; SIMPLE serves every ad-hoc
		// query in this class.
		m_statementManager.clear();
		createSimpleStatement(dbKey, StatementKey.SIMPLE);
		createSimpleStatement(dbKey, StatementKey.GET_TABLE);

		// The schema must exist before the qualified EXPLOITATION tables are created; each step
		// commits only when it reported success.
		boolean result = createSchemasIfNotExist();
		if (result)
			result = commitTransaction(getConnection(dbKey));
		result = createTablesIfNotExist();
		if (result)
			result = commitTransaction(getConnection(dbKey));

		// Prepared statements are created only after the tables they refer to have been created
		// above.
		RvDatabaseDE.createPreparedStatements(this, dbKey);
		RvDatabaseDEGroup.createPreparedStatements(this, dbKey);
		RvDatabaseDEItem.createPreparedStatements(this, dbKey);
		RvDatabaseLocator.createPreparedStatements(this, dbKey);

		// The MAXID insert takes six values in table column order (ID, IDDE, IDCONSTITUANT,
		// IDGROUP, IDDEITEM, IDUSER); each UPDATE sets one counter in the row chosen by ID, which
		// this class always passes as 0.
		result = createPreparedStatement(dbKey, StatementKey.INSERT_USER,
				"INSERT INTO EXPLOITATION.DEUSER VALUES (?, ?, ?, ?)");
		result = createPreparedStatement(dbKey, StatementKey.CREATE_MAXID_ROW,
				"INSERT INTO EXPLOITATION.MAXID VALUES (?, ?, ?, ?, ?, ?)");
		result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_DE,
				"UPDATE EXPLOITATION.MAXID SET IDDE=? WHERE ID=?");
		result = createPreparedStatement(dbKey,
				StatementKey.UPDATE_MAXID_DECONSTITUANT,
				"UPDATE EXPLOITATION.MAXID SET IDCONSTITUANT=? WHERE ID=?");
		result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_DEGROUP,
				"UPDATE EXPLOITATION.MAXID SET IDGROUP=? WHERE ID=?");
		result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_DEITEM,
				"UPDATE EXPLOITATION.MAXID SET IDDEITEM=? WHERE ID=?");
		result = createPreparedStatement(dbKey, StatementKey.UPDATE_MAXID_USER,
				"UPDATE EXPLOITATION.MAXID SET IDUSER=? WHERE ID=?");

		// Commits only when a counters row was actually inserted, since the method returns false
		// for a table that already has rows.
		result = createMaxIdRowIfTableIsEmpty(dbKey);
		if (result)
			result = commitTransaction(getConnection(dbKey));

		RvDatabaseDEItem.checkTableIntegrity(this, dbKey);

		// Counters are raised to the real maximum ids before anything below allocates new ids, so
		// a new item or group cannot reuse an id already in its table.
		adjustItemMaxIdsIfNeeded(dbKey);
		adjustGroupMaxIdsIfNeeded(dbKey);

		ResultSet rs = null;
		Statement s = getStatement(DBName(),
				StatementKey.SIMPLE);
		int emptyDEId = 1;
		// DE id 1 is probed; createEmptyDE allocates the next IDDE value, which is 1 only when the
		// counter still holds its seeded 0.
		String strquery = "SELECT NAME FROM EXPLOITATION.DE WHERE ID=" + emptyDEId;
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger
					.fatal("Exception (establishDBConnection) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		boolean bMustCreateEmptyDE = false;
		// A failed query leaves rs null and is treated the same as an absent row, so the default
		// DE gets created.
		if (rs == null) {
			bMustCreateEmptyDE = true;
		} else {
			try {
				if (!rs.next()) {
					bMustCreateEmptyDE = true;
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		if (bMustCreateEmptyDE) {
			String DEName = "Dossier d'exploitation";
			createEmptyDE(dbKey, DEName);
		}

		rs = null;
		s = getStatement(DBName(), StatementKey.SIMPLE);
		// Same probe for user id 1; a missing row or failed query leads to creating the first
		// user.
		strquery = "SELECT NAME FROM EXPLOITATION.DEUSER WHERE ID=1";
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger
					.fatal("Exception (establishDBConnection) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		boolean bMustCreateFirstUser = false;
		if (rs == null) {
			bMustCreateFirstUser = true;
		} else {
			try {
				if (!rs.next()) {
					bMustCreateFirstUser = true;
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		if (bMustCreateFirstUser) {
			// The counter holds the last id handed out, so a freshly seeded 0 yields user id 1 and
			// is written back as 1 before the insert.
			int currMaxId_user = getMaxId(dbKey, "IDUSER", 0);
			++currMaxId_user;
			result = setMaxId(dbKey, "IDUSER", 0, currMaxId_user);

			final int idUser = currMaxId_user;
			// The same text serves as name, login and password of this first user.
			final String userName = "SUPER USER";
			final String userLogin = "SUPER USER";
			final String userPassword = "SUPER USER";
			result = insertUser(dbKey, idUser, userName, userLogin, userPassword);

			result = commitTransaction(getConnection(dbKey));
		}

		// The opened connection is returned even when later steps reported failure; only the open
		// itself can make this method return null.
		return conn;
	}

	/**
	 * Raises the stored max item id to the highest id found in the item table
	 * when it is behind
	 *
	 * @param dbKey
	 */
	public void adjustItemMaxIdsIfNeeded(String dbKey) {
		final Statement s = getStatement(dbKey,
				StatementKey.SIMPLE);
		// MAX(ID) on an empty table yields SQL NULL, which JDBC getInt reads as 0, so an empty
		// table gives itemMaxId 0 rather than -1.
		final String strquery = "select MAX(ID) from EXPLOITATION.DEITEM";
		ResultSet rs = null;
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e2) {
			Rvlog.logger
					.fatal("Exception (checkTableIntegrity) : " + e2.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		if (rs != null) {
			// -1 marks that no value was read; if the query itself failed, rs is null and the
			// whole adjustment is skipped.
			int itemMaxId = -1;
			try {
				try {
					if (rs.next()) {
						itemMaxId = rs.getInt(1);
					}
				} catch (Exception e) {
					Rvlog.logger.fatal("Exception (getNbItemsOfType) : " + e.getMessage());
				}
				try {
					rs.close();
				} catch (Exception e) {
					Rvlog.logger
							.fatal("Exception (getNbItemsOfType2) : " + e.getMessage());
				}
			} catch (Exception e) {
				Rvlog.logger
						.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			try {
				rs.close();
			} catch (Exception e) {
				Rvlog.logger
						.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			if (itemMaxId != -1) {
				final int currMaxId_deitem = getMaxId(dbKey, "IDDEITEM", 0);
				// The counter is only ever raised: stored 1200 with table max 1500 becomes 1500,
				// while stored 1600 stays 1600.
				if (currMaxId_deitem < itemMaxId) {
					// Writes through DBName() rather than dbKey and commits immediately.
					setMaxIdDEItem(itemMaxId);
				}
			}
		}
	}

	/**
	 * Raises the stored max group id to the highest id found in the group table
	 * when it is behind
	 *
	 * @param dbKey
	 */
	public void adjustGroupMaxIdsIfNeeded(String dbKey) {
		final Statement s = getStatement(dbKey,
				StatementKey.SIMPLE);
		// Same reconciliation as adjustItemMaxIdsIfNeeded, applied to the group table and the
		// IDGROUP counter.
		final String strquery = "select MAX(ID) from EXPLOITATION.DEGROUP";
		ResultSet rs = null;
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e2) {
			Rvlog.logger
					.fatal("Exception (checkTableIntegrity) : " + e2.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		if (rs != null) {
			int groupMaxId = -1;
			try {
				try {
					if (rs.next()) {
						groupMaxId = rs.getInt(1);
					}
				} catch (Exception e) {
					Rvlog.logger.fatal("Exception (getNbItemsOfType) : " + e.getMessage());
				}
				try {
					rs.close();
				} catch (Exception e) {
					Rvlog.logger
							.fatal("Exception (getNbItemsOfType2) : " + e.getMessage());
				}
			} catch (Exception e) {
				Rvlog.logger
						.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			try {
				rs.close();
			} catch (Exception e) {
				Rvlog.logger
						.fatal("Exception (checkTableIntegrity) : " + e.getMessage());
			}
			if (groupMaxId != -1) {
				final int currMaxId_degroup = getMaxId(dbKey, "IDGROUP", 0);
				// Example: stored IDGROUP 4 with table max 9 is raised to 9; a stored value at or
				// above the max is left alone.
				if (currMaxId_degroup < groupMaxId) {
					setMaxIdDEItemGroup(groupMaxId);
				}
			}
		}
	}

	@Override
	public void createUserIfNeeded(String dbKey, String userName) {
		// The name is quote-doubled before being embedded in the literal.
		final String sql = "SELECT ID FROM EXPLOITATION.DEUSER WHERE NAME='"
				+ escapeSqlLiteral(userName) + "'";
		ResultSet rs = null;
		final Statement s = getStatement(DBName(), StatementKey.SIMPLE);
		try {
			rs = s.executeQuery(sql);
		} catch (Exception e) {
			Rvlog.logger
					.fatal("Exception (createTablesIfNotExist) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + sql);
		}
		boolean bMustCreateUser = false;
		// A failed query (rs null) or an empty result both count as the user not existing.
		if (rs == null) {
			bMustCreateUser = true;
		} else {
			try {
				if (!rs.next()) {
					bMustCreateUser = true;
				}
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		if (bMustCreateUser) {
			// The new id is the stored IDUSER plus one, and the counter is written before the
			// insert; no commit is issued in this method.
			int currMaxId_user = getMaxId(dbKey, "IDUSER", 0);
			++currMaxId_user;
			setMaxId(dbKey, "IDUSER", 0, currMaxId_user);

			final int idUser = currMaxId_user;
			// Login and password are both set to the user name.
			final String userLogin = userName;
			final String userPassword = userName;
			insertUser(dbKey, idUser, userName, userLogin, userPassword);
		}
	}

	@Override
	public int createEmptyDE(String dbKey, String DEName) {
		// IDDE holds the last DE id given, so stored 3 gives the new DE id 4 and is written back
		// as 4.
		int currMaxId_de = getMaxId(dbKey, "IDDE", 0);
		++currMaxId_de;
		setMaxId(dbKey, "IDDE", 0, currMaxId_de);

		final int idde = currMaxId_de;
		final RvConfigurationManager recordDE = new RvConfigurationManager();
		recordDE.setConfigurationItem("ID", idde);
		recordDE.setConfigurationItem("NAME", DEName);
		// A new DE starts with ACTIVEGROUPID 0.
		recordDE.setConfigurationItem("ACTIVEGROUPID", 0);
		RvDatabaseDE.insertDE(this, dbKey, recordDE);

		// bCommit is false so the DE row, its default group and the counter updates are committed
		// together just below.
		createDefaultGroup(dbKey, idde, false);

		commitTransaction(getConnection(dbKey));
		return currMaxId_de;
	}

	/**
	 *
	 * @param dbKey
	 * @param idde
	 * @param bCommit
	 * @return the record linked to the group
	 */
	public RvConfigurationManager createDefaultGroup(String dbKey, int idde,
			boolean bCommit) {
		// As for the DE and user counters, the stored IDGROUP value is the last id given, so the
		// group takes the next one. Example: stored 5 gives group 6 and leaves the counter at 6.
		int currMaxId_grp = getMaxId(dbKey, "IDGROUP", 0);
		++currMaxId_grp;
		// The record returned to the caller is the same one inserted, so it carries the group id
		// just allocated.
		final RvConfigurationManager record = RvDE.createDefaultGroupRecord(idde,
				currMaxId_grp);
		RvDatabaseDEGroup.insertGroup(this, dbKey, record);
		setMaxId(dbKey, "IDGROUP", 0, currMaxId_grp);
		// With bCommit false the caller owns the commit, as createEmptyDE does.
		if (bCommit) {
			commitTransaction(getConnection(dbKey));
		}
		return record;
	}

	@Override
	public String getUserName(String dbKey, int userId) {
		// Returns an empty string when the query fails or no user has this id.
		String userName = "";
		ResultSet rs = null;
		final Statement s = getStatement(dbKey, StatementKey.SIMPLE);
		final String strquery = "SELECT NAME FROM EXPLOITATION.DEUSER WHERE ID=" + userId;
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getUserName) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		try {
			if (rs != null) {
				if (rs.next()) {
					userName = rs.getString(1);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return userName;
	}

	@Override
	public int getUserId(String dbKey, String userName) {
		// Returns -1 when the query fails or no user has this name.
		int userId = -1;
		ResultSet rs = null;
		final Statement s = getStatement(dbKey, StatementKey.SIMPLE);
		final String strquery = "SELECT ID FROM EXPLOITATION.DEUSER WHERE NAME='"
				+ escapeSqlLiteral(userName) + "'";
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getUserName) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		try {
			if (rs != null) {
				if (rs.next()) {
					userId = rs.getInt(1);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return userId;
	}

	@Override
	public int createCopyDE(String dbKey, int iddeSrc, String DEName,
			String DEDirectory) {
		ResultSet rs = null;
		final Statement s = getStatement(dbKey, StatementKey.SIMPLE);
		// The source DE must exist; -1 is returned if the query fails or finds no row, before any
		// counter or row is written.
		final String strquery = "SELECT NAME FROM EXPLOITATION.DE WHERE ID=" + iddeSrc;
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		if (rs == null) {
			return -1;
		}

		try {
			if (!rs.next()) {
				return -1;
			}
			rs.getString(1);
		} catch (Exception e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}

		// The copy's DE id is the stored IDDE plus one, written to the counter at once.
		int currMaxId_de = getMaxId(dbKey, "IDDE", 0);
		++currMaxId_de;
		setMaxId(dbKey, "IDDE", 0, currMaxId_de);

		final int iddeCopy = currMaxId_de;
		int activeGroupId = 0;
		final RvConfigurationManager recordDE = new RvConfigurationManager();
		recordDE.setConfigurationItem("ID", iddeCopy);
		recordDE.setConfigurationItem("NAME", DEName);
		recordDE.setConfigurationItem("ACTIVEGROUPID", activeGroupId);
		RvDatabaseDE.insertDE(this, dbKey, recordDE);

		// groupIdMgr maps each source group id to its new id; constituantIdMgr starts empty and is
		// shared by every copyDEItem call below.
		final RvConfigurationManager groupIdMgr = new RvConfigurationManager();
		final RvConfigurationManager constituantIdMgr = new RvConfigurationManager();

		// New group ids continue from the stored counter: with counter 40 and source groups 7 and
		// 9, they become 41 and 42, and groupIdMgr holds {7:41, 9:42}.
		int currMaxId_degroup = getMaxId(dbKey, "IDGROUP", 0);
		int newMaxId_degroup = currMaxId_degroup;
		ResultSet rsGroup = RvDatabaseDEGroup.getContentDEGroupTable(this, dbKey,
				iddeSrc, false);
		if (rsGroup != null) {
			try {
				final ArrayList<RvConfigurationManager> groupInfoMgrLst = new ArrayList<>();
				// Two passes are needed: all new ids are assigned first so that the second pass
				// can remap IDFATHER even when a child row comes before its parent.
				while (rsGroup.next()) {
					++newMaxId_degroup;

					final RvConfigurationManager groupInfoMgr = RvDatabaseDEGroup
							.getCurrentRecord(rsGroup);

					groupIdMgr.setConfigurationItem(
							groupInfoMgr.getConfigurationItem("ID"),
							newMaxId_degroup);

					// The record keeps its original id under "SRC ID" before ID is replaced with
					// the new one.
					groupInfoMgr.setConfigurationItem("SRC ID",
							groupInfoMgr.getConfigurationItem("ID"));

					groupInfoMgr.setConfigurationItem("ID", newMaxId_degroup);
					groupInfoMgrLst.add(groupInfoMgr);
				}
				for (final RvConfigurationManager mgr : groupInfoMgrLst) {
					final int srcIdFather = (Integer) mgr.getConfigurationItem("IDFATHER");
					int newIdFather = 0;
					// IDFATHER 0 means no parent and stays 0; any other value is replaced by the
					// parent's new id from the first pass.
					if (srcIdFather != 0) {
						newIdFather = (Integer) groupIdMgr.getConfigurationItem(srcIdFather);
					}
					final RvConfigurationManager record = new RvConfigurationManager();
					// Each field is copied into a fresh record, then IDDE and IDFATHER are
					// overridden to point into the copy.
					for (int i = 0; i < mgr.nbConfigurationItems(); ++i) {
						final String key = (String) mgr.configurationItemKey(i);
						record.setConfigurationItem(key, mgr.getConfigurationItem(key));
					}
					record.setConfigurationItem("IDDE", iddeCopy);
					record.setConfigurationItem("IDFATHER", newIdFather);
					RvDatabaseDEGroup.insertGroup(this, dbKey, record);
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
			try {
				if (rsGroup != null) {
					rsGroup.close();
					rsGroup = null;
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
		}

		// Item ids follow the same scheme: with counter 1000 and three source items, the copies
		// get 1001, 1002 and 1003.
		int currMaxId_deitem = getMaxId(dbKey, "IDDEITEM", 0);
		int newMaxId_deitem = currMaxId_deitem;
		ResultSet rsItem = RvDatabaseDEItem.getContentDEItemTable(this, dbKey,
				"IDDE", iddeSrc, FieldType.INT, false);
		if (rsItem != null) {
			try {
				while (rsItem.next()) {
					++newMaxId_deitem;
					// Each copy receives its new id, the copy's DE id, the group id map, the
					// shared constituant map and the DE directory.
					RvDatabaseDEItem.copyDEItem(this, dbKey, rsItem, newMaxId_deitem,
							iddeCopy, groupIdMgr, constituantIdMgr, DEDirectory);
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
			try {
				if (rsItem != null) {
					rsItem.close();
					rsItem = null;
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
			}
		}
		try {
			if (rsItem != null) {
				rsItem.close();
				rsItem = null;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (createCopyDE) : " + e.getMessage());
		}

		// Counters are set to the last ids reached, e.g. 42 for groups and 1003 for items in the
		// examples above, and one commit covers the whole copy.
		setMaxId(dbKey, "IDDE", 0, iddeCopy);
		setMaxId(dbKey, "IDGROUP", 0, newMaxId_degroup);
		setMaxId(dbKey, "IDDEITEM", 0, newMaxId_deitem);

		commitTransaction(getConnection(dbKey));
		return iddeCopy;
	}

	/**
	 * returns = -1 if not found, else returns the corresponding id
	 */
	@Override
	public int getMaxId(String dbKey, String dbFieldName, int dbID) {
		int id = -1;
		// In-memory mode returns the matching field; any other name, such as IDUSER or
		// IDCONSTITUANT, yields -1.
		if (!SETTING_SAVE_IN_DATABASE) {
			// in-memory counters when nothing is saved in the database
			switch (dbFieldName) {
			case "IDDE":
				id = m_maxIdDE;
				break;
			case "IDDEITEM":
				id = m_maxIdDEItem;
				break;
			case "IDGROUP":
				id = m_maxIdDEGroup;
				break;
			}
			return id;
		}
		ResultSet rs = null;
		final Statement s = getStatement(dbKey, StatementKey.SIMPLE);
		// The field name is concatenated into the SQL, so it must be a MAXID column name; dbID
		// selects the row and is 0 for every caller in this class.
		final String strquery = "SELECT " + dbFieldName + " FROM EXPLOITATION.MAXID WHERE ID="
				+ dbID;
		try {
			rs = s.executeQuery(strquery);
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
			Rvlog.logger.fatal("SQL query : " + strquery);
		}
		if (rs != null) {
			try {
				if (rs.next()) {
					id = rs.getInt(1);
				}
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
			}
			try {
				rs.close();
			} catch (Exception e) {
				Rvlog.logger.fatal("Exception (getMaxId) : " + e.getMessage());
			}
		}
		return id;
	}

	@Override
	public int getNbItemsOfType(String dbKey, int classId, int idde) {
		// In database mode the count comes from the item table; otherwise from m_nbItemsPerClass,
		// defaulting to 0.
		if (SETTING_SAVE_IN_DATABASE) {
			return RvDatabaseDEItem.getNbItemsOfType(this, dbKey, classId, idde);
		}
		if (m_nbItemsPerClass.containsKey(classId)) {
			return m_nbItemsPerClass.get(classId);
		}
		return 0;
	}

	@Override
	public void setMaxIdDEItem(int val) {
		// Always targets the row 0 counter of the DBName() database and commits at once.
		final boolean result = setMaxId(DBName(), "IDDEITEM", 0, val);
		commitTransaction(m_connectionManager.get(DBName()));
	}

	@Override
	public void setMaxIdDEItemGroup(int val) {
		final boolean result = setMaxId(DBName(), "IDGROUP", 0, val);
		commitTransaction(m_connectionManager.get(DBName()));
	}

	/**
	 * Each supported counter has its own prepared UPDATE; any other field name returns false
	 * without touching the database.
	 */
	private boolean setMaxId(String dbKey, String dbFieldName, int dbID, int newId) {
		PreparedStatement ps = null;
		switch (dbFieldName) {
		case "IDDE":
			ps = (PreparedStatement) getStatement(dbKey,
					StatementKey.UPDATE_MAXID_DE);
			break;
		case "IDGROUP":
			ps = (PreparedStatement) getStatement(dbKey,
					StatementKey.UPDATE_MAXID_DEGROUP);
			break;
		case "IDDEITEM":
			ps = (PreparedStatement) getStatement(dbKey,
					StatementKey.UPDATE_MAXID_DEITEM);
			break;
		case "IDCONSTITUANT":
			ps = (PreparedStatement) getStatement(dbKey,
					StatementKey.UPDATE_MAXID_DECONSTITUANT);
			break;
		case "IDUSER":
			ps = (PreparedStatement) getStatement(dbKey,
					StatementKey.UPDATE_MAXID_USER);
			break;
		default:
			return false;
		}
		boolean success = true;
		try {
			// Parameter 1 is the new counter value and parameter 2 the MAXID row id, matching "SET
			// col=? WHERE ID=?"; no commit is made here.
			ps.setInt(1, newId);
			ps.setInt(2, dbID);
			ps.executeUpdate();
		} catch (Exception e) {
			Rvlog.logger.fatal(
					"Exception (setMaxId dbFieldName=" + dbFieldName + ") : " + Rvlog.toString(e));
			success = false;
		}
		return success;
	}

	private boolean createMaxIdRowIfTableIsEmpty(String dbKey) {
		// Returns false when the table already has rows, which also keeps the caller from
		// committing.
		if (!tableIsEmpty(dbKey, "EXPLOITATION.MAXID")) {
			return false;
		}
		boolean success = true;
		final PreparedStatement psInsert = (PreparedStatement) getStatement(
				dbKey, StatementKey.CREATE_MAXID_ROW);
		try {
			// Seeds row ID 0 with IDDE, IDCONSTITUANT, IDGROUP and IDUSER at 0 and IDDEITEM at
			// 10000, so the first DE, group and user get id 1 while item ids start from the stored
			// 10000.
			psInsert.setInt(1, 0);
			psInsert.setInt(2, 0);
			psInsert.setInt(3, 0);
			psInsert.setInt(4, 0);
			psInsert.setInt(5, 10000);
			psInsert.setInt(6, 0);
			psInsert.executeUpdate();
		} catch (Exception e) {
			Rvlog.logger
					.fatal("Exception (createMaxIdRowIfTableIsEmpty) : " + e.getMessage());
			success = false;
		}
		return success;
	}

	private boolean insertUser(String dbKey, int iduser, String userName,
			String userLogin, String userPassword) {
		boolean success = true;
		final PreparedStatement psInsert = (PreparedStatement) getStatement(
				dbKey, StatementKey.INSERT_USER);
		try {
			// Values follow the DEUSER column order ID, NAME, LOGIN, PASSWORD; no commit is made
			// here.
			psInsert.setInt(1, iduser);
			psInsert.setString(2, userName);
			psInsert.setString(3, userLogin);
			psInsert.setString(4, userPassword);
			psInsert.executeUpdate();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (insertUser) : " + e.getMessage());
			success = false;
		}
		return success;
	}

	@Override
	public void addGroupInDataBase(RvDEItemGroup group, boolean bAutosetId) {
		if (group == null) {
			return;
		}
		// Transient groups and groups of another project are never written.
		if (RvDE.isTransient(group)) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(group, this)) {
			return;
		}

		if (!SETTING_SAVE_IN_DATABASE) {
			// In memory the counter only moves up: counter 3 and group id 7 give 7, while group id
			// 2 leaves 3.
			if (group.id() >= m_maxIdDEGroup) {
				m_maxIdDEGroup = (int) group.id();
			}
			return;
		}

		// The group is inserted and committed at once under DBName().
		RvDatabaseDEGroup.insertGroup(this, DBName(), group);

		commitTransaction(m_connectionManager.get(DBName()));
	}

	@Override
	public void addDEItemInDataBase(RvDEItem item, boolean bAutosetId)
			throws Exception {
		// An id of 0 marks an item that is not to be stored, so nothing happens.
		if (item == null || item.id() == 0) {
			return;
		}
		if (RvDE.isTransient(item)) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}

		if (!SETTING_SAVE_IN_DATABASE) {
			if (item.id() >= m_maxIdDEItem) {
				m_maxIdDEItem = (int) item.id();
			}
			// Only class ids already present in the map are incremented.
			if (m_nbItemsPerClass.containsKey(item.classId())) {
				final int val = m_nbItemsPerClass.get(item.classId());
				m_nbItemsPerClass.put(item.classId(), val + 1);
			}
			return;
		}

		final boolean bOk = RvDatabaseDEItem.insertDEItem(this, DBName(), item);
		// A failed insert throws before any commit, leaving the insert uncommitted.
		if (!bOk) {
			throw new Exception(
					"Unable to add in database item " + item.getName());
		}
		commitTransaction(m_connectionManager.get(DBName()));
	}

	/**
	 * Inserts in database, assigning a new given id, used in copy item context
	 */
	public void copyDEItemInDataBase(RvDEItem item, int assignThisId,
			String DEDirectory) throws Exception {
		if (item == null) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}
		// The item is inserted under assignThisId; a false result throws before the commit.
		final boolean bOk = RvDatabaseDEItem.copyDEItem(this, DBName(), item,
				assignThisId, DEDirectory);
		if (!bOk) {
			throw new Exception(
					"Unable to copy in database item " + item.getName());
		}
		commitTransaction(m_connectionManager.get(DBName()));
	}

	@Override
	public boolean addVirtualLocatorToDB(RvLocator locator) {
		boolean success;
		if (!RvProjectManager.belongToTheSameProject(locator, this)) {
			return false;
		}
		// Returns the commit result, so a failed commit reports false.
		RvDatabaseLocator.insertVirtualLocator(this, DBName(), locator);
		success = commitTransaction(m_connectionManager.get(DBName()));
		return success;
	}

	@Override
	public boolean removeVirtualLocatorFromDB(RvLocator locator,
			RvProject locatorProject) {
		boolean success;
		// The project check uses the locatorProject argument rather than the locator itself.
		if (!RvProjectManager.belongToTheSameProject(locatorProject, this)) {
			return false;
		}
		RvDatabaseLocator.deleteVirtualLocator(this, DBName(), locator);
		success = commitTransaction(m_connectionManager.get(DBName()));
		return success;
	}

	/**
	 * Creates the EXPLOITATION schema ; an already existing schema (SQL state
	 * X0Y68) is not an error.
	 * 
	 * @return false if the schema could not be created
	 */
	private boolean createSchemasIfNotExist() {
		boolean success = true;
		try {
			final Statement s = getStatement(DBName(),
					StatementKey.SIMPLE);
			s.execute("create schema EXPLOITATION");
		} catch (SQLException e) {
			// Only SQL state X0Y68 is tolerated; any other state logs and makes the result false.
			if (!e.getSQLState().equals("X0Y68")) {
				Rvlog.logger
						.fatal("SQLException (createSchemasIfNotExist) : " + e.getMessage());
				success = false;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}
		return success;
	}

	private boolean createTablesIfNotExist() {
		boolean success = true;
		Statement s = getStatement(DBName(), StatementKey.SIMPLE);
		// Re-running on an existing database is expected: SQL state X0Y32 from an existing table
		// is tolerated, while other failures set the result to false.
		String sql = "CREATE TABLE EXPLOITATION.DEUSER(ID INT NOT NULL, NAME VARCHAR(100), LOGIN VARCHAR(50), PASSWORD VARCHAR(50), PRIMARY KEY (ID) )";
		try {
			s.execute(sql);
		} catch (SQLException e) {
			if (!e.getSQLState().equals("X0Y32")) {
				Rvlog.logger
						.fatal("SQLException (createTablesIfNotExist) : " + e.getMessage());
				success = false;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}

		// The DE, group, item and locator tables are created by their own helper classes between
		// DEUSER and MAXID.
		RvDatabaseDE.createTable(this, DBName());
		RvDatabaseDEGroup.createTable(this, DBName());
		RvDatabaseDEItem.createTable(this, DBName());
		RvDatabaseLocator.createTable(this, DBName());

		// This column order is the one the CREATE_MAXID_ROW insert relies on.
		sql = "CREATE TABLE EXPLOITATION.MAXID(ID INT NOT NULL, IDDE INT NOT NULL, IDCONSTITUANT INT NOT NULL, IDGROUP INT NOT NULL, IDDEITEM INT NOT NULL, IDUSER INT NOT NULL, PRIMARY KEY (ID) )";
		try {
			s.execute(sql);
		} catch (SQLException e) {
			if (!e.getSQLState().equals("X0Y32")) {
				Rvlog.logger
						.fatal("SQLException (createTablesIfNotExist) : " + e.getMessage());
				success = false;
			}
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			success = false;
		}
		return success;
	}

	@Override
	public Object getItem(int id) {
		// Returns null when the query fails, no row matches, or building or closing fails; only
		// the first row is turned into an item.
		Object newItem = null;
		final ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(this, DBName(),
				"ID", id, FieldType.INT, false);
		if (rs == null) {
			return null;
		}
		try {
			if (rs.next()) {
				final RvConfigurationManager currentRecord = RvDatabaseDEItem
						.getCurrentRecord(rs);
				newItem = RvDEItemLegacyManager
						.createSingleItemInstanceFromRecord(currentRecord, m_project);
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
			return null;
		}

		try {
			rs.close();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
			return null;
		}
		return newItem;
	}

	@Override
	public String getItemSpecificData(int id) {
		// Selects only the SPECIFICDATA column for the given ID.
		final ResultSet rs = RvDatabaseTableHelper.getContentTable(this, DBName(),
				"EXPLOITATION", "DEITEM", "SPECIFICDATA", "ID", Integer.valueOf(id),
				FieldType.INT, false, "ID");
		if (rs == null) {
			return null;
		}
		try {
			// On the success path the set is closed before returning the first row's value; every
			// other path falls through to the close below and returns null.
			if (!rs.isClosed()) {
				if (rs.next()) {
					final String s = rs.getString(1);
					rs.close();
					return s;
				}
			}
		} catch (SQLNonTransientConnectionException e) {
			Rvlog.logger.fatal("Exception (getContentDEItemSpecificData) for item of id "
					+ id + " : " + e.getMessage());
			Rvlog.logger.fatal(Rvlog.toString(e));
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (getContentDEItemSpecificData) for item of id "
					+ id + " : " + e.getMessage());
			Rvlog.logger.fatal(Rvlog.toString(e));
		}
		try {
			rs.close();
		} catch (Exception e) {
			Rvlog.logger.fatal("Cannot close ResultSet (getContentDEItemSpecificData) for item of id "
					+ id + " : " + e.getMessage());
		}
		return null;
	}

	public List<RvDEItem> getAllItems(int idde, RvTask task,
			int dedicatedTaskProgression) {
		final List<RvDEItem> itemLst = new ArrayList<>();
		// The count is taken first so that an empty DE returns null rather than an empty list;
		// callers must handle both null and a list.
		final int nbItems = RvDatabaseDEItem.getNbItems(this, DBName(), idde);
		if (nbItems == 0) {
			return null;
		}

		String msg = RvTranslation.getString("RvDatabaseManager.nbItemsInDB") + ": "
				+ nbItems;
		Rvlog.logger.info(msg);
		if (task != null) {
			task.setLabelText(msg);
		}

		final ResultSet rs = RvDatabaseDEItem.getContentDEItemTable(this, DBName(),
				"IDDE", idde, FieldType.INT, false);
		if (rs == null) {
			return null;
		}
		int ctr = 0;
		int nbItemsOK = 0;
		try {
			while (rs.next()) {
				final RvConfigurationManager currentRecord = RvDatabaseDEItem
						.getCurrentRecord(rs);
				RvDEItem newItem = null;
				// Throwable is caught per record so one unreadable row does not stop the load; it
				// still advances ctr but not nbItemsOK.
				try {
					newItem = RvDEItemLegacyManager
							.createSingleItemInstanceFromRecord(currentRecord, m_project);
				} catch (Throwable e) {
					Rvlog.logger.error(
							"error in getAllItems trying to read item n\u00b0 " + (ctr + 1));
					Rvlog.logger.error(Rvlog.toString(e));
				}
				if (newItem != null) {
					itemLst.add(newItem);
					++nbItemsOK;
				}
				++ctr;
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}

		try {
			rs.close();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
		}

		msg = RvTranslation.getString("RvDatabaseManager.nbItemsRead") + ": "
				+ nbItemsOK;
		Rvlog.logger.info("[LOAD PROJECT DB] " + msg);
		if (task != null) {
			task.setLabelText(msg);
		}

		// Example: 100 counted and 97 built logs that 3 items could not be processed; the 97 are
		// still returned.
		if (nbItemsOK != nbItems) {
			Rvlog.logger.error(
					"A problem occurred while reading from DB : " + (nbItems - nbItemsOK)
							+ " items couldn't be correctly processed");
		}

		return itemLst;
	}

	public ResultSet getDBLocatorSet() {
		// No filter field or value is passed, so the locator rows are read without a condition on
		// a field.
		return RvDatabaseLocator.getContentLocatorTable(this, DBName(), null,
				null, FieldType.STRING, false);
	}

	@Override
	public List<RvLocator> getAllUserDefinedLocators(
			RvSiteStructure siteStructure) {
		final ArrayList<RvLocator> listLocs = new ArrayList<>();
		final ResultSet rs = getDBLocatorSet();
		// Unlike getUserDefinedLocatorRecords, this method returns an empty list rather than null
		// when no result set is available.
		if (rs == null) {
			return listLocs;
		}
		try {
			while (rs.next()) {
				final RvConfigurationManager currentRecord = RvDatabaseLocator
						.getCurrentRecord(rs);
				final String locname = (String) currentRecord
						.getConfigurationItem("NAME");
				// Stored rows only keep the locator name, which is resolved against the site
				// structure; names not found are logged and skipped.
				final RvLocator loc = siteStructure.getLocator(locname);
				if (loc == null) {
					Rvlog.logger
							.error("getAllVirtualLocators " + locname + " not found!");
					continue;
				}
				listLocs.add(loc);
			}
			return listLocs;
		} catch (Exception ex) {
			Rvlog.logger.fatal("getAllVirtualLocators " + ex.getMessage());
		}
		return listLocs;
	}

	public List<RvConfigurationManager> getUserDefinedLocatorRecords() {
		final ResultSet rs = getDBLocatorSet();
		if (rs == null) {
			return null;
		}
		final List<RvConfigurationManager> records = new ArrayList<>();

		try {
			while (rs.next()) {
				final RvConfigurationManager currentRecord = RvDatabaseLocator
						.getCurrentRecord(rs);
				// Null records are skipped, so the list may be shorter than the row count.
				if (currentRecord != null) {
					records.add(currentRecord);
				}
			}
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
		}

		try {
			rs.close();
		} catch (Exception e) {
			Rvlog.logger.fatal("Exception (assignDEtoApplicationState) : " + e.getMessage());
		}

		return records;
	}

	/**
	 * Deletes from the database the non transient groups of the list that belong
	 * to this project.
	 */
	@Override
	public void deleteGroups_DUM(List<RvDEItemGroup> groups) {
		if (RvUtil.isNullOrEmpty(groups)) {
			return;
		}

		Rvlog.logger.debug(groups.size() + " groups candidates for deletion");

		final List<Integer> ids = new ArrayList<>();
		// Transient groups and groups of other projects are filtered out before any id is
		// collected.
		for (final RvDEItemGroup grp : groups) {
			if (RvDE.isTransient(grp)) {
				continue;
			}
			if (!RvProjectManager.belongToTheSameProject(grp, this)) {
				continue;
			}
			ids.add((int) grp.id());
		}

		Rvlog.logger.debug(ids.size() + " groups are non transient => should be deleted");

		if (ids == null || ids.size() == 0) {
			return;
		}

		// The DE passed is that of the first list element, even if that group was filtered out, so
		// the list is expected to hold groups of one DE.
		RvDatabaseDEGroup.deleteGroups(this, DBName(), ids, groups.get(0).getDE());

		commitTransaction(m_connectionManager.get(DBName()));

	}

	/**
	 * @param items list of items that shall be deleted from the database (along
	 *              with their attached data) <br>
	 *              The deletion is done by sub lists
	 */
	@Override
	public void deleteDEItems_DUM(List<RvDEItem> items, String DEDirectory) {
		if (RvUtil.isNullOrEmpty(items)) {
			return;
		}

		final List<List<RvDEItem>> subLists = new ArrayList<>();
		List<RvDEItem> currSubLst = new ArrayList<>();
		subLists.add(currSubLst);
		// A new sub list starts only once the current one exceeds splitSize, so each sub list
		// holds up to 10001 items; 25000 items give sub lists of 10001, 10001 and 8998.
		final int splitSize = 10000;
		for (final RvDEItem item : items) {
			if (!isFakeOrTransiant(item) && RvProjectManager.belongToTheSameProject(item, this)) {
				if (currSubLst.size() > splitSize) {
					currSubLst = new ArrayList<>();
					subLists.add(currSubLst);
				}
				currSubLst.add(item);
			}
		}
		for (final List<RvDEItem> subLst : subLists) {
			final List<Integer> ids = new ArrayList<>();
			for (final RvDEItem item : subLst) {
				// Ids are filtered again so that only stored items of this project reach the
				// delete.
				if (isFakeOrTransiant(item)) {
					continue;
				}
				if (RvProjectManager.belongToTheSameProject(item, this)) {
					ids.add((int) item.id());
				}
			}
			RvDatabaseDEItem.deleteDEItems(this, DBName(), ids);
			deleteAttachedData(items, DEDirectory);
		}
		// One commit covers the deletes of every sub list.
		commitTransaction(m_connectionManager.get(DBName()));
	}

	private void deleteAttachedData(List<RvDEItem> items, String DEDirectory) {
		if (RvUtil.isNullOrEmpty(items) || RvUtil.isNullOrEmpty(DEDirectory)) {
			return;
		}
		final File dir = new File(DEDirectory);
		if (!RvUtilFile.isExistingDirectory(dir.toPath())) {
			return;
		}
		final File[] allFilesAndDirs = dir.listFiles();
		final Map<String, File> mapFiles = new HashMap<>();
		// File and directory names are indexed lower-cased and trimmed so that lookups ignore case
		// and surrounding spaces.
		for (final File fileEntry : allFilesAndDirs) {
			mapFiles.put(fileEntry.getName().toLowerCase().trim(), fileEntry);
		}
		for (final RvDEItem item : items) {
			if (isFakeOrTransiant(item)) {
				continue;
			}
			// An entry named after the item id is deleted first, e.g. a file or directory named
			// 4521 for item 4521.
			String keyStr = String.valueOf(item.id()).toLowerCase();
			File fileOrDirToDelete = mapFiles.get(keyStr);
			if (fileOrDirToDelete != null) {
				RvUtilFile.deleteFileOrDirectory(fileOrDirToDelete);
			}

			// The attached file name, when set, is matched the same way and deleted too.
			final String attachedFn = item.attachedFileName();
			if (RvUtil.isNullOrEmpty(attachedFn)) {
				continue;
			}
			keyStr = attachedFn.toLowerCase().trim();
			fileOrDirToDelete = mapFiles.get(keyStr);
			if (fileOrDirToDelete != null) {
				RvUtilFile.deleteFileOrDirectory(fileOrDirToDelete);
			}
		}
	}

	private boolean isFakeOrTransiant(@NotNull RvDEItem item) {
		// Id 0 is treated like transient: such items are never read from or written to the
		// database by this class.
		if (RvDE.isTransient(item) || item.id() == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean locatorExists(RvLocator locator) {
		if (!RvProjectManager.belongToTheSameProject(locator, this)) {
			return false;
		}
		// Locators of another project are reported as absent without querying.
		return RvDatabaseLocator.locatorExists(this, DBName(), locator);
	}

	@Override
	public void updatePartialLocator(RvLocator locator, String fieldToUpdate) {
		if (locator == null) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(locator, this)) {
			return;
		}
		final List<String> fieldsToUpdate = new ArrayList<>();
		// Single-field form: wraps the field in a list and delegates to the list form.
		fieldsToUpdate.add(fieldToUpdate);
		updatePartialLocator(locator, fieldsToUpdate);
	}

	@Override
	public void updatePartialLocator(RvLocator locator,
			List<String> fieldsToUpdate) {
		if (locator == null || fieldsToUpdate == null) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(locator, this)) {
			return;
		}
		final RvConfigurationManager mgr = new RvConfigurationManager();
		// Each field name maps to the locator's value for that field as produced by
		// RvDatabaseLocator.toString; one partial update then carries all of them.
		for (final String dbFieldName : fieldsToUpdate) {
			mgr.setConfigurationItem(dbFieldName,
					RvDatabaseLocator.toString(locator, dbFieldName));
		}
		RvDatabaseLocator.updatePartialLocator(this, DBName(), locator, mgr);
		commitTransaction(m_connectionManager.get(DBName()));
	}

	public boolean commitTransaction() {
		// Commits the connection registered under DBName(); any exception, including one from a
		// missing connection, is logged and reported as false.
		final Connection conn = m_connectionManager.get(DBName());
		try {
			conn.commit();
		} catch (Exception e) {
			Rvlog.logger
					.fatal("Exception (commitTransaction) : " + e.getMessage());
			return false;
		}
		return true;
	}

	@Override
	public void updatePartialGroup(RvDEItemGroup g, String fieldToUpdate,
			boolean bCommit) {
		if (g == null) {
			return;
		}
		if (RvDE.isTransient(g)) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(g, this)) {
			return;
		}
		final List<String> fieldsToUpdate = new ArrayList<>();
		fieldsToUpdate.add(fieldToUpdate);
		// Delegates with a one-field list, passing bCommit through.
		updatePartialGroup(g, fieldsToUpdate, bCommit);
	}

	@Override
	public void updatePartialGroup(RvDEItemGroup g,
			List<String> fieldsToUpdate, boolean bCommit) {
		if (g == null || fieldsToUpdate == null) {
			return;
		}
		if (RvDE.isTransient(g)) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(g, this)) {
			return;
		}

		final RvConfigurationManager mgr = new RvConfigurationManager();
		for (final String dbFieldName : fieldsToUpdate) {
			// Field values are built from the group by RvDatabaseDEGroup.toString and written in
			// one partial update.
			mgr.setConfigurationItem(dbFieldName,
					RvDatabaseDEGroup.toString(g, dbFieldName));
		}
		RvDatabaseDEGroup.updatePartialDEGroup(this, DBName(), g, mgr);

		// With bCommit false the change stays pending until a later commit on the same connection.
		if (bCommit) {
			commitTransaction(m_connectionManager.get(DBName()));
		}
	}

	public void updatePartialDEItem(RvDEItemEvent e, String fieldToUpdate) {
		if (e == null) {
			return;
		}
		// Light operations never reach the database.
		if (e.isLightOperation()) {
			return;
		}
		if (e.item() == null || e.item().id() == 0) {
			return;
		}
		if (RvDE.isTransient(e.item())) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(e.item(), this)) {
			return;
		}
		// Filters on the event, then goes through the private overload, which repeats the item
		// checks before the list form does.
		updatePartialDEItem(e.item(), fieldToUpdate);
	}

	private void updatePartialDEItem(RvDEItem item, String fieldToUpdate) {
		if (item == null) {
			return;
		}
		if (isFakeOrTransiant(item)) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}

		final List<String> fieldsToUpdate = new ArrayList<>();
		fieldsToUpdate.add(fieldToUpdate);
		// Wraps the single field in a list for the list form, which commits.
		updatePartialDEItem(item, fieldsToUpdate);
	}

	@Override
	public void updatePartialDEItem(RvDEItem item, List<String> fieldsToUpdate) {
		if (item == null || fieldsToUpdate == null) {
			return;
		}
		if (isFakeOrTransiant(item)) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(item, this)) {
			return;
		}

		final RvConfigurationManager mgr = new RvConfigurationManager();
		// Each requested column gets the item's value as formatted by RvDatabaseDEItem.toString,
		// then one partial update and commit follow.
		for (final String dbFieldName : fieldsToUpdate) {
			mgr.setConfigurationItem(dbFieldName,
					RvDatabaseDEItem.toString(item, dbFieldName));
		}
		RvDatabaseDEItem.updatePartialDEItem(this, DBName(), item, mgr);

		commitTransaction(m_connectionManager.get(DBName()));
	}

	@Override
	public void updatePartialDEItems(List<RvDEItem> items, RvConfigurationManager mgr) {
		if (items == null) {
			return;
		}

		final List<RvDEItem> itemsInDB = new ArrayList<>();
		for (final RvDEItem item : items) {
			// Fake or transient items are skipped, but a single item of another project ends the
			// call before any update is made.
			if (isFakeOrTransiant(item)) {
				continue;
			}
			if (!RvProjectManager.belongToTheSameProject(item, this)) {
				return;
			}
			itemsInDB.add(item);
		}

		// The same field set in mgr is applied to every kept item, followed by one commit.
		RvDatabaseDEItem.updatePartialDEItems(this, DBName(), itemsInDB, mgr);

		commitTransaction(m_connectionManager.get(DBName()));
	}

	public void dump(String filename) {
		// Column name and type pairs, in table order, for the two tables dumped directly here.
		final String dbFieldNamesDEUSER[] = { "ID", "INT NOT NULL", "NAME", "VARCHAR(100)",
				"LOGIN", "VARCHAR(50)", "PASSWORD", "VARCHAR(50)" };

		final String dbFieldNamesMAXID[] = { "ID", "INT NOT NULL", "IDDE", "INT NOT NULL",
				"IDCONSTITUANT", "INT NOT NULL", "IDGROUP", "INT NOT NULL", "IDDEITEM",
				"INT NOT NULL", "IDUSER", "INT NOT NULL" };

		// Both resources are closed by try-with-resources; any Throwable while dumping is logged
		// and not rethrown.
		try (XSSFWorkbook wb = new XSSFWorkbook();
				FileOutputStream os = new FileOutputStream(new File(filename))) {

			RvDatabaseTableHelper.dumTable(this, DBName(), "EXPLOITATION", "DEUSER",
					dbFieldNamesDEUSER, wb);
			RvDatabaseTableHelper.dumTable(this, DBName(), "EXPLOITATION", "MAXID",
					dbFieldNamesMAXID, wb);

			RvDatabaseDE.dumTable(this, DBName(), wb);
			RvDatabaseDEGroup.dumTable(this, DBName(), wb);
			RvDatabaseDEItem.dumTable(this, DBName(), wb);
			RvDatabaseLocator.dumTable(this, DBName(), wb);

			// The workbook is written once, after every table has been added as a sheet.
			wb.write(os);
		} catch (Throwable e) {
			Rvlog.logger.error("error in dump");
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	public static boolean dumpDatabase(Path DBDir, String DBName, Path exportDir,
			String exportFilename) {
		// A manager with no project is built just for the dump, and the connection is established
		// only when none is registered under DBName.
		final RvDatabaseManager databaseManager = new RvDatabaseManager(null, DBName,
				DBDir.toString());
		if (!databaseManager.isDBConnectionAlive(DBName)) {
			databaseManager.establishDBConnection();
		}
		final File f = exportDir.toFile();
		if (!f.exists()) {
			if (!f.mkdirs()) {
				final String errorMessage = "Can't create export folder: "
						+ f.getAbsolutePath();
				Rvlog.logger.error(errorMessage);
				return false;
			}
		}
		// The export file is exportFilename plus ".xlsx" inside exportDir; true is returned once
		// the dump was attempted, since dump reports failures only in the log.
		final Path exportPath = Paths.get(exportDir.toString(), exportFilename + ".xlsx");
		Rvlog.logger
				.debug("DUMPING USER DB CONTENT TO " + exportPath.toFile().getAbsolutePath());
		databaseManager.dump(exportPath.toFile().getAbsolutePath());
		Rvlog.logger.debug("DUMPING DONE");
		return true;
	}

	public static void main(String[] args) {
		final String DBDirStr = "C:\\Users\\Example\\AppData\\Local\\MYSURVEY_DATA\\SampleProject\\EXAMPLE\\DATABASES";
		final String DBName = "MSDB";
		final String exportDirStr = "C:\\Users\\Example\\AppData\\Local\\MYSURVEY_DATA\\SampleProject\\EXAMPLE\\EXPORTS";
		final String exportFilename = "exportDB";
		// Runs dumpDatabase with fixed local paths, database name and export name.
		dumpDatabase(new File(DBDirStr).toPath(), DBName, new File(exportDirStr).toPath(),
				exportFilename);
		Rvlog.logger.debug("DONE");
	}

	@Override
	public void onEventItem(RvDEItemEvent e) {
		// Items that are null, transient, of another project or part of a light operation are
		// ignored before the event type is looked at.
		if (e.item() == null) {
			return;
		}
		if (RvDE.isTransient(e.item())) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(e.item(), this)) {
			return;
		}
		if (e.isLightOperation()) {
			return;
		}
		switch (e.type()) {
		case CREATE_MODE_TERMINATED: {
			// userData carries the abort flag; only a completed creation is stored.
			final Boolean bAbortCreation = (Boolean) e.userData();
			if (!bAbortCreation) {
				ResultSet rs = null;
				Statement s = getStatement(DBName(), StatementKey.SIMPLE);
				// The item is inserted only if no row with its id exists yet, so a repeated event
				// does not insert it twice.
				final String sql = "SELECT ID FROM EXPLOITATION.DEITEM WHERE ID=" + e.item().id();
				try {
					rs = s.executeQuery(sql);
				} catch (Exception e2) {
					Rvlog.logger.fatal("Exception (createModeTerminated) : " + e2.getMessage());
				}
				boolean bItemAlreadyExists = true;
				if (rs == null) {
					bItemAlreadyExists = false;
				} else {
					try {
						if (!rs.next()) {
							bItemAlreadyExists = false;
						}
					} catch (Exception e2) {
						Rvlog.logger.debug(Rvlog.toString(e2));
					}
				}
				if (bItemAlreadyExists) {
					return;
				}
				Rvlog.logger
						.debug("createModeTerminated : inserting item with id = " + e.item().id());
				RvDatabaseDEItem.insertDEItem(this, DBName(), e.item());

				// The counter is raised by one rather than set to the item's id: stored 1500
				// becomes 1501 whatever the item's id is.
				final int currMaxId_deitem = getMaxId(DBName(), "IDDEITEM", 0);
				final int newMaxId_deitem = currMaxId_deitem + 1;
				setMaxId(DBName(), "IDDEITEM", 0, newMaxId_deitem);

				commitTransaction(m_connectionManager.get(DBName()));
			}

			break;
		}
		case ITEM_DELETED: {
			// The DE directory is taken from the DE of the item's group structure node; without a
			// node nothing is deleted.
			final RvGroupStructureNode gsNode = e.item().getGroup() != null
					? e.item().getGroup().getGroupStructureNode() : null;
			if (gsNode == null) {
				return;
			}
			final RvDE concernedDE = gsNode.relatedDE();
			final String DEDirectory = concernedDE != null ? concernedDE.DEDirectory() : null;

			// The single item is wrapped in a list to reuse the batch delete, which also removes
			// attached files and commits.
			ArrayList<RvDEItem> items = new ArrayList<>();
			items.add(e.item());
			deleteDEItems_DUM(items, DEDirectory);
			items.clear();
			items = null;
			break;
		}
		case ITEM_GROUP_MODIFIED:
			updatePartialDEItem(e, "GROUPID");
			break;
		case STRUCTURE_MODIFIED:
		case VERTEX_INSERTED:
		case VERTEX_REMOVED:
		case MATRIX_MODIFIED: {
			// Structural changes rewrite the whole item row unless the item flags the change as
			// light.
			if (e.item().isStructureModifLight()) {
				return;
			}
			RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
			commitTransaction(m_connectionManager.get(DBName()));
			break;
		}
		case APPEARANCE_MODIFIED:
		case TRANSPARENCY_MODIFIED:
		case DISPLAY_OVERLAY_NAME_MODIFIED:
		case DISPLAY_OVERLAY_COMMENTS_MODIFIED:
		case SPECIFIC_DATA_MODIFIED:
			// All of these display-related changes are persisted through the single SPECIFICDATA
			// column.
			updatePartialDEItem(e, "SPECIFICDATA");
			break;
		case ATTACHED_FILE_MODIFIED:
			updatePartialDEItem(e, "ATTACHEDFILE");
			break;
		case COMMENTS_MODIFIED:
			updatePartialDEItem(e, "COMMENTS");
			break;
		case DRAWN_ON_3D_MODIFIED:
			updatePartialDEItem(e, "DISPLAYEDIN3D");
			break;
		case DRAWN_ON_TOP_VIEW_MODIFIED:
			updatePartialDEItem(e, "DISPLAYEDINTOPVIEW");
			break;
		case DRAWN_ON_POV_MODIFIED:
			updatePartialDEItem(e, "DISPLAYEDINPOVVIEW");
			break;
		case IS_PICKING_CONTRIBUTOR_MODIFIED:
			// Both picking events update the same PICKINGCONTRIBUTOR column.
			updatePartialDEItem(e, "PICKINGCONTRIBUTOR");
			break;
		case PICKING_CONTRIBUTOR_MODIFIED:
			updatePartialDEItem(e, "PICKINGCONTRIBUTOR");
			break;
		case CREATOR_ID_MODIFIED:
			updatePartialDEItem(e, "CREATORID");
			break;
		case NAME_MODIFIED:
			updatePartialDEItem(e, "NAME");
			break;
		case CONSTITUANT_MODIFIED:
			updatePartialDEItem(e, "CONSTITUANTID");
			break;
		case SRC_LOCATOR_NAME_MODIFIED:
			updatePartialDEItem(e, "SRCLOCATORNAME");
			break;
		case HYPERLINK_MODIFIED:
			updatePartialDEItem(e, "HYPERLINK");
			break;
		case SITE_STRUCTURE_NODE_PATH_MODIFIED:
			updatePartialDEItem(e, "SITENODEPATH");
			break;
		case METADATA_SET_MODIFIED:
			updatePartialDEItem(e, "METADATA");
			break;
		case DATE_LAST_MODIFIED: {
			// A last-modified-date change rewrites the full row, under the same light check as the
			// structural events.
			if (e.item().isStructureModifLight()) {
				return;
			}
			RvDatabaseDEItem.updateDEItem(this, DBName(), e.item());
			commitTransaction(m_connectionManager.get(DBName()));
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void activeGroupModified(RvDEEvent e) {
		// The whole DE row is rewritten and committed, which stores its active group.
		if (e.de() == null) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(e.de(), this)) {
			return;
		}
		RvDatabaseDE.updateDE(this, DBName(), e.de());
		commitTransaction(m_connectionManager.get(DBName()));
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent e) {
		if (e == null) {
			return;
		}
		// Light operations are ignored; any exception from the cases below is caught and logged at
		// the end.
		if (e.isLightOperation()) {
			return;
		}
		try {
			switch (e.type()) {
			case GROUP_COLOR_MODIFIED: {
				final List<RvDEItemGroup> concernedGroups = e.getConcernedGroups();
				if (RvUtil.isNullOrEmpty(concernedGroups)) {
					return;
				}
				boolean bSomethingWasDone = false;
				// Transient groups and groups of other projects are skipped; the commit happens
				// only if at least one group was written.
				for (final RvDEItemGroup group : concernedGroups) {
					if (RvDE.isTransient(group)) {
						continue;
					}
					if (!RvProjectManager.belongToTheSameProject(group, this)) {
						continue;
					}
					RvDatabaseDEGroup.updateDEItemGroup(this, DBName(), group);
					bSomethingWasDone = true;
				}
				if (bSomethingWasDone) {
					commitTransaction(m_connectionManager.get(DBName()));
				}
				break;
			}
			case GROUP_MODIFIED_LIGHT: {
				final RvGroupStructureNode gsnode = e.getGroupStructureNode();
				final RvDEItemGroup group = gsnode != null ? gsnode.getItemGroup() : null;
				// updateGroup itself returns on a null group.
				updateGroup(group);
				break;
			}
			case GROUP_REMOVED: {
				final RvGroupStructureNode gsnode = e.getGroupStructureNode();
				final RvDEItemGroup group = gsnode != null ? gsnode.getItemGroup() : null;
				if (gsnode == null || group == null) {
					return;
				}
				if (RvDE.isTransient(group)) {
					return;
				}
				if (!RvProjectManager.belongToTheSameProject(group, this)) {
					return;
				}
				// The group is deleted using its own DE and committed at once.
				RvDatabaseDEGroup.deleteGroup(this, DBName(), (int) group.id(),
						group.getDE());
				commitTransaction(m_connectionManager.get(DBName()));
				break;
			}
			case MATRIX_MODIFIED: {
				final RvGroupStructureNode gsnode = e.getGroupStructureNode();
				if (gsnode == null) {
					return;
				}
				Rvlog.logger.debug("Apply MATRIX_MODIFIED to all items recursively...");
				final StopWatch sw = new StopWatch();
				// Every item of the group and its subgroups is rewritten with all DEItemFields;
				// map runs for each item before reduce combines the flags, so r is true when any
				// single update reported true.
				final boolean r = gsnode.getItemGroup().itemStreamRecursive().map(item -> {
					/** update the item. **/
					final EnumSet<RvDatabaseDEItem.DEItemFields> fieldsSet = EnumSet
							.allOf(RvDatabaseDEItem.DEItemFields.class);
					final Map<RvDatabaseDEItem.DEItemFields, Object> fieldsMap = RvDatabaseDEItem
							.getFieldsFromItem(item, fieldsSet);
					return RvDatabaseTableHelper.updateRecordItem(this, DBName(), "DEITEM",
							RvDatabaseDEItem.DEItemFields.ID, fieldsMap);
				}).reduce(false, (first, second) -> first || second);
				sw.reset("MATRIX_MODIFIED was slow", 500L);
				Rvlog.logger.debug("MATRIX_MODIFIED DONE.");
				/** Commit only if something was updated. **/
				if (r) {
					commitTransaction(m_connectionManager.get(DBName()));
				}
				// After the database work, the group's dispatchBB is called whether or not
				// anything was committed.
				final RvDEItemGroup group = gsnode.getItemGroup();
				group.dispatchBB();
				break;
			}
			default:
				break;
			}
		} catch (Exception e1) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}

	public void updateGroup(RvDEItemGroup group) {
		if (group == null) {
			return;
		}
		if (RvDE.isTransient(group)) {
			return;
		}
		if (!RvProjectManager.belongToTheSameProject(group, this)) {
			return;
		}
		// Rewrites the full group row and commits at once.
		RvDatabaseDEGroup.updateDEItemGroup(this, DBName(), group);
		commitTransaction(m_connectionManager.get(DBName()));
	}
}
