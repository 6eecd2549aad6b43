/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a placement in space, held as a
 * ModelData_Axis2Placement is (location, main axis and X direction).
 */
package cadex;

public class ModelData_Axis3Placement extends ModelData_Axis2Placement {
	public ModelData_Axis3Placement(ModelData_Point theLocation, ModelData_Direction theAxis,
			ModelData_Direction theXDirection) {
		super(theLocation, theAxis, theXDirection);
	}
}
