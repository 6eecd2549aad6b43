package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

/**
 * A geometric primitive read from a plant model (box, cylinder, sphere, tori, dish, cone, pyramid,
 * polygon, mesh): its type, name, frame (transformMatrix, from the primitive's own axes to the
 * data system) and metadata. Each kind turns itself into the matching item with createDEItem_.
 */
public abstract class RvPrimitive {

	/** The type name of the primitive (e.g. "BOX", "TREMIE"). */
	public String type;
	/** A unique id in the source file (its line). */
	public int uid = 0;
	public String name = "";
	public Mat4d transformMatrix = identity();
	public RvMetadataSet metadataset = new RvMetadataSet();
	@Nullable protected RvMessageManager messageMgr;
	@Nullable private RvBaseOBS m_obs = null;
	private boolean m_bValid = true;

	protected RvPrimitive(String type) {
		this(type, null);
	}

	protected RvPrimitive(String type, @Nullable RvMessageManager msgMgr) {
		this.type = type;
		this.messageMgr = msgMgr;
	}

	protected static Mat4d identity() {
		Mat4d m = new Mat4d();
		m.setIdentity();
		return m;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name != null ? name : "";
	}

	public boolean isValid() {
		return m_bValid;
	}

	public void setValid(boolean val) {
		m_bValid = val;
	}

	public void setOBS(RvBaseOBS obs) {
		m_obs = obs;
	}

	@Nullable
	public RvBaseOBS getOBS() {
		return m_obs;
	}

	public void setTransformationMatrix(Mat4d mtx) {
		transformMatrix = new Mat4d(mtx);
	}

	public Mat4d getTransformMatrix() {
		return transformMatrix;
	}

	/** The scale of the frame (length of its first axis), by which the dimensions are multiplied. */
	protected double frameScale() {
		return Math.sqrt(transformMatrix.m00 * transformMatrix.m00 + transformMatrix.m10 * transformMatrix.m10 + transformMatrix.m20 * transformMatrix.m20);
	}

	/** The frame without its scale. */
	protected Mat4d unscaledFrame() {
		Mat4d m = new Mat4d(transformMatrix);
		double s = frameScale();
		if (s > 0 && Math.abs(s - 1) > 1e-12) {
			for (int r = 0; r < 3; r++) {
				for (int c = 0; c < 3; c++) {
					m.setElement(r, c, m.getElement(r, c) / s);
				}
			}
		}
		return m;
	}

	/**
	 * Creates the item of this primitive in the project; null (and logged) when the primitive is
	 * not valid or its item can't be built.
	 */
	@Nullable
	public RvDEItem createDEItem(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		if (!isValid()) {
			return null;
		}
		try {
			return createDEItem_(bKeepPrimitivePersistant, appState, project, bCompleteCreation, bTryToOptimize);
		} catch (Exception e) {
			Rvlog.logger.error("Primitive " + type + " " + name + " : " + Rvlog.toString(e));
			return null;
		}
	}

	/** Gives the item the primitive's name, metadata and frame. */
	protected void initItem(RvDEItem item) {
		item.name(name, false);
		item.addMetadata(metadataset, false);
		item.setTransformationMatrix_DUM(new Mat4f(transformMatrix));
	}

	/** Computes the item's inner fields, and completes its creation when asked. */
	protected RvDEItem finishItem(RvDEItem item, boolean bCompleteCreation) {
		if (bCompleteCreation) {
			item.doneCreating_DUM();
		} else {
			item.calculateInnerFields();
		}
		return item;
	}

	protected abstract RvDEItem createDEItem_(boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize);

	/**
	 * Replaces each pair of half spheres (portion spheres of height equal to their radius) of the
	 * same center, diameter and opposite directions by a whole sphere.
	 */
	public static List<RvPrimitive> fusionDemiSpheres(@Nullable List<RvPrimitive> primitives, String path, @Nullable RvMessageManager msgMgr) {
		if (primitives == null || primitives.size() < 2) {
			return primitives;
		}
		List<RvPrimitive> result = new ArrayList<>(primitives);
		for (int i = 0; i < result.size(); i++) {
			if (!(result.get(i) instanceof RvPrimPortionSphere a) || !a.isHalfSphere()) continue;
			for (int j = i + 1; j < result.size(); j++) {
				if (!(result.get(j) instanceof RvPrimPortionSphere b) || !b.isHalfSphere()) continue;
				if (a.isOppositeHalfOf(b)) {
					RvPrimSphere sphere = new RvPrimSphere(msgMgr);
					sphere.setName(a.getName());
					sphere.uid = a.uid;
					sphere.metadataset = a.metadataset;
					sphere.diameter = a.diameter;
					sphere.setTransformationMatrix(a.transformMatrix);
					result.set(i, sphere);
					result.remove(j);
					Rvlog.logger.debug("Half spheres merged : " + path);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Merges the meshes (polyhedra) of a node into one mesh, the other primitives staying as they
	 * are.
	 */
	public static List<RvPrimitive> fusionPohedron(@Nullable List<RvPrimitive> primitives, String path, @Nullable RvMessageManager msgMgr) {
		if (primitives == null) {
			return null;
		}
		long nbMeshes = primitives.stream().filter(p -> p instanceof RvPrimIndexedMesh).count();
		if (nbMeshes < 2) {
			return primitives;
		}
		Rvlog.logger.debug(nbMeshes + " polyhedra merged : " + path);
		return RvPrimIndexedMesh.fusionMeshes(primitives);
	}
}
