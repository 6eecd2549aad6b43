/*
 * A modal dialog shows X, Y and Z displacement fields, then either rotation fields (FREE) or a
 * coordinate system combo and a unit combo (EXPORT). In FREE mode OK builds a matrix with
 * readTransformation and applies it to the element; in both modes OK records OK_OPTION and
 * disposes the dialog. Cancel or closing the window leaves CANCEL_OPTION. Because the dialog is
 * application-modal, the caller reads getLastCloseOperation and the read* getters once setVisible
 * returns.
 */
package tools;

import IO.Dialog_Import;

import algo.IRvElement4D;

import app.project.RvProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.units.UnitOfLength;

/**
 * Moves an element by a displacement and rotations about the X, Y and Z axes (FREE), or reads the
 * coordinate system, unit and displacement of an export (EXPORT).
 */
public class Dialog_Transformation extends JDialog {

	private static final long serialVersionUID = 1L;

	/** What the dialog is opened for. */
	public enum OpenModes {
		/** The element is moved when the dialog is confirmed. */
		FREE,
		/** The values are only read back by the export dialog. */
		EXPORT
	}

	private final IRvElement4D m_element;
	private final OpenModes m_mode;

	/**
	 * Index 0, 1 and 2 hold X, Y and Z, and each starts at "0", so a dialog confirmed untouched
	 * gives no displacement.
	 */
	private final JTextField[] m_tfDisplacement = { new JTextField("0", 10), new JTextField("0", 10), new JTextField("0", 10) };
	/**
	 * These fields hold degrees. They are not added to the panel in EXPORT mode, so there they
	 * keep "0" and add no rotation if readTransformation is called.
	 */
	private final JTextField[] m_tfRotation = { new JTextField("0", 10), new JTextField("0", 10), new JTextField("0", 10) };
	private final JComboBox<IRvCoordinateSystem> m_cmbCS;
	private final JComboBox<UnitOfLength> m_cmbUnits = new JComboBox<>(new DefaultComboBoxModel<>(UnitOfLength.values()));

	/** JOptionPane.OK_OPTION once confirmed, CANCEL_OPTION otherwise. */
	private int m_lastCloseOperation = JOptionPane.CANCEL_OPTION;

	public Dialog_Transformation(Window parent, IRvElement4D element, RvProject project, OpenModes mode) {
		super(parent, RvTranslation.getString("Dialog_Transformation.ttc.title"), Dialog.ModalityType.APPLICATION_MODAL);
		m_element = element;
		m_mode = mode;
		m_cmbCS = Dialog_Import.createComboCS();
		// Metre is preselected so that readDestUnit has a value even if the user never opens the
		// combo.
		m_cmbUnits.setSelectedItem(UnitOfLength.METRE);

		// The first column holds the row labels and the three growing columns line up with the X,
		// Y and Z headers.
		JPanel fields = new JPanel(new MigLayout("", "[][grow,fill][grow,fill][grow,fill]", "[]"));
		fields.add(new JLabel(""));
		fields.add(new JLabel("X"));
		fields.add(new JLabel("Y"));
		fields.add(new JLabel("Z"), "wrap");
		fields.add(new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.displacement")));
		for (JTextField tf : m_tfDisplacement)
			fields.add(tf);
		if (mode == OpenModes.FREE) {
			fields.add(new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.rotationDeg")), "newline");
			for (JTextField tf : m_tfRotation)
				fields.add(tf);
		} else {
			fields.add(new JLabel(RvTranslation.getString("Export_Dialog.ttc.coordSys")), "newline");
			// "span 3" stretches the combo across all three value columns, under X, Y and Z.
			fields.add(m_cmbCS, "span 3");
			fields.add(new JLabel(RvTranslation.getString("Export_Dialog.ttc.Unites")), "newline");
			fields.add(m_cmbUnits, "span 3");
		}

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOk = new JButton(RvTranslation.getString("Base.OK"));
		btnOk.addActionListener(e -> onOk());
		JButton btnCancel = new JButton(RvTranslation.getString("Base.CANCEL"));
		// Cancel skips onOk, so m_lastCloseOperation stays CANCEL_OPTION.
		btnCancel.addActionListener(e -> dispose());
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter triggers OK through the default button.
		getRootPane().setDefaultButton(btnOk);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	private void onOk() {
		// Only FREE mode moves the element; EXPORT only records the confirmation, and a null
		// element is skipped.
		if (m_mode == OpenModes.FREE && m_element != null) {
			Matrices.Mat4d mtx = readTransformation();
			m_element.applyRelativeTransform(mtx, m_element.getCurrentProperties(), false, true, false);
		}
		// This is set before dispose, so the caller sees OK_OPTION as soon as the modal dialog
		// returns.
		m_lastCloseOperation = JOptionPane.OK_OPTION;
		dispose();
	}

	/** @return the move of the fields: the rotations about X, then Y, then Z, then the displacement. */
	public Matrices.Mat4d readTransformation() {
		Matrices.Mat4d rotX = RvMatrixTransformation.getIdentity4d();
		// Degrees are converted to radians; for example, 90 becomes π/2.
		rotX.rotX(Math.toRadians(read(m_tfRotation[0])));
		Matrices.Mat4d rotY = RvMatrixTransformation.getIdentity4d();
		rotY.rotY(Math.toRadians(read(m_tfRotation[1])));
		Matrices.Mat4d rotZ = RvMatrixTransformation.getIdentity4d();
		rotZ.rotZ(Math.toRadians(read(m_tfRotation[2])));
		Vectors.Vector3d disp = readDisplacementReal();
		Matrices.Mat4d translation = RvMatrixTransformation.getIdentity4d();
		RvMatrixTransformation.setTranslation(translation, new Points.Point3d(disp.x, disp.y, disp.z));
		// The factors are passed with the translation first and rotX last; the method comment
		// reads this as rotating about X, then Y, then Z, and then displacing.
		return RvMatrixTransformation.prod(translation, rotZ, rotY, rotX);
	}

	/** Unreadable values count as 0. */
	private static double read(JTextField tf) {
		try {
			// Commas become points and spaces are trimmed, so " 1,5 " reads 1.5; empty or
			// non-numeric text falls to the catch and counts as 0.
			return Double.parseDouble(tf.getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Vectors.Vector3d readDisplacementReal() {
		return new Vectors.Vector3d(read(m_tfDisplacement[0]), read(m_tfDisplacement[1]), read(m_tfDisplacement[2]));
	}

	public void setDisplacementReal(Vectors.Vector3d vDisp) {
		// Double.toString writes text such as "2.0", which read parses back to the same value.
		m_tfDisplacement[0].setText(Double.toString(vDisp.x));
		m_tfDisplacement[1].setText(Double.toString(vDisp.y));
		m_tfDisplacement[2].setText(Double.toString(vDisp.z));
	}

	public IRvCoordinateSystem readDestCS() {
		// Returns null when nothing is selected in the combo.
		return (IRvCoordinateSystem) m_cmbCS.getSelectedItem();
	}

	public void setDestCS(IRvCoordinateSystem cs) {
		m_cmbCS.setSelectedItem(cs);
	}

	public UnitOfLength readDestUnit() {
		return (UnitOfLength) m_cmbUnits.getSelectedItem();
	}

	public void setDestUnit(UnitOfLength unit) {
		m_cmbUnits.setSelectedItem(unit);
	}

	/** @return JOptionPane.OK_OPTION when the dialog was confirmed, CANCEL_OPTION otherwise. */
	public int getLastCloseOperation() {
		return m_lastCloseOperation;
	}
}
