package util.geom;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple4d;

import properties.IProperty;
import app.deitem.RvDEItem.ItemProperty;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import tuples.Point2;
import tuples.Point3;
import tuples.Tuple3;
import tuples.Vector3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

/**
 * Elementary geometry: points (Point3), vectors (Vector3), lines (a point and a direction) and planes
 * (a point and a normal). Float arguments give float results, mixed ones double results.
 */
public final class RvUtilGeom {

	public static final double HALF_SQRT2 = Math.sqrt(2) / 2;
	public static final double SQRT3 = Math.sqrt(3);
	public static final double LN2 = Math.log(2);

	private static final double EPSILON = 1e-12;

	private RvUtilGeom() {
	}

	// ----- angles

	public static double deg2rad(double deg) {
		return Math.toRadians(deg);
	}

	public static float deg2rad(float deg) {
		return (float) Math.toRadians(deg);
	}

	public static double rad2deg(double rad) {
		return Math.toDegrees(rad);
	}

	/** @return a modulo m, in [0, m[ */
	public static double positiveModulo(double a, double m) {
		double r = a % m;
		return r < 0 ? r + m : r;
	}

	// ----- axes

	public static Vector3d axisX() { return new Vector3d(1, 0, 0); }
	public static Vector3d axisY() { return new Vector3d(0, 1, 0); }
	public static Vector3d axisZ() { return new Vector3d(0, 0, 1); }
	public static Vector3f axisXf() { return new Vector3f(1, 0, 0); }
	public static Vector3f axisYf() { return new Vector3f(0, 1, 0); }
	public static Vector3f axisZf() { return new Vector3f(0, 0, 1); }

	/** @return the axis that the property edits, null for a property that is no axis */
	public static @Nullable RvCartesianSystem.AxisIndex whichAxis(@NotNull IProperty prop) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) return null;
		switch (propItem) {
			case AXISX: return RvCartesianSystem.AxisIndex.U;
			case AXISY: return RvCartesianSystem.AxisIndex.V;
			case AXISZ: return RvCartesianSystem.AxisIndex.W;
			default: return null;
		}
	}

	// ----- sums and differences

	/** @return P + V */
	public static Point3d additionne(@NotNull Point3 P, @NotNull Vector3 V) {
		return additionne(P, V, 1.0);
	}

	/** @return P + k V */
	public static Point3d additionne(@NotNull Point3 P, @NotNull Vector3 V, double k) {
		return new Point3d(P.xd() + k * V.xd(), P.yd() + k * V.yd(), P.zd() + k * V.zd());
	}

	public static Point3f additionne(@NotNull Point3f P, @NotNull Vector3f V) {
		return additionne(P, V, 1.0);
	}

	public static Point3f additionne(@NotNull Point3f P, @NotNull Vector3f V, double k) {
		return new Point3f((float) (P.x + k * V.x), (float) (P.y + k * V.y), (float) (P.z + k * V.z));
	}

	public static Point3d additionne(float x, float y, float z, double vx, double vy, double vz) {
		return new Point3d(x + vx, y + vy, z + vz);
	}

	/** @return (x, y, z) + k (vx, vy, vz) */
	public static Point3d additionne(float x, float y, float z, float vx, float vy, float vz, float k) {
		return new Point3d(x + k * vx, y + k * vy, z + k * vz);
	}

	/** @return the vector A - B */
	public static Vector3d soustrait(@NotNull Point3 A, @NotNull Point3 B) {
		return vecteur(B, A);
	}

	/** @return the point P - V */
	public static Point3d soustrait(@NotNull Point3 P, @NotNull Vector3 V) {
		return additionne(P, V, -1.0);
	}

	/** @return the point P - k V */
	public static Point3d soustrait(@NotNull Point3 P, @NotNull Vector3 V, double k) {
		return additionne(P, V, -k);
	}

	/** @return the vector A - B */
	public static Vector2d soustrait(@NotNull Point2 A, @NotNull Point2 B) {
		return new Vector2d(A.xd() - B.xd(), A.yd() - B.yd());
	}

	public static Vector2d scale(@NotNull Tuple2d v, double k) {
		return new Vector2d(k * v.x, k * v.y);
	}

	public static Vector3d negation(@NotNull Tuple3d v) {
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	/** @return the vector from A to B */
	public static Vector3d vecteur(@NotNull Point3 A, @NotNull Point3 B) {
		return new Vector3d(B.xd() - A.xd(), B.yd() - A.yd(), B.zd() - A.zd());
	}

	public static Vector3f vecteur(@NotNull Point3f A, @NotNull Point3f B) {
		return new Vector3f(B.x - A.x, B.y - A.y, B.z - A.z);
	}

	/** @return the unit vector from A to B, null vector when they are the same */
	public static Vector3d vecteurUnitaire(@NotNull Point3 A, @NotNull Point3 B) {
		return vecteurUnitaire(A.xd(), A.yd(), A.zd(), B.xd(), B.yd(), B.zd());
	}

	public static Vector3d vecteurUnitaire(double ax, double ay, double az, double bx, double by, double bz) {
		Vector3d v = new Vector3d(bx - ax, by - ay, bz - az);
		if (v.lengthSquared() > EPSILON) v.normalize();
		return v;
	}

	public static Vector3f vecteurUnitaire(@NotNull Point3f A, @NotNull Point3f B) {
		return new Vector3f(vecteurUnitaire((double) A.x, A.y, A.z, B.x, B.y, B.z));
	}

	/** @return the middle of A and B */
	public static Point2d centre(@NotNull Point2d A, @NotNull Point2d B) {
		return new Point2d((A.x + B.x) / 2, (A.y + B.y) / 2);
	}

	/** @return the middle of A and B */
	public static Point3d centre(@NotNull Point3 A, @NotNull Point3 B) {
		return new Point3d((A.xd() + B.xd()) / 2, (A.yd() + B.yd()) / 2, (A.zd() + B.zd()) / 2);
	}

	public static Point3f centre(@NotNull Point3f A, @NotNull Point3f B) {
		return new Point3f((A.x + B.x) / 2, (A.y + B.y) / 2, (A.z + B.z) / 2);
	}

	// ----- products

	public static double produitScalaire(double ax, double ay, double az, double bx, double by, double bz) {
		return ax * bx + ay * by + az * bz;
	}

	public static double produitScalaire(@NotNull Vector3 a, @NotNull Vector3 b) {
		return produitScalaire(a.xd(), a.yd(), a.zd(), b.xd(), b.yd(), b.zd());
	}

	public static double produitScalaire(@NotNull Tuple2d a, @NotNull Tuple2d b) {
		return a.x * b.x + a.y * b.y;
	}

	public static Vector3d produitVectoriel(double ax, double ay, double az, double bx, double by, double bz) {
		return new Vector3d(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
	}

	public static Vector3d produitVectoriel(@NotNull Vector3 a, @NotNull Vector3 b) {
		return produitVectoriel(a.xd(), a.yd(), a.zd(), b.xd(), b.yd(), b.zd());
	}

	public static Vector3f produitVectoriel(@NotNull Vector3f a, @NotNull Vector3f b) {
		return new Vector3f(produitVectoriel(a.x, a.y, a.z, b.x, b.y, b.z));
	}

	public static double norme(@NotNull Tuple3 v) {
		return Math.sqrt(v.xd() * v.xd() + v.yd() * v.yd() + v.zd() * v.zd());
	}

	/**
	 * @param cosThreshold the cosine of the largest angle between similar vectors
	 * @param bUnsignedDirection opposite vectors count as similar too
	 */
	public static boolean areSimilar(@NotNull Vector3 a, @NotNull Vector3 b, double cosThreshold, boolean bUnsignedDirection) {
		double na = norme(a);
		double nb = norme(b);
		if (na < EPSILON || nb < EPSILON) return false;
		double cos = produitScalaire(a, b) / (na * nb);
		return (bUnsignedDirection ? Math.abs(cos) : cos) >= cosThreshold;
	}

	/** @return true for vectors of the same direction and sense */
	public static boolean areSimilar(@NotNull Vector3 a, @NotNull Vector3 b) {
		return areSimilar(a, b, 1 - 1e-9, false);
	}

	/** Snaps the normal (in place) to the main axis it is close to, when the cosine of their angle reaches cosThreshold */
	public static void magnetizeNormal(@NotNull Tuple3d n, double cosThreshold) {
		double len = Math.sqrt(n.x * n.x + n.y * n.y + n.z * n.z);
		if (len < EPSILON) return;
		double[] c = { n.x / len, n.y / len, n.z / len };
		for (int i = 0; i < 3; i++) {
			if (Math.abs(c[i]) >= cosThreshold) {
				double s = Math.signum(c[i]) * len;
				n.set(i == 0 ? s : 0, i == 1 ? s : 0, i == 2 ? s : 0);
				return;
			}
		}
	}

	// ----- distances

	public static double distanceCarree(double ax, double ay, double az, double bx, double by, double bz) {
		double dx = bx - ax, dy = by - ay, dz = bz - az;
		return dx * dx + dy * dy + dz * dz;
	}

	public static double distanceCarree(@NotNull Point3 A, @NotNull Point3 B) {
		return distanceCarree(A.xd(), A.yd(), A.zd(), B.xd(), B.yd(), B.zd());
	}

	public static double distance(double ax, double ay, double az, double bx, double by, double bz) {
		return Math.sqrt(distanceCarree(ax, ay, az, bx, by, bz));
	}

	/** 2D distance */
	public static double distance(double dx, double dy) {
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static double distance(@NotNull Point3 A, @NotNull Point3 B) {
		return Math.sqrt(distanceCarree(A, B));
	}

	public static double distance(@NotNull Point2 A, @NotNull Point2 B) {
		return distance(B.xd() - A.xd(), B.yd() - A.yd());
	}

	/** @return the distance from P to the line through A along dir */
	public static double distanceALaDroite(double px, double py, double pz, double ax, double ay, double az, double dx, double dy, double dz) {
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < EPSILON) return distance(px, py, pz, ax, ay, az);
		Vector3d c = produitVectoriel(px - ax, py - ay, pz - az, dx, dy, dz);
		return c.length() / len;
	}

	public static double distanceALaDroite(@NotNull Point3 P, @NotNull Point3 A, @NotNull Vector3 dir) {
		return distanceALaDroite(P.xd(), P.yd(), P.zd(), A.xd(), A.yd(), A.zd(), dir.xd(), dir.yd(), dir.zd());
	}

	/** @return the shortest distance between the lines (P1, u1) and (P2, u2) */
	public static double distanceEntreDeuxDroites(@NotNull Point3 P1, @NotNull Vector3 u1, @NotNull Point3 P2, @NotNull Vector3 u2) {
		Vector3d n = produitVectoriel(u1, u2);
		double len = n.length();
		if (len < EPSILON) return distanceALaDroite(P2, P1, u1);
		return Math.abs(produitScalaire(P2.xd() - P1.xd(), P2.yd() - P1.yd(), P2.zd() - P1.zd(), n.x, n.y, n.z)) / len;
	}

	/** @return a x + b y + c z + d, the plane being (a, b, c, d) */
	public static double signedDistanceToPlane(double x, double y, double z, @NotNull Tuple4d plane) {
		return plane.x * x + plane.y * y + plane.z * z + plane.w;
	}

	/** @return a x + b y + c z, the component of the vector along the normal of the plane (a, b, c, d) */
	public static double signedDistanceToPlane_Vector(double x, double y, double z, @NotNull Tuple4d plane) {
		return plane.x * x + plane.y * y + plane.z * z;
	}

	// ----- projections and intersections

	/** Sets res to the projection of P on the line through A along dir */
	public static void projectionSurDroite(@NotNull Point3 P, @NotNull Point3 A, @NotNull Vector3 dir, @NotNull Tuple3d res) {
		double d2 = produitScalaire(dir, dir);
		double t = d2 < EPSILON ? 0 : produitScalaire(P.xd() - A.xd(), P.yd() - A.yd(), P.zd() - A.zd(), dir.xd(), dir.yd(), dir.zd()) / d2;
		res.set(A.xd() + t * dir.xd(), A.yd() + t * dir.yd(), A.zd() + t * dir.zd());
	}

	/**
	 * @return the projection of P on the plane through O of normal n
	 * @param bNormalIsUnit n is known to be unit, so it is not normalized
	 */
	public static Point3d projectionSurPlan(@NotNull Point3 P, @NotNull Point3 O, @NotNull Vector3 n, boolean bNormalIsUnit) {
		double[] r = projectionSurPlan(P.xd(), P.yd(), P.zd(), O.xd(), O.yd(), O.zd(), n.xd(), n.yd(), n.zd(), bNormalIsUnit);
		return new Point3d(r);
	}

	public static Point3f projectionSurPlan(@NotNull Point3f P, @NotNull Point3f O, @NotNull Vector3f n, boolean bNormalIsUnit) {
		return new Point3f(projectionSurPlan((Point3) P, O, n, bNormalIsUnit));
	}

	public static Point3d projectionSurPlan(double px, double py, double pz, float ox, float oy, float oz, float nx, float ny, float nz, boolean bNormalIsUnit) {
		return new Point3d(projectionSurPlan(px, py, pz, (double) ox, oy, oz, nx, ny, nz, bNormalIsUnit));
	}

	public static Point3d projectionSurPlan(float px, float py, float pz, double ox, double oy, double oz, float nx, float ny, float nz, boolean bNormalIsUnit) {
		return new Point3d(projectionSurPlan((double) px, py, pz, ox, oy, oz, nx, ny, nz, bNormalIsUnit));
	}

	/** @return the projection of P along the direction (dx, dy, dz) on the plane through O of normal n; null when parallel */
	public static Point3d projectionSurPlan(float px, float py, float pz, float ox, float oy, float oz, float nx, float ny, float nz, double dx, double dy, double dz) {
		Point3d res = new Point3d();
		double t = intersectionDroitePlan(ox, oy, oz, nx, ny, nz, px, py, pz, dx, dy, dz, res);
		return Double.isNaN(t) ? null : res;
	}

	private static double[] projectionSurPlan(double px, double py, double pz, double ox, double oy, double oz, double nx, double ny, double nz, boolean bNormalIsUnit) {
		double n2 = bNormalIsUnit ? 1 : nx * nx + ny * ny + nz * nz;
		double k = n2 < EPSILON ? 0 : produitScalaire(px - ox, py - oy, pz - oz, nx, ny, nz) / n2;
		return new double[] { px - k * nx, py - k * ny, pz - k * nz };
	}

	/** @return the projection of P from the eye (central projection) on the plane through O of normal n; null when the ray is parallel to it */
	public static Point3d projectionSurPlan(@NotNull Point3 P, @NotNull Point3 O, @NotNull Vector3 n, @NotNull Point3 eye) {
		Point3d res = new Point3d();
		double t = intersectionDroitePlan(O.xd(), O.yd(), O.zd(), n.xd(), n.yd(), n.zd(), eye.xd(), eye.yd(), eye.zd(),
				P.xd() - eye.xd(), P.yd() - eye.yd(), P.zd() - eye.zd(), res);
		return Double.isNaN(t) ? null : res;
	}

	/** @return the vector v without its component along n */
	public static Vector3d projectionSurPlan(@NotNull Vector3 v, @NotNull Vector3 n, boolean bNormalIsUnit) {
		return new Vector3d(projectionSurPlan(v.xd(), v.yd(), v.zd(), 0, 0, 0, n.xd(), n.yd(), n.zd(), bNormalIsUnit));
	}

	public static Vector3f projectionSurPlan(@NotNull Vector3f v, @NotNull Vector3f n, boolean bNormalIsUnit) {
		return new Vector3f(projectionSurPlan((Vector3) v, n, bNormalIsUnit));
	}

	/** @return the point of the sphere (C, radius) in the direction of P from C; C itself when P is C */
	public static Point3d projectionSurSphere(@NotNull Point3 C, @NotNull Point3 P, double radius) {
		Vector3d u = vecteurUnitaire(C, P);
		return additionne(C, u, radius);
	}

	/**
	 * Intersection of the line (L0, L) with the plane (P0, n).
	 * @param res set to the intersection
	 * @return the parameter t of the intersection L0 + t L, NaN when the line is parallel to the plane
	 */
	public static double intersectionDroitePlan(double p0x, double p0y, double p0z, double nx, double ny, double nz,
			double l0x, double l0y, double l0z, double lx, double ly, double lz, @NotNull Tuple3d res) {
		double den = produitScalaire(lx, ly, lz, nx, ny, nz);
		if (Math.abs(den) < EPSILON) return Double.NaN;
		double t = produitScalaire(p0x - l0x, p0y - l0y, p0z - l0z, nx, ny, nz) / den;
		res.set(l0x + t * lx, l0y + t * ly, l0z + t * lz);
		return t;
	}

	/** @return the intersection of the plane (ptPlane, n) and the line (ptLine, line), null when parallel */
	public static Point3d intersectionDroitePlan(@NotNull Point3 ptPlane, @NotNull Vector3 n, @NotNull Point3 ptLine, @NotNull Vector3 line) {
		Point3d res = new Point3d();
		double t = intersectionDroitePlan(ptPlane.xd(), ptPlane.yd(), ptPlane.zd(), n.xd(), n.yd(), n.zd(),
				ptLine.xd(), ptLine.yd(), ptLine.zd(), line.xd(), line.yd(), line.zd(), res);
		return Double.isNaN(t) ? null : res;
	}

	/** @return the intersection of the line (L0, L) with the plane (P0, n), null when they are parallel */
	public static Point3d intersectionDroitePlan(double p0x, double p0y, double p0z, double nx, double ny, double nz,
			double l0x, double l0y, double l0z, double lx, double ly, double lz) {
		Point3d res = new Point3d();
		return Double.isNaN(intersectionDroitePlan(p0x, p0y, p0z, nx, ny, nz, l0x, l0y, l0z, lx, ly, lz, res)) ? null : res;
	}

	/**
	 * @return the point of the line (P1, u1) closest to the line (P2, u2), null when they are parallel
	 * @param bMustIntersect null too when the lines do not meet
	 */
	public static Point3d intersectionDroiteDroite(@NotNull Point3 P1, @NotNull Vector3 u1, @NotNull Point3 P2, @NotNull Vector3 u2, boolean bMustIntersect) {
		double a = produitScalaire(u1, u1);
		double b = produitScalaire(u1, u2);
		double c = produitScalaire(u2, u2);
		double wx = P1.xd() - P2.xd(), wy = P1.yd() - P2.yd(), wz = P1.zd() - P2.zd();
		double d = produitScalaire(u1.xd(), u1.yd(), u1.zd(), wx, wy, wz);
		double e = produitScalaire(u2.xd(), u2.yd(), u2.zd(), wx, wy, wz);
		double den = a * c - b * b;
		if (Math.abs(den) < EPSILON) return null;
		double s = (b * e - c * d) / den;
		Point3d res = additionne(P1, u1, s);
		if (bMustIntersect && distanceALaDroite(res, P2, u2) > 1e-6) return null;
		return res;
	}

	public static Point3d intersectionDroiteDroite(float p1x, float p1y, float p1z, float u1x, float u1y, float u1z,
			float p2x, float p2y, float p2z, float u2x, float u2y, float u2z, boolean bMustIntersect) {
		return intersectionDroiteDroite(new Point3d(p1x, p1y, p1z), new Vector3d(u1x, u1y, u1z), new Point3d(p2x, p2y, p2z),
				new Vector3d(u2x, u2y, u2z), bMustIntersect);
	}

	/**
	 * @param dir set to the direction of the intersection line
	 * @return a point of the intersection line of the planes (P1, n1) and (P2, n2), null when they are parallel
	 */
	public static Point3d intersectionPlanePlane(@NotNull Point3 P1, @NotNull Vector3 n1, @NotNull Point3 P2, @NotNull Vector3 n2, @NotNull Tuple3d dir) {
		Vector3d u = produitVectoriel(n1, n2);
		double u2 = u.lengthSquared();
		if (u2 < EPSILON) return null;
		dir.set(u);
		// the point of the line closest to the origin: ((d1 n2 - d2 n1) x u) / |u|^2 ... solved by the plane equations
		double d1 = produitScalaire(n1.xd(), n1.yd(), n1.zd(), P1.xd(), P1.yd(), P1.zd());
		double d2 = produitScalaire(n2.xd(), n2.yd(), n2.zd(), P2.xd(), P2.yd(), P2.zd());
		Vector3d a = produitVectoriel(n2.xd(), n2.yd(), n2.zd(), u.x, u.y, u.z);
		a.scale(d1);
		Vector3d b = produitVectoriel(u.x, u.y, u.z, n1.xd(), n1.yd(), n1.zd());
		b.scale(d2);
		a.add(b);
		a.scale(1 / u2);
		return new Point3d(a);
	}

	/** @return the distance of P to the plane through O of normal n (n needs not be unit) */
	public static double distanceAuPlan(@NotNull Point3f P, @NotNull Point3f O, @NotNull Vector3f n) {
		double d = (P.x - O.x) * n.x + (P.y - O.y) * n.y + (P.z - O.z) * n.z;
		return Math.abs(d) / n.length();
	}

	/**
	 * @return the view matrix of an eye looking along dir with the given up: it takes a point of the world to the
	 *         frame of the eye, which looks along its -Z, Y up and X to the right
	 */
	public static Mat4d createViewMatrix(@NotNull Point3d eye, @NotNull Vector3d up, @NotNull Vector3d dir) {
		Vector3d back = new Vector3d(dir);
		back.negate();
		back.normalize();
		Vector3d right = new Vector3d();
		right.cross(up, back);
		right.normalize();
		Vector3d realUp = new Vector3d();
		realUp.cross(back, right);
		Mat4d mat = new Mat4d();
		mat.setRow(0, right.x, right.y, right.z, -right.dot(new Vector3d(eye)));
		mat.setRow(1, realUp.x, realUp.y, realUp.z, -realUp.dot(new Vector3d(eye)));
		mat.setRow(2, back.x, back.y, back.z, -back.dot(new Vector3d(eye)));
		mat.setRow(3, 0, 0, 0, 1);
		return mat;
	}

	/** @return the points (0, 1 or 2) where the line through P along dir meets the sphere of center C and radius r */
	public static Point3d[] intersectionLineSphere(@NotNull Point3f P, @NotNull Vector3d dir, @NotNull Point3f C, float r) {
		Vector3d u = new Vector3d(dir);
		u.normalize();
		Vector3d CP = new Vector3d(P.x - C.x, P.y - C.y, P.z - C.z);
		double b = u.dot(CP), delta = b * b - (CP.lengthSquared() - (double) r * r);
		if (delta < 0) return new Point3d[0];
		double sq = Math.sqrt(delta);
		double[] ts = delta == 0 ? new double[] { -b } : new double[] { -b - sq, -b + sq };
		Point3d[] res = new Point3d[ts.length];
		for (int i = 0; i < ts.length; i++) {
			res[i] = new Point3d(P.x + ts[i] * u.x, P.y + ts[i] * u.y, P.z + ts[i] * u.z);
		}
		return res;
	}

	/**
	 * @return the two points where the line through P along dir meets the closed cylinder of axis Z centered at the
	 *         origin (its ends at z = -halfHeight and +halfHeight), a slot being null when there is no such point
	 */
	public static Point3f[] intersectionLineCylinder(@NotNull Point3f P, @NotNull Vector3f dir, float halfHeight, float radius) {
		java.util.List<Double> ts = new java.util.ArrayList<>();
		double a = (double) dir.x * dir.x + (double) dir.y * dir.y, b = 2 * ((double) P.x * dir.x + (double) P.y * dir.y);
		double c = (double) P.x * P.x + (double) P.y * P.y - (double) radius * radius;
		if (a > 1e-12 && b * b - 4 * a * c >= 0) {
			double sq = Math.sqrt(b * b - 4 * a * c);
			for (double t : new double[] { (-b - sq) / (2 * a), (-b + sq) / (2 * a) }) {
				if (Math.abs(P.z + t * dir.z) <= halfHeight) ts.add(t);
			}
		}
		if (Math.abs(dir.z) > 1e-12) {
			for (double z : new double[] { -halfHeight, halfHeight }) {
				double t = (z - P.z) / dir.z, x = P.x + t * dir.x, y = P.y + t * dir.y;
				if (x * x + y * y <= (double) radius * radius) ts.add(t);
			}
		}
		ts.sort(null);
		Point3f[] res = new Point3f[2];
		int n = 0;
		for (double t : ts) {
			Point3f Q = new Point3f((float) (P.x + t * dir.x), (float) (P.y + t * dir.y), (float) (P.z + t * dir.z));
			if (n < 2 && (n == 0 || Q.distance(res[n - 1]) > 1e-6)) res[n++] = Q;
		}
		return res;
	}
}
