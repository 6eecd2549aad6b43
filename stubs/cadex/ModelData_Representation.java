/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of a part's representations.
 */
package cadex;

public abstract class ModelData_Representation {
	/** Applies the visitor to this representation according to its kind. */
	abstract void Accept(ModelData_Part.RepresentationVisitor theVisitor);
}
