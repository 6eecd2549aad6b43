package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import object.obj3d.volumes.RvGenericBoxItem;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

import util.orga.RvMessageManager;

/** A RvPrimBox primitive of a plant model: its dimensions, in its own frame (transformMatrix). */
public class RvPrimBox extends RvPrimitive {

	public double lengthX = 0.;
	public double lengthY = 0.;
	public double lengthZ = 0.;

	public RvPrimBox(RvMessageManager msgMgr) {
		super("Box".toUpperCase(), msgMgr);
	}

	/** A box of less than two non null lengths is a line or a point. */
	public boolean isOneDim() {
		int nbDims = 0;
		for (double l : new double[] { lengthX, lengthY, lengthZ }) {
			if (Math.abs(l) > 1e-9) nbDims++;
		}
		return nbDims <= 1;
	}

	@Override
	protected RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvGenericBoxItem item = new RvGenericBoxItem(appState, project);
		initItem(item);
		// The item's height stands along its Y, which the data system has up: its frame takes the
		// box's axis nearest to the vertical as Y, of the two others the one nearest to X as X, the
		// last as Z, turned to a direct frame; each length goes with its axis.
		double[] lengths = { lengthX, lengthY, lengthZ };
		Vector3d[] axes = new Vector3d[3];
		for (int c = 0; c < 3; c++) {
			axes[c] = new Vector3d(transformMatrix.getElement(0, c), transformMatrix.getElement(1, c), transformMatrix.getElement(2, c));
		}
		int iY = 0;
		for (int c = 1; c < 3; c++) {
			if (Math.abs(axes[c].y) > Math.abs(axes[iY].y)) iY = c;
		}
		int iX = (Math.abs(axes[(iY + 1) % 3].x) >= Math.abs(axes[(iY + 2) % 3].x)) ? (iY + 1) % 3 : (iY + 2) % 3;
		int[] order = { iX, iY, 3 - iX - iY };
		Vector3d x = axes[iX], y = axes[iY], z = axes[order[2]], xy = new Vector3d();
		if (x.x < 0) x.negate();
		if (y.y < 0) y.negate();
		xy.cross(x, y);
		if (xy.dot(z) < 0) z.negate();
		Mat4d mtx = new Mat4d(transformMatrix);
		mtx.setColumn(0, x.x, x.y, x.z, 0);
		mtx.setColumn(1, y.x, y.y, y.z, 0);
		mtx.setColumn(2, z.x, z.y, z.z, 0);
		item.setTransformationMatrix_DUM(mtx);
		// the box's local lengths: Lu along X, height along Y, Lv along Z
		item.set_DUM(lengths[order[0]], lengths[order[2]], lengths[order[1]], true);
		return finishItem(item, bCompleteCreation);
	}
}
