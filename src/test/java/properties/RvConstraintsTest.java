package properties;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;

class RvConstraintsTest {

	/**
	 * The YAML export of a group's panel ("Export YML") writes the layout of each field whose
	 * constraints are filled in, e.g. that of its name.
	 */
	@Test
	void theExportOfAPanelWritesTheLayoutOfItsFields() throws Exception {
		RvDEItemGroup group = HeadlessProject.get().getDE().getGroupStructure().createGroupStructureNode("Exported", 0, 0, null).getItemGroup();
		String script = new PM_RvDEItemGroup().toScript(group);
		assertTrue(script.matches("(?s).*Prop : NAME\\s+Mig : fillx; .*"), script);
	}
}
