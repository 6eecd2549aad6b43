package octree;

import app.project.RvProject;

import java.util.function.Predicate;

import octree.OctreeTask.ScoredNode;

import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

import view.gen.RvCanvas3DSupportFields;

/**
 * Scores a node by the tangent of the angle its cube subtends from the eye, in pixels: the
 * diameter of its bounding sphere over its distance, divided by the size of a pixel at one metre.
 * With the fields of a view, the on-screen size of the node in that view is used instead.
 */
public class RvTanBasedNodeScorer implements IRvNodeScorer {

	/** a node seen under fewer pixels is not worth displaying */
	public static double s_nbPixelsMin = 1.0;

	/** the eye, in the data system of m_project (the common system when null) */
	protected final Point3d m_eye;
	@Nullable
	protected final RvCanvas3DSupportFields m_view;
	@Nullable
	protected final RvProject m_project;
	protected final double m_pixelDimensionAt1m;
	@Nullable
	protected final Predicate<RvOctreeNode> m_cbForceAccept;
	protected final ScoringMethod m_method;
	/** from the data system of the nodes to the system of the scorer, null for identity */
	@Nullable
	protected Mat4d m_mtxNodeToScorer = null;
	protected boolean m_bDegraded = false;

	public RvTanBasedNodeScorer(Point3d eye, @Nullable RvProject project, double pixelDimensionAt1meterDistance, ScoringMethod method) {
		m_eye = new Point3d(eye);
		m_view = null;
		m_project = project;
		m_pixelDimensionAt1m = pixelDimensionAt1meterDistance;
		m_cbForceAccept = null;
		m_method = method;
	}

	RvTanBasedNodeScorer(RvCanvas3DSupportFields view, @Nullable RvProject project, double inflatePixelDimensionAt1m,
			@Nullable Predicate<RvOctreeNode> cbForceAccept, ScoringMethod method) {
		m_eye = view.getEye();
		m_view = view;
		m_project = project;
		m_pixelDimensionAt1m = inflatePixelDimensionAt1m;
		m_cbForceAccept = cbForceAccept;
		m_method = method;
	}

	/**
	 * copy for the nodes of project: mtxNodeToDest brings them to the data system of project,
	 * then they go through the common system to the system of the source scorer
	 */
	protected RvTanBasedNodeScorer(RvTanBasedNodeScorer source, RvProject project, @Nullable Mat4d mtxNodeToDest) {
		m_eye = source.m_eye;
		m_view = source.m_view;
		m_project = source.m_project;
		m_pixelDimensionAt1m = source.m_pixelDimensionAt1m;
		m_cbForceAccept = source.m_cbForceAccept;
		m_method = source.m_method;
		if (project == null || project == source.m_project)
			m_mtxNodeToScorer = mtxNodeToDest == null ? null : new Mat4d(mtxNodeToDest);
		else
			m_mtxNodeToScorer = RvMatrixTransformation.prod(source.m_project != null ? source.m_project.getMatCommonToData(false) : null,
					project.getMatDataToCommon(false), mtxNodeToDest);
		m_bDegraded = source.m_bDegraded;
	}

	@Override
	public ScoringMethod getScoringMethod() { return m_method; }

	@Override
	public boolean isDegraded() { return m_bDegraded; }

	@Override
	public void setDegraded(boolean bDegraded) { m_bDegraded = bDegraded; }

	@Override
	public IRvNodeScorer relativeTo(RvProject project, @Nullable Mat4d mtxNodeToScorer) {
		return new RvTanBasedNodeScorer(this, project, mtxNodeToScorer);
	}

	/** the box of the node in the system of the scorer */
	protected RvBoundingBox boxInScorerSystem(RvOctreeNode node) {
		RvBoundingBox bb = node.getBoundingBox(true);
		return (m_mtxNodeToScorer == null || !RvBoundingBox.isValid(bb)) ? bb : bb.getTransformedBoundingBox(m_mtxNodeToScorer);
	}

	/** the centre of the node in the system of the scorer */
	protected Point3d centerInScorerSystem(RvOctreeNode node) {
		Point3d c = new Point3d(node.getBoundingBox(true).center());
		if (m_mtxNodeToScorer != null) m_mtxNodeToScorer.transform(c);
		return c;
	}

	/** the number of pixels the node covers, Double.MAX_VALUE when the eye is inside it */
	protected double nbPixels(RvOctreeNode node) {
		double radius = node.getNodeBoundingRadius();
		double pixelSize = m_bDegraded ? 2 * m_pixelDimensionAt1m : m_pixelDimensionAt1m;
		if (m_view != null) {
			int n = m_view.nbBoundingPixelsOnScreen(boxInScorerSystem(node), radius);
			return n == Integer.MAX_VALUE ? Double.MAX_VALUE : n / (pixelSize > 0 ? pixelSize : 1);
		}
		double distance = RvUtilGeom.distance(m_eye, centerInScorerSystem(node)) - radius;
		if (distance <= 0) return Double.MAX_VALUE;
		return 2 * radius / distance / pixelSize;
	}

	@Override
	public boolean test(RvOctreeNode node) {
		if (m_cbForceAccept != null && m_cbForceAccept.test(node)) return true;
		return m_view == null || m_view.nbBoundingPixelsOnScreen(boxInScorerSystem(node), node.getNodeBoundingRadius()) > 0;
	}

	@Override
	public @Nullable ScoredNode score(RvOctreeNode node) {
		boolean bForced = m_cbForceAccept != null && m_cbForceAccept.test(node);
		if (!bForced && !test(node)) return null;
		double pixels = nbPixels(node);
		if (!bForced && pixels < s_nbPixelsMin) return null;
		return new ScoredNode(node, pixels);
	}
}
