/*
 * Builds the view and manipulation toolbar, made of radio buttons whose actions toggle states on
 * the core. Each addButton method either creates its button or sets the field to null and returns,
 * based on touch-screen mode, app settings or editor mode. Every later use checks those fields for
 * null. updateButtons copies the selected and enabled states back from the app state and the edit
 * context, then calls handleManips. handleManips enables translation or rotation according to the
 * single selected element and shows the floating spinner for whichever action is current.
 */
package components.toolbars;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.project.RvProjectManager;

import components.FloatingCoordinateSpinner;

import java.util.List;

import javax.swing.JRadioButton;

import main.MySurvey_Core;

import rv3D.Nullable;

import ui.edition.RvEditMode;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtil;
import util.orga.Feature;

public class ManipToolBar extends MsToolBar {

	private static final long serialVersionUID = 1L;
	private JRadioButton m_btnDistanceLaser; 
	private JRadioButton m_btnHookPOV;
	private JRadioButton m_hideStationButton;
	private JRadioButton m_hideUHDButton;

	/**
	 * These stay null whenever editor mode or touch-screen mode kept them from being built.
	 */
	@Nullable private JRadioButton m_magnetismeButton; 
	@Nullable private JRadioButton m_translationButton; 
	@Nullable private JRadioButton m_rotationButton; 
	/**
	 * Each spinner is created together with its button and starts hidden. It is never added to the
	 * toolbar here, and handleManips is what positions and shows it.
	 */
	@Nullable private FloatingCoordinateSpinner m_floatingCoordinateSpinnerTranslation; 
	@Nullable private FloatingCoordinateSpinner m_floatingCoordinateSpinnerRotation;

	ManipToolBar(MySurvey_Core core, int orientation) {
		super(core, orientation);
		create();
	}
	
	/**
	 * Returns null when the translation button was skipped, which happens in editor mode or on a
	 * touch screen.
	 */
	public @Nullable JRadioButton getCoordinateTranslationButton() {
		return m_translationButton;
	}

	@Override
	public final boolean create() {
		addButtonLaser();
		addButtonHook();		
		addButtonScan();
		addButtonUHD();
		addButtonMagnet();
		addButtonTranslation();
		addButtonRotation();
		return true;
	}

	public void addButtonLaser() {
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			// The field is set to null explicitly so that updateButtons skips this button.
			m_btnDistanceLaser = null;
			return;
		}

		List<String> radioIconStates = ButtonFeatures.createIconStates("laser.png", "laser_O.png", "laser_B.png");
		m_btnDistanceLaser = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, radioIconStates, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_LASER"), getCurrentIconSize());
		m_btnDistanceLaser.addActionListener(e -> m_core.toggleDistanceLaserEnabled());
		add(m_btnDistanceLaser);
		
	}

	public void addButtonHook() {
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			m_btnHookPOV = null;
			return;
		}
		
		List<String> radioIconStates2 = ButtonFeatures.createIconStates("lockView.png", "lockView_O.png", "lockView_B.png");
		m_btnHookPOV = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, radioIconStates2, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_VERROUILLE_VUE"), getCurrentIconSize());
		m_btnHookPOV.addActionListener(e -> m_core.toggleHookPOVs());
		add(m_btnHookPOV);
	}

	public void addButtonScan() {
		// Skipped when the scan-display setting is off or a touch screen is in use.
		if (!enableShowScan() || Feature.TOUCH_SCREEN.isAvailable()) {
			m_hideStationButton = null;
			return;
		}


		List<String> radioIconStates3 = ButtonFeatures.createIconStates("MasqueStation.png", "MasqueStation_ouvert_O.png", "MasqueStation_OB.png", "MasqueStation_B.png");
		m_hideStationButton = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, radioIconStates3, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_STATION"), getCurrentIconSize());
		m_hideStationButton.addActionListener(e -> m_core.toggleShowStationSCAN());
		add(m_hideStationButton);
	
	}
	
	public void addButtonUHD() {
		if (!RvAppState.SETTING_SHOW_UHD || Feature.TOUCH_SCREEN.isAvailable()) {
			m_hideUHDButton = null;
			return;
		}
		
		List<String> radioIconStates4 = ButtonFeatures.createIconStates("MasqueUHD.png", "MasqueUHD_ouvert_O.png", "MasqueUHD_OB.png", "MasqueUHD_B.png");
		m_hideUHDButton = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, radioIconStates4, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MODE_VIEW_UHD"), getCurrentIconSize());
		m_hideUHDButton.addActionListener(e -> m_core.toggleShowStationsUHD());
		// Visibility depends on whether the current project has UHD locators, checked only once at
		// build time; updateButtons never changes it.
		m_hideUHDButton.setVisible(RvProjectManager.getCurrent().containsLocatorsUHD());
		add(m_hideUHDButton);

	}
	
	public void addButtonMagnet() {
		// The magnet, translation and rotation buttons are all skipped in editor mode.
		if (getAppState().getEditorMode() || Feature.TOUCH_SCREEN.isAvailable()) {
			m_magnetismeButton = null;
			return;
		}
		
		List<String> radioIconStates5 = ButtonFeatures.createIconStates("magnetismeV1.png", "magnetismeV1_O.png", "magnetismeV1_B.png");
		m_magnetismeButton = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, radioIconStates5, getPathIcons(), null, null,
				new RvTranslation("System.Edit_Button.ttc.MODE_MAGNET"), getCurrentIconSize());
		m_magnetismeButton.addActionListener(e -> m_core.toggleMagnetEnabled());
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// The initial selection is copied from the edit context so the button matches the
		// magnetism state from the start; updateButtons re-copies it later.
		m_magnetismeButton.setSelected(editContextManager.isMagnetismUsed());
		add(m_magnetismeButton);
	}
	
	public void addButtonTranslation() {
		if (getAppState().getEditorMode() || Feature.TOUCH_SCREEN.isAvailable()) {
			m_translationButton = null;
			m_floatingCoordinateSpinnerTranslation = null;
			return;
		}
		List<String> radioIconStates6 = ButtonFeatures.createIconStates("translation.png", "translation_O.png", "translation_B.png");
		m_translationButton = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, radioIconStates6, getPathIcons(), null, null,
				new RvTranslation("toolbar.button.translation"), getCurrentIconSize());
		m_translationButton.addActionListener(e -> m_core.toggleTranslationEnabled());
		m_floatingCoordinateSpinnerTranslation = new FloatingCoordinateSpinner(getAppState(), RvEditMode.ActionType.TRANSLATE);
		// The spinner stays hidden until handleManips finds translation to be the current action.
		m_floatingCoordinateSpinnerTranslation.setVisible(false);
		add(m_translationButton);
	}
	
	public void addButtonRotation() {
		if (getAppState().getEditorMode() || Feature.TOUCH_SCREEN.isAvailable()) {
			m_rotationButton = null;
			m_floatingCoordinateSpinnerRotation = null;
			return;
		}
		List<String> radioIconStates7 = ButtonFeatures.createIconStates("rotation.png", "rotation_O.png",
				"rotation_B.png");
		m_rotationButton = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, radioIconStates7, getPathIcons(), null, null,
				new RvTranslation("toolbar.button.rotation"), getCurrentIconSize());
		m_rotationButton.addActionListener(e -> m_core.toggleRotationEnabled());
		m_floatingCoordinateSpinnerRotation = new FloatingCoordinateSpinner(getAppState(), RvEditMode.ActionType.ROTATE);
		m_floatingCoordinateSpinnerRotation.setVisible(false);
		add(m_rotationButton);
	}
	
	
	private boolean enableShowScan() {
		// Returns true only when the scan setting is on and there is no touch screen.
		if (RvAppState.SETTING_SHOW_SCAN && Feature.TOUCH_SCREEN.isAvailable() == false) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void enableHookPOVs(boolean value) {
		// The request is ignored when the hook button is missing or disabled. Otherwise the value
		// goes to the app state and the buttons are refreshed with a null action name, so the
		// final quick-mode step is skipped.
		if (m_btnHookPOV == null || !m_btnHookPOV.isEnabled()) {
			return;
		}
		getAppState().enableHookPOVs(value);

		updateButtons(null);
	}
	
	private boolean hasManips() {
		// Translation and rotation are built or skipped under the same condition, so this is true
		// only when the manipulation buttons exist at all.
		if (m_translationButton != null && m_rotationButton != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public void updateButtons(String actionName) {
		// Nothing is touched when the app state does not allow a GUI.
		if (!getAppState().allowsGUI())
			return;

		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();

		if (m_btnDistanceLaser != null)
			m_btnDistanceLaser.setSelected(getAppState().getDistanceEnabled());

		if (m_btnHookPOV != null) {
			m_btnHookPOV.setSelected(getAppState().isHookPOVs());
			// The hook is enabled only when more than one POV is shown. For example, a count of 1
			// disables it.
			m_btnHookPOV.setEnabled(getAppState().getCore().countShownPOV() > 1);
		}

		if (m_hideStationButton != null) {
			m_hideStationButton.setSelected(getAppState().getShowStationsSCAN());
		}

		if (m_hideUHDButton != null) {
			m_hideUHDButton.setSelected(getAppState().getShowStationsUHD());
		}
		
		if (m_magnetismeButton != null) {
			m_magnetismeButton.setSelected(editContextManager.isMagnetismUsed());
		}
		handleManips();

		// With a null action name, the hook's enabled state stays tied to the POV count.
		if (actionName == null)
			return;

		if (m_btnHookPOV != null) {
			// With an action name, this overrides the count rule. For example, 3 shown POVs in
			// quick mode leave the hook disabled.
			m_btnHookPOV.setEnabled(!getAppState().isQuickMode());
		}
	}
	
	public void handleManips() {
		if (!hasManips())
			return;
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvDEElement selectedNode = RvSelectionManager.getSelectedElement();
		// An element counts as editable only when it exists and reports itself as transformable.
		boolean isSomeEditableItemSelected = selectedNode != null && selectedNode.isTransformable();

		// When nothing is selected, an empty array is used instead of null so the checks and the
		// loop below stay uniform.
		RvEditMode.ActionType[] possibleActionTypes = selectedNode != null ? selectedNode.getPossibleActionTypes()
				: new RvEditMode.ActionType[0];
		if (selectedNode != null)
			RvDebug.doNothing();
		// Having several elements selected also disables both buttons, even if one of them is
		// editable.
		if (!isSomeEditableItemSelected || RvUtil.isNullOrEmpty(possibleActionTypes)
				|| RvSelectionManager.getCurrent().hasMultipleElementsSelected()) {
			// no single editable selection: reset and disable both manipulation buttons
			m_translationButton.setSelected(false);
			m_translationButton.setEnabled(false);
			m_floatingCoordinateSpinnerTranslation.setVisible(false);

			m_rotationButton.setSelected(false);
			m_rotationButton.setEnabled(false);
			m_floatingCoordinateSpinnerRotation.setVisible(false);
			
			return;
		}

		// Both buttons are disabled first, and then each listed action type re-enables its own
		// button. For example, [ROTATE] enables only rotation, and types other than TRANSLATE and
		// ROTATE change nothing.
		m_translationButton.setEnabled(false);
		m_rotationButton.setEnabled(false);
		for (int i = 0; i < possibleActionTypes.length; i++) { // enable buttons
			switch (possibleActionTypes[i]) {
			case TRANSLATE:
				m_translationButton.setEnabled(true);
				break;
			case ROTATE:
				m_rotationButton.setEnabled(true);
				break;
			default:
				break;
			}
		}
		
		
		boolean bCurrentActionIsTranslation = false;
		boolean bCurrentActionIsRotation = false;

		if (editContextManager != null) {
			// The selection follows the edit context's current action rather than the buttons
			// themselves. isSomeEditableItemSelected is always true at this point because of the
			// earlier return.
			switch (editContextManager.actionType) { // get current action from editContextManager
			case TRANSLATE:
				bCurrentActionIsTranslation = isSomeEditableItemSelected;
				break;
			case ROTATE:
				bCurrentActionIsRotation = isSomeEditableItemSelected;
				break;
			default:
				break;
			}
		}
		m_translationButton.setSelected(bCurrentActionIsTranslation);
		// The spinner is placed relative to its button before it becomes visible, but only when
		// that action is active.
		if( bCurrentActionIsTranslation) m_floatingCoordinateSpinnerTranslation.computeandSetRelativePositiontoButton(m_translationButton);
		m_floatingCoordinateSpinnerTranslation.setVisible(bCurrentActionIsTranslation);

		m_rotationButton.setSelected(bCurrentActionIsRotation);
		if( bCurrentActionIsRotation) m_floatingCoordinateSpinnerRotation.computeandSetRelativePositiontoButton(m_rotationButton);
		m_floatingCoordinateSpinnerRotation.setVisible(bCurrentActionIsRotation);
		
	}

}
