// The demolition of a station (RvProjector): the pixels of its depth buffer whose point lies in a
// volume to demolish are selected, the points of the octrees are projected into the selected
// pixels, those of the volumes left out, and the closest point of each pixel is drawn into the
// patch images. The project index isn't handed to these programs: the matrix records of the
// first project are used. Pixel flags: 0 not selected, 1 selected, -1 next to a selected pixel.

// whether a point of the project's data system lies in a participating volume to demolish
bool insideDemolition(global const uchar4* volParams, global const float* matrices, float3 p)
{
	global const int* vols = (global const int*) volParams;
	int numVols = vols[0];
	int pos = 1;
	for (int v = 0; v < numVols; v++) {
		int classId = vols[pos], flag = vols[pos + 1], len = vols[pos + 2];
		global const float* shape = (global const float*) (vols + pos + 3);
		global const float* rec = matrices + v * FLOATS_PER_MATRIX_RECORD;
		pos += 3 + len;
		if (flag != 1 || rec[32] == 0)
			continue;
		if (distanceToShape(classId, shape, transformPoint(rec, p)) <= 0)
			return true;
	}
	return false;
}

void resetPixelRecord(global struct PixelRecord *pix)
{
	pix->key = NO_POINT_KEY;
	pix->color = 0;
	pix->id = -1;
	pix->colF = 0.5f;
	pix->rowF = 0.5f;
	pix->dist = 0;
	pix->hits = 0;
}

// a pair of pixels for each work item: selects those whose point (through L2G, from the station to
// the data system) lies in a volume, and resets their pixel records
__kernel void selectPixelsIntersectingVolList2(global float* depthFlags, global struct PixelRecord *pixelRecords,
		global const uchar4* srcDepth, global const uchar4* volParams, global const float* L2G, global const float* matrices,
		int W, int H)
{
	for (int i = 2 * get_global_id(0); i < min(2 * (int) get_global_id(0) + 2, W * H); i++) {
		resetPixelRecord(pixelRecords + i);
		uint argb = pixelARGB(srcDepth[i]);
		float dist = depthOf(argb);
		float flag = 0;
		if (dist > 0) {
			float2 sub = subPixelOf(argb);
			float3 p = transformPoint(L2G, dist * panoDirection(i % W + sub.x, i / W + sub.y, W, H));
			if (insideDemolition(volParams, matrices, p))
				flag = 1;
		}
		depthFlags[i] = flag;
	}
}

// the pixels next to a selected one (8 neighbours, columns wrapping around) are selected too
__kernel void smudgeMask(global float* depthFlags, int W, int H)
{
	int i = get_global_id(0);
	if (i >= W * H || depthFlags[i] != 0)
		return;
	int col = i % W, row = i / W;
	for (int dr = -1; dr <= 1; dr++) {
		for (int dc = -1; dc <= 1; dc++) {
			int r = row + dr;
			if (r < 0 || r >= H)
				continue;
			if (depthFlags[r * W + wrapColumn(col + dc, W)] > 0) {
				depthFlags[i] = -1;
				return;
			}
		}
	}
}

// each work item takes chunkSize points (octree system): those that fall in a selected pixel
// (through G2L, from the octree to the station) and lie out of the volumes are drawn in its record,
// the closest one winning. A point scanned by a station on the other side of its surface than this
// one (useIndex, -1 for a virtual station) is left out; the stations are indexed by locator ID.
__kernel void flattenPixelRecords(global const struct PointRecord *recordList, int numPoints, int chunkSize, int W, int H,
		global float* depthFlags, global const float4* stationList, int numStations, int useIndex, global const float* G2L,
		global const float* matrices, global struct PixelRecord *pixelRecords, global const struct PointParams *drawParams,
		global const struct DBQuality *dbQuality, global const uchar4* volParams)
{
	int first = get_global_id(0) * chunkSize;
	for (int r = first; r < min(first + chunkSize, numPoints); r++) {
		struct PointRecord rec = recordList[r];
		float3 p = (float3)(rec.x, rec.y, rec.z);
		float3 f = transformPoint(G2L, p);
		float dist = length(f);
		if (dist <= 0)
			continue;
		float2 px = panoPixel(f, W, H);
		int row = (int) floor(px.y);
		if (row < 0 || row >= H)
			continue;
		int i = row * W + wrapColumn((int) floor(px.x), W);
		if (depthFlags[i] == 0)
			continue;
		if (useIndex >= 0 && useIndex <= numStations && rec.id >= 0 && rec.id <= numStations) {
			float3 s = stationList[rec.id].xyz, e = stationList[useIndex].xyz;
			if (any(s != 0.0f) && any(e != 0.0f) && dot(p - s, p - e) < 0)
				continue;
		}
		if (insideDemolition(volParams, matrices, p))
			continue;
		global struct PixelRecord *pix = pixelRecords + i;
		int key = (int) min(dist * 10000.0f, (float) (NO_POINT_KEY - 1));
		atomic_inc(&pix->hits);
		if (key < atomic_min(&pix->key, key)) {
			pix->color = rec.color;
			pix->id = rec.id;
			pix->colF = px.x - floor(px.x);
			pix->rowF = px.y - row;
			pix->dist = dist;
		}
	}
}

// colour b over colour a, by the alpha of b
uint blendColor(uint a, uint b)
{
	float t = (b >> 24) / 255.0f;
	uint out = 0xFF000000;
	for (int s = 0; s < 24; s += 8)
		out |= (uint) (((a >> s) & 0xFF) * (1 - t) + ((b >> s) & 0xFF) * t) << s;
	return out;
}

// the patch images: each selected pixel takes the closest point drawn in it, under the colours of
// the pattern of the drawing parameters (stripes of lineWidth every lineSpacing along the height of
// the point in the data system, through L2G); a selected pixel where no point was drawn takes the
// first colour of the pattern; the pixels not selected stay empty
__kernel void drawPixelRecords(global uchar4* depth, global uchar4* image, global const struct PixelRecord *pixelRecords,
		global const float* depthFlags, global const float* L2G, int W, int H, global const struct PointParams *drawParams,
		global const struct DBQuality *dbQuality, int stationIndex)
{
	int i = get_global_id(0);
	if (i >= W * H)
		return;
	struct PixelRecord pix = pixelRecords[i];
	uint d = 0, c = 0;
	if (depthFlags[i] != 0) {
		if (pix.key != NO_POINT_KEY) {
			float2 sub = (float2)(pix.colF, pix.rowF);
			d = encodeDepth(pix.dist, sub, dbQuality[DB_FORMAT_V1].val[Q_STANDARD]);
			float3 p = transformPoint(L2G, pix.dist * panoDirection(i % W + sub.x, i / W + sub.y, W, H));
			float height = p.z - max(drawParams->align, 0.0f);
			bool stripe = drawParams->lineSpacing > 0 && fabs(fmod(height, drawParams->lineSpacing)) < drawParams->lineWidth;
			c = blendColor((uint) pix.color, (uint) (stripe ? drawParams->color2 : drawParams->color1));
		} else
			c = (uint) drawParams->color1;
	}
	depth[i] = toPixel(d);
	image[i] = toPixel(c);
}

// fills each empty pixel (mask 0) with the mean of the filled pixels around it (range pixels in each
// direction, columns wrapping around) when at most ratioNoInfoMax of them are empty, as
// RvUtilImage.fillBlankPixelsFromNeighbors; empties a filled pixel when more than ratioNoInfoDelete
// of them are empty
__kernel void fillBlankPixelsFromNeighbors(global uchar4* dest, global const char* srcMask, int W, int H, int range,
		float ratioNoInfoMax, float ratioNoInfoDelete)
{
	int i = get_global_id(0);
	if (i >= W * H)
		return;
	int col = i % W, row = i / W;
	int nbKnown = 0, nbTotal = 0;
	uint4 sum = (uint4)(0);
	for (int dr = -range; dr <= range; dr++) {
		int r = row + dr;
		if (r < 0 || r >= H)
			continue;
		for (int dc = -range; dc <= range; dc++) {
			if (dr == 0 && dc == 0)
				continue;
			int n = r * W + wrapColumn(col + dc, W);
			nbTotal++;
			if (srcMask[n] != 0) {
				nbKnown++;
				sum += convert_uint4(dest[n]);
			}
		}
	}
	float ratioNoInfo = nbTotal > 0 ? (float) (nbTotal - nbKnown) / nbTotal : 1;
	if (srcMask[i] != 0) {
		if (ratioNoInfo > ratioNoInfoDelete)
			dest[i] = (uchar4)(0);
	} else if (nbKnown > 0 && ratioNoInfo <= ratioNoInfoMax)
		dest[i] = convert_uchar4(sum / (uint) nbKnown);
}
