package subscriptions;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
}
