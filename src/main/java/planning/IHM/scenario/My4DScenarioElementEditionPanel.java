/*
 * Edits one scenario element in a Swing panel: the animated object, its kinematic, a start delay,
 * a start position and a pivot. The constructor takes the module, planning and app state from the
 * owning GUI model, converts the scenario's initial translation to native units, builds the
 * widgets and then loads the element's current values into them. Combo and field listeners keep
 * shared fields in step with what is shown: the chosen kinematic, the pivot-name map, and the
 * absolute and relative position points. applySetting reads the widgets back into the element and
 * asks the planning to update the parent scenario, while planning, scenario-structure and item
 * events refresh the combos, the position fields or the pivot list.
 */
package planning.IHM.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemListener;
import app.deitem.RvPivot;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import planning.IHM.My4DGUIModel;
import planning.IHM.My4DScenarioEltPredecessorAndSuccessorPanel;
import planning.IHM.kinematic.My4DKinematicVisualizationPanel;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureEvent;
import planning.my4DElement.scenario.RvMy4DynScenarioStructureListener;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.RvUtilComponent;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.UnitOfTime;

/**
 * Editor Panel for Scenario Element.<br>
 */
public class My4DScenarioElementEditionPanel extends JPanel implements RvMy4DPlanningListener, RvMy4DynScenarioStructureListener, RvDEItemListener {

	/**
	 * Owning GUI model. When it is null the constructor returns at once, so no layout or widget is
	 * ever built and every widget field stays null.
	 */
	protected My4DGUIModel m_frame = null;
	protected RvMy4DModule m_module;
	protected RvMy4DPlanning m_my4DPlanning = null;
	protected RvAppState m_appState = null;
	protected My4DynScenario m_scenario;
	/**
	 * Element being edited; the no-argument applySetting() writes back into it.
	 */
	protected My4DynScenarioElement m_scenarioElt;
	/**
	 * Built only when the element already has predecessors. The predecessor checkbox and button
	 * exist under that same condition, which is why applySetting and the button can dereference
	 * it.
	 */
	private My4DScenarioEltPredecessorAndSuccessorPanel m_my4DScenarioEltPredecessorAndSuccessorPanel = null;
	/**
	 * Maps pivot name to pivot for the current animated object and is filled each time the pivot
	 * combo is filled. applySetting resolves the selected name here. With duplicate names, the
	 * last pivot in the list wins.
	 */
	private HashMap<String, RvPivot> m_localPivotHashMap = new HashMap<String, RvPivot>();
	private JTextField m_initialXPosTF;
	private JTextField m_initialYPosTF;
	private JTextField m_initialZPosTF;
	/**
	 * Kinematic in use. It is set from the kinematic combo when the combo is built, by that
	 * combo's listener, and directly by fillWithExistingData. The visualization button and
	 * applySetting read it.
	 */
	private My4DynKinematic m_kinematic = null;

	private JComboBox m_animatedObjectComboBox;
	private JComboBox m_kinematicComboBox;
	JComboBox m_localPivotNameComboBox = null;
	private JComboBox m_timeComboBox;
	private JTextField m_nameField;
	/**
	 * Start delay ("Top Chrono") as typed, in the unit chosen in m_timeComboBox.
	 */
	private JTextField timeTF;
	/**
	 * Translation of the scenario's initial position in native units. It stays at the origin when
	 * the scenario has no initial matrix, and scenarioModifiedTemporary replaces it.
	 */
	private Points.Point3d m_scenarioInitialPosition_real = new Points.Point3d();
	private JLabel m_initPosReferZToScenarioInitPos;
	private JLabel m_initPosReferYToScenarioInitPos;
	private JLabel m_initPosReferXToScenarioInitPos;
	/**
	 * Absolute start position in native units, shown in the three position fields. The field
	 * listeners, the object combo listener and itemModified overwrite it.
	 */
	private Points.Point3d m_initialAbsolutePosition_real = new Points.Point3d();
	/**
	 * Start position relative to the scenario, per axis: absolute minus scenario initial position.
	 * For example, an absolute x of 1500 with a scenario x of 1000 gives 500. The three labels
	 * under the fields display it.
	 */
	private Points.Point3d m_relativePosition_real = new Points.Point3d();
	/**
	 * Exists only when the element has predecessors. While it is null or unticked, applySetting
	 * passes a null predecessor list.
	 */
	private JCheckBox m_predecessorCB;
	private JPanel m_standardSetting;
	/**
	 * Always built, but it sits in this panel only while the advanced checkbox is ticked. Its
	 * setEnabled cascades to its direct children.
	 */
	private JPanel m_advancedSetting;
	private JCheckBox m_advancedSettingCB;

	
	/**
	 * Launch the application.<br>
	 * Useless.<br>
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	public My4DynScenarioElement getScenarioElt() {
		return m_scenarioElt;
	}
	
	/**
	 * The combo selection takes precedence; the element's own item is used only while the
	 * selection resolves to no object. Returns null without an element.
	 */
	private IRvElement4D getAnimatedObject() {
		if(m_scenarioElt == null)
			return null;
		IRvElement4D selected = getSelectedAnimatedObject();
		if(selected != null)
			return selected;
		 return m_scenarioElt.getTransformableItem();
	}
	/**
	 * Looks up the name shown in the object combo through the planning. This ignores the element's
	 * own item; getAnimatedObject adds that fallback.
	 */
	private IRvElement4D getSelectedAnimatedObject() {
		String volumeSelected = (String)m_animatedObjectComboBox.getSelectedItem();
		return m_my4DPlanning.getAnimatedObjectByName(volumeSelected);
	}
	/**
	 * Simple constructor.<br>
	 * @param frame Reference to panel that owns this panel.<br>
	 * @param scenarioElt Given Scenario Element.<br>
	 */
	public My4DScenarioElementEditionPanel(My4DGUIModel frame, @NotNull My4DynScenarioElement scenarioElt) {
		this.m_frame = frame;
		// Without an owning model the panel is left empty: no layout, border or widgets.
		if(this.m_frame == null) return;
		// Retrieving system data model
		m_module = frame.getModule();
		m_my4DPlanning = frame.getMy4DPlanning();
		m_appState = frame.getAppState();
		this.m_scenarioElt = scenarioElt;
		// The element's parent must be a My4DynScenario, or this cast throws.
		this.m_scenario = (My4DynScenario)scenarioElt.getParent();
		// Widgets are built only when the element, module and planning are all present. Otherwise
		// the panel stays blank and the methods that touch widgets must not be called.
		if(m_scenarioElt != null && m_module != null && m_my4DPlanning != null) {
			setBounds(100, 100, 450, 300);
			// One column with three rows: standard settings, the advanced checkbox, and the
			// advanced section when it is shown.
			setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
			setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.WHITE, null), "Paramètres Scénario Element", TitledBorder.CENTER, TitledBorder.TOP, null, null));
			// The predecessor panel is created only for an element that already has predecessors,
			// matching the guard in predecessorComponents.
			if(m_scenarioElt.getPredecessor().isEmpty() == false) {
				m_my4DScenarioEltPredecessorAndSuccessorPanel = new My4DScenarioEltPredecessorAndSuccessorPanel("Gestion Prédecesseurs", m_my4DPlanning, m_scenarioElt);
			}
			// retrieve initial Position
			Matrices.Mat4f scenarioInitialPositionMtx = m_scenario.getInitialPosition();
			// The translation column (m03, m13, m23) of the scenario's matrix is converted from
			// data units to native units through the active site's project. With no matrix, the
			// field keeps its origin point.
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			IRvProject project = siteStructure.getProject();

			if(scenarioInitialPositionMtx != null) 
				m_scenarioInitialPosition_real  = project.getDataToNatif(scenarioInitialPositionMtx.m03, scenarioInitialPositionMtx.m13, scenarioInitialPositionMtx.m23, true);
			//end retrieve initialPosition
			createPanel();

			// Must follow createPanel, because it writes into the widgets that createPanel
			// creates.
			fillWithExistingData();
		}
	
	}
	/**
	 * Copies the element's values into the widgets. Selecting the object fires that combo's
	 * listener, which overwrites the name field, refills the position fields and rebuilds the
	 * pivot list. The element's own name is written only after that, so it wins over the object's
	 * name.
	 */
	private void fillWithExistingData() {
		if(m_scenarioElt == null)
			return;
		if(m_scenarioElt.getTransformableItem() != null) {
			m_animatedObjectComboBox.setSelectedItem(m_scenarioElt.getTransformableItem().name());
			m_nameField.setText(m_scenarioElt.getName());
		}
		// Selecting the kinematic fires that combo's listener, which resolves m_kinematic by name.
		// The next lines then set the element's kinematic object directly when it has one.
		if(m_scenarioElt.getKinematic() != null)
			m_kinematicComboBox.setSelectedItem(m_scenarioElt.getKinematic().getName());
		My4DynKinematic kinematic = m_scenarioElt.getKinematic();
		if(kinematic != null)
			m_kinematic = kinematic;
		// The stored delay, in default units, is divided by the length of one chosen unit. For
		// example, 3000 default units with a unit worth 1000 shows "3.0", and that unit is
		// preselected in the combo.
		long duration = m_scenarioElt.getStartDeltaTime();
		UnitOfTime timeUnit = RvMy4DHelper.getDurationUnit(duration);
		double time = duration / UnitOfTime.ConvertToDefault(1, timeUnit); 
		timeTF.setText(time+"");
		m_timeComboBox.setSelectedItem(timeUnit);
		Matrices.Mat4f initialPosition = m_scenarioElt.getInitialPosition();
		Matrices.Mat4f initialPositionIntrinsec = m_scenarioElt.getInitialPositionIntrinsec();

		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();

		// When the element has no initial position, the absolute point keeps whatever the object
		// combo listener loaded just before.
		if(initialPosition != null) 
			m_initialAbsolutePosition_real  = project.getDataToNatif(initialPosition.getM03(), initialPosition.getM13(), initialPosition.getM23(), true);
		// The relative position comes from the element's intrinsic matrix, converted to native
		// units. It is the origin when that matrix is absent, and m_relativePosition_real then
		// refers to this same point.
		Points.Point3d m_initialPositionIntrinsec = new Points.Point3d();
		if(initialPositionIntrinsec != null) 
			m_initialPositionIntrinsec  = project.getDataToNatif(initialPositionIntrinsec.getM03(), initialPositionIntrinsec.getM13(), initialPositionIntrinsec.getM23(), true);

		m_relativePosition_real = m_initialPositionIntrinsec;
		// The fields show "0" when the element has no initial position, replacing any values the
		// combo listener wrote.
		m_initialXPosTF.setText(initialPosition != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x)+"" : "0");
		m_initialYPosTF.setText(initialPosition != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y)+"" : "0");
		m_initialZPosTF.setText(initialPosition != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z)+"" : "0");
		// "+ " is prepended for zero or positive values; negative values carry their own minus
		// sign.
		m_initPosReferXToScenarioInitPos.setText("(scenarioInitialPosition_X "+(m_relativePosition_real.x >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.x)+")");
		m_initPosReferYToScenarioInitPos.setText("(scenarioInitialPosition_Y "+(m_relativePosition_real.y >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.y)+")");
		m_initPosReferZToScenarioInitPos.setText("(scenarioInitialPosition_Z "+(m_relativePosition_real.z >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.z)+")");

		// A non-editable JComboBox ignores a value that is not among its items, so an unknown
		// pivot string leaves the current selection in place.
		if(m_scenarioElt.hasPivot())
			m_localPivotNameComboBox.setSelectedItem(m_scenarioElt.getRvPivotString()); 
		
	}
	/**
	 * Create the Scenario Element Edition Panel.
	 * 	 
	 */
	protected void createPanel() { 
		// Row 0 holds the standard section and row 1 the checkbox. The advanced section is created
		// here but attached to row 2 only when the box is ticked.
		m_standardSetting = new JPanel();
		m_standardSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		add( m_standardSetting, "flowx,cell 0 0,growx");

		m_advancedSettingCB = new JCheckBox("Paramètres Avancées");
		add( m_advancedSettingCB, "flowx,cell 0 1,growx");

		
		// Ticking adds the advanced section and unticking removes it. This panel, its parent and
		// its grandparent are then revalidated so the enclosing containers resize, which requires
		// the panel to sit at least two containers deep when toggled.
		m_advancedSettingCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JCheckBox source = (JCheckBox)e.getSource();
				boolean bIsEnable = source.isSelected();
				if(bIsEnable==false) {
					remove(m_advancedSetting);
				}
				else {
					
					add( m_advancedSetting, "flowx,cell 0 2,growx");
				}
				//Validate/repaint
				validate();
				repaint(50);
				getParent().validate();
				getParent().repaint(50);
				getParent().getParent().validate();
				getParent().getParent().repaint(50);


				
			}
		});
		// Passes the enabled state on to direct children only, not to nested ones.
		m_advancedSetting = new JPanel() {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
			    for(Component c:getComponents()) {
			        c.setEnabled(enabled);
			    }
			}
		};
		m_advancedSetting.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		
		// Order matters. The object combo's listener writes the name field, the position fields
		// and the pivot combo, and the pivot combo reads the object combo. The standard section
		// must therefore be built first, and the listener must not fire before the advanced
		// widgets exist.
		standandSetting();
		// The advanced widgets are built enabled, but the section stays detached until the
		// checkbox is ticked.
		advanceedSetting(true);


		validate();
		repaint(50);
	}

	private void nameComponents() {
		// Name label and field occupy row 0 of the standard section; the field starts with the
		// element's name.
		JLabel nameLabel = new JLabel("Nom:");
		m_standardSetting.add ( nameLabel , "cell 0 0,growx");
		
		m_nameField = new JTextField();
		m_nameField.setText(m_scenarioElt != null ? m_scenarioElt.getName() : "");
		m_nameField.setColumns(10);
		m_standardSetting.add( m_nameField, "cell 1 0,growx");
	}
	
	private void standandSetting() {
		nameComponents();
		animatedObjectSection();
		kinematicComponents();
	}
	
	/**
	 * The advanced widgets form a grid: row 0 holds timing and predecessors, row 1 the position
	 * fields, row 2 the relative-position labels, and row 3 the pivot.
	 */
	private void advanceedSetting(boolean bIsEnable) {
		topChronoComponents( bIsEnable);
		predecessorComponents(bIsEnable);
		initialPositionComponents_NOT_WORKING_ON_GROUP(bIsEnable);
		pivotComponents(bIsEnable);
	}
	private void pivotComponents(boolean bIsEnable) {
		// Chooses the pivot manager by runtime type: a single item opens the item manager and a
		// group opens the group manager. Any other element type does nothing.
		Consumer< RvDEElement > launchPivotManagerAction = elem -> {
			if(elem instanceof RvDEItem) {
				RvDEItem dataItem = (RvDEItem)elem;
				m_my4DPlanning.getAppState().launchPivotManager(dataItem, m_frame);
			}
			else if(elem instanceof RvDEItemGroup) {
				RvDEItemGroup ItemGroup = (RvDEItemGroup)elem;

				m_my4DPlanning.getAppState().launchGroupPivotManager(ItemGroup, m_frame);
			}
		};
		JLabel pivotLabel = new JLabel("Pivot:");
		pivotLabel.setEnabled(bIsEnable);
		m_advancedSetting.add( pivotLabel, "cell 0 3,growx");
		
		// Filled from the animated object resolved at build time, before fillWithExistingData
		// runs.
		createPivotComboBox(bIsEnable);

		JButton addLocalPivotButton = new JButton("Ajout d'un pivot");
		addLocalPivotButton.setEnabled(true);
		// Works from the combo selection only, without the element's fallback item. Nothing
		// happens when the selection does not resolve to an RvDEElement.
		addLocalPivotButton.addActionListener( e -> {
			IRvElement4D iel4D = getSelectedAnimatedObject();
			if(iel4D instanceof RvDEElement) {
				RvDEElement elem = (RvDEElement)iel4D;
				launchPivotManagerAction.accept(elem);
			}											
		} );
		addLocalPivotButton.setEnabled(bIsEnable);
		m_advancedSetting.add( addLocalPivotButton, "cell 2 3,growx");

	}
	private void topChronoComponents(boolean bIsEnable) {
		JLabel lblNewLabel = new JLabel("Top Chrono:");
		lblNewLabel.setEnabled(bIsEnable);
		m_advancedSetting.add(lblNewLabel,"cell 0 0,growx");
		
		timeTF = new JTextField();
		timeTF.setEnabled(bIsEnable);
		m_advancedSetting.add(timeTF, "cell 1 0,growx");
		timeTF.setColumns(10);
		timeTF.setText("0");
		
		// Offers every UnitOfTime constant. The first one stays selected until
		// fillWithExistingData chooses the unit that fits the stored delay.
		m_timeComboBox = new JComboBox<UnitOfTime>(UnitOfTime.values());
		m_timeComboBox.setEnabled(bIsEnable);
		m_advancedSetting.add(m_timeComboBox, "flowx,cell 2 0,growx");
	}
	private void kinematicComponents() {
		JLabel kinematicLabel = new JLabel("cinématique:");
		m_standardSetting.add( kinematicLabel , "cell 0 2,growx");
		
		createKinematicComboBox();
		
		JButton visualizationButton = new JButton("Visualiser Cinématique");
		visualizationButton.addActionListener( e -> {
			// Receives m_kinematic as it is at click time; this is null when the kinematic combo
			// had nothing to resolve.
			My4DKinematicVisualizationPanel panel = new My4DKinematicVisualizationPanel(m_my4DPlanning, m_kinematic);
			panel.setVisible(true);
		} );
		m_standardSetting.add( visualizationButton, "flowx,cell 2 2,growx");
	}
	private void predecessorComponents(boolean bIsEnable) {
		// Builds no widgets when there are no predecessors, leaving m_predecessorCB null.
		if(m_scenarioElt.getPredecessor().size() ==0)
			return;
			
		m_predecessorCB = new JCheckBox("Predecessor:");

		JButton predecessorButton = new JButton("Gestion Predecesseurs");
		predecessorButton.setEnabled(false);
		// The list cannot be empty here because of the early return above, so the button always
		// ends up enabled and the checkbox ticked.
		if(m_scenarioElt.getPredecessor().isEmpty()==false) {
			predecessorButton.setEnabled(true);
			m_predecessorCB.setSelected(true);
		}
		// Unticking disables the management button and, through applySetting, drops the
		// predecessor list.
		m_predecessorCB.addActionListener( (e)-> {
			JCheckBox cb = (JCheckBox)e.getSource();
			boolean isSselect = cb.isSelected();
			predecessorButton.setEnabled(isSselect);

		});
		m_predecessorCB.setEnabled(bIsEnable);
		m_advancedSetting.add( m_predecessorCB, "flowx,cell 3 0,growx");
		
		predecessorButton.addActionListener( (e)-> {
			// Shows the panel built in the constructor under the same non-empty-predecessor
			// condition.
			m_my4DScenarioEltPredecessorAndSuccessorPanel.setVisible(true);
			m_my4DScenarioEltPredecessorAndSuccessorPanel.pack();
		});
		m_advancedSetting.add( predecessorButton, "flowx,cell 4 3,growx");
	}
	@Deprecated
	private void initialPositionComponents_NOT_WORKING_ON_GROUP(boolean bIsEnable) {
		// Row 1 holds the label, the three coordinate fields with their relative labels below
		// them, and the "Localiser" button.
		JLabel initialPosLabel = new JLabel("Position Initiale:");
		initialPosLabel.setEnabled(bIsEnable);
		m_advancedSetting.add( initialPosLabel, "cell 0 1,growx");
		
		initialPositionCoordinates(bIsEnable);

		JButton initialPosVisualizationButton = new JButton("Localiser");
		// Moves the object to the typed start position so it can be seen there. The translation
		// comes from the absolute point converted to motor units, and the orientation from the
		// object's current absolute matrix.
		initialPosVisualizationButton.addActionListener( e -> {
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			IRvProject project = siteStructure.getProject();
			boolean bKeepReferenceOrientation = true;

			Matrices.Mat4f matInitialAbsolutePos = RvMatrixTransformation.createIdentityMatrix_4f();
			matInitialAbsolutePos.setTranslation(new Vectors.Vector3f( RvTransformations.realToMotor(m_initialAbsolutePosition_real)));
			IRvElement4D animatedObject = getAnimatedObject();
			if(animatedObject != null) {
				RvConfigurationManager currentProperties = animatedObject.getCurrentProperties();

				Matrices.Mat4f absoluteMtx = My4DynScenarioElement.getAbsoluteMtx_NOT_WORKING_ON_GROUP(currentProperties, animatedObject);
				Matrices.Mat3f m1 = new Matrices.Mat3f();
				absoluteMtx.getRotationScale(m1);
				// keep the object's current orientation
				matInitialAbsolutePos.setRotation(m1);

				Rvlog.logger.error("We propably have a bug here (setting the SAME matrix to all items within a group)");
				animatedObject.applyAbsoluteTransform(new Matrices.Mat4d(matInitialAbsolutePos), currentProperties, true, true);
				RvMy4DModule.locateAnimatedObjectOnViews(animatedObject);																					
				
			}
		});
		initialPosVisualizationButton.setEnabled(bIsEnable);
		m_advancedSetting.add( initialPosVisualizationButton, "flowx,cell 4 1,growx");
	}

	private void animatedObjectSection() {
		JLabel animatedObjectLabel = new JLabel("Objet:");
		m_standardSetting.add( animatedObjectLabel, "cell 0 1,growx");
		
		createAnimatedObjectComboBox();

		JButton objectVisualizationButton = new JButton("Localiser Position Originale");
		// Applies an identity relative transform against the reference properties the planning
		// keeps for the object's id. This shows the object at its reference placement, and the
		// views then locate it.
		objectVisualizationButton.addActionListener( e -> {
			IRvElement4D animatedObject = getAnimatedObject();
			if(animatedObject != null) {
				RvConfigurationManager properties = m_my4DPlanning.getAnimatedObjectReferencePropertyByID(animatedObject.id());
				Matrices.Mat4d mtx = new Matrices.Mat4d();
				mtx.setIdentity();
				animatedObject.applyRelativeTransform(mtx, properties, true, true, true);
				RvMy4DModule.locateAnimatedObjectOnViews(animatedObject);	
			}
		});
		m_standardSetting.add( objectVisualizationButton, "flowx,cell 2 1,growx");
	}
	/**
	 * Writes the widgets back into the element this panel was opened for.
	 */
	public void applySetting() {
			applySetting(m_scenarioElt);
	}
	public void applySetting(My4DynScenarioElement scenarioElt) {
		// parseDouble throws NumberFormatException for empty or non-numeric text, before anything
		// is written to the element.
		double topChronoEntered = Double.parseDouble(timeTF.getText());
		UnitOfTime timeUnit = (UnitOfTime) m_timeComboBox.getSelectedItem();
		// The typed delay is converted to default units and truncated to a whole number. For
		// example, 1.5 in a unit worth 1000 default units gives 1500.
		long topChrono = (long)UnitOfTime.ConvertToDefault(topChronoEntered, timeUnit);

		
		RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
		IRvProject project = siteStructure.getProject();

		
		String localPivotName = (String)m_localPivotNameComboBox.getSelectedItem();
		// Null when the pivot combo is empty or the name is not in the map. In that case the
		// element's pivot is left unchanged.
		RvPivot innerPivotToPlaceAtStartPosition = m_localPivotHashMap.get(localPivotName);
		if(scenarioElt != null) {
			IRvElement4D animatedObject = getAnimatedObject();
			List<My4DynScenarioElement> predecessorList = null;
			// Predecessors are passed only while the checkbox exists and is ticked; otherwise the
			// list is null.
			if(m_predecessorCB!=null && m_predecessorCB.isSelected()==true) {
				predecessorList = m_my4DScenarioEltPredecessorAndSuccessorPanel.getPredecessorList();
			}
			// Reference properties come from the planning by object id and are null when no object
			// resolves.
			RvConfigurationManager refProps_whenIdle = animatedObject != null ? m_my4DPlanning.getAnimatedObjectReferencePropertyByID(animatedObject.id()) : null;
			// An identity matrix is passed as the idle-to-start transform.
			Matrices.Mat4d matFromIdleToStart = RvMatrixTransformation.createIdentityMatrix();
			scenarioElt.applySetting_NEW(topChrono, m_nameField.getText(), m_kinematic, animatedObject, refProps_whenIdle, matFromIdleToStart, predecessorList);
			// The pivot chosen in the list becomes the element's pivot; with an empty list the
			// element keeps its own.
			if(innerPivotToPlaceAtStartPosition != null)
				scenarioElt.setPivotInner(innerPivotToPlaceAtStartPosition);
		}
		// The parent scenario is refreshed after the element changes; the parent must be a
		// My4DynScenario.
		if(scenarioElt != null)
			m_my4DPlanning.updateScenario((My4DynScenario)scenarioElt.getParent());
	}
	
	private void createPivotComboBox(boolean bIsEnable) {
		// Uses the resolved animated object, including the element's fallback. The map is not
		// cleared here because it is still empty at build time.
		List<RvPivot> localPivots = getAnimatedObject() != null ? getAnimatedObject().getPivots() : null;
		String[] localPivotNames = null;
		if(localPivots != null ) {
			localPivotNames = new String[localPivots.size()];
			for(int i = 0; i < localPivots.size(); i++) {
				RvPivot pivot =  localPivots.get(i);
				localPivotNames[i] = pivot.getName();
				m_localPivotHashMap.put(pivot.getName(), pivot);
			}
		}

		// An empty or missing pivot list gives an empty combo, and applySetting then finds no
		// pivot.
		if(localPivotNames != null && localPivotNames.length > 0)
			m_localPivotNameComboBox = new JComboBox<String>(localPivotNames);
		else
			m_localPivotNameComboBox = new JComboBox<String>();

		m_localPivotNameComboBox.setEnabled(bIsEnable);
		m_advancedSetting.add( m_localPivotNameComboBox, "cell 1 3,growx");
	}

	/**
	 * Builds the same three pieces for X, Y and Z: a field in row 1 and a relative label below it
	 * in row 2. The fields start empty when no object resolves and are refilled by
	 * fillWithExistingData.
	 */
	private void initialPositionCoordinates(boolean bIsEnable) {
		m_initialXPosTF = new JTextField();
		m_initialXPosTF.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initialXPosTF , "cell 1 1,growx");
		m_initialXPosTF.setColumns(10);
		m_initialXPosTF.setText(getAnimatedObject() != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x)+"" : "");
		// Each edit parses the field as a float, stores it in the absolute point and recomputes
		// the relative value. Text that does not parse, such as an empty field, throws inside the
		// listener. For example, 1200 against a scenario x of 1000 gives 200, shown with "+ ".
		ChangeListener cl4 = e -> {
			m_initialAbsolutePosition_real.x = Float.parseFloat(m_initialXPosTF.getText());
			m_relativePosition_real.x = m_initialAbsolutePosition_real.x - m_scenarioInitialPosition_real.x;
			m_initPosReferXToScenarioInitPos.setText("(scenarioInitialPosition_X "+(m_relativePosition_real.x >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.x)+")");

		};
		// Registered after the initial setText, so filling the field above does not run it.
		RvUtilComponent.addChangeListener(m_initialXPosTF, cl4);
		m_initPosReferXToScenarioInitPos = new JLabel("(scenarioInitialPosition_X  "+(m_relativePosition_real.x >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.x)+")");
		m_initPosReferXToScenarioInitPos.setEnabled(bIsEnable);
		m_advancedSetting.add( m_initPosReferXToScenarioInitPos, "cell 1 2,growx");
		m_initialYPosTF = new JTextField();
		m_initialYPosTF.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initialYPosTF , "cell 2 1,growx");
		m_initialYPosTF.setColumns(10);
		m_initialYPosTF.setText(getAnimatedObject() != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y)+"" : "");
		ChangeListener cl5 = e -> {
			m_initialAbsolutePosition_real.y = Float.parseFloat(m_initialYPosTF.getText());
			m_relativePosition_real.y = m_initialAbsolutePosition_real.y - m_scenarioInitialPosition_real.y;
			m_initPosReferYToScenarioInitPos.setText("(scenarioInitialPosition_Y "+(m_relativePosition_real.y >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.y)+")");
		};
		RvUtilComponent.addChangeListener(m_initialYPosTF, cl5);
		m_initPosReferYToScenarioInitPos = new JLabel("(scenarioInitialPosition_Y  "+(m_relativePosition_real.y >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.y)+")");
		m_initPosReferYToScenarioInitPos.setEnabled(bIsEnable);
		m_advancedSetting.add( m_initPosReferYToScenarioInitPos, "cell 2 2,growx");
		m_initialZPosTF = new JTextField();
		m_initialZPosTF.setEnabled(bIsEnable);
		m_advancedSetting.add(m_initialZPosTF , "cell 3 1,growx");
		m_initialZPosTF.setColumns(10);
		m_initialZPosTF.setText(getAnimatedObject() != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z)+"" : "");
		ChangeListener cl6 = e -> {
			m_initialAbsolutePosition_real.z = Float.parseFloat(m_initialZPosTF.getText());
			m_relativePosition_real.z = m_initialAbsolutePosition_real.z - m_scenarioInitialPosition_real.z;
			m_initPosReferZToScenarioInitPos.setText("(scenarioInitialPosition_Z "+(m_relativePosition_real.z >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.z)+")");
		};
		RvUtilComponent.addChangeListener(m_initialZPosTF, cl6);
		m_initPosReferZToScenarioInitPos = new JLabel("(scenarioInitialPosition_Z  "+(m_relativePosition_real.z >= 0 ? "+ " : "")+RvMy4DHelper.castInMillimiters(m_relativePosition_real.z)+")");
		m_initPosReferZToScenarioInitPos.setEnabled(bIsEnable);
		m_advancedSetting.add( m_initPosReferZToScenarioInitPos, "cell 3 2,growx");
	}
	
	private void createKinematicComboBox() {
		// The combo lists kinematic names in planning order. m_kinematic is first resolved from
		// whatever the new combo selects, which is the first name or null when the list is empty.
		List<My4DynKinematic> kinematics = m_my4DPlanning.getKinematics();
		String[] kinematicName = null;

		if(kinematics != null ) {
			kinematicName = new String[kinematics.size()];
			for(int i = 0; i < kinematics.size(); i++) {
				My4DynKinematic kinematic =  kinematics.get(i);
				kinematicName[i] = kinematic.getName();
			}
		}
		if(kinematicName != null && kinematicName.length > 0)
			m_kinematicComboBox = new JComboBox<String>(kinematicName);
		else
			m_kinematicComboBox = new JComboBox<String>();
		String kinematicSelected = (String)m_kinematicComboBox.getSelectedItem();
		m_kinematic = m_my4DPlanning.getKinematicByName(kinematicSelected);
		//Adding actionListener in order to keep in sync with the selected item in the combo box
		m_kinematicComboBox.addActionListener( e -> {
			String kinematicSelected_loc = (String)m_kinematicComboBox.getSelectedItem();
			m_kinematic = m_my4DPlanning.getKinematicByName(kinematicSelected_loc);
		});
		m_standardSetting.add( m_kinematicComboBox, "flowx,cell 1 2,growx");
	}

	private void createAnimatedObjectComboBox() {
		// One name per transformable item, in planning order; selecting a name drives the name
		// field, the position fields and the pivot list.
		List<IRvElement4D> transformableItems = m_my4DPlanning.getTransformableItemList();
		String[] transformableItemName = null;

		if(transformableItems != null ) {
			transformableItemName = new String[transformableItems.size()];
			for(int i = 0; i < transformableItems.size(); i++) {
				IRvElement4D transformableItem =  transformableItems.get(i);
				transformableItemName[i] = transformableItem.name();
			}
		}
		if(transformableItemName != null && transformableItemName.length > 0)
			m_animatedObjectComboBox = new JComboBox<String>(transformableItemName);
		else
			m_animatedObjectComboBox = new JComboBox<String>();
		m_standardSetting.add( m_animatedObjectComboBox, "flowx,cell 1 1,growx");
		//Adding actionListener in order to keep in sync with the selected item in the combo box
		m_animatedObjectComboBox.addActionListener( e -> {
			IRvElement4D animatedObject = getSelectedAnimatedObject();
			// Updating name of scenarioElt as well
			m_nameField.setText(animatedObject != null ? animatedObject.name() : "");
			// The start position is taken from the object's local-to-world translation. If the
			// object has no matrix, the previous absolute point is shown again.
			Matrices.Mat4f transformMatrix =  animatedObject != null ? animatedObject.getLocalToWorldTransformationMatrix() : null;
			
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			IRvProject project = siteStructure.getProject();

			if(transformMatrix != null) 
				m_initialAbsolutePosition_real  = project.getDataToNatif(transformMatrix.getM03(), transformMatrix.getM13(), transformMatrix.getM23(), true);
			m_initialXPosTF.setText(animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x)+"" : "");
			m_initialYPosTF.setText(animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y)+"" : "");
			m_initialZPosTF.setText(animatedObject != null ? RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z)+"" : "");
			List<RvPivot> localPivots = animatedObject != null ? animatedObject.getPivots() : null;
			String [] localPivotNames = new String[0];
			// The map is cleared and the pivot combo gets a new model, so any earlier pivot
			// selection is lost. An object with no pivots leaves the combo empty.
			m_localPivotHashMap.clear();
			if(localPivots != null ) {
				localPivotNames = new String[localPivots.size()];
				for(int i = 0; i < localPivots.size(); i++) {
					RvPivot pivot =  localPivots.get(i);
					localPivotNames[i] = pivot.getName();
					m_localPivotHashMap.put(pivot.getName(), pivot);
				}
			}
			m_localPivotNameComboBox.setModel(new DefaultComboBoxModel<String>(localPivotNames));
		});
	}

	/**
	 * Builds the French help text as HTML, with one section per group of widgets in the panel. The
	 * title is always set, so the heading is always included.
	 */
	public String getPopupDescription() {
		String title = "Aide";
		String content = "<HTML>";
		
		content+= "  <BODY>";
		if ( title != null )
			content+= "<H2><font color=\"black\">" + title + "</H2></font>";
		content+= 	"<p>\"Objet\":</p>";
		content+= 	"<p>- Sélectionner l'objet à animer.</p>";
		content+= 	"<p>- Bouton \"Localiser Position Original\":Permet de visualiser l'objet sélectionné à sa postion originale avant modification.</p>";
		content+= 	"<p></p>";

		content+= 	"<p>\"Cinématique\":</p>";
		content+= 	"<p>- Sélectionner la cinématique selon laquelle l'objet va être animé.</p>";
		content+= 	"<p>- Bouton \"Visualiser Cinématique\":Permet de visualiser la cinématique.</p>";
		content+= 	"<p></p>";

		content+= 	"<p>\"Top Chrono\":</p>";
		content+= 	"<p>- Permet de définir un départ différé de l'animation de l'objet animé</p>";
		content+= 	"<p>(Date de départ de l'objet animé : Date de départ du scénario + top chrono).</p>";
		content+= 	"<p></p>";

		content+= 	"<p>\"Position initiale\":</p>";
		content+= 	"<p>- Permet de définir la position de départ de l'objet animé</p>";
		content+= 	"<p>- Bouton \"Localiser\":Permet de visualiser l'objet sélectionné à sa position de départ.</p>";
		content+= 	"<p></p>";

		content+= 	"<p>\"Pivot\":</p>";
		content+= 	"<p>- Permet de définir le point de rotation de l'objet animé (par défaut: centre de l'objet)</p>";
		content+= 	"<p></p>";

		//end description
		content+= "  </BODY>";
		content+= "</HTML>";
		return content;
	}
	

	/**
	 * Puts every transformable item of the planning back to its reference placement by applying an
	 * identity relative transform against that item's reference properties.
	 */
	public void resetAnimatedObjectPosition() {
		List<IRvElement4D> transformableItems = m_my4DPlanning.getTransformableItemList();

		for(int i = 0; i < transformableItems.size(); i++) {
			IRvElement4D transformableItem =  transformableItems.get(i);

			RvConfigurationManager properties = m_my4DPlanning.getAnimatedObjectReferencePropertyByID(transformableItem.id());
			Matrices.Mat4d mtx = new Matrices.Mat4d();
			mtx.setIdentity();
			transformableItem.applyRelativeTransform(mtx, properties, true, true, true);
		}
	}
		
	/**
	 * Rebuilds the object list while keeping the previous selection by name. If that name is gone,
	 * the combo ignores it and keeps the new model's default. Restoring the selection fires the
	 * combo listener, which resets the name field, the positions and the pivots.
	 */
	private void updateAnimatedObjectComboBox() {
		List<IRvElement4D> transformableItems = m_my4DPlanning.getTransformableItemList();
		String[] transformableItemName = null;

		if(transformableItems != null ) {
			transformableItemName = new String[transformableItems.size()];
			for(int i = 0; i < transformableItems.size(); i++) {
				IRvElement4D transformableItem =  transformableItems.get(i);
				transformableItemName[i] = transformableItem.name();
			}
		}
		String volumeSelected = (String)m_animatedObjectComboBox.getSelectedItem();
		m_animatedObjectComboBox.setModel(new DefaultComboBoxModel<String>(transformableItemName));
		m_animatedObjectComboBox.setSelectedItem(volumeSelected);
	}
	/**
	 * Rebuilds the kinematic names while keeping the previous selection. Its action listener then
	 * resolves m_kinematic again from the restored or default name.
	 */
	private void updateKinematicComboBox() {
		
		List<My4DynKinematic> kinematics = m_my4DPlanning.getKinematics();
		String[] kinematicName = null;

		if(kinematics != null ) {
			kinematicName = new String[kinematics.size()];
			for(int i = 0; i < kinematics.size(); i++) {
				My4DynKinematic kinematic =  kinematics.get(i);
				kinematicName[i] = kinematic.getName();
			}
		}
		String kinematicSelected = (String)m_kinematicComboBox.getSelectedItem();
		m_kinematicComboBox.setModel(new DefaultComboBoxModel<String>(kinematicName));
		m_kinematicComboBox.setSelectedItem(kinematicSelected);
	}

	@Override
	public void itemModified(RvMy4DPlanningEvent e) {
		// Acts only when the modified item is the same instance as the current animated object. It
		// then reloads the absolute point and fields from that object's transformation matrix; the
		// relative labels are not recomputed.
		RvMy4DPlanning planning = (RvMy4DPlanning)e.getEventData("PLANNING");
		RvDEItem item = (RvDEItem)e.getEventData("ITEM");
		if(getAnimatedObject() == item) {
			Matrices.Mat4f transformMatrix = getAnimatedObject().getTransformationMatrix();
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			IRvProject project = siteStructure.getProject();

			m_initialAbsolutePosition_real  = project.getDataToNatif(transformMatrix.getM03(), transformMatrix.getM13(), transformMatrix.getM23(), true);
			m_initialXPosTF.setText(RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.x)+"" );
			m_initialYPosTF.setText(RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.y)+"" );
			m_initialZPosTF.setText(RvMy4DHelper.castInMillimiters(m_initialAbsolutePosition_real.z)+"" );
		}
	}


	/**
	 * This and the other planning events with empty bodies leave the panel unchanged.
	 */
	@Override
	public void planningImported(RvMy4DPlanningEvent e) {

	}
	
	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e) {

	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) {

	}


	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenarioModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenariosModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void scenarioDeleted(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e) {
		// Updating accessible kinematics
		updateKinematicComboBox();
	}

	@Override
	public void kinematicModified(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e) {
		// Updating accessible kinematics
		updateKinematicComboBox();
	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e) {
		// A new animated object only refreshes the object combo, with the current selection kept.
		updateAnimatedObjectComboBox();
	}

	@Override
	public void animatedObjectModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e) {
		updateAnimatedObjectComboBox();
	}
	
	@Override
	public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {

	}

	@Override
	public void remoteControlObjectModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
		
	}

	@Override
	public void structureModified(RvMy4DPlanningEvent e) {

	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e) {

	}


	/**
	 * The structure events with empty bodies leave the panel as it is; only
	 * scenarioModifiedTemporary reacts.
	 */
	@Override
	public void scenarioCreated(RvMy4DynScenarioStructureEvent e) {
	}


	@Override
	public void scenarioModified(RvMy4DynScenarioStructureEvent e) {
	}


	@Override
	public void scenarioDeleted(RvMy4DynScenarioStructureEvent e) {
	}


	@Override
	public void structureModified(RvMy4DynScenarioStructureEvent e) {
	}


	@Override
	public void structureModifiedLight(RvMy4DynScenarioStructureEvent e) {
	}

	@Override
	public void scenarioModifiedTemporary(RvMy4DynScenarioStructureEvent e) {
		// Keeps the relative offset and shows scenario position plus offset in the fields. For
		// example, moving the scenario x to 1300 with an offset of 200 passes 1500 to
		// castInMillimiters. The absolute point itself is not updated here.
		Points.Point3d scenarioInitialPosition = (Points.Point3d)e.getEventData("SCENARIO_INITIAL_POSITION");
		
		m_scenarioInitialPosition_real = scenarioInitialPosition;
		// absolute position = scenario initial position + relative position
		m_initialXPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.x + m_relativePosition_real.x)+"" );
		m_initialYPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.y + m_relativePosition_real.y)+"" );
		m_initialZPosTF.setText(RvMy4DHelper.castInMillimiters(m_scenarioInitialPosition_real.z + m_relativePosition_real.z)+"" );
	}

	@Override
	public void onEventItem(RvDEItemEvent e) {
		// Only SPECIFIC_DATA_MODIFIED is handled: the pivot map and combo are rebuilt. When the
		// event's item is not the current animated object, the combo and map end up empty.
		switch(e.type()) {
		case SPECIFIC_DATA_MODIFIED: {
			RvDEItem item = e.item();
			List<RvPivot> localPivots = item != null && getAnimatedObject() == item ?  item.getPivots() : null;
			String [] localPivotNames = new String[0];
			m_localPivotHashMap.clear();
			if(localPivots != null ) {
				localPivotNames = new String[localPivots.size()];
				for(int i = 0; i < localPivots.size(); i++) {
					RvPivot pivot =  localPivots.get(i);
					localPivotNames[i] = pivot.getName();
					m_localPivotHashMap.put(pivot.getName(), pivot);
				}
			}
			m_localPivotNameComboBox.setModel(new DefaultComboBoxModel<String>(localPivotNames));
		}
			break;
		default:
			break;		
		}
	
		
	}
}
