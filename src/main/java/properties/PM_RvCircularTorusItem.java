/*
 * Supplies property-manager fields for a circular torus: five labelled rows for inner, outer,
 * average and tube radius and the angle, placed ahead of the generic item fields from PM_RvDEItem.
 * Alongside the descriptor list, static fields hold a deprecated string table of
 * header/field/suffix/editable entries, the source data type and a shared instance. They also hold
 * three collections that the static initializer fills through PM_Helper.populateFieldManagers when
 * the class loads.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvCircularTorusItem;

import preferences.Translation;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.orga.RvConfigurationManager;

/*----------------------------------------------------------------------------* 
 *	define circular Torus object specific fields of property manager            * 
 *----------------------------------------------------------------------------*/
public class PM_RvCircularTorusItem extends PM_RvDEItem
{

	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider p_provider)
	{
		RvConstraints.Mig				migLabel = RvUtilComponent.getMigLabel();
		List<IFieldDescriptor>			subs = new ArrayList<>();
		// Rows appear in the order they are added here, so ANGLE sits between the outer radius and
		// the average radius in the panel.
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusInner"), RvCircularTorusItem.CircularTorusProperty.RADIUS_INNER, p_provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusOuter"), RvCircularTorusItem.CircularTorusProperty.RADIUS_OUTER, p_provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvCircularTorusItem.ttc.Angle"), RvCircularTorusItem.CircularTorusProperty.ANGLE, p_provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusAve"), RvCircularTorusItem.CircularTorusProperty.RADIUS_AVE, p_provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelRadiusTube"), RvCircularTorusItem.CircularTorusProperty.RADIUS_TUBE, p_provider, migLabel));

		subs.addAll(super.getBodyFields(p_provider));

		return subs;
	}

    /**
     * Each entry is one string of tab-padded "key: value" pairs separated by commas. The radius
     * headers reuse rectangular torus translation keys, and every header is resolved once, at
     * class initialisation.
     */
    @Deprecated
	public static final	String[]				theFields = {
														"header: "+ Translation.getString("PM_RvRectangularTorusItem.ttc.RadInt")+ ", \tfield: insideradius, \tsuffix: insideradius, \teditable: true",
														"header: "+ Translation.getString("PM_RvRectangularTorusItem.ttc.RadOut")+ ", \tfield: outsideradius, \tsuffix: outsideradius, \teditable: true",
														"header: "+ Translation.getString("PM_RvCircularTorusItem.ttc.Angle")+ ", \tfield: angledeg, \t\tsuffix: angledeg, \t\teditable: true",
														};	// to display
	public static final	boolean					bDisplayTransformationMatrix = true;
	public static final	Class<?>				srcDataType = RvCircularTorusItem.class;
	/**
	 * Static fields initialise in textual order, so theFields and both managers already exist when
	 * the static block below runs.
	 */
	public static final PM_RvCircularTorusItem	PMInstance = new PM_RvCircularTorusItem();
	public static final List<String>			fieldOrderList = new ArrayList<>();
	public static final RvConfigurationManager	fieldKeyManager	= new RvConfigurationManager();
	public static final RvConfigurationManager	fieldNameManager = new RvConfigurationManager();

	static {
		// Fills fieldKeyManager, fieldNameManager and fieldOrderList from theFields once per class
		// load.
		PM_Helper.populateFieldManagers(theFields, PM_RvCircularTorusItem.fieldKeyManager, PM_RvCircularTorusItem.fieldNameManager, PM_RvCircularTorusItem.fieldOrderList);
	}
}
