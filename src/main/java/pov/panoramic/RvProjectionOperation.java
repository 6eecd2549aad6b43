package pov.panoramic;

import java.util.List;

import octree.IRvNodeScorer;
import octree.RvOctreeContext;

/**
 * What a projection draws: the octrees (through their contexts), the scorer choosing their nodes,
 * and the station whose points are drawn (-1 for a virtual station).
 */
public record RvProjectionOperation(List<RvOctreeContext> octrees, IRvNodeScorer scorer, int stationID) {

	public List<RvOctreeContext> getOctrees() { return octrees; }

	public IRvNodeScorer getScorer() { return scorer; }

	public int getStationID() { return stationID; }
}
