/*
 * Edits a 3x3 rotation matrix as three axis vectors, each shown in its own vector editor next to a
 * combo box that picks that axis's precedence. Provider values go through providerToGUI and are
 * split into columns for the vector editors. Axis edits come back through setValue, which rebuilds
 * the matrix in setAxis using the shared precedences, sends it to the provider and refreshes the
 * other columns. Precedences live in one static PrecedenceManager, so all instances share them.
 * createComponent fills the arrays that informGUI, setValue and setAxisPrecedence index, so it
 * must run before them.
 */
package properties;

import app.deitem.RvDEItem.ItemProperty;
import app.site.RvTransformations;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import object.misc.RvTrihedronItem;
import object.misc.RvTrihedronItem.TrihedronProperty;

import org.jogamp.vecmath.Tuple3d;

import properties.IProperty.EditableState;
import properties.RvConstraints.Mig;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvCartesianSystem.AxisPrecedence;
import util.geom.RvCartesianSystem.PrecedenceManager;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvAxesPropertyEditor extends RvPropertyEditor<Mat3f> implements IRvPropertyProvider
{
	/**
	 * Only MATRIX3 descriptors pass the constructor check.
	 */
	private static final List<TypeField> acceptedTypes = RvUtil.listOf(TypeField.MATRIX3);
	JPanel m_panelMain;
	/**
	 * Index i is the axis: 0 is X (U), 1 is Y (V), 2 is Z (W); filled by createComponent.
	 */
	JComboBox<AxisPrecedence> [] m_vPrecedents;
	RvVectorPropertyEditor [] m_vVectors;
	/**
	 * Created once by createTool and handed to each of the three vector editors.
	 */
	private ToolAxes m_axisManipulator = null;
	/**
	 * Static, so a precedence chosen in one axes editor is seen by every other one.
	 */
	private static PrecedenceManager s_vAxesPrecedence = new PrecedenceManager();
	
	/** @return the panel which makes up the overall display of the axes editor.
	 * <p>This is all of the GUI elements. */
	public JPanel getMainPanel() { return m_panelMain; }

	@Override public String contextDependentType() { return "Axes Editor"; }

	protected RvAxesPropertyEditor(AbstractFieldDescriptor desc)
	{
		super(desc);
		// Any descriptor type other than MATRIX3 is rejected before the tool is built.
		if (!acceptedTypes.contains(desc.getType()))
			throw new IllegalArgumentException("Axes editors can only edit matrix4 values.");
		createTool();
	}
	
	@Override protected JComponent createComponent()
	{
		m_panelMain = new JPanel();
		m_vVectors = new RvVectorPropertyEditor[3];
		m_vPrecedents = new JComboBox[3];
		Mig mig, migSub;
		// One layout description, from which each row's sub-panel constructs its own layout.
		migSub = new Mig("ins 0, ", "[shrink][grow, fill][shrink][shrink][shrink]", "[]"); // label axis precedence
		for (int i = 0; i < 3; i++)
		{
			JPanel panelSub = new JPanel();
			panelSub.setLayout(migSub.construct());
			IProperty propAxis;
			// Trihedron providers get their own axis properties, so editability checks and the
			// child editors use the trihedron enum.
			if (getProvider() instanceof RvTrihedronItem)
			{
				propAxis = (i==0) ? TrihedronProperty.CS_AXISX
						: (i==1) ? TrihedronProperty.CS_AXISY : TrihedronProperty.CS_AXISZ;
			}
			else
			{
				propAxis = (i==0) ? ItemProperty.AXISX
						: (i==1) ? ItemProperty.AXISY : ItemProperty.AXISZ;
			}
			String sKey = "PM_RvDEItem.ttc.axis";
			m_vPrecedents[i] = new JComboBox<AxisPrecedence>();
			for (AxisPrecedence axis : AxisPrecedence.values()) m_vPrecedents[i].addItem(axis);
			// The combo is enabled only when the provider reports ENABLED for this axis; a null
			// context is passed.
			EditableState editable = getProvider().isPropertyEditable(propAxis, null);
			m_vPrecedents[i].setEnabled(editable == EditableState.ENABLED);
			// The initial selection comes from the shared static state, not from this editor's
			// provider.
			m_vPrecedents[i].setSelectedItem(s_vAxesPrecedence.getPrecedence(i));
			m_vPrecedents[i].setToolTipText(RvTranslation.getString("RvPointPanel.axesPrecedence.tooltip"));
			
			// The key gets the axis index appended, e.g. "PM_RvDEItem.ttc.axis0" for X.
			JLabel lbl = new JLabel("<html><b>" + RvTranslation.getString(sKey + i) + "</b></html>");
			lbl.setToolTipText(new RvTranslation(sKey + i).getTooltip().toString());
			// Colour label depending on axes
			switch (i)
			{
				case 0: lbl.setForeground(Color.RED); break;
				case 1: lbl.setForeground(RvUtilComponent.highlight(Color.GREEN, RvUtilImage.CHANNEL.BLUE)); break;
				default: lbl.setForeground(Color.BLUE);
			}
			panelSub.add(lbl);
			panelSub.add(m_vPrecedents[i]);
			m_panelMain.add(panelSub);
			
			// This editor is the descriptor's provider, so the child vector editor reads and
			// writes through getValue and setValue below.
			PM_FieldDescriptor desc = new PM_FieldDescriptor(RvTranslation.EMPTY, propAxis, this);
			m_vVectors[i] = new RvVectorPropertyEditor(desc, m_axisManipulator, panelSub);
			m_panelMain.add(m_vVectors[i].getComponent());
		}
		// Listeners are added only after the combos are filled and selected, so building them does
		// not call setAxisPrecedence.
		createComboEvents();
		mig = new Mig("ins 0, wrap 1", "[grow, fill]", "[][][]"); // wrap so that we have 3 rows
		m_panelMain.setLayout(mig.construct());
		return m_panelMain;
	}
	
	protected void createComboEvents()
	{
		// Each listener passes true, so picking a precedence also updates the combo and vector
		// editor of the axis that held it before.
		m_vPrecedents[0].addActionListener( new ActionListener()
		{ @Override public void actionPerformed(ActionEvent e)
		{
			setAxisPrecedence(RvCartesianSystem.AxisIndex.U,
				(AxisPrecedence) m_vPrecedents[0].getSelectedItem(), true);
		}});
		m_vPrecedents[1].addActionListener( new ActionListener()
		{ @Override public void actionPerformed(ActionEvent e)
		{
			setAxisPrecedence(RvCartesianSystem.AxisIndex.V,
				(AxisPrecedence) m_vPrecedents[1].getSelectedItem(), true);
		}});
		m_vPrecedents[2].addActionListener( new ActionListener()
		{ @Override public void actionPerformed(ActionEvent e)
		{
			setAxisPrecedence(RvCartesianSystem.AxisIndex.W,
				(AxisPrecedence) m_vPrecedents[2].getSelectedItem(), true);
		}});
	}
	
	@Override public JPanel getComponent() { return (JPanel) super.getComponent(); }
	
	@Override protected void updateComponent(PropertyEvent event)
	{
		super.updateComponent(event);
		// Re-reads the matrix from the provider and pushes it into the GUI after the base update.
		acceptFromProvider(getTypedValueFromProvider());
	}
	
	@Override Mat3f providerToGUI(Mat3f fromProvider)
	{
		// A missing matrix is logged and returned as null.
		if (fromProvider == null)
		{
			Rvlog.logger.error(getClass() + "." + getProperty() + " is not a valid matrix: " + fromProvider);
			return null;
		}
		switch (getType())
		{
		// The same conversion with the same flag is used in both directions.
		case MATRIX3: return RvTransformations.motorToRealMajor(fromProvider, true);
		default: Rvlog.logger.error("Can't handle this yet."); return fromProvider;
		}
	}
	
	@Override Mat3f GUIToProvider(Mat3f matFromGUI)
	{
		switch (getType())
		{
		case MATRIX3: return RvTransformations.motorToRealMajor(matFromGUI, true);
		default: Rvlog.logger.error("Can't handle this yet."); return matFromGUI;
		}
	}
	
	@Override protected Mat3f getTypedValueFromProvider()
	{
		// Anything that is not a Mat3f, including null, yields null.
		Object fromProvider = getValueDirectFromProvider();
		if (fromProvider instanceof Mat3f)
			return (Mat3f) fromProvider;
		return null;
	}

	@Override
	public void informGUI(Mat3f matFromProvider)
	{
		for (int i = 0; i < 3 ; i++)
		{
			// Column i is axis i; each vector editor converts its column through its own
			// providerToGUI.
			Vector3d v = RvMatrixTransformation.getColumn(i, matFromProvider);
			m_vVectors[i].informGUI(m_vVectors[i].providerToGUI(v));
		}
	}

	@Override
	public Mat3f getValueFromGUI()
	{
		Mat3f mat = new Mat3f();
		for (int i = 0; i < 3; i++)
		{
			// Rebuilds the matrix column by column from the real coordinates each vector editor
			// shows.
			mat.setColumn(i, new Vector3f(m_vVectors[i].getComponent().getRealPointCoordinates()));
		}
		return mat;
	}

	public void createTool()
	{
		// Only the first call creates the tool, which starts on the U axis.
		if (m_axisManipulator != null) return;
		RvCartesianSystem.AxisIndex index = RvCartesianSystem.AxisIndex.U;
		m_axisManipulator = new ToolAxes(index);
	}

	@Override public Stream<IProperty> getAllPropertiesStream()
	{
		// Both enums are offered because the axis properties used depend on whether the provider
		// is a trihedron.
		return Stream.concat( Stream.of( ItemProperty.values() ),
			Stream.of( TrihedronProperty.values() ));
	}

	@Override
	public Object getValue(IProperty prop)
	{
		// The matrix is read and converted on every call, so returned columns follow the
		// provider's current value.
		Mat3f mat = getTypedValueFromProvider();
		Mat3f matReal = providerToGUI(mat); // from motor to real, from provider to GUI
		Vector3f vec = new Vector3f();
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem!= null)
		{
			switch (propItem)
			{
				case AXISX:
					matReal.getColumn(0, vec); return vec;
				case AXISY:
					matReal.getColumn(1, vec); return vec;
				case AXISZ:
					matReal.getColumn(2, vec); return vec;
				case AXISX_PRECEDENCE:
					return getAxisPrecedence(RvCartesianSystem.AxisIndex.U);
				case AXISY_PRECEDENCE:
					return getAxisPrecedence(RvCartesianSystem.AxisIndex.V);
				case AXISZ_PRECEDENCE:
					return getAxisPrecedence(RvCartesianSystem.AxisIndex.W);
				default:
					break; // below
			}
		}
		TrihedronProperty propTri = prop.as(TrihedronProperty.class);
		if (propTri != null)
		{
			switch (propTri)
			{
				case CS_AXISX:
					matReal.getColumn(0, vec); return vec;
				case CS_AXISY:
					matReal.getColumn(1, vec); return vec;
				case CS_AXISZ:
					matReal.getColumn(2, vec); return vec;
				default:
					break; // below
			}
		}
		// An unknown property is logged and gets a zero vector.
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
		return vec;
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld)
	{
		ItemProperty propPoint = prop.as(ItemProperty.class);
		if (propPoint != null)
		{
			// The raw provider matrix is passed on; setAxis converts it itself.
			Mat3f matFromItem = (Mat3f) getValueDirectFromProvider();
			switch (propPoint)
			{
			case AXISX: case AXISY: case AXISZ:
				if (newValue instanceof Tuple3d)
				{
					// Maps AXISX, AXISY and AXISZ to U, V and W for RvCartesianSystem.
					RvCartesianSystem.AxisIndex eAxis = (prop == ItemProperty.AXISX) ? RvCartesianSystem.AxisIndex.U
						: (prop == ItemProperty.AXISY) ? RvCartesianSystem.AxisIndex.V
							: RvCartesianSystem.AxisIndex.W;
					setAxis(eAxis, newValue, propPoint, matFromItem);
				}
				else Rvlog.logger.warn(MessageFormat.format("axes wants a Tuple3d, was given {0}",
					prop.getClass().getSimpleName()));
				break;
			case AXISX_PRECEDENCE:
				setAxisPrecedence(RvCartesianSystem.AxisIndex.U, (AxisPrecedence) newValue, bInformWorld);
				break;
			case AXISY_PRECEDENCE:
				setAxisPrecedence(RvCartesianSystem.AxisIndex.V, (RvCartesianSystem.AxisPrecedence) newValue, bInformWorld);
				break;
			case AXISZ_PRECEDENCE:
				setAxisPrecedence(RvCartesianSystem.AxisIndex.W, (RvCartesianSystem.AxisPrecedence) newValue, bInformWorld);
				break;
			// ROTATION only refreshes the three vector editors from the raw provider columns;
			// nothing is written back.
			case ROTATION: // changing the whole rotation value => update the displayed axes
				for (int i=0; i<3; i++)
					m_vVectors[i].acceptFromProvider(RvMatrixTransformation.getColumn(i, matFromItem));
				break;
			default:
				Rvlog.logger.warn(MessageFormat.format("unknown axes property : {0}", prop));
				return false;
			}
			return true;
		}
		TrihedronProperty propTri = prop.as(TrihedronProperty.class);
		if (propTri != null)
		{
			Mat3f matFromItem = (Mat3f) getValueDirectFromProvider();
			// Trihedron properties other than the three axes fall to default and still return
			// true.
			switch (propTri)
			{
			case CS_AXISX: case CS_AXISY: case CS_AXISZ:
				if (newValue instanceof Tuple3d)
				{
					RvCartesianSystem.AxisIndex eAxis = (prop == TrihedronProperty.CS_AXISX) ? RvCartesianSystem.AxisIndex.U
						: (prop == TrihedronProperty.CS_AXISY) ? RvCartesianSystem.AxisIndex.V
							: RvCartesianSystem.AxisIndex.W;
					setAxis(eAxis, newValue, propPoint, matFromItem);
				}
				else
				{
					Rvlog.logger.warn(MessageFormat.format("axes wants a Tuple3d, was given {0}",
						prop.getClass().getSimpleName()));
					return false;
				}
				break;
			default:
				break;
			}
			return true;
		}
		Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
		return false;
	}

	private void setAxis(RvCartesianSystem.AxisIndex iAxis, Object newValue, IProperty propPoint, Mat3f matFromItem)
	{
		// A 4x4 matrix is built because RvCartesianSystem.setAxis works on Mat4f; the rotation is
		// copied in and out around it.
		Mat4f mat4 = new Mat4f();
		Mat3f matMajor = providerToGUI(matFromItem);
		RvMatrixTransformation.copyRotation(mat4, matMajor); // into 4x4
		Vector3f vNew = new Vector3f((Tuple3d) newValue);
		// The new vector, the axis index and the shared precedences go to
		// RvCartesianSystem.setAxis, which updates mat4 before it is copied back.
		RvCartesianSystem.setAxis(vNew, iAxis, s_vAxesPrecedence.getPrecedences(), mat4);
		RvMatrixTransformation.copyRotation(matMajor, mat4); // back to 3x3
		// The provider receives the whole recomputed matrix, not just the edited column.
		informProvider(matMajor);
		// The editor of the edited axis keeps its value; the other columns, possibly changed by
		// setAxis, are pushed into their editors. The checks compare against ItemProperty
		// constants.
		if (propPoint != ItemProperty.AXISX)
			m_vVectors[0].acceptFromProvider(RvMatrixTransformation.getColumn(0, matMajor));
		if (propPoint != ItemProperty.AXISY)
			m_vVectors[1].acceptFromProvider(RvMatrixTransformation.getColumn(1, matMajor));
		if (propPoint != ItemProperty.AXISZ)
			m_vVectors[2].acceptFromProvider(RvMatrixTransformation.getColumn(2, matMajor));
	}

	@Override
	public EditableState isPropertyEditable(IProperty prop, Object context)
	{
		// The provider's answer wins when it is not ENABLED; non-axis properties are otherwise
		// enabled, and an axis whose precedence is TERTIARY is disabled.
		RvCartesianSystem.AxisIndex eAxis = RvUtilGeom.whichAxis(prop);
		EditableState editProv = getProvider().isPropertyEditable(prop, context);
		if (editProv != EditableState.ENABLED)
			return editProv;
		if (eAxis == null) return EditableState.ENABLED;
		// if axis is auto, disable editing of this axis
		return (getAxisPrecedence(eAxis) == AxisPrecedence.TERTIARY) ? EditableState.DISABLED : EditableState.ENABLED;
	}

	public RvCartesianSystem.AxisPrecedence getAxisPrecedence(RvCartesianSystem.AxisIndex iAxis)
	{
		return s_vAxesPrecedence.getPrecedence(iAxis);
	}
	
	private void setAxisPrecedence(RvCartesianSystem.AxisIndex iAxis, RvCartesianSystem.AxisPrecedence newValue, boolean bInformWorld)
	{
		// The returned int is the index of the axis that held newValue before, and it indexes the
		// arrays below; the shared state changes even when bInformWorld is false.
		int iOld = s_vAxesPrecedence.setAxisPrecedence(iAxis, newValue);
		if (!bInformWorld) return;
		// setSelectedIndex uses the enum ordinal, which matches the combo items because they were
		// added in AxisPrecedence.values() order.
		m_vPrecedents[iOld].setSelectedIndex(s_vAxesPrecedence.getPrecedence(iOld).ordinal());
		m_vPrecedents[iAxis.ordinal()].setSelectedIndex(newValue.ordinal());
		// Both affected vector editors are refreshed with a null event.
		m_vVectors[iOld].updateComponent(null);
		m_vVectors[iAxis.ordinal()].updateComponent(null);
	}
}
