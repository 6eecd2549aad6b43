package util.site;

import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import io.project.IRvProject;
import rv3D.Nullable;
import tuples.Points.Point3d;

/**
 * Helpers over the site structure of a project (its levels).
 */
public final class RvSiteStructureHelper {

	private RvSiteStructureHelper() {
	}

	/**
	 * @param posCommon a position in the common system
	 * @return the deepest node under the operational root of the project's site structure whose box holds the position, null when none does
	 */
	@Nullable
	public static RvSiteStructureNode autoDetectLevel(Point3d posCommon, RvProject project) {
		RvSiteStructure structure = project != null ? project.getSiteStructure() : null;
		if (structure == null || structure.getFirstChild() == null) {
			return null;
		}
		Point3d posData = IRvProject.common2Data(new Point3d(posCommon), project);
		for (RvSiteStructureNode level : structure.getFirstChild().children()) {
			RvSiteStructureNode found = level != null ? deepestContaining(level, posData) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Nullable
	private static RvSiteStructureNode deepestContaining(RvSiteStructureNode node, Point3d posData) {
		for (RvSiteStructureNode child : node.children()) {
			RvSiteStructureNode found = child != null ? deepestContaining(child, posData) : null;
			if (found != null) {
				return found;
			}
		}
		return node.getBoundingBox() != null && node.getBoundingBox().contains_raw(posData) ? node : null;
	}
}
