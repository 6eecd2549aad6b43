/*
 * Models a solid bounded by two parallel rectangles joined by four side quads. It stores seven
 * lengths in local units, and an inherited transformation matrix places the local frame in the
 * absolute system. The bottom rectangle lies at local z = -height/2 and the top one at +height/2,
 * with their centres shifted by half the offsets in opposite directions. getSectionLocal builds
 * both rectangles for the bounding boxes, the render geometry and the mesh, and the distance and
 * containment tests rebuild the same centres on their own. After raw field changes,
 * calculateInnerFields must run to clamp lengths and refresh the bounding boxes. The same fields
 * are carried by a text description, a binary stream, a packed float buffer and RVM and PDMS
 * exports.
 */
package object.obj3d.volumes;

import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.util.RvUtilFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.RvUtilUnits;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;

/**
 * Sizes are kept in the local frame, so a uniform scale in the transformation matrix changes the
 * absolute size without touching the stored lengths.
 */
public class RvPyramidItem extends RvDEItem {
    /**
     * Numeric identifier of this item kind, returned by classId().
     */
    public static final int classId = 3418;
    /**
     * Count of floats that serializeInnerOCL writes; it must stay equal to the number of putFloat
     * calls there, since getItemSizeInnerOCL reports it as the item size.
     */
    private static final int NB_LOCAL_FIELDS=7;

    /**
     * The _DUM setters store a raw local value cast to float, with no clamping, no bounding-box
     * refresh and no events; callers must run calculateInnerFields or an equivalent afterwards.
     */
    public void setXBottom_DUM(double val) {
        this.m_xBottom = (float)val;
    }
    public void setYBottom_DUM(double val) {
        this.m_yBottom = (float)val;
    }
    public void setXTop_DUM(double val) {
        this.m_xTop = (float)val;
    }
    public void setYTop_DUM(double val) {
        this.m_yTop = (float)val;
    }
    public void setHeight_DUM(double val) {
        this.m_height = (float)val;
    }
    public void setXOffset_DUM(double val) {
        this.m_xOffset = (float)val;
    }
    public void setYOffset_DUM(double val) {
        this.m_yOffset = (float)val;
    }

    /**
     * A value given in the absolute system is divided by the transformation scale before it is
     * stored. For example, with scale 2, an absolute width of 3.0 is stored as 1.5.
     */
    public void setXBottom(double val, boolean bInLocalSystem) {
        setXBottom_DUM((float) (val / (bInLocalSystem ? 1.0 : getTransformationScale())));
    }

    public void setYBottom(double val, boolean bInLocalSystem) {
        setYBottom_DUM((float) (val / (bInLocalSystem ? 1.0 : getTransformationScale())));
    }

    public void setXTop(double val, boolean bInLocalSystem) {
        setXTop_DUM((float) (val / (bInLocalSystem ? 1.0 : getTransformationScale())));
    }

    public void setYTop(double val, boolean bInLocalSystem) {
        setYTop_DUM((float) (val / (bInLocalSystem ? 1.0 : getTransformationScale())));
    }

    public void setHeight(double val, boolean bInLocalSystem) {
        setHeight_DUM((float) (val / (bInLocalSystem ? 1.0 : getTransformationScale())));
    }

    public void setXOffset(double val, boolean bInLocalSystem) {
        setXOffset_DUM((float) (val / (bInLocalSystem ? 1.0 : getTransformationScale())));
    }

    public void setYOffset(double val, boolean bInLocalSystem) {
        setYOffset_DUM((float) (val / (bInLocalSystem ? 1.0 : getTransformationScale())));
    }

    /**
     * Getters reverse the setters' conversion: a stored local 1.5 with scale 2 reads back as 3.0
     * when bInLocalSystem is false.
     */
    public float getXBottom(boolean bInLocalSystem) {
        return m_xBottom * (bInLocalSystem ? 1.0f : getTransformationScale());
    }

    public float getYBottom(boolean bInLocalSystem) {
        return m_yBottom * (bInLocalSystem ? 1.0f : getTransformationScale());
    }

    public float getXTop(boolean bInLocalSystem) {
        return m_xTop * (bInLocalSystem ? 1.0f : getTransformationScale());
    }

    public float getYTop(boolean bInLocalSystem) {
        return m_yTop * (bInLocalSystem ? 1.0f : getTransformationScale());
    }

    public float getHeight(boolean bInLocalSystem) {
        return m_height * (bInLocalSystem ? 1.0f : getTransformationScale());
    }

    public float getXOffset(boolean bInLocalSystem) {
        return m_xOffset * (bInLocalSystem ? 1.0f : getTransformationScale());
    }

    public float getYOffset(boolean bInLocalSystem) {
        return m_yOffset * (bInLocalSystem ? 1.0f : getTransformationScale());
    }

    /**
     * The shape exposes no individual vertices to generic vertex editing; it is driven only by its
     * seven lengths, and allowsVertexInsertionOrDeletion also returns false.
     */
    public int nbVertices() {
        return 0;
    }

    public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
        return null;
    }

    /**
     * Same as the overload with true.
     */
    public void doneCreating_DUM() {
        this.doneCreating_DUM(true);
    }

    /**
     * Lengths are clamped and the bounding boxes rebuilt before the item is flagged fully created,
     * because distanceToSigned_raw and contains_raw return their sentinel values until that flag
     * is set.
     */
    public void doneCreating_DUM(boolean bFittedToPointCloud) {
        calculateInnerFields();
        this.setFullyCreated(true);
    }

    /**
     * Leaves the item without app state or project, with all lengths at zero; setProject supplies
     * them and runs initializeCustomFields.
     */
    public RvPyramidItem() {
    }

    /**
     * The item starts in group 0 of the current project, then its parameters are synchronized with
     * the app state.
     */
    public RvPyramidItem(RvAppState appState, RvProject project) {
        super(appState, project);
        setItemGroupId_insideCurrentProject(0L, false);
        initializeCustomFields();
    }

    /**
     * initializeCustomFields runs again here, so moving the item to another project refreshes its
     * parameters from that project's app state.
     */
    public void setProject(RvAppState appState, RvProject project) {
        super.setProject(appState, project);
        initializeCustomFields();
    }

    public void initializeCustomFields() {
        synchronizeParametersWithAppState(false);
    }

    /**
     * Smallest allowed length in local units. calculateInnerFields and setParameters raise smaller
     * values to it, and the cap faces are built only when both sides of a rectangle exceed it.
     */
    public static final double epsilonLength = 1e-3;
    /**
     * Persisted in both the binary stream and the text description, and changed through
     * setWithSections.
     */
    private boolean m_bWithSections = true;

    /**
     * Side lengths of the top rectangle along local X and Y, passed to the rectangle builder with
     * the section centre.
     */
    private float m_xTop = 0.0f;
    private float m_yTop = 0.0f;
    /**
     * Side lengths of the bottom rectangle along local X and Y.
     */
    private float m_xBottom = 0.0f;
    private float m_yBottom = 0.0f;

    /**
     * Shift of the top centre relative to the bottom centre; each section takes half of it, in
     * opposite directions, so the origin stays midway between them.
     */
    private float m_xOffset = 0.0f;
    private float m_yOffset = 0.0f;

    /**
     * Distance between the two sections along local Z. The bottom plane is at -m_height/2 and the
     * top plane at +m_height/2.
     */
    private float m_height = 0.0f;

    /**
     * Absolute-scale size for interactive handles, recomputed only when calculateInnerFields finds
     * a valid bounding box.
     */
    protected float m_manipulatorSize;

    public boolean allowsVertexInsertionOrDeletion() {
        return false;
    }

    /**
     * Without a transformation matrix the method returns before clamping, so the fields keep
     * whatever values they held.
     */
    public void calculateInnerFields() {
        Mat4f myMtx = getTransformationMatrix();
        if (myMtx == null)
            return;

        // Height and the four side lengths are raised to epsilonLength so that later sections and
        // divisions never work on a zero size; the offsets are not clamped here and may be zero or
        // negative.
        m_height  = (float)Math.max(epsilonLength, m_height);
        m_xBottom = (float)Math.max(epsilonLength, m_xBottom);
        m_yBottom = (float)Math.max(epsilonLength, m_yBottom);
        m_xTop    = (float)Math.max(epsilonLength, m_xTop);
        m_yTop    = (float)Math.max(epsilonLength, m_yTop);

        List<Point3f> rectangleBottomLocal  = getSectionLocal(0);
        List<Point3f> rectangleTopLocal     = getSectionLocal(1);

        // Both boxes are recreated from scratch: m_innerBB collects the eight corners in local
        // coordinates and m_BB collects them after the matrix maps them to absolute coordinates.
        m_innerBB = new RvBoundingBox();
        m_BB = new RvBoundingBox();
        ArrayList<Point2d> allVerticesPlanar = new ArrayList<>();

        Point3f Pabs;

        if(rectangleBottomLocal != null)
            for(Point3f Plocal : rectangleBottomLocal) {
                m_innerBB.add(Plocal);

                // Each corner is copied before transforming, because the matrix transform works in
                // place and the local point is already in m_innerBB.
                Pabs = new Point3f(Plocal);
                myMtx.transform(Pabs);
                m_BB.add(Pabs);
                allVerticesPlanar.add(new Point2d(Pabs.x, Pabs.z));
            }

        if(rectangleTopLocal != null)
            for(Point3f Plocal : rectangleTopLocal) {
                m_innerBB.add(Plocal);

                Pabs = new Point3f(Plocal);
                myMtx.transform(Pabs);
                m_BB.add(Pabs);
                allVerticesPlanar.add(new Point2d(Pabs.x, Pabs.z));
            }

        // With bottom 2 by 1, top 1 by 1, height 3, no offset and scale 1, the inner box spans 2,
        // 1 and 3, so the size is 1.1 * min(2, max(1, 3)) = 2.2.
        if (m_BB.isValid())
            m_manipulatorSize = 1.1f * getTransformationScale() * (float) Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));

        updateModelOctreeLink();
    }

    // Rectangle of the bottom section (0) or of the top section (any other value), in local coordinates
    private List<Point3f> getSectionLocal(int bottomOrTop) {
        // Example: xOffset 0.4 and height 2 put the bottom centre at x = -0.2, z = -1 and the top
        // centre at x = 0.2, z = 1.
        float bottomPointLocalx = -m_xOffset / 2.0f;
        float bottomPointLocaly = -m_yOffset / 2.0f;
        float bottomPointLocalz = -m_height / 2.0f;

        float topPointLocalx = m_xOffset / 2.0f;
        float topPointLocaly = m_yOffset / 2.0f;
        float topPointLocalz = m_height / 2.0f;

        Point3f center = (bottomOrTop == 0) ? new Point3f(bottomPointLocalx, bottomPointLocaly, bottomPointLocalz) : new Point3f(topPointLocalx, topPointLocaly, topPointLocalz);
        float lX = (bottomOrTop == 0) ? m_xBottom : m_xTop;
        float lY = (bottomOrTop == 0) ? m_yBottom : m_yTop;

        // Both rectangles use the local X and Y axes, so each section lies in a plane of constant
        // z. Later code indexes corners 0 to 3 in the same order for both sections, which is how
        // corner i of the bottom meets corner i of the top.
        return RvRectangleCalculator.createRectangle_Point3f(center, lX, lY, RvUtilGeom.axisXf(), RvUtilGeom.axisYf());
    }

    /**
     * One property per stored length, all typed as lengths, so the generic property machinery can
     * show and edit them in user units.
     */
    public enum PyramidProperty implements IProperty {
        X_BOTTOM(TypeField.LENGTH),
        Y_BOTTOM(TypeField.LENGTH),
        X_TOP(TypeField.LENGTH),
        Y_TOP(TypeField.LENGTH),
        X_OFFSET(TypeField.LENGTH),
        Y_OFFSET(TypeField.LENGTH),
        HEIGHT(TypeField.LENGTH),
        ;

        private TypeField m_typeField;

        private PyramidProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        // The pyramid properties come after the inherited ones in the stream.
        return Stream.concat(super.getAllPropertiesStream(), Stream.of(PyramidProperty.values()));
    }

    @Override
    public Object getValue(IProperty prop) {
        // prop.as yields null for properties that are not pyramid ones, and those are delegated to
        // the parent class.
        PyramidProperty propSphere = prop.as(PyramidProperty.class);
        if(propSphere==null) {
            return super.getValue(prop);
        }
        // Properties always present absolute sizes, scaled by the transformation, which are then
        // converted from metres to the user's unit.
        boolean bInLocalSystem = false;
        switch(propSphere) {
            case X_BOTTOM:  return RvUtilUnits.metersToUser(getXBottom(bInLocalSystem));
            case Y_BOTTOM:  return RvUtilUnits.metersToUser(getYBottom(bInLocalSystem));
            case X_TOP:     return RvUtilUnits.metersToUser(getXTop(bInLocalSystem));
            case Y_TOP:     return RvUtilUnits.metersToUser(getYTop(bInLocalSystem));

            case X_OFFSET: return RvUtilUnits.metersToUser(getXOffset(bInLocalSystem));
            case Y_OFFSET: return RvUtilUnits.metersToUser(getYOffset(bInLocalSystem));

            case HEIGHT: return RvUtilUnits.metersToUser(getHeight(bInLocalSystem));
            default:
                // Log only; the method still returns null for an unhandled constant.
                Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".getValue("+prop+")");
        }
        return null;
    }

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
        PyramidProperty propSphere = prop.as(PyramidProperty.class);
        if(propSphere==null) {
            return super.setValueDirect(prop, newValue, bFireEvents);
        }
        boolean bInLocalSystem = false;
        // The old value is captured before the setter runs, so the notification carries both the
        // previous and the new value.
        Object oldValue = getValue(prop);
        // Only a measurement of the length dimension is accepted. It is converted to metres and
        // then divided by the transformation scale inside the setter. Any other value type is
        // logged and leaves the item unchanged.
        if(newValue instanceof RvMeasurement && ((RvMeasurement) newValue).is(DimensionUniverse.LENGTH)) {
            RvMeasurement<?> measurement = (RvMeasurement<?>)newValue;
            switch(propSphere) {
                case X_BOTTOM:
                    setXBottom(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
                    break;
                case Y_BOTTOM:
                    setYBottom(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
                    break;
                case X_TOP:
                    setXTop(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
                    break;
                case Y_TOP:
                    setYTop(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
                    break;

                case X_OFFSET:
                    setXOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
                    break;
                case Y_OFFSET:
                    setYOffset(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
                    break;

                case HEIGHT:
                    setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bInLocalSystem);
                    break;
                default:
                    Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".setValue("+prop+")");
                    return false;
            }

            // The setters above neither clamp nor recompute; the inherited compile-and-inform step
            // runs afterwards with the event flag passed for both of its notification switches.
            compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
            return true;
        } else {
            Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".setValue("+prop+")");
            return false;
        }
    }

    /**
     * Returns a list of up to three geometries: the bottom cap, the top cap and one indexed
     * triangle array for the four sides, all in local coordinates.
     */
    public Object createGeometryInstance() {
        List<Point3f> rectangleBottomLocal  = getSectionLocal(0);
        List<Point3f> rectangleTopLocal  = getSectionLocal(1);

        ArrayList<Geometry> geomInstanceLst = new ArrayList<>();
        // A cap is added only when both of its side lengths exceed epsilonLength; the two caps are
        // triangulated with opposite boolean flags.
        if(m_xBottom > epsilonLength && m_yBottom > epsilonLength)
            geomInstanceLst.add(RvGeometryManager.getTriangulatedPolygon(rectangleBottomLocal, true));
        if(m_xTop > epsilonLength && m_yTop > epsilonLength)
            geomInstanceLst.add(RvGeometryManager.getTriangulatedPolygon(rectangleTopLocal, false));


        // There is one normal per side. The four sides share the eight corner positions but each
        // keeps a flat normal.
        Vector3f[] calculatedNormals = new Vector3f[4];
        boolean[] sideIsValid = new boolean[4];

        Vector3f axisXf = RvUtilGeom.axisXf();

        int nbValidSides = 0;

        // One lateral quad per side, joining bottom and top rectangles
        for(int iSide=0; iSide<4; iSide++){
            ArrayList<Point3f> side = new ArrayList<>();
            side.add(rectangleBottomLocal.get(iSide));
            side.add(rectangleBottomLocal.get((iSide+1)%4));
            side.add(rectangleTopLocal.get((iSide+1)%4));
            side.add(rectangleTopLocal.get(iSide));

            Vector3d n = RvAlgoPolygon.normaleAuPolygone(side);
            // The computed polygon normal is reversed before use. A side whose normal cannot be
            // computed falls back to the X axis rather than being dropped.
            if(n!=null) n.negate();
            calculatedNormals[iSide] = n!=null ? new Vector3f(n) : axisXf;
            sideIsValid[iSide] = calculatedNormals[iSide]!=null;
            nbValidSides += sideIsValid[iSide]?1:0;
        }

        // Vertex layout shared with getMesh: indices 0 to 3 are bottom corners and 4 to 7 are top
        // corners, copied so the array owns its points.
        Point3f lesPoints[] = new Point3f[8];
        for (int i = 0; i < 4; i++) {
            Point3f tmp = rectangleBottomLocal.get(i);
            lesPoints[i] = new Point3f(tmp.x, tmp.y, tmp.z);
        }
        for (int i = 0; i < 4; i++) {
            Point3f tmp = rectangleTopLocal.get(i);
            lesPoints[4 + i] = new Point3f(tmp.x, tmp.y, tmp.z);
        }

        // Two triangles per side, three indices each, so four valid sides need 24 indices.
        int nbTriangles = 2*nbValidSides;
        IndexedTriangleArray ita = new IndexedTriangleArray(lesPoints.length, GeometryArray.COORDINATES | GeometryArray.NORMALS, 3 * nbTriangles);
        ita.setCoordinates(0, lesPoints);
        // Only four normals are supplied for the eight vertices; the separate normal indices
        // select them per triangle corner.
        ita.setNormals(0, calculatedNormals);
        int coordIndexCtr = 0;
        for(int iSide=0; iSide<4; iSide++) {
            if(sideIsValid[iSide]) {
                // Side i becomes triangles (i, i+4, i+1) and (4+(i+1)%4, (i+1)%4, i+4); for side 3
                // that is (3, 7, 0) and (4, 0, 7). Every corner of both triangles uses normal
                // iSide.
                ita.setCoordinateIndex(coordIndexCtr, iSide);
                ita.setNormalIndex(coordIndexCtr, iSide);
                coordIndexCtr++;
                ita.setCoordinateIndex(coordIndexCtr, iSide + 4);
                ita.setNormalIndex(coordIndexCtr, iSide);
                coordIndexCtr++;
                ita.setCoordinateIndex(coordIndexCtr, (iSide + 1) % 4);
                ita.setNormalIndex(coordIndexCtr, iSide);
                coordIndexCtr++;

                ita.setCoordinateIndex(coordIndexCtr, 4 + (iSide + 1) % 4);
                ita.setNormalIndex(coordIndexCtr, iSide);
                coordIndexCtr++;

                ita.setCoordinateIndex(coordIndexCtr, (iSide + 1) % 4);
                ita.setNormalIndex(coordIndexCtr, iSide);

                coordIndexCtr++;

                ita.setCoordinateIndex(coordIndexCtr, iSide + 4);
                ita.setNormalIndex(coordIndexCtr, iSide);

                coordIndexCtr++;
            }
        }

        geomInstanceLst.add(ita);
        return geomInstanceLst;
    }

    /**
     * Rebuilds the item from "TAG::value" lines. Every field is first reset and the matrix starts
     * as identity, so tags that are absent leave zeros that calculateInnerFields later raises to
     * epsilonLength.
     */
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
        m_xBottom=0.0f;
        m_yBottom=0.0f;
        m_xTop=0.0f;
        m_yTop=0.0f;
        m_height=0.0f;
        m_xOffset=0.0f;
        m_yOffset=0.0f;
        m_bWithSections = true;
        Mat4f mtx = new Mat4f();
        mtx.setIdentity();
        for(String line : lines) {
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr;
            // A line without "::", or with more than one separator, gets empty data.
            // Float.parseFloat then throws NumberFormatException for a dimension tag, and that
            // exception leaves this method.
            if(tmpSplit.length==2)
                dataStr = tmpSplit[1];
            else
                dataStr = "";

            switch(tag) {
                // Tags must match getMyInnerDescription exactly, and unknown tags fall through the
                // switch and are ignored. Values are raw local lengths with no scaling.
                case "X BAS"      : m_xBottom = Float.parseFloat(dataStr.trim());	    break;
                case "Y BAS"      : m_yBottom = Float.parseFloat(dataStr.trim());	    break;
                case "X HAUT"     : m_xTop = Float.parseFloat(dataStr.trim());    	break;
                case "Y HAUT"     : m_yTop = Float.parseFloat(dataStr.trim());    	break;
                case "HEIGHT"     : m_height = Float.parseFloat(dataStr.trim());    break;
                case "X OFFSET"   : m_xOffset = Float.parseFloat(dataStr.trim());   break;
                case "Y OFFSET"   : m_yOffset = Float.parseFloat(dataStr.trim());   break;
                // The four matrix tags hand the whole split line to feedMatrix, which fills the
                // shared mtx, so their order in the list does not matter here.
                case "AXIS X"     : RvMatrixTransformation.feedMatrix(tmpSplit, mtx); break;
                case "AXIS Y"     : RvMatrixTransformation.feedMatrix(tmpSplit, mtx); break;
                case "AXIS Z"     : RvMatrixTransformation.feedMatrix(tmpSplit, mtx); break;
                case "TRANSLATION": RvMatrixTransformation.feedMatrix(tmpSplit, mtx); break;
                // m_bWithSections was reset to true above, so a value of 0 always takes effect;
                // any other integer leaves sections on. The continue acts like break because it is
                // the last statement in the loop body.
                case "WITH SECTIONS" : if (Integer.parseInt(dataStr.trim()) == 0) setWithSections(false, false, false); continue;
            }
        }

        // The matrix must be set before calculateInnerFields, which returns early when no matrix
        // is present.
        setTransformationMatrix_DUM(mtx);
        calculateInnerFields();
        this.setFullyCreated(true);
    }

    /**
     * Writes the matrix lines first, then the raw local lengths in the tag format parsed by
     * instantiateInnerFieldsWithThisDescription. The split on "::" plus trim reads both "X BAS::
     * 1.0" and "HEIGHT::1.0".
     */
    public List<String> getMyInnerDescription() {
        List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
        lines.add(new StringBuilder().append("X BAS:: ").append(m_xBottom).toString());
        lines.add(new StringBuilder().append("Y BAS:: ").append(m_yBottom).toString());
        lines.add(new StringBuilder().append("X HAUT:: ").append(m_xTop).toString());
        lines.add(new StringBuilder().append("Y HAUT:: ").append(m_yTop).toString());

        lines.add(new StringBuilder().append("HEIGHT::").append(m_height).toString());
        lines.add(new StringBuilder().append("X OFFSET::").append(m_xOffset).toString());
        lines.add(new StringBuilder().append("Y OFFSET::").append(m_yOffset).toString());

        // Written only when sections are off, because the parser defaults to true when the tag is
        // absent.
        if (!m_bWithSections)
            lines.add("WITH SECTIONS:: 0");
        return lines;
    }
    public void resumeGhostMode() {
    }

    /**
     * Returns false only when an edit context exists and one of its manipulators is active; a null
     * manager counts as needing a cloud point.
     */
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
        if(editContextManager != null && editContextManager.isSomeManipulatorActive())
            return false;
else{
            return true;
        }
    }

    public void setInsertVertexMode(boolean val) {
        m_bInsertVertexModeIsOn = val;
    }

    /**
     * The absolute point is mapped into the local frame with the inverse matrix, the distance is
     * measured there, and the result is multiplied by the transformation scale. A not-yet-created
     * item reports 1e10 so that it ranks as far away.
     */
    public double distanceToSigned_raw(double xAbs, double yAbs, double zAbs) {
        if (!isFullyCreated())
            return 1.0E10D;

        Point3f PLocal = new Point3f((float) xAbs, (float) yAbs, (float) zAbs);
        Mat4f myMtxInverse = getTransformationMatrixInverse();
        myMtxInverse.transform(PLocal);

        float bottomPointLocalx = -m_xOffset / 2.0f;
        float bottomPointLocaly = -m_yOffset / 2.0f;
        float bottomPointLocalz = -m_height / 2.0f;

        float topPointLocalx = m_xOffset / 2.0f;
        float topPointLocaly = m_yOffset / 2.0f;
        float topPointLocalz = m_height / 2.0f;

        double dist;

        // scalU is the point's height above the bottom plane; values from 0 to m_height, both ends
        // included, fall between the two sections.
        double scalU = PLocal.z - bottomPointLocalz;
        if (scalU < 0 || scalU > m_height){
            if(scalU < 0){
                // Below the bottom plane, the squared in-plane distance to the bottom rectangle is
                // combined with the squared vertical gap to that plane.
                double dist2_xy = RvRectangleCalculator.distanceSquaredToUV((double) PLocal.x, (double) PLocal.y,
                        (double) bottomPointLocalx, (double) bottomPointLocaly, (double) m_xBottom, (double) m_yBottom);

                double dist2_z = (PLocal.z - bottomPointLocalz) * (PLocal.z - bottomPointLocalz);

                dist = Math.sqrt(dist2_xy + dist2_z);
            }
            else{
                // Above the top plane, the same combination is made against the top rectangle.
                double dist2_xy = RvRectangleCalculator.distanceSquaredToUV((double) PLocal.x, (double) PLocal.y,
                        (double) topPointLocalx, (double) topPointLocaly, (double) m_xTop, (double) m_yTop);

                double dist2_z = (PLocal.z - topPointLocalz) * (PLocal.z - topPointLocalz);

                dist = Math.sqrt(dist2_xy + dist2_z);
            }
        }
        else {
            // Section interpolated between bottom and top at the point's height
            double ratio = scalU / m_height;
            // Example: bottom width 2, top width 1, height 4 and scalU 1 give ratio 0.25 and width
            // 2 + 0.25 * (1 - 2) = 1.75. With xOffset 0.4, the centre is -0.2 + 0.25 * 0.4 = -0.1.
            double x = m_xBottom + ratio * (m_xTop - m_xBottom);
            double y = m_yBottom + ratio * (m_yTop - m_yBottom);

            double cx = bottomPointLocalx + ratio * (topPointLocalx - bottomPointLocalx);
            double cy = bottomPointLocaly + ratio * (topPointLocaly - bottomPointLocaly);

            // Between the planes only the in-plane distance to the interpolated section is used;
            // the vertical distance to the caps is not added.
            double dist2_xy = RvRectangleCalculator.distanceSquaredToUV(PLocal.x, PLocal.y, cx, cy, x, y);
            dist = Math.sqrt(dist2_xy);
        }

        return getTransformationScale() * dist;
    }

    /**
     * Uses the same local mapping and section interpolation as distanceToSigned_raw; a point
     * outside the height range is rejected before any rectangle test, and an item not yet created
     * contains nothing.
     */
    public boolean contains_raw(double xAbs, double yAbs, double zAbs) {
        if (!isFullyCreated())
            return false;

        Point3f PLocal = new Point3f((float) xAbs, (float) yAbs, (float) zAbs);
        Mat4f myMtxInverse = getTransformationMatrixInverse();
        myMtxInverse.transform(PLocal);

        float bottomPointLocalx = -m_xOffset / 2.0f;
        float bottomPointLocaly = -m_yOffset / 2.0f;
        float bottomPointLocalz = -m_height / 2.0f;

        float topPointLocalx = m_xOffset / 2.0f;
        float topPointLocaly = m_yOffset / 2.0f;
        float topPointLocalz = m_height / 2.0f;

        double scalU = PLocal.z - bottomPointLocalz;
        if (scalU < 0 || scalU > m_height)
            return false;
        else {
            double ratio = scalU / m_height;
            double x = m_xBottom + ratio * (m_xTop - m_xBottom);
            double y = m_yBottom + ratio * (m_yTop - m_yBottom);

            double cx = bottomPointLocalx + ratio * (topPointLocalx - bottomPointLocalx);
            double cy = bottomPointLocaly + ratio * (topPointLocaly - bottomPointLocaly);

            // The point is inside when its local x and y fall within the section interpolated at
            // its height.
            return RvRectangleCalculator.containsUV(PLocal.x, PLocal.y, cx, cy, x, y);
        }
    }


    /**
     * Eight corners and twelve triangles: two for each of the four sides and two for each of the
     * two caps.
     */
    public static final byte nbTrianglesInShape = 12;
    public static final byte nbPointsInShape = 8;

    public String type(){
        return "Pyramid";
    }
    public String contextDependentType(){return type(); }
    public int nbPoints3DHR(){ return 8; }
    public int nbTriangles3DHR(){return 12; }
    public int nbPoints3DInShape() { return nbPointsInShape; }
    public int nbTriangles3DInShape() { return nbTrianglesInShape; }
    public int classId(){ return classId; }

    public boolean withSections()
    {
        return m_bWithSections;
    }

    /**
     * When the value is unchanged, the method returns at once and fires no events.
     */
    public void setWithSections(boolean val, boolean bRecalculateShape, boolean bFireEvent)
    {
        if (m_bWithSections == val)
            return;

        m_bWithSections = val;
        // The shape is marked obsolete before any event fires, so listeners that recalculate see
        // it as stale.
        makeShapeObsolete();
        if (bRecalculateShape)
            fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
        if (bFireEvent)
            fireEventSpecificDataModified(false);
    }

    /**
     * Parameter names are matched exactly and values are taken as local lengths. The absolute
     * value is used and raised to epsilonLength, so -0.5 becomes 0.5 and 0 becomes 0.001, offsets
     * included. An unknown name changes nothing but still triggers the recompute and events.
     */
    public void setParameters(double val, boolean bFireEvent, String parameterName) {
        switch (parameterName) {
            case "Xbottom" :
                m_xBottom = (float)Math.max(epsilonLength, Math.abs(val));
                break;
            case "Ybottom" :
                m_yBottom = (float)Math.max(epsilonLength, Math.abs(val));
                break;
            case "Xtop" :
                m_xTop = (float)Math.max(epsilonLength, Math.abs(val));
                break;
            case "Ytop" :
                m_yTop = (float)Math.max(epsilonLength, Math.abs(val));
                break;

            case "Xoffset" :
                m_xOffset = (float)Math.max(epsilonLength, Math.abs(val));
                break;
            case "Yoffset" :
                m_yOffset = (float)Math.max(epsilonLength, Math.abs(val));
                break;

            case "Height" :
                m_height = (float)Math.max(epsilonLength, Math.abs(val));
                break;
        }

        // Derived fields are recomputed before the shape is made obsolete. When events are
        // requested, the data-modified event fires before the recalculate-shape event.
        calculateInnerFields();
        makeShapeObsolete();
        if(bFireEvent) {
            fireEventSpecificDataModified(false);
            fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
        }
    }


    @Override
    public Map<IProperty, String> getHeadersCSV() {
        // The seven headers are keyed by property, like the values added in getValuesAsMapStrings,
        // so columns line up by key rather than by insertion order.
        Map<IProperty, String> vHeaders = super.getHeadersCSV();
        vHeaders.put(PyramidProperty.X_BOTTOM, RvTranslation.getString("Items.ttc.Xbottom"));
        vHeaders.put(PyramidProperty.Y_BOTTOM, RvTranslation.getString("Items.ttc.Ybottom"));
        vHeaders.put(PyramidProperty.X_TOP, RvTranslation.getString("Items.ttc.Xtop"));
        vHeaders.put(PyramidProperty.Y_TOP, RvTranslation.getString("Items.ttc.Ytop"));
        vHeaders.put(PyramidProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));

        vHeaders.put(PyramidProperty.X_OFFSET, RvTranslation.getString("Items.ttc.Xoffset"));
        vHeaders.put(PyramidProperty.Y_OFFSET, RvTranslation.getString("Items.ttc.Yoffset"));
        return vHeaders;
    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings() {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();
        // Each value goes through the inherited helper, which receives the same property keys used
        // for the headers.
        addPropertyToLineCSV(PyramidProperty.X_BOTTOM, vValues);
        addPropertyToLineCSV(PyramidProperty.Y_BOTTOM, vValues);
        addPropertyToLineCSV(PyramidProperty.X_TOP, vValues);
        addPropertyToLineCSV(PyramidProperty.Y_TOP, vValues);
        addPropertyToLineCSV(PyramidProperty.HEIGHT, vValues);
        addPropertyToLineCSV(PyramidProperty.X_OFFSET, vValues);
        addPropertyToLineCSV(PyramidProperty.Y_OFFSET, vValues);
        return vValues;
    }



    @Override
    public int getPrimitiveTypeRVM() {
        return 1;
    }
    @Override
    public List<String> stringForExportRVM_Specific() {

        double xBottomMilli     = getXBottom(false) * 1000.0f;
        double yBottomMilli  = getYBottom(false) * 1000.0f;
        double xTopMilli  = getXTop(false) * 1000.0f;
        double yTopMilli  = getYTop(false) * 1000.0f;
        double XoffsetMilli  = getXOffset(false) * 1000.0f;
        double YoffsetMilli  = getYOffset(false) * 1000.0f;
        double heightMilli  = getHeight(false) * 1000.0f;

        List<String> linesSpecific = new ArrayList<>();
        // First line: bottom X, bottom Y, top X, top Y. The second line carries X offset, Y offset
        // and height, in that order.
        linesSpecific.add(new StringBuilder().append("\t ").
                append(String.format(Locale.US, "%.7f", xBottomMilli)).append("    ").
                append(String.format(Locale.US, "%.7f", yBottomMilli)).append("    ").
                append(String.format(Locale.US, "%.7f", xTopMilli)).append("    ").
                append(String.format(Locale.US, "%.7f", yTopMilli)).toString());
        linesSpecific.add(new StringBuilder().append("\t ").
                append(String.format(Locale.US, "%.7f", XoffsetMilli)).append("    ").
                append(String.format(Locale.US, "%.7f", YoffsetMilli)).append("    ").
                append(String.format(Locale.US, "%.7f", heightMilli)).toString());

        return linesSpecific;
    }

    @Override
    protected Mat4f getMatInnerToPDMS() {
        return RvTransformations.getMatMotor2RealF();
    }

    @Override
    public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path) {
        List<String> linesSpecific = new ArrayList<>();
        // The header line gets the path appended after a space only when a path is given.
        linesSpecific.add(new StringBuilder().append("NEW PYRAMID").append( path != null ? new StringBuilder().append(" ").append(path).toString() : "").toString());
        // The description line is emitted only for non-empty comments, formatted between vertical
        // bars.
        if (!RvUtil.isNullOrEmpty(comments())) linesSpecific.add(new StringBuilder().append("  DESC |").append(RvUtilFormat.toStringPDMS(comments())).append("|").toString());
        linesSpecific.add(new StringBuilder().append("  POS ").append(toStringPDMS(getCenter(), mtxDelta, null)).toString());
        linesSpecific.add(new StringBuilder().append("  ORI ").append(toStringOrientationPDMS(mtxDelta)).toString());

        // Dimensions are exported as absolute lengths and passed with mtxDelta to the PDMS
        // dimension formatter. Here height comes before the offsets, unlike the RVM order.
        linesSpecific.add(new StringBuilder().append("  XBOT ").append(RvUtilFormat.toStringDimensionPDMS((double) (getXBottom(false)), mtxDelta)).toString());
        linesSpecific.add(new StringBuilder().append("  YBOT ").append(RvUtilFormat.toStringDimensionPDMS((double) (getYBottom(false)), mtxDelta)).toString());
        linesSpecific.add(new StringBuilder().append("  XTOP ").append(RvUtilFormat.toStringDimensionPDMS((double) (getXTop(false)), mtxDelta)).toString());
        linesSpecific.add(new StringBuilder().append("  YTOP ").append(RvUtilFormat.toStringDimensionPDMS((double) (getYTop(false)), mtxDelta)).toString());
        linesSpecific.add(new StringBuilder().append("  HEIG ").append(RvUtilFormat.toStringDimensionPDMS((double) (getHeight(false)), mtxDelta)).toString());
        linesSpecific.add(new StringBuilder().append("  XOFF ").append(RvUtilFormat.toStringDimensionPDMS((double) (getXOffset(false)), mtxDelta)).toString());
        linesSpecific.add(new StringBuilder().append("  YOFF ").append(RvUtilFormat.toStringDimensionPDMS((double) (getYOffset(false)), mtxDelta)).toString());

        return linesSpecific;
    }


    @Override
    public Transform3D getBoxLocalToDataSystem() {

        // Returns null when there is no matrix or the bounding box in the item's own Cartesian
        // frame is missing or invalid.
        Mat4f myMtx = getTransformationMatrix();
        if (myMtx == null)
            return null;
        RvCartesianSystem cartesian = new RvCartesianSystem(myMtx);

        RvBoundingBox BB = getCartesianBoundingBox(cartesian);
        if (BB != null && BB.isValid()) {

            double scaleX, scaleY, scaleZ;

            Point3d minInCartesian = BB.min();
            Point3d maxInCartesian = BB.max();

            // Each extent is raised to the geometry epsilon so that a flat axis still yields a
            // non-zero scale in the box transform.
            scaleX = Math.max(maxInCartesian.x - minInCartesian.x, RvAlgoSettings.geometryEpsilon);
            scaleY = Math.max(maxInCartesian.y - minInCartesian.y, RvAlgoSettings.geometryEpsilon);
            scaleZ = Math.max(maxInCartesian.z - minInCartesian.z, RvAlgoSettings.geometryEpsilon);

            Transform3D t = new Transform3D();
            // The frame's matrix provides rotation and translation, and setScale then replaces its
            // scale with the box extents.
            t.set(cartesian.getTransformationMatrix());
            t.setScale(new Vector3d(scaleX, scaleY, scaleZ));
            return t;
        }

        return null;
    }

    /**
     * Field order is matrix, bottom X, bottom Y, top X, top Y, height, X offset, Y offset and the
     * sections flag; readBinarySpecificData must read in exactly this order.
     */
    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params){

        try {
            DataOutputStream dataOut = params.getDataOut();

              RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());

            dataOut.writeFloat(this.m_xBottom);
            dataOut.writeFloat(this.m_yBottom);

            dataOut.writeFloat(this.m_xTop);
            dataOut.writeFloat(this.m_yTop);

            dataOut.writeFloat(this.m_height);

            dataOut.writeFloat(this.m_xOffset);
            dataOut.writeFloat(this.m_yOffset);
            dataOut.writeBoolean(m_bWithSections);

        } catch (Exception e) {
            // A write failure is only logged and not reported to the caller, so the stream may be
            // left partly written.
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
        try {

            // Reads the matrix first, then the same fields in the order writeBinarySpecificData
            // wrote them.
            Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
            setTransformationMatrix_DUM(mtx);

            m_xBottom = dis.readFloat();
            m_yBottom = dis.readFloat();

            m_xTop = dis.readFloat();
            m_yTop = dis.readFloat();

            m_height = dis.readFloat();

            m_xOffset = dis.readFloat();
            m_yOffset = dis.readFloat();

            m_bWithSections = dis.readBoolean();

            // Recomputing clamps the stored lengths and rebuilds the bounding boxes before the
            // item is flagged created.
            calculateInnerFields();

            this.setFullyCreated(true);

            return true;
        }
        catch (Exception e) {
            // On failure the method logs at debug level and returns false; any fields read before
            // the error keep their new values.
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }


    /**
     * Builds an indexed mesh from the same eight local corners and the same side triangulation as
     * createGeometryInstance, adds the caps as quads, and attaches the transformation matrix so
     * that vertices stay local.
     */
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
    {
        List<Point3f> rectangleBottomLocal = getSectionLocal(0);
        List<Point3f> rectangleTopLocal = getSectionLocal(1);

        // Normals 0-3: lateral sides, 4: top, 5: bottom
        Vector3f[] calculatedNormals = new Vector3f[6];
        boolean[] sideIsValid = new boolean[4];

        Vector3f axisXf = RvUtilGeom.axisXf();

        int nbValidSides = 0;

        for (int iSide = 0; iSide < 4; iSide++)
        {
            ArrayList<Point3f> side = new ArrayList<>();
            side.add(rectangleBottomLocal.get(iSide));
            side.add(rectangleBottomLocal.get((iSide + 1) % 4));
            side.add(rectangleTopLocal.get((iSide + 1) % 4));
            side.add(rectangleTopLocal.get(iSide));

            // Same normal rule as in createGeometryInstance: the normal is reversed, and the X
            // axis is used when none can be computed. Keep the two in step so the rendered and
            // exported shapes agree.
            Vector3d n = RvAlgoPolygon.normaleAuPolygone(side);
            if (n != null) n.negate();
            calculatedNormals[iSide] = n!=null ? new Vector3f(n) : axisXf;
            sideIsValid[iSide] = calculatedNormals[iSide] != null;
            nbValidSides += sideIsValid[iSide] ? 1 : 0;
        }


        Vector3d nBottom = RvAlgoPolygon.normaleAuPolygone(rectangleBottomLocal);
        // The top normal is taken from the reversed top polygon, so it points the opposite way to
        // the bottom normal.
        List<Point3f> rectangleTopLocalInvert = RvAlgoPolygon.invertPolygon_Point3f(rectangleTopLocal, 0);
        Vector3d nTop = RvAlgoPolygon.normaleAuPolygone(rectangleTopLocalInvert);
        calculatedNormals[4] = new Vector3f(nTop);
        calculatedNormals[5] = new Vector3f(nBottom);

        Point3d lesPoints[] = new Point3d[8];
        for (int i = 0; i < 4; i++) {
            lesPoints[i] = new Point3d(rectangleBottomLocal.get(i));
            lesPoints[4+i] = new Point3d(rectangleTopLocal.get(i));
        }

        RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
        prim.tabVerticesLocal = lesPoints;

        prim.tabNormalsLocal = calculatedNormals;
        prim.indexedGroups = new ArrayList<>();
        RvIndexedGroup group = new RvIndexedGroup("");
        prim.indexedGroups.add(group);
        // Each side adds two triangles, (i, i+4, i+1) and (4+(i+1)%4, (i+1)%4, i+4), matching the
        // render geometry index for index.
        for(int iSide=0; iSide<4; iSide++)
        {
            if(sideIsValid[iSide]) {
                RvIndexedFace face = new RvIndexedFace();
                group.addFace(face);
                face.addVertexIndex(iSide);
                face.addNormalIndex(iSide);
                face.addVertexIndex(iSide+4);
                face.addNormalIndex(iSide);
                face.addVertexIndex((iSide+1)%4);
                face.addNormalIndex(iSide);

                face = new RvIndexedFace();
                group.addFace(face);
                face.addVertexIndex(4 + (iSide + 1) % 4);
                face.addNormalIndex(iSide);
                face.addVertexIndex((iSide + 1) % 4);
                face.addNormalIndex(iSide);
                face.addVertexIndex(iSide + 4);
                face.addNormalIndex(iSide);
            }
        }
        // The bottom cap is a single quad 0, 1, 2, 3 that uses normal 5, added only when both
        // bottom sides exceed epsilonLength.
        if (m_xBottom > epsilonLength && m_yBottom > epsilonLength) {
            RvIndexedFace face = new RvIndexedFace();
            group.addFace(face);
            for(int i=0; i<4; i++)
            {
                face.addVertexIndex(i);
                face.addNormalIndex(5);
            }
        }

        if (m_xTop > epsilonLength && m_yTop > epsilonLength) {
            RvIndexedFace face = new RvIndexedFace();
            group.addFace(face);
            for(int i=0; i<4; i++)
            {
                // 7 - i visits 7, 6, 5, 4, which reverses the top quad's winding relative to the
                // bottom's and matches the reversed polygon used for normal 4.
                face.addVertexIndex(7-i);
                face.addNormalIndex(4);
            }
        }
        // The mesh is compiled in local coordinates, and the double-precision copy of the matrix
        // is attached afterwards.
        prim.compile();
        prim.setTransformationMatrix(new Mat4d(getTransformationMatrix()));
        return prim;
    }

    public boolean canProvideMesh()
    {
        return true;
    }

    public float getManipulatorSize()
    {
        return m_manipulatorSize;
    }

    @Override
    public int getItemSizeInnerOCL()
    {
        // Reports the seven floats written by serializeInnerOCL.
        return NB_LOCAL_FIELDS;
    }

    @Override
    public boolean serializeInnerOCL(ByteBuffer buffer)
    {
        // Packing order is X offset, Y offset, height, bottom X, bottom Y, top X, top Y. This
        // order differs from the binary file order, so the reader of this buffer must follow this
        // sequence. The buffer needs 28 bytes remaining, or ByteBuffer throws
        // BufferOverflowException.
        buffer.putFloat(m_xOffset)
              .putFloat(m_yOffset)
              .putFloat(m_height);

        buffer.putFloat(m_xBottom)
              .putFloat(m_yBottom);

        buffer.putFloat(m_xTop)
              .putFloat(m_yTop);

        return true;
    }

    @Override
    public boolean needOptimisationOCL()
    {
        return false;
    }

}
