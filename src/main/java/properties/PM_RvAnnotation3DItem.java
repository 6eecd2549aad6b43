/*
 * Builds the property-manager body for a 3D annotation: a disabled category text field paired with
 * a button whose action opens the annotation category dialog, followed by the fields inherited
 * from PM_RvPointBaseItem. When the dialog returns a node, its id becomes both the item's category
 * and the static RvAnnotationStructure.defaultAnnotationId.
 */
package properties;

import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.deitem.RvDEItem;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import main.MySurveyAppState;

import object.obj3d.points.RvAnnotation3DItem;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;

/**
** define 3D Annotation object specific fields of property manager
**/
public class PM_RvAnnotation3DItem extends PM_RvPointBaseItem
{
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider p_provider)
	{
		RvConstraints.Mig						migLabel = RvUtilComponent.getMigLabel();
		List<String>							vIconNames = ButtonFeatures.createIconStates("category", "category_sel");
		// p_provider must be an RvAnnotation3DItem: the cast happens only when the button is
		// clicked, not while the fields are built.
		Action 									action = new AbstractAction("") 
																{
																	public void actionPerformed(ActionEvent e) 
																		{
																			openDialog((RvAnnotation3DItem) p_provider);
																		}
																};
	//		create field Property
		TextFeatures							textFeatures = new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, IProperty.EditableState.DISABLED, JTextField.class);
		ButtonFeatures							buttonFeatures = new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, (String) null, 
																					vIconNames, 16, IProperty.EditableState.ENABLED, false, JButton.class, null, null, action);

		RvTranslation							sLabel = new RvTranslation("PM_RvAnnotationItem.ttc.propertyPanelCategory");
		List<IFieldDescriptor>					subs = new ArrayList<>();

		// One descriptor carries both the category text and the dialog button, and adding it
		// before the inherited fields puts the category row first in the panel.
		subs.add(new PM_TextFieldDescriptor(sLabel, RvAnnotation3DItem.AnnotationProperty.CATEGORY, RvAnnotation3DItem.AnnotationProperty.OPEN_DIALOG_BUTTON, p_provider, migLabel, textFeatures, buttonFeatures));

		subs.addAll(super.getBodyFields(p_provider));

		return subs;
	}	

	private void openDialog(RvAnnotation3DItem p_items)
	{
		// Null items, or items that refuse OPERATION_MODIFY_ME, return without opening the dialog.
		if(p_items == null || !p_items.allowsOperation(RvDEItem.OPERATION_MODIFY_ME))
			return;

		MySurveyAppState						as = MySurveyAppState.getCurrent();
		RvAnnotationStructureNode				node = as.getCore().createAndShowAnnotationDialog(p_items);

		// A null node leaves both the item's category and the default annotation id unchanged.
		if (node != null)			
		{
			p_items.setCategory(node.id(), true, true);
			RvAnnotationStructure.defaultAnnotationId = node.id();
		}
	}
}
