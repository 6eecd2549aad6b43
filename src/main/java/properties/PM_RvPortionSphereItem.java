package properties;

/**
 * The property panel of a portion of sphere.
 */
public class PM_RvPortionSphereItem extends PM_RvDEItem {
}
