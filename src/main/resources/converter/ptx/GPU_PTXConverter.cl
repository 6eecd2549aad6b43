// The gap filling of the PTX converter, a work item a pixel of the panorama (PTXConverter,
// processBlankPixelGreedily): an empty pixel (grey 0, out of the mask) takes the grey and colour of
// the pixel of the scan that its original coordinates point to (RvPanoMappingGrid.getOriginalCoords:
// its own point's, else interpolated between the closest points above and below it in its column or
// in the columns up to maskTolerance away, else extrapolated from the one found), and joins the
// mask when a point lies within neighborRange pixels of it in its column or its row.

// the original column (x) and row (y) of the panorama pixel; false when no point is near or when
// the column drifts more than maxToleranceInclinaison between the two points
bool originalCoords(int iRow, int iCol, int imWidthInPTX, int imHeightInPTX, int width, int height, int utilHeight,
		global const int* originalRowIds, global const int* originalColIds, int maskTolerance, float maxToleranceInclinaison,
		int2* coords)
{
	int index = iRow * width + iCol;
	if (originalRowIds[index] != -1) {
		*coords = (int2)(originalColIds[index], originalRowIds[index]);
		return true;
	}
	int range = max(maskTolerance, height / 50);
	for (int dc = 0; dc <= maskTolerance; dc++) {
		for (int sign = -1; sign <= 1; sign += 2) {
			if (dc == 0 && sign < 0)
				continue;
			int col = ((iCol + sign * dc) % width + width) % width;
			int above = -1, below = -1;
			for (int d = 1; d <= range && (above < 0 || below < 0); d++) {
				if (above < 0 && iRow - d >= 0 && originalRowIds[(iRow - d) * width + col] != -1)
					above = iRow - d;
				if (below < 0 && iRow + d < height && originalRowIds[(iRow + d) * width + col] != -1)
					below = iRow + d;
			}
			if (above >= 0 && below >= 0) {
				int ia = above * width + col, ib = below * width + col;
				int rowA = originalRowIds[ia], rowB = originalRowIds[ib];
				int colA = originalColIds[ia], colB = originalColIds[ib];
				int dCol = (int) abs(colB - colA);
				dCol = min(dCol, imWidthInPTX - dCol);
				if (dCol > maxToleranceInclinaison * max(1, (int) abs(rowB - rowA)))
					return false;
				float f = (float) (iRow - above) / (below - above);
				*coords = (int2)((int) floor(colA + f * (colB - colA) + 0.5f), (int) floor(rowA + f * (rowB - rowA) + 0.5f));
				return true;
			}
			int found = above >= 0 ? above : below;
			if (found >= 0) {
				int i = found * width + col;
				*coords = (int2)(originalColIds[i],
						originalRowIds[i] + (int) floor((float) (iRow - found) * imHeightInPTX / max(1, utilHeight) + 0.5f));
				return true;
			}
		}
	}
	return false;
}

__kernel void fillBlankPixels_OLD(global const int* originalRowIds, global const int* originalColIds, global const int* originalBytes,
		global const int* originalRGBs, int utilHeight, int width, int height, int imWidthInPTX, int imHeightInPTX,
		int neighborRange, int maskTolerance, float maxToleranceInclinaison, int bWithRGB,
		global int* pointCloudMask, global int* bytes, global int* RGBs)
{
	int index = get_global_id(0);
	int iRow = index / width, iCol = index % width;
	if (iRow >= utilHeight || bytes[index] != 0 || pointCloudMask[index] != 0)
		return;
	int2 coords;
	if (!originalCoords(iRow, iCol, imWidthInPTX, imHeightInPTX, width, height, utilHeight, originalRowIds, originalColIds,
			maskTolerance, maxToleranceInclinaison, &coords))
		return;
	int col = coords.x;
	if (col < 0)
		col += imWidthInPTX;
	if (col >= imWidthInPTX)
		col -= imWidthInPTX;
	int row = clamp(coords.y, 0, imHeightInPTX - 1);
	int src = row * imWidthInPTX + (imWidthInPTX - 1 - col);
	bytes[index] = originalBytes[src];
	if (bWithRGB)
		RGBs[index] = originalRGBs[src];
	for (int n = -neighborRange; n <= neighborRange; n++) {
		int rw = iRow + n, c = iCol + n;
		if (n != 0 && ((rw >= 0 && rw < height && originalRowIds[rw * width + iCol] != -1)
				|| (c >= 0 && c < width && originalRowIds[iRow * width + c] != -1))) {
			pointCloudMask[index] = 1;
			return;
		}
	}
}
