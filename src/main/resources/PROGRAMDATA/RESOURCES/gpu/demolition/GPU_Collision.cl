// The collisions of the points of an octree node with the volumes of the clash manager
// (RvClashManager): each point takes its distance to the closest participating volume over the
// threshold, in (0, 1]; the tolerance when it lies in a volume; 0 beyond the threshold. A mesh is
// measured through its partition (RvPartition): cellInd holds, for each participating mesh, the
// numbers of its cells along x, y, z then the first entry and the number of entries of each cell;
// polyInd, for each participating mesh, its number of entries then the triangles of its cells.

// distance to the triangles listed in the cell of the point, FAR_AWAY out of the cells or in an empty one
float distanceToMeshCells(global const float* d, float3 p, global const float* cells, global const int* polys)
{
	int nx = (int) cells[0], ny = (int) cells[1], nz = (int) cells[2];
	int3 c = convert_int3(floor(p));
	if (c.x < 0 || c.y < 0 || c.z < 0 || c.x >= nx || c.y >= ny || c.z >= nz)
		return FAR_AWAY;
	global const float* cell = cells + 3 + 2 * (c.x + nx * (c.y + ny * c.z));
	return distanceToMeshTriangles(d, p, polys + (int) cell[0], (int) cell[1]);
}

// the flag of the point p (data system of project iProject); containerFlags, when given, tells
// which volumes to test
float collisionFlag(global const uchar4* volParams, global const int* containerFlags, global const float* cellInd,
		global const int* polyInd, float3 p, int iProject, global const float* matrices, float tolerance, float threshold)
{
	global const int* vols = (global const int*) volParams;
	int numVols = vols[0];
	int pos = 1, cellPos = 0, polyPos = 0;
	float best = FAR_AWAY;
	for (int v = 0; v < numVols; v++) {
		int classId = vols[pos], len = vols[pos + 2];
		global const float* shape = (global const float*) (vols + pos + 3);
		global const float* rec = matrices + (iProject * numVols + v) * FLOATS_PER_MATRIX_RECORD;
		pos += 3 + len;
		bool participating = rec[32] != 0;
		global const float* cells = cellInd + cellPos;
		global const int* polys = polyInd + polyPos + 1;
		if (classId == CLASS_MESH && participating) {
			cellPos += 3 + 2 * (int) (cells[0] * cells[1] * cells[2]);
			polyPos += 1 + polyInd[polyPos];
		}
		if (!participating || (containerFlags && containerFlags[v] == 0))
			continue;
		float3 q = transformPoint(rec, p);
		float dist = classId == CLASS_MESH ? distanceToMeshCells(shape, q, cells, polys) : distanceToShape(classId, shape, q);
		if (dist < FAR_AWAY)
			best = min(best, dist * matrixScale(rec + 16));
	}
	if (best > threshold)
		return 0;
	return max(max(best, 0.0f) / threshold, tolerance);
}

__kernel void identifyCollisions(global const uchar4* volParams, global const int* containerFlags, global const float* cellInd,
		global const int* polyInd, global const float4* points, global float* destFlags, int iProject, global const float* matrices,
		int chunk, int nMax, float tolerance, float threshold)
{
	int first = get_global_id(0) * chunk;
	for (int i = first; i < min(first + chunk, nMax); i++)
		destFlags[i] = collisionFlag(volParams, containerFlags, cellInd, polyInd, points[i].xyz, iProject, matrices, tolerance, threshold);
}

__kernel void identifyCollisions_LEGACY(global const uchar4* volParams, global const float* cellInd, global const int* polyInd,
		global const float4* points, global float* destFlags, int iProject, global const float* matrices, int chunk, int nMax,
		float tolerance, float threshold)
{
	int first = get_global_id(0) * chunk;
	for (int i = first; i < min(first + chunk, nMax); i++)
		destFlags[i] = collisionFlag(volParams, NULL, cellInd, polyInd, points[i].xyz, iProject, matrices, tolerance, threshold);
}
