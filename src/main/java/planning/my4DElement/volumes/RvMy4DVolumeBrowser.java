/*
 * A tree-table browser of volumes that finds a volume in the "Volumes" tab, either directly or
 * from a scene item through the planning. It also edits which activities a volume is linked to,
 * with a multiple-selection dialog. The edit updates both sides of each link, the volume's
 * activities and each activity's volumes, then tells the planning once that the volume changed.
 */
package planning.my4DElement.volumes;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.RvMy4DBrowser;
import planning.my4DElement.tasks.RvMy4DActivityNode;

import util.components.treeTable.RvTreeTableModel;
import util.orga.RvConfigurationManager;

/**
 * Browser of the volumes of the 4D module.
 */
public class RvMy4DVolumeBrowser extends RvMy4DBrowser
{
	private static final long serialVersionUID = 1L;

	public RvMy4DVolumeBrowser(RvMy4DVolumeStructure structure, RvTreeTableModel model, String[] tableStructure, RvConfigurationManager resourceManager,
			boolean bSortable, int tableRowHeight, RvConfigurationManager columnRendererLinkManager, RvConfigurationManager columnWidthManager,
			List<RvConfigurationManager> tableTitleRenderer, RvConfigurationManager rendererManager)
	{
		super(structure, model, tableStructure, resourceManager, bSortable, tableRowHeight, columnRendererLinkManager, columnWidthManager,
				tableTitleRenderer, rendererManager);
	}

	/** Shows the volume of the item in the volume tab. */
	public void locateVolumeInVolumeTab(RvMy4DModule module, RvDEItem item)
	{
		// An item with no volume in the planning leaves the tab unchanged.
		RvMy4DVolume volume = module.getMy4DPlanning().getVolume(item);
		if (volume != null)
			locateVolumeInVolumeTab(module, volume);
	}

	public void locateVolumeInVolumeTab(RvMy4DModule module, RvMy4DVolume volume)
	{
		locateInTab(module, "Volumes", volume);
	}

	/**
	 * Asks which activities take place in the volume of the item, the linked ones selected, and
	 * links the volume to the chosen ones only.
	 */
	public void linkVolumnToActivity(RvMy4DPlanning my4DPlanning, RvDEItem item)
	{
		RvMy4DVolume volume = my4DPlanning.getVolume(item);
		if (volume == null)
			return;
		List<RvMy4DActivityNode> activities = my4DPlanning.getActivityList();
		JList<String> list = new JList<>(activities.stream().map(a -> a.getId() + " - " + a.getName()).toArray(String[]::new));
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The indices of activities already linked become the initial selection, so pressing OK
		// without changes keeps the links as they are.
		List<Integer> linked = new ArrayList<>();
		for (int i = 0; i < activities.size(); i++)
			if (volume.getActivityList().contains(activities.get(i)))
				linked.add(i);
		list.setSelectedIndices(linked.stream().mapToInt(Integer::intValue).toArray());
		int result = JOptionPane.showConfirmDialog(this, new JScrollPane(list), "Activités du volume " + volume.getName(), JOptionPane.OK_CANCEL_OPTION);
		// Cancel or closing the dialog leaves every link unchanged.
		if (result != JOptionPane.OK_OPTION)
			return;
		for (int i = 0; i < activities.size(); i++)
		{
			RvMy4DActivityNode activity = activities.get(i);
			if (list.isSelectedIndex(i))
			{
				volume.addActivity(activity, false);
				// The check keeps the activity's volume list free of duplicates when the activity
				// was already linked.
				if (!activity.getVolumeList().contains(volume))
					activity.getVolumeList().add(volume);
			}
			else
			{
				volume.removeActivity(activity, false);
				// Activities that were never linked go through this branch too, so they also pass
				// through both removals.
				activity.getVolumeList().remove(volume);
			}
		}
		// Called once after the loop, so the planning hears one modification for all the link
		// changes.
		my4DPlanning.acknowledgeVolumeModified(volume);
	}
}
