package main;
import IO.ImportImagePano;
import IO.ImportListingBox;
import IO.ImportListingPoint;
import app.RvInterface;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.project.AttributesImporterCSV;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import bibliothek.gui.DockFrontend;
import cysabex.DF_Background;
import cysabex.DF_PovView;
import cysabex.DF_SiteLevelView;

import io.LocSourceType;
import io.project.IRvProject;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import license.LicenseManager;
import license.LicensingDialog;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import pov.LocatorHelper;
import pov.RvLocator;

import preferences.About_Dialog;
import preferences.Translation;
import properties.PM_RvDEItemGroup;

import rv3D.NotNull;
import rv3D.Nullable;
import subscriptions.SubscriptionDialog;

import system.MySurveyConfiguration;

import util.BugReportBrowser;
import util.HyperPath;
import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.components.listeners.RvActionListener;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;

/**
 * Core class for project <b>MySurvey</b>.
 * <p>
 * It manages the GUI construction (menus, views) and the interaction between GUI and selection of objects.
 */
public class MySurvey_Core implements ActionListener {

    /**
     * Global application configuration and management parameters.
     */
    @Deprecated
    @NotNull
    private MySurveyConfiguration mySurvey_Config;

    /** Application various states cache. */
    @NotNull
    private MySurveyAppState m_appState;

    /**
     * Used by the Help menu license entry. It must be set before that entry is clicked.
     */
    public LicensingDialog m_licenseDialog;

    /**
     * The last pano import dialog opened. openImportPanoDlg checks it so that only one is visible
     * at a time.
     */
    public ImportImagePano m_importImPanoDialog = null;

    /** Importation d'une liste */
    private JMenuItem menuFileItemImportListingDialog = null;
    private JMenuItem menuFileItemImportListingBox = null;

    /** Importation d'un pano 360 */
    private JMenuItem menuFileItemImportPano = null;

    /** Access to export options. */
    @Nullable
    private JMenuItem menuFileExportDialog = null;

    /** Sharing menu item. */
    private JMenuItem menuFileItemSubscriptionFolderDialog = null;

    /** Display/hide lateral bar. */
    private JMenuItem menuViewItemLateralBar = null;

    /**
     * Answers every isShown query behind the visibility helpers below.
     */
    @NotNull
    private DockFrontend mainfrontend;

    /**
     * May be null, and may hold null entries. The menu builders allow both; countShownPOV reads it
     * without checking.
     */
    @Nullable
    private DF_PovView[] df_PovViews = null;

    /** Site level view (map view) for Dock. */
    @Nullable
    private DF_SiteLevelView m_dfSiteNode = null;

    /**
     * Add entry to import a pano.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            File menu item.
     */
    private void addEntryImportPano(int menuIconSize, JMenu menuFile) {
        menuFileItemImportPano = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importPano"));
        menuFileItemImportPano.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", menuIconSize));
        menuFileItemImportPano.setEnabled(true);
        menuFile.add(menuFileItemImportPano);
        // Called from the menu with no parent node.
        menuFileItemImportPano.addActionListener(event -> openImportPanoDlg(null));
    }

    /**
     * Add entry to import coordinate lists.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to which to add the entry.
     */
    private void addEntryImportCoordList(int menuIconSize, JMenu menuFile) {
        menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListCoord"));
        menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
        menuFileItemImportListingDialog.setEnabled(true);
        menuFile.add(menuFileItemImportListingDialog);
        menuFileItemImportListingDialog.addActionListener(event -> {
            RvProject projActive = RvSelectionManager.getActiveProject();
            RvMessageManager msgManager = new RvMessageManager();
            RvInterface importer = new ImportListingPoint(projActive, msgManager);
            m_appState.showInterface(importer);
        });
    }

    /**
     * Add entry to import attributes.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to which to add the entry.
     */
    private void addEntryImportAttributes(int menuIconSize, JMenu menuFile) {
        // Shares the field with the coordinate list entry. After both entries are added, the field
        // refers to whichever was added last.
        menuFileItemImportListingDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importAttributes"));
        menuFileItemImportListingDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
        menuFileItemImportListingDialog.setEnabled(true);
        menuFile.add(menuFileItemImportListingDialog);
        menuFileItemImportListingDialog.addActionListener(event -> {
            RvProject projActive = RvSelectionManager.getActiveProject();
            RvMessageManager msgManager = new RvMessageManager();
            RvInterface importer = new AttributesImporterCSV(projActive, msgManager);
            m_appState.showInterface(importer);
        });
    }

    /**
     * Add entry to import a box list.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to which to add the entry.
     */
    private void addEntryImportBoxList(int menuIconSize, JMenu menuFile) {
        menuFileItemImportListingBox = new JMenuItem(Translation.getString("MySurvey_Core.ttc.importListBox"));
        menuFileItemImportListingBox.setIcon(RvIconHelper.setImageIcon("icons/menus/", "grid.png", menuIconSize));
        menuFileItemImportListingBox.setEnabled(true);
        menuFile.add(menuFileItemImportListingBox);
        menuFileItemImportListingBox.addActionListener(event -> ImportListingBox.askUserToSelect(getFrame(), m_appState));
    }

    /**
     * Add menu entries for export functions.
     *
     * @param menuIconSize
     *            Size of the menu icon.
     * @param menuFile
     *            Menu to add the entries to.
     */
    private void addEntriesExports(int menuIconSize, JMenu menuFile) {
        menuFileExportDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.exportMenu"));
        menuFileExportDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "export.png", menuIconSize));
        menuFileExportDialog.setEnabled(true);
        menuFile.add(menuFileExportDialog);
        // Exports whatever element is selected at click time. updateFileMenuItems enables this
        // entry only while an element is selected.
        menuFileExportDialog.addActionListener(event -> PM_RvDEItemGroup.export(RvSelectionManager.getSelectedElement()));
        menuFile.addSeparator();
    }

    /**
     * Add entries related to sharing functions.
     *
     * @param menuIconSize
     *            Menu icon size.
     * @param menuFile
     *            Menu to add the Entries to.
     */
    private void addEntriesSharing(int menuIconSize, JMenu menuFile) {
        menuFileItemSubscriptionFolderDialog = new JMenuItem(Translation.getString("MySurvey_Core.ttc.72"));
        menuFileItemSubscriptionFolderDialog.setIcon(RvIconHelper.setImageIcon("icons/menus/", "sharing.png", menuIconSize));
        // Created disabled. Nothing in this method enables it.
        menuFileItemSubscriptionFolderDialog.setEnabled(false);
        menuFile.add(menuFileItemSubscriptionFolderDialog);
        menuFileItemSubscriptionFolderDialog.addActionListener(event -> SubscriptionDialog.doModal(m_appState));

        menuFile.addSeparator();
    }

    /**
     * Views/modules menu creation.
     *
     * @param defaultFont
     *            Menus font.
     * @param menuIconSize
     *            Icons size.
     * @param menuBar
     *            Menu bar to which the menu is to be added.
     */
    private void createViewsMenu(Font defaultFont, int menuIconSize, @NotNull JMenuBar menuBar) {
        // Fenêtres //
        JMenu menuViews = new JMenu(Translation.getString("MySurvey_Core.ttc.menuWindows"));

        // The map view entry and its separator appear only when a site level view exists.
        if (m_dfSiteNode != null) {
            m_dfSiteNode.createMenuItem(menuViews);
            menuViews.addSeparator();
        }

        // The order of these calls sets the order of the groups in the Windows menu.
        createMenuViews360(menuViews);
        createMenuViews3D(menuViews);

        createBrowserViews(menuViews);

        createViewItemLateralBar(menuViews, menuIconSize);

        JMenuItem menuViewItemResetLayout = new JMenuItem(Translation.getString("MySurvey_Core.ttc.restoreLayout"));
        menuViewItemResetLayout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "restore.png", menuIconSize));
        menuViewItemResetLayout.setAlignmentX(0);
        menuViews.add(menuViewItemResetLayout);
        menuViewItemResetLayout.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemResetLayout) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MySurvey_Core.this.resetWindowsLayout();
            }
        });

        // View Params//
        JMenuItem menuViewItemDisplayParameters = new JMenuItem(Translation.getString("MySurvey_Core.ttc.displaySettings"));
        menuViewItemDisplayParameters.setIcon(RvIconHelper.setImageIcon("icons/menus/", "params.png", menuIconSize));
        menuViewItemDisplayParameters.setAlignmentX(0);
        menuViewItemDisplayParameters.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemDisplayParameters) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MySurvey_Core.this.toggleDisplayParamsDialog();
            }
        });

        // Label of the display settings entry depends on whether the dialog is open
        menuViews.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // The label is refreshed each time the menu opens, so it shows whether the display
                // settings dialog is open at that moment.
                if (getDialogDisplayParameters() == null) {
                    menuViewItemDisplayParameters.setText(Translation.getString("MySurvey_Core.ttc.displaySettings"));
                } else {
                    menuViewItemDisplayParameters.setText(Translation.getString("MySurvey_Core.ttc.hideDisplaySettings"));
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });

        if (enableDisplayParamButton()) {
            menuViews.add(menuViewItemDisplayParameters);
        }

        menuViews.addSeparator();

        JMenuItem menuViewItemOpenUserFolder = new JMenuItem(Translation.getString("MySurvey_Core.ttc.78"));
        menuViewItemOpenUserFolder.setIcon(RvIconHelper.setImageIcon("icons/menus/", "folder.png", menuIconSize));
        menuViewItemOpenUserFolder.setAlignmentX(0);
        menuViews.add(menuViewItemOpenUserFolder);
        menuViewItemOpenUserFolder.addActionListener(event -> {
            // The main project is looked up at click time, so the folder follows the project
            // current when the entry is used.
            IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
            Path path = mySurvey_Config.get_COMPUTED_USER_PATH(mainProject, false);
            Rvlog.logger.debug("opening user folder : " + path);
            HyperPath.open(path);
        });

        setMenuFont(menuViews, defaultFont, defaultFont);

        menuBar.add(menuViews);
    }

    /**
     * Create menu entries allowing to display views on locators.
     *
     * @param menuViews
     *            Menu among which the entry is to be added.
     */
    private void createMenuViews360(JMenu menuViews) {
        // Null and empty arrays add nothing, not even a separator.
        if (RvUtil.isNullOrEmpty(df_PovViews)) {
            return;
        }
        for (DF_PovView df_PovView : df_PovViews) {
            // Null slots in df_PovViews are skipped. The separator is still added if every slot is
            // null.
            if (df_PovView != null) {
                df_PovView.createMenuItem(menuViews);
            }
        }
        menuViews.addSeparator();
    }

    /**
     * Create menu entries which allows the display of 3D views.
     *
     * @param menuViews
     *            Menu among which the entries are to be added.
     */
    private void createMenuViews3D(JMenu menuViews) {
        // 3D view entries are left out when the touch screen feature is available.
        if (Feature.TOUCH_SCREEN.isAvailable()) {
            return;
        }
        DF_Background[] threedviewsDF = getViews3D();
        if (RvUtil.isNullOrEmpty(threedviewsDF)) {
            return;
        }
        for (int i = 0; i < threedviewsDF.length; i++) {
            threedviewsDF[i].createMenuItem(menuViews);
        }
        menuViews.addSeparator();
    }

    /**
     * Create menu entries to access various browsers.
     *
     * @param menuViews
     *            Menu to add them to.
     */
    private void createBrowserViews(JMenu menuViews) {

        // entree DemoMan
        createDemoManMenuEntry(menuViews);

        // Entree ClipMan
        createClipManMenuEntry(menuViews);

        // Entree ClashMan
        createClashManMenuEntry(menuViews);

        // entree Search
        createSearchManMenuEntry(menuViews);

        menuViews.addSeparator();
    }

    /**
     * Create menu entry for lateral bar display.
     *
     * @param menuViews
     *            Menu among which the entry is to be added.
     * @param menuIconSize
     *            Icons size for the menu entry.
     */
    public void createViewItemLateralBar(JMenu menuViews, int menuIconSize) {
        menuViewItemLateralBar = new JMenuItem(Translation.getString("MySurvey_Core.ttc.collapseLateralPanel"));
        menuViewItemLateralBar.setIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        // The disabled icon is the same image as the normal one, so a disabled entry keeps its
        // icon. The "deplier" image is shown only while the item is selected.
        menuViewItemLateralBar.setDisabledIcon(RvIconHelper.setImageIcon("icons/menus/", "replier.png", menuIconSize));
        menuViewItemLateralBar.setSelectedIcon(RvIconHelper.setImageIcon("icons/menus/", "deplier.png", menuIconSize));
        menuViewItemLateralBar.setAlignmentX(0);
        menuViews.add(menuViewItemLateralBar);
        menuViewItemLateralBar.addActionListener(new RvActionListener(getFrame(), "perspectives", menuViewItemLateralBar) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MySurvey_Core.this.splitPane_TogglePosition();
            }
        });
    }

    /**
     * @return Number of displayed POV views.
     */
    public int countShownPOV() {
        int iCount = 0;
        // Reads df_PovViews directly. Unlike createMenuViews360, it does not check for null first.
        for (int i = 0; i < df_PovViews.length; i++) {
            if (isVisibleViewPOV(i)) {
                iCount++;
            }
        }
        return iCount;
    }

    /**
     * @return Count of displayed 3D views.
     */
    public int countShown3D() {
        int iCount = 0;
        // getViews3D() is called again on every pass of the loop and inside isVisibleView3D.
        for (int i = 0; i < getViews3D().length; i++) {
            if (isVisibleView3D(i)) {
                iCount++;
            }
        }
        return iCount;

    }

    /**
     * @return True if a 2D view is displayed.
     */
    public boolean isVisibleViewMap2D() {
        return mainfrontend.isShown(m_dfSiteNode);
    }

    /**
     * @param i
     *            POV view number.
     * @return True if the POV view 'i' is visible.
     */
    public boolean isVisibleViewPOV(int i) {
        return mainfrontend.isShown(df_PovViews[i]);
    }

    /**
     * @return True if at least one POV view is visible.
     */
    public boolean isVisibleViewPOVs() {
        if (countShownPOV() > 0) {
            return true;
        }
        return false;
    }

    /**
     * @param i
     *            3D view number.
     * @return True if this view is displayed.
     */
    public boolean isVisibleView3D(int i) {
        return mainfrontend.isShown(getViews3D()[i]);
    }

    /**
     * @return True if at least one 3D view is diplayed.
     */
    public boolean isVisibleView3Ds() {
        if (countShown3D() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Only the kinds of view currently shown get the new flag. The flags for hidden kinds keep
     * their previous value.
     */
    public void setDrawnOnOpenViews(@NotNull RvDEElement el, boolean value, boolean bInformWorld) {
        if (isVisibleViewPOVs()) {
            el.setDrawnOnPovView(value, bInformWorld);
        }
        if (isVisibleView3Ds()) {
            el.setDrawnOn3DView(value, bInformWorld);
        }
        if (isVisibleViewMap2D()) {
            el.setDrawnOnTopView(value, bInformWorld);
        }
    }

    /**
     * @param font
     * @param menuIconSize
     * @param menuBar
     */
    private void createHelpMenu(Font font, int menuIconSize, @NotNull JMenuBar menuBar) {
        // Menu Aide//
        JMenu menuHelp = new JMenu(Translation.getString("MySurvey_Core.ttc.menuHelp"));

        // Guide de démarrage rapide //
        JMenuItem menuHelpItemManuel = new JMenuItem(Translation.getString("MySurvey_Core.ttc.79"));
        menuHelpItemManuel.setEnabled(true);
        menuHelpItemManuel.setIcon(RvIconHelper.setImageIcon("icons/menus/", "guide.png", menuIconSize));
        menuHelpItemManuel.addActionListener(event -> {
            // The guide path is built from the UI language. For example, language "fr" gives
            // <application path><resource dir>Help/MySurvey_Guide_fr.pdf.
            Path path = Paths
                    .get(mySurvey_Config.get_APPLICATION_PATH() + Rv_Resourceloader.getPathResDir() + "Help/MySurvey_Guide" + "_" + Translation.getLocale().getLanguage() + "." + "pdf");
            HyperPath.open(path);
        });
        menuHelp.add(menuHelpItemManuel);

        // Raccourcis-clavier //
        JMenuItem menuHelpItemShortcuts = new JMenuItem(Translation.getString("MySurvey_Core.ttc.80"));
        menuHelpItemShortcuts.setIcon(RvIconHelper.setImageIcon("icons/menus/", "shortcuts.png", menuIconSize));
        menuHelpItemShortcuts.setEnabled(true);
        menuHelpItemShortcuts.addActionListener(event -> {
            String fpath = mySurvey_Config.get_APPLICATION_PATH() + Rv_Resourceloader.getPathResDir() + "Help/MySurvey_Shortcuts" + "_" + Translation.getLocale().getLanguage() + "." + "pdf";
            // Unlike the guide, the shortcuts file is resolved as a resource URL before it is
            // opened.
            URL docpath = Rv_Resourceloader.getResourceFromFolder(fpath);
            HyperPath.open(docpath);
        });
        menuHelp.add(menuHelpItemShortcuts);

        // Bug Report
        JMenuItem menuHelpItemBugReport = new JMenuItem(Translation.getString("MySurvey_Core.ttc.BugReport"));
        // Icon and tooltip are chosen once, when the menu is built. A later change in online
        // support state does not update them.
        if (BugReportBrowser.getOnlineSupportState()) {
            menuHelpItemBugReport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "bug_vert.png", menuIconSize));
            menuHelpItemBugReport.setToolTipText(Translation.getString("MySurvey_Core.ttc.BugReportEmbedded"));
        } else {
            menuHelpItemBugReport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "bug_rouge.png", menuIconSize));
            menuHelpItemBugReport.setToolTipText(Translation.getString("MySurvey_Core.ttc.BugReportOnline"));
        }
        menuHelpItemBugReport.setEnabled(true);
        menuHelpItemBugReport.addActionListener(event -> BugReportBrowser.showForm());
        menuHelp.add(menuHelpItemBugReport);

        // The license version is read once here, when the menu is built. The check inside the
        // listener reads it again at click time.
        final LicenseManager licenseManager = mySurvey_Config.getLicenseManager();
        final LicenceVersion version = licenseManager.currentLicenceVersion();
        // The license entry is left out of the Help menu for the SWITCH license version.
        if (version != LicenceVersion.SWITCH) {
            JMenuItem menuHelpItemLicence = new JMenuItem(Translation.getString("MySurvey_Core.ttc.81"));
            menuHelpItemLicence.setIcon(RvIconHelper.setImageIcon("icons/menus/", "key.png", menuIconSize));
            menuHelpItemLicence.addActionListener(event -> {
                m_licenseDialog.display(getFrame());
                // License features are re-applied before the UNDEFINED check, so a valid license
                // entered in the dialog takes effect at once.
                applyLicenseFeatures();
                // Leaving the dialog with no license defined ends the application.
                if (licenseManager.currentLicenceVersion() == LicenceVersion.UNDEFINED) {
                    Rvlog.logger.error("License is undefined then close the application");
                    shutdown();
                }
            });
            menuHelp.add(menuHelpItemLicence);
        }

        // A Propos //
        JMenuItem menuHelpItemAbout = new JMenuItem(Translation.getString("MySurvey_Core.ttc.82"));
        menuHelpItemAbout.setIcon(RvIconHelper.setImageIcon("icons/menus/", "about.png", menuIconSize));
        menuHelpItemAbout.addActionListener(event -> showAboutDialog());
        menuHelp.add(menuHelpItemAbout);

        setMenuFont(menuHelp, font, font);
        menuBar.add(menuHelp);
    }

    /**
     * Show the about dialog.
     */
    private void showAboutDialog() {
        About_Dialog dlg = new About_Dialog(appState(), getFrame(), mySurvey_Config);
        dlg.setVisible(true);
    }

    /**
     * Update menu items related to files depending on application state.
     */
    private void updateFileMenuItems() {
        RvDEElement selectedElement = RvSelectionManager.getSelectedElement();
        // The export entry is null until addEntriesExports has run.
        if (menuFileExportDialog != null) {
            menuFileExportDialog.setEnabled(selectedElement != null);
        }
    }

    /**
     * Open the pano360 import dialog.
     *
     * @param nodeParent
     *            Date node in which to add the panoramas
     */
    public void openImportPanoDlg(RvSiteStructureNode nodeParent) {
        // only one import dialog at a time
        if (m_importImPanoDialog != null && m_importImPanoDialog.isVisible()) {
            Rvlog.logger.warn("Import Pano Dialog is already open!");
            return;
        }
        // Replaces the reference held in m_importImPanoDialog. A dialog that was closed is never
        // reused; a new one is built each time.
        m_importImPanoDialog = new ImportImagePano(m_appState.getApplicationFrame(), null, LocSourceType.PANO, nodeParent, null);
    }

    /**
     * Locators external import process.
     *
     * @param nodeParent
     *            Date node in which to add the data.
     * @return Notification progress for tracking.
     */
    public IRvNotifProgress importLocatorsExternal(@Nullable RvSiteStructureNode nodeParent) {
        // The text depends on whether scanner locators can be imported or only UHD ones
        RvTranslation tr = new RvTranslation(Feature.MSCREATOR_SCAN.isAvailable()
                ? "ContextualMenuManager.ttc.handlerImportPOV"
                : "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly");
        // The notification is created before any check so that every early return still reports
        // its outcome through it.
        IRvNotifProgress notif = NotificationsUtil.createAndAddNotification(tr.toString());
        // A null parent node records an error and returns before the directory chooser is shown.
        if (nodeParent == null) {
            notif.addError("Unprepared importLocatorsExternal: null");
            return notif;
        }
        File dir = JFXFileChooser.showDirectoryChooser(IFileChooser.SelectMode.OPEN_ONE);
        // A cancelled chooser is logged as info, not as an error.
        if (dir == null) {
            // User aborted
            notif.addInfo("User aborted folder selection.");
            return notif;
        }

        // Without the MSCREATOR_SCAN feature only UHD locators are searched for. This matches the
        // wording chosen for the notification title above.
        List<RvLocator> vLocs = LocatorHelper.findLocators(dir, Feature.MSCREATOR_SCAN.isAvailable() ? LocatorHelper.LocFilter.BOTH : LocatorHelper.LocFilter.UHD_ONLY);
        // Null and empty results both count as "nothing found". addLocatorsExternal is then not
        // called.
        if (RvUtil.isNullOrEmpty(vLocs)) {
            notif.addError(Feature.MSCREATOR_SCAN.isAvailable()
                    ? "Did not find any locators to import."
                    : "Did not find any UHD locators to import.");
        } else if (!nodeParent.addLocatorsExternal(vLocs, notif)) {
            notif.addError("Unprepared addLocatorsExternal");
        }
        return notif;
    }

}// end main.MySurvey_Core
