package subscriptions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import util.config.RvConfiguration;

class SubscriptionsManagerTest {

	/**
	 * A subscription read back from the list at a restart, with the id of the group it was read into,
	 * is not loaded until the file is read again: whenProjectsLoaded counts it and tells the user.
	 */
	@Test
	void aSubscriptionReadBackAtARestartIsNotLoaded(@TempDir Path dir) throws Exception {
		Path list = Files.writeString(dir.resolve("Subscriptions.conf"), "HEADER\nUSERNAME::\nHEADER END\nSUBSCRIPTIONS\n"
				+ dir.resolve("Shared.msz") + "::false::5::1797310028923::::Shared\nSUBSCRIPTIONS END\n");

		List<SubscriptionObject> read = SubscriptionsManager.loadSubscriptionConfList(list.toFile(), null);

		assertEquals(5, read.get(0).getImportedGroupID());
		assertFalse(read.get(0).isLoaded(false));
	}

	/**
	 * With loadSharedDataOnLaunch set, the end of the projects' load carries out the pending action of
	 * each kept subscription: one whose file is gone is dropped.
	 */
	@Test
	void theLoadOnLaunchSettingCarriesOutTheActionsOfTheKeptSubscriptions(@TempDir Path dir) throws Exception {
		Path list = Files.writeString(dir.resolve("Subscriptions.conf"), "HEADER\nHEADER END\nSUBSCRIPTIONS\n"
				+ dir.resolve("Gone.msz") + "::false::5::1797310028923::::Gone\nSUBSCRIPTIONS END\n");
		SubscriptionsManager man = new SubscriptionsManager(new MySurveyAppState(), RvConfiguration.getcurrent());
		RvConfiguration.getcurrent().set_loadSharedDataOnLaunch("true");
		man.beforeLoadingProjects(SubscriptionsManager.loadSubscriptionConfList(list.toFile(), null));
		assertEquals(1, man.Count());

		man.whenProjectsLoaded();
		assertEquals(0, man.Count());
	}

	/**
	 * Reloading the projects with fewer subscriptions than the sorted table shows leaves the table
	 * with the new rows only.
	 */
	@Test
	void aReloadWithFewerSubscriptionsShrinksTheTable(@TempDir Path dir) throws Exception {
		Path list = Files.writeString(dir.resolve("Subscriptions.conf"), "HEADER\nHEADER END\nSUBSCRIPTIONS\n"
				+ dir.resolve("A.msz") + "::false::5::1797310028923::::A\n"
				+ dir.resolve("B.msz") + "::false::6::1797310028923::::B\nSUBSCRIPTIONS END\n");
		List<SubscriptionObject> read = SubscriptionsManager.loadSubscriptionConfList(list.toFile(), null);
		SubscriptionsManager man = new SubscriptionsManager(new MySurveyAppState(), RvConfiguration.getcurrent());
		man.beforeLoadingProjects(read);
		man.subscriptions_TableSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.ASCENDING)));
		assertEquals(2, man.subscriptions_Table.getRowCount());

		man.beforeLoadingProjects(read.subList(0, 1));
		assertEquals(1, man.subscriptions_Table.getRowCount());
	}

	/**
	 * With only the others' shares shown and the group filter set to "Not containing", the table
	 * keeps the others' shares whose group name doesn't contain the text.
	 */
	@Test
	void theGroupFilterNotContainingKeepsTheOthersSharesWithoutThatGroupName(@TempDir Path dir) throws Exception {
		StringBuilder list = new StringBuilder("HEADER\nHEADER END\nSUBSCRIPTIONS\n");
		String[][] shares = { { "A1", "Alice", "Walls" }, { "A2", "Alice", "Pipes" }, { "B1", "Bob", "Walls" }, { "B2", "Bob", "Pipes" } };
		for (String[] share : shares) {
			Path file = dir.resolve(share[0] + ".msz");
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
				zip.putNextEntry(new ZipEntry("data"));
				zip.setComment("GROUPNAME:: " + share[2] + "\r\nSHAREUSER:: " + share[1] + "\r\n");
			}
			list.append(file).append("::false::0::1797310028923::::").append(share[2]).append('\n');
		}
		Path conf = Files.writeString(dir.resolve("Subscriptions.conf"), list + "SUBSCRIPTIONS END\n");
		SubscriptionsManager man = new SubscriptionsManager(new MySurveyAppState(), RvConfiguration.getcurrent());
		man.beforeLoadingProjects(SubscriptionsManager.loadSubscriptionConfList(conf.toFile(), null));

		man.filterRowsResults("Alice", "Walls", true, false);

		assertEquals(1, man.subscriptions_TableSorter.getViewRowCount());
		assertEquals("B2.msz", man.getRecord(man.subscriptions_TableSorter.convertRowIndexToModel(0)).getPath().getFileName().toString());
	}
}
