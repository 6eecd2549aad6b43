/*
 * Declares the callbacks for changes to site structures, each receiving an RvSiteStructureEvent
 * that carries the node, the item and optional user data; a listener such as the site browser
 * registers through the project manager and overrides only the callbacks it needs.
 */
package app.site;

import java.util.EventListener;

/** Hears of the changes of the site structures; each change that a listener doesn't take is ignored. */
public interface RvSiteStructureListener extends EventListener
{
	/**
	 * The site browser overrides only this callback, and it rebuilds its whole tree on each call
	 * without reading the event's node, item or user data.
	 */
	default void structureModified(RvSiteStructureEvent e) {}

	default void DEItemSourceLocatorModified(RvSiteStructureEvent e) {}

	default void DEItemModified(RvSiteStructureEvent e) {}

	default void DEItemGroupModified(RvSiteStructureEvent e) {}

	default void DEItemAdded(RvSiteStructureEvent e) {}

	default void DEItemRemoved(RvSiteStructureEvent e) {}

	default void siteStructureNodeSelectionModified(RvSiteStructureEvent e) {}

	default void pointCloudOctreeSelectionModified(RvSiteStructureEvent e) {}

	default void octreeContextSelectionModified(RvSiteStructureEvent e) {}

	default void transientDataManagerSelectionModified(RvSiteStructureEvent e) {}

	default void transientDataSelectionModified(RvSiteStructureEvent e) {}

	default void siteStructureNodeUserNameModified(RvSiteStructureEvent e) {}

	default void siteStructureNodePovAdded(RvSiteStructureEvent e) {}

	default void siteStructureNodePovRemoved(RvSiteStructureEvent e) {}

	default void siteStructureNodeAdded(RvSiteStructureEvent e) {}

	default void siteStructureNodeRemoved(RvSiteStructureEvent e) {}

	default void siteStructureNodeModified(RvSiteStructureEvent e) {}

	default void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e) {}

	default void siteStructurePovModified(RvSiteStructureEvent e) {}

	default void metadataSetModified(RvSiteStructureEvent e) {}
}
