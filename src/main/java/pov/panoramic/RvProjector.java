/*
 * Projects point-cloud octrees onto a panoramic depth image on the GPU through OpenCL kernels.
 * init compiles the program, fetches the flatten kernel and allocates the record and pixel-record
 * buffers, sized from the depth image. getFlagMaskOCL fills a per-pixel flag buffer with the
 * select and smudge kernels. projectOctreesToCanvasOCL walks each octree context, packs accepted
 * points as 20-byte records into the shared record buffer, and hands each full batch to the
 * flatten kernel along with the pixel-record buffer. drawPixelRecords then renders those pixel
 * records into the caller's depth and color images; because all of these share the GPU buffer
 * fields and check them for null, they must run in that order.
 */
package pov.panoramic;

import algo.IRvRegion;
import algo.primitives.RvFrustum;

import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import demolition.RvDemoManager;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import notifications.IRvNotifProgress;

import octree.IRvNodeScorer;
import octree.RvEyeBasedNodeScorer;
import octree.RvFrustumBasedNodeScorer;
import octree.RvOctreeContext;
import octree.RvOctreeHistogram;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvTanBasedNodeScorer;

import pov.RvOCLException;

import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import lorranix.RegionContainer;

public abstract class RvProjector {
    /**
     * These three settings are passed, in this order after the image width and height, to the
     * fillBlankPixelsFromNeighbors kernel in fillBlankPixelsUsingGPU.
     */
    private static final int s_blankPixelsSearchRange               = 3;    // How far to search for neighbors.
    private static final float s_ratioNoInfoNeighborsMaxAllowed     = 0.5f; // Ratio of neighbors which have no info above which we don't interpolate
    private static final float s_ratioNoInfoNeighborsDelete         = 0.9f; // Ratio of neighbors which have no info above which we delete the pixel
    
    @NotNull private final RvGPUManager m_hGPUManager;
    /**
     * Frustum-to-common transform set by init; updateLocMatrices uses it as the last factor of the
     * frustum-to-octree product, so it must be set before any octree walk.
     */
    @Nullable private Mat4d              m_matFrustumToCommon;
    /**
     * Station index passed to the flatten and draw kernels. drawPixelRecords accepts the starting
     * value -10 for a non-virtual projector but rejects it for a virtual one, which needs exactly
     * -1.
     */
    private int m_stationIndex = -10;
    @NotNull  private final RvDemoManager  m_hDemoMan;
    
    /**
     * Width of one pixel at 1 meter from the eye, divided by the active draw density; init sets it
     * from the depth image width.
     */
    private double m_dPixelSize1MeterAway; 

    public RvGPUManager getGPUManager() { return m_hGPUManager; }
    public RvDemoManager getDemoMan() { return m_hDemoMan; }
    
    public double getPixelSize1MeterAway() { return m_dPixelSize1MeterAway; }
    @Nullable public Mat4d getMatFrustumToCommon() { return m_matFrustumToCommon; }
    public void setMatFrustumToCommon(@Nullable Mat4d matFrustumToCommon) { this.m_matFrustumToCommon = matFrustumToCommon; }
    
    public int getStationIndex() { return m_stationIndex ; }
    public void setStationIndex(int stationIndex) { this.m_stationIndex = stationIndex; }
  
    /**
     * Returns the live list rather than a copy, so callers can add operations to it directly.
     */
    public List<RvProjectionOperation> getOpScorers() { return m_vOpProjections; }
    
    /**
     * Both singletons are looked up once, and requireNonNull makes construction throw if either is
     * missing, so the two getters return the same non-null instances for the projector's whole
     * life.
     */
    protected RvProjector() {
        this.m_hGPUManager     = Objects.requireNonNull(RvGPUManager.getInstance());
        this.m_hDemoMan        = Objects.requireNonNull(RvDemoManager.getInstance());
    }
    
    /**
     * Frees only the GPU buffers; the kernel handle, the matrices and the station state are kept.
     */
    protected void clear() {
        releaseBuffers();
    }
    
    /**
     * Each field is overwritten with what releaseBuffer returns, so the projector keeps no handle
     * to a freed buffer. Afterwards init must run again before projecting, because flatten and
     * draw refuse to run when these fields are missing.
     */
    protected void releaseBuffers() {
        this.m_rvbFrustumToOctree = getGPUManager().releaseBuffer(this.m_rvbFrustumToOctree);
        this.m_rvbOctreeToFrustum = getGPUManager().releaseBuffer(this.m_rvbOctreeToFrustum);
        releaseRecordListBuffer();
        this.m_rvbPixelRecords = getGPUManager().releaseBuffer(this.m_rvbPixelRecords);
        this.m_rvbDepthFlags   = getGPUManager().releaseBuffer(this.m_rvbDepthFlags);
    }
    /**
     * The streaming record buffer can be freed on its own here; releaseBuffers also goes through
     * this method.
     */
    protected void releaseRecordListBuffer() {
        this.m_rvbRecordList = getGPUManager().releaseBuffer(this.m_rvbRecordList);
    }
    
    /**
     * Prepares a projection. It stores the frustum-to-common matrix, compiles the ClashDemo
     * program and looks up the flatten kernel. It has the demo manager rebuild its volume, matrix
     * and draw-parameter buffers, then allocates the record list, the pixel records and two matrix
     * placeholders. Each failure returns an invalid result that carries the failing code and no
     * images. On success the given result comes back unchanged except for a SUCCESS code.
     * result.depth must be set, since its size fixes both the pixel-record count and the pixel
     * size.
     */
    @NotNull
    protected ProjectionResult init(@Nullable Mat4d matFrustumToCommon, @NotNull ProjectionResult result) {
        
        setMatFrustumToCommon(matFrustumToCommon);
        
        // Release the program when a recompile is forced
        if (RvGPUManager.isRecompileForced())
            getGPUManager().releaseProgram();
        Rvlog.logger.error("OCL memory allocated currently: "+RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));
        
        final CLProgram program = getGPUManager().compileProgram("ClashDemo");
        if (program == null) {
            Rvlog.logger.error("ClashDemo program failed to compile.");
            return ProjectionResult.invalid(ErrorCodes.COMPILE_FAILED);
        }
        
        // Make sure we have the needed kernels
        m_kernelFlatten    = getGPUManager().getKernel("flattenPixelRecords");
        if (m_kernelFlatten == null)
        { Rvlog.logger.error("flattenPixelRecords kernel NOT found!"); return ProjectionResult.invalid(ErrorCodes.COMPILE_FAILED); }
        
        // the volumes as they are now (the list may have changed since their last upload)
        if (!getDemoMan().createVolBuffers() || !getDemoMan().createMatrixBuffer())
            return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);
        
        if (!getDemoMan().uploadOCLDrawParams(getDemoMan().getActiveCampProjType()))
            return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);
        
        // Get the src DB
        BufferedImage dbDest = result.depth;
        if (dbDest == null)
        { Rvlog.logger.error("Demolition init: Depth buffer doesn't exist."); return ProjectionResult.invalid(ErrorCodes.UNPREPARED); }
        // Runs before the canvas check, so the pixel size is updated even when init then rejects
        // an empty image.
        setPixelSize1MeterAway(dbDest.getWidth());
        int canvasSize = dbDest.getWidth()*dbDest.getHeight();
        // A zero width or height gives a zero canvas. A product that overflows to a negative value
        // is rejected here as well.
        if (canvasSize <= 0)
        { Rvlog.logger.error("Demolition init: Invalid Depth patch."); return ProjectionResult.invalid(ErrorCodes.UNPREPARED); }
        
        // Figure out an appropriate allocation of points to stream (a point record is 20 bytes, a pixel record 28 bytes)
        int allocBytes = (int)Math.min(getGPUManager().getDevice().getMaxMemAllocSize()/4f, 2.6786182E08F);
        int numRecords = allocBytes/20;
        int numChunks  = getGPUManager().correctGlobalSize(m_kernelFlatten, numRecords/m_chunkSize);
        // Rounding back to a whole number of chunks makes the record buffer hold exactly
        // numChunks*m_chunkSize records. Since streamPoint flushes only when the buffer is full,
        // every full batch has exactly this many records.
        numRecords = numChunks*m_chunkSize;
        try {
            // Point records are only written by the host and read by the kernels. Pixel records
            // hold one 28-byte entry per canvas pixel and are both read and written on the device.
            this.m_rvbRecordList = getGPUManager().createStructBuffer(numRecords, 20, CLMemory.Mem.READ_ONLY );
            this.m_rvbPixelRecords = getGPUManager().createStructBuffer(canvasSize, 28, CLMemory.Mem.READ_WRITE);
            Rvlog.logger.debug("OCL memory allocated so far: "+RvUtil.readableByteSize(getGPUManager().getAllocatedBytes()));
        }
        catch(Exception ex) {
            Rvlog.logger.error("Demolition init() allocation failed. "+ex.getMessage()+
                               "\ncanvas: "+canvasSize+
                               "\nallocBytes: "+allocBytes+
                               "\nnumRecords: "+numRecords+
                               "\nnumChunks: "+numChunks);
            Rvlog.logger.error(Rvlog.toString(ex));
            return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS); }
        
        // Create the L2G and G2L matrix buffers, in case they don't exist yet...  These are "empty" identities
        try {
            // A null matrix produces a placeholder buffer. updateLocMatrices later overwrites both
            // buffers with the real transform and its inverse before any kernel reads them.
            m_rvbFrustumToOctree = getGPUManager().createMatrixBuffer((Mat4f) null);
            m_rvbOctreeToFrustum = getGPUManager().createMatrixBuffer((Mat4f) null);
        } catch (RvGPUManager.RVBuffException e) {
            Rvlog.logger.error("createMatrixBuffer failed: "+e.getMessage()+"\nCould not allocate empty IDENTITY placeholders.");
            Rvlog.logger.error(Rvlog.toString(e));
            return ProjectionResult.invalid(ErrorCodes.CREATE_BUFFERS);
        }
        
        // Success?
        if (getDemoMan().isAborting())
            return ProjectionResult.invalid(ErrorCodes.ABORT);
        
        return result.withCode(ErrorCodes.SUCCESS);
    }
    
    /**
     * Takes the project and the data-to-destination matrix from the octree context.
     */
    private ErrorCodes updateLocMatrices(RvOctreeContext context) {
        return updateLocMatrices(context.getProject(), context.getMatrixDataToDest());
    }

    /**
     * Builds the frustum-to-octree matrix as a float copy of the product of the three double
     * matrices, then hands the inversion and upload to the float overload.
     */
    private ErrorCodes updateLocMatrices(IRvProject proj, Mat4d mtxDataToDestOctree) {
        // Send the new L2G and G2L
        //   t = L2S * S2C * C2G
        Mat4f matFrustumToDestOctree = new Mat4f(RvMatrixTransformation.prod(
                mtxDataToDestOctree, 
                proj.getMatCommonToData(false),
                getMatFrustumToCommon()));
        return updateLocMatrices(matFrustumToDestOctree);
    }
    /**
     * Computes the inverse on the host and writes the forward matrix into the frustum-to-octree
     * buffer and the inverse into the octree-to-frustum buffer. It then sends both to the device.
     * Any exception, including a false from sendBuffer turned into an RvOCLException, is logged
     * together with both matrices and buffers and reported as CREATE_BUFFERS.
     */
    private ErrorCodes updateLocMatrices(final Mat4f matFrustumToDestOctree) {
        // Compute the inverse
        Mat4f matOctreeToFrustum = null;
        try {
            matOctreeToFrustum = RvMatrixTransformation.invert(matFrustumToDestOctree);

            getGPUManager().overwriteMatrixBuffer(m_rvbFrustumToOctree, matFrustumToDestOctree);
            getGPUManager().overwriteMatrixBuffer(m_rvbOctreeToFrustum, matOctreeToFrustum);
            // Both uploads must succeed; a failure is thrown so the single catch below logs it and
            // maps it to CREATE_BUFFERS.
            if (!getGPUManager().sendBuffer(m_rvbFrustumToOctree, false))
                throw new RvOCLException("sendBuffer F2C failed.", ErrorCodes.EXCEPTION);
            if (!getGPUManager().sendBuffer(m_rvbOctreeToFrustum, false))
                throw new RvOCLException("sendBuffer C2F failed.", ErrorCodes.EXCEPTION);
        }
        catch(Exception ex) {
            Rvlog.logger.error("rvbMtx/rvbMtxInv failed. "+ex.getMessage()+
                               "\nF2C matrix: "+getMatFrustumToCommon()+
                               "\nC2F matrix: "+matOctreeToFrustum+
                               "\nF2C buffer: "+m_rvbFrustumToOctree+
                               "\nC2F buffer: "+m_rvbOctreeToFrustum);
            Rvlog.logger.error(Rvlog.toString(ex));
            return ErrorCodes.CREATE_BUFFERS;
        }
        return ErrorCodes.SUCCESS;
    }
    
    /**
     * In a full 360-degree panorama each pixel spans 2π/width radians, and the chord of that angle
     * at 1 m is 2·tan(angle/2). Example: width 3600 gives an angle of about 0.0017453 rad and
     * 2·tan(0.00087266) ≈ 0.0017453 m, about 1.75 mm. A width of 0 makes the angle infinite and
     * the result NaN.
     */
    public static float computePixelSize1MeterAway(int iDepthW) {
        final double MAX_ROTATION = 2 * Math.PI;
        
        final double angleFormedByOnePixel = MAX_ROTATION / iDepthW; // Angle in radians covered by each pixel
        return (float)(2 * Math.tan(angleFormedByOnePixel / 2)); // Pixel size at 1 meter distance
    }
    /**
     * Stores and returns the angular pixel size divided by the active projection type's draw
     * density; with no active type the raw value is kept. Example: width 3600 with density 2 gives
     * 0.0017453/2 ≈ 0.00087 m.
     */
    public double setPixelSize1MeterAway(int iDepthW) {
        m_dPixelSize1MeterAway = computePixelSize1MeterAway(iDepthW);
        // Scale by the draw density of the active projection type
        RvDemoManager.OctreeProjectionType projType = getDemoMan().getActiveCampProjType();
        if (projType != null)
            m_dPixelSize1MeterAway = getPixelSize1MeterAway() / getDemoMan().getDrawParams(projType).getDensity();
        return getPixelSize1MeterAway();
    }
    
    /**
     * Subclasses report whether they project from a virtual eye. drawPixelRecords requires a
     * virtual projector to use station index -1 and any other projector to use a different index.
     */
    @Deprecated
    public abstract boolean isVirtual();
    
    /**
     * Chooses the octree node scorer for a region seen from an eye in common coordinates. An
     * RvDEItem with a valid bounding box gets a frustum scorer aimed from the eye at the box
     * center, with half-angles that cover all the box corners. It gets an eye-based scorer instead
     * when a corner is not in front of the eye or when a span exceeds 0.9π. Any other non-null
     * region gets an eye-based scorer; an invalid box or a null region returns null. Both scorer
     * kinds are returned as RvTanBasedNodeScorer.
     */
    protected static RvTanBasedNodeScorer getScorerForRegion(IRvRegion region, Point3d eyeCommon, double pixelDimensionAt1meterDistance) {
        if (region instanceof RvDEItem) {
            RvDEItem item = (RvDEItem) region;
            RvBoundingBox bb = item.getBoundingBox();
            if (!RvBoundingBox.isValid(bb)) {
                return null;
            } else {
                final Point3d centerItem = bb.center();
                // The item's project matrix maps its data coordinates to common space; when it is
                // absent, the box is used as if it were already in common coordinates.
                Mat4d mtxItemToCommon = item.getRelatedProject().getMatDataToCommon(false);
                Point3d centerItemCommon = new Point3d(centerItem);
                if (mtxItemToCommon != null)
                    mtxItemToCommon.transform(centerItemCommon);
                Vector3d dir = RvUtilGeom.vecteurUnitaire(eyeCommon, centerItemCommon);
                // View matrix looking from the eye toward the box center with Y as up; the loop
                // below treats a negative z as in front of the eye.
                Mat4d mat = RvUtilGeom.createViewMatrix( eyeCommon, RvUtilGeom.axisY(), dir );
                final Point2d maxAngles = new Point2d();
                final Point3f[] list = bb.getCorners(false);
                for(Point3f P : list) {
                    final Vector3d vP;
                    if (mtxItemToCommon != null)
                        mtxItemToCommon.transform(P);
                    mat.transform(P);
                    vP = new Vector3d(P);
                    vP.normalize();
                    // When not(z < 0), the eye is probably inside the bounding box.
                    if (P.z >= 0) {
                        Rvlog.logger.error("getDemoBoundingFrustum Error determing angle spans. The eye is probably contained within the volume, will use an eye-based scorer.");
                        return new RvEyeBasedNodeScorer(eyeCommon, null, pixelDimensionAt1meterDistance);
                    } else {
                        // All is fine, take the angles of the vector projected to the plane z=-1
                        // TODO: Instead take the atan, we can do a dot product with dir.
                        final Point2d sphP = new Point2d(
                                Math.atan2(vP.x, -vP.z), Math.atan2(vP.y, -vP.z));
                        // Doubling the absolute angle gives a span that is symmetric about the
                        // view axis; the vertical span is capped at π.
                        maxAngles.x = Math.max(maxAngles.x, 2 * Math.abs(sphP.x));
                        maxAngles.y = Math.max(maxAngles.y, Math.min(Math.PI, 2 * Math.abs(sphP.y)));
                    }
                } // for each vertex
                    // Spans above 0.9π, about 162 degrees, in either direction fall back to the
                    // eye-based scorer.
                    final double angleRatioThreshold = 0.9;
                    if (maxAngles.x > Math.PI * angleRatioThreshold || maxAngles.y > Math.PI * angleRatioThreshold) {
                        // The angular span is too wide, use an eye-based scorer
                        return new RvEyeBasedNodeScorer(eyeCommon, null, pixelDimensionAt1meterDistance);
                    } else {
                        final double hFov = maxAngles.x;
                        final double  vFov = maxAngles.y;
                        Rvlog.logger.debug(String.format("GPU frustum sector: Dtheta=%.1f°, DPhi=%.1f°",
                                hFov * 180 / Math.PI,
                                vFov * 180 / Math.PI));
                        
                        // The frustum takes half of each measured span, with near and far planes
                        // at 0.1 and 600 in common units. The scorer gets a node predicate that is
                        // false for every node and a fixed projection-based scoring method.
                        RvFrustum frustum = new RvFrustum(eyeCommon, dir, RvUtilGeom.axisY(), hFov/2, vFov/2, 0.1, 600.0);
                        return new RvFrustumBasedNodeScorer(frustum, null, pixelDimensionAt1meterDistance, 0, (n)->false, IRvNodeScorer.ScoringMethod.PROJECT_BB_BERNARD);
                    }
                }
        } else if (region instanceof IRvRegion) {
            return new RvEyeBasedNodeScorer(eyeCommon, null, pixelDimensionAt1meterDistance);
        } else
            return null;
    }

    /**
     * Station count read from the demo manager after createStationPositions. It is passed to the
     * flatten kernel and reset to 0 when station creation fails.
     */
    private int m_numStations = 0;
    
    protected abstract @NotNull RvProject getRelatedProject();
    
    /** Transfers the projection results to the GPU for upscaling/flatting. */
    private synchronized ErrorCodes flattenPixels(int numPoints, Dimension dbSrc, @NotNull IRvNotifProgress notif) {
        if (numPoints <= 0)
            return ErrorCodes.SUCCESS;
        
        // Stays UNPREPARED for any missing input; only an abort changes it to ABORT before the
        // checks end.
        ErrorCodes exitCode = ErrorCodes.UNPREPARED;
        String strError = "";
        if (getDemoMan()              == null) strError = "flattenPixels: DemoMan was null";
        else if (getDemoMan().isAborting())    { strError = "User aborted"; exitCode = ErrorCodes.ABORT; }
        else if (dbSrc                == null) strError = "flattenPixels: No source DB."; 
        else if (m_numStations        < 0)     strError = "flattenPixels: No stations in site?";
        else if (m_kernelFlatten    == null)  strError = "flattenPixels: kernelFlatten was NULL."; 
        else if (m_rvbRecordList   == null)  strError = "flattenPixels: RecordList was null";
        else if (m_rvbDepthFlags   == null)   strError = "flattenPixels: DepthFlags was null";
        else if (m_rvbOctreeToFrustum == null) strError = "flattenPixels: G2L was null";
        else if (m_rvbPixelRecords   == null)  strError = "flattenPixels: PixelRecords was null";
        else if (getDemoMan().getStationList()== null) strError = "flattenPixels: StationList was null";
        else if (getDemoMan().getMatrices()      == null) strError = "flattenPixels: Matrices are null";
        else if (getDemoMan().getDrawParamBuff() == null) strError = "flattenPixels: DrawParam Buffer was null";
        else if (getDemoMan().getDBQuality()     == null) strError = "flattenPixels: DB Quality was null";
        else if (getDemoMan().getVolParams() == null)     strError = "flattenPixels: Vol. Params was null";
        else
            exitCode = ErrorCodes.SUCCESS;
        if (exitCode != ErrorCodes.SUCCESS) {
            notif.addError(strError);
            return exitCode;
        }
        
        final RvBuffer<FloatBuffer> stationList = getDemoMan().getStationList();
        
        RvOCLException exFinal = null;
        
        // Wait for any pending flatten kernel
        try {
            // Called before rewind and putArg so the previous launch of this shared kernel is
            // finished before its arguments are replaced.
            m_kernelFlatten.finish();
        } catch(Exception ex) {
            exFinal = new RvOCLException("kernelFlatten finish failed: ",
                                         ErrorCodes.OCL_KERNEL_ERROR, ex);
        }
        if (exFinal == null) {
            try {
                m_kernelFlatten.rewind();
                // kernel flatten pixel records (global int* selectedList, const int numPoints, const int _chunkSize, const int Wsrc, const int Hsrc,
                //   global float* _DepthFlags, global const float* _StationList, const int numStations, const int useIndex, global const float *_L2G, const global float* _Matrices,
                //   global PixelRecord* _PixelRecords, const global PointParams* _DrawParams, const global short* _DBQuality, const global ObjectVolumeParams *_volParam)
                final  int width  = (int) dbSrc.getWidth();
                final int height = (int) dbSrc.getHeight();
                m_kernelFlatten
                .putArg(m_rvbRecordList)
                .putArg(numPoints)
                .putArg(m_chunkSize)
                .putArg(width)
                .putArg(height)
                .putArg(m_rvbDepthFlags)
                .putArg(stationList)
                .putArg(m_numStations)
                .putArg(getStationIndex())
                .putArg(m_rvbOctreeToFrustum)
                .putArg(getDemoMan().getMatrices())
                .putArg(m_rvbPixelRecords)
                .putArg(getDemoMan().getDrawParamBuff())
                .putArg(getDemoMan().getDBQuality())
                .putArg(getDemoMan().getVolParams());
            } catch(Exception ex) {
                exFinal = new RvOCLException("kernelFlatten putArg's failed: ",
                                             ErrorCodes.OCL_KERNEL_ERROR, ex);
            }
        }
        
        // Convert numPoints to a legal number of threads/work items
        int sizePass1 = getGPUManager().correctGlobalSize(m_kernelFlatten, numPoints);
        
        // Run the kernel
        if (exFinal == null) {
            try {
                if (getDemoMan().isAborting())
                    return ErrorCodes.SKIPPED;
                // Uploads the host record buffer. Only the first numPoints records belong to this
                // batch; anything past them is left over from earlier batches.
                if (!getGPUManager().sendBuffer(m_rvbRecordList))
                    throw new Exception("sendBuffer RecordList failed.");
                m_kernelFlatten.runKernel(0, sizePass1, 0, false);
            }
            catch(Exception ex) {
                exFinal = new RvOCLException("flattenPixels() failed: ",
                                             ErrorCodes.OCL_KERNEL_ERROR, ex);
            }
        }
        
        // The error report lists the size of every bound buffer so it can be compared with the
        // layout the kernel expects.
        if (exFinal != null) {
            strError = exFinal.getMessage()+
                    "\nrecords: "+m_rvbRecordList.getSize()+
                    "\nnumPoints: "+numPoints+
                    "\nchunkSize: "+m_chunkSize+
                    "\nW: "+dbSrc.getWidth()+
                    "\nH: "+dbSrc.getHeight()+
                    "\nDepthFlags: "+m_rvbDepthFlags.getSize()+
                    "\nStationList: "+getDemoMan().getStationList().getSize()+
                    "\nnumStations: "+m_numStations+
                    "\nstationIndex: "+getStationIndex()+
                    "\nG2L (16*4): "+m_rvbOctreeToFrustum.getSize()+
                    "\nMatrices (132 per vol): "+getDemoMan().getMatrices().getSize()+
                    "\nPixelRecords: "+m_rvbPixelRecords.getSize()+
                    "\nDrawParam(): "+getDemoMan().getDrawParamBuff().getSize()+
                    "\nDBQuality(): "+getDemoMan().getDBQuality().getSize()+
                    "\nVolParams(): "+getDemoMan().getVolParams().getSize();
            notif.addException(strError, exFinal);
            return exFinal.getErrorCode();
        } else
            return ErrorCodes.SUCCESS;
        
    }

    /** Creates/populates the list of selected pixels */
    protected synchronized ErrorCodes getFlagMaskOCL(RvDepthBufferPano dbSrc, @NotNull IRvNotifProgress notif) {
        // Builds the per-pixel flag buffer for a panoramic source depth image. It checks its
        // inputs, refreshes the matrix buffers and uploads the depth image. It then runs the
        // select kernel over half the pixel count and the smudge kernel over all pixels, both on
        // the same flag buffer. Any old flag buffer is released first and replaced by one float
        // per pixel. On failure the new buffer is released too, so flattenPixels and
        // drawPixelRecords stop at their null checks. The uploaded depth image is released on
        // every path that reaches the upload.
        RvKernel kernelSelect     = getGPUManager().getKernel("selectPixelsIntersectingVolList2");
        RvKernel kernelSmudge     = getGPUManager().getKernel("smudgeMask");
        
        ErrorCodes code = ErrorCodes.MASK;
        String strError = "";
        if (getDemoMan()      == null)  strError = "DemoMan was NULL.";
        else if (getDemoMan().isAborting()) { code = ErrorCodes.ABORT;   strError = "User aborted."; }
        else if (kernelSelect == null)  strError = "kernelSelect was NULL.";
        else if (kernelSmudge == null)  strError = "kernelSmudge was NULL.";
        else if (m_rvbFrustumToOctree            == null)  strError = "L2G was NULL.";
        else if (getDemoMan().getVolParams() == null)  strError = "VolParams was NULL.";
        else code = ErrorCodes.SUCCESS;
        if (code != ErrorCodes.SUCCESS) {
            Rvlog.logger.error("getFlagMaskOCL failed: "+strError);
            return code;
        }
        
        RvOCLException exFinal = null;
        if (dbSrc  == null) { notif.addError("getFlagMaskOCL has no depth buffer.");         return ErrorCodes.UNPREPARED; }
        if (!dbSrc.isOpenCL() ) { notif.addError("getFlagMaskOCL: invalid depth buffer format."); return ErrorCodes.UNPREPARED; }
        int depthW = dbSrc.getWidth(), depthH = dbSrc.getHeight();
        int numPixels      = depthW*depthH;
        if (numPixels <= 0) { notif.addError("getFlagMaskOCL has empty depth buffer.");  return ErrorCodes.UNPREPARED; }
        
        // Allocate memory
        int globalHalfWorkSize   = getGPUManager().correctGlobalSize(kernelSelect, numPixels/2);
        int globalWorkSize       = getGPUManager().correctGlobalSize(kernelSmudge, numPixels);
        // The previous flag buffer is freed before anything else can fail, so an early return
        // below leaves no flags at all.
        m_rvbDepthFlags = getGPUManager().releaseBuffer(m_rvbDepthFlags);
        final int numProjects = RvProjectManager.getCurrent().getProjects().size();
        if (numProjects == 0)
            Rvlog.logger.error("getFlagMaskOCL has no projects.");
        
        // validate mtx buffer (static)
        if (getDemoMan().getMatrices().getBuffer().capacity() != numProjects * getDemoMan().itemListUnique().size() * 33) {
            notif.addError("Matrix buffer incorrect size! Has it been recreated since last change in volume list?");
            return ErrorCodes.MASK;
        }
        // update source->commonOctree matrix (dynamic)
        updateLocMatrices(getRelatedProject(), null);
        RvBuffer<IntBuffer> rvbSrcDepth   = null;
        try {
             // Input
            BufferedImage imgDB = dbSrc.getData();
            rvbSrcDepth = getGPUManager().createImageBuffer(imgDB, CLMemory.Mem.READ_ONLY);
            // One float flag per source pixel, read and written by both kernels here and read
            // later by flatten and draw.
            m_rvbDepthFlags    = getGPUManager().createFloatBuffer(numPixels, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_WRITE);
        }
        catch(Exception ex) {
            exFinal = new RvOCLException("getFlagMaskOCL() allocation failed: ",
                                         ErrorCodes.CREATE_BUFFERS, ex);
        }
        
        if (exFinal == null) {
            // A null from either allocation is reported as a MASK error instead of failing at
            // putArg.
            if ((rvbSrcDepth == null))
                exFinal = new RvOCLException("getFlagMaskOCL() SrcDepth is null: ", ErrorCodes.MASK);
            else if ((m_rvbDepthFlags == null))
                exFinal = new RvOCLException("getFlagMaskOCL() DepthFlags is null: ", ErrorCodes.MASK);
        }
        
        // Set up the source and destination pointers
        if (exFinal == null) {
            try {
                kernelSelect.rewind();
                // Select pixels
                kernelSelect
                .putArg(m_rvbDepthFlags)
                .putArg(m_rvbPixelRecords)
                .putArg(rvbSrcDepth)
                .putArg(getDemoMan().getVolParams())
                .putArg(m_rvbFrustumToOctree)
                .putArg(getDemoMan().getMatrices())
                .putArg(depthW)
                .putArg(depthH);
                kernelSmudge.rewind();
                // Smudge pixels
                kernelSmudge
                .putArg(m_rvbDepthFlags)
                .putArg(depthW)
                .putArg(depthH);
                
            }
            catch(Exception ex) {
                exFinal = new RvOCLException("getFlagMaskOCL() set args failed: ",
                                             ErrorCodes.MASK, ex);
            }
        }
         
        // Run the kernels
        if (exFinal == null) {
            try {
                // Finishing each kernel before its launch waits for any earlier run of the same
                // kernel. Volume parameters are uploaded just before the select launch so it reads
                // the current values.
                kernelSelect.finish();
                if (!getGPUManager().sendBuffer(getDemoMan().getVolParams()))
                    exFinal = new RvOCLException("sendBuffer of VolParams failed.", ErrorCodes.OCL_KERNEL_ERROR);
                else
                    kernelSelect.runKernel(0, globalHalfWorkSize, 0);
            } catch (Exception ex) {
                exFinal = new RvOCLException("kernelSelect failed: ",
                                             ErrorCodes.OCL_KERNEL_ERROR, ex);
            }
        }
         
        // The smudge kernel is launched only when the select launch raised no error.
        if (exFinal == null) {
             try {
                 kernelSmudge.finish();
                 kernelSmudge.runKernel(0, globalWorkSize, 0);
             }catch (Exception ex) {
                 exFinal = new RvOCLException("kernelSmudge failed: ",
                                              ErrorCodes.OCL_KERNEL_ERROR, ex);
             }
        }
         
        if (exFinal != null) {
            code = exFinal.getErrorCode();
            strError =  "-----------------------------------\n"+
                        exFinal.getMessage()+
                        "\nGlobalWorkSize: "+globalWorkSize+
                        "\nHalfSize: "+globalHalfWorkSize+
                        "\nDepthFlags: "+(m_rvbDepthFlags==null?"null":m_rvbDepthFlags.getSize())+
                        "\nPixelRecords: "+(m_rvbPixelRecords==null?"null":m_rvbPixelRecords.getSize())+
                        "\nL2G: "+(m_rvbFrustumToOctree==null?"null":m_rvbFrustumToOctree.getSize())+
                        "\nVolParams: "+(getDemoMan().getVolParams()==null?"null":getDemoMan().getVolParams().getSize())+
                        "\nSrcDepth: "+(rvbSrcDepth==null?"null":rvbSrcDepth.getSize())+
                        "\nMatrices: "+getDemoMan().getMatrices().getSize()+
                        "\nW: "+depthW+
                        "\nH: "+depthH+
                        "-----------------------------------"+
                        Rvlog.toString(exFinal.getCause());
            notif.addError(strError);
            // A partly built flag buffer is dropped on error, so later steps stop at their null
            // checks instead of using it.
            m_rvbDepthFlags = getGPUManager().releaseBuffer(m_rvbDepthFlags);
        }
        Rvlog.logger.debug("OCL flag mask completed.");
        getGPUManager().releaseBuffer(rvbSrcDepth);

        return code;
    }
    
    /**
     * Downloads a float buffer and writes a debug image with one color per value class: 0 is
     * black, +∞ cyan, −∞ red, other positives green, other negatives yellow and NaN gray. NaN
     * fails every earlier comparison and so reaches the isNaN test. The source depth image is
     * shown first, even when the download fails and no mask image is produced.
     */
    public void drawColorsDebug(RvBuffer<FloatBuffer> rvbDest, RvDepthBufferPano srcDepthBuffer) {
        RvUtilImage.debugImg(srcDepthBuffer.getData(), "SourceDB");
        if (!getGPUManager().receiveBuffer(rvbDest, true))
            return;
        int depthW = srcDepthBuffer.getWidth(), depthH = srcDepthBuffer.getHeight();
        BufferedImage depthMask = new BufferedImage(depthW, depthH, BufferedImage.TYPE_INT_ARGB);
        FloatBuffer buffFloat = rvbDest.getBuffer();
        float val;
        // Index i maps to row i/width and column i%width; with width 4, i=9 is row 2, column 1.
        for(int i = 0; i < depthW*depthH; ++i) {
            val = buffFloat.get(i);
            int row = i/depthW, col = i%depthW;
            if(val == 0)
                depthMask.setRGB(col, row, Color.BLACK.getRGB());
            else if(val == Float.POSITIVE_INFINITY)
                depthMask.setRGB(col, row, Color.CYAN.getRGB());
            else if (val == Float.NEGATIVE_INFINITY)
                depthMask.setRGB(col, row, Color.RED.getRGB());
            else if (val > 0)
                depthMask.setRGB(col, row, Color.GREEN.getRGB());
            else if (val < 0)
                depthMask.setRGB(col, row, Color.YELLOW.getRGB());
            else if (Float.isNaN(val))
                depthMask.setRGB(col, row, Color.GRAY.getRGB());
            else
                depthMask.setRGB(col, row, Color.PINK.getRGB());
        }
        RvUtilImage.debugImg(depthMask, "DEMO_MASK");
    }
 
    /**
     * Immutable bundle of the full-size color, depth and mask images, three optional small images
     * and a status code. Each with... method returns a copy with one field, or the three small
     * images, replaced; invalid carries only the code.
     */
    public record ProjectionResult(
        @Nullable BufferedImage irgb,
        @Nullable BufferedImage depth,
        @Nullable BufferedImage mask,
        
        @Nullable BufferedImage irgbZ,
        @Nullable BufferedImage depthZ,
        @Nullable BufferedImage depthZ2,
        
        @NotNull ErrorCodes code
        ) {
        /**
         * Shorthand constructor that leaves the three small images null.
         */
        public ProjectionResult(
                @Nullable BufferedImage irgb,
                @Nullable BufferedImage depth,
                @Nullable BufferedImage mask,
                @NotNull ErrorCodes code) {
            this(irgb, depth, mask, null, null, null, code);
        }

        /**
         * Explicit canonical constructor; it rejects a null code and assigns every component as
         * given.
         */
        public ProjectionResult(        
                @Nullable BufferedImage irgb,
                @Nullable BufferedImage depth,
                @Nullable BufferedImage mask,

                @Nullable BufferedImage irgbZ,
                @Nullable BufferedImage depthZ,
                @Nullable BufferedImage depthZ2,

                @NotNull ErrorCodes code) {
            Objects.requireNonNull(code);
            this.code = code; this.depth = depth; this.depthZ = depthZ; this.depthZ2 = depthZ2;
            this.irgb= irgb; this.irgbZ = irgbZ; this.mask = mask;
        }
        public static ProjectionResult invalid(@NotNull ErrorCodes code) {
            return new ProjectionResult(null, null, null, null, null, null, code);
        }
        @NotNull public ProjectionResult withCode(@NotNull ErrorCodes code) {
            return new ProjectionResult(irgb, depth, mask, irgbZ, depthZ, depthZ2, code);
        }
        public ProjectionResult withMask   (@Nullable BufferedImage mask) {
            return new ProjectionResult(irgb, depth, mask, irgbZ, depthZ, depthZ2, code);
        }
        public ProjectionResult withImage  (@Nullable BufferedImage irgb) {
            return new ProjectionResult(irgb, depth , mask, irgbZ, depthZ, depthZ2, code);
        }
        public ProjectionResult withDepth  (@Nullable BufferedImage depth) {
            return new ProjectionResult(irgb, depth , mask, irgbZ, depthZ, depthZ2, code);
        }
        public ProjectionResult withSmalls (@Nullable BufferedImage irgbZ, @Nullable BufferedImage depthZ, @Nullable BufferedImage depthZ2) {
            return new ProjectionResult(irgb, depth , mask, irgbZ, depthZ, depthZ2, code);
        }
        /**
         * isSuccess and is compare codes by identity. is(null) is false because the constructor
         * never lets the code be null.
         */
        public boolean isSuccess() { return is(ErrorCodes.SUCCESS); }
        public boolean is(@Nullable ErrorCodes statusToCheck) {
            if (code == statusToCheck) return true; else return false;
        }
        /**
         * Data means both the color and the depth image exist; the mask and the small images are
         * not required. projectOctreesToCanvasOCL rejects inputs without data.
         */
        public boolean hasData() {
            if (irgb != null && depth != null) return true; else return false;
        }
        /**
         * Returns 0×0 when there is no depth image, so callers always get a size.
         */
        @NotNull public Dimension getDepthDimensions() {
            if (depth == null)
                return new Dimension(0, 0);
            else
                return new Dimension(depth.getWidth(), depth.getHeight());
        }
        /**
         * The explicit accessors return the stored images as they are, without copying.
         */
        @Nullable public BufferedImage irgb() { return irgb; }
        @Nullable public BufferedImage depth() { return depth; }
        @Nullable public BufferedImage mask() { return mask; }
        
        @Nullable public BufferedImage irgbZ() { return irgbZ; }
        @Nullable public BufferedImage depthZ() { return depthZ; }
        @Nullable public BufferedImage depthZ2() { return depthZ2; }
        
        @NotNull public ErrorCodes code() { return code; }
    }

    /**
     * Projects every octree of the operation onto the canvas and returns the caller's images
     * unchanged with an ABORT or SUCCESS code; the drawing itself happens later in
     * drawPixelRecords. It estimates how many points will pass the scorer, builds a flusher that
     * sends the record buffer to flattenPixels, and walks all the octrees with it. init must have
     * run, since the kernel and the record buffer come from there. A failed walk returns an
     * invalid result with that code.
     */
    protected final synchronized ProjectionResult projectOctreesToCanvasOCL(RvProjectionOperation opProjection, @NotNull IRvNotifProgress notif, long nPixelsToFill, ProjectionResult imagesToModify) {
        if (!imagesToModify.hasData())
            return ProjectionResult.invalid(ErrorCodes.UNPREPARED);
        if (m_kernelFlatten == null) {
            // Reports COMPILE_FAILED after asking the GPU manager to release its buffers.
            getGPUManager().releaseBuffers();
            notif.addError("Project Octree Kernel missing");
            return ProjectionResult.invalid(ErrorCodes.COMPILE_FAILED);
        }
        final RvOctreeHistogram hist = estimateFractionOfPointsInFrustum(opProjection, nPixelsToFill);
        // Zero filtered points is reported as progress -1 with a message, but the walk still runs.
        if (hist.getNumPointsFiltered() == 0)
            notif.accept(-1.0f, RvTranslation.getString("RvLocatorDemolitionInfo.noPointsAbove"));
        // The flusher and every node streamer share this record buffer; rewinding it here starts
        // the first batch at position 0.
        final ByteBuffer buffRecords = m_rvbRecordList.getBuffer(); buffRecords.rewind();
        // Running total of flushed records; the flusher adds each batch to it and reports progress
        // from it.
        final AtomicLong numPointsSent = new AtomicLong(0);
        final Supplier<ErrorCodes> cbStreamFlusher = this.getStreamFlusher(imagesToModify.depth(), notif, hist, buffRecords, numPointsSent);
        ErrorCodes exitCode =  walkAllOctrees(opProjection, cbStreamFlusher);
        if (exitCode != ErrorCodes.SUCCESS)
            return ProjectionResult.invalid(exitCode);
        final long numPointsLoaded = numPointsSent.get();
        // The histogram is only an estimate, so sending more points than it predicted is just a
        // warning.
        if (numPointsLoaded > hist.getNumPointsFiltered())
            notif.addWarning("GPU points sent/estimated mismatch: "+numPointsLoaded+"/"+hist.getNumPointsFiltered());
        exitCode = getDemoMan().isAborting() ? ErrorCodes.ABORT : ErrorCodes.SUCCESS;
        return imagesToModify.withCode(exitCode);
    }

    /**
     * The returned flusher works out how many 20-byte records were written since the last rewind
     * and rewinds the buffer for the next batch. It adds the count to the total, reports progress
     * against the histogram estimate and runs flattenPixels on the batch. An empty buffer returns
     * SUCCESS without touching the GPU. Example: position 3200 means 160 records; with 800 already
     * sent and 4000 estimated, progress is 960/4000 = 24%.
     */
    private final Supplier<ErrorCodes> getStreamFlusher(@NotNull BufferedImage dbSrc, @NotNull IRvNotifProgress notif, final RvOctreeHistogram hist, final ByteBuffer buffRecords, final AtomicLong numPointsSent) {
        return () -> {
            // Flushes the buffered point records (20 bytes each) to the GPU
            if (getDemoMan().isAborting())
                return ErrorCodes.ABORT;
            final int pos = buffRecords.position();
            if (pos == 0)
                return ErrorCodes.SUCCESS;
            final int numPointsI = (pos/20);
            buffRecords.rewind();
            final long iPointsSent = numPointsSent.addAndGet(numPointsI);
    
            Rvlog.logger.debug("   GPU flatten "+numPointsI);
            // Clamped because the estimate can be lower than the real count, which would push the
            // percentage past 100.
            float fProg = RvUtil.clamp(100f*iPointsSent/hist.getNumPointsFiltered(), 0f, 100f);
            notif.accept(fProg, iPointsSent+RvTranslation.getString("RvLocatorDemolitionInfo.points"));
            // send existing batch of points to the GPU as they are
            final Dimension src = new Dimension(dbSrc.getWidth(), dbSrc.getHeight());
            return flattenPixels(numPointsI, src, notif);
        };
    }
    
    /**
     * Builds the streamer used for one octree. It streams every point of a node, or only those the
     * predicate accepts, and then unloads the node's points. It returns false once an abort is
     * requested.
     */
    private final Predicate<RvOctreeNode> getNodeStreamer(final ByteBuffer buffRecords, final Supplier<ErrorCodes> cbSendToOCL, final Predicate<IRvSpatialIndexingRecord> predPoint) {
        return (n) -> {
                final RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
                if (predPoint == null) { // All points will stream in
                    for(IRvSpatialIndexingRecord rec : node)
                        streamPoint(buffRecords, cbSendToOCL, (rec));
                } else { // Filtering, a subset of points will pass
					for(IRvSpatialIndexingRecord rec : node)
                        if (predPoint.test(rec))
                            streamPoint(buffRecords, cbSendToOCL, (rec));
                }
                // The points have already been copied into the record buffer, so the node's point
                // cloud is unloaded right after streaming.
                node.unloadNodeEigenPointCloud();
                return !getDemoMan().isAborting();
            };
    }
    /**
     * Appends one 20-byte record made of x, y and z as floats, then the color and the id as ints.
     * When fewer than 20 bytes remain, the batch is flushed first; the flush rewinds the buffer,
     * so the record that triggered it starts the next batch. Example: in a 320-byte buffer, the
     * 17th record finds 0 bytes left and flushes the first 16. A failed flush aborts the demo
     * manager and throws an RvOCLException out of the node iteration. That exception must be
     * unchecked, since no throws clause is declared.
     */
    private final void streamPoint(final ByteBuffer buffRecords, final Supplier<ErrorCodes> cbSendToOCL, final IRvSpatialIndexingRecord recPt) {
        final int pos = buffRecords.position();
        // Flush to the GPU when the buffer can't hold another 20-byte record
        if (buffRecords.capacity()-pos < 20) {
                ErrorCodes code = cbSendToOCL.get();
                if (code != ErrorCodes.SUCCESS) {
                    getDemoMan().abort();
                    String mess;
                    if (code == ErrorCodes.ABORT)
                        mess = "User aborted during sendToOCL.";
                    else mess = "sendToOCL failed/aborted while walking octree: "+code;
                    throw new RvOCLException(mess, code);
                }
            }
            try {
                buffRecords
                .putFloat(recPt.getX())
                .putFloat(recPt.getY())
                .putFloat(recPt.getZ())
                .putInt  (recPt.getColor())
                .putInt  (recPt.getId());
            }
            catch(Exception ex) { throw new RvOCLException("calculateIndirectionsUsingGPU failed", ErrorCodes.CREATE_BUFFERS, ex); }
    }
    /**
     * Nodes the scorer rejects return false without being streamed.
     */
    private final Predicate<RvOctreeNode> getPartaker(final IRvNodeScorer scorerOctree, final Predicate<RvOctreeNode> cbNodeStreamer) {
        // Only nodes accepted by the scorer are streamed
        return (node) ->  {if (!scorerOctree.test(node)) return false; else return cbNodeStreamer.test(node); };
    }


    /**
     * Handles each octree context of the operation in turn. It relativizes the scorer to the
     * context, uploads the frustum/octree matrices and builds the station list. It then streams
     * the accepted nodes through the shared record buffer and flushes what remains at the end of
     * the context, so every batch is flattened with its own octree's matrices. The first code
     * other than SUCCESS is returned. A failed or aborted node walk also releases every projector
     * buffer.
     */
    private final ErrorCodes walkAllOctrees(RvProjectionOperation opProjection, Supplier<ErrorCodes> cbStreamFlusher) {
        ErrorCodes code;
        for (RvOctreeContext context : opProjection.getOctrees()) {
            // 3 - Scorer relative to this octree, used to eliminate nodes
            final IRvNodeScorer scorerOctree = context.relativize(opProjection.getScorer());
            
            // 4 - update the frustum/octree matrices
            code = updateLocMatrices(context);
            if (code != ErrorCodes.SUCCESS)
                return code;
            
            // 5 - define some useful eye positions
            code = updateLocEyeList(context.getOctree(), opProjection.getStationID());
            if (code != ErrorCodes.SUCCESS)
                return code;
            
            // 6 - Define some callbacks that can be applied to individual octrees. nodeStreamer should not depend on the context, except for the subsetSelection
            Predicate<RvOctreeNode> cbNodeStreamer = this.getNodeStreamer(m_rvbRecordList.getBuffer(), cbStreamFlusher, context.getPointPredicate(null));
            Predicate<RvOctreeNode> cbPartake = null;
            if (cbNodeStreamer != null)
                cbPartake = this.getPartaker(scorerOctree, cbNodeStreamer);
        
            // 7 - iterate over the points within each octree by using a lambda
            if (cbNodeStreamer != null && cbPartake != null) {
                code = context.iterateOverNodes(cbPartake);
            } else
                code = ErrorCodes.PROJECTION;
            if (code == ErrorCodes.SUCCESS && getDemoMan().isAborting())
                code = ErrorCodes.ABORT;
            if (code != ErrorCodes.SUCCESS) {
                Rvlog.logger.error("iterateOverNodes failed/aborted.");
                // After this release init must run again before the next projection, since the
                // record and pixel buffers are gone.
                releaseBuffers();
                return code;
            }
            // send what remains, in case there is something left behind
            code = cbStreamFlusher.get();
            if (code != ErrorCodes.SUCCESS) {
                Rvlog.logger.error("sendToGPU failed/aborted.");
                return code;
            }
        } //for each context in the operation
        return ErrorCodes.SUCCESS;
    }
    /**
     * With bConstruct false, returns the project manager's octree contexts. Otherwise it builds a
     * new list from the demo manager's containers, keeping only the contexts of regions that are
     * RvSegmentationItem.
     */
    protected final List<RvOctreeContext> getOctreeContexts(boolean bConstruct) {
        if (!bConstruct) {
            final RvProjectManager projectManager = RvProjectManager.getCurrent();
            return projectManager.getOctreesContexts();
        }
        
        final List<RvOctreeContext> vContexts = new ArrayList<>();
        for(RegionContainer cont : getDemoMan().getContList()) {
            if (cont.getRegion() instanceof RvSegmentationItem item)
                vContexts.add(item.getOctreeContext());
        }
        return vContexts;
    }
    /**
     * Builds the station positions for an octree and stores the station count for the flatten
     * kernel. A non-negative station id is replaced, and the replacement is also stored as the
     * station index; a negative id is passed on unchanged and leaves the station index as it was.
     */
    private final ErrorCodes updateLocEyeList(RvPointCloudOctree octree, int iStationID) {
        RvProject projSource = octree.getProject().getSiteStructure().getProject();
        RvProject projDest = getRelatedProject();
        if (iStationID >= 0) {
            // Either we used the global octree - projSource == projDest
            //  or it comes from another project that is getting clashed against.
            iStationID = (projDest != projSource)? 0 : getMyLocatorID();
            setStationIndex(iStationID);
        }
        // A failure clears the station count and frees every buffer, so init has to run again.
        if (!getDemoMan().createStationPositions(octree, null, iStationID)) {
            m_numStations = 0;
            releaseBuffers();
            return ErrorCodes.CREATE_BUFFERS;
        }
        m_numStations = getDemoMan().getNumStations();
        // A negative count is refused, while zero stations is accepted.
        if (m_numStations < 0) {
            Rvlog.logger.error("Incomplete station list of size: "+m_numStations);
            return ErrorCodes.CREATE_BUFFERS;
        }
        return ErrorCodes.SUCCESS;
    }
    protected abstract int getMyLocatorID();

    
    /**
     * Guesstimate the fraction of points below a certain range
     * @param opProjection 
     * 
     * @param nPixelsToFill
     * @return RvOctreeHistogram which contains lower and upper limits and their counts
     */
    private static RvOctreeHistogram estimateFractionOfPointsInFrustum(final RvProjectionOperation opProjection, long nPixelsToFill) {
        // Builds a histogram of BIN_COUNT bins from all octrees of the operation against its
        // scorer. It then asks it, through computeBinFromTop, for a cut matching nPixelsToFill
        // times a fudge factor. The factor is 4 for an eye-based scorer and 50 otherwise, so
        // filling 1,000,000 pixels asks for 4,000,000 or 50,000,000 points. The rest only logs
        // statistics, and the histogram is returned even when no point is accepted.
        long startTime = System.currentTimeMillis();
        final IRvNodeScorer scorer = opProjection.getScorer();
        final int iFudgeFactor  = (scorer.getScoringMethod() == IRvNodeScorer.ScoringMethod.EYE_BASED) ? 4 : 50;
        final List<RvOctreeContext> vOctrees = opProjection.getOctrees();
        long nPointsRequested = nPixelsToFill * iFudgeFactor;

        RvOctreeHistogram hist = new RvOctreeHistogram(BIN_COUNT, vOctrees);
        hist.compute(scorer);

        long endTime  = System.currentTimeMillis();
        if (hist.getNumPointsAccepted() != 0) {
            hist.computeBinFromTop(nPointsRequested);
             
            // Find the total number of points, so we can determine from it a "ratio" which shows how many points we're currently considering.
            double numPointsInRoots = 1; // we add one because we don't want a divide by zero, should never happen but that is a nice safeguard
            for (RvOctreeContext context : vOctrees)
                numPointsInRoots += ((RvPointCloudOctreeNode) context.getStartNode()).getNbEigenAndDescendantPoints();
            double percentOfVisible = 100f * hist.getNumPointsFiltered() / numPointsInRoots;
            Rvlog.logger.info(String.format("%s: (%.1fM / %.1fM) %.1f%% passed threshold>=%.2f, %.1fM are visible... %dms spent guesstimating",
                                            scorer.getScoringMethod(), 
                                            hist.getNumPointsFiltered()/1e6, 
                                            numPointsInRoots/1e6, 
                                            percentOfVisible,
                                            hist.getBinF(), 
                                            hist.getNumPointsAccepted()/1e6, 
                                            endTime - startTime));
            return hist;
        }
        Rvlog.logger.error("No points in frustum for histogram.");
        return hist;
    }
    
    /** Draws the pixel records into the destination depth buffer and image patch. */
    protected final synchronized ErrorCodes drawPixelRecords(BufferedImage imgDB, BufferedImage imagePatch, @NotNull IRvNotifProgress notif) {
        // Renders the pixel records into the caller's depth and color images. It checks its inputs
        // and allocates two device canvases with one packed 4-byte pixel per destination pixel. It
        // runs the drawPixelRecords kernel over them with the flags, matrix, draw parameters and
        // station index, then downloads the results into imgDB and imagePatch in place. It needs
        // the pixel-record buffer from init and the flag buffer from getFlagMaskOCL. Both canvases
        // are released on every path that gets past the checks.
        ErrorCodes exitCode = ErrorCodes.UNPREPARED;
        String strError = "";
        if (getDemoMan()              == null) strError = "NULL Demolition manager";
        else if (getDemoMan().isAborting())    { strError = "User aborted"; exitCode = ErrorCodes.ABORT; }
        else if (imgDB                == null) strError = "NULL depthBuffer";
        else if (imagePatch           == null) strError = "NULL imagePatch";
        else if (m_rvbPixelRecords    == null) strError = "NULL PixelRecords";
        else if (m_rvbDepthFlags      == null) strError = "NULL DepthFlags";
        else if (m_rvbFrustumToOctree == null) strError = "NULL LocToGlobal";
        else if (getDemoMan().getDrawParamBuff() == null) strError = "NULL DrawParams";
        else if (getDemoMan().getDBQuality()     == null) strError = "NULL DB Quality";
        else if (isVirtual() != (getStationIndex() == -1)) strError = "Invalid m_stationIndex="+getStationIndex();
        else
            exitCode = ErrorCodes.SUCCESS;
        if (exitCode != ErrorCodes.SUCCESS) {
            notif.addError("drawPixelRecords not prepared: "+strError);
            return exitCode;
        }
        
        RvBuffer<IntBuffer> rvbDepth = null;
        RvBuffer<IntBuffer> rvbImage = null;
        int destDepthW = imgDB.getWidth(), destDepthH = imgDB.getHeight();
        RvKernel knlDrawPixelRecords = getGPUManager().getKernel("drawPixelRecords");
        // A missing kernel sets COMPILE_FAILED, which skips both the launch and the download
        // below.
        if (knlDrawPixelRecords == null) {
            notif.addError("knlDrawPixelRecords is NULL");
            exitCode = ErrorCodes.COMPILE_FAILED;
        }
        int canvasSize     = destDepthW*destDepthH;
        int canvasWorkSize = getGPUManager().correctGlobalSize(knlDrawPixelRecords, canvasSize);
        
        // Allocate the destination canvases
        try {
            // Four unsigned chars per element give one packed int per pixel for each canvas,
            // matching the int image download.
            rvbDepth = getGPUManager().createIntBuffer(canvasSize, CLType.CL_UCHAR, 4, CLMemory.Mem.WRITE_ONLY);
            rvbImage = getGPUManager().createIntBuffer(canvasSize, CLType.CL_UCHAR, 4, CLMemory.Mem.WRITE_ONLY);
        }
        catch(Exception ex) {
            notif.addError("drawPixelRecords() allocation failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
            exitCode = ErrorCodes.CREATE_BUFFERS;
        }
        
        // Run the kernel
        if (exitCode == ErrorCodes.SUCCESS) {
            try {
                notif.addInfo("Drawing pixel records...");
                knlDrawPixelRecords.rewind();
                knlDrawPixelRecords
                .putArg(rvbDepth)
                .putArg(rvbImage)
                .putArg(m_rvbPixelRecords)
                .putArg(m_rvbDepthFlags)
                .putArg(m_rvbFrustumToOctree)
                .putArg(destDepthW)
                .putArg(destDepthH)
                .putArg(getDemoMan().getDrawParamBuff())
                .putArg(getDemoMan().getDBQuality())
                .putArg(getStationIndex());
                knlDrawPixelRecords.runKernel(0, canvasWorkSize, 0);
            }
            catch(Exception ex) {
                strError = "kernel knlDrawPixelRecords failed. "+ex.getMessage()+"\n"+
                        Rvlog.toString(ex)+"\n"+
                        "canvasWorkSize: "+canvasWorkSize+
                        "\nDB: "+rvbDepth.getSize()+
                        "\nPhoto: "+rvbImage.getSize()+
                        "\nPixelRecrods: "+m_rvbPixelRecords.getSize()+
                        "\nFlags"+m_rvbDepthFlags.getSize()+
                        "\nL2G: "+m_rvbFrustumToOctree.getSize()+
                        "\nW:"+destDepthW+
                        "\nH:"+destDepthH+
                        "\nDrawParams: "+getDemoMan().getDrawParamBuff().getSize()+
                        "\nDB Quality: "+getDemoMan().getDBQuality().getSize()+
                        "\nStation Index: "+getStationIndex();
                notif.addError(strError+"\n\tSee logs for details.");
                notif.addException(ex);
                exitCode = ErrorCodes.OCL_KERNEL_ERROR;
            }
        }
        
        // Download the results
        if (exitCode == ErrorCodes.SUCCESS) {
            Rvlog.logger.debug("Copying result patches from GPU.");
            try {
                if (imgDB == null)
                    Rvlog.logger.error("Depth buffer is missing!");
                notif.addInfo("Downloading destination canvases...");
                getGPUManager().downloadImageBuffer(imgDB, rvbDepth);
                getGPUManager().downloadImageBuffer(imagePatch, rvbImage);
            }
            catch(Exception ex) {
                notif.addError("downloadImageBuffer failed: "+ex.getMessage()+"\n"+Rvlog.toString(ex));
                exitCode = ErrorCodes.DL_BUFFERS;
            }
        }
        // Released on success and failure alike.
        getGPUManager().releaseBuffer(rvbDepth);
        getGPUManager().releaseBuffer(rvbImage);
        return exitCode;
    }
    
    /** Fills the blank pixels of the image from their neighbors on the GPU. */
    private final void fillBlankPixelsUsingGPU(BufferedImage depthBuffer, BufferedImage imageBuffer, int srcImageMargin) {
        // Fills empty pixels of imageBuffer in place. It uploads the image and builds a one-byte
        // mask that is 1 where a pixel already holds a non-zero value. It runs
        // fillBlankPixelsFromNeighbors with the search range and the two ratios, then downloads
        // the result over the image. Any failure is logged and both buffers are freed before
        // returning.
        RvGPUManager hGPUManager = RvGPUManager.getInstance();
        int destDepthW = imageBuffer.getWidth(), destDepthH = imageBuffer.getHeight();
        RvKernel kernelSmudge = hGPUManager.getKernel("fillBlankPixelsFromNeighbors");
        int globalWorkSize = hGPUManager.correctGlobalSize(kernelSmudge, destDepthW*destDepthH);
        RvBuffer<IntBuffer> rvbDest = null;
        RvBuffer<ByteBuffer> rvbSrcMask = null;
        try {
            rvbDest    = getGPUManager().uploadImageBuffer(imageBuffer, CLMemory.Mem.READ_WRITE);
            // The mask is globalWorkSize bytes long, which can be more than the pixel count after
            // correctGlobalSize; the loop below writes only as many entries as the image buffer
            // holds.
            rvbSrcMask = hGPUManager.createByteBuffer(globalWorkSize, CLType.CL_CHAR, 1, CLMemory.Mem.READ_ONLY);
        }
        catch(Exception ex) {
            Rvlog.logger.error("fillBlankPixelsUsingGPU allocation failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
            getGPUManager().releaseBuffer(rvbDest);
            getGPUManager().releaseBuffer(rvbSrcMask);
            return;
        }
        
        // Mark the pixels which already hold a color
        IntBuffer destBuff = rvbDest.getBuffer();
        ByteBuffer srcMaskBuff = rvbSrcMask.getBuffer();
        try {
            for(int i = 0; i < destBuff.capacity(); ++i)
                srcMaskBuff.put((byte) (destBuff.get() == 0 ? 0 : 1));
            if (!hGPUManager.sendBuffer(rvbSrcMask, false))
                throw new Exception("sendBuffer of SrcMask failed.");
        }
        catch(Exception ex) {
            Rvlog.logger.error("destCLBuff write failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
            getGPUManager().releaseBuffer(rvbSrcMask);
            getGPUManager().releaseBuffer(rvbDest);
            return;
        }
        
        try {
            kernelSmudge.rewind();
            kernelSmudge
            .putArg(rvbDest)
            .putArg(rvbSrcMask)
            .putArg(destDepthW)
            .putArg(destDepthH)
            .putArg(s_blankPixelsSearchRange)
            .putArg(s_ratioNoInfoNeighborsMaxAllowed)
            .putArg(s_ratioNoInfoNeighborsDelete);
            kernelSmudge.runKernel(0, globalWorkSize, 0);
            getGPUManager().downloadImageBuffer(imageBuffer, rvbDest);
        }
        catch(Exception ex) {
            Rvlog.logger.error("putArg failed. "+ex.getMessage()+"\n"+Rvlog.toString(ex));
            getGPUManager().releaseBuffer(rvbSrcMask);
            getGPUManager().releaseBuffer(rvbDest);
            return;
        }
        getGPUManager().releaseBuffer(rvbSrcMask);
        getGPUManager().releaseBuffer(rvbDest);
    }
    
    // ----------------------------------------------------------------------------------------------------------------------
    /** Point records (xyz, color, id) streamed to the GPU for flattening. */
    protected RvBuffer<ByteBuffer>     m_rvbRecordList;
    /**
     * One float per source pixel, written by getFlagMaskOCL's kernels and read by flattenPixels
     * and drawPixelRecords.
     */
    protected RvBuffer<FloatBuffer>    m_rvbDepthFlags;

    // Number of records per chunk
    protected int m_chunkSize = 16;
    
    /**
     * One 28-byte record per canvas pixel, allocated in init and passed to both the flatten and
     * the draw kernel.
     */
    protected RvBuffer<ByteBuffer>    m_rvbPixelRecords;
    /**
     * Inverse of the frustum-to-octree matrix. Both are placeholders from init until
     * updateLocMatrices fills them for each octree context.
     */
    protected RvBuffer<FloatBuffer>   m_rvbOctreeToFrustum;
    protected RvBuffer<FloatBuffer>   m_rvbFrustumToOctree;
    
    // For OCL
    protected RvKernel m_kernelFlatten;

    /**
     * Number of histogram bins used by estimateFractionOfPointsInFrustum.
     */
    private static final int BIN_COUNT = 50;
    /**
     * Handed out directly by getOpScorers, so callers share this instance's list.
     */
    protected List<RvProjectionOperation> m_vOpProjections = new ArrayList<>();
    
}
