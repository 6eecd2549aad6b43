/*
 * Loads one locator's depth, gray and color images into RAM under a shared semaphore permit, then
 * splits the locator into distance-band point providers and frees the images again. The
 * constructor only gathers the resources. open() must run before calculate(), and calculate() ends
 * by calling close(), which gives the permit back. The semaphore, the parallelism counter and the
 * point total are shared by every job of the same run, so a memory retry in one job lowers the
 * concurrency seen by all of them.
 */
package io.workorder;

import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pov.LocImageType;
import pov.LocatorAsProvider;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.ImageResource;

import util.gen.DoubleRange;
import util.gen.RvUtil;
import util.indexation.SpatialIndexingParams;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;

class LocatorBandJob {

    /**
     * Depth, color and gray resources from the locator's pack; open() loads them and close() frees
     * them.
     */
    private ImageResource m_lrd;
    private ImageResource m_lrc;
    private ImageResource m_lrg;
    private IOwner<BufferedImage> m_owner;
    private boolean m_isOpen;
    RvLocator m_loc;
    private final SpatialIndexingParams params;
    private final IRvPointQualityFilter filterPointQuality;
    /**
     * Shared permits that bound how many locators sit in RAM at once. open() takes one, or two
     * after a memory failure, and close() gives one back.
     */
    private final Semaphore sem;
    private final Consumer whereToLog;
    /**
     * Shared count, lowered by one on every memory failure in any job.
     */
    private final AtomicInteger currentParallelism;
    /**
     * Shared running sum of the sizes of every provider built by all jobs.
     */
    private final AtomicLong total;
    private final List circumcentricAreas;

    public LocatorBandJob(RvLocator loc, SpatialIndexingParams params, IRvPointQualityFilter filterPointQuality, Semaphore sem, Consumer whereToLog, AtomicInteger currentParallelism, AtomicLong total, List circumcentricAreas) {
        this.params = params;
        this.filterPointQuality = filterPointQuality;
        this.sem = sem;
        this.whereToLog = whereToLog;
        this.currentParallelism = currentParallelism;
        this.total = total;
        this.circumcentricAreas = circumcentricAreas;
        m_isOpen = true;

        RvPanoResourcePack packPano = loc.getPack();
        // Without a pack, the constructor returns with only the shared fields and the open flag
        // set; the locator and its resources stay unset.
        if (packPano == null) {
            Rvlog.logger.error("Invalid resource pack for locator " + loc.name());
            return;
        }

        m_lrd = packPano.getResource(LocImageType.Z_RES_DEPTH);
        m_lrc = packPano.getResource(LocImageType.Z_RES_COLOR);
        m_lrg = packPano.getResource(LocImageType.Z_RES_BW);

        // The owner reads m_isOpen each time it is asked, so close() changes its answer by
        // clearing the flag, with no re-registration.
        m_owner = resource -> m_isOpen;

        m_loc = loc;
    }

    public void open() throws InterruptedException {
        // hold 1 (one) key
        // (this is the key that is able to mutate (ie open and close) resources)
        sem.acquire();

        Rvlog.logger.debug("opening locator "+ m_loc.toString());

        whereToLog.accept("opening locator " + m_loc.toString());

        // (for closing resources if we run out of RAM, we need to own them all having the same key)

        //TODO: read only gray and depth ? no color ?
        m_loc.addOwner(m_owner);
        m_lrd.addOwner(m_owner);
        m_lrg.addOwner(m_owner);
        m_lrc.addOwner(m_owner);

        boolean ok = false;
        do {
            try {
                // throws exceptions if it needs to
                if (m_lrd.exists() && m_lrd.tryToLoadNow() == null) throw new ExecutionException(new OutOfMemoryError("DEPTH"));
                if (m_lrg.exists() && m_lrg.tryToLoadNow() == null) throw new ExecutionException(new OutOfMemoryError("GRAY"));
                if (m_lrc.exists() && m_lrc.tryToLoadNow() == null) throw new ExecutionException(new OutOfMemoryError("COLOR"));
                // if we've got there then everything is fine
                ok = true;
                Rvlog.logger.debug("loaded locator "+ m_loc.toString());
            } catch (ExecutionException | CompletionException e) {
                if (e.getCause() instanceof OutOfMemoryError) {
                    // Sizes are summed before and after freeing so the debug line can report how
                    // many bytes the free gave back.
                    long szB = m_lrd.sizeInRAM() + m_lrc.sizeInRAM() + m_lrg.sizeInRAM();

                    m_lrg.freeFrom(m_owner);
                    m_lrc.freeFrom(m_owner);
                    m_lrd.freeFrom(m_owner);

                    m_lrg.flush();
                    m_lrc.flush();
                    m_lrd.flush();


                    long szA = m_lrd.sizeInRAM() + m_lrc.sizeInRAM() + m_lrg.sizeInRAM();

                    // Each failure lowers the shared count. Once it is zero or less, later
                    // failures keep lowering it and always take the else branch.
                    int cp = currentParallelism.decrementAndGet();

                    Rvlog.logger.debug("tried giving up " + RvUtil.readableByteSize(szB - szA));

                    if (cp > 0) { // try to lower parallelism
                        Rvlog.logger.debug("decreased parallelism to " + cp + " because we're running out of memory");
                        whereToLog.accept("decreased parallelism to " + cp + " because we're running out of memory");
                        // This second permit is held on top of the one taken at the start of
                        // open(). close() releases only one, so the slot stays taken and the run
                        // continues with one fewer locator in RAM.
                        sem.acquire();
                    } else { //we can't give up any other process, running out of memory => fatal error ?
                        Rvlog.logger.debug("crisis situation : one thread and still not enough memory");
                        // With no slot left to give up, the loop asks for a collection, waits one
                        // second and retries the same three loads.
                        System.gc();
                        Thread.sleep(1000L);
                    }
                } else {
                    // Any other load error is not retried: calculate() then estimates what it can
                    Rvlog.logger.error("could not load locator " + m_loc.name() + " : " + Rvlog.toString(e));
                    whereToLog.accept("error : could not load locator " + m_loc.name());
                    // Leaves the loop with ok still false. The permit stays held until close().
                    break;
                }
            }
        } while(!ok);
        Rvlog.logger.debug("ok locator "+ m_loc.toString());
    }

    public List<LocatorAsProvider> calculate(List<DoubleRange> areas) {
        CopyOnWriteArrayList<DoubleRange> copy = new CopyOnWriteArrayList<>(areas);

        Rvlog.logger.debug("opened locator "+ m_loc.toString());
        whereToLog.accept("opened locator " + m_loc.toString());


        long localStart = System.currentTimeMillis();
        Stream<LocatorAsProvider> stream = copy.stream().
                map(area -> {
                    // skip bands that start beyond the locator's max distance
                    int maxDist = params.getMaxDistance(m_loc.getName());
                    // A non-positive max distance falls back to 132. Example with max distance 20:
                    // band 15–25 is clipped to 15–20, while band 25–MAX starts at 20 or beyond,
                    // maps to null and is dropped by the filter.
                    if (maxDist <= 0) maxDist = 132; // default max distance
                    if (maxDist <= area.min()) return null;

                    double max = Math.min(area.max(), maxDist);

                    return new LocatorAsProvider(m_loc, filterPointQuality, m_loc.id(), area.min(), max, LocatorAsProvider.FLAG_GLOBAL_COORDINATES);
                }).filter(Objects::nonNull).parallel();

        // actual counting of valid points
        if (m_lrd.exists() && m_lrg.exists()) {
            stream = stream.peek(LocatorAsProvider::estimateActualPoints);
        } else {
            // at this point, locator should have a depth map and a gray image
            // if it doesn't, then it likely is corrupted
            Rvlog.logger.error("locator " + m_loc.name() + "doesn't have");
            whereToLog.accept("error : locator " + m_loc.name() + "doesn't have low res gray and depth. can't do an estimate");
            // The uncompressed high-res depth size divided by 4 is taken as a pixel count and
            // spread evenly over all requested bands, dropped ones included. For example,
            // 40,000,000 bytes gives 10,000,000 pixels, which is 1,666,666 per band over six
            // bands.
            long numPixels = m_loc.getSizeUncompressed(LocImageType.HIGH_RES_DEPTH) / 4;
            long sizePerBand = (long) ((double) numPixels / copy.size());
            whereToLog.accept(">> using a rough estimate of " + sizePerBand);
            stream = stream.peek(prov -> prov.forceEstimate(sizePerBand));
        }

        // This runs after the estimate peek, so each size is already the estimated one when it is
        // added to the shared total.
        stream = stream.peek(prov -> total.addAndGet(prov.size()));

        // Collecting to a list keeps encounter order, so the providers follow the input band order
        // minus the dropped bands.
        List<LocatorAsProvider> retainedproviders = stream
                .sequential()
                .collect(Collectors.toList());

        long localEnd = System.currentTimeMillis();

        String fmt = "counted all points in all {0} bands for loc {1} in {2}ms";
        // The count logged is the size of the shared band list, not the number of providers
        // retained.
        Rvlog.logger.debug(MessageFormat.format(fmt, circumcentricAreas.size(), m_loc.name(), localEnd - localStart));
        whereToLog.accept(MessageFormat.format(fmt, circumcentricAreas.size(), m_loc.name(), localEnd - localStart));

        // make sure that locator is not anymore in RAM
        close();
        return retainedproviders;
    }

    /**
     * Clears the open flag first, then drops this owner from the locator and its resources and
     * flushes them. It then asks for a collection and releases one permit so the opener thread can
     * load the next locator.
     */
    private void close() {
        m_isOpen = false;
        // make sure that locator is not anymore in RAM

        m_loc.freeFrom(m_owner);
        m_lrg.freeFrom(m_owner);
        m_lrc.freeFrom(m_owner);
        m_lrd.freeFrom(m_owner);

        m_lrg.flush();
        m_lrc.flush();
        m_lrd.flush();

        Rvlog.logger.debug("closed locator "+ m_loc.toString());
        whereToLog.accept("closed locator " + m_loc.toString());
        System.gc();
        // The release comes last so that the next open() starts only after this job's memory has
        // been handed back.
        sem.release();
    }
}
