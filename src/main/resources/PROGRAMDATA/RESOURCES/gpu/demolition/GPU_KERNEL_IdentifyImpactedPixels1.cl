// The first selection of the pixels of a depth buffer by volumes (RvBenchmarkGPU.runContains): its
// volumes are an int count, then for each its class ID, the number of its floats and the floats, in
// the system that mtx leads to from the station's; spheres (centre, radius) are the only volumes it
// knows. Each pixel whose point lies in a sphere takes the distance of its point, the others 0; the
// pixel record of each pixel is reset.

#define CLASS_SPHERE 3408

__kernel void identifyImpactedPixels(global float* dest, global const uchar4* srcDepth, global const uchar4* volParams,
		global struct PixelRecord *pixelRecords, global const float* mtx, int W, int H)
{
	int i = get_global_id(0);
	if (i >= W * H)
		return;
	pixelRecords[i].key = NO_POINT_KEY;
	pixelRecords[i].hits = 0;
	uint argb = pixelARGB(srcDepth[i]);
	float dist = depthOf(argb);
	float value = 0;
	if (dist > 0) {
		float2 sub = subPixelOf(argb);
		float3 p = transformPoint(mtx, dist * panoDirection(i % W + sub.x, i / W + sub.y, W, H));
		global const int* vols = (global const int*) volParams;
		int pos = 1;
		for (int v = 0; v < vols[0]; v++) {
			global const float* data = (global const float*) (vols + pos + 2);
			if (vols[pos] == CLASS_SPHERE && distance(p, (float3)(data[0], data[1], data[2])) <= data[3])
				value = dist;
			pos += 2 + vols[pos + 1];
		}
	}
	dest[i] = value;
}
