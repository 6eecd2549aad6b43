/*
 * Describes the property panel for rectangular torus items. It puts a height field in front of
 * everything the circular torus module shows. When the class loads, the static block fills the key
 * and name managers and the field order list from the four deprecated theFields strings.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvRectangularTorusItem;

import preferences.Translation;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.RvConfigurationManager;

public class PM_RvRectangularTorusItem extends PM_RvCircularTorusItem {


	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		final RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();

		final List<IFieldDescriptor> subs = new ArrayList<IFieldDescriptor>();
		// Height is placed first; the inherited torus fields follow unchanged.
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvRectangularTorusItem.ttc.Height"), RvRectangularTorusItem.RectTorusProperty.HEIGHT, provider, migLabel));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}//getBodyFields




	/**
	 * The angle entry reuses the circular torus translation key, while the radius and height
	 * entries use this class's own keys.
	 */
	@Deprecated
	public static final String[] theFields = new String [] {

			"header: "+Translation.getString("PM_RvRectangularTorusItem.ttc.RadInt")+", \tfield: insideradius, \tsuffix: insideradius, \teditable: true",
			"header: "+Translation.getString("PM_RvRectangularTorusItem.ttc.RadOut")+", \tfield: outsideradius, \tsuffix: outsideradius, \teditable: true",
			"header: "+Translation.getString("PM_RvRectangularTorusItem.ttc.Height")+", \tfield: height, \t\t\tsuffix: height, \t\teditable: true",
			"header: "+Translation.getString("PM_RvCircularTorusItem.ttc.Angle")+", \tfield: angledeg, \t\tsuffix: angledeg, \t\teditable: true",

	};//theFields

	public static final boolean bDisplayTransformationMatrix = true;
	public static final Class<?> srcDataType = RvRectangularTorusItem.class;
	public static final PM_RvRectangularTorusItem PMInstance = new PM_RvRectangularTorusItem();
	public final static List<String> fieldOrderList = new ArrayList<String>();
	public final static RvConfigurationManager fieldKeyManager = new RvConfigurationManager();
	public final static RvConfigurationManager fieldNameManager = new RvConfigurationManager();
	static {
		// This runs after all the static fields above it are initialized, because static
		// initialization follows textual order.
		PM_Helper.populateFieldManagers(theFields, fieldKeyManager, fieldNameManager, fieldOrderList);
	}


}//class
