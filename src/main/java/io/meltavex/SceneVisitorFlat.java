/*
 * Streams a visited CAD assembly tree into two temporary binary files, one for groups and one for
 * items, with no structure markers. It also keeps every group and item in memory lists, links each
 * one to its parent group, and gives each a unique id. Groups and items draw their ids from one
 * counter, and every item records its parent group's id. addItemToCurrentLevel reports progress
 * against the expected part count and passes each finished item to itemWatcher. Writes go straight
 * to the given stream, with no size limit and no cancellation. closeFile closes both files on the
 * Swing event thread.
 */
package io.meltavex;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.WriteBinaryParameters;

import cadex.Base_UTF16String;
import cadex.ModelData_Assembly;
import cadex.ModelData_Instance;
import cadex.ModelData_Part;
import cadex.ModelData_Transformation;

import io.CountingDataOutputStream;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import notifications.IRvNotifProgress;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvStringMap;

public class SceneVisitorFlat extends AbstractSceneVisitor
{

	    private RvAppState           m_appState;
	    /**
	     * Groups created during the visit, in creation order; the root group is kept separately in
	     * m_highestParentGroup.
	     */
	    public  List<RvDEItemGroup> rvDEGroups = new ArrayList<>();
	    /**
	     * Items in the order they were written to the items file.
	     */
	    public  List<RvDEItem> rvDEItems = new ArrayList<>();
	    private FileOutputStream m_fileOutputStreamGroups;	
	    private FileOutputStream m_fileOutputStreamItems;	
	    private IRvNotifProgress          m_notif;
	    /**
	     * Divisor for progress reporting; the constructor turns 0 into 1 so progress is never
	     * divided by zero.
	     */
	    private int m_maxNumberOfParts;    
	    private RvDEItemGroup m_highestParentGroup;
	    
	    /**
	     * Returning false keeps "tree structure" out of the header, and groups and items are
	     * written without markers.
	     */
	    @Override
	    protected boolean providesTreeStructuredMSZ( )
	    {
	        return false;
	    }

	    public SceneVisitorFlat(String fileNameOnly, boolean useBRepData, boolean usePolyData, 
	    		RvAppState appState, RvMeltaVexExplorer myExplorer, File temporaryMSBFileGroups, File temporaryMSBFileItems 
	        		, IRvNotifProgress notif, int maxNumberOfParts)
	    {
        	super(myExplorer);
        	
	        m_appState		        = appState;           
	        m_notif               =  notif;
	        m_maxNumberOfParts = maxNumberOfParts==0?1:maxNumberOfParts;
           try
		{
    			// If either file fails to open, the error is logged and rethrown.
    			m_fileOutputStreamGroups = new FileOutputStream( temporaryMSBFileGroups ) ;			
    			m_fileOutputStreamItems = new FileOutputStream( temporaryMSBFileItems ) ;			
		}
		catch ( IOException e )
		{
			Rvlog.logger.error( e.getMessage( ) );
			throw new UncheckedIOException( e );
		}


	    // Seeds the transformation stack with an identity before the root group is created.
	    pushTransformationData();
		
		// 3- the parent group
		createParentGroup( fileNameOnly, appState );
	}
    
	protected void pushTransformationData( )
	{
	    ModelData_Transformation anIdentity = new ModelData_Transformation( );
	    myTrsfs.push(anIdentity );
	}
	
	public RvDEItemGroup getHighestParentGroup( )
	{
		return m_highestParentGroup;
	}
	
    /**
     * The root group takes the first id from m_elementID, which is 1 on a fresh visitor, and
     * counts as a group. It is written to the groups file but is not added to rvDEGroups.
     */
    protected void createParentGroup( String filenameOnly, RvAppState appState )
    {
        synchronized( acquireLock( ) )
        {
            final Date            dateCreation = new Date( );
            m_highestParentGroup  = new RvDEItemGroup( appState );

            m_highestParentGroup.setName( filenameOnly, false );
            m_highestParentGroup.setDateCreation( dateCreation );
            m_highestParentGroup.setDateModified( dateCreation, false );
            
            m_highestParentGroup.setIdForced_DUM( m_elementID++ );
            m_groupCounter++;
            
            addGroupInStack( new RvIOCADExLoader.GroupPair( m_highestParentGroup ) );
        }
    }
    
    protected void writeHeader(RvAppState appState, String rootGroupName, String additionalInfoStr, DataOutputStream daos)
    {
		String additionalInfoCompletedStr = additionalInfoStr;
		String additionalInfoCompletedStrToConsider; 
        if ((getFormatMSZ() != null) && !getFormatMSZ().equals(""))
        {
        	additionalInfoCompletedStr = additionalInfoCompletedStr + (RvUtil.isNullOrEmpty(additionalInfoCompletedStr)? "" : ";"  )  + "internal format = " + getFormatMSZ();
        }
        if ( providesTreeStructuredMSZ() )
        {
        	additionalInfoCompletedStr = additionalInfoCompletedStr + (RvUtil.isNullOrEmpty(additionalInfoCompletedStr)? "" : ";"  )   + "tree structure";
        }
        // "ignore root level" is always appended. For example, input "" with a null format gives
        // "ignore root level", and input "" with format "F" gives "internal format = F;ignore root
        // level".
        additionalInfoCompletedStr = additionalInfoCompletedStr + (RvUtil.isNullOrEmpty(additionalInfoCompletedStr)? "" : ";"  )   + "ignore root level";
	   
        additionalInfoCompletedStrToConsider = additionalInfoCompletedStr; 
        Consumer<DataOutputStream> whatToDo = (dosMSZ) -> {
        	RvIoBinaryRV3D.writeHeaderBinary("", "", 0, rootGroupName, null, "", additionalInfoCompletedStrToConsider , appState, dosMSZ, getVersionIdMSZ());
        };
        writeToFile( whatToDo, daos );
    }
    
    /**
     * Serializes into memory, then writes the whole chunk to daos and flushes. Callers pass a new
     * DataOutputStream wrapped around a shared file stream. The wrapper is never closed here, so
     * the file stream stays open for later chunks.
     */
    protected void writeToFile ( @NotNull Consumer<DataOutputStream> whatToDo , DataOutputStream daos) 
	{
		ByteArrayOutputStream baosMSZ = new ByteArrayOutputStream();
		CountingDataOutputStream ctdosMSZ = new CountingDataOutputStream(baosMSZ);
        whatToDo.accept(ctdosMSZ);
        byte[] bytes = baosMSZ.toByteArray();
        
        try {
    		daos.write(bytes, 0, bytes.length);
			daos.flush();
			ctdosMSZ.close();
			baosMSZ.close();
		} catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
            Rvlog.logger.error("error in writeToFile");
            Rvlog.logger.error(Rvlog.toString(e));
            // Any failure while writing or flushing is logged and rethrown as a RuntimeException.
            throw new RuntimeException(e);
		}
		
	}

    /**
     * Makes the group the current level and writes it as a bare record. The hierarchy lives in the
     * in-memory parent links and in the item group ids, not in markers.
     */
    private void addGroupInStack( RvIOCADExLoader.GroupPair grp )
    {
        m_positionOnGroupTree.add( grp );

        Consumer<DataOutputStream> whatToDo = (dosMSZ) -> {

			final WriteBinaryParameters params = new WriteBinaryParameters( ) //
					.setDataOut( dosMSZ ) //
					.setVersionId( getVersionIdMSZ( ) ) //
					.setFormat( getFormatMSZ( ) ) //
					.setCopyAttachedData( false ) //
					.setOutputDirectory( null ) //
					.setMapGroupIds( null );
        	
           ( grp.getKey( ) ).writeBinary( params);
        };
        writeToFile( whatToDo, new DataOutputStream(m_fileOutputStreamGroups) );
        
    }
    
    private Object acquireLock( )
    {
        return RvUtil.defaultIfNull( m_appState, this );
    }
    
    static final int ASSEMBLY = ModelData_Assembly.GetTypeId( );
    static final int INSTANCE = ModelData_Instance.GetTypeId( );
    static final int PART     = ModelData_Part.GetTypeId( );
    
    protected void PrintName( String theSGElement, Base_UTF16String theName )
    {
        m_sysoutIndentor.print( );
        if ( !theName.IsEmpty( ) )
        {
            Rvlog.logger.debug(theSGElement + ": " + theName.toString());
        }
        else
        {
            Rvlog.logger.debug(theSGElement + ": noname");
        }

    }

    /**
     * Counts groups including the root; it is not used for progress.
     */
    int m_groupCounter = 0;
    /**
     * Counts items that reached a parent group; this is the numerator of the progress value.
     */
    int m_itemCounter = 0;
    /**
     * One sequence shared by groups and items. For example, the root takes 1, a first subgroup
     * takes 2, and an item inside that subgroup takes 3.
     */
    long m_elementID = 1L;

	/**
	 * Called with every item after it has been written and linked.
	 */
	@NotNull
	public Consumer< RvDEItem > itemWatcher = RvUtil.noop( );

        @Override
        protected void pushToStructureGroup(  String groupName, Color elementColor )
        {
            this.getCurrentPositionInGroupTree( );

            synchronized( acquireLock( ) )
            {
                final Date            dateCreation = new Date( );
                final RvStringMap   attributes   = m_attributes.isEmpty( ) ? null : m_attributes.pop( );
                final RvDEItemGroup thisGroup    = new RvDEItemGroup( m_appState );

                // The id is assigned before the group is written, so its record already carries
                // the id.
                thisGroup.setIdForced_DUM( m_elementID++ );
                m_groupCounter++;
                
                thisGroup.setName( groupName, false );
                thisGroup.setDateCreation( dateCreation );
                thisGroup.setDateLastModified_DUM( dateCreation );

                if ( attributes != null )
                    for ( Map.Entry< String, String > entry : attributes.entrySet( ) )
                        thisGroup.addMetadata( entry.getKey( ), entry.getValue( ), false );

                thisGroup.setColor_DUM( elementColor );

                final RvIOCADExLoader.GroupPair newPair = new RvIOCADExLoader.GroupPair( thisGroup );
                // The new group is linked under the current group before addGroupInStack makes the
                // new group current.
                if (this.getCurrentPositionInGroupTree( ).getKey() != null) 
                {
                	RvDEItemGroup parentGroup = this.getCurrentPositionInGroupTree( ).getKey();
                    parentGroup.addChild(thisGroup);
                }
                
                addGroupInStack(newPair);

                // The group is recorded only after it has been written.
                rvDEGroups.add(thisGroup);
            }
        }
    
        @Override
        public void addItemToCurrentLevel( RvDEItem item, int itemTriangleSetCount )
        {
            final Date                dateCreation = new Date( );

            item.setDateCreation( dateCreation );
            item.setDateModified( dateCreation, false );
            item.doneCreating_DUM( );
            
            // The id is taken before the parent check below, so an item skipped there still uses
            // up one id.
            item.setIdForced_DUM( m_elementID++ );

            RvIOCADExLoader.GroupPair fatherPair = this.getCurrentPositionInGroupTree( );
            // Without a current group, the item is neither counted, written nor linked.
            if ( fatherPair == null )
            {
            	Rvlog.logger.error("Error : Can't find item's parent goup");
            	return;
            }
            // Stores the parent's id on the item, which is how the flat items file refers back to
            // its group.
            item.setItemGroupId_DUM(fatherPair.getKey().id());
            m_itemCounter++;
            
            final RvStringMap attributes = m_attributes.isEmpty( ) ? null : m_attributes.pop( );
            if ( attributes != null )
            {
                for ( Map.Entry< String, String > entry : attributes.entrySet( ) )
                    item.addMetadata( entry.getKey( ), entry.getValue( ), false );
            }
            else if ( m_lastAssemblyAttributes != null )
            {
            	for ( Map.Entry< String, String > entry : m_lastAssemblyAttributes.entrySet( ) )
            		item.addMetadata( entry.getKey( ), entry.getValue( ), false );

            }

            if ( RvUtil.isNullOrEmpty( item.getName( ) ) )
            {
                final String name = getCorrectInstanceName(itemTriangleSetCount);

                item.name( name, false );
            }
            
            Consumer<DataOutputStream> whatToDo = (dosMSZ) -> {
            	final WriteBinaryParameters params = new WriteBinaryParameters( ) //
    					.setDataOut( dosMSZ ) //
    					.setVersionId( getVersionIdMSZ( ) ) //
    					.setFormat( getFormatMSZ( ) ) //
    					.setCopyAttachedData( false ) //
    					.setOutputDirectory( null ) //
    					.setMapGroupIds( null );
    			item.writeBinary( params );
            };
            // The item is written before it is linked and before its geometry is freed, so the
            // record is complete.
            writeToFile( whatToDo, new DataOutputStream(m_fileOutputStreamItems) );
            
            RvDEItemGroup parentGroup =this.getCurrentPositionInGroupTree( ).getKey();
            parentGroup.addChild(item);
            
            item.freeUnecessaryGeometry( );
            item.clearSupportFields( );
            
            rvDEItems.add(item);
            
            // Progress covers 0 to 90 percent across items. For example, item 45 of 100 reports 90
            // × 45 / 100 = 40.5.
            m_notif.accept(90.0F * m_itemCounter / m_maxNumberOfParts, "");
            itemWatcher.accept( item );
        }
        
        public void closeFile( )
        {
             // Both files are closed in one task queued on the Swing event thread, so they stay
             // open until that task runs.
             SwingUtilities.invokeLater( () -> {
        		try
        		{
        			m_fileOutputStreamGroups.close();
        			m_fileOutputStreamItems.close();
        		}
        		catch ( IOException e )
        		{
        			Rvlog.logger.error( new StringBuilder("Closing msb file Error ").append(e.getMessage()).toString());
        		} 
                   });
        		
        }
       
 }
