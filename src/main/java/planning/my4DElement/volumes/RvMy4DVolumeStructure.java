/*
 * Builds the volume tree: each volume of the planning, its linked activities under it, and under
 * each activity every co-activity whose activity list holds it. The listener overrides rebuild it
 * on volume creation, change or deletion and on activity changes.
 */
package planning.my4DElement.volumes;

import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.my4DElement.RvMy4DStructure;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.tasks.RvMy4DActivityNode;

import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * The volumes of the planning, each with the activities that take place in it, and under each
 * activity its co-activities.
 */
public class RvMy4DVolumeStructure extends RvMy4DStructure
{
	public RvMy4DVolumeStructure(RvMy4DPlanning my4DPlanning)
	{
		super(my4DPlanning);
	}

	@Override
	protected void fillTree(RvTreeTableUserObjectStructure root)
	{
		for (RvMy4DVolume volume : m_my4DPlanning.getVolumes())
		{
			RvTreeTableUserObjectStructure volumeNode = node(volume);
			for (RvMy4DActivityNode activity : volume.getActivityList())
			{
				RvTreeTableUserObjectStructure activityNode = node(activity);
				// Every co-activity is tested for each activity, so one that lists several
				// activities appears under each of them.
				for (RvMy4DCoActivityElement coActivity : m_my4DPlanning.getCoActivityStructure().getCoActivityList())
					if (coActivity.getActivityList().contains(activity))
						activityNode.addSubTree(node(coActivity));
				volumeNode.addSubTree(activityNode);
			}
			root.addSubTree(volumeNode);
		}
	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void volumeModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e) { fireStructureModified(e); }

	/**
	 * Activity changes also refire, because the tree shows activity nodes and their co-activities.
	 */
	@Override
	public void activitiesModified(RvMy4DPlanningEvent e) { fireStructureModified(e); }
}
