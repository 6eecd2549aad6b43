/*
 * Builds a Swing panel for one InputBinding, with one sub-panel per gesture in the binding. Mouse
 * gestures get a MouseGesturePanel that receives the change callback and is tracked in a list; any
 * other gesture type gets an untracked label. The constructor builds these panels, then calls d2g
 * on them; g2d is the matching call across the same tracked list.
 */
package preferences;

import input.IGesture;
import input.InputBinding;
import input.MouseGesture;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

public class BindingPanel extends JPanel
{
	private static final long		serialVersionUID	= -4990050625432588048L;
	@Nullable
	protected final Runnable		m_onChanged;
	@NotNull
	protected final InputBinding	m_binding;
	/**
	 * Holds only MouseGesturePanel entries, so d2g and g2d never reach the label panels made for
	 * other gesture types.
	 */
	List<MouseGesturePanel>			m_gesturePanels		= new ArrayList<>();

	public InputBinding getBinding()
	{
		return m_binding;
	}

	public List<MouseGesturePanel> getGesturePanels()
	{
		// Returns the field itself, so callers share and can change this panel's own list.
		return m_gesturePanels;
	}

	public BindingPanel(@NotNull final InputBinding binding, @Nullable final Runnable onChanged)
	{
		// A single fill-width column with wrap 1 stacks each gesture panel on its own row.
		super(new MigLayout("wrap 1, ins 0", "[grow, fill]", "[]"));
		m_binding = Objects.requireNonNull(binding);
		m_onChanged = onChanged;

		setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), ""));
		setToolTipText(m_binding.getTooltip().toString());
		createBindingPanels();

		// The boolean from d2g is ignored here.
		d2g();
	}

	protected final void createBindingPanels()
	{
		m_gesturePanels.clear();
		final int numGestures = m_binding.getGestures().size();
		for (int i = 0; i < m_binding.getGestures().size(); ++i)
		{
			final IGesture g = m_binding.getGestures().get(i);
			// A binding captioned "Pan" with two gestures gives "Pan (1)" and "Pan (2)"; with one
			// gesture it stays "Pan".
			String s = m_binding.getCaption().toString();
			// Number the captions when the binding has several gestures
			if (numGestures > 1)
				s += " (" + (i + 1) + ")";

			add(createPanelGesture(g, s));
		}
	}

	@NotNull
	protected final JPanel createPanelGesture(@NotNull final IGesture g, @NotNull final String sCaption)
	{
		if (g instanceof MouseGesture mg)
		{
			final MouseGesturePanel mp = new MouseGesturePanel(mg, sCaption, m_onChanged);
			m_gesturePanels.add(mp);
			return mp;
		}

		final JPanel panel = new JPanel();
		panel.add(new JLabel(sCaption + ": Unknown Gesture Type"));
		return panel;
	}

	// Calls d2g on every gesture panel; stops and returns false at the first failure
	public final boolean d2g()
	{
		// With no tracked panels the loop is skipped and the result is true.
		for (final var gp : m_gesturePanels)
			if (!gp.d2g())
				return false;
		return true;
	}

	// Calls g2d on every gesture panel; stops and returns false at the first failure
	public final boolean g2d()
	{
		for (final var gp : m_gesturePanels)
			if (!gp.g2d())
				return false;
		return true;
	}
}
