package cysabex;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.appstate.RvUtilApp;
import app.de.RvDE;
import app.de.RvDEBase.BaseProperty;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemEvent.Type;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureListener;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import beltatra.RvElemViewEvent;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import main.MySurvey_Core;

import object.misc.RvDEMultiElements;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.table.ColumnControlButton;
import org.jdesktop.swingx.table.ColumnControlPopup;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.treetable.TreeTableNode;

import properties.IProperty;

import rv3D.NotNull;

import search.Operator;
import search.Request;
import search.SearchCriteria;
import search.SearchTableModel;

import settings.RvGraphicalSettings;

import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.parsing.RvRuleManager;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTable;
import util.components.treeTable.RvTreeTableModel;
import util.components.treeTable.RvTreeTableNode;
import util.components.treeTable.RvTreeTableUserObject;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.pov.IRvMenuProvider;

public class DF_Search extends DF_Background implements IEventConsumer, RvGroupStructureListener, RvDEItemListener,
		ActionListener {

	// text shown in the value lists for null or empty values
	private static final String NULLOREMPTY = RvTranslation.getString("DF_Search.ttc.emptyText");
	private static final String SEARCH = RvTranslation.getString("DF_Search.ttc.title"); // default name for search
	private JPanel m_mainPanel; // search and result panels
	private JPanel m_filterPanel; // search panels
	private JPanel m_statusPanel;
	private JPanel m_mainGlassPanel; // disabled main panels
	private JPanel m_filterGlassPanel; // disabled filter panels
	private JList<SearchCriteria> m_searchList; // search filters list
	private JList<String> m_typeValueList; // search type values list
	private JList<Request> m_requestList; // requests list
	private JList<IProperty> m_typeList; // types (base properties and attributes) list
	private JButton m_saveButton; // Save to JSON file button
	private JButton m_customValueButton;
	private JButton m_searchButton; // search data button
	private JXTable m_resultTable; // result data JTable instance
	private Request m_lastSelectedRequest;

	private JScrollPane m_resultScrollPane; // result table panel
	private static AtomicInteger m_totalElements;
	// filter fields for JLists
	private static final JTextField m_filterTypeValue = createFilterTextField("type's values filter");
	/**
	 * Static, so every DF_Search instance shares these components.
	 */
	private static final JTextField m_filterType = createFilterTextField("types filter");

	// text field for rename dialog
	private static final JTextField m_nameTxt = new JTextField(20);

	private static final JLabel m_loadingMessage = new JLabel(RvTranslation.getString("DF_Search.ttc.updatingMessage"));
	private static final JLabel m_statusLabel = new JLabel(" "); // status label

	// Model used for type values filter
	private DefaultListModel<String> m_typeValueModel = new DefaultListModel<>();
	// Model used for types filter
	private DefaultListModel<IProperty> m_typeModel = new DefaultListModel<>();
	// progress bar for status panel
	private static final JProgressBar m_progressBar = new JProgressBar(0, 100);

	// Used for name of requests like "Search" + Current date
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");

	private HashMap<IProperty, DefaultListModel<String>> m_rootFilter = new HashMap<>();
	private static Point m_screenLocation;

	// pending background computations of the filter models and of the search result
	@NotNull private CompletableFuture<Void> m_setModelFiltersComputation = CompletableFuture.completedFuture(null);
	private CompletableFuture<Void> m_searchResultComputation = CompletableFuture.completedFuture(null);

	private static JTextField createFilterTextField(String placeholder) {
		return new JTextField() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(java.awt.Graphics g) {
				super.paintComponent(g);

				// The placeholder is drawn only while the field is empty and not focused. It sits
				// on the first text line at the top inset plus the font's maximum ascent.
				if (getText().isEmpty() && !(isFocusOwner())) {
					// Drawing uses a copy of the graphics, so the grey italic settings do not leak
					// into later painting. The copy is released afterwards.
					Graphics2D g2 = (Graphics2D) g.create();
					g2.setColor(Color.GRAY);
					g2.setFont(getFont().deriveFont(Font.ITALIC));
					g2.drawString(placeholder, getInsets().left, g.getFontMetrics().getMaxAscent() + getInsets().top);
					g2.dispose();
				}
			};
		};
	}

	@Override
	public void doShow() {
		super.doShow();

		updateModels();

		// getLocationOnScreen needs a component that is showing, so this runs in doShow, after the
		// panel is displayed. The point, one third into the filter panel, is where the rename and
		// new-group dialogs open.
		Point p = m_filterPanel.getLocationOnScreen();
		m_screenLocation = new Point(p.x + m_filterPanel.getWidth() / 3, p.y + m_filterPanel.getHeight() / 3);

		updateColumnsVisible();
	}

	/**
	 * Complete GUI initialization / creation
	 */
	private void setupGUI() {// init search panel layout
		RvAppState.getCurrent().pushConsumer(this);
		RvRuleManager.getCurrent().addEventListener(this);

		initSaveButton();
		initSearchButton();

		initResultTableModel(); // init result table
		initTypeList();
		initTypeValueList();
		initSearchList();
		initRequestsList();
		initStatusPanel(); // status bar labels

		m_progressBar.setStringPainted(true);
		m_progressBar.setVisible(false);

		// init results table scroll pane
		m_resultScrollPane = new JScrollPane(m_resultTable);
		m_resultScrollPane.setBorder(new EmptyBorder(0, 3, 3, 3));
		m_resultScrollPane.setPreferredSize(new Dimension(450, 0));

		// init search panel
		m_filterPanel = new JPanel(new GridBagLayout());

		// init search operator buttons panel
		JPanel buttonsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints buttonsGBC = new GridBagConstraints();
		buttonsPanel.setPreferredSize(new Dimension(40, 90));
		buttonsGBC.weightx = 0.1;
		buttonsGBC.insets = new Insets(2, 2, 2, 2);
		// add buttons
		buttonsGBC.gridx = 0;
		buttonsGBC.gridy = 0;
		buttonsGBC.fill = GridBagConstraints.BOTH;
		buttonsPanel.add(
				createOperatorButton(Operator.CONTAINS, RvTranslation.getString("DF_Search.ttc.contains"),
						"icons/search/contains.png", "icons/search/contains_hover.png"), buttonsGBC);
		buttonsGBC.gridx = 0;
		buttonsGBC.gridy = 1;
		buttonsGBC.fill = GridBagConstraints.BOTH;
		buttonsPanel.add(
				createOperatorButton(Operator.EQUALS, RvTranslation.getString("DF_Search.ttc.equals"),
						"icons/search/equal.png", "icons/search/equal_hover.png"), buttonsGBC);
		buttonsGBC.gridx = 0;
		buttonsGBC.gridy = 2;
		buttonsGBC.fill = GridBagConstraints.BOTH;
		buttonsPanel.add(
				createOperatorButton(Operator.NOTEQUALS, RvTranslation.getString("DF_Search.ttc.difference"),
						"icons/search/not_equal.png", "icons/search/not_equal_hover.png"),
				buttonsGBC);

		// add search panel elements
		GridBagConstraints filterGBC = new GridBagConstraints();
		filterGBC.weightx = 0.2; // equal size columns
		filterGBC.insets = new Insets(2, 2, 0, 2); // spaced filters

		filterGBC.weightx = 0.2;
		filterGBC.gridx = 0;
		filterGBC.gridy = 0;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 1;
		filterGBC.fill = GridBagConstraints.BOTH;

		// add new request button
		m_filterPanel.add(initNewRequestButton(), filterGBC);

		filterGBC.gridx = 1;
		filterGBC.gridy = 0;
		filterGBC.gridheight = 5;
		filterGBC.gridwidth = 4;
		m_filterGlassPanel = createGlassPanel();
		m_filterGlassPanel.setVisible(true);
		m_filterPanel.add(m_filterGlassPanel, filterGBC);

		filterGBC.weightx = 0.2;
		filterGBC.gridx = 1;
		filterGBC.gridy = 0;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		setFilterTypeEventListener(m_filterType, m_typeList);
		m_filterPanel.add(m_filterType, filterGBC);

		filterGBC.weightx = 0.2;
		filterGBC.gridx = 3;
		filterGBC.gridy = 0;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		setFilterTypeValueEventListener(m_filterTypeValue, m_typeValueList);
		m_filterPanel.add(m_filterTypeValue, filterGBC);

		filterGBC.gridx = 0;
		filterGBC.gridy = 4;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(m_saveButton, filterGBC);

		filterGBC.weightx = 0.1;
		filterGBC.gridx = 2;
		filterGBC.gridy = 1;
		filterGBC.gridheight = 3;
		filterGBC.gridwidth = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(buttonsPanel, filterGBC);

		filterGBC.gridx = 1;
		filterGBC.gridy = 4;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 3;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(m_progressBar, filterGBC);

		// updating message, start updating
		filterGBC.gridx = 1;
		filterGBC.gridy = 4;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 3;
		filterGBC.fill = GridBagConstraints.CENTER;
		m_loadingMessage.setVisible(false);
		m_filterPanel.add(m_loadingMessage, filterGBC);

		filterGBC.gridx = 4;
		filterGBC.gridy = 4;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(m_searchButton, filterGBC);

		filterGBC.weightx = 0.2;
		filterGBC.gridx = 4;
		filterGBC.gridy = 0;
		filterGBC.gridheight = 1;
		filterGBC.gridwidth = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(initCustomFilterButton(), filterGBC);

		// Request scroll pane creation
		final Dimension PREFERRED_FILTER_DIMENSION = new Dimension(150, 150);
		final Dimension MIN_FILTER_DIMENSION = new Dimension(150, 100);

		JScrollPane requestsScrollPane = new JScrollPane(m_requestList);
		requestsScrollPane.setPreferredSize(PREFERRED_FILTER_DIMENSION);
		requestsScrollPane.setMinimumSize(MIN_FILTER_DIMENSION);

		filterGBC.gridx = 0;
		filterGBC.gridy = 1;
		filterGBC.gridheight = 3;
		filterGBC.gridwidth = 1;
		filterGBC.weighty = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(requestsScrollPane, filterGBC);

		// type list scroll Pane
		JScrollPane typeListScrollPane = new JScrollPane(m_typeList);
		typeListScrollPane.setPreferredSize(PREFERRED_FILTER_DIMENSION);
		typeListScrollPane.setMinimumSize(MIN_FILTER_DIMENSION);

		filterGBC.gridx = 1;
		filterGBC.gridy = 1;
		filterGBC.gridheight = 3;
		filterGBC.gridwidth = 1;
		filterGBC.weighty = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(typeListScrollPane, filterGBC);

		// type values scrollPane
		JScrollPane typeValueListScrollPane = new JScrollPane(m_typeValueList);
		typeValueListScrollPane.setPreferredSize(PREFERRED_FILTER_DIMENSION);
		typeValueListScrollPane.setMinimumSize(MIN_FILTER_DIMENSION);

		filterGBC.gridx = 3;
		filterGBC.gridy = 1;
		filterGBC.gridheight = 3;
		filterGBC.gridwidth = 1;
		filterGBC.weighty = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(typeValueListScrollPane, filterGBC);
		// search criterias scroll pane
		JScrollPane searchListScrollPane = new JScrollPane(m_searchList);
		searchListScrollPane.setPreferredSize(PREFERRED_FILTER_DIMENSION);
		searchListScrollPane.setMinimumSize(MIN_FILTER_DIMENSION);

		filterGBC.gridx = 4;
		filterGBC.gridy = 1;
		filterGBC.gridheight = 3;
		filterGBC.gridwidth = 1;
		filterGBC.weighty = 1;
		filterGBC.fill = GridBagConstraints.BOTH;
		m_filterPanel.add(searchListScrollPane, filterGBC);

		m_mainGlassPanel = createGlassPanel();

		// Create split pane, add filter panel and results table scroll pane
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_filterPanel, m_resultScrollPane);
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(3);

		// Create main panel and add split pane and status panel
		m_mainPanel = new JPanel(new BorderLayout());

		m_mainPanel.add(m_mainGlassPanel, 0);
		m_mainPanel.add(splitPane, BorderLayout.CENTER);
		m_mainPanel.add(m_statusPanel, BorderLayout.SOUTH);

		// Add search panel inside scroll pane and add it
		JScrollPane mainScrollPane = new JScrollPane(m_mainPanel);
		add(mainScrollPane);
	}

	private JPanel createGlassPanel() {
		JPanel glassPanel = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.setColor(new Color(55, 55, 55, 25)); // translucent grey
				// Fills a fixed 5000 by 3000 area, larger than the panel is expected to be, so the
				// whole panel is tinted.
				g.fillRect(0, 0, 5000, 3000); // Cover the entire panel
				// TODO: enhance
			}
		};

		// Cover a large area so that the whole underlying panel is hidden
		glassPanel.setBounds(0, 0, 5000, 3000);

		glassPanel.setBackground(new Color(55, 55, 55, 25)); // translucent grey

		// Add a mouse listener to the glass panel to prevent interactions with the
		// background panel
		glassPanel.addMouseListener(new MouseAdapter() {
			// Consumes presses so the covered panel does not react while the glass panel is
			// visible.
			public void mousePressed(MouseEvent e) {
				// Consume the mouse event to prevent propagation to the background panel
				e.consume();
			}
		});

		glassPanel.setVisible(false);

		return glassPanel;
	}

	private JButton initCustomFilterButton() {
		m_customValueButton = new JButton(RvTranslation.getString("DF_Search.ttc.customValue"));
		m_customValueButton.setEnabled(false);
		m_customValueButton.setBackground(new Color(223, 238, 172));
		m_customValueButton.setForeground(Color.BLACK);

		m_customValueButton.addActionListener(e -> {
			// Nothing happens when the filter text is empty or no values are listed.
			if (RvUtil.isNullOrEmpty(m_filterTypeValue.getText()) || m_typeValueList.getModel().getSize() <= 0) {
				return;
			}

			setSearchValue(m_filterTypeValue.getText());
		});

		return m_customValueButton;
	}

	private JButton initNewRequestButton() {
		// Add the "Create New Request" button
		JButton newRequestButton = new JButton(RvTranslation.getString("DF_Search.ttc.newRequest"));
		newRequestButton.setBackground(new Color(223, 238, 172));
		newRequestButton.setForeground(Color.BLACK);

		newRequestButton.addActionListener(e -> {
			// Create a new request
			final Date date = new Date();
			final String sDate = dateFormat.format(date);
			// New requests are named with the search title and the current time, for example
			// "HH:mm:ss dd-MM-yyyy" filled in. They start with no criteria.
			Request newRequest = new Request(SEARCH + " " + sDate, date, new ArrayList<>());

			SwingUtilities.invokeLater(() -> {
				// Add the new request to the requests list
				@SuppressWarnings("unchecked")
				DefaultListModel<Request> model = ((DefaultListModel<Request>) m_requestList.getModel());
				model.addElement(newRequest);

				// Select the newly created request in the requests list
				if (model.contains(newRequest)) {
					m_requestList.setSelectedValue(newRequest, true);
				}
			});
		});

		return newRequestButton;
	}

	private void initSearchButton() {
		m_searchButton = new JButton(SEARCH);
		m_searchButton.setBackground(new Color(223, 238, 172));
		m_searchButton.setForeground(Color.BLACK);

		m_searchButton.addActionListener(e -> {
			// Searching is skipped while the criteria list is empty.
			if (!(m_searchList.getModel().getSize() > 0)) {
				return;
			}

			search();
		});
	}

	/**
	 * This method creates a HashMap that associates each property with a
	 * DefaultListModel of strings. The filter is applied to all elements of the
	 * given root groups for each accessible property (type, name, comment and
	 * attributes). The idea is to iterate over all possible properties (including
	 * attributes) and the elements of the group hierarchy, computing only
	 * different values and adding them to the root filter.
	 */
	@SuppressWarnings("serial")
	private static HashMap<IProperty, DefaultListModel<String>> computeRootFilter(
			List<RvGroupStructureNode> rootGroups) {
		HashMap<IProperty, DefaultListModel<String>> rootFilter = new HashMap<>();
		// iterate ONE time ALL elements for project groups

		AtomicInteger totalElements = new AtomicInteger(0);

		// replace the "toString" methods
		@NotNull
		Stream<RvCustomProperty> attributeStream = RvCustomProperty.streamAttributes()
				.map(key -> new RvCustomProperty(key.getKey()) {
					@Override
					public String toString() {
						return getKey();
					}
				});

		Stream<BaseProperty> baseStream = Stream.of(BaseProperty.TYPE_MS, BaseProperty.NAME, BaseProperty.COMMENT);

		// The stream is collected into a list once, because each element is visited for every
		// property and a stream can be used only once.
		List<IProperty> types = Stream.<IProperty>concat(baseStream, attributeStream).toList();

		// For each property, add it as a key and create a new model
		types.forEach(key -> rootFilter.put(key, new DefaultListModel<>()));

		// iterate for groups in group structure
		for (RvGroupStructureNode rootGroup : rootGroups) {
			// scan all group items recursively
			if (rootGroup == null || rootGroup.children().isEmpty()) {
				continue;
			}

			rootGroup.forAllElementsRecursiveIncludingMe(element -> {
				totalElements.incrementAndGet();
				// iterate for all properties
				types.forEach(key -> {
					String value = element.getValueAsString(key);
					DefaultListModel<String> model = rootFilter.get(key);

					// Null and empty values are not listed. They are covered by the single
					// empty-text entry added below.
					if (model == null || RvUtil.isNullOrEmpty(value)) {
						return;
					}

					// if the model doesn't contain the value -> add it
					if (!model.contains(value)) {
						model.addElement(value);
					}
				});
			});
		}

		final String nullOrEmpty = RvTranslation.getString("DF_Search.ttc.emptyText");
		// Since values can be null or empty, include empty text
		for (Map.Entry<IProperty, DefaultListModel<String>> entry : rootFilter.entrySet()) {
			if (!entry.getValue().contains(nullOrEmpty)) {
				entry.getValue().addElement(nullOrEmpty);
			}
		}

		// Static, so the latest computation from any instance sets the total that every progress
		// calculation divides by.
		m_totalElements = totalElements;

		return rootFilter;
	}

	/**
	 * Sets up the models for the provided root filter. This method initializes the
	 * model filters based on the given root filter. It creates a new
	 * DefaultListModel called typeModel to store the filters. It iterates over the
	 * elements of the root filter, adding each element to the typeModel. The
	 * typeModel is then set as the model for the m_typeList. The model for
	 * m_typeValueModel is set based on the "TYPE_MS" key in the rootFilter.
	 * 
	 * @param rootFilter A HashMap containing the root filter.
	 */
	private void setModelFilters(HashMap<IProperty, DefaultListModel<String>> rootFilter) {
		DefaultListModel<IProperty> typeModel = new DefaultListModel<>();
		m_rootFilter = rootFilter;
		for (IProperty element : rootFilter.keySet()) {
			typeModel.addElement(element);
		}

		m_typeModel = typeModel;

		m_typeList.setModel(typeModel);
		// The type values shown first are those of TYPE_MS. The order of types follows HashMap
		// iteration.
		this.m_typeValueModel = rootFilter.get(BaseProperty.TYPE_MS);
		m_typeValueList.setModel(m_typeValueModel);
	}

	private List<RvGroupStructureNode> getRootGroups() {
		List<RvGroupStructureNode> rootGroups = new ArrayList<>();

		for (IRvProject project : RvProjectManager.getCurrent().getProjects(true)) {
			RvGroupStructureNode rootGroup = project.getDE().getGroupStructure().root();
			if (rootGroup != null && !rootGroup.children().isEmpty()) {
				rootGroups.add(rootGroup);
			}
		}

		// An empty list when no project has a non-empty root group.
		return rootGroups;
	}

	private void initSaveButton() {
		m_saveButton = new JButton(RvTranslation.getString("DF_Search.ttc.saveRequests"));
		m_saveButton.setBackground(new Color(223, 238, 172));
		m_saveButton.setForeground(Color.BLACK);

		// The save and its text animation run on their own thread, because the sleeps would
		// otherwise freeze the interface.
		m_saveButton.addActionListener(e -> new Thread(() -> {
			// create a new thread for the save animation, so that we can return to other
			// operations
			try {
				// checkmark animation
				String s = RvTranslation.getString("DF_Search.ttc.saveMessage");
				StringBuilder text = new StringBuilder("\u2714"); // Start with the checkmark

				if (exportRequestsToJson(m_requestList.getSelectedValue())) {
					// The first character of the message is replaced by the check mark and the
					// rest is revealed one character every 50 ms. A five-letter message takes
					// about 200 ms before the one-second pause.
					for (int i = 1; i < s.length(); i++) { // Skip the first character as it was initialized outside the
															// loop
						text.append(s.charAt(i)); // Append one character to the text
						m_saveButton.setText(text.toString()); // Update the button text
						Thread.sleep(50); // Wait for a short period before adding the next character
					}
				} else {
					m_saveButton.setText("Error saving file !");
					m_saveButton.setForeground(Color.RED);
				}

				Thread.sleep(1000); // visible to show that it has been saved

				m_saveButton.setForeground(Color.BLACK);
				m_saveButton.setText(RvTranslation.getString("DF_Search.ttc.saveRequests"));
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
			}
		}).start());
	}

	private void initTypeList() {
		m_typeList = new JList<>();

		m_typeList.setToolTipText("Types");
		m_typeList.addListSelectionListener(e -> {
			if (m_typeValueList.getModel() == null) {
				return;
			}

			IProperty selectedType = m_typeList.getSelectedValue();
			if (selectedType != null) {
				m_typeValueModel = m_rootFilter.get(selectedType);
				m_typeValueList.setModel(m_typeValueModel);
			}
		});

		m_typeList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				IProperty selectedType = m_typeList.getSelectedValue();

				if (selectedType == null) {
					return;
				}

				// create the corresponding search item
				// add it to list if and only if the previous one is completed
				SearchCriteria selectedSearch = m_searchList.getSelectedValue();

				// A criterion that still has no operator or no value is reused for the clicked
				// type instead of adding a new one. This prevents a stack of incomplete criteria.
				if (selectedSearch != null && (selectedSearch.getOperator().equals(Operator.NONE)
						|| selectedSearch.getSearchValue().equals(""))) {
					selectedSearch.setType(selectedType);
					setSelectedVal(m_searchList, selectedSearch);
				} else {
					SearchCriteria sc = new SearchCriteria(selectedType);

					@SuppressWarnings("unchecked")
					DefaultListModel<SearchCriteria> model = ((DefaultListModel<SearchCriteria>) m_searchList
							.getModel());
					// New criteria are inserted at their sorted position, not appended.
					model.add(getNewSearchItemIndex(model, sc), sc);
					setSelectedVal(m_searchList, sc);
				}

				m_filterType.setText("");
				m_filterTypeValue.setText("");
			}
		});
	}

	private void setSelectedVal(JList<SearchCriteria> jList, SearchCriteria sc) {
		if (((DefaultListModel<SearchCriteria>) jList.getModel()).contains(sc)) {
			jList.setSelectedValue(sc, true);
		}
	}

	/**
	 * Returns the index position to place the given SearchCriteria object in the
	 * model. The index position is determined by sorting the list of SearchCriteria
	 * objects in ascending order based on their corresponding String value.
	 * 
	 * @param model The DefaultListModel<SearchCriteria> containing the list of
	 *              SearchCriteria objects.
	 * @param newSC The new SearchCriteria object to be added to the model.
	 * @return The index position to insert the new SearchCriteria object in the
	 *         sorted list.
	 */
	public int getNewSearchItemIndex(@NotNull DefaultListModel<SearchCriteria> model, @NotNull SearchCriteria newSC) {
		// TODO: Add to the preference settings for better sort, by writing down a
		// driver for the JList "m_searchList"

		// copy model elements in a temp list for processing
		ArrayList<SearchCriteria> list = new ArrayList<>();
		for (int i = 0; i < model.size(); i++) {
			list.add(model.getElementAt(i));
		}

		// add the new element
		list.add(newSC);

		// sort the list by corresponding String value
		Collections.sort(list, (p1, p2) -> {
			String s1 = (p1.getType() == null) ? "" : p1.getType().toString();
			String s2 = (p2.getType() == null) ? "" : p2.getType().toString();
			return s1.compareTo(s2);
		});

		// indexOf uses equals, so the position found is that of the first element equal to the new
		// criterion.
		return list.indexOf(newSC);
	}

	private void initTypeValueList() {
		m_typeValueList = new JList<>(m_typeValueModel);

		m_typeValueList.setToolTipText("Type values");
		m_typeValueList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				setSearchValue(m_typeValueList.getSelectedValue());
			}
		});
	}

	private void setSearchValue(String subTypeSelectedValue) {
		SearchCriteria sc = m_searchList.getSelectedValue();

		// Verify operator and if there's any selected item whatsoever
		if (sc == null) {
			JOptionPane.showMessageDialog(m_filterPanel, RvTranslation.getString("DF_Search.ttc.selectMessage"));
			return;
		}

		// A criterion that has no operator yet gets CONTAINS when a value is set.
		if (sc.getOperator().equals(Operator.NONE)) {
			sc.setOperator(Operator.CONTAINS); // TODO check if this is what we want
		}

		// Ensure the type in the sc corresponds to the selected ones
		if (m_typeList.getSelectedValue() != null && !sc.getType().equals(m_typeList.getSelectedValue())) {
			sc.setType(m_typeList.getSelectedValue());

			// the type changed, so the criteria is moved to its sorted position
			@SuppressWarnings("unchecked")
			DefaultListModel<SearchCriteria> model = ((DefaultListModel<SearchCriteria>) m_searchList.getModel());
			model.removeElement(sc);
			model.add(getNewSearchItemIndex(model, sc), sc);
		}

		sc.setSearchValue(subTypeSelectedValue);

		// Setting the same model again repaints the changed criterion. JList clears the selection
		// on setModel, so it is restored afterwards.
		m_searchList.setModel(m_searchList.getModel());
		setSelectedVal(m_searchList, sc);
	}

	private void initStatusPanel() {
		m_statusPanel = new JPanel(new BorderLayout());
		m_statusPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		m_statusLabel.setBackground(new Color(223, 238, 172));

		m_statusPanel.add(m_statusLabel, BorderLayout.WEST);
	}

	/**
	 * Part of the DF_Search class. This method initializes the popup menu
	 * associated with the search list. The popup menu contains two menu items:
	 * "Delete" and "Confirm Delete". The "Delete" menu item is initially visible,
	 * while the "Confirm Delete" menu item is initially hidden. When a user
	 * right-clicks on the search list, the popup menu is displayed.
	 * 
	 * @return A JPopupMenu instance containing the search popup menu.
	 */
	private JPopupMenu initSearchPopupMenu() {
		JMenuItem searchDeleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.delete"));
		JMenuItem searchConfirmDeleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.confirm"));

		// Two-step delete: only "Delete" is visible at first. Pressing it swaps in "Confirm", and
		// each time the menu opens it resets to "Delete".
		searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());

		searchDeleteItem.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				searchDeleteItem.setVisible(false);
				searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());
			}
		});

		searchConfirmDeleteItem.addActionListener(c -> {
			@SuppressWarnings("unchecked")
			DefaultListModel<SearchCriteria> model = (DefaultListModel<SearchCriteria>) m_searchList.getModel();
			// Removes the criterion at the selected index. The right-click handler selects the
			// clicked row before the menu is used.
			model.removeElementAt(m_searchList.getSelectedIndex());

			searchDeleteItem.setVisible(true);
			searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());
		});

		JPopupMenu searchPopupMenu = new JPopupMenu();
		searchPopupMenu.setPreferredSize(new Dimension(100, 25));

		searchPopupMenu.add(searchDeleteItem);
		searchPopupMenu.add(searchConfirmDeleteItem);

		searchPopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				searchDeleteItem.setVisible(true);
				searchConfirmDeleteItem.setVisible(!searchDeleteItem.isVisible());
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		return searchPopupMenu;
	}

	/**
	 * RequestsPopupMenu initialization Associated with m_requestList The
	 * RequestsPopupMenu has four JMenuItem representing the options rename,
	 * duplicate, delete and confirm delete to edit a request.
	 * 
	 * Theses functionalities are available via a right click on the request and let
	 * the user rename, duplicate or delete an existing request.
	 * 
	 * @return fully initialized and functional RequestsPopupMenu
	 */
	private JPopupMenu initRequestsPopupMenu() {
		// Create menu items
		JMenuItem renameItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.rename"));
		JMenuItem duplicateItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.duplicate"));
		JMenuItem deleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.delete"));
		JMenuItem confirmDeleteItem = new JMenuItem(RvTranslation.getString("DF_Search.ttc.confirm"));

		// duplicate
		duplicateItem.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				Request selectedRequest = m_requestList.getSelectedValue();
				final Date date = new Date();

				// The copy is named with the current time, like a new request, and is built from
				// the selected request's search items.
				Request newRequest = new Request(SEARCH + " " + dateFormat.format(date), date,
						selectedRequest.getSearchItems());

				// add new request
				((DefaultListModel<Request>) m_requestList.getModel()).addElement(newRequest);
			}
		});

		// delete
		confirmDeleteItem.setVisible(!deleteItem.isVisible());

		deleteItem.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				deleteItem.setVisible(false);
				confirmDeleteItem.setVisible(!deleteItem.isVisible());
			}
		});

		confirmDeleteItem.addActionListener(c -> {
			Request selectedRequest = m_requestList.getSelectedValue();
			((DefaultListModel<Request>) m_requestList.getModel()).removeElement(selectedRequest);

			deleteItem.setVisible(true);
			confirmDeleteItem.setVisible(!deleteItem.isVisible());

			// and clean the value lists
			m_searchList.setModel(new DefaultListModel<>()); // TODO: optimize (refactor)
			SwingUtilities.invokeLater(this::cleanResultTable); // TODO: blocking for EDT
		});

		// Contains the rename dialog
		renameItem.addActionListener(c -> {
			m_nameTxt.setText(m_requestList.getSelectedValue().getName());
			JButton saveButton = new JButton(String.format("  %s  ", RvTranslation.getString("DF_Search.ttc.saveText")));

			JPanel panel = new JPanel();
			panel.add(new JLabel(RvTranslation.getString("DF_Search.ttc.renameLabel")));
			panel.add(m_nameTxt);
			panel.add(saveButton);

			// An empty options array leaves the dialog without standard buttons. Only the save
			// button, with a non-empty name, disposes of it.
			JOptionPane optionPane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, -1, null, new Object[0], null);
			JDialog dialog = optionPane.createDialog(RvTranslation.getString("DF_Search.ttc.rename"));

			saveButton.addActionListener(e -> {
				if (!RvUtil.isNullOrEmpty(m_nameTxt.getText())) {
					m_requestList.getSelectedValue().setName(m_nameTxt.getText());
					dialog.dispose();
				}
			});

			dialog.setLocation(m_screenLocation);
			dialog.setVisible(true);
		});

		// create popup menus
		JPopupMenu requestsPopupMenu = new JPopupMenu();
		requestsPopupMenu.setPreferredSize(new Dimension(100, 75));

		// add menu items to popup menu
		requestsPopupMenu.add(renameItem);
		requestsPopupMenu.add(duplicateItem);
		requestsPopupMenu.add(deleteItem);
		requestsPopupMenu.add(confirmDeleteItem);

		requestsPopupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				deleteItem.setVisible(true);
				confirmDeleteItem.setVisible(!deleteItem.isVisible());
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		return requestsPopupMenu;
	}

	/**
	 * Clean the result table by removing all rows from the table model. Should be
	 * called from the Event Dispatch Thread (EDT) after a request has been deleted.
	 * To update the table view, the fireTableDataChanged method of the table model
	 * is called, which is necessary to reflect the removal of rows in the view.
	 */
	private void cleanResultTable() {
		SearchTableModel model = (SearchTableModel) m_resultTable.getModel();

		if (model != null) {
			int rowCount = model.getRowCount();

			// Rows are removed from the last to the first, so removing one never shifts the
			// indices still to be removed.
			for (int i = rowCount - 1; i >= 0; i--) {
				if (i < rowCount) {
					model.removeRow(i);
				}
			}
		}

		// Fire the change event to update the view
		model.fireTableDataChanged();
	}

	/**
	 * Initializes the JList containing the Request objects. It assigns a
	 * selection listener which stores the current search criteria back into the
	 * previously selected request, loads the criteria of the newly selected request
	 * and runs the search, and adds a mouse listener to handle right-click actions.
	 */
	private void initRequestsList() {
		m_requestList = new JList<>(importRequestsFromJson());

		ListSelectionListener requestSelectionListener = e -> {
			Request request = m_requestList.getSelectedValue();
			boolean isRequestSelected = (request != null);

			if (isRequestSelected) {
				// Before switching, the criteria being edited are written back into the request
				// that was selected before. They are written only when they differ, so switching
				// requests keeps unsaved edits.
				if (m_lastSelectedRequest != null
						&& !m_lastSelectedRequest.getSearchItems().equals(RvUtil.toList(m_searchList.getModel()))) {
					// store the current search items back into the previously selected request
					m_lastSelectedRequest.setSearchItems(RvUtil.toList(m_searchList.getModel()));
				}

				m_searchList.setModel(RvUtil.toDefaultListModel(request.getSearchItems()));
				((SearchTableModel) m_resultTable.getModel()).clearData();

				search();
				m_lastSelectedRequest = request;
			}

			// With no request selected, the glass panel covers the filter area, so criteria cannot
			// be edited without a request to hold them.
			m_filterGlassPanel.setVisible(!isRequestSelected);
		};

		// for each list selection we update the search data back to the Request
		m_requestList.addListSelectionListener(requestSelectionListener);

		m_requestList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// remove list listener
				m_requestList.removeListSelectionListener(requestSelectionListener);
				int index = -1;

				// if right click -> show a menu with rename request, duplicate, delete
				if (m_requestList.getModel().getSize() > 0 && SwingUtilities.isRightMouseButton(evt)) {
					initRequestsPopupMenu().show(evt.getComponent(), evt.getX(), evt.getY());
					index = m_requestList.locationToIndex(evt.getPoint());
				}

				m_requestList.addListSelectionListener(requestSelectionListener);

				if (index >= 0) {
					m_requestList.setSelectedIndex(index);
				}
			}
		});
	}

	/**
	 * Reads requests from a request.json file located in the DE directory of the
	 * main project and returns them as a DefaultListModel of Request objects. If
	 * the file doesn't exist or is empty, an empty DefaultListModel of Request
	 * objects is returned.
	 * 
	 * @return A DefaultListModel of Request objects read from the JSON file.
	 */
	public DefaultListModel<Request> importRequestsFromJson() {
		Path jsonPath = computeSavePath();

		// A missing or zero-length file gives an empty request list instead of a parse attempt.
		if (!RvUtilFile.isExistingFile(jsonPath) || jsonPath.toFile().length() <= 0L) {
			return new DefaultListModel<>();
		}

		return RvUtil.toDefaultListModel(RvUtilParsing.readJsonArray(jsonPath, Request.class));
	}

	private Path computeSavePath() {
		try {
			// Get the main project
			RvProject project = ((RvProject) RvProjectManager.getCurrent().getMainProject());

			// Construct the JSON file path in the project DE directory
			Path jsonPath = project.getDE().dirDE().resolve("request.json");

			return jsonPath;
		} catch (NullPointerException e) {
			Rvlog.logger.error("Error getting MainProject " + e.getMessage());
		}

		return null;
	}

	/**
	 * Exports the list of requests to a JSON file named "request.json" in the DE
	 * directory of the main project.
	 * 
	 * @param selectedRequest The Request object currently selected in the UI.
	 * @return True if the export was successful, false otherwise.
	 */
	public boolean exportRequestsToJson(Request selectedRequest) {
		// The selected request takes the current criteria only when the list is not empty, so an
		// empty list never wipes a request's saved criteria.
		if (selectedRequest != null && m_searchList.getModel().getSize() > 0) {
			// Aggregate the current search list filters to the list model to keep it up to
			// date before saving
			selectedRequest.setSearchItems(RvUtil.toList(m_searchList.getModel()));
		}

		try {
			// All requests are written, not only the selected one. An IOException is logged and
			// reported as false.
			return RvUtilParsing.writeJson(computeSavePath(), RvUtil.toList(m_requestList.getModel()));
		} catch (IOException e) {
			Rvlog.logger.error(e.getMessage());
		}

		return false;
	}

	/**
	 * Cleans the search list by removing all elements that have empty or null
	 * search values. This method returns the updated search list model after the
	 * cleanup.
	 * 
	 * @return The cleaned search list model.
	 */
	public DefaultListModel<SearchCriteria> cleanSearchList() {
		DefaultListModel<SearchCriteria> searchListModel = (DefaultListModel<SearchCriteria>) m_searchList.getModel();

		// clean the search list, remove criteria without search value
		for (SearchCriteria si : RvUtil.toList(searchListModel)) {
			if (RvUtil.isNullOrEmpty(si.getSearchValue())) {
				searchListModel.removeElement(si);
			}
		}

		return searchListModel;
	}

	private void initSearchList() {
		DefaultListModel<SearchCriteria> searchListModel = new DefaultListModel<>();
		m_searchList = new JList<>(searchListModel);

		m_searchList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_searchList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (m_searchList.getModel().getSize() > 0) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						// Right click selects the row under the pointer. Any click then syncs the
						// type and value lists to the selected criterion.
						initSearchPopupMenu().show(evt.getComponent(), evt.getX(), evt.getY());
						m_searchList.setSelectedIndex(m_searchList.locationToIndex(evt.getPoint()));
					}

					updateFiltersList();
				}
			}
		});
	}

	/**
	 * Updates the filters list in the UI based on the selected search item. The
	 * method retrieves the model for the filter based on the type of the selected
	 * search item from the rootFilter map. If the model exists, it sets the model
	 * for the m_typeValueList(list of values) to that model. Otherwise, it clears
	 * the type selection and the model of m_typeValueList(list of values). The
	 * method then iterates over the model of m_typeList(list of types) to find the
	 * index of the type that matches the type of the selected search item and
	 * selects it in m_typeList. Finally, the method clears the filter text fields
	 * of m_filterType and m_filterTypeValue.(list of types and list of values
	 * corresponding)
	 */
	private void updateFiltersList() {
		SearchCriteria selectedSearchItem = m_searchList.getSelectedValue();

		// Assumes a criterion is selected. It is only called after a click on a non-empty list.
		m_typeValueModel = m_rootFilter.get(selectedSearchItem.getType());

		// The criterion's type is not in the current root filter, so the type selection and the
		// value list are cleared instead of showing stale values.
		if (m_typeValueModel == null) {
			// discard from the types
			for (int index : m_typeList.getSelectedIndices()) {
				m_typeList.removeSelectionInterval(index, index);
			}

			m_typeValueModel = new DefaultListModel<>();
			m_typeValueList.setModel(m_typeValueModel);

			return;
		}

		m_typeValueList.setModel(m_typeValueModel);

		// select correct type
		for (int i = 0; i < m_typeList.getModel().getSize(); i++) {
			IProperty selectedItem = m_typeList.getModel().getElementAt(i);

			if (selectedItem.equals(selectedSearchItem.getType()) && m_typeList.getModel().getSize() > i) {
				// correct type, select it
				m_typeList.setSelectedIndex(i);
			}
		}

		// discard filter fields
		m_filterType.setText("");
		m_filterTypeValue.setText("");
	}

	/**
	 * Initializes the table model for the search feature. This method constructs
	 * the table model used to display properties in the SearchTable. It creates a
	 * stream of custom attribute objects from the RvCustomProperty class, each with
	 * a custom toString method, and concatenates it with a stream of the base
	 * properties. The method creates a new JXTable object with a column control
	 * and a customized column control button. It sets the table model to a new
	 * SearchTableModel object constructed with an empty list of results and the
	 * property stream. Finally, it adds a mouse listener to the table.
	 */
	private void initResultTableModel() {
		// Building properties list
		@NotNull
		Stream<RvCustomProperty> attributeStream = RvCustomProperty.streamAttributes()
				.map(key -> new RvCustomProperty(key.getKey()) {
					@Override
					public String toString() {
						return getKey();
					}
				});

		Stream<BaseProperty> baseStream = Stream.of(BaseProperty.TYPE_MS, BaseProperty.NAME, BaseProperty.COMMENT);

		Stream<IProperty> types = Stream.concat(baseStream, attributeStream);

		// our JXTable, with a column control panel
		m_resultTable = new JXTable();
		m_resultTable.setColumnControlVisible(true);

		SearchColumnControlButton customButton = new SearchColumnControlButton(m_resultTable);
		m_resultTable.setColumnControl(customButton);

		m_resultTable.setModel(new SearchTableModel(new ArrayList<>(), types));

		customizeColumnControlButton(customButton);

		m_resultTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent evt) {
				SearchTableModel model = (SearchTableModel) m_resultTable.getModel();
				int rowCount = model.getRowCount();

				// last selected row index
				int selectedRowIndex = m_resultTable.rowAtPoint(evt.getPoint());

				if (selectedRowIndex < 0) {
					return;
				} // out of bounds

				int index = m_resultTable.convertRowIndexToModel(selectedRowIndex);

				// Only clicks on a row with a non-negative model index continue. Rows are
				// converted from view to model indices because the table can be sorted.
				if (!(index >= 0 && index <= rowCount)) {
					return;
				}

				// pre requirements filter by selection
				RvDEElement selectedElement = model.getSearchResultItemAt(index);
				int[] selectedRows = m_resultTable.getSelectedRows();
				if (selectedElement == null) {
					return;
				}

				try {
					RvGroupBrowser treeTable = RvAppState.getCurrent().groupBrowser();
					RvTreeTableNode treeTableNode = (RvTreeTableNode) treeTable.getRvTreeTableModel().getRoot();
					// Selects the matching node in the group browser before any menu or view
					// action, so those actions work on that element.
					setSelectionElement(treeTableNode, selectedElement); // TODO: fix / improve

					if (SwingUtilities.isRightMouseButton(evt)) {
						// With several rows selected, a right click opens the menu for all of
						// them. With a single row it opens the element's own menu.
						if (selectedRows.length > 1) {
							List<RvDEElement> elements = new ArrayList<RvDEElement>();
							for (int idx : selectedRows) {
								elements.add(model.getSearchResultItemAt(m_resultTable.convertRowIndexToModel(idx)));
							}

							MultiselectProvider prov = new MultiselectProvider(elements);

							RvContextMenuEvent multiElementsCME = new RvContextMenuEvent(prov, evt);
							multiElementsCME.showPopupMenu();
						} else {
							selectedElement.showPopupMenu(evt);
						}
					} else if (evt.getClickCount() == 2) {
						// open element on double click
						RvAppState.getCurrent().showElementInPov(selectedElement, null, false,
								RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
						RvAppState.getCurrent().groupBrowser().expandAndScrollToCurrentSingleSelection();
					}

					if (selectedRows.length <= 1) {
						// update status bar UI
						m_resultTable.setRowSelectionInterval(selectedRowIndex, selectedRowIndex);

						m_statusLabel.setText(String.format("%d %s | %s : %s (index %d)", rowCount,
								RvTranslation.getString("DF_Search.ttc.statusbarItemsCount"),
								RvTranslation.getString("DF_Search.ttc.statusbarLabel"),
								selectedElement.getValue(BaseProperty.NAME), index));
					} else {
						String sItem = RvTranslation.getString("DF_Search.ttc.statusbarItemsCount");

						m_statusLabel.setText(String.format("%d %s | %d %s %s", rowCount, sItem, selectedRows.length,
								sItem, RvTranslation.getString("DF_Search.ttc.statusbarLabelMany")));
					}
				} catch (Exception exc) {
					// log error
					Rvlog.logger.error(exc.getMessage());
				}
			}
		});
	}

	/**
	 * Depth-first search of the group browser tree. Groups and items are matched by identity, and
	 * the first match is selected and ends the search with true.
	 */
	private boolean setSelectionElement(RvTreeTableNode rvttn, RvDEElement selectedEl) throws Exception {
		for (int idx = 0; idx < rvttn.getChildCount(); idx++) {
			RvTreeTableNode childNode = (RvTreeTableNode) rvttn.getChildAt(idx);
			IRvTreeTableComponent ttc = ((RvTreeTableUserObject) childNode.getUserObject()).getTreeTableComponent();

			if (ttc instanceof RvGroupStructureNode rvgttn) {
				// Group.
				// Check whether this is the selected group.
				// Yes: OK.
				// No: recursion by sub groups, if any.

				if (selectedEl instanceof RvDEItemGroup selectedGroup) {
					RvDEItemGroup nodeGroup = rvgttn.getItemGroup();

					if (nodeGroup == selectedGroup) {
						// Here we are.
						// Switching to tree table and path to this group selection.
						return selectElement(childNode);
					}
				}

				// Sub-nodes are searched whether or not the node is a group matching another type,
				// so items nested in groups are reached.
				if (childNode.getChildCount() > 0) {
					// Node with children, recursion by sub nodes.
					if (setSelectionElement(childNode, selectedEl)) {
						return true;
					}
				}
			}

			if (ttc instanceof RvDEItem item) {
				// Item.
				// Check whether this is the selected Item.
				// Yes: OK.

				if (selectedEl instanceof RvDEItem selectedItem) {
					if (item == selectedItem) {
						// Here we are.
						// Switching to tree table and path to this item selection.
						return selectElement(childNode);
					}
				}
			}
		}
		return false;
	}

	private boolean selectElement(RvTreeTableNode childNode) throws Exception {
		// Switching to tree table and path to this item selection.

		RvTreeTable treeTable = RvAppState.getCurrent().groupBrowser();

		RvTreeTableModel model = treeTable.getRvTreeTableModel();

		TreeTableNode[] pathToRoot = model.getPathToRoot(childNode);
		TreePath path = new TreePath(pathToRoot);

		TreeSelectionModel selectionModel = treeTable.getTreeSelectionModel();
		selectionModel.setSelectionPath(path);
		return true;
	}

	/**
	 * Customizes the SearchColumnControlButton by moving components from the
	 * ColumnControlButton's popup menu into a scrollable panel and adding the
	 * scrollable panel to the popup menu.
	 * 
	 * @param columnControlButton the SearchColumnControlButton to customize.
	 */
	private static void customizeColumnControlButton(SearchColumnControlButton columnControlButton) {
		SearchPopupMenu popupMenu = columnControlButton.getPopup().getPopupMenu();
		Window window = RvAppState.getCurrent().getApplicationFrame();
		// Registering the popup as an application-wide AWT listener lets it see key and mouse
		// events outside itself, which it uses to close.
		window.getToolkit().addAWTEventListener(popupMenu, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);

		if (popupMenu == null) {
			return;
		}

		// Create a new panel to hold the existing components
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		// Create a scroll pane for the panel
		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setPreferredSize(new Dimension(350, 250)); // TODO: Adjust height as needed

		// Move the components from the popup menu to the panel
		for (Component component : popupMenu.getComponents()) {
			panel.add(component);
		}

		// Add the scroll pane to the popup menu
		popupMenu.add(scrollPane);
	}

	/**
	 * Creates and returns a JButton to represent an operator in the UI.
	 * 
	 * @param operator       The operator that this button represents.
	 * @param toolTip        The tooltip text to display when the mouse hovers over
	 *                       the button.
	 * @param iconPath       The path to the image resource to use as the button's
	 *                       icon in its normal state.
	 * @param iconPath_hover The path to the image resource to use as the button's
	 *                       icon in its hovered and pressed states.
	 * @return A JButton representing the operator.
	 */
	private JButton createOperatorButton(Operator operator, String toolTip, String iconPath, String iconPath_hover) {
		JButton button = new JButton("");

		button.setToolTipText(toolTip);
		button.setIcon(RvIconHelper.setImageIcon(iconPath, 32));
		button.setRolloverIcon(RvIconHelper.setImageIcon(iconPath_hover, 32));
		button.setPressedIcon(RvIconHelper.setImageIcon(iconPath_hover, 32));

		// Add mouse listener to call addOperator when button is clicked
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				addOperator(operator);
			}
		});

		return button;
	}

	/**
	 * Sets up an event listener for the type value filter text field. When the text
	 * in the filter field is changed, the list of type values is updated to show
	 * only the values that match the filter criteria.
	 * 
	 * @param filterField The text field used to enter the filter criteria.
	 * @param list        the list to be filtered
	 */
	private void setFilterTypeValueEventListener(JTextField filterField, JList<String> list) {
		filterField.setColumns(10);

		filterField.getDocument().addDocumentListener(new DocumentListener() {
			// when text is inserted in the text field
			@Override
			public void insertUpdate(DocumentEvent e) {
				handleChange();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				handleChange();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				handleChange();
			}

			/**
			 * Filters the type value model based on the given filter criteria and adds the
			 * filtered values to the list of type values.
			 */
			private void handleChange() {
				/*
				 * we create the new model for list management and create a new corresponding
				 * list
				 */
				DefaultListModel<String> filteredTypeModel = new DefaultListModel<>();

				// Always filters the full value model of the current type, not the list's current
				// model, so deleting characters widens the list again.
				for (int i = 0; i < m_typeValueModel.getSize(); i++) {
					String item = m_typeValueModel.getElementAt(i);

					// if item from the list has the filter text field we add it to the new list
					if (item.toLowerCase().contains(filterField.getText().toLowerCase().trim())) {
						filteredTypeModel.addElement(item);
					}
				}

				list.setModel(filteredTypeModel);
				// A custom value can be used only when the filter text is not empty and still
				// matches at least one value.
				m_customValueButton.setEnabled(!filteredTypeModel.isEmpty() && !m_filterTypeValue.getText().isEmpty());
			}
		});
	}

	/**
	 * Creates a filter listener for the given filter field and list. The listener
	 * updates the contents of the list based on the text entered in the filter
	 * field.
	 * 
	 * @param filterField the text field used to enter filter text
	 * @param list        the list to be filtered
	 */
	private void setFilterTypeEventListener(JTextField filterField, JList<IProperty> list) {
		filterField.setColumns(10);

		filterField.getDocument().addDocumentListener(new DocumentListener() {
			// when text is inserted in the text field
			@Override
			public void insertUpdate(DocumentEvent e) {
				handleChange();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				handleChange();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				handleChange();
			}

			/**
			 * Filters the type model based on the given filter criteria and adds the
			 * filtered types to the list of types.
			 */
			private void handleChange() {
				// we create the new model for list management and create a new corresponding
				// list
				DefaultListModel<IProperty> filteredTypeModel = new DefaultListModel<>();
				var model = m_typeModel;

				for (int i = 0; i < model.getSize(); i++) {
					IProperty item = model.getElementAt(i);

					// if item from the list has the filter text field we add it to the new list
					if (item.toString().toLowerCase().contains(filterField.getText().toLowerCase().trim())) {
						filteredTypeModel.addElement(item);
					}
				}

				list.setModel(filteredTypeModel);
			}
		});
	}

	public static DefaultListModel<SearchCriteria> filterBySearchType(DefaultListModel<SearchCriteria> model,
			IProperty searchType) {
		DefaultListModel<SearchCriteria> filteredModel = new DefaultListModel<SearchCriteria>();

		// Filter the list based on the search type
		for (int i = 0; i < model.size(); i++) {
			SearchCriteria criteria = model.getElementAt(i);

			// Types are compared by identity, not equals.
			if (criteria.getType() == searchType) {
				filteredModel.addElement(criteria);
			}
		}

		return filteredModel;
	}

	private void search() {
		List<RvDEElement> resultList = filterCriterias();
		updateResultTable(resultList);
	}

	private void updateResultTable(List<RvDEElement> resultList) {
		// A null list means there were no usable criteria. That case has already reset the table
		// and status, so nothing is drawn here.
		if(resultList == null) {
			return;
		}

		((SearchTableModel) m_resultTable.getModel()).clearData();
		// TODO: make changes to update it better
		SearchTableModel model = (SearchTableModel) m_resultTable.getModel();
		model.addRows(resultList);

		m_progressBar.setVisible(false);
		m_statusLabel.setText(resultList.size() > 0
				? String.format("%d %s", resultList.size(), RvTranslation.getString("DF_Search.ttc.statusbarItemsCount"))
				: "0");
	}
	
	private List<RvDEElement> filterCriterias() {
		DefaultListModel<SearchCriteria> searchListModel = cleanSearchList();
		List<RvDEElement> resultList = new ArrayList<RvDEElement>();

		// group the criteria by property
		HashMap<IProperty, List<SearchCriteria>> criteriaLists = groupingFilters(searchListModel);

		if (criteriaLists.isEmpty()) {
			((SearchTableModel) m_resultTable.getModel()).clearData();

			m_statusLabel.setText("Filter criteria doen't exist");
			// Null, not an empty list, so updateResultTable can tell "no criteria" from "no
			// matches".
			return null;
		}

		m_progressBar.setVisible(true);
		m_progressBar.setValue(0);

		// filter criterias
		AtomicInteger scannedElements = new AtomicInteger(0);
		// scan all elements of every root group
		for (RvGroupStructureNode groupStructureNode : getRootGroups()) {
			// for all elements, we sort out the ones that don't match
			groupStructureNode.forAllElementsRecursiveIncludingMe(element -> {
				boolean canAdd = true;
				// Criteria for the same property are combined with OR and different properties
				// with AND. A property whose list is empty has no criteria and lets every element
				// pass.
				for (Map.Entry<IProperty, List<SearchCriteria>> entry : criteriaLists.entrySet()) {
					boolean found = entry.getValue().isEmpty() ? true : false;

					if (!found) {
						for (SearchCriteria criteria : entry.getValue()) {
							found = found || criteria.getOperator().compare(
									element.getValueAsString(entry.getKey()), criteria.getSearchValue());
						}
					}

					canAdd = canAdd && found;
				}

				if (canAdd) {
					addElementToList(resultList, element);
				}

				scannedElements.incrementAndGet();
				// Percentage of elements scanned so far, for example 50 of 200 gives 25. The total
				// is the count stored by the last computeRootFilter run, so it must have run
				// before a search. The value is handed to the event thread because this lambda can
				// run on a background thread.
				int progress = scannedElements.get() * 100 / m_totalElements.get();
				SwingUtilities.invokeLater(() -> m_progressBar.setValue(progress));
			});
		}

		return resultList;
	}

	private HashMap<IProperty, List<SearchCriteria>> groupingFilters(
			DefaultListModel<SearchCriteria> searchCriteriasModel) {
		HashMap<IProperty, List<SearchCriteria>> criteriasByPropert = new HashMap<IProperty, List<SearchCriteria>>();

		if (searchCriteriasModel.isEmpty()) {
			return criteriasByPropert;
		}

		// Populate the list for this criteria type
		for (IProperty pr : m_rootFilter.keySet()) {
			criteriasByPropert.put(pr, new ArrayList<>());
		}

		for (int i = 0; i < searchCriteriasModel.getSize(); i++) {
			SearchCriteria criteria = searchCriteriasModel.getElementAt(i);
			// A criterion whose type is not a key of the root filter makes the whole map empty.
			// The caller then treats the search as having no criteria at all.
			if (criteriasByPropert.get(criteria.getType()) == null)
				return new HashMap<IProperty, List<SearchCriteria>>();

			// The value list shows NULLOREMPTY for missing values, so a criterion using that text
			// is compared against the empty string. Copies are stored, so the criteria in the list
			// keep the displayed text.
			criteriasByPropert.get(criteria.getType()).add(new SearchCriteria(criteria.getOperator(), criteria.getType(),
					criteria.getSearchValue().equals(NULLOREMPTY) ? "" : criteria.getSearchValue()));
		}

		return criteriasByPropert;
	}

	private void addElementToList(List<RvDEElement> resultList, RvDEElement element) {
		String path = "";

		if (element instanceof RvDEItem item) {
			// Item
			path = item.getPath(true);
		} else if (element instanceof RvDEItemGroup group) {
			// Group
			path = group.path();
		}

		resultList.add(element);
	}

	public DF_Search(@NotNull MySurvey_Core core, @NotNull bibliothek.util.Path placeHolder) {
		super(core, placeHolder);

		DefaultDockActionSource actions = getDefActionOffers();
		setActionOffers(actions);

		updateTitleIcon();

		setLayout(new BorderLayout());
		// The GUI is built before the close action is added and before the listeners are
		// registered, so events never reach uncreated components.
		setupGUI();

		addActions(actions);
		setTitleText(SEARCH);

		RvProjectManager.getCurrent().addGroupStructureListener(this);
		RvAppState.getCurrent().addDEItemListener(this);
	}

	private void addActions(DefaultDockActionSource actions) {
		// add "Close" button
		SimpleButtonAction button = new SimpleButtonAction();
		button.setText(RvTranslation.getString("DF_3DView.ttc.1"));
		button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "close", 18));
		button.addActionListener(e -> {
			// save requests and close dockable
			exportRequestsToJson(m_requestList.getSelectedValue());
			doClose();
		});

		// add button to action offers
		actions.add(button);
	}

	/**
	 * Sets the given operator on the selected search criteria.
	 * 
	 * @param operator The operator to set.
	 */
	private void addOperator(Operator operator) {
		int selectedIndex = m_searchList.getSelectedIndex(); // we use the index to restore the selection after
																// updating

		if (selectedIndex < 0) {
			JOptionPane.showMessageDialog(m_filterPanel, RvTranslation.getString("DF_Search.ttc.addTypeMessage"));
		} else {
			m_searchList.getSelectedValue().setOperator(operator);
			// Setting the same model again clears the selection, which is why the index was saved
			// above and is restored next.
			m_searchList.setModel(m_searchList.getModel());
			m_searchList.setSelectedIndex(selectedIndex);
		}
	}

	@Override
	protected final DefaultDockActionSource getDefActionOffers() {
		return new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT),
				new DockAction[] {});
	}

	@Override
	protected Path getIconPathRel() {
		return Paths.get("icons/contextmenu/advancedSearchIcon.png");
	}

	@Override
	public String getMenuText() {
		return RvTranslation.getString("MySurvey_Core.ttc.moduleSearch");
	}

	@Override
	public Component component() {
		return null;
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// handle key events
		if (m_filterTypeValue.hasFocus() || m_filterType.hasFocus() || m_nameTxt.hasFocus()) {
			return true;
		}

		return false;
	}

	@Override
	public void onEventItem(RvDEItemEvent e) {
		// Changes are ignored while the dockable is hidden. doShow rebuilds the models when it is
		// shown again.
		if (!isDockableShowing()) {
			return;
		}

		final RvDEItem item = e.item();
		if (item == null) {
			return;
		}
		final Type type = e.type();
		// Only changes that can alter listed values or the set of elements trigger a rebuild.
		switch (type) {
		case NAME_MODIFIED:
		case COMMENTS_MODIFIED:
		case HYPERLINK_MODIFIED:
		case ITEM_DELETED:
		case ATTACHED_FILE_MODIFIED:
		case METADATA_SET_MODIFIED:
		case SPECIFIC_DATA_MODIFIED:
		case ITEM_MOVED:
		case GROUP_MODIFIED:
			updateModels();
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronized so that two change events cannot start computations at the same time and
	 * overwrite each other's futures.
	 */
	private synchronized void updateModels() {
		setUpdateComponentsVisible(true);
		// Only the stored stages are cancelled. Their earlier stages keep running, and for a
		// CompletableFuture the interrupt flag has no effect on a running task.
		if (!m_setModelFiltersComputation.isDone() || !m_searchResultComputation.isDone()) {
			m_setModelFiltersComputation.cancel(true);
			m_searchResultComputation.cancel(true);
		}

		// The root groups and the filter values are computed off the event thread. The resulting
		// models are then installed on the event thread, and the search runs there afterwards.
		m_setModelFiltersComputation = CompletableFuture.supplyAsync(this::getRootGroups).thenApplyAsync(groups -> {
			return DF_Search.computeRootFilter(groups);
		}).exceptionally(t -> {
			if (t instanceof CancellationException) {
				Rvlog.logger.info("CancellationException : %s", t.getMessage());
			}
			return null;
		}).thenAcceptAsync(rootFilter -> {
			setModelFilters(rootFilter);
		}, SwingUtilities::invokeLater);

		m_searchResultComputation = m_setModelFiltersComputation
				.thenApplyAsync(v -> filterCriterias(), SwingUtilities::invokeLater).thenAccept(result -> {
			updateResultTable(result);
		});

		// The loading message and glass panel are hidden as soon as both computations are
		// scheduled, not when they finish.
		setUpdateComponentsVisible(false);
	}

	private void setUpdateComponentsVisible(boolean isVisible) {
		m_loadingMessage.setVisible(isVisible);
		m_mainGlassPanel.setVisible(isVisible);
	}

	@Override
	public void onEventGroup(RvGroupStructureEvent e) {
		if (!isDockableShowing()) {
			return;
		}

		try {
			final Type type = e.type();
			switch (type) {
			case ITEM_GROUP_MODIFIED:
			case STRUCTURE_MODIFIED:
			case METADATA_SET_MODIFIED:
			case ITEM_ADDED:
			case ITEM_REMOVED:
			case GROUP_ADDED:
			case GROUP_REMOVED:
			case GROUP_MODIFIED_LIGHT: // TODO specific handlers
			case GROUPS_REMOVED:
				updateModels();
			default:
				break;
			}
		} catch (Exception e1) {
			Rvlog.logger.error("error in onEventGroup");
			Rvlog.logger.error(Rvlog.toString(e1));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!isDockableShowing()) {
			return;
		}

		// Only the custom rules update rebuilds the table. Other commands are ignored.
		if ("CustomRulesUpdated".equals(e.getActionCommand())) {
			reinitializeResultTable();
		}
	}

	/**
	 * Reinitializes the result table by removing all existing columns and
	 * listeners and creating a new table from the current properties. Called when
	 * the custom rules are updated.
	 */
	public void reinitializeResultTable() {
		// remove all columns from the table
		for (TableColumn tableColumn : m_resultTable.getColumns()) {
			m_resultTable.removeColumn(tableColumn);
		}

		m_resultTable.setHighlighters(HighlighterFactory.createAlternateStriping()); // highlighter

		for (MouseListener listener : m_resultTable.getMouseListeners()) {
			m_resultTable.removeMouseListener(listener);
		}

		for (KeyListener listener : m_resultTable.getKeyListeners()) {
			m_resultTable.removeKeyListener(listener);
		}

		// TODO: will be done better
		m_resultTable = null;
		// The result table is rebuilt from scratch so its columns follow the updated attributes.
		// It is then put back in the scroll pane, refilled and its extra columns hidden again.
		System.gc();
		initResultTableModel();
		m_resultScrollPane.setViewportView(m_resultTable);
		updateModels();
		updateColumnsVisible();
	}

	private void updateColumnsVisible() {
		int columnCount = m_resultTable.getColumnCount();
		List<TableColumnExt> columnExts = new ArrayList<>();

		for (int i = 0; i < columnCount; i++) {
			TableColumnExt columnExt = m_resultTable.getColumnExt(i);

			// Only the Path, Project, type, name and comment columns stay visible. Every attribute
			// column starts hidden and can be shown through the column control.
			if (!"Path".equals(columnExt.getTitle()) && !"Project".equals(columnExt.getTitle())
					&& !BaseProperty.TYPE_MS.toString().equals(columnExt.getTitle())
					&& !BaseProperty.NAME.toString().equals(columnExt.getTitle())
					&& !BaseProperty.COMMENT.toString().equals(columnExt.getTitle())) {
				columnExts.add(columnExt);
			}
		}

		for (TableColumnExt tableColumnExt : columnExts) {
			tableColumnExt.setVisible(false);
		}
	}

	private class SearchPopupMenu extends JPopupMenu implements AWTEventListener {
		private static final long serialVersionUID = 1L;
		private final SearchColumnControlButton m_searchColumnControlButton;

		public SearchPopupMenu(SearchColumnControlButton searchColumnControlButton) {
			m_searchColumnControlButton = searchColumnControlButton;
		}

		/**
		 * Left empty on purpose. JPopupMenu would otherwise hide itself when its selection path
		 * changes, for example when a column item is toggled. Closing is handled by
		 * eventDispatched instead.
		 */
		@Override
		public void menuSelectionChanged(boolean isIncluded) {
		}

		@Override
		public void eventDispatched(AWTEvent evt) {
			// Any key event anywhere in the application closes the open popup.
			if (evt instanceof KeyEvent && isShowing()) {
				setVisible(false);
			} else if (evt.getID() == MouseEvent.MOUSE_CLICKED && isShowing()) {
				MouseEvent me = (MouseEvent) evt;
				Point mePoint = me.getLocationOnScreen();
				Rectangle popupBounds = getBounds();

				// use the on-screen location to compare with the mouse location
				popupBounds.setLocation(getLocationOnScreen());

				if (m_searchColumnControlButton.isShowing()) {
					// also cover the case of a click on the SearchColumnControlButton itself
					Rectangle searchControlButtonBounds = m_searchColumnControlButton.getBounds();

					// use the on-screen location to compare with the mouse location
					searchControlButtonBounds.setLocation(m_searchColumnControlButton.getLocationOnScreen());

					// A click outside the popup closes it, but a click on the column control
					// button does not. The button handles its own toggling.
					if (!popupBounds.contains(mePoint) && !searchControlButtonBounds.contains(mePoint)) {
						setVisible(false);
					}
				} else if (!popupBounds.contains(mePoint)) {
					setVisible(false);
				}
			}
		}
	}

	private class SearchColumnControlPopup extends ColumnControlButton.DefaultColumnControlPopup {
		SearchColumnControlButton m_columnControlButton;
		SearchPopupMenu m_popupMenu;

		public SearchColumnControlPopup(SearchColumnControlButton columnControlButton) {
			columnControlButton.super();
			m_columnControlButton = columnControlButton;
		}

		@Override
		public SearchPopupMenu getPopupMenu() {
			// The menu is created once and reused, so the AWT listener registered on it stays tied
			// to the same instance.
			if (m_popupMenu == null) {
				m_popupMenu = new SearchPopupMenu(m_columnControlButton);
			}
			return m_popupMenu;
		}
	}

	private class SearchColumnControlButton extends ColumnControlButton {
		private static final long serialVersionUID = 1L;

		public SearchColumnControlButton(JXTable table) {
			super(table);
			// Replaces the default popup with one whose menu is a SearchPopupMenu.
			// customizeColumnControlButton relies on that type when it casts.
			popup = new SearchColumnControlPopup(this);
			setComponentPopupMenu(getComponentPopupMenu());
		}

		@Override
		public ColumnControlPopup getColumnControlPopup() {
			if (popup == null) {
				popup = new SearchColumnControlPopup(this);
			}
			return popup;
		}

		public SearchColumnControlPopup getPopup() {
			return (SearchColumnControlPopup) getColumnControlPopup();
		}

	}

	private static class MultiselectProvider extends RvDEMultiElements implements IRvMenuProvider {

		public MultiselectProvider(List<RvDEElement> elements) {
			super(elements);
		}

		@Override
		public Collection<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {

			RvPopupMenu.RvMenuItem menuItem;
			RvTranslation itemText;
			final List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();

			// Views.
			RvElemViewEvent.addEntriesViews(contextualMenuItems, m_selectedElements, e, null);

			if (canElementsDeleteable()) {
				// Delete element(s).
				itemText = new RvTranslation("ContextualMenuManager.ttc.deleteElements");
				menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/pouby.png",
						this::deleteElements);
				contextualMenuItems.add(menuItem);
				// In case of only groups, also offer deleting the groups content while
				// keeping the groups themselves.
				if (m_selectedElements.stream().allMatch(RvDEItemGroup.class::isInstance)) {
					// Delete selected group(s) content, without deleting groups themselves.
					itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroupContent");
					menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/pouby.png",
							() -> m_orphanGroups
									.forEach(group -> RvAppState.getCurrent().callItemGroupDeletion(group, false, false)));
					contextualMenuItems.add(menuItem);
				}
				// Separator.
				contextualMenuItems.add(new RvPopupMenu.Separator());
			}

			// Copy To & Move to sub menus.
			RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
			// Copy and move are offered only for an active group that is not a system group, not
			// an assembly, not transient and allows the operation.
			if (!activeGroup.isSystemGroup() && !activeGroup.isAssembly() && !RvDE.isTransient(activeGroup)
					&& activeGroup.allowsOperation(RvDEItemGroup.OPERATION_INSERT_CHILD)) {

				// Copy To (1).
				RvPopupMenu.RvMenuItemGroup copyToItem = RvPopupMenu.createGroup(new RvTranslation("DF_Search.ttc.CopyTo"),
						"icons/contextmenu/import.png");
				copyToItem.add(subMenuItems(true));
				contextualMenuItems.add(copyToItem);

				// Move to (2).
				if (canElementsMove() && canElementsDeleteable()) {
					RvPopupMenu.RvMenuItemGroup moveToItem = RvPopupMenu.createGroup(new RvTranslation("DF_Search.ttc.MoveTo"),
							"icons/contextmenu/import.png");
					moveToItem.add(subMenuItems(false));
					contextualMenuItems.add(moveToItem);
				}
			}

			return contextualMenuItems;
		}

		/**
		 * To move selected items, we assume removed nodes may conflict.
		 * @return not conflicted.
		 */
		private boolean canElementsMove() {
			// A move is refused when any item's parent group has related transient data.
			for (RvDEItem item : m_orphanItems) {
				if (((RvDEItemGroup) item.getParent()).relatedTransientData() != null) {
					return false;
				}
			}
			for (RvDEItemGroup group : m_orphanGroups) {
				// Checking that removed nodes do not contain current group node. 
				RvDEItemGroup nodePPD = RvSelectionManager.getActiveGroup();
				// A move is refused when a selected group is the active group or one of its
				// ancestors.
				while (nodePPD != null) {
					if (nodePPD == group) {
						return false;
					}
					nodePPD = nodePPD.getParent();
				}
			}
			return true;
		}

	
		private List<IRvMenuItem> subMenuItems(boolean copyOrMove) {
			List<IRvMenuItem> subMenuItems = new ArrayList<IRvMenuItem>();
			// A move into a new group is deferred to the event thread. A copy runs directly.
			Runnable r = copyOrMove ? this::copyToNewGroup : () -> SwingUtilities.invokeLater(this::moveToNewGroup);
			RvPopupMenu.RvMenuItem newGroupItem = new RvPopupMenu.RvMenuItem(new RvTranslation("DF_Search.ttc.NewGroup"), true,
					"icons/contextmenu/import.png", r);
			RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
			subMenuItems.add(newGroupItem);

			// No copy or move to the active group if one of the selected elements is the
			// active group itself.
			for (RvDEElement element : m_selectedElements) {
				if (element instanceof RvDEItemGroup group) {
					if (group == activeGroup) {
						return subMenuItems;
					}
				}
			}

			r = copyOrMove ? () -> copyTo(activeGroup) : () -> moveTo(activeGroup);
			RvPopupMenu.RvMenuItem existedGroupItem = new RvPopupMenu.RvMenuItem(
					new RvTranslation("DF_Search.ttc.ActiveGroup", activeGroup.name()), false,
					"icons/contextmenu/import.png", r);
			subMenuItems.add(existedGroupItem);
			return subMenuItems;
		}

		private void copyToNewGroup() {
			RvDEItemGroup destinationGroup = RvUtilApp.createNewParentGroup(m_nameTxt, m_screenLocation);
			copyTo(destinationGroup);
		}

		private void copyTo(RvDEItemGroup destinationGroup) {
			if(m_selectedElements == null || m_selectedElements.size() == 0 || destinationGroup == null) {
				return;
			}
			
			RvAppState appState = RvAppState.getCurrent();
			// Groups are copied with " (copy)" appended to their name. Items keep their names.
			for (RvDEItemGroup group : m_orphanGroups) {
				appState.copyGroup(group.getGroupStructureNode(), destinationGroup.getGroupStructureNode(), true,
						group.name() + " (copy)", false, null);
			}
			for (RvDEItem item : m_orphanItems) {
				appState.copyItem(item, destinationGroup.getGroupStructureNode(), item.name());
			}
		}

		private void moveToNewGroup() {
			RvDEItemGroup destinationGroup = RvUtilApp.createNewParentGroup(m_nameTxt, m_screenLocation);
			if (destinationGroup == null) {
				return;
			}
			moveTo(destinationGroup);
		}

		private boolean moveTo(@NotNull RvDEItemGroup destinationGroup) {
			if (destinationGroup == null) {
				return false;
			}
			RvGroupStructure groupStructure = destinationGroup.getRelatedGroupStructure();
			return groupStructure.moveToGroup(m_orphanItems, m_orphanGroups, destinationGroup.getGroupStructureNode(),
					true);
		}

		private void deleteElements() {
			List<RvDEItem> items = new ArrayList<RvDEItem>();
			List<RvDEItemGroup> groups = new ArrayList<RvDEItemGroup>();

			for (RvDEElement element : m_selectedElements) {
				if (element instanceof RvDEItem item) {
					items.add(item);
				} else if (element instanceof RvDEItemGroup group) {
					groups.add(group);
				}
			}
			// Items are deleted together. Groups are deleted one by one, and only those that
			// enable deletion.
			RvAppState.getCurrent().deleteItemSelection(items);
			for (RvDEItemGroup group : groups) {
				if (group.enableDelete()) {
					RvAppState.getCurrent().callItemGroupDeletion(group, false, true);
				}
			}
		}
		private boolean canElementsDeleteable() {
			// A null or empty selection is never deletable.
			if (RvUtil.isNullOrEmpty(m_selectedElements)) {
				return false;
			}
			for (RvDEElement element : m_selectedElements) {
				if (element instanceof RvDEItem item) {
					if (!item.allowsOperation(RvDEItem.OPERATION_DELETE_ME)) {
						return false;
					}
				}
				// One element that cannot be deleted blocks the delete entries for the whole
				// selection.
				if (element instanceof RvDEItemGroup group) {
					if (!group.enableDelete()) {
						return false;
					}
				}
			}
			return true;
		}
	}
}
