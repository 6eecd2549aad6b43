/*
 * Records which cells of a cubic region are occupied, in a tree of fixed depth whose corner is
 * pivot and whose edge is size. processPoint rejects points outside the region, then walks down
 * from rootNode. At each level it picks one of eight octants from the point's offsets and makes
 * any missing child on the way. At the last level it hands the octant key to the deepest node
 * reached. merge replays another tree's points through processPoint, so points outside this region
 * are dropped.
 */
package algo.octree;

import java.util.ArrayList;

import tuples.Points;

public class RvBaseOctree_Boolean
{
    /**
     * Starts with an empty child list. Each child below it is made only when a point first reaches
     * its octant.
     */
    public RvBaseOctreeNode_Boolean rootNode = null;
    
    /**
     * Number of halvings done per point; the last one is stored as a key rather than as a node.
     */
    public short octreeDepth = 0;

    /**
     * Minimum corner of the region. Coordinates are kept as float, so the double inputs lose
     * precision here.
     */
    public float[] pivot = new float[3];
    public float size = 0;
    
    public String id = null;
    
    public Object userData = null;

    /**
     * Expects _pivot to hold at least three values; only the first three are read.
     */
    public RvBaseOctree_Boolean(double[] _pivot, double _size, short _depth)
    {
        this.rootNode = new RvBaseOctreeNode_Boolean();
        this.rootNode.children = new ArrayList<>();
        this.pivot[0] = (float) _pivot[0];
        this.pivot[1] = (float) _pivot[1];
        this.pivot[2] = (float) _pivot[2];
        this.size = (float) _size;
        this.octreeDepth = _depth;
    }


    /**
     * Reads id as at least three "#"-separated integers for x, y and z; other text makes split or
     * parseInt throw.
     */
    public int[] getPivotKey()
    {
        if (this.id == null) { return null; }
        String[] tmpSplit = this.id.split("#");
        int pivotX = Integer.parseInt(tmpSplit[0]);
        int pivotY = Integer.parseInt(tmpSplit[1]);
        int pivotZ = Integer.parseInt(tmpSplit[2]);
        return new int[] { pivotX, pivotY, pivotZ };
    }
    
    /**
     * Each axis is tested as a half-open range [pivot, pivot + size), so a point on the upper face
     * is outside.
     */
    public boolean containsPoint(double _dPtX, double _dPtY, double _dPtZ)
    {
        float dx = (float)(_dPtX - this.pivot[0]);
        if (dx < 0 || dx >= this.size) return false;
        float dy = (float)(_dPtY - this.pivot[1]);
        if (dy < 0 || dy >= this.size) return false;
        float dz = (float)(_dPtZ - this.pivot[2]);
        if (dz < 0 || dz >= this.size) return false;
        
        return true;
    }
    

    /**
     * Returns false only when the point is outside the region; otherwise it returns true, even
     * when octreeDepth is 0 and the loop stores nothing.
     */
    public boolean processPoint(double x, double y, double z)
    {
        float dx = (float)(x - this.pivot[0]);
        if (dx < 0 || dx >= this.size) return false;
        float dy = (float)(y - this.pivot[1]);
        if (dy < 0 || dy >= this.size) return false;
        float dz = (float)(z - this.pivot[2]);
        if (dz < 0 || dz >= this.size) return false;
        
        RvBaseOctreeNode_Boolean relatedNode = this.rootNode;

        float x0DuNiveau = this.pivot[0];
        float y0DuNiveau = this.pivot[1];
        float z0DuNiveau = this.pivot[2];

        float cellSizeThisLevel = this.size;
        float cellSizeDuChild = 0;

        String addressThisLevel = null;

        for (int j = 0; j < this.octreeDepth; j++)
        {
            cellSizeDuChild = 0.5f * cellSizeThisLevel;
            float dxThisLevel = (float)(x - x0DuNiveau);
            float dyThisLevel = (float)(y - y0DuNiveau);
            float dzThisLevel = (float)(z - z0DuNiveau);

            // The key has one character per axis in x, y, z order: "1" when the offset reaches the
            // half size. Example: pivot (0,0,0), size 8, depth 2, point (5,1,7) gives "101" at
            // level 0, then origin (4,0,4), half size 2 and offsets (1,1,3) give "001".
            addressThisLevel = (dxThisLevel < cellSizeDuChild ? "0" : "1")
                    + (dyThisLevel < cellSizeDuChild ? "0" : "1")
                    + (dzThisLevel < cellSizeDuChild ? "0" : "1");

            // Only levels before the last go down into a child node; the final key is kept for
            // addPoint below.
            if (j < this.octreeDepth - 1)
            {
                RvBaseOctreeNode_Boolean relatedChild = null;
                // Children are matched by a linear search on locationKey, so each key is held by
                // at most one child of a node.
                for (RvBaseOctreeNode_Boolean child : relatedNode.children)
                {
                    if (child.locationKey.equals(addressThisLevel))
                    {
                        relatedChild = child;
                        break;
                    }
                }

                if (relatedChild == null)
                {
                    relatedChild = new RvBaseOctreeNode_Boolean();
                    relatedChild.children = new ArrayList<>();
                    relatedChild.locationKey = addressThisLevel;
                    relatedNode.children.add(relatedChild);
                }

                relatedNode = relatedChild;
                float x0DuChild = x0DuNiveau;
                float y0DuChild = y0DuNiveau;
                float z0DuChild = z0DuNiveau;
                // Moves the origin to the chosen octant's minimum corner by adding the half size
                // on each axis whose key character is "1".
                switch (addressThisLevel)
                {
                case "000":
                    break;
                case "001":
                    z0DuChild += cellSizeDuChild;
                    break;
                case "010":
                    y0DuChild += cellSizeDuChild;
                    break;
                case "011":
                    y0DuChild += cellSizeDuChild;
                    z0DuChild += cellSizeDuChild;
                    break;
                case "100":
                    x0DuChild += cellSizeDuChild;
                    break;
                case "101":
                    x0DuChild += cellSizeDuChild;
                    z0DuChild += cellSizeDuChild;
                    break;
                case "110":
                    x0DuChild += cellSizeDuChild;
                    y0DuChild += cellSizeDuChild;
                    break;
                case "111":
                    x0DuChild += cellSizeDuChild;
                    y0DuChild += cellSizeDuChild;
                    z0DuChild += cellSizeDuChild;
                    break;
                }
                x0DuNiveau = x0DuChild;
                y0DuNiveau = y0DuChild;
                z0DuNiveau = z0DuChild;
            }

            cellSizeThisLevel = cellSizeDuChild;
        }

        // Here relatedNode is at depth octreeDepth - 1 and addressThisLevel is the octant inside
        // it.
        if (addressThisLevel != null && relatedNode != null)
        {
            relatedNode.addPoint( addressThisLevel);
        }

        return true;
    }
    
    public int nbPointsInside()
    {
    	if (this.rootNode == null)
    		return 0;
    	
    	return this.rootNode.nbPointsInside();
    }
    
    /**
     * Returns null when there is no root; merge relies on that to skip.
     */
    public ArrayList<Points.Point3f> getPoints()
    {
    	if (this.rootNode == null)
    		return null;
    	
    	return this.rootNode.getPoints(this.pivot[0], this.pivot[1], this.pivot[2], this.size);
    }
    
    /**
     * Each point goes back through processPoint, so duplicates fall into cells that already exist
     * and outside points are rejected.
     */
    public void merge(RvBaseOctree_Boolean cellToMerge)
    {
    	ArrayList<Points.Point3f> pts = cellToMerge.getPoints();
    	if (pts == null)
    		return;
    	
    	for (Points.Point3f P : pts)
    	{
    		processPoint(P.x, P.y, P.z);
    	}
    }
}
