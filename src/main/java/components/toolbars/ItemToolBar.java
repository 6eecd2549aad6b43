/*
 * Builds a wrap-layout toolbar of radio buttons, each of which asks the application state to start
 * manual creation of one item class, and keeps their selection and enabled state in step with the
 * current action. Buttons come from one of two paths, chosen in create() by the editor flag: fixed
 * addButtonX calls that register a listener per button, or entries of the EDIT_BUTTON
 * configuration item held in four index-aligned lists. Both paths end in performAction(int, int,
 * String), which refuses to restart the class already being created. updateButtons,
 * applyLicenseFeatures and selectViewModeButton walk only the configuration-built list.
 */
package components.toolbars;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import main.MySurvey_Core;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.RvWrapLayout;
import util.components.ButtonFeatures;
import util.logging.Rvlog;
import util.orga.Feature;

public class ItemToolBar extends MsToolBar {

   private static final long serialVersionUID = 1L;

	/**
	 * Selects between the fixed editor button set and the configuration-driven set;
	 * applyLicenseFeatures and updateButtons both branch on it.
	 */
	protected boolean m_bEditorMode = false;

	public boolean isEditorMode() {
		return m_bEditorMode;
	}

	/** Button group (exclusivity of selections) for the allowed actions. */
	@Nullable
	private ButtonGroup m_grpRadios = null;

	/**
	 * Set by addButtonNavigate; resetSelection dereferences it, so it must be created before any
	 * reset.
	 */
	private JRadioButton m_btnNavigate;

	@Deprecated
	private List<JRadioButton> m_editButtons = new ArrayList<JRadioButton>();

	@Deprecated
	private List<String> m_itemClassNameEditButtons = new ArrayList<String>();

	@Deprecated
	private List<Integer> m_itemClassIdEditButtons = new ArrayList<Integer>();

	@Deprecated
	private List<String> m_itemClassParametersEditButtons = new ArrayList<String>();

	/**
	 * Last action command accepted by performItemEditButtonAction other than MODE_VIEW; view mode
	 * never overwrites it.
	 */
	public String m_latestActionCommand = "MODE_VIEW";

	ItemToolBar(MySurvey_Core core, int orientation) {
		super(core, orientation);
		create();
		// The flag is read from the application state only after create() has run.
		m_bEditorMode = getAppState().getEditorMode();

		// For Item :
		RvWrapLayout wLayout = new RvWrapLayout(FlowLayout.LEFT);
		setLayout(wLayout);
	}

	@Override
	public final boolean create() {
		// The group is only made here in editor mode; addRadioButton adds every button to it, so
		// that path needs a non-null group.
		if (m_bEditorMode)
			m_grpRadios = new ButtonGroup();

		// Clears the current creation class before any button exists, passing null as the
		// operation argument.
		getAppState().processChangeInApplication(RvAppState.OperationType.SET_ITEM_CREATE_MODE_CLASS, null);

		try {
			if (isEditorMode()) {
				Rvlog.logger.info("LAUNCH.txt ToolBar Item lines ignored because of Manager context.");
				addAllButtons();
			}
			else
				createAllButtons();
		} catch (Exception e) {
			Rvlog.logger.error("Error creating TOOLBAR!");
			Rvlog.logger.error(e.getLocalizedMessage());
		}
		return true;
	}

	@Deprecated
	private void createAllButtons() {
		// Each entry reads className#actionCmd#icon#tooltip[#classId[#params]], e.g.
		// "X#MODE_CREATE_POINT#point#Point#3201" gives classId 3201 and empty params; a missing
		// classId becomes -1.
		List<String> buttonDescriptionList = (List<String>) m_core.getFilenameManager()
				.getConfigurationItem("EDIT_BUTTON");
		Iterator<String> itr = buttonDescriptionList.iterator();
		while (itr.hasNext()) {
			String buttonDescription = itr.next();
			String[] tmpSplit = buttonDescription.split("#");
			// Entries with fewer than four fields are skipped silently.
			if ((tmpSplit != null) && (tmpSplit.length >= 4)) {
				String className = tmpSplit[0].trim();
				String actionCmd = tmpSplit[1].trim();
				String baseicon = tmpSplit[2].trim();
				RvTranslation tooltip = new RvTranslation(null, tmpSplit[3].trim());
				int classId = -1;
				if (tmpSplit.length >= 5) {
					try {
						classId = Integer.parseInt(tmpSplit[4].trim());
					} catch (Exception e) {
						// A non-numeric class id drops the whole entry, so none of the four lists
						// gets a value and they stay aligned.
						continue;
					}
				}
				String classParams = "";
				if (tmpSplit.length >= 6) {
					classParams = tmpSplit[5].trim();
				}
				// Each button has three icon states: the base name plus _O and _B suffixes.
				List<String> iconstate = ButtonFeatures.createIconStates(baseicon, baseicon + "_O", baseicon + "_B");
				JRadioButton button = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, iconstate, getPathIcons(),
						actionCmd, null, tooltip, getCurrentIconSize());
				button.addActionListener(m_core);
				// Only the MODE_VIEW button starts selected.
				button.setSelected(actionCmd.equals("MODE_VIEW"));
				// The four lists are appended together so that index i in each describes the same
				// button; performAction(int, int, JRadioButton) depends on this.
				m_editButtons.add(button);
				m_itemClassNameEditButtons.add(className);
				m_itemClassIdEditButtons.add(classId);
				m_itemClassParametersEditButtons.add(classParams);
				// Class 3425 is recorded in the lists even when RFTAG is unavailable, but is only
				// shown on the toolbar when the feature is present.
				if (classId == 3425) {
					if (Feature.RFTAG.isAvailable()) {
						this.add(button);
					}
				} else {
					this.add(button);
				}
			}
		}
	}

	@Override
	public void removeAll() {
		// A fresh group keeps buttons added after clearing from being exclusive with removed ones,
		// and gives addRadioButton a non-null group even outside editor mode.
		m_grpRadios = new ButtonGroup();
		super.removeAll();
	}

	/**
	 * Call order fixes the left-to-right order of buttons; navigate comes first so resetSelection
	 * has a button to select.
	 */
	private void addAllButtons() {
		addButtonNavigate();
		resetSelection();
		addButtonAnnotation();
		addButtonText();
		addButtonSnapshot();

		addButtonPoint();
		addButtonSegment();
		addButtonPolyLine();
		addButtonRectangle();
		addButtonPolygon();
		addButtonCircle();
		addButtonCylinder();
		addButtonCylinder1Pivot();
		addButtonCylinder2Pivots();
		addButtonSphere();
		addButtonTube();
		addButtonRF();
		addButtonTrihedron();
		addButtonBB();
		addButtonPOI();
	}

	public void addButtonNavigate() {
		m_btnNavigate = addRadioButton("navigate", "MODE_VIEW", 0);

	}

	public void addButtonAnnotation() {
		if (!m_bEditorMode) {
			addRadioButton("annotation", "MODE_CREATE_ANNOTATIONS_3D",
					3202);
		}
	}

	public void addButtonText() {
		if (!m_bEditorMode) {
			addRadioButton("zoneTexte", "MODE_CREATE_TEXT_AREA", 3204);
		}
	}

	public void addButtonSnapshot() {
		if (!m_bEditorMode) {
			addRadioButton("snapshot", "MODE_CREATE_PHOTO", 3203);
		}
	}

	public void addButtonPoint() {
		addRadioButton("point", "MODE_CREATE_POINT", 3201);
	}

	public void addButtonSegment() {
		// Segment, polyline, rectangle and polygon all use class 3105 and differ only in the
		// parameter string.
		addRadioButton("segment", "MODE_CREATE_SEGMENTS", 3105, "isSegment:1");
	}

	public void addButtonPolyLine() {
		if (!m_bEditorMode) { // Real PolyLine
			addRadioButton("polyligne", "MODE_CREATE_POLYLINES", 3105);
		}

	}

	public void addButtonRectangle() {
		if (!m_bEditorMode) {
			addRadioButton("rectangle", "MODE_CREATE_RECTANGLES_3D", 3105,
					"isRectangle:1");
		}
	}

	public void addButtonPolygon() {
		if (!m_bEditorMode) {
			addRadioButton("polygone", "MODE_CREATE_POLYGONS", 3105,
					"isSurface:1");
		}
	}

	public void addButtonCircle() {
		if (!m_bEditorMode) {
			addRadioButton("Cercle", "MODE_CREATE_CIRCLE", 3306);
		}
	}

	public void addButtonCylinder() {
		if (!m_bEditorMode) {
			if (Feature.VolumeObjectCreation.isAvailable()) {
				addRadioButton("cylindreL", "MODE_CREATE_CYLINDERS",
						3430, "createMode:manual");
			}
		}
	}

	public void addButtonCylinder1Pivot() {
		if (!m_bEditorMode) {
			addRadioButton("cylindre1P",
					"MODE_CREATE_CYLINDERS_AUTOFIT_ONE_PIVOT", 3430,
					"createMode:autofit1pivot");
		}
	}

	public void addButtonCylinder2Pivots() {
		if (!m_bEditorMode) {
			addRadioButton("cylindre2P", "MODE_CREATE_CYLINDERS_AUTOFIT",
					3430, "createMode:autofit2pivots");
		}
	}

	public void addButtonSphere() {
		if (!m_bEditorMode) {
			if (Feature.VolumeObjectCreation.isAvailable()) {
				addRadioButton("sphere", "MODE_CREATE_SPHERE",
						3408);
			}
		}
	}

	public void addButtonTube() {
		if (!m_bEditorMode) {
			addRadioButton("piping", "MODE_CREATE_TUBE", 3424,
					"radius:0.1");
		}
	}

	public void addButtonRF() {
		if (!m_bEditorMode) {
			if (Feature.RFTAG.isAvailable()) {
				addRadioButton("rfitem", "MODE_CREATE_RF", 3425,
						"geometry:3408,radius:0.15,center:0 0 0");
			}
		}
	}

	public void addButtonTrihedron() {
		addRadioButton("trihedron", "MODE_CREATE_TRIHEDRON", 1005);
	}

	public void addButtonBB() {
		if (!m_bEditorMode) {
			if (getAppState().canDisplay3DPanel()) {
				addRadioButton("cube", "MODE_CREATE_BOUNDING_BOX", 3408,
						"createMode:autofit");
			}
		}
	}

	public void addButtonPOI() {
		if (getAppState().canDisplay3DPanel()) {
			addRadioButton("poicercle", "MODE_CREATE_SNAPSHOT", 1002);
		}
	}

	public void resetSelection() {
		m_btnNavigate.setSelected(true);
	}

	@NotNull
	public JRadioButton addRadioButton(@NotNull String baseicon, @NotNull String tooltipLeaf,
			int classId) {
		return addRadioButton(baseicon, tooltipLeaf, classId, null);
	}

	@NotNull
	public JRadioButton addRadioButton(@NotNull String baseicon, @NotNull String tooltipLeaf,
			int classId, @Nullable String params) {
		// The tooltip key and the action command are both built from tooltipLeaf.
		RvTranslation trTooltip = new RvTranslation("System.Edit_Button.ttc." + tooltipLeaf);
		List<String> iconstate = ButtonFeatures.createIconStates(baseicon, baseicon + "_O",
				baseicon + "_B");
		String actionCmd = tooltipLeaf;
		JRadioButton button = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, iconstate,
				getPathIcons(), actionCmd, null, trTooltip, getCurrentIconSize());
		// The listener reads the class currently being created at click time, so performAction can
		// refuse a repeat of the same class.
		button.addActionListener((ev) -> {
			RvDEItem itemPrev = getAppState().itemCreateModeClass();
			int prevClassId = itemPrev != null ? itemPrev.classId() : -1;
			performAction(prevClassId, classId, params);
		});
		m_grpRadios.add(button);
		// These buttons are not added to m_editButtons, so the list-driven methods below do not
		// update them.
		this.add(button);
		return button;
	}

	@Override
	public boolean applyLicenseFeatures() {

		// In editor mode the whole button set is rebuilt, and the addButtonX methods re-check
		// feature availability.
		if (m_bEditorMode) {
			reCreate();
			return true;
		}

		for (JRadioButton jb : m_editButtons) {
			String actionString = jb.getActionCommand();
			// Buttons whose command matches no prefix stay visible and enabled; since startsWith
			// is used, MODE_CREATE_CYLINDERS also covers both autofit cylinder commands.
			boolean functionallowed = true;
			if (actionString.startsWith("MODE_CREATE_POINT_SETS")) {
				functionallowed = Feature.CloudSegmentation.isAvailable();
			}
			if (actionString.startsWith("MODE_CREATE_CYLINDERS")) {
				functionallowed = Feature.VolumeObjectCreation.isAvailable();
			}
			if (actionString.startsWith("MODE_CREATE_SPHERE")) {
				functionallowed = Feature.VolumeObjectCreation.isAvailable();
			}
			if (actionString.startsWith("MODE_CREATE_CUBE")) {
				functionallowed = Feature.VolumeObjectCreation.isAvailable();
			}
			if (actionString.startsWith("MODE_CREATE_BOUNDING_BOX")) {
				functionallowed = getAppState().canDisplay3DPanel();
			}
			if (actionString.startsWith("MODE_CREATE_SNAPSHOT")) {
				functionallowed = getAppState().canDisplay3DPanel();
			}

			jb.setVisible(functionallowed);
			jb.setEnabled(functionallowed);
		}
		return true;
	}

	@Deprecated
	public void performItemEditButtonAction(String actionCommand) {
		RvDEItem prev = getAppState().itemCreateModeClass();
		int prevClassId = prev != null ? prev.classId() : -1;
		for (int iButton = 0; iButton < m_editButtons.size(); iButton++) {
			JRadioButton button = m_editButtons.get(iButton);
			// If any matching button's action is refused, the command falls back to MODE_VIEW
			// before the buttons are updated.
			if (actionCommand.equals(button.getActionCommand())) {
				if (!performAction(prevClassId, iButton, button))
					actionCommand = "MODE_VIEW";
			}
		}
		updateButtons(actionCommand);
		if (actionCommand != null && !actionCommand.equals("MODE_VIEW"))
			m_latestActionCommand = actionCommand;
	}

	@Deprecated
	public boolean performAction(int prevClassId, int iButton, JRadioButton button) {
		int itemClassId = m_itemClassIdEditButtons.get(iButton).intValue();
		String itemClassParams = m_itemClassParametersEditButtons.get(iButton);
		boolean ret = performAction(prevClassId, itemClassId, itemClassParams);
		if (ret)
			button.setSelected(true);
		return ret;
	}

	public boolean performAction(int prevClassId, int itemClassId, String itemClassParams) {
		// Only positive ids are checked for repeats: with 3105 active, clicking another 3105
		// button returns false without calling the application state, while id 0 (navigate) or -1
		// is always passed on.
		if (itemClassId > 0) {
			if (itemClassId == prevClassId)
				return false;
		}
		return getAppState().tryStartItemManualCreation(itemClassId, itemClassParams);
	}

	public void updateButtons(String actionName) {
		// In editor mode the ButtonGroup keeps buttons exclusive, so only a return to view mode
		// needs handling.
		if (m_bEditorMode) { // Simplification
			if ("MODE_VIEW".equals(actionName))
				resetSelection();
			return;
		}
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvDEElement selectedNode = RvSelectionManager.getSelectedElement();
		// A translate or rotate context counts only while an element is selected.
		boolean isSomeItemSelected = (selectedNode != null);
		boolean bCurrentActionIsTranslation = false;
		boolean bCurrentActionIsRotation = false;
		if (editContextManager != null) {
			switch (editContextManager.actionType) {
			case TRANSLATE:
				bCurrentActionIsTranslation = isSomeItemSelected;
				break;
			case ROTATE:
				bCurrentActionIsRotation = isSomeItemSelected;
				break;
			default:
				break;
			}
		}

		// Update Select / Unselect
		if (actionName == null)
			return;

		// Editing buttons are usable only in view mode, outside quick mode and with no translate
		// or rotate in progress.
		boolean editActionsAvailable = !getAppState().isQuickMode() && !bCurrentActionIsRotation
				&& !bCurrentActionIsTranslation && actionName.equals("MODE_VIEW");
		// if QuickAction, disable all editing.
		for (JRadioButton button : m_editButtons) {
			button.setSelected(button.getActionCommand().equals(actionName));
			if (button.getActionCommand().equals("MODE_VIEW")) {
				button.setEnabled(true);
			} else {
				// The active button stays enabled so it still shows; e.g. with MODE_CREATE_POINT
				// active, only that button and MODE_VIEW are enabled.
				button.setEnabled(editActionsAvailable || button.getActionCommand().equals(actionName));
			}
		}
	}

	@Deprecated
	public void selectViewModeButton() {
		for (JRadioButton button : m_editButtons) {
			String actionCmd = button.getActionCommand();
			if (actionCmd.equals("MODE_VIEW")) {
				button.setSelected(true);
				continue;
			}
			// Every non-view button is deselected and re-enabled, undoing the disabling done by
			// updateButtons.
			button.setSelected(false);
			button.setEnabled(true);
		}

	}

}
