/*
 * Checks a file-backed database made in a JUnit temporary folder. A new database is opened, users
 * are created once and looked up both ways, and empty DEs get consecutive ids. Records and
 * counters must survive a shutdown and a reopen, and copying a DE must not stop a later empty DE
 * from getting its own default group. Each test opens its own named database, uses DBName() as the
 * key for every later call, and calls shutdownDatabase in a finally block so it runs even when an
 * assertion fails.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RvDatabaseManagerTest {

	@TempDir
	Path m_dir;

	@Test
	void newDatabaseGetsItsTablesAndStoresUsersAndDEs() {
		RvDatabaseManager db = new RvDatabaseManager(null, "TESTDB", m_dir.toString());
		Connection conn = db.establishDBConnection();
		assertNotNull(conn);
		String key = db.DBName();
		try {
			assertTrue(db.isDBConnectionAlive(key));
			// The user name holds an apostrophe, so it must reach the SQL statements without
			// breaking them, in the insert as in both lookups.
			db.createUserIfNeeded(key, "o'brien");
			int id = db.getUserId(key, "o'brien");
			assertTrue(id > 0);
			assertEquals("o'brien", db.getUserName(key, id));
			// A second call with the same name adds no user: the id found afterwards is still the
			// first one.
			db.createUserIfNeeded(key, "o'brien");
			assertEquals(id, db.getUserId(key, "o'brien"));
			// An unknown name gives -1 rather than an exception.
			assertEquals(-1, db.getUserId(key, "nobody"));

			int de = db.createEmptyDE(key, "Second");
			// Above 1 because id 1 already exists before the test creates any DE; the copy test
			// relies on this when it copies DE 1.
			assertTrue(de > 1);
			// DE ids are consecutive: the next empty DE gets de + 1.
			assertEquals(de + 1, db.createEmptyDE(key, "Third"));
		} finally {
			db.shutdownDatabase(key);
		}
	}

	@Test
	void reopenedDatabaseKeepsItsRecordsAndCounters() {
		RvDatabaseManager db = new RvDatabaseManager(null, "REOPENDB", m_dir.toString());
		assertNotNull(db.establishDBConnection());
		db.createUserIfNeeded(db.DBName(), "alice");
		int de = db.createEmptyDE(db.DBName(), "Kept");
		db.shutdownDatabase(db.DBName());

		RvDatabaseManager again = new RvDatabaseManager(null, "REOPENDB", m_dir.toString());
		assertNotNull(again.establishDBConnection());
		try {
			assertTrue(again.getUserId(again.DBName(), "alice") > 0);
			// The DE counter is read back from the stored database rather than restarting: the
			// first DE made after the reopen gets de + 1.
			assertEquals(de + 1, again.createEmptyDE(again.DBName(), "Next"));
		} finally {
			again.shutdownDatabase(again.DBName());
		}
	}

	@Test
	void anEmptyDECreatedAfterACopyGetsADefaultGroupOfItsOwn() throws Exception {
		RvDatabaseManager db = new RvDatabaseManager(null, "COPYDB", m_dir.toString());
		assertNotNull(db.establishDBConnection());
		String key = db.DBName();
		try {
			assertTrue(db.createCopyDE(key, 1, "Copy", m_dir.toString()) > 1);
			int de = db.createEmptyDE(key, "Empty");
			// rs.next() being true shows that the new empty DE has a row in its own group table,
			// not only the rows copied along with DE 1.
			ResultSet rs = RvDatabaseDEGroup.getContentDEGroupTable(db, key, de, false);
			assertTrue(rs.next());
			rs.close();
		} finally {
			db.shutdownDatabase(key);
		}
	}
}
