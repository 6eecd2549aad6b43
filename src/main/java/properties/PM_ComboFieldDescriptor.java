package properties;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import util.RvTranslation;
import util.components.ButtonFeatures;

/**
 * Describes a property chosen among given values in a combo box, paired with a toggle button.
 *
 * @param <T> the values
 */
public class PM_ComboFieldDescriptor<T> extends PM_TogglePairDescriptor {
	private final Supplier<T[]> m_choices;
	private final Function<T, String> m_convertor;

	/**
	 * @param choices gives the values to choose from
	 * @param convertor gives the text shown for a value
	 */
	public PM_ComboFieldDescriptor(RvTranslation caption, IProperty prop, IProperty propToggle, IRvPropertyProvider provider, Supplier<T[]> choices,
			ButtonFeatures ftButton, Function<T, String> convertor, RvConstraints constraints) {
		super(caption, prop, propToggle, provider, constraints, ftButton);
		m_choices = choices;
		m_convertor = convertor;
	}

	@Override
	public RvPropertyEditor<?> getEditor() {
		return new ComboEditor();
	}

	/**
	 * The caption, the combo box of the choices and the toggle button.
	 */
	private class ComboEditor extends RvLabelAndPropertyEditor<T> {
		private JComboBox<T> m_combo;

		ComboEditor() {
			super(PM_ComboFieldDescriptor.this);
		}

		@SuppressWarnings("unchecked")
		@Override
		public JComponent getSubComp() {
			if (m_combo == null) {
				m_combo = new JComboBox<>(m_choices.get());
				m_combo.setRenderer(new DefaultListCellRenderer() {
					private static final long serialVersionUID = 1L;

					@Override
					public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected,
							boolean cellHasFocus) {
						String s = (value == null) ? "" : m_convertor.apply((T) value);
						return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
					}
				});
				m_combo.addActionListener(e -> informProvider());
				listenToMouseEventsFrom(m_combo);
			}
			return m_combo;
		}

		@Override
		protected void updateComponent(PropertyEvent arg) {
			super.updateComponent(arg);
			accept(get());
		}

		@Override
		protected void informGUI(T t) {
			getSubComp();
			if (!Objects.equals(m_combo.getSelectedItem(), t))
				m_combo.setSelectedItem(t);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected T getTypedValueFromProvider() {
			return (T) getValueDirectFromProvider();
		}

		@SuppressWarnings("unchecked")
		@Override
		public T getValueFromGUI() {
			getSubComp();
			return (T) m_combo.getSelectedItem();
		}
	}
}
