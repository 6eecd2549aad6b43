package view.threed;

/**
 * Called by the 3D canvas in each phase of its rendering loop. A listener returns true while it
 * still needs frames (an animation, a movement, pending work), so the canvas keeps rendering.
 */
public interface RvCanvas3DRenderListener {

	enum Phases {
		PRE_RENDER,
		POST_RENDER,
		POST_SWAP
	}

	boolean onRenderPhase(Phases phase);
}
