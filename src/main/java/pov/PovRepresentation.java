package pov;

import org.jogamp.java3d.BranchGroup;

/**
 * The representation of a station in a 3D view: the branch group attached to the scene graph,
 * and whether it shows the live coloured point cloud (EPC).
 */
public abstract class PovRepresentation {

	/** whether a new representation starts with the live coloured point cloud */
	public static boolean DEFAULT_LIVE_EPC = false;

	/** highest number of mipmap tiles a setting may ask for */
	public static int MAX_MIPMAPVALUE = 64;

	/** the branch group attached to the scene graph */
	public final BranchGroup root = new BranchGroup();

	protected boolean m_bWithLiveEPC = DEFAULT_LIVE_EPC;

	protected PovRepresentation() {
		root.setCapability(BranchGroup.ALLOW_DETACH);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	}

	public boolean isWithLiveEPC() { return m_bWithLiveEPC; }

	public void setWithLiveEPC(boolean bWithLiveEPC) { m_bWithLiveEPC = bWithLiveEPC; }
}
