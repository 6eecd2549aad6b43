package lorranix;

import algo.IRvRegion;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.Objects;
import java.util.function.Predicate;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Stores a volume region along some metainformation.
 */
public abstract class RegionContainer {


	/**
	 * Paramount data provided by the container: the volume region
	 */
	@NotNull
	protected final IRvRegion m_region;

    /**
     * OCL structure of the region's item; null when the region is not an RvDEItem. Being final and
     * set only in the constructor, non-null here means getItem() is non-null too.
     */
    protected final RvDEItem m_structOCL; //Structure for OCL calculations.


	/**
	 * Project the region belongs to; used to compute the transition matrices
	 */
	@Nullable
	protected final IRvProject m_project;
    /**
     * Matrix used as offset transform for any element associated to this container (dynamic elements).
     * It indicates how far in XYZ this item has been displaced or rotated.
     */
    @Nullable
    protected Mat4f m_matOffset;
    @Nullable
    protected Mat4d m_matOffsetInv;

    /**
     * Storage for the transformation matrix of the OCL structure (see storeCurrentMatrix).
     */
    @Nullable
    protected Mat4f m_matReference;

    public RvDEItem getStructureOCL() {
        return m_structOCL;
    }

    /**
     * Null clears the offset and its inverse together; otherwise both are rebuilt from the same
     * argument, so the two stay paired.
     */
    public void setMatOffset_DUM( Mat4f matOffset ) {
        if (matOffset==null) {
            m_matOffset = null;
            m_matOffsetInv = null;
        } else {
            m_matOffset = new Mat4f(matOffset);
            // The inverse is held in double precision, built from the float offset.
            m_matOffsetInv =  new Mat4d( matOffset );
            m_matOffsetInv.invert();
        }
    }

    /**
     * Sets the offset matrix and its inverse.
     *
     * @param matOffset offset matrix (in world reference).
     * */
    public void setMatOffset( Mat4f matOffset ){
        setMatOffset_DUM(matOffset);
        // The OCL structure is only touched when it is a separate object from the item itself.
        if( m_structOCL!=null && m_structOCL!=getItem()){
            if(m_matReference!=null && m_matOffset!=null){
                // Puts the matrix saved by storeCurrentMatrix back on the OCL structure. This
                // needs both a stored reference and a non-null offset, so clearing the offset
                // never restores it.
                m_structOCL.setValueDirect( RvDEItem.ItemProperty.MATRIX, new Mat4d( m_matReference ), false );
            }
        }
    }

    public Mat4f getMatOffset(){
        return m_matOffset;
    }

    public Mat4d getMatOffsetInv(){
        return m_matOffsetInv;
    }

    /**
     * Snapshots the OCL structure's current matrix for later restore. With no structure, any
     * previous reference is left as it was.
     */
    public void storeCurrentMatrix(){

        if( m_structOCL != null ) {

            m_matReference = m_structOCL.getTransformationMatrix();

        }

    }

    public void freeCurrentMatrix(){
        m_matReference = null;
    }

    public Mat4f getReferenceMatrix(){
        return m_matReference;
    }

    /**
     * Order matters: the reference and offset are dropped first, so a later setMatOffset cannot
     * restore a stale matrix. Then the structure takes the item's new matrix and recomputes its
     * inner fields.
     */
    public void onItemMatrixModified(){
        freeCurrentMatrix();
        setMatOffset_DUM(null);

        if( m_structOCL !=null && m_structOCL != getItem() ) {
            // getItem() cannot be null here, because m_structOCL is only non-null when the
            // constructor found an item.
            m_structOCL.setTransformationMatrix( getItem().getTransformationMatrix() );
            m_structOCL.calculateInnerFields();
        }
    }

    public IRvRegion getRegion() {
        return m_region;
    }

    /**
	 * It indicates whether the volume needs to be calculated or not.
	 */
	protected boolean m_bDirty;
    /**
     * Marks the container as orphan.
     */
    private boolean m_isOrphan;

    public void setDirty (boolean bDirty){
		m_bDirty = bDirty;
	}
	public boolean isDirty() {
		return m_bDirty;
	}
	
	public abstract boolean isParticipating();
	
	/**
	 * Subclasses should redefine
	 *
	 * @param region 	A new region reference
	 * @return 	The copy
	 */
	public abstract RegionContainer clone( IRvRegion region );
	
	@Nullable
	public IRvProject getRelatedProject() {
		return m_project;
	}
	/**
	 * Builds container. The container will remember it is not yet calculated (so:
	 * isDirty() returning true).
	 * 
	 * @param related	The project of the IRvRegion object (see {@link #m_region})
	 */
	protected RegionContainer( @NotNull IRvRegion region, @Nullable IRvProject related ){
		// Must come first: getItem() below reads m_region.
		m_region = Objects.requireNonNull( region, "Container region cannot be null");

        RvDEItem item = getItem();
        if (item!=null){
            m_structOCL = item.getMyStructureOCL();
        } else {
            m_structOCL = null;
        }

		m_project = related;
		// New containers always start dirty, so their volume is calculated at least once.
		m_bDirty = true;
        m_isOrphan = false;
	}

	/**
	 * Subclasses redefine this method to serialize their content (if any)
	 * @param bAdd
	 */
	protected abstract String serialize( boolean bAdd );
    /**
     * To be able to know how the information in the metadata structure has been stored
     * @return the container type
     */
    protected abstract String getMetaKey();
	/**
	 * Does nothing when the region is not an item. bAdd true stores the serialized content under
	 * getMetaKey(); false removes that key.
	 */
	public void setInDatabase( boolean bAdd, boolean bFire ) {
		RvDEItem item = getItem();
		if( item == null) {
			return;
		}
		if( bAdd )  {
			item.addMetadata( getMetaKey(), serialize( bAdd ), bFire );
		} else {
			item.removeMetadata( getMetaKey(), bFire );
		}
	}
	
	/**
	 * @param stateStr Container state key; subclasses redefine
	 * @return The container state
	 */
	public abstract Object getState( String stateStr );

	public int getOCLBufferSize(){
        // 0 when there is no OCL structure.
        return  m_structOCL!=null ? m_structOCL.getSizeInnerOCL() : 0;
    }
	/**
	 * Container is isolated, typically those belonging to a demolition/construction campaign
	 * @return true if isolated
	 */
	public boolean isIsolated() { return false; }

    @Deprecated
	public RvDEItem getItem() {
		return (m_region instanceof RvDEItem item)  ?  item : null;
	}

	/**
	 * Delegates to m_region.intersects
	 *
	 * @param bb 		The bounding box in the root universe
	 * @param srcProject The reference project
	 * @return Whether intersects
	 */
	public boolean intersectsPossibly( RvBoundingBox bb, IRvProject srcProject ) {
		if( m_region == null )  return false;
		// The related project may be null; the transition matrix maps between it and srcProject.
		return m_region.intersects( bb, RvProjectManager.getTransitionMatrix( getRelatedProject(), srcProject ));
	}
	public boolean intersectsPossiblyFast( RvBoundingBox bb, IRvProject srcProject ) {
		if( m_region == null )  return false;
		return m_region.intersectsApprox( bb, RvProjectManager.getTransitionMatrix( getRelatedProject(), srcProject ));
	}
	public boolean contains( double x, double y, double z, IRvProject srcProject ) {
		if( m_region == null )  return false;
		return m_region.contains(x, y, z, RvProjectManager.getTransitionMatrix( getRelatedProject(), srcProject));
	}

	/**
	 * The region itself serves as the spatial-record filter.
	 */
	public Predicate<IRvSpatialIndexingRecord> asPredicate(){
		return m_region;
	}

	/**
	 * Copies the contents
	 * @param src The source
	 */
	protected boolean copyFrom( RegionContainer src ) {
		// Copies only between containers sharing the same region and project instances. Otherwise
		// returns false and leaves this one unchanged.
		if( m_region != src.m_region || m_project != src.m_project ) {
			return false;
		}
		// Only the dirty flag is copied; matrices, orphan flag and source element are not.
		m_bDirty = src.m_bDirty;
		return true;
	}

    //Source element associated to this container.
    private RvDEElement m_elementSource;

    public RvDEElement getElementSource(){
        return m_elementSource;
    }

    public void setOrphan( boolean isOrphan ) {
        m_isOrphan = isOrphan;
    }
    public boolean isOrphan() {
        return m_isOrphan;
    }
    public void setElementSource(RvDEElement elementSource) {
        m_elementSource = elementSource;
    }
}
