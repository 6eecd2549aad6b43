package app.localarea;

import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import java.util.ArrayList;

import rv3D.Nullable;

/**
 * The local areas of a site, one for each item of a group (read from the local-area file of the
 * project).
 */
public class RvSiteLocalAreaStructure
{
	private final ArrayList<RvSiteLocalArea> m_areas = new ArrayList<>();

	/**
	 * @param group
	 *            the group whose items (at any depth) are the areas; null for no area
	 */
	public RvSiteLocalAreaStructure(RvProject project, @Nullable RvDEItemGroup group)
	{
		if (group != null)
		{
			group.forAllItemsRecursive(item -> m_areas.add(new RvSiteLocalArea(this, item)));
		}
	}

	public ArrayList<RvSiteLocalArea> getAllLocalAreasFlatList()
	{
		return m_areas;
	}

	public boolean isEmpty()
	{
		return m_areas.isEmpty();
	}
}
