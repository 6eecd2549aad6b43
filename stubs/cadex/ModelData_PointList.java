/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a list of points.
 */
package cadex;

import java.util.ArrayList;

public class ModelData_PointList extends ArrayList<ModelData_Point> {
}
