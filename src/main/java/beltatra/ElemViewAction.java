package beltatra;

import util.RvTranslation;

/**
 * What a view entry of the contextual menu does to the chosen elements, in each view. UNKNOWN is
 * no user action.
 */
public enum ElemViewAction {
	UNKNOWN(null),
	LOCATE("icons/contextmenu/locate_3D.png"),
	SHOW("icons/contextmenu/view_on.png"),
	HIDE("icons/contextmenu/view_off.png"),
	ISOLATE("icons/contextmenu/vue3D_on.png");

	private final String m_sIcon;

	ElemViewAction(String sIcon) {
		m_sIcon = sIcon;
	}

	/** @return the title of the action's sub-menu */
	public RvTranslation caption() {
		return new RvTranslation("ElemViewAction." + name());
	}

	/** @return the path of the action's icon */
	public String getIcon() {
		return m_sIcon;
	}
}
