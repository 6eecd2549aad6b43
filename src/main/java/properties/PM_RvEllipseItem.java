package properties;

/**
 * The property panel of an ellipse.
 */
public class PM_RvEllipseItem extends PM_RvDEItem {
}
