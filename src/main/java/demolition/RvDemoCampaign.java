/*
 * Keeps a named demolition campaign: comment, date, stage, projection type, an overall status and
 * a list of region containers, each with its own status. setDirty, which setProjType calls on a
 * real change, marks the campaign dirty and puts the stage back to DESIGN; refresh clears the flag
 * and, for the manager's active campaign, dirties every locator. setStatus pushes the campaign
 * status onto containers that are not NONE, while setGlobalStatus changes one region's container
 * and updates the manager lists when this campaign is active. writeBinary and readBinary share one
 * stream layout, and a demolisher is built once per locator and cached.
 */
package demolition;

import algo.IRvRegion;

import app.de.RvDE;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.RvDemoManager.DEMO_STATUS;
import demolition.RvDemoManager.OctreeProjectionType;

import io.project.IRvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import pov.RvLocator;
import pov.panoramic.RvDemolisher;

import rv3D.NotNull;

import util.RvTranslation;
import util.logging.Rvlog;

import lorranix.RegionContainer;
import lorranix.RvVolListManager.CONTAINER_OP;

public class RvDemoCampaign 
{
	/**
	 * writeBinary writes this string first, and readBinary throws IOException when the first
	 * string in the stream differs from it.
	 */
	public static final String CAMP_FILE_VER = "v1.0";
	
	private String m_sName;

	public String getName() {
		return m_sName;
	}

	public void setName(String sName) {
		this.m_sName = sName;
	}

	public enum DEMO_CAMP_STAGE
	{
		/**
		 * Titles are looked up through RvTranslation when the enum is first used. writeBinary
		 * stores the ordinals as single bytes, so reordering the constants changes how stored
		 * campaigns read back.
		 */
		DESIGN ( RvTranslation.getString( "RvDemoCampaign.design" ) ), COMPILED ( RvTranslation.getString("RvDemoCampaign.compiled") ),
		PUBLISHED ( RvTranslation.getString("RvDemoCampaign.published") );
		private String m_sTitle;
		private DEMO_CAMP_STAGE(String sTitle) {
			m_sTitle = sTitle;
		}
		
		public String title() {
			return m_sTitle;
		}
	}
	/**
	 * setComment turns null into "", so writeBinary never passes a null comment to writeUTF.
	 */
	private String m_sComment = "";
	private Date m_date = new Date();

	private DEMO_CAMP_STAGE m_stage  = DEMO_CAMP_STAGE.DESIGN;
	private OctreeProjectionType m_projType = OctreeProjectionType.DEMO_PATCH;
	
	public String getComment() {
		return m_sComment;
	}

	public void setComment(String sComment) {
		this.m_sComment = sComment == null ? "":sComment;
	}

	public Date getDate() {
		return m_date;
	}

	public void setDate(Date date) {
		this.m_date = date;
	}

	/**
	 * Set by setDirty, cleared by refresh or setClean.
	 */
	private boolean m_bDirty;

	public boolean isDirty() {
		return m_bDirty;
	}

	public OctreeProjectionType getProjType() {
		return m_projType;
	}

	public void setProjType(OctreeProjectionType projType) 
	{
		// Returning on an equal type leaves the dirty flag and stage alone. In copy this runs
		// after setStage, so a different type resets the copied stage: copying a COMPILED VIRTUAL
		// campaign into a fresh DEMO_PATCH one ends at DESIGN.
		if (m_projType == projType)
			return;
		
		setDirty();		
		this.m_projType = projType;
	}
	
	public void setDirty() {
		m_bDirty = true;
		setStage(DEMO_CAMP_STAGE.DESIGN);
	}

	/**
	 * A clean campaign does nothing. The flag is cleared whether or not this is the active
	 * campaign, but only the active one dirties the manager's locators.
	 */
	public void refresh()
	{
		if ( !m_bDirty)
			return;
		
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		
		if ( this == hDemoMan.getActiveCampaign() )
			hDemoMan.dirtyAllLocators();
			
		m_bDirty = false;
	}

	public void setClean() {
		m_bDirty = false;
	}

	public DEMO_CAMP_STAGE getStage() {
		return m_stage;
	}

	public void setStage(DEMO_CAMP_STAGE stage) {
		this.m_stage = stage;
	}

	// List of volumes holding status
	protected DEMO_STATUS m_status = DEMO_STATUS.AS_IS;
	private List<RegionContainer> m_vContainers = new ArrayList<>();
	private Path m_pathPublished = null;

	/**
	 * Returns the live list, so changes made by the caller change the campaign.
	 */
	public List<RegionContainer> getContainers()
	{
		return m_vContainers;
	}
	
	/**
	 * @return list of non-NONE regionContainers
	 */
	public List<RegionContainer> getParticipants()
	{
		// Containers that are not DemoContainer are left out as well as those with NONE status.
		List<RegionContainer> vList = new ArrayList<>();
		
		for ( RegionContainer cont : m_vContainers )
			if ( cont instanceof DemoContainer && ((DemoContainer)cont).getStatus() != DEMO_STATUS.NONE)
				vList.add(cont);
		
		return vList;
	}
	
	// Also used by binary DE import/export, DE items' indices won't exist outside of their project
	public RvDemoCampaign(DataInputStream is, List<RvDEItem> listItems) throws Exception {
		// With listItems null, each item is found by item id and project index through the current
		// project manager; otherwise it is found by its index in listItems.
		readBinary(is, listItems);
	}
	
	/**
	 * The projection type passed equals the field default, so setProjType does not mark this new
	 * campaign dirty.
	 */
	public RvDemoCampaign(String campName) {
		copy(campName,"", new Date(), DEMO_STATUS.AS_IS, DEMO_CAMP_STAGE.DESIGN, RvDemoManager.OctreeProjectionType.DEMO_PATCH, 
				new ArrayList<RegionContainer>(), false);  // NOT getting refreshed - no need because it's not loaded
	}
	
	public RvDemoCampaign(RvDemoCampaign in) {
		copy(in);
	}
	
	/**
	 * Copies the campaign, duplicating its demolition containers
	 */
	public void copy(RvDemoCampaign in)
	{
		List<RegionContainer> oldList = in.getContainers();
		// Only DemoContainer entries are copied, each through its copy constructor, so other
		// container kinds in the source are dropped. The date is cloned so the two campaigns don't
		// share one Date.
		ArrayList<RegionContainer> newList =  new ArrayList<RegionContainer>(oldList.size());
		
		for ( RegionContainer cont : oldList )
			if ( cont instanceof DemoContainer )
				newList.add(new DemoContainer((DemoContainer) cont));
		
		// With bRefresh true, refresh acts only if setProjType found a different type and marked
		// the campaign dirty.
		copy( in.getName(), in.getComment(), (Date) in.getDate().clone(), in.getStatus(),
				in.getStage(), in.getProjType(), newList, true );
	}

	public RvDemoCampaign(String sName, String sComment, Date date, DEMO_STATUS status, DEMO_CAMP_STAGE stage, RvDemoManager.OctreeProjectionType projType, List<RegionContainer> list) {
		copy(sName, sComment, date, status, stage, projType, list, false); // NOT getting refreshed - no need because it's not loaded
	}

	public void copy(String sName, String sComment, Date date, DEMO_STATUS status, DEMO_CAMP_STAGE stage, OctreeProjectionType projType,
			List<RegionContainer> list, boolean bRefresh) 
	{
		setName(sName);
		setComment( sComment );
		setDate( date );
		// The list is stored as given, before setStatus, so setStatus then applies the campaign
		// status to every non-NONE container in it.
		m_vContainers = list;
		setStatus( status );
		setStage(stage);
		setProjType(projType);
		
        if (bRefresh)
        {
        	refresh();
        }
	}
	
	/**
	 * Returns false on a container with no item, a container that is not a DemoContainer, or an
	 * item absent from listItems, leaving the stream partly written. With listItems null an item
	 * is written as its id and project index, otherwise as its index in listItems.
	 */
	boolean writeBinary(DataOutputStream stream, List<IRvRegion> listItems) throws IOException
	{
		stream.writeUTF(RvDemoCampaign.CAMP_FILE_VER);
		stream.writeUTF(m_sName);
		stream.writeUTF(m_sComment);
		stream.writeLong(m_date.getTime());
		// Stage, projection type and status go out as one byte each and are read back with read or
		// readByte.
		stream.write((byte)m_stage.ordinal());
		stream.write((byte)m_projType.ordinal());
		
		stream.write((byte)m_status.ordinal());

		stream.writeInt(m_vContainers.size());
		
		for ( RegionContainer cont : m_vContainers )
		{
			RvDEItem item = cont.getItem();
			if ( item == null || !(cont instanceof DemoContainer))
			{
				Rvlog.logger.error("region is not a DEItem "+item+" or not a demolition "+cont);
				return false;
			}

			if ( listItems == null ) {
				int idProject = RvProjectManager.getCurrent().getProjectIndex(item.getRelatedProject());
				stream.writeLong(item.id());
				stream.writeInt(idProject);
			}
			else {
				int idItem = listItems.indexOf(item);
				if ( idItem < 0 )
				{
					Rvlog.logger.error("Couldn't find item in list " + item);
					return false;
				}
				
				stream.writeLong(idItem);
			}
			
			((DemoContainer)cont).writeBinary(stream);
		}
		
		return true;
	}

	private void readBinary(DataInputStream stream, List<RvDEItem> listItems) throws Exception {
		String sPlaceholder = stream.readUTF();

		if ( !RvDemoCampaign.CAMP_FILE_VER.equals(sPlaceholder) ) {
			throw new IOException("Error reading campaign file, version mismatch: "+CAMP_FILE_VER+", file: "+sPlaceholder);
		}
		
        m_sName = stream.readUTF();
        m_sComment = stream.readUTF();

        m_date = new Date(stream.readLong());
        m_stage = DEMO_CAMP_STAGE.values()[stream.read()];
        m_projType = RvDemoManager.OctreeProjectionType.values()[stream.read()];
        
        // A status byte at or above the number of DEMO_STATUS constants throws IOException instead
        // of indexing past the enum.
        byte iStatus = stream.readByte();
        if (iStatus >= DEMO_STATUS.values().length)
        	throw new IOException("Error reading campaign status!");
        
        DEMO_STATUS status = DEMO_STATUS.values()[iStatus];
        setStatus(status);
        int numItems = stream.readInt();
        // An unloaded main project is only logged; reading goes on.
        RvProject projMain = RvProjectManager.getCurrent().getMainProject(RvProject.class);
        if ( !projMain.isLoaded() )
        	Rvlog.logger.error("Cannot load demolition campaigns until Project/DE is hydrated!");
        
        for ( int i = 0; i < numItems; ++i )
        {
        	RvDEItem item = null;
        	if ( listItems == null )
        	{
	        	// The id is stored as a long and narrowed to int here.
	        	int idItem = (int) stream.readLong();
				int idProject = stream.readInt();
	        	IRvProject proj = RvProjectManager.getCurrent().getProject(idProject);
	        	if ( proj != null ) {
					RvDE de = proj.getDE();
					if ( de != null )
						item = de.getItem(idItem);
	        	}
				if ( item == null )
				{
					Rvlog.logger.error(String.format("Demolition Item ID %d does not exist, or project %d does not exist,\n"
							+ "so the item won't be loaded or included in demolition campaign.", idItem, idProject ));
					// When the item or project can't be found, DemoContainer.readStatus is called
					// on the stream instead of building a container, and the entry is left out.
					DemoContainer.readStatus(stream);
				}
        	}
        	else {
        		int index = (int) stream.readLong();
        		item = listItems.get(index);
        	}
        	
			if ( item != null ) {    		    	
				// The container reads its own data from the stream.
				DemoContainer cont = new DemoContainer(item, item.getRelatedProject(), stream);
				m_vContainers.add(cont);
				if ( cont.getStatus() != DEMO_STATUS.NONE && cont.getStatus() != getStatus() )
				{
					Rvlog.logger.error("Container status "+cont.getStatus() +"doesn't match the campaign it's in: "+getStatus());
				}
			}
        }
	}
	
	@Override
	public String toString() {
		// Tab-separated name, comment, date and container count.
		return m_sName +"\t" + m_sComment +"\t" + m_date +"\t" + m_vContainers.size();
	}
	
	
	/**
	 * updates the campaign and, if this is the active campaign, the {@link RvDemoManager} lists
	 * @param region / project
	 * @param bSave - saves the linked campaigns?
	 * @return true if the {@link RvDemoManager} lists were updated
	 */
	public boolean setGlobalStatus(IRvRegion region, IRvProject project, DEMO_STATUS status, boolean bSave) 
	{
		// A NONE result returns false without saving. Saving happens before the active check, so
		// linked campaigns are saved even when this campaign is not active; only the active one
		// passes the ADD or MODIFY result to updateList.
		CONTAINER_OP action = setStatus(region, project, status);
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		
		if ( action == CONTAINER_OP.NONE )
			return false;
		
		if ( bSave )
			hDemoMan.saveLinkedCampaigns();
			
		if ( hDemoMan.getActiveCampaign() != this )
			return false;
		
		DemoContainer cont = findContainer(region);
		hDemoMan.updateList(cont, action);
		return true;
	}

	public void setStatus(DEMO_STATUS status)
	{
		m_status = status;
		
		for ( RegionContainer cont : m_vContainers )
		{
			if ( cont instanceof DemoContainer )
			{
				DemoContainer demoCont = (DemoContainer)cont;
				if ( demoCont.getStatus() != status && demoCont.getStatus() != DEMO_STATUS.NONE )
					demoCont.setStatus(status);
			}
		}
	}
	
	public DEMO_STATUS getStatus()
	{
		return m_status;
	}



	/**
	 * Casts every container to DemoContainer and matches by region equality. A match with the same
	 * status gives NONE, otherwise its status changes and MODIFY is returned, so setting NONE
	 * keeps the container in the list. With no match, NONE gives NONE and any other status adds a
	 * container and returns ADD.
	 */
	protected CONTAINER_OP setStatus(IRvRegion region, IRvProject project, DEMO_STATUS status)
	{
		for ( RegionContainer cont : m_vContainers )
		{
			DemoContainer contDemo = (DemoContainer)cont;
			if ( cont.getRegion().equals(region) )
			{
				if ( contDemo.getStatus() == status )
					return CONTAINER_OP.NONE;
								
				contDemo.setStatus( status );
				return CONTAINER_OP.MODIFY;
			}
		}
		
		// not found
		if ( status == DEMO_STATUS.NONE )
			return CONTAINER_OP.NONE;
		
		DemoContainer contNew = new DemoContainer(region, project, status);
		m_vContainers.add(contNew);
		return CONTAINER_OP.ADD;
	}

	/**
	 * Items are compared by identity, not equals.
	 */
	public boolean contains(RvDEItem item) 
	{
		for ( RegionContainer cont : m_vContainers )
			if ( cont.getItem() == item )
				return true;
		
		return false;
	}

	/**
	 * Matches on item identity and returns NONE when no container holds that item.
	 */
	public DEMO_STATUS getStatus(DemoContainer demoContainer)
	{
		for ( RegionContainer cont : m_vContainers )
			if ( cont instanceof DemoContainer )
			{
				DemoContainer contDemo = (DemoContainer)cont;
				if ( contDemo.getItem() == demoContainer.getItem() )
					return contDemo.getStatus();
			}
		
		return DEMO_STATUS.NONE;
	}

	/**
	 * Returns the first container whose region equals the argument, or null.
	 */
	public DemoContainer findContainer(IRvRegion region)
	{
		for ( RegionContainer cont : m_vContainers )
			if ( cont.getRegion().equals(region) )
				return (DemoContainer) cont;
		
		return null;
	}

	public void setPublishedPath(Path pathPublished) {
		m_pathPublished = pathPublished;
	}

	/** Map of the demolisher used for each {@link RvLocator} in this campaign */
	private final Map<RvLocator, RvDemolisher> m_demolishers = new HashMap<>();

	/** returns the demolisher for that locator. Create it if not existing. */
	public RvDemolisher getFor(RvLocator loc) {
		// A demolisher is created at the first request for a locator and the same one is returned
		// afterwards, keyed by RvLocator's equals and hashCode.
		return m_demolishers.computeIfAbsent(loc, this::createDemolisher);
	}

	private RvDemolisher createDemolisher(RvLocator loc) {
		return new RvDemolisher(loc, this);
	}

	/**
	 * Convenient shortcut to see if the camera projections type is the one of the param.
	 * @param demoPatch the projection type of interest to compare against
	 * @return true if and only if this camera projections matches the one specified
	 */
	public boolean isProjType(@NotNull OctreeProjectionType demoPatch) {
		// A null argument throws NullPointerException instead of returning false.
		return m_projType == Objects.requireNonNull(demoPatch);
	}
}
