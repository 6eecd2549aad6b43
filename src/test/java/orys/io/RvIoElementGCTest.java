package orys.io;

import static org.junit.jupiter.api.Assertions.*;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.HeadlessProject;
import app.project.MySurveyProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;
import orys.orga.RvDUS;

import util.gen.RvBoundingBox;
import util.orga.RvConfigurationManager;

/**
 * The import of an anchor file of a plate, a rail and a sleeve, as the anchor plates frame makes it:
 * each element becomes its item, with its box, in the nodes of the model octree that the 3D views
 * draw from.
 */
class RvIoElementGCTest
{
	@Test
	void plateRailAndSleeveAreImportedIntoTheModelOctree(@TempDir Path dir) throws Exception
	{
		MySurveyProject project = HeadlessProject.get();
		RvConfigurationManager config = new RvConfigurationManager();
		config.readXML(getClass().getResource("/PROGRAMDATA/CONFIG_DAC.xml"));
		RvDUS.set(config);
		Path file = Files.writeString(dir.resolve("anchors.xml"), """
				<ELEMENTS>
				  <PLATINE name="PL-1" U="1 0 0" V="0 0 1" CENTER="1 2 1.5" lengthU="0.3" lengthV="0.3" lengthVInt="0.2" lengthN="0.02">
				    <METADATA key="famille">PLATINE ANCRAGE</METADATA></PLATINE>
				  <PLATINE name="RA-1" U="1 0 0" V="0 0 1" CENTER="2 2 1.5" lengthU="1" lengthV="0.05" lengthVInt="0.03" lengthN="0.03">
				    <METADATA key="famille">RAIL</METADATA></PLATINE>
				  <SLEEVE name="SL-1" U="1 0 0" V="0 0 1" CENTER="3 2 1.5" lengthU="0.2" lengthV="0.2" lengthVInt="0.2" lengthN="0.3"/>
				</ELEMENTS>
				""");
		RvGroupStructureNode father = project.getDE().getActiveGroup(true).getGroupStructureNode();

		assertEquals(3, new RvIoElementGC(RvAppState.getCurrent(), null).load(file.toString(), father, null));

		List<RvDEItem> items = new ArrayList<>();
		project.getGroupStructure().forAllItems(item -> {
			if (item.getName().endsWith("-1"))
				items.add(item);
		});
		assertEquals(List.of("PL-1", "RA-1", "SL-1"), items.stream().map(RvDEItem::getName).toList());
		assertEquals("RAIL", ((RvPlatineAncrageItem) items.get(1)).detailedFamily());
		// the sleeve's box is its section circle of diameter 0.2
		RvSleeveItem sleeve = (RvSleeveItem) items.get(2);
		RvBoundingBox bb = sleeve.getBoundingBox();
		assertTrue(RvBoundingBox.isValid(bb));
		assertEquals(0.2, bb.lengthMax(), 1e-3);
		for (RvDEItem item : items)
			assertFalse(item.getModelOctreeNodes() == null || item.getModelOctreeNodes().isEmpty(), item.getName() + " is in no node of the model octree");
	}
}
