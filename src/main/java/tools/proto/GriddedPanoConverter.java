/*
 * Converts the panoramic locators found under one directory into sets of image tiles. For each
 * locator it picks the image types to convert, loads each source image, slices it with a tile size
 * of 512 into mip-map tiles, saves every tile into a subdirectory of that locator's root, and then
 * writes a thumbnail there. main sets the order of calls: parseParams must run first to fill the
 * locator list, and convertInPlace then walks that list and calls split once per type. With the
 * "-del" flag the run deletes that subdirectory instead of converting. Errors are counted per
 * locator, so one failure doesn't stop the rest.
 */
package tools.proto;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BiFunction;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.RvDebug;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;

public class GriddedPanoConverter
    {

    /**
     * Scanned locators get all eight colour/BW, masked/unmasked, zoom/high-res types, while UHD
     * locators get only the single type below; typesToConvert chooses between the two arrays.
     */
    static private final LocImageType[] LOC_IMAGE_TYPES_SCAN =
        {
        LocImageType.Z_RES_COLOR, LocImageType.Z_RES_BW,
        LocImageType.Z_RES_COLOR_MASK, LocImageType.Z_RES_BW_MASK,
        LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW,
        LocImageType.HIGH_RES_COLOR_MASK, LocImageType.HIGH_RES_BW_MASK
        };
    static private final LocImageType[] LOC_IMAGE_TYPES_UHD = { LocImageType.Z_RES_COLOR };

    private List<RvLocator> m_locators;
    /**
     * Set only when exactly two arguments are given and the second is "-del"; it makes
     * convertInPlace delete instead of convert.
     */
    private boolean m_bDeleteOnly = false;

    /**
     * Used both for the tile files and for the thumbnail, and its extension is appended to each
     * tile name.
     */
    @NotNull
    private ImageFileExt m_extFormat = ImageFileExt.PNG;

    static public void main(String... args)
        {
        GriddedPanoConverter converter = new GriddedPanoConverter();
        boolean bSuccess = false;
        try
            {
            converter.parseParams(args);
            // "PROTO" names the subdirectory that is created or deleted under each locator's root
            // directory.
            bSuccess = converter.convertInPlace("PROTO");
            }
        catch (Exception e)
            {
            Rvlog.logger.error(Rvlog.toString(e) );
            }
        // don't wait for input in development env
        if (!RvDebug.isDevelopmentEnvironment() )
            RvUtilCommandLine.waitForInput(System.in, "Press Enter to continue.");
        // The exit code is 1 both when parsing or conversion throws and when any locator counted
        // an error.
        System.exit(bSuccess ? 0 : 1);
        }

    // In :
    // - one directory to find dirs like "201912080812_locator", optionally followed by "-del"
    //
    public void parseParams(String... args)
        {
        if (args.length < 1)
            throw new BadParams("One path expected as params");
        // Any arguments past the second are ignored, and "-del" in any other position is ignored
        // too.
        if (args.length == 2 && "-del".equals(args[1]) )
            m_bDeleteOnly = true;
        Path path = Paths.get(args[0]);
        if (! path.toFile().exists() )
            throw new BadParams("Path given does not exist : " + path);
        m_locators = LocatorHelper.findLocators(path.toFile(), LocatorHelper.LocFilter.BOTH);
        // Finding no locators is rejected here, so convertInPlace can rely on a non-empty list.
        if (RvUtil.isNullOrEmpty(m_locators) )
            throw new BadParams("path given doesn't contain panoramic locator(s) : " + path);
        }

    // return true if all conversions went well
    public boolean convertInPlace(String sSubDirName)
        {
        int size = m_locators.size();
        Rvlog.logger.info(RvUtil.sprintf("Starting conversion of %d locators", size));
        // A 1-based counter used only in the progress log.
        int i = 1;
        int errors = 0;
        for (RvLocator loc : m_locators)
            {
            Path pathDestDir = loc.getPathRootDir().resolve(sSubDirName);
            Rvlog.logger.info(RvUtil.sprintf("> loc %d of %d locators : %s", i++, size, loc.name()) );
            LocImageType[] types = typesToConvert(loc);
            try
                {
                if (m_bDeleteOnly)
                    {
                    RvUtilFile.deleteDirNotSymLinks(pathDestDir, true);
                    Rvlog.logger.info("... Deleted.");
                    // continue skips the directory setup, the tiles and the thumbnail for this
                    // locator.
                    continue;
                    }
                RvUtilFile.ensureEmptyDirectory(pathDestDir, false);
                for (LocImageType type : types)
                    {
                    Rvlog.logger.info(RvUtil.sprintf("... %s", type.toString()));
                    // A false result means at least one tile failed to save. It is turned into an
                    // IOException, so the locator counts as one error and its remaining types are
                    // skipped.
                    if (!split(loc, type, pathDestDir) ) // can throw OutOfMemoryError
                        throw new IOException("Some tiles failed to save for " + type.toString());
                    Rvlog.logger.info("... OK.");
                    }
                RvLocatorResourcePack.makeThumb(pathDestDir.resolve("THUMB"), loc, m_extFormat);
                }
            catch (OutOfMemoryError | IOException e)
                {
                Rvlog.logger.error(Rvlog.exceptionToString(e, "> FAIL :"));
                ++errors;
                }
            }
        Rvlog.logger.info(RvUtil.sprintf("Done converting %d locators", size));
        if (errors > 0)
            Rvlog.logger.error(RvUtil.sprintf("There were %d errors", errors));
        // For example, 3 failures out of 10 locators logs "There were 3 errors" and returns false.
        // An IllegalArgumentException from split is not caught here, so it ends the loop and
        // reaches the caller.
        return errors == 0;
        }

    private LocImageType[] typesToConvert(RvLocator loc)
        {
        return loc.isUHD() ? LOC_IMAGE_TYPES_UHD : LOC_IMAGE_TYPES_SCAN;
        }

    /**
     * True once parseParams has found at least one locator.
     */
    public boolean isReady()
        {
        return !RvUtil.isNullOrEmpty(m_locators);
        }

    class ResourcePart
        {
        final RvLocator loc;
        final LocImageType type;
        final BufferedImage img;

        // One of the MipMap tiles of a resource image of a locator
        public ResourcePart(RvLocator loc, LocImageType type, BufferedImage img)
            {
            // Only mip-map tile types are accepted; split always passes
            // resourceType.mipMap(column, row).
            if (!type.isMipMap())
                throw new IllegalArgumentException();
            this.loc = loc;
            this.type = type;
            this.img = img;
            }

        public String fileName()
            {
            // The name is the trimmed default base name of the tile, which ends with its column
            // and row. The caller appends the extension.
            String base = PanoLocParams.generateDefaultImageBaseName(type, "", false);
            return base.trim();
            }

        @Override
        public String toString()
            {
            return String.format("%s %s %s", loc.name(), type, fileName());
            }
        }

    // In : a locator and a type (one of the source images usually) : will get the source image from the locator
    // In : a path (where the resulting parts are written; nothing is written if null)
    //
    // Out : the right files
    boolean split(RvLocator locator, LocImageType resourceType, @Nullable Path pathDestDir) throws OutOfMemoryError, IOException
        {
        RvPanoResourcePack packPano = locator.getPack();
        if (packPano == null)
            throw new IllegalArgumentException("locator isn't a panoramic " + locator.name());
        if (!locator.hasResource(resourceType))
            throw new IllegalArgumentException("locator " + locator.name() + " doesn't have an image for " + resourceType.toString());
        // The whole source image is loaded into memory at once, which is why callers catch
        // OutOfMemoryError.
        BufferedImage imgSrc = packPano.getResource(resourceType).loadNow();
        BiFunction<Points.Point2i, BufferedImage, Boolean> eachTile = (ij, imgTile) ->
            {
            // ij holds the tile's column and row, from which the tile's own image type and file
            // name are derived.
            ResourcePart part = new ResourcePart(locator, resourceType.mipMap(ij.x, ij.y), imgTile);
            String fileName = m_extFormat.ensureAppend(part.fileName(), true);
            // A null destination is a dry run: names are still computed, but nothing is written
            // and every tile reports success.
            if (pathDestDir == null)
                return true;
            Path path = pathDestDir.resolve(fileName);
            boolean bRes = RvUtilImage.saveImage(part.img, path, m_extFormat);
            if (!bRes)
                Rvlog.logger.error("A tile failed to save: " + part);
            return bRes;
            };
        // Each tile's boolean from eachTile is passed to sliceIntoTileFiles, and its result is
        // what split returns to convertInPlace.
        return RvUtilImage.sliceIntoTileFiles(imgSrc, 512, true, eachTile);
        }

    /**
     * Unchecked, so main's generic catch logs it and exits with status 1.
     */
    public static class BadParams extends RuntimeException
        {
        public BadParams(String string)
            {
            super(string);
            }

        }

    }
