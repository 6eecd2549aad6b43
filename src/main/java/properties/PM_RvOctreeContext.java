/*
 * Builds a point cloud's panel body from six PointCloudOctreeProperty fields, followed by the
 * fields of the NotElement base.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import octree.RvOctreeContext;

/**
 * The property panel of a point cloud: its name, acquisition, folder, points and colors.
 */
public class PM_RvOctreeContext extends PM_Base.NotElement {
	@Override
	public List<IFieldDescriptor> getBodyFields(final IRvPropertyProvider provider) {
		// The fields are the name, acquisition key, root directory, validity flag, point count and
		// colorized flag. They are held in an ArrayList so the base fields can be appended.
		final List<IFieldDescriptor> subs = new ArrayList<>(PM_Helper.createFields("PM_RvOctreeContext.ttc.", provider,
			RvOctreeContext.PointCloudOctreeProperty.NAME,
			RvOctreeContext.PointCloudOctreeProperty.ACQUISITION_KEY,
			RvOctreeContext.PointCloudOctreeProperty.ROOT_DIR,
			RvOctreeContext.PointCloudOctreeProperty.IS_VALID,
			RvOctreeContext.PointCloudOctreeProperty.NB_POINTS,
			RvOctreeContext.PointCloudOctreeProperty.COLORIZED));
		subs.addAll(super.getBodyFields(provider));
		return subs;
	}
}
