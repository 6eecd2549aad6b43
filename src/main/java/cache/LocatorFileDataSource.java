/*
 * Serves locator images as input streams keyed by LocImageType, by mapping each key to an image
 * file under the resource pack's directory. The file's base name comes from the pack parameters,
 * and its extension is found by trying the allowed extensions for the key's mode (PNG types for
 * depth, JPG types for color and gray), taking the first file that exists. exists and loadDataNow
 * probe the files directly. load checks existence first and then delegates to a key-mapped file
 * source, whose key conversion falls back to the extensionless path when no file is found.
 */
package cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.ImageFileExt;

public class LocatorFileDataSource implements StreamSource<LocImageType> {


    /**
     * File source wrapped to accept LocImageType keys, converting each key to a Path through
     * createPath; load and toString go through it.
     */
    private final StreamSource<LocImageType> m_backingData;

    /** The resource pack is the common factory creating paths for all image subsources */
    @NotNull
    private final RvPanoResourcePack m_pack;

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public Class<LocImageType> getKeyClass() {
        return LocImageType.class;
    }

    public LocatorFileDataSource(@NotNull RvPanoResourcePack pack) {
        m_pack = Objects.requireNonNull(pack,"DataSource requires the parent locator's resource pack");

        // construct the underlying file streamer:
        Function<LocImageType, Path> keyConversion = this::createPath;
        // createPath reads m_pack whenever a key is converted, so the pack must already be
        // assigned when this wrapper is built.
        m_backingData = new SourceUtil.FileSource().withKey(keyConversion, LocImageType.class);
    }

    /**
     * Gives the existing file with its extension, or the extensionless path when no allowed
     * extension matches, so the wrapped file source still has a path to report or check.
     */
    private Path createPath(LocImageType key) {
        File file = findExisting(m_pack, key);
        if(file==null)
        {
            return createPathLegacy(key);
        }

        return file.toPath();
    }



    /** the locator reference */
    @NotNull
    protected RvLocator getLocator() {
        return m_pack.getLocator();
    }

    @NotNull
    private Path createPathLegacy(LocImageType type) {
        return createPathSansExt(m_pack, type);
    }

    @Override
    @NotNull
    public String toString(@NotNull LocImageType key) {
        // Goes through the key conversion, so the text shows the found file, or the extensionless
        // path if nothing exists.
        return "Key " + key + " for Legacy Source at: " + m_backingData.toString(key);
    }

    @Override
    public boolean exists(LocImageType key) {
        // A key exists only if a file with one of its mode's extensions exists; a file at the bare
        // extensionless path does not count.
        if (findExisting(m_pack, key) != null) {
            return true;
        }
        return false;
    }

    @Override
    public CompletableFuture<InputStream> load(LocImageType key) throws DataSource.MissingDataException {
        // Checking here gives a message naming the locator and the expected path, instead of the
        // file source's generic "Missing file". The backing load converts the key again and probes
        // the files a second time.
        if( ! exists(key))
        {
            String msg = RvUtil.fmt("Locator '{0}' missing resource '{1}' at path '{2}'.",
                    getLocator().name(), key, createPathLegacy(key));
            throw new DataSource.MissingDataException(msg,this, key);
        }
        return m_backingData.load(key);
    }

    @NotNull
    protected InputStream loadDataNow(LocImageType key) throws DataSource.MissingDataException, IOException {
        File existingFile = findExisting(m_pack, key);
        if (existingFile == null) {
            String msg = RvUtil.fmt("Locator '{0}' missing resource '{1}' at path '{2}'.",
                    getLocator().name(), key, createPathLegacy(key));
            throw new DataSource.MissingDataException(msg,this, key);
        }
        return Files.newInputStream(existingFile.toPath());
    }

    @Nullable
    protected static File findExisting(RvPanoResourcePack pack, LocImageType key) {
        Path pathSansExt = createPathSansExt(pack, key);
        if (pathSansExt == null) {
            return null;
        }
        // For example, a DEPTH key only tries PNG_IMAGE_TYPES, so a JPG file with the same base
        // name is never found for it.
        ImageFileExt[] allowedTypes = extensionsFor(key);
        return findFirstExisting(pathSansExt, allowedTypes);
    }

    private static ImageFileExt[] extensionsFor(LocImageType key) {
        return switch (key.getMode()) {
            case DEPTH -> ImageFileExt.PNG_IMAGE_TYPES;
            case COLOR, GRAY -> ImageFileExt.JPG_IMAGE_TYPES;
            // Any other mode throws here, so exists, load and loadDataNow also throw
            // IllegalArgumentException for such keys.
            default -> throw new IllegalArgumentException();
        };
    }

    private static File findFirstExisting(Path pathSansExt, ImageFileExt[] allowedTypes) {
        // The array order sets the priority: the first extension whose file exists wins, and the
        // later ones are not checked.
        for (ImageFileExt ext : allowedTypes) {
            File file = ext.ensureAppend(pathSansExt, false).toFile();
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * @return the path to the image without extension, or null if the locator has no resource pack.
     */
    @Nullable
    protected static Path createPathSansExt(@NotNull RvLocator loc, @NotNull LocImageType key) {
        // Returns null when the locator reports no pack; only otherwise is the pack fetched and
        // the path built.
        if( ! loc.hasPack()) {return null;}
        return createPathSansExt(loc.getOrCreatePack(), key);
    }

        /**
         * @return the path to the image without extension, e.g. "something\path_to\file.9.1024.0"
         */
        @NotNull
    protected static Path createPathSansExt(@NotNull RvPanoResourcePack pack, @NotNull LocImageType type) {
        // The base name is resolved against the pack directory, giving the extensionless path that
        // every extension probe starts from.
        String imageName = pack.getParams().generateImageBaseName(type);
        return pack.getPath().resolve(imageName);
    }

}
