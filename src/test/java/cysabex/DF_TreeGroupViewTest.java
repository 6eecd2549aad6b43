package cysabex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import app.group.RvGroupBrowser;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;
import decision.RvBooleNode;
import main.MySurveyAppState;
import util.components.filterbox.RvFilterBox;
import util.components.filterbox.RvStructureFilterEvent;
import util.components.filterbox.RvStructureFilterListener;

class DF_TreeGroupViewTest {

	/** a row of the group tree, as the filter reads it */
	public record Row(String name, String comments, String type) { }

	/**
	 * The filter box of the group tree, made as the dock makes it, searches the text typed in the
	 * names and comments of the groups.
	 */
	@Test
	void theGroupFilterSearchesTheNamesAndCommentsOfTheGroups() {
		MySurveyAppState as = new MySurveyAppState();
		RvFilterBox box = new RvFilterBox(as, as.getGroupBrowserFilterConditions(), RvGroupBrowser.defaultSelectedFilters);
		RvBooleNode[] tree = new RvBooleNode[1];
		box.addListener(new RvStructureFilterListener() {
			@Override public void structureFilterModified(RvStructureFilterEvent e) { tree[0] = (RvBooleNode) e.getManager().getConfigurationItem("CONDITION TREE"); }
			@Override public void structureFilterRemoved(RvStructureFilterEvent e) { tree[0] = null; }
		});
		JTextField field = textField(box);
		field.setText("pump");
		for (KeyListener listener : field.getKeyListeners())
			listener.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_P, 'p'));

		assertNotNull(tree[0]);
		assertTrue(tree[0].verifiesCondition(new Row("Pump P1", "", "")));
		assertTrue(tree[0].verifiesCondition(new Row("P1", "the old pump", "")));
		assertFalse(tree[0].verifiesCondition(new Row("Crane", "", "pump")));
	}

	/** A view built without an app state, so without a browser, is shown, closed and its delete button clicked. */
	@Test
	void aViewWithoutBrowserIsShownClosedAndItsDeleteButtonClicked() {
		DF_TreeGroupView view = new DF_TreeGroupView(null, new Path("groups"));
		assertNull(view.component());
		view.doShow();
		view.doClose();
		DockActionSource actions = view.getLocalActionOffers();
		((SimpleButtonAction) actions.getDockAction(actions.getDockActionCount() - 1)).trigger(view);
	}

	private static JTextField textField(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof JTextField field) return field;
			if (c instanceof Container inner && textField(inner) != null) return textField(inner);
		}
		return null;
	}
}
