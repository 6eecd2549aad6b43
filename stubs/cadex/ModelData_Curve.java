/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the base of the curves.
 */
package cadex;

public abstract class ModelData_Curve {
}
