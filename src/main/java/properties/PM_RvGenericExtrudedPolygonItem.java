package properties;

/**
 * The property panel of an extruded polygon.
 */
public class PM_RvGenericExtrudedPolygonItem extends PM_RvDEItem {
}
