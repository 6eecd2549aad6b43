/*
 * Shows an RF structure as a tree table and keeps it in step with structure and item events: item
 * additions, removals and group changes rebuild the tree, while lighter changes only repaint.
 * Selecting an item forwards it to the selection manager, with the m_isActionInitiator flag raised
 * so that the structure callbacks return early while the flag is set. Double-clicking the comments
 * column toggles an in-place edit mode: the browser registers as the app state's key consumer,
 * writes each keystroke into the selected item's comment and blinks the selection colour until
 * Enter, a single click or focus loss ends it. Double-clicking the workflow status column advances
 * the item's status, and the contextual menu offers localize, UHD locator and workflow status
 * entries.
 */
package tag.view;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.group.RvGroupBrowser;
import app.site.RvSiteStructure;

import event.RvContextMenuEvent;

import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

import pov.RvLocator;

import tag.object.RvRFItem;

import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.filterbox.RvStructureFilterListener;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvProgressCellRenderer;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;
import view.pov.IRvMenuProvider;

public class RvRFBrowser extends RvTreeTable implements RvRFStructureListener, RvStructureFilterListener, IEventConsumer, RvSelectionListener {
	
	// handy constants
	private static final String COMMENTS = "comments";
	private static final String WORKFLOWSTATUS = "workflowstatus";
	/**
	 * Compared with the model's field names in the constructor; if no field matches, no progress
	 * column is set up.
	 */
	private static final String taskProgressMethodName = "getTaskProgress"; // must match the model field name of the task progress column

	// instance locals
	private RvRFStructure	    	m_RFStructure = null;
    private boolean					m_isActionInitiator = false;
    /**
     * Stays -1 when the model has no matching field, otherwise holds that field's index in the
     * model's field name array.
     */
    private int						m_taskProgressColumnId = -1; // if any, holds the column displaying task progression
    
    // comment editing mode related
    private boolean m_isEditionModeActive = false;
    /**
     * Replaced by a fresh builder on every toggle, so it is null only before the first toggle,
     * when consumeKeyEvent logs an error and declines the event.
     */
    private StringBuilder m_stringBeingEdited;
    /**
     * Kept as a field so the blink method can reschedule this same runnable through callLater
     * while edit mode stays on.
     */
    Runnable m_blinker = this::blinkingEffectWhenInEditMode;
	
    /**
     * Raised only by valueChanged around the call to the selection manager; while it is true,
     * every structure and item callback below returns without touching the tree.
     */
    @Override
    public void setActionInitiator(boolean val) { m_isActionInitiator = val; }
    @Override
	public boolean isActionInitiator() { return m_isActionInitiator; }
	
	/**
	 * Returns -1 when the model has no task progress field.
	 */
	public int taskProgressColumnIndex() { return m_taskProgressColumnId; }
	
	//------------------------------------------------------------------------
    //  Constructor(s)
	//------------------------------------------------------------------------
	
	public RvRFBrowser(RvRFStructure structure, RvTreeTableModel aModel, 
			RvConfigurationManager resourceManager, 
			boolean bSortable, 
			int tableRowHeight,
			RvConfigurationManager columnRendererLinkManager, 
			RvConfigurationManager columnWidthManager, 
			List<RvConfigurationManager> tableTitleRenderer, 
			RvConfigurationManager rendererManager) {
		
		super(aModel, 
			  resourceManager, 
			  bSortable, 
			  tableRowHeight, 
			  columnRendererLinkManager, 
			  columnWidthManager, 
			  tableTitleRenderer, 
			  rendererManager);
		
		// search for the task progression column
		String[] fieldNames = aModel.getFieldNames();
		// A null field name array leaves the index at -1; the loop does not break, so if the name
		// appeared twice the last index would win.
		if (fieldNames != null) {
			for (int i=0; i < fieldNames.length; i++) {
				if (fieldNames[i].equals(taskProgressMethodName)) {
					m_taskProgressColumnId = i;
				}
			}
		}
		m_RFStructure = structure;
		
		// if necessary activate the progress bar renderer on the relevant column
		final int taskProgressColInd = taskProgressColumnIndex();
		// The index found among the model field names is used directly as a column model index;
		// any exception is logged so construction still completes, just without the progress bar
		// renderer.
		if (taskProgressColInd != -1) {
			RvProgressCellRenderer pcRenderer = new RvProgressCellRenderer(this);
			try {
				getColumnModel().getColumn(taskProgressColInd).setCellRenderer(pcRenderer);
			} catch (Exception e) {
				Rvlog.logger.error("Exception has occured: " + e.toString());
			}
		}
	}
	
	//------------------------------------------------------------------------
    //  Drag and drop methods
	//------------------------------------------------------------------------
	
	@Override
	public boolean testEnableDrag()
	{
	    // No drag for RF Viewer tree
	    return false;
	}	
	
	//------------------------------------------------------------------------
	//  internal utilities
	//------------------------------------------------------------------------
	
	private void updateMe(RvTreeTableNode nodeForNewSelectionPath) {
		// Rebuilds the tree using the component of the given node as the selection target; callers
		// pass null when there is no node to select, as after a removal or a whole-structure
		// change.
		heavyUpdate(getTreeTableComponent(nodeForNewSelectionPath));
	}
	
	//------------------------------------------------------------------------
	//  overrides / implements FocusListener
	//------------------------------------------------------------------------
	
	@Override 
    protected void processFocusEvent(FocusEvent e) {
		// Default focus handling runs first, then edit mode teardown.
		super.processFocusEvent(e);		
		
	     // If editing, the toggle turns edit mode off and releases the key consumer; the removal
	     // below then also runs when no editing was active.
	     if (e.getID() == FocusEvent.FOCUS_LOST) {
	    	 // kill the string editors if any
	    	 if (m_isEditionModeActive) {
	    		 switchCommentEditionMode(); 
	    	 }
	    	 
	    	 // free the key event consumer
	    	 RvAppState.getCurrent().removeConsumer(this);
	     }
    }
	
	//------------------------------------------------------------------------
    //  overrides / implements RvRFStructureListener
	//------------------------------------------------------------------------
	
	@Override
    public void structureModified(RvRFStructureEvent e) {
        // Skips events that this browser caused through its own selection forwarding.
        if (isActionInitiator()) {
            return;
        }
        updateMe(null);
	}
	
	@Override
    public void structureModifiedLight(RvRFStructureEvent e) {
        if (isActionInitiator()) {
            return;
        }
        // A light change only needs a repaint, which keeps the current selection and expansion
        // instead of rebuilding.
        repaint(); // conserve the selection if we repaint
	}
	
	//------------------------------------------------------------------------
	//  overrides / implements RvRFStructureListener (item events)
	//------------------------------------------------------------------------
	
	@Override
	public void RFItemAdded(RvRFStructureEvent e) {
		if (isActionInitiator()) {
            return;
        }
		// The added item travels in the event's data manager under the key "ITEM"; an event
		// without it is ignored.
		final RvConfigurationManager mgr = e.dataManager();
		RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
		if (item == null) return;
		
		// The node of the new item is looked up so the rebuild can select it.
		RvTreeTableNode nodeForPathSelection = ((RvTreeTableModel)getTreeTableModel()).getTreeTableComponentNode(item, null);
		updateMe(nodeForPathSelection);
	}
	
	@Override
	public void RFItemRemoved(RvRFStructureEvent e) {
		if (isActionInitiator()) {
            return;
        }
		final RvConfigurationManager mgr = e.dataManager();
		RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");
		if (item == null) return;		
		// Nothing is left to select after a removal, so the rebuild gets no target node.
		updateMe(null);
	}

	@Override
	public void RFItemModified(RvRFStructureEvent e) {
		if (isActionInitiator()) {
            return;
        }
		repaint(); // conserve the selection if we repaint
	}
	
	@Override
	public void RFItemGroupIdModified(RvRFStructureEvent e) {
		if (isActionInitiator()) {
            return;
        }
		final RvConfigurationManager mgr = e.dataManager();
		final RvRFItem item = (RvRFItem) mgr.getConfigurationItem("ITEM");		
		// Unlike the add and remove handlers, the item is passed to heavyUpdate without a null
		// check.
		heavyUpdate(item);
	}
	
	//------------------------------------------------------------------------
    //  overrides / implements TreeSelectionListener
	//------------------------------------------------------------------------
	
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		
		// Only an RvRFItem selection is forwarded; any other component type is ignored here.
		IRvTreeTableComponent component = getSingleSelectionTreeTableComponent(); 
		if (component instanceof RvRFItem) {
			RvRFItem newSelectedItem = (RvRFItem) component;		
			// signal to appstate
			setActionInitiator(true);
			RvSelectionManager.getCurrent().selectElement(newSelectedItem);
			setActionInitiator(false);
		}
	}
	
	//------------------------------------------------------------------------
    //  overrides / implements IEventConsumer
	//------------------------------------------------------------------------
	
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		if (m_stringBeingEdited == null) {
    		Rvlog.logger.error("String editor is null");
    		return false;
    	}
		// Only KEY_PRESSED events are handled while editing; typed and released events, or any
		// event outside edit mode, return false so they go on to other handlers.
		if (m_isEditionModeActive && e.getID() == KeyEvent.KEY_PRESSED) {
			final char keyChar = e.getKeyChar();
			final int  keyCode = e.getKeyCode();

			// check for line ends, validate when so
			if (keyCode == KeyEvent.VK_ENTER) { // Enter has been pressed
				// Enter just leaves edit mode; the comment was already written to the item on each
				// previous keystroke.
				switchCommentEditionMode();
				return true;
			}
			// check for delete key
			if (keyCode == KeyEvent.VK_BACK_SPACE) { // Backspace has been pressed
				// Example: with the comment "abc", Backspace gives "ab", then pressing d gives
				// "abd"; Backspace on an empty buffer does nothing.
				final int length = m_stringBeingEdited.length();
				if (length > 0)m_stringBeingEdited.deleteCharAt(length - 1);
			} else if (Character.isDefined(keyChar)) {
				m_stringBeingEdited.append(keyChar);
			}
			final IRvTreeTableComponent component = getSingleSelectionTreeTableComponent();
			if ( component instanceof RvRFItem) {
				RvRFItem currentSelectedItem = (RvRFItem) component;
				// The whole buffer replaces the item's comment after every keystroke, not only on
				// Enter.
				currentSelectedItem.setComments(m_stringBeingEdited.toString(),true,true);
			}
			// The key is consumed even when no RvRFItem is selected.
			return true;
		}
		return false;
	}
	
	//------------------------------------------------------------------------
    //  overrides / implements MouseListener
	//------------------------------------------------------------------------
	
	@Override
	 public void mousePressed(MouseEvent e) {
			// The view column is mapped to the model index so the field name lookup below stays
			// right after columns are moved.
			int realColumn = getRealColumnIndex(e);
		  if (e.getClickCount() > 1) {
		    RvTreeTableModel model = getRvTreeTableModel();
		 	String[] fieldNames = model.getFieldNames();
		 	// Field names are matched case-insensitively; both double-click actions return before
		 	// super, so the default double-click handling does not run for these columns.
		 	if (COMMENTS.equalsIgnoreCase(fieldNames[realColumn])) {
		 		switchCommentEditionMode();
		 		return;
		 	} else if (WORKFLOWSTATUS.equalsIgnoreCase(fieldNames[realColumn])) {
 		  		cycleThroughStatus();
 		  		 return;
		 	}
		  } else {
			 // A single click closes edit mode before super changes the selection, so typing
			 // cannot go on into a newly clicked item.
			 if (m_isEditionModeActive) {
			   switchCommentEditionMode(); // kills the editor
			 }
		  }		 
		  super.mousePressed(e); /* let the default handling do the job */
	 }
	
	private void cycleThroughStatus() {
		IRvTreeTableComponent component = getSingleSelectionTreeTableComponent();
		if (component instanceof RvRFItem) {
			RvRFItem currentSelectedItem = (RvRFItem) component;  
			// The status is advanced on the item itself, then revalidate and repaint show the new
			// value.
			currentSelectedItem.moveToNextWorkflowStatus(0);
			this.revalidate();
			this.repaint();
		}
	}
	
	/** 
	 * Toggles the comment edition mode on the selected item
	 */
	private void switchCommentEditionMode() {
		
		// The buffer is reset on both turning on and turning off.
		m_stringBeingEdited = new StringBuilder();
		m_isEditionModeActive = !m_isEditionModeActive;
		// Registering as key consumer, starting the blink and seeding the buffer with the current
		// comment happen only when an RvRFItem is selected.
		if (m_isEditionModeActive) {
			IRvTreeTableComponent component = getSingleSelectionTreeTableComponent();
			if (component instanceof RvRFItem) {
				RvRFItem currentSelectedItem = (RvRFItem) component;
				// Get access to the consume key event
				RvAppState.getCurrent().pushConsumer(this);
				// Trace: the first blink finds BlueLight, which is not selectedColor, so it sets
				// selectedColor; later blinks alternate between Orange and selectedColor.
				setSelectionBackground(Rv_DefaultColors.BlueLight); // kind of blinking effect
				// Launch timer to modify the selection color
				m_blinker.run();
				// Assign current comment to be modified
				m_stringBeingEdited.append(currentSelectedItem.comments());
			}
		} else {
			// Leaving edit mode restores the normal selection colour and releases the key
			// consumer.
			setSelectionBackground(Rv_DefaultColors.selectedColor);
			RvAppState.getCurrent().removeConsumer(this);
		}
	}
	
	private void blinkingEffectWhenInEditMode() {
		if (getSelectionBackground().equals(Rv_DefaultColors.selectedColor)) {
			setSelectionBackground(Rv_DefaultColors.Orange);
		} else {
			setSelectionBackground(Rv_DefaultColors.selectedColor);
		}
		// The blink reschedules itself only while edit mode is on; the first call after edit mode
		// ends resets the colour and stops the cycle.
		if (m_isEditionModeActive) {
			RvPanelActionHelper.callLater(m_blinker, 200000000L, 0L);
		} else {
			setSelectionBackground(Rv_DefaultColors.selectedColor);
		}
	}
	
	/**
	 * internal utility :
	 * @param e :: mouse event to process
	 * @return a real column index (table can be sorted .. etc)
	 */
	private int getRealColumnIndex(MouseEvent e) {

		 Point p = new Point(e.getX(), e.getY());
		 int column = columnAtPoint(p);
		 // Returns the model index of the column under the mouse.
		 return convertColumnIndexToModel(column);
	}
	
	//------------------------------------------------------------------------
	//  create the contextual menu
	//------------------------------------------------------------------------

	public List<IRvMenuItem> getContextualMenuItems_RvRFItem(RvContextMenuEvent e) {
		// A provider that is not an RvRFItem yields an empty menu.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		IRvMenuProvider provider = e.prov();
		if (!(provider instanceof RvRFItem item )) return contextualMenuItems;
		
		RvAppState appState = item.appState();
		
		// start by localization in UHD if possible
		boolean isDefaultTaken = false;
		// Trace: UHD locators {A, B} with standard names {A, B, C} leave isDefaultTaken true; {A,
		// X} sets it false at X and stops; an empty UHD list leaves it false.
		List<String> standardLocators = item.getAllSourceStandardLocatorNames();
		List<RvLocator> uhdLocators = item.getAllSourceUHDLocator();
		for (RvLocator loc : uhdLocators) {
			if (!standardLocators.contains(loc.name())) {
				// an orphan UHD locator exists
				isDefaultTaken = false;
				break;
			}
			isDefaultTaken = true;
		}
		// The localize entry is built only for a non-empty source locator name when the check
		// above found an orphan UHD locator or no UHD locator; it then becomes the default entry.
		if (!"".equals(item.sourceLocatorName()) && !isDefaultTaken) {
			RvSiteStructure siteStructure = item.getRelatedSiteStructure();
			if (null != siteStructure) {
				RvLocator locator = siteStructure.getLocator(item.sourceLocatorName());
				if (null != locator) {
					// The locator's preferred standard version is captured for the menu action.
					final RvLocator imposedLocator = locator.getPreferStandardVersion();
					RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
							new RvTranslation("RvRFStructureNode.ttc.localizeIn360"),
							!isDefaultTaken, // only the first item is the default one
							"DAC/contextmenu/localize_front.png",
							() -> appState.showElementInImposedPov(item, imposedLocator, null));
					contextualMenuItems.add(menuItem);
					contextualMenuItems.add(new RvPopupMenu.Separator());
					isDefaultTaken = true;
				}
			}
		}
		
		// Added unconditionally, so after a localize entry two separators follow one another.
		contextualMenuItems.add(new RvPopupMenu.Separator());
		
		// add now the UHD locators if any
		List<RvLocator> allSourceLocatorNames = item.getAllSourceUHDLocator();
		// The first UHD entry is the default only if no localize entry took that role; each action
		// captures its own locator.
		for (RvLocator loc : allSourceLocatorNames) {
			// A leading space is put before the locator name passed to the translation.
			String locatorName = " " + loc.name();
			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
					new RvTranslation("RvRFStructureNode.ttc.SeeInUHD",locatorName),
					!isDefaultTaken, // only the first item is the default one
					"icons/contextmenu/UHD.png",
					() -> appState.showElementInImposedPov(item, loc, null));
			isDefaultTaken = true;
			contextualMenuItems.add(menuItem);
		}
		
		contextualMenuItems.add(new RvPopupMenu.Separator());
		
		List<RvPopupMenu.RvMenuItem> statusMenuItems = getStatusMenuItems(item);
		for (RvPopupMenu.RvMenuItem menuItem : statusMenuItems) {
			contextualMenuItems.add(menuItem);
		}
		return contextualMenuItems;
	}
	
	/**
	 * Generates the menu items for workflow status changes
	 * @param item the item whose workflow status is to be changed
	 * @return the status menu items, or null if there is no item or no status table
	 */
	private static List<RvPopupMenu.RvMenuItem> getStatusMenuItems(final RvRFItem item) {
		if (item == null)
			return null;

		// The status table is static and shared by all items.
		String[] statusTable = RvRFItem.statusTable;
		if (statusTable == null)
			return null;

		List<RvPopupMenu.RvMenuItem> list = null;
		list = new ArrayList<>(statusTable.length);

		for (String s : statusTable) {
			// Empty entries are skipped; the others are trimmed before being used as the status
			// value and as the suffix of the translation key.
			if (s.equals(""))
				continue; // nothing

			final String status = s.trim();
			String itemText = "RvElementGCFrame." + "ttc." + status;
			String  icontext = "icons/contextmenu/smalldot_gray.png";
			// Example: with the table {"Open", "Done"} and current status "Done", Open gets the
			// gray dot icon and Done the blue arrow icon.
			if (status.equals(item.getWorkflowStatus()))
				if (!status.equals(""))
					icontext = "icons/contextmenu/arrowblueright.png";

			RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, 
					icontext, 
					() -> item.setWorkflowStatusAndFireEvent(status) );
			// Entries are disabled unless the item allows the modify operation.
			menuItem.setEnabled(item.allowsOperation(RvDEItem.OPERATION_MODIFY_ME));
			list.add(menuItem);
		}
		return list;
	}

	@Override
	public void onEventSelection(RvSelectionEvent event) {
		// Only SELECTION_CHANGED is handed to the group browser helper with this browser as
		// target; other event types are ignored.
		RvSelectionEvent.SelectionEventType type = event.type();
		switch (type) {
		case SELECTION_CHANGED:
			RvGroupBrowser.acknowledgeSelectionModification(event,this,null,null);
			break;
		default:
			break;
		}
	}

	@Override
	protected RvTreeTableUserObjectStructure getTTUOS() { 
		// Tree table content comes from the structure given to the constructor.
		return m_RFStructure.toTreeTableUserObjectStructure();
	}

}
