package properties;

/**
 * The property panel of a cylinder.
 */
public class PM_RvGenericCylinderItem extends PM_RvDEItem {
}
