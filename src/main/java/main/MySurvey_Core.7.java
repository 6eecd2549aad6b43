package main;
import IO.Dialog_Import;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import components.panelStatus.MainStatusPanel;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import object.obj3d.points.RvAnnotation3DItem;
import preferences.AnnotationManagerDialog;
import preferences.ModelManagerDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import subscriptions.CollaborativeSystemManager;

import system.MySurveyConfiguration;

import ui.edition.RvEditMode;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvFunctionManager;
import util.resource.Rv_Resourceloader;

public class MySurvey_Core  implements ActionListener
{
	private static final Font DEFAULT_MENU_FONT = new Font("sans-serif", Font.PLAIN, 14);
	@Deprecated
	@NotNull
	private MySurveyConfiguration		mySurvey_Config;

	private static Rv_Resourceloader m_resourceloader 	= new Rv_Resourceloader();
	@NotNull
	private MySurveyAppState			m_appState;
	private MainStatusPanel				statusPanel;


	private JMenuItem menuFileItemImportDialog=null;
	private JMenuItem menuFileItemModelDialog = null;
	@Nullable private ModelManagerDialog 			m_dlgModelManager;


	/**
	 * Reads a launch file of "KEY::VALUE" lines into the filename manager, then applies the mode
	 * flags it holds. Loading errors are only logged, and the features are refreshed from the
	 * launch-file modes either way.
	 */
	private void load_forClasspath(String filename) {

		String line  = null;

		try (FileReader fileReader =
				new FileReader(filename))
		{

			BufferedReader bufferedReader = new BufferedReader(fileReader);

			while ((line = bufferedReader.readLine()) != null) {

				String itemString;
				String itemValue ;

				// Only the first two "::" parts are used, so "A::b::c" stores "b". A line without
				// "::" becomes a key with an empty value.
				if (line.contains("::") == true) {
					String[] tmpSplit = line.split("::");
					itemString = tmpSplit[0];
					itemValue =  tmpSplit[1];
				}
				else {
					itemString = line;
					itemValue = "" ;
				}

				if (itemString.equals("") == true) {
					continue;
				}

				// EDIT_BUTTON is the one key that may repeat: each line is appended to a list. Any
				// other repeated key keeps its last value.
				if (itemString.equals("EDIT_BUTTON") == true) {
					ArrayList<String> 	lstButtonItem = null;
					if (getFilenameManager().containsConfigurationItem(itemString) == false) {
						lstButtonItem = new ArrayList<String>();
						getFilenameManager().setConfigurationItem(itemString, lstButtonItem);
					}
					else {
						lstButtonItem = (ArrayList<String>) getFilenameManager().getConfigurationItem(itemString);
					}

					lstButtonItem.add(itemValue);
				}
				else {
					getFilenameManager().setConfigurationItem(itemString, itemValue.trim());
				}
			}

			bufferedReader.close();

			// Debug is reset first so that it is on only when the file sets DEBUG_MODE to 1.
			RvFunctionManager.setDebugConfig(false);
			// This second pass runs after the whole file is read, so each key is handled once
			// however many lines supplied it.
			for (int j=0; j<getFilenameManager().nbConfigurationItems(); j++) {
				String key = (String) getFilenameManager().configurationItemKey(j);
				switch (key) {
				case "RESOURCE_DIRECTORY" : {
					String str = (String) getFilenameManager().getConfigurationItem("RESOURCE_DIRECTORY");
					// Adds a trailing separator so later path joins can append file names
					// directly. For example, "res" becomes "res/" on Unix.
					if (str.endsWith(File.separator)==false) {
						getFilenameManager().setConfigurationItem("RESOURCE_DIRECTORY", str+File.separator);
					}
					break;
				}
				case "TAG_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					// For each mode flag, 1 enables it and any other integer disables it. A
					// non-numeric value throws NumberFormatException, which is not caught by this
					// method.
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setTagMode(val == 1);
					break;
				}

				case "MY4DSTATIC_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setMy4DStaticMode(val == 1);
					break;
				}

				case "MY4DSIMPLE_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setMy4DSimpleMode(val == 1);
					break;
				}

				case "PLANNING_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setPlanningMode(val == 1);
					break;
				}

				case "MY4DEXTENDED_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setMy4DExtendedMode(val == 1);
					break;
				}

				case "DEBUG_MODE":
				{
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					if (val == 1) {
						RvFunctionManager.setDebugConfig(true);
						Rvlog.logger.info("mode 'DEBUG' activé depuis LAUNCH.TXT et autorisé par la licence.");
					}
					break;

				}

				// Each entry has the form "class#action#icon#tooltip[#classId[#params]]". At least
				// four fields are required, or indexing throws.
				case "EDIT_BUTTON" : {
					ArrayList<String> lstButtonItem = (ArrayList<String>) getFilenameManager().getConfigurationItem(key) ;

					// correction auto du tooltiptext
					ArrayList<String> lstButtonItemCorr = new ArrayList<String>() ;

					Iterator<String> itr = lstButtonItem.iterator();
					while (itr.hasNext()) {
						String buttonDescription = itr.next();

						String[] descrSplit = buttonDescription.trim().split("#");

						String buttonDescriptionCorr = "" ;

						String className		= descrSplit[0].trim();
						String actionCmd 		= descrSplit[1].trim();
						String baseicon  		= descrSplit[2].trim();
						String tooltiptext 		= descrSplit[3].trim();

						int classId 	= -1 ;
						if (descrSplit.length >= 5) {
							classId 	= Integer.parseInt(descrSplit[4].trim());
						}

						String classParams = "" ;
						if (descrSplit.length >= 6) {
							classParams = descrSplit[5].trim();
						}


						// The translated tooltip keyed by the action command is used, unless the
						// translation starts with "!" and the file gives its own tooltip.
						String ttctooltiptext = Translation.getString("System.Edit_Button.ttc."+actionCmd);
						if ( (ttctooltiptext.startsWith("!")== true) && (tooltiptext.equals("") == false)) {
							ttctooltiptext = tooltiptext ;
						}

						// Entries are always rewritten with six fields, with classId -1 when
						// absent. For example, "A#open#o.png#Open" becomes
						// "A#open#o.png#<tooltip>#-1#".
						buttonDescriptionCorr = className+"#"+
								actionCmd+"#"+
								baseicon+"#"+
								ttctooltiptext+"#"+
								String.valueOf(classId)+"#"+
								classParams ;

						descrSplit = null;

						lstButtonItemCorr.add(buttonDescriptionCorr);
					}
					// fin de la correction

					getFilenameManager().setConfigurationItem(key, lstButtonItemCorr);

					break;
				}

				case "DAC_MODE" : {
					String str = (String) getFilenameManager().getConfigurationItem(key);
					int val = Integer.parseInt(str.trim());
					RvFunctionManager.setDACMode( val == 1 );
					break;
				}

				}
			}
		}
		catch (FileNotFoundException ex) {
			Rvlog.logger.error("Error in loading for classpath : "+Rvlog.toString(ex));
		}
		catch (IOException ex) {
			Rvlog.logger.error("Error while reading file "+filename);
		}

		RvFunctionManager.updateFeaturesFromLaunchFileMode();
	}

	//---------------------------------------------------------------------------------------

	public void toggleDisplayParamsDialog() {
		// The toolbar button is refreshed before the dialog is created or destroyed.
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().updateDisplayParametersButton();
		}
		if (!isDisplayParamDialogCreated()) {
			createDialogDisplayParameters()
			.setVisible(true);
		} else {
			destroyDialogDisplayParameters()
			;
		}
	}




	/**
	 * Toggles the position of the primary split.
	 */
	public void splitPane_TogglePosition() {
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().splitPaneTogglePosition();
		}
	}

	void updateButtons(String actionName) {
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().updateButtons(actionName);
		}
	}

	/**
	 * Changes the state of the 'track laser'.<br>
	 * @param value, true if laser should be enabled in navigation windows.
	 */
	public void setDistanceLaserEnabled(boolean value) {
		// The laser distance and the 3D cursor on station windows are switched together.
		m_appState.setDistanceEnabled(value);
		m_appState.setShowCursor3DOnStationWindows(value);
		updateButtons(null);
	}

	/**
	 * Toggles the state of the 'track laser'.<br>
	 */
	public void toggleDistanceLaserEnabled() {
		setDistanceLaserEnabled(!m_appState.getDistanceEnabled());
	}




	/**
	 * Changes the state of the hooking of the points of view.<br>
	 * @param value, true if the point of view should be hooked on an element.
	 */
	public void enableHookPOVs(boolean value) {
		if (getToolBarsPanel() != null) {
			getToolBarsPanel().enableHookPOVs(value);
		}
	}

	/**
	 * Toggles the state of the hooking of the points of view.<br>
	 */
	public void toggleHookPOVs() {
		enableHookPOVs(!m_appState.isHookPOVs());
	}


	public void setShowStationSCAN(boolean value) {
		m_appState.setShowStationsSCAN(value);
		updateButtons(null);
	}

	public void toggleShowStationSCAN() {
		setShowStationSCAN(!m_appState.getShowStationsSCAN());
	}


	public void setShowStationsUHD(boolean value) {
		m_appState.setShowStationsUHD(value);
		updateButtons(null);
	}

	public void toggleShowStationsUHD() {
		setShowStationsUHD(!m_appState.getShowStationsUHD());
	}


	public void setMagnetEnabled(boolean value) {
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		editContextManager.setUseMagnetism(value);
		statusPanel.get_CoordinatePanel().updateButtonsState();
		statusPanel.get_CoordinatePanel().updateButtonsState();
		updateButtons(null);
	}

	public void toggleMagnetEnabled() {
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		setMagnetEnabled(!editContextManager.isMagnetismUsed());
	}

	public void setTranslationEnabled(boolean value) {
		if (value) {
			m_appState.setCurrentActionType(RvEditMode.ActionType.TRANSLATE);
		} else {
			m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}
		updateButtons(null);
	}

	public void toggleTranslationEnabled() {
		setTranslationEnabled(enableManipulator(RvEditMode.ActionType.TRANSLATE));
	}

	/**
	 * Returns true only if there is an edit context, the action is not already active, and the
	 * concerned node is transformable and allows it. Toggling while already in that mode therefore
	 * returns false, which switches back to DEFAULT.
	 */
	private boolean enableManipulator(RvEditMode.ActionType type) {
		RvEditContextManager editCont = RvEditContextManager.getCurrent();
		boolean bEnable = false;
		if ((editCont != null) && (editCont.actionType != type) && (editCont.concernedDENode() != null) && editCont.concernedDENode().isTransformable() && editCont.concernedDENode().allowsActionType(type, null)) {
			bEnable = true;
			RvDEElement selectedElem = editCont.concernedDENode();
			// For a member of an assembly, the selection moves to the assembly root so the
			// manipulator acts on the whole assembly.
			if (selectedElem.isOrBelongsToAssembly() && selectedElem.getAssemblyRoot() != selectedElem) {
				selectedElem=(RvDEElement) selectedElem.getAssemblyRoot();
				RvSelectionManager.getCurrent().selectElement(selectedElem);
			}
		}
		return bEnable;
	}

	public void setRotationEnabled(boolean value) {
		if (value) {
			m_appState.setCurrentActionType(RvEditMode.ActionType.ROTATE);
		} else {
			m_appState.setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}
		updateButtons(null);
	}

	public void toggleRotationEnabled() {
		setRotationEnabled(enableManipulator(RvEditMode.ActionType.ROTATE));
	}

	private boolean enableDisplayParamButton() {
		return RvGraphicalSettings.DISPLAY_DISPLAYPARAM_ICON;
	}

	/**
	 * Keeps a toolbar toggle button in step with its dialog. Only the display-parameters dialog is
	 * handled here.
	 */
	private void updateWithDialogVisibility(Window dialog, boolean isVisible) {
		dialog.setLocationRelativeTo(getFrame());
		JToggleButton bt = null;
		Runnable update = null;
		if ((getDialogDisplayParameters() != null) && (dialog == getDialogDisplayParameters())) {
			bt = getToolBarsPanel().getButtonParams();
			update = this::toggleDisplayParamsDialog;
		}

		// The button is set and the toggle is run only on a mismatch, so a dialog already in step
		// does not trigger another toggle.
		if ((bt != null) && (bt.isSelected() != isVisible)) {
			bt.setSelected(isVisible);
			update.run();
		}
	}

	@Deprecated
	private void createDialogs() {
		if (!appState().allowsGUI()) {
			return;
		}
	}

	/**
	 * Returns FAIL when there is no app state or no collaborative manager. Otherwise it returns
	 * the result of watching the configured share folder.
	 */
	private RvUtil.Result startWatchingShareFolder() {
		CollaborativeSystemManager collabSystem = null;
		if (m_appState != null) {
			collabSystem = m_appState.getCollaborativeSystemManager();
		}
		if (collabSystem != null) {
			File subscriptionFolder = mySurvey_Config.get_SHAREFOLDERLOAD_PATH().toFile();
			return collabSystem.startWatching(subscriptionFolder);
		}
		return RvUtil.Result.FAIL;
	}

	/**
	 * itemAnno may be null, as the File menu passes it. Any failure is reported as a notification
	 * and a log entry, and null is returned.
	 */
	@Nullable
	public RvAnnotationStructureNode createAndShowAnnotationDialog(@Nullable RvAnnotation3DItem itemAnno)
	{
		try
		{
			AnnotationManagerDialog man = new AnnotationManagerDialog(getFrame(), m_appState, mySurvey_Config, m_resourceloader, itemAnno).initializeDialog();
			return man.showNow();
		}
		catch(Exception e)
		{
			appState().getNotificationManager()
					  .createNotification("Could not open Annotation Dialog")
					  .popup();
			Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage());
			return null;
		}
	}



	private JMenuBar createMenuBar() {
		final Font defaultMenuFont = DEFAULT_MENU_FONT;
		final int menuIconSize = 24;
		JMenuBar menuBar = new JMenuBar();


		createFileMenu(defaultMenuFont, menuIconSize, menuBar);
		createViewsMenu(defaultMenuFont, menuIconSize, menuBar);

		createHelpMenu(defaultMenuFont, menuIconSize, menuBar);

		if (Feature.AllowModuleIntegration.isAvailable()) {
			this.createModulesMenu(defaultMenuFont, menuIconSize, menuBar);
		}

		return menuBar;
	}

	/**
	 * Only direct JMenuItem children get the item font, so separators are skipped. A submenu,
	 * being a JMenuItem, gets the font on its own label but not on its nested items.
	 */
	private void setMenuFont(
			@NotNull JMenu  menu,
			@NotNull Font   menuFont,
			@NotNull Font   menuItemFont
		                     )
	{
		menu.setFont(menuFont);
		final int c = menu.getMenuComponentCount();
		for (int i = 0; i < c; i++)
		{
			final Component mi = menu.getMenuComponent(i);
			if (mi instanceof JMenuItem)
			{
				mi.setFont(menuItemFont);
			}
		}
	}

	private void createFileMenu(Font defaultMenuFont, int menuIconSize, @NotNull JMenuBar menuBar) {
		JMenu menuFile = new JMenu(Translation.getString("MySurvey_Core.ttc.menuSystem"));
		menuFile.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// The file menu items are refreshed each time the menu opens, so their state
				// reflects the current application state.
				updateFileMenuItems();
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});



		JMenuItem menuFileItemAnnotationsDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.68"));
		menuFileItemAnnotationsDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "annotation.png", menuIconSize));
		menuFileItemAnnotationsDialog.setEnabled(true);
		menuFile.add(menuFileItemAnnotationsDialog);
		menuFileItemAnnotationsDialog.addActionListener(event->createAndShowAnnotationDialog(null));

		addEntryLib3D(menuIconSize, menuFile);
		menuFile.addSeparator();

		// Import, export and sharing entries are left out in touch-screen mode.
		if (!Feature.TOUCH_SCREEN.isAvailable())
		{
			addEntriesImport(menuIconSize, menuFile);
			addEntriesExports(menuIconSize, menuFile);

			// Entries for collaborative sharing.
			addEntriesSharing(menuIconSize, menuFile);
		}

		JMenuItem menuFileItemPreferences = new JMenuItem(Translation.getString("MySurvey_Core.ttc.73"));
		menuFileItemPreferences.setIcon(RvIconHelper.setImageIcon("icons/menus/", "config.png", menuIconSize));
		menuFileItemPreferences.addActionListener(event -> createMySurveyConfigDialog().showNow());
		menuFile.add(menuFileItemPreferences);

		menuFile.addSeparator();


		JMenuItem menuFileItemExit = new JMenuItem(Translation.getString("MySurvey_Core.ttc.quitterMySurvey"));
		menuFileItemExit.setIcon(RvIconHelper.setImageIcon("icons/menus/", "quit.png", menuIconSize));
		menuFileItemExit.addActionListener(action -> askToShutdown());
		menuFile.add(menuFileItemExit);

		setMenuFont(menuFile, defaultMenuFont, defaultMenuFont);
		menuBar.add(menuFile);
	}


	/**
	 * The BEFORE_EXIT handlers decide whether the application may quit, and their result is cast
	 * to Boolean. The frame's close operation is set to match the answer, so closing the window
	 * follows the same decision.
	 */
	public void askToShutdown()
	{
		final boolean bConfirm = (Boolean) appState().processChangeInApplication(RvAppState.OperationType.BEFORE_EXIT, this);
		if (bConfirm)
		{
			this.getFrame().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			shutdown();
		}
		else
		{
			// User has cancelled, not a failure.
			// Prevent application closing of JFrame.
			this.getFrame().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
	}


	private void addEntriesImport(int menuIconSize, JMenu menuFile)
	{
		addEntryImport3D(menuIconSize, menuFile);

		addEntryImportCoordList(menuIconSize, menuFile);

		addEntryImportAttributes(menuIconSize, menuFile);

		addEntryImportBoxList(menuIconSize, menuFile);

		menuFile.addSeparator();
	}


	private void addEntryLib3D(int menuIconSize, JMenu menuFile) {
		menuFileItemModelDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.69"));
		menuFileItemModelDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemModelDialog.setEnabled(true);
		menuFile.add(menuFileItemModelDialog);
		menuFileItemModelDialog.addActionListener((e)->{
			// Only one model manager dialog exists at a time. A click while it is visible does
			// nothing.
			if(m_dlgModelManager==null) {
				m_dlgModelManager = new ModelManagerDialog(getFrame(),m_appState,mySurvey_Config,m_resourceloader);
			}else if(m_dlgModelManager.isVisible()){
				return;
			}

			m_dlgModelManager.setLocationRelativeTo(getFrame());
			m_dlgModelManager.setShown(true);
			m_dlgModelManager.addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosed(WindowEvent e){
					// Clearing the reference on close makes the next click build a fresh dialog.
					m_dlgModelManager=null;
				}
			});
		});



	}


	private void addEntryImport3D(int menuIconSize, JMenu menuFile) {
		menuFileItemImportDialog = new JMenuItem(Translation.getString("Dialog_Import.ttc.title"));
		menuFileItemImportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
		menuFileItemImportDialog.setEnabled(true);
		menuFile.add(menuFileItemImportDialog);
		// The import dialog is built on each click and receives the frame, app state and
		// configuration at that moment.
		menuFileItemImportDialog.addActionListener(event -> {
			Dialog_Import.askUserToSelect(getFrame(), appState(), mySurvey_Config);
		});
	}

}
