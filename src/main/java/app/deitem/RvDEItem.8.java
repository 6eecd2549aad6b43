package app.deitem;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.obj.RvWriterOBJ;
import io.util.RvUtilFormat;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import octree.IRvOctreeComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryInstance;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvScenegraphHelper;
import view.pov.IRvMenuProvider;

/**
 * Base for scene items. It keeps pickability and status, builds and refreshes the Java3D subgraph
 * under the item branch group, and provides OBJ, PDMS and RVM export with empty defaults for
 * subclasses.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
	@NotNull 
    private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag(); 
    
    protected boolean m_bIsPickableByJava = false;
    protected RvBoundingBox m_innerBB = null;
    
    /**
     * Branch group tied to one item id. The additional data holds whatever is needed to regenerate
     * it.
     */
    public static class RvDEItemBranchGroup extends BranchGroup {
    	
    	/**
    	 * You can store here any data (that may be necessary to regenerate)
    	 */
    	private Object m_additionalData;
    	public void setAdditionalData( Object data ) { m_additionalData = data; }
    	public Object getAdditionalData( ) { return m_additionalData; }
    	
    	private final long m_itemId;
    	
    	public long getItemId() { return m_itemId; }
    	
    	public RvDEItemBranchGroup( long itemId ) { 
    		super(); 
        	m_itemId = itemId;
    	}

    }
    
    /**
     * doActionOnGeometryTransformGroup
     * @param mgrShapeBG
     * @param actionMask :
     *  1 : create the TG with the geometry as child, localized
     *  otherwise, modify the existing TG with the actions below:
     *  2 : modify position
     *  4 : modify geometry
     *  8 : modify appearance
     * @return the created or updated TG, null if none is available
     */
    private TransformGroup doActionOnGeometryTransformGroup( RvDEItemShapeManager mgrShapeBG, int actionMask ) {
        // Null when there is no manager or no item branch group.
        if ( mgrShapeBG==null || mgrShapeBG.itemBranchGroup==null ) return null;
        
        // Bit 1 wins. The create path returns before bits 2, 4 and 8 are read.
        final boolean bCreate = (0!=(actionMask & 1));
        
        TransformGroup tg = null;
        
		Matrices.Mat4f myGeomMtx = getCopyMatrixFromShapeToData();

		RvCanvas3D canvas = mgrShapeBG.canvas;

		Appearance appearance = null;
		
		boolean bIsSelected = isSelectedOrBelongsToMultipleSelection();
		boolean bIsHovered = isHoveredOrBelongsToHoveredAssembly();
		
		// Computed before the branch because both the create path and the update path use it.
		appearance = RvCanvas3D.getAppearanceInstance( getMyAppearanceKey(), bIsSelected, bIsHovered, overridenTransparency(), getBehaviorType( canvas!=null ? canvas.panel() : null ), null, getBasisColor(), canvas, true );

		if ( bCreate ) {
			tg = RvScenegraphHelper.createTG( myGeomMtx, false );
			// This tag may be overwritten to "WITH APPEARANCES" by the call below, and it decides
			// how later updates treat the children.
			tg.setUserData( "PRIMARY;GEOMETRY;WITHOUT APPEARANCES" );
			
			doActionOnEmbeddedGeometries( tg, getGeometryInstance(), appearance, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 1 /*add new shapes*/ );
			
			BranchGroup satelliteBG = getLocalGeometrySatelliteBranchGroup( mgrShapeBG.canvas );
			if ( satelliteBG!=null ) {
				satelliteBG.setUserData( "SATELLITE" );
				// ALLOW_DETACH lets this branch be replaced or removed later while the scene graph
				// is live.
				satelliteBG.setCapability( BranchGroup.ALLOW_DETACH );
				tg.addChild( satelliteBG );
			}
						
        	return tg;
		}

		
		boolean bUpdateTransform = (0!=(actionMask & 2));
		boolean bUpdateGeometry = (0!=(actionMask & 4));
		boolean bUpdateAppearance = (0!=(actionMask & 8));

		// Updates need a TG created earlier. Without one, null is returned.
		tg = getGeometryTransformGroup( mgrShapeBG );
		if ( tg==null ) return null;/*error*/
		
    	if ( bUpdateTransform ) {
    		Transform3D transform = new Transform3D();
			transform.set( myGeomMtx );
			tg.setTransform( transform );
    	}
    	
    	// A TG without children only gets its transform updated.
    	if ( tg.numChildren()==0 ) return tg;
    	
    	// The mainShape may be null!
    	Shape3D mainShape = null;
    	
    	int satelliteIndex = -1;
    	BranchGroup satelliteBG = null;

		Node node = tg.getChild( 0 );
		if ( node instanceof Shape3D )
			mainShape = (Shape3D)node;
		
		// A satellite is looked for only in the last child. With a main shape and a single child
		// there is no candidate. Without a main shape, even child 0 can be taken as the satellite.
		node = ( mainShape!=null && tg.numChildren()<=1 ) ? null : tg.getChild( tg.numChildren()-1 );
		if ( node instanceof BranchGroup  && "SATELLITE".equals(node.getUserData()) ) {
			satelliteBG = (BranchGroup)node;
			satelliteIndex = tg.numChildren()-1;
		}
		
		String geomInfoType = (String)tg.getUserData();
		// Without a tag the child layout is unknown, so only the transform is refreshed.
		if ( geomInfoType==null ) return tg;
		
    	// The tag set at creation picks the update path. "WITHOUT APPEARANCES" means one shape at
    	// child 0 that uses the item appearance. Any other tag means one shape per embedded
    	// geometry, and there only the geometry flag is consulted.
    	if ( geomInfoType.toLowerCase().contains( "WITHOUT APPEARANCES".toLowerCase() ) ) {

    		if ( mainShape!=null ) {
        		if ( bUpdateGeometry ) {
        			Object geomInstance = getGeometryInstance();
        			RvGeometryManager.assignGeometryToShape( mainShape, geomInstance );
        		}
        		if ( bUpdateAppearance ) mainShape.setAppearance( appearance );
    		}
    		
    	} else {

    		Appearance appearanceIfNotSet = appearance;

    		if ( bUpdateGeometry ) {
    			Object geomInstance = getGeometryInstance();
        		doActionOnEmbeddedGeometries( tg, geomInstance, appearanceIfNotSet, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 4 /*reuse existing shapes*/ );
    		}

    	}
    	
		BranchGroup satelliteBGCurrent = getLocalGeometrySatelliteBranchGroup( mgrShapeBG.canvas );
		if ( satelliteBGCurrent!=null ) {
			
			satelliteBGCurrent.setUserData( "SATELLITE" );
			satelliteBGCurrent.setCapability( BranchGroup.ALLOW_DETACH );

			// A failure to swap the satellite is only logged at debug level, and the TG is still
			// returned.
			try {
				
				// Replacing at the old index keeps the satellite as the last child, which the
				// detection above relies on. Without a previous satellite the new one is appended.
				if ( satelliteIndex!=-1 ) {
					tg.setChild( satelliteBGCurrent, satelliteIndex ); 
				}
				else {
					tg.addChild( satelliteBGCurrent );
				}
				
			} catch ( Exception e ) {
				Rvlog.logger.debug( Rvlog.toString( e ) );
			}
						
		}
		
		return tg;
    	
    }
    
    /**
     * All three conditions must hold: the status flag, the Java-side flag, and not being a
     * deviation analysis result.
     */
    public boolean isPickable() {
    	if ( !m_statusFlag.isPickable() )
    		return false;
    	if ( !m_bIsPickableByJava )
    		return false;
    	return ( ! isDeviationAnalysisResult() );
    }
	    
    private void doActionOnEmbeddedGeometries( final Group tg, Object geomInstance, Appearance appearanceIfNotSet, RvCanvas3D canvas, Object sourceElement, int actionMask ) {
    	
    	Shape3D shp = null;
    	
    	if ( geomInstance==null ) return;
    	
    	// Mask 1 creates shapes and mask 4 reuses existing ones. Any other mask does nothing.
    	boolean bCreate = (0!=(actionMask & 1));
    	if ( !bCreate ) {
    		boolean bUpdateGeometry = (0!=(actionMask & 4));
    		if ( !bUpdateGeometry ) return;
    	}
    	
    	boolean isGeometryWithEmbeddedAppearances = false;
    	findAppearances : {
        	if ( !( geomInstance instanceof List<?> ) )
        		break findAppearances;
        	
    		List<?> theList = (List<?>)geomInstance;
        	
        	if ( theList==null || theList.size()<=0 )
        		break findAppearances;

        	// Only the exact class of the first element is compared, so a list whose first element
        	// is a subclass of RvGeometryInstance is treated as having no embedded appearances.
        	Class<?> srcDataType = theList.get( 0 ).getClass();
        	if ( srcDataType==RvGeometryInstance.class ) {
        		@SuppressWarnings("unchecked")
				List<RvGeometryInstance> theListOfGeomInstances = (List<RvGeometryInstance>)geomInstance;
        		for ( RvGeometryInstance geom : theListOfGeomInstances ) {
    		    	if ( geom.getAppearanceDescriptor()!=null ) {
    		    		isGeometryWithEmbeddedAppearances = true;
    		    		break;
    		    	}
        		}
        	}
    	}
    	
    	if ( isGeometryWithEmbeddedAppearances ) {
        	// Capabilities can only be changed before the node is live or compiled, so this is set
        	// only when it is still missing.
        	if ( !tg.getCapability( TransformGroup.ALLOW_CHILDREN_WRITE ) ) 
        		tg.setCapability( TransformGroup.ALLOW_CHILDREN_WRITE );
    	
        	tg.setUserData( "PRIMARY;GEOMETRY;WITH APPEARANCES" );
        	
			@SuppressWarnings("unchecked")
			List<RvGeometryInstance> geomInstancesWithAppearances = (List<RvGeometryInstance>)geomInstance;
			// Null geometries are skipped before the index advances, here and when creating, so
			// the n-th Shape3D child matches the n-th non-null geometry. A trailing satellite is
			// not a Shape3D and is left alone.
			int indexInTG = 0;
	    	for ( RvGeometryInstance geomElem : geomInstancesWithAppearances ) {
	    		
	            Geometry geom = geomElem.getGeometry();
	            if ( geom==null )
	            	continue;
	            
	            RvAppearanceDescriptor appDesc = geomElem.getAppearanceDescriptor();
	            // A per-geometry descriptor overrides the item appearance. If it yields null, the
	            // shape keeps its current appearance.
	            Appearance appToApply = ( appDesc!=null ) ? appDesc.createAppearanceInstance( canvas, getTextureRootPath() ) : appearanceIfNotSet;
	            
	            if ( bCreate ) {
		            // Create Shape3D
		    		shp = new Shape3D( );
		            RvGeometryManager.assignGeometryToShape( shp, geom );
		            shp.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );
		            shp.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
		            shp.setUserData( sourceElement );
		            // Pickability is fixed when the shape is created. The reuse path never updates
		            // it.
		            shp.setPickable( isPickable() );
		            if ( appToApply!=null )
		            	shp.setAppearance( appToApply );
		            tg.addChild( shp );
		            continue;

	            } else {
	            	
	            	Node node = ( indexInTG < tg.numChildren() ) ? tg.getChild( indexInTG ) : null;
	            	shp = ( node!=null && node instanceof Shape3D ) ? (Shape3D)node : null;
	            	
	            	if ( shp!=null ) {

			            RvGeometryManager.assignGeometryToShape( shp, geom );
			            if ( appToApply!=null )
			            	shp.setAppearance( appToApply );
	            	}
	            }
	    		
	            ++indexInTG;
	            
	    	}
	    	
	    	return;
        }
    	
    	// No appearance inside the geometries, use the one that was defined for this element.
    	
        tg.setUserData( "PRIMARY;GEOMETRY;WITHOUT APPEARANCES" );
        
        if ( bCreate ) {
	    	shp = new Shape3D();
	    	shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	    	shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	    	shp.setUserData( sourceElement );
	    	shp.setPickable( isPickable() );
	    	shp.setAppearance( appearanceIfNotSet );
	    	tg.addChild( shp );
        }
        else {
        	// The reuse path expects child 0 to be the Shape3D added by the create path.
        	shp = (Shape3D)tg.getChild( 0 );
        }
        
        RvGeometryManager.assignGeometryToShape( shp, geomInstance );
        	
    }
    
    private static boolean removeAllSecondaryBranchGroups( RvDEItemShapeManager mgrShapeBG ) {
    	
    	if ( mgrShapeBG==null )
    		return false;
    	
    	RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
    			
    	if ( bg.numChildren()==0 ) return false;
    	
    	boolean bDone = false;
    	int currChildInd = 0;
    	while ( !bDone ) {
    		if ( currChildInd < bg.numChildren() ) {
    			Node node = bg.getChild( currChildInd );
    			// Children whose String user data contains "primary" (any case) are kept. Every
    			// other child is removed, and the index advances only over kept children because a
    			// removal shifts the next child into the current slot.
    			if ( node.getUserData() instanceof String && (((String)node.getUserData()).toLowerCase().contains( "primary" ) ) ) {
    				++currChildInd;
    				continue;
    			}
    			try { bg.removeChild( currChildInd ); } catch ( Exception e ) { 
    				Rvlog.logger.error( "error trying to remove child in mgrShapeBG for item "+(mgrShapeBG.item!=null?mgrShapeBG.item.getName():"?")+" of type "+(mgrShapeBG.item!=null?mgrShapeBG.item.type():"?") ); 
    				Rvlog.logger.error( Rvlog.toString( e ) );
    				continue;
    			};
    		}
    		else bDone = true; 
    	}

    	// True whenever children existed, even if nothing was removed. False for a null manager or
    	// an empty branch group.
    	return true;
    }
    
	@Override
	public List<Point3d> getCopyVerticesInCommonSystem() {
		
		int nbVertices = nbVertices();
		// Null, not an empty list, when there are no vertices.
		if ( nbVertices==0 ) return null;
		
		Mat4d mtx = getInnerToCommonMatrix();

		List<Point3d> lst = new ArrayList<Point3d>();
		for ( int i=0; i<nbVertices; ++i ) {
			
			Point3f P = getCopyVertex( i, true );
			if ( P==null )
				lst.add( null );
			
			else {
				Point3d PinCommon = new Point3d( P );
				mtx.transform( PinCommon );
				lst.add( PinCommon );
			}
		}
		
		return lst;
	}

	public int nbHandles() {
		// By default every vertex is a handle.
		return nbVertices();
	}
	
	public void moveVertex( RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape ) {
		// Do nothing here...
	}
	
	public boolean tryInsertVertex( @NotNull RvPanelMouseEvent mouseEvent, @Nullable Point3d pointFoundInCommonSystem ) {
		return false;
	}

	public void removeVertex( RvEditContextManager editContextManager, int i, boolean bRecalculateShape ) {
	}

	public void removeEdge( RvEditContextManager editContextManager, int i, boolean bRecalculateShape ) {
	}
	
	public void addVertex( RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape ) {
	}
	
	/**
	 * OBJ export util methods
	 */

	public void write3D( RvWriterOBJ writer ) {
		write3D( writer, null );
	}
	
	public void write3D( RvWriterOBJ writer, Mat4d mtxDataToCS ) {
		// Built without a canvas, just for export. The item is set so that the static writer
		// accepts the manager.
		RvDEItemShapeManager mgrShapeBG = createAndFillShapeManager( null, this );
		mgrShapeBG.item = this;

		RvDEItemGroup group = getGroup();
		// An item without a group is written under an empty group name.
		write3D( writer, mgrShapeBG, getName(), (group!=null) ? group.name() : "", mtxDataToCS );
	}

	public static void write3D( RvWriterOBJ writer, RvDEItemShapeManager mgrShapeBG, String itemName, String fatherGroupName, Mat4d mtxDataToCS ) {
		// Incomplete managers are skipped silently. Write errors are logged and never rethrown.
		if ( mgrShapeBG==null || mgrShapeBG.itemBranchGroup==null || mgrShapeBG.item == null ) return;
		
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		if ( bg==null ) return;
		
		try {
			writer.writeNode( bg, fatherGroupName, mtxDataToCS );
		}
		catch( Exception e ) {
			Rvlog.logger.error( itemName + ": to calculate or write a 3D model => " + e.getMessage() );
			Rvlog.logger.error( Rvlog.toString( e ) );
		}
	}
	
	public void exportOBJ( File file, Mat4d mtx ) {
		RvWriterOBJ writer = null;
		try {
			writer = new RvWriterOBJ( file );
		}
		catch( IOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		// If the file cannot be opened, the error is only logged at debug level and nothing is
		// written.
		if ( writer==null ) return;

		write3D( writer , mtx );

		try {
			writer.close();
		}
		catch ( InterruptedIOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
		catch ( IOException e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
	}
	
	
	// Type or classId

	/**
	 * @return identifier of the class
	 */
	
	public abstract int classId();
	
	/**
	 * @return for informative reasons, the type
	 */
	
	@Override
	public String printType() {
		return type();
	}
	
	public static String getTranslatedNameForID( int id ) {
        // For example, id 12 gives the key "RvSystem.items.12".
        String mykey = "RvSystem.items." + id;
		return RvTranslation.getString(mykey);
	}
	
	@Override
	public String toString() {
		 return contextDependentType()+": "+name();
	}
	
	@Reflect public String getTranslatedName() { return getTranslatedNameForID( classId() ); }
	
	protected String toStringPDMS( Point3f coordInDataSys, Mat4d mtxDelta, String relativeTo ) {
		return toStringPDMS( new Point3d( coordInDataSys ), mtxDelta, relativeTo );
	}
	
	protected String toStringPDMS( Point3d coordInDataSys, Mat4d mtxDelta, String relativeTo ) {
		return RvUtilFormat.toStringPDMS( coordInDataSys, getRelatedProject(), mtxDelta, relativeTo );
	}

	/**
	 * @return null may be returned : this is undefined
	 */
	
	@Nullable
	protected Mat4f getMatInnerToPDMS() {
		return null;
	}

	protected String toStringOrientationPDMS( Mat4d mtxDelta ) {
		Mat4f mtxToData = getTransformationMatrixByRef();
		Mat4f mat = RvMatrixTransformation.prod( mtxToData, getMatInnerToPDMS() );
		return RvUtilFormat.toStringOrientationPDMS( mat, mtxDelta, getRelatedProject() );
	}

	public List<String> getDescriptionExportPDMS( RvDEElement rootNode, Mat4d mtxDelta, String levelType, boolean exportFullPath ) {
		String pathToWrite = RvUtilFormat.getPathPDMS( getName(), classId(), rootNode, exportFullPath );
		return stringForExportPDMS_Specific( mtxDelta, levelType, pathToWrite );
	}

	/**
	 * By default, this element is undefined for PDMS
	 * You may override this method for exporting as PDMS data
	 */
	@Nullable
	public List<String> stringForExportPDMS_Specific( Mat4d matrixToApply, String levelType, String path ) {
		return null;
	}
	
	public int getPrimitiveTypeRVM() {
		return -1;
	}

	@Nullable
	public List<String> stringForExportRVM_Specific() {
		return null;
	}
	
	public List<String> getDescriptionExportRVM( Mat4d mtxDelta ) {
		
		List<String> lines = new ArrayList<String>();
		
		// A skipped item yields an empty list, never null, so callers can append the result
		// without checks.
		if ( getPrimitiveTypeRVM()==-1 ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : no primitive defined", name(), id() ) );
			return lines;
		}
		
		if ( ! RvBoundingBox.isValid( m_innerBB ) ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : has an invalid inner bounding box", name(), id() ) );
			return lines;
		}

		RvBoundingBox bb = getBoundingBox();
		if ( ! RvBoundingBox.isValid( bb ) ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : has an invalid bounding box", name(), id() ) );
			return lines;
		}
		
		List<String> linesSpecific = stringForExportRVM_Specific();
		if ( RvUtil.isNullOrEmpty( linesSpecific ) ) {
			Rvlog.logger.error( MessageFormat.format( "RVM export : skiping item {0} ({1}) : wasn't able to get specific export data", name(), id() ) );
			return lines;
		}
		
		lines.add( "CNTB" );
		lines.add( "\t 1 \t 2" );
		// An unnamed item is written under its translated class name.
		if (getName().equals("")){
			lines.add( RvUtil.withoutAccent( getTranslatedName() ) );
		}else{
			lines.add( RvUtil.withoutAccent( getName() ) );
		}
		
		float scaleInnerToData = getTransformationScale();

		float unitExport = 0.001f;

		// For example, a transformation scale of 0.5 gives 0.5 / 0.001 = 500.
		float scaleInnerToExport = scaleInnerToData/unitExport;

		Mat4d cartesianForExport = new Mat4d( getCartesianForExportRVM() );

		Mat4d mtxAfter = RvMatrixTransformation.prod( mtxDelta, cartesianForExport );

		// On ne passe pas par setTransformationMatrixInData => on corrige la mise à l'échelle en RVM (toujours en metres)
		mtxAfter.setScale( unitExport );

		// 1
		Point3d center = bb.center();
		center = RvTransformations.motorToReal( center );
		// Locale.US keeps '.' as the decimal separator whatever the default locale is. For
		// example, x = 1.2345 is written as "1234.50".
		lines.add( "	 " + String.format( Locale.US, "%.2f", center.x*1000 ) + "    " + String.format( Locale.US, "%.2f", center.y*1000 ) + "    " + String.format( Locale.US, "%.2f", center.z*1000 ) );

		// 2
		lines.add( "	 " + 1 );

		// 3
		lines.add( "PRIM" );
		
		// 4
		lines.add( "	 " + 1 + "	 " + 1 );

		// 5
		lines.add( "	 " + getPrimitiveTypeRVM() );

		// 6
		lines.add( "	 " + String.format( Locale.US, "%.7f", mtxAfter.m00 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m01 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m02 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m03 ) );

		// 7
		lines.add( "	 " + String.format( Locale.US, "%.7f", mtxAfter.m10 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m11 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m12 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m13 ) );

		// 8
		lines.add( "	 " + String.format( Locale.US, "%.7f", mtxAfter.m20 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m21 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m22 ) + "    " + String.format( Locale.US, "%.7f", mtxAfter.m23 ) );

		// 9
		RvBoundingBox BBinnerInCart = getInnerBoundingBoxForExportRVM();
		
		Point3d bbminInCart = BBinnerInCart.min();
		Point3d bbmaxInCart = BBinnerInCart.max();
		
		float x1 = (float)(bbminInCart.x * (double)scaleInnerToExport);
		float y1 = (float)(bbminInCart.y * (double)scaleInnerToExport);
		float z1 = (float)(bbminInCart.z * (double)scaleInnerToExport);
		float x2 = (float)(bbmaxInCart.x * (double)scaleInnerToExport);
		float y2 = (float)(bbmaxInCart.y * (double)scaleInnerToExport);
		float z2 = (float)(bbmaxInCart.z * (double)scaleInnerToExport);
		// min/max keep the written minimum at or below the maximum even when the scale is negative
		// and flips the corners.
		lines.add( "	 " + String.format( Locale.US, "%.7f", Math.min(x1,x2) ) + "    " + String.format( Locale.US, "%.7f", Math.min(y1,y2) ) + "    " + String.format( Locale.US, "%.7f", Math.min(z1,z2) ) );

		// 10
		lines.add( "	 " + String.format( Locale.US, "%.7f", Math.max(x1,x2) ) + "    " + String.format( Locale.US, "%.7f", Math.max(y1,y2) ) + "    " + String.format( Locale.US, "%.7f", Math.max(z1,z2) ) );

		// Subclass lines go between the bounding box and the closing CNTE block.
		lines.addAll( linesSpecific );
		
		lines.add( "CNTE" );
		lines.add( "	 1	 2" );
		
		return lines; 
	}

}
