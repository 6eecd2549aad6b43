package planning.helper;

/**
 * Something that describes itself in the help popup of the planning panels (HTML text).
 */
public interface IRvPopupProvider
{
	public String getPopupDescription();
}
