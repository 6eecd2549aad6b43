/*
 * A modal Swing dialog for choosing which shares in the configured share folder are loaded,
 * updated or unloaded. The table itself belongs to the application's SubscriptionsManager; the
 * dialog only adds it to a scroll pane, hides some columns and sets widths. The filter controls
 * all go through checkSharedFolderLoadOptions, which passes user-name, group-name and origin
 * filters to the manager and refreshes the status label with the new, modified and deleted counts.
 * The selfmodified flag stops that method from running again while the dialog is updating itself.
 * The dialog registers as an event consumer on construction and unregisters in dispose; closing it
 * by the window button or Escape starts the load/unload pass and saves preferences.
 */
package subscriptions;

import app.deitem.RvDEItemGroup;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import rv3D.NotNull;

import subscriptions.SubscriptionModelData.SubscriptionColumn;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

@SuppressWarnings("serial")
public class SubscriptionDialog extends JDialog implements FolderPanelListener, IEventConsumer
{

    /**
     * Choices for a refresh interval: each constant pairs a translated label, which toString
     * returns so list widgets can show it directly, with a count, 0 for never.
     */
    public enum TimeUpdateIntervals {

        never(Translation.getString("Dialog_SubscriptionsManager.ttc.never"), 0),
        min1(Translation.getString("Dialog_SubscriptionsManager.ttc.1minutes"), 1),
        min5(Translation.getString("Dialog_SubscriptionsManager.ttc.5minutes"), 5),
        min10(Translation.getString("Dialog_SubscriptionsManager.ttc.10minutes"), 10),
        min30(Translation.getString("Dialog_SubscriptionsManager.ttc.30minutes"), 30),
        min60(Translation.getString("Dialog_SubscriptionsManager.ttc.1hour"), 60);

        private String description = "";
        private int interval = 0;

        TimeUpdateIntervals(String description, int interval) {
            this.description = description;
            this.interval = interval;
        }

        public String getDescription() {
            return description;
        }

        /**
         * The stored int is widened to float on return, so for example min5 gives 5.0f.
         */
        public float getInterval() {
            return interval;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private static final long serialVersionUID = 2627537664082565699L;
    /**
     * Set once in the constructor through Objects.requireNonNull, so a null app state fails before
     * any component is built.
     */
    @NotNull
    public final MySurveyAppState m_appState;
    /**
     * Re-entrancy guard: while true, checkSharedFolderLoadOptions returns at once, so setting
     * widgets or params from code does not re-run the filters part-way.
     */
    private boolean selfmodified = false;
    private JPanel panel_SharedFolder;
    private JPanel panel_ShareSelection;
    private JPanel panel_ShareLoadingOptions;
    private JTextField textField_SubscriptionFolder;
    private JLabel label_icon_SubscriptionFolder;
    private JCheckBox m_cbShowMyShares;
    private JCheckBox m_cbShowExternalShares;
    private JCheckBox cb_ExcludeSharesNames;
    private JLabel lbl_Status;
    private JTextField tb_ShareNameExclusion;
    private JRadioButton m_rbShowContains;
    private JRadioButton m_rbHideContains;
    private JToggleButton btn_DialogSizeModeToggle;

    /**
     * The third super argument makes the dialog modal. The dialog is pushed as an event consumer
     * before any component exists, and dispose removes it again.
     */
    public SubscriptionDialog(@NotNull MySurveyAppState mySurveyappState) {
        super(mySurveyappState.getApplicationFrame(), RvTranslation.getString("Dialog_SubscriptionsManager.ttc.subscriptionToShareDatas"), true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        m_appState = Objects.requireNonNull(mySurveyappState);
        m_appState.pushConsumer(this);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
            }
        });
        // Each time the dialog is shown, the share folder is read again and record states are
        // refreshed, so shares added while it was hidden appear.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                selfmodified = true;
                getSubscriptionFolder();
                refreshSubscriptions(false);
                selfmodified = false;
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // When hidden, key-event handling is handed back to the application state.
                m_appState.manageApplicationKeyEvents();
            }
        });

        try {
            // The window close button and Escape both go through saveAndCloseDialog, so loads,
            // unloads and preferences are processed however the dialog is closed.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent we) {
                    saveAndCloseDialog();
                }
            });
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            rootPane.registerKeyboardAction(e -> saveAndCloseDialog(), stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            setSize(883, 486);
            {
                final JPanel contentPanel = new JPanel();
                final ButtonGroup buttonGroup = new ButtonGroup();
                // No insets and a single growing cell, so the content panel fills the whole
                // dialog.
                getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
                {
                    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
                    getContentPane().add(contentPanel, "cell 0 0,grow, hidemode 3");
                    // Rows in MigLayout min:pref:max form: row 0 is empty, row 1 (folder) is
                    // capped at 40px, row 2 (filters) at 60px, and row 3 (table) takes all spare
                    // height.
                    contentPanel.setLayout(new MigLayout("ins 0", "[grow]", "[][::40px][::60px][grow]"));
                        panel_SharedFolder = new JPanel();
                        contentPanel.add(panel_SharedFolder, "hidemode 3,cell 0 1,grow");
                        panel_SharedFolder.setLayout(new MigLayout("", "[grow][]", "[][]"));
                        label_icon_SubscriptionFolder = new JLabel("");
                        label_icon_SubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 12));
                        panel_SharedFolder.add(label_icon_SubscriptionFolder, "flowx,cell 0 0");
                        textField_SubscriptionFolder = new JTextField();
                        // Both disabled and not editable: the path is changed only through the
                        // configuration dialog opened by the button beside it, and is read back by
                        // getSubscriptionFolder.
                        textField_SubscriptionFolder.setEnabled(false);
                        textField_SubscriptionFolder.setEditable(false);
                        panel_SharedFolder.add(textField_SubscriptionFolder, "cell 0 0,grow");
                        final JButton btn_config_SubscriptionFolder = new JButton("");
                        // Opens the application's configuration dialog on its tab at index 1 and
                        // shows it.
                        btn_config_SubscriptionFolder.addActionListener(e -> m_appState.getCore().createMySurveyConfigDialog().selectTab(1).showNow());
                        btn_config_SubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "config.png", 12));
                        panel_SharedFolder.add(btn_config_SubscriptionFolder, "cell 1 0");

                    {
                        panel_ShareSelection = new JPanel();
                        contentPanel.add(panel_ShareSelection, "flowx, cell 0 2, grow");
                        panel_ShareSelection.setLayout(new MigLayout("ins 0", "[][][][142.00,grow][][right]", "[][][]"));
                        {
                        JPanel pnlGroupNameFilter = new JPanel();
                        pnlGroupNameFilter.setLayout(new MigLayout("ins 0, flowx", "[][][][150px, grow,right]", "[]"));
                            pnlGroupNameFilter.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
                        panel_ShareSelection.add(pnlGroupNameFilter, "flowx, cell 0 0 4 1, grow");
                        {
                            cb_ExcludeSharesNames = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.showGroups"));
                            cb_ExcludeSharesNames.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showGroups.tooltip"));
                            pnlGroupNameFilter.add(cb_ExcludeSharesNames, "cell 0 0,alignx left");
                            // The name filter's text field and both radio buttons follow this
                            // checkbox, and the filters are applied again with the new state.
                            cb_ExcludeSharesNames.addActionListener(event -> {
                                tb_ShareNameExclusion.setEnabled(cb_ExcludeSharesNames.isSelected());
                                m_rbShowContains.setEnabled(cb_ExcludeSharesNames.isSelected());
                                m_rbHideContains.setEnabled(cb_ExcludeSharesNames.isSelected());
                                checkSharedFolderLoadOptions();
                            });
                            tb_ShareNameExclusion = new JTextField();
                            tb_ShareNameExclusion.setHorizontalAlignment(SwingConstants.LEFT);
                            tb_ShareNameExclusion.setEnabled(false);
                            // Every insert or removal applies the filters again, so the table
                            // follows the typed text keystroke by keystroke.
                            tb_ShareNameExclusion.getDocument().addDocumentListener(new DocumentListener() {
                                @Override
                                public void changedUpdate(DocumentEvent e) {
                                    checkSharedFolderLoadOptions();
                                }

                                @Override
                                public void insertUpdate(DocumentEvent e) {
                                    checkSharedFolderLoadOptions();
                                }

                                @Override
                                public void removeUpdate(DocumentEvent e) {
                                    checkSharedFolderLoadOptions();
                                }
                            });
                        {
                            m_rbShowContains = new JRadioButton(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.containing"));
                            m_rbShowContains.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.containing.tooltip"));
                            // Contains is the default; the ButtonGroup keeps the two radio buttons
                            // mutually exclusive.
                            m_rbShowContains.setSelected(true);
                            m_rbShowContains.addActionListener(event -> checkSharedFolderLoadOptions());
                            buttonGroup.add(m_rbShowContains);
                            pnlGroupNameFilter.add(m_rbShowContains, "cell 1 0,alignx left");
                        }
                        {
                            m_rbHideContains = new JRadioButton(Translation.getString("Dialog_SubscriptionsManager.ttc.notContaining"));
                            m_rbHideContains.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.notContaining.tooltip"));
                            m_rbHideContains.addActionListener(event -> checkSharedFolderLoadOptions());
                            buttonGroup.add(m_rbHideContains);
                            pnlGroupNameFilter.add(m_rbHideContains, "cell 2 0,alignx left");
                        }

                            pnlGroupNameFilter.add(tb_ShareNameExclusion, "cell 3 0 3 1,growx");
                        }
                        }
                        {
                        m_cbShowMyShares = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.showMySharing"));
                            m_cbShowMyShares.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showMySharing.tooltip"));
                        panel_ShareSelection.add(m_cbShowMyShares, "flowy,cell 0 1,alignx left,growy");
                        m_cbShowMyShares.addActionListener(event -> checkSharedFolderLoadOptions());
                        // setSelected does not fire action events, so this default and the one
                        // below do not trigger filtering; the constructor calls
                        // checkSharedFolderLoadOptions once at the end.
                        m_cbShowMyShares.setSelected(false);
                        }
                        {
                        m_cbShowExternalShares = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.showExternalSharing"));
                            m_cbShowExternalShares.setToolTipText(RvTranslation.getString("Dialog_SubscriptionsManager.ttc.showExternalSharing.tooltip"));
                        panel_ShareSelection.add(m_cbShowExternalShares, "flowy,cell 1 1,alignx left,growy");
                        m_cbShowExternalShares.addActionListener(event -> checkSharedFolderLoadOptions());
                        m_cbShowExternalShares.setSelected(true);
                        }

                    }

                    {
                        JPanel panel_SelectShareFolderLoading = new JPanel();
                        panel_SelectShareFolderLoading.setBounds(0, 115, 584, 326);
                        contentPanel.add(panel_SelectShareFolderLoading, "hidemode 3,cell 0 3,grow");
                        panel_SelectShareFolderLoading.setLayout(new MigLayout("ins 0", "[grow]", "[grow][::40px,grow][::60px]"));
                        {
                            JPanel panel_ShareLoading = new JPanel();
                            panel_ShareLoading.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
                            panel_SelectShareFolderLoading.add(panel_ShareLoading, "flowx,hidemode 3,cell 0 1,grow");
                            panel_ShareLoading.setLayout(new MigLayout("ins 0", "[][168px,grow]", "[grow]"));
                                final JButton btn_refresh = new JButton("");
                                btn_refresh.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "refresh_blue.png", 16));
                                btn_refresh.addActionListener(e -> refreshSubscriptions(false));
                                btn_refresh.setToolTipText("Refresh subscriptions");
                                panel_ShareLoading.add(btn_refresh, "cell 0 0,grow");
                            {
                                lbl_Status = new JLabel(Translation.getString("Dialog_SubscriptionsManager.ttc.newSharingFlag"));
                                panel_ShareLoading.add(lbl_Status, "cell 1 0,grow");
                            }
                        }
                        {
                            JScrollPane scrollPane = new JScrollPane();
                            panel_SelectShareFolderLoading.add(scrollPane, "cell 0 0,grow");
                            {
                                // The table is owned by the SubscriptionsManager held in the app
                                // state, so the same instance and its model are shared with the
                                // manager's filtering and counting.
                                SubscriptionsManager subman = getSubMan();
                                JTable table_SharedFolderContent = subman.subscriptions_Table;
                                scrollPane.setViewportView(table_SharedFolderContent);

                                // Make some columns invisible in the view (but they are still there in the table model)
                                subman.setColumInvisible(SubscriptionColumn.idColumn.getIndex());
                                subman.setColumInvisible(SubscriptionColumn.chargeColumn.getIndex());
                                subman.setColumInvisible(SubscriptionColumn.projectNameColumn.getIndex());
                                subman.setColumInvisible(SubscriptionColumn.projectIdColumn.getIndex());
                                subman.setColumInvisible(SubscriptionColumn.originUserColumn.getIndex());
                                subman.setColumInvisible(SubscriptionColumn.importedIdColumn.getIndex());
                                subman.setColumInvisible(SubscriptionColumn.filteredColumn.getIndex());
                                subman.setColumInvisible(SubscriptionColumn.ignoredColumn.getIndex());

                                // Set column widths
                                table_SharedFolderContent.getColumnModel().getColumn(SubscriptionColumn.selectionColumn.getIndex()).setMaxWidth(25);
                                table_SharedFolderContent.getColumnModel().getColumn(SubscriptionColumn.stateColumn.getIndex()).setPreferredWidth(90);
                                table_SharedFolderContent.getColumnModel().getColumn(SubscriptionColumn.fileNameColumn.getIndex()).setPreferredWidth(130);
                                table_SharedFolderContent.getColumnModel().getColumn(SubscriptionColumn.nameColumn.getIndex()).setPreferredWidth(130);
                                table_SharedFolderContent.getColumnModel().getColumn(SubscriptionColumn.originColumn.getIndex()).setPreferredWidth(100);
                                table_SharedFolderContent.getColumnModel().getColumn(SubscriptionColumn.dateColumn.getIndex()).setPreferredWidth(120);
                                // With a row sorter, view row indexes can differ from model
                                // indexes once the user sorts a column.
                                table_SharedFolderContent.setAutoCreateRowSorter(true);

                            }
                        }
                        {
                            JPanel panel_LoadButton = new JPanel();
                            // Placed in the same cell as the status panel, at its right edge.
                            panel_SelectShareFolderLoading.add(panel_LoadButton, "cell 0 1,alignx right,growy");
                            panel_LoadButton.setLayout(new MigLayout("ins 0", "[]", "[grow]"));
                            btn_DialogSizeModeToggle = new JToggleButton("");
                            btn_DialogSizeModeToggle.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "minimize.png", 16));
                            // The selected icon is shown while the dialog is in reduced mode.
                            btn_DialogSizeModeToggle.setSelectedIcon(RvIconHelper.setImageIcon("icons/dialogues/", "config.png", 16));
                            btn_DialogSizeModeToggle.setFocusPainted(false);
                            btn_DialogSizeModeToggle.addActionListener(event -> changeDialogSizeMode());
                            panel_LoadButton.add(btn_DialogSizeModeToggle, "cell 0 0,grow");
                        }
                    }
                }
            }
            // Brings the name-filter widgets into line with the checkbox's initial state,
            // unchecked so disabled, then loads the folder, fills the status label and applies the
            // filters once.
            tb_ShareNameExclusion.setEnabled(cb_ExcludeSharesNames.isSelected());
            m_rbShowContains.setEnabled(cb_ExcludeSharesNames.isSelected());
            m_rbHideContains.setEnabled(cb_ExcludeSharesNames.isSelected());
            getSubscriptionFolder();
            updateListSelectedRecordsAndCount();
            checkSharedFolderLoadOptions();
        }
        catch (Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        setLocationRelativeTo(mySurveyappState.getApplicationFrame());
    }

    public MySurveyConfiguration getConfig() {
        return m_appState.getCore().get_MySurvey_Configuration();
    }

    final public SubscriptionsManager getSubMan() {
        return m_appState.getSubscriptionMan();
    }

    /**
     * The shared table is revalidated before each layout of the dialog so its size follows the
     * dialog's.
     */
    @Override
    public void doLayout() {
        getSubMan().subscriptions_Table.revalidate();
        super.doLayout();
    }

    /**
     * Selected: hides the folder and filter panels and shrinks the dialog by the sum of h1, h2 and
     * h3. Unselected: shows them again and grows by the same kind of sum. Heights are read right
     * after setVisible, from the panels' current bounds.
     */
    private void changeDialogSizeMode() {
        final boolean MinimizeModeDialog = btn_DialogSizeModeToggle.isSelected();
        if(MinimizeModeDialog) {
            panel_SharedFolder.setVisible(false);
            panel_ShareSelection.setVisible(false);
            if(panel_ShareLoadingOptions != null) panel_ShareLoadingOptions.setVisible(false);
            final int w = this.getWidth();
            int h = this.getHeight();
            final int h1 = panel_SharedFolder.getHeight();
            final int h2 = panel_ShareSelection.getHeight();
            final int h3 = panel_ShareSelection.getHeight();
            h = h - (h1 + h2 + h3);
            this.setSize(w, h);
        }
        else {
            panel_SharedFolder.setVisible(true);
            panel_ShareSelection.setVisible(true);
            if(panel_ShareLoadingOptions != null) panel_ShareLoadingOptions.setVisible(true);
            final int w = this.getWidth();
            int h = this.getHeight();
            final int h1 = panel_SharedFolder.getHeight();
            final int h2 = panel_ShareSelection.getHeight();
            final int h3 = panel_ShareSelection.getHeight();
            h = h + (h1 + h2 + h3);
            this.setSize(w, h);

        }
    }

    /**
     * Applies every filter widget's state to the manager, then recounts states for the status
     * label.
     */
    private void checkSharedFolderLoadOptions() {
        if(selfmodified) return;

        selfmodified = true;
        String filterUserName = "";
        // A user-name filter is sent only when one of the two origin boxes is unchecked; with both
        // checked the empty string is passed.
        if (!m_cbShowMyShares.isSelected() || !m_cbShowExternalShares.isSelected()) {
            filterUserName = getConfig().get_USER_NAME();
        }

        // These two lines stop the user from unchecking the last checked origin box. Trace: mine
        // unchecked, external checked gives external disabled (false || false) and mine enabled;
        // mine checked, external unchecked gives mine disabled. With both checked both stay
        // enabled.
        m_cbShowExternalShares.setEnabled(m_cbShowMyShares.isSelected() || !m_cbShowExternalShares.isSelected());
        m_cbShowMyShares.setEnabled(!m_cbShowMyShares.isSelected() || m_cbShowExternalShares.isSelected());

        SubscriptionsManager subMan = getSubMan();
        String filterGroupName = "";
        // The group filter is used only when its checkbox is on and the text is not empty;
        // otherwise an empty name and contains=true are passed instead of the radio choice.
        if(cb_ExcludeSharesNames.isSelected() && !tb_ShareNameExclusion.getText().isEmpty()) {
            filterGroupName = tb_ShareNameExclusion.getText();
            subMan.filterRowsResults(filterUserName, filterGroupName, m_cbShowExternalShares.isSelected(), m_rbShowContains.isSelected());
        } else subMan.filterRowsResults(filterUserName, filterGroupName, m_cbShowExternalShares.isSelected(), true);
        // The filtered state is updated before counting, so the status label reflects the filters
        // just applied.
        subMan.updateFilteredState();
        updateListSelectedRecordsAndCount();

        selfmodified = false;
    }

    private void updateListSelectedRecordsAndCount() {
        // The returned array is indexed by ShareState.getIndex(); only the NEW, OUTDATED and
        // DELETED slots are read here.
        int[] counting = getSubMan().getFrequencyOfRecordStates(SubscriptionsManager.s_subscriptionParams.isSelectAll);
        int nbSharesNew = counting[ShareState.NEW.getIndex()];
        int nbSharesOutdated = counting[ShareState.OUTDATED.getIndex()];
        int nbSharesDeleted = counting[ShareState.DELETED.getIndex()];

        if(nbSharesNew + nbSharesOutdated + nbSharesDeleted == 0) {
            lbl_Status.setText(Translation.getString("Dialog_SubscriptionsManager.ttc.noUpdate"));
        }
        else {
            String strNew = "", strOutdated = "", strDeleted = "", strFinal;
            // Each count picks the plural text when above 1 and the singular when exactly 1, and
            // is left empty at 0. For example 2 new and 1 deleted gives the count 2 with the
            // plural new text followed by 1 with the singular deleted text.
            if(nbSharesNew > 0) strNew = nbSharesNew > 1 ? nbSharesNew + Translation.getString("Dialog_SubscriptionsManager.ttc.news") : nbSharesNew + Translation.getString("Dialog_SubscriptionsManager.ttc.new");
            if(nbSharesOutdated > 0) strOutdated = nbSharesOutdated > 1 ? nbSharesOutdated + Translation.getString("Dialog_SubscriptionsManager.ttc.modifiedSeveral") : nbSharesOutdated + Translation.getString("Dialog_SubscriptionsManager.ttc.modified");
            if(nbSharesDeleted > 0) strDeleted = nbSharesDeleted > 1 ? nbSharesDeleted + Translation.getString("Dialog_SubscriptionsManager.ttc.deletedSeveral") : nbSharesDeleted + Translation.getString("Dialog_SubscriptionsManager.ttc.deleted");

            strFinal = strNew + strOutdated + strDeleted;
            // The last two characters of the joined text are cut off, so the code relies on each
            // translated fragment ending with a two-character separator; the sum is non-zero here,
            // so at least one fragment is present.
            strFinal = strFinal.substring(0, strFinal.length() - 2);
            lbl_Status.setText(strFinal);
        }
    }

    /**
     * Both calls in this dialog pass false.
     */
    private void refreshSubscriptions(boolean loadAllSubscriptions) {
        getSubMan().updateRecordStates(loadAllSubscriptions);
    }

    /**
     * Params are saved and the path shown only when the configured folder exists on disk;
     * otherwise only a warning is logged and the text field keeps whatever it held before.
     */
    private void getSubscriptionFolder() {
        selfmodified = true;
        final File fileShares = getConfig().get_SHAREFOLDERLOAD_PATH().toFile();
        if (fileShares.exists()) {
            saveParams();
        }
        else {
            Rvlog.logger.warn("Warning: Subscription folder (SHAREFOLDERLOAD_PATH) not found : " + getConfig().get_SHAREFOLDERLOAD_PATH());
        }
        selfmodified = false;
    }

    /**
     * Writes to the static s_subscriptionParams shared through SubscriptionsManager, so every
     * other reader of those params sees these values.
     */
    private void saveParams() {
        final Path pathLoad = getConfig().get_SHAREFOLDERLOAD_PATH();
        SubscriptionsManager.s_subscriptionParams.pathLoad = pathLoad;
        textField_SubscriptionFolder.setText(pathLoad.toString());
        textField_SubscriptionFolder.setToolTipText(pathLoad.toString());
        Rvlog.logger.info("Subscription folder (SHAREFOLDERLOAD_PATH) defined to : " + getConfig().get_SHAREFOLDERLOAD_PATH());
        // isSelectAll is always set to true here, and updateListSelectedRecordsAndCount passes it
        // on when counting.
        SubscriptionsManager.s_subscriptionParams.isSelectAll = true;
        // isExcludeMine mirrors the my-shares checkbox only when this method runs (at construction
        // and on show), not when that box is toggled.
        SubscriptionsManager.s_subscriptionParams.isExcludeMine = !m_cbShowMyShares.isSelected();
    }

    public void saveAndCloseDialog() {
        // The shares kept ticked are loaded or updated, the unticked ones unloaded; preferences
        // are then saved before dispose, which also unregisters this dialog as an event consumer.
        processShareLoading();
        // The future returned by processShareLoading is not waited on, so preferences are saved
        // and the dialog disposed while that work may still be running.
        getSubMan().savePreferences();
        dispose();
    }

    public CompletableFuture<Boolean> processShareLoading() {
        Rvlog.logger.error("STARTING : Dialog_SubscriptionsManager.ProcessShareLoading");
        return m_appState.getSubscriptionMan().processAllNecessaryLoadsUnloads();
    }

    @Override
    public void dispose() {
        // Undoes the pushConsumer done in the constructor before the window resources are
        // released.
        m_appState.removeConsumer(this);
        super.dispose();
    }

    @Override
    public void fieldsModified(FolderPanelEvent e) {
        checkSharedFolderLoadOptions();
        getSubMan().refresh();
    }

    /**
     * Shares each group in turn through ShareUtil, passing this dialog, the configuration and the
     * app state.
     */
    @Deprecated
    public void updateSharing(List<RvDEItemGroup> groups) {
        for(RvDEItemGroup g:groups) {
            ShareUtil.shareGroupBase(this, g, getConfig(), m_appState);
        }
    }

    /**
     * The dialog is modal, so setVisible(true) blocks the caller until it is closed.
     */
    public static void doModal(MySurveyAppState appState) {
        SubscriptionDialog dlg = new SubscriptionDialog(appState);
        dlg.setVisible(true);
    }


    /**
     * Reports every key event as consumed while this dialog is the registered consumer.
     */
    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        return true;
    }
}
