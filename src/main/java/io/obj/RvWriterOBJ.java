package io.obj;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.GeometryStripArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.IndexedGeometryStripArray;
import org.jogamp.java3d.IndexedLineArray;
import org.jogamp.java3d.IndexedLineStripArray;
import org.jogamp.java3d.IndexedPointArray;
import org.jogamp.java3d.IndexedQuadArray;
import org.jogamp.java3d.IndexedTriangleFanArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleFanArray;
import org.jogamp.vecmath.Point3d;

import tuples.Matrices;

/**
 * Writes the shapes of Java 3D scene graphs to a Wavefront OBJ file: their vertices in the
 * coordinate system asked for ("v"), then their faces, lines and points ("f", "l", "p").
 */
public class RvWriterOBJ implements AutoCloseable {

	private final BufferedWriter m_out;
	/** vertices written so far: the OBJ indices of the next shape start after them */
	private long m_nbVertices = 0;

	public RvWriterOBJ(File file) throws IOException {
		m_out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
		m_out.write("# Wavefront OBJ\n");
	}

	/**
	 * Writes the shapes under the node, in group groupName.
	 * @param mtxDataToCS applied to every vertex after the transforms of the graph, none if null
	 */
	public void writeNode(BranchGroup bg, String groupName, Matrices.Mat4d mtxDataToCS) throws IOException {
		m_out.write("g " + (groupName == null || groupName.isEmpty() ? "default" : groupName.replace(' ', '_')) + "\n");
		Transform3D t = new Transform3D();
		if (mtxDataToCS != null)
			t.set(mtxDataToCS);
		writeNode(bg, t);
	}

	private void writeNode(Node node, Transform3D toCS) throws IOException {
		if (node instanceof Shape3D shape) {
			for (int i = 0; i < shape.numGeometries(); i++)
				writeGeometry(shape.getGeometry(i), toCS);
		} else if (node instanceof Group group) {
			Transform3D t = toCS;
			if (group instanceof TransformGroup tg) {
				Transform3D local = new Transform3D();
				tg.getTransform(local);
				t = new Transform3D(toCS);
				t.mul(local);
			}
			Iterator<Node> children = group.getAllChildren();
			while (children.hasNext())
				writeNode(children.next(), t);
		}
	}

	private void writeGeometry(Geometry geometry, Transform3D toCS) throws IOException {
		if (!(geometry instanceof GeometryArray ga))
			return;
		double[] coords = coordinates(ga);
		if (coords == null)
			return;
		int n = coords.length / 3;
		Point3d p = new Point3d();
		for (int i = 0; i < n; i++) {
			p.set(coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]);
			toCS.transform(p);
			m_out.write(String.format(Locale.ROOT, "v %.6f %.6f %.6f\n", p.x, p.y, p.z));
		}
		int[] indices;
		if (ga instanceof IndexedGeometryArray iga) {
			indices = new int[iga.getValidIndexCount()];
			iga.getCoordinateIndices(iga.getInitialIndexIndex(), indices);
		} else {
			indices = new int[ga.getValidVertexCount()];
			for (int i = 0; i < indices.length; i++)
				indices[i] = ga.getInitialVertexIndex() + i;
		}
		int[] strips = null;
		if (ga instanceof GeometryStripArray gsa) {
			strips = new int[gsa.getNumStrips()];
			gsa.getStripVertexCounts(strips);
		} else if (ga instanceof IndexedGeometryStripArray igsa) {
			strips = new int[igsa.getNumStrips()];
			igsa.getStripIndexCounts(strips);
		}
		if (ga instanceof PointArray || ga instanceof IndexedPointArray)
			for (int i : indices)
				writeElement("p", i);
		else if (ga instanceof LineArray || ga instanceof IndexedLineArray)
			for (int i = 0; i + 1 < indices.length; i += 2)
				writeElement("l", indices[i], indices[i + 1]);
		else if (ga instanceof LineStripArray || ga instanceof IndexedLineStripArray)
			forStrips(indices, strips, (s, k) -> writeElement("l", indices[s + k - 1], indices[s + k]), 1);
		else if (ga instanceof QuadArray || ga instanceof IndexedQuadArray)
			for (int i = 0; i + 3 < indices.length; i += 4)
				writeElement("f", indices[i], indices[i + 1], indices[i + 2], indices[i + 3]);
		else if (ga instanceof TriangleFanArray || ga instanceof IndexedTriangleFanArray)
			forStrips(indices, strips, (s, k) -> writeElement("f", indices[s], indices[s + k - 1], indices[s + k]), 2);
		else if (strips != null) // triangle strips: every other triangle is turned to keep its orientation
			forStrips(indices, strips, (s, k) -> {
				if (k % 2 == 0)
					writeElement("f", indices[s + k - 2], indices[s + k - 1], indices[s + k]);
				else
					writeElement("f", indices[s + k - 1], indices[s + k - 2], indices[s + k]);
			}, 2);
		else
			for (int i = 0; i + 2 < indices.length; i += 3)
				writeElement("f", indices[i], indices[i + 1], indices[i + 2]);
		m_nbVertices += n;
	}

	private interface StripStep {
		void accept(int stripStart, int k) throws IOException;
	}

	/** runs the step for each vertex k of each strip from the first one that closes an element */
	private static void forStrips(int[] indices, int[] strips, StripStep step, int firstK) throws IOException {
		if (strips == null)
			strips = new int[] { indices.length };
		int start = 0;
		for (int count : strips) {
			for (int k = firstK; k < count && start + k < indices.length; k++)
				step.accept(start, k);
			start += count;
		}
	}

	/** an element of the 0-based vertices of the current geometry */
	private void writeElement(String type, int... vertices) throws IOException {
		StringBuilder sb = new StringBuilder(type);
		for (int v : vertices)
			sb.append(' ').append(m_nbVertices + v + 1);
		m_out.write(sb.append('\n').toString());
	}

	/** the x, y, z of every vertex of the geometry, null for a layout that can't be read */
	private static double[] coordinates(GeometryArray ga) {
		int format = ga.getVertexFormat();
		int n = ga.getVertexCount();
		if ((format & GeometryArray.INTERLEAVED) != 0)
			return null;
		if ((format & GeometryArray.BY_REFERENCE) == 0) {
			double[] coords = new double[3 * n];
			ga.getCoordinates(0, coords);
			return coords;
		}
		if (ga.getCoordRefDouble() != null)
			return ga.getCoordRefDouble().clone();
		if (ga.getCoordRefFloat() != null) {
			float[] f = ga.getCoordRefFloat();
			double[] coords = new double[f.length];
			for (int i = 0; i < f.length; i++)
				coords[i] = f[i];
			return coords;
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		m_out.close();
	}
}
