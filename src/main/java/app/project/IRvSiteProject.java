package app.project;

import java.util.List;

/**
 * A site: a project whose launch file lists other projects (its campaigns), some of them grouped
 * into multi-campaigns.
 */
public interface IRvSiteProject
{
	/** the projects of the site, with their initial states */
	List<RvProjectManager.ProjectInfo> getProjects();

	List<RvMultiCampaign> getMultiCampaigns();

	/** prepares the site before its projects are opened */
	void init();
}
