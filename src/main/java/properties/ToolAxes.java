package properties;

import java.awt.Color;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;

import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;

/**
 * The axis being edited by a vector editor, drawn from the origin along its direction in the
 * color of the axis (U red, V green, W blue).
 */
public class ToolAxes extends AbstractTool {
	private final RvCartesianSystem.AxisIndex m_axis;
	private final Vector3d m_direction = new Vector3d();

	public ToolAxes(RvCartesianSystem.AxisIndex axis) {
		m_axis = axis;
	}

	public RvCartesianSystem.AxisIndex getAxis() {
		return m_axis;
	}

	/**
	 * Follows the direction that the editor shows.
	 */
	public void setDirection(org.jogamp.vecmath.Tuple3d direction) {
		m_direction.set(direction);
	}

	@Override
	public BranchGroup createBG() {
		if (m_direction.lengthSquared() == 0)
			return null;
		Color color = switch (m_axis) {
			case U -> Color.RED;
			case V -> Color.GREEN;
			default -> Color.BLUE;
		};
		LineArray line = new LineArray(2, GeometryArray.COORDINATES);
		line.setCoordinate(0, new Point3d());
		line.setCoordinate(1, new Point3d(m_direction));
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(new Color3f(color.getRGBColorComponents(null)), ColoringAttributes.FASTEST));
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.addChild(new Shape3D(line, app));
		return bg;
	}
}
