/*
 * Stand-in for the CAD exchange SDK (no registry serves it): an indexed set of triangles, holding
 * its coordinates, normals and UV coordinates with, for each triangle, three indices into each.
 */
package cadex;

import java.util.ArrayList;
import java.util.List;

public class ModelData_IndexedTriangleSet extends ModelData_PolyVertexSet {
	private final List<ModelData_Point> m_coordinates = new ArrayList<>();
	private final List<Integer> m_coordinateIndices = new ArrayList<>();
	private final List<ModelData_Vectorf> m_normals = new ArrayList<>();
	private final List<Integer> m_normalIndices = new ArrayList<>();
	private final List<ModelData_Point2d> m_uvCoordinates = new ArrayList<>();
	private final List<Integer> m_uvIndices = new ArrayList<>();

	/** The set as an indexed triangle set, null when it is another kind of set. */
	public static ModelData_IndexedTriangleSet Cast(ModelData_PolyVertexSet theSet) {
		return theSet instanceof ModelData_IndexedTriangleSet aSet ? aSet : null;
	}

	/** Appends the points and the triangles' indices into them (three a triangle). */
	public void AddCoordinates(ModelData_PointList thePoints, ModelData_IntList theIndices) {
		append(m_coordinates, thePoints, m_coordinateIndices, theIndices);
	}

	/** Appends the normals and the triangles' indices into them (three a triangle). */
	public void AddNormals(ModelData_VectorfList theNormals, ModelData_IntList theIndices) {
		append(m_normals, theNormals, m_normalIndices, theIndices);
	}

	/** The indices are shifted past the values already held, so that they keep pointing at theirs. */
	private static <T> void append(List<T> theValues, List<T> theNewValues, List<Integer> theIndices,
			List<Integer> theNewIndices) {
		int anOffset = theValues.size();
		theValues.addAll(theNewValues);
		for (int anIndex : theNewIndices) {
			theIndices.add(anIndex + anOffset);
		}
	}

	public int NumberOfVertices() {
		return m_coordinates.size();
	}

	public ModelData_Point Coordinate(int theVertex) {
		return m_coordinates.get(theVertex);
	}

	public int NumberOfNormals() {
		return m_normals.size();
	}

	public ModelData_Vectorf Normal(int theNormal) {
		return m_normals.get(theNormal);
	}

	public boolean HasUVCoordinates() {
		return !m_uvCoordinates.isEmpty();
	}

	public int NumberOfUVCoordinates() {
		return m_uvCoordinates.size();
	}

	public ModelData_Point2d UVCoordinate(int theIndex) {
		return m_uvCoordinates.get(theIndex);
	}

	public int NumberOfFaces() {
		return m_coordinateIndices.size() / 3;
	}

	public int CoordinateIndex(int theFace, int theCorner) {
		return m_coordinateIndices.get(3 * theFace + theCorner);
	}

	/** Without normal indices, the normals go with the vertices: the coordinate index. */
	public int NormalIndex(int theFace, int theCorner) {
		int i = 3 * theFace + theCorner;
		return i < m_normalIndices.size() ? m_normalIndices.get(i) : CoordinateIndex(theFace, theCorner);
	}

	public int UVCoordinateIndex(int theFace, int theCorner) {
		return m_uvIndices.get(3 * theFace + theCorner);
	}

	public static int GetTypeId() {
		return 4;
	}

	@Override
	public int TypeId() {
		return GetTypeId();
	}
}
