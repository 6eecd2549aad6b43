package subscriptions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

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
}
