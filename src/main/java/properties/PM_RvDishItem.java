/*
 * Describes the property panel for dish items. The body lists diameter, height and UV surface area
 * ahead of the inherited item fields. When the class loads, the static block turns the deprecated
 * theFields strings into the field-key and field-name managers and the field order list.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvDishItem;

import preferences.Translation;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.RvConfigurationManager;

public class PM_RvDishItem extends PM_RvDEItem {


	/**
	 * Get the field descriptors for the body, abbreviated to the key parameters of an item
	 * @see properties.PM_Element#getBodyFields(properties.IRvPropertyProvider)
	 */
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();

		final List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>();
		// The three dish fields come first; the inherited item fields follow in their own order.
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labeldiameter"), RvDishItem.DishProperty.DIAMETER, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDishItem.ttc.labelheight"), RvDishItem.DishProperty.HEIGHT, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelsurfaceuv"), RvDishItem.DishProperty.AREAUV, provider, migLabel));

		subs.addAll(super.getBodyFields(provider));
		return subs;
	}//getBodyFields




	/**
	 * Each entry is a tab-padded, comma-separated list of header, field, suffix and editable
	 * entries, and the header text is translated once when the class loads.
	 */
	@Deprecated
	public static final String[] theFields = new String [] {

			"header: "+Translation.getString("PM_RvDishItem.ttc.Diameter")+", \tfield: diameter, \tsuffix: diameter, \teditable: true",
			"header: "+Translation.getString("PM_RvDishItem.ttc.Hauteur")+", \tfield: height, \t\tsuffix: height, \teditable: true",
	};//theFields

	public static final boolean bDisplayTransformationMatrix = true;
	public static final Class<?> srcDataType = RvDishItem.class;
	public static final PM_RvDishItem PMInstance = new PM_RvDishItem();
	public final static List<String> fieldOrderList = new ArrayList<String>();
	public final static RvConfigurationManager fieldKeyManager = new RvConfigurationManager();
	public final static RvConfigurationManager fieldNameManager = new RvConfigurationManager();
	static {
		// Static initializers run in textual order, so this block runs only after theFields, the
		// two managers and the order list exist.
		PM_Helper.populateFieldManagers(theFields, fieldKeyManager, fieldNameManager, fieldOrderList);
	}


}//class
