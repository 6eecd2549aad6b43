package octree;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvBoundingBox;
import util.logging.Rvlog;

import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper;

/** A payload which carries additional data like a bounding box */
public class Rv3dComponentPayload extends RvComponentPayload {
    // number of influence levels
    public static final int nbInfluenceLevels = 1024;
    /**
     * Nodes between these two pixel counts map linearly onto the influence levels.
     */
    private static final int nbPixelsHighestInfluence = 200;
    private static final int nbPixelsLowestInfluence = 5;

    @Nullable
    protected RvBoundingBox m_nodeEigenBoundingBox;

    public Rv3dComponentPayload(@NotNull OctreeNode node) {
        super(node);
    }

    /** Determines the influence level, as a function of the number of screen pixels occupied by the node.
     * The returned index is 0 at or above {@link #nbPixelsHighestInfluence} pixels
     * and increases up to nbInfluenceLevels-1 at or below {@link #nbPixelsLowestInfluence} pixels */
    public static int getInfluenceLevelIndex(RvBoundingBox bb, int nbPixelsOnScreen, RvCanvas3DSupportFields canvasContext) {
        // TODO convert this method to return the view aperture instead of the pixel amount

        if (nbPixelsOnScreen>=nbPixelsHighestInfluence) {
            return 0;
        }
        if (nbPixelsOnScreen<=nbPixelsLowestInfluence) {
            return nbInfluenceLevels-1;
        }

        // Worked example: 100 pixels gives ratio = 1 - 95/195 ≈ 0.513, and 0.513 × 1023 gives
        // index 524. The min() keeps the index within the last level.
        double ratio = 1.0-(nbPixelsOnScreen-nbPixelsLowestInfluence)/(double) (nbPixelsHighestInfluence-nbPixelsLowestInfluence);
        return (int)Math.min(ratio * (nbInfluenceLevels - 1), nbInfluenceLevels - 1);
    }

    @Override @Nullable
    public RvBoundingBox getBoundingBox() {
        return m_nodeEigenBoundingBox;
    }

    @Override
    public void addModel(IRvOctreeComponent comp) {
        super.addModel(comp);
        // Above 1000 models the node reports an error. The report goes through throttleCall rather
        // than being logged on every add.
        if (modelMap.size()>1000) {
            RvPanelActionHelper.throttleCall(this::logTooBig, 1_000_000_000L, 1000L);
        }
    }

    private void logTooBig() {
        Rvlog.logger.error(new StringBuilder(" Model3D octree node => Nb of models in node is huge : ")
                .append(modelMap.size()).append(", BB = ").append(getBoundingBox()).toString());
    }
}
