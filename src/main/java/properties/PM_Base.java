/*
 * Builds the descriptor tree for a property panel: a header, a body filled by the current rule
 * manager, and a footer. Each part is wrapped in a PM_FieldSection, which PM_Helper turns into a
 * JComponent or which toScript walks to emit YAML text. The header holds a toggle section, a check
 * box section, a name field and a principle section. The many-argument overloads take one
 * EditableState per control, and a HIDDEN state puts the shared EMPTY_COMPONENT, or in one case
 * null, in that slot instead of a live descriptor. Subclasses reshape the panel by overriding the
 * short overloads to pass other states, as NotElement does, and two static flags carry the
 * collapse state of the principle and dynamic sections.
 */
package properties;

import app.de.RvDEBase.BaseProperty;
import app.de.RvDEElement.ElementProperty;
import app.de.RvDENode.NodeProperty;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemGroup.GroupProperty;
import app.site.RvSiteStructurePov;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import object.misc.RvDEMultiElements;
import object.misc.RvSingleProvider;

import properties.IProperty.EditableState;
import properties.RvConstraints.Mig;

import rv3D.NotNull;

import util.IFileChooser;
import util.IFileChooser.FileSelectionResult;
import util.RvDebug;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.components.parsing.RuleAction;
import util.components.parsing.RuleNode;
import util.components.parsing.RvRuleManager;
import util.components.parsing.RvRuleManager.EvaluatedRule;
import util.config.RvCustomProperty;
import util.text.RvUtilText;

import static util.components.parsing.RvRuleManager.isPMVisible;
import static util.logging.Rvlog.logger;

/**
 * This abstract class allows to create a default Property Manager Panel
 */
public abstract class PM_Base implements IRvPropertyManagerUpdateable
{
	/**
	 * Default component, when we want to hide a component
	 */
	public static final PM_FieldDescriptor EMPTY_COMPONENT = new PM_FieldDescriptor(new RvTranslation("empty"), IRvPropertyProvider.NULL_PROPERTY,
		new RvSingleProvider(null), null);

	//////////// The identifiers of the sections.

	/**
	 * The section with toggle buttons
	 */
	public static final int VISUAL_TOGGLERS_ID = 1;

	/**
	 * The footer section
	 */
	public static final int FOOTER_ID = 2;

	/**
	 * The transformation matrix
	 */
	public static final int TRANS_MATRIX_ID = 3;

	/**
	 * Layout constraint for the toggle buttons
	 */
	protected static Mig s_migToggle = new Mig().gen("insets 0");

	/**
	 * Size of the toggle icons
	 */
	protected static int s_sizeToggleIcon = 32;

	/**
	 * Layout constraint for the header
	 */
	static RvConstraints s_migHeader = new Mig().gen("wrap 1, ins 0, fillx, gapy 0").horiz("[grow,fill]").vert("").child("");

	//////////// Collapsability.
	private static AtomicBoolean s_bPrinciple = new AtomicBoolean(false);
	/**
	 * Both flags are static, so the same two AtomicBoolean objects are handed to the principle and
	 * dynamic sections of every panel built by any subclass; they start as false and true
	 * respectively.
	 */
	private static AtomicBoolean s_bDynamic = new AtomicBoolean(true);

	//////////// Common features to all RvPropertyManager.

	@Override
	public JComponent createAutoUpdatingPropertyPanel(IRvPropertyProvider pro)
	{
		// A fresh descriptor tree is built through getFields on every call and handed to
		// PM_Helper; nothing is cached between panels.
		return PM_Helper.createPropertyPanel(getFields(pro));
	}

	/**
	 * Always returns exactly three entries, in the order header, body, footer. Each getter runs
	 * once per call, so overrides are evaluated anew for every panel and for every script export.
	 */
	@Override
	public IFieldDescriptor[] getFields(IRvPropertyProvider provider)
	{
		return new IFieldDescriptor[]
			{ new PM_FieldSection((RvTranslation) null, getHeaderFields(provider)),
			  new PM_FieldSection(null, getBodyFields(provider)),
			  new PM_FieldSection((RvTranslation) null, getFooterFields(provider)) };
	}

	//*********************************************************************************************
	//    VARIOUS ROUTINES
	//*********************************************************************************************

	//---------------------------------------------------------------------------------------------
	/**
	 * Generates a YAML script of this PM.
	 */
	@Override
	public String toScript(@NotNull IRvPropertyProvider pro)
	{
		// Lines are collected and joined with "\n" only at the end, so the script has no trailing
		// newline. For a provider whose contextDependentType() is "Item", the five header lines
		// are followed by "# The Property Manager for a Item".
		List<String> vLines = new ArrayList<String>();
		addScriptHeader(vLines);
		vLines.add("# The Property Manager for a " + pro.contextDependentType());
		// Depth 0 is passed only to the three top-level sections; how nested fields indent is left
		// to each descriptor's own toScript.
		for(IFieldDescriptor field : getFields(pro))
			field.toScript(vLines, 0);
		return String.join("\n", vLines);
	}

	//---------------------------------------------------------------------------------------------
	private static void addScriptHeader(List<String> vLines)
	{
		// The two "---" markers enclose the version keys as their own YAML document, so the
		// property manager description that follows sits in a second document.
		vLines.add("---");
		vLines.add("Encoding : utf8");
		vLines.add("FileVersion : 1.0.0");
		vLines.add("FormatVersion : 0.1");
		vLines.add("---");
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public PM_FieldSection getHeaderFields(IRvPropertyProvider provider)
	{
		// The capacity of 25 only pre-sizes the list. With the default toggles it ends with four
		// entries: toggle section, check box section, name field and principle section. For an
		// RvDEMultiElements provider it ends with only two.
		List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>(25);
		RvTranslation trPrinciple = new RvTranslation("PM_RvBase.ttc.principle");
		subs.addAll(getHeaderToggleFields(provider));

		List<IFieldDescriptor> vPrinciple = getPrincipleFields(provider);
		// The principle section is added even when getPrincipleFields returns an empty list, which
		// is what the default overload does.
		subs.add(new PM_FieldSection(trPrinciple, vPrinciple).collapsable(s_bPrinciple));

		IFieldDescriptor[] descriptors = subs.toArray(new IFieldDescriptor[subs.size()]);
		// The s_migHeader constraints wrap after one column, so the header entries stack
		// vertically and fill the available width.
		return new PM_FieldSection(null, 0, s_migHeader, descriptors);
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * @return
	 * A list of FieldDescriptors.
	 */
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider)
	{
		// By default the drawn, map, 3D, localize and name controls are enabled, while color,
		// propagate and transparency are hidden. The arguments follow the parameter order
		// propagate, color, drawn, map, 3D, localize, transparent, name, which differs from the
		// order in which the states are regrouped below.
		return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.ENABLED, EditableState.ENABLED,
			EditableState.ENABLED, EditableState.ENABLED, EditableState.HIDDEN, EditableState.ENABLED);
	}

	//---------------------------------------------------------------------------------------------
	public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider, EditableState bPropagate, EditableState bColor,
		EditableState bDrawn, EditableState bDrawnMap, EditableState bDrawn3D, EditableState bLocalize, EditableState bTransparent,
		EditableState bName)
	{
		// The eight states are split into the toggle-section group and the two check box states;
		// bName is also passed separately to manageLabelName.
		EditableStates states = new EditableStates(bColor, bDrawn, bDrawnMap, bDrawn3D, bLocalize, bName);
		CheckBoxEditableStates checkBoxState = new CheckBoxEditableStates(bPropagate, bTransparent);
		List<IFieldDescriptor> vFields = new ArrayList<IFieldDescriptor>();
		manageToogleButtonDescriptors(provider, states, vFields);
		// For an RvDEMultiElements provider the list stops after the toggle section, so neither
		// the check box section nor the name field is built.
		if(provider instanceof RvDEMultiElements)
			return vFields;
		// The resulting list order is always toggle section, check box section, then the name
		// entry.
		manageCheckBoxDescriptors(provider, checkBoxState, vFields);
		manageLabelName(provider, bName, vFields);
		return vFields;
	}

	//---------------------------------------------------------------------------------------------
	private void manageCheckBoxDescriptors(IRvPropertyProvider provider, CheckBoxEditableStates checkBoxState,
		List<IFieldDescriptor> vFields)
	{
		// The check box list is wrapped in a section with id 1, the same value as
		// VISUAL_TOGGLERS_ID, and laid out with the shared check box constraints.
		List<IFieldDescriptor> vListCheckBox = getCheckBoxDescriptorList(provider, checkBoxState);
		Mig migCheckBoxSection = RvUtilComponent.getPMCheckBoxMigLayout();
		migCheckBoxSection.child("");
		vFields.add(new PM_FieldSection(null, 1, migCheckBoxSection, vListCheckBox.toArray(new IFieldDescriptor[vListCheckBox.size()])));
	}

	//---------------------------------------------------------------------------------------------
	private void manageToogleButtonDescriptors(IRvPropertyProvider provider, EditableStates states,
		List<IFieldDescriptor> vFields)
	{
		List<IFieldDescriptor> vList = getToggleButtonDescriptorsList(provider, states);
		Mig migToggleSection = RvUtilComponent.getPMToggleMigLabel();
		migToggleSection.child(""); // pour conserver la contrante enfant
		// The toggle section keeps its slot order color, drawn, map, 3D, localize, with hidden
		// slots filled by EMPTY_COMPONENT rather than removed.
		vFields.add(new PM_FieldSection(null, VISUAL_TOGGLERS_ID, migToggleSection, vList.toArray(new IFieldDescriptor[vList.size()])));
	}

	//---------------------------------------------------------------------------------------------
	private void manageLabelName(IRvPropertyProvider provider, EditableState bName, List<IFieldDescriptor> vFields)
	{
		// A hidden name adds null rather than being skipped, so outside the multi-element case the
		// name slot is always the third entry of the list.
		if(bName == EditableState.HIDDEN)
			vFields.add(null);
		else
		{
			RvTranslation tr = RvTranslation.EMPTY;
			List<String> listToggleIcons = ButtonFeatures.createIconStates(new String[] { "oeil_gris_16", "oeil_orange_16", "oeil_gris_16",
				"oeil_orange_16" });
			// The eye button is built ENABLED with 16-pixel icons whatever bName says; only the
			// text features take bName.
			ButtonFeatures ftNameEye = new ButtonFeatures(tr, tr, null, listToggleIcons, 16, EditableState.ENABLED, false, JToggleButton.class,
				null, null, TextFeatures.ACTION_NONE);
			TextFeatures ftNameText = new TextFeatures(tr, tr, bName, JTextField.class, 0, true);
			Mig migName = RvUtilComponent.getMigLabel();
			// The one descriptor binds both BaseProperty.NAME and NodeProperty.SHOWNAME on the
			// same provider.
			vFields.add(new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelName"), BaseProperty.NAME, NodeProperty.SHOWNAME,
				provider, migName, ftNameText, ftNameEye));
		}
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * @return
	 * Default toggle descriptors list.
	 */
	protected List<IFieldDescriptor> getToggleButtonDescriptorsList(IRvPropertyProvider provider, EditableStates states)
	{
		List<IFieldDescriptor> vList = new ArrayList<IFieldDescriptor>();
		// For multiple elements the color slot is null instead of a descriptor. Other providers go
		// through getElementPropertyDescriptor, which itself yields EMPTY_COMPONENT when color is
		// HIDDEN.
		if(provider instanceof RvDEMultiElements)
			vList.add(null);
		else
			vList.add(getElementPropertyDescriptor(provider, ElementProperty.COLOR, states.color));
		vList.add(getElementPropertyDescriptor(provider, ElementProperty.DRAWN, states.drawn));
		vList.add(getElementPropertyDescriptor(provider, ElementProperty.DRAWN_IN_MAP, states.drawnMap));
		vList.add(getElementPropertyDescriptor(provider, ElementProperty.DRAWN_IN_3D, states.drawn3D));
		// Localize is built outside getElementPropertyDescriptor because it is a NodeProperty
		// button, and that method only switches on ElementProperty values.
		if(states.localize == EditableState.HIDDEN)
			vList.add(EMPTY_COMPONENT);
		else
			vList.add(getLocalizeDescriptor(provider, states.localize));
		return vList;
	}

	//---------------------------------------------------------------------------------------------
	private List<IFieldDescriptor> getCheckBoxDescriptorList(IRvPropertyProvider provider, CheckBoxEditableStates states)
	{
		List<IFieldDescriptor> vList = new ArrayList<IFieldDescriptor>();
		// Transparency takes the first slot and propagate the second, and a hidden state fills its
		// slot with EMPTY_COMPONENT. A visible transparency can still add nothing (see
		// manageTransparencyButton), leaving one entry instead of two.
		if(states.transparent == EditableState.HIDDEN)
		{
			vList.add(EMPTY_COMPONENT);
		}
		else
		{
			manageTransparencyButton(provider, states.transparent, vList);
		}
		if(states.propagate == EditableState.HIDDEN)
			vList.add(EMPTY_COMPONENT);
		else
		{
			managePropagateButton(provider, states.propagate, vList);
		}
		return vList;
	}

	//---------------------------------------------------------------------------------------------
	private record EditableStates(EditableState color, EditableState drawn, EditableState drawnMap, EditableState drawn3D, EditableState localize,
		EditableState name)
	{
	}

	//---------------------------------------------------------------------------------------------
	private record CheckBoxEditableStates(EditableState propagate, EditableState transparent)
	{
	}

	//---------------------------------------------------------------------------------------------
	private void manageTransparencyButton(IRvPropertyProvider provider, EditableState bTransparent, List<IFieldDescriptor> vList)
	{
			// The transparency check box is only shown for groups that contain items
			RvDEItemGroup group = (RvDEItemGroup)provider;
			if(group.hasItemsRecursive())
			{
				// The same translation key serves as the check box caption and the descriptor
				// title, bound to GroupProperty.TRANPARENCY.
				ButtonFeatures bfTransparency = new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.labelTransparency"),
					RvTranslation.EMPTY, (String)null, 0, bTransparent, false, JCheckBox.class);
				PM_ButtonFieldDescriptor transpButton = new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItemGroup.ttc.labelTransparency"),
					GroupProperty.TRANPARENCY, provider, bfTransparency, null);
				vList.add(transpButton);
			}
	}

	//---------------------------------------------------------------------------------------------
	private void managePropagateButton(IRvPropertyProvider provider, EditableState bPropagate, List<IFieldDescriptor> vList)
	{
		// Unlike transparency, propagate is added for any provider once its state is not HIDDEN,
		// bound to GroupProperty.PROPAGATE.
		ButtonFeatures ftPropagate = new ButtonFeatures(new RvTranslation("PM_RvDEItemGroup.ttc.labelPropagate"), RvTranslation.EMPTY,
			(String)null, 0, bPropagate, false, JCheckBox.class);
		PM_ButtonFieldDescriptor descriptor = new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItemGroup.ttc.labelPropagate"),
			GroupProperty.PROPAGATE, provider, ftPropagate, null);
		vList.add(descriptor);
	}

	//---------------------------------------------------------------------------------------------
	private PM_FieldDescriptor getElementPropertyDescriptor(IRvPropertyProvider provider, ElementProperty property,
		EditableState editableState, RvTranslation caption, RvTranslation tooltip)
	{
		// A HIDDEN state returns before the switch, so no icons or features are built for that
		// property.
		if(editableState == EditableState.HIDDEN)
			return EMPTY_COMPONENT;

		// Each display toggle is a JToggleButton with three icon states at s_sizeToggleIcon
		// pixels. The caption and tooltip passed in go to the button features, while the
		// descriptor title is a fixed key per property.
		switch(property)
		{
			case DRAWN:
			{
				List<String> vView360Icons = create360IconStates();
				ButtonFeatures bfPOV = new ButtonFeatures(caption, tooltip, vView360Icons, s_sizeToggleIcon, editableState, false,
					JToggleButton.class);
				return new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.displayIn360"), property, provider, bfPOV, null);
			}
			case DRAWN_IN_3D:
			{
				List<String> vView3DIcons = create3DIconStates();
				ButtonFeatures bf3D = new ButtonFeatures(caption, tooltip, vView3DIcons, s_sizeToggleIcon, editableState, false,
					JToggleButton.class);
				return new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.displayIn3Dview"), property, provider, bf3D, null);
			}
			case DRAWN_IN_MAP:
			{
				List<String> vView2DIcons = create2DIconStates();
				ButtonFeatures bf2D = new ButtonFeatures(caption, tooltip, vView2DIcons, s_sizeToggleIcon, editableState, false,
					JToggleButton.class);
				return new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.displayInLayout"), property, provider, bf2D, null);
			}
			case COLOR:
			{
				// COLOR is the one case without button features: a plain PM_FieldDescriptor whose
				// label key depends on whether the provider is an RvDEItemGroup.
				String s = (provider instanceof RvDEItemGroup) ? "PM_RvDEItemGroup.ttc.labelColor" : "PM_RvDEItem.ttc.labelColor";
				return new PM_FieldDescriptor(new RvTranslation(s), ElementProperty.COLOR, provider, null);
			}
			// Any other ElementProperty value falls back to the empty placeholder instead of
			// failing.
			default:
				return EMPTY_COMPONENT;
		}
	}

	//---------------------------------------------------------------------------------------------
	protected PM_FieldDescriptor getElementPropertyDescriptor(IRvPropertyProvider provider, ElementProperty property,
		EditableState editableState)
	{
		// The caption and tooltip both default to RvTranslation.EMPTY, which is what the toggle
		// list relies on.
		return getElementPropertyDescriptor(provider, property, editableState, RvTranslation.EMPTY, RvTranslation.EMPTY);
	}

	//---------------------------------------------------------------------------------------------
	protected List<String> create360IconStates()
	{
		// The three icon-set methods are protected, so a subclass can swap the icons of one view
		// toggle without touching the switch above.
		return ButtonFeatures.createIconStates(new String[] { "vue360_gris", "vue360_jaune", "vue360_bleu" });
	}

	//---------------------------------------------------------------------------------------------
	protected List<String> create2DIconStates()
	{
		return ButtonFeatures.createIconStates(new String[] { "plan2d_gris", "plan2d_orange", "plan2d_bleu" });
	}

	//---------------------------------------------------------------------------------------------
	protected List<String> create3DIconStates()
	{
		return ButtonFeatures.createIconStates(new String[] { "vue3D_gris", "vue3D_orange", "vue3D_bleu" });
	}

	//---------------------------------------------------------------------------------------------
	public PM_FieldDescriptor getLocalizeDescriptor(final IRvPropertyProvider provider, EditableState bEnabled)
	{
		// The built-in action does nothing but log an error when clicked, so this button performs
		// no localization on its own.
		Action actLocalize = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				logger.error("No overriding localize action has been set!");
			}
		};

		// Two icon states, normal and selected, at s_sizeToggleIcon (32) pixels, on a plain
		// JButton rather than a toggle.
		List<String> vLocalizeIcons = ButtonFeatures.createIconStates("localize", "localize_sel");
		RvTranslation tr = RvTranslation.EMPTY;
		ButtonFeatures ftLocalize = new ButtonFeatures(tr, tr, null, vLocalizeIcons, s_sizeToggleIcon, bEnabled, false, JButton.class, null, null,
			actLocalize);
		// RvSiteStructurePov providers get a different translation key from every other provider.
		String sKey = (provider instanceof RvSiteStructurePov) ? "ContextualMenuManager.ttc.localize3DOnLayout" : "ContextualMenuManager.ttc.localize";
		// This is the only header descriptor that receives s_migToggle ("insets 0"); the display
		// toggles pass null.
		return new PM_ButtonFieldDescriptor(new RvTranslation(sKey), NodeProperty.LOCALIZE, provider, ftLocalize, s_migToggle);
	}

	//---------------------------------------------------------------------------------------------
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider)
	{
		// All four principle controls default to ENABLED, but the overload below ignores them.
		return getPrincipleFields(provider, EditableState.ENABLED, EditableState.ENABLED, EditableState.ENABLED, EditableState.ENABLED);
	}

	//---------------------------------------------------------------------------------------------
	public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, EditableState bGroup, EditableState bComments,
		EditableState bCommentsEye, EditableState bLink)
	{
		// The base version ignores every argument and returns a new empty mutable list, so the
		// principle section stays empty unless a subclass overrides one of these overloads.
		return new ArrayList<IFieldDescriptor>();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider pro)
	{
		// Rule results are collected first, then wrapped in one dynamic section. That section is
		// still added when rules are disabled and the list stays empty.
		ArrayList<IFieldDescriptor> vDescCustom = new ArrayList<IFieldDescriptor>();
		applyAnyRules(vDescCustom, pro);
		List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>();
		// Collapse state comes from the shared static s_bDynamic flag, so every panel's dynamic
		// section shares it.
		subs.add(new PM_FieldSection(new RvTranslation("PM_Base.ttc.dynamic"), 0, vDescCustom.toArray(new IFieldDescriptor[0]))
			.collapsable(s_bDynamic));
		return subs;
	}

	//---------------------------------------------------------------------------------------------
	public boolean applyAnyRules(List<IFieldDescriptor> vDescCustom, IRvPropertyProvider provider)
	{
		// When the current rule manager is disabled this returns false without touching the list;
		// otherwise it returns whatever walkNodes reports.
		var man = RvRuleManager.getCurrent();
		if(!man.isEnabled())
			return false;
		// Each RuleNode visited by walkNodes is treated as a RuleAction and may append to
		// vDescCustom, so the field order follows the walk order.
		Consumer<RuleNode> whatToApply = nodeRuleAction -> applyRulePM((RuleAction)nodeRuleAction, provider, vDescCustom);
		// This debug line is written only at verbosity 2 or above, and it reads the provider's
		// name value to label the entry.
		if(man.verbosity() > 1)
			logger.debug("Applying custom PM rules for " + provider.getValue(BaseProperty.NAME));
		return man.walkNodes(whatToApply, provider);
	}

	//---------------------------------------------------------------------------------------------
	private boolean applyRulePM(RuleAction nodeRuleAction, IRvPropertyProvider provider, List<IFieldDescriptor> vDescCustom)
	{
		// A null evaluation, or one without a property, adds nothing and returns false.
		EvaluatedRule eval = RvRuleManager.evalOutPMRule(nodeRuleAction, provider);
		if(eval != null && eval.prop != null)
		{
			IProperty prop = eval.prop;
			// The all-custom marker is compared by identity and expands into one field per custom
			// attribute whose value on this provider passes isPMVisible. For example, three custom
			// attributes of which two have visible values add two fields, in stream order.
			if(prop == IProperty.PROP_ALL_CUSTOM)
				RvCustomProperty.streamAttributes().forEach(p ->
				{
					if(isPMVisible(provider.getValueAsString(p)))
						vDescCustom.add(new PM_FieldDescriptor(p.getTranslation(), p, provider, RvUtilComponent.getMigLabel()));
				});
			else if(isPMVisible(provider.getValueAsString(prop)))
				vDescCustom.add(new PM_FieldDescriptor(prop.getTranslation(), prop, provider, RvUtilComponent.getMigLabel()));
			// The log line and the true result follow as soon as the rule names a property, even
			// if the visibility test added no field. For the all-custom marker, the name logged is
			// the marker's own.
			logger.debug("Action: Added PM Field " + prop.name());
			return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider)
	{
		// In the default footer, creator and date are read-only and remove is enabled.
		return getFooterFields(provider, EditableState.READ_ONLY, EditableState.ENABLED, EditableState.READ_ONLY);
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * @return
	 * This default FieldSection is composed by :<ul>
	 * <li> the node creator
	 * <li> the remove button
	 * <li> the creation date of the node
	 * <li> the script export button, in the development environment
	 * </ul>
	 */
	public IFieldDescriptor getFooterFields(IRvPropertyProvider provider, EditableState bCreator, EditableState bRemove, EditableState bDate)
	{
		// The layout has two columns: the first grows and fills, and the second is capped at 70
		// pixels.
		Mig migFooter = new Mig("insets 0, alignx left, flowx, wrap 2, gapy 0", "[fill,grow][0px::70px]", "[][][]");
		Mig migLabel = RvUtilComponent.getMigLabel();
		Mig migDelete = new Mig("ins 0", "grow, fill", "");
		// The remove button's own cell constraint pins it to column 1, row 0, spanning two rows,
		// beside the text fields in column 0.
		migDelete.child("cell 1 0 1 2");

		//////////// Remove Button
		List<String> btnRemoveIcons = ButtonFeatures.createIconStates("pouby", "pouby_bleu");

		/////////// Export Button
		Action actExport = new AbstractAction("")
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				// The save dialog offers only *.yml files, starts in no chosen folder and proposes
				// pm.yml as the file name.
				List<ExtensionFilter> vFilters = new ArrayList<ExtensionFilter>();
				vFilters.add(new ExtensionFilter("YAML files (*.yml)", "*.yml"));

				File folderStart = null;
				String sFileName = "pm.yml";
				FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE, folderStart, sFileName, vFilters);
				// A cancelled or invalid selection returns without writing anything.
				if(!result.isValid())
					return;
				File fileOut = result.getFile();
				// The text written comes from MySurveyPropertyComponent.toScript(provider), not
				// from this object's toScript. The provider is the one captured from the enclosing
				// getFooterFields call.
				String sText = MySurveyPropertyComponent.toScript(provider);
				RvUtilText.writeToFile(sText, fileOut);
			}
		};

		//////////// Features
		TextFeatures ftCreator = new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, bCreator, JTextField.class);
		// Creator and date are JTextFields and remove is a 32-pixel JButton, while export has no
		// icons and is ENABLED regardless of the other states.
		ButtonFeatures ftRemove = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, btnRemoveIcons, 32, bRemove, false, JButton.class);
		TextFeatures ftDate = new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, bDate, JTextField.class);
		ButtonFeatures ftExport = new ButtonFeatures(new RvTranslation("PM_RvDEItem.ttc.exportYML"), RvTranslation.EMPTY, null, 32,
			EditableState.ENABLED, true, JButton.class, null, null, actExport);

		// Only a null state hides a footer entry here; a HIDDEN value is passed on to the
		// features. The section therefore always holds four slots, in the order creator, remove,
		// date, export, and export is live only when RvDebug reports a development environment.
		boolean bDev = RvDebug.isDevelopmentEnvironment();
		return new PM_FieldSection(RvTranslation.EMPTY, FOOTER_ID, migFooter,
			(bCreator != null) ? new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.creator"), BaseProperty.CREATOR, provider,
				ftCreator, migLabel) : EMPTY_COMPONENT,
			(bRemove != null) ? new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.remove"), NodeProperty.REMOVE, provider, ftRemove,
				migDelete) : EMPTY_COMPONENT,
			(bDate != null) ? new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.createdDate"), BaseProperty.DATE_CREATED, provider,
				ftDate, migLabel) : EMPTY_COMPONENT,
			(bDev) ? new PM_ButtonFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.exportScript"), BaseProperty.EXPORT, provider, ftExport,
				null) : EMPTY_COMPONENT);
	}

	//---------------------------------------------------------------------------------------------
	/**
	 * The panel of what is not an element: no display toggles, no name, and neither creator,
	 * date nor removal.
	 */
	public abstract static class NotElement extends PM_Base
	{
		@Override
		public List<IFieldDescriptor> getHeaderToggleFields(IRvPropertyProvider provider)
		{
			// With all eight states HIDDEN, the toggle section holds five EMPTY_COMPONENT slots,
			// the check box section holds two, and the name slot is null. For a multi-element
			// provider, only the toggle section is built, and its color slot is null.
			return getHeaderToggleFields(provider, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN,
				EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN, EditableState.HIDDEN);
		}

		@Override
		public IFieldDescriptor getFooterFields(IRvPropertyProvider provider)
		{
			// Null for all three turns creator, remove and date into placeholders, so only the
			// development export button can remain live.
			return getFooterFields(provider, null, null, null);
		}
	}
}
