/*
 * Defines the kinds of point input for octree creation. Each kind supplies a path filter, a record
 * transformer and a way to turn the indexing params into point providers, with a real-to-motor
 * transformer and an empty source list as defaults. computeBoundingBox merges the boxes of all
 * sources while a semaphore caps how many compute at once. getConcentricProviders splits locators
 * into distance bands through two threads. One thread loads locators in order under a permit count
 * sized from free heap and passes them through a bounded queue. The other estimates each locator's
 * bands and closes it, freeing the permit. The calling thread waits on a latch, then regroups the
 * providers band by band.
 */
package io.workorder;

import converter.e57.E57Converter;

import io.files.CloudFileFormat;
import io.files.E57Reader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import pov.LocatorAsProvider;
import pov.RvLocator;

import tuples.Points;

import util.gen.DoubleRange;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.indexation.IRvSpatialIndexingProvider;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointCloudBaseSupportFields;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;

/**
 * Input source types for RvOctreeCreationWorkOrder
 */
public interface SourceType {

    /**
     * The import source types, selectable by name through getTypeFromString
     */
    enum SourceTypeImport implements SourceType {

        /** does nothing */
        UNDEFINED {
            // Supplies no filter and keeps the default transformer and the default createSources,
            // which yields an empty list.
            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }
        },

        /** creates a point cloud provider from a .pts or .xyz file */
        PTS {

            // Overrides the default so point-file records get a null transformer instead of the
            // real-to-motor mapping.
            @Override
            public UnaryOperator<IRvSpatialIndexingRecord> transformer() {
                return null;
            }

            @Override
            public Predicate<Path> fileFilter() {
                return path -> {
                    // The extension is lowercased before comparing, so names such as .PTS or .Xyz
                    // also pass.
                    String extension = FilenameUtils.getExtension(path.toString()).toLowerCase();
                    if (!"pts".equals(extension) && !"xyz".equals(extension)) return false;
                    return true;
                };
            }

            @Override
            public List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, SpatialIndexingParams params) {
                // Reads only the single file named by locatorSourcePath. PTS is tried before XYZ
                // when choosing the format from its extension.
                Path sourcePath = params.locatorSourcePath;

                IRvFileExt extension = IRvFileExt.find(sourcePath.toFile());
                CloudFileFormat format;
                if (CloudFileFormat.PTS.knowsHowToRead(extension)) {
                    format = CloudFileFormat.PTS;
                } else if (CloudFileFormat.XYZ.knowsHowToRead(extension)) {
                    format = CloudFileFormat.XYZ;
                } else {
                    format = null;
                }
                File actualFile = sourcePath.toFile();
                // An unrecognized extension and a path that is not an existing regular file both
                // give an empty list after logging.
                if (format == null) {
                    Rvlog.logger.error("Warning, source is not a PTS/XYZ file : " + actualFile);
                    return new ArrayList<>();
                }
                if (!(actualFile.exists() && actualFile.isFile())) {
                    Rvlog.logger.error("Warning, source doesn't exist : " + actualFile);
                    return new ArrayList<>();
                }
                IRvSpatialIndexingProvider provider = RvPointCloudBaseSupportFields.providerFrom(actualFile, format);
                return RvUtil.listOf(provider);
            }
        },

        /** creates a series of LocatorAsProvider from a directory of .loc files */
        LOCATORS {

            @Override
            public UnaryOperator<IRvSpatialIndexingRecord> transformer() {
                return null;
            }

            @Override
            public Predicate<Path> fileFilter() {
                return path -> "loc".equals(FilenameUtils.getExtension(path.toString()).toLowerCase());
            }

            @Override
            public List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, SpatialIndexingParams params) {
                Path sourcePath = params.locatorSourcePath;
                // Files.walk also descends into subdirectories, and try-with-resources closes the
                // walk's directory handles.
                try (Stream<Path> stream = Files.walk(sourcePath).filter(fileFilter())) {

                    // Each .loc path becomes a locator built with a null second argument;
                    // isUsefulSourceOfPoints then discards locators that are unfit or incomplete.
                    List<RvLocator> locs = stream.map(path -> new RvLocator(path, null))
                            .filter(SourceType::isUsefulSourceOfPoints)
                            .collect(Collectors.toList());

                    AtomicLong total = new AtomicLong(0);

                    // Concentric mode splits every locator into distance bands. Otherwise each
                    // locator becomes one provider spanning 0 to its configured max distance.
                    if (params.treatLocatorsConcentrically) {
                        return SourceType.getConcentricProviders(locs, params, params.filterPointQuality, params.whereToLog);
                    } else {
                        Function<RvLocator, IRvSpatialIndexingProvider> mapper = loc -> new LocatorAsProvider(loc, params.filterPointQuality, loc.id(), 0, params.getMaxDistance(loc.name()), LocatorAsProvider.FLAG_GLOBAL_COORDINATES);
                        return locs.stream().map(mapper).collect(Collectors.toList());
                    }
                } catch (IOException e) {
                    // Both catch branches fall through to the empty list below.
                    Rvlog.logger.error("Could not list files in " + sourcePath);
                } catch (Exception e) {
                    Rvlog.logger.error("Could not list files in " + sourcePath);
                    Rvlog.logger.error(Rvlog.toString(e));
                }
                return new ArrayList<>();
            }
        },

        /** creates providers from the E57 readers given in the params */
        E57 {

            @Override
            public Predicate<Path> fileFilter() {
                return path -> "e57".equalsIgnoreCase(FilenameUtils.getExtension(path.toString()));
            }

            @Override
            public List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, SpatialIndexingParams params) {
                // Providers come from the readers already placed in the params, not from walking
                // files with the filter. Layer names are resolved to ids through the work order.
                List<E57Reader> readerListE57 = params.readerListE57;
                final Function<String, Integer> layerNameToIDFunction = wo::layerNameToId;
                //create providers for e57 files
                if (!RvUtil.isNullOrEmpty(readerListE57)) {
                    return readerListE57.stream()
                            .map(reader -> E57Converter.initReader(reader, layerNameToIDFunction, 100000))
                            .collect(Collectors.toList());
                }
                return new ArrayList<>();
            }
        },

        /**
         * This type and the two below supply no filter and keep the default transformer and the
         * default createSources, so they yield no providers.
         */
        FLAT_INDEX {

            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }
        },

        OCTREE_INDEX {

            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }
        },

        OCTREE_INDEX_NOTCONCAT {

            @Override
            public Predicate<Path> fileFilter() {
                return null;
            }
        };

        /** String to SourceType */
        public static SourceTypeImport getTypeFromString(String sType) {
            try {
                // valueOf needs the exact constant name, case included. An unknown name, or null,
                // throws and is mapped to UNDEFINED after logging.
                return SourceTypeImport.valueOf(sType);
            } catch (Exception ex) {
                Rvlog.logger.error("Unknown Source Type: " + sType);
                return SourceTypeImport.UNDEFINED;
            }
        }
    }

    Predicate<Path> fileFilter();

    default UnaryOperator<IRvSpatialIndexingRecord> transformer() {
        return IRvSpatialIndexingRecord::getRealToMotor;
    }

    default List<IRvSpatialIndexingProvider> createSources(RvOctreeCreationWorkOrder wo, SpatialIndexingParams params) {
        return new ArrayList<>();
    }

    /**
     * computes the absolute bounding box of the given sources.
     */
    default RvBoundingBox computeBoundingBox(List<IRvSpatialIndexingProvider> sources, SpatialIndexingParams params) {
        // The number of permits is parallelThreads, which caps how many sources compute their
        // boxes at once inside the parallel stream.
        final Semaphore sem = new Semaphore(params.parallelThreads);

        // Compute ABSOLUTE Bounding Box of the sources
        RvBoundingBox box = new RvBoundingBox();
        sources.parallelStream()
                .forEach(source -> {

                    try {
                        // Retries the 100-second timed acquire until it succeeds. An interrupt
                        // restores the flag and skips this source's box.
                        while (!sem.tryAcquire(100, TimeUnit.SECONDS)) {
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    box.add(source.computeBoundingBox(params, transformer()));

                    sem.release();

                    // Progress shows the centre and half-length of a cubic box centred on the
                    // union so far. The carriage return rewrites the same console line, and the
                    // println after the loop ends it.
                    RvBoundingBox tempBB = RvBoundingBox.makeCenteredCubicBB(box);
                    Points.Point3d c = tempBB.center();
                    System.out.printf("BB is at %5.2f %5.2f %5.2f, with half-length of  %5.2f\r", c.x, c.y, c.z, tempBB.lengthX() / 2.0);
                });
        System.out.println();
        return box;
    }

    /**
     * Builds the band providers for every locator and returns them grouped by band, then by
     * locator in list order. Memory is bounded by the semaphore shared with each LocatorBandJob.
     * The call blocks until every locator has been processed, or returns an empty list if
     * interrupted while waiting.
     */
    static List<IRvSpatialIndexingProvider> getConcentricProviders(List<RvLocator> locs, SpatialIndexingParams params, IRvPointQualityFilter filterPointQuality, Consumer<String> whereToLog) {
        long start = System.currentTimeMillis();

        // This is also the band order of the returned list: the four middle rings first, then 0–1,
        // then 25 outward.
        List<DoubleRange> circumcentricAreas = new ArrayList<>(RvUtil.listOf(
                new DoubleRange(1, 5),
                new DoubleRange(5, 10),
                new DoubleRange(10, 15),
                new DoubleRange(15, 25),
                new DoubleRange(0, 1), //nearest
                new DoubleRange(25, Double.MAX_VALUE) // outside
        ));

        List<List<LocatorAsProvider>> precomputed = Collections.synchronizedList(new ArrayList<>(circumcentricAreas.size()));
        List<IRvSpatialIndexingProvider> list = new ArrayList<>(circumcentricAreas.size() * locs.size());

        AtomicLong biggestSize = new AtomicLong(0);
        // One parallel pass yields both the average file size and, through the peek, the largest
        // one. An empty locator list gives 0 for both.
        double averageSize = locs.parallelStream().mapToLong(RvLocator::getSizeFiles).peek(l -> biggestSize.getAndUpdate(current -> Math.max(l, current))).average().orElse(0);

        String format = "of our {0} locators, the biggest is going to be {1} in memory. (avg. {2})";
        String msg;
        msg = MessageFormat.format(format, locs.size(), RvUtil.readableByteSize(biggestSize.get()), RvUtil.readableByteSize((long) averageSize));
        Rvlog.logger.debug(msg);
        whereToLog.accept(msg);

        AtomicLong total = new AtomicLong();

        int availableProcessors = Runtime.getRuntime().availableProcessors();

        // Free heap is the JVM's maximum heap minus the memory in use right now.
        long availableMemory =
                Runtime.getRuntime().maxMemory() -
                        (Runtime.getRuntime().totalMemory() -
                                Runtime.getRuntime().freeMemory());

        // Example: with 8000 MB available and a biggest locator of 500 MB, 0.9 × 8000 = 7200, and
        // 7200 / 1050 ≈ 6.86, which truncates to 6. A biggest size of 0 divides to infinity, which
        // the int cast turns into Integer.MAX_VALUE.
        int maxLocsToHoldInRam = (int) (.9 * availableMemory / (biggestSize.doubleValue() * 2.1)); // leave headroom per locator held in RAM

        // The value is clamped between 1 and the processor count, so 16 processors with the
        // example above give 6.
        int parallelism = Math.max(1, Math.min(availableProcessors, maxLocsToHoldInRam));

        AtomicInteger currentParallelism = new AtomicInteger(parallelism);

        if (parallelism < availableProcessors) {
            format = "we decided to work with a limited paralellism : {0}";
            msg = MessageFormat.format(format, parallelism);
            Rvlog.logger.debug(msg);
            whereToLog.accept(msg);
        }

        // The same permits are handed to every job. open() takes one and close() returns one, so
        // at most this many locators are loaded at once unless memory retries lower it.
        final Semaphore sem = new Semaphore(parallelism);

        // The queue capacity equals parallelism, so the opener also blocks on put() when that many
        // loaded jobs are waiting.
        BlockingQueue<LocatorBandJob> allJobs = new LinkedBlockingDeque<>(parallelism);
        // One count per locator, lowered only after that locator's bands are computed.
        CountDownLatch allTheWork = new CountDownLatch(locs.size());

        //TODO: should the jobs be parallelStreams ?

        //1. Open (Load into RAM) a locator
        Thread openLocators = new Thread(() -> {
            // The opener thread walks the locators in list order and may block in open() on the
            // semaphore or in put() on a full queue.
            try {
                for (RvLocator loc : locs) {
                    LocatorBandJob job = new LocatorBandJob(loc, params, filterPointQuality, sem, whereToLog, currentParallelism, total, circumcentricAreas);
                    job.open(); //< because of this line, they're going to be opened in order
                    allJobs.put(job);
                    Rvlog.logger.debug(loc.toString() + " added to queue");
                }
            } catch (InterruptedException e) {
                Rvlog.logger.debug("interrupted");
                Thread.currentThread().interrupt();
            }
        });

        //2. estimate the points of each band and build its provider
        Thread processLocators = new Thread(() -> {
            try {
                for (RvLocator loc : locs) {
                    // A single consumer takes jobs in the order they were put, so the lists in
                    // precomputed line up with locs. calculate() closes each job and frees its
                    // permit for the opener.
                    LocatorBandJob job = allJobs.take(); //will take jobs in order
                    precomputed.add(job.calculate(circumcentricAreas));
                    allTheWork.countDown();
                    Rvlog.logger.debug(loc.toString() + " removed from queue (" + job.m_loc.name() + ")");
                }
            } catch (InterruptedException e) {
                Rvlog.logger.debug("interrupted");
                Thread.currentThread().interrupt();
            }
        });

        openLocators.start();
        processLocators.start();

        try {
            // The main thread waits here until the processor thread has counted down once for each
            // locator.
            allTheWork.await();

            long end = System.currentTimeMillis();
            Rvlog.logger.debug("counted all points in all " + list.size() + " bands " + total.get() + " (it took " + (end - start) + "ms)");

            // re-assemble the providers band by band
            for (int i = 0; i < circumcentricAreas.size(); i++) {
                // The result is band-major. With locators A and B: A's 1–5 provider, B's 1–5, then
                // A's 5–10, B's 5–10, and so on.
                for (List<LocatorAsProvider> prec : precomputed) {
                    LocatorAsProvider e = prec.get(i);
                    list.add(e);
                }
            }

            return list;
        } catch (InterruptedException e) {
            // On interrupt, the flag is restored and an empty list is returned.
            Thread.currentThread().interrupt();
            Rvlog.logger.error("something went very wrong");
            return new ArrayList<>();
        }
    }

    static boolean isUsefulSourceOfPoints(RvLocator loc) {
        // UHD, virtual and POI locators are rejected without logging. A missing gray image or
        // depth buffer is logged first and then rejected.
        if (loc.isUHD()) return false;
        if (loc.isVirtual()) return false;
        if (loc.isPOI()) return false;
        if (!loc.hasImage()) {
            // The doubled apostrophe is MessageFormat's escape for a single quote; a lone one
            // would start a quoted section.
            Rvlog.logger.error(MessageFormat.format("WARNING ! Locator {0} doesn''t have a gray image! may be corrupted ?", loc.shortPath()));
            return false;
        }
        if (!loc.hasDepthBuffer()) {
            Rvlog.logger.error(MessageFormat.format("WARNING ! Locator {0} doesn''t have a depth buffer! may be corrupted ?", loc.getName()));
            return false;
        }
        return true;
    }
}
