/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the length units of a writer.
 */
package cadex;

public enum Base_LengthUnit {
	Base_LU_Meters
}
