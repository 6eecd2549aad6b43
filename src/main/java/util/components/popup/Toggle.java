package util.components.popup;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import util.RvTranslation;

/**
 * Menu entry switching a boolean state: it shows the current state (a check mark, or one icon a
 * state) and hands the new state to its consumer when clicked.
 */
public class Toggle extends RvPopupMenuItems.Active {

	/** How the state is drawn: the icon shown for each state, null for a check mark. */
	public interface ToggleType {
		Icon getIcon(boolean bState);

		static ToggleType create(Icon iconOff, Icon iconOn) {
			return bState -> bState ? iconOn : iconOff;
		}
	}

	/** Predefined kinds of toggles. */
	public enum Types implements ToggleType {
		/** a check mark */
		DEFAULT,
		/** no mark: the text alone tells the state */
		NONE;

		@Override
		public Icon getIcon(boolean bState) {
			return null;
		}
	}

	private final RvTranslation m_textOff;
	private final RvTranslation m_textOn;
	private final Supplier<Boolean> m_status;
	private ToggleType m_checkType = Types.DEFAULT;

	private Toggle(RvTranslation textOff, RvTranslation textOn, Consumer<Boolean> whatToDoWhenToggled,
			Supplier<Boolean> howToGetCurrentStatus) {
		super(textOff, false, null, null);
		m_textOff = textOff;
		m_textOn = textOn;
		m_status = howToGetCurrentStatus;
		m_action = () -> whatToDoWhenToggled.accept(!isOn());
	}

	private Runnable m_action;

	/**
	 * @param textOff text shown while the state is false
	 * @param textOn text shown while the state is true
	 * @param whatToDoWhenToggled receives the new state
	 * @param howToGetCurrentStatus gives the current state
	 */
	public static Toggle createToggle(RvTranslation textOff, RvTranslation textOn, Consumer<Boolean> whatToDoWhenToggled,
			Supplier<Boolean> howToGetCurrentStatus) {
		return new Toggle(textOff, textOn, whatToDoWhenToggled, howToGetCurrentStatus);
	}

	/** @return this, for chaining */
	public Toggle setCheckType(ToggleType type) {
		m_checkType = type;
		return this;
	}

	public boolean isOn() {
		Boolean b = m_status.get();
		return b != null && b;
	}

	@Override
	public String getTitleTranslated() {
		RvTranslation text = isOn() ? m_textOn : m_textOff;
		return text == null ? "" : text.toString();
	}

	@Override
	public Runnable getActionWhenClicked() {
		return m_action;
	}

	@Override
	public boolean hasAction() {
		return true;
	}

	@Override
	public JComponent render() {
		boolean bOn = isOn();
		JMenuItem item = (m_checkType == Types.NONE) ? new JMenuItem(getTitleTranslated()) : new JCheckBoxMenuItem(getTitleTranslated(), bOn);
		Icon icon = m_checkType.getIcon(bOn);
		if (icon != null)
			item.setIcon(icon);
		item.setEnabled(isEnabled());
		item.addActionListener(this);
		m_latest = item;
		return item;
	}
}
