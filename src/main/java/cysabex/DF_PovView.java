package cysabex;

import app.appstate.RvAppState;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;
import java.util.Set;

import javax.swing.SwingUtilities;

import main.MySurvey_Core;

import org.w3c.dom.Element;

import pov.LocImageType;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import tasks.RvTask;

import util.RvMetadataDefinitions;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvPanelEvent;
import view.gen.RvPanelListener;
import view.pov.RvPanelPointOfView;

public class DF_PovView extends DF_Background.WithPanel implements RvPanelListener, IRvDF
{
	private static final String FAIL_MARK = "\u2716";
	private static final String CHECK_MARK = "\u2714";
	private static final String					DF_POV_VIEW_TTC_BTNFORWARD		= "DF_PovView.ttc.btnforward";
	private static final String					DF_POV_VIEW_TTC_BTNBACK			= "DF_PovView.ttc.btnback";
	private static final String					DF_POV_VIEW_TTC_2				= "DF_PovView.ttc.2";
	private static final String					DF_POV_VIEW_TTC_LOCATE_POV		= "DF_PovView.ttc.locatePOV";
	@Nullable
	private RvPanelPointOfView								m_panel							= null;
	@Nullable
	private SimpleSelectableAction							m_buttonMask					= null;
	private boolean								m_bMaskAvailable				= false;
	private SimpleSelectableAction							m_buttonColor					= null;
	private boolean								m_bIsColor						= false;
	private boolean								m_bColorAvailable				= false;
	private SimpleSelectableAction							m_buttonRendu					= null;
	private boolean								m_bIsEPCmode					= false;

	private SimpleSelectableAction							m_buttonPleinTransp				= null;
	private boolean								m_bIsPlein						= true;
	private boolean								m_selfIgnoreEvent				= false;
	private SimpleButtonAction									m_forwardButton;
	private SimpleButtonAction									m_backButton;


	/** When closing the view, remember locator set and put it back when showing again! */
	private RvLocator									m_locatorWhenClosed;
	private String	m_sViewNumber;

	//-- ACCESSORS -------------------------------------------------
	@Override
	@Nullable
	public RvPanelPointOfView panel()
	{
		return m_panel;
	}

	protected boolean hasPanel()
	{
		if (panel() != null) return true;
		return false;
	}

	@Override
	public RvPanelPointOfView component()
	{
		return panel();
	}

	public boolean isMaskAvailable()
	{
		return m_bMaskAvailable;
	}

	public boolean isIsColor()
	{
		return m_bIsColor;
	}


	public boolean isColorAvailable()
	{
		return m_bColorAvailable;
	}

	public DF_PovView(@NotNull MySurvey_Core core, int viewNum, String viewNumberString)
	{
		// The dockable path is "povview" followed by the view number, e.g. "povview2".
		super(core, new Path("povview" + viewNum));
		m_sViewNumber = viewNumberString;
		setLayout(new BorderLayout());
		updateTitleIcon();
		/* Buttons */
		DefaultDockActionSource actions = getDefActionOffers();
		// Actions are added to the source before it is offered, so the offer already holds every
		// button.
		addActions(actions);
		setActionOffers(actions);

		init(getAppState());
	}

	/* Add toolbar buttons when not on a touch screen */
	private void addActions(DefaultDockActionSource actions)
	{
		// On a touch screen no buttons are added and every button field stays null, which is why
		// the button updates check each one for null.
		if (Feature.TOUCH_SCREEN.isAvailable()) return;
		addAction_BWColor(actions);
		addAction_ImageMask(actions);
		addActionSnapshot(actions);
		addActionLocalizePOVonMap(actions);
		addAction_Screenshot(actions);
		addActionsBackForward(actions);
	}

	@Override
	protected final DefaultDockActionSource getDefActionOffers()
	{
		// The guard hint places these actions on the left of the title bar.
		return new DefaultDockActionSource(new LocationHint(LocationHint.ACTION_GUARD, LocationHint.LEFT));
	}

	/** Closes the locator and cuts link if panel contains a current locator. */
	public void closeLocator()
	{
		if (!hasPanel()) Rvlog.logger.error("Cannot closeLocator with null panel!");
		else
		{
			// The locator is saved before it is cleared so that doShow can restore it when the
			// view is reopened.
			m_locatorWhenClosed = panel().locator();
			panel().showLocator(null);
		}
		/* Part of closing procedure. */
		close();
	}


	/**
	 * Set new panel. Might use an old one.
	 */
	public void setView(@Nullable RvPanelPointOfView pov)
	{
		// The old panel's listener and component are removed. A null pov leaves the view with no panel.
		if (hasPanel())
		{
			panel().removeListener(this);
			this.remove(panel());
		}
		if (pov != null)
		{
			pov.addListener(this);
			this.add(pov);
		}
		m_panel = pov;
		setTitleAccordingToCurrentLocator();
		updateButtons();
	}

	/** Update titlebar */
	public void setTitleAccordingToCurrentLocator()
	{
		if (!hasPanel()) this.setTitleText("");
		else
		{


			RvLocator locator = panel().locator();
			// Without a locator the title is the custom name plus a failure mark, e.g. "View 1 :
			// ✖".
			if (locator == null) this.setTitleText(panel().customName() + " : " + FAIL_MARK);
			else
			{
				final RvSiteStructurePov sspov = locator.siteStructurePov();
				RvSiteStructureNode parent = sspov.getParent();
				// The full title reads "<custom name> : [<project> > ]<parent> > <locator>
				// [(<survey date>)] <mark>". The project part appears only in site mode.
				String title = parent.userName() + " > " + locator.name();
				if (RvProjectManager.isSiteMode()) title = RvProjectManager.getRelatedProject(locator).getDisplayName() + " > " + title;
				title = panel().customName() + " : " + title;

				/* Append the survey date when known */
				Object surveyDate = locator.getMetadata(RvMetadataDefinitions.locator_SurveyDate);
				if (surveyDate != null) title = title + " (" + surveyDate + ")";

				// The trailing mark shows whether scanned point picking is allowed: a check mark
				// when it is, a cross otherwise.
				String sRender = panel().allowScannedPointPicking()? CHECK_MARK : FAIL_MARK;
				title += " " + sRender;
				this.setTitleText(title);
			}
		}
	}

	private void onBack()
	{
		if (hasPanel()) panel().backInHistory();
	}

	private void onForward()
	{
		if (hasPanel()) panel().forwardInHistory();
	}

	/** Update the availability of the == MASK ==, == COLOR == and == PAN-TRANS== buttons */
	public void updateButtonEnabled()
	{
		RvPanelPointOfView pov = panel();
		if (pov == null) return;
		RvLocator locator = pov.locator();
		// Without a panel or locator this returns early, and the availability flags keep their
		// previous values.
		if (locator == null) return;
		/* When image type changes are blocked, colour and mask changes are locked */
		boolean bLock = pov.blockImageTypeChanges();
		m_bColorAvailable = locator.hasResource(LocImageType.Z_RES_COLOR) && !bLock;
		m_bIsColor = isColorAvailable() && pov.isColor();
		if (m_buttonColor != null) m_buttonColor.setEnabled(isColorAvailable());
		// Reads the panel state only when the transparency button exists. Plein means transparency
		// is not disabled.
		if (m_buttonPleinTransp != null) m_bIsPlein = (pov.disableTransparency() == false);
		m_bIsEPCmode = pov.isWithLiveEPC();
		m_bMaskAvailable = locator.hasResourcesOrigZ(LocImageType.HIGH_RES_DEPTH) && !bLock;
		if (m_buttonMask != null) m_buttonMask.setEnabled(isMaskAvailable());
	}

	/**
	 * Refresh the == MASK ==, == COLOR == buttons by setting their icons according to the current availabilities
	 * and also the === MASK ===, == FOND BLANC == and === PAN-TRANS === buttons by setting their icons according to their current state.
	 */
	public void updateButtons()
	{
		// Raised while the buttons are set from code, so their selection listeners skip the change
		// and do not call back into the panel. It is reset after the catch, so an Exception thrown
		// inside still clears it.
		m_selfIgnoreEvent = true;
		try
		{
			// On a touch screen no toolbar buttons were created, so only the title is refreshed.
			if (!Feature.TOUCH_SCREEN.isAvailable())
			{
				updateButtonEnabled();
				updateButtonSelections();
			}
			setTitleAccordingToCurrentLocator();
		}
		catch (Exception e)
		{
			Rvlog.logger.error(e.getStackTrace());
		}
		m_selfIgnoreEvent = false;
	}


	/** Set the === MASK ===, == FOND BLANC == and === PAN-TRANS === buttons by setting their icons according to their current state. */
	private void updateButtonSelections()
	{
		if (m_buttonMask != null) m_buttonMask.setSelected(panelIsMask());
		if (m_buttonColor != null) m_buttonColor.setSelected(m_bIsColor);
		// Selected means transparency is disabled, the inverse of m_bIsPlein. The listener applies
		// the same inversion.
		if (m_buttonPleinTransp != null) m_buttonPleinTransp.setSelected(!m_bIsPlein);
		if (m_buttonRendu != null) m_buttonRendu.setSelected(m_bIsEPCmode);
	}

	/**
	 * Add back / forward buttons to the view
	 */
	private void addActionsBackForward(DefaultDockActionSource actions)
	{
		m_backButton = DF_Helper.addActionBtn(actions,"back", DF_POV_VIEW_TTC_BTNBACK, 18, e -> onBack());
		m_forwardButton = DF_Helper.addActionBtn(actions,"forward", DF_POV_VIEW_TTC_BTNFORWARD, 18, e -> onForward());
	}

	/**
	 * Create a snapshot of the POV with current settings
	 */
	private void addActionSnapshot(DefaultDockActionSource actions)
	{
		// Assumes a panel exists when the button is clicked.
		DF_Helper.addActionBtn(actions,"snapshot", "DF.ttc.createSnapshot", 18, e -> panel().createSnapShotFromCurrentCameraSettings());
	}

	/**
	 * Localize current POV on the map
	 */
	private void addActionLocalizePOVonMap(DefaultDockActionSource actions)
    {
		String icon = getAppState().configurationManager().getString("ICON LOCALIZE ON MAP", "localize");
		DF_Helper.addActionBtn(actions,icon, DF_POV_VIEW_TTC_LOCATE_POV, 18, e -> localizeOnPovMap());
    }

	private void localizeOnPovMap()
	{
		RvPanelPointOfView panel = panel();
		// Without a panel or locator the click does nothing.
		RvLocator locator = panel != null ? panel.locator() : null;
		if (locator != null)
		{
			getAppState().locatePovLocatorOnKeyPlan(locator, true, true);
		}
	}

	/**
	 * Add a button to select mask or image
	 */
	private void addAction_ImageMask(DefaultDockActionSource actions)
	{
		m_buttonMask = new SimpleSelectableAction.Check();
		m_buttonMask.setText(RvTranslation.getString("DF_PovView.ttc.8"));
		m_buttonMask.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "mask_off", 18));
		m_buttonMask.setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "mask_on", 18));

		m_selfIgnoreEvent = true;
		m_buttonMask.setSelected(false);
		m_selfIgnoreEvent = false;

		m_buttonMask.addSelectableListener((action, dockables) ->
		{
			if (!m_selfIgnoreEvent) showMaskImages(m_buttonMask.isSelected());
		});

		actions.add(m_buttonMask);
	}

	/**
	 * Show the coordinate masks if they exist.
	 */
	private void showMaskImages(boolean showMask)
	{
		// Hiding the mask is always attempted, but showing it requires a depth resource.
		if (showMask && !isMaskAvailable()) return;
		// When the panel blocks image type changes, the refresh puts the button back to the
		// panel's actual state.
		if (panel().blockImageTypeChanges())
		{
			updateButtons();
			return;
		}

		LocImageType currImageType = panel().imageType();
		if (currImageType == null)
		{
			Rvlog.logger.error("POV had no image type! Using default.");
			currImageType = LocImageType.Z_RES_COLOR;
		}
		LocImageType newImageType = null;

		/* Image types are immutable: derive the new one */
		newImageType = currImageType.setMask(showMask);
		// Buttons are refreshed before the new type is applied. If no type can be derived, the
		// button reverts to the current panel state.
		updateButtons(); // If no image type available, turn back button
		if (newImageType != null) panel().setImageType(newImageType);
	}

	/**
	 * Switch mask state.
	 */
	public void toggleButtonMask()
	{
		// A panel with no image type is treated as unmasked, so the toggle asks to show the mask.
		showMaskImages(panel().imageType() == null || !panel().imageType().isMask());
	}

	/**
	 * @return true if panel has current locator and that it displays the mask of current image type.
	 */
	private boolean panelIsMask()
	{
		if (m_panel != null && m_panel.isMask()) return true;
		return false;
	}

	/**
	 * Create button for Color/BW.
	 */
	private void addAction_BWColor(DefaultDockActionSource actions)
	{
		m_buttonColor = new SimpleSelectableAction.Check();
		m_buttonColor.setText(RvTranslation.getString("DF_PovView.ttc.9"));
		m_buttonColor.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "CouleurBW_BW", 18));
		m_buttonColor.setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "CouleurBW_color", 18));
		m_buttonColor.addSelectableListener(new SelectableDockActionListener()
		{
			public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables)
			{
				if (!m_selfIgnoreEvent) showColorImages(m_buttonColor.isSelected());
			}
		});

		actions.add(m_buttonColor);
	}

	/**
	 * Show colour images or not.
	 */
	public void showColorImages(boolean showColor)
    {
        if (showColor && !isColorAvailable()) return;
		if (panel().blockImageTypeChanges())
		{
			updateButtons();
			return;
		}

		/* Immutable image types. */
		LocImageType currImageType = panel().imageType();
		if (currImageType == null)
		{
			Rvlog.logger.error("POV had no image type! Using default.");
			currImageType = LocImageType.Z_RES_COLOR;
		}
		// Asking for colour when already in colour does nothing. Any other request flips the
		// current type.
		if (showColor && currImageType.isColor()) return;

		LocImageType newImageType = null;
		newImageType = currImageType.flipColor();
		updateButtons();
		if (newImageType != null) panel().setImageType(newImageType);
    }

	/**
	 * Switch on/off colour mode.
	 */
	public void toggleButtonColorBW()
    {
		// A panel with no image type asks for black and white.
		showColorImages(panel().imageType() != null && !panel().imageType().isColor());
    }

	/**
	 * Add button for Live EPC.
	 */
	private void addAction_Rendu(DefaultDockActionSource actions)
	{
		m_buttonRendu = new SimpleSelectableAction.Check();
		m_buttonRendu.setText(RvTranslation.getString("DF_PovView.ttc.10"));
		m_buttonRendu.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "noLiveEPC", 18));
		m_buttonRendu.setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "liveEPC", 18));
		m_buttonRendu.addSelectableListener(new SelectableDockActionListener()
		{
			public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables)
			{
				if (!m_selfIgnoreEvent) setButtonRendu(m_buttonRendu.isSelected());
			}
		});

		actions.add(m_buttonRendu);

	}

	/**
	 * Set the EPC mode
	 */
	public void setButtonRendu(boolean value)
	{
		panel().setWithLiveEPC(value);
		updateButtons();

	}

	/** Toggles the EPC mode. */
	public void switchButtonRendu()
	{
		setButtonRendu(!m_bIsEPCmode);
	}


	/**
	 * Add button for full transparency of the associated object in the BIM 3D view
	 */
	private void addAction_PleinTransparent(DefaultDockActionSource actions)
	{
		m_buttonPleinTransp = new SimpleSelectableAction.Check();
		m_buttonPleinTransp.setText(RvTranslation.getString("DF_PovView.ttc.11"));
		m_buttonPleinTransp.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "cubeTransparent", 18));
		m_buttonPleinTransp.setSelectedIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "cubePlein", 18));
		m_buttonPleinTransp.addSelectableListener(new SelectableDockActionListener()
		{
			public void selectedChanged(SelectableDockAction action, Set<Dockable> dockables)
			{
				if (!m_selfIgnoreEvent) setButtonPleinTransparent(!m_buttonPleinTransp.isSelected());
			}
		});

		actions.add(m_buttonPleinTransp);
	}

	/**
	 * Add a button to export a screenshot
	 */
	private void addAction_Screenshot(DefaultDockActionSource actions)
	{
		final SimpleButtonAction button = new SimpleButtonAction();
		button.setText(RvTranslation.getString("DF_PovView.ttc.Screenshot"));
		button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "export", 18));
		button.addActionListener(this::screenShot);
		actions.add(button);
	}


	/**
	 * Set transparency button
	 */
	public void setButtonPleinTransparent(boolean value)
	{
		// The flag is stored before the panel is updated, so the following refresh selects the
		// button from the new value.
		m_bIsPlein = value;
			panel().setDisableTransparency(!m_bIsPlein);
			updateButtons();
	}

	/**
	 * Toggle transparency button
	 */
	public void switchButtonPleinTransparent()
	{
		setButtonPleinTransparent(!m_bIsPlein);
	}

	/** Closes the panel and dock node */
	@Override
	public synchronized void doClose()
	{
		super.doClose();
		// Closure operations run only for a shown panel, so closing twice does not repeat them.
		if (hasPanel() && panel().isShown())
		{
			panel().setShown(false);
			panel().processClosureOperations();
		}
	}

	/** Shows the panel and refreshes its locator */
	@Override
	public void doShow()
	{
		doShow(true);
	}

	/** Shows the panel in dock. */
	public synchronized boolean doShow(boolean bRefresh)
	{
		// The remembered locator is never cleared here, so every later show returns to it until
		// closeLocator stores a new one.
		RvLocator locator = m_locatorWhenClosed;
		// With no remembered locator, the first locator of the current project is used. Without
		// one the view is not shown and false is returned.
		if (locator == null && bRefresh)
		{
			locator = RvProjectManager.getCurrent().getFirstLocator(true);
			if (locator == null)
			{
				Rvlog.logger.error("Could not find a default locator to show in the POV!");
				return false;
			}
			else
			{
				Rvlog.logger.warn("POV had no previous locator, randomly chose: " + locator.name());
			}
		}
		/* Part of showing procedure. */
		super.doShow();
		// Requires a panel; it is not checked for null.
		panel().setShown(true);
		getDockParent().setFrontDockable(this);
		getAppState().processChangeInApplication(RvAppState.OperationType.SHOW_POV_WINDOW, this);
		// With bRefresh false the panel keeps its current locator, as readXML needs after loading
		// one.
		if (bRefresh) panel().showLocator(locator);
		return true;
	}

	/** Manages important operations on display and location change of panel. */
	@Override
	public void panelEventHappened(RvPanelEvent e)
	{
		final String forwardTxt = RvTranslation.getString(DF_POV_VIEW_TTC_BTNFORWARD);
		final String backTxt = RvTranslation.getString(DF_POV_VIEW_TTC_BTNBACK);
		switch (e.getType())
		{
		case EVT_TYPE_IMAGE_OK:
		case EVT_TYPE_FINISHED:
			RvPanelPointOfView povpanel = panel();
			if (povpanel == null) return;
			povpanel.canvas().getSceneGraphManager().recalculateAllAppearances();
			updateButtons();
			break;
		case EVT_TYPE_HISTORY_CHANGE:
			// On a touch screen the back and forward buttons were not created.
			if (m_backButton == null) break;
			String[] history;
			history = panel().getBackHistory();
			// Each button is enabled only when its history is non-empty, and its label and tooltip
			// name history[0], e.g. "Back : Room 12".
			if (history.length == 0)
			{
				m_backButton.setEnabled(false);
				m_backButton.setText(backTxt);
				m_backButton.setTooltip(null);
			}
			else
			{
				m_backButton.setEnabled(true);
				m_backButton.setText(backTxt + " : " + history[0]);
				m_backButton.setTooltip(backTxt + " : " + history[0]);
			}
			history = panel().getForwardHistory();
			if (history.length == 0)
			{
				m_forwardButton.setEnabled(false);
				m_forwardButton.setText(forwardTxt);
				m_forwardButton.setTooltip(null);
			}
			else
			{
				m_forwardButton.setEnabled(true);
				m_forwardButton.setText(forwardTxt + " : " + history[0]);
				m_forwardButton.setTooltip(forwardTxt + " : " + history[0]);
			}
			break;
		default:
			break;
		}
	}


	/** Reads pov panel from its XML node.
	 * @param el the element containing the data we look for.
	 * @param task passed on to the panel */
	public boolean readXML(Element el, RvTask task)
	{
		RvPanelPointOfView povpanel = panel();
		// Without a panel nothing is read and false is returned.
		if (povpanel == null) return false;
		povpanel.readXML(el, task);
		setTitleAccordingToCurrentLocator();
		updateButtons();
		// A panel read as shown is shown without replacing its loaded locator. Otherwise the view
		// is closed.
		if (povpanel.isShown())
		{
			doShow(false);
		}
		else
		{
			close();
		}
		return true;
	}

	/** Closes node in dockable framework. This method will respect Swing synchronous call. */
	private void close()
	{
		// doClose must run on the Swing event thread. From another thread invokeAndWait blocks
		// until it has finished.
		if (SwingUtilities.isEventDispatchThread())
		{
			doClose();
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(() -> doClose());
			}
			catch (InvocationTargetException e)
			{
				Rvlog.logger.error(e.toString());
			}
			catch (InterruptedException e)
			{
				Rvlog.logger.error(e.toString());
				// Restores the interrupt flag that catching InterruptedException cleared.
				Thread.currentThread().interrupt();
			}
		}
	}


	/**
	 * Returns the locator name, or an empty string if none. 
	 */
	public String getLocatorNameAddition()
	{
		RvPanelPointOfView panel = panel();
		
		// Returns an empty string without a panel or locator. Otherwise it returns the name with a
		// leading space in parentheses, e.g. " (Hall)".
		if (panel == null || panel.locator() == null) return ""; 

		return " (" + panel.locator().name() + ")";
	}

	@Override
	protected java.nio.file.Path getIconPathRel()
	{
		// The configuration key is the view number string followed by " ICON". Null is returned
		// when no such item exists.
		Object iconItem = getAppState().configurationManager().getConfigurationItem(getViewNumberNameID() + " ICON");
		if (iconItem == null) return null;
		else return Paths.get(iconItem.toString());
	}


	private String getViewNumberNameID()
	{
		return m_sViewNumber;
	}
}
