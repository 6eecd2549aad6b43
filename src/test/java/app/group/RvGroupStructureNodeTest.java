/*
 * Round-trips a group with a child group through the binary RV3D buffer. A Building group with a
 * colour and comments, and with a Pipes child, is written by getBufferBinaryRV3D. The buffer is
 * then parsed by RvLoaderBinaryRV3D into a separate structure. The copy must keep its name, colour
 * and comments, hang under the destination root and still have its child.
 */
package app.group;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItemGroup;

import io.CountingDataInputStream;
import io.rv3d.ParamsLoader;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D;

class RvGroupStructureNodeTest {

	/**
	 * Groups read back from a file (a copy, an import, an animated object of the planning) keep
	 * their name, colour and comments, and their child groups.
	 */
	@Test
	void groupsReadFromAFileKeepTheirFieldsAndChildren() throws Exception {
		RvGroupStructure source = new RvGroupStructure(false, null);
		RvGroupStructureNode building = RvGroupStructureNode.createGroup(null, "Building", source.root(), false, false, new Date());
		building.getItemGroup().setColor_DUM(new Color(10, 120, 200));
		building.getItemGroup().setComments("north wing", false);
		RvGroupStructureNode.createGroup(null, "Pipes", building, false, false, new Date());
		byte[] bytes = RvIoBinaryRV3D.getBufferBinaryRV3D(building.getItemGroup(), true, false, true);

		RvGroupStructure dest = new RvGroupStructure(false, null);
		RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(null, null);
		ParamsLoader params = new ParamsLoader();
		// With addToDE false and the destination root as father node, the copy's parent must come
		// out as dest.root() rather than a node of the source structure.
		params.addToDE = false;
		params.fatherGroupNode = dest.root();
		loader.setConfigurationManager(params);
		// The buffer is read through a CountingDataInputStream over the bytes in memory, so no
		// file is involved.
		RvDEItemGroup copy = loader.parseObjectStreamBinary(new CountingDataInputStream(new ByteArrayInputStream(bytes)));

		assertEquals("Building", copy.name());
		assertEquals(new Color(10, 120, 200), copy.color());
		assertEquals("north wing", copy.getComments());
		assertSame(dest.root(), copy.getGroupStructureNode().parent());
		assertEquals("Pipes", copy.getGroupStructureNode().children().get(0).name());
	}
}
