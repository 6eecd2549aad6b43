/*
 * Builds a small Swing panel that moves or turns the selected element by a fixed step. Three
 * grouped toggle buttons pick the axis, and a measurement editor in the middle holds the step as a
 * length or an angle. The left and right arrow buttons apply the step with sign -1 or +1. The step
 * is converted to metres or radians and passed, with an axis taken from the current manipulator's
 * pivot frame, to the manipulator; the manager's matrix is then applied to the element. A caption
 * shows the step and axis and is refreshed on axis, editor and unit changes; unit changes also
 * rebuild the editor.
 */
package components.spinner;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import properties.RvMeasureSpinner;
import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import system.MySurveyConfiguration;

import tuples.Vectors;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.geom.RvCartesianSystem;
import util.logging.Rvlog;
import util.units.DimensionUniverse;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfAngle;
import util.units.UnitOfLength;

/**
 * Classe pour le comportement des spinner
 */
public class IncrementSpinner extends JPanel
{

	private static final long	serialVersionUID	= 1L;

	/**
	 * Holds three rows: the axis buttons, the arrows around the editor, and the caption.
	 */
	private JPanel				contentPanel;
	/**
	 * Set while check_modifiedoptions notifies listeners, so a listener that calls back into it
	 * does not start a second round of notifications.
	 */
	private boolean				selfmodified		= false;

	/**
	 * applyTransform switches on exactly these strings, and updateLabel strips the "AXIS " prefix
	 * so the caption shows only the letter.
	 */
	public static final String	AXIS_X					= "AXIS X";
	public static final String	AXIS_Y					= "AXIS Y";
	public static final String	AXIS_Z					= "AXIS Z";

	public static final int		SPINNER_TRANSLATION_TYPE	= 1;
	public static final int		SPINNER_ROTATION_TYPE		= 2;

	/**
	 * Starts at X to match m_btnX, which the constructor preselects.
	 */
	private String				concernedAxis			= AXIS_X;
	private int					m_spinnertype			= SPINNER_TRANSLATION_TYPE;

	/**
	 * Supplies the current manipulator to applyTransform.
	 */
	private RvAppState			appState				= null;

	// --------------------------------------------------------------------------------------------------------

	private final EventListenerList	m_listeners	= new EventListenerList();

	/**
	 * Listeners are stored under the SpinnerListener.class key, and the add, remove and get
	 * methods all use that same key.
	 */
	public void addListener(SpinnerListener listener)
	{
		m_listeners.add(SpinnerListener.class, listener);
	}

	public void removeListener(SpinnerListener listener)
	{
		m_listeners.remove(SpinnerListener.class, listener);
	}

	public SpinnerListener[] getListeners()
	{
		return m_listeners.getListeners(SpinnerListener.class);
	}

	/**
	 * Read from the configuration when the instance is created; only this getter and setter touch
	 * it.
	 */
	private RvConfiguration.MetricUnits					m_units	= MySurveyConfiguration.get_currentUnits();

	public RvConfiguration.MetricUnits get_units()
	{
		return m_units;
	}

	public void set_units(RvConfiguration.MetricUnits _units)
	{
		m_units = _units;
	}

	/**
	 * Reads the editor in whatever unit it shows and converts to metres for TRANSLATE or radians
	 * for ROTATE, so applyTransform gets a unit-free number; for example, 50 cm becomes 0.5.
	 */
	public Double get_spinnerValue()
	{
		RvMeasurement<?> m = m_editor.getValueFromGUI();
		switch (actionType)
		{
			case TRANSLATE:
			{
				m = m.convertTo(UnitOfLength.METRE);
			}
				break;
			// With no break of its own, the radian conversion runs on into the empty default
			// branch and leaves through its break.
			case ROTATE:
			{
				m = m.convertTo(UnitOfAngle.RADIAN);

			}
			default:
			{

			}
				break;
		}
		return m != null ? m.doubleValue() : null;
	}

	/**
	 * Always 1.0, because nothing in this class assigns it.
	 */
	public double get_incrementValueFromCaret()
	{
		return m_incrementValue;
	}

	/**
	 * Left and right inset of the two arrow buttons.
	 */
	private int				btnMargin			= 1;
	private double			m_incrementValue	= 1.D;

	private JPanel				m_panel;
	private JToggleButton	m_btnX;
	private JToggleButton	m_btnY;
	private JToggleButton	m_btnZ;

	/**
	 * The group makes X, Y and Z mutually exclusive; each button's listener only records its axis
	 * and refreshes the caption.
	 */
	private final ButtonGroup	buttonGroup		= new ButtonGroup();
	private JPanel				m_panel1;
	private JLabel				m_labelInfo;

	

	/**
	 * The whole build runs inside one try, so any failure is logged at debug level and leaves the
	 * panel partly built.
	 */
	public IncrementSpinner(final RvAppState appState, String title, int deviation, int value, 
			final RvEditMode.ActionType actType)
	{
		setBorder(null);
		actionType = actType;
		this.appState = appState;
		try
		{

			contentPanel = new JPanel();
			setLayout(new MigLayout("ins 0", "[350.00,grow]", "[grow]"));
			setPreferredSize(new Dimension(140, 86));
			contentPanel.setLayout(new MigLayout("ins 0", "[][57.00,grow][]", "[][grow][grow]"));
			add(contentPanel, "cell 0 0,grow");


			this.btn_left = new JButton("");
			btn_left.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "arrowblueleft16.png", 16));
			btn_left.setMargin(new Insets(0, btnMargin, 0, btnMargin));
			btn_left.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Left arrow: the step is applied with sign -1.
					applyTransform(-1);
				}
			});
			this.m_panel = new JPanel();
		
			contentPanel.add(m_panel, "cell 0 0 3 1,grow");
			m_panel.setLayout(new MigLayout("ins 0", "[::30px][grow][]", "[]"));
			m_btnX = new JToggleButton("");
			
			// X starts selected, and concernedAxis is set to match.
			m_btnX.setSelected(true);
			concernedAxis = AXIS_X;
			buttonGroup.add(m_btnX);
			String path = "icons/components/coord_24/";
			m_btnX.setIcon(RvIconHelper.setImageIcon(path, "x_grey.png",24));
			m_btnX.setSelectedIcon(RvIconHelper.setImageIcon(path, "x_red.png",24));
			m_btnX.setToolTipText("axe X");
			m_btnX.setMargin(new Insets(0, 0, 0, 0));
			m_btnX.setBorderPainted(false);

			m_btnX.setOpaque(true);
			m_btnX.setContentAreaFilled(false);
			m_btnX.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					concernedAxis = AXIS_X;

					updateLabel();
				}
			});
			m_panel.add(m_btnX,"cell 0 0,alignx center,growy");
			m_btnY = new JToggleButton("");
			buttonGroup.add(m_btnY);
			m_btnY.setIcon(RvIconHelper.setImageIcon(path, "y_grey.png",24));
			m_btnY.setSelectedIcon(RvIconHelper.setImageIcon(path, "y_green.png",24));

			m_btnY.setToolTipText("axe Y");
			m_btnY.setMargin(new Insets(0, 0, 0, 0));
			m_btnY.setBorderPainted(false);
			m_btnY.setFocusPainted(true);
			m_btnY.setOpaque(true);
			m_btnY.setContentAreaFilled(false);
			m_btnY.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					concernedAxis = AXIS_Y;

					updateLabel();

				}
			});
			m_panel.add(this.m_btnY,"cell 1 0,alignx center");

			m_btnZ = new JToggleButton("");
			buttonGroup.add(m_btnZ);
			m_btnZ.setIcon(RvIconHelper.setImageIcon(path, "z_grey.png",24));
			m_btnZ.setSelectedIcon(RvIconHelper.setImageIcon(path, "z_blue.png",24));
			m_btnZ.setToolTipText("axe Z");
			m_btnZ.setMargin(new Insets(0, 0, 0, 0));
			m_btnZ.setBorderPainted(false);
			m_btnZ.setFocusPainted(true);
			m_btnZ.setOpaque(true);
			m_btnZ.setContentAreaFilled(false);
			m_btnZ.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					concernedAxis = AXIS_Z;

					updateLabel();

				}
			});
			m_panel.add(this.m_btnZ,"cell 2 0,alignx center");
			contentPanel.add(btn_left, "cell 0 1,grow");

			{
				RvSelectionManager.getSelectedItem();
				// Creates the editor with an initial value of 1 in the current unit, filling the
				// middle cell between the arrows.
				createMeasurementEditor(1);
			}

			btn_right = new JButton("");
			btn_right.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Right arrow: the step is applied with sign +1.
					applyTransform(1);
				}
			});
			btn_right.setMargin(new Insets(0, btnMargin, 0, btnMargin));
			btn_right.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "arrowblueright16.png", 16));
			contentPanel.add(btn_right, "cell 2 1,grow");
			this.m_panel1 = new JPanel();
		
			contentPanel.add(m_panel1, "cell 0 2 3 1,growx,aligny center");
			m_panel1.setLayout(new MigLayout("ins 0", "[54px,grow]", "[14px]"));
			m_labelInfo = new JLabel("");
			m_panel1.add(m_labelInfo, "cell 0 0,alignx center,aligny center");
	
			// Length and angle unit changes both rebuild the editor through the two-argument
			// updateLabel, whatever this spinner's action type.
			RvUtilUnits.observe(this::updateLabel, DimensionUniverse.LENGTH.getMeasurables());
			RvUtilUnits.observe(this::updateLabel, DimensionUniverse.ANGLE.getMeasurables());

			
			// Needs m_editor and m_labelInfo to exist, so it runs last.
			updateLabel();

		} catch (Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}

	}

	/**
	 * Rewrites every JTextField that is a direct child of the editor's sub-component with the
	 * value converted to the current unit; more deeply nested fields are not reached.
	 */
	public void updateUnit(Observable obs, Object value)
	{

		for (Component cpt : m_editor.getSubComp().getComponents())
		{
			if (cpt instanceof JTextField)
			{

				((JTextField) cpt).setText(m_editor.getValueFromGUI().toCurrent().prettyPrint());

			}
		}

	}

	/**
	 * Rebuilds the editor seeded with the old value converted to the new unit. For example, 2 m
	 * after a switch to centimetres seeds 200; the value passes through a float.
	 */
	public void updateLabel(Observable obs, Object value)
	{
		contentPanel.remove(m_editor.getComponent());
		createMeasurementEditor(m_editor.getValueFromGUI().toCurrent().floatValue());
		updateLabel();
	}

	/**
	 * The fixed actionType picks a length or angle editor, and for any other type m_editor stays
	 * as it was. Each call also registers updateUnit for the matching dimension. The sub-component
	 * is cast to RvMeasureSpinner so that its change listener keeps the caption in step with typed
	 * values.
	 */
	private void createMeasurementEditor(float val)
	{
		if (actionType == RvEditMode.ActionType.TRANSLATE)
		{
			m_editor = RvUtilComponent.createMeasurementEditor(TypeField.LENGTH, UnitOfLength.current(), val, "LENGTH", null);
			RvUtilUnits.observe(this::updateUnit, DimensionUniverse.LENGTH.getMeasurables());

		}
		else if (actionType == RvEditMode.ActionType.ROTATE)
		{
			m_editor = RvUtilComponent.createMeasurementEditor(TypeField.ANGLE, UnitOfAngle.current(), val, "ANGLE", null);
			RvUtilUnits.observe(this::updateUnit, DimensionUniverse.ANGLE.getMeasurables());

		}

		((RvMeasureSpinner) m_editor.getSubComp()).addChangeListener(new ChangeListener()
		{

			@Override
			public void stateChanged(ChangeEvent e)
			{
				updateLabel();

			}
		});
		contentPanel.add(m_editor.getSubComp(), "cell 1 1, grow");
	}

	/**
	 * The tooltip key comes from the global edit context's action type, not this spinner's; other
	 * types get a placeholder key.
	 */
	public void updateLabel()
	{

		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		String s;

		switch (editContextManager.actionType)
		{
			case TRANSLATE:
				s = "IncrementSpinner.ttc.TranslationTooltip";
				break;
			case ROTATE:
				s = "IncrementSpinner.ttc.RotationTooltip";
				break;
			default:
				s = "What ?";
		}
		String tooltipKey = s;

		RvMeasurement<?> measure = m_editor.getValueFromGUI();

		// Yields, for example, "-/+ 1 m <translated axe> X".
		String format = "-/+ %s " + Translation.getString("IncrementSpinner.ttc.axe") + " %s";
		String axis = concernedAxis.replace("AXIS ", "");
		String text = String.format(format, measure.toCurrent().prettyPrint(), axis);
		m_labelInfo.setText(text);
		// The tooltip text is built from that key with the editor unit's name.
		RvTranslation tooltip = new RvTranslation(tooltipKey, ((IRvUnit) measure.getUnit()).name());
		setToolTipText(tooltip.toString());

	}

	/**
	 * Returns the formatted text field of a default spinner editor; any other editor type is
	 * reported on stderr and gives null.
	 */
	public JFormattedTextField getTextField(JSpinner spinner)
	{
		JComponent editor = spinner.getEditor();
		if (editor instanceof JSpinner.DefaultEditor)
		{
			return ((JSpinner.DefaultEditor) editor).getTextField();
		}
		else
		{
			System.err.println("Unexpected editor type: " + spinner.getEditor().getClass() + " isn't a descendant of DefaultEditor");
			return null;
		}
	}

	/**
	 * Replaced on every unit change, so a reference held elsewhere can point to an editor that has
	 * been removed.
	 */
	public RvMeasurementPropertyEditor	m_editor;
	/**
	 * Fixed at construction and used for the editor kind and unit conversion; applyTransform reads
	 * the edit context's type instead.
	 */
	private final RvEditMode.ActionType actionType;

	private JButton						btn_right;

	private JButton						btn_left;

	/**
	 * Returns without effect when there is no manipulator, manager or selected element, when the
	 * context is DEFAULT, when the axis is unknown, when the element refuses the action, or when
	 * there is no value.
	 */
	public void applyTransform(int sens)
	{	
		RvManipulator manipulator = appState.getCurrentManipulator();
		if(manipulator == null) return;
		RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();
		if(manipulatorManager == null) return;
		
		final RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		
		RvDEElement element = RvSelectionManager.getSelectedElement();
		if(element == null) return;
		Rvlog.logger.debug("contextmanager node : "+element.name());
		Rvlog.logger.debug("selected item : "+(RvSelectionManager.getSelectedItem()!=null?RvSelectionManager.getSelectedItem().getName():""));
	
		// This local shadows the field, so the check below uses the edit context's current type.
		RvEditMode.ActionType actionType = editContextManager.actionType;
		if(actionType == RvEditMode.ActionType.DEFAULT)
			return;
		
		RvCartesianSystem cartesian = manipulator.getPivotCartesian();
		Vectors.Vector3d axis = null;
		// X maps to the pivot X axis negated, Y to the pivot Z axis, and Z to the pivot Y axis.
		switch(concernedAxis)
		{
			case IncrementSpinner.AXIS_X : axis = new Vectors.Vector3d(cartesian.axisX()); axis.negate(); break;
			case IncrementSpinner.AXIS_Y : axis = new Vectors.Vector3d(cartesian.axisZ()); break;
			case IncrementSpinner.AXIS_Z : axis = new Vectors.Vector3d(cartesian.axisY()); break;
		}
		if(axis == null)
			return;
		
		// check capability
		if(element.allowsActionType(actionType, null) == false)
		     return;
		// For example, a 0.5 m step with the left button gives -0.5.
		Double val = this.get_spinnerValue();
		if(val == null)
			return;
				
		// Must run before getTransformation. The matrix is then read from the manager once
		// getTransformation has run and is applied to the element.
		manipulator.ensureActionInitialized(element, actionType, editContextManager.mouseEvent);
		
		manipulator.getTransformation(element, 
				 axis,
				 val*sens, 
				 manipulatorManager);
		
		RvManipulator.applyMatrix(element, manipulatorManager.getMatrix(), true);
	}

	/**
	 * verification de modification que lors la saisie de l'utilisateur
	 */
	private void check_modifiedoptions()
	{

		try
		{

			// Skipped while a notification is already in progress.
			if (!selfmodified)
			{

				selfmodified = true;

				SpinnerEvent event = null;

				for (SpinnerListener listener : getListeners())
				{
					// One event is created lazily and shared by all listeners; none is created if
					// no listener is registered.
					if (event == null)
					{
						event = new SpinnerEvent(this);
					}
					listener.fieldsModified(event);
				}
			}
		} catch (Exception e)
		{
			
			Rvlog.logger.error("Error " + e.getMessage());
		}

		// Cleared outside the try, so an exception from a listener cannot leave the guard set.
		selfmodified = false;

	}
}
