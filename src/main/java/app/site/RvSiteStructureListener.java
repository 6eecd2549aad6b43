package app.site;

import java.util.EventListener;

public interface RvSiteStructureListener extends EventListener
{
	public void structureModified(RvSiteStructureEvent e);

	public void DEItemSourceLocatorModified(RvSiteStructureEvent e);

	public void DEItemModified(RvSiteStructureEvent e);

	public void DEItemGroupModified(RvSiteStructureEvent e);

	public void DEItemAdded(RvSiteStructureEvent e);

	public void DEItemRemoved(RvSiteStructureEvent e);

	public void siteStructureNodeSelectionModified(RvSiteStructureEvent e);

	public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e);

	public void octreeContextSelectionModified(RvSiteStructureEvent e);

	public void transientDataManagerSelectionModified(RvSiteStructureEvent e);

	public void transientDataSelectionModified(RvSiteStructureEvent e);

	public void siteStructureNodeUserNameModified(RvSiteStructureEvent e);

	public void siteStructureNodePovAdded(RvSiteStructureEvent e);

	public void siteStructureNodePovRemoved(RvSiteStructureEvent e);

	public void siteStructureNodeAdded(RvSiteStructureEvent e);

	public void siteStructureNodeRemoved(RvSiteStructureEvent e);

	public void siteStructureNodeModified(RvSiteStructureEvent e);

	public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e);

	public void siteStructurePovModified(RvSiteStructureEvent e);

	public void metadataSetModified(RvSiteStructureEvent e);
}
