/*
 * Sorts the items held by this octree node and its descendants into per-level display sets, ranked
 * by how many pixels each item's bounding box covers on screen. addConcernedModelsInInfluenceSet
 * prunes subtrees that are neither visible nor within the forced depth and hands each new item to
 * addItemInInfluenceSet. It then recurses into children of the same type, passing a running
 * triangle count through every call. The caller owns the array of per-level sets and the flat set,
 * and the flat set stops an item held by several nodes from being placed or counted twice.
 */
package algo.octree;

import app.deitem.RvDEItem;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;

import rv3D.NotNull;

import util.RvMutable;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;

import view.gen.RvCanvas3DSupportFields;

/**
 * Octree node containing the corresponding models.<br>
 * One model can appear in several nodes if necessary.<br>
 */
@Deprecated // obsolete
public class RvModel3DOctreeNode extends RvOctreeNode
{
	// =======================================================================================================
	// structure
	// =======================================================================================================
	public static final int nbInfluenceLevels = 1024;
	
	/**
	 * Maps a pixel count to a level from 0 (most on screen) to nbInfluenceLevels-1 (least),
	 * linearly between the two thresholds. For example, 100 pixels gives ratio 95/195 ≈ 0.487,
	 * influence ≈ 0.513 and index (int)(0.513*1023) = 524. The box and canvas arguments are not
	 * read.
	 */
	private static int getInfluenceLevelIndex(RvBoundingBox bb, int nbPixelsOnScreen, RvCanvas3DSupportFields canvasContext) {
		if (nbPixelsOnScreen >= nbPixelsHighestInfluence) {
			// total visibility
			return 0;
		}
		if (nbPixelsOnScreen <= nbPixelsLowestInfluence) {
			return nbInfluenceLevels-1;
		}
		// here we know that influence is between strict 0 and strict 1
		double ratio = (nbPixelsOnScreen - nbPixelsLowestInfluence) / (double)(nbPixelsHighestInfluence - nbPixelsLowestInfluence);
		double influence = 1 - ratio;
		return (int) Math.min(influence * (nbInfluenceLevels-1), nbInfluenceLevels-1);
	}
		
	/**
	 * Pixel thresholds for getInfluenceLevelIndex: 200 or more maps to level 0, and 5 or fewer
	 * maps to the last level.
	 */
	private static final int nbPixelsHighestInfluence = 200;
	private static final int nbPixelsLowestInfluence = 5;
	
	/**
	 * The cast throws ClassCastException if the owning structure is not a RvModel3DOctree.
	 */
	private RvModel3DOctree getTree() { return (RvModel3DOctree)getStructure();}
	
	// =======================================================================================================
	// getters & setters
	// =======================================================================================================
	
	/** Added/update eigen bounding box. to be computed once the node is quite complete. */
	protected RvBoundingBox m_nodeEigenBoundingBox;
	
	/** The bounding box to take into account for computation, display or test.
	 * If eigen bounding box is preferred and valid, this bounding box will
	 * be returned. */
	@Override
	public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable) {
		// Falls back to the node's own cell box when the eigen box is unset or invalid, or when
		// the caller does not prefer it.
		return (bPreferEigenWhenAvailable && RvBoundingBox.isValid(m_nodeEigenBoundingBox)) ? m_nodeEigenBoundingBox : super.getBoundingBox();
	}

	// =======================================================================================================
	// construction
	// =======================================================================================================

	public RvModel3DOctreeNode(RvBoundingBox bb) {
		super(bb);
	}
	
	// =======================================================================================================
	// add to Model3D set
	// =======================================================================================================

	public int addConcernedModelsInInfluenceSet(RvCanvas3DSupportFields canvasContext, Predicate<IRvOctreeComponent> modelPredicate,
			Set<RvDEItem>[] modelsToDisplayPerInfluence, Set<RvDEItem> modelsToDisplayFlatSet, int forcedDisplayDepth, int nbTrianglesToDisplay) {
		
		// Nodes at depth up to forcedDisplayDepth are walked even when not visible, and their
		// items are then forced in at level 0.
		boolean bIsVisibleFromHere = canvasContext.isVisibleFromHere(getBoundingBox(true), getNodeBoundingRadius(), RvOctreeNode.nbPixelsMinForAnElement);
		boolean bForceDisplay = getDepth() <= forcedDisplayDepth;
		if(!bIsVisibleFromHere && !bForceDisplay)
			return nbTrianglesToDisplay;
		
		// a holder for int value so as to return the number of displayed triangles
		RvMutable.Int nbTrianglesToDisplayReturned = new RvMutable.Int(nbTrianglesToDisplay);
		
		if(componentSet.size() > 1000) {
			Rvlog.logger.debug(new StringBuilder().append(canvasContext.name()).append(" : trying to display a high density node (")
			.append(componentSet.size()).append(" items may possibly have to be displayed) - path : ").append(getNodePathString())
			.append(", BB = ").append(getBoundingBox()).toString());
		}
		
		// A null predicate accepts every component; components that are not RvDEItem are ignored.
		forAllModels(comp -> {
			if(modelPredicate == null || modelPredicate.test(comp))
				if(comp instanceof RvDEItem) {
					RvDEItem model3D = (RvDEItem)comp;
					// Items already placed, from this node or an earlier one in the walk, are
					// skipped so their triangles are counted once.
					if (!modelsToDisplayFlatSet.contains(model3D))
						nbTrianglesToDisplayReturned.set(addItemInInfluenceSet(model3D, bForceDisplay, canvasContext, modelsToDisplayPerInfluence, modelsToDisplayFlatSet, nbTrianglesToDisplayReturned.get()));
				}
		});
		
		forAllChildren((child) -> {
			if(child instanceof RvModel3DOctreeNode)
				nbTrianglesToDisplayReturned.set(((RvModel3DOctreeNode)child).addConcernedModelsInInfluenceSet(canvasContext, modelPredicate, modelsToDisplayPerInfluence, modelsToDisplayFlatSet, forcedDisplayDepth, nbTrianglesToDisplayReturned.get()));
		});
		return nbTrianglesToDisplayReturned.get();
	}
	
	/**
	 * Places one item into the level slot matching its screen size and adds its triangles to the
	 * running count. Returns the count unchanged for a null item or one too small to show.
	 */
	static int addItemInInfluenceSet(RvDEItem item, boolean bForceDisplay,
			@NotNull RvCanvas3DSupportFields canvasContext,
			Set<RvDEItem>[] modelsToDisplayPerInfluence, Set<RvDEItem> modelsToDisplayFlatSet,
			int nbTrianglesToDisplay) {
		int nbTrianglesToDisplayReturned =  nbTrianglesToDisplay;
		if (item== null) return nbTrianglesToDisplayReturned;
		RvBoundingBox itemBB = item.getBoundingInfluence();
		int nbBoundingPixels = 0;
		// Forced, point-like and selected items take Integer.MAX_VALUE pixels, which lands them at
		// level 0.
		if(bForceDisplay || item.isPointLike() || item.isSelected())
			nbBoundingPixels = Integer.MAX_VALUE;
		else {			
			// An item without a valid influence box stays at 0 pixels.
			if(RvBoundingBox.isValid(itemBB)) {
				nbBoundingPixels = canvasContext.nbBoundingPixelsOnScreen(itemBB, -1.0);
			}
		}
		if(nbBoundingPixels > RvOctreeNode.nbPixelsMinForAnElement) {
			// will be displayed
			int influenceIndex = getInfluenceLevelIndex(itemBB, nbBoundingPixels, canvasContext);
			Set<RvDEItem> modelsThisInfluenceLevel = modelsToDisplayPerInfluence[influenceIndex];
			// Slots are created on first use, so the caller may pass an array of nulls and must
			// treat a null slot as empty.
			if(modelsThisInfluenceLevel == null) { modelsThisInfluenceLevel = new HashSet<>(); modelsToDisplayPerInfluence[influenceIndex] = modelsThisInfluenceLevel;}
			modelsThisInfluenceLevel.add(item);
			// Recording the item in the flat set lets addConcernedModelsInInfluenceSet skip it at
			// later nodes.
			modelsToDisplayFlatSet.add(item);
			nbTrianglesToDisplayReturned += item.nbTriangles3DInShape();
		}
		return nbTrianglesToDisplayReturned;
	}
	
	/** to override, call this one */
	@Override
	public void addModel(IRvOctreeComponent comp) {
		super.addModel(comp);
		componentSet.size();
	}
	
	private void logTooBig() {
		Rvlog.logger.error(new StringBuilder().append(getNodePathString()).append(" Model3D octree node => Nb of models in node is huge : ")
				.append(componentSet.size()).append(", BB = ").append(getBoundingBox()).toString());
	}
	
	/**
	 * Each call of the returned function builds a new node of this type for the given box.
	 */
	public static Function<RvBoundingBox, RvOctreeNode> getFactory() {
		return (bb) -> {return new RvModel3DOctreeNode(bb);};
	}
	
	
}
