package app.deitem;

import algo.IRvVolume;

import app.IPayload;

import org.jogamp.java3d.Canvas3D;

import pov.RvPov;

import rv3D.Nullable;

import tuples.Matrices.Mat4f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/** An element of the data explorer (an item or a group): a volume of space that can be moved
 * about its pivots, drawn and edited vertex by vertex in the panels, whose properties can be read,
 * and that shows in the browsers' trees and tables. */
public interface IRvElement extends IPayload, IRvVolume, IRvTreeTableComponent, IRvTableDisplayable
{
	@Override
	Object invoke(String name, String... params);

	boolean checkIfShouldBeDisplayed(@Nullable RvPanel inThisPanel);

	boolean isPointLike();

	boolean insertVertexMode();

	void setInsertVertexMode(boolean insertVertex);

	/** the shape is built again at the next drawing */
	void makeShapeObsolete();

	/** recomputes the fields derived from the geometry */
	void calculateInnerFields();

	int getHoveredFaceIndex(int x, int y, RvCanvas3D canvas, Point3d ptInSight, double fHoverDetectionRadius);

	int getHoveredEdgeIndex(int x, int y, RvCanvas3D canvas, Point3d ptInSight, double fHoverDetectionRadius);

	int getHoveredVertexIndex(int x, int y, RvCanvas3D canvas, Point3d ptInSight, double fHoverDetectionRadius);

	int getHoveredOverlayVertexIndex(int x, int y, RvPov pov, RvCanvas3D canvas, Point3d ptInSightInDataSys, Vector3d viewDirectionInDataSys, double fHoverDetectionRadius);

	int nbVerticesOverlay();

	Point2i vertexOverlay(int iVertex, RvCanvas3D canvas);

	int selectedVertexOverlayIndex(Canvas3D canvas);

	boolean selectOverlay(int mousePosX, int mousePosY, RvCanvas3D canvas);

	void setSelectedVertexOverlayIndex_DUM(int index, Canvas3D canvas);

	void resumeGhostMode();

	int nbVertices();

	Point3f getCopyVertex(int index, boolean bInLocalSystem);

	int selectedVertexIndex();

	boolean setSelectedVertexIndex(int index);

	void setFullyCreated(boolean bTypeEvent);

	boolean isFullyCreated();

	void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object details);

	Mat4f getTransformationMatrixInverse();

	Mat4f getTransformationMatrixByRef();

	Mat4f getTransformationMatrixInverseByRef();
}
