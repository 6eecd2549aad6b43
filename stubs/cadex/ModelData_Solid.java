/*
 * Stand-in for the CAD exchange SDK (no registry serves it): a solid. Its faces would come from the
 * SDK's CAD kernel, which the stand-in lacks, so it holds none.
 */
package cadex;

public class ModelData_Solid extends ModelData_Shape {
	ModelData_Solid() {
		super(ModelData_ShapeType.ModelData_ST_Solid);
	}
}
