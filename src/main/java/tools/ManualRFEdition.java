package tools;

import IO.ScreenshotManager;

import java.awt.AWTException;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import main.MySurveyAppState;

import object.misc.RvSnapshotItem;

import pov.RvLocator;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;
import view.pov.RvPanelPointOfView;

public class ManualRFEdition
    {
    /**
     * Resolved once when the class loads. JFileChooser's file system view gives the platform's
     * default documents directory, and every screenshot folder is created under it.
     */
    private static final Path DOCS_DIR =
                                       new JFileChooser().getFileSystemView().getDefaultDirectory().toPath();
    private final RvLocator  m_sourceLocator;
    private final RvSnapshotItem m_snapshot;
    /**
     * Pushed only while startUserInteractions runs. Returning true marks every key event as
     * consumed, so key presses don't reach other consumers in that time.
     */
    private final IEventConsumer m_consumer = new IEventConsumer() {

        @Override
        public boolean consumeKeyEvent(KeyEvent e)
            {
            // all keys are consumed for now (we don't want an accidental key press to come into our way)
            return true;
            }
    };

    /**
     *
     * @param snapshot the snapshot to screenshot; its best visible locator is used as source
     */
    public ManualRFEdition(RvSnapshotItem snapshot)
    {
    m_snapshot = snapshot;
    // The locator only names the output file and the log lines; the snapshot is what gets
    // rendered.
    m_sourceLocator = snapshot.getBestVisibleLocator(true, true, true);
    }

    public ManualRFEdition(RvPanelPointOfView fromPov)
        {
        // Checks run in this order so the locator is read only from a shown panel, and the
        // snapshot is created only once the locator is known to be UHD. Each failure throws before
        // anything is created.
        if (!fromPov.isShown() )
            throw new IllegalStateException("Can't screenshot a hidden panel");
        m_sourceLocator = fromPov.locator();
        if (m_sourceLocator == null)
            throw new IllegalStateException("Can't screenshot a panel without a view direction");
        if (!m_sourceLocator.isUHD() )
            throw new IllegalStateException("Can't screenshot a panel with a standard locator");
        m_snapshot = fromPov.createSnapShotFromCurrentCameraSettings();
        }

    public void startUserInteractions(double imageRatio, boolean requestLabel)
    {
    var appState = MySurveyAppState.getCurrent();

    try {
        JFrame applicationFrame = appState.getApplicationFrame();

        // Removed again in the finally block, on every exit path including cancel, timeout and
        // errors.
        appState.pushConsumer(m_consumer);

        // use a thumbnail for initial result preview since it's going to be much faster to compute
        CompletableFuture<ScreenshotManager> screenManF = CompletableFuture
        .supplyAsync(() -> m_snapshot.createScreenShot(200, (int)(200 / imageRatio)))
        .thenApply(thumbnail -> {
            try {
                // AWTException is wrapped so it can leave the lambda; get() then reports it as an
                // ExecutionException.
                return new ScreenshotManager(applicationFrame, thumbnail, appState, 8);
            } catch (AWTException e) {
                throw new RuntimeException(e);
            }
        });

        // in the same time, now we will also compute in background the high quality screenshot
        CompletableFuture<Void> highResProcess = screenManF.thenAccept(screenMan -> {
        // Rendering runs on its own thread, so highResProcess completes once that thread has
        // started.
        Rvlog.logger.info("starting computation for a high res screenshot of locator " + m_sourceLocator.name());

        // run the rendering thread!!! (for a high res screenshot)
        new Thread(() ->
            {
            // A small nonzero value shows the bar as started before the first render callback
            // arrives.
            screenMan.setProgress(true, .005);
            BufferedImage liveImg = screenMan.getScreenshot(); // take a picture

            m_snapshot.updateScreenShot(liveImg, p -> screenMan.setProgress(true, p) );

            screenMan.setProgress(false, 1.0);
            }
            ).start();
        }).exceptionally(e -> {
        // A failure in the thumbnail or the manager lands here; highResProcess then completes with
        // null instead of failing.
        Rvlog.logger.error("error while taking screenshots");
        Rvlog.logger.error(Rvlog.toString(e));
        return null;
        });

        String labelText;
        // original case : detailing issues, a label already exists
        if (requestLabel) {
        // Null means the dialog was cancelled; the early return leaves the background futures
        // running.
        labelText = JOptionPane.showInputDialog(applicationFrame, "Type the Label");
        // the dialog was cancelled
        if (labelText == null)
            return;
        m_snapshot.name(labelText, true); // update the snapshot item label
        }
        else labelText = m_snapshot.name();

        // the label could have special characters, which are forbidden in file names. We'll replace them by underscores
        String srcChars = "[\\/|\\\\|\\*|\\:|\\||\"|'|\\<|\\>|\\{|\\}|\\?|\\%|,]";
        // For example the label "a/b:c" becomes "a_b_c".
        labelText = labelText.replaceAll(srcChars, "_");

        // wait the minimum to get UI Elements
        ScreenshotManager screenMan = screenManF.get(10L, TimeUnit.SECONDS);

        // now, outside of image, we're going to set a new Label after that all is complete (including the high resolution screenshot!)
        Path docsPath = DOCS_DIR;

        String edfFolder = m_sourceLocator.getEDFName("EDF.CNPE", "EDF.PLANCHER", "EDF.LOCAL");

        // let's store these in a dated folder
        String todayCat   = "Screenshots_MySurvey_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // One folder per calendar day, using the default time zone.
        Path folder = docsPath.resolve(Paths.get(todayCat));
        // Produces names shaped like edfFolder_locatorName_label.jpg.
        String fileName = RvUtil.sprintf("%s_%s_%s.jpg", edfFolder, m_sourceLocator.name(), labelText);

        // we saved it as a .jpg file, since we don't care about any transparency or anything like that
        screenMan.setRFLabelMode(labelText, folder.resolve(fileName), highResProcess);

        screenMan.setVisible(true);

        } catch (InterruptedException e) {
        // Restores the interrupt flag that get() cleared.
        Thread.currentThread().interrupt();
        return;
        } catch (ExecutionException | TimeoutException e) {
        Rvlog.logger.error("error in Manual RF tool");
        Rvlog.logger.error(Rvlog.toString(e));
        return;
        }
        finally
        {
        appState.removeConsumer(m_consumer);
        }
    }

    public static void startDefault()
        {
        try
            {
            RvPanelPointOfView pov = RvPanelPointOfView.getLatestActive();
            // With a ratio of 4/3 the preview thumbnail is 200 x 150.
            new ManualRFEdition(pov).startUserInteractions(4./3, true);
            }
        catch (IllegalStateException e)
            {
            Rvlog.logger.error("error trying to screenshot : ");
            Rvlog.logger.error(Rvlog.toString(e));
            }
        }

    public static void startWith(RvSnapshotItem item, boolean requestLabel)
        {
        new ManualRFEdition(item).startUserInteractions(4./3, requestLabel);
        }
}
