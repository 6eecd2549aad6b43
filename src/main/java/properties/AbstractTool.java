package properties;

import org.jogamp.java3d.BranchGroup;

/**
 * A helper drawn in the 3D views beside the scene while a property is being edited.
 */
public abstract class AbstractTool {

	/**
	 * @return the branch group that draws the tool, or null when there is nothing to draw.
	 */
	public abstract BranchGroup createBG();
}
