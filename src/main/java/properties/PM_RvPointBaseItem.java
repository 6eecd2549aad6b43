package properties;

/**
 * The property panel of a point item: its position, without orientation.
 */
public class PM_RvPointBaseItem extends PM_RvDEItem {
	@Override
	protected boolean isOrientable() {
		return false;
	}
}
