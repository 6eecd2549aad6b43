/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a list of vectors.
 */
package cadex;

import java.util.ArrayList;

public class ModelData_VectorfList extends ArrayList<ModelData_Vectorf> {
}
