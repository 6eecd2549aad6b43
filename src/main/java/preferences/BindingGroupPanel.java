/*
 * Titled group that shows one BindingPanel per input binding and flags mouse gestures bound more
 * than once anywhere in the group. Each BindingPanel gets a wrapped callback that runs the
 * caller's optional callback and then re-checks duplicates. d2g and g2d forward to every child in
 * list order.
 */
package preferences;

import input.InputBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import rv3D.NotNull;
import rv3D.Nullable;

public class BindingGroupPanel extends JPanel
{
	private static final long serialVersionUID = -7592507716837883231L;
	@NotNull
	private final List<BindingPanel> m_bindingPanels = new ArrayList<>();
	@NotNull
	private final List<InputBinding> m_bindingGroup;
	@Nullable
	private final Runnable m_onChanged;

	public BindingGroupPanel(@NotNull List<InputBinding> bindingGroup, @NotNull String sTitle, @Nullable Runnable onChanged)
	{
		super(new MigLayout("wrap 1", "[grow, fill]", "[]"));
		m_bindingGroup = Objects.requireNonNull(bindingGroup);
		// The wrapper runs the caller's callback first and then onChanged, so duplicate flags
		// refresh on every change.
		m_onChanged = () -> {
			// tricky : we inject our action also in the listeners
			if (onChanged != null) {
				onChanged.run();
			}
			onChanged();
		};

		setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), sTitle));
		createBindingPanels();
	}

	protected final void createBindingPanels()
	{
		for (InputBinding b : m_bindingGroup) {
			// Once there is at least one binding, this layout without insets replaces the
			// constructor's layout; an empty group keeps the constructor's layout.
			setLayout(new MigLayout("wrap 1, ins 0", "[grow, fill]", "[]"));
			this.add(createPanelBinding(b));
		}
	}

	private JPanel createPanelBinding(@NotNull InputBinding b)
	{
		BindingPanel bp = new BindingPanel(b, m_onChanged);
		m_bindingPanels.add(bp);
		return bp;
	}

	/**
	 * called by the BindingPanel instances on state changes
	 */
	public void onChanged()
	{
		flagDuplicates();
	}

	/** 
	 * 
	 * @return the number of duplicates found 
	 */
	public int flagDuplicates()
	{
		int iFound = 0;
		// first collect
		List<MouseGesturePanel> gestures = new ArrayList<>();
		for (BindingPanel bindingPanel : m_bindingPanels) {
			gestures.addAll(bindingPanel.getGesturePanels());
		}
		// Clears every flag first, so gestures that are no longer duplicated lose their mark.
		for (MouseGesturePanel g : gestures) {
			g.flagDuplicate(false);
		}
		// The method counts pairs, not gestures. Three equivalent gestures form pairs (0,1), (0,2)
		// and (1,2), which gives a count of 3 with all three flagged.
		for (int i = 0; i < gestures.size(); ++i) {
			for (int j = i + 1; j < gestures.size(); ++j) {
				MouseGesturePanel gp1 = gestures.get(i);
				MouseGesturePanel gp2 = gestures.get(j);
				if (gp1.isEquivalent(gp2)) {
					gp1.flagDuplicate(true);
					gp2.flagDuplicate(true);
					++iFound;
				}
			}
		}
		return iFound;
	}

	public boolean d2g()
	{
		// Stops at the first child that fails; earlier children have already been processed.
		for (BindingPanel panelBinding : m_bindingPanels) {
			if (!panelBinding.d2g()) {
				return false;
			}
		}
		return true;
	}

	public boolean g2d()
	{
		for (BindingPanel panelBinding : m_bindingPanels) {
			if (!panelBinding.g2d()) {
				return false;
			}
		}
		return true;
	}
}
