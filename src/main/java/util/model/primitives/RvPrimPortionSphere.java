package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvPortionSphereItem;

import util.orga.RvMessageManager;

/** A RvPrimPortionSphere primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimPortionSphere extends RvPrimitive {

	public double diameter = 0.;
	public double height = 0.;

	public RvPrimPortionSphere(RvMessageManager msgMgr) {
		super("PortionSphere".toUpperCase(), msgMgr);
	}

	/** A half sphere: its height is its radius. */
	public boolean isHalfSphere() {
		return Math.abs(height - diameter / 2) <= 1e-6 * Math.max(1., diameter);
	}

	/** True when the other half sphere has the same center and diameter and faces the other way. */
	public boolean isOppositeHalfOf(RvPrimPortionSphere other) {
		double eps = 1e-6 * Math.max(1., diameter);
		boolean sameCenter = Math.abs(transformMatrix.m03 - other.transformMatrix.m03) <= eps
				&& Math.abs(transformMatrix.m13 - other.transformMatrix.m13) <= eps
				&& Math.abs(transformMatrix.m23 - other.transformMatrix.m23) <= eps;
		// The Z axes of the two frames are opposite.
		double dot = transformMatrix.m02 * other.transformMatrix.m02 + transformMatrix.m12 * other.transformMatrix.m12 + transformMatrix.m22 * other.transformMatrix.m22;
		return sameCenter && Math.abs(diameter - other.diameter) <= eps && dot < 0;
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvPortionSphereItem item = new RvPortionSphereItem(appState, project);
		initItem(item);
		item.setDiameter_DUM(diameter);
		item.setHeight_DUM(height);
		return finishItem(item, bCompleteCreation);
	}
}
