// Distances from a point to the volumes that RvGPUManager.createVolParams serializes: an int count,
// then for each volume its class ID, its flag (1, or 2 when it is to be constructed), the number of
// 32-bit words of its shape and those words (RvDEItem.serializeToOCL). The point is given in the
// system of the shape (see the matrix records of RvGPUVolListManager); the distances are in that
// system, negative or 0 inside, as the distanceToSigned_raw of the items.

#define CLASS_CIRCULAR_TORUS 3410
#define CLASS_RECTANGULAR_TORUS 3412
#define CLASS_CONE 3413
#define CLASS_DISH 3414
#define CLASS_MESH 3416
#define CLASS_PYRAMID 3418
#define CLASS_CYLINDER 3430
#define CLASS_BOX 3431

#define FAR_AWAY 1.0e10f

float3 readFloat3(global const float* d)
{
	return (float3)(d[0], d[1], d[2]);
}

float distanceToSegment2(float2 p, float2 a, float2 b)
{
	float2 ab = b - a;
	float t = clamp(dot(p - a, ab) / max(dot(ab, ab), 1e-12f), 0.0f, 1.0f);
	return length(p - a - t * ab);
}

// half sizes along u, v and the height; u is local x, the height local y, v local z
float distanceToBox(global const float* d, float3 p)
{
	float3 q = fabs(p) - (float3)(d[0], d[2], d[1]);
	return length(max(q, (float3)(0.0f))) + min(max(q.x, max(q.y, q.z)), 0.0f);
}

// radius and height, the axis along z, centred
float distanceToCylinder(global const float* d, float3 p)
{
	float dr = length(p.xy) - d[0];
	float dz = fabs(p.z) - d[1] / 2;
	return length(max((float2)(dr, dz), (float2)(0.0f))) + min(max(dr, dz), 0.0f);
}

// offsets of the top centre (x, y), height, bottom normal and radius, top normal and radius; the
// axis along z, from (-x/2, -y/2, -h/2) to (x/2, y/2, h/2): distance in the plane (radius, height)
// to the profile of the cone
float distanceToCone(global const float* d, float3 p)
{
	float h = d[2], rB = d[6], rT = d[10];
	float t = clamp(p.z / h + 0.5f, 0.0f, 1.0f);
	float2 q = (float2)(length(p.xy - (t - 0.5f) * (float2)(d[0], d[1])), p.z);
	float2 b0 = (float2)(0, -h / 2), b1 = (float2)(rB, -h / 2), t1 = (float2)(rT, h / 2), t0 = (float2)(0, h / 2);
	float dist = min(distanceToSegment2(q, b0, b1), min(distanceToSegment2(q, b1, t1), distanceToSegment2(q, t1, t0)));
	bool inside = fabs(q.y) <= h / 2 && q.x <= rB + (rT - rB) * t;
	return inside ? -dist : dist;
}

// radius and height of a half ellipsoid standing on the plane z = 0, as RvDishItem
float distanceToDish(global const float* d, float3 p)
{
	float R = d[0], h = d[1];
	float d2xy = p.x * p.x + p.y * p.y;
	if (p.z < 0) {
		float dxy = max(sqrt(d2xy) - R, 0.0f);
		return sqrt(p.z * p.z + dxy * dxy);
	}
	if (d2xy / (R * R) + p.z * p.z / (h * h) <= 1)
		return 0;
	float dist = sqrt(d2xy + p.z * p.z);
	float zd2 = (p.z / dist) * (p.z / dist);
	return (1 - zd2) * (dist - R) * (dist - R) + zd2 * (dist - h) * (dist - h);
}

// the angle of a point around the z axis, in [0, 2 pi), and the sweep of a torus of that angle
float angleAroundZ(float3 p)
{
	float a = atan2(p.y, p.x);
	return a < 0 ? a + 2 * M_PI_F : a;
}

float sweepOf(float angle)
{
	if (angle >= 2 * M_PI_F)
		return 2 * M_PI_F;
	float a = fmod(angle, 2 * M_PI_F);
	return a < 0 ? a + 2 * M_PI_F : a;
}

// distance to the disc of radius r, centre c and unit normal n (an end of a torus)
float distanceToEndDisc(float3 p, float3 n, float3 c, float r)
{
	float3 proj = p - dot(p - c, n) * n;
	float dc = distance(proj, c);
	if (dc <= r)
		return distance(proj, p);
	return distance(c + r * (proj - c) / dc, p);
}

// angle, mean radius, tube radius, then the normal and centre of each end: around the z axis,
// swept from the x axis
float distanceToCircularTorus(global const float* d, float3 p)
{
	float2 u = normalize(p.xy);
	if (angleAroundZ(p) <= sweepOf(d[0]))
		return distance(p, (float3)(d[1] * u, 0)) - d[2];
	return min(distanceToEndDisc(p, readFloat3(d + 3), readFloat3(d + 6), d[2]),
			   distanceToEndDisc(p, readFloat3(d + 9), readFloat3(d + 12), d[2]));
}

// distance to the rectangle of half width hw (radial) and half height hh of an end of a
// rectangular torus: plane of normal n through its centre c
float distanceToEndRectangle(float3 p, float3 n, float3 c, float hw, float hh)
{
	float3 proj = p - dot(p - c, n) * n;
	float dr = max(fabs(length(proj.xy) - length(c.xy)) - hw, 0.0f);
	float dz = max(fabs(proj.z - c.z) - hh, 0.0f);
	float dn = dot(p - c, n);
	return sqrt(dn * dn + dr * dr + dz * dz);
}

// angle, centre radius, half width, half height, then the normal and centre of each end
float distanceToRectangularTorus(global const float* d, float3 p)
{
	if (angleAroundZ(p) <= sweepOf(d[0])) {
		float dz = fabs(p.z) - d[3];
		float dr = fabs(length(p.xy) - d[1]) - d[2];
		return length(max((float2)(dr, dz), (float2)(0.0f)));
	}
	return min(distanceToEndRectangle(p, readFloat3(d + 4), readFloat3(d + 7), d[2], d[3]),
			   distanceToEndRectangle(p, readFloat3(d + 10), readFloat3(d + 13), d[2], d[3]));
}

// squared distance in a plane to the rectangle of centre c and sides l (RvRectangleCalculator)
float distanceSquaredToRectangle(float2 p, float2 c, float2 l)
{
	float2 q = max(fabs(p - c) - 0.5f * l, (float2)(0.0f));
	return dot(q, q);
}

// offsets of the top centre (x, y), height, bottom sides (x, y), top sides (x, y), as RvPyramidItem
float distanceToPyramid(global const float* d, float3 p)
{
	float h = d[2];
	float2 offset = (float2)(d[0], d[1]) / 2, bottom = (float2)(d[3], d[4]), top = (float2)(d[5], d[6]);
	float u = p.z + h / 2;
	if (u < 0)
		return sqrt(distanceSquaredToRectangle(p.xy, -offset, bottom) + u * u);
	if (u > h)
		return sqrt(distanceSquaredToRectangle(p.xy, offset, top) + (u - h) * (u - h));
	float ratio = u / h;
	return sqrt(distanceSquaredToRectangle(p.xy, -offset + 2 * ratio * offset, bottom + ratio * (top - bottom)));
}

// the closest point of the triangle abc to p
float3 closestOnTriangle(float3 p, float3 a, float3 b, float3 c)
{
	float3 ab = b - a, ac = c - a, ap = p - a;
	float d1 = dot(ab, ap), d2 = dot(ac, ap);
	if (d1 <= 0 && d2 <= 0)
		return a;
	float3 bp = p - b;
	float d3 = dot(ab, bp), d4 = dot(ac, bp);
	if (d3 >= 0 && d4 <= d3)
		return b;
	float vc = d1 * d4 - d3 * d2;
	if (vc <= 0 && d1 >= 0 && d3 <= 0)
		return a + d1 / (d1 - d3) * ab;
	float3 cp = p - c;
	float d5 = dot(ab, cp), d6 = dot(ac, cp);
	if (d6 >= 0 && d5 <= d6)
		return c;
	float vb = d5 * d2 - d1 * d6;
	if (vb <= 0 && d2 >= 0 && d6 <= 0)
		return a + d2 / (d2 - d6) * ac;
	float va = d3 * d6 - d5 * d4;
	if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0)
		return b + (d4 - d3) / ((d4 - d3) + (d5 - d6)) * (c - b);
	float denom = 1.0f / (va + vb + vc);
	return a + ab * (vb * denom) + ac * (vc * denom);
}

// the mesh: 3 (vertices a face), the number of triangles, then 9 floats a triangle. The distance to
// the closest of the triangles listed (all of them when list is NULL), signed by the normal of that
// triangle as RvMeshOctree.distanceToSigned
float distanceToMeshTriangles(global const float* d, float3 p, global const int* list, int count)
{
	global const float* tri = d + 2;
	float best = FAR_AWAY, sign = 1;
	for (int k = 0; k < count; k++) {
		global const float* t = tri + 9 * (list ? list[k] : k);
		float3 a = readFloat3(t), b = readFloat3(t + 3), c = readFloat3(t + 6);
		float3 q = closestOnTriangle(p, a, b, c);
		float dist = distance(p, q);
		if (dist < best) {
			best = dist;
			sign = dot(p - q, cross(b - a, c - a)) < 0 ? -1 : 1;
		}
	}
	return best * sign;
}

float distanceToMesh(global const float* d, float3 p)
{
	return distanceToMeshTriangles(d, p, NULL, ((global const int*) d)[1]);
}

// distance to the shape of a volume, FAR_AWAY for a shape that isn't known here
float distanceToShape(int classId, global const float* d, float3 p)
{
	switch (classId) {
	case CLASS_BOX:					return distanceToBox(d, p);
	case CLASS_CYLINDER:			return distanceToCylinder(d, p);
	case CLASS_CONE:				return distanceToCone(d, p);
	case CLASS_DISH:				return distanceToDish(d, p);
	case CLASS_CIRCULAR_TORUS:		return distanceToCircularTorus(d, p);
	case CLASS_RECTANGULAR_TORUS:	return distanceToRectangularTorus(d, p);
	case CLASS_PYRAMID:				return distanceToPyramid(d, p);
	case CLASS_MESH:				return distanceToMesh(d, p);
	default:						return FAR_AWAY;
	}
}
