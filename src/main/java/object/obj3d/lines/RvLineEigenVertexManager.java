package object.obj3d.lines;

import io.project.IRvProject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rv3D.Nullable;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;

/**
 * The vertices of a line being edited, by kind ("CALCULATED VERTEX" for the vertices of the line as
 * drawn), in the data system of the line's project: gives copies of them and of the axes between
 * consecutive ones, and draws them as an overlay (segments in hedge style and vertex handles).
 */
public class RvLineEigenVertexManager {

	public static final String CALCULATED_VERTEX = "CALCULATED VERTEX";

	/** Style of the construction segments ("hedges") drawn between vertices. */
	public static final Color hedgePaint = new Color(255, 255, 255, 200);
	public static final Stroke hedgeStroke = new BasicStroke(1.f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.f, new float[] { 4.f, 4.f }, 0.f);
	public static final Composite hedgeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);

	private final Map<String, List<Point3f>> m_vertices = new LinkedHashMap<>();
	private final IRvProject m_project;
	private final boolean m_bCloseLine;

	public RvLineEigenVertexManager(IRvProject project, List<Point3f> calculatedVertices, boolean bCloseLine) {
		m_project = project;
		m_bCloseLine = bCloseLine;
		setVertices(CALCULATED_VERTEX, calculatedVertices);
	}

	public void setVertices(String key, List<Point3f> vertices) {
		List<Point3f> copy = new ArrayList<>();
		if (vertices != null) {
			for (Point3f P : vertices) {
				copy.add(new Point3f(P));
			}
		}
		m_vertices.put(key, copy);
	}

	/**
	 * @return copies of the vertices of the given kind, transformed by mtx when given (empty list
	 *         for an unknown kind)
	 */
	public List<Point3f> getCopyVertices(String key, @Nullable Mat4f mtx) {
		List<Point3f> result = new ArrayList<>();
		List<Point3f> vertices = m_vertices.get(key);
		if (vertices == null) {
			return result;
		}
		for (Point3f P : vertices) {
			Point3f Q = new Point3f(P);
			if (mtx != null) {
				mtx.transform(Q);
			}
			result.add(Q);
		}
		return result;
	}

	/**
	 * @return the unit vector from vertex i to vertex i+1 of the given kind (to vertex 0 after the
	 *         last one of a closed line), transformed by mtx when given; null when there is no such
	 *         segment
	 */
	public Vector3f getCopyAxis(String key, int i, @Nullable Mat4f mtx) {
		List<Point3f> vertices = getCopyVertices(key, mtx);
		int n = vertices.size();
		if (i < 0 || n < 2 || i >= n || (i == n - 1 && !m_bCloseLine)) {
			return null;
		}
		Vector3f axis = new Vector3f();
		axis.sub(vertices.get((i + 1) % n), vertices.get(i));
		if (axis.length() == 0) {
			return null;
		}
		axis.normalize();
		return axis;
	}

	/**
	 * Draws the calculated vertices (transformed by mtx when given): the segments between them
	 * and, when editable, their handles, the selected one larger.
	 */
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw, @Nullable Mat4f mtx, int selectedIndex, Color basisColor, boolean bIsEditable) {
		if (canvas == null || draw == null) {
			return;
		}
		List<Point3f> vertices = getCopyVertices(CALCULATED_VERTEX, mtx);
		List<Point3d> common = new ArrayList<>();
		for (Point3f P : vertices) {
			common.add(IRvProject.data2Common(new Point3d(P), m_project));
		}
		int n = common.size();
		int nbSegments = m_bCloseLine ? n : n - 1;
		for (int i = 0; i < nbSegments && n > 1; i++) {
			Point3d A = common.get(i), B = common.get((i + 1) % n);
			RvUtilJava2D.drawSegment(A.x, A.y, A.z, B.x, B.y, B.z, false, false, 0., true, true, hedgePaint, hedgePaint, null, hedgeStroke, null, hedgeComposite, canvas, draw);
		}
		if (!bIsEditable) {
			return;
		}
		for (int i = 0; i < n; i++) {
			boolean bSelected = (i == selectedIndex);
			RvUtilJava2D.drawCircleVertex(common.get(i), bSelected ? 8 : 5, canvas, draw, basisColor, Color.WHITE, true, true,
					bSelected ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite);
		}
	}
}
