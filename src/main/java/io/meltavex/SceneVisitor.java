/*
 * Streams a visited CAD assembly tree into one temporary binary file while the traversal runs, so
 * the whole model never has to be held in memory. The constructor opens the file and then writes
 * the header, a BEGIN_STRUCTURE marker and the root group, in that order. After that, each
 * structure group is written as BEGIN_GROUP plus its record, each pop adds END_GROUP, and each
 * item is wrapped in BEGIN_ITEM/END_ITEM. Every write goes through writeToFile, which keeps a
 * running byte total. Once that total reaches the limit, the visit is cancelled, the file is
 * closed and the temporary output is deleted. closeFile must be called when the visit ends.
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.util.Pair;

import javax.swing.SwingUtilities;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvStringMap;

public class SceneVisitor extends AbstractSceneVisitor
{
	/**
	 * Set to true only by writeToFile when the byte limit is reached. From then on, every write
	 * and every visitor callback returns at once, and nothing in this class sets it back to false.
	 */
	boolean 		cancelImport = false;
	/**
	 * Limit in bytes, compared in writeToFile against the running total in m_currGlobalIndex.
	 */
	private final long MAX_FILE_SIZE	= 2147483648L; // max size for the file
	/**
	 * Metadata copied onto an item when no attribute map is waiting on m_attributes; it starts as
	 * an empty map.
	 */
	private RvStringMap 				m_lastAssemblyAttributes	= new RvStringMap( );
	  private final OutputIndentor       m_sysoutIndentor;

	    private RvAppState           m_appState;
        /**
         * Running total of bytes produced by all writeToFile calls so far, including the chunk
         * that crossed the limit.
         */
        private long                    m_currGlobalIndex;

	    public List<String> importedAssemblys = new  ArrayList<String>();
	    public List<String> importedParts = new  ArrayList<String>();
	    
	    
	    /**
	     * Holds an assembly's name and detected color. is() matches another assembly by name
	     * alone, so two assemblies with equal names count as the same whatever their colors.
	     */
	    static final class AssemblyInfo
	    {
	        final String name;
	        final Color  color;

	        public AssemblyInfo( ModelData_Assembly theAssembly )
	        {
	            color = RvMeltaVexExplorer.detectedColor( theAssembly );
	            name  = theAssembly.Name( ).toString( );
	        }

	        public boolean is( ModelData_Assembly theAssembly )
	        {
	            return theAssembly.Name( ).toString( ).equals( name );
	        }
	    }
	    
	    /**
	     * Returning true makes writeHeader add "tree structure" to the header info, and makes
	     * addItemToCurrentLevel wrap each item in BEGIN_ITEM/END_ITEM markers.
	     */
	    @Override
	    protected boolean providesTreeStructuredMSZ( )
	    {
	        return true;
	    }

	    
	    
        public SceneVisitor(String fileNameOnly, boolean useBRepData, boolean usePolyData, 
        		RvAppState appState, RvMeltaVexExplorer myExplorer 
                ) 
	{
        	super(myExplorer);
        	
	    m_appState		        = appState;           
	    m_sysoutIndentor        = new OutputIndentor( 0 );
 
	    // The stream must be open before the first writeToFile call below, because every write
	    // goes straight to m_fileOutputStream.
	    createBufferOutputStream();

	    // 1- MSZ header 
	    writeHeader( appState, "", "");
		
	    // 2- indicates if the MSZ is structured as a tree or not 
	    writeTree( );
		
		
	    // Seeds the transformation stack with an identity, so the stack is not empty when the
	    // visit begins.
	    pushTransformationData();
		
		// 3- the parent group
		createParentGroup( fileNameOnly, appState );
	}
    
	protected void pushTransformationData( )
	{
	    ModelData_Transformation anIdentity = new ModelData_Transformation( );
	    myTrsfs.push(anIdentity );
	}
	
    /**
     * Creates the root group, named after the file and stamped with one creation/modification
     * time, and streams it as the first BEGIN_GROUP record. The group is built under the shared
     * lock.
     */
    protected void createParentGroup( String filenameOnly, RvAppState appState )
    {
        synchronized( acquireLock( ) )
        {
            final Date            dateCreation = new Date( );
            final RvDEItemGroup thisGroup  = new RvDEItemGroup( appState );

            thisGroup.setName( filenameOnly, false );
            thisGroup.setDateCreation( dateCreation );
            thisGroup.setDateModified( dateCreation, false );
            
            addGroupInStack( new RvIOCADExLoader.GroupPair( thisGroup ) );
        }
    }
    
    protected void writeTree( )
    {
    	 // If writing the marker fails, the error is only logged; writeToFile still appends
    	 // whatever bytes were produced.
    	 Consumer<DataOutputStream> whatToDo = (dosMSZ) -> {

    			try 
    		    {
    				//BEGIN_STRUCTURE
    				dosMSZ.writeUTF("BEGIN_STRUCTURE");
    		    }
                catch ( IOException e )
                {
                    Rvlog.logger.error("error in SceneVisitor");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
    	 };
        writeToFile( whatToDo );
    }
    
    protected void writeHeader(RvAppState appState, String rootGroupName, String additionalInfoStr)
    {
		// Builds the semicolon-separated header info. For example, input "" with format "F" gives
		// "internal format = F;tree structure", and input "" with a null or empty format gives
		// just "tree structure".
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
	   
        // The lambda can capture only an effectively final local, and additionalInfoCompletedStr
        // is reassigned above, so its final value is copied here.
        additionalInfoCompletedStrToConsider = additionalInfoCompletedStr; 
        Consumer<DataOutputStream> whatToDo = (dosMSZ) -> {
        	RvIoBinaryRV3D.writeHeaderBinary("", "", 0, rootGroupName, null, "", additionalInfoCompletedStrToConsider , appState, dosMSZ, getVersionIdMSZ());
        };
        writeToFile( whatToDo );
    }
    
    protected void writeToFile ( @NotNull Consumer<DataOutputStream> whatToDo  ) 
	{
    	// After cancellation nothing is serialized or counted.
    	if (cancelImport) return;
		// Each chunk is first serialized into memory, so its exact size is known before anything
		// reaches the file.
		ByteArrayOutputStream baosMSZ = new ByteArrayOutputStream();
		CountingDataOutputStream ctdosMSZ = new CountingDataOutputStream(baosMSZ);
        whatToDo.accept(ctdosMSZ);
        byte[] bytes = baosMSZ.toByteArray();
        // The total is increased before the limit check, so the chunk that crosses the limit is
        // dropped rather than written. For example, a total of 2147483000 plus a 1000-byte chunk
        // gives 2147484000, which is at or above the limit, so the import is cancelled and that
        // chunk never reaches the file.
        m_currGlobalIndex = m_currGlobalIndex + bytes.length;
        
        try {
        	if (m_currGlobalIndex >= MAX_FILE_SIZE) {
        		Rvlog.logger.error(new StringBuilder("File is bigger than "+ MAX_FILE_SIZE+  " (curent size is ").append(m_currGlobalIndex).append(")").toString());
        		cancelImport = true;
        		// The close is queued on the Swing event thread instead of running here.
        		SwingUtilities.invokeLater( () -> {
					try {
	        		 m_fileOutputStream.close();
					} catch (IOException e1) {
						Rvlog.logger.error(RvUtil.concat(new StringBuilder("Closing msb file Error ").append(e1.getMessage()).toString()));
					}
		        });
        		
				// now, we should delete the file
				Pair<Path, Boolean> infoTempDestPathMSB = m_explorer.getInfoTemporaryDestPathMSB( );
				// The temporary output is deleted only when the explorer returns a path and its
				// flag is true.
				if (  (infoTempDestPathMSB != null) && (infoTempDestPathMSB.getValue().booleanValue()))
				{
					RvUtilFile.deleteFileOrDirectory(infoTempDestPathMSB.getKey().toFile());
				}
        		
        	}
        	else
        	{
				// Flushing after every chunk makes the file always hold whole records up to the
				// last successful write.
				m_fileOutputStream.write(bytes, 0, bytes.length);
				m_fileOutputStream.flush();
        	}
        	// The in-memory buffers are closed whether the chunk was written or dropped.
        	ctdosMSZ.close();
			baosMSZ.close();
		} catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
            Rvlog.logger.error("error in writeToFile");
            Rvlog.logger.error(Rvlog.toString(e));
            // Any failure while writing, flushing or deleting is logged and then rethrown as a
            // RuntimeException, which stops the visit.
            throw new RuntimeException(e);
		}
		
	}

    /**
     * Makes the group the current level, then writes BEGIN_GROUP followed by the group's binary
     * record. The matching END_GROUP comes later from popGroupInStack.
     */
    private void addGroupInStack( RvIOCADExLoader.GroupPair grp )
    {
        m_positionOnGroupTree.add( grp );

        Consumer<DataOutputStream> whatToDo = (dosMSZ) -> {
        	
        	try 
		    {
				//BEGIN_GROUP
				dosMSZ.writeUTF("BEGIN_GROUP");
		    }
            catch ( IOException e )
            {
                Rvlog.logger.error("error in addGroupInStack");
                Rvlog.logger.error(Rvlog.toString(e));
            }
			//then the group
            final WriteBinaryParameters params = new WriteBinaryParameters( ) //
					.setDataOut( dosMSZ ) //
					.setVersionId( getVersionIdMSZ( ) ) //
					.setFormat( getFormatMSZ( ) ) //
					.setCopyAttachedData( false ) //
					.setOutputDirectory( null ) //
					.setMapGroupIds( null );
        	
           ( grp.getKey( ) ).writeBinary( params);
        };
        writeToFile( whatToDo );
        
    }
    
    @Override
    protected void popGroupInStack( )
    {
    	// The parent pops the level first, then END_GROUP is written, so each group's record is
    	// closed in the same order as the stack.
    	super.popGroupInStack();
    	
        Consumer<DataOutputStream> whatToDo = (dosMSZ) -> {
        	try 
		    {
				//END_GROUP
				dosMSZ.writeUTF("END_GROUP");
		    }
            catch ( IOException e )
            {
                Rvlog.logger.error("error in popGroupInStack");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        };
        writeToFile( whatToDo );
    }
    
    private Object acquireLock( )
    {
        // Uses the app state as the monitor when there is one, otherwise this visitor, so group
        // creation is serialized with other code that locks the same app state.
        return RvUtil.defaultIfNull( m_appState, this );
    }
    
    @Override
    public void Apply( ModelData_Part thePart )
    {
    	// Once cancelled, parts are skipped, and both VisitEnter overrides return false so the
    	// traversal descends no further.
    	if (cancelImport)
    		 return;
    	super.Apply(thePart);
    }
    @Override
    public boolean VisitEnter( ModelData_Assembly theAssembly )
    {
    	if (cancelImport)
    		 return false;
    	return super.VisitEnter(theAssembly);
    }
    
    @Override
    public void VisitLeave( ModelData_Assembly theAssembly )
    {
    	if (cancelImport)
   		 return;
    	super.VisitLeave(theAssembly);
    }
    
    @Override
    public boolean VisitEnter( ModelData_Instance theInstance )
    {
    	if (cancelImport)
   		 return false;
    	return super.VisitEnter(theInstance);
    }
    @Override
    public void VisitLeave( ModelData_Instance theInstance )
    {
    	if (cancelImport)
     		 return;
    	super.VisitLeave(theInstance);
    }
    
    
    /**
     * Type ids are fetched once, when the class is loaded.
     */
    static final int ASSEMBLY = ModelData_Assembly.GetTypeId( );
    static final int INSTANCE = ModelData_Instance.GetTypeId( );
    static final int PART     = ModelData_Part.GetTypeId( );
    
    protected void PrintName( String theSGElement, Base_UTF16String theName )
    {
        // Indents console output to the current depth, then logs the element name at debug level,
        // with "noname" when the name is empty.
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
        @Override
        protected void pushToStructureGroup(  String groupName, Color elementColor )
        {
            final RvIOCADExLoader.GroupPair currentPair = this.getCurrentPositionInGroupTree( );

            synchronized( acquireLock( ) )
            {
                final Date            dateCreation = new Date( );
                // Takes the next waiting attribute map, if any, and copies each entry onto the new
                // group as metadata.
                final RvStringMap   attributes   = m_attributes.isEmpty( ) ? null : m_attributes.pop( );
                final RvDEItemGroup thisGroup    = new RvDEItemGroup( m_appState );

                thisGroup.setName( groupName, false );
                thisGroup.setDateCreation( dateCreation );
                thisGroup.setDateLastModified_DUM( dateCreation );

                if ( attributes != null )
                    for ( Map.Entry< String, String > entry : attributes.entrySet( ) )
                        thisGroup.addMetadata( entry.getKey( ), entry.getValue( ), false );

                thisGroup.setColor_DUM( elementColor );

                final RvIOCADExLoader.GroupPair newPair = new RvIOCADExLoader.GroupPair( thisGroup );               
                // Streams the group and makes it the current level, so later items and groups are
                // written inside its BEGIN_GROUP record.
                addGroupInStack(newPair);
            }
        }
    
        @Override
        public void addItemToCurrentLevel( RvDEItem item, int itemTriangleSetCount )
        {
            // Stamps the item, attaches metadata, names it if needed, streams it, and then trims
            // it.
            final Date                dateCreation = new Date( );

            item.setDateCreation( dateCreation );
            item.setDateModified( dateCreation, false );
            item.doneCreating_DUM( );

            // Metadata comes either from the next waiting attribute map or from
            // m_lastAssemblyAttributes, never from both.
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

            // An item with a null or empty name gets a generated name based on its triangle set
            // count.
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
            	try 
        	    {
					// The markers let a reader find item boundaries inside the group tree.
					if (providesTreeStructuredMSZ() ) dosMSZ.writeUTF("BEGIN_ITEM");
	    			item.writeBinary( params );
	    			if (providesTreeStructuredMSZ() ) dosMSZ.writeUTF("END_ITEM");
        	    }
                catch ( IOException e )
                {
                    Rvlog.logger.error("error in ");
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            };
            writeToFile( whatToDo);
            // Geometry is freed only after writeToFile has serialized it; freeing it earlier would
            // write an incomplete item.
            item.freeUnecessaryGeometry( );
            item.clearSupportFields( );
        }
        
        private FileOutputStream m_fileOutputStream;
        /**
         * Opens the explorer's temporary file for writing. On failure the error is only logged and
         * m_fileOutputStream stays null.
         */
        private void createBufferOutputStream( )
    	{

    		// Temporary file receiving the serialized model
    		File temporeryMSBFile = m_explorer.getTemporeryMSBFile( );
    		try
    		{
    			m_fileOutputStream = new  FileOutputStream( temporeryMSBFile ) ;	
    				
    		}
    		catch ( IOException e )
    		{
    			Rvlog.logger.error( e.getMessage( ) );
    		}

    	}
        
        private boolean importable(String name)
        {
            return !RvUtil.isNullOrEmpty(name) && !"Body".equals(name);
        }
        
        public void closeFile( )
        {
             // The close is queued on the Swing event thread, so the file stays open until that
             // task runs; call this only after the visit has finished writing.
             SwingUtilities.invokeLater( () -> {
        		try
        		{
        			m_fileOutputStream.close();
        		}
        		catch ( IOException e )
        		{
        			Rvlog.logger.error( new StringBuilder("Closing msb file Error ").append(e.getMessage()).toString());
        		} 
                   });
        		
        }
       
 }
