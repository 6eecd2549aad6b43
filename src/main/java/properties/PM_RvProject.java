/*
 * Describes the project panel: its header toggles, its footer, and a body of project fields and
 * two action buttons. getBodyFields binds the generate-HTML and save buttons to the RvProject that
 * is passed in, so each button acts on that project. createButtonField wraps a Runnable in the
 * ButtonFeatures and PM_ButtonFieldDescriptor that those buttons need.
 */
package properties;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import properties.IProperty.EditableState;

import util.RvTranslation;
import util.components.ButtonFeatures;

/**
 * The property panel of a project: its site, customer and survey, its pictures and the buttons
 * that save it and make its web page.
 */
public class PM_RvProject extends PM_Base {
	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(final IRvPropertyProvider provider) {
		// Of the eight states passed, only the last is ENABLED; the first seven are HIDDEN.
		return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN,
			EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.ENABLED);
	}

	/**
	 * A project is not removed from its panel.
	 */
	@Override
	public IFieldDescriptor getFooterFields(final IRvPropertyProvider provider) {
		// The two given states are READ_ONLY and the middle argument is null.
		return getFooterFields(provider, EditableState.READ_ONLY, null, EditableState.READ_ONLY);
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// Nineteen ProjectProperty fields, from the display name to the scenic image, are gathered
		// into an owned ArrayList.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvProject.ttc.", provider,
			RvProject.ProjectProperty.DISPLAY_NAME,
			RvProject.ProjectProperty.COLOR,
			RvProject.ProjectProperty.NAME_SITE,
			RvProject.ProjectProperty.OWNER_SITE,
			RvProject.ProjectProperty.AREA_SITE,
			RvProject.ProjectProperty.PALIER,
			RvProject.ProjectProperty.CUSTOMER,
			RvProject.ProjectProperty.CUSTOMER_EMAIL,
			RvProject.ProjectProperty.SURVEYOR,
			RvProject.ProjectProperty.CREATOR_EMAIL,
			RvProject.ProjectProperty.DATE_SURVEY,
			RvProject.ProjectProperty.NUM_STATIONS,
			RvProject.ProjectProperty.NUM_UHD,
			RvProject.ProjectProperty.TRIPOD_HEIGHT,
			RvProject.ProjectProperty.INFO,
			RvProject.ProjectProperty.PATH_FULL,
			RvProject.ProjectProperty.PRODUCER_LOGO,
			RvProject.ProjectProperty.CUSTOMER_LOGO,
			RvProject.ProjectProperty.SCENIC_IMAGE));
		// The buttons are added only when the provider is an RvProject. For any other provider the
		// body has just the property fields and the base fields.
		if (provider instanceof RvProject project) {
			// project::createHTML and project::saveLaunchFile are bound to this project instance
			// when the field is built.
			subs.add(createButtonField(provider, RvProject.ProjectProperty.GENERATE_HTML, new RvTranslation("PM_RvProject.ttc.GENERATE_HTML"),
				project::createHTML));
			subs.add(createButtonField(provider, RvProject.ProjectProperty.SAVE, new RvTranslation("PM_RvProject.ttc.SAVE"), project::saveLaunchFile));
		}
		// The base fields come after the buttons.
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}

	/** A button that runs the given action */
	private static IFieldDescriptor createButtonField(final IRvPropertyProvider provider, final IProperty prop, final RvTranslation tr,
		final Runnable action) {
		// The same translation serves as the button's first ButtonFeatures argument and as the
		// descriptor caption. ButtonFeatures.simpleAction turns the Runnable into the button's
		// action.
		final ButtonFeatures ft = new ButtonFeatures(tr, RvTranslation.EMPTY, (String) null, 32, EditableState.ENABLED, true, JButton.class,
			null, null, ButtonFeatures.simpleAction(action));
		return new PM_ButtonFieldDescriptor(tr, prop, provider, ft, null);
	}
}
