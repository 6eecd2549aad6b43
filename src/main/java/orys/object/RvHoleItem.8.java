package orys.object;
import app.deitem.WriteBinaryParameters;
import io.rv3d.RvIoBinaryRV3D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;

import properties.IProperty;

import rv3D.NotNull;
import tuples.Matrices;
import tuples.Points;

import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;

public class RvHoleItem extends RvElementGCItem
{
    // 1 = type T (boîte théorique), 2 = type F (cylindre théorique)
    private int m_holeType = 1;

    /**
     * Locator names per side; they may be null until read or set.
     */
    private String m_srcLocatorNameFront = null;
    private String m_srcLocatorNameBack = null;
    /**
     * Locator name lists per side; null when empty after a read.
     */
    private ArrayList<String> m_bestVisibleLocatorNamesFront = null;
    private ArrayList<String> m_bestVisibleLocatorNamesBack = null;
    /**
     * Only one of these is used, chosen by m_holeType.
     */
    private RvGenericCylinderItem m_theoricCylinder = null;
    private RvGenericBoxItem m_theoricBox = null;
    private List<Points.Point3f> m_calculatedVerticesFront = new ArrayList<>(); // in motor
                                                                  // coords
    private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<>(); // in motor
                                                                   // coords
    private int m_pivotSideUsedForCreation = 1;
    /**
     * Stored and reloaded as an int alongside the pivot side.
     */
    private int m_sensN = 1;

    @Override
    public int isAllCompliant(boolean bOnlyMe)
    {
        // Any -1 on either side gives -1; otherwise any 0 gives 0; only 1 on both sides gives 1.
        int isCompliantFront = isAllCompliant(1 /* POS_FRONT */);
        int isCompliantBack = isAllCompliant(2 /* POS_BACK */);

        if (isCompliantFront == -1
                || isCompliantBack == -1)
            return -1;
        else if (isCompliantFront == 0
                || isCompliantBack == 0)
            return 0;
        else
            return 1;
    }

    @Override
    public int isAllCompliant(int iSide)
    {
        // The first criterion that does not return 1 decides the result, so the order of criteria
        // matters. A non-null criteria list, even an empty one, replaces the fixed position, angle
        // and length checks; an empty list gives 1.
        List<String> concernedCriteria = RvDUS
                .getConcernedCriteria(getEnhancedDetailedFamily());

        int val;

        if (concernedCriteria != null)
        {
            for (String criteria : concernedCriteria)
            {
                val = isCompliant(RvComplianceRequestDUS
                        .askedComplianceKey(criteria, iSide, -1));

                if (val != 1)
                {
                    return val;
                }

            }

            return 1;
        }

        // Fixed checks used when no criteria are configured for this family, in this order.
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_X", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_Y", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_Z", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_U", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_V", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_N", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("POSITION_UV", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("ANGLE_UV", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("ANGLE_N", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("LENGTH_U", iSide, -1));
        if (val != 1)
        {
            return val;
        }
        val = isCompliant(
                RvComplianceRequestDUS.askedComplianceKey("LENGTH_V", iSide, -1));
        if (val != 1)
        {
            return val;
        }

        return 1;
    }

    @Override
    public boolean isLocalized()
    {
        if (isLocalized(1 /* POS_FRONT */))
            return true;
        else if (isLocalized(2 /* POS_BACK */))
            return true;
        else
            return false;
    }

    //
    @Override
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY,
            RvCanvas3D canvas)
    {
        if (m_calculatedVerticesFront == null && m_calculatedVerticesBack == null)
            return -1;

        //
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;
        //
        for (int iSide = 0; iSide < 2; iSide++)
        {
            //
            List<Points.Point3f> vertices;
            vertices = (iSide == 0 ? m_calculatedVerticesFront
                    : m_calculatedVerticesBack);
            //
            if (RvUtil.isNullOrEmpty(vertices))
                continue;

            //
            for (int i = 0; i < vertices.size(); i++)
            {
                Points.Point3f vertex = vertices.get(i);
                if (vertex == null)
                    continue;

                double dist = getPixelDistance(vertex.x, vertex.y, vertex.z,
                        mouseX, mouseY, canvas);
                if (dist < distMin)
                {
                    distMin = dist;
                    // The index kept is the position inside whichever side list held the nearest
                    // vertex, with no back offset added, so front 2 and back 2 both give 2.
                    indMin = i;
                }
            }
        }
        //
        return indMin;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas,
            Points.Point3d eye, double distanceThresholdPix)
    {
        if (RvUtil.isNullOrEmpty(m_calculatedVerticesFront)
                && RvUtil.isNullOrEmpty(m_calculatedVerticesBack))
            return -1;
        //
        List<Points.Point3d> calculatedVerticesFrontInCommonSys, calculatedVerticesBackInCommonSys;
        // Hit-testing uses copies in the common system, while the stored vertices stay in motor
        // coordinates.
        calculatedVerticesFrontInCommonSys = getCopyVerticesInCommonSystem(
                m_calculatedVerticesFront);
        calculatedVerticesBackInCommonSys = getCopyVerticesInCommonSystem(
                m_calculatedVerticesBack);
        //
        //
        int nbVertexPerSide = (calculatedVerticesFrontInCommonSys != null
                ? calculatedVerticesFrontInCommonSys.size()
                : calculatedVerticesBackInCommonSys.size());

        int hoveredCalculatedVertexIndexFront = -1;
        int hoveredCalculatedVertexIndexBack = -1;

        if (calculatedVerticesFrontInCommonSys != null)
            hoveredCalculatedVertexIndexFront = RvCanvas3DHelper.getHoveredVertexIndex(
                    mouseX, mouseY, calculatedVerticesFrontInCommonSys, // to pick
                    null, // picked
                    canvas, // canvas
                    distanceThresholdPix // in pixels
            );

        if (calculatedVerticesBackInCommonSys != null)
            hoveredCalculatedVertexIndexBack = RvCanvas3DHelper.getHoveredVertexIndex(
                    mouseX, mouseY, calculatedVerticesBackInCommonSys, // to pick
                    null, // picked
                    canvas, // canvas
                    distanceThresholdPix // in pixels
            );

        // A back hit is shifted by the per-side count to give a global index; when both sides are
        // hit the vertex nearer the eye wins, and a tie goes to the back.
        if (hoveredCalculatedVertexIndexFront == -1 && hoveredCalculatedVertexIndexBack == -1)
            return -1;
        else if (hoveredCalculatedVertexIndexFront != -1 && hoveredCalculatedVertexIndexBack == -1)
            return hoveredCalculatedVertexIndexFront;
        else if (hoveredCalculatedVertexIndexBack != -1 && hoveredCalculatedVertexIndexFront == -1)
            return nbVertexPerSide + hoveredCalculatedVertexIndexBack;
        else
        { // sinon les deux répondent TRUE
            Points.Point3d PFront = calculatedVerticesFrontInCommonSys.get(hoveredCalculatedVertexIndexFront);
            Points.Point3d PBack = calculatedVerticesBackInCommonSys.get(hoveredCalculatedVertexIndexBack);

            double dfront = RvUtilGeom.distance(eye, PFront);
            double dback = RvUtilGeom.distance(eye, PBack);

            // permet de sélectionner le trou le plus proche de l'oeil
            if (dfront < dback)
                return hoveredCalculatedVertexIndexFront;
            else
                return nbVertexPerSide + hoveredCalculatedVertexIndexBack;
        }
    }

    // pas d'ajout ni de suppression de vertex pour les holes
    @Override
    public boolean allowsVertexInsertionOrDeletion()
    {
        return false;
    }

    /*
     * --------------------------------------------------------------------
     * Manipulator
     * ---------------------------------------------------------------------
     */
    @Override
    public void acknowledgeStructureModificationDone()
    {
        // Manipulators are cleared before the base class handles the change, so none keeps
        // pointing at vertices whose structure changed.
        RvManipulatorManager.getInstance().clear();
        super.acknowledgeStructureModificationDone();
    }

    @Override
    public int nbVertices()
    {
        /**
         * le nombre de sommets du hole est doublé : les index de vertex vont
         * de 0 à ce nombre et sont catégorisés front/back selon l'index
         * (d'abord les vertex front, puis les vertex back)
         */
        return 2 * m_calculatedVertices.size();
    }

    @Override
    public int selectedCalculatedVertexIndex()
    {
        return selectedVertexIndex();
    }

    @Override
    public Points.Point3f getCopyVertex(int i, boolean bInLocalSystem)
    {
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return null;

        // on va forcer le back si nécéssaire
        int nbVertexPerSide;
        // Global vertex indices list every front vertex first, then every back vertex; the
        // per-side count comes from the front list when it exists. With 4 vertices per side, index
        // 5 is the back vertex at position 1.
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        // An index at or past the front count is read from the back list, offset by that count;
        // out-of-range values throw from List.get.
        if (i < nbVertexPerSide)
        {
            // Returns the stored point itself, so a caller changing it changes the hole.
            if (m_calculatedVerticesFront == null)
                return null;
            else
                return m_calculatedVerticesFront.get(i);
        }
        else
        {
            if (m_calculatedVerticesBack == null)
                return null;
            else
                return m_calculatedVerticesBack.get(i - nbVertexPerSide);
        }

    }

    // pour les bons vieux algos (proxy)
    @Override
    public Points.Point3f calculatedVertex(int i)
    {
        return getCopyVertex(i, false);
    }

    // side -> new **New Edit Mode**
    @Override
    public int concernedSide(int vertexIndex)
    {
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return -1;

        //
        if (vertexIndex == -1)
            return -1;

        //
        int nbVertexPerSide;
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        // point index allant de 0 à (nbVertices-1)
        if (vertexIndex < nbVertexPerSide)
            return 1 /* RvEditZone.SIDE_FRONT */;
        else
            return 2 /* RvEditZone.SIDE_BACK */;
    }

    // globalVertexIndexToSideVertexIndex -> new **New Edit Mode**
    @Override
    public int globalVertexIndexToSideVertexIndex(int globalVertexIndex)
    {
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return -1;

        //
        if (globalVertexIndex == -1)
            return -1;

        //
        int nbVertexPerSide;
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        // Side index is the global index modulo the per-side count, so with 4 per side both 1 and
        // 5 give 1. A per-side count of zero makes the modulo throw ArithmeticException.
        return (globalVertexIndex % nbVertexPerSide);
    }

    // sideVertexIndexToGlobalVertexIndex -> new **New Edit Mode**
    @Override
    public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSide)
    {
        if (m_calculatedVerticesFront == null
                && m_calculatedVerticesBack == null)
            return -1;

        int nbVertexPerSide;
        nbVertexPerSide = (m_calculatedVerticesFront != null
                ? m_calculatedVerticesFront.size()
                : m_calculatedVerticesBack.size());

        switch (iSide)
        {
        case 1 /* RvEditZone.SIDE_FRONT */:
            return sideVertexIndex;
        case 2 /* RvEditZone.SIDE_BACK */:
        // Any side value other than 1 is treated as the back side.
        default:
            return sideVertexIndex + nbVertexPerSide;
        }
    }

    // vertex -> **New Edit Mode**
    @Override
    public Points.Point3f vertex(int i, int iSide)
    {
        switch (iSide)
        {
        case 1 /* RvEditZone.SIDE_FRONT */:
            // An index at or past the end gives null instead of an exception; a negative index
            // still throws from List.get.
            if (m_calculatedVerticesFront == null
                    || m_calculatedVerticesFront.size() <= i)
                return null;

            return m_calculatedVerticesFront.get(i);
        case 2 /* RvEditZone.SIDE_BACK */:
        default:
            if (m_calculatedVerticesBack == null
                    || m_calculatedVerticesBack.size() <= i)
                return null;

            return m_calculatedVerticesBack.get(i);
        }
    }

    @Override
    public int nbVertices(int iSide)
    {
        switch (iSide)
        {
        case 1 /* RvEditZone.SIDE_FRONT */:
            return m_calculatedVerticesFront != null
                    ? m_calculatedVerticesFront.size()
                    : 0;
        case 2 /* RvEditZone.SIDE_BACK */:
        // Any side value other than 1 counts the back list; a missing list counts as zero.
        default:
            return m_calculatedVerticesBack != null
                    ? m_calculatedVerticesBack.size()
                    : 0;
        }
    }

    // getClosestVertexIndexOnScreen(side) -> index du vertex dans le côté donné
    @Override
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, int iSide,
            RvCanvas3D canvas)
    {
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;

        //
        for (int i = 0; i < nbVertices(iSide); i++)
        {
            // A vertex that fails to project is logged and skipped, so the search goes on with the
            // rest.
            try
            {
                Points.Point3f vertex = vertex(i, iSide);
                if (vertex == null)
                    continue;

                double dist = getPixelDistance(vertex.x, vertex.y, vertex.z,
                        mouseX, mouseY, canvas);
                if (dist < distMin)
                {
                    distMin = dist;
                    indMin = i;
                }
            }
            catch (Exception e)
            {
                Rvlog.logger.error(e.getMessage());
            }
        }

        //
        return indMin;
    }

    // reimpl° à cause du pivot
    @Override
    public RvConfigurationManager getCurrentProperties()
    {
        RvConfigurationManager currProp = super.getCurrentProperties();

        //
        int concernedSide = concernedSide(selectedVertexIndex());
        // With no vertex selected only the inherited properties are returned, and moveLive then
        // finds no pivot data and does nothing.
        if (concernedSide == -1)
            return currProp;

        //
        List<Points.Point3f> calculatedVertices = (concernedSide == 1
                /* RvEditZone.SIDE_FRONT */ ? m_calculatedVerticesFront
                        : m_calculatedVerticesBack);
        if (calculatedVertices == null)
            return currProp;

        // prop propre au hole : le pivot
        List<Points.Point3f> pivotVertices = new ArrayList<>();
        // Pivot positions are copied point by point so that moveLive rewriting the live vertices
        // leaves this start snapshot unchanged.
        for (int i = 0; i < calculatedVertices.size(); i++)
            pivotVertices.add(new Points.Point3f(calculatedVertices.get(i)));

        // ajout
        currProp.setConfigurationItem("PIVOT VERTICES", pivotVertices);
        currProp.setConfigurationItem("CONCERNED SIDE", concernedSide);

        //
        return currProp;
    }

    @Override
    public float getManipulatorSize()
    {
        return m_manipulatorSize;
    }

    // aucune action sans vertex sélectionné
    @SuppressWarnings("static-access")
    @Override
    public RvEditMode.ActionType[] getStandardActionTypes()
    {
        // Returns the NONE set here, whereas getAvailableActionTypes returns null in the same
        // case.
        if (selectedVertexIndex() == -1)
            return RvEditMode.NONE;

        return super.getStandardActionTypes();
    }

    // aucune action sans vertex sélectionné
    @Override
    public RvEditMode.ActionType[] getAvailableActionTypes(RvCanvas3D canvas)
    {
        // Returns null with no selection, whereas getStandardActionTypes returns NONE in the same
        // case.
        if (selectedVertexIndex() == -1)
            return null;

        return super.getAvailableActionTypes(canvas);

    }

    @Override
    public Points.Point3f[] getEdge(int index, boolean bInLocalSystem)
    {
        // un hole n'a pas d'arêtes
        return null;
    }

    @Override
    public ArrayList<Points.Point3f> getFace(int faceIndex, boolean bInLocalSystem)
    {
        // un hole n'a pas de face
        return null;
    }

    @Override
    public void moveLive(RvManipulatorManager.RvManipulatorParams params, Matrices.Mat4d mtxDelta)
    {
        if (mtxDelta == null || params == null)
            return;

        //
        List<Points.Point3f> pivotVertices = (ArrayList<Points.Point3f>) params
                .getReferencePropertyField("PIVOT VERTICES");
        if (pivotVertices == null)
            return;

        //
        int concernedSide = params.getReferencePropertyInt("CONCERNED SIDE",
                -1);
        if (concernedSide == -1)
            return;

        //
        List<Points.Point3f> calculatedVertices = (concernedSide == 1
                /* RvEditZone.SIDE_FRONT */ ? m_calculatedVerticesFront
                        : m_calculatedVerticesBack);

        //
        for (int i = 0; i < calculatedVertices.size(); i++)
        {
            // Each vertex is set to its pivot position moved by mtxDelta, so the delta applies to
            // the positions captured when editing started and does not add up across calls.
            // pivotVertices needs at least as many entries as the edited side.
            Points.Point3f pivotVertexPosition = pivotVertices.get(i);
            Points.Point3f pivotVertexPositionModified = new Points.Point3f(
                    pivotVertexPosition);
            mtxDelta.transform(pivotVertexPositionModified);
            // Points are updated in place, so the list keeps the same Point3f instances.
            calculatedVertices.get(i).set(pivotVertexPositionModified);
        }

        //
        makeShapeObsolete();
        calculateInnerFields();
        removeFitAlgoData_DUM();
    }

    // écrit les données propres au hole
    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
    {
        super.writeBinarySpecificData(params);

        try
        {
            DataOutputStream dataOut = params.getDataOut();

            // Field order here must match readBinarySpecificData exactly: type, front and back
            // locator names, the two counted name lists, the two counted vertex lists, then pivot
            // side and sensN.
            dataOut.writeInt(m_holeType);

            // A null locator name is written as an empty string and comes back from the reader as
            // an empty string, not null.
            dataOut.writeUTF(m_srcLocatorNameFront != null ? m_srcLocatorNameFront : "");
            dataOut.writeUTF(m_srcLocatorNameBack != null ? m_srcLocatorNameBack : "");
            dataOut.writeInt(m_bestVisibleLocatorNamesFront != null ? m_bestVisibleLocatorNamesFront.size() : 0);

            if (m_bestVisibleLocatorNamesFront != null && m_bestVisibleLocatorNamesFront.size() > 0)
                for (String s : m_bestVisibleLocatorNamesFront)
                    dataOut.writeUTF(s);

            dataOut.writeInt(m_bestVisibleLocatorNamesBack != null ? m_bestVisibleLocatorNamesBack.size() : 0);

            if (m_bestVisibleLocatorNamesBack != null && m_bestVisibleLocatorNamesBack.size() > 0)
                for (String s : m_bestVisibleLocatorNamesBack)
                    dataOut.writeUTF(s);

            dataOut.writeInt(m_calculatedVerticesFront.size());

            for (int i = 0; i < m_calculatedVerticesFront.size(); i++)
            {
                Points.Point3f p = m_calculatedVerticesFront.get(i);
                // Vertices are held in motor coordinates and converted to real coordinates on
                // write; the reader converts them back.
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
            }

            dataOut.writeInt(m_calculatedVerticesBack.size());

            for (int i = 0; i < m_calculatedVerticesBack.size(); i++)
            {
                Points.Point3f p = m_calculatedVerticesBack.get(i);
                RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, null, dataOut);
            }

            dataOut.writeInt(m_pivotSideUsedForCreation);
            dataOut.writeInt(m_sensN);
        }
        catch (Exception e)
        {
            // Write errors are only logged, so the caller cannot tell that the stream was left
            // partly written.
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
    {
        super.readBinarySpecificData(dis, versionId, format);

        try
        {
            // Fields are reset before reading, so a failure partway leaves the hole with cleared
            // names and vertex lists rather than the previous values.
            m_srcLocatorNameFront = null;
            m_srcLocatorNameBack = null;
            m_bestVisibleLocatorNamesFront = null;
            m_bestVisibleLocatorNamesBack = null;

            m_calculatedVerticesFront.clear();
            m_calculatedVerticesBack.clear();

            m_holeType = dis.readInt();

            m_srcLocatorNameFront = dis.readUTF();
            m_srcLocatorNameBack = dis.readUTF();

            // A count of zero leaves the name list null, so a list saved empty is read back as
            // null.
            int ctr = dis.readInt();
            if (ctr > 0)
            {
                m_bestVisibleLocatorNamesFront = new ArrayList<>();
                for (int i = 0; i < ctr; i++)
                    m_bestVisibleLocatorNamesFront.add(dis.readUTF());
            }

            ctr = dis.readInt();
            if (ctr > 0)
            {
                m_bestVisibleLocatorNamesBack = new ArrayList<>();
                for (int i = 0; i < ctr; i++)
                    m_bestVisibleLocatorNamesBack.add(dis.readUTF());
            }

            ctr = dis.readInt();
            if (ctr > 0)
            {
                for (int i = 0; i < ctr; i++)
                {
                    Points.Point3f p  = new Points.Point3f();
                    RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
                    m_calculatedVerticesFront.add(p);
                }
            }

            ctr = dis.readInt();
            if (ctr > 0)
            {
                for (int i = 0; i < ctr; i++)
                {
                    Points.Point3f p = new Points.Point3f();
                    RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, p);
                    m_calculatedVerticesBack.add(p);
                }
            }

            m_pivotSideUsedForCreation = dis.readInt();
            m_sensN = dis.readInt();

            // Theoretical data, inner fields and fit data are rebuilt from the freshly read
            // vertices; these calls must stay after all fields are read.
            processTheoricData_DUM(null);
            calculateInnerFields();
            processFitAlgoData_DUM();

            return (true);
        }
        catch (Exception e)
        {
            // Read errors are logged at debug level and reported only through the false return.
            Rvlog.logger.debug(Rvlog.toString(e));
            return (false);
        }
    } // readBinary

    @Override
    public Points.Point3d getTheoricCenter()
    {
        // Type 1 uses the theoretical box, type 2 the theoretical cylinder; any other type has no
        // center and gives null. The chosen item must already exist.
        switch (m_holeType)
        {
        case 1:
            return m_theoricBox.getBoundingBox()
                    .getAbsoluteCenter();
        case 2:
            return m_theoricCylinder.getBoundingBox()
                    .getAbsoluteCenter();
        default:
            return null;
        }
    }

    @Override
    public Object invoke(String name, String... params)
    {
        // Names not listed here fall through to the base class with their parameters.
        switch (name)
        {
        case "local1GEN":
            return local1GEN();
        case "local2GEN":
            return local2GEN();
        case "plan":
            return plan();
        case "demandeur":
            return demandeur();
        case "orientation":
            return orientation();
        case "infoLongueur":
            return infoLongueur();
        default:
            return super.invoke(name, params);

        }
    }

    @Override
    public Map<IProperty, String> getHeadersCSV()
    {
        Map<IProperty, String> vHeaders = super.getHeadersCSV();

        // CSV headers depend on the hole type; any other type keeps the inherited headers
        // unchanged.
        switch (m_holeType)
        {
            case 1:
                return exportToLineFieldsTypeT(vHeaders);
            case 2:
                return exportToLineFieldsTypeF(vHeaders);
            default:
                break;
        }
        return vHeaders;
    }
}
