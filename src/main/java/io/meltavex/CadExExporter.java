/*
 * Converts a tree of data elements into a cadex ModelData_Model and writes it with a writer that
 * each subclass supplies. export sets the shared transform state (m_unitScalingMatrix,
 * m_matExport, m_matExportScale) and then walks the tree through convertNodeIntoSGE, which turns
 * every node into an assembly. convert sends each item by type to a builder that returns either a
 * B-rep part (sphere, cylinder, box, polyline, torus face) or a triangle-mesh part. Every builder
 * reads the shared transform fields, so they give correct coordinates only while an export call
 * has set them. Appearances flow from parent to child and are combined at each level.
 */
package io.meltavex;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import cadex.Base_UTF16String;
import cadex.Base_Writer;
import cadex.ModelAlgo_TopoPrimitives;
import cadex.ModelData_Appearance;
import cadex.ModelData_Assembly;
import cadex.ModelData_Axis2Placement;
import cadex.ModelData_Axis3Placement;
import cadex.ModelData_BRepRepresentation;
import cadex.ModelData_Circle;
import cadex.ModelData_Curve;
import cadex.ModelData_Direction;
import cadex.ModelData_Edge;
import cadex.ModelData_Face;
import cadex.ModelData_IndexedTriangleSet;
import cadex.ModelData_IntList;
import cadex.ModelData_Line;
import cadex.ModelData_Model;
import cadex.ModelData_Part;
import cadex.ModelData_Point;
import cadex.ModelData_PointList;
import cadex.ModelData_PolyRepresentation;
import cadex.ModelData_PolyShape;
import cadex.ModelData_PropertyTable;
import cadex.ModelData_Representation;
import cadex.ModelData_SceneGraphElement;
import cadex.ModelData_Shape;
import cadex.ModelData_Solid;
import cadex.ModelData_SphericalSurface;
import cadex.ModelData_SurfaceOfRevolution;
import cadex.ModelData_VectorfList;
import cadex.ModelData_Vertex;
import cadex.ModelData_Wire;

import io.meltavex.converter.AppearanceTools;
import io.meltavex.converter.GeometryUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javafx.util.Pair;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import orys.object.RvEarthingTerminalItem;
import orys.object.RvElementGCItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;
import orys.orga.RvDUS;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vector3;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;
import util.units.UnitOfLength;

/**
 * Procedure d'exportation de donnees vers un format MeltaVex.
 */
public abstract class CadExExporter {
    /**
     * Uniform scale matrix rebuilt by every export call; it carries no rotation or translation and
     * is applied after m_matExport to turn source lengths into millimetres.
     */
    protected Matrices.Mat4d m_unitScalingMatrix;
    /**
     * Source unit factor used as a divisor in the unit scale, so it must not be zero; it is
     * protected, so subclasses can set it before calling export.
     */
    protected double         m_scaleSrc     = 1.0;
    /**
     * Registration matrix passed to export; every point, vector and mesh transform is sent through
     * it before unit scaling.
     */
    protected Matrices.Mat4d m_matExport;
    /**
     * Scale of m_matExport, cached so scalar lengths (radii, heights) can be scaled without a
     * matrix; it is 1 when no matrix is given.
     */
    protected double         m_matExportScale;
    private static final Color LIGHT_GREEN = new Color( 170, 255, 170 );
    private static final Color MEDIUM_RED  = new Color( 255,  80,  80 );
    private static final Color LIGHT_RED   = new Color( 255, 143, 143 );
    /**
     * Row and column indices into tabColors, one for each compliance state.
     */
    private static final int   index_nonTraite = 0, index_conforme = 1, index_nonConforme = 2;
    /**
     * Name given to each property table built by getAsProperTyTable.
     */
    private              String              propertiesTableName
            = "As-Built Properties";
    /**
     * Sentinel part name: a converter returns an element with this name to ask convertNodeIntoSGE
     * not to add it to the assembly.
     */
    private static final String              ITEMNAME_TOBEIGNORED            = "ignoreItemOnExport";
    private static final boolean             SLEEVEBODY_COLOR_FIXEDGRAY      = true;
    /**
     * While true, getSleeveSection builds a section for a sleeve on either side, not only on side
     * P.
     */
    private static final boolean             SLEEVEFACE_ALWAYSFILLED         = true;
    /**
     * 3x3 colour table indexed by two compliance states. The static block fills it symmetrically,
     * so [a][b] and [b][a] always give the same colour; for example both [0][2] and [2][0] are
     * LIGHT_RED.
     */
    private static final Color[][]           tabColors                       = new Color[ 3 ][ 3 ];

    static {
        tabColors[ index_nonTraite ][ index_nonTraite ] = Color.YELLOW;
        tabColors[ index_nonTraite ][ index_conforme ]  = LIGHT_GREEN;
        tabColors[ index_nonTraite ][ index_nonConforme ] = LIGHT_RED;
        tabColors[ index_conforme ][ index_nonTraite ]  = LIGHT_GREEN;
        tabColors[ index_conforme ][ index_conforme ]   = Color.GREEN;
        tabColors[ index_conforme ][ index_nonConforme ]  = MEDIUM_RED;
        tabColors[ index_nonConforme ][ index_nonTraite ]  = LIGHT_RED;
        tabColors[ index_nonConforme ][ index_conforme ]  = MEDIUM_RED;
        tabColors[ index_nonConforme ][ index_nonConforme ]   = Color.RED;
    }

    /**
     * Implementations have to create a Base_Writer instance.
     */
    protected abstract Base_Writer createWriter() throws InstantiationException, IllegalAccessException;

    /**
     * Export function
     * @param matExport registration matrix
     * @return whether the model was transferred and the file written
     */
    public boolean export( RvDEElement elem, final File destination, final Matrices.Mat4d matExport, RvMessageManager msgmgr ) {
        // The writer is created first, so a failure to instantiate it is caught below and returns
        // false before any model is built.
        try {
            Base_Writer writer = createWriter();
            // Starts from identity so that only the uniform scale set two lines later is present.
            m_unitScalingMatrix = new Matrices.Mat4d(); m_unitScalingMatrix.setIdentity();
            m_matExport = matExport;
            // A null registration matrix falls back to a scalar scale of 1 for
            // getTransformed(double).
            m_matExportScale = (matExport != null) ? matExport.getScale() : 1.;

            // Example: if a millimetre were 0.001 default units and m_scaleSrc were 1, the scale
            // would be 1/0.001 = 1000, so 2 default units become 2000 mm.
            m_unitScalingMatrix.setScale(1. / (m_scaleSrc * UnitOfLength.MILLIMETER.relativeToDefault()));

            // Creation du modele
            ModelData_Model theModel = new ModelData_Model();

            // Ajout des elements publies
            ModelData_SceneGraphElement root = convertNodeIntoSGE(elem, null, msgmgr, null);
            // The converted tree becomes the model's only root.
            if ( root != null ) {
                theModel.AddRoot(root);
            }

            // Construction du chemin du fichier
            final Base_UTF16String theFileName = new Base_UTF16String(destination.getCanonicalPath());

            // Transfert du modele puis ecriture du fichier
            boolean bTransferOk = writer.Transfer(theModel);
            // WriteFile runs even when Transfer has failed; the two results are only combined
            // afterwards.
            boolean bWriteOk = writer.WriteFile(theFileName);

            if ( bTransferOk && bWriteOk ) {
                Rvlog.logger.info("export succeeded.");
            } else {
                 Rvlog.logger.error("export failed.");
            }
            // Returns true only when both the transfer and the write succeeded.
            return bTransferOk && bWriteOk;
        } catch (InstantiationException | IllegalAccessException | IOException e) {
            // Errors are logged, and the caller receives no exception.
            Rvlog.logger.error(Rvlog.toString(e));
            // Only the three caught checked exceptions become false; unchecked exceptions still
            // reach the caller.
            return false;
        }
    }

    /**
     * Fill model from downport-tree
     */
    private ModelData_SceneGraphElement convertNodeIntoSGE(final RvDEElement elem, ModelData_Appearance theAppearance,
                    RvMessageManager msgmgr, Consumer<Float> progress ) {
        // A child's appearance is a new object: the parent's appearance is copied first, then the
        // element's own is combined into it, so the parent's object is never changed.
        if ( theAppearance != null ) {
            ModelData_Appearance combined = new ModelData_Appearance();
            combined.CopyAndCombineWith(theAppearance);
            combined.CopyAndCombineWith(AppearanceTools.createAppearance(elem));
            theAppearance = combined;
        } else {
            theAppearance = AppearanceTools.createAppearance(elem);
        }

        String name = elem.name();
        // Every node becomes an assembly, including a single item, and it takes the element's
        // name.
        ModelData_Assembly assembly = new ModelData_Assembly(new Base_UTF16String(name));
        assembly.SetAppearance(theAppearance);

        // Effectively final copy so the lambdas below can capture the combined appearance.
        ModelData_Appearance finalApp = theAppearance;
        // For a group, all items are converted before the child groups, so item parts come before
        // sub-assemblies in the instance order.
        if (elem instanceof RvDEItemGroup) {
            RvDEItemGroup group = (RvDEItemGroup) elem;
            // An item that converts to null is reported to the optional message manager as
            // SKIPPED_ITEM with "path/name (translated name)".
            group.forAllItems((item) -> {
                ModelData_SceneGraphElement part = convert(item, finalApp);
                if ( part != null ) {
                    // Par defaut, un element est exporte (si possible), sauf s'il a ete explicitement exclu
                    if ( !part.Name().toString().equals(ITEMNAME_TOBEIGNORED) ) {
                        assembly.AddInstance(part);
                    }
                } else {
                    if (msgmgr != null) {
                        msgmgr.logMessage("SKIPPED_ITEM", String.format("%s/%s (%s)", group.path(), item.getName(),
                                item.getTranslatedName()));
                    }
                }
            });

            group.forAllChildren((child) -> {
                // The recursion always returns an assembly, so each child group is added even if
                // it ends up empty.
                ModelData_SceneGraphElement subAssembly = convertNodeIntoSGE(child, finalApp, msgmgr, progress);
                assembly.AddInstance(subAssembly);
            });
        } else if (elem instanceof RvDEItem) {
            RvDEItem item = (RvDEItem) elem;
            RvDEItemGroup group = item.getGroup();
            ModelData_SceneGraphElement part = convert(item, finalApp);
            if ( part != null ) {
                // Par defaut, un element est exporte (si possible), sauf s'il a ete explicitement exclu
                if ( !part.Name().toString().equals(ITEMNAME_TOBEIGNORED) ) {
                    assembly.AddInstance(part);
                }
            } else {
                if (msgmgr != null) {
                    msgmgr.logMessage("SKIPPED_ITEM", String.format("%s/%s (%s)", group != null ? group.path() : "",
                            item.getName(), item.getTranslatedName()));
                }
            }
        }

        // An element that is neither a group nor an item still yields an empty assembly that
        // carries its appearance.
        return assembly;
    }

    /**
     * Meshes the item's indexed mesh after folding the export matrix into its transform, so that
     * createMesh only has to apply local-to-global and unit scaling.
     */
    private ModelData_SceneGraphElement convertAsMesh(RvDEItem item, final ModelData_Appearance parentAppearance) {
        RvPrimIndexedMesh meshPrim = item.getMesh();
        if ( meshPrim == null )
            return null;

        // The product puts m_matExport outside the mesh's own transform: local coordinates go
        // through the item transform first, then through the registration.
        meshPrim.setTransformationMatrix(RvMatrixTransformation.prod(m_matExport, meshPrim.getTransformMatrix()));

        return convertAsMesh(meshPrim, item.getName(), parentAppearance);
    }

    private ModelData_SceneGraphElement convertAsMesh(RvPrimIndexedMesh meshPrim, String name,
                                                      final ModelData_Appearance parentAppearance) {
        if ( meshPrim == null )
            return null;

        // Returns null when the primitive has no indexed groups; the caller then gets a null part
        // and the item is logged as skipped.
        ModelData_IndexedTriangleSet theMesh = createMesh(m_unitScalingMatrix, meshPrim);
        if ( theMesh == null )
            return null;

        ModelData_Part part = wrapMeshIntoPart(name, theMesh);
        if ( part != null ) {
            part.SetAppearance(parentAppearance);
        }
        return part;
    }

    /**
     * Builds one triangle set from all groups; each group adds its own coordinate and index block
     * through addTrianglesToMesh.
     */
    private static ModelData_IndexedTriangleSet createMesh(Matrices.Mat4d scaleMatrix, @NotNull RvPrimIndexedMesh prim) {
        if ( RvUtil.isNullOrEmpty(prim.indexedGroups) )
            return null;

        ModelData_IndexedTriangleSet theMesh = new ModelData_IndexedTriangleSet();
        for (final RvIndexedGroup group : prim.indexedGroups) {
            addTrianglesToMesh(scaleMatrix, prim, group, theMesh);
        }
        return theMesh;
    }

    /**
     * For one group, triangulates its faces, collects vertex and normal indices, and adds
     * transformed coordinates and normals to theMesh.
     */
    private static void addTrianglesToMesh(Matrices.Mat4d scaleMatrix, @NotNull RvPrimIndexedMesh prim, @NotNull RvIndexedGroup group, ModelData_IndexedTriangleSet theMesh) {
        // intermediate arrays storing the triangle point coordinates and normals
        ModelData_PointList ptsList = new ModelData_PointList();
        ModelData_VectorfList normalsList = new ModelData_VectorfList();

        // vertices and triangles
        ModelData_IntList indicesList = new ModelData_IntList();
        ModelData_IntList normalIndList = new ModelData_IntList();

        Matrices.Mat4d matFromLocal = prim.getTransformMatrix();

        Points.Point3d[] verticesLocal = prim.tabVerticesLocal;
        Vectors.Vector3f[] normalsLocal = prim.tabNormalsLocal;

        int numVertices = verticesLocal.length;

        // Each face is split into triangles by the primitive; a face that cannot be triangulated
        // (null) is skipped without being reported.
        for ( RvIndexedFace face : group.faces ) {
            List<RvIndexedFace> triangles = prim.triangulateFace(face);
            if (triangles == null)
                continue;

            for ( RvIndexedFace tri : triangles ) {
                // Normal indices are gathered only for triangles that have them, so the normal
                // index list can be shorter than the vertex index list.
                indicesList.addAll(tri.vertexIndices);
                if ( tri.normalIndices != null )
                    normalIndList.addAll(tri.normalIndices);
            }
        }

        // Gestion d'une topologie defaillante : tabVerticesLocal peut contenir davantage de sommets que ceux
        // utilises par les triangles ; seuls les sommets jusqu'au plus grand indice reference sont transmis.
        int indexMax = -1;

        for ( int i = 0; i < indicesList.size(); i++ ) {
            if ( indicesList.get(i) > indexMax )
                indexMax = indicesList.get(i);
        }

        // The indices keep pointing at the same positions because the trimmed array keeps the
        // original order from index 0.
        Points.Point3d[] coordinatesReallyUsed = new Points.Point3d[indexMax > 0 ? indexMax + 1 : numVertices];

        for ( int i = 0; i < coordinatesReallyUsed.length; i++ ) {
            // On commence la transformation de local a global, puis on remonte l'echelle (unite SI vers mm)
            coordinatesReallyUsed[i] = RvMatrixTransformation.getTransformed(verticesLocal[i], matFromLocal);
        }

        // Unit scaling is applied here, while the coordinates are turned into cadex points, after
        // the local-to-global transform above.
        GeometryUtils.fillCadexData(ptsList, coordinatesReallyUsed, scaleMatrix);

        // Coordinates and the flat index list are added together; triangles take their vertices
        // three indices at a time from indicesList.
        theMesh.AddCoordinates(ptsList, indicesList);

        // Normals get only the local-to-global transform, not the unit scale, and every normal is
        // sent without trimming.
        if ( normalsLocal != null ) {
            Vectors.Vector3f[] normals = new Vectors.Vector3f[normalsLocal.length];
            for ( int i = 0; i < normals.length; i++ ) {
                // Transformation de local a global
                normals[i] = new Vectors.Vector3f(RvMatrixTransformation.getTransformed(normalsLocal[i], matFromLocal));
            }

            GeometryUtils.fillCadexData(normalsList, normals);

            // Normals are paired with normalIndList, which stays empty when no triangle carries
            // normal indices.
            theMesh.AddNormals(normalsList, normalIndList);
        }
    }

    /**
     * The centre goes through the registration and then the unit scale. The axes are fixed to
     * world Z and X because a full sphere looks the same under any rotation, so only its centre
     * and radius carry the item's placement.
     */
    private ModelData_SceneGraphElement convertSphere(final RvSphereItem sphereItem, final ModelData_Appearance parentAppearance) {
        Points.Point3d point3d = getTransformed(m_unitScalingMatrix, m_matExport, sphereItem.getCenter_double());
        ModelData_Axis3Placement theAxis3 = new ModelData_Axis3Placement(
                GeometryUtils.pointToCadexModel(point3d),
                new ModelData_Direction(0., 0., 1.),
                new ModelData_Direction(1., 0., 0.)
        );

        // The radius is scaled by the registration scale and the unit scale together; see
        // getTransformed(double).
        double radius = getTransformed(sphereItem.getRadius(false));
        ModelData_Face face = new ModelData_Face(new ModelData_SphericalSurface(theAxis3, radius), true);
        // A single spherical face is wrapped as a B-rep part named after the item.
        ModelData_Part part = wrapShapeIntoPart(sphereItem.getName(), face);
        part.SetAppearance(parentAppearance);
        return part;
    }

    /**
     * Scales a length by both factors. Example: 2 with a registration scale of 1 and a unit scale
     * of 1000 gives 2000.
     */
    private double getTransformed(double val) {
        return val * m_matExportScale * m_unitScalingMatrix.getScale();
    }

    //FIXME moi pas aimer la signature mixe : certains arguments sont en dur et d'autres en param
    private static Points.Point3d getTransformed(Matrices.Mat4d matScale, Matrices.Mat4d matExport, double[] P) {
        // Applies the registration first and the unit scale second; a null matScale skips scaling,
        // which callers use for pure directions.
        Points.Point3d Pcorr = RvMatrixTransformation.getTransformed(new Points.Point3d(P), matExport);
        if ( matScale != null ) matScale.transform(Pcorr);
        return Pcorr;
    }

    private static Points.Point3d getTransformed(Matrices.Mat4d matScale, Matrices.Mat4d matExport, Point3 P) {
        Points.Point3d Pcorr = RvMatrixTransformation.getTransformed(P, matExport);
        if ( matScale != null ) matScale.transform(Pcorr);
        return Pcorr;
    }

    /**
     * Vector form of the same two-step transform; callers pass null for matScale when only the
     * direction matters.
     */
    private static Vectors.Vector3d getTransformed(Matrices.Mat4d matScale, Matrices.Mat4d matExport, Vector3 V) {
        Vectors.Vector3d Vcorr = RvMatrixTransformation.getTransformed(V, matExport);
        if ( matScale != null ) matScale.transform(Vcorr);
        return Vcorr;
    }

    private static List<Points.Point3d> getTransformed(Matrices.Mat4d matScale, Matrices.Mat4d matExport,
                                                       List<?> coords) {
        // The parser chosen for the list decides how each record is read into x, y, z; if no
        // parser fits the list, no points are returned.
        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(coords);

        if ( visitor == null ) {
            return null;
        }

        List<Points.Point3d> coordsT = new ArrayList<>(coords.size());
        double[] P = new double[3];
        for ( Object record : coords ) {
            // A single unreadable record makes the whole list null, not just shorter.
            if ( !visitor.test(record, P) ) {
                return null;
            } // Introduction d'un nouveau point a partir des coordonnees extraites
            // One coordinate buffer is refilled for each record and turned into a new transformed
            // point.
            coordsT.add(getTransformed(matScale, matExport, P));
        }

        return coordsT;
    }

    private ModelData_SceneGraphElement convertCircularTorus(
            final RvCircularTorusItem torusItem, final ModelData_Appearance parentAppearance) {

        // While this flag is true the torus is meshed, and the analytic construction below does
        // not run.
        boolean bConvertAsMesh = true;

        if ( bConvertAsMesh ) {
            return convertAsMesh(torusItem, parentAppearance);
        }

        // Combined matrix: the torus's own placement first, then the registration.
        final Matrices.Mat4d matrix = RvMatrixTransformation.prod(m_matExport, torusItem.getTransformationMatrixByRef());
        Points.Point3d p = new Points.Point3d();
        p = getTransformed(m_unitScalingMatrix, matrix, p);

        // Example: inside radius 1 and outside radius 3 give a generating circle of radius 1
        // centred at x = 2 in the torus's local frame.
        double circleRadius = (torusItem.getRadiusOutside(false) - torusItem.getRadiusInside(false)) / 2;
        double insideRadius = torusItem.getRadiusInside(false);

        Vectors.Vector3d dirZ;

        // Creation de la courbe generatrice du tore
        Points.Point3d centreCercle = new Points.Point3d(insideRadius + circleRadius, 0, 0);
        centreCercle = getTransformed(m_unitScalingMatrix, matrix, centreCercle);
        ModelData_Point circleCenterLocation = GeometryUtils.pointToCadexModel(centreCercle);

        // Columns 1 and 2 of the combined matrix are the torus's local Y and Z axes in export
        // space.
        Vectors.Vector3d dirY = new Vectors.Vector3d(matrix.m01, matrix.m11, matrix.m21);
        dirZ = new Vectors.Vector3d(matrix.m02, matrix.m12, matrix.m22);

        double scaledRadius = getTransformed(circleRadius);
        ModelData_Axis2Placement axeY =
                new ModelData_Axis2Placement(
                        circleCenterLocation, GeometryUtils.toCadexModel(dirY), GeometryUtils.toCadexModel(dirZ));
        // The generating circle lies in the plane that contains the local Z axis, placed by its
        // centre, local Y and local Z.
        ModelData_Curve theCircle1 = new ModelData_Circle(axeY, scaledRadius);

        ModelData_Point theRotationCenter = GeometryUtils.pointToCadexModel(p);
        ModelData_Direction theNormal = GeometryUtils.toCadexModel(dirZ);
        // Revolving that circle about local Z through the transformed origin gives the full torus
        // surface.
        ModelData_SurfaceOfRevolution surf = new ModelData_SurfaceOfRevolution(theCircle1, theRotationCenter, theNormal);

        // The angle is passed to Math.cos and Math.sin, so it is used in radians; the second
        // circle is the generating circle turned by this angle about local Z.
        float rotation = torusItem.angle();
        // Creation du deuxieme cercle
        centreCercle = new Points.Point3d(
                (insideRadius + circleRadius) * Math.cos(rotation), (insideRadius + circleRadius) * Math.sin(rotation), 0);
        centreCercle = getTransformed(m_unitScalingMatrix, matrix, centreCercle);
        Vectors.Vector3d dirAngle = new Vectors.Vector3d(-Math.sin(rotation), Math.cos(rotation), 0.);
        // The tangent direction at the end angle is transformed without unit scaling, because only
        // its direction is used.
        dirAngle = getTransformed(null, matrix, dirAngle);

        circleCenterLocation = GeometryUtils.pointToCadexModel(centreCercle);
        ModelData_Axis2Placement axeY2 =
                new ModelData_Axis2Placement(
                        circleCenterLocation, GeometryUtils.toCadexModel(dirAngle), GeometryUtils.toCadexModel(dirZ));
        ModelData_Curve theCircle2 = new ModelData_Circle(axeY2, scaledRadius);

        // The face is bounded by the start and end circles, so that it covers only the swept
        // angle.
        ModelData_Face face = new ModelData_Face(surf, false);
        face.Append(new ModelData_Wire(new ModelData_Edge(theCircle1)));
        face.Append(new ModelData_Wire(new ModelData_Edge(theCircle2)));

        ModelData_Part part = wrapShapeIntoPart(torusItem.getName(), face);
        part.SetAppearance(parentAppearance);
        return part;
    }

    private ModelData_SceneGraphElement convertCylinder(
            final RvGenericCylinderItem cylinderItem, final ModelData_Appearance parentAppearance) {
        // Centre of the cylinder's first end (index 0) in export millimetres; the axis is
        // transformed without unit scale because only its direction is used.
        final Points.Point3d c1 =
                getTransformed(m_unitScalingMatrix, m_matExport, cylinderItem.getCenter_double(0, false));
        Vectors.Vector3d axis = getTransformed(null, m_matExport, cylinderItem.getAxis_double(false));

        RvCartesianSystem system = new RvCartesianSystem();
        system.setOrigin(c1);
        // The cartesian system is used only to get an X axis perpendicular to the cylinder axis,
        // which the placement needs as its reference direction.
        system.setVerticalAxis(axis, true);
        Vectors.Vector3d refAxis = system.axisX_double();

        ModelData_Point theLocation = GeometryUtils.pointToCadexModel(c1);
        ModelData_Direction theDirection = GeometryUtils.toCadexModel(axis);
        ModelData_Direction theRefDirection = GeometryUtils.toCadexModel(refAxis);
        ModelData_Axis2Placement theAxis = new ModelData_Axis2Placement(theLocation, theDirection, theRefDirection);

        // The radius is half the diameter, with the scalar scaling applied after halving.
        double radius = getTransformed(0.5 * cylinderItem.getDiameter(false));
        double axisLength = getTransformed(cylinderItem.getHeight(false));

        ModelData_Solid cyl = ModelAlgo_TopoPrimitives.CreateCylinder(theAxis, radius, axisLength);

        ModelData_Part part = wrapShapeIntoPart(cylinderItem.getName(), cyl);
        if ( part != null ) {
            part.SetAppearance(parentAppearance);
        }
        return part;
    }

    private ModelData_SceneGraphElement convertLine(final RvLineItem gsitem, final ModelData_Appearance parentAppearance) {

        // An extruded polygon is exported as a box only when its base is a rectangle; otherwise
        // null sends convert to the mesh fallback.
        if ( gsitem instanceof RvGenericExtrudedPolygonItem ) {
            RvGenericExtrudedPolygonItem extr = (RvGenericExtrudedPolygonItem) gsitem;
            if ( !extr.isRectangle() ) {
                // todo log ("L'extrusion n'est pas un rectangle: tracé impossible");
                return null;
            }

            // Calcul des tailles du rectangle a partir du quadrilatereVirtuel
            Vectors.Vector3d aX = new Vectors.Vector3d(
                    RvUtilGeom.vecteur(extr.getCopyCalculatedVertex(0, false), extr.getCopyCalculatedVertex(1, false)));
            aX = getTransformed(m_unitScalingMatrix, m_matExport, aX);
            double theDx = aX.length();

            // Depth comes from the edge from vertex 0 to vertex 3, next to vertex 0 on the other
            // side.
            Vectors.Vector3d aY = new Vectors.Vector3d(
                        RvUtilGeom.vecteur(extr.getCopyCalculatedVertex(0, false), extr.getCopyCalculatedVertex(3, false)));
            aY = getTransformed(m_unitScalingMatrix, m_matExport, aY);
            double theDy = aY.length();

            RvCartesianSystem system = new RvCartesianSystem();
            // The X and Z axes are derived from the two edge vectors, and Z then becomes the box's
            // extrusion direction.
            system.setAxis(aX, aY, true, true);
            ModelData_Direction theAxisX = GeometryUtils.toCadexModel(system.axisX_double());
            ModelData_Direction theAxisZ = GeometryUtils.toCadexModel(system.axisZ_double());

            // Vertex 0 is the box corner from which width, depth and height extend.
            Points.Point3d pivot = new Points.Point3d(extr.getCopyCalculatedVertex(0, false));
            pivot = getTransformed(m_unitScalingMatrix, m_matExport, pivot);
            double theDz = getTransformed(extr.getHeight(false));

            ModelData_Point theLocation = GeometryUtils.pointToCadexModel(pivot);
            ModelData_Axis2Placement theAxis = new ModelData_Axis2Placement(theLocation, theAxisZ, theAxisX);

            ModelData_Solid box = ModelAlgo_TopoPrimitives.CreateBox(theAxis, theDx, theDy, theDz);
            ModelData_Part part = wrapShapeIntoPart(gsitem.getName(), box);
            part.SetAppearance(parentAppearance);
            return part;
        } else if ( !gsitem.isRectangle() && !gsitem.isSurface() ) {
            List<Points.Point3d> vertices =
                    getTransformed(m_unitScalingMatrix, m_matExport, gsitem.getCopyCalculatedVertices(false));
            // Open polyline: the last vertex is not joined back to the first.
            ModelData_Part part = createPolyline(gsitem.getName(), vertices, false);
            part.SetAppearance(parentAppearance);
            return part;
        }

        return null;
    }

    /**
     * Tube exporte comme assemblage de ses sous-elements.
     */
    private ModelData_SceneGraphElement convertTube(final RvGenericTubeItem gsitem, final ModelData_Appearance parentAppearance) {
        // The tube becomes an assembly named after it; each sub-item goes through convert with the
        // tube's appearance, and null results are dropped.
        ModelData_Assembly assembly = new ModelData_Assembly(new Base_UTF16String(gsitem.getName()));
        for (Iterator<RvDEItem> itrItems = gsitem.iterator(); itrItems.hasNext(); ) {
            RvDEItem subItem = itrItems.next();
            ModelData_SceneGraphElement subPart = convert(subItem, parentAppearance);
            if ( subPart != null )
                assembly.AddInstance(subPart);
        }
        return assembly;
    }

    /**
     * Platine d'ancrage
     */
    private ModelData_SceneGraphElement convertPlatineAncrage(final RvPlatineAncrageItem gsitem,
                                                              final ModelData_Appearance parentAppearance) {

        // The calculated system (index 1) is preferred over the theoretical one; with neither, no
        // part is produced.
        RvCartesianSystem cs = gsitem.getCalculatedCartesian(1);
        if ( cs == null )
            cs = gsitem.getTheoricCartesian();
        if ( cs == null )
            return null;

        double hU = (0.5 * gsitem.theoricLengthU());
        double hV = (0.5 * gsitem.theoricLengthV());
        // Builds a thin slab centred on the system origin, 0.0001 thick just below the plane.
        // Example: lengths 2 and 1 give a 2 by 1 rectangle from (-1,-0.5) to (1,0.5).
        RvGenericBoxItem box = RvGenericBoxItem.createBox(cs, gsitem.getRelatedProject(),
                -hU, -hV, -0.0001, hU, hV, 0., gsitem.getUniqueReference(),
                0.0F, false, false, false, false, false);
        if ( box == null )
            return null;

        Color col = getColorByCompliance(gsitem);
        // The compliance colour replaces the inherited appearance for this part.
        ModelData_SceneGraphElement part = convertBox(box, AppearanceTools.createAppearance(col));

        ModelData_PropertyTable properties = getAsProperTyTable(gsitem.getExportProperties(null));
        if (properties != null)
            part.AddProperties(properties);

        return part;
    }

    /**
     * Returns null for a null or empty list, so callers add properties only when there are some.
     */
    private ModelData_PropertyTable getAsProperTyTable(List<Pair<String,String>> interopProperties) {
        if (RvUtil.isNullOrEmpty(interopProperties))
            return null;

        ModelData_PropertyTable properties = new ModelData_PropertyTable();
        properties.SetName(new Base_UTF16String(propertiesTableName));
        for ( Pair<String,String> prop : interopProperties ) {
            // Each key/value pair becomes one entry of the table.
            properties.Add(new Base_UTF16String(prop.getKey()), new Base_UTF16String(prop.getValue()));
        }

        return properties;
    }

    private ModelData_SceneGraphElement convertSleeve(final RvSleeveItem gsitem,
                                                              final ModelData_Appearance parentAppearance) {
        // Only side P builds the sleeve; side R returns the sentinel so that the pair is exported
        // once, from side P.
        if ( ! gsitem.isSideP() ) {
            // Ne traite pas le manchon depuis son cote R, sera traite depuis le cote P du manchon vis-a-vis
            return new ModelData_Assembly(new Base_UTF16String(ITEMNAME_TOBEIGNORED));
        }

        // The sleeve assembly is named by unique reference and holds the P section, the cone body
        // and the section of the coupled sleeve.
        ModelData_Assembly assembly = new ModelData_Assembly(new Base_UTF16String(gsitem.getUniqueReference()));

        // BODY properties go on the assembly and, further down, on the cone part as well.
        ModelData_PropertyTable propertiesBody = getAsProperTyTable(gsitem.getExportProperties("BODY"));
        if ( propertiesBody != null )
            assembly.AddProperties(propertiesBody);

        ModelData_SceneGraphElement diskpart;
        diskpart = getSleeveSection(gsitem);
        if (diskpart != null) {
            assembly.AddInstance(diskpart);

            ModelData_PropertyTable propertiesDiskP = getAsProperTyTable(gsitem.getExportProperties("P"));
            if (propertiesDiskP != null)
                diskpart.AddProperties(propertiesDiskP);
        }

        // The cone between the two faces gets the registration folded into its transform before
        // meshing, the same way convertAsMesh does it for items.
        RvPrimIndexedMesh meshPrim = gsitem.getMeshedConeBetweenFaces();
        if (meshPrim != null) {
            meshPrim.setTransformationMatrix(RvMatrixTransformation.prod(m_matExport, meshPrim.getTransformMatrix()));

            ModelData_SceneGraphElement conepart = convertAsMesh(meshPrim, gsitem.getUniqueReference(),
                    AppearanceTools.createAppearance(getSleeveBodyColor(gsitem)));
            if ( conepart != null )
                assembly.AddInstance(conepart);

            if ( conepart != null && propertiesBody != null )
                conepart.AddProperties(propertiesBody);
        }

        // If the coupled element is not a sleeve, the assembly holds only this sleeve's section
        // and body.
        RvElementGCItem coupledElem = RvDUS.getCoupledElement(gsitem);
        if ( !(coupledElem instanceof RvSleeveItem) )
            return assembly;
        RvSleeveItem sleeveOther = (RvSleeveItem) coupledElem;

        diskpart = getSleeveSection(sleeveOther);
        if (diskpart != null) {
            assembly.AddInstance(diskpart);

            // The coupled sleeve's section gets the RP properties of this sleeve, not properties
            // taken from the other sleeve.
            ModelData_PropertyTable propertiesDiskRP = getAsProperTyTable(gsitem.getExportProperties("RP"));
            if (propertiesDiskRP != null)
                diskpart.AddProperties(propertiesDiskRP);
        }

        return assembly;
    }

    /**
     * Electrode de terre
     */
    private ModelData_SceneGraphElement convertEarthingTerminal(final RvEarthingTerminalItem gsitem,
                                                              final ModelData_Appearance parentAppearance) {

        // Same choice of frame as for the anchor plate: calculated system first, then the
        // theoretical one.
        RvCartesianSystem cs = gsitem.getCalculatedCartesian(1);
        if ( cs == null )
            cs = gsitem.getTheoricCartesian();
        if ( cs == null )
            return null;

        RvSphereItem sphere = new RvSphereItem( null, gsitem.getRelatedProject() );

        // The terminal is shown as a sphere of radius 0.05 in item units at the system origin;
        // convertSphere scales that radius like any other length.
        double r = 0.05;
        sphere.setRadius_DUM( r, false );
        sphere.setCenter_raw( cs.origin(), false );
        sphere.name(  gsitem.getUniqueReference(), false );
        // The temporary sphere is completed before conversion so that convertSphere can read its
        // centre and radius.
        sphere.doneCreating_DUM();


        Color col = getColorByCompliance(gsitem);
        ModelData_SceneGraphElement part = convertSphere(sphere, AppearanceTools.createAppearance(col));

        ModelData_PropertyTable properties = getAsProperTyTable(gsitem.getExportProperties(null));
        if (properties != null)
            part.AddProperties(properties);

        return part;
    }

    /**
     * Maps isAllCompliant to a colour: +1 is green, 0 is red, and any other value, such as -1, is
     * yellow.
     */
    private static Color getColorByCompliance(RvElementGCItem gsitem) {
        int complianceStatus = gsitem.isAllCompliant(true);
        return complianceStatus == +1 ? Color.GREEN : (complianceStatus == 0 ? Color.RED : Color.YELLOW);
    }

    /**
     * Returns light gray for every sleeve, whatever the item.
     */
    private static Color getSleeveBodyColor(RvSleeveItem gsitem) {
        return Color.LIGHT_GRAY;
    }

    private ModelData_SceneGraphElement getSleeveSection(@NotNull RvSleeveItem gsitem) {
        Color col = getColorByCompliance(gsitem);

        ModelData_SceneGraphElement diskpart = null;

        // With SLEEVEFACE_ALWAYSFILLED true, a section is built for both sides; the test on
        // isSideP matters only when the flag is false.
        if ( SLEEVEFACE_ALWAYSFILLED || gsitem.isSideP() ) {
            boolean exportFaceAsSolidMesh = true;
            // While this flag is true the section is a filled mesh; the polyline branch below does
            // not run.
            if ( exportFaceAsSolidMesh ) {
                RvPrimIndexedMesh sectionMesh = gsitem.getBodyPrim();
                // The registration is folded into the body mesh's transform before meshing, so
                // only unit scaling is left for createMesh.
                sectionMesh.setTransformationMatrix(
                        RvMatrixTransformation.prod(m_matExport, sectionMesh.getTransformMatrix()));
                diskpart = convertAsMesh(sectionMesh, gsitem.getName(), AppearanceTools.createAppearance(col));
            } else {
                List<Points.Point3d> vertices = getTransformed(m_unitScalingMatrix, m_matExport, gsitem.getTheoricRepresentation());
                diskpart = createPolyline(gsitem.getName(), vertices, false);
                diskpart.SetAppearance(AppearanceTools.createAppearance(col));
            }
        }
        return diskpart;
    }

    /**
     * Builds a box from a U axis, a normal N and a corner. The axes only set directions, and the
     * three lengths are scaled as scalars.
     */
    private ModelData_Solid createBox(Vector3 axisU, Vector3 axisV, Vector3 axisN, Point3 pivot,
                                      double lengthU, double lengthV, double height) {
        Vectors.Vector3d aX = getTransformed(m_unitScalingMatrix, m_matExport, axisU);
        Vectors.Vector3d aZ = getTransformed(m_unitScalingMatrix, m_matExport, axisN);

        Points.Point3d pivotCorr = getTransformed(m_unitScalingMatrix, m_matExport, pivot);
        ModelData_Direction theAxisX = GeometryUtils.toCadexModel(aX);
        ModelData_Direction theAxisZ = GeometryUtils.toCadexModel(aZ);
        ModelData_Point theLocation = GeometryUtils.pointToCadexModel(pivotCorr);
        // The placement takes N as the main (height) direction and U as the reference X direction.
        ModelData_Axis2Placement theAxis = new ModelData_Axis2Placement(theLocation, theAxisZ, theAxisX);

        return ModelAlgo_TopoPrimitives.CreateBox(
                theAxis, getTransformed(lengthU), getTransformed(lengthV), getTransformed(height));
    }

    private ModelData_SceneGraphElement convertBox(final RvGenericBoxItem gsitem, final ModelData_Appearance parentAppearance) {
        // Vertex 3 of the box is used as the corner from which the U, V and height lengths extend.
        ModelData_Solid box = createBox(gsitem.getAxisU(false), gsitem.getAxisV(false), gsitem.getAxis(false),
                gsitem.getCopyVertex(3, false),
                gsitem.getDimensionU(false), gsitem.getDimensionV(false), gsitem.getHeight(false));
        ModelData_Part part = wrapShapeIntoPart(gsitem.getName(), box);
        part.SetAppearance(parentAppearance);
        return part;
    }

    /** Fill downport-tree from one element
     */
    protected ModelData_SceneGraphElement convert(final RvDEItem gsitem, final ModelData_Appearance parentAppearance) {
        // Items without a related project are logged and return null, so the caller reports them
        // as skipped.
        if (gsitem.getRelatedProject() == null) {
            Rvlog.logger.error(
                    new StringBuilder("Unable to convert item ").append(gsitem.name() != null ? gsitem.name() : "")
                            .append(" (related project is null)").toString());
            return null; //Model object it not initialized i.e. the object is obsolete
        }

        // The checks run in order and the first match returns, so the special types are settled
        // before the generic line and box handling below.
        if (gsitem instanceof RvGenericTubeItem) {
            return convertTube((RvGenericTubeItem) gsitem, parentAppearance);
        }

        // MeshItem beneficie de l'indexation du maillage. On tente de fournir le maillage
        if (gsitem instanceof RvMeshItem) {
            return convertAsMesh(gsitem, parentAppearance);
        }

        if (gsitem instanceof RvCircularTorusItem) {
            return convertCircularTorus((RvCircularTorusItem) gsitem, parentAppearance);
        }

        if (gsitem instanceof RvSphereItem) {
            return convertSphere((RvSphereItem) gsitem, parentAppearance);
        }

        if (gsitem instanceof RvGenericCylinderItem) {
            return convertCylinder((RvGenericCylinderItem) gsitem, parentAppearance);
        }

        if (gsitem instanceof RvPlatineAncrageItem) {
            return convertPlatineAncrage((RvPlatineAncrageItem) gsitem, parentAppearance);
        }

        if (gsitem instanceof RvSleeveItem) {
            return convertSleeve((RvSleeveItem) gsitem, parentAppearance);
        }

        if (gsitem instanceof RvEarthingTerminalItem) {
            return convertEarthingTerminal((RvEarthingTerminalItem) gsitem, parentAppearance);
        }

        ModelData_SceneGraphElement ret = null;

        // Differents types de primitives tentes
        if (gsitem instanceof RvLineItem)
            ret = convertLine((RvLineItem) gsitem, parentAppearance);

        if (gsitem instanceof RvGenericBoxItem)
            ret = convertBox((RvGenericBoxItem) gsitem, parentAppearance);

        // Any item without a B-rep result falls back to its mesh, which may itself be null when
        // the item has no indexed groups.
        if ( ret == null ) {
            // Primitive indexee mal reconnue, on tente avec le maillage
            return convertAsMesh(gsitem, parentAppearance);
        }

        return ret;
    }

    /**
     * Builds a wire of straight edges. Open: 4 vertices give 3 edges. Closed: 4 vertices give 4
     * edges, the last running from vertex 3 back to vertex 0 through i % size.
     */
    private static ModelData_Part createPolyline(String name, List<Points.Point3d> vertices, boolean bJointLesDeuxBouts) {
        ModelData_Edge line;
        ModelData_Wire currentWire = null;
        int size = vertices.size();
        int nbSegments = size + (bJointLesDeuxBouts ? 1 : 0);

        for (int i = 1; i < nbSegments; i++) {
            Points.Point3d vertexA = vertices.get(i - 1);
            Points.Point3d vertexB = vertices.get((i % size));
            Vectors.Vector3d direction = RvUtilGeom.vecteur(vertexA, vertexB);
            // Each edge is a line from vertex A along the unit direction to B, bounded by the two
            // vertices.
            direction.normalize();
            ModelData_Point pA = GeometryUtils.pointToCadexModel(vertexA);
            ModelData_Point pB = GeometryUtils.pointToCadexModel(vertexB);
            ModelData_Direction theDirection = new ModelData_Direction(direction.x, direction.y, direction.z);
            ModelData_Vertex vA = new ModelData_Vertex(pA);
            ModelData_Vertex vB = new ModelData_Vertex(pB);
            ModelData_Line theCurve = new ModelData_Line(pA, theDirection);
            line = new ModelData_Edge(theCurve, vA, vB);
            // The first edge starts the wire and later edges are appended in vertex order.
            if (currentWire == null) {
                currentWire = new ModelData_Wire(line);
            } else {
                currentWire.Append(line);
            }
        }
        return wrapShapeIntoPart(name, currentWire);
    }

    /**
     * Mesh shapes are wrapped in a poly representation, and B-rep shapes are wrapped by
     * wrapShapeIntoPart.
     */
    private static ModelData_Part wrapMeshIntoPart(String name, ModelData_PolyShape theMesh) {
        ModelData_PolyRepresentation rep = new ModelData_PolyRepresentation(theMesh);
        return repToPart(name, rep);
    }

    private static ModelData_Part wrapShapeIntoPart(String name, ModelData_Shape shape) {
        ModelData_BRepRepresentation aRep = new ModelData_BRepRepresentation(shape);
        return repToPart(name, aRep);
    }

    /**
     * Every part gets exactly one representation and the given name.
     */
    private static ModelData_Part repToPart(String name, ModelData_Representation aRep) {
        return new ModelData_Part(aRep, new Base_UTF16String(name));
    }
}
