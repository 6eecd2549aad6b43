/*
 * Builds the property-panel field descriptors for a group item on top of the base element module.
 * getPrincipleFields adds one row with an export button and a share button. For assemblies only,
 * getBodyFields appends a parts-list table. Its columns are name, diameter and length, then every
 * custom attribute not hidden from tables, then any columns added by enabled custom rules. Header
 * toggles, the lock toggle, the pivots section and the translate button take their enabled state
 * from the group's locked, default-group and locked-contents flags. Two static flags are passed to
 * the collapsible pivots and parts-list sections, so all instances share them.
 */
package properties;

import IO.Dialog_Export;

import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import main.MySurveyAppState;

import object.obj3d.volumes.RvGenericTubeItem;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.parsing.IElementCode;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

/**
 * Property module for group item
 */
public class PM_RvDEItemGroup extends PM_Element {

	static Rv_Resourceloader s_resourceloader;

	/**
	 * Static, so one value is shared by every instance; it is handed to the pivots section's
	 * collapsable call and starts false.
	 */
	private static AtomicBoolean s_bPivot = new AtomicBoolean(false);
	/**
	 * Static and shared like the pivot flag; it is handed to the parts-list section's collapsable
	 * call and starts true.
	 */
	private static AtomicBoolean s_bList = new AtomicBoolean(true);

	@Override
	public List<IFieldDescriptor> getPrincipleFields(final IRvPropertyProvider prov, final IProperty.EditableState bGroup,
			final IProperty.EditableState bComments, final IProperty.EditableState bCommentsEye, final IProperty.EditableState bLink) {
		// The base fields are built with the caller's editable states first; a provider that is
		// not a group gets only those, with no button row.
		final List<IFieldDescriptor> vFields = super.getPrincipleFields(prov, bGroup, bComments, bCommentsEye, bLink);
		if (!(prov instanceof RvDEItemGroup group))
			return vFields;

		final RvConstraints.Mig migButton = null;
		final RvConstraints.Mig migButtonGroup = RvUtilComponent.getTwoSideBySideInterior();

		// The action captures this call's group, so each built panel's export button opens the
		// export dialog for the group the panel was built for.
		final Action actExport = new AbstractAction("") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent e) {
				PM_RvDEItemGroup.export(group);
			}
		};

		final RvTranslation trExport = new RvTranslation("PM_RvDEItemGroup.ttc.labelExport");
		final ButtonFeatures ftExport = new ButtonFeatures(trExport, RvTranslation.EMPTY, (String)null, (String)null, 32, IProperty.EditableState.ENABLED, true, JButton.class, (Cursor)null, (String)null, actExport);

		final RvTranslation trShare = new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup");
		// The share button's label, tooltip, icon and enabled state come from
		// getDefaultShareButtonFeatures, so it is disabled whenever the group is not shareable at
		// build time.
		final ButtonFeatures ftShare = getDefaultShareButtonFeatures(group);


		// A single untitled section lays the two buttons out side by side, export first, then
		// share.
		vFields.add(new PM_FieldSection(
				null, 0, migButtonGroup, EMPTY_COMPONENT,
				new PM_ButtonFieldDescriptor(trExport, RvDEItemGroup.GroupProperty.EXPORT, prov, ftExport, migButton),
				new PM_ButtonFieldDescriptor(trShare, RvDEItemGroup.GroupProperty.SHARE, prov, ftShare, migButton)
				));

		return vFields;
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider prov) {
		final List<IFieldDescriptor> vList = new ArrayList<IFieldDescriptor>();
		// Unlike getPrincipleFields, a non-group provider gets an empty list here; the base body
		// fields are fetched only for groups.
		if (!(prov instanceof RvDEItemGroup group))
			return vList;
		final List<IFieldDescriptor> vBase = super.getBodyFields(prov);
		vList.addAll(vBase);

		// The parts-list table is appended after all base body fields, so it is the last body
		// section.
		addAssemblyFields(prov, vList, group);
		return vList;
	}

	private void addAssemblyFields(final IRvPropertyProvider provider, final List<IFieldDescriptor> vList, final RvDEItemGroup group) {
		if (!group.isAssembly())
			return; // parts list only for assemblies

		final RvConstraints.Mig migTable = new RvConstraints.Mig();
		// The column list is rebuilt on every call, so changes to custom attributes or rules show
		// up the next time the panel is built.
		final List<IProperty> vPropCols = getColumnProps(group);

		final RvTranslation trList = new RvTranslation("PM_RvLineItem.ttc.labelcomponents");
		vList.add(new PM_FieldSection(
				trList,
				new IFieldDescriptor[] {
				new PM_TableFieldDescriptor(trList, RvDEItemGroup.GroupProperty.LIST_ASSEMBLY, provider, vPropCols, migTable)
				}).collapsable(s_bList));
	}

	private List<IProperty> getColumnProps(final RvDEItemGroup group) {
		// Column order is fixed: name, diameter, length, then custom attributes in stream order,
		// then rule columns. Nothing removes duplicates, so a property added both as an attribute
		// and by a rule appears twice.
		List<IProperty> vProps = new ArrayList<IProperty>(Arrays.asList(RvDEBase.BaseProperty.NAME, RvGenericTubeItem.TubeProperty.DIAMETER, RvGenericTubeItem.TubeProperty.LENGTH));

		// Add attributes in custom section
		RvCustomProperty.streamAttributes().forEach(prop -> {
			// Only attributes whose table visibility is HIDE are left out; every other visibility
			// value adds the attribute as a column.
			if (prop.isInTable() == RvRuleManager.PropertyVisibility.HIDE)
				return;
			vProps.add(prop);
		});// Add the list of custom attributes as columns

		// Then add columns according to the rules
		getColPropsCustom(group, vProps);
		return vProps;
	}

	/**
	 * Execute manager for the rule, by a blocking call
	 * @param group
	 * @param vProps the list of properties for spreadsheet, to be updated if necessary
	 * @return the result of walking the rule nodes, false if the rules were not applied
	 */
	private boolean getColPropsCustom(final RvDEItemGroup group, final List<IProperty> vProps) {
		final RvRuleManager man = RvRuleManager.getCurrent();
		// With a null group or a disabled rule manager, vProps is left untouched and false is
		// returned.
		if (group == null || !man.isEnabled())
			return false;

		// walkNodes hands each node to this consumer, which treats the node as a RuleAction. Only
		// SUBLIST_COLUMN actions add anything, and each adds at most one column.
		Consumer<RuleNode> whatToApply = (nodeRuleAction) -> {
			RuleAction action = (RuleAction) nodeRuleAction;
			if (action.getType() != RuleAction.RuleActionType.SUBLIST_COLUMN)
				return;
			List<IElementCode> vParams = action.getParams();
			// A column rule with no arguments is logged as an error and skipped; the walk goes on
			// with the next node.
			if (RvUtil.isNullOrEmpty(vParams)) {
				Rvlog.logger.error("Missing property args for sub-list column custom rule: " + group.name());
				return;
			}
			// Only the first argument's word is used as the property name, and man.find resolves
			// it against this group. A name that resolves to null adds no column.
			String sProp = vParams.get(0).getWord();
			IProperty prop = man.find(sProp, group);
			if (prop == null)
				return;
			vProps.add(prop);
			Rvlog.logger.debug("Action: Add column to the sub-list: " + prop.name());
		};// Consumer

		// The extra debug line is written only at verbosity 2 or higher.
		if (man.verbosity() > 1)
			Rvlog.logger.debug("Applying custom sub-list rules for " + group.name());
		// The boolean from walkNodes is passed straight back; getColumnProps ignores it.
		return man.walkNodes(whatToApply, group);
	}//getColPropsCustom


	/**
	 * The tooltip stays empty for a shareable group and becomes the sharing feature's error
	 * message otherwise. isShareable also picks ENABLED or DISABLED, both read once at build time.
	 * The button's action asks the app state to share the captured group.
	 */
	public static ButtonFeatures getDefaultShareButtonFeatures(final RvDEItemGroup group) {
		String sShareTooltip = ""; //$NON-NLS-1$
		if(!group.isShareable()) {
			sShareTooltip = Feature.Sharing.errorMessage();
		}
		RvTranslation trShareTooltip = new RvTranslation(null, sShareTooltip);
		final Action action = new AbstractAction(""){ //$NON-NLS-1$

			@Override
			public void actionPerformed(final ActionEvent e) {
				MySurveyAppState.getCurrent().shareGroup(group);
			}
		};
		final IProperty.EditableState editable = group.isShareable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		// The button uses the "share_gray" icon at size 15.
		ButtonFeatures ftButton = new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.shareGroup"), trShareTooltip, "share_gray", 15, editable, true, JButton.class);
		ftButton.action(action);
		return ftButton;
	}



	/**
	 * Export a selected group in the current project
	 * @param elem the element to be exported
	 */
	public static void export(final RvDEElement elem) {
		// A null element is logged as an error and no dialog is created.
		if (elem == null) {
			Rvlog.logger.error("no element is given for export!");
			return;
		}

		Rvlog.logger.info("Selected Export button for element '" + elem.getName() + "'");

		// Any exception while building or showing the dialog is logged and swallowed, so a failed
		// export never reaches the button's caller.
		try {
			final Dialog_Export dlgExport = new Dialog_Export(MySurveyAppState.getCurrent().getApplicationFrame(), elem);
			dlgExport.setVisible(true);
		} catch (final Exception e) {
			Rvlog.logger.error("Can't create and setup the export dialog !" + Rvlog.toString(e));
		}
	}

	@Override
	public List<IFieldDescriptor> getHeaderToggleFields(final IRvPropertyProvider provider) {
		// A non-group provider gets a READ_ONLY lock toggle. A group gets DISABLED when it is
		// locked or is the default group, and ENABLED otherwise. Only this last argument varies;
		// every other toggle is ENABLED.
		IProperty.EditableState bEdit = IProperty.EditableState.READ_ONLY;
		if (provider instanceof RvDEItemGroup) {
			RvDEItemGroup group = null;
			group = (RvDEItemGroup)provider;
			bEdit = (group.isLocked() || group.isDefaultGroup() ? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED);
		}

		final List<IFieldDescriptor> vFields = getHeaderToggleFields(
				provider,
				IProperty.EditableState.ENABLED,
				IProperty.EditableState.ENABLED,
				IProperty.EditableState.ENABLED,
				IProperty.EditableState.ENABLED,
				IProperty.EditableState.ENABLED,
				IProperty.EditableState.ENABLED,
				IProperty.EditableState.ENABLED,
				bEdit);

		// The element ID field is added only when running in the development environment.
		if (RvDebug.isDevelopmentEnvironment())
			vFields.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.ID"), RvDEBase.BaseProperty.ID, provider, RvUtilComponent.getMigLabel()));


		return vFields;
	}//getHeaderToggleFields

	/**
	 * Get localize featured descriptor of property module for this element
	 * @return lock descriptor for toggle bar
	 */
	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(final IRvPropertyProvider provider, final IProperty.EditableState bEnabled) {
		// For groups, the localize slot of the toggle bar shows the lock toggle instead.
		return getLockDescriptor(provider, bEnabled);
	}

	/**
	 * Get lock featured descriptor of property module for this element
	 * @return lock descriptor for toggle bar
	 */
	public PM_FieldDescriptor getLockDescriptor(final IRvPropertyProvider provider, final IProperty.EditableState bEnabled) {
		// No Action is attached here; the toggle is bound to the group's LOCK property.
		final Action act = null;
		final List<String> vIcons = ButtonFeatures.createIconStates("unlocked.png", "locked.png");
		RvTranslation tr = RvTranslation.EMPTY;
		// The tooltip names what a click will do: "unlock" for a locked group and "lock" for an
		// unlocked one. Any other provider gets an empty tooltip.
		if (provider instanceof RvDEItemGroup)
			tr = ((RvDEItemGroup)provider).isLocked() ?
					new RvTranslation("ContextualMenuManager.ttc.unlock") :
					new RvTranslation("ContextualMenuManager.ttc.lock");
		final ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, tr, (String)null,
				vIcons, s_sizeToggleIcon, bEnabled, false, JToggleButton.class,
				(Cursor)null, (String)null, act);
		return new PM_ButtonFieldDescriptor(tr, RvDEItemGroup.GroupProperty.LOCK, provider, ft, s_migToggle);
	}

	@Override
	public List<IFieldDescriptor> getPrincipleFields(final IRvPropertyProvider prov) {
		// The group field is always HIDDEN and the comments-eye state is always ENABLED. The
		// default group gets READ_ONLY comments and link fields, and any other provider gets
		// ENABLED ones.
		final IProperty.EditableState bEdit = (prov instanceof RvDEItemGroup && ((RvDEItemGroup)prov).isDefaultGroup() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED);
		return getPrincipleFields(prov,
				IProperty.EditableState.HIDDEN,
				bEdit,
				IProperty.EditableState.ENABLED,
				bEdit);
	}

	@Override
	public IFieldDescriptor getTransformationFields(final IProperty.EditableState bCenter,
			final IProperty.EditableState bEuler,	final IRvPropertyProvider provider) {
		// Groups show no transformation fields.
		return EMPTY_COMPONENT;
	}

	@Override
	protected void getBodySubFields(final IRvPropertyProvider provider, final List<IFieldDescriptor> subs) {
		// This method expects an RvDEElement provider, and any other type fails the cast.
		final RvDEElement elem = (RvDEElement)provider;
		// The collapsible pivots section, with its show-pivots field and open-pivots button, is
		// added only when the element allows pivot editing.
		if (elem.canEditPivots()) {
			final IFieldDescriptor []	descriptors = new IFieldDescriptor [] {
					new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.showPivots"), RvDEItemGroup.GroupProperty.PIVOTS_DRAWN, provider),
					new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, PM_RvDEItem.OPEN_PIVOTS, elem, PM_RvDEItem.OPEN_PIVOTS.getValue(elem),
							null)
			};
			subs.add(new PM_FieldSection(new RvTranslation("PM_RvDEItem.ttc.pivots"), 0, descriptors)
					.collapsable(s_bPivot));
		}

		// Sub-field order is the pivots section, then the translate button, then the base module's
		// sub-fields.
		addTranslateFields(provider, subs);

		super.getBodySubFields(provider, subs);
	}

	private void addTranslateFields(IRvPropertyProvider provider, final List<IFieldDescriptor> subs) {
		// The translate button is added only for groups.
		if (provider instanceof RvDEItemGroup group) {
			subs.add(new PM_ButtonFieldDescriptor(null, TRANSLATE, provider,
					TRANSLATE.getValue(group), null));
		}
	}//addTranslateFields

	/** Translate group action */
	private static final PropertyRW<RvDEItemGroup, ButtonFeatures>	TRANSLATE = IRvPropertyProvider.createSimpleReadWrite(
			TypeField.BUTTON, "TRANSLATE",
			(RvDEItemGroup group) -> { //fGetter
				// The getter builds a READ_ONLY button when the group contains locked elements,
				// while fState reports DISABLED in the same case. Either way, one locked member
				// blocks translating the whole group.
				return new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.translate"), (RvTranslation)null, (String)null, 32,
						(group.containsLockedElements() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED), true, JButton.class);
			},
			(group, value) -> { //fSetter
				// The value written is ignored; writing to the property starts group-translate
				// mode in the selection manager and always reports success.
				RvSelectionManager.getCurrent().startTranslateGroup();
				return true;
			},
			(group) -> { //fState
				return group.containsLockedElements()? IProperty.EditableState.DISABLED : IProperty.EditableState.ENABLED;
			});

	@Override
	@NotNull
	public RvTranslation getBodyTitle() {
		return new RvTranslation("DF_TreeGroupView.ttc.0");
	}

}//class
