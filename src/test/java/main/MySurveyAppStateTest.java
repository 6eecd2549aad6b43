package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.RvEvent;
import app.appstate.RvAppState.ElementStatus;
import app.appstate.RvAppState.OperationType;
import app.appstate.RvAppStateAdapter;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemLegacyManager;
import app.project.RvProject;
import app.project.RvProjectManager;
import object.misc.RvSnapshotItem;
import object.obj3d.points.RvPointItem;
import tuples.Points.Point2d;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

class MySurveyAppStateTest {

	@TempDir
	Path m_dir;

	/**
	 * The item toolbar starts the creation of a class: the panels create items like the template
	 * (they read it and the creation mode from the edit context) and are told, until the creation ends.
	 */
	@Test
	void theTemplateOfTheItemsCreatedReachesThePanelsUntilTheCreationEnds() {
		MySurveyAppState as = new MySurveyAppState();
		List<RvEvent> told = new ArrayList<>();
		as.addListener(new RvAppStateAdapter() {
			@Override
			public void createModeActivated(RvEvent e) { told.add(e); }
		});
		RvDEItem template = RvDEItemLegacyManager.createItem(3201, "", as, null);

		as.setItemCreateMode(template);
		assertSame(template, RvEditContextManager.getCurrent().getTemplateItem());
		assertTrue(RvEditContextManager.getCurrent().createModeIsOn());
		assertEquals(1, told.size());
		assertSame(template, told.get(0).getEventData("ITEM"));

		as.terminateCreateMode(null);
		assertNull(RvEditContextManager.getCurrent().getTemplateItem());
		assertFalse(RvEditContextManager.getCurrent().createModeIsOn());
		assertFalse(as.createMode());
		assertEquals(1, told.size());
	}

	/** An edit constrained to axes is released once the item moved, and by the panic key. */
	@Test
	void releasingTheEditConstraintsFreesTheThreeAxes() {
		MySurveyAppState as = new MySurveyAppState();
		RvEditContextManager context = RvEditContextManager.getCurrent();
		context.setSuperConstraintOnAxisX(true);
		context.setSuperConstraintOnAxisZ(true);

		as.processChangeInApplication(OperationType.RELEASE_EDIT_CONSTRAINTS, null);
		assertFalse(context.superConstraintOnAxisX());
		assertFalse(context.superConstraintOnAxisY());
		assertFalse(context.superConstraintOnAxisZ());
	}

	/** Each file of the model folder is a model that can be dragged onto a 3D view; a missing folder has none. */
	@Test
	void theModelFolderGivesOneNodePerModelFile() throws Exception {
		MySurveyAppState as = new MySurveyAppState();
		Files.writeString(m_dir.resolve("pump.obj"), "v 0 0 0\n");
		Files.writeString(m_dir.resolve("crane.obj"), "v 0 0 0\n");
		Files.createDirectory(m_dir.resolve("textures"));

		assertTrue(as.loadModelStructure(m_dir));
		assertEquals("[crane.obj, pump.obj]", as.modelStructure().toString());

		assertFalse(as.loadModelStructure(m_dir.resolve("none")));
		assertTrue(as.modelStructure().isEmpty());
	}

	/**
	 * The selection manager joined to the property panel hears the items: a selected item that is
	 * deleted leaves the selection, and so the panel, which shows the finest selection.
	 */
	@Test
	void aDeletedSelectedItemLeavesTheSelection() {
		MySurveyAppState as = new MySurveyAppState();
		as.propertyComponent();
		RvDEItem item = RvDEItemLegacyManager.createItem(3201, "", as, null);
		RvSelectionManager.getCurrent().selectElement(item);
		assertSame(item, RvSelectionManager.getCurrent().getFinestSelection());

		item.fireEventItemDeleted();
		assertNull(RvSelectionManager.getSelectedItem());
		assertNull(RvSelectionManager.getCurrent().getFinestSelection());
	}

	/**
	 * A creation tool of the item toolbar starts with nothing selected: a click in a view creates an
	 * item only when no element is selected (else it goes on with the selected item of the tool's
	 * class), so a snapshot's click after a point was made, or a second point's, creates one.
	 */
	@Test
	void aCreationToolLeavesNothingSelectedSoItsClickCreatesAnItem() {
		MySurveyAppState as = new MySurveyAppState();
		RvProject project = new RvProject("tools", Paths.get("target", "tools"), false);
		RvProjectManager.initMainProject(project, null, null);
		RvSelectionManager.getCurrent().selectElement(RvDEItemLegacyManager.createItem(RvPointItem.classId, "", as, project));

		assertTrue(as.tryStartItemManualCreation(RvSnapshotItem.classId, ""));
		assertNull(RvEditContextManager.getCurrent().concernedDENode());
		assertTrue(RvEditContextManager.getCurrent().getTemplateItem() instanceof RvSnapshotItem);
	}

	/** An item created, by clicks or by an import, has the views drawn again and their titles count it. */
	@Test
	void anItemCreatedUpdatesTheViews() {
		List<OperationType> after = new ArrayList<>();
		MySurveyAppState as = new MySurveyAppState() {
			@Override
			public void performAfterAction(OperationType type, Object param) {
				after.add(type);
				super.performAfterAction(type, param);
			}
		};
		as.processChangeInApplication(OperationType.CREATE_ITEM, RvDEItemLegacyManager.createItem(RvPointItem.classId, "", as, null));
		assertEquals(List.of(OperationType.UPDATE_3DVIEW), after);
	}

	/**
	 * An item's name and comment are written in a box beside it, with an arrow pointing at it, in the
	 * item's unselected 2D style (as its comment overlay draws them): the style's text attributes give
	 * the font and the colour of the text, its outline paints the arrow.
	 */
	@Test
	void theItemsStyleWritesItsNameBesideItAndDrawsTheArrow() {
		MySurveyAppState as = new MySurveyAppState();
		RvParamDraw2D style = RvDEItemLegacyManager.createItem(RvPointItem.classId, "", as, null).paramDraw2D(ElementStatus.UNSELECTED);
		Hashtable<TextAttribute, Object> text = style.textAttributeMap();
		BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Font font = new Font((String) text.get(TextAttribute.FAMILY), Font.BOLD, Math.round((Float) text.get(TextAttribute.SIZE)));
		assertTrue(RvUtilJava2D.getWidthTextLayout(g, "boxB", font) > 0);

		RvUtilJava2D.drawTextMultiline(g, "boxB", new Point2d(0, 0), 200, text);
		RvUtilJava2D.drawArrowLine(g, new Point2d(0, 50), new Point2d(199, 50), 10, 3, false, true, style.hedgePaint(), style.hedgePaint(),
				style.fillStroke(), style.hedgeStroke(), null, null);

		int written = 0;
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 30; y++) {
				written += image.getRGB(x, y) == ((Color) text.get(TextAttribute.FOREGROUND)).getRGB() ? 1 : 0;
			}
		}
		assertTrue(written > 0);
		assertEquals(((Color) style.hedgePaint()).getRGB(), image.getRGB(100, 50));
	}
}
