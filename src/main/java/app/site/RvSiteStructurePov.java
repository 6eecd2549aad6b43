package app.site;

import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvPivot;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import io.LocSourceType;
import io.project.IRvProject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;

import object.misc.RvPovItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.RvPov;
import pov.StationType;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.HTMLformat;
import util.HyperPath;
import util.RvMetadataDefinitions;
import util.RvNonTranslation;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.RvPopupContent;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;
import util.opencv.RvUtilOCR;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.orga.RvMethodHandler;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;

/**
 * <p>
 * Defines the object located in a site structure : the point of view. A POV is fully defined by:
 * <ul>
 * <li>a locator, pointing to an image exposed in the site structure</li>
 * <li>a POV item, representing it on the editor and the site structure.</li>
 * </ul>
 */
public class RvSiteStructurePov extends RvDENode implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider,IRvPropertyProvider, IRvTreeTableComponent, IRvTransformable {
	
	/**
	 * checkStatus tests these constants in declaration order and keeps the first match, so
	 * reordering them changes which status a locator gets. UNKNOWN is never tested and is only the
	 * fallback.
	 */
	public enum PublicationStatus
	{
		UNKNOWN,
		UNCONVERTED,
		LOC_EXTERNAL,
		LOC_RAW, // TODO: IG LOCLIB - Dissolve LOC_RAW, which is not really relevant
		DE,
		PATCH,
		PUBLISHED

	}
	
	/**
	 * The enumeration of properties available through the default implementation
	 */
	public enum PovProperty implements IProperty {
	    @IProperty.Scriptable( aliases = "LEVEL", providerClass = RvSiteStructurePov.class)
		LEVEL(TypeField.ENUMERATION);

	    private TypeField m_typeField;
		PovProperty(TypeField typeField) { m_typeField = typeField; }
		
		@Override public TypeField getTypeField() { return m_typeField; }
	 }
	
	/** The locator of this point of view */
	@Nullable
	protected RvLocator m_locator;

	/** The link to the POV item */
	@Nullable
	protected RvPovItem m_povItem;

	/** The parent node in the spatial structure */
	@Nullable
	protected RvSiteStructureNode m_parent;

	/** Whether or not to write the UHD counterpart to XML.
	 Used to lighten the XML */
	private boolean m_writeUHD = true;
	
	/** True if this station should be stored in XML, false otherwise.<br>
	 * It does not influence the sub stations. It's usage is basically to store
	 * stations that were not taken into account */
	private boolean m_bWriteToXML = true;
	
	/** The current place of the locator in the data warehouse */
	@NotNull protected PublicationStatus m_eStatus = PublicationStatus.UNKNOWN;
	
	/** User has modified something in this point of view */
	protected boolean m_bDirty = false;

	/**
	 * Leaves locator, item and parent null; copyFrom and the copy constructor fill them through
	 * overwriteFrom.
	 */
	public RvSiteStructurePov() {
		m_eStatus = PublicationStatus.UNKNOWN;
	}

	/**
	 * Default constructor
	 * 
	 * @param parent the parent spatial node
	 * @param locFile    the path locator xml file
	 */
	public RvSiteStructurePov(RvSiteStructureNode parent, Path locFile) {
		// TODO LOCLIB - Supprimer le constructeur avec Locator -> faire passer un status pour le retrouver si nécessaire
		this(parent, parent.structure().getLocatorByPath(locFile));
		// The item the delegated constructor just built is replaced by the one the structure
		// already holds for this locator file.
		m_povItem = parent.structure().pointOfViewItem(locFile);
	}

	/**
	 * Default copy constructor
	 * 
	 * @param source the copy source
	 */
	public RvSiteStructurePov(RvSiteStructurePov source) {
		this();
		overwriteFrom(source); // TODO LOCLIB - Parent
	}

	/**
	 * Sets only the locator: parent and item stay null and status stays UNKNOWN, and the locator's
	 * back-reference is not repointed. Methods that call getParent() or getPovItem() must tolerate
	 * this.
	 */
	private RvSiteStructurePov(RvLocator locator) {
		this();
		m_locator = locator; // TODO LOCLIB - EXTERNE - Refaire proprement
	}

	/**
	 * A factory method to create a copy of the object
	 * 
	 * @param source the copy source
	 * @return a copy of source
	 */
	public static RvSiteStructurePov copyFrom(RvSiteStructurePov source) {
		RvSiteStructurePov dest = new RvSiteStructurePov();
		dest.overwriteFrom(source);
		return dest;
	}

	/**
	 * Implement this method in subclasses !<br>
	 * Overwrite this object from a given source
	 * 
	 * @param source the copy source
	 */
	public void overwriteFrom(@NotNull RvSiteStructurePov source) {
		// Locator, parent and item are shared by reference with the source, not duplicated. The
		// source must have a locator, and for RvEditableSiteStructurePov also an item. The dirty
		// flag is not copied.
		super.overwriteFrom(source);
		m_parent = source.m_parent;
		m_locator = source.m_locator;
		
		// FIXME IG : Is locator changed in xml loading ??
		if( this instanceof RvEditableSiteStructurePov )
			source.m_povItem.setLocator( m_locator );
		
		m_povItem = source.m_povItem;
		// From here the shared locator points back to this object instead of the source.
		m_locator.setSiteStructurePov(this);
		m_writeUHD = source.m_writeUHD;
		m_bWriteToXML = source.m_bWriteToXML;
		m_eStatus = source.m_eStatus;
	}

	/**
	 * Private constructor
	 * 
	 * @param parent the spatial structure parent node
	 * @param loc    the locator
	 */
	protected RvSiteStructurePov(@NotNull RvSiteStructureNode parent, @NotNull RvLocator loc) {
		// The parent is dereferenced here, before the locator check, so a null parent fails with a
		// NullPointerException rather than the IllegalArgumentException below.
		super(parent.getRelatedProject()); // Work with the site structure project
		m_parent = parent;
		if( loc == null )
			throw new IllegalArgumentException("POV node requires locator");
		m_locator = loc;
		// The locator and m_parent must both be set before checkStatus runs. testStatus reads
		// locator(), and generatePathLocatorParent reads getParent().
		m_locator.setSiteStructurePov(this);
		m_eStatus = checkStatus();

		// The item is always rebuilt from the locator, so a node made this way owns a fresh
		// RvPovItem.
		RvProject relatedProject = RvProjectManager.getRelatedProject(parent, RvProject.class);

		m_povItem = new RvPovItem(RvAppState.getCurrent(), relatedProject, loc);
		m_povItem.setDrawnAll(true, false);
	}

	/**
	 * Clears the dependent objects
	 */
	protected void clear() {
		// The item is cleared before references are dropped. After this, methods that dereference
		// m_locator throw.
		if( getPovItem() != null )
			getPovItem().clear(false);
		m_parent = null;
		m_locator = null;
	}
	
	/** @return @see {@link #m_eStatus} */
	public PublicationStatus getStatus() { return m_eStatus; }
	
	/**
	 * @param eStatus Set the private status without checking anything
	 */
	private void setStatus( @NotNull PublicationStatus eStatus ) { m_eStatus = Objects.requireNonNull(eStatus); }
	
	/**
	 * Move the locator to the specified path. This is used for stations in the station's tree.<br/>
	 * Do check that the destination is coherent with the station before changing anything.
	 * @param eStatusDest The status in which the locator should become
	 * @param bHeavyOp	  If true, all internal files of the locator WILL be moved
	 * @param bCopy		  If the move of files does kick in, copy instead of move
	 * @param notif       currently unused
	 * @return  true if the move succeeded
	 */
	public boolean setStatus( @NotNull PublicationStatus eStatusDest, boolean bHeavyOp, boolean bCopy, @Nullable IRvNotification notif ) {
		// Without bHeavyOp only the label changes and no files move. With it, files move first and
		// the label follows only on success.
		if( eStatusDest == null ) return false;
		// TODO LOCLIB - Have the API to accept changes of Notification's progress... Add some details too! Percentage? Some info? repeating states?
		RvLocator loc = locator();
		if( loc == null ) return false;
		if( !bHeavyOp ) {
			setStatus( eStatusDest );
			return true;
		} // else {mayor operations like MOVE should be used}
		
		// The destination is derived from the target status, not the current one. When no
		// destination can be derived, the project data directory is used.
		Path pathLocRootDest = generatePathLocatorParent(eStatusDest);
		Path pathLocRootSrc = loc.getPathRootDir();
		if( RvUtil.isNullOrEmpty(pathLocRootSrc) ) return false;
		
		if( RvUtil.isNullOrEmpty(pathLocRootDest) )
			pathLocRootDest = getRelatedProject().getProjectDataDir(false);
		
		Rvlog.logger.info(new StringBuilder("Migrating raw locator from:\n")
				.append("[RAW]").append(pathLocRootSrc)
				.append("\n[PUBLISHED]").append(pathLocRootDest).toString() );

		// TODO LOCLIB - Clean bogus/partial Locs
		// TODO LOCLIB - Handle different filesystem with copy
		// TODO LOCLIB - Replace progress by IRvNotificationPercentage or IRvNotificationSteps

		Path pathLocOld = loc.getPathRootDir();
		// The locator is repointed before the folder moves, so the old path is saved first and
		// restored if the copy or move fails.
		if( !loc.setPathLocRoot( pathLocRootDest ) )
			return false;
		
		boolean bSuccess = false;
		if( bCopy ) {
			if( RvUtilFile.copyFolder( pathLocRootSrc.toFile(), pathLocRootDest.toFile(), true ) ) // progressnotif TODO
				bSuccess = true;
		} else if( RvUtilFile.moveFolder( pathLocRootSrc.toFile(), pathLocRootDest.toFile(), true ) ) // progressnotif TODO
			bSuccess = true;
		
		if( !bSuccess )
			loc.setPathLocRoot(pathLocOld);
		else {
			// The locator file is rewritten only if its id changed. It is then reloaded against
			// the project so it reflects its new location, and the status is updated last.
			if(loc.idHasChanged() )
				loc.writeFile( true );
			loc.load( null, getRelatedProject(), null ); //TODO LOCLIB - GLOBALIS : Keep external path ->replace by loc.setPathRootOfAllLevels( PATH_EXTERNAL );
			setStatus(eStatusDest);
		}

		return bSuccess;
	}

	/// GESTION DU PATH (TODO IG Generalize catching VPOV and use is... methods in other parts of the code )
	protected final PublicationStatus checkStatus()
	{
		// Check rootpath first and exit on first valid
		for( PublicationStatus eStatus : PublicationStatus.values() ) {
			if( eStatus == PublicationStatus.UNKNOWN ) continue;
			// Testing a status has a side effect here: the first passing status is stored in
			// m_eStatus, not only returned.
			if( testStatus(eStatus) ) {
				setStatus( eStatus );
				return m_eStatus;
			}
		}
		Rvlog.logger.error(new StringBuilder("Could NOT determine the status of locator: ").append(locator()).toString());
		setStatus( PublicationStatus.UNKNOWN );
		return m_eStatus;
	}

	public boolean testStatus( PublicationStatus eStatus ) {
		if( eStatus == PublicationStatus.UNKNOWN ) return false;
		// UNCONVERTED holds when there is no usable locator root, or when the root lies under
		// ROOT_INCOMPLETE. Because it is tested before LOC_EXTERNAL, a missing locator never
		// reaches the dereference below.
		if( eStatus == PublicationStatus.UNCONVERTED ) {
			if( hasValidLoc()
			&& !locator().getPathRootDir().startsWith(RvLocator.ROOT_INCOMPLETE)) return false;
			return true;
		}
		// Unlike UNCONVERTED, this and the path test below need a non-null locator when called
		// directly.
		if( eStatus == PublicationStatus.LOC_EXTERNAL )
			return locator().isExternal();

		// LOC_RAW, DE, PATCH and PUBLISHED are told apart only by where the locator root sits on
		// disk. Path.startsWith compares whole name elements, so "/p/pub" matches "/p/pub/S1" but
		// not "/p/published/S1".
		Path pathPublished = generatePathLocatorParent(eStatus);
		if( pathPublished != null && locator().getPathRootDir().startsWith(pathPublished) )
			return true;

		return false;
	}
	
	@Override
	public String toString() {
		return String.format("POV of %s",locator());
	}
	
	/**
	 * @return true if a locator is set and has a non-empty root directory
	 * TODO Dissolve eStatus, only add flags like isLocOnDisk, isTotallyExternal, isDisconnected
	 **/
	public boolean hasValidLoc() {
		RvLocator loc = locator();
		if( loc == null ) return false;
		Path pathLoc = loc.getPathRootDir();
		// TODO LOCLIB - Handle & dissolve different statuses
		// TODO LOCLIB - Check that Disconnected locs really have INCOMPLETE_ROOT hack
		if( RvUtil.isNullOrEmpty(pathLoc) ) return false;
		return true;
	}
	
	/** @return True if the locator is UNCONVERTED **/
	public boolean isIncomplete() {
		if( m_eStatus == PublicationStatus.UNCONVERTED )
			return true;
		return false;		
	}
	
	public boolean isExternal() {
		if( m_eStatus == PublicationStatus.LOC_EXTERNAL )
			return true;
		return false;		
	}
	
	public boolean isConvertable() {
		if( !isIncomplete() && !isExternal() )
			return false;
		return true;
	}
	
	public boolean isRaw() {
		if( m_eStatus == PublicationStatus.LOC_RAW )
			return true;
		return false;		
	}
	
	public boolean isDE() {
		if( m_eStatus == PublicationStatus.DE )
			return true;
		return false;		
	}
	
	public boolean isUserDefined() {
		if( !isDE() && !isRaw() )
			return false;
		return true;
	}

	public boolean isPublished() {
		if( m_eStatus == PublicationStatus.PUBLISHED )
			return true;
		return false;
	}
	
	/**
	 * Get the station path and move it to the new station path
	 */
	@Override
	public boolean moveToParent(RvDENode nodeParent) {
		
		RvLocator loc = locator();
		if( loc == null ) return false;
		
		Path pathOld = loc.getPathRootDir();
		RvSiteStructureNode nodeOld = getParent();
		
		// Reparenting happens first so that the destination path below is generated from the new
		// parent.
		if( !super.moveToParent(nodeParent) )
			return false;
		
		// TODO LOCLIB - Move the movement to the global Loc handling
		// TODO LOCLIB - Add the feature of moving internal files or not?

		if( isConvertable() || isUserDefined())
			return true;
			
		// Move the locator Folder on disk
		Path pathNew = generatePathLocatorParent(getStatus()); 
		if( !pathNew.isAbsolute() ) {
			JOptionPane.showMessageDialog(null, new StringBuilder("There is a problem with the destination path of this locator:\n").append(pathNew).toString(), "Cannot move folder", JOptionPane.ERROR_MESSAGE );		
			super.moveToParent(nodeOld);
			return false;
		}
		
		Rvlog.logger.info(new StringBuilder("Moving locator:\nFrom: ")
				.append(pathOld).append("\n  To: ").append(pathNew).toString());
		// The destination must be an empty directory before the folder is moved into it.
		boolean bSuccess = RvUtilFile.ensureEmptyDirectory(pathNew, true);
		if( bSuccess )
			bSuccess = RvUtilFile.moveFolder(pathOld.toFile(), pathNew.toFile(), true);
		
		// If the move fails, the node is put back under its previous parent so the tree matches
		// the disk again.
		if( bSuccess )
			loc.setPathLocRoot( pathNew );
		else
			super.moveToParent(nodeOld);
		
		return bSuccess;
	}

	/**
	 * Test for equivalence between this object and another object.<br/>
	 * This method <b>tests for actual equality</b> between the objects by comparing
	 * their dependent attributes with the objects to compare. If their
	 * dependent attributes are different, it means that some part of the object's
	 * state has changed (can have usually a huge impact on the objects).<br/>
	 * 
	 * @param other the other objet to compare
	 * @return true if the two objects are equivalent, i.e. they share a common dependent state, false otherwise.
	 */
	public boolean equivalentTo(RvSiteStructurePov other) {
		if( other == null )
			return false;
		if( other == this )
			return true;

		// The locator must be non-null here. Status and the dirty flag take no part in
		// equivalence.
		if( m_locator.equivalentTo(other.m_locator) 
		&&	RvUtil.equalityCheck(m_parent, other.m_parent)
		&&	RvUtil.equalityCheck(getPovItem(), other.getPovItem())
		&&	RvUtil.equalityCheck(m_writeUHD, other.m_writeUHD)
		&&	RvUtil.equalityCheck(m_bWriteToXML, other.m_bWriteToXML)
				) return true;
			
		return false;
	}

	/** @return the locator used */
	@Nullable
	public RvLocator locator() {
		return m_locator;
	}

	/** @return the point of view item used for representing the POV on the viewer and the tree table */
	public RvPovItem pointOfViewItem() { return getPovItem(); }
	
	@Override
	public RvSiteStructureNode getParent() {
		return m_parent;
	}

	@Override
	public boolean setParent(RvDENode node) {
		// A non-null parent must be a site structure node. Null passes through to the overload,
		// which detaches the node.
		if( node != null && !(node instanceof RvSiteStructureNode) )
			return false;
		return setParent((RvSiteStructureNode)node);
	}
	
	/**
	 * Sets the link to the parent node
	 * 
	 * @param node the parent spatial structure node
	 * @return true if succeded, false otherwise
	 */
	public boolean setParent(RvSiteStructureNode node) {
		m_parent = node;
		return true;
	}

	@Override
	public String type() {
		return "Site POV";
	}
	
	@Override
	public String contextDependentType() { return type(); }

    /** @return the site structure (tree) this POV belongs to **/
	@Nullable
    public RvSiteStructure structure() { return m_parent == null ? null : m_parent.structure(); }
    
    @Override
    public RvGroupStructure getRelatedGroupStructure()
    {
        IRvProject relatedProject = RvProjectManager.getRelatedProject(this);
        return relatedProject != null ? relatedProject.getGroupStructure() : null;
    }
	
	/**
	 * Invokes the named method on this node, then on its locator if nothing was returned.
	 * @see RvDENode#getAttribute(java.lang.String)
	 */
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// Reflection is tried on the node first. Any null result, including a method that
		// legitimately returns null, falls back to the locator.
		Object res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		if( res == null ) {
			if( m_locator == null ) return null;
			res = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_locator); // TODO LOC - Si exception -> log error ...
		}
		return res;
	}
	
	@Override
	public Object invoke(String name, String... params)
	{
	    switch(name)
	    {
	        case "userName": return userName();
	        case "getGroupName": return "";
	        // "type" passes false, so USERDATA locators are reported as plain POV or VPOV;
	        // "contextDependentType" passes true and may report "USER DATA".
	        case "type": return contextDependentType(false);
	        case "contextDependentType": return contextDependentType(true);
	        case "getTranslatedName": return "";
	        case "name": return getName();
	        case "getAttribute":
	        case "getAttributeString":
	        	if (params.length > 0)
	        		return invoke(params);
	        	return null;
	        case "dateCreationString":
	        {
            	if (params.length > 0) return dateCreationString(params[0]);
	            return dateCreationString("YYYY/MM/DD");
	        }
	        case "dateLastModifiedString":
	        {
	        	if (params.length > 0) return dateLastModifiedString(params[0]);
	            return dateLastModifiedString("YYYY/MM/DD");
	        }
	        // Requires at least one parameter; with none, reading params[0] throws
	        // ArrayIndexOutOfBoundsException.
	        case "getStringMetadata" : return getStringMetadata(params[0]);
	    }
	    return null;
	}

	/**
	 * A dirty node shows a trailing star, e.g. "Scan01*".
	 */
	public String userName() {
		String sStar = "";
		if( isDirty() ) sStar = "*";
		return new StringBuilder(String.valueOf(getName())).append(sStar).toString(); 
	}
	
	@Override
	public String name() {
		return m_locator != null ? m_locator.name() : "";
	}
	
	@Override
	public boolean setName(String sName, boolean bInformWorld) {
		throw new UnsupportedOperationException("Read-only node cannot be renamed!");
	}
	
	/**
	 * @return the type of station as a simple String
	 */
	public String contextDependentType( boolean useContext ) {
		
		if( m_locator == null ) return RvSiteStructureNode.TypeNodeSS.POV.name();
		
		// TODO : IG CONNEXION A VIRER
		RvAppState appState = RvAppState.getCurrent();
		// Open POV panels are consulted before the locator's own type, so the returned label
		// depends on what is currently displayed.
		if( appState.panels() != null ) {
			for( RvPanel panel : appState.panels() ) {
				if( panel.frameType() != RvAppState.FrameType.POV ) continue;
				RvCanvas3D canvas = panel.canvas();
				if( canvas == null ) continue;
				RvPov pov = canvas.getPointOfView();
				if( pov == null )  continue;
				RvLocator loc = pov.usedLocator();
				if( loc != null && loc.isPOI() && loc.getPreferStandardVersion() == m_locator.getPreferStandardVersion() )
					return "POI";
				// Versions are compared by reference. A match returns the panel's custom key,
				// prefixed with "VIRTUAL_" for virtual locators.
				if( loc != null && loc.getPreferStandardVersion() == m_locator.getPreferStandardVersion() )
					return (m_locator.isVirtual()?"VIRTUAL_":"")+panel.customKey();
			}
		}
		
		if( m_locator.isPOI() )
			return "POI";
		
		String locType = m_locator.getSourceTypeString();
		// Only a case-insensitive "USERDATA" source type gets the special label, and only when
		// context is requested.
		if( useContext && locType != null 
		&& locType.equalsIgnoreCase( "USERDATA" ) )
			return "USER DATA";
		if( locType != null && m_locator.getSourceType() == LocSourceType.VIRTUAL )
			return RvSiteStructureNode.TypeNodeSS.VPOV.name();
		return RvSiteStructureNode.TypeNodeSS.POV.name();
	}
	
	/**
	 * @param key representing the associated metadata.
	 * @return the metadata value at this key
	 */
	@Override
	public Object getMetadata( String key ) {
		if( m_locator == null ) return null;
		return m_locator.getMetadata( key );
	}
	
	/**
	 * @param key representing the associated metadata.
	 * @return the metadata value at this key as a String
	 */
	@Override
	public String getStringMetadata( String key ) {
		if( m_locator == null ) return "";
		return m_locator.getStringMetadata( key );
	}
	
	@Override
	@Nullable
	protected RvMetadataSet getMetadataSet(){
		return ( m_locator == null ) ? null : m_locator.getMetadata();
	}
	

	/**
	 * @see RvDENode#getDateCreatedAsString(java.lang.String)
	 */
	@Override
	public String getDateCreatedAsString(String format) {
		if( m_locator == null ) return "";
		return m_locator.dateCreationString( format );
	}
	
	public String dateLastModifiedString(String format) {
		return "";
	}
	
	/**
	 * Creates a list of menu elements based on the current business between the
	 * station object and the present application.
	 * @return the list of menu elements available for this context
	 */
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		RvAppState appState = RvAppState.getCurrent();
		RvContextualMenuManager contextualMenuManager = appState.contextualMenuManager();
	    if( contextualMenuManager != null )
	    {
	        // The menu is built by reflectively calling a method of this name on the manager. Null
	        // is returned when there is no manager or no such method, so callers must handle null.
	        RvMethodHandler mh = new RvMethodHandler("getContextualMenuItems_RvSiteStructurePov", contextualMenuManager);
	        if( mh.getMethod(contextualMenuManager, e) != null )
	        	return (List<IRvMenuItem>)mh.invokeMethodWithParameter(e);
	    }
	    return null;
	}
 
	// IO --------------------------------------------------------------------------------
	/**
	 * Write the XML of the stationPOV.<br/>
	 * If an UHD version exists and if the boolean m_writeUHD is set to true, the UHD version is written<br/>
	 * Otherwise, it will write the standard version.
	 * 
	 * @param doc
	 * @param xmlParent
	 */
	public void appendXML(Document doc, Element xmlParent) {
		// A UHD locator writes only its UHD element. Otherwise the standard locator is written
		// unless the station is excluded or DE, and the high-resolution counterpart is appended
		// when enabled and present.
		if( m_locator.isUHD() ) {
			xmlParent.appendChild( locator().appendXMLUHD(doc, false, this) );
			// TODO LOCLIB - Case to handle
		} else {
			if( m_bWriteToXML && !isDE() ) // FIXME IG : just write external path to xml without writing external Loc file
				locator().appendXML(doc, xmlParent, this);
			if( m_writeUHD && locator().getHighResoVersion() != null )
				xmlParent.appendChild( locator().getHighResoVersion().appendXMLUHD(doc, m_bWriteToXML, this) );
		}
	}
	
	/**
	 * Set the boolean specifying if the UHD version needs to be written to XML
	 * @param takeUHD the boolean
	 */
	public void setWriteUHD(boolean takeUHD) {
		m_writeUHD = takeUHD;
	}
	
	/**
	 * Set the boolean specifying if the station should be written when saving the project.<br>Does <b>NOT</b> influence sub stations.
	 * 
	 * @param b The boolean
	 */
	public void setWriteToXML (boolean b) {
		m_bWriteToXML = b;
	}
	
	/**
	 * @return the stream of the relevant properties of this object
	 */
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return m_locator.getAllPropertiesStream();
	}	

	@Override
    public String getValueAsString(IProperty prop)
    {
		// Locator properties are delegated first. LEVEL is rendered as the parent's text and needs
		// a parent.
		RvLocator.LocatorProperty propLoc = prop.as(RvLocator.LocatorProperty.class);
        if (propLoc != null) return locator().getValueAsString(propLoc);
        PovProperty propPov = prop.as(PovProperty.class);
        if (propPov == null) return super.getValueAsString(prop);
        switch (propPov)
        {
            case LEVEL:
                return getParent().toString();
            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
                return null;
        }
    }
	
	
	@Override
	public Object getValue(@NotNull IProperty prop) {
		
		// Locator values take precedence. A non-null locator value hides any node or item value
		// for the same property.
		if( m_locator != null ) {
			Object val = m_locator.getValue(prop);
			if( val != null )
				return val;
		}
				
		// TODO LOCLIB - It'll crash throwing cast exception if RvLocator & RvSiteStructurePov share any PROP in common -> change signature to return null?
		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		PovProperty propPov = prop.as(PovProperty.class);
		
		// Item properties are answered by the POV item, or false when there is none.
		if (propItem != null)
			return getPovItem() == null ? false : getPovItem().getValue(prop);
		
		if( propPov == null ) return super.getValue(prop);

		switch (propPov) {
		case LEVEL: return getParent();
		default:
			Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
			return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		// Proxy command
		return super.setValueDirect(prop, newValue, bInformWorld);
	}
	
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		
		PovProperty propPov = prop.as(PovProperty.class);
		// Properties that are not POV properties are delegated to the locator and are read-only
		// when there is no locator.
		if (propPov == null) {
			if( m_locator != null )
				return m_locator.isPropertyEditable(prop, context);
			else return IProperty.EditableState.READ_ONLY;
		}
		
		switch (propPov) {
			case LEVEL: return getEditable();
			default:
				return IProperty.EditableState.READ_ONLY;
		}
	}
	
	/**
	 * Moves the current POV item to a given level.
	 * 
	 * @param identifier the name of the level node to search for or the {@link RvSiteStructureNode} parent
	 * @return true if the move succeeded, false otherwise
	 */
	public boolean moveToLevel(Object identifier) {
		RvSiteStructureNode nodeParent = null;
		// A String is looked up by name in the related site structure. Any other type, or a
		// missing name, passes a null parent to moveToParent.
		if( identifier instanceof String ) {
			nodeParent = getRelatedSiteStructure().getNodeByName((String)identifier);
		} else if( identifier instanceof RvSiteStructureNode ) {
			nodeParent = (RvSiteStructureNode) identifier;
		}
		return moveToParent(nodeParent);
	}
	
	/**
	 * @return a string representing the type of the associated locator
	 */
	public String printLocType() {
		return ( m_locator == null ) ? "" : m_locator.printLocType();
	}

	/**
	 * Force a localization of this POV on the main key plan. The current keyplan settings
	 * and drawing filter will be modified to fit the requirement. The panel drawing settings
	 * will be unchanged. 
	 */
	public void localize() {
		RvAppState.getCurrent().locatePovOnKeyPlan(this, true, true);
	}
	
	@Override
	public boolean isLocked() {
		// The node is unlocked only in editor mode and only for stations that are neither LOC_RAW
		// nor DE. Without a current app state it is locked.
		if( !RvAppState.ifCurrent( appState -> !appState.getEditorMode(), true) && !isUserDefined() )
			return false;

		return true;
	}
	
	@Override
    public IProperty.EditableState getEditable()
    {
        return allowsMove() ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
    }
	
	@Override
    public boolean allowsMove()
    {
        return !isLocked();
    }
	
	
	@Override
    public boolean allowsDelete()
    {
        return allowsMove();
    }

	@Override
	public void addMetadata(String key, Object val, boolean bFireEvent) {
		Rvlog.logger.error("Can't add metadata of a READ-ONLY POV node.");
	}
	@Override
	public void removeMetadata(String key, boolean bFireEvent) {
		Rvlog.logger.error("Can't remove metadata of a READ-ONLY POV node.");
	}
	@Override
	public void setDrawnAll(boolean val, boolean bFireEvent) {
		throw new UnsupportedOperationException();		
	}
	@Override
	public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
		Rvlog.logger.error("Can't set matrix of a READ-ONLY POV node."); // FIXME IG POSE
	}
    
    @Override
	public Matrices.Mat4f getTransformationMatrix() {
    	return new Matrices.Mat4f( locator().matDepthToData() ); // FIXME IG POSE
	}
    
    @Override
	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
    	Rvlog.logger.error("Can't set center of a READ-ONLY POV node.");
    	return false;
	}
    
    @Override
    public Points.Point3f getCenter() {
    	return new Points.Point3f( locator().getCenter() );
    }
    
    /** Not supported on a read-only POV node: logs an error and returns null */
	@Override
	public Matrices.Mat4f applyRelativeTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		Rvlog.logger.error("Can't apply transform of a READ-ONLY POV node.");
		return null;
	}
	
	@Override
	public Matrices.Mat4f applyAbsoluteTransform(Matrices.Mat4d mtx, RvConfigurationManager referenceProperty, boolean bFireEvent, boolean bLightOperation) {
		Rvlog.logger.error("Can't apply transform of a READ-ONLY POV node.");
		return null;
	}
	
	/**
	 * @return the hyperlink of the scan
	 */
	@Override
	public HyperPath getHyperlink() {
		return m_locator.getHyperPath();
	}
	
	public void setHyperlink(HyperPath lnk, boolean bInformWorld) {
		m_locator.setHyperlink(lnk);
	}
	
	public Path getSourceUHD() {
		return m_locator.getSourceUHD();
	}
	
	public boolean setSourceUHD(Path sourceUHD) {
		return m_locator.setSourceUHD(sourceUHD);
	}

	@Override
	public String getComments() {
		return m_locator.comments();
	}

	@Override
	public boolean setComments(String sComments, boolean bInformWorld) {
		return m_locator.setCommentsFromDisplay(sComments);
	}

	@Override
	public boolean isCommentShown() {	
		return false;
	}

	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld) {
		return false;
	}

	@Override
	public boolean removeFromDE() {
		Rvlog.logger.error("Can't remove from DE a READ-ONLY POV node.");
		return false; 
	}

	@Override
	public String printType() {
		return m_locator.printType();
	}

	@Override
	public String getCreatorName() {
		return m_locator.getProducerName();
	}

	@Override
	public String getDateModifiedAsString() {
		return m_locator == null ? "" : m_locator.getDateModifiedAsString();
	}

	@Override
	public boolean addPopupContent(@NotNull RvPopupContent popupContent) {
		throw new UnsupportedOperationException();
	}

	public void setCreatorId(int id) {
		throw new UnsupportedOperationException();
	}

	public void setUserName(String name, boolean bFireEvent) {
		throw new UnsupportedOperationException();
	}
	
	public void removeChildren_DUM() {
		throw new UnsupportedOperationException();
	}

	@Override
	public long id() {
		return 0;
	}

	@Override
	protected boolean addChild(RvDENode rvDENode) {
		return false;
	}

	@Override
	protected boolean removeChild(RvDENode rvDENode) {
		return false;
	}

	public boolean save() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the directory path of the locator
	 */
	@Nullable
	public Path generatePathLocatorParent( ) {
		
		RvProject project = getRelatedProject();
		if( project == null ) return null;
		
		RvLocator loc = locator();
		// Uses the stored status. The overload below takes a status explicitly and, unlike this
		// one, has no null check for the project.
		return generatePathLocatorRoot( project, m_eStatus, getParent().path(false), loc.generatePathRelative(m_eStatus) );
	}
	
	/**
	 * @param eStatus	  The place in which the locator should be	
	 * @return the directory path of the locator, following its specified status
	 */
	@Nullable
	public Path generatePathLocatorParent( PublicationStatus eStatus ) {
		Path pathSubDir = locator().generatePathRelative( eStatus );
		return generatePathLocatorRoot( getRelatedProject(), eStatus, getParent().path(false), pathSubDir );
	}

	@Nullable
	public Path generatePathLocatorFile(PublicationStatus eStatus) {
		Path pathSubDir = locator().generatePathRelative( eStatus );
		Path pathParent = generatePathLocatorRoot( getRelatedProject(), eStatus, getParent().path(false), pathSubDir ); 
		// Same directory as generatePathLocatorParent(eStatus), with the locator's file name
		// appended.
		return pathParent == null ? null : pathParent.resolve(m_locator.getFileName());
	}
	
	@Nullable
	public static Path generatePathLocatorRoot( RvProject project, PublicationStatus eStatus, @Nullable Path pathSS, @Nullable Path pathSubDir ) {
		// Example: project dir "/proj/pub", site path "B1/L2" and subdir "S3" give
		// "/proj/pub/B1/L2/S3". A null or empty project dir is returned unchanged.
		Path pathProj = project.generateProjectDirForLoc(eStatus);
		if( RvUtil.isNullOrEmpty(pathProj) ) return pathProj;
		// DE locators are stored directly under the project dir, e.g. "/proj/de/S3", whatever
		// their level.
		if( eStatus != PublicationStatus.DE && !RvUtil.isNullOrEmpty(pathSS) )
			pathProj = pathProj.resolve( pathSS );
		if( !RvUtil.isNullOrEmpty(pathSubDir) )
			pathProj = pathProj.resolve( pathSubDir );
		return pathProj;
	}

	public RvPovItem getPovItem(){ return m_povItem; }
	
	/**
	 * Deletes this station through the project of its site structure.
	 * 
	 * @return true if the station was deleted, false otherwise
	 */
	public boolean deleteStation()
	{
	    RvSiteStructureNode nodeSS = getParent();
	    if (nodeSS == null)
	    	return false;
        RvProject relatedProject = nodeSS.structure().getProject();
        return relatedProject.deleteStation(this, true);
	}

	/**
	 * @return true if the current application is in generator mode
	 */
	public boolean isGeneratorMode() {
		// Reports false when there is no current app state.
		return RvAppState.ifCurrent(appState -> appState.getEditorMode(), false);
	}

	/**
	 * @return true if the station can be deleted, false otherwise
	 */
	public boolean isDeletable()
	{
		// Deletable when LOC_RAW, DE or UNCONVERTED, or in any status while in generator mode.
		if( !isUserDefined() && !isIncomplete() && !isGeneratorMode() )
			return false;
		else return true;
	}

	@Override
	public boolean isNameOverlayShown() { return false; }
	@Override
	public void setNameOverlayShown(boolean bShow, boolean bInformWorld) { }

	@Override
	public boolean setDateModified(Date aDate, boolean bInformWorld) {
		return locator() == null ? false : locator().setDateCreation(aDate);
	}

	public boolean setNameDirect(String sNameNew, boolean bInformWorld ) {
		throw new RvUtilExceptions.NotImplementedException();
	}

	public void setCenter(Points.Point3d ptInDataSys) {
		setCenterLoc(ptInDataSys);
		setCenterItem(ptInDataSys);
	}
	
	protected void setCenterLoc(Points.Point3d ptInDataSys) {
		RvLocator loc = locator();
		if( loc != null )
			loc.setCenter(ptInDataSys);
	}
	
	protected void setCenterItem(Points.Point3d ptInDataSys) {
		RvPovItem itemPOV = getPovItem();
		if(itemPOV != null )
			itemPOV.setCenter_raw(ptInDataSys, m_bWriteToXML);
	}
	
	/** Refresh the data of the item from the samples' Locator */
	public void refreshItem() {
		RvLocator loc = locator();
		if( loc != null )
			setCenterItem( loc.getCenter() );
	}
	
	// From LocatorManager.moveLocator TODO IG LOCLIB
	public boolean moveLocator( @NotNull IRvNotifProgress notif ) {
		// TODO IG LOCLIB - Faire en sorte qu'il utilise bien le generatePath cohérent -> utiliser notification
		final Path pathLocDest = locator().needsToMoveTo();
		// A null target means the move failed and is reported to notif. An empty target means
		// nothing to move and returns false silently.
		if( pathLocDest == null ) {
			notif.addError(new StringBuilder("Failed to move: ").append(locator()).toString());
			return false; // Notif is added
		} if ( RvUtil.isNullOrEmpty(pathLocDest) )
			return false;
		
		final Path pathLocSrc = locator().getPathLocFile();
		
		// Only the directory of the target is used; the locator keeps its current name.
		return RvLocatorHelper.renameLocatorSimple(locator(), pathLocSrc, pathLocDest.getParent(), locator().getName(), false); // Move &Log TODO IG LOCLIB
	}
	
	@NotNull public List<String> getPathParent( boolean bRoot ) {
		RvSiteStructureNode nodeLvl = getParent();
		if( nodeLvl == null )
			return new ArrayList<>();
		return nodeLvl.getSimplePath( bRoot );
	}

	// Le nom ne colle pas à la philosophie du plugin VPOV.
	@NotNull public String getSimplePath( boolean bDate ) { return getSimplePath( isSiteMode(), bDate ); }
	@NotNull public String getSimplePathParent() { return getSimplePathParent(isSiteMode()); }
	public String getSimplePathParent( boolean bRoot ) { return String.join( " > ", getPathParent(bRoot) ); } // FIXME LANGUE, makes sure it is clear...

	@NotNull
	public String getSimplePath( boolean bRoot, boolean bDate ) {
		// The returned list is appended to, so getPathParent must hand back a mutable list.
		// Example: ["B1", "L2"] plus "S3" gives "B1 > L2 > S3", then " [date]" if requested.
		List<String> vPath = getPathParent(bRoot);
		vPath.add(locator().name());
		String title = String.join( " > ", vPath ); // TODO IG : remplacer par node.getFullPath (après avoir traduit la légende)
		if( bDate )
			title += getDateString();
		return title;
	}
	
	private boolean isSiteMode() {
		return getRelatedProject() == null ? false :
			   getRelatedProject().isSiteMode();
	}

	
	@NotNull public String getDateString() {
		String surveyDate = locator().getStringMetadata(RvMetadataDefinitions.locator_SurveyDate);
		// An empty or missing survey date yields "", otherwise e.g. " [d]" with its leading space.
		if( RvUtil.isNullOrEmpty(surveyDate) ) return "";
		return new StringBuilder(" [").append( surveyDate ).append("]").toString();
	}
	
	public void addPOVEntries(@NotNull List<IRvMenuItem> contextualMenuItems, boolean bTree) {
		// Header, fold and OCR entries appear only in tree menus.
		if( bTree ) {
			addHeaderPOVEntry(contextualMenuItems);
			addFoldPOVEntry(contextualMenuItems);
			addEntryOCR(contextualMenuItems, locator());
		}
		
		createOpenPanelPOVEntries(contextualMenuItems);
		createLocatePov2DEntry(contextualMenuItems);
		// POI locators get no 3D localisation entry.
		if( locator().getSourceType() != LocSourceType.POI )
			createLocate3DEntry(locator(), null, null, contextualMenuItems);
		createDeletePovEntry(contextualMenuItems);
	}
	
	public void addEntryOCR(@NotNull List<IRvMenuItem> subMenuItems, RvLocator loc ) {
		addEntryOCR(subMenuItems, loc, getPovItem());
	}

	public static void addEntryOCR(@NotNull List<IRvMenuItem> subMenuItems, RvLocator loc, @Nullable IRvPropertyProvider prov) {
		if( !Feature.OCR.isAvailable() ) return;
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.ocrSingle");
		// A SwingWorker runs at most once, so each built menu can launch OCR only a single time.
		SwingWorker<Boolean, Boolean> worker = new SwingWorker<Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground() { return RvUtilOCR.run( loc ); }
		};
		IRvMenuItem entry = new RvPopupMenu.RvMenuItem(tr, "DAC/contextmenu/attach_front.png", () -> worker.execute() );
		entry.setProvider(prov);
		entry.disable(); // TODO Supprimé la désactivation quand il y aura une solution
		subMenuItems.add(entry);
	}
	
	/**
	 * Adds the POV header entry representing the item currently refereed to in the site structure.
	 * @param contextualMenuItems the target element collection
	 */
	private void addHeaderPOVEntry(List<IRvMenuItem> contextualMenuItems) {
		String itemText = getSimplePath(false);
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem (new RvNonTranslation(itemText), "icons/treetable/icone-oeil-treetable-only.png")
				.setProvider(getPovItem());
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(getSeparator());
	}
	
	/** Create a separator using standard parameter defined by the application */
	public RvPopupMenu.Separator getSeparator() {
		return new RvPopupMenu.Separator( getPovItem() );
	}
	
	/**
	 * Adds the POV entry to the 'fold plancher' command.
	 * @param contextualMenuItems the target element collection
	 */
	private void addFoldPOVEntry(List<IRvMenuItem> contextualMenuItems) {
		if( RvAppState.getCurrent().siteBrowser() == null || getParent() == null ) return;
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.foldplancher");
		Runnable r = () -> RvAppState.getCurrent().siteBrowser().collapse(getParent());
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, 
		        "icons/contextmenu/fullfold.png", r)
				.setProvider(getPovItem());
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(getSeparator());
	}

	/**
	* This menu allow choose the preferred version to be shown on screen.
	* @param contextualMenuItems the target element collection
	*/
	private void createOpenPanelPOVEntries(List<IRvMenuItem> contextualMenuItems)
	{
		// Common Final
		final RvLocator locator = locator();

		String localizeIconName = "icons/contextmenu/localize.png";
		final RvPanelPointOfView lastPanel = RvPanelPointOfView.getLatestActive();
		RvPopupMenu.RvMenuItemGroup openItemGroup = new RvPopupMenu.RvMenuItemGroup(new RvTranslation("ContextualMenuManager.ttc.openLocator"), localizeIconName);
		openItemGroup.setProvider(getPovItem());		

		// Is a POI => disable UHD and scan
		final boolean bPOI = locator.getSourceType() == LocSourceType.POI;

		// Does the scan exist?
		final boolean scanDisplayAvailable = ( locator.isUHD() && locator.getStandardVersion() != null )
										  || ( !locator.isUHD() && !bPOI && locator.getPreferStandardVersion() != null );

		// Does the high-reso exist?
		final boolean uhdDisplayAvailable = locator.isUHD() || locator.getHighResoVersion() != null;

		// A scan exists for a UHD locator with a standard version, or for a non-POI locator with a
		// preferred standard version. A UHD view exists when the locator is UHD or has a
		// high-resolution version.
		if( scanDisplayAvailable )
		{
		    // When only one kind of view exists, panel entries go straight into the open group
		    // with that kind's icon. Nested groups are built only when both exist.
		    if( !uhdDisplayAvailable )
		    	createSubEntriesForPanelSelection(openItemGroup, false, RvIconHelper.setImageIcon("", "icons/contextmenu/scan.png", 16));
		    else {
				RvPopupMenu.RvMenuItemGroup scansItemGroup =  new RvPopupMenu.RvMenuItemGroup(new RvTranslation( "ContextualMenuManager.ttc.scan" ), "icons/contextmenu/scan.png");
				scansItemGroup.setProvider(getPovItem());
		    	createSubEntriesForPanelSelection(scansItemGroup, false, null);
		    	openItemGroup.add(scansItemGroup);
		    	if( lastPanel == null || !lastPanel.isHighResoLocatorPreferred() 
		    	|| !uhdDisplayAvailable )
		    		scansItemGroup.setDefault(true);
		    }
		}
		else if( bPOI )
		{
			List<IRvMenuItem> vSubItems = new ArrayList<IRvMenuItem>();
			createLocate3DEntry(locator, null, null, vSubItems );
			if( !vSubItems.isEmpty() )
			    openItemGroup.add( vSubItems );
		}
		
		if( uhdDisplayAvailable )
		{
			if( !scanDisplayAvailable )
				createSubEntriesForPanelSelection(openItemGroup, true, RvIconHelper.setImageIcon("", "icons/contextmenu/UHD.png", 16));
			else {
				RvPopupMenu.RvMenuItemGroup uhdItemGroup =  new RvPopupMenu.RvMenuItemGroup(new RvTranslation( "ContextualMenuManager.ttc.uhd" ), "icons/contextmenu/UHD.png");
				uhdItemGroup.setProvider(getPovItem());
				createSubEntriesForPanelSelection(uhdItemGroup, true, null);
				openItemGroup.add(uhdItemGroup);
				// When both groups exist, the default follows the last active panel's
				// high-resolution preference; scan is the default when there is no panel.
				if( ( lastPanel != null && lastPanel.isHighResoLocatorPreferred() )
				|| !scanDisplayAvailable )
					uhdItemGroup.setDefault(true);
			}
		}
		// The group and its separator are added only if at least one entry was created.
		if( !openItemGroup.isEmpty() ) {
			openItemGroup.setDefault(true);
			contextualMenuItems.add(openItemGroup);
			contextualMenuItems.add(getSeparator());
		}	
	}
	
	private void createSubEntriesForPanelSelection(RvPopupMenu.RvMenuItemGroup menuItemGroup, boolean isEntriesForUHD, Icon icon )
	{
		// Check deployed powers 
		if( menuItemGroup == null )
		{
		    Rvlog.logger.debug("menuItemGroup is not initialized !");
		    return;
		}
		RvPanelPointOfView last_panel = RvPanelPointOfView.getLatestActive();

		// Deploy others
		RvPanelPointOfView[] views = RvPanelPointOfView.all(); // TODO: IG - Best to regroup Panel & Store...even if Store.openScanPov(Loc/Panel) is doing it too
		final RvAppState appState = RvAppState.getCurrent();
		for( RvPanelPointOfView panel : views ) {
			// A fresh configuration per panel is required because each menu action captures its
			// own.
			final RvConfigurationManager params = new RvConfigurationManager(); // TODO - PARAM IG: To finish
			params.setConfigurationItem("SITE LEVEL COMPONENT", null );
			params.setConfigurationItem("STATION ITEM", getPovItem() );
			params.setConfigurationItem("LOCATOR", locator()); 
			params.setConfigurationItem("PARENT PANEL", null );
			params.setConfigurationItem("SMOOTH MODE", RvAppState.SETTING_WITH_SMOOTH_TRANSITION );
			params.setConfigurationItem("COMPONENT", panel );
			// Choosing an entry records the scan or UHD preference on the panel, which later
			// decides the default group.
			Runnable r = () -> { if (panel != null)
				panel.setHighResoLocatorPreferred(isEntriesForUHD);
				appState.setPovPanel(params);
			};
			
			// For now we are using an explicit color to avoid using the one,
			// which could be set as foreground color in the Theme. This is good
			// practice because background and foreground colors might have poor contrast to correctly display the html text.
			final String colorStr = HTMLformat.getRGBHexaFromColor(panel.customColor().darker());
			RvTranslation itemText = null;
			if( isEntriesForUHD )
				itemText = new RvTranslation("ContextualMenuManager.ttc.openUhdInView", panel.customName(), colorStr);
			else
				itemText = new RvTranslation("ContextualMenuManager.ttc.openScanInView", panel.customName(), colorStr);
			// The default entry is the last active panel, or the panel named "red",
			// case-insensitively, when no panel was active.
			final boolean isDefaultItem = last_panel != null ? ( last_panel == panel )
														     : panel.customName().equalsIgnoreCase("red");
			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, isDefaultItem, icon != null ? icon : menuItemGroup.getIcon(), r)
					.setProvider(getPovItem());
			menuItemGroup.add(menuItem);
		}

		// Explore option
		RvLocator locExplore = isEntriesForUHD ?  locator().getPreferHighResoVersion()
											   : locator();
		createExplorePovEntry(menuItemGroup, locExplore);
	}
	
	/**
	 * This method configures the <b>Localize POV on layout</b> command replicating the {@link RvAppState#locatePovOnKeyPlan(RvDENode, boolean, boolean) positioning} technique used during POV announcement.</p>
	 * @param contextualMenuItems the target element collection
	 */
	private void createLocatePov2DEntry(List<IRvMenuItem> contextualMenuItems)
	{
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.localizePOVOnLayout");
	    String itemIcon = "icons/contextmenu/locate_keyplan.png";
	    Runnable r = () -> RvAppState.getCurrent().locatePovOnKeyPlan(this, true, true);
	    IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, itemIcon, r )
				.setProvider(getPovItem());
	    contextualMenuItems.add(menuItem);
	}
	
	/**
	 * This method configures the <b>Localize POV on 3D View</b> commands using the given locator.<br>
	 * The <code>pointInSight</code> and <code>pivot</code> allow you to force the value of these parameters manually in order to perform specific calculations.</p>
	 * @param loc the locator to localize
	 * @param pointInSight The x, y, z coordinate of a point towards which the camera should be pointing.
	 * @param pivot Represents the rotation center for the initial POV focus.
	 * @param contextualMenuItems the target element collection
	 */
	public void createLocate3DEntry( RvLocator loc, Points.Point3d pointInSight, Points.Point3d pivot, List<IRvMenuItem> contextualMenuItems)
	{
		// Adds nothing when 3D viewing is unavailable or there is no app state.
		if( !Feature.view3D.isAvailable() || RvAppState.getCurrent() == null ) return;
		
		final RvAppState appState = RvAppState.getCurrent();
		RvTranslation trText = new RvTranslation("ContextualMenuManager.ttc.localizePOVIn3D");
	    String iconPath = "icons/contextmenu/locate_3D.png";
	    // The centre is read when the entry is clicked, not when the menu is built.
	    Runnable r = () -> appState.setPanoramicSettingIn3D( loc.getCenter(), pointInSight, pivot, loc.getRelatedProject() );
	    IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(trText, true, iconPath, r )
	    		.setProvider(getPovItem());
	    contextualMenuItems.add(menuItem);
	}
	
	private void createExplorePovEntry(RvPopupMenu.RvMenuItemGroup openItemGroup, @NotNull RvLocator loc )
	{
		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.exploreDisk");
		String itemIcon = "icons/contextmenu/localize.png";
		// The root directory is read at click time, so a locator moved after the menu was built
		// opens its new folder.
		Runnable r = () -> { Path path = loc.getPathRootDir();
						     HyperPath.open(path); 
		};
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tText, itemIcon, r)
				.setProvider(getPovItem());
		openItemGroup.add(menuItem);
	}
	
	/**
	 * If the station is not deletable, this method does nothing, otherwise, it adds a command to delete the locator, at any level.
	 * @param contextualMenuItems the target element collection
	 */
	private void createDeletePovEntry(List<IRvMenuItem> contextualMenuItems )
	{
		if( !isDeletable() ) return ;
		RvTranslation tText = new RvTranslation( "ContextualMenuManager.ttc.handlerDeletePOV");
		String itemIcon = "icons/contextmenu/delete.png";
		Runnable r = () -> RvAppState.getCurrent().callLocatorDeletion(this);
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tText, itemIcon, r)
				.setProvider(getPovItem());
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(getSeparator());
	}

	/**
	 * A POV node never exposes pivots; these overrides keep pivot queries empty and updates
	 * no-ops.
	 */
	@Override public RvPivot getStructurePivot(int i) { return null; }
	@Override public RvPivot getUserDefinedPivot(int i) { return null; }
	@Override public int nbStructurePivots() { return 0; }
	@Override public int nbUserDefinedPivots() { return 0; }
	@Override public boolean hasPivots() { return false; }
	@Override public boolean setSelectedPivotIndex(int s) { return false; }
	@Override public int selectedPivotIndex() { return 0; }
	@Override public void updatePivotWith(int i, @NotNull RvPivot thisPivot) { }

	@Override
	public boolean isDirty()
	{
		return m_bDirty;
	}

	@Override
	public boolean setDirty(boolean bDirty)
	{
		// Returns the value just stored, not whether it changed.
		m_bDirty = bDirty;
		return m_bDirty;
	}
	
	public void setAllClean() {
		setDirty(false);
		if( m_locator != null )
			m_locator.setDirty(false);
	}
	
	public StationType getType() {
		return locator().getStationType(); 
	}

	public RvSiteStructurePov getPartner() {
		RvLocator partner = m_locator.getPartner();
		// Each call wraps the partner in a new parentless node through the private constructor, so
		// two calls never return the same object.
		if( partner != null )
			return new RvSiteStructurePov( partner );
		return null;
	}

}
