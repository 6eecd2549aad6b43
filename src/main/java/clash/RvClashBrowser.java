/*
 * Shows the clash structure as a tree table and keeps its selection in step with the application's
 * selection manager in both directions. Picking a clash row selects that row's scene element, and
 * any other selection clears the global selection. A global selection change is mapped back to
 * clash nodes through the structure. Every structure change rebuilds the table through
 * heavyUpdate.
 */
package clash;

import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;

import util.RvTranslation;
import util.components.filterbox.RvStructureFilterListener;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvClashBrowser extends RvTreeTable implements IRvClashStructureListener, RvStructureFilterListener,
  ActionListener, RvSelectionListener {

  private static final String TASK_PROGRESS_METHOD_NAME = "getTaskProgress";

  private RvClashStructure m_clashStructure = null;
  /**
   * Set true only around the selection-manager calls in valueChanged, so isActionInitiator reports
   * true while that call, and anything it triggers synchronously, runs.
   */
  private boolean m_isActionInitiator = false;

  @Override
  public void setActionInitiator(boolean val) {
    m_isActionInitiator = val;
  }

  @Override
  public boolean isActionInitiator() {
    return m_isActionInitiator;
  }

  public RvClashBrowser(RvClashStructure structure, RvTreeTableModel aModel, RvConfigurationManager resourceManager, boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager, List<RvConfigurationManager> tableTitleRenderer, final RvConfigurationManager rendererManager) {
    super(aModel, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager, tableTitleRenderer, rendererManager);
    m_clashStructure = structure;
    // Registering here makes the structure's change events reach structureModified.
    m_clashStructure.addClashStructureListener(this);
  }

  @Override
  protected RvTreeTableUserObjectStructure getTTUOS() {
    return m_clashStructure.toTreeTableUserObjectStructure();
  }

  @Override
  public void valueChanged(TreeSelectionEvent e) {
    IRvTreeTableComponent data = getSingleSelectionTreeTableComponent();
    // A clash row with no attached element leaves the global selection unchanged; any other
    // result, including null, clears it.
    if (data instanceof RvClashStructureNode node) {      
      ClashDEElement clashElem = node.elem();
      setActionInitiator(true);     
      if (clashElem.getElement() != null) RvSelectionManager.getCurrent().selectElement(clashElem.getElement());
      setActionInitiator(false);
    } else {    
      setActionInitiator(true);
      RvSelectionManager.getCurrent().deselectAllElements();  
      setActionInitiator(false);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Rvlog.logger.debug("function actionPerformed : TODO");
    //TODO
  }

  @Override
  public void onEventSelection(RvSelectionEvent event) {
    RvSelectionEvent.SelectionEventType type = event.type();
    // Other event types are ignored.
    if (type == RvSelectionEvent.SelectionEventType.SELECTION_CHANGED) {
      Collection<RvDEItem> currentlySelectedItems = event.getCurrentItems();
      Collection<RvDEItemGroup> currentlySelectedGroups = event.getCurrentGroups();

      // Groups are collected before items, elements with no matching clash node are skipped, and
      // the list is passed on even when empty.
      List<IRvTreeTableComponent> elemsCurrentlySelected = new ArrayList<>(); 
      if(!RvUtil.isNullOrEmpty(currentlySelectedGroups)) {
        for (RvDEItemGroup group : currentlySelectedGroups) {
          RvClashStructureNode clashNode = m_clashStructure.getRelatedNode(group);
          if(clashNode != null) elemsCurrentlySelected.add(clashNode);
        }
      }

      if(!RvUtil.isNullOrEmpty(currentlySelectedItems)) {
        for (RvDEItem item : currentlySelectedItems) {
          RvClashStructureNode clashNode = m_clashStructure.getRelatedNode(item);
          if(clashNode != null) elemsCurrentlySelected.add(clashNode);
        }
      }
      acknowledgeSelectionModification(elemsCurrentlySelected, null);
    }
  }

  public String getBrowserName() {
    return RvTranslation.getString("RvClashStructure.browserName");
  }

  public String getBrowserTip() {
    return RvTranslation.getString("RvClashStructure.browserTip");
  }

  @Override
  public void structureModified(RvClashStructureEvent e) {
    // Any change triggers a full rebuild rather than an update of single rows.
    heavyUpdate(null);
  }
}
