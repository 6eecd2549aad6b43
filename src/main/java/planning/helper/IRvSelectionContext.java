package planning.helper;

/**
 * What a planning panel hovers and selects during one drawing or hit-test pass.
 */
public interface IRvSelectionContext
{
	/** Forgets what is hovered, before a new pass. */
	public void clear();
}
