/*
 * Describes a station panel. The header enables two toggles, and the localize button is given an
 * action that calls localize() on the station. The body shows the center field before the base
 * fields.
 */
package properties;

import app.deitem.RvDEItem;
import app.site.RvSiteStructurePov;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import properties.IProperty.EditableState;

/**
 * The property panel of a station: its name, the button that shows it on the plan, and its
 * position.
 */
public class PM_RvSiteStructurePov extends PM_Base {
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(final IRvPropertyProvider provider) {
		// Only the sixth and the eighth states are ENABLED; the other six are HIDDEN.
		return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN,
			EditableState.HIDDEN, EditableState.ENABLED, EditableState.HIDDEN, EditableState.ENABLED);
	}

	/**
	 * The localize button shows the station on the key plan.
	 */
	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(final IRvPropertyProvider provider, final EditableState bEnabled) {
		// The cast relies on the base returning a PM_ButtonFieldDescriptor; any other descriptor
		// type would throw a ClassCastException here.
		final PM_ButtonFieldDescriptor desc = (PM_ButtonFieldDescriptor) super.getLocalizeDescriptor(provider, bEnabled);
		// Only an RvSiteStructurePov provider gets the new action. For other providers the
		// descriptor is returned as the base built it.
		if (provider instanceof RvSiteStructurePov pov) {
			desc.m_ftButton.action(new AbstractAction("") {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(final ActionEvent e) {
					// The action captures pov at descriptor-creation time, so each click localizes
					// that same station.
					pov.localize();
				}
			});
		}
		return desc;
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// RvDEItem.ItemProperty.CENTER is the only field added ahead of the base fields.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvSiteStructurePov.ttc.", provider, RvDEItem.ItemProperty.CENTER));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
