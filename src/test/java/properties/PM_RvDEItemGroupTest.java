package properties;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItemGroup;
import app.project.HeadlessProject;

class PM_RvDEItemGroupTest {

	/**
	 * The bounding-box rows of the panel of a group made with "New group", before it holds an item,
	 * are drawn (empty), so the rest of its panel, its Share button too, is shown.
	 */
	@Test
	void anEmptyNewGroupShowsItsBoundingBoxRows() throws Exception {
		RvDEItemGroup group = HeadlessProject.get().getDE().getGroupStructure().createGroupStructureNode("Empty", 0, 0, null).getItemGroup();

		List<IFieldDescriptor> rows = new ArrayList<>();
		boxRows(new PM_RvDEItemGroup().getBodyFields(group), rows);
		assertEquals(2, rows.size());
		for (IFieldDescriptor row : rows)
			assertNotNull(row.render());
		assertNull(group.getValue(ElementProperty.POS_MAX));
	}

	private static void boxRows(Iterable<? extends IFieldDescriptor> fields, List<IFieldDescriptor> rows) {
		for (IFieldDescriptor field : fields) {
			if (field instanceof PM_FieldSection section)
				boxRows(Arrays.asList(section.m_fields), rows);
			else if (field != null && field.getProperty() == ElementProperty.POS_MAX || field.getProperty() == ElementProperty.POS_MIN)
				rows.add(field);
		}
	}
}
