package util.components.filterbox;

import app.appstate.RvAppState;

import decision.RvBooleCondition;
import decision.RvBooleNode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;

import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.RvIconHelper;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * This component is used to filter data inside a structure viewer.
 */
public class RvFilterBox extends JPanel
{
	private static final Font DEFAULT_FONT = new Font("Tahoma", Font.PLAIN, 11); 
	private static final String HEADER = "HEADER"; 
	private static final String FIELDNAME = "FIELDNAME"; 
	private static final String OPERATOR = "OPERATOR"; 
	private static final String VALUETYPE = "VALUETYPE"; 
	private static final String CHECKBOX = "CHECKBOX"; 
	private static final String ICONS_DIALOG_PATH = "icons/dialogues/";
	
	private RvAppState m_appState;
	private JTextField researchTextField;
	/**
	 * Shown whenever the field is empty and unfocused, and used throughout as the "no search"
	 * marker.
	 */
	private String searchTextField_defaultText = RvTranslation.getString("RvFilterBox.ttc.filtre");
	private Color previousBackColor = null;
	private Color unselectedForeColor = Color.GRAY;
	private Color activeForeColor = Color.BLUE;
	private boolean isFiltered = false;
	private ArrayList<RvConfigurationManager> m_filterConditionManager = null; 
	private JButton btn_cancelSearch;
//--------------------------------------------------------------------------------------------------------------------------
//  Event management 
	private final EventListenerList m_listeners = new EventListenerList();
//--------------------------------------------------------------------------------------------------------------------------
	public void addListener(RvStructureFilterListener listener)
	{
		// EventListenerList accepts duplicates. This identity check keeps a listener from being
		// notified twice per event.
		RvStructureFilterListener[] listeners = m_listeners.getListeners(RvStructureFilterListener.class);
		for (int i = 0; i < listeners.length; i++)
		{
			if (listeners[i] == listener)
				return;
		}

		m_listeners.add(RvStructureFilterListener.class, listener);
	}

	public void removeListener(RvStructureFilterListener listener)
	{
		m_listeners.remove(RvStructureFilterListener.class, listener);
	}

	public RvStructureFilterListener[] getListeners()
	{
		return m_listeners.getListeners(RvStructureFilterListener.class);
	}
//--------------------------------------------------------------------------------------------------------------------------	
	
	private String[] defaultFilterNames = null;
	
	/**
	 * ActionListener used to manage key escape: it allows to clear the search. 
	 */
	ActionListener escapeKeyActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Cancels only when a real search text is present. Application key handling is handed
			// back either way.
			if (!researchTextField.getText().equals(searchTextField_defaultText))
			{
				cancelSearch();
				researchTextField.setText(searchTextField_defaultText);
			}
			
			if (m_appState != null)
				m_appState.manageApplicationKeyEvents();
		}
	};
	//--------------------------------------------------------------------------------------------------------------------------
	private void registerEscapeKey()
	{
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
 
	private void unregisterEscapeKey()
	{
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		unregisterKeyboardAction(stroke);
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Method used to create RvFilterBox with all fields to be searched . 
	 * @param appState
	 * @param filterConditions The list of field configuration (box validated by default)
	 */
	public RvFilterBox(RvAppState appState, @NotNull String[] filterConditions)
	{
		// Every configured field starts checked.
		this(appState, filterConditions, null);
	}
		
	/**
	 * Method used to create RvFilterBox with only selected fields to be searched . 
	 * @param appState
	 * @param filterConditions The list of field configuration 
	 * @param selectedfilterconditions The list of selected field (box validated)
	 */
	public RvFilterBox(RvAppState appState, @NotNull String[] filterConditions, String[] selectedfilterconditions)
	{
		this.m_appState = appState;
		
		// Create a list of attributes Manager
		m_filterConditionManager = toFilterConditionManagerList(filterConditions);
		// Compared against the "field" values, not the headers. Null means every field starts
		// checked.
		defaultFilterNames = selectedfilterconditions;
		
		// Initialize window items
		initialize();		
	}
	 
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Method used to translate field Strings into Managers, assign values to boolean constants used to generate boolean tree. 
	 * @param filterConditions The list of fields for which we allow search. 
	 * @return the list of Managers storing filtered fields.
	 */
	private static ArrayList<RvConfigurationManager> toFilterConditionManagerList(@NotNull String[] filterConditions)
	{
		ArrayList<RvConfigurationManager> filterConditionManagerLst = new ArrayList<RvConfigurationManager>();
		
		for (int i = 0; i < filterConditions.length; i++) 
		{
			// Each entry is a comma-separated list of "tag:value" pairs, e.g. "header:Name,
			// field:name" sets HEADER and FIELDNAME. A pair that does not split into exactly two
			// parts on ":" (such as "field" or "a:b:c") is skipped without a warning.
			String[] tmpSplit = filterConditions[i].trim().split(","); 
			RvConfigurationManager filterCond = new RvConfigurationManager();
			
			for (int j = 0; j < tmpSplit.length; j++) 
			{
				String[] tmpSplit2 = tmpSplit[j].trim().split(":"); 
				if( tmpSplit2.length == 2)
				{
					String tag = tmpSplit2[0].trim();
					String val = tmpSplit2[1].trim();
					switch (tag)
					{
						case "header" :
									String translatedString = RvTranslation.getString("RvTreeTable.header." + val);
									// A missing translation key comes back starting with "!". The
									// raw value is then used as the checkbox label.
									if( translatedString.startsWith("!")) // If cannot find translation key
										translatedString = val;
									
									filterCond.setConfigurationItem(HEADER, translatedString);
									break;
						case "field" :
									filterCond.setConfigurationItem(FIELDNAME, val);
									break;
						case "operator" :
									filterCond.setConfigurationItem(OPERATOR, RvBooleCondition.toOperator(val));
									break;
						case "valueType" :
									filterCond.setConfigurationItem(VALUETYPE, RvBooleCondition.toValueType(val));
									break;
						default : 
									Rvlog.logger.warn("Following tag value not handled : {}", tag);
									break;
					}
				}
			}

			filterConditionManagerLst.add(filterCond);
		}
		return filterConditionManagerLst;
	}
//--------------------------------------------------------------------------------------------------------------------------
	/*
	 * Method used to construct window's items.
	 */
	private void initialize()
	{
		// Row 0 holds the search bar; row 1 holds the hidden filter options. With hidemode 3, the
		// hidden row takes no space.
		setLayout(new MigLayout("ins 0", "[grow]", "[26.00,top][]"));
		
		JPanel mainPanel = new JPanel();
		add(mainPanel, "hidemode 3,cell 0 0,growx,aligny top");
		// Columns are the growing text field, the cancel button and the options toggle. The cells
		// are fixed, so the order of the initialize calls below does not change placement.
		mainPanel.setLayout(new MigLayout("ins 2", "[grow][23px:n,fill][fill]", "[]"));
		
		initializeSearchField(mainPanel);
		initializeFilterOptions(mainPanel);
		initializeCancelButton(mainPanel);
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Create Text field to fill to get search entity. 
	 * @param mainPanel: the panel on which it is located.
	 */
	private void initializeSearchField(JPanel mainPanel)
	{
		// Research text. 
		researchTextField = new JTextField();
		researchTextField.setFont(DEFAULT_FONT);
		researchTextField.setText(searchTextField_defaultText);
		researchTextField.setForeground(unselectedForeColor);
		mainPanel.add(researchTextField, "flowx,cell 0 0,grow");
		researchTextField.setColumns(10);
		
		// Focus Listener
		researchTextField.addFocusListener(createFocusListener());

		// Key Listener
		researchTextField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyTyped(KeyEvent e) 
			{
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				// Escape is handled by escapeKeyActionListener. Every other key release, including
				// arrows and modifiers, rebuilds the tree and notifies listeners.
				if (e.getKeyCode() != KeyEvent.VK_ESCAPE)
				{
					// Trimming here keeps the displayed text equal to what is searched; doSearch
					// trims again anyway.
					if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V)
					{
						// Trim the pasted text
						researchTextField.setText(researchTextField.getText().trim());
					}

					doSearch();
				}
			}

			@Override
			public void keyPressed(KeyEvent e)
			{
				// This runs before the typed character is inserted, so the first keystroke
				// replaces the placeholder instead of being appended to it.
				if(researchTextField.getText().equals(searchTextField_defaultText))
					researchTextField.setText("");

				if (m_appState != null)
					m_appState.ignoreApplicationKeyEvents();
			}

		});		
	}
//--------------------------------------------------------------------------------------------------------------------------
	private FocusAdapter createFocusListener()
	{
		return new FocusAdapter() 
		{
			@Override
			public void focusGained(FocusEvent event) 
			{
				// The original background is saved here and restored in focusLost.
				previousBackColor = researchTextField.getBackground();
				researchTextField.setBackground(Rv_DefaultColors.selectedColor);

				if(researchTextField.getText().equals(searchTextField_defaultText))
					researchTextField.setText("");

				if (m_appState != null)
					m_appState.ignoreApplicationKeyEvents();
			}


			@Override
			public void focusLost(FocusEvent e) 
			{
				// Deleting all text and leaving the field brings the placeholder back. The filter
				// state is not cancelled here.
				if(researchTextField.getText().equals(""))
					researchTextField.setText(searchTextField_defaultText);

				researchTextField.setBackground(previousBackColor);

				if (m_appState != null)
					m_appState.manageApplicationKeyEvents();
			}

		};
	}

	/**
	 * Create the button used to cancel the search. 
	 * @param mainPanel
	 */
	private void initializeCancelButton(JPanel mainPanel) 
	{
		btn_cancelSearch = new JButton();
		btn_cancelSearch.setFocusPainted(false);
		btn_cancelSearch.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOG_PATH, "check_cancel.png", 12));
		// Enabled only while a filter is active (set in doSearch, cleared in cancelSearch).
		btn_cancelSearch.setEnabled(false);
		btn_cancelSearch.addActionListener(e -> 
			{
				cancelSearch();
				researchTextField.setText(searchTextField_defaultText);
				researchTextField.setForeground(unselectedForeColor);
			});
		mainPanel.add(btn_cancelSearch, "cell 1 0,grow");
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Show or hide fields used for entity research. 
	 * @param mainPanel
	 */
	private void initializeFilterOptions(JPanel mainPanel) 
	{
		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(null);
		filterPanel.setVisible(false); 
		filterPanel.setLayout(new MigLayout("", "[67px][112.00px][]", "[23px]"));
		add(filterPanel, "hidemode 3,cell 0 1,grow");
		
		// Each checkbox is stored back into its manager under CHECKBOX. doSearchOnData reads the
		// selection through that entry, and the checkbox's MigLayout column matches the manager's
		// position in the list.
		JCheckBox[] checkBoxes = new JCheckBox[m_filterConditionManager.size()]; 
		
		int ctr = 0;
		for(RvConfigurationManager mgr : m_filterConditionManager )
		{
			String header = (String) mgr.getConfigurationItem(HEADER);
			String fieldname = (String) mgr.getConfigurationItem(FIELDNAME);
			
			checkBoxes[ctr] = new JCheckBox(header);
			mgr.setConfigurationItem(CHECKBOX, checkBoxes[ctr]);
			
			checkBoxes[ctr].addActionListener(e -> doSearch());			
			// Clicking a checkbox reruns the search at once, using the current text.
			checkBoxes[ctr].setSelected(isDefaultField(fieldname)); 
						
			filterPanel.add(checkBoxes[ctr], "cell "+ctr+" 0,alignx left,aligny top");
			
			ctr++;
		}
		
		JToggleButton optionsButton = new JToggleButton();
		optionsButton.setFocusPainted(false);
		optionsButton.setIcon(RvIconHelper.setImageIcon(ICONS_DIALOG_PATH, "config.png", 12));
		optionsButton.setRolloverIcon(RvIconHelper.setImageIcon(ICONS_DIALOG_PATH, "config_orange.png", 12));
		optionsButton.setSelectedIcon(RvIconHelper.setImageIcon(ICONS_DIALOG_PATH, "config_orange.png", 12));

		optionsButton.addActionListener(e -> 
			{
				// The toggle's selected state alone decides whether the checkbox row is shown.
				filterPanel.setVisible(optionsButton.isSelected());
			});

		mainPanel.add(optionsButton, "cell 2 0,grow");
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Check if specified field is a defaultFilterName (field to select in filter panel) or not.
	 * @param fieldname
	 * @return True if the field needs to be selected. 
	 */
	private boolean isDefaultField(String fieldname) 
	{
		// A null or empty selection list checks every field. Otherwise fields are matched by field
		// name, not by the translated header.
		if( RvUtil.isNullOrEmpty(defaultFilterNames) )
			return true;
		else if( Arrays.asList(defaultFilterNames).indexOf(fieldname) != -1)
			return true;
		else 
			return false;
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Method used to start searching text in attributes of displayed Entities. 
	 */
	private void doSearch()
	{
		// The placeholder text marks "no search". Typing exactly the placeholder text is treated
		// the same as an empty field.
		if (!researchTextField.getText().equals(searchTextField_defaultText))
		{
			doSearchOnData(researchTextField.getText().trim());

			// Styling, the Escape binding and the cancel button change only on the first search
			// after a cancel. Later keystrokes just refresh the tree. cancelSearch undoes all of
			// these.
			if (!isFiltered)
			{
				researchTextField.setForeground(activeForeColor);
				researchTextField.setFont(new Font("Tahoma", Font.BOLD, 11));
				isFiltered = true;
				registerEscapeKey();
				btn_cancelSearch.setEnabled(true);
			}

			if (m_appState != null)
				m_appState.setApplicationDefaultCursor(null);
		}
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Method used to restore original search text and original cursor state.
	 */
	public void cancelSearch()
	{
		// I- Cancel search
		cancelSearchOnData();		
		isFiltered = false;

		// II- Graphic management
		researchTextField.setText(searchTextField_defaultText);
		unregisterEscapeKey();
		btn_cancelSearch.setEnabled(false);
		researchTextField.setForeground(unselectedForeColor);
		researchTextField.setFont(DEFAULT_FONT);
		
		//Arrange cursor
		Cursor currentCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		// Both the frame and this panel are reset to the default cursor. The frame is skipped when
		// there is no app state or frame.
		if (m_appState != null && m_appState.getApplicationFrame() != null)
			m_appState.getApplicationFrame().setCursor(currentCursor);
		
		setCursor(currentCursor);
	}

//--------------------------------------------------------------------------------------------------------------------------
	/**
	 * Method used to build the filter tree from the searched string and notify listeners. 
	 */
	private void doSearchOnData(String searchString)
	{
		// 1. build boolean tree
		// build one condition per leaf node
		
		RvBooleNode rootFilterNode = null;
		RvBooleNode currFilterNode = null;
		
		// An empty search string, or no checked field, leaves the root null. This null tree is
		// still sent through structureFilterModified, not structureFilterRemoved.
		if (!RvUtil.isNullOrEmpty(searchString)) 
		{
			for (RvConfigurationManager mgr : m_filterConditionManager)
			{
				String fieldname = (String) mgr.getConfigurationItem(FIELDNAME); 
				RvBooleCondition.BooleOperator op = (RvBooleCondition.BooleOperator) mgr.getConfigurationItem(OPERATOR);
				RvBooleCondition.BooleValueType valueTupe = (RvBooleCondition.BooleValueType) mgr.getConfigurationItem(VALUETYPE);
				// The checkbox is absent until initializeFilterOptions has run; such entries are
				// skipped.
				JCheckBox cb = (JCheckBox) mgr.getConfigurationItem(CHECKBOX);
								
				if( cb != null )
				{
					if( cb.isSelected() )
					{
						RvBooleCondition condition = new RvBooleCondition(fieldname, op, searchString, valueTupe);
						
						RvBooleNode node = new RvBooleNode(condition);
						
						// Each new leaf is attached to the previous leaf with L_OR, so the nodes
						// form a chain rather than a balanced tree. With three selected fields:
						// field1 -> field2 -> field3.
						if( rootFilterNode == null )
						{
							rootFilterNode = node;
							currFilterNode = rootFilterNode; 
						}
						else 
						{
							// chain the new condition with a logical OR
							currFilterNode.setOperand(node, RvBooleNode.LogicalOperator.L_OR);
									
							currFilterNode = node;
						}
					}
				}
			}
		} 
		
		// 2. define a configurationManager to provide the logical tree
		RvConfigurationManager mgr = new RvConfigurationManager(); 
		// Listeners receive the tree under this key. The value is null when nothing was built.
		mgr.setConfigurationItem("CONDITION TREE", rootFilterNode);
		
		// 3. generate the RvStructureFilterEvent containing that manager
		RvStructureFilterEvent event = new RvStructureFilterEvent(mgr); 
		
		for (RvStructureFilterListener listener : getListeners())
			listener.structureFilterModified(event);
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 *  Notifies listeners that the structure filter is removed.
	 */
	private void cancelSearchOnData()
	{
		// boolean tree filter value is null to remove structure filter.  
		RvStructureFilterEvent event = new RvStructureFilterEvent(null);
		
		for (RvStructureFilterListener listener : getListeners())
			listener.structureFilterRemoved(event);
	}
	
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 *  Enable filtering mode for the filter text box.
	 */
	public void enableFiltering() 
	{
		// Only the text field's editability changes. Checkboxes and the cancel button keep working
		// in both modes.
		researchTextField.setEditable(true);
	}
//--------------------------------------------------------------------------------------------------------------------------
	/**
	 *  Disable filtering mode for the filter text box.
	 */
	public void disableFiltering() 
	{
		researchTextField.setEditable(false);
	}
//--------------------------------------------------------------------------------------------------------------------------
}
//--------------------------------------------------------------------------------------------------------------------------
