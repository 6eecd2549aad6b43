package algo.octree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import tuples.Points;

/**
 * A node of the boolean octree: its address among its parent's eight children ("xyz", each digit 0
 * for the lower half and 1 for the upper one), its children, and at the last level the addresses of
 * its occupied cells. A cell counts once however many points fall in it.
 */
public class RvBaseOctreeNode_Boolean
{
    public String locationKey = null;

    public ArrayList<RvBaseOctreeNode_Boolean> children = null;

    /** The occupied cells of the last level, by address. */
    private final Set<String> m_occupiedCells = new LinkedHashSet<>();

    /** Marks the cell of this address as occupied. */
    public void addPoint(String address)
    {
        m_occupiedCells.add(address);
    }

    /** @return the number of occupied cells under this node */
    public int nbPointsInside()
    {
        int nb = m_occupiedCells.size();
        if (children != null)
        {
            for (RvBaseOctreeNode_Boolean child : children)
                nb += child.nbPointsInside();
        }
        return nb;
    }

    /**
     * @param x0 the minimum corner of this node's cube
     * @param size the edge of this node's cube
     * @return the centres of the occupied cells under this node
     */
    public ArrayList<Points.Point3f> getPoints(float x0, float y0, float z0, float size)
    {
        final ArrayList<Points.Point3f> pts = new ArrayList<>();
        final float half = 0.5f * size;
        for (String address : m_occupiedCells)
        {
            pts.add(new Points.Point3f(x0 + offset(address, 0, half) + 0.5f * half,
                                       y0 + offset(address, 1, half) + 0.5f * half,
                                       z0 + offset(address, 2, half) + 0.5f * half));
        }
        if (children != null)
        {
            for (RvBaseOctreeNode_Boolean child : children)
            {
                pts.addAll(child.getPoints(x0 + offset(child.locationKey, 0, half),
                                           y0 + offset(child.locationKey, 1, half),
                                           z0 + offset(child.locationKey, 2, half), half));
            }
        }
        return pts;
    }

    private static float offset(String address, int axis, float half)
    {
        return address.charAt(axis) == '1' ? half : 0f;
    }
}
