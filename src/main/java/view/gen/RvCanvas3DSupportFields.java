/*
 * Holds a snapshot of a 3D view's camera: either a perspective frustum or a parallel look-at
 * frame, plus clip distances, canvas size in pixels and image-plane extents. It converts between
 * pixel positions and 3D points through it. The initializers fill every field either from a live
 * canvas or from explicit values. The conversions then pass through a centered (u, v) image-plane
 * coordinate scaled by lengthU and lengthV, and move points between the stored project's data
 * system and the common system with data2Common and common2Data. Picking gathers the model octrees
 * of loaded projects and hands this object to each of them, and a pick-sized instance can be
 * derived around a mouse position. Screen-size estimates for bounding boxes drive the visibility
 * test at the end.
 */
package view.gen;

import algo.octree.RvModel3DOctree;
import algo.primitives.RvFrustum;

import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import octree.IRvOctreeComponent;
import octree.RvOrthographicNodeScorer;
import org.jogamp.java3d.View;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.picking.RvPickPointInfo;

public class RvCanvas3DSupportFields {
    /**
     * Depth along the local -Z axis at which get2DTo3DPoint places a parallel-projection pixel
     * point in front of the look-at origin.
     */
    public static final double parallelProjectionTowardsZ = 10.0;

    //for perspective
    private RvFrustum frustum;
    //for parallel
    private RvCartesianSystem cartLookAt;
    /**
     * Image-plane extents in world units. For parallel views they are pixelSize times width and
     * height; for perspective views they are the image plate size at 1 m. Pixel mapping and
     * pixelSizeAt1Meter divide by them.
     */
    private double lengthU, lengthV;

    private int width;

    public int getWidth() { return width; }

    private int height;

    public int getHeight() { return height; }

    private String name;

    public String name() {
        return name != null ? name : "";
    }

    /**
     * World size of one pixel on the plane at 1 m, e.g. lengthU 2.0 over width 800 gives 0.0025.
     * For parallel views this gives back the pixelSize passed to initializeParallel.
     */
    private double pixelSizeAt1Meter() {
        return lengthU / width;
    }

    //1 = perspective, 0 = orthographic
    private int projectionPolicy = View.PERSPECTIVE_PROJECTION;
    /**
     * In parallel mode get3DTo2DPoint rejects points whose local z falls outside
     * [-backClipDistance, -frontClipDistance].
     */
    private double frontClipDistance, backClipDistance;

    private IRvProject project;

    public boolean isPerspective() {
        if (projectionPolicy == View.PERSPECTIVE_PROJECTION) {
            return true;
        }
        return false;
    }

    public boolean isOrthographic() {
        if (projectionPolicy == View.PARALLEL_PROJECTION) {
            return true;
        }
        return false;
    }

    /**
     * Reads the projection mode, sizes and camera from the canvas through initializeFromCanvas, so
     * the snapshot does not change when the canvas later moves.
     */
    public RvCanvas3DSupportFields(@NotNull RvCanvas3D canvas, IRvProject project) {
        initializeFromCanvas(canvas, project);
    }

    public RvCanvas3DSupportFields(
            IRvProject proj,
            double frontClipD, double backClipD,
            int w, int h,
            RvCartesianSystem cartesian,
            double pixelSize) {
        initializeParallel(proj, frontClipD, backClipD, w, h, cartesian, pixelSize);
    }

    public RvCanvas3DSupportFields(
            IRvProject proj,
            double frontClipD, double backClipD,
            int w, int h,
            Mat4d parallelLookAtInProjDataSys,
            double pixelSize) {
        initializeParallel(proj, frontClipD, backClipD, w, h, parallelLookAtInProjDataSys, pixelSize);
    }

    public RvCanvas3DSupportFields(
            IRvProject proj,
            double frontClipD, double backClipD, int w,
            RvFrustum perspectiveFrustum) {
        initializePerspective(proj, frontClipD, backClipD, w, perspectiveFrustum);
    }

    /**
     * This only checks that a frustum or a look-at system was ever set. The parallel initializers
     * clear the frustum; the perspective initializer keeps the look-at system.
     */
    public boolean isValid() {
        if (frustum == null && cartLookAt == null) {
            return false;
        }
        return true;
    }

    public void initializeParallel(
            IRvProject proj,
            double frontClipD, double backClipD, int w, int h,
            RvCartesianSystem cartesian,
            double pixelSize) {
        this.frontClipDistance = frontClipD;
        this.backClipDistance = backClipD;

        this.project = proj;

        this.width = w;
        this.height = h;
        this.projectionPolicy = View.PARALLEL_PROJECTION;

        this.cartLookAt = new RvCartesianSystem(cartesian);
        // Clearing the frustum matters: getEye, getDirection and nbBoundingPixelsOnScreen test
        // frustum != null to choose the perspective branch, whatever projectionPolicy says.
        this.frustum = null;
        // Extents follow from the pixel size, e.g. pixelSize 0.01 with 400 by 300 pixels gives
        // lengthU 4.0 and lengthV 3.0.
        this.lengthU = pixelSize * width;
        this.lengthV = pixelSize * height;
    }

    public void initializeParallel(
            IRvProject proj,
            double frontClipD, double backClipD, int w, int h,
            Mat4d parallelLookAtInProjDataSys,
            double pixelSize) {
        this.frontClipDistance = frontClipD;
        this.backClipDistance = backClipD;

        this.project = proj;

        this.width = w;
        this.height = h;
        this.projectionPolicy = View.PARALLEL_PROJECTION;

        this.cartLookAt = new RvCartesianSystem(parallelLookAtInProjDataSys);
        this.frustum = null;
        this.lengthU = pixelSize * width;
        this.lengthV = pixelSize * height;
    }

    public void initializePerspective(
            IRvProject proj,
            double frontClipD, double backClipD, int w,
            RvFrustum perspectiveFrustumInProjDataSys) {
        this.frustum = perspectiveFrustumInProjDataSys;

        this.frontClipDistance = frontClipD;
        this.backClipDistance = backClipD;
        this.project = proj;

        this.width = w;
        // Height is derived from the frustum's aspect ratio and truncated, e.g. w 800 and aspect
        // 1.6 give 500. Without a frustum the height stays 0.
        this.height = frustum != null ? (int) (w / frustum.aspectRatio()) : 0;
        this.projectionPolicy = View.PERSPECTIVE_PROJECTION;

        RvBoundingBox2D ip = frustum != null ? frustum.getImagePlateAt1m() : null;
        // Extents come from the frustum's image plate at 1 m and stay 0.0 when that plate is
        // missing or not valid.
        this.lengthU = RvBoundingBox2D.isValid(ip) ? ip.lengthX() : 0.0;
        this.lengthV = RvBoundingBox2D.isValid(ip) ? ip.lengthY() : 0.0;
    }

    public void initializeFromCanvas(@NotNull RvCanvas3D canvas, IRvProject proj) {
        this.name = canvas.customName();
        // Any policy other than parallel takes the perspective path.
        switch (canvas.getProjectionPolicy()) {
            case View.PARALLEL_PROJECTION:
                //get the real size of a pixel at 1m
                int hh = (int) (0.5 * canvas.getHeight());
                Point3d P1 = canvas.get2DTo3DPoint(0, hh);
                Point3d P2 = canvas.get2DTo3DPoint(canvas.getWidth(), hh);
                double lengthU = RvUtilGeom.distance(P1, P2);
                double pixelSize = lengthU / canvas.getWidth();
                initializeParallel(proj, canvas.frontClipDistance(), canvas.backClipDistance(),
                        canvas.getWidth(), canvas.getHeight(),
                        canvas.getLookAt(proj),
                        pixelSize);
                break;
            default:
                initializePerspective(proj, canvas.frontClipDistance(), canvas.backClipDistance(),
                        canvas.getWidth(), canvas.createFrustum(proj));
                break;
        }
    }

    /**
     * A perspective view uses the frustum eye; a parallel view uses the look-at origin. Null is
     * returned only when neither was set.
     */
    public Point3d getEye() { //in project data system
        if (frustum != null) {
            return frustum.getEye();
        }
        if (cartLookAt == null) {
            return null;
        }
        return cartLookAt.getOrigin(); //the origin of a roughly parallel frustum is its eye
    }

    /**
     * Returns the eye moved into another project's data system, or into the common system when
     * that project is null.
     */
    public Point3d getCameraCoordinates(IRvProject inThisProjectDataSystem) {
        Point3d eye = getEye();
        if (eye == null) {
            return null;
        }

        if (inThisProjectDataSystem != null) {
            return RvProjectManager.getPoint(eye, project, inThisProjectDataSystem);
        }

        return IRvProject.data2Common(eye, project);
    }

    /**
     * For parallel views the viewing direction is the negated local Z axis, matching the -Z offset
     * used in get2DTo3DPoint.
     */
    public Vector3d getDirection() { //in project data system
        if (frustum != null) {
            return frustum.getDirection();
        }

        if (cartLookAt != null) {
            Vector3d dir = new Vector3d(cartLookAt.axisZ_double());
            dir.negate();
            return dir;
        }

        return null;
    }

    /**
     * Parallel rays all share the view direction, while perspective rays run from the eye to the
     * clicked point, both in the common system. A missing or zero-length result falls back to (0,
     * 0, -1).
     */
    public Vector3d getClickedDirection(Point3d coordInCommon) {
        Vector3d clickedDirectionInCommon = null;

        switch (projectionPolicy) {
            case View.PARALLEL_PROJECTION:
                clickedDirectionInCommon = IRvProject.data2Common(getDirection(), project);
                break;
            default:
                Point3d eyeInCommon = getCameraCoordinates(null); //in common system
                clickedDirectionInCommon = RvUtilGeom.vecteur(eyeInCommon, coordInCommon);
                break;
        }

        if (clickedDirectionInCommon != null && clickedDirectionInCommon.lengthSquared() > 0.0) {
            clickedDirectionInCommon.normalize();
        } else {
            if (clickedDirectionInCommon == null) {
                clickedDirectionInCommon = new Vector3d();
            }
            clickedDirectionInCommon.set(0.0f, 0.0f, -1.0f);
        }

        return clickedDirectionInCommon;
    }

    public Vector3d getClickedDirection(int pixelPosX, int pixelPosY, IRvProject inThisProjectDataSystem) {
        // The clicked point is first built in the common system and the direction is converted to
        // the requested data system only at the end.
        Vector3d clickedDir = getClickedDirection(get2DTo3DPoint(pixelPosX, pixelPosY));
        return IRvProject.common2Data(clickedDir, inThisProjectDataSystem);
    }

    public Point3d getMousePointAt(int pixelPosX, int pixelPosY, IRvProject inThisProjectDataSystem) {
        Point3d ptVW = get2DTo3DPoint(pixelPosX, pixelPosY);
        return IRvProject.common2Data(ptVW, inThisProjectDataSystem);
    }

    /**
     * Maps a pixel's center to coordinates centered on the screen with v pointing up. With width 4
     * and lengthU 4, pixel 0 gives u -1.5 and pixel 3 gives u 1.5. v uses the same horizontal
     * pixel size, so pixels stay square.
     */
    public static Point2d getPixelToCartesianCentric(int pixelX, int pixelY, int width, double lengthU, double lengthV) {
        double pixSize = lengthU / width; //we must keep the ratio!

        //change coordinates in cartesian with origin located at the center of the screen
        double u = -0.5 * lengthU + 0.5 * pixSize + pixelX * pixSize; //pixelX box
        double v = 0.5 * lengthV - 0.5 * pixSize - pixelY * pixSize; //pixelY box

        return new Point2d(u, v);
    }

    public Point3d get2DTo3DPoint(int pixelX, int pixelY) {
        Point3d coordInCommon = null;//in the common group

        // Parallel mode needs cartLookAt and perspective mode needs the frustum, so the snapshot
        // must have been initialized for the current policy.
        Point2d uv = getPixelToCartesianCentric(pixelX, pixelY, width, lengthU, lengthV);

        double u = uv.x;
        double v = uv.y;

        switch (projectionPolicy) {
            case View.PARALLEL_PROJECTION:
                // The pixel lands on the local plane at z -parallelProjectionTowardsZ. Depth here
                // is arbitrary because all parallel rays share one direction.
                coordInCommon = cartLookAt.localToGlobal(u, v, -parallelProjectionTowardsZ);
                break;
            default:
                coordInCommon = frustum.fromUnitPlaneToData(new Point2d(u, v));
                break;
        }

        // Both branches yield data-system coordinates, which are converted once to the common
        // system.
        coordInCommon = IRvProject.data2Common(coordInCommon, project);

        return coordInCommon;
    }

    public Point2d get3DTo2DPoint(@NotNull Point3d P) {
        return get3DTo2DPoint(P.x, P.y, P.z);
    }

    public Point2d get3DTo2DPoint(double x, double y, double z) {
        //P is in common data system
        Point3d coordInData = IRvProject.common2Data(new Point3d(x, y, z), project);

        double u, v;
        switch (projectionPolicy) {
            case View.PARALLEL_PROJECTION:
                Point3d coord = cartLookAt.globalToLocal(coordInData); //coord should be invariant through a parallel traversal
                if (coord.z > -frontClipDistance || coord.z < -backClipDistance) {
                    return null; //the point is outside the clip range
                }
                u = coord.x;
                v = coord.y;
                break;
            default:
                Point2d coordUnit = frustum.fromDataToUnitPlane(coordInData);
                if (coordUnit == null) {
                    return null; //the point is outside the frustum
                }
                u = coordUnit.x;
                v = coordUnit.y;
                break;
        }

        // Scales back by the extents without the half-pixel offset of getPixelToCartesianCentric.
        // With u -1.5, lengthU 4 and width 4 this gives 0.5, the center of pixel 0. v is divided
        // by lengthV, not by the horizontal pixel size.
        double pixelX = (0.5 + u / lengthU) * width;
        double pixelY = (0.5 - v / lengthV) * height; //cartesian coordinate to box coordinate (pixel)

        return new Point2d(pixelX, pixelY);
    }

    /**
     * Fills the four caller-owned outputs. Both points are always set, but a direction keeps its
     * previous value when its conversion yields null.
     */
    public void getMouseInfoInDataSystem(
            int mouseX, int mouseY,
            int mousePosPivotX, int mousePosPivotY,
            IRvProject inThisProjectDataSystem,
            @NotNull Point3d mousePointAtInDataSys,
            @NotNull Point3d mousePivotPointAtInDataSys,
            @NotNull Vector3d mouseDirectionInDataSys,
            @NotNull Vector3d mouseDirectionPivotInDataSys) {
        int test = 0;

        //compute the clicked and pivot directions in common system
        Vector3d clickedDirection = getClickedDirection(mouseX, mouseY, null);
        Vector3d clickedDirectionPivot = getClickedDirection(mousePosPivotX, mousePosPivotY, null);

        //get the clicked and pivot points in thisProject data system
        mousePointAtInDataSys.set(getMousePointAt(mouseX, mouseY, inThisProjectDataSystem));
        mousePivotPointAtInDataSys.set(getMousePointAt(mousePosPivotX, mousePosPivotY, inThisProjectDataSystem));

        Point3d eyeInDataSys = getCameraCoordinates(inThisProjectDataSystem);

        switch (projectionPolicy) {
            case View.PARALLEL_PROJECTION:
                Vector3d dir = IRvProject.common2Data(clickedDirection, inThisProjectDataSystem);
                if (dir != null) {
                    mouseDirectionInDataSys.set(dir);
                }

                dir = IRvProject.common2Data(clickedDirectionPivot, inThisProjectDataSystem);
                if (dir != null) {
                    mouseDirectionPivotInDataSys.set(dir);
                }
                break;
            default:
                dir = RvUtilGeom.vecteurUnitaire(eyeInDataSys, mousePointAtInDataSys);
                if (dir != null) {
                    mouseDirectionInDataSys.set(dir);
                }

                dir = RvUtilGeom.vecteurUnitaire(eyeInDataSys, mousePivotPointAtInDataSys);
                if (dir != null) {
                    mouseDirectionPivotInDataSys.set(dir);
                }

                break;
        }
    }

    /**
     * Collects octrees only from loaded projects that have a group structure with a model octree,
     * then delegates.
     */
    public List<RvPickPointInfo> getPickResults(int mouseX, int mouseY, RvPanel panel,
                                                Predicate<IRvOctreeComponent> pickablePredicate, double pickToleranceInPixels,
                                                boolean bClosestOnly) {
        List<RvModel3DOctree> modelOctrees = new ArrayList<>();

        RvProjectManager projectManager = RvProjectManager.getCurrent();
        for (IRvProject proj : projectManager.getProjects()) {
            if (!proj.isLoaded()) {
                continue;
            }

            RvGroupStructure groupStructure = proj.getGroupStructure();
            RvModel3DOctree modelOctree = groupStructure != null ? groupStructure.getModel3DOctree() : null;
            if (modelOctree == null) {
                continue;
            }

            modelOctrees.add(modelOctree);
        }

        return getPickResults(mouseX, mouseY, panel, pickToleranceInPixels, pickablePredicate,
                modelOctrees, bClosestOnly);
    }

    /**
     * Results from every octree are concatenated in iteration order. Each octree gets its own
     * project's data-to-common matrix (null when it has no project) and a forced display depth
     * derived from the triangle limit.
     */
    private List<RvPickPointInfo> getPickResults(int mouseX, int mouseY, RvPanel panel,
                                                 double pickToleranceInPixels,
                                                 Predicate<IRvOctreeComponent> pickablePredicate,
                                                 List<RvModel3DOctree> modelOctrees, boolean bClosestOnly) {
        List<RvPickPointInfo> pickResultsInCommonSys = new ArrayList<>();

        // An empty or null octree list gives an empty, non-null result.
        if (RvUtil.isNullOrEmpty(modelOctrees)) {
            return pickResultsInCommonSys;
        }

        for (RvModel3DOctree modelOctree : modelOctrees) {
            if (modelOctree == null) {
                continue;
            }
            RvProject proj = modelOctree.getProject();

            int forcedDisplayDepth = modelOctree.getForcedDisplayDepthThreshold(RvModel3DOctree.nbTrianglesMaxForceDisplay);

            Mat4d matDataToCommon = proj != null ? proj.getMatDataToCommon(false) : null;
            List<RvPickPointInfo> pickResultsThisProjectInCommonSys =
                    modelOctree.getPickResults(mouseX, mouseY, panel, this, pickablePredicate,
                            pickToleranceInPixels, forcedDisplayDepth, matDataToCommon, bClosestOnly);

            if (RvUtil.isNullOrEmpty(pickResultsThisProjectInCommonSys)) {
                continue;
            }

            pickResultsInCommonSys.addAll(pickResultsThisProjectInCommonSys);
        }

        return pickResultsInCommonSys;
    }

    /**
     * Builds a view only a few pixels wide around the mouse so pick tests can reuse the visibility
     * logic. w is the truncated tolerance but at least 1, e.g. 5.7 gives 5 and 0.3 gives 1.
     */
    public RvCanvas3DSupportFields getPickCanvas3DSupportFields(
            int mouseX, int mouseY,
            IRvProject inThisProject,
            double pickToleranceInPixels) {
        Point3d eyeInDataSys = getCameraCoordinates(inThisProject);
        Vector3d dirInDataSys = getClickedDirection(mouseX, mouseY, inThisProject);

        int w = (int) Math.max(pickToleranceInPixels, 1.0);
        double hw = 0.5 * pickToleranceInPixels;

        RvCanvas3DSupportFields supportFields = null;

        if (projectionPolicy == View.PARALLEL_PROJECTION) {
            Point3d mousePointAtInDataSys = new Point3d();
            Point3d mousePivotPointAtInDataSys = new Point3d();
            Vector3d mouseDirectionInDataSys = new Vector3d();
            Vector3d mouseDirectionPivotInDataSys = new Vector3d();
            // The pivot position (0, 0) is only a placeholder here; just the mouse point and
            // direction are used below.
            getMouseInfoInDataSystem(
                    mouseX, mouseY,
                    0, 0,
                    inThisProject,
                    mousePointAtInDataSys,
                    mousePivotPointAtInDataSys,
                    mouseDirectionInDataSys,
                    mouseDirectionPivotInDataSys);

            // The mouse point is projected with the eye and the mouse direction, and the result
            // becomes the new look-at origin. The old axes are kept, so the small window is
            // centered on the cursor.
            Point3d inter = RvUtilGeom.projectionSurPlan(mousePointAtInDataSys, eyeInDataSys,
                    mouseDirectionInDataSys, false);

            RvCartesianSystem newCartLookAt = new RvCartesianSystem(cartLookAt);
            newCartLookAt.setOrigin(inter);

            // Passing the current pixel size keeps one pixel the same world size, so the new
            // lengthU is pixelSize times w.
            supportFields = new RvCanvas3DSupportFields(project,
                    frontClipDistance, backClipDistance, w, w,
                    newCartLookAt, pixelSizeAt1Meter());
        } else {
            // Builds a frame at the eye whose vertical axis points back toward the viewer. Its Y
            // axis then serves as the up vector of the pick frustum.
            Vector3d towardsMe = new Vector3d(dirInDataSys);
            towardsMe.negate();

            RvCartesianSystem cartInDataSys = new RvCartesianSystem();
            cartInDataSys.setOrigin(eyeInDataSys);
            cartInDataSys.setVerticalAxis(towardsMe, true);

            //compute the angles for the pick cone
            //simplest approximation: rectangular cone
            double halfThetaX = Math.atan2(hw * pixelSizeAt1Meter(), 1.0);
            double halfThetaY = halfThetaX;

            RvFrustum frustum = new RvFrustum(eyeInDataSys, dirInDataSys, cartInDataSys.axisY_double(),
                    halfThetaX, halfThetaY,
                    frontClipDistance, backClipDistance);

            // Only the width is passed; the new height follows from the square frustum's aspect
            // ratio.
            supportFields = new RvCanvas3DSupportFields(project,
                    frontClipDistance, backClipDistance, w,
                    frustum);
        }

        return supportFields;
    }

    /**
     * Estimates how many pixels a box's bounding sphere spans on screen. 0 means it cannot be seen
     * or nothing is initialized, and Integer.MAX_VALUE means the camera is inside or overlapping
     * it.
     */
    public int nbBoundingPixelsOnScreen(RvBoundingBox bb, double boundingRadiusIfAvailable) {
        if (!RvBoundingBox.isValid(bb)) {
            return 0;
        }

        if (!isValid()) {
            return 0;
        }

        // A non-positive radius argument falls back to the box's own bounding radius.
        double boundingRadius = boundingRadiusIfAvailable > 0.0 ? boundingRadiusIfAvailable : bb.getBoundingRadius();

        if (frustum != null) {
            Point3d C = bb.center();
            boolean bIntersect = frustum.intersectsFrustum(C.x, C.y, C.z, boundingRadius);
            if (!bIntersect) {
                return 0;
            }

            Point3d eye = frustum.getEye();
            double distanceToCenter = RvUtilGeom.distance(C.x, C.y, C.z, eye.x, eye.y, eye.z);
            // An eye inside the sphere, within the geometry tolerance, counts as filling the
            // screen.
            if (distanceToCenter - boundingRadius < RvAlgoSettings.geometryTolerance) { //we are inside the sphere
                return Integer.MAX_VALUE;
            }

            Vector3d ray = frustum.getDirection();
            // The offset to the center is projected on the view direction, and adding or
            // subtracting the radius gives the nearest and farthest depths. Near-zero depths are
            // clamped to EPSILON so the divisions below stay finite.
            double compTowardsRay = RvUtilGeom.produitScalaire(C.x - eye.x, C.y - eye.y, C.z - eye.z, ray.x, ray.y, ray.z);
            double closestPossibleTowardsDistance = compTowardsRay - boundingRadius;
            if (Math.abs(closestPossibleTowardsDistance) < RvAlgoSettings.EPSILON) {
                closestPossibleTowardsDistance = RvAlgoSettings.EPSILON;
            }
            double farthestPossibleTowardsDistance = compTowardsRay + boundingRadius;
            if (Math.abs(farthestPossibleTowardsDistance) < RvAlgoSettings.EPSILON) {
                farthestPossibleTowardsDistance = RvAlgoSettings.EPSILON;
            }

            // Half the largest box extent over the nearest depth is a tangent, and doubling it
            // gives the size on the plane at 1 m. E.g. extent 2 at depth 10 gives 0.2, which is
            // 200 pixels at pixel size 0.001.
            double halfExtant = 0.5 * bb.lengthMax();
            double tanHalfThetaRelatedToClosest = halfExtant / closestPossibleTowardsDistance;
            double tanHalfThetaRelatedToFarthest = halfExtant / farthestPossibleTowardsDistance;
            //biggest because this is the max vision viewcone
            double biggestPossibleSizeProjectedAt1m = 2.0 * tanHalfThetaRelatedToClosest;

            //negative farthest means that the bounding sphere is entirely behind the cam
            if (farthestPossibleTowardsDistance < 0.0) {
                return 0;
            }
            //negative closest means that the bounding sphere overlaps the cam
            if (closestPossibleTowardsDistance < 0.0) {
                return Integer.MAX_VALUE;
            }

            return (int) (biggestPossibleSizeProjectedAt1m / pixelSizeAt1Meter());
        } else {
            //check if the bb is inside or nearby the orthographic frustum
            if (!RvOrthographicNodeScorer.possiblyIntersectsFrustum(bb, cartLookAt, lengthU, lengthV,
                    frontClipDistance, backClipDistance)) {
                return 0;
            }

            double pixelSize = pixelSizeAt1Meter();
            double nbPixelsOneMeter = 1.0 / pixelSize;

            //boundingRadius at 1 meter
            double nbPixelsBoundingSphere = 2.0 * boundingRadius * nbPixelsOneMeter;

            return (int) nbPixelsBoundingSphere;
        }
    }

    /**
     * The comparison is strict, so a count exactly equal to nbPixelsMinOnScreen is not visible.
     * Integer.MAX_VALUE from an enclosing sphere always passes unless the threshold is at least
     * that large.
     */
    public boolean isVisibleFromHere(RvBoundingBox bb, double boundingRadiusIfAvailable, double nbPixelsMinOnScreen) {
        int nbBoundingPixels = nbBoundingPixelsOnScreen(bb, boundingRadiusIfAvailable);
        if (nbBoundingPixels > nbPixelsMinOnScreen) {
            return true;
        }
        return false;
    }
}
