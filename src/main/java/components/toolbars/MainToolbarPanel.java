package components.toolbars;

import app.project.RvProject;

import cysabex.DF_3DView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.gen.RvUtil;

/**
 * The toolbars of the main window, split like the main window: the navigation toolbar above the
 * left panels, the item, sequential and manager toolbars above the views. The split follows the
 * divider of the main window.
 */
public class MainToolbarPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final MySurvey_Core m_core;

	private JSplitPane m_splitPane;
	private final JPanel m_leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
	private final JPanel m_rightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

	/** Toolbar of the window buttons (display parameters, 3D view). */
	private final JToolBar m_generalToolBar = new JToolBar(JToolBar.HORIZONTAL);
	private JToggleButton m_btnParams;
	@Nullable private JToggleButton m_btnView3D;

	@Nullable private ItemToolBar m_itemToolBar;
	@Nullable private ManipToolBar m_manipToolBar;
	@Nullable private SequentialToolbar m_sequentialToolbar;
	@Nullable private ManagerToolBar m_managerToolBar;

	/** The project of the manager toolbar. */
	@Nullable private RvProject m_project;

	/** Left width before the left panels were folded by {@link #splitPaneTogglePosition()}. */
	private int m_lastLeftWidth = -1;

	public MainToolbarPanel(MySurvey_Core core) {
		super(new BorderLayout());
		m_core = core;
		m_generalToolBar.setFloatable(false);
		m_btnParams = new JToggleButton(RvIconHelper.setImageIcon("icons/toolbar/", "displayParams", core.getCurrentIconSize()));
		m_btnParams.setToolTipText(RvTranslation.getString("DF_3DView.ttc.8"));
		m_btnParams.addActionListener(e -> m_core.toggleDisplayParamsDialog());
	}

	/** Builds the split of the panel, bound to the divider of the main window. */
	public void splitPaneInitializeComponents() {
		m_splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_leftPanel, m_rightPanel);
		m_splitPane.setDividerSize(0);
		m_splitPane.setBorder(null);
		m_splitPane.setEnabled(false);
		add(m_splitPane, BorderLayout.CENTER);

		JSplitPane mainSplit = m_core.get_splitPane();
		if (mainSplit != null) {
			m_splitPane.setDividerLocation(mainSplit.getDividerLocation());
			mainSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
					(PropertyChangeEvent e) -> m_splitPane.setDividerLocation(mainSplit.getDividerLocation()));
		}
	}

	/**
	 * Folds the left panels of the main window, or unfolds them to their last width when they
	 * show nothing (folded here or by the split's arrow); the Windows menu offers the other one.
	 */
	public void splitPaneTogglePosition() {
		JSplitPane mainSplit = m_core.get_splitPane();
		if (mainSplit == null)
			return;
		boolean bFold = mainSplit.getLeftComponent().getWidth() > 0;
		if (bFold) {
			m_lastLeftWidth = mainSplit.getDividerLocation();
			mainSplit.setDividerLocation(0);
		} else {
			mainSplit.setDividerLocation(m_lastLeftWidth > 0 ? m_lastLeftWidth : 350);
		}
		m_core.updateViewItemLateralBar(bFold);
	}

	public void setProject(@Nullable RvProject project) {
		m_project = project;
	}

	/** Builds every toolbar again and lays them out. */
	public void createToolbars() {
		m_leftPanel.removeAll();
		m_rightPanel.removeAll();

		m_manipToolBar = new ManipToolBar(m_core, JToolBar.HORIZONTAL);
		m_leftPanel.add(m_manipToolBar);

		m_generalToolBar.removeAll();
		m_generalToolBar.add(m_btnParams);
		if (m_btnView3D != null)
			m_generalToolBar.add(m_btnView3D);
		m_rightPanel.add(m_generalToolBar);

		m_itemToolBar = new ItemToolBar(m_core, JToolBar.HORIZONTAL);
		m_rightPanel.add(m_itemToolBar);
		m_sequentialToolbar = new SequentialToolbar(m_core, JToolBar.HORIZONTAL);
		m_rightPanel.add(m_sequentialToolbar);

		m_managerToolBar = null;
		if (m_project != null && m_core.appState().getEditorMode()) {
			m_managerToolBar = new ManagerToolBar(m_core, JToolBar.HORIZONTAL, m_project);
			m_rightPanel.add(m_managerToolBar);
		}
		revalidate();
		repaint();
	}

	/** Adds the button that shows or hides the main 3D view. */
	public void createButton3DView() {
		if (m_btnView3D == null) {
			m_btnView3D = new JToggleButton(RvIconHelper.setImageIcon("icons/menus/", "3dview.png", m_core.getCurrentIconSize()));
			m_btnView3D.setToolTipText(RvTranslation.getString("MySurvey_Core.ttc.view3D"));
			m_btnView3D.addActionListener(e -> {
				if (RvUtil.isNullOrEmpty(m_core.getViews3D()))
					return;
				DF_3DView view = m_core.getView3D(0);
				if (m_btnView3D.isSelected())
					view.doShow();
				else
					view.doClose();
			});
			m_generalToolBar.add(m_btnView3D);
			m_generalToolBar.revalidate();
		}
	}

	public void setBtnView3DSelected(boolean selected) {
		if (m_btnView3D != null)
			m_btnView3D.setSelected(selected);
	}

	/** Called before the display parameters dialog is created or destroyed: the button shows the coming state. */
	public void updateDisplayParametersButton() {
		m_btnParams.setSelected(!m_core.isDisplayParamDialogCreated());
	}

	public JToggleButton getButtonParams() {
		return m_btnParams;
	}

	@Nullable
	public JRadioButton getCoordinateTranslationButton() {
		return m_manipToolBar == null ? null : m_manipToolBar.getCoordinateTranslationButton();
	}

	public void applyLicenseFeatures() {
		for (MsToolBar toolBar : new MsToolBar[] { m_itemToolBar, m_manipToolBar, m_sequentialToolbar, m_managerToolBar })
			if (toolBar != null)
				toolBar.applyLicenseFeatures();
	}

	public void enableHookPOVs(boolean value) {
		if (m_manipToolBar != null)
			m_manipToolBar.enableHookPOVs(value);
	}

	public void updateButtons(String actionName) {
		if (m_itemToolBar != null)
			m_itemToolBar.updateButtons(actionName);
		if (m_manipToolBar != null)
			m_manipToolBar.updateButtons(actionName);
	}

	public void performItemEditButtonAction(String actionCommand) {
		if (m_itemToolBar != null)
			m_itemToolBar.performItemEditButtonAction(actionCommand);
	}

	/** Plays the last action of the item toolbar again. */
	public void performLatestAction() {
		if (m_itemToolBar != null)
			m_itemToolBar.performItemEditButtonAction(m_itemToolBar.m_latestActionCommand);
	}

	public void selectViewModeButton() {
		if (m_itemToolBar != null)
			m_itemToolBar.selectViewModeButton();
	}
}
