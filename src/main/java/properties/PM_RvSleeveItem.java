package properties;

/**
 * The property panel of a sleeve.
 */
public class PM_RvSleeveItem extends PM_RvDEItem {
}
