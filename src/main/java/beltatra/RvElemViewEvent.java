/*
 * Builds context-menu entries that let the user locate, show, hide or isolate a set of elements in
 * the panoramas, the key plan, the 3D view, the group browser, all views at once, or on disk.
 * addEntriesViews drives the work: for each action except UNKNOWN it creates a sub-menu group,
 * then builds one event per target view, all sharing the same sub-item list. create() dispatches
 * first on the action and then on the view to a builder that appends items to that shared list.
 * Each item holds a Runnable that runs only when the user picks it. isDefault decides from the
 * source view which entry is marked default, groups left empty are dropped, and a separator always
 * closes the list.
 */
package beltatra;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructureNode;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Component;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import main.MySurveyAppState;
import main.MySurvey_Core;

import object.obj3d.lines.RvLineItem;

import pov.BestVisibleLocatorHelper;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Points.Point3d;
import tuples.Points.Point3f;

import util.HyperPath;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItemGroup;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.threed.RvPanel3D;

/**
 * m_entries is the output list that builders append to, shared by every event built for one
 * action. Several paths read m_elements().get(0) without a size check, so callers pass at least
 * one element.
 */
public record RvElemViewEvent(RvAppState.FrameType m_eView, ElemViewAction m_eAction
		, List<IRvMenuItem> m_entries, List<RvDEElement> m_elements
		, Component m_comp, boolean m_bDefault
, @Nullable
        MySurvey_Core m_core

	)
{
	/**
	 * View, action, entries and elements must be non-null or a NullPointerException is thrown
	 * here; comp and core may be null.
	 */
	public RvElemViewEvent(RvAppState.FrameType m_eView, ElemViewAction m_eAction, List<IRvMenuItem> m_entries,
	List<RvDEElement> m_elements, Component m_comp, boolean m_bDefault,
	@Nullable
	MySurvey_Core m_core
	)
	{
		this.m_eView = Objects.requireNonNull(m_eView);
		this.m_eAction = Objects.requireNonNull(m_eAction);
		this.m_entries = Objects.requireNonNull(m_entries);
		this.m_elements = Objects.requireNonNull(m_elements);
		this.m_comp = m_comp;
		this.m_bDefault = m_bDefault;
		this.m_core = m_core;
	}

	/**
	 * Builds the event, computing the default flag from the view the menu was opened from.
	 */
	public RvElemViewEvent(final FrameType eView, final ElemViewAction eAction, final List<IRvMenuItem> entries,
	final List<RvDEElement> elements, final Component comp, final FrameType eFromView, final MySurvey_Core core)
	{
		// The default flag depends on the source view only through isDefault, so every event built
		// for the same action and source view agrees on which view is the default.
		this( eView, eAction, entries, elements, comp, isDefault( eAction, eView, eFromView ), core );
	}

    /**
     * Returns whatever the chosen builder returns; an UNKNOWN or unlisted action is logged at
     * debug level, adds nothing and yields false.
     */
    public boolean create()
	{
		return switch( m_eAction )
		{
			case LOCATE -> 
			{
				yield createLocateEntries();
			}
			case SHOW -> 
			{
				yield createShowEntries();
			}
			case HIDE -> 
			{
				yield createHideEntries();
			}
			case ISOLATE -> 
			{
				yield createIsolateEntries();
			}
			default ->
			{
				Rvlog.logger.debug( "Unhandled menu for {}", m_eAction );
				yield false;
			}
		};
	}

	/**
	 * LOCATE is the only action that handles EXPLORE; every other view not listed here returns
	 * false without adding an entry.
	 */
	private boolean createLocateEntries()
	{
		return switch( m_eView() )
		{
			case POV ->
			{
				yield addEntriesLocIn360();
			}
			case TOP_VIEW ->
			{
				yield addEntriesTopView();
			}
			case VIEW3D ->
			{
				yield addEntriesLocate3D();
			}
			case GROUP_BROWSER ->
			{
				yield addEntriesLocateInBrowser();
			}
			case ALL ->
			{
				yield addEntriesLocateInAll();
			}
			case EXPLORE ->
			{
				yield addEntryExploreOnDisk();
			}
			default ->
			{
				yield false;
			}
		};
	}

	/**
	 * With several elements, one entry centers the key plan on all of them through
	 * locateElementsOnKeyPlan; with exactly one, the helper builds the entry from that element. An
	 * empty list fails on get(0).
	 */
	private boolean addEntriesTopView()
	{
		return m_elements().size() > 1 ?
				BestVisibleLocatorHelper.addLocateOnLayout( m_bDefault, m_entries(), () ->
				{
					locateElementsOnKeyPlan( m_elements() );
				} ) :
				BestVisibleLocatorHelper.addLocateOnLayout( m_elements().get( 0 ), m_bDefault, m_entries() );
	}

	/**
	 * Sets the key plan here in IHM part and asks app logic to center on them.
	 * @param elements
	 */
	public void locateElementsOnKeyPlan(final List<RvDEElement> elements)
	{
		// A null or empty list leaves the key plan untouched.
		if( RvUtil.isNullOrEmpty( elements ) )
			return;

		// The box collects only the center of each element's box, so the view centers on the
		// spread of those centers. For example, centers (0,0,0) and (10,4,0) give a center of
		// (5,2,0).
		final RvBoundingBox globalBBinCommon = new RvBoundingBox();
		for( final RvDEElement element : elements )
		{
			// Every element is made visible on the top view before its box is checked, so elements
			// with invalid boxes are still shown even though they do not affect the centering.
			element.setDrawnOnTopView( true, true );

			final RvBoundingBox bb = element.getBoundingBox();
			if( !RvBoundingBox.isValid( bb ) )
				continue;

			// the bounding box is expressed in data system of the object. We need to express it in common system for the center calculation.
			final Point3d centerInCommon = IRvProject.data2Common( bb.center(), element.getRelatedProject() );

			// Each center is first converted from its own project's data system by data2Common, so
			// elements from different projects are combined in one frame.
			globalBBinCommon.add( centerInCommon );
		}

		// Once the bounding box is complete, center the key plan on it.
		final Point3d objectCenter = globalBBinCommon.center();
		// The orthographic panel of the current app state is re-centered.
		RvAppState.getCurrent().siteNodeContainer().panelOrtho().centerTo( objectCenter, null, -1.0 );
		RvAppState current = RvAppState.getCurrent();
		// The site-node dock is brought up only when the current app state is a MySurveyAppState;
		// any other state is re-centered without it.
		if (current instanceof MySurveyAppState mySurveyAppState) {
			mySurveyAppState.getCore().getDockSiteNode()
					.doShow();
		}
	}

	/**
	 * Each view maps to its own setDrawnOn call, and ALL uses setDrawnOnViews. The element list is
	 * read when the entry is clicked, not when it is built.
	 */
	private boolean createShowEntries()
	{
		final boolean bShow = true;
		final boolean bInformWorld = true;
		switch( m_eView() )
		{
			case ALL ->
			{
				addEntry( "ContextualMenuManager.ttc.showInAll", "icons/contextmenu/view_on.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOnViews( bShow, bInformWorld );
					}
				} );
				return true;
			}
			case VIEW3D ->
			{
				// Because of the short-circuit, addEntry is never called when the 3D panel cannot
				// be displayed, so no entry is added and false is returned.
				if( getAppState().canDisplay3DPanel() && addEntry( "ContextualMenuManager.ttc.showIn3D", "icons/contextmenu/vue3D_on.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOn3DView( bShow, bInformWorld );
					}
				} ) )
				{
					return true;
				}
				return false;
			}
			case POV ->
			{
				addEntry( "ContextualMenuManager.ttc.showinPanos", "icons/contextmenu/view_on.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOnPovView( bShow, bInformWorld );
					}
				} );
				return true;
			}
			case TOP_VIEW ->
			{
				addEntry( "ContextualMenuManager.ttc.showOnLayout", "icons/contextmenu/keyplan_on.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOnTopView( bShow, bInformWorld );
					}
				} );
				return true;
			}
			default -> 
			{
				return false;
			}
		}
	}

	/**
	 * Mirrors createShowEntries with bShow false, so each entry hides the elements in the matching
	 * view.
	 */
	private boolean createHideEntries()
	{
		final boolean bShow = false;
		final boolean bInformWorld = true;
		switch( m_eView() )
		{
			case ALL ->
			{
				addEntry( "ContextualMenuManager.ttc.hideInAll", "icons/contextmenu/view_off.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOnViews( bShow, bInformWorld );
					}
				} );
				return true;
			}
			case VIEW3D ->
			{
				if( getAppState().canDisplay3DPanel() && addEntry( "ContextualMenuManager.ttc.hideIn3D", "icons/contextmenu/vue3D_off.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOn3DView( bShow, bInformWorld );
					}
				} ) )
				{
					return true;
				}
				return false;
			}
			case POV ->
			{
				addEntry( "ContextualMenuManager.ttc.hideinPanos", "icons/contextmenu/view_off.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOnPovView( bShow, bInformWorld );
					}
				} );
				return true;
			}
			case TOP_VIEW ->
			{
				addEntry( "ContextualMenuManager.ttc.hideOnLayout", "icons/contextmenu/keyplan_off.png", () ->
				{
					for( final var element : m_elements() )
					{
						element.setDrawnOnTopView( bShow, bInformWorld );
					}
				} );
				return true;
			}
			default -> 
			{
				return false;
			}
		}
	}

	/**
	 * The isolate Runnable first hides the item group of every direct child of the root in the
	 * target view, then re-shows the chosen elements. Showing first and hiding afterward could
	 * leave the selected elements hidden.
	 */
	private boolean createIsolateEntries()
	{
		final boolean bInformWorld = true;

		// The root is looked up from the active project when the menu is built, before the switch,
		// even for views that end up adding nothing.
		final RvGroupStructureNode root = RvSelectionManager.getActiveProject().getDE().getGroupStructure().root();
		switch( m_eView() )
		{
			// For ALL, the three views are hidden and shown one by one rather than through
			// setDrawnOnViews.
			case ALL ->
			{
				addEntry( "ContextualMenuManager.ttc.isolateInAll", "icons/contextmenu/view_on.png", () ->
				{
					for( final var structure : root.children() )
					{
						structure.getItemGroup().setDrawnOnPovView( false, bInformWorld );
						structure.getItemGroup().setDrawnOnTopView( false, bInformWorld );
						structure.getItemGroup().setDrawnOn3DView( false, bInformWorld );
					}
					for( final var element : m_elements )
					{
						element.setDrawnOnPovView( true, bInformWorld );
						element.setDrawnOnTopView( true, bInformWorld );
						element.setDrawnOn3DView( true, bInformWorld );
					}
				} );
				return true;
			}
			case VIEW3D ->
			{
				if( getAppState().canDisplay3DPanel() && addEntry( "ContextualMenuManager.ttc.isolateIn3D", "icons/contextmenu/view_on.png", () ->
				{
					for( final var structure : root.children() )
					{
						structure.getItemGroup().setDrawnOn3DView( false, bInformWorld );
					}
					for( final var element : m_elements )
					{
						element.setDrawnOn3DView( true, bInformWorld );
					}
				} ) )
				{
					return true;
				}
				return false;
			}
			case POV ->
			{
				addEntry( "ContextualMenuManager.ttc.isolateInPov", "icons/contextmenu/view_on.png", () ->
				{
					for( final var structure : root.children() )
					{
						structure.getItemGroup().setDrawnOnPovView( false, bInformWorld );
					}
					for( final var element : m_elements )
					{
						element.setDrawnOnPovView( true, bInformWorld );
					}
				} );
				return true;
			}
			case TOP_VIEW ->
			{
				addEntry( "ContextualMenuManager.ttc.isolateInLayout", "icons/contextmenu/view_on.png", () ->
				{
					for( final var structure : root.children() )
					{
						structure.getItemGroup().setDrawnOnTopView( false, bInformWorld );
					}
					for( final var element : m_elements )
					{
						element.setDrawnOnTopView( true, bInformWorld );
					}
				} );
				return true;
			}
			default -> 
			{
				return false;
			}
		}
	}

	/**
	 * A 3D locate entry needs both a main 3D panel and permission to display it. A single RvDEItem
	 * goes to addEntriesLocateItem3D, which can give lines a sub-menu; anything else gets one
	 * entry. The panel is captured at build time.
	 */
	private boolean addEntriesLocate3D()
	{
		final RvPanel3D panel = getAppState().getMainPanel3D();
		if( panel != null && getAppState().canDisplay3DPanel() )
		{
			final String sCaption = "ContextualMenuManager.ttc.localizeIn3D";
			final String sIcon = "icons/contextmenu/locate_3D.png";
			if( this.m_elements().size() == 1 && this.m_elements().get( 0 ) instanceof RvDEItem item )
			{
				return addEntriesLocateItem3D( item, m_entries(), sIcon, sCaption, m_bDefault() );
			} else
			{

				return addEntry( sCaption, sIcon, () ->
				{
					// The element count is checked again at click time to choose between the
					// multi-element and the single-element call.
					if( this.m_elements().size() > 1 )
						getAppState().locateElementsOn3DView( panel, this.m_elements() );
					else
						getAppState().locateElementOn3DView( this.m_elements().get( 0 ), panel, null /*data point*/);
				} );
			}
		} else
		{
			return false;
		}
	}

	/**
	 * The entry is offered only when a browser exists and is not the very component the menu was
	 * opened from, compared by reference.
	 */
	private boolean addEntriesLocateInBrowser()
	{
		final RvGroupBrowser browser = getAppState().groupBrowser();
		if( browser != null && browser != m_comp() )
		{
			final String sCaption = "ContextualMenuManager.ttc.localizeInGroupBrowser";
			return addEntry( sCaption, ICONS_CONTEXTMENU_LOCALIZE_PNG, () ->
			{
				// The click expands to the browser's current single selection rather than to
				// m_elements, then brings the tree group dockable to front when a core is present.
				browser.expandAndScrollToCurrentSingleSelection();
				if( m_core() != null )
					m_core().setTreeGroupFrontDockable();
			} );
		} else
		{
			return false;
		}
	}

	/**
	 * At click time, the 3D locate runs only if a displayable panel exists, while the panorama and
	 * key plan locates always run. With several elements, the panoramas use the first element's
	 * project.
	 */
	private boolean addEntriesLocateInAll()
	{
		final String sCaption = "ContextualMenuManager.ttc.localizeInAll";
		return addEntry( sCaption, ICONS_CONTEXTMENU_LOCALIZE_PNG, () ->
		{
			final RvPanel3D panel = getAppState().getMainPanel3D();
			if( m_elements().size() > 1 )
			{
				if( panel != null && getAppState().canDisplay3DPanel() )
					getAppState().locateElementsOn3DView( panel, m_elements() );
				getAppState().showElementsInPov( m_elements(), m_elements().get( 0 ).getRelatedProject() );
				locateElementsOnKeyPlan( m_elements() );
			} else
			{
				if( panel != null && getAppState().canDisplay3DPanel() )
					getAppState().locateElementOn3DView( m_elements().get( 0 ), panel, null /*data point*/);
				getAppState().showElementInPov( m_elements().get( 0 ), null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR );
				m_elements().get( 0 ).locateOnKeyPlan();
			}
		} );
	}

	private boolean addEntryExploreOnDisk()
	{
		final Path path;
		// Only a single RvDEItemGroup with a non-null path gets an entry; the click opens the
		// parent directory of that path.
		if( m_elements.size() == 1 && m_elements.get( 0 ) instanceof RvDEItemGroup itemGroup )
			path = itemGroup.getPathToMSZ();
		else
			path = null;
		if( path == null )
			return false;

		final String tText = "ContextualMenuManager.ttc.exploreDisk";

		return addEntry( tText, ICONS_CONTEXTMENU_LOCALIZE_PNG, () ->
		{
			HyperPath.open( path.getParent() );
		} );
	}


	@Deprecated
    private static RvAppState getAppState()
	{
		// Returns the current app state on each call, so the state seen at click time can differ
		// from the one seen when the menu was built.
		return RvAppState.getCurrent();
	}

	private static final String ICONS_CONTEXTMENU_LOCALIZE_PNG = "icons/contextmenu/localize.png";

	/**
	 * Every entry added here takes this event's m_bDefault. Because the method always returns
	 * true, builders that return its result report success.
	 */
	private boolean addEntry( @NotNull final String caption, @Nullable final String sIcon, @Nullable final Runnable r )
	{
		final IRvMenuItem menuItem = new RvMenuItem( new RvTranslation( caption ), m_bDefault, sIcon, r );
		m_entries().add( menuItem );
		return true;
	}



	static boolean addEntryInViews( @NotNull final RvElemViewEvent event )
	{
		return event.create();
	}

	/**
	 * Add all entries for elements (or for just 1 element)<br>
	 * to interact with it in some views
	 * @param e
	 * @param elements
	 * @return
	 */
	public static boolean addEntriesViews( @NotNull final List<IRvMenuItem> entries, @NotNull final List<RvDEElement> elements, @Nullable final RvContextMenuEvent e,
	                                       @Nullable final MySurvey_Core core)
	{
		// The source view comes from the event's component, or from the app state's active panel
		// when there is no event or component.
		final Component comp = e != null ? e.component() : null;
		final FrameType viewSource = ContextualMenuManager.getSourcePanelType( comp != null ? comp : getAppState().activePanel() );
		boolean bAdded = false;
		// For each action, entries appear in this order: panoramas, key plan, 3D, group browser
		// (single element only), all views, disk.
		for( final ElemViewAction eAction : ElemViewAction.values() )
		{
			if( eAction == ElemViewAction.UNKNOWN )
				continue;

			final RvMenuItemGroup menuGroup = RvPopupMenu.createGroup( eAction.caption(), eAction.getIcon() );
			final List<IRvMenuItem> subMenuItems = new ArrayList<>();

			/* in panos */
			addEntryInViews( new RvElemViewEvent( FrameType.POV, eAction, subMenuItems, elements, comp, viewSource, core ) );

			/* Layout */
			addEntryInViews( new RvElemViewEvent( FrameType.TOP_VIEW, eAction, subMenuItems, elements, comp, viewSource, core ) );

			/* 3D */
			addEntryInViews( new RvElemViewEvent( FrameType.VIEW3D, eAction, subMenuItems, elements, comp, viewSource, core ) );

			if( elements.size() == 1 )
			{
				/* view in project browser */
				addEntryInViews( new RvElemViewEvent( FrameType.GROUP_BROWSER, eAction, subMenuItems, elements, comp, viewSource, core ) );
			}

			/* in all */
			addEntryInViews( new RvElemViewEvent( FrameType.ALL, eAction, subMenuItems, elements, comp, viewSource, core ) );
				 
			/* In Disk */
			addEntryInViews( new RvElemViewEvent( FrameType.EXPLORE, eAction, subMenuItems, elements, comp, viewSource, core ) );

			// For a single element, the LOCATE group is marked default and the
			// best-visible-locator entries are appended as a separate section, taken from the
			// group's advanced part.
			if( eAction == ElemViewAction.LOCATE && elements.size() == 1 )
			{
				menuGroup.setDefault( true );
				final RvMenuItemGroup group = ContextualMenuManager.createEntriesCalcBestVisLoc( elements, comp );
				if( group != null )
				{
					RvPopupMenu.addSection( subMenuItems, group.advanced() );
				}
			}

			// A group whose builders added nothing is dropped, so the action does not appear at
			// all.
			if( !subMenuItems.isEmpty() )
			{
				menuGroup.add( subMenuItems );
				entries.add( menuGroup );
				bAdded = true;
			}
		}
		// The separator is appended even when no group was added.
		entries.add(  new RvPopupMenu.Separator()  );
		return bAdded;
	}

	/**
	 * In Pano view, 360 versions are default.
	 * In 3D view, 3D versions are default.
	 * @param eAction
	 * @param eView
	 * @param eFromView
	 * @return
	 */
	public static boolean isDefault( final ElemViewAction eAction, final FrameType eView, final FrameType eFromView)
	{
		// Trace: LOCATE makes POV the default whatever the source. Any other action opened from
		// GROUP_BROWSER or UNKNOWN makes ALL the default, and one opened from POV makes POV the
		// default. HIDE opened from VIEW3D makes only VIEW3D the default. bDefAll and bDef360 can
		// never both be true, so at most one view is the default.
		final boolean bLocate = eAction == ElemViewAction.LOCATE;
		final boolean bDefAll = !bLocate && (eFromView == FrameType.GROUP_BROWSER || eFromView == FrameType.UNKNOWN);
		final boolean bDef360 = bLocate || (!bDefAll && eFromView == FrameType.POV);
		return switch( eView )
		{
		case POV ->
		{
			yield bDef360;
		}
		case TOP_VIEW, VIEW3D->
		{
			// The key plan or 3D view is the default only when it is the source view and neither
			// the panorama nor the all-views case applies. LOCATE from VIEW3D therefore gives
			// false here.
			yield eFromView != eView ? false : (!bDef360 && !bDefAll);
		}	
		case ALL ->
		{
			yield bDefAll;
		}	
		default ->
		{
			yield false;
		}	
		              
		};
	}




	/**
	 * Special menu entries for lines.
	 * @param item
	 * @param entries
	 * @param sIcon
	 * @param sCaption
	 * @param bDefault
	 * @return
	 */
	protected static boolean addEntriesLocateItem3D( @NotNull final RvDEItem item, @NotNull final List<IRvMenuItem> entries, final String sIcon, final String sCaption, final boolean bDefault )
	{
		// Returns false without adding anything when there is no main 3D panel. The app state and
		// panel are captured now and used by the Runnables later.
		final RvAppState appState = getAppState();
		final RvPanel3D panel = appState.getMainPanel3D();
		if( panel == null )
			return false;

		final RvDEItem itemCopy = item;
		// A non-surface line gets a group of sub-entries and true is returned even if the line had
		// too few vertices and the group stayed empty, in which case the group is not added.
		if( itemCopy instanceof RvLineItem itemLine && !itemLine.isSurface() )
		{
			final RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup( new RvTranslation( sCaption ), sIcon );
			addEntriesLocateLineItem3D( itemLine, panel, mgLocalize );

			if( !mgLocalize.isEmpty() )
			{
				entries.add( mgLocalize );
			}
			return true;
		} else
		{
			final Runnable r = () ->
			{
				/* default : we locate on mass center of element */
				appState.locateItemOn3DView( item, panel, null /*data point*/);
			};
			// Any other item, or a surface line, gets one entry that locates on the item with no
			// data point.
			final IRvMenuItem menuItem = new RvMenuItem( new RvTranslation( sCaption ), bDefault, sIcon, r );
			entries.add( menuItem );
			return true;
		}
	}

	/**
	 * Add entries to locate 3D line item at first point, last point or mass center.
	 * @param itemLine
	 * @param panel
	 * @param mgLocalize
	 */
	protected static void addEntriesLocateLineItem3D( @NotNull final RvLineItem itemLine, @Nullable final RvPanel3D panel,
	                @NotNull final RvMenuItemGroup mgLocalize )
	{
		// Fewer than two calculated vertices leave the group untouched, so the caller sees it
		// empty.
		final List<Point3f> verticesInDataSys = itemLine.getCopyCalculatedVertices( false );
		if( RvUtil.isNullOrEmpty( verticesInDataSys ) || verticesInDataSys.size() < 2 )
		{
			return;
		}

		/* sub item for global */
		final List<IRvMenuItem> subMenuItems = new ArrayList<>();
		final RvAppState appState = getAppState();
		final String iconPath = "icons/contextmenu/pastille.png";
		{
			RvTranslation itemTextTr = new RvTranslation( "ContextualMenuManager.locateGlobal" );
			Runnable r = () ->
			{
				appState.locateItemOn3DView( itemLine, panel, null /*data point*/);
			};
			// The global entry is the only one marked default among the three sub-entries.
			final IRvMenuItem menuItem = new RvMenuItem( itemTextTr, /*bDefault*/true, iconPath, r );
			subMenuItems.add( menuItem );
		}

		/* first point */
		{
			RvTranslation itemTextTr = new RvTranslation( "ContextualMenuManager.locateFirstPoint" );
			// The endpoints are turned into Point3d values when the menu is built, so the entries
			// use the vertices as they were at that moment.
			final Point3d pfirst = new Point3d( verticesInDataSys.get( 0 ) );
			Runnable r = () ->
			{
				appState.locateItemOn3DView( itemLine, panel, pfirst );
			};
			final IRvMenuItem menuItem = new RvMenuItem( itemTextTr, /*bDefault*/false, iconPath, r );
			subMenuItems.add( menuItem );
		}

		/* last point */
		{
			final Point3d plast = new Point3d( verticesInDataSys.get( verticesInDataSys.size() - 1 ) );
			RvTranslation itemTextTr = new RvTranslation( "ContextualMenuManager.locateLastPoint" );
			Runnable r = () ->
			{
				appState.locateItemOn3DView( itemLine, panel, plast );
			};
			final IRvMenuItem menuItem = new RvMenuItem( itemTextTr, /*bDefault*/false, iconPath, r );
			subMenuItems.add( menuItem );
		}

		mgLocalize.add( subMenuItems );
		return;
	}

	/**
	 * With several elements, one entry shows them all in the panoramas using the first element's
	 * project. A single RvDEItem goes to the static overload, and any other single element gets
	 * one entry with no data point.
	 */
	protected boolean addEntriesLocIn360()
	{
		final String sCaption = "ContextualMenuManager.ttc.localize";

		if( m_elements().size() > 1 )
		{
			return addEntry( sCaption, ICONS_CONTEXTMENU_LOCALIZE_PNG, () -> getAppState().showElementsInPov( m_elements(), m_elements().get( 0 ).getRelatedProject() ) );
		} else
		{
			final Object firstElement = m_elements().get( 0 );
			if( firstElement instanceof RvDEItem item )
			{
				return addEntriesLocIn360( item, m_entries(), sCaption, ICONS_CONTEXTMENU_LOCALIZE_PNG, m_bDefault() );
			} else
			{
				return addEntry( sCaption, ICONS_CONTEXTMENU_LOCALIZE_PNG, () ->
				{
					getAppState().showElementInPov( m_elements().get( 0 ), null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR );
				} );
			}
		}
	}

	/**
	 * Add the entry to localize an item in panos; lines get a sub menu instead.
	 * @param item
	 * @param entries
	 * @param sCaption
	 * @param sIcon
	 * @param bDefault
	 * @return
	 */
	protected static boolean addEntriesLocIn360( final RvDEItem item, final List<IRvMenuItem> entries, final String sCaption, final String sIcon, final boolean bDefault )
	{
		final RvAppState appState = getAppState();

		final RvDEItem itemCopy = item;
		// A non-surface line returns the line builder's result, which is false with nothing added
		// when the line has fewer than two vertices; other items always add one entry and return
		// true.
		if( itemCopy instanceof RvLineItem lineItem && !lineItem.isSurface() )
		{
			final RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup( new RvTranslation( sCaption ), sIcon );
			return addEntriesLocateLineItem360( lineItem, entries, mgLocalize );
		} else
		{
			final Runnable r = () ->
			{
				appState.showElementInPov( item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR );
			};

			final IRvMenuItem menuItem = new RvMenuItem( new RvTranslation( sCaption ), bDefault, sIcon, r );
			entries.add( menuItem );
			return true;
		}
	}

	/**
	 * Add entries to localize line item : locate at first point, last point or mass center.
	 * @param lineItem
	 * @param entries
	 * @param mgLocalize
	 * @return
	 */
	protected static boolean addEntriesLocateLineItem360( final RvLineItem lineItem, final List<IRvMenuItem> entries, final RvMenuItemGroup mgLocalize )
	{
		final List<Point3f> verticesInDataSys = lineItem.getCopyCalculatedVertices( false );
		if( RvUtil.isNullOrEmpty( verticesInDataSys ) || verticesInDataSys.size() < 2 )
			return false;

		// create first subentry : go to point
		final RvAppState appState = getAppState();
		final List<IRvMenuItem> subMenuItems = new ArrayList<>();

		// The line group is marked default regardless of the event's default flag.
		mgLocalize.setDefault( true );
		final String iconPath = "icons/contextmenu/pastille.png";
		{
			RvTranslation itemTextTr = new RvTranslation( "ContextualMenuManager.locateGlobal" );
			Runnable r = () ->
			{
				appState.showElementInPov( lineItem, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR );
			};
			final IRvMenuItem menuItem = new RvMenuItem( itemTextTr, /*bDefault*/true, iconPath, r );
			subMenuItems.add( menuItem );
		}

		{
			RvTranslation itemTextTr = new RvTranslation( "ContextualMenuManager.locateFirstPoint" );
			final Point3d pfirst = new Point3d( verticesInDataSys.get( 0 ) );
			Runnable r = () ->
			{
				appState.showElementInPov( lineItem, pfirst, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR );
			};
			final IRvMenuItem menuItem = new RvMenuItem( itemTextTr, /*bDefault*/false, iconPath, r );
			subMenuItems.add( menuItem );
		}

		{
			final Point3d plast = new Point3d( verticesInDataSys.get( verticesInDataSys.size() - 1 ) );
			RvTranslation itemTextTr = new RvTranslation( "ContextualMenuManager.locateLastPoint" );
			Runnable r = () ->
			{
				appState.showElementInPov( lineItem, plast, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR );
			};
			final IRvMenuItem menuItem = new RvMenuItem( itemTextTr, /*bDefault*/false, iconPath, r );
			subMenuItems.add( menuItem );
		}

		mgLocalize.add( subMenuItems );
		// The group is appended only after its three sub-entries are filled.
		entries.add( mgLocalize );
		return true;
	}

	/**
	 * May return null; callers such as the group-browser entry check for that before use.
	 */
	public @Nullable MySurvey_Core m_core()
	{
		return m_core;
	}
	
	
}
