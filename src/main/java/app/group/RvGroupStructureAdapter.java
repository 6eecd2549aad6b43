package app.group;

/**
 * Group structure listener that ignores every event; subclasses override what they need.
 */
public class RvGroupStructureAdapter implements RvGroupStructureListener
{
	@Override
	public void onEventGroup(RvGroupStructureEvent e) { }
}
