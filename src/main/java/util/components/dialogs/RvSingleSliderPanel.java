/*
 * A labeled slider paired with either a combo box of strings, where the slider position is the
 * item index, or a number spinner, with the two kept in sync both ways. The slider is the source
 * of truth: its change listener updates the paired control, records m_value and sends a
 * "changeValue" ActionEvent to registered listeners when the value really changes. m_interacting
 * stops changes from echoing back and forth between the controls, and m_stopEvents silences
 * notifications during setValueQuiet. The label is placed at row 0, the paired control at cell 1
 * 0, and the slider on row 1 spanning both columns.
 */
package util.components.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import properties.RvConstraints;

public class RvSingleSliderPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private JSlider m_slider;
	private JSpinner m_spinner;
	private JLabel m_label;
	/**
	 * m_interacting is set while one control writes into another, so the resulting event doesn't
	 * write back; m_stopEvents is set only inside setValueQuiet.
	 */
	private boolean m_interacting, m_stopEvents;
	/**
	 * The last value seen; listeners fire only when the slider moves to a different value.
	 */
	private int m_value;

	private JComboBox<String> m_combo;
	private JComponent m_secondaryComponent;

	private final List<ActionListener> m_listeners = new ArrayList<>();

	public RvSingleSliderPanel(final String title, final String[] values, int initValue) {

		// The range is 0 to length-1, so the slider position equals the combo index; for example
		// {"a","b","c"} gives a 0..2 slider.
		init(title, 0, values.length - 1, initValue);

		m_combo = new JComboBox<>(values);
		m_combo.setSelectedIndex(initValue);
		m_combo.addActionListener(e -> {
			final int newValue = m_combo.getSelectedIndex();
			// m_interacting stops the slider listener from selecting the same item back into the
			// combo.
			if (newValue < values.length && newValue >= 0
					&& !m_interacting) {
				m_interacting = true;
				m_slider.setValue(newValue);
				m_interacting = false;
			}
		});

		// Pour être d'une largeur raisonnable.
		String longest = "";
		for (String str : values) {
			if (str.length() > longest.length()) {
				longest = str;
			}
		}

		// Sizing uses the longest entry plus seven spaces, so the width doesn't depend on which
		// item is selected.
		m_combo.setPrototypeDisplayValue(longest + "       ");

		m_spinner = null;

		add(m_combo, "cell 1 0");
		m_secondaryComponent = m_combo;
	}

	public RvSingleSliderPanel(final String title, final int min, final int max, int initValue) {
		init(title, min, max, initValue);
		// Uses the clamped m_value instead of initValue, because SpinnerNumberModel rejects a
		// starting value outside min..max.
		SpinnerNumberModel model = new SpinnerNumberModel(m_value, min, max, 1);
		m_spinner = new JSpinner(model);
		m_spinner.addChangeListener(e -> {

			int newValue = (Integer) m_spinner.getValue();
			// Checks m_stopEvents, not m_interacting, so during setValueQuiet the spinner doesn't
			// drive the slider; when the slider drives the spinner, this writes back the equal
			// value, which the slider ignores.
			if (newValue <= max && newValue >= min && !m_stopEvents) {
				m_interacting = true;
				m_slider.setValue(newValue);
				m_interacting = false;
			}
		});
		m_spinner.setAlignmentY(0.5f);

		m_combo = null;
		add(m_spinner, "cell 1 0");
		m_secondaryComponent = m_spinner;
	}

	/**
	 * Clamps the initial value into range, for example min 0, max 10 and 15 gives 10.
	 */
	private void init(final String title, int min, int max, int value) {
		final RvSingleSliderPanel mySelf = this;
		if (value > max) {
			value = max;
		}

		if (value < min) {
			value = min;
		}

		m_value = value;

		m_slider = new JSlider(min, max, value);
		m_slider.addChangeListener(e -> {
			int newValue = m_slider.getValue();

			// Skipped when the change came from the paired control, which already holds the value.
			if (!m_interacting) {

				m_interacting = true;

				if (m_spinner != null) {
					m_spinner.setValue(newValue);
				}

				if (m_combo != null) {
					m_combo.setSelectedIndex(newValue);
				}

				m_interacting = false;

			}

			// Runs regardless of m_interacting, so changes made from the combo or spinner still
			// reach listeners; the new value is passed as the event's modifiers field.
			if (newValue != m_value) {
				m_value = newValue;
				if (!m_stopEvents && m_listeners.size() > 0) {
					ActionEvent event = new ActionEvent(mySelf, 0, "changeValue", newValue);
					for (ActionListener l : m_listeners) {
						l.actionPerformed(event);
					}
				}
			}

		});

		m_label = new JLabel(title);

		RvConstraints.Mig mgr = new RvConstraints.Mig("fillx", "[][align right]", "[][]");
		setLayout(mgr.construct());
		add(m_label);
		add(m_slider, "growx, cell 0 1 2 1");

	}

	@Override
	public void setEnabled(final boolean value) {
		super.setEnabled(value);
		// Whichever control the constructor created, combo or spinner.
		m_secondaryComponent.setEnabled(value);
		m_slider.setEnabled(value);
		m_label.setEnabled(value);

	}

	public Integer getMinValue() {
		return m_slider.getMinimum();
	}

	public Integer getMaxValue() {
		return m_slider.getMaximum();
	}

	public Integer getValue() {
		return m_value;
	}

	/*
	 * Fixe la nouvelle valeur sans appel d'event Action.
	 */
	public void setValueQuiet(final int value) {
		// Notifications are silenced, but the slider listener still updates m_value, so later
		// changes are compared against the quietly set value.
		m_stopEvents = true;

		if (m_spinner != null) {
			m_spinner.setValue(value);
		}

		if (m_combo != null) {
			m_combo.setSelectedIndex(value);
		}

		m_slider.setValue(value);

		m_stopEvents = false;
	}

	public void setValue(final int value) {
		// Goes through the slider listener, so the paired control is synced and listeners are
		// notified if the value changes.
		m_slider.setValue(value);
	}

	public void setMaxValue(final int value) {
		// Changes only the slider's range; the spinner model or combo items keep their own limits.
		m_slider.setMaximum(value);
	}

	public void setMinValue(final int value) {
		m_slider.setMinimum(value);
	}

	public void addActionListener(final ActionListener l) {
		// A listener added twice is notified once.
		if (!m_listeners.contains(l)) {
			m_listeners.add(l);
		}
	}

	public void removeActionListener(final ActionListener l) {
		m_listeners.remove(l);
	}

}
