/*
 * Stand-in for the CAD exchange SDK (no registry serves it): its primitive solids. Their faces need
 * the SDK's CAD kernel, which the stand-in lacks: each solid is returned empty.
 */
package cadex;

public final class ModelAlgo_TopoPrimitives {
	private ModelAlgo_TopoPrimitives() {
	}

	public static ModelData_Solid CreateBox(ModelData_Axis2Placement thePosition, double theDx, double theDy,
			double theDz) {
		return new ModelData_Solid();
	}

	public static ModelData_Solid CreateCylinder(ModelData_Axis2Placement thePosition, double theRadius,
			double theHeight) {
		return new ModelData_Solid();
	}
}
