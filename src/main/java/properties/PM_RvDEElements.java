/*
 * Describes the property panel shown for a multiple selection of project items and groups held by
 * an RvDEMultiElements provider. The header stacks the toggle fields, then a collapsible section
 * with read-only counts of selected and impacted elements. It ends with a delete button that is
 * offered only when every selected item and group permits deletion. The localize button shows all
 * selected elements in the view of the first element's project, while the body list is empty and
 * the footer is null.
 */
package properties;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.site.RvSiteStructurePov;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import object.misc.RvDEMultiElements;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtil;

/*----------------------------------------------------------------------------* 
 *	define object specific presentation of project items and groups			  * 
 *----------------------------------------------------------------------------*/
public class PM_RvDEElements extends PM_Base
{

	@Override
	public PM_FieldSection getHeaderFields(IRvPropertyProvider p_prov)
	{
		IProperty.EditableState	disabled = IProperty.EditableState.DISABLED;
		RvTranslation			textSelectedElements = new RvTranslation("PM_RvDEElements.ttc.selectedElements");
		// Capacity 25 only presizes the list; it holds the toggle fields, one section and at most
		// one button.
		List<IFieldDescriptor>	subs = new ArrayList<>(25);

		subs.addAll(getHeaderToggleFields(p_prov));

		List<IFieldDescriptor>	vPrinciple = new ArrayList<>();

		// Both count rows use DISABLED features, so the counts cannot be edited. This row passes
		// null as the first TextFeatures text, while the impacted row below passes its label for
		// both texts.
		vPrinciple.add(new PM_TextFieldDescriptor(textSelectedElements, RvDEMultiElements.ElementsProperty.COUNTSELECTED, p_prov, new TextFeatures(null, textSelectedElements, disabled, JTextField.class), RvUtilComponent.getMigLabel()));
		RvUtilComponent.getTwoSideBySideInterior();
		RvTranslation			textImpactedElements = new RvTranslation("PM_RvDEElements.ttc.impactedElements");
		vPrinciple.add(new PM_TextFieldDescriptor(textImpactedElements, RvDEMultiElements.ElementsProperty.COUNTIMPACTED, p_prov, new TextFeatures(textImpactedElements, textImpactedElements, disabled, JTextField.class), RvUtilComponent.getMigLabel()));
		RvUtilComponent.getTwoSideBySideInterior();

		// A new AtomicBoolean(false) is created on every header build, so the collapse flag is not
		// shared between builds.
		subs.add(new PM_FieldSection(new RvTranslation("PM_RvBase.ttc.principle"), vPrinciple).collapsable(new AtomicBoolean(false)));

		// This cast requires p_prov to be an RvDEMultiElements. Deletability is decided when the
		// header is built, not when the button is pressed.
		if (elementsDeleteable(((RvDEMultiElements) p_prov).getElements()))
			subs.add(new PM_ButtonFieldDescriptor(RvTranslation.EMPTY, DELETE_ELEMENTS, p_prov, DELETE_ELEMENTS.getValue((RvDEMultiElements) p_prov), null));
		IFieldDescriptor[]					descriptors = subs.toArray(new IFieldDescriptor[subs.size()]);
		return new PM_FieldSection(null, 0, s_migHeader, descriptors);
	}

	private boolean elementsDeleteable(List<RvDEElement> p_elements)
	{
		// A null or empty selection returns false, so no delete button is shown.
		if (RvUtil.isNullOrEmpty(p_elements))
			return false;
		// Elements that are neither RvDEItem nor RvDEItemGroup pass unchecked, and a single
		// refusing item or group is enough to hide the button.
		for (RvDEElement element : p_elements)
		{
			if (element instanceof RvDEItem && !((RvDEItem) element).allowsOperation(RvDEItem.OPERATION_DELETE_ME))
				return false;
			if (element instanceof RvDEItemGroup && !((RvDEItemGroup) element).enableDelete())
				return false;
		}
		return true;
	}

	/**
	 * The button is size 32 and READ_ONLY when the selection is locked. Its editable state is
	 * DISABLED when locked and ENABLED otherwise.
	 */
	private static final	PropertyRW<RvDEMultiElements, ButtonFeatures>	DELETE_ELEMENTS = IRvPropertyProvider.createSimpleReadWrite(
																						TypeField.BUTTON,"DELETE_ELEMENTS",
																						(item) -> {
																							return new ButtonFeatures(new RvTranslation("PM_RvDEElements.ttc.deleteElements"),
																								new RvTranslation("PM_RvDEElements.ttc.deleteElements.tooltip"),
																								(String) null,32, item.isLocked()?IProperty.EditableState.READ_ONLY:IProperty.EditableState.ENABLED, true, 
																								JButton.class);}, 
																							(prov, value) -> {
																								// The written value is ignored; pressing deletes the
																								// provider's orphan items and orphan groups through
																								// PM_Helper.
																								PM_Helper.deleteIElements(prov.getOrphanItems(), prov.getOrphanGroups());},
																						(item) -> {return item.isLocked()?IProperty.EditableState.DISABLED:IProperty.EditableState.ENABLED;});

	@Override
	public PM_FieldDescriptor getLocalizeDescriptor(final IRvPropertyProvider p_provider, IProperty.EditableState p_bEnabled)
	{
		Action 		actLocalize;
		actLocalize = new AbstractAction("") {
							//	implementation of ActionListener
							public void actionPerformed(ActionEvent e) 
							{
								// For any other provider type the click does nothing.
								if (p_provider instanceof RvDEMultiElements)
								{
									RvDEMultiElements		provE = (RvDEMultiElements) p_provider;
									// get(0) requires a non-empty selection, and that first
									// element's related project is used for all the elements.
									RvAppState.getCurrent().showElementsInPov(provE.getElements(), provE.getElements().get(0).getRelatedProject());
								}
							}
						};
		List<String>				vLocalizeIcons = ButtonFeatures.createIconStates("localize","localize_sel");
		RvTranslation				tr = RvTranslation.EMPTY;
		ButtonFeatures				ftLocalize = new ButtonFeatures(tr,tr,(String)null,vLocalizeIcons,s_sizeToggleIcon, p_bEnabled, false, JButton.class,null,null,actLocalize);
		// RvSiteStructurePov providers get the layout-specific localize label; all others get the
		// generic one.
		String						sKey = ((p_provider instanceof RvSiteStructurePov) ? 
												"ContextualMenuManager.ttc.localize3DOnLayout" : 
												"ContextualMenuManager.ttc.localize");
		return new PM_ButtonFieldDescriptor(new RvTranslation(sKey),RvDENode.NodeProperty.LOCALIZE, p_provider, ftLocalize, s_migToggle);
	}

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider p_provider)
	{
		// A fresh empty list on each call, so a multiple selection shows no body rows.
		return new ArrayList<>();
	}

	@Override
	public IFieldDescriptor getFooterFields(IRvPropertyProvider p_prov)
	{
		// Callers must accept a null footer for this provider type.
		return null;
	}
}
