/*
 * Modal dialog that lets the user browse the annotation category tree and preview the icon of the
 * selected category. When it is opened for an existing annotation item, it also lets the user
 * confirm a category. The caller builds it with the constructor, calls initializeDialog, then
 * calls showNow. showNow loads the saved folder and icon size, blocks while the dialog is visible,
 * and returns the selected node only if the dialog closed with a positive status. The tree-table
 * browser is created once by workWith and shared by the filter box, the scroll pane and the mouse
 * listeners. Every close path in this class writes the chosen icon size into the project user
 * configuration.
 */
package preferences;

import app.annotation.RvAnnotationBrowser;
import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import object.obj3d.points.RvAnnotation3DItem;

import renderers.MySurvey_TreeTableAnnotationRenderer;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableModelListener;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

public class AnnotationManagerDialog extends JDialog implements MouseListener, IEventConsumer
{
	private static final String ICONS_FOLDER = "icons/dialogues";
	private static final long serialVersionUID = 1L;
	/**
	 * Escape routes here through the root pane binding set up in initializeDialog, so it behaves
	 * like cancel.
	 */
	ActionListener m_listenEscapeKey = e -> discardAndCloseDialog();

	/*********************************************
	 * fields
	 *********************************************/
	private final MySurveyAppState m_appState;
	private final Rv_Resourceloader m_resourceloader;
	private final MySurveyConfiguration m_cfgMySurvey;
	private JLabel label_image;
	private JLabel m_lblIconName;
	private JLabel label_IconPath;
	private JRadioButton rb_iconssmall;
	private JRadioButton rb_iconsmedium;
	private JRadioButton rb_iconslarge;
	/**
	 * Folder that checkFolder compares the path field against; it starts empty and is filled by
	 * processsIconselection with the configured base folder.
	 */
	@NotNull
	private Path m_selectedFolder = RvUtilFile.PATH_EMPTY;
	/**
	 * Decides what showNow returns: only a true value at the end of the modal run yields the
	 * selected node.
	 */
	private boolean m_bStatusOK = false;
	private RvFilterBox panelSearch = null;
	private JPanel m_panelTreeTable = null;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JTextField m_txPath;
	/**
	 * Null means browse-only mode, with no OK button and no double-click confirmation.
	 */
	@Nullable
	private RvAnnotation3DItem m_itemAnnotation;

	/*********************************************
	 * list adapters
	 ********************************************/
	@Nullable
	protected RvAnnotationBrowser m_annotationBrowser = null;

	/*********************************************
	 * functions
	 ********************************************/

	/** Create the dialog. */
	public AnnotationManagerDialog(@Nullable Window parentFrame, @NotNull MySurveyAppState as, @NotNull MySurveyConfiguration cfg,
			@NotNull Rv_Resourceloader resLoader, @Nullable RvAnnotation3DItem itemAnno)
	{
		// A modal dialog blocks in setVisible until it is hidden, which is what lets showNow wait
		// for the user's choice.
		super(parentFrame, Dialog.ModalityType.APPLICATION_MODAL);
		m_resourceloader = Objects.requireNonNull(resLoader);
		m_appState = Objects.requireNonNull(as);
		m_cfgMySurvey = Objects.requireNonNull(cfg);

		// The item must be set before initializeDialog, because createBasePanel checks it to
		// decide which buttons to build.
		m_itemAnnotation = itemAnno;
	}

	/**
	 * Call once before showNow, which relies on the panels and browser built here; it returns this
	 * so the two calls can be chained.
	 */
	public AnnotationManagerDialog initializeDialog()
	{
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().getImage(AnnotationManagerDialog.class.getResource("/PROGRAMDATA/RESOURCES/annotation.png")));

		setTitle(Translation.getString("AnnotationManager_Dialog.0")); // $NON-NLS-1$
		/********************************
		 * intercept window closing
		 *******************************/
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent event)
			{
			}

			@Override
			public void windowClosing(WindowEvent event)
			{
				discardAndCloseDialog();
			}
		});
		final RvAnnotationStructure structure = m_appState.annotationStructure();
		// This must run before the panels are built. On this first call it creates
		// m_annotationBrowser, which createFilterBox registers as a filter listener and
		// initializeAnnotationsTreeTable wraps in a scroll pane.
		final RvTreeTableModel model = workWith(structure);
		/****************************
		 * ESCAPE
		 ***************************/
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape works anywhere in the focused window and discards the dialog like the close
		// button.
		rootPane.registerKeyboardAction(m_listenEscapeKey, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		setBounds(100, 100, 700, 600);
		// The content has two rows: a 30-pixel row for the folder field and a growing row for the
		// browser and the preview.
		getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[30.00][grow]"));
		{
			JPanel panelFolderChooser = createLibraryFolderPanel();
			getContentPane().add(panelFolderChooser, "cell 0 0,grow");
		}
		{
			JPanel panelCenter = createCenterPanel();
			getContentPane().add(panelCenter, "cell 0 1,grow");
		}

		// if the dialog is called to modify the icon of a given annotation
		// we must initialize with the current setting
		if (m_itemAnnotation != null) {
			// Finds the structure node of the item's category and maps it to its node in the model
			// just built. It then selects that node and fills the preview, so the dialog opens on
			// the current choice.
			RvAnnotationStructureNode nodeById = structure.getNodeById(m_itemAnnotation.categoryId());
			RvTreeTableNode node = model.getTreeTableComponentNode(nodeById, null);
			m_annotationBrowser.selectNode(node);
			processsIconselection();
		}

		return this;
	}

	private JPanel createLibraryFolderPanel()
	{
		JPanel panelFolderChooser = new JPanel();
		panelFolderChooser.setLayout(new MigLayout("ins 0", "[472.00px,grow, fill][30px]", "[fill, grow]"));
		{
			m_txPath = new JTextField();
			// The field is read-only, so the path only comes from the saved configuration through
			// setPath; the button beside it passes that path to HyperPath.open.
			m_txPath.setEditable(false);
			panelFolderChooser.add(m_txPath, "cell 0 1,growx");
		}
		{
			JButton btnExplore = new JButton();
			btnExplore.setIcon(RvIconHelper.setImageIcon(ICONS_FOLDER, "folder.png", 24));
			btnExplore.setMaximumSize(new Dimension(30, 30));

			btnExplore.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					HyperPath.open(getPath());
				}
			});
			btnExplore.setToolTipText(RvTranslation.getString("ContextualMenuManager.ttc.exploreDisk"));
			panelFolderChooser.add(btnExplore, "cell 1 1");
		}
		return panelFolderChooser;
	}

	private JPanel createCenterPanel()
	{
		JPanel panelCenter = new JPanel();
		panelCenter.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panelCenter.setLayout(new MigLayout("", "[150px:297.00,grow][150px:200px,grow]", "[35.00][grow][]"));
		{
			JPanel panelFilterBox = createFilterBox();
			panelCenter.add(panelFilterBox, "cell 0 0,grow");
		}
		{
			initializeAnnotationsTreeTable();
			panelCenter.add(m_panelTreeTable, "cell 0 1,grow");
		}
		{
			JPanel panelIconInfos = createPreviewPanel();
			// The preview spans column 1 from row 0 through row 2, beside the filter box, the
			// browser and the size buttons.
			panelCenter.add(panelIconInfos, "cell 1 0 1 3,grow");

		}
		{
			JPanel iconSizePanel = createIconSizeRadioButtons();
			panelCenter.add(iconSizePanel, "cell 0 2,growx,aligny bottom");

		}
		return panelCenter;
	}

	private JPanel createFilterBox()
	{
		JPanel panelFilterBox = new JPanel();
		panelFilterBox.setLayout(new MigLayout("ins 0", "[182px,grow]", "[23.00px,grow]"));
		panelSearch = new RvFilterBox(m_appState, RvAnnotationBrowser.defaultAnnotationBrowserFilterConditions);
		// This relies on m_annotationBrowser having been created by workWith beforehand.
		panelSearch.addListener(m_annotationBrowser);
		panelFilterBox.add(panelSearch, "cell 0 0,growx,aligny top");
		return panelFilterBox;
	}

	private void initializeAnnotationsTreeTable()
	{
		m_panelTreeTable = new JPanel();
		m_panelTreeTable.setLayout(new MigLayout("ins 0", "[100px:100px,grow]", "[grow]"));
		JScrollPane scrollPane = new JScrollPane(m_annotationBrowser);
		m_annotationBrowser.setHorizontalScrollEnabled(true);

		m_panelTreeTable.add(scrollPane, "cell 0 0,grow");
		m_annotationBrowser.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double-click confirms only in edit mode. In browse-only mode nothing happens
				// here, though the release still updates the preview through mouseReleased.
				if (e.getClickCount() > 1) // si double clic
				{
					if (hasAnnoItem()) {
						chooseIconAndCloseDialog();
					}
				}
			}

		});
	}

	private JPanel createPreviewPanel()
	{
		JPanel panelIconInfos = new JPanel();
		panelIconInfos.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panelIconInfos.setLayout(new MigLayout("ins 0", "[grow]", "[][][grow][]"));
		{
			// These placeholder texts are replaced or hidden by processsIconselection.
			m_lblIconName = new JLabel("New label");
			m_lblIconName.setFont(new Font("Tahoma", Font.BOLD, 11));
			panelIconInfos.add(m_lblIconName, "cell 0 0,growx");
			label_IconPath = new JLabel("New label");
			label_IconPath.setFont(new Font("Tahoma", Font.ITALIC, 10));
			panelIconInfos.add(label_IconPath, "cell 0 1,alignx leading");
			label_image = new JLabel(RvTranslation.getString("AnnotationManager_Dialog.5")); // $NON-NLS-1$
			label_image.setHorizontalAlignment(SwingConstants.CENTER);
			panelIconInfos.add(label_image, "cell 0 2,grow");
		}
		{
			JPanel panelBaseButtons = createBasePanel();
			panelIconInfos.add(panelBaseButtons, "cell 0 3,growx,aligny bottom");

		}
		return panelIconInfos;
	}

	private JPanel createBasePanel()
	{
		JPanel panelBaseButtons = new JPanel();
		panelBaseButtons.setLayout(new MigLayout("ins 2", "[65px,grow]", "[23px]"));
		// With an item, the left button becomes a cancel button with an icon and an OK button is
		// added. Without an item, only a single close button is shown, and both variants discard.
		JButton cancelButton = new JButton(hasAnnoItem() ? RvTranslation.getString("AnnotationManager_Dialog.3") : RvTranslation.getString("Base.CLOSE"));
		if (hasAnnoItem()) {
			cancelButton.setIcon(RvIconHelper.setImageIcon(ICONS_FOLDER, "check_cancel_medium.png", 16));
		}
		panelBaseButtons.add(cancelButton, "flowx,growx, cell 0 0");
		cancelButton.addActionListener(e -> discardAndCloseDialog());

		cancelButton.setActionCommand("Cancel"); // $NON-NLS-1$

		if (hasAnnoItem()) {
			JButton okButton = new JButton(RvTranslation.getString("AnnotationManager_Dialog.7")); // $NON-NLS-1$
			okButton.setIcon(RvIconHelper.setImageIcon(ICONS_FOLDER, "check_ok_small.png", 16));
			panelBaseButtons.add(okButton, "flowx,growx, cell 0 0");
			okButton.addActionListener(event -> chooseIconAndCloseDialog());

			okButton.setActionCommand("OK"); // $NON-NLS-1$
			// Enter triggers OK while the dialog has focus.
			getRootPane().setDefaultButton(okButton);
		}
		return panelBaseButtons;
	}

	private JPanel createIconSizeRadioButtons()
	{
		JPanel iconSizePanel = new JPanel();
		iconSizePanel.setLayout(new MigLayout("ins 2", "[][][][]", "[]"));
		{
			JLabel lblNewLabel = new JLabel(Translation.getString("AnnotationManager_Dialog.8")); // $NON-NLS-1$
			iconSizePanel.add(lblNewLabel, "cell 0 0");

			rb_iconssmall = new JRadioButton(Translation.getString("AnnotationManager_Dialog.9")); // $NON-NLS-1$
			rb_iconssmall.addActionListener(e -> updateIconSizes());
			// Small is the default until showNow applies the saved size; the group keeps at most
			// one size selected.
			rb_iconssmall.setSelected(true);
			buttonGroup.add(rb_iconssmall);
			iconSizePanel.add(rb_iconssmall, "cell 1 0,alignx center");

			rb_iconsmedium = new JRadioButton(Translation.getString("AnnotationManager_Dialog.10")); // $NON-NLS-1$
			rb_iconsmedium.addActionListener(e -> updateIconSizes());

			buttonGroup.add(rb_iconsmedium);
			iconSizePanel.add(rb_iconsmedium, "cell 2 0,alignx center");

			rb_iconslarge = new JRadioButton(Translation.getString("AnnotationManager_Dialog.11")); // $NON-NLS-1$
			rb_iconslarge.addActionListener(e -> updateIconSizes());
			buttonGroup.add(rb_iconslarge);
			iconSizePanel.add(rb_iconslarge, "cell 3 0,growx");
		}
		return iconSizePanel;
	}

	/**
	 * Decides the OK button, double-click confirmation and the initial selection in
	 * initializeDialog.
	 */
	private boolean hasAnnoItem()
	{
		if (m_itemAnnotation != null) {
			return true;
		}
		return false;
	}

	/***********************************************
	 * SHOW (l'appel de show se met bloqué sur l'instruction setvisible)
	 ***********************************************/
	public final RvAnnotationStructureNode showNow()
	{
		try {
			// The status is reset so an earlier run does not leak into this one.
			// getSavedConfiguration must come before checkFolder because it fills the path field
			// that checkFolder reads.
			m_bStatusOK = false;
			getSavedConfiguration();
			checkFolder();
			setLocationRelativeTo(getParent());
			// The dialog stays registered as event consumer until dispose removes it.
			RvAppState.getCurrent().pushConsumer(this);
			m_panelTreeTable.requestFocus();
			// Because the dialog is modal, this call blocks until one of the close paths disposes
			// the dialog.
			setVisible(true);
		} catch (Exception e) {
			// A failure while preparing is only logged, and the method falls through to the status
			// check.
			Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage()); //$NON-NLS-1$
		}
		// The result is non-null only when the run ended through chooseIconAndCloseDialog with the
		// status still true. Cancel, Escape and window closing all reset the status to false.
		if (m_bStatusOK)
			return selectedAnnotationNode();
		return null;
	}

	/***********************************************
	 * IS STATUS OK GETTER
	 ***********************************************/
	public boolean statusIsOk()
	{
		return m_bStatusOK;
	}

	public RvAnnotationStructureNode selectedAnnotationNode()
	{
		// This can be null when nothing is selected; processsIconselection treats null as no
		// selection.
		return m_annotationBrowser.getSelectedAnnotation();
	}
	
	
	@NotNull
	protected Path getPath()
	{
		// The path is built from the field text, and Paths.get throws InvalidPathException for
		// text it cannot parse.
		return Paths.get(m_txPath.getText());		
	}

	private boolean setPath(@Nullable String s)
	{
		// A null value leaves the field unchanged and reports false.
		if (s == null) {
			return false;
		}

		m_txPath.setText(s);
		return true;
	}

	public boolean checkFolder()
	{
		Path newSelectedFolder = getPath();
		// The reload is skipped when the field path equals m_selectedFolder. Otherwise the
		// structure is reloaded only if the folder exists on disk; if it does not, the method
		// returns false and nothing is loaded.
		if (newSelectedFolder.equals(m_selectedFolder)) {
			// no need to refresh
			return true;
		} else {
			File f = newSelectedFolder.toFile();
			if (f.exists()) {
				return loadAnnotationStructureFromFolders(f.toPath());
			}
		}
		return false;
	}

	public boolean loadAnnotationStructureFromFolders(Path rootFolder)
	{
		// The wait cursor covers only the synchronous load; the method always returns true.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		loadAnnotationStructure(rootFolder);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		return true;
	}

	/**********************************************************************************
	 * load saved parameters
	 **********************************************************************************/
	private void getSavedConfiguration()
	{
		try {
			// The radio buttons are set first, so updateIconSizes reads the stored size rather
			// than the default small.
			updateIconSizeRadio();
			updateIconSizes();
		} catch (Exception e) {
			Rvlog.logger.error("AnnotationManager_Dialog error : {}", e.getMessage()); //$NON-NLS-1$
		}
	}

	/*****************************************
	 * ICONSIZE as string : SMALL, MEDIUM ou LARGE
	 ******************************************/
	private String getSizeString()
	{
		// Any state other than small or large, including medium, maps to MEDIUM, which matches how
		// updateIconSizeRadio reads the value back.
		String iconsizestring = ""; //$NON-NLS-1$
		if (rb_iconssmall.isSelected())
			iconsizestring = "SMALL"; //$NON-NLS-1$
		else if (rb_iconslarge.isSelected())
			iconsizestring = "LARGE"; //$NON-NLS-1$
		else
			iconsizestring = "MEDIUM"; //$NON-NLS-1$

		return iconsizestring;
	}

	private void saveIconSize()
	{
		String iconsizestring = getSizeString();
		m_cfgMySurvey.set_ANNOTATIONICONSIZE(iconsizestring);
	}

	/*****************************************
	 * update ICONSIZES
	 * 
	 * icone 16, 20 ou 26
	 ******************************************/
	private void updateIconSizes()
	{
		// Row height is the icon size plus half of it, using integer division: small 16 gives 24,
		// medium 20 gives 30 and large 26 gives 39. This overrides the 37 set by workWith.
		int iconsize = 20;
		if (rb_iconssmall.isSelected())
			iconsize = 16;
		else if (rb_iconslarge.isSelected())
			iconsize = 26;
		m_annotationBrowser.setRowHeight(iconsize + iconsize / 2);
	}

	private void updateIconSizeRadio()
	{
		IRvProject main = RvProjectManager.getCurrent().getMainProject();
		// This also fills the path field with the folder configured for the main project, which
		// checkFolder then compares.
		setPath(m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH(main).toString());
		String iconsizestring = m_cfgMySurvey.get_ANNOTATIONICONSIZE();
		// Any unknown stored value falls back to medium.
		if (iconsizestring.equals("SMALL"))
			rb_iconssmall.setSelected(true);
		else if (iconsizestring.equals("LARGE"))
			rb_iconslarge.setSelected(true);
		else
			rb_iconsmedium.setSelected(true);
	}

	@Override
	public void dispose()
	{
		// Undoes the pushConsumer done in showNow before the window is released.
		RvAppState.getCurrent().removeConsumer(this);
		super.dispose();
	}

	/*****************************
	 * event
	 *****************************/
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{

		// Returns true for every key event without inspecting it.
		return true;
	}

	private void chooseIconAndCloseDialog()
	{
		// The status is set first; processsIconselection at the end turns it false if building the
		// preview throws. The size and project configuration are written before the dialog is
		// disposed.
		m_bStatusOK = true;
		String iconsizestring = getSizeString();
		m_cfgMySurvey.set_ANNOTATIONICONSIZE(iconsizestring);
		IRvProject main = RvProjectManager.getCurrent().getMainProject();
		m_cfgMySurvey.writeProjectUserConfig(main);
		dispose();
		panelSearch.cancelSearch();
		processsIconselection();
	}

	/***********************************************
	 * load AnnotationStructure
	 ***********************************************/

	public void loadAnnotationStructure(Path annotationStructureRootPath)
	{
		final RvAnnotationStructure structure = m_appState.loadAnnotationStructure(annotationStructureRootPath);
		workWith(structure);
	}

	private RvTreeTableModel workWith(RvAnnotationStructure structure)
	{
		// The table has one column headed "Nom" that shows each node's "name" field; the renderer
		// draws the icon keyed by "id" at 32 pixels.
		String[] headings = new String[] { "Nom" };
		String[] fieldNames = new String[] {"name"};
		RvTreeTableUserObjectStructure myDataTree = structure.toTreeTableUserObjectStructure();
		RvTreeTableModel model = new RvTreeTableModel(myDataTree, Arrays.asList(headings), Arrays.asList(fieldNames));
		model.addTreeModelListener(new RvTreeTableModelListener());

		int iconsize = 32;

		List<String> iconOrders = new ArrayList<>();
		iconOrders.add("id");
		MySurvey_TreeTableAnnotationRenderer treeTableCellRenderer = new MySurvey_TreeTableAnnotationRenderer(iconOrders, "name", 500, iconsize);

		// The first call builds the browser and wires its listeners, including this dialog as the
		// mouse listener that drives the preview. Later calls come from folder reloads and only
		// swap the model and renderer, so the existing listeners and filter box stay attached.
		if (m_annotationBrowser == null) {
			int tableRowHeight = iconsize + 5;
			m_annotationBrowser = new RvAnnotationBrowser(model, treeTableCellRenderer, tableRowHeight);
			m_annotationBrowser.setSortable(true);

			// column width
			m_annotationBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);
			// With auto-resize off, the column keeps its preferred width of 200 and the table
			// scrolls horizontally instead of shrinking it.
			m_annotationBrowser.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

			// row height
			m_annotationBrowser.setRowHeight(iconsize + 5);

			// One to observe the custom annotation
			structure.addListener(m_annotationBrowser);
			m_annotationBrowser.initWithStandardIcons(m_appState.configurationManager());

			// add events listeners
			m_annotationBrowser.addMouseListener(this);

		} else {
			m_annotationBrowser.setTreeTableModel(model);
			m_annotationBrowser.setTreeCellRenderer(treeTableCellRenderer);
			m_annotationBrowser.getColumnModel().getColumn(0).setPreferredWidth(200);

		}
		return model;

	}

	private void discardAndCloseDialog()
	{

		// A false status makes showNow return null. The icon size is still saved and the
		// configuration written, so a size change persists even on cancel.
		m_bStatusOK = false;
		saveIconSize();
		IRvProject main = RvProjectManager.getCurrent().getMainProject();
		m_cfgMySurvey.writeProjectUserConfig(main);

		// Clears any active filter before the window goes away.
		panelSearch.cancelSearch();
		dispose();
	}

	/*********************
	 * lb_IconSelectionnee
	 ****************************/
	private void processsIconselection()
	{
		try {
			IRvProject main = RvProjectManager.getCurrent().getMainProject();
			Path basefolder = m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH(main);
			// Fills m_selectedFolder with the configured base folder the first time it is empty.
			if (RvUtil.isNullOrEmpty(m_selectedFolder)) {
				m_selectedFolder = basefolder;
			}

			RvAnnotationStructureNode node = selectedAnnotationNode();
			boolean selectedSomething = node != null;
			// The preview labels are hidden when nothing is selected.
			m_lblIconName.setVisible(selectedSomething);
			label_IconPath.setVisible(selectedSomething);
			label_image.setVisible(selectedSomething);

			if (selectedSomething) {
				// show the selected node in the preview panel
				Path path = node.path();
				// The node path is resolved against the base folder. For base folder /data/anno
				// and node path signs/stop.png, the label shows signs/stop.png and the tooltips
				// show /data/anno/signs/stop.png.
				String iPath = basefolder.resolve(path).toString();
				m_lblIconName.setText(node.name());
				label_IconPath.setText(path.toString());
				label_IconPath.setToolTipText(iPath);
				label_image.setText("");
				label_image.setIcon(node.icon());
				label_image.setToolTipText(iPath);

				m_bStatusOK = true;
			}
		} catch (Exception e) {
			// Failures are only logged at debug level and make the dialog report no valid choice.
			Rvlog.logger.debug(Rvlog.toString(e));
			m_bStatusOK = false;
		}
	}

	/**************************************
	 * the selection is processed at release
	 **************************************/
	@Override
	public void mouseReleased(MouseEvent e)
	{
		// The preview follows the selection on each mouse release over the browser; the other
		// MouseListener callbacks do nothing.
		processsIconselection();
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}
}
