/*
 * Represents one overlap-removal step for a single image, holding its path and resource (Pair)
 * together with the half-overlap and vertical adjustment read from the parent OverlapRemover when
 * the step is built. describe returns a one-line summary of the source and destination names and
 * the three sizes A (source), B (after the transform) and C (after size regularization). save
 * loads the image, applies the transform, redraws it to size C when that differs, logs through the
 * parent and writes a JPG next to the source.
 */
package coloration;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import resource.ImageResource;
import resource.ResourceManager;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;

public class Operation {
    private final OverlapRemover m_parentRemover;
    final Pair pair;
    private final int m_h, m_v;

    /**
     * @param overlapRemover
     *            the parent remover that decides the directions in which
     *            to work.
     * @param newPair
     *            the image path and resource to work on
     */
    public Operation(OverlapRemover overlapRemover,
            Pair newPair) {
        m_parentRemover = overlapRemover;
        this.pair = newPair;
        // Both values are copied once here, so later changes on the remover don't affect an
        // existing Operation.
        this.m_h = overlapRemover.halfOverlap();
        this.m_v = overlapRemover.verticalAdjustment();

    }

    public String describe() {
        String src = RvUtilFile.fileName(pair.path);
        String dest = RvUtilFile.fileName(OverlapRemover.destination(pair.path));

        // Registers the parent remover as an owner of the resource before reading the image.
        BufferedImage image =
                pair.res.addOwner(this.m_parentRemover).getIfReady();
        Dimension sizeA = OverlapRemover.sizeOfImage(image);
        Dimension sizeB = OverlapRemover.sizeB(sizeA, this.m_h, this.m_v);
        Dimension sizeC = OverlapRemover.sizeC(sizeB);

        return RvUtil.sprintf("%s->%s  ::  %s->%s-%s", src, dest,
                OverlapRemover.dim2str(sizeA), OverlapRemover.dim2str(sizeB),
                OverlapRemover.dim2str(sizeC));
    }

    /**
     * <p>
     * Save the work to a new location.
     * </p>
     * 
     * @return whether the image was saved
     */
    boolean save() {
        ImageResource resource = this.pair.res;
        Path path = this.pair.path;
        BufferedImage srcImage = resource.tryToLoadNow();
        int halfOverlap = this.m_h;
        int vert = this.m_v;

        // A missing image or path gives false without logging anything.
        if (srcImage == null || path == null) {
            return false;
        }

        Dimension sizeA = OverlapRemover.sizeOfImage(srcImage);
        String name = OverlapRemover.destination(path);
        ImageFileExt jpg = OverlapRemover.JPG;
        // The output goes in the source's folder, under the destination name with the JPG
        // extension ensured on it.
        Path outPath = path.getParent().resolve(jpg.ensureAppend(name, true));

        BufferedImage transformedImage = OverlapRemover.applyTransform(srcImage, halfOverlap,
                vert);
        Dimension sizeB = OverlapRemover.sizeOfImage(transformedImage);
        // A null size for the transformed image counts as a failed transform and is logged against
        // the source path.
        if (sizeB == null) {
            this.m_parentRemover.logError(path, "couldn't transfor image for path : " +
                    RvUtilFile.fileName(outPath));
            return false;
        }

        BufferedImage finalImage;
        Dimension sizeC = OverlapRemover.sizeC(sizeB);
        // When the sizes match, the transformed image is saved as is; otherwise it is drawn at the
        // top-left of a new size-C image, so extra area keeps the new image's zero-filled pixels
        // and any excess is cut off.
        if (!sizeB.equals(sizeC)) {
            try {
                int typeIntRgb = transformedImage.getType();

                // very large images fall back to TYPE_INT_RGB
                boolean aLotSoStayRgb = sizeC.width * sizeC.height >= 536_870_911;
                // Example: 30000 × 20000 = 600,000,000 pixels reaches the limit, so TYPE_INT_RGB
                // is used whatever the source type was.
                if (aLotSoStayRgb) {
                    typeIntRgb = BufferedImage.TYPE_INT_RGB;
                }

                finalImage = new BufferedImage(sizeC.width, sizeC.height,
                        typeIntRgb);
                Graphics2D graphics = finalImage.createGraphics();
                graphics.drawImage(transformedImage, 0, 0, null);
                graphics.dispose();
            } catch (Exception e) {
                this.m_parentRemover.logError(path,
                        "couldn't regularize size for path : " +
                                RvUtilFile.fileName(outPath));
                return false;
            }
        } else {
            finalImage = transformedImage;
        }

        // Logging happens only once every check has passed, just before the write, whose result is
        // returned as is.
        this.m_parentRemover.log(sizeA, path, halfOverlap, vert);

        return RvUtilImage.saveImage(finalImage, outPath, jpg);
    }

    /* ********************************
     ***********************************
     ********** Helper class. **********
     ***********************************
     ********************************* */
    /** Path / image resource pair */
    static class Pair {
        final Path path;
        final ImageResource res;

        /**
         * The resource is looked up in the default resource manager as soon as the pair is built.
         */
        public Pair(Path imagePath) {
            this.path = imagePath;
            this.res = ResourceManager.DEFAULT.getImage(imagePath);
        }

        public Path path() {
            return this.path;
        }

        public ImageResource res() {
            return this.res;
        }
    };
}
