package planning.IHM;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.ObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Points;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtilDate;

import view.gen.IEventConsumer;

/**
 * Frame for listing and adding the visualization time periods of one scenario element. The
 * constructor only builds empty containers; createPanels must run before the frame is shown, since
 * the fields, the table model and the buttons are created there.
 */
public class My4DObjectVisualizationTimePanel extends JFrame implements IEventConsumer, MouseListener
{
	private JPanel m_contentPane;
	private JTextField textField;
	protected JTable objectVisualizationTimeListTable;

	public static void main(String[] args)
	{
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
			}
		});
	}
	protected RvMy4DPlanning 		m_my4DPlanning 					= null ;
	protected RvAppState			m_appState 						= null ;
	
	/** La table en bas de la frame **/
	protected DefaultTableModel 	m_model;
	
	/** Connexion avec My4D APP**/
	protected RvMy4DModule				m_module;
	/** Scénario **/
	protected My4DynScenario m_scenario;
	/** Scenario Element  - Peut etre null **/
	protected My4DynScenarioElement 				m_scenarioElt;

	/**
	 * @return the my4DPlanning
	 */
	public RvMy4DPlanning getMy4DPlanning()
	{
		return m_my4DPlanning;
	}

	/**
	 * @param my4DPlanning the my4DPlanning to set
	 */
	public void setMy4DPlanning(RvMy4DPlanning my4DPlanning)
	{
		m_my4DPlanning = my4DPlanning;
	}
	/**** LOGIQUE ****/
	
	/** Liste des éléments du scénario modifiable **/
	protected HashMap<String, My4DynScenarioElement> m_scenarioEltHashMap	= new HashMap<> ();
	

	/** Liste des items modifiable **/
	protected JComboBox 								m_animableObjectComboBox ;
	/** Nom du scenario Element **/
	protected JTextField 								m_nameField;
	
	/** Selectionner une date de départ **/
	protected RvDateTimePicker 							m_startDateTimePicker;
	
	/** Selectionner une date de fin **/
	protected RvDateTimePicker 							m_endDateTimePicker;

	/** Nom du masquage  **/
	protected JTextField 	m_hidingNameField;

	/**
	 * @return the m_scenarioEltHashMap
	 */
	public HashMap<String, My4DynScenarioElement> getTransformableItemHashMap()
	{
		// Returns the field itself, so changes made by callers act on this frame's map.
		return m_scenarioEltHashMap;
	}


	/**** DEBUT IHM  ****/
	/** Footer Panel **/
	protected JPanel footerPanel = new JPanel();

	/** Variable definissant la partie haute de l'interface graphique **/
	protected JPanel 	m_topOfMainPanel;
	
	/** Variable definissant la partie au milieu de l'interface graphique **/
	protected JPanel 	m_middleOfMainPanel;
	
	
	/** Variable definissant la partie basse de l'interface graphique **/
	protected JPanel 	m_bottomOfMainPanel;
	
		/** Liste de période de masquage**/
	
	protected JScrollPane 		m_scrollPane;

	/**
	 * Variable definissant le Panel Principal qui qui contient:
	 * - Le top
	 * - Le Middle
	 * - Le bottom
	 */
	protected JPanel			m_mainPanel;

	/** Defilement du contenu de la fenetre **/
	private JScrollPane m_jScrollPane;

	protected JCheckBox 		m_hookTimeCB;

	/**
	 * @return the scenarios of the planning
	 */
	public List<My4DynScenario> getScenarioList()
	{
		return m_my4DPlanning.getScenarios();
	}
	/**** FIN IHM  ****/

	
	public My4DObjectVisualizationTimePanel(String name, RvMy4DModule module, My4DynScenarioElement scenarioElt)
	{
		m_module 		= module;
		m_my4DPlanning 	= m_module.getMy4DPlanning();
		m_appState 	 	= m_my4DPlanning.getAppState();
		m_scenarioElt			= scenarioElt;
		// A null element leaves m_scenario null, and the pickers then start without a scenario
		// date.
		if (m_scenarioElt != null)
		{
			// The element's parent is expected to be a My4DynScenario; any other parent type fails
			// the cast.
			m_scenario 	= (My4DynScenario) m_scenarioElt.getParent();
		}

		setTitle(name);
		// Kept above other windows while it is open.
		setAlwaysOnTop(true);	
		setBounds(100, 100, 450, 300);
		m_contentPane = new JPanel();
		m_jScrollPane = new JScrollPane(m_contentPane);
		setContentPane(m_jScrollPane);
		m_contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		m_contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		/**CORPS DU TABLEAU **/
		if (m_scenario != null)
		{
			/** Init avec la date du scénario **/
			m_startDateTimePicker = new RvDateTimePicker(2, m_scenario.getStartDate().getTime(), false);
			// Both pickers start at the scenario start date, so an untouched range has zero
			// duration.
			m_endDateTimePicker 	= new RvDateTimePicker(2, m_scenario.getStartDate().getTime(), false);
		}
		else
		{
			m_startDateTimePicker = new RvDateTimePicker(2, false);
			m_endDateTimePicker 	= new RvDateTimePicker(2, false);
		}
		
		/**FIN CORPS DU TABLEAU **/
		/**FOOTER DU TABLEAU **/
		//-->BOUTONS ANNULER ET OK FAIT DANS footerPanelCreation
		/**FIN FOOTER DU TABLEAU **/
		m_mainPanel 			= new JPanel();
		m_contentPane.add(m_mainPanel, "cell 0 0,grow");
		m_mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		
		/**Partie du haut du scenario II**/
		m_topOfMainPanel 		= new JPanel();
		m_topOfMainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_topOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Scénario Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		m_mainPanel.add(m_topOfMainPanel, "cell 0 0,grow");
		
		/**Partie du milieu du scenario II**/
		m_middleOfMainPanel	= new JPanel();
		m_middleOfMainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_middleOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres de la période de masquage", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		m_mainPanel.add(m_middleOfMainPanel, "cell 0 1,grow");
		
		/**Partie du bas du scenario II**/
		m_bottomOfMainPanel	= new JPanel();
		m_bottomOfMainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_bottomOfMainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Liste des périodes de masquage", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		m_scrollPane = new JScrollPane();
		m_bottomOfMainPanel.add(m_scrollPane, "cell 0 0,grow");
		m_mainPanel.add(m_bottomOfMainPanel, "cell 0 2,grow");
		/** FIN Partie du bas du scenario II**/
		
		
		/** Parition du Footer**/
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		m_contentPane.add(footerPanel, "cell 0 2,alignx right,growy");
		// The frame is pushed as an event consumer of the app state while it has focus and removed
		// when focus is lost, so key events reach consumeKeyEvent only while this window is
		// focused.
		addWindowFocusListener(new WindowFocusListener()
		{
			
			@Override
			public void windowLostFocus(WindowEvent e)
			{
				m_my4DPlanning.getAppState().removeConsumer(My4DObjectVisualizationTimePanel.this);
				
			}
			
			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				m_my4DPlanning.getAppState().pushConsumer(My4DObjectVisualizationTimePanel.this);
			}
		});
		
		validate();
		repaint(50);
	}
	
	/**
	 * Creation du Grand Panel, contenant
	 *  Le "Top" de la fenetre. 
	 *  Le "Middle" de la fenetre
	 *  Le "Bottom" de la fenetre
	 */
	public void createPanels()
	{
		
		// Builds the top, middle and bottom panels before the footer. The bottom panel creates
		// m_model, which the Add button uses later when clicked.
		createComponentOfMainPanel();
		/** Le Footer du Main **/
		footerPanelCreation();
		
	}
	
	/**
	 * Creer le "top", "middle" et "bottom"  du "Main".
	 */
	protected void createComponentOfMainPanel()
	{
		createTopOfMainPanel();
		/** Le Middle du Main **/
		createMiddleOfMainPanel();
		/** Le Bottom du Main **/
		createBottomOfMainPanel();
	}
	protected void createTopOfMainPanel()
	{

		/** Pour la label titre 1**/
		JLabel nameLabel  = new JLabel("Nom de l'objet:");
		m_topOfMainPanel.add(nameLabel, "cell 0 0,growx");
		
		/** Nom de l'objet **/
		m_nameField = new JTextField();
		// With no element the name field starts empty.
		m_nameField.setText(m_scenarioElt != null ? m_scenarioElt.getTransformableItemName() : "");
		m_topOfMainPanel.add(m_nameField, "cell 1 0,growx");
		m_nameField.setColumns(10);
		
	}

	protected void createMiddleOfMainPanel()
	{
		/** LABEL DE MasqueBox **/
		JLabel hidingNameLb  = new JLabel("Nom de masquage:");
		m_middleOfMainPanel.add(hidingNameLb, "cell 0 0,growx");
		
		/** Zone de texte MasqueBox **/
		m_hidingNameField = new JTextField();
		m_hidingNameField.setText("");
		m_middleOfMainPanel.add(m_hidingNameField, "cell 1 0,growx");
		m_hidingNameField.setColumns(10);
		JPanel datePanel = new JPanel();
		datePanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		
		/** CASE A COCHER TEMPS D'AFFICHAGE **/
		JLabel hookTimeLabel = new JLabel("Temps d'affichage:");
		m_middleOfMainPanel.add(hookTimeLabel, "cell 0 1,growx");
		m_hookTimeCB = new JCheckBox("Tout le temps", true);
		m_middleOfMainPanel.add(m_hookTimeCB, "cell 1 1,growx");
		// The date buttons show only when "Tout le temps" is unchecked. The box starts checked, so
		// the date panel is not added at first.
		m_hookTimeCB.addActionListener(new ActionListener()
		{
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				JCheckBox source = (JCheckBox) e.getSource();
				boolean selected = source.isSelected();
				
				if (selected)
				{
					m_middleOfMainPanel.remove(datePanel);
				}
				else
				{
					// The date panel goes in row 2 of the middle panel, below the checkbox row.
					m_middleOfMainPanel.add(datePanel, "flowx,cell 0 2,growx");	
				}
				
				// Revalidate after adding or removing so the layout picks up the change.
				validate();
				repaint(50);
			}
		});
		

		JButton startDateButton = new JButton("Choisir date de début");
		startDateButton.addActionListener( e -> m_startDateTimePicker.setVisible(true));

		datePanel.add(startDateButton, "flowx,cell 0 0,growx");
		
		JButton endDateButton = new JButton("Choisir date de fin");
		endDateButton.addActionListener( e -> m_endDateTimePicker.setVisible(true));
		datePanel.add(endDateButton, "flowx,cell 1 0,growx");
		
		
		/** BOUTON POUR AJOUTER UNE PERIODE DE MASQUAGE DANS LA TABLE **/
		
		JButton btnNewButton = new JButton("Ajouter");
		// Adds a period directly to the element's list, so the element must not be null. Dates are
		// always read from both pickers, even when "Tout le temps" is checked.
		btnNewButton.addActionListener(e ->
		{						
			String name 			= m_hidingNameField.getText();
			boolean bAlwaysHooked 	= m_hookTimeCB.isSelected();
			Date startDate 			= m_startDateTimePicker.getDate();
			Date endDate 			= m_endDateTimePicker.getDate();
			long duration = endDate.getTime() - startDate.getTime();
			
			// The id is the list size plus one, skipping any id still in the table; with 2 existing
			// periods the new one gets "3". The element's start time in millis is passed as the
			// reference time.
			ObjectTimed timeObj = new ObjectTimed(nextFreeId(), name, m_scenarioElt.getStartDate().getTimeInMillis(), bAlwaysHooked, startDate.getTime(), endDate.getTime());
			m_scenarioElt.getObjectVisualizationTimeList().add(timeObj);
			
			// Values must stay in the order of getmodelColumnName: id, name, duration, start, end.
			Object [] data = new Object [] 
			{ 
					timeObj.getId(),
					timeObj.getName(),
					RvMy4DHelper.getDurationSmartString(timeObj.getDuration()),
					RvUtilDate.getDateTimeString(new Date (timeObj.getStartDate()), "dd.MM.yyyy HH:mm:ss"),
					RvUtilDate.getDateTimeString(new Date (timeObj.getEndDate()), "dd.MM.yyyy HH:mm:ss")

			};
			
			m_model.addRow(data);
			
		});
		m_middleOfMainPanel.add(btnNewButton, "cell 2 3,growx");
		JSeparator separator2 = new JSeparator();
		m_middleOfMainPanel.add(separator2, "cell 0 3 2 3,growx");
		JSeparator separator3 = new JSeparator();
		m_middleOfMainPanel.add(separator3, "cell 3 3 6 3,growx");
		
	}
	
	protected void createBottomOfMainPanel()
	{
		Object [] columnNames = getmodelColumnName();
		// No cell can be edited in place. Rows change only through "Ajouter" and the right-click
		// deletion.
		m_model = new DefaultTableModel (null, columnNames)
		{
			public boolean isCellEditable(int rowIndex, int columnIndex)
			{
				return false;
			};
		};
		// Runs after m_model is assigned, since filling adds rows to it.
		fillModelWithExistingScenarioEltContent();
		
		
		/** TABLEAU **/	 
		objectVisualizationTimeListTable = new JTable(m_model)
	{
		private static final long serialVersionUID = 1L;

		// The column class picks JTable's default renderer. Column 0 is declared Integer and all
		// other columns String.
		@Override
		public Class getColumnClass(int column)
		{
			switch (column)
			{
				case 0:
					return Integer.class;
				case 1:
					return String.class;
				case 2:
					return String.class;
				case 3:
					return String.class;
				case 4:
					return String.class;
				case 5:
					return String.class;

				default:
					return String.class;
			}
		}
	};
		m_scrollPane.setViewportView(objectVisualizationTimeListTable);

		addListenerToListTable();
	}

	
	protected void addListenerToListTable()
	{
		objectVisualizationTimeListTable.addMouseListener(new MouseListener()
		{
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
			}
			
			@Override
			public void mousePressed(MouseEvent e)
			{
				Points.Point2f ptClick = new Points.Point2f (e.getX(), e.getY());
				switch (e.getButton())
				{
				// Right click acts on the cell under the pointer. Only a click in the id column
				// starts a deletion.
				case MouseEvent.BUTTON3: // Droit
					int row = objectVisualizationTimeListTable.rowAtPoint(e.getPoint());
					int column = objectVisualizationTimeListTable.columnAtPoint(e.getPoint());
					
					if (row >= 0 && column == 0)
					{
						int result = -1;
						

						// The id column is read as a String, which holds for rows whose id was
						// built by the Add button.
						String id = (String) m_model.getValueAt(row, column);
						
						ObjectTimed hook = null;
						for (ObjectTimed timeObj : getListedObjects())
						{
							if (id.equals(String.valueOf(timeObj.getId())))
							{
								hook = timeObj;
								break;
							}
						}
						// If no period matches the id, it returns without asking and nothing is
						// removed.
						if (hook == null)
						{
							return;
						}
						String msg = "Voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(My4DObjectVisualizationTimePanel.this, msg, "Suppresion scenario Element", JOptionPane.YES_NO_OPTION);
						
						if (result == JOptionPane.YES_OPTION)
						{
							// The table row is removed before the period leaves the listed
							// objects, and only after a YES answer.
							m_model.removeRow(row);
							getListedObjects().remove(hook);						
						}
					}
						
					break;
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				
			}
			
			@Override
			public void mouseEntered(MouseEvent e)
			{
				
			}
			
			@Override
			public void mouseClicked(MouseEvent e)
			{
				
			}
		});
	}
	/** The timed objects that the table lists, in which a right click on an id finds the one to delete. */
	protected List<? extends ObjectTimed> getListedObjects()
	{
		return m_scenarioElt.getObjectVisualizationTimeList();
	}

	/** The listed objects' count plus one, skipping any id that the table still shows after a deletion. */
	protected String nextFreeId()
	{
		int id = getListedObjects().size() + 1;
		while (isIdInTable(id + ""))
			id++;
		return id + "";
	}

	private boolean isIdInTable(String id)
	{
		for (int i = 0; i < m_model.getRowCount(); i++)
			if (id.equals(m_model.getValueAt(i, 0)))
				return true;
		return false;
	}

	/**
	 * Remplir la table avec le contenu des scenario elements existants
	 */
	protected void fillModelWithExistingScenarioEltContent()
	{
		
		// A null element or an empty list leaves the table empty.
		if (m_scenarioElt != null && m_scenarioElt.getObjectVisualizationTimeList().size() > 0)
		{
			for (ObjectTimed timeObj : m_scenarioElt.getObjectVisualizationTimeList())
			{
				// Values must stay in the same column order as in the Add button's row.
				Object [] data = new Object [] 
						{ 
								timeObj.getId(),
								timeObj.getName(),
								RvMy4DHelper.getDurationSmartString(timeObj.getDuration()),
								RvUtilDate.getDateTimeString(new Date (timeObj.getStartDate()), "dd.MM.yyyy HH:mm:ss"),
								RvUtilDate.getDateTimeString(new Date (timeObj.getEndDate()), "dd.MM.yyyy HH:mm:ss")


				};
				m_model.addRow(data);
			}			
		}
	}
	/**
	 * @return the m_columnNames
	 */
	protected Object[] getmodelColumnName()
	{
		// This order sets the table columns, and both row-building places depend on it.
		Object [] columnNames =
		{
			"Id",
			"Nom",
			"Durée",
			"date de début",
			"date de fin"
		};
		return columnNames;
	}

	/**********************************************************************************************************/
	/** PARTIE FOOTER                                                                                        **/
	/**************************************************************************************************************/
	/** CREATE "OK" AND "CANCEL" SCENARIO ELEMENT DIALOGUE**/
	
	protected void footerPanelCreation()
	{
		
		// Adding a component that already has this parent moves it, so the footer ends in cell 0
		// 1, not in the cell 0 2 set in the constructor.
		m_contentPane.add(footerPanel, "cell 0 1,alignx right,growy");
		
		/**BOUTTON DU FOOTER **/
			footerButton();
		
		/**AIDE**/
		helpCreation();
	}

	/**
	 * Creation des boutons du footer, contenant 
	 * boutton "OK"
	 * boutton "ANNULER"
	 */
	protected void footerButton()
	{
		
		
		/**BOUTTON OK**/
		JButton okButton = new JButton("Valider");
		// Both buttons only hide the frame. Periods added with "Ajouter" are already in the
		// element's list, so "ANNULER" does not undo them.
		okButton.addActionListener(e -> setVisible(false));
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");
		
		/**BOUTTON ANNULER**/
		JButton cancelButton = new JButton("ANNULER");
		cancelButton.addActionListener( e -> setVisible(false));
		footerPanel.add(cancelButton, "cell 2 0,alignx left,aligny top");
	}
/**
 * Creation bouttton aide pour le scenario dialog
 */
	private void helpCreation()
	{
		
		/** Le bouton Aide **/
		String iconName 	= "";
		String iconPath 	= "";
		int iconSize 		= 32;
		
		
		iconName 	= "infos.png";
		iconPath 	= "PROGRAMDATA/RESOURCES/icons/";

		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;

		String iconSelectedHovered = iconName;

		String actionCmd = null;
		// The help text is the HTML from getPopupDescription, shown as the button's tooltip.
		RvTranslation tooltip = new RvTranslation(null, getPopupDescription());

		// The action does nothing, so the help button only carries the tooltip.
		Action action = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{

			}
		};
		JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_helpButton.setSelected(false);

		footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");
		

	}

	/**
	 * Description du scénario element: Definir les fonctionnalités de celui ci
	 * @return le texte HTML de l'aide
	 */
	public String getPopupDescription()
	{
		String title = "Aide"; 
		String content = "<HTML>";

		content += "  <BODY>";

		if (title != null)
		{
			content += "<H2><font color=\"" + "black" + "\">"
					+ title + "</H2></font>";
		}
		content += "<p>\"Objet\":</p>";
		content += "<p>- Sélectionner l'objet à animer.</p>";
		content += "<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>";
		content += "<p></p>";
		content += "<p>\"Cinématique\":</p>";
		content += "<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>";
		content += "<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>";
		content += "<p></p>";
		content += "<p>\"Top Chrono\":</p>";
		content += "<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>";
		content += "<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>";
		content += "<p></p>";
		content += "<p>\"Position initiale\":</p>";
		content += "<p>- Permet de définir la position de départ de l'objet animé</p>";
		content += "<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>";
		content += "<p></p>";
		content += "<p>\"Pivot\":</p>";
		content += "<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>";
		content += "<p></p>";
		content += "<p>Pour supprimer un scénarioElt:</p>";
		content += "<p>- Clic Droit sur le n° de l'élément</p>";
		content += "<p></p>";
		
		content += "  </BODY>";

		content += "</HTML>";

		return content;
	}
	/*****************/
	/** MYI CONSUMER**/
	/*****************/
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{

		// Every key, including CONTROL, returns true, so all key events are reported as consumed
		// while this frame is a consumer.
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_CONTROL:
				return true;
		}
		return true;
	}
	
	/*****************/
	/** MOUSE LISTENER**/
	/*****************/
	@Override
	public void mouseClicked(MouseEvent e)
	{}

	@Override
	public void mouseEntered(MouseEvent e)
	{}

	@Override
	public void mouseExited(MouseEvent e)
	{}

	@Override
	public void mousePressed(MouseEvent e)
	{}
	@Override
	public void mouseReleased(MouseEvent e)
	{
			
	}
}
