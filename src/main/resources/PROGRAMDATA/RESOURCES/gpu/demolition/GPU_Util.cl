// Shared part of the OpenCL programs: the records that the host code fills, the matrices, the
// depth pixels of the stations and the directions of their panoramic images.

// a point streamed by the projector (RvProjector.streamPoint): 20 bytes
struct PointRecord
{
	float x;
	float y;
	float z;
	int color;	// ARGB
	int id;		// locator ID of the station that scanned it
};

// a pixel of a projection (RvGPUManager.STPIXELRECORD): 28 bytes
struct PixelRecord
{
	int key;	// distance of the closest point drawn, in tenths of millimetres; NO_POINT_KEY when none
	int color;	// ARGB of that point
	int id;		// locator ID of that point
	float colF;	// its sub-pixel position
	float rowF;
	float dist;	// its distance in metres
	int hits;	// number of points that fell in the pixel
};

// the drawing parameters of a projection type (RvOCLDrawParams.serialize): 28 bytes
struct PointParams
{
	uchar patternType;
	uchar enhance;
	uchar pad0;
	uchar pad1;
	float lineSpacing;
	float lineWidth;
	int color1;
	int color2;
	float align;
	float brush;
};

// the alpha values of the point qualities of one depth buffer version (RvDemoManager.createDBQualityStruct)
struct DBQuality
{
	uchar val[5];
};

#define NO_POINT_KEY 0x7FFFFFFF

// indices of the point qualities in a DBQuality
#define Q_UNDEFINED 0
#define Q_NOPOINT 1
#define Q_STANDARD 2
#define Q_SKIM 3
#define Q_CLEANED 4

// row of the depth buffer layout FORMAT_V1 in the table of the qualities
#define DB_FORMAT_V1 1

// floats of a record of the matrix buffer (RvGPUVolListManager): matrix, inverse, participating
#define FLOATS_PER_MATRIX_RECORD 33

// the point p through the row-major 4x4 matrix m
float3 transformPoint(global const float* m, float3 p)
{
	return (float3)(m[0] * p.x + m[1] * p.y + m[2] * p.z + m[3],
					m[4] * p.x + m[5] * p.y + m[6] * p.z + m[7],
					m[8] * p.x + m[9] * p.y + m[10] * p.z + m[11]);
}

// the scale of a matrix whose scale is the same along its axes
float matrixScale(global const float* m)
{
	return length((float3)(m[0], m[4], m[8]));
}

// ---- depth pixels, layout FORMAT_V1: alpha the quality, then 20 bits of distance (mm), 2 bits of
// column and 2 bits of row offset inside the pixel (quarters)

uint pixelARGB(uchar4 pixel)
{
	return ((uint) pixel.w << 24) | ((uint) pixel.z << 16) | ((uint) pixel.y << 8) | (uint) pixel.x;
}

uchar4 toPixel(uint argb)
{
	return (uchar4)((uchar) argb, (uchar) (argb >> 8), (uchar) (argb >> 16), (uchar) (argb >> 24));
}

// distance in metres, 0 when the pixel holds no point
float depthOf(uint argb)
{
	return (float) ((argb & 0xFFFFFF) >> 4) / 1000.0f;
}

// position of the point inside its pixel, (0.5, 0.5) being the centre
float2 subPixelOf(uint argb)
{
	return (float2)((((argb >> 2) & 3) + 0.5f) / 4.0f, ((argb & 3) + 0.5f) / 4.0f);
}

uint encodeDepth(float dist, float2 subPixel, uint quality)
{
	uint mm = (uint) clamp(round(dist * 1000.0f), 0.0f, (float) 0xFFFFF);
	uint ca = (uint) clamp((int) (subPixel.x * 4.0f), 0, 3);
	uint ra = (uint) clamp((int) (subPixel.y * 4.0f), 0, 3);
	return (quality << 24) | (mm << 4) | (ca << 2) | ra;
}

// ---- panoramic images: column W-1 is the azimuth 0, row 0 the zenith; directions in the motor
// system of the scanner (x, y, z motor = -x, z, y real), see RvUtilPano

float3 panoDirection(float colF, float rowF, int W, int H)
{
	float theta = (W - 1 - colF) * 2.0f * M_PI_F / W;
	float phi = (0.5f - rowF / H) * M_PI_F;
	return (float3)(-cos(phi) * cos(theta), sin(phi), cos(phi) * sin(theta));
}

// the sub-pixel position (column, row) of a direction; the column lies in (-1, W-1]
float2 panoPixel(float3 dir, int W, int H)
{
	float theta = atan2(dir.z, -dir.x);
	if (theta < 0)
		theta += 2.0f * M_PI_F;
	float r = length(dir);
	float phi = r > 0 ? asin(clamp(dir.y / r, -1.0f, 1.0f)) : 0;
	return (float2)(W - 1 - theta * W / (2.0f * M_PI_F), H * (0.5f - phi / M_PI_F));
}

int wrapColumn(int col, int W)
{
	return ((col % W) + W) % W;
}
