/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of the polygonal shapes; every
 * one of them is a ModelData_PolyVertexSet.
 */
package cadex;

public abstract class ModelData_PolyShape {
	ModelData_PolyShape() {
	}
}
