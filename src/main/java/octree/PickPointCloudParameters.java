package octree;

import view.gen.RvPickRayParam;

/**
 * What a picking in a point cloud asks for: the ray, the distances to the pivot kept along it,
 * the neighbourhood radius at one metre, the picking shape, the mask filter and whether only the
 * loaded nodes are searched.
 */
public class PickPointCloudParameters {

	public final RvPickRayParam pickRayParam;
	public final double pickRayDistanceToPivotMin;
	public final double pickRayDistanceToPivotMax;
	public final double pickRayNeighborhoodRadius;
	public final int pickingShape;
	public final boolean bFilteredWithMask;
	public final int mask;
	public final boolean bOnlyLoadedNodes;

	public PickPointCloudParameters(RvPickRayParam pickRayParam, double pickRayDistanceToPivotMin, double pickRayDistanceToPivotMax,
			double pickRayNeighborhoodRadius, int pickingShape, boolean bFilteredWithMask, int mask, boolean bOnlyLoadedNodes) {
		this.pickRayParam = pickRayParam;
		this.pickRayDistanceToPivotMin = pickRayDistanceToPivotMin;
		this.pickRayDistanceToPivotMax = pickRayDistanceToPivotMax;
		this.pickRayNeighborhoodRadius = pickRayNeighborhoodRadius;
		this.pickingShape = pickingShape;
		this.bFilteredWithMask = bFilteredWithMask;
		this.mask = mask;
		this.bOnlyLoadedNodes = bOnlyLoadedNodes;
	}
}
