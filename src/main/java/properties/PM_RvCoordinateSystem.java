package properties;

/**
 * The property panel of a coordinate system.
 */
public class PM_RvCoordinateSystem extends PM_Base.NotElement {
}
