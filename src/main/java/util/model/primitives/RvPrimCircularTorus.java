package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import rv3D.Nullable;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvMatrixTransformation;
import util.orga.RvMessageManager;

/** A RvPrimCircularTorus primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimCircularTorus extends RvPrimitive {

	public double insideRadius = 0.;
	public double outsideRadius = 0.;
	public double angle = 0.;

	public RvPrimCircularTorus(RvMessageManager msgMgr) {
		super("CircularTorus".toUpperCase(), msgMgr);
	}

	/**
	 * The elbows between the cylinders whose ends meet: same radius (within
	 * ratioToleranceDeltaRadius), ends closer than distanceThreshold, axes crossing (within
	 * ratioToleranceDesaxage of the radius) at an angle beyond elbowAngularThresholdCos, and a bend
	 * radius of at least ratioToleranceDiameterOverBendRadius times the diameter. Each elbow is a
	 * torus tangent to both axes; with bAllowModifyCylinders the cylinders are cut or stretched to
	 * its ends. Each end of a cylinder takes one elbow at most.
	 */
	public static List<RvPrimCircularTorus> createJunctions(List<RvGenericCylinderItem> cylinders, double elbowAngularThresholdCos, double ratioToleranceDeltaRadius,
			double ratioToleranceDesaxage, double ratioToleranceDiameterOverBendRadius, boolean bAllowModifyCylinders, double distanceThreshold) {
		List<RvPrimCircularTorus> junctions = new ArrayList<>();
		Set<String> usedEnds = new HashSet<>();
		for (int i = 0; i < cylinders.size(); i++) {
			for (int j = i + 1; j < cylinders.size(); j++) {
				RvGenericCylinderItem A = cylinders.get(i), B = cylinders.get(j);
				double r = 0.5 * (A.getRadius(false) + B.getRadius(false));
				if (r <= 0 || Math.abs(A.getRadius(false) - B.getRadius(false)) > ratioToleranceDeltaRadius * Math.max(A.getRadius(false), B.getRadius(false))) continue;
				for (int ea = 0; ea < 2; ea++) {
					for (int eb = 0; eb < 2; eb++) {
						if (usedEnds.contains(i + "_" + ea) || usedEnds.contains(j + "_" + eb)) continue;
						RvPrimCircularTorus torus = createJunction(A, ea, B, eb, r, elbowAngularThresholdCos, ratioToleranceDesaxage, ratioToleranceDiameterOverBendRadius, bAllowModifyCylinders, distanceThreshold);
						if (torus != null) {
							torus.setName("Elbow " + A.getName() + " - " + B.getName());
							junctions.add(torus);
							usedEnds.add(i + "_" + ea);
							usedEnds.add(j + "_" + eb);
						}
					}
				}
			}
		}
		return junctions;
	}

	@Nullable
	private static RvPrimCircularTorus createJunction(RvGenericCylinderItem A, int ea, RvGenericCylinderItem B, int eb, double r, double elbowAngularThresholdCos,
			double ratioToleranceDesaxage, double ratioToleranceDiameterOverBendRadius, boolean bAllowModifyCylinders, double distanceThreshold) {
		Point3d Ca = A.getCenter_double(ea, false), Cb = B.getCenter_double(eb, false);
		if (Ca.distance(Cb) > distanceThreshold) return null;
		// da, db: from each body towards its end at the joint
		Vector3d da = direction(A.getCenter_double(1 - ea, false), Ca), db = direction(B.getCenter_double(1 - eb, false), Cb);
		Vector3d out = new Vector3d(db);
		out.negate();
		double cosTheta = da.dot(out);
		if (cosTheta > elbowAngularThresholdCos) return null; // aligned: no elbow
		// nearest points of the two axes
		Vector3d w = new Vector3d(Ca.x - Cb.x, Ca.y - Cb.y, Ca.z - Cb.z);
		double b = da.dot(db), d = da.dot(w), e = db.dot(w), den = 1 - b * b;
		if (den < 1e-12) return null;
		double s = (b * e - d) / den, t = (e - b * d) / den;
		Point3d Pa = new Point3d(Ca.x + s * da.x, Ca.y + s * da.y, Ca.z + s * da.z), Pb = new Point3d(Cb.x + t * db.x, Cb.y + t * db.y, Cb.z + t * db.z);
		if (Pa.distance(Pb) > ratioToleranceDesaxage * r) return null;
		Point3d I = new Point3d((Pa.x + Pb.x) / 2, (Pa.y + Pb.y) / 2, (Pa.z + Pb.z) / 2);
		double theta = Math.acos(Math.max(-1, Math.min(1, cosTheta)));
		// tangent length: up to the farther end (cylinders adjusted), else the nearer one
		double tangent = bAllowModifyCylinders ? Math.max(I.distance(Ca), I.distance(Cb)) : Math.min(I.distance(Ca), I.distance(Cb));
		double lengthA = A.getCenter_double(1 - ea, false).distance(I), lengthB = B.getCenter_double(1 - eb, false).distance(I);
		if (tangent >= Math.min(lengthA, lengthB)) return null;
		double R = tangent / Math.tan(theta / 2);
		if (R < ratioToleranceDiameterOverBendRadius * 2 * r || R <= r) return null;
		Point3d Ta = new Point3d(I.x - tangent * da.x, I.y - tangent * da.y, I.z - tangent * da.z);
		Point3d Tb = new Point3d(I.x - tangent * db.x, I.y - tangent * db.y, I.z - tangent * db.z);
		RvPrimCircularTorus torus = createElbow(Ta, da, out, Tb, R, r);
		if (torus == null) return null;
		if (bAllowModifyCylinders) {
			A.setCenter_DUM(ea, Ta);
			B.setCenter_DUM(eb, Tb);
			for (RvGenericCylinderItem cyl : new RvGenericCylinderItem[] { A, B }) {
				cyl.doneCreating_DUM();
				cyl.makeShapeObsolete();
				cyl.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
			}
		}
		return torus;
	}

	/**
	 * The elbow of bend radius R and tube radius r whose axis goes from the tangent point Ta, where
	 * it runs along dIn, to Tb, where it leaves along dOut (unit vectors); null when the axis does
	 * not turn. Its frame: center of the bend, X towards Ta, Z normal to the bend's plane.
	 */
	@Nullable
	public static RvPrimCircularTorus createElbow(Point3d Ta, Vector3d dIn, Vector3d dOut, Point3d Tb, double R, double r) {
		Vector3d inward = new Vector3d(dOut), along = new Vector3d(dIn);
		along.scale(dOut.dot(dIn));
		inward.sub(along);
		if (inward.length() < 1e-12) return null;
		inward.normalize();
		Point3d C = new Point3d(Ta.x + R * inward.x, Ta.y + R * inward.y, Ta.z + R * inward.z);
		Vector3d X = direction(C, Ta), toB = direction(C, Tb), Z = new Vector3d(), Y = new Vector3d();
		Z.cross(X, toB);
		if (Z.length() == 0) return null;
		Z.normalize();
		Y.cross(Z, X);
		RvPrimCircularTorus torus = new RvPrimCircularTorus(null);
		torus.insideRadius = R - r;
		torus.outsideRadius = R + r;
		torus.angle = Math.acos(Math.max(-1, Math.min(1, dIn.dot(dOut))));
		torus.setTransformationMatrix(RvMatrixTransformation.getTransformationMatrix(C, X, Y, Z));
		return torus;
	}

	private static Vector3d direction(Point3d from, Point3d to) {
		Vector3d v = new Vector3d(to.x - from.x, to.y - from.y, to.z - from.z);
		if (v.length() > 0) v.normalize();
		return v;
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvCircularTorusItem item = new RvCircularTorusItem(appState, project);
		initItem(item);
		item.setOutsideRadius_DUM(outsideRadius);
		item.setInsideRadius_DUM(insideRadius);
		item.setAngle_DUM(angle);
		return finishItem(item, bCompleteCreation);
	}
}
