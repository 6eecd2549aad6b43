// Sphere test of gpu.computing.SphericalPointsCloud: points holds four floats a point (x, y, z, unused);
// inside[i] is 1 when point i lies within the sphere of centre (cx, cy, cz) and radius r, else 0.
// The global size may be rounded above the point count n: the extra work items do nothing.
__kernel void IsInSphere(__global const float* points, __global int* inside,
		float cx, float cy, float cz, float r, int n)
{
	int i = get_global_id(0);
	if (i >= n)
		return;
	float dx = points[4 * i] - cx;
	float dy = points[4 * i + 1] - cy;
	float dz = points[4 * i + 2] - cz;
	inside[i] = (dx * dx + dy * dy + dz * dz <= r * r) ? 1 : 0;
}
