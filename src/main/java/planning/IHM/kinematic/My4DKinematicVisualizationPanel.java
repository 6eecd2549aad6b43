/*
 * Opens a window that lists the steps of one kinematic in a read-only table and shows the
 * kinematic's total duration beneath it. Each row takes the step's last translation, converted
 * from motor to real coordinates, and its angle, converted from radians to degrees. A null
 * kinematic gives a window with an empty table and a total of zero.
 */
package planning.IHM.kinematic;

import app.site.RvTransformations;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import planning.RvMy4DPlanning;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;

import tuples.Vectors.Vector3d;

/**
 * Read-only view of a kinematic: its steps with their translation (real coordinates), rotation,
 * duration and comment, and its total duration.
 */
public class My4DKinematicVisualizationPanel extends JFrame
{
	private static final long serialVersionUID = 1L;

	public My4DKinematicVisualizationPanel(RvMy4DPlanning my4DPlanning, My4DynKinematic kinematic)
	{
		super(kinematic != null ? "Cinématique " + kinematic.getName() : "Cinématique");
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Id", "X Translation", "Y Translation", "Z Translation", "Valeur Angle",
				"Axe XYZ", "Durée", "Commentaire" }, 0) {
			private static final long serialVersionUID = 1L;

			// Returning false for every cell makes the table read-only, so nothing typed into it
			// could ever be written back to the steps.
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		long duration = 0;
		if (kinematic != null)
		{
			for (My4DynKinematicElement elt : kinematic.getKinematicElementList())
			{
				Vector3d real = RvTransformations.motorToRealVector(elt.getComponentLastTranslation().x, elt.getComponentLastTranslation().y,
						elt.getComponentLastTranslation().z);
				model.addRow(new Object[] { elt.getId(), real.x, real.y, real.z, Math.toDegrees(elt.getAngleValue()), elt.getRotationAxisType(),
						RvMy4DHelper.getDurationSmartString(elt.getDuration()), elt.getComment() });
			}
			// The total comes from the kinematic's own compileKinematicDuration, not from adding
			// up the rows shown here. It stays 0 when kinematic is null.
			duration = kinematic.compileKinematicDuration();
		}
		getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
		getContentPane().add(new JLabel("Durée totale : " + RvMy4DHelper.getDurationSmartString(duration)), BorderLayout.SOUTH);
		setSize(700, 300);
		setLocationRelativeTo(null);
	}
}
