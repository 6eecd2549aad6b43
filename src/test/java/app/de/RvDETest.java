/*
 * Exercises RvDE's group bookkeeping and its database connection without a window. The first test
 * moves a point into the recycle bin system group and checks that the bin sits at the top level.
 * It then rebuilds groups the way a database load hands them over, as records holding each group
 * and its father id. The second test opens a database under a temporary directory, creates a user
 * and expects the connection to close.
 */
package app.de;

import static org.junit.jupiter.api.Assertions.*;

import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import database.RvDatabaseHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import object.obj3d.points.RvPointItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.RvSystemDef.SystemGroup;
import util.orga.RvConfigurationManager;

class RvDETest {

	@TempDir
	Path m_dir;

	/**
	 * Builds one row as RvDE.load takes it: the group under the key GROUP and its father id under
	 * FATHERID, narrowed to int; the root row below is given father id 0.
	 */
	private static RvConfigurationManager record(RvDEItemGroup group, long idFather) {
		RvConfigurationManager record = new RvConfigurationManager();
		record.setConfigurationItem("GROUP", group);
		record.setConfigurationItem("FATHERID", (int) idFather);
		return record;
	}

	/**
	 * Makes a group as if read back: createGroup gives the name, then the id and system group id
	 * are forced, so other records can name it as their father.
	 */
	private static RvDEItemGroup group(long id, String name, SystemGroup system) {
		RvDEItemGroup group = RvDE.createGroup(name);
		group.setIdForced_DUM(id);
		group.setSystemGroupId_DUM(system.id());
		return group;
	}

	@Test
	void trashedItemIsInTheRecycleBinShownAtTheTopLevel() {
		RvProject project = new RvProject("trash", Paths.get("target", "trash"), false);
		RvDE de = new RvDE(null, project);
		RvPointItem point = new RvPointItem(null, project);
		de.getDefaultGroup().linkItemToGroup_DUM(point);
		assertFalse(point.isInRecycleBin());

		RvDEItemGroup bin = de.getSystemGroup_createIfNeeded(SystemGroup.RecycleBin);
		assertTrue(RvDE.moveItem(point, bin.getGroupStructureNode()));
		assertTrue(point.isInRecycleBin());
		assertNull(bin.getParent(), "the bin has no parent group");
		assertTrue(de.getGroupStructure().root().children().contains(bin.getGroupStructureNode()), "the bin is shown under the root");
		assertSame(bin, de.getSystemGroup_createIfNeeded(SystemGroup.RecycleBin));

		// read back from the database, where it was stored under the root
		RvDEItemGroup root = group(1, "DEFAULT", SystemGroup.NULL);
		root.setDefaultGroup_DUM(true);
		RvDEItemGroup binRead = group(2, SystemGroup.RecycleBin.groupName(), SystemGroup.RecycleBin);
		RvDEItemGroup user = group(3, "walls", SystemGroup.NULL);
		RvDE deRead = new RvDE(null, project);
		// The bin's record and the walls record both name the root (id 1) as father, yet the load
		// must leave the bin without a parent while walls is linked to the root.
		deRead.load(List.of(record(root, 0), record(binRead, 1), record(user, 1)), null, null, null, 0);
		assertNull(binRead.getParent());
		assertSame(root, user.getParent());
		assertSame(binRead, deRead.getExistingItemGroup(SystemGroup.RecycleBin));
	}

	@Test
	void theUserCreatedWhenTheItemsLoadIsCommittedSoTheDatabaseClosesAtQuit() {
		// as RvProject.loadDE opens the database and then creates its user
		RvDE de = new RvDE(null, null);
		de.setDatabaseManager("USERDB", m_dir.toString());
		assertTrue(de.establishDBConnection());
		de.createUserIfNeeded("bob");

		// The test passes only if closeConnection returns true after the user was created on the
		// open connection.
		assertTrue(RvDatabaseHelper.closeConnection(de.databaseManager().getConnection(de.DBName())));
	}
}
