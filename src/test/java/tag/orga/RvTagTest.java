/*
 * Loads the tag configuration file from the test resources into RvTag. It then checks that the
 * legend's icon keys resolve to resources and that the RF table's renderers draw quality and
 * column-2 values as icons.
 */
package tag.orga;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.Test;

import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableHelper;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.orga.RvConfigurationManager;
import util.resource.Rv_Resourceloader;

class RvTagTest {

	@Test
	void shippedConfigurationGivesTheLegendIconsAndTheQualityColumn() {
		RvConfigurationManager config = new RvConfigurationManager();
		config.readXML(getClass().getResource("/PROGRAMDATA/CONFIG_TAG.xml"));
		// RvTag.set has to come first: the paramManager, the table structure and both renderers
		// are all read from RvTag after it.
		RvTag.set(config);
		// the icons of the RF frame's legend
		for (String key : new String[] { "ICON_OK", "ICON_LOW", "ICON_MED", "ICON_AUTO", "ICON_MANUAL" })
			assertNotNull(Rv_Resourceloader.getResource(RvTag.paramManager.getString(key)), key);

		// the RF table, as the RF frame builds it, draws the quality of a row as its icon
		String[] structure = RvTag.browserTableStructure();
		RvTreeTable table = new RvTreeTable(new RvTreeTableModel(new RvTreeTableUserObjectStructure(), structure),
				RvTag.paramManager, true, 18, RvTreeTableHelper.getColumnRendererLinkManager(structure),
				RvTreeTableHelper.getColumnWidthManager(structure), RvTag.browserTableTitleRenderer(),
				RvTag.browserTableRendererManager());
		TableCellRenderer renderer = table.getColumnModel().getColumn(1).getCellRenderer();
		// Column 1 draws the quality string LOC_QUALITY_HIGH with the ok.png icon from APPICONS.
		JLabel cell = (JLabel) renderer.getTableCellRendererComponent(table, "LOC_QUALITY_HIGH", false, false, 0, 1);
		assertTrue(((ImageIcon) cell.getIcon()).getDescription().endsWith("APPICONS/ok.png"));
		// Column 2 draws the value 0 with an icon whose file is manual.png.
		cell = (JLabel) table.getColumnModel().getColumn(2).getCellRenderer().getTableCellRendererComponent(table, 0, false, false, 0, 2);
		assertTrue(((ImageIcon) cell.getIcon()).getDescription().endsWith("manual.png"));
	}
}
