package util.components;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.PM_MeasurementDescriptor;
import properties.RvConstraints;
import properties.RvMeasurementPropertyEditor;
import properties.TypeField;
import util.RvTranslation;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.units.IRvUnit;
import util.units.RvMeasurement;

/**
 * Static helpers shared by the program's Swing components: enabling whole panels, borders, layout
 * constraints, colours and small listeners.
 */
public class RvUtilComponent {

	/** foreground of a label in its normal state, as recorded by setDefaultForegroundColor */
	private static Color s_defaultForeground = UIManager.getColor("Label.foreground");

	private RvUtilComponent() {
	}

	/** Enables or disables the component and, for a container, every component inside it. */
	public static void setEnabledPropagate(Component component, boolean bEnabled) {
		component.setEnabled(bEnabled);
		if (component instanceof Container container) {
			for (Component child : container.getComponents())
				setEnabledPropagate(child, bEnabled);
		}
	}

	/**
	 * Same as setEnabledPropagate, but the components of the class excluded (when given) keep their
	 * state, such as the radio buttons that choose which panel is enabled.
	 */
	public static void setEnabledPropagate(Component component, boolean bEnabled, Class<?> excluded) {
		if (excluded == null || !excluded.isInstance(component))
			component.setEnabled(bEnabled);
		if (component instanceof Container container) {
			for (Component child : container.getComponents())
				setEnabledPropagate(child, bEnabled, excluded);
		}
	}

	/**
	 * Same as setEnabledPropagate, but a component whose tooltip is set keeps it readable: its
	 * tooltip stays registered while it is disabled.
	 */
	public static void setEnabledPropagateCheckTip(Container container, boolean bEnabled) {
		for (Component child : container.getComponents()) {
			child.setEnabled(bEnabled);
			if (child instanceof JComponent jChild && jChild.getToolTipText() != null)
				jChild.setToolTipText(jChild.getToolTipText());
			if (child instanceof Container sub)
				setEnabledPropagateCheckTip(sub, bEnabled);
		}
		container.setEnabled(bEnabled);
	}

	/** A text field follows bEditable; any other component is enabled or disabled. */
	public static void setEditable(Component component, boolean bEditable) {
		if (component instanceof JTextComponent text)
			text.setEditable(bEditable);
		else if (component != null)
			component.setEnabled(bEditable);
	}

	/**
	 * Shows the component in the state given: ENABLED editable, READ_ONLY shown but not editable
	 * (a text can still be selected), DISABLED greyed out, HIDDEN not shown; UNKNOWN leaves it as
	 * it is.
	 */
	public static void setEditable(JComponent component, IProperty.EditableState state) {
		if (component == null || state == null || state == IProperty.EditableState.UNKNOWN)
			return;
		component.setVisible(state != IProperty.EditableState.HIDDEN);
		if (component instanceof JTextComponent text) {
			text.setEditable(state == IProperty.EditableState.ENABLED);
			text.setEnabled(state != IProperty.EditableState.DISABLED);
		} else
			component.setEnabled(state == IProperty.EditableState.ENABLED);
	}

	/** Calls listener on every change of the text of the component, after the document's notification (so that it may set the text). */
	public static void addChangeListener(JTextComponent text, ChangeListener listener) {
		addChangeListener(text, listener, false);
	}

	/**
	 * Calls listener on every change of the text, also after the component's document is replaced.
	 * 
	 * @param bCoalesce true to fire once, later on the event thread, for the removal and insertion
	 *            that a setText makes
	 */
	public static void addChangeListener(JTextComponent text, ChangeListener listener, boolean bCoalesce) {
		DocumentListener docListener = new DocumentListener() {
			private int m_lastChange = 0;
			private int m_lastNotified = 0;

			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				if (!bCoalesce) {
					SwingUtilities.invokeLater(() -> listener.stateChanged(new ChangeEvent(text)));
					return;
				}
				m_lastChange++;
				SwingUtilities.invokeLater(() -> {
					if (m_lastNotified != m_lastChange) {
						m_lastNotified = m_lastChange;
						listener.stateChanged(new ChangeEvent(text));
					}
				});
			}
		};
		text.addPropertyChangeListener("document", e -> {
			if (e.getOldValue() instanceof Document oldDoc)
				oldDoc.removeDocumentListener(docListener);
			if (e.getNewValue() instanceof Document newDoc)
				newDoc.addDocumentListener(docListener);
			docListener.changedUpdate(null);
		});
		Document doc = text.getDocument();
		if (doc != null)
			doc.addDocumentListener(docListener);
	}

	/** Sends event to every ChangeListener of the list, the last added first. */
	public static void fireStateChanged(EventListenerList listenerList, ChangeEvent event) {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class)
				((ChangeListener) listeners[i + 1]).stateChanged(event);
		}
	}

	/** Titled line border whose line and title take the given colour. */
	public static TitledBorder createTitledColorBorder(Color color, String sTitle) {
		TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color), sTitle);
		border.setTitleColor(color);
		return border;
	}

	/** Titled line border of the given colour and thickness; the title is the translation of its key. */
	public static TitledBorder createCustomTitledBorder(String sTitleKey, Color color, int iThickness, Font font) {
		TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(color, iThickness),
				RvTranslation.getString(sTitleKey));
		border.setTitleFont(font);
		border.setTitleColor(color);
		return border;
	}

	/** Constraints of a two-column form: labels on the left column, fields filling the right one. */
	public static GridBagConstraints createGbc(int x, int y) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = (x == 0) ? GridBagConstraints.WEST : GridBagConstraints.EAST;
		gbc.fill = (x == 0) ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, x == 0 ? 0 : 5, 5, 0);
		gbc.weightx = (x == 0) ? 0.1 : 1.0;
		gbc.weighty = 1.0;
		return gbc;
	}

	/** Gives the button its text, icon (of size pixels) and tooltip. */
	public static void prepareButton(String sText, String sIconPath, int size, String sTooltip, AbstractButton button) {
		button.setText(sText);
		button.setIcon(RvIconHelper.setImageIcon(sIconPath, size));
		button.setToolTipText(sTooltip);
	}

	/** Shows the path's folder when the label is clicked, with a hand cursor over it. */
	public static void addLinkTo(Component parent, JLabel label, Path path) {
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.setForeground(hyperLinkColor());
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Path folder = path.toFile().isDirectory() ? path : path.getParent();
				try {
					Desktop.getDesktop().open(folder.toFile());
				} catch (IOException | UnsupportedOperationException | IllegalArgumentException ex) {
					Rvlog.logger.error("can't open " + folder + " : " + ex.getMessage());
					JOptionPane.showMessageDialog(parent, folder.toString());
				}
			}
		});
	}

	/** Shows the progress, in percent, on the window's task bar entry where the system has one. */
	public static void setProgressTaskBar(Window window, Float fPercent) {
		if (window == null || fPercent == null || !Taskbar.isTaskbarSupported())
			return;
		Taskbar taskbar = Taskbar.getTaskbar();
		if (taskbar.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW))
			taskbar.setWindowProgressValue(window, Math.round(fPercent));
	}

	public static Color hyperLinkColor() {
		return new Color(0, 102, 204);
	}

	/** The colour with the given channel raised to its maximum, e.g. green with blue gives a readable cyan-green. */
	public static Color highlight(Color color, RvUtilImage.CHANNEL channel) {
		return switch (channel) {
			case RED -> new Color(255, color.getGreen(), color.getBlue(), color.getAlpha());
			case GREEN -> new Color(color.getRed(), 255, color.getBlue(), color.getAlpha());
			case BLUE -> new Color(color.getRed(), color.getGreen(), 255, color.getAlpha());
			default -> color;
		};
	}

	/** Records the current look and feel's label foreground as the colour of stage 0. */
	public static void setDefaultForegroundColor() {
		s_defaultForeground = UIManager.getColor("Label.foreground");
	}

	/** Colours the component by severity: 0 normal, 1 warning (orange), 2 and above error (red). */
	public static void setColorStage(JComponent component, int iStage) {
		Color color = switch (iStage) {
			case 0 -> s_defaultForeground != null ? s_defaultForeground : Color.BLACK;
			case 1 -> new Color(230, 140, 0);
			default -> Color.RED;
		};
		component.setForeground(color);
	}

	/** Label on the left, field filling the rest. */
	public static RvConstraints.Mig getMigLabel() {
		return new RvConstraints.Mig();
	}

	/** Label above a field that takes several rows. */
	public static RvConstraints.Mig getMigTall() {
		return new RvConstraints.Mig("fillx, wrap 1", "[grow, fill]", "[][60px:80px:, grow, fill]");
	}

	/** Two components side by side, each taking half. */
	public static RvConstraints.Mig getSideBySide() {
		return new RvConstraints.Mig("fillx, ins 0", "[50%, fill][50%, fill]", "[]");
	}

	/** Two components side by side inside a section, with no outer insets and a small gap. */
	public static RvConstraints.Mig getTwoSideBySideInterior() {
		return new RvConstraints.Mig("fillx, ins 0, gap 4", "[50%, grow, fill][50%, grow, fill]", "[]");
	}

	/** The row of visual toggle buttons of the property panel. */
	public static RvConstraints.Mig getPMToggleMigLabel() {
		return new RvConstraints.Mig("flowx, ins 0, gap 2", "[]", "[]");
	}

	/** The check boxes of the property panel, two a row. */
	public static RvConstraints.Mig getPMCheckBoxMigLayout() {
		return new RvConstraints.Mig("fillx, wrap 2, ins 0", "[50%, fill][50%, fill]", "[]");
	}

	/**
	 * An editor of one measurement, on its own value: the caller reads it back with
	 * getValueFromGUI().
	 * 
	 * @param type the measure's kind (LENGTH, ANGLE...)
	 * @param unit the unit in which the value is given and shown
	 * @param value the initial value in that unit
	 * @param sName the name of the edited property
	 * @param caption the label shown before the field, or null for none
	 */
	public static RvMeasurementPropertyEditor createMeasurementEditor(TypeField type, IRvUnit unit, float value, String sName,
			RvTranslation caption) {
		MeasurementHolder holder = new MeasurementHolder(new RvMeasurement<>(unit, value));
		IProperty prop = IRvPropertyProvider.createSimpleReadWrite(type, sName, (MeasurementHolder h) -> h.m_value,
				(MeasurementHolder h, RvMeasurement<?> v) -> h.m_value = v, h -> IProperty.EditableState.ENABLED);
		holder.m_property = prop;
		return new RvMeasurementPropertyEditor(new PM_MeasurementDescriptor(caption, prop, holder, getMigLabel()));
	}

	/** Provider of the single measurement edited by createMeasurementEditor. */
	private static class MeasurementHolder implements IRvPropertyProvider {
		private RvMeasurement<?> m_value;
		private IProperty m_property;

		MeasurementHolder(RvMeasurement<?> value) {
			m_value = value;
		}

		@Override
		public String contextDependentType() {
			return "Measurement";
		}

		@Override
		public Stream<IProperty> getAllPropertiesStream() {
			return Stream.of(m_property);
		}
	}
}
