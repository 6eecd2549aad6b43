package orys.object;

import app.appstate.RvAppState;
import app.deitem.RvDEItemHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import orys.orga.RvDUS;
import tuples.Points;
import util.gen.RvUtil;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;

/**
 * Hole item: builds the 3D shapes (theoric outlines, faces, sides and vertices) of a hole
 * and draws its control panel in the tremie or sleeve variant.
 */
public class RvHoleItem extends RvElementGCItem {

    // 1 = tremie, 2 = fourreau (sleeve)
    private int m_holeType = 1;

    /**
     * The sleeve variant uses the cylinder and the tremie variant uses the box. Null means no
     * theoric shape is drawn.
     */
    private RvGenericCylinderItem m_theoricCylinder = null;
    private RvGenericBoxItem m_theoricBox = null;

    //<editor-fold desc="GRAPHICS SHAPES" defaultstate="collapsed">
    private List<Points.Point3f> m_calculatedVerticesFront = new ArrayList<>();
    /**
     * Front and back lists are paired by index, so when sides are drawn the back list must be at
     * least as long as the front one.
     */
    private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<>();
    /**
     * Circle rings feed the sleeve outlines, faces and sides. The vertex lists feed the points.
     */
    private List<Points.Point3f> m_calculatedCircleFront = new ArrayList<>();
    private List<Points.Point3f> m_calculatedCircleBack = new ArrayList<>();
    //</editor-fold>

    /**
     * Add shape to branch group (FOURREAU)
     */
    public boolean addShapeToBranchGroup_VIEW3D_Fourreau(
            BranchGroup bg,
            RvCanvas3D canvas,
            boolean bDrawTheoric,
            boolean bDrawVertices,
            boolean bDrawOutlines,
            boolean bDrawSides,
            boolean bForceAsNotSelectedOrHovered,
            boolean bForceAsStandardBehavior,
            boolean bAllowSemiTransparency,
            int nbCurrentlyDisplayedTriangles
    ) {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null) {
            drawingType = canvas.panel().frameType();
        }

        // Only a result of exactly 1 counts as compliant. Every other value draws as not
        // compliant.
        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == 1) {
            paramDrawStyle = "CALCULATED COMPLIANT";
        }
        // Forcing clears both flags, so status stays UNSELECTED and the helpers below receive
        // false for both.
        boolean isSelected = bForceAsNotSelectedOrHovered ? false : isSelected();
        boolean isHovered = bForceAsNotSelectedOrHovered ? false : isHovered();
        // canvas must be non-null here unless bForceAsStandardBehavior is set. The null check
        // above only guards drawingType.
        String behaviorType = bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel());

        // Selection takes priority over hover when both are set.
        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) {
            status = RvAppState.ElementStatus.SELECTED;
        } else if (isHovered) {
            status = RvAppState.ElementStatus.HOVERED;
        }

        boolean bSomethingWasDone = false;

        if (bDrawTheoric) {
            if (m_theoricCylinder != null) {
                // Display theoric shape
                RvDEItemShapeManager mgrShapeBG = m_theoricCylinder.createAndFillShapeManager(canvas, this);
                // A manager is expected back. A null branch group only skips the theoric shape.
                BranchGroup cylShp = mgrShapeBG.itemBranchGroup;
                if (cylShp != null) {
                    // User data points back to this item so a pick on any child resolves to the
                    // hole. Every shape added here does the same.
                    cylShp.setUserData(this);
                    bg.addChild(cylShp);
                    bSomethingWasDone = true;
                }
            }
        }

        // The theoric shape above does not depend on real data, but everything below does. The
        // outline colour always comes from the UNSELECTED status, so selection and hover show only
        // through the appearance built from status.
        if (m_realDataAvailable) {
            // Only if real data are available

            Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, paramDrawStyle, null, canvas));

            //<editor-fold desc="FACES (FRONT)" defaultstate="collapsed">
            if (m_calculatedCircleFront != null) {
                // Outlines are drawn for any non-null ring, even one with fewer than three points.
                // Only the filled face below needs three.
                if (bDrawOutlines) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleFront, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }

                // Display faces (front)
                if (m_calculatedCircleFront.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleFront, 0.0, 0.0, 0.0, false);

                    // A new shape per face lets the front and back each carry their own geometry
                    // and the same appearance settings.
                    Shape3D shp = new Shape3D();
                    shp.setCapability(12);
                    shp.setUserData(this);
                    // Pickability follows the item, so non-pickable holes are drawn but cannot be
                    // picked.
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="FACES (BACK)" defaultstate="collapsed">
            if (m_calculatedCircleBack != null) {
                if (bDrawOutlines) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedCircleBack, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }

                // Display faces (back)
                if (m_calculatedCircleBack.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedCircleBack, 0.0, 0.0, 0.0, true);

                    Shape3D shp = new Shape3D();
                    shp.setCapability(12);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="SIDES" defaultstate="collapsed">
            if (bDrawSides) {
                // Sides need both rings to have at least three points. Otherwise no side is drawn
                // and the flag is left unchanged.
                if (m_calculatedCircleFront != null && m_calculatedCircleFront.size() >= 3
                        && m_calculatedCircleBack != null && m_calculatedCircleBack.size() >= 3) {

                    // One quad per front point joins edge i to i+1 on the front with the same edge
                    // on the back. The modulo wraps the last edge to point 0, so n points give n
                    // side quads and a closed tube.
                    for (int i = 0; i < m_calculatedCircleFront.size(); i++) {
                        ArrayList<Points.Point3f> lstSide = new ArrayList<>();
                        lstSide.add(m_calculatedCircleFront.get(i));
                        lstSide.add(m_calculatedCircleFront.get((i + 1) % m_calculatedCircleFront.size()));
                        // The back ring is indexed with the front ring's size, both here and by
                        // get(i) below, so the back list must hold at least as many points as the
                        // front one. With equal sizes of 4, i = 3 gives front 3, front 0, back 0,
                        // back 3, which closes the ring.
                        lstSide.add(m_calculatedCircleBack.get((i + 1) % m_calculatedCircleFront.size()));
                        lstSide.add(m_calculatedCircleBack.get(i));

                        // Build appearance
                        Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, null, Color.WHITE, canvas, bAllowSemiTransparency);
                        // Create triangulated polygon
                        GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(lstSide);

                        Shape3D shp = new Shape3D();
                        shp.setCapability(12);
                        shp.setUserData(this);
                        shp.setPickable(isPickable());
                        shp.setAppearance(app1);
                        shp.setGeometry(ga);
                        bg.addChild(shp);

                    }
                    // Set once after the loop. The guard above ensures the loop added at least
                    // three quads.
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            // Display vertices (front)
            if (m_calculatedVerticesFront != null) {
                // Vertices are drawn only when asked for, and the current selected vertex index is
                // passed so it can be highlighted.
                if (bDrawVertices) {
                    RvDEItemHelper.createVerticesAsPoints(
                            bg, this.m_calculatedVerticesFront, col,
                            selectedVertexIndex(), "", isPickable(), true,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }

            // Display vertices (back)
            if (m_calculatedVerticesBack != null) {
                if (bDrawVertices) {
                    RvDEItemHelper.createVerticesAsPoints(
                            bg, this.m_calculatedVerticesBack, col,
                            selectedVertexIndex(), "", isPickable(), true,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }
        }
        // True once any draw step ran, even if a helper chose to add nothing. False means this
        // call added no child to bg.
        return bSomethingWasDone;
    }

    /**
     * Add shape to branch group (TREMIE)
     */
    public boolean addShapeToBranchGroup_VIEW3D_Tremie(
            BranchGroup bg,
            RvCanvas3D canvas,
            boolean bDrawTheoric,
            boolean bDrawVertices,
            boolean bDrawOutlines,
            boolean bDrawSides,
            boolean bForceAsNotSelectedOrHovered,
            boolean bForceAsStandardBehavior,
            boolean bAllowSemiTransparency,
            int nbCurrentlyDisplayedTriangles
    ) {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null) {
            drawingType = canvas.panel().frameType();
        }

        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        if (isAllCompliant() == 1) {
            paramDrawStyle = "CALCULATED COMPLIANT";
        }
        boolean isSelected = bForceAsNotSelectedOrHovered ? false : isSelected();
        boolean isHovered = bForceAsNotSelectedOrHovered ? false : isHovered();
        // canvas must be non-null here unless bForceAsStandardBehavior is set.
        String behaviorType = bForceAsStandardBehavior ? "" : getBehaviorType(canvas.panel());

        RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
        if (isSelected) {
            status = RvAppState.ElementStatus.SELECTED;
        } else if (isHovered) {
            status = RvAppState.ElementStatus.HOVERED;
        }

        boolean bSomethingWasDone = false;

        if (bDrawTheoric) {
            if (m_theoricBox != null) {
                // Display theoric shape
                RvDEItemShapeManager mgrShapeBG = m_theoricBox.createAndFillShapeManager(canvas, this);
                BranchGroup boxShp = mgrShapeBG.itemBranchGroup;
                if (boxShp != null) {
                    boxShp.setUserData(this);
                    bg.addChild(boxShp);
                    bSomethingWasDone = true;
                }
            }
        }

        // Everything below needs real data. The theoric box above is drawn either way.
        if (m_realDataAvailable) {
            // Only if real data are available

            Color col = RvDisplay3DManager.getColor(RvCanvas3D.getMaterialColor(RvAppState.ElementStatus.UNSELECTED, paramDrawStyle, null, canvas));

            //<editor-fold desc="FACES (FRONT)" defaultstate="collapsed">
            if (bDrawOutlines) {
                // The box variant takes outlines and faces from the vertex lists, while the sleeve
                // variant takes them from the circle lists and uses the vertex lists only for
                // points.
                if (m_calculatedVerticesFront != null) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesFront, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }

            // Display faces (front)
            if (m_calculatedVerticesFront != null) {
                if (m_calculatedVerticesFront.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesFront, 0.0, 0.0, 0.0, false);

                    Shape3D shp = new Shape3D();
                    shp.setCapability(12);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="FACES (BACK)" defaultstate="collapsed">
            if (bDrawOutlines) {
                if (m_calculatedVerticesBack != null) {
                    // Display outlines 
                    RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVerticesBack, col, paramDrawStyle,
                            true, false, 0.0f, false,
                            canvas, isSelected, isHovered, behaviorType);
                    bSomethingWasDone = true;
                }
            }

            // Display faces (back)
            if (m_calculatedVerticesBack != null) {
                if (m_calculatedVerticesBack.size() >= 3) {
                    // Build appearance
                    Appearance app1 = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, col, canvas, bAllowSemiTransparency);
                    // Create triangulated polygon
                    GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(m_calculatedVerticesBack, 0.0, 0.0, 0.0, true);

                    Shape3D shp = new Shape3D();
                    shp.setCapability(12);
                    shp.setUserData(this);
                    shp.setPickable(isPickable());
                    shp.setAppearance(app1);
                    shp.setGeometry(ga);
                    bg.addChild(shp);
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>

            //<editor-fold desc="SIDES" defaultstate="collapsed">
            if (bDrawSides) {
                // Sides need both vertex lists to have at least three points.
                if (m_calculatedVerticesFront != null && m_calculatedVerticesFront.size() >= 3
                        && m_calculatedVerticesBack != null && m_calculatedVerticesBack.size() >= 3) {

                    // Same quad ring as the sleeve: edge i to i+1 on both faces, with the last
                    // edge wrapping to point 0.
                    for (int i = 0; i < m_calculatedVerticesFront.size(); i++) {
                        ArrayList<Points.Point3f> lstSide = new ArrayList<>();
                        lstSide.add(m_calculatedVerticesFront.get(i));
                        lstSide.add(m_calculatedVerticesFront.get((i + 1) % m_calculatedVerticesFront.size()));
                        // Unlike the sleeve variant, the wrap uses the back list's own size, but
                        // get(i) below still needs the back list to be at least as long as the
                        // front one.
                        lstSide.add(m_calculatedVerticesBack.get((i + 1) % m_calculatedVerticesBack.size()));
                        lstSide.add(m_calculatedVerticesBack.get(i));

                        // Build appearance
                        Appearance app1 = RvCanvas3D.getAppearanceInstance(status, "SURFACE", behaviorType, null, Color.WHITE, canvas, bAllowSemiTransparency);
                        // Create triangulated polygon
                        GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(lstSide);

                        Shape3D shp = new Shape3D();
                        shp.setCapability(12);
                        shp.setUserData(this);
                        shp.setPickable(isPickable());
                        shp.setAppearance(app1);
                        shp.setGeometry(ga);
                        bg.addChild(shp);

                    }
                    bSomethingWasDone = true;
                }
            }
            //</editor-fold>
        }
        // True once any draw step ran. False means this call added no child to bg.
        return bSomethingWasDone;
    }

    @Override
    public void addShapeManager_controlPanel(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {
        // 1 draws the tremie panel and 2 the sleeve panel. Any other hole type draws no panel at
        // all.
        switch (m_holeType) {
            case 1:
                this.addShapeManager_controlPanel_Tremie(bg, canvas, iSide, displayMode);
                break;
            case 2:
                this.addShapeManager_controlPanel_Fourreau(bg, canvas, iSide, displayMode);
                break;
            default:
                break;
        }

        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        // Runs for every hole type, including unknown ones, after the panel shapes are added.
        this.addPickedElementSupportShapeIfNeeded(bg, canvas);
    }

    /**
     * Add control panel shape manager for TREMIE
     */
    public void addShapeManager_controlPanel_Tremie(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {
        RvAppState.FrameType drawingType = RvAppState.FrameType.VIEW3D;
        if (canvas != null && canvas.panel() != null) {
            drawingType = canvas.panel().frameType();
        }

        // Draw style
        String paramDrawStyle = "CALCULATED NOT COMPLIANT";
        // Display mode 2 judges compliance on the whole item, while every other mode judges only
        // side iSide. Only a result of exactly 1 counts as compliant.
        switch (displayMode) {
            case 2:
                if (isAllCompliant() == 1) {
                    paramDrawStyle = "CALCULATED COMPLIANT";
                }
                break;
            default:
                if (isAllCompliant(iSide) == 1) {
                    paramDrawStyle = "CALCULATED COMPLIANT";
                }
                break;
        }
        boolean isSelected = isSelected();
        boolean isHovered = isHovered();

        // Is both sides display ?
        boolean bDisplayBothSides = false;

        // Selected vertex
        int selectedVertexIndex = -1;
        // Mode 2 shows both faces and never highlights a vertex. Other modes pass through the
        // item's selected vertex index.
        switch (displayMode) {
            case 2:
                bDisplayBothSides = true;
                selectedVertexIndex = -1;
                break;
            default:
                selectedVertexIndex = selectedVertexIndex();
                break;
        }

        // Calculated vertices (SIDE)
        List<Points.Point3f> calculatedVerticesSide = null;
        // These defaults are always overwritten by the switch below.
        int sign = +1;

        // Calculated vertices (OPPOSITE)
        List<Points.Point3f> calculatedVerticesOpposite = null;
        int signOpposite = -1;

        // iSide 1 selects the front vertices with sign -1. Any other value, including 0, selects
        // the back with sign +1. The opposite face always takes the negated sign, so the two faces
        // never share an N offset.
        switch (iSide) {
            case 1:
                calculatedVerticesSide = this.m_calculatedVerticesFront;
                sign = -1;
                calculatedVerticesOpposite = this.m_calculatedVerticesBack;
                signOpposite = -sign;
                break;
            default:
                calculatedVerticesSide = this.m_calculatedVerticesBack;
                sign = +1;
                calculatedVerticesOpposite = this.m_calculatedVerticesFront;
                signOpposite = -sign;
                break;
        }

        // canvas must be non-null here, since its panel is read without a check.
        String behaviorType = getBehaviorType(canvas.panel());

        // Display theoric data (if necessary)
        if (RvDUS.displayTheoric) {
            // Theoric front face: draw contours
            // Collect vertices for front face contour
            if (displayMode == 2) {
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                // When the item is selected or hovered, the contour switches to the selected style
                // and is drawn only in that state.
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR+SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }

                // Display theoric data in canvas "current"
                ArrayList<Points.Point3f> theoricVertices = new ArrayList<>();
                // Each corner needs a fresh point because the list keeps the reference. Reusing P
                // would leave every entry holding the last corner written into it.
                Points.Point3f P = new Points.Point3f();
                // Corners in the local frame, with the U and N terms both carrying the side's
                // sign. For U = 2, V = 1, N = 0.4 and sign = -1, this face is (-1,-0.5,0.2),
                // (1,-0.5,0.2), (1,0.5,0.2), (-1,0.5,0.2). The opposite sign moves the face to N =
                // -0.2 and mirrors the U order.
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);

                // Draw theoric front face contour
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle,
                        true, false, 0.0f, bOnlyIfSelectedOrHovered,
                        canvas, isSelected, isHovered, behaviorType);

                // Collect vertices for back face contour
                List<Points.Point3f> theoricVerticesOpposite = new ArrayList<>();
                P = new Points.Point3f();
                // Same corner pattern with signOpposite, which always equals -sign, so this is the
                // other end of the box.
                m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                theoricVerticesOpposite.add(P);

                // Draw theoric back face contour
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle,
                        true, false, 0.0f, bOnlyIfSelectedOrHovered,
                        canvas, isSelected, isHovered, behaviorType);

                // Draw lines between points
                for (int i = 0; i < 4; i++) {
                    List<Points.Point3f> segment = new ArrayList<>();
                    segment.add(theoricVertices.get(i));
                    segment.add(theoricVerticesOpposite.get(i));
                    RvDEItemHelper.createLinesAsLineArray(bg, segment, getBasisColor(), drawStyle,
                            true, false, 0.0f, bOnlyIfSelectedOrHovered,
                            canvas, isSelected, isHovered, behaviorType);
                }
            } else {
                String drawStyle = "THEORIC CONTOUR";
                boolean bOnlyIfSelectedOrHovered = false;
                if (isSelected || isHovered) {
                    drawStyle = "THEORIC CONTOUR+SELECTED";
                    bOnlyIfSelectedOrHovered = true;
                }

                // Display theoric data in canvas "current"
                ArrayList<Points.Point3f> theoricVertices = new ArrayList<>();
                Points.Point3f P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(-sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);
                P = new Points.Point3f();
                m_theoricCartesian.localToGlobal(sign * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -sign * m_theoricLengthN / 2.0, P);
                theoricVertices.add(P);

                // Draw theoric front face contour
                RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, getBasisColor(), drawStyle,
                        true, false, 0.0f, bOnlyIfSelectedOrHovered,
                        canvas, isSelected, isHovered, behaviorType);

                if (bDisplayBothSides) {
                    List<Points.Point3f> theoricVerticesOpposite = new ArrayList<>();
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, -0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(-signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);
                    P = new Points.Point3f();
                    m_theoricCartesian.localToGlobal(signOpposite * 0.5 * m_theoricLengthU, +0.5 * m_theoricLengthV, -signOpposite * m_theoricLengthN / 2.0, P);
                    theoricVerticesOpposite.add(P);

                    // Draw theoric opposite face contour
                    RvDEItemHelper.createLinesAsLineArray(bg, theoricVerticesOpposite, getBasisColor(), drawStyle,
                            true, false, 0.0f, bOnlyIfSelectedOrHovered,
                            canvas, isSelected, isHovered, behaviorType);
                }
            }
        }

        // The current side gets its outline and surface only when it has points. A null or empty
        // list draws nothing.
        if (!RvUtil.isNullOrEmpty(calculatedVerticesSide)) {
            RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesSide, getBasisColor(), paramDrawStyle,
                    true, false, 0.0f, false,
                    canvas, isSelected, isHovered, behaviorType);

            // Surface (side)
            RvDEItemHelper.createSurface(bg, calculatedVerticesSide, getBasisColor(), "SURFACE",
                    isPickable(), false,
                    canvas, isSelected, isHovered, behaviorType);
        }

        // The opposite face is drawn only in mode 2, where both sides are shown.
        if (displayMode == 2) {
            if (!RvUtil.isNullOrEmpty(calculatedVerticesOpposite)) {
                RvDEItemHelper.createLinesAsLineArray(bg, calculatedVerticesOpposite, getBasisColor(), paramDrawStyle,
                        true, false, 0.0f, false,
                        canvas, isSelected, isHovered, behaviorType);

                // Surface (opposite)
                RvDEItemHelper.createSurface(bg, calculatedVerticesOpposite, getBasisColor(), "SURFACE",
                        isPickable(), false,
                        canvas, isSelected, isHovered, behaviorType);
            }
        }
    }

}
