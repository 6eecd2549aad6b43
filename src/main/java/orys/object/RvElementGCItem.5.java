package orys.object;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;

import pov.RvLocator;

import tuples.Col3f;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickElem;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

/** abstract class for an element defined by calculated vertices */
public abstract class RvElementGCItem extends RvDEItem {

    /**
     * The update methods below replace this list with a new one, so a reference to it held before
     * an edit no longer follows the vertices afterwards.
     */
    protected List<Point3f> m_calculatedVertices = new ArrayList<>();

    /**
     * moves a vertex of a quad (list of 4 Point3f, modified in place) to new coordinates.
     * The neighboring vertices are also modified to preserve perpendicularity
     * 
     * @param quad
     * @param newCoords
     * @param vertexIndex
     * @param bStayInQuadPlane : true if the modified vertex must stay in the quad plane
     */
    public static void modifyQuadVertexCoordinates(List<Point3f> quad, Point3d newCoords, int vertexIndex, boolean bStayInQuadPlane) {
        
        if (quad == null || quad.size() != 4) return;
        
        // Next, opposite and previous are found modulo 4. With vertexIndex 0 they are 1, 2 and 3;
        // with vertexIndex 3 they are 0, 1 and 2. vertexIndex must be in 0..3, because a negative
        // value gives a negative index.
        int indNext = (vertexIndex + 1) % quad.size();
        int indPivot = (vertexIndex + 2) % quad.size();
        int indPrevious = (vertexIndex + 3) % quad.size();
        Point3f PPrevious = quad.get(indPrevious);
        Point3f PNext = quad.get(indNext);
        Point3f P = quad.get(vertexIndex);
        Point3f Pivot = quad.get(indPivot);
        
        // The edge directions are taken before the selected vertex is overwritten, so they follow
        // the quad's original sides. If an edge has zero length, a fixed axis is used instead so
        // the cross product and projections still get a usable vector.
        Vector3f uPrevious = RvUtilGeom.vecteur(P, PPrevious);
        if (uPrevious.lengthSquared() != 0) uPrevious.normalize();
        else uPrevious = new Vector3f(1, 0, 0);

        Vector3f uNext = RvUtilGeom.vecteur(P, PNext);
        if (uNext.lengthSquared() != 0) uNext.normalize();
        else uNext = new Vector3f(0, 1, 0);

        // This is the quad's normal, taken at the moved vertex. If the two edges are parallel, the
        // Z axis is used as the normal.
        Vector3f n = RvUtilGeom.produitVectoriel(uPrevious, uNext);
        if (n.lengthSquared() != 0) n.normalize();
        else n = new Vector3f(0, 0, 1);
        
        Point3d Pproj = null;
        // When the vertex stays in the plane, the requested point is projected onto the plane
        // through the opposite vertex. Otherwise the requested point is kept exactly, and the
        // opposite vertex is moved onto the parallel plane through it instead.
        if (bStayInQuadPlane) {
            // calcul du projeté du nouveau sommet sur le plan passant par Pivot et dont la normale est n
            Pproj = RvUtilGeom.projectionSurPlan(newCoords.x, newCoords.y, newCoords.z, Pivot.x, Pivot.y, Pivot.z, n.x, n.y, n.z, false);
        } else {
            // on conserve les coordonnées (newCoords)
            Pproj = newCoords;
            // et on modifie le sommet pivot
            quad.get(indPivot).set(RvUtilGeom.projectionSurPlan(Pivot.x, Pivot.y, Pivot.z, newCoords.x, newCoords.y, newCoords.z, n.x, n.y, n.z, false));
        }
        quad.get(vertexIndex).set(Pproj);
        
        // The pivot is read here, after the optional pivot move above, so the new side lengths
        // come from the pivot's final position. Example: the unit square
        // (0,0,0),(1,0,0),(1,1,0),(0,1,0) with vertex 0 moved to (-1,-1,0) gives P_Pivot = (2,2,0)
        // and both dot products equal 2.
        Vector3d P_Pivot = RvUtilGeom.vecteur(Pproj, Pivot);
        double scaluPrevious = RvUtilGeom.produitScalaire(P_Pivot, uPrevious);
        double scaluNext = RvUtilGeom.produitScalaire(P_Pivot, uNext);
        
        // The neighbours slide along the original edge directions from the new vertex. This keeps
        // the quad rectangular, with the opposite vertex fixed. In the example the neighbours
        // become (-1,1,0) for the previous vertex and (1,-1,0) for the next one.
        Point3d newPPrevious = RvUtilGeom.additionne(Pproj, uPrevious, scaluPrevious);
        Point3d newPNext = RvUtilGeom.additionne(Pproj, uNext, scaluNext);
        
        quad.get(indPrevious).set(newPPrevious);
        quad.get(indNext).set(newPNext);
    }
    
    protected void setCalculatedVertex(Point3d pt, int i, boolean bCalculateInnerFields, boolean bRecalculateShape) {
        // A null point is ignored silently, and no event is fired.
        if (pt == null) return;
        setCalculatedVertex(pt.x, pt.y, pt.z, i, bCalculateInnerFields, bRecalculateShape);
    }
    
    protected void setCalculatedVertex(Point3f pt, int i, RvLocator locator, boolean bCalculateInnerFields, boolean bRecalculateShape) {
        if (pt == null) return;
        setCalculatedVertex(pt.x, pt.y, pt.z, i, bCalculateInnerFields, bRecalculateShape);
    }

    protected void setCalculatedVertex(double x, double y, double z, int i, boolean bCalculateInnerFields, boolean bRecalculateShape) {
        
        // An index equal to the size appends a vertex. Any smaller index updates that vertex in
        // place, and a larger one throws. Coordinates are narrowed to float.
        if (m_calculatedVertices.size() == i) {
            m_calculatedVertices.add(new Point3f((float) x, (float) y, (float) z));
        } else {
            m_calculatedVertices.get(i).set((float) x, (float) y, (float) z);
        }
        // The shape is marked obsolete before the inner fields are recalculated and before
        // listeners are told, so both work from the new vertex.
        makeShapeObsolete();
        if (bCalculateInnerFields) calculateInnerFields();
        if (bRecalculateShape) this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
    }

    /**
     * modifies the vertices to make the modification on the selected one.
     * The other vertices can have their coordinates modified so as to maintain both the "rectangular" appearance and the fixed dimensions.
     * We memorize the initial vertices at pivot level.
     * Then we translate them as if the selected element had moved from pivot to current
     * @param editContextManager
     * @param cartesian
     * @param pivot : point of the initial situation
     * @param current : point of the current situation : modification is from pivot to current
     * @param bRotate : true if we keep length and angle of the adjacent sides
     * @return true if the vertices have actually been modified
     */
    protected boolean updateVertex_rectangle(RvEditContextManager editContextManager, RvCartesianSystem cartesian, Point3d pivot, Point3d current, boolean bRotate) {
        boolean bSomethingWasDone = false;
        RvConfigurationManager m_structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
        if (m_structureModificationManager == null) return bSomethingWasDone;
        
        // The drag is measured in the local system with its Z dropped, so the vertices move only
        // within the system's XY plane and never along its normal.
        Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
        Point3d currentInCartesian = cartesian.globalToLocal(current);
        // calculate current vector from pivot to current in the canvas plane (without Z component)
        Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x - pivotInCartesian.x, currentInCartesian.y - pivotInCartesian.y, 0);

        // we retrieve the vertices in their initial position at pivot level
        @SuppressWarnings("unchecked")
        List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
        // The snapshot is deep-copied only on the first call of an edit and stored in the
        // structure modification manager. Every later call starts again from this snapshot, so
        // each move is measured from the pivot rather than added onto the previous move.
        if (pivotCalculatedVertices == null) {
            pivotCalculatedVertices = new ArrayList<Point3f>();
            m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
            for (Point3f pt : m_calculatedVertices) {
                pivotCalculatedVertices.add(new Point3f(pt));
            }
        }
        
        
        if (bRotate) { // keep length and angle of the two adjacent sides
            int selectedInd = this.selectedCalculatedVertexIndex();
            if (selectedInd != -1) {
                // The rotation keeps the vertex opposite the selected one fixed. This assumes a
                // 4-vertex list.
                int invariantInd = (selectedInd + 2) % 4;
                List<Point3f> vertices = RvAlgoPolygon.applyRotation_Point3f(pivotCalculatedVertices,
                    selectedInd, invariantInd, translation);
                if (vertices != null) {
                    m_calculatedVertices = vertices;
                    bSomethingWasDone = true;
                }
            }
        } else { // translate all vertices
            List<Point3f> vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, translation);
            if (vertices != null) {
                m_calculatedVertices = vertices;
                bSomethingWasDone = true;
            }
        }
        return bSomethingWasDone;
    }
    
    /**
     * modifies the vertices to make the modification on the selected one
     * - either by translating all the vertices
     * - OR, when shift is down, ONLY the selected one
     * We memorize the initial vertices at pivot level.
     * Then we translate them as if the selected element had moved from pivot to current
     * 
     * @param editContextManager
     * @param cartesian
     * @param pivot : point of the initial situation
     * @param current : point of the current situation : modification is from pivot to current
     * @return true if the vertices have actually been modified
     */
    protected boolean updateVertex_circle(RvEditContextManager editContextManager, RvCartesianSystem cartesian, Point3d pivot, Point3d current) {
        boolean bSomethingWasDone = false;
        RvConfigurationManager m_structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
        if (m_structureModificationManager == null) return bSomethingWasDone;

        @SuppressWarnings("unchecked")
        List<Point3f> pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
        // The selected vertex is recorded together with the snapshot, so it stays the same for the
        // whole edit even if the selection changes.
        int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);
            
        if (pivotCalculatedVertices == null) {
            Rvlog.logger.debug("initializing pivot vertices");
            pivotCalculatedVertices = new ArrayList<Point3f>();
            m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
            for (Point3f pt : m_calculatedVertices) {
                pivotCalculatedVertices.add(new Point3f(pt));
            }
            
            // The global vertex index is converted to an index into the calculated vertices before
            // it is stored, because the snapshot list is indexed that way.
            pivotSelectedVertex = this.globalVertexIndexToSideVertexIndex(this.selectedVertexIndex());
            m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex);
        }

        Point3d pivotInCartesian = cartesian.globalToLocal(pivot);
        Point3d currentInCartesian = cartesian.globalToLocal(current);
        // calculate current vector from pivot to current in the canvas plane (without Z component)
        Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x - pivotInCartesian.x, currentInCartesian.y - pivotInCartesian.y, 0);

        if (pivotSelectedVertex != -1) { // selected point
            Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
            Point3d newP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, translation.x, translation.y, translation.z);

            // With shift held, only the selected vertex moves, to its snapshot position plus the
            // translation. The other vertices keep their current coordinates, and no inner fields
            // or shape event are triggered. Without shift, the whole snapshot is translated into a
            // new list.
            if ((editContextManager.mouseEvent != null) && editContextManager.mouseEvent.isShiftDown)
                setCalculatedVertex(newP, pivotSelectedVertex, false, false); // no RECALCULATE_SHAPE
            else m_calculatedVertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));
            bSomethingWasDone = true;
        }
        return bSomethingWasDone;
    }
    
    /** adds the element's shape to the branch group; does nothing by default */
    public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) {
    }
    
    /** add a shape on element, if needed because the element is picked */
    public void addPickedElementSupportShapeIfNeeded(Group bg, RvCanvas3D canvas) {
        
        boolean isSelected = this.isSelected();
        boolean isHovered = this.isHovered();
        
        if (!isSelected) return;
        
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        RvEditMode.ActionType actionType = (editContextManager != null) ? editContextManager.actionType : null;
        
        // When an edit context exists, the support shape is shown only in create mode or for the
        // DEFAULT action.
        if ((editContextManager != null) && !editContextManager.createModeIsOn() && (actionType != RvEditMode.ActionType.DEFAULT)) return;
        
        RvPickElem pickElem = this.getSelectedBestElement();
        // Only picks made in the scene get a support shape.
        if ((pickElem == null) || (pickElem.containerType != RvPickElem.ContainerType.SCENE)) return;
        
        switch (pickElem.type) {
        case EDGE:

            // An index of -1 means no edge is selected.
            if (this.getSelectedElements().getEdgeIndex() != -1) {
                Point3f edge[] = this.getEdge(this.getSelectedElements().getEdgeIndex(), false);

                if (edge != null) {
                    RvDEItemHelper.createLineAsLineArray(bg, edge[0], edge[1], this.getBasisColor(), "PICKED EDGE", false, 0, true, canvas,
                            isSelected, isHovered, getBehaviorType(canvas.panel()));
                }
            }
            break;

        case FACE:
            Rvlog.EclipseLog("face index = " + this.getSelectedElements().getFaceIndex());
            if (this.getSelectedElements().getFaceIndex() != -1) {
                List<Point3f> face = this.getFace(this.getSelectedElements().getFaceIndex(), false);
                if (face != null) {
                    RvDEItemHelper.createSurface(bg, face, this.getBasisColor(), "PICKED FACE", false, true, canvas, isSelected, isHovered,
                            getBehaviorType(canvas.panel()));
                }
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * add an arrow shape on agroup, from a coordinate system and a length.
     * The arrow is perpendicular to the coordinate system plane.
     * A Java3D Cone is used.
     * @param bg
     * @param canvas
     * @param cartesian
     * @param arrowLength
     * @param sens : +1 or -1 depending on whether the arrow is in the direction of the Z axis or not
     * @param drawingStyle
     * @param basisColor
     * @param isSelected
     * @param isHovered
     * @param behaviorType
     */
    public static void addArrowShapeBG(BranchGroup bg, RvCanvas3D canvas, RvCartesianSystem cartesian, double arrowLength, int sens, String drawingStyle, Color basisColor, boolean isSelected, boolean isHovered, String behaviorType) {
        if (cartesian == null) return;

        try {
            Point3f C = cartesian.origin();
            // sens picks the direction of the shaft along the system's Z axis: +1 is along it, -1
            // against it.
            Point3f pointAt = RvUtilGeom.additionne(C, cartesian.axisZ(), sens * arrowLength);
            RvDEItemHelper.createLineAsLineArray(bg, C, pointAt, basisColor, drawingStyle, false, 0, false, canvas, isSelected, isHovered, behaviorType);
            
            // The cone radius is 5% of the arrow length and its height is four times the radius.
            // For a length of 10, that gives a radius of 0.5 and a height of 2.
            float coneSize = 0.05f * (float) arrowLength;
            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            Col3f col = RvCanvas3D.getLineColor(RvAppState.ElementStatus.UNSELECTED, drawingStyle, basisColor, null, canvas);
            theMaterial.setDiffuseColor(col);
            ap.setMaterial(theMaterial);

            Cone cone = new Cone(coneSize, 4 * coneSize, 1, ap);

            Transform3D tf = new Transform3D();
            Mat4f M = RvMatrixTransformation.getTransformationMatrix(pointAt, cartesian.axisY(), cartesian.axisZ(), cartesian.axisX());
            tf.set(M);

            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            bg.addChild(tg);
        } catch (Exception e) {
            String customName = "";
            if ((canvas.panel() != null) && (canvas.panel().customName() != null)) customName = canvas.panel().customName();
            Rvlog.logger.error("Vue " + customName + " : Problème dans la création de la flèche");
        }
    }
    
    
    /**
     * add a rectangle shape to branchgroup from a coordinate system
     * the shape is calculated from a theoric shape and a calculated shape
     * @param bg
     * @param theoricCartesian : theoric coordinate system
     * @param calculatedCartesian : calculated coordinate system
     * @param theoricLengthU, theoricLengthV : dimensions of the theoric shape
     * @param theoricLengthVInt, theoric size of the internal part of the rectangle
     * @param calcLengthU, calcLengthV : dimensions of the calculated shape
     * @param calcLengthVInt, size of the internal part of the calculated rectangle
     * @param canvas
     * @param bDrawTheoric : true if we draw the theoric shape
     * @param bDrawArrow : true if we draw the orientation arrow
     * @param bDrawVertices : true if we draw the vertices
     * @param bDrawOutlines : true if we draw the outlines
     * @param isPickable
     * @param behaviorType
     * @param bAllowSemiTransparency : flag for transparency
     * @param isSelected, isHovered : flag of mouse hovering or selection
     * @param isAllCompliant : 1 if all data are compliant
     * @param basisColor : basic color of the drawing 
     * @param selectedCalculatedVertexIndex : index of the selected vertex
     * @param detailedFamily a family precising the element type
     * @param sensN -1 or +1 : sens of the arrow for example
     * @return true if something was done
     */
    public static boolean addRectangleShapeToBranchGroup(BranchGroup bg, RvCartesianSystem theoricCartesian, RvCartesianSystem calculatedCartesian, double theoricLengthU,
            double theoricLengthV, double theoricLengthVInt, double calcLengthU, double calcLengthV, double calcLengthVInt, RvCanvas3D canvas, boolean bDrawTheoric,
            boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean isPickable, String behaviorType, boolean bAllowSemiTransparency,
            boolean isSelected, boolean isHovered, int isAllCompliant, Color basisColor, int selectedCalculatedVertexIndex, String detailedFamily, int sensN) {
        
        if (theoricCartesian == null) return false;

        boolean bSomethingWasDone = false;
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        // Selection takes precedence over hovering when the status is chosen.
        if (isSelected) status = RvAppState.ElementStatus.SELECTED;
        else if (isHovered) status = RvAppState.ElementStatus.HOVERED;
        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        // Only the exact value 1 counts as compliant, and every other value draws the
        // non-compliant style.
        if (isAllCompliant == 1) paramDrawStyle = "CALCULATED COMPLIANT";
        List<Point3f> theoricVertices = theoricCartesian.getRectangle(0, 0, 0, theoricLengthU, theoricLengthV);


        // calculated mode, and something calculated
        if (calculatedCartesian != null) {
            List<Point3f> calculatedVertices = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthV);

            // draw calculated vertices if requested
            if (bDrawVertices) {
                RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices, basisColor, selectedCalculatedVertexIndex, paramDrawStyle, isPickable, true, canvas, isSelected, isHovered, behaviorType);
                bSomethingWasDone = true;
            }

            // draw the surface item itself:
            // the line frame if selected, the triangulated surface otherwise
            Shape3D shp = null;

            if (isSelected) {
                // This is reached only when something is calculated and the element is selected.
                // detailedFamily must not be null here, because a switch on a null String throws.
                switch (detailedFamily) {
                case "RAIL":
                    // for rail, only the fente is showed
                    if (calcLengthVInt != 0) {
                        List<Point3f> calculatedFente = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthVInt);
                        Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, false);
                        
                        int lineWidth = 1;
                        int linePattern = 1;
                        Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app1, canvas);
                        shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedFente, true, isPickable, 0, col, lineWidth, linePattern);
                        if (shp != null) {
                        bg.addChild(shp);
                        }
                        bSomethingWasDone = true;
                    }
                    break;

                default:
                    // draw the line frame
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, false);
                    int lineWidth = 1;
                    int linePattern = 0;
                    Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app1, canvas);
                    shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0, col, lineWidth, linePattern);
                    if (shp != null) {
                        shp.setCapability(12);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                    }
                    break;
                }
            } else {
                // An element that is not selected is drawn as a filled triangulated surface and
                // may be semi-transparent. A selected one is drawn as lines only.
                Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, bAllowSemiTransparency);

                // calculate vertices and normals for the surface to display
                GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(calculatedVertices);
                shp = new Shape3D();
                shp.setCapability(12);
                shp.setPickable(isPickable);
                shp.setAppearance(app1);
                shp.setGeometry(ga);

                bg.addChild(shp);
                bSomethingWasDone = true;
            }

            if (bDrawOutlines) {
                RvDEItemHelper.createLinesAsLineArray(bg, calculatedVertices, basisColor, paramDrawStyle, true, true, 0, false, canvas, isSelected, isHovered, behaviorType);
                bSomethingWasDone = true;
            }
        }

        // draw theoric shape if requested
        if (bDrawTheoric) {


            // draw an arrow on the theoric drawing to mark the orientation
            if ((theoricVertices != null) && (theoricVertices.size() >= 3)) {
                if (bDrawArrow) {
                    // The arrow length is 30% of the mean side length. For U = 4 and V = 2, that
                    // is 0.3 × 3 = 0.9.
                    double scal = 0.3 * (theoricLengthU + theoricLengthV) / 2;
                    addArrowShapeBG(bg, canvas, theoricCartesian, scal, sensN, "THEORIC CONTOUR", basisColor, isSelected, isHovered, behaviorType);
                }

                // no calculated : we simply display the theoric surface
                if (calculatedCartesian == null) {

                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "THEORIC", behaviorType, null, basisColor, canvas, bAllowSemiTransparency);

                    // compute vertices and normals for the surface to display
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(theoricVertices);
                    Shape3D shp = new Shape3D();
                    shp.setCapability(12);
                    shp.setPickable(isPickable);
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                }

                // draw the details of the surface : outline
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                // When the element is selected or hovered, the outline uses the selected style and
                // the only-if-selected-or-hovered flag.
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, basisColor, drawStyle, true, true, 0, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);
                
                bSomethingWasDone = true;
            }
        }

        return bSomethingWasDone;
    }
    
}
