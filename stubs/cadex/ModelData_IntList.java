/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a list of integers.
 */
package cadex;

import java.util.ArrayList;

public class ModelData_IntList extends ArrayList<Integer> {
}
