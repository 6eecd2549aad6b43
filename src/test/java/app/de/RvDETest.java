package app.de;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import database.RvDatabaseHelper;

class RvDETest {

	@TempDir
	Path m_dir;

	@Test
	void theUserCreatedWhenTheItemsLoadIsCommittedSoTheDatabaseClosesAtQuit() {
		// as RvProject.loadDE opens the database and then creates its user
		RvDE de = new RvDE(null, null);
		de.setDatabaseManager("USERDB", m_dir.toString());
		assertTrue(de.establishDBConnection());
		de.createUserIfNeeded("bob");

		assertTrue(RvDatabaseHelper.closeConnection(de.databaseManager().getConnection(de.DBName())));
	}
}
