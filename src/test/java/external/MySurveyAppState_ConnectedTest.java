/*
 * Drives the connected application state with no live connection. An anonymous subclass stubs the
 * status panel, zip loading, path splitting, status messages and connection callbacks, and plugs
 * in a site level view. One test passes look-at arguments with a proxy view whose methods do
 * nothing. The other saves a group holding one closed line as a binary model, puts it into a zip
 * archive in the temporary folder and loads it in rooms mode. It expects one local area and no
 * extracted file left in the folder.
 */
package external;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;
import app.project.RvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;
import object.obj3d.lines.RvLineItem;
import resource.IStreamSupplier;
import tuples.Points.Point3f;
import util.RvSystemDef;
import util.orga.RvConfigurationManager;
import view.sitelevel.RvSiteNodeContainer;

class MySurveyAppState_ConnectedTest {

	@TempDir
	Path m_dir;

	/** The connected program with its site level view, less the parts that talk to the other end. */
	private static MySurveyAppState_Connected connected(RvSiteNodeContainer siteLevelView) {
		// An instance initializer sets the protected m_siteNodeContainer when the object is built,
		// before any test call.
		return new MySurveyAppState_Connected() {
			{ m_siteNodeContainer = siteLevelView; }
			@Override protected Component createStatusPanel() { return null; }
			@Override protected Map<String, IStreamSupplier> LoadZips(Map<String, String> args) { return null; }
			@Override protected String[] splitInputPath(String path) { return null; }
			@Override protected RvSystemDef.SystemGroup getSystemGroup() { return RvSystemDef.SystemGroup.ImportedFiles; }
			@Override protected void getStatusMsg(RvConfigurationManager mgr) {}
			@Override public void onConnectionStateChange(boolean connected, boolean previous) {}
		};
	}

	/** Arguments that only look at a point, with no station, leave the site level view where it is. */
	@Test
	void argumentsWithALookAtPointAndNoStationAreTaken() throws Exception {
		HeadlessProject.get();
		// The dynamic proxy answers every RvSiteNodeContainer call with null, so callWithArgs
		// reaches no real view; a method with a primitive return type would throw on that null.
		MySurveyAppState_Connected as = connected((RvSiteNodeContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RvSiteNodeContainer.class }, (proxy, method, args) -> null));
		// "-lookat" is followed by three coordinates and no station argument.
		assertDoesNotThrow(() -> as.callWithArgs(new String[] { "-lookat", "1", "2", "3" }));
	}

	/** A model loaded in rooms mode makes the items of its archive the local areas of the site. */
	@Test
	void theRoomsOfAnArchiveBecomeTheLocalAreasOfTheSite() throws Exception {
		RvProject project = HeadlessProject.get();
		MySurveyAppState_Connected as = connected(null);
		RvDE de = project.getDE();
		de.connectToCurrentAppState();
		RvDEItemGroup group = de.getActiveGroup(true);
		RvLineItem room = new RvLineItem(null, project);
		// Three points, (0,0,0), (4,0,0) and (4,3,0), with the line then closed, bound a 4 by 3
		// right triangle: one room.
		room.setGeometry_DUM(List.of(new Point3f(0, 0, 0), new Point3f(4, 0, 0), new Point3f(4, 3, 0)));
		room.setCloseLine_DUM(true);
		room.doneCreating_DUM();
		de.processAddItem(room, group.getGroupStructureNode());
		// The group is saved to bytes in MSB format with the file version, and the bytes go
		// straight into the archive with no file in between.
		byte[] msb = RvIoBinaryRV3D.saveBinary(group, true, false, "", m_dir, "rooms", RvUtilFormat.EXT_MSB, RvSystemDef.get_Version_File_MSB(), "complete", as, false, null, false, false, true);
		Path msz = m_dir.resolve("rooms.msz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(msz.toFile()))) {
			// The entry name matches the "ROOMS" argument given to loadMSZ and the file name
			// checked after loading.
			zip.putNextEntry(new ZipEntry("ROOMS.MSB"));
			zip.write(msb);
		}

		assertTrue(as.loadMSZ(msz.toFile(), "rooms", "rooms", "ROOMS", "", "").get());
		assertEquals(1, project.getSiteStructure().getSiteLocalAreaStructure().getAllLocalAreasFlatList().size());
		// No ROOMS.MSB may be left in the folder after loading.
		assertFalse(Files.exists(m_dir.resolve("ROOMS.MSB")));
	}
}
