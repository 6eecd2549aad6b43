/*
 * Holds twenty-two independent boolean switches of an element, each read and written through its
 * own getter and setter, with no checks or links between them. A new instance starts from the
 * field initializers. Drawing and editing in all three views are on, as are default drawing, both
 * comment switches, mouse reaction, picking and picking contribution; the rest are off. The
 * three-boolean constructor changes only the per-view drawing switches. The copy constructor
 * duplicates every field, so a copy and its source can then be changed apart.
 */
package app.deitem;

import rv3D.NotNull;

/** The display and behaviour switches of an item: in which views it is drawn and edited,
 * how it reacts to the mouse and what its overlay shows. */
public class RvElementStatusFlag
{
	/**
	 * Twelve switches start true: default drawing, drawing and editing in each view, both comment
	 * switches, mouse reaction, picking and picking contribution.
	 */
	private boolean m_bDrawnByDefault = true;
	private boolean m_bDrawnOn3DView = true;
	private boolean m_bDrawnOnPovView = true;
	private boolean m_bDrawnOnTopView = true;
	private boolean m_bAllowsEditingIn3DView = true;
	private boolean m_bAllowsEditingInPovView = true;
	private boolean m_bAllowsEditingInTopView = true;
	private boolean m_bAllowsCommentsEditing = true;
	private boolean m_bAllowsCommentHandlerTargetModify = true;
	/**
	 * The switches with no initializer, ten in all, start false: the four overlay ones,
	 * transparency, constraint, point-like, clash, live moving and octree.
	 */
	private boolean m_bAlwaysOverlayDrawComments;
	private boolean m_bAlwaysOverlayDrawName;
	private boolean m_bDisplayOverlayComments;
	private boolean m_bDisplayOverlayName;
	private boolean m_bDisplayTransp;
	private boolean m_bGeometryConstrained;
	private boolean m_bPointLike;
	private boolean m_bMouseReact = true;
	private boolean m_bPickable = true;
	private boolean m_bPickingContributor = true;
	private boolean m_bClashContributor;
	private boolean m_bMovingLive;
	private boolean m_bUnreferencedInModelOctree;

	/**
	 * Leaves every switch at its initializer.
	 */
	public RvElementStatusFlag () {}

	/** Default switches, drawn only in the given views. */
	public RvElementStatusFlag (boolean bDrawnOn3DView, boolean bDrawnOnPovView, boolean bDrawnOnTopView)
	{
		// Only the three per-view drawing switches come from the arguments; default drawing,
		// editing and the rest keep their initializers, so new RvElementStatusFlag(false, true,
		// true) still allows editing in the 3D view.
		m_bDrawnOn3DView = bDrawnOn3DView;
		m_bDrawnOnPovView = bDrawnOnPovView;
		m_bDrawnOnTopView = bDrawnOnTopView;
	}

	/** A copy of src. */
	public RvElementStatusFlag (@NotNull RvElementStatusFlag src)
	{
		// Copies all twenty-two fields one by one; a field added to the class must be copied here
		// as well, or copies fall back to its initializer.
		m_bDrawnByDefault = src.m_bDrawnByDefault;
		m_bDrawnOn3DView = src.m_bDrawnOn3DView;
		m_bDrawnOnPovView = src.m_bDrawnOnPovView;
		m_bDrawnOnTopView = src.m_bDrawnOnTopView;
		m_bAllowsEditingIn3DView = src.m_bAllowsEditingIn3DView;
		m_bAllowsEditingInPovView = src.m_bAllowsEditingInPovView;
		m_bAllowsEditingInTopView = src.m_bAllowsEditingInTopView;
		m_bAllowsCommentsEditing = src.m_bAllowsCommentsEditing;
		m_bAllowsCommentHandlerTargetModify = src.m_bAllowsCommentHandlerTargetModify;
		m_bAlwaysOverlayDrawComments = src.m_bAlwaysOverlayDrawComments;
		m_bAlwaysOverlayDrawName = src.m_bAlwaysOverlayDrawName;
		m_bDisplayOverlayComments = src.m_bDisplayOverlayComments;
		m_bDisplayOverlayName = src.m_bDisplayOverlayName;
		m_bDisplayTransp = src.m_bDisplayTransp;
		m_bGeometryConstrained = src.m_bGeometryConstrained;
		m_bPointLike = src.m_bPointLike;
		m_bMouseReact = src.m_bMouseReact;
		m_bPickable = src.m_bPickable;
		m_bPickingContributor = src.m_bPickingContributor;
		m_bClashContributor = src.m_bClashContributor;
		m_bMovingLive = src.m_bMovingLive;
		m_bUnreferencedInModelOctree = src.m_bUnreferencedInModelOctree;
	}

	/**
	 * Plain accessors with no validation and no side effects; setting one switch never changes
	 * another.
	 */
	public boolean isDrawnByDefault () { return m_bDrawnByDefault; }
	public void setDrawnByDefault (boolean val) { m_bDrawnByDefault = val; }
	public boolean isDrawnOn3DView () { return m_bDrawnOn3DView; }
	public void setDrawnOn3DView (boolean val) { m_bDrawnOn3DView = val; }
	public boolean isDrawnOnPovView () { return m_bDrawnOnPovView; }
	public void setDrawnOnPovView (boolean val) { m_bDrawnOnPovView = val; }
	public boolean isDrawnOnTopView () { return m_bDrawnOnTopView; }
	public void setDrawnOnTopView (boolean val) { m_bDrawnOnTopView = val; }
	public boolean allowsEditingIn3DView () { return m_bAllowsEditingIn3DView; }
	public void setAllowsEditingIn3DView (boolean val) { m_bAllowsEditingIn3DView = val; }
	public boolean allowsEditingInPovView () { return m_bAllowsEditingInPovView; }
	public void setAllowsEditingInPovView (boolean val) { m_bAllowsEditingInPovView = val; }
	public boolean allowsEditingInTopView () { return m_bAllowsEditingInTopView; }
	public void setAllowsEditingInTopView (boolean val) { m_bAllowsEditingInTopView = val; }
	public boolean allowsCommentsEditing () { return m_bAllowsCommentsEditing; }
	public void setAllowsCommentsEditing (boolean val) { m_bAllowsCommentsEditing = val; }
	/**
	 * The getter is spelled allowCommentHandlerTargetModify while the setter is
	 * setAllowsCommentHandlerTargetModify; both use m_bAllowsCommentHandlerTargetModify.
	 */
	public boolean allowCommentHandlerTargetModify () { return m_bAllowsCommentHandlerTargetModify; }
	public void setAllowsCommentHandlerTargetModify (boolean val) { m_bAllowsCommentHandlerTargetModify = val; }
	public boolean alwaysOverlayDrawComments () { return m_bAlwaysOverlayDrawComments; }
	public void setAlwaysOverlayDrawComments (boolean val) { m_bAlwaysOverlayDrawComments = val; }
	public boolean alwaysOverlayDrawName () { return m_bAlwaysOverlayDrawName; }
	public void setAlwaysOverlayDrawName (boolean val) { m_bAlwaysOverlayDrawName = val; }
	/**
	 * isCommentOverlayShown reads the field written by setDisplayOverlayComments and is separate
	 * from alwaysOverlayDrawComments; this class does not combine the two.
	 */
	public boolean isCommentOverlayShown () { return m_bDisplayOverlayComments; }
	public void setDisplayOverlayComments (boolean val) { m_bDisplayOverlayComments = val; }
	/**
	 * Likewise for the name: separate from alwaysOverlayDrawName.
	 */
	public boolean isNameOverlayShown () { return m_bDisplayOverlayName; }
	public void setDisplayOverlayName (boolean val) { m_bDisplayOverlayName = val; }
	public boolean isDisplayTransp () { return m_bDisplayTransp; }
	public void setDisplayTransp (boolean val) { m_bDisplayTransp = val; }
	public boolean isGeometryConstrained () { return m_bGeometryConstrained; }
	public void setGeometryConstrained (boolean val) { m_bGeometryConstrained = val; }
	public boolean isPointLike () { return m_bPointLike; }
	public void setPointLike (boolean val) { m_bPointLike = val; }
	public boolean isMouseReact () { return m_bMouseReact; }
	public void setMouseReact (boolean val) { m_bMouseReact = val; }
	public boolean isPickable () { return m_bPickable; }
	public void setPickable (boolean val) { m_bPickable = val; }
	public boolean isPickingContributor () { return m_bPickingContributor; }
	public void setPickingContributor (boolean val) { m_bPickingContributor = val; }
	public boolean isClashContributor () { return m_bClashContributor; }
	/**
	 * The setters for the clash and live-moving switches carry an "Is" prefix, unlike the others.
	 */
	public void setIsClashContributor (boolean val) { m_bClashContributor = val; }
	public boolean isMovingLive () { return m_bMovingLive; }
	public void setIsMovingLive (boolean val) { m_bMovingLive = val; }
	/**
	 * Starts false, so by default an item is not marked unreferenced in the model octree.
	 */
	public boolean isUnreferencedInModelOctree () { return m_bUnreferencedInModelOctree; }
	public void setUnreferencedInModelOctree (boolean val) { m_bUnreferencedInModelOctree = val; }
}
