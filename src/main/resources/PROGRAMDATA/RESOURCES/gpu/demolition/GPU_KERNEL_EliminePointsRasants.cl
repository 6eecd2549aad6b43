// The grazing points of a station's depth buffer (RvPanoResourcePack.filtrerPointsRasantsOuLimiteCouleur):
// a point whose distance changes along its row or its column, between its two neighbours (or to the
// only one that holds a point), by more than the gap allowed at its distance is flagged, in the
// flags of the depth buffer and in those of the pixels of the image (with its margins) that show it
// (the image pixels whose centre falls in it, RvUtilPano.srcColRow2destColRow_Panoramic). The gap
// allowed is gradiantRatio at distanceDeReference and grows as (distance / distanceDeReference) to
// the power gradiantThresholdPower. Flags are only set, never cleared.

// the change of distance across a pixel of distance d between its neighbours of distances a and b (0: no point)
float depthChange(float d, float a, float b)
{
	if (a > 0 && b > 0)
		return fabs(b - a) / 2;
	if (a > 0)
		return fabs(d - a);
	if (b > 0)
		return fabs(d - b);
	return 0;
}

// the depth pixel (column or row) that shows the centre of the image pixel k
int depthIndexOf(int k, int margin, float ratio, int maxIndex)
{
	return clamp((int) floor((k - margin + 0.5f) * ratio), 0, maxIndex);
}

// the first image pixel in [0, n) whose depth pixel is at least target (n when none)
int firstImageIndex(int target, int n, int margin, float ratio, int maxIndex)
{
	int lo = 0, hi = n;
	while (lo < hi) {
		int mid = (lo + hi) / 2;
		if (depthIndexOf(mid, margin, ratio, maxIndex) >= target)
			hi = mid;
		else
			lo = mid + 1;
	}
	return lo;
}

__kernel void identifiePointsRasants_Col_Row(global const uchar4* depth, global int* depthFlags, global int* imgFlags,
		int depthW, int depthH, int imageW, int imageH, int imageMargin,
		float gradiantRatio, float gradiantThresholdPower, float distanceDeReference)
{
	int i = get_global_id(0);
	if (i >= depthW * depthH)
		return;
	int col = i % depthW, row = i / depthW;
	float d = depthOf(pixelARGB(depth[i]));
	if (d <= 0)
		return;
	float left = depthOf(pixelARGB(depth[row * depthW + wrapColumn(col - 1, depthW)]));
	float right = depthOf(pixelARGB(depth[row * depthW + wrapColumn(col + 1, depthW)]));
	float up = row > 0 ? depthOf(pixelARGB(depth[i - depthW])) : 0;
	float down = row < depthH - 1 ? depthOf(pixelARGB(depth[i + depthW])) : 0;
	float gap = gradiantRatio * pow(d / distanceDeReference, gradiantThresholdPower);
	if (depthChange(d, left, right) <= gap && depthChange(d, up, down) <= gap)
		return;
	depthFlags[i] = 1;

	float ratio = (float) depthW / (imageW - 2 * imageMargin);
	int x0 = firstImageIndex(col, imageW, imageMargin, ratio, depthW - 1);
	int x1 = firstImageIndex(col + 1, imageW, imageMargin, ratio, depthW - 1);
	int y0 = firstImageIndex(row, imageH, 0, ratio, depthW / 2 - 1);
	int y1 = firstImageIndex(row + 1, imageH, 0, ratio, depthW / 2 - 1);
	for (int y = y0; y < y1; y++)
		for (int x = x0; x < x1; x++)
			imgFlags[y * imageW + x] = 1;
}
