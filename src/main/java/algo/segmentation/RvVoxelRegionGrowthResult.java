/*
 * Grows a region of voxels outward from one pivot cell, breadth first, in batches bounded by a
 * point count, and returns the cells or their points. The cell list also serves as the search
 * queue. indexOfSearchCell walks along it, and each visited cell's unvisited neighbors from the
 * grid are appended to the end. The map of processed cells, keyed by cell id, goes to the grid's
 * neighbor search on every step. State persists between calls, so doRegionGrowth resumes where the
 * last batch stopped until the queue runs out. clear or startGrowing restart from the pivot.
 */
package algo.segmentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import settings.RvAlgoSettings;

import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;

public class RvVoxelRegionGrowthResult {

  private IRvVoxel fromThisStartingPoint;
  /**
   * Cells already taken into the region, keyed by getId(); the pivot is entered here when growth
   * starts.
   */
  private Map<String, IRvVoxel> processedCellManager;
  /**
   * Every cell of the region in discovery order, pivot first; it is also the queue the search
   * index advances through.
   */
  private List<IRvVoxel> centricOrganizedFormCells;
  /**
   * Cells added by the most recent doRegionGrowth call only.
   */
  private List<IRvVoxel> newFormCells;
  /**
   * Set once the search index has passed the last cell; after that doRegionGrowth returns null
   * until clear is called.
   */
  private boolean allprocessed;
  /**
   * Position in the cell list of the next cell whose neighbors are gathered; 0 means the pivot has
   * not been seeded yet.
   */
  private int indexOfSearchCell;
  private RvVoxelGrid grid;

  public List<IRvVoxel> getCells() {
    return centricOrganizedFormCells;
  }

  public boolean cannotGrowAnymore() {
    return allprocessed;
  }

  public RvVoxelRegionGrowthResult(RvVoxelGrid grid, IRvVoxel pivotCell) {
    this.grid = grid;
    fromThisStartingPoint = pivotCell;
    clear();
  }

  public void clear() {
    processedCellManager = new HashMap<String, IRvVoxel>();
    centricOrganizedFormCells = new ArrayList<IRvVoxel>();
    newFormCells = new ArrayList<IRvVoxel>();
    indexOfSearchCell = 0;
    allprocessed = false;
  }

  public List<IRvVoxel> doRegionExpansionToReach(int nbPointsToReach) {
    // Example: a target of 50 with 30 points held gives a growth limit of 20. Returns null when the
    // target is already met.
    int nbPointsHeld = 0;
    // Counts the points already in the region, so only the shortfall is passed to doRegionGrowth.
    for (IRvVoxel cell : centricOrganizedFormCells) {
      nbPointsHeld += cell.nbPointsInside();
    }
    int nbPointsToAdd = nbPointsToReach - nbPointsHeld;
    if (nbPointsToAdd <= 0) {
      return null;
    }
    return doRegionGrowth(nbPointsToAdd);
  }

  /**
   * Effectue un agrandissement de la region
   *
   * @param nbMaxNewPointsAllowed si -1, ne tient pas compte de ce parametre. Sinon, l'algo s'arrete
   * des que le nombre de nouveaux points depasse cette valeur
   */
  public List<IRvVoxel> doRegionGrowth(int nbMaxNewPointsAllowed) {
    // Reset first, so after a call that returns null, getNewPoints also returns null.
    newFormCells = new ArrayList<IRvVoxel>();
    if (allprocessed) {
      return null;
    }
    if (fromThisStartingPoint == null) {
      return null;
    }
    int nbNewPts = 0;
    // On the first batch the region is rebuilt from the pivot alone, and the pivot's points count
    // toward this batch's limit.
    if (indexOfSearchCell == 0) {
      clear();
      centricOrganizedFormCells.add(fromThisStartingPoint);
      processedCellManager.put(fromThisStartingPoint.getId(), fromThisStartingPoint);
      newFormCells.add(fromThisStartingPoint);
      nbNewPts += fromThisStartingPoint.nbPointsInside();
    }
    boolean bDone = false;
    while (!bDone) {
      IRvVoxel searchCell =
          (indexOfSearchCell < centricOrganizedFormCells.size())
              ? centricOrganizedFormCells.get(indexOfSearchCell)
              : null;
      // The index is past the end of the list: every queued cell has had its neighbors gathered,
      // so the region is complete.
      if (searchCell == null) {
        bDone = true;
        allprocessed = true;
      } else {
        int test = 0;
        List<IRvVoxel> newConnections =
            grid.connectToUnvisitedNeighbors(searchCell, processedCellManager);
        if (!RvUtil.isNullOrEmpty(newConnections)) {
          centricOrganizedFormCells.addAll(newConnections);
          newFormCells.addAll(newConnections);
          for (IRvVoxel cell : newConnections) {
            nbNewPts += cell.nbPointsInside();
          }
        }
      }
      // The limit is checked only after a whole cell's neighbor batch, so it can be overshot. With
      // a limit of 20, a pivot of 8 points and a first neighbor batch of 15, the count reaches 23
      // and growth stops; exactly 20 would continue. A limit of -1 disables the check and runs to
      // completion.
      indexOfSearchCell++;
      if ((nbMaxNewPointsAllowed != -1) && (nbNewPts > nbMaxNewPointsAllowed)) {
        bDone = true;
      }
    }
    return newFormCells;
  }

  public List<IRvSpatialIndexingRecord> startGrowingAndGetNeighbors(
      int regionGrowthNbPointsIncr,
      int nbNeighborsToReach) {

    // Returns null when growth produced no cells, otherwise the points of every region cell, not
    // only the last batch.
    List<IRvVoxel> neighborCells = startGrowing(regionGrowthNbPointsIncr, nbNeighborsToReach);

    return (RvUtil.isNullOrEmpty(neighborCells)) ? null : getPoints();
  }

  public List<IRvSpatialIndexingRecord> startGrowingAndGetNeighbors(int nbNeighborsToReach) {
    // Uses the batch size configured in RvAlgoSettings.
    return startGrowingAndGetNeighbors(RvAlgoSettings.regionGrowthNbPointsIncr, nbNeighborsToReach);
  }

  public List<IRvVoxel> startGrowing(int regionGrowthNbPointsIncr, int nbNeighborsToReach) {
    // Sums new points over successive batches until the total reaches nbNeighborsToReach or the
    // region is complete. With batches of 23 and 29 points and a target of 50, it stops after two
    // batches at 52. Cells from the batch that completes the region are not counted but remain in
    // the returned list.
    clear();
    int nbPts = 0;
    boolean bDone = false;
    while (!bDone) {
      doRegionGrowth(regionGrowthNbPointsIncr);
      if (allprocessed) {
        bDone = true;
        break;
      }
      if (newFormCells != null) {
        for (IRvVoxel cell : newFormCells) {
          nbPts += cell.nbPointsInside();
        }
      }
      if (nbPts >= nbNeighborsToReach) {
        bDone = true;
      }
    }
    return centricOrganizedFormCells;
  }

  public List<IRvSpatialIndexingRecord> getPoints() {
    // Concatenates the point lists of all region cells in discovery order and skips cells whose
    // list is null; returns null for an empty region.
    if (RvUtil.isNullOrEmpty(centricOrganizedFormCells)) {
      return null;
    }
    List<IRvSpatialIndexingRecord> lesPointsRetenus = new ArrayList<IRvSpatialIndexingRecord>();
    for (IRvVoxel cell : centricOrganizedFormCells) {
      List<IRvSpatialIndexingRecord> cellPoints = cell.getPoints();
      if (cellPoints != null) {
        lesPointsRetenus.addAll(cellPoints);
      }
    }
    return lesPointsRetenus;
  }

  public List<IRvSpatialIndexingRecord> getNewPoints() {
    // Same as getPoints, but limited to the cells from the latest doRegionGrowth call.
    if (RvUtil.isNullOrEmpty(newFormCells)) {
      return null;
    }
    List<IRvSpatialIndexingRecord> lesPointsRetenus = new ArrayList<IRvSpatialIndexingRecord>();
    for (IRvVoxel cell : newFormCells) {
      List<IRvSpatialIndexingRecord> cellPoints = cell.getPoints();
      if (cellPoints != null) {
        lesPointsRetenus.addAll(cellPoints);
      }
    }
    return lesPointsRetenus;
  }
}
