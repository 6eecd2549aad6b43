package app.localarea;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;

/**
 * A local area of a site (a room, a zone): the volume of an item. Stations lying in it are attached
 * to it, and items are shown from a station when they meet its areas or their neighbours.
 */
public class RvSiteLocalArea
{
	@Nullable private final RvSiteLocalAreaStructure m_structure;
	private final RvDEItem m_geometry;
	private String m_name;

	/**
	 * @param structure
	 *            the structure whose areas are the candidate neighbours; null for an area alone
	 */
	public RvSiteLocalArea(@Nullable RvSiteLocalAreaStructure structure, RvDEItem geometry)
	{
		m_structure = structure;
		m_geometry = geometry;
		m_name = geometry != null ? geometry.getName() : "";
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public RvDEItem getGeometry()
	{
		return m_geometry;
	}

	/** Whether the point, in the data system of the area's item, lies in the area. */
	public boolean contains_raw(Point3d p)
	{
		return m_geometry != null && m_geometry.contains(p, m_geometry.getRelatedProject());
	}

	/** The other areas of the structure whose boxes meet this one's. */
	public List<RvSiteLocalArea> getNeighbors()
	{
		List<RvSiteLocalArea> neighbors = new ArrayList<>();
		RvBoundingBox bb = m_geometry != null ? m_geometry.getBoundingBox() : null;
		if (m_structure == null || bb == null || !bb.isValid())
		{
			return neighbors;
		}
		for (RvSiteLocalArea area : m_structure.getAllLocalAreasFlatList())
		{
			RvBoundingBox bbArea = area.getGeometry() != null ? area.getGeometry().getBoundingBox() : null;
			if (area != this && bbArea != null && bbArea.isValid() && bb.intersects_raw(bbArea))
			{
				neighbors.add(area);
			}
		}
		return neighbors;
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
