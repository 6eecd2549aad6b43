/*
 * Lays out a title label next to an editor component supplied by a subclass, in one panel, with an
 * optional toggle button. The panel's layout comes from the descriptor's constraints, or from
 * defaultConstraints when there are none. The first call to getComponent turns the label on, which
 * fills the panel through updateLayout. updateComponent keeps the label text and the editable
 * state current, and the popup menu gains an item that copies the value to the clipboard.
 */
package properties;

import app.deitem.RvDEItemGroup;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.HTMLformat;
import util.RvTranslation;
import util.components.RvUtilComponent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.logging.Rvlog;
import util.units.RvMeasurement;

public abstract class RvLabelAndPropertyEditor<T> extends RvPropertyEditor<T> {

	protected JLabel m_label;
	private boolean m_wasCreated;
	private JComponent m_buttonToggle;
	
	/**
	 * @return the label
	 */
	private JLabel getLabel() {
		return m_label;
	}
	
	private boolean m_showLabel;

	public boolean isShowLabel() {
		return m_showLabel;
	}

	public abstract JComponent getSubComp();

	public RvLabelAndPropertyEditor(AbstractFieldDescriptor desc) {
		super(desc);
	}

	@Override
	protected final JPanel createComponent() {
		JPanel panel = new JPanel();
		RvConstraints c =  getDescriptor().getConstraints();
		
		if (getDescriptor() instanceof PM_TogglePairDescriptor) {
			PM_TogglePairDescriptor des = (PM_TogglePairDescriptor) getDescriptor();
			// A toggle button is built only when the toggle-pair descriptor has a toggle property.
			if (des.m_propToggle != null) {
				m_buttonToggle = des.getToggleDescriptor().render();
			}
		}
		
		
		panel.setLayout( c!= null ? c.construct() : defaultConstraints().construct());
		m_label = PM_Helper.createDefaultLabel(getTitle().toString());
		m_label.setToolTipText(getTranslatedTooltip());
		// The panel is returned empty, and updateLayout adds its children later.
		return panel;
	}

	@Override
	public JComponent getComponent() {
		JComponent component = super.getComponent();
		if (!m_wasCreated) {
			// The flag is set before setShowLabel, because that call reaches updateLayout, which
			// calls getComponent again; setting it afterwards would recurse without end.
			m_wasCreated = true;
			setShowLabel(true);
		}
		return component;
	}

	@Override
	protected void updateComponent(PropertyEvent arg) {
		String _label = getTitle().toString();
		// An empty title hides the label, so no blank label takes up space in the row.
		if(RvUtil.isNullOrEmpty(_label)) {
			getLabel().setText("");
			getLabel().setVisible(false);
		}
		else {
			getLabel().setText(HTMLformat.wrap(_label));
			getLabel().setVisible(true);
		}
		super.updateComponent(arg);
		// The editable state is applied after the update of the superclass.
		RvUtilComponent.setEditable(getSubComp(), getEditable());
		RvUtilComponent.setEditable(getLabel(), getEditable());
		
	}

	public void setShowLabel(boolean showLabels) {
		m_showLabel = showLabels;
		updateLayout();
	}

	public void updateLayout() { 
		JComponent panel = getComponent();

		RvConstraints mig = getDescriptor().getConstraints();
		if(mig == null)
			mig = defaultConstraints();
		// Every child is removed first, so repeated calls rebuild the row instead of adding
		// components again.
		panel.removeAll();
		if (m_showLabel) {
			JComponent compSub = getSubComp();
			// A null sub component is logged and replaced by a placeholder label, but only when
			// the label is shown.
			if(compSub == null) { 
				Rvlog.logger.error("Null sub component of "+getClass().getSimpleName() +" "+getDescriptor().getProperty());
				compSub = new JLabel("NULL");
			}
			panel.add(compSub, mig.child(1));
			panel.add(m_label, mig.child(0));
		} else {
			// Without the label, the sub component starts at cell 0 and spans both columns.
			panel.add(getSubComp(), mig.child(0)+",span 2");
		}
		if(m_buttonToggle != null)
			panel.add(m_buttonToggle, mig.child(0));
		
	}
	
	@Override
	public List<IRvMenuItem> getPopupItems() {
		List<IRvMenuItem> ret = super.getPopupItems();
		RvTranslation tr = new RvTranslation("PM_Properties.ttc.copyValue", getDescriptor().getProperty().getTranslation());
		// The menu item copies the value at the lowest verbosity.
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, true, "icons/dialogues/copy.png", () -> fillClipBoard(0));
		ret.add(menuItem);
		return ret;
	}

	protected void fillClipBoard(int iVerbosity) {
		Object val = getProvider().getValue(getProperty());
		if(val instanceof RvDEItemGroup)
			val = ((RvDEItemGroup) val).getName();
		else if(val instanceof RvMeasurement) { 
			// A verbosity of 0 or less copies only the number of a measurement, and a higher
			// verbosity copies its full toString form.
			if(iVerbosity <= 0)
				val = ((RvMeasurement) val).prettyPrintNumberOnly();
			else
				val = val.toString();
		}
		// A null value is copied as the text "null" by String.format.
		RvUtilClipboard.setClipboardContents(String.format("%s", val));
	}
	

}
