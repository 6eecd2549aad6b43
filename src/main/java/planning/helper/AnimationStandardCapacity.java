package planning.helper;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The widgets that edit one driving capacity of an animated object (see
 * {@link RvMy4DHelper#drivingCapacities}).
 */
public class AnimationStandardCapacity
{
	public String name;
	public JCheckBox enableCB;
	public JCheckBox constraintCB;
	public JTextField minTF;
	public JTextField maxTF;
	public JTextField stepTF;
}
