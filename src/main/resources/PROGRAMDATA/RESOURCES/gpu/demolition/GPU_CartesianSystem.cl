// A frame: an origin and three orthonormal axes (util.geom.RvCartesianSystem).

typedef struct
{
	float3 origin;
	float3 x;
	float3 y;
	float3 z;
} CartesianSystem;

// the frame of the origin whose Z axis is axisZ (kept as given), its X axis the global X made
// orthogonal to it (the global Y when the two are nearly parallel), as RvCartesianSystem.setVerticalAxis
CartesianSystem cartesianFromAxis(float3 origin, float3 axisZ)
{
	CartesianSystem cs;
	float3 zUnit = normalize(axisZ);
	float3 x = (float3)(1, 0, 0) - zUnit.x * zUnit;
	if (dot(x, x) < 1e-10f) {
		x = fabs(zUnit.x) < 0.9f ? (float3)(1, 0, 0) : (float3)(0, 1, 0);
		x -= dot(x, zUnit) * zUnit;
	}
	cs.origin = origin;
	cs.x = normalize(x);
	cs.y = cross(zUnit, cs.x);
	cs.z = axisZ;
	return cs;
}

float3 globalToLocal(const CartesianSystem* cs, float3 p)
{
	float3 v = p - cs->origin;
	return (float3)(dot(v, cs->x), dot(v, cs->y), dot(v, cs->z) / dot(cs->z, cs->z));
}

float3 localToGlobal(const CartesianSystem* cs, float3 p)
{
	return cs->origin + p.x * cs->x + p.y * cs->y + p.z * cs->z;
}
