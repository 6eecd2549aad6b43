/*
 * Swing dialog that creates a new 4D planning scenario, or edits an existing one, by setting its
 * name, initial position and type and by building its list of scenario elements. The constructor
 * makes sure a scenario object exists, and the three-part main panel then shows the scenario
 * settings, an element editor and a read-only table of elements. Elements added with the editor go
 * into both the table and a pending list, and the OK action merges that list into the scenario and
 * adds or updates the scenario in the planning. Edits to the initial-position fields fire
 * temporary-modification events to the registered scenario listeners, one of which is the element
 * edition panel.
 */
package planning.IHM.scenario;

import algo.IRvElement4D;

import app.appstate.RvSelectionManager;
import app.site.RvSiteStructure;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

import planning.IHM.My4DGUIModel;
import planning.IHM.MySurveyHorizontalThreePanel;
import planning.RvMy4DModule;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureEvent;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureListener;

import tuples.Matrices;
import tuples.Points;

import util.components.RvUtilComponent;

@SuppressWarnings("serial")
public class My4DScenarioEdition_Dialog extends My4DGUIModel {

	private JTable scenarioElementListTable;
	private My4DScenarioElementEditionPanel m_scenarioElementEditionPanel = null;
	private DefaultTableModel m_model;
	private My4DynScenario m_scenario;
	/**
	 * Elements added during this dialog session; they are only attached to m_scenario when OK is
	 * confirmed, and a right-click delete of a row that is not yet in the scenario removes the
	 * matching entry here by id.
	 */
	private List<My4DynScenarioElement> m_scenarioElementTempList = new ArrayList<>();
	/**
	 * These three fields receive the millimetre form of each scenario coordinate from the change
	 * listeners built in advanceedSetting.
	 */
	private JTextField m_initialXPosTF = new JTextField();
	private JTextField m_initialYPosTF = new JTextField();
	private JTextField m_initialZPosTF = new JTextField();

	private JTextField m_scenarioInitialZPosTF = new JTextField();
	private JTextField m_scenarioInitialYPosTF = new JTextField();
	private JTextField m_scenarioInitialXPosTF = new JTextField();
	private JTextField m_nameField = new JTextField();
	/**
	 * Holds the scenario initial position in native project coordinates; the change listeners
	 * overwrite its components in place, and the same object is sent as event data each time.
	 */
	private Points.Point3d m_scenarioInitialPosition = new Points.Point3d();
	

	public List<My4DynScenario> getScenarioList() {
		return m_my4DPlanning.getScenarios();
	}

	/**
	 * Observers of temporary scenario changes; addScenarioListener keeps each listener at most
	 * once.
	 */
	private final EventListenerList m_scenarioListeners = new EventListenerList();
	private ButtonGroup m_scenarioType = null;
	private JPanel m_standardSetting;
	private JPanel m_advancedSetting;


	/**
	 * Returns the first selected button in the type group, or null if none is selected;
	 * advanceedSetting preselects one of the two buttons, so a selection exists once that panel is
	 * built.
	 */
	public JRadioButton getSelectedScenarioType() {
			for (Enumeration<AbstractButton> buttons = m_scenarioType.getElements(); buttons.hasMoreElements();) {
	            AbstractButton button = buttons.nextElement();
	            if (button.isSelected()) {
	               return (JRadioButton) button;
	            }
	        }
			return null;
	}
	
	/**
	 * Ajoute un observateur.
	 * 
	 * @param listener observateur
	 */
	public void addScenarioListener(RvMy4DynScenarioStructureListener listener) {
		// Checks by reference equality, so the same listener object is never registered twice.
		RvMy4DynScenarioStructureListener[] listeners = m_scenarioListeners.getListeners(RvMy4DynScenarioStructureListener.class);

		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == listener)
				return;
		}

		m_scenarioListeners.add(RvMy4DynScenarioStructureListener.class, listener);
	}

	/**
	 * Retire un observateur.
	 * 
	 * @param listener observateur
	 */
	public void removeRemoveListener(RvMy4DynScenarioStructureListener listener) {
		m_scenarioListeners.remove(RvMy4DynScenarioStructureListener.class, listener);
	}

	/**
	 * Renvoie la liste des observateurs.
	 * 
	 * @return liste des observateurs
	 */
	public RvMy4DynScenarioStructureListener[] getScenarioListeners() {
		return m_scenarioListeners.getListeners(RvMy4DynScenarioStructureListener.class);
	}
	
	
	
	/**
	 * Constructeur Gestionnaire Fenetre Edition Scenario
	 * 
	 * @param name
	 *            nom fenetre
	 * @param module
	 *            module
	 * @param scenario
	 *            Création nouveau scenario si nul sinon edition
	 */
	public My4DScenarioEdition_Dialog(String name, RvMy4DModule module, My4DynScenario scenario) {
		super(name, module, (byte) 6);
		m_scenario = scenario;
		// A null scenario means creation: a fresh scenario is built and is only added to the
		// planning when OK is confirmed.
		if (m_scenario == null) {
			// Ajout Nouveau Scenario
			Matrices.Mat4f initialPosition = new Matrices.Mat4f();
			initialPosition.setIdentity();
			// The default name is the existing scenario count plus one, formed by integer addition
			// before string concatenation: with 2 scenarios the name is "3", and with a null list
			// it is "1".
			m_scenario = new My4DynScenario(m_my4DPlanning.getPlanningSetting(), (!(getScenarioList() != null) ? 0 : getScenarioList().size()) + 1 + "", "", 0L,
					initialPosition);
			Matrices.Mat4f initialPos = new Matrices.Mat4f();
			initialPos.setIdentity();
			m_scenario.setInitialPosition(initialPos);
		}
		// From here on m_scenario is non-null, which the panel builders below rely on when they
		// read its name, position, type and children.
		createPanels();
	}	
	
	@Override
	protected void mainPanelCreation() {
		// Each creation hook of the three-part panel is routed to a builder of this dialog: the
		// top one holds the scenario settings, the middle one the element editor with its Add
		// button, and the bottom one the element table.
		m_mainPanel = new MySurveyHorizontalThreePanel((byte) 7) {
			@Override
			protected void topPanelContent() {
				scenarioSettingPanel(m_topPanel);
			}
			@Override
			protected void middlePanelCreation() {
				scenarioElementSettingPanel(this, m_middlePanel);
				middlePanelContent();
			}
			@Override
			protected void middlePanelContent() {
			}
			
			@Override
			protected void bottomPanelCreation() {
				scenarioElementListPanel(this, m_bottomPanel);
				bottomPanelContent();
			}

			@Override
			protected void bottomPanelContent() {
			}
		};
		m_contentPane.add(m_mainPanel, "cell 0 1,grow");
		mainPanelContent();
	}
	


	@Override
	protected void okButtonAction() {
		
		
		m_okButton.setName("Créer le scénario");
		// confirmation demandee si le scenario est vide
		if (m_scenario.getChildren().size() == 0 && m_scenarioElementTempList.size() == 0) {
			String msg = "La liste des scénarioElt est vide. Etes-vous sur de vouloir créer le scénario?";
			int result = JOptionPane.showConfirmDialog(this, msg, "Création scénario vide", JOptionPane.YES_NO_OPTION);
			if (result == JOptionPane.NO_OPTION) {
				return;
			}
		}
		
		// The settings are applied before the pending elements are merged, and the scenario is
		// then added to or updated in the planning depending on whether the planning already holds
		// it.
		applySettingToScenario();
		// ajout dans le scenario de la liste de  l'ensemble des scénarioElts
		m_scenario.addScenarioElements(m_scenarioElementTempList);
		if (!m_my4DPlanning.getScenarios().contains(m_scenario)) {
			// ajout du scenario a la liste des scenarios disponibles pour le planning
			if (getScenarioList() != null) {
				m_my4DPlanning.addScenario(m_scenario);
			}
		} else { // je modifie le scenario par le scenarioEdit
			m_my4DPlanning.updateScenario(m_scenario);
		}
		
		// The dialog is hidden rather than disposed.
		setVisible(false);
	}

	@Override
	protected void cancelButtonAction() {
		
		String msg = "Etes-vous sur de vouloir annuler sans créer le scénario?";
		int result = JOptionPane.showConfirmDialog(this, msg, "Annulation Création de scénario", JOptionPane.YES_NO_OPTION);
		// Only Yes hides the dialog; pending elements are never merged on cancel, but rows already
		// deleted from an existing scenario stay deleted, because that removal acts on m_scenario
		// at once.
		if (result == JOptionPane.YES_OPTION) {
			setVisible(false);
		}
		
	}


	/**
	 * Applique les modifications saisies sur l'IHM:
	 * <ul>
	 * <li>name: nom du scénario
	 * <li>InitialPosition du scenario
	 * <li>ScenarioType: type de scénario Series d'objet ou
	 * Sequenceur de Camera
	 */
	private void applySettingToScenario() {

		// apply info to scenario object
		m_scenario.setName(m_nameField.getText());
		// The name is set first, so text that Float.parseFloat rejects throws
		// NumberFormatException after the name change but before the position and type are
		// applied.
		float scenarioInitialPosX_real = Float.parseFloat(m_scenarioInitialXPosTF.getText());
		float scenarioInitialPosY_real = Float.parseFloat(m_scenarioInitialYPosTF.getText());
		float scenarioInitialPosZ_real = Float.parseFloat(m_scenarioInitialZPosTF.getText());

		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		// The field values are in native project coordinates and are converted to data space with
		// the active site's project before they are stored.
		Points.Point3d initialPosMotor = project.getNatifToData(scenarioInitialPosX_real, scenarioInitialPosY_real, scenarioInitialPosZ_real, true);
		Points.Point3f initialPosMotorf = new Points.Point3f(initialPosMotor);

		// The position becomes a pure translation: an identity matrix whose last column (m03, m13,
		// m23) holds the converted point, e.g. a converted point (10, 20, 0) gives translation 10,
		// 20, 0 with no rotation or scale.
		Matrices.Mat4f scenarioInitialPosition = new Matrices.Mat4f();
		scenarioInitialPosition.setIdentity();
		scenarioInitialPosition.m03 = initialPosMotorf.x;
		scenarioInitialPosition.m13 = initialPosMotorf.y;
		scenarioInitialPosition.m23 = initialPosMotorf.z;
		m_scenario.setInitialPosition(scenarioInitialPosition);

		// Each child's initial position is recomputed after the scenario origin changes; every
		// child is cast to My4DynScenarioElement.
		for (My4DynElement elt : m_scenario.getChildren()) {
			My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
			scenarioElt.getInitialPosition(); // position space data du
												// scenarioElt avec respect du
												// pivot
			scenarioElt.computeInitialPosition(); // position space data du
													// scenarioElt sans respect
													// du pivot
		}

		JRadioButton selectedScenarioType = getSelectedScenarioType();
		String text = selectedScenarioType.getText();
		// Matches the label given to option2 in advanceedSetting; every other selection maps to
		// Scenario_Objet.
		if (text =="Séquenceur de Caméras") {
			m_scenario.setScenarioType(My4DynScenario.ScenarioType.valueOf("Sequenceur_Camera"));
		} else {
			m_scenario.setScenarioType(My4DynScenario.ScenarioType.valueOf("Scenario_Objet"));
			
		}
		

	}

	/**
	 * Panel Liste scenarioElements
	 * 
	 * @param contentPanel
	 * @param panel
	 */
	public void scenarioElementListPanel(JPanel contentPanel, JPanel panel) {
		contentPanel.add(panel, "cell 0 2,grow");
		panel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.WHITE, null), "Liste des scénarioElements", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));

		JScrollPane scrollPane = new JScrollPane();
		panel.add(scrollPane, "cell 0 0,grow");
		Object[] columnNames = { "N°", "Nom", "Objet", "Cinématique", "Durée", "Top Chrono", "Position initiale", "Pivot Relatif" };
		// Tableau Scenario Element avec cellules non modifiable
		m_model = new DefaultTableModel(null, columnNames) {
			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return false;
			}
		};

		// Remplissage du tableau avec les scenarioElements du scenario
		if (m_scenario.getChildren().size() > 0) {
			for (My4DynElement elt : m_scenario.getChildren()) {
				try {
					My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
					addScenarioEltInTab(scenarioElt);
				} catch (Throwable e) {
					System.out.println(e.toString());
				}

			}
		}

		scenarioElementListTable = new JTable(m_model) {
			private static final long serialVersionUID = 1L;	// Generated Serial Version ID
			@Override
			public Class getColumnClass(int column) {

				// Every column reports String, matching the string values that addScenarioEltInTab
				// puts in each row.
				switch (column) {
				case 0:
					return String.class;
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
				case 6:
					return String.class;
				case 7:
					return String.class;
				default:
					return String.class;
				}
			}
		};
		scrollPane.setViewportView(scenarioElementListTable);
		scenarioElementListTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {

			}

			@Override
			public void mousePressed(MouseEvent e) {
				Points.Point2f mousePosition = new Points.Point2f(e.getX(), e.getY());

				// Only a right click acts; what happens depends on the clicked column: column 0
				// deletes, while columns 2 and 3 open a context menu for the object or kinematic
				// named in the cell.
				switch (e.getButton()) {
				case MouseEvent.BUTTON1:
					break;
				case MouseEvent.BUTTON3:
					// Clic droit: suppression de l'élément ou menu contextuel
					int row = scenarioElementListTable.rowAtPoint(e.getPoint());
					int column = scenarioElementListTable.columnAtPoint(e.getPoint());
					// A click below the last row gives -1 and is ignored.
					if (row < 0) {
						break;
					}
					RvContextMenuEvent ev;
					// The table row and the scenario or pending entry are removed together, so the
					// rows keep matching the scenario children and pending elements.
					if (column == 0) { // numéro scénarioElement
						int result = -1;
						String id = (String) m_model.getValueAt(row, column);
						// A null result means the id belongs to an element added in this session
						// and not yet merged into the scenario.
						My4DynScenarioElement scenarioElement = m_scenario.getScenarioElementById(id);
						String msg = "Voulez-vous vraiment le supprimer?";
						result = JOptionPane.showConfirmDialog(My4DScenarioEdition_Dialog.this, msg, "Suppresion scenario Element", JOptionPane.YES_NO_OPTION);
						if (result == JOptionPane.YES_OPTION) {
							m_model.removeRow(row);
							// update scenario
							if (scenarioElement != null) {
								m_scenario.removeScenarioElement(scenarioElement);
							} else {
								m_scenarioElementTempList.removeIf(pending -> id.equals(pending.getId()));
							}
						}
					} else if (column == 2) {
						String transformableItemSelected = (String) scenarioElementListTable.getValueAt(row, column);
						// The cell text is resolved back to a planning object by name before the
						// popup is built.
						IRvElement4D transformableItem = m_my4DPlanning.getAnimatedObjectByName(transformableItemSelected);
						ev = new RvContextMenuEvent(e.getComponent(), transformableItem, (int) mousePosition.x, (int) mousePosition.y); //e.getComponent() Objet cliqué / (int) mousePosition.x, (int) mousePosition.y) position de la souris
						ev.showPopupMenu();	// Popup menu
					}
					else if (column == 3) {
						String kinematicSelected = (String) scenarioElementListTable.getValueAt(row, column);
						My4DynKinematic kinematic = m_my4DPlanning.getKinematicByName(kinematicSelected);
						ev = new RvContextMenuEvent(e.getComponent(), kinematic, (int) mousePosition.x, (int) mousePosition.y); //e.getComponent() Objet cliqué / (int) mousePosition.x, (int) mousePosition.y) position de la souris
						ev.showPopupMenu();	// Popup menu
					}  
					break;
				}

			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}
		});

	}
	
	/**
	 * Panel Parametre generaux Scenario
	 * 
	 * @param panel
	 */
	public void scenarioSettingPanel(JPanel panel) {

		panel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, Color.WHITE, null), "Paramètres Scénario", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		m_standardSetting = new JPanel();

		m_standardSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		// The standard settings sit in row 0, the advanced-settings checkbox in row 1, and the
		// advanced panel, when shown, in row 2.
		panel.add(m_standardSetting, "flowx,cell 0 0,growx");
		
		JCheckBox m_advancedSettingCB=new JCheckBox("Paramètres Avancées");
		panel.add(m_advancedSettingCB, "flowx,cell 0 1,growx");
		// The checkbox starts unchecked, so the advanced panel is built but not shown; its fields
		// still exist and are read by applySettingToScenario either way.
		m_advancedSettingCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBox source = (JCheckBox) e.getSource();
                boolean selected = source.isSelected();
                if(selected==false) {
                	panel.remove(m_advancedSetting);
                } else {
                	panel.add(m_advancedSetting, "flowx,cell 0 2,growx");
                }
                panel.validate();
                panel.repaint(50);
                // The parent is validated and repainted as well, because adding or removing row 2
                // changes the height of this panel inside the main layout.
                panel.getParent().validate();
                panel.getParent().repaint(50);

            }
        });
		// setEnabled is passed on to the direct children only, so components nested deeper keep
		// their own state.
		m_advancedSetting = new JPanel() {
			@Override
			public void setEnabled(boolean enabled) { // custom implementation to propagate
				super.setEnabled(enabled);
				Component[] components = getComponents(); // get the components inside the panel
				for (Component component : components) {
					component.setEnabled(enabled);	// set the panels to enabled/disabled 
				}
			}
		};

		m_advancedSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
	
		
		standandSetting(m_standardSetting);
		advanceedSetting(m_advancedSetting, true);
		
		
	}
	
	
	
	/**
	 * Panneau paramètre scénario 
	 */
	private void standandSetting(JPanel panel) {

		// scenario Name Creation
		JLabel nameLabel = new JLabel("Nom du scénario:");
		panel.add(nameLabel, "cell 0 0,growx");

		// Replaces the field made by the initializer, so the field read in applySettingToScenario
		// is the one shown here, prefilled with the scenario name.
		m_nameField = new JTextField();
		m_nameField.setText(m_scenario.getName());
		panel.add(m_nameField, "cell 1 0,growx");
		m_nameField.setColumns(10);

	
	}
	
	
	/**
	 * Panneau paramètre scénario avancés
	 */
	private void advanceedSetting(JPanel panel, boolean bIsEnable) {

		JLabel scenarioInitialPosLabel=new JLabel("Position Initiale:");
		scenarioInitialPosLabel.setEnabled(bIsEnable);

		panel.add(scenarioInitialPosLabel, "cell 0 0,growx");
		Matrices.Mat4f scenarioInitialPosition = m_scenario.getInitialPosition();
		Points.Point3d scenarioInitialPosReal = new Points.Point3d();

		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();
		// With no initial position the display stays at the default origin (0, 0, 0); otherwise
		// the translation column is converted from data to native coordinates for editing.
		if (scenarioInitialPosition != null) {
			scenarioInitialPosReal = project.getDataToNatif(scenarioInitialPosition.getM03(), scenarioInitialPosition.getM13(), scenarioInitialPosition.getM23(), true);
		}

		m_scenarioInitialPosition = new Points.Point3d(scenarioInitialPosReal.x, scenarioInitialPosReal.y, scenarioInitialPosReal.z);

		m_scenarioInitialXPosTF.setEnabled(bIsEnable);
		panel.add(m_scenarioInitialXPosTF, "cell 1 0,growx");
		m_scenarioInitialXPosTF.setColumns(10);

		m_scenarioInitialXPosTF.setText(m_scenarioInitialPosition.x + "");

		// Each keystroke reparses the field; an empty or partial entry such as "-" makes
		// parseFloat throw inside the listener, so no event is sent for that state.
		ChangeListener cl11 = e -> {
			m_scenarioInitialPosition.x = Float.parseFloat(m_scenarioInitialXPosTF.getText()); // modification internal position for temporary modification
			m_initialXPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition.x) + ""); // update start position
			sendScenarioTemporaryModificationEvent();
			
		};

		RvUtilComponent.addChangeListener(m_scenarioInitialXPosTF, cl11); // listener change texte

		// Position initiale Y
	
		m_scenarioInitialYPosTF.setEnabled(bIsEnable);
		panel.add(m_scenarioInitialYPosTF, "cell 2 0,growx");
		m_scenarioInitialYPosTF.setColumns(10);
		m_scenarioInitialYPosTF.setText(m_scenarioInitialPosition.y + "");

		ChangeListener cl22 = e -> {
			m_scenarioInitialPosition.y = Float.parseFloat(m_scenarioInitialYPosTF.getText()); // modification internal position for temporary modification
			m_initialYPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition.y) + ""); // update start position
			sendScenarioTemporaryModificationEvent();
		};
		
		RvUtilComponent.addChangeListener(m_scenarioInitialYPosTF, cl22); // listener change texte

		// Position initiale Z
		m_scenarioInitialZPosTF.setEnabled(bIsEnable);
		panel.add(m_scenarioInitialZPosTF, "cell 3 0,growx");
		m_scenarioInitialZPosTF.setColumns(10);
		m_scenarioInitialZPosTF.setText(m_scenarioInitialPosition.z + "");

		ChangeListener cl33 = e -> {
			m_scenarioInitialPosition.z = Float.parseFloat(m_scenarioInitialZPosTF.getText()); // modification internal position for temporary modification
			m_initialZPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition.z) + ""); // update start position
			sendScenarioTemporaryModificationEvent();
		};
		RvUtilComponent.addChangeListener(m_scenarioInitialZPosTF, cl33); // listener change texte
		
		JLabel scenarioType =new JLabel("Type du scénario:");
		scenarioType.setEnabled(bIsEnable);
		panel.add(scenarioType, "cell 0 1,growx");
		
		JRadioButton option1 = new JRadioButton("Scénario d'Objets");
		JRadioButton option2 = new JRadioButton("Séquenceur de Caméras");
		// The current scenario type decides which of the two buttons starts selected, so exactly
		// one is selected once the group is built.
		if(m_scenario.getScenarioType()==My4DynScenario.ScenarioType.Sequenceur_Camera) {
			option2.setSelected(true);
		} else {
			option1.setSelected(true);
		}
		m_scenarioType=new ButtonGroup();
		m_scenarioType.add(option1);
		m_scenarioType.add(option2);
		option1.setEnabled(bIsEnable);
		option2.setEnabled(bIsEnable);

		panel.add(option1, "cell 1 1,growx");
		panel.add(option2, "cell 2 1,growx");
		
	}
	
	

	/**
	 * Renseignement scénario scénarioElt
	 * 
	 */
	public void scenarioElementSettingPanel(JPanel contentPanel, JPanel panel) {

		// The passed panel is replaced by a new JPanel, which is placed in cell 0 1 of
		// contentPanel.
		panel = new JPanel();

		panel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		contentPanel.add(panel, "cell 0 1,growx");
		// The editor works on a draft element bound to this scenario; the Add button copies its
		// settings into a new element each time.
		m_scenarioElementEditionPanel = new My4DScenarioElementEditionPanel(this, new My4DynScenarioElement(m_scenario));

		// Registering the editor as a scenario listener lets it receive the temporary
		// initial-position events sent while the fields are edited.
		addScenarioListener(m_scenarioElementEditionPanel);
		addPlanningListener(m_scenarioElementEditionPanel);
		m_appState.addDEItemListener(m_scenarioElementEditionPanel);
		panel.add(m_scenarioElementEditionPanel, "cell 0 0,growx");
		addScenarioEltButton(panel);
	}

	private void addScenarioEltButton(JPanel panel) {
		JButton btnNewButton = new JButton("Ajouter");
		btnNewButton.addActionListener(e -> {
			My4DynScenarioElement scenarioElt = new My4DynScenarioElement(m_scenario);
			m_scenarioElementEditionPanel.applySetting(scenarioElt);
			// Ids start from the table row count plus one, skipping any id already in the table.
			int id = (m_model.getRowCount() + 1);
			while (isIdInTable(id + "")) {
				id++;
			}
			scenarioElt.setId(id + "");
			// mise a jour tableau
			addScenarioEltInTab(scenarioElt);
			// The element goes into the table and the pending list together, so a right-click
			// delete can find it in the pending list by the same id.
			m_scenarioElementTempList.add(scenarioElt);
		});
		panel.add(btnNewButton, "cell 0 1,growx");
	}

	private boolean isIdInTable(String id) {
		for (int i = 0; i < m_model.getRowCount(); i++) {
			// Compares against column 0, which holds each element's id as a String.
			if (id.equals(m_model.getValueAt(i, 0))) {
				return true;
			}
		}
		return false;
	}

	private void addScenarioEltInTab(My4DynScenarioElement scenarioElt) {
		String id = scenarioElt.getId();
		String name = scenarioElt.getName();

		IRvElement4D animatedObject = scenarioElt.getTransformableItem();
		// The transformable item must be non-null here; a missing kinematic instead gives an empty
		// name and an empty duration.
		String animatedObjectName = animatedObject.name();

		My4DynKinematic kinematic = scenarioElt.getKinematic();
		String kinematicName = (kinematic != null ? kinematic.getName() : "");

		String durationString = (scenarioElt.getKinematic() != null ? RvMy4DHelper.getDurationSmartString(scenarioElt.getKinematic().compileKinematicDuration()): "");
		String topChrono = scenarioElt.getTopChrono();
		String initialPositionString = scenarioElt.getInitialPositionString();
		String rvPivot = (scenarioElt.getRvPivotString() != null ? scenarioElt.getRvPivotString() : "");

		// The values follow the column order declared in scenarioElementListPanel.
		Object[] data = { id, name, animatedObjectName, kinematicName, durationString, topChrono, initialPositionString, rvPivot };

		m_model.addRow(data);
	}

	@Override
	public String getPopupDescription() {
		String title = "Aide";
		String content = "<HTML>";
		content += "  <BODY>";
		// The title is a constant, so the heading is always included.
		if (title != null) {
			content += "<H2><font color=\"black\">" + title + "</H2></font>";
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

	/**
	 * Fire the scenario modifed temporary when modifying scenario TextBoxes
	 */ 
	private void sendScenarioTemporaryModificationEvent() {
		RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
		// The payload is the shared native-coordinate point, not the matrix stored on the
		// scenario, so listeners see unapplied edits.
		event.setEventData("SCENARIO_INITIAL_POSITION", m_scenarioInitialPosition);
		for (RvMy4DynScenarioStructureListener listener : getScenarioListeners()) {
			listener.scenarioModifiedTemporary(event);
		}
	}

	/**
	 * Fire the scenario modified temporary event when planning listeners are registered
	 */
	private void sendKinematicEvent() {
		// Fires only when at least one planning listener is registered, yet the event is delivered
		// to the scenario listeners.
		if (getPlanningListeners() != null && getPlanningListeners().length > 0 ) {
		RvMy4DynScenarioStructureEvent event = new RvMy4DynScenarioStructureEvent();
		event.setEventData("SCENARIO_INITIAL_POSITION", m_scenarioInitialPosition);
		for (RvMy4DynScenarioStructureListener listener : getScenarioListeners()) {
			listener.scenarioModifiedTemporary(event);
		}
		}
	}

}
