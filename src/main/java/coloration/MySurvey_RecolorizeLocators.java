/*
 * Command-line tool that recolors a list of locator jobs. main sets up logging, parses the
 * arguments into RvColorationParams and hands them to execute. execute confirms the parameters
 * with the user, picks a degree of parallelism from the JVM's maximum heap and the core count,
 * then maps every job through the worker built by createWorker. The worker returns each job's
 * duration in milliseconds, or -1 when a job is aborted, and execute turns these into timing
 * statistics for the log. When askRotation is set, jobs that are not ready share one rotation
 * frame, which serves one job at a time.
 */
package coloration;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Function;
import java.util.stream.Collectors;

import util.RvDebug;
import util.gen.RvUtil;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;

/**
 * <p>
 * Application pour recoloriser les locators donnés.
 * </p>
 * 
 */
public class MySurvey_RecolorizeLocators {

    /**
     * the main
     * 
     * @param args
     *            arguments received by the command line.
     *
     * @throws IOException
     *            if the logs can't be initialized or the input can't be read
     */
    public static void main(String[] args) throws IOException {
        // Logging is set up first, under the LOCALAPPDATA folder, so that argument parsing and
        // everything after it can log.
        Rvlog.initialize(
                Paths.get(System.getenv("LOCALAPPDATA"), "MySurvey", "Utils", "logs"));
        PrintStream out = System.out;
        InputStream in = System.in;

        // With no arguments in a debug or dev build, a preset argument list of two folders and
        // -quiet replaces the empty one.
        if (args.length == 0 && RvDebug.isDebugOrDev()) {
            args = new String[] {
                    "Q:\\Technique\\PourTesteur\\locators-A-coloriser",
                    "Q:\\Technique\\PourTesteur\\locators-A-coloriser", "-quiet" };
        }

        // parse can return null when the arguments can't be parsed; execute reports that and
        // returns 1.
        RvColorationParams params = RvColorationParams.parse(args, out);

        int result = execute(out, in, params);
        // Blocks until the user presses enter, then exits the JVM with execute's code: 0 on
        // success or user abort, 1 on failure.
        RvUtilCommandLine.waitForInput(in, "Press enter to finish.");
        System.exit(result);
    }

    /**
     * Executes the program
     * 
     * @param out the output stream
     * @param in the input stream
     * 
     * @param params
     *            the parameters that were passed to it
     * @return the errorCode
     */
    private static int execute(PrintStream out, InputStream in,
            RvColorationParams params) {
        if (params == null) {
            out.println("unable to parse arguments.");
            return 1;
        }

        // ABORTED is not an error and gives code 0, INVALID gives code 1, and any other value
        // falls through to the work just like OK.
        switch (params.confirm(out, in)) {
            case ABORTED :
                out.println("operation aborted by user.");
                return 0;
            case INVALID :
                out.println("parameters are invalid, aborting.");
                return 1;
            case OK :
                Rvlog.logger.info("everything is OK, starting work.");
                break;
            default :
        }

        // on assume qu'on aura à peu près 2G par job + 3G pour le système.
        final long oneGig = 1024L * 1024L * 1024L;

        // on transforme le plus possible d'images en parallèle
        Runtime runtime = Runtime.getRuntime();
        long memoryForThreads = runtime.maxMemory();
        int parallelism;
        if (params.parallel) {
            long spacePerThread = 2l * oneGig;
            long spaceOverhead = 3l * oneGig;
            // Example: with a 16 GiB heap, (16 - 3) / 2 gives 6 threads after integer division,
            // and on an 8-core machine parallelism becomes min(8, 6) = 6; a heap under 5 GiB gives
            // 0 or a negative count.
            int maxThreadsWithSpace =
                    (int) ((memoryForThreads - spaceOverhead)
                            / spacePerThread);
            parallelism = Math.min(runtime.availableProcessors(),
                    maxThreadsWithSpace);

            String fmt = "Assuming worst case scenario : {0} per thread and {1} overhead, we'll run on {2} cores.";
            // The message shows at least 1 core even when the computed value is 0 or negative;
            // such values make isParallel false, so the jobs then run sequentially.
            String message = MessageFormat.format(fmt,
                    RvUtil.readableByteSize(spacePerThread),
                    RvUtil.readableByteSize(spaceOverhead),
                    Math.max(parallelism, 1));
            Rvlog.logger.info(message);
        }

        else {
            parallelism = 1;
            Rvlog.logger.info("Using no paralellism");
        }


        List<RvColorationJob> jobs = params.jobs;
        Function<RvColorationJob, Long> jobWork = createWorker(out, params);

        long globalStartTime = System.currentTimeMillis();

        boolean isParallel = parallelism > 1;

        List<Long> times;
        if (isParallel) {
            try {
                // A parallel stream started from inside a ForkJoinPool task runs its work in that
                // pool, so this pool's size, not the common pool's, bounds how many jobs run at
                // once.
                ForkJoinPool pool = new ForkJoinPool(parallelism);
                times = pool.submit(() -> {
                    return jobs.parallelStream().map(jobWork)
                            .collect(Collectors.toList());
                }).get();
                pool.shutdown();
            } catch (InterruptedException e) {
                Rvlog.logger.error("work was interrupted");
                Rvlog.logger.error(Rvlog.toString(e));
                // Restores the interrupt flag that catching the exception cleared, then fails with
                // 1.
                Thread.currentThread().interrupt();
                return 1;
            } catch (ExecutionException e) {
                Rvlog.logger.error("work failed");
                Rvlog.logger.error(Rvlog.toString(e));
                return 1;
            }
        }

        else {
            times = jobs.stream().sequential().map(jobWork)
                    .collect(Collectors.toList());
        }

        long globalDuration = System.currentTimeMillis() - globalStartTime;
        // Each aborted job contributes -1 here, so it counts as -1 ms in both the average and the
        // sum.
        LongSummaryStatistics stats = times.parallelStream()
                .mapToLong(l -> l.longValue()).summaryStatistics();

        Rvlog.logger.info(MessageFormat.format(
                "Finished work on all locators in {0}.",
                Rvlog.durationMilli(globalDuration)));
        Rvlog.logger.info(MessageFormat.format(
                "per-locator work was {0} on average.",
                Rvlog.durationMilli((int) stats.getAverage())));
        if (isParallel) {
            // The saving is the sum of per-job durations minus wall-clock time; e.g. four jobs of
            // 10 s each that finish in 12 s overall report 28 s saved.
            Rvlog.logger.info(MessageFormat.format(
                    "Paralellism of {0} saved about {1}.",
                    parallelism,
                    Rvlog.durationMilli(stats.getSum() - globalDuration)));
        }
        return 0;
    }

    /**
     * @param out
     *            the out param
     * @param params
     *            the params
     * @return the function.
     */
    private static Function<RvColorationJob, Long> createWorker(PrintStream out,
            RvColorationParams params) {
        // One shared frame, created only when askRotation is set, and the lock of its use (not the
        // frame itself, which the event thread locks while painting it).
        final Object frameLock = new Object();
        RotationSetting.Frame frame;
        if (params.askRotation) {
            frame = new RotationSetting.Frame("Choose rotation");
        }
        else {
            frame = null;
        }
        // The same function runs on every worker thread; it reads only params, frame and
        // frameLock, none of which are reassigned after creation.
        return job -> {
            long startTime = System.currentTimeMillis();
            Rvlog.logger
                    .info(MessageFormat.format("starting colorization of {0}",
                            job.getLocator().name()));

            try {
                boolean ready = job.isReadyToStart(params);
                if (!ready) {
                    // A job that isn't ready gets a second chance only when the frame exists: its
                    // rotation is preset to -π/2, then get() waits for the frame's answer while
                    // holding frameLock, so other unready jobs wait their turn.
                    if (frame != null) {
                        job.setRotation(-Math.PI / 2);
                        synchronized (frameLock) {
                            ready = frame.handleJob(job).get();
                        }
                    }
                }
                if (!ready) {
                    Rvlog.logger.info(
                            MessageFormat.format("had to abort colorization of {0}",
                                    job.getLocator().name()));
                    // -1 marks an aborted job in the list of durations that execute collects.
                    return -1L;
                }

                job.execute(params);

                long duration = System.currentTimeMillis() - startTime;

                Rvlog.logger.info(
                        MessageFormat.format("finished colorization of {0} in {1}",
                                job.getLocator().name(),
                                Rvlog.durationMilli(duration)));


                return duration;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                long duration = System.currentTimeMillis() - startTime;
                return duration;
            } catch (ExecutionException | IOException e) {
                long duration = System.currentTimeMillis() - startTime;
                Rvlog.logger.error(
                        MessageFormat.format(
                                "colorization of {0} failed after {1} because :",
                                job.getLocator().name(),
                                Rvlog.durationMilli(duration)));
                Rvlog.logger.error(Rvlog.toString(e));

                return duration;
            }
        };
    }

}
