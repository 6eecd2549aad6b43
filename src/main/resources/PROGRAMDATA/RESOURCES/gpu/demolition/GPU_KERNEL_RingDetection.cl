// The rings of a point cloud around a pivot (RvAlgoCylinderDetectionGPU): a work item a slice. A
// slice is the square of side sliceSquareDim, thickness sliceThickness, centred on the pivot moved
// by its offset along its direction, in the frame of that direction; its points fill the cells of
// the circle grid, and the circles fitted to its forms are kept when their radius is below
// radiusMaxAllowed (and within 20 % of aboutThisRadius when given, > 0), when at least a third of
// the cells of their form, and CIRCLE_NB_CELLS_MIN, lie within circleScoreThresholdPix cells of
// them and, with bPassingThruPivot, when the pivot lies in them. Result of a slice: its origin
// (x, y, z) and number of points, the number of forms of at least CIRCLE_NB_CELLS_MIN cells, the
// number of circles kept, then the three best circles (lowest score): centre in cells (column, row,
// 0), centre (x, y, z), radius, score (mean squared distance of the cells of the form, square
// metres), number of cells within the threshold; the unused ones score -1.

#define RADIUS_TOLERANCE_RATIO 0.2f

__kernel void detectCirclesInSlices(global const float4* points, global const float* dirAndOffset, global float* result,
		float pivotX, float pivotY, float pivotZ, float sliceSquareDim, float sliceThickness, int nbTasks, int nbPoints,
		float circleScoreThresholdPix, float aboutThisRadius, float radiusMaxAllowed, int bPassingThruPivot)
{
	int t = get_global_id(0);
	if (t >= nbTasks)
		return;
	float3 dir = (float3)(dirAndOffset[4 * t], dirAndOffset[4 * t + 1], dirAndOffset[4 * t + 2]);
	CartesianSystem cs = cartesianFromAxis((float3)(pivotX, pivotY, pivotZ), dir);
	cs.origin = localToGlobal(&cs, (float3)(0, 0, dirAndOffset[4 * t + 3]));
	float pixelDim = sliceSquareDim / CIRCLE_GRID_SIZE;
	float halfGrid = CIRCLE_GRID_SIZE / 2.0f;

	uchar grid[CIRCLE_GRID_SIZE * CIRCLE_GRID_SIZE];
	ushort stack[CIRCLE_GRID_SIZE * CIRCLE_GRID_SIZE];
	for (int k = 0; k < CIRCLE_GRID_SIZE * CIRCLE_GRID_SIZE; k++)
		grid[k] = CELL_EMPTY;
	int nbIn = 0;
	for (int i = 0; i < nbPoints; i++) {
		float3 q = globalToLocal(&cs, points[i].xyz);
		if (fabs(q.z) > sliceThickness / 2)
			continue;
		int u = (int) floor(q.x / pixelDim + halfGrid), v = (int) floor(q.y / pixelDim + halfGrid);
		if (u < 0 || v < 0 || u >= CIRCLE_GRID_SIZE || v >= CIRCLE_GRID_SIZE)
			continue;
		grid[v * CIRCLE_GRID_SIZE + u] = CELL_FULL;
		nbIn++;
	}

	float circles[CIRCLE_NB_RESULTS_MAX][CIRCLE_RESULT_UNIT_SIZE];
	for (int c = 0; c < CIRCLE_NB_RESULTS_MAX; c++) {
		for (int k = 0; k < CIRCLE_RESULT_UNIT_SIZE; k++)
			circles[c][k] = 0;
		circles[c][7] = -1;
	}
	int nbForms = 0, nbCircles = 0;
	for (int k = 0; k < CIRCLE_GRID_SIZE * CIRCLE_GRID_SIZE; k++) {
		if (grid[k] != CELL_FULL)
			continue;
		int4 box;
		int n = floodForm(grid, stack, k, &box);
		float2 centre;
		float radius, score;
		int nbOnCircle;
		if (n >= CIRCLE_NB_CELLS_MIN)
			nbForms++;
		bool fitted = n >= CIRCLE_NB_CELLS_MIN && n <= CIRCLE_NB_CELLS_MAX
				&& fitCircleToForm(grid, box, circleScoreThresholdPix, &centre, &radius, &score, &nbOnCircle);
		clearForm(grid, box);
		if (!fitted || nbOnCircle < CIRCLE_NB_CELLS_MIN || 3 * nbOnCircle < n)
			continue;
		float r = radius * pixelDim;
		float2 inSlice = (centre + 0.5f - halfGrid) * pixelDim;
		if (r > radiusMaxAllowed)
			continue;
		if (aboutThisRadius > 0 && fabs(r - aboutThisRadius) >= RADIUS_TOLERANCE_RATIO * max(r, aboutThisRadius))
			continue;
		if (bPassingThruPivot && length(inSlice) > r + pixelDim)
			continue;
		nbCircles++;
		score *= pixelDim * pixelDim;
		int slot = CIRCLE_NB_RESULTS_MAX;
		while (slot > 0 && (circles[slot - 1][7] < 0 || circles[slot - 1][7] > score))
			slot--;
		if (slot >= CIRCLE_NB_RESULTS_MAX)
			continue;
		for (int c = CIRCLE_NB_RESULTS_MAX - 1; c > slot; c--)
			for (int j = 0; j < CIRCLE_RESULT_UNIT_SIZE; j++)
				circles[c][j] = circles[c - 1][j];
		float3 g = localToGlobal(&cs, (float3)(inSlice, 0));
		float unit[CIRCLE_RESULT_UNIT_SIZE] = { centre.x, centre.y, 0, g.x, g.y, g.z, r, score, nbOnCircle };
		for (int j = 0; j < CIRCLE_RESULT_UNIT_SIZE; j++)
			circles[slot][j] = unit[j];
	}

	global float* out = result + t * (4 + CIRCLE_RESULT_HEADER_SIZE + CIRCLE_NB_RESULTS_MAX * CIRCLE_RESULT_UNIT_SIZE);
	out[0] = cs.origin.x;
	out[1] = cs.origin.y;
	out[2] = cs.origin.z;
	out[3] = nbIn;
	out[4] = nbForms;
	out[5] = nbCircles;
	for (int c = 0; c < CIRCLE_NB_RESULTS_MAX; c++)
		for (int j = 0; j < CIRCLE_RESULT_UNIT_SIZE; j++)
			out[4 + CIRCLE_RESULT_HEADER_SIZE + c * CIRCLE_RESULT_UNIT_SIZE + j] = circles[c][j];
}
