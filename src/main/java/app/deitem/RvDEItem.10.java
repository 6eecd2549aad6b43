package app.deitem;
import algo.octree.RvModel3DOctree;
import algo.primitives.RvAlgoSegment;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.group.RvGroupStructure;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.project.IRvProject;
import io.util.RvUtilFormat;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Set;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.SingularMatrixException;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;
import util.RvUtilFile;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.pov.IRvMenuProvider;

// ************************************************************* //
// ******************** BASIC ITEM DEFINITION ****************** //
// ************************************************************* //
/**
* Base class of the DE items.
*  
*/
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
    
    @NotNull 
    private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
    /** Octree Nodes of the 3D octree that contains the model */
    protected Set<RvOctreeNode> m_octreeNodes = null; 

    /** Handler of the overlay comments of the item */
    protected RvOverlayCommentHandler m_commentHandler = null; 

    // renseigne seulement quand la localisation vient de l'extérieur, ie en cas de showMode local ou local_3D
    protected String m_srcLocatorName;

    private long m_itemGroupId = 0L;
    private RvDEItemGroup m_itemGroup = null;
    @NotNull
    private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
    private float m_transformationScale = 1.0F;
    @NotNull
    private Matrices.Mat4f m_calculatedTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
    protected boolean deportDescriptionInAttachedFile = false;
    

    
    
    // ************************************** //
    // ***** INTERFACE IMPLEMENTATION : PICKING  ****** //
    // ************************************** //

    protected int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, Transform3D localRefToVW, RvCanvas3D canvas){
        // parcourir les segments de la polyline. Pour chaque segment, projeter le segment (via la transfo locale vers ref vue)
        // puis faire le calcul c1-c2 dans le repère de l'écran
        // objectif : trouver le segment dont la projection est la plus proche de la position de la souris
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;
        for(int i=0; i<this.nbVertices()-1; i++){
            Points.Point3f P1 = this.getCopyVertex(i, false);
            Points.Point3d P1_VW = new Points.Point3d(P1.x, P1.y, P1.z);
            localRefToVW.transform(P1_VW); // projeter dans le repere de la vue
            Points.Point2d P1ProjImagePlate = canvas.get3DTo2DPoint(P1_VW); // en pixels

            Points.Point3f P2 = this.getCopyVertex(i+1, false);
            Points.Point3d P2_VW = new Points.Point3d(P2.x, P2.y, P2.z);
            localRefToVW.transform(P2_VW);
            Points.Point2d P2ProjImagePlate =  canvas.get3DTo2DPoint(P2_VW); // en pixels

            double dist =   RvAlgoSegment.distanceAuSegment(mouseX, mouseY, P1ProjImagePlate, P2ProjImagePlate);
            if(dist<distMin){
                distMin = dist;
                indMin = i;
            }       
        }       
        // Returns -1 when the item has fewer than two vertices. Otherwise it returns i, meaning
        // the segment from vertex i to vertex i+1.
        return indMin;
    }

    /**
     * In the case an item is being constructed using points, and there is an already existing previous point, 
     * return the index of the next supposed point in the item (the actual index in the item should equal that value after saving)
     * @param pointCoordsVW position of the new "next point" in World coordinates
     * @param localRefToVW transformation that allows projection of points from the object's reference to the view's reference
     * @param canvas canvas of the view
     * @return index of the next point
     * */
    public int getClosestNextPointIndexOnScreen(Points.Point3d pointCoordsVW, Transform3D localRefToVW, RvCanvas3D canvas){

        Points.Point2d pointProjImagePlate =   canvas.get3DTo2DPoint(pointCoordsVW); // en pixels
        int closestSegmentInd = this.getClosestSegmentIndexOnScreen((int)pointProjImagePlate.x, (int)pointProjImagePlate.y, localRefToVW, canvas);
        int index = -1;
        // Fewer than two vertices gives no segment. The point is then placed at the index of the
        // last vertex, which is -1 when there is none.
        if(closestSegmentInd==-1){ // cas particulier : aucun segment trouvé
            index = this.nbVertices()-1;
        }
        else if(closestSegmentInd==this.nbVertices()-2){
            // calculer la position par rapport au segment P1-P2

            Points.Point3f P1 = this.getCopyVertex(closestSegmentInd, false);
            Points.Point3f P2 = this.getCopyVertex(closestSegmentInd+1, false);
            
            // Only the last segment can mean appending. A result of 1 puts the new point after the
            // final vertex. Any other result inserts it just before that vertex.
            int posInfo = RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, P1, P2);
            if(posInfo==1)
                index = this.nbVertices();
            else
                index = this.nbVertices()-1;
        }
        else
            index = closestSegmentInd+1;

        return index;
    }       

    /**
     * Return a single integer that identifies the face that is hovered at given mouse coordinates.
     * @param mouseX 
     * @param mouseY
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param distanceThresholdPix
     * @return -1 if no face is found, or the face index otherwise.
     */
    @Override
    public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix) {
        return -1;
    }
    
    /**
     * Return the index of the edge that is hovered at given mouse coordinates.
     * @param mouseX : mouse abscissa
     * @param mouseY : mouse ordinate
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param toleranceInPixels 
     * @return -1 if no edge is found, or the edge index otherwise.
     */
    @Override
    public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double toleranceInPixels) {
        return -1;
    }

    /**
     * Return the index of the vertex that is hovered at given mouse coordinates.
     * @param mouseX : mouse abscissa
     * @param mouseY : mouse ordinate
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param distanceThresholdPix 
     * @return -1 if no vertex is found, or the nearest vertex index otherwise.
     */
    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix) {
        return -1;
    }

    /**
     * Return the overlay index of the vertex that is hovered at given mouse coordinates.
     * Comment handler indices come first; pivot indices are offset by 1000.
     * @param mouseX : mouse abscissa
     * @param mouseY : mouse ordinate
     * @param pov 
     * @param canvas : the current canvas used for the projection
     * @param eye : position of the eye.
     * @param direction
     * @param toleranceInPixels 
     * @return -1 if no vertex is found, or the nearest vertex index otherwise.
     */
    @Override
    public int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov pov, RvCanvas3D canvas, Points.Point3d eye, Vectors.Vector3d direction, double toleranceInPixels) {
        // A chaque appel cette méthode calcule les poignées du commentHandler.

        int hoveredInd = -1;
        if (m_commentHandler != null)
            hoveredInd = m_commentHandler.getHoveredOverlayVertexIndex(mouseX, mouseY, pov, canvas, eye, direction, toleranceInPixels);
        if(hoveredInd != -1)
            return hoveredInd;
        
        
        // Comment handler hits take priority over pivots. A pivot hit is returned as 1000 plus the
        // pivot index, e.g. pivot 2 comes back as 1002, so callers read values of 1000 and above
        // as pivots.
        hoveredInd = getHoveredOverlayPivotIndex(mouseX, mouseY, canvas, toleranceInPixels);
        if (hoveredInd != -1)
            return 1000 + hoveredInd;
                
        return -1;
    }

    /**
     * Return the index of the overlay pivot that is hovered at mouse position.
     * @param mouseX
     * @param mouseY
     * @param canvas
     * @param toleranceInPixels
     * @return The pivot index, or -1 if no pivot is hovered.
     */
    private int getHoveredOverlayPivotIndex(int mouseX, int mouseY, RvCanvas3D canvas, double toleranceInPixels) {
        if (!hasPivots())
            return -1;
                    
        Points.Point2i Ppix = new Points.Point2i(mouseX, mouseY);
        double dmin2pix = Double.POSITIVE_INFINITY;
        int imin = -1;
        this.getTransformationMatrixByRef();
        Points.Point3f PinDataSys = new Points.Point3f();
        Points.Point3d PinCommonSys = new Points.Point3d();
        for(int i=0; i<this.nbPivots(); i++){
            RvPivot pivot = this.getPivot(i);
            
            PinDataSys.set(pivot.getPositionInDataSystem(this));
            PinCommonSys = IRvProject.data2Common(PinDataSys, this.getRelatedProject());
            double d2pix = RvCanvas3DHelper.pointIsHovered(Ppix.x, Ppix.y, PinCommonSys, canvas, toleranceInPixels);
            if(d2pix< dmin2pix){
                dmin2pix = d2pix;
                imin = i;
            }
        }

        // pointIsHovered is compared against the squared tolerance, so its result is a squared
        // pixel distance. For example, a tolerance of 5 pixels accepts values below 25. The
        // nearest pivot is chosen first, and only then tested against the tolerance.
        if(imin != -1 && dmin2pix<toleranceInPixels*toleranceInPixels)
            return imin;
            
        return -1;
    }

    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas){       
        double distMin = Double.POSITIVE_INFINITY;
        int indMin = -1;
        for(int i=0; i<this.nbVertices(); i++){
            // A vertex that throws is logged and skipped, so one bad vertex does not stop the
            // search. A null vertex is skipped silently. Returns -1 if no vertex was measured.
            try{
                Points.Point3f vertex = this.getCopyVertex(i, false);
                if(vertex != null){     
                    double dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
                    if(dist<distMin){
                        distMin = dist;
                        indMin = i;
                    }
                }
            }catch(Exception e){
                Rvlog.logger.error(e.getMessage());
            }
        }       
        return indMin;
    }   

    /** Distance in pixels between the projection of a data system point and the mouse position. */
    public double getPixelDistance(double xInDataSyst, double yInDataSyst, double zInDataSyst, int mouseX, int mouseY, RvCanvas3D canvas) {
        Points.Point2d vertexProjImagePlate = canvas.getImagePlateCoordinates(xInDataSyst, yInDataSyst, zInDataSyst, getRelatedProject());
        // Euclidean distance in pixels. For example, a projection at (3,4) with the mouse at (0,0)
        // gives 5.
        return Math.sqrt((vertexProjImagePlate.x - mouseX) * (vertexProjImagePlate.x - mouseX)
                + (vertexProjImagePlate.y - mouseY) * (vertexProjImagePlate.y - mouseY));
    }

    public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
        // Default behavior: do nothing
        return false;
    }
    
    
    // ************************************** //
    // ***** INTERFACE IMPLEMENTATION : LOCATOR  ******* //
    // ************************************** //
    
     /**
     * Return a string that describe in which state is managed the location
     * @return one of : <code>"ASSIGNED_AUTO"</code>, <code>"ASSIGNED_CUSTOM"</code>, <code>"ASSIGNED_UNKNOWN"</code> , <code>"ASSIGNED_NONE"</code>
     */
    public String getBestVisibleLocatorStatus() {   
        
        // test failed
        String calculationStatus = this.getStringMetadata("BEST VISIBLE LOCATOR STATUS");
        // Checked in order: FAILED, then CUSTOM, then the stored locators. The status match
        // ignores case, and missing metadata matches neither string.
        if ("FAILED".toLowerCase().equalsIgnoreCase(calculationStatus)) 
            return "ASSIGNED_UNKNOWN";
        
        // test custom
        if ("CUSTOM".toLowerCase().equalsIgnoreCase(calculationStatus)) 
            return "ASSIGNED_CUSTOM";
        
        // test none
        RvLocator locators[] = getStoredBestVisibleLocators();
        if (locators == null) 
            return "ASSIGNED_NONE";
        
        // test unknown
        if (locators[0] == null && locators[1] == null)
            return "ASSIGNED_UNKNOWN";
       
        // else
        return "ASSIGNED_AUTO";
    }

    /**
     * Return the best visible locator of this item.
     * If the item was set to local view, return the locator that was saved during item construction.
     * Else (2D or 3D view), call the mother method.
     * @param bCalculateIfMissing    if no locator is actually stored and it is relevant to do so, then calculate it
     * @param bCalculateLegacy      calculate best visible locator following the legacy algorithm
     * @param bFireEvent
     * @return best visible locator
     */
    @Override
    public RvLocator getBestVisibleLocator(boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent) {
        // In both local modes the locator is looked up by m_srcLocatorName in the site structure.
        // The calculation flags are ignored, and the result is null when there is no project or
        // site structure.
        if(showMode() == RvAppState.ItemShowMode.LOCAL || showMode() == RvAppState.ItemShowMode.LOCAL_AND_3D) {
            RvSiteStructure siteStructure = null;
            if (this.getRelatedProject() != null)
                siteStructure = this.getRelatedProject().getSiteStructure();
            if (siteStructure != null)
                return siteStructure.getLocator(m_srcLocatorName);
            else
                return null;
        }
        else
            return super.getBestVisibleLocator(bCalculateIfMissing, bCalculateLegacy, bFireEvent);
    }

    /**
     * Locate this item on the key plan, except in local show mode.
     */
    @Override
    public void locateOnKeyPlan() {
        // Only the pure LOCAL mode is skipped. LOCAL_AND_3D is still located on the key plan.
        if (showMode() == RvAppState.ItemShowMode.LOCAL)
            return;
        super.locateOnKeyPlan();
    }
    
   
    
    
    // ************************************** //
    // ********** INTERFACE IMPLEMENTATION  ******* //
    // ************************************** //
    
    public void doneCreating_DUM() {
        // reset shape to wake up renderer : render calculation need transform which has (just now) change
        makeShapeObsolete();

        // reset inner matrices, because they could have been used for measurement while
        // the item was being created
        calculateInnerFields();

        // Marked as fully created only after the shape and the inner matrices are refreshed, so
        // nothing sees the flag together with stale matrices.
        setFullyCreated(true);
    }

    // Links the item to the nodes of the model octree of its group structure.
    public void updateModelOctreeLink() {     
        IRvProject relatedProject = this.getRelatedProject();
        // Items flagged as unreferenced in the model octree keep their current node links
        // untouched.
        if (relatedProject == null || isUnreferencedInModelOctree())
            return;

        // if it has not been stored into any group, then it can't be contained in any model octree cell
        if (m_itemGroupId == 0)
            return;

        RvGroupStructure relatedGroupStructure = relatedProject.getGroupStructure();
        if (relatedGroupStructure == null)
            return;

        updateModelOctreeLink(relatedGroupStructure.getModel3DOctree());
    }
    /**
     * A null octree, or one that returns no nodes, detaches the item from every node it was in.
     */
    public void updateModelOctreeLink(RvModel3DOctree modelOctree) {     
        // get nodes that replace the old nodes
        Set<RvOctreeNode> octreeNodes = (modelOctree != null) ? modelOctree.getNodes(this, true, false): null;

        // remove item adherences from old nodes
        if ( ! RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes) {
                // Only nodes that no longer hold the item are cleared. Nodes kept in the new set
                // are not removed and re-added.
                if (octreeNodes == null || ! octreeNodes.contains(node)) // the node held the item before, but does not anymore
                    node.removeModel(this);
            }
        }
        // Replaced only after the old set has been walked, because the removal loop needs the
        // previous nodes.
        m_octreeNodes = octreeNodes;

        // add item adherences to new nodes
        if ( ! RvUtil.isNullOrEmpty(m_octreeNodes)) {
            for (RvOctreeNode node : m_octreeNodes)
                node.addModel(this);
        }
    }


    
    public boolean deportDescriptionInAttachedFile() {
        return this.deportDescriptionInAttachedFile;
    }

    public void setDeportDescriptionInAttachedFile_DUM(boolean deport) {
        this.deportDescriptionInAttachedFile = deport;
    }

    
    
    /**
     * -1 means no position in the transient buffer is assigned. clearTransientIndices restores all
     * three indices to -1.
     */
    private long m_transientBufferStartIndex = -1;
    private long m_transientBufferSpecificStartIndex = -1;
    private long m_transientBufferEndIndex = -1;

    public void setTransientBufferStartIndex(long ind) {
        m_transientBufferStartIndex = ind;
    }

    public long getTransientBufferStartIndex() {
        return m_transientBufferStartIndex;
    }

    public void setTransientBufferSpecificStartIndex(long ind) {
        m_transientBufferSpecificStartIndex = ind;
    }

    public long getTransientBufferSpecificStartIndex() {
        return m_transientBufferSpecificStartIndex;
    }

    public void setTransientBufferEndIndex(long ind) {
        m_transientBufferEndIndex = ind;
    }

    public long getTransientBufferEndIndex() {
        return m_transientBufferEndIndex;
    }

    public void clearTransientIndices() {
        setTransientBufferStartIndex(-1);
        setTransientBufferSpecificStartIndex(-1);
        setTransientBufferEndIndex(-1);
    }

    public RvTransientData getRelatedTransientData() {
        return (m_itemGroup == null) ? null : (m_itemGroup.relatedTransientData());
    }

    public byte[] getTransientBuffer(){
            // Null when the item has no group or the group has no transient data.
            if (m_itemGroup == null)
                return null;
            else {
                if (m_itemGroup.relatedTransientData() == null)
                    return null;
                else
                    return m_itemGroup.relatedTransientData().buffer;
            }
    }       

    protected Path getTransientPath() {                             
        return (m_itemGroup != null) ? m_itemGroup.getTransientPath() : null;
    }
    
    public Path getTextureRootPath() {    
        // Transient items take their textures from the group's transient path, whether or not they
        // have a project.
        if (RvDE.isTransient(this))
            return getTransientPath();    
        
        if (getRelatedProject() == null) {
            if(appState() != null)
                Rvlog.logger.debug("Item " + getName() + " is attached to no project (not allowed)");
            return null;
        }
        
        // When the description is not deported to an attached file, there is no texture root.
        if(this.deportDescriptionInAttachedFile()){
            Path textureRootPath = null;
            
            String dirDE = this.getRelatedProject().getDEDirectory();
            if (dirDE == null)
                return null;
            
            // 2 cas possibles :
            //      soit msz n'a pas été nommé id+ext
            if (RvUtilFile.isExistingFile(Paths.get(dirDE, String.valueOf(this.id()))))
                textureRootPath = Paths.get(dirDE, String.valueOf(this.id()));
                
            // ou alors
            else if (RvUtilFile.isExistingDirectory(Paths.get(dirDE, String.valueOf(this.id())))) {
                // dossier de la DE contenant le fichier id+ext
                Path filePath = Paths.get(dirDE, String.valueOf(this.id()), String.valueOf(this.id())+RvUtilFormat.EXT_MSZ.getDotExt());

                if (RvUtilFile.isExistingFile(filePath))
                    textureRootPath = filePath;
            }
        
            return textureRootPath;
        }
        else
            return null;
    }
    
    
    
    
    // ************************************** //
    // ******** TRANSFORMATION METHODS ******** //
    // ************************************** //  
    
    /**
     * Return center of item, taken from the translation of the transformation matrix.
     * Subclass can override this method.
     * @return
     */
    @Override
    public @NotNull Points.Point3f getCenter() {
        // Built from the translation column, as a new point on every call.
        return new Points.Point3f(m_transformationMatrix.m03, m_transformationMatrix.m13, m_transformationMatrix.m23);
    }

    /**
     * Give the center in active system.
     * @return coordinates in active system.
     */
    public Tuple3 getCenterRealActive() {
        // Return in the active system, if any
        return getCoordinateReal(getCenter(), true).toPoint3d();
    }

    /**
     * Return coordinates in the current active coordinate system, or in the real system of the motor coordinates.
     * @param ptDataMotor   data coordinates in motor system
     * @param bActiveOut    if true, return coordinates in the active system; else convert the motor coordinates to real
     * @return
     */
    protected @Nullable Tuple3 getCoordinateReal(@NotNull Tuple3 ptDataMotor, boolean bActiveOut) {
        // Return in the active system, if any
        if (bActiveOut) {
            // The active system is read from the current selection manager. This path needs a
            // related project; the default path converts from motor to real without one.
            IRvCoordinateSystem csActive = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            return getRelatedProject().getDataToDestReal(ptDataMotor.xd(), ptDataMotor.yd(), ptDataMotor.zd(), csActive);
        }
            
        // Return in the default system
        return (RvTransformations.motorToReal(ptDataMotor.toPoint3d()));
    }

    /**
     * Give current orientation in roll-pitch-yaw coordinates.
     * @return vector of angles
     */

    public Vectors.Vector3d getEulerAngles(){
        return RvMatrixTransformation.getRollPitchYaw(m_transformationMatrix);
    } 

    /** From data reference system, go to global inner reference system. */
    public void fromDataToInner(Points.Point3f result) {
        // Transforms the argument in place using the cached inverse.
        if(m_calculatedTransformationMatrixInverse == null) return;
        m_calculatedTransformationMatrixInverse.transform(result);
    }
    /** From global inner reference system, go to data reference system. */
    public void fromInnerToData(Points.Point3f result) {
        if( getTransformationMatrixByRef() == null) return;
        getTransformationMatrixByRef().transform(result);
    }

    @Override
    public Matrices.Mat4f getTransformationMatrixByRef() { return m_transformationMatrix; }

    @Override
    public Matrices.Mat4f getTransformationMatrixInverseByRef() { return m_calculatedTransformationMatrixInverse; }
    
    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
        // Only the translation column changes. The inverse is rebuilt so that the two matrices
        // stay consistent. Always returns true.
        RvMatrixTransformation.setTranslation(m_transformationMatrix, x, y, z);
        calcInverse();
        return true;
    }

    /**
     * Must run after every change to m_transformationMatrix so that the inverse used by
     * fromDataToInner stays in step. On failure it alters the forward matrix too: a singular
     * matrix loses its rotation, and any other error resets both matrices to identity.
     */
    private void calcInverse() {
        m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
        try {
            m_calculatedTransformationMatrixInverse.invert();
        } catch (SingularMatrixException ex) {
            Rvlog.logger.error("Singular matrix inversion! Resetting to identity rotation.");
            // Clearing the rotation and inverting again is what makes the matrix invertible here.
            // The second invert has no catch of its own.
            RvMatrixTransformation.restoreRotation(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.set(m_transformationMatrix);
            m_calculatedTransformationMatrixInverse.invert();
        } catch (Exception e) {
            Rvlog.logger.error("Invalid matrix on item: {}, id={}, matrix:\n{}", getName(), id(), m_transformationMatrix);
            Rvlog.logger.error(Rvlog.toString(e));
            m_transformationMatrix.setIdentity();
            m_calculatedTransformationMatrixInverse.setIdentity();
        }
    }

    
    @Override
    public void setTransformationMatrix_DUM(Matrices.Mat4f mtx) {
        if(mtx == null)
            m_transformationMatrix.setIdentity();  
        else {
            m_transformationMatrix.set(mtx);
        }
        // The scale is cached from the matrix just stored, before calcInverse runs. A null
        // argument resets both the matrix and the scale to identity.
        m_transformationScale = m_transformationMatrix.getScale();
        calcInverse();  
    }
    public void addTransform_DUM(Matrices.Mat4d mtx) {
        // add the new transform at the matrix end
        if (mtx == null)
            return;
        Matrices.Mat4d matrixToApply = new Matrices.Mat4d(mtx);
        // The result is mtx multiplied by the current matrix. Applied to points, the new transform
        // therefore acts after the existing one.
        matrixToApply.mul(this.getTransformMatrix_4d());
        setTransformationMatrix_DUM(matrixToApply);
        
    	// reset transformation matrix and inv matrix in item
        calculateInnerFields();
	}
    /** Applique la transformation mtx au mobile, relativement. */
    @Override
    public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx,
                RvConfigurationManager referenceProperties, boolean isInnerSystem,
                boolean bFireEvent, boolean bLightOperation) {
        return applyTransform(mtx, referenceProperties, true, isInnerSystem,
                                                    bFireEvent, bLightOperation);
    }
    /** Applique la transformation mtx au mobile, de manière absolue. */
    @Override
    public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx,
                RvConfigurationManager mgrProperties, boolean bFireEvent, boolean bLightOperation) {
        return applyTransform(mtx, mgrProperties, false, false, bFireEvent, bLightOperation);
    }
    /**
     * Apply a relative or absolute transformation to the item.
     * @param mtx transformation to apply
     * @param referenceProperties	reference configuration properties
     * @param isRelative true for relative transformation, false for absolute
     * @param isInnerSystem	if relative, determines whether transformation should be read in inner or external coordinates; unused if absolute transform
     * @param bFireEvent
     * @return new matrix
     */
    private Matrices.Mat4f applyTransform(Matrices.Mat4d mtx,
                RvConfigurationManager referenceProperties, boolean isRelative, boolean isInnerSystem,
                                                            boolean bFireEvent, boolean bLightOperation) {
        Matrices.Mat4f newLocalToWorldMtx = (isRelative) ?
                applyRelativeTransformForAnimation_DUM(mtx, referenceProperties, isInnerSystem) :
                applyAbsoluteTransformForAnimation_DUM(mtx, referenceProperties);

        // reset my shape
        makeShapeObsolete();

        // The shape is made obsolete in every case. Without an event, the configuration reset, the
        // manipulator clear and the modification date are all skipped.
        if ( ! bFireEvent)
            return newLocalToWorldMtx;

        fireEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, bLightOperation);

        // A light operation still fires MATRIX_MODIFIED, but it leaves the structure modification
        // configuration, the manipulator and the modification date as they were.
        if( ! bLightOperation) {
            // reset the configuration manager's diff config
            RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
            RvConfigurationManager structureModificationManager = (editContextManager != null) ? editContextManager.getStructureModificationManager() : null;
            if (structureModificationManager != null)
                structureModificationManager.removeAllConfigurationItems();
            // reset the manipulator
            RvManipulatorManager.getInstance().clear();
            // update date modif de l'item
            setDateModified(new Date(), false);
        }       
        return newLocalToWorldMtx;
    }



    // ************************************** //
    // ************ BASIC ACCESSORS ************* //
    // ************************************** //
    
    public RvPrimIndexedMesh getMesh() {
        // Default mesh: no clipping, zero time and clipping values, no extrusion, no forced
        // estimate.
        return getMesh(false, false, 0, 0, 0, false, false);
    }
    public abstract RvPrimIndexedMesh getMesh(boolean bClip, boolean bInvertClip, double dtValue, int allowedClippingDirections, double dtValueForClipping, boolean bExtrusion, boolean bForceEstimate);

    public abstract boolean canProvideMesh();
    
    public double overridePickingOffsetThreshold(double defaultVal) {
        return defaultVal;
    }
    
    /**
     * Return whether the handler can modify shapes (commentHandler's buttons)
     */
    public boolean allowCommentHandlerTargetModify() {
        return m_statusFlag.allowCommentHandlerTargetModify();
    }
    /**
     * Return whether the comments are always drawn in overlay.
     */
    public boolean alwaysOverlayDrawComments() {
        return m_statusFlag.alwaysOverlayDrawComments();
    }
    public boolean alwaysOverlayDrawName() {
        return m_statusFlag.alwaysOverlayDrawName();
    }
    
    
    
    // ************************************** //
    // ************** QUICK TOOLS *************** //
    // ************************************** //

    @Override
    public boolean isCommentOverlayShown() { return m_statusFlag.isCommentOverlayShown(); }


    /**
     * Toggle the comment overlay.
     * @param bShow
     * @param bInformWorld
     * @return 
     */
    @Override
    public boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld) {
        // The same flag is passed for both informing arguments of setDisplayOverlayComments.
        return setDisplayOverlayComments(bShow, bInformWorld, bInformWorld);
    }

    /**
     * Toggle the name overlay.
     * @param val 
     * @param bFireEvent 
     */
    @Override
    public void setNameOverlayShown(boolean val, boolean bFireEvent) {
        setDisplayOverlayName(val, bFireEvent, bFireEvent);
    }
    @Override
    public boolean isNameOverlayShown() { return m_statusFlag.isNameOverlayShown(); }

    
    /**
     * Views in which the item can be edited.
     */
    public boolean allowsEditingInTopView() {
        return m_statusFlag.allowsEditingInTopView();
    }
    public boolean allowsEditingInPovView() {
        return m_statusFlag.allowsEditingInPovView();
    }
    public boolean allowsEditingIn3DView() {
        return m_statusFlag.allowsEditingIn3DView();
    }

}
