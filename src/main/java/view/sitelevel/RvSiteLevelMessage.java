package view.sitelevel;

import app.project.RvProject;
import app.site.RvSiteStructureNode;

import java.net.URL;
import java.nio.file.Path;

import tuples.Points.Point3d;

/**
 * A request sent through the application to the site level view: the container to act on, the
 * site level to show (with a point to centre on, in the project's data system), whether the
 * ortho view is to be shown, the page (URL) to show, and for an external page its file.
 */
public class RvSiteLevelMessage {
	public final RvSiteNodeContainer container;
	public final RvSiteStructureNode node;
	public final Point3d center;
	public final boolean bShowOrtho;
	public final RvProject project;
	public final URL url;
	/** The HTML file shown instead of the site level's own page; null for none. */
	public Path pathExternalHTML = null;

	public RvSiteLevelMessage(RvSiteNodeContainer container, RvSiteStructureNode node, Point3d center, boolean bShowOrtho, RvProject project, URL url) {
		this.container = container;
		this.node = node;
		this.center = center;
		this.bShowOrtho = bShowOrtho;
		this.project = project;
		this.url = url;
	}
}
