/*
 * Builds Z and Z2 depth buffers for panoramic locators by having each locator's resource pack run
 * generateZZ2forLocator, either from a small Swing window or directly from a given list. In window
 * mode, the toolbar button asks for a project folder, collects its locators and runs the work on a
 * background thread; without a window, the work runs on the calling thread. Conversion drops
 * locators that already have Z2 unless overwrite is set, asks for confirmation, and submits one
 * task per writable pack to a shared pool. It then polls the futures every half second to update
 * progress and count failures.
 */
package IO;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

import pov.LocatorHelper;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import util.RvFileChooser;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.logging.Rvlog;

public class MySurvey_CreateDepth_Z
{
    // GUI elements
    private JProgressBar m_progressBar;
    private JLabel m_progressLabel;
    private JButton m_depthConvertButton;

    /**
     * Shared by every instance and sized to one thread per available processor, which bounds how
     * many packs generate buffers at once; daemon threads keep the pool from holding the JVM open
     * once main returns.
     */
    final private static ExecutorService fixedPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    // main frame
    private JFrame m_frame;

    /**
     * When false, locators for which LocatorHelper.checkZZ2Exist is true are removed from the list
     * before conversion.
     */
    private boolean m_bOverWrite;

    /**
     * With bGUI true the locators argument is ignored and the list comes later from the folder the
     * user picks; with bGUI false m_frame stays null, so all feedback goes to the log and the
     * whole conversion finishes before the constructor returns.
     */
    public MySurvey_CreateDepth_Z(boolean bGUI, final List<RvLocator> locators, final boolean overWrite) throws HeadlessException
    {
        m_bOverWrite = overWrite;
        if (bGUI)
            createGUI();
        else
            convertDepths(locators);
    }

    private void createGUI()
    {
        // --- Main window
        m_frame = new JFrame();
        final JPanel pane = new JPanel();

        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        final JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);

        final Action action = new AbstractAction()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                convertDepths(null);
            }

        };
        // The action passes null so convertDepths asks the user for a project folder instead of
        // using a supplied list.
        m_depthConvertButton = ButtonFeatures.createButton(new RvTranslation("convert project Depthbuffers"), RvTranslation.EMPTY, action);
        toolbar.add(m_depthConvertButton);

        // Flottant : ne pas autoriser le detachement de la barre d'outils
        toolbar.setFloatable(false);
        m_frame.getContentPane().add("North", toolbar);

        m_progressBar = new JProgressBar(0, 1000);
        m_progressLabel = new JLabel("no progress to show");

        m_progressBar.setMinimumSize(new Dimension(400, m_progressBar.getMinimumSize().height));
        // The bar was built with a maximum of 1000 but is reset to 100 here, since setProgress
        // always receives percentages from 0 to 100.
        m_progressBar.setMaximum(100);
        m_progressLabel.setMinimumSize(new Dimension(400, m_progressLabel.getMinimumSize().height));

        pane.add(m_progressLabel);
        pane.add(m_progressBar);

        m_frame.getContentPane().add("Center", pane);

        m_progressBar.setValue(0);

        m_frame.pack();
        m_frame.setTitle("Convertisseur de projets");
        m_frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        m_frame.setSize(new Dimension(400, 300));
        m_frame.setVisible(true);

    }

    public static void main(String[] args)
    {
        // init Logger
        Rvlog.initialize("./log/");

        // In window mode the constructor only shows the frame; conversion starts later from the
        // button, so main polls below until the frame is closed.
        final MySurvey_CreateDepth_Z mainFrame = new MySurvey_CreateDepth_Z(true, null, false);

        // Find the launch path
        String dir = System.getProperty("user.dir");
        if (dir == null)
        {
            dir = "";
        }

        // Marker file in the launch directory; after the window closes it is deleted if present,
        // once the logger has been released and a short pause has passed, and any IOException from
        // the delete is ignored.
        final Path marker = Paths.get(dir).resolve("${sys");

        // Wait until the frame is closed
        while (mainFrame.m_frame != null && mainFrame.m_frame.isVisible())
        {
            try
            {
                Thread.sleep(500);
            }
            catch (final InterruptedException ex)
            {
                Rvlog.logger.error("sleep failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
                // Restore interrupted state...
                Thread.currentThread().interrupt();
            }
        }
        // If file exists, delete
        if (marker.toFile().exists())
        {
            Rvlog.logger.info("File " + marker + " exists. deleting");
            Rvlog.release();
            try
            {
                Thread.sleep(100);
            }
            catch (final InterruptedException ex)
            {
                Rvlog.logger.error("sleep failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
                Thread.currentThread().interrupt();
            }
            try
            {
                Files.deleteIfExists(marker);
            }
            catch (final IOException e)
            {
                // NOP
            }
        }
    }

    /**
     * A null list means the user picks a project folder and its locators are collected with
     * LocatorHelper.findLocators; a supplied list is used as is and is changed in place by the
     * overwrite filter.
     */
    private void convertDepths(final List<RvLocator> locators)
    {
        // set progress bar
        setProgress(0);
        List<RvLocator> lLocators = locators;

        // test directory
        if (lLocators == null)
        {
            setText("please choose a project folder");
            final File path = selectProject();
            lLocators = new ArrayList<>();
            LocatorHelper.findLocators(path, lLocators);
            if ((path == null) || (!path.isDirectory()))
            {
                showMessage("No folder specified.");
                return;
            }
        }
        // Effectively final copy so the anonymous task can capture it.
        final List<RvLocator> listLocators = lLocators;

        // Launch a thread because this could take some time 
        final Runnable task = new Runnable()
        {
            @SuppressWarnings({ "unchecked" })
            @Override
            public void run()
            {
                // set Progress
                setProgress(1);

                setText("Searching for locators...");

                // Check locator status
                setProgress(2);
                setText("Checking locator status...");

                if (!m_bOverWrite)
                    listLocators.removeIf(locator -> LocatorHelper.checkZZ2Exist(locator));

                // Covers both an empty input and a list emptied by the overwrite filter; progress
                // returns to 0 and nothing is submitted.
                if (listLocators.isEmpty())
                {
                    showMessage("Didn't find any locators needing conversion.");
                    setProgress(0);

                    return;
                }

                final String message = String.format("Found %d locators needing depth buffer reduction.\nCreate Z and Z2 buffers now?", listLocators.size());
                final int result = JOptionPane.showConfirmDialog(m_frame, message, "Continue conversion?", JOptionPane.YES_NO_OPTION);
                // A mutable counter is needed because the removeIf lambda below increments it,
                // which a plain local int could not allow.
                final AtomicInteger failed = new AtomicInteger();
                // Any answer other than Yes skips all submissions and goes straight to the final
                // message, with failed still 0.
                if (result == JOptionPane.YES_OPTION)
                {
                    final ArrayList<Future<Void>> futures = new ArrayList<Future<Void>>();
                    setText("converting... (0/" + listLocators.size() + ")");
                    // Fixed before submission and used as the denominator for every progress
                    // value.
                    final int sizeBefore = listLocators.size();

                    // Generate Z and Z2 buffers for each locator
                    for (final RvLocator loc : listLocators)
                    {
                        // Locators without a writable resource pack are logged and skipped.
                        final RvPanoResourcePack packPano = loc.ensureCanWriteResources() ? loc.getPack() : null;
                        if (packPano == null)
                        {
                            Rvlog.logger.error("Invalid resource pack for locator " + loc.name());
                            continue;
                        }
                        // The cast is unchecked because submitting a Runnable yields Future<?>;
                        // the task completes with a null result or with the exception thrown by
                        // generateZZ2forLocator.
                        final Future<Void> future = (Future<Void>) fixedPool.submit(() -> {
                            packPano.generateZZ2forLocator(null);
                        });
                        // A task already finished is checked at once, and hasFailed returns
                        // without waiting; unfinished ones are kept for polling.
                        if (!future.isDone())
                        {
                            futures.add(future);
                        }
                        else if (hasFailed(future))
                        {
                            failed.incrementAndGet();
                        }
                    }

                    // Polls every 500 ms until every tracked future has been removed; with no
                    // tracked futures the body still runs once.
                    do
                    {
                        for (final Future<Void> future : futures)
                        {
                            if (future.isDone())
                            {
                                // Example: sizeBefore 10 with 4 futures still listed gives done =
                                // 10 - 4 + 1 = 7 and val = 0.1 + 0.9 * 7 / 10 = 0.73, shown as 73.
                                // Every done future in one pass reports the same count, because
                                // the list only shrinks in removeIf below.
                                final int done = sizeBefore - futures.size() + 1;
                                final float val = 0.1f + 0.9f * done / sizeBefore;
                                setText(String.format("%d / %d complete", done, sizeBefore));
                                if (m_frame != null)
                                {
                                    setProgress((int) (100 * val));
                                    m_progressBar.repaint();
                                }
                            }
                        }

                        // Drops finished futures and counts those whose task threw; hasFailed does
                        // not block here because each candidate is already done.
                        futures.removeIf(candidate -> {
                            if (!candidate.isDone())
                                return false;
                            if (hasFailed(candidate))
                                failed.incrementAndGet();
                            return true;
                        });

                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (final InterruptedException ex)
                        {
                            Rvlog.logger.error("sleep failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
                            // Restore interrupted state...
                            Thread.currentThread().interrupt();
                        }
                    }
                    while (!futures.isEmpty());
                }
                setProgress(100);
                showMessage(failed.get() == 0 ? "Done!" : String.format("Done, %d conversions failed.", failed.get()));
            }
        };
        // With a frame, the task runs on a new thread so the Swing event thread stays free for
        // repaints and dialogs. Without one, run() is called directly, so the work happens on the
        // current thread and that Thread is never started.
        if (m_frame != null)
            new Thread(task).start();
        else
            (new Thread(task)).run();
    }

    // --------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------

    private static boolean hasFailed(final Future<Void> future)
    {
        // Blocks until the future completes. A task exception arrives as ExecutionException and is
        // logged with its cause and counted as a failure; an interruption restores the interrupt
        // flag and is reported as not failed.
        try
        {
            future.get();
            return false;
        }
        catch (final ExecutionException ex)
        {
            Rvlog.logger.error("Depth buffer generation failed: " + ex.getCause());
            return true;
        }
        catch (final InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * This and the next two helpers pick their output by m_frame: a dialog, label or bar when the
     * window exists, the info log otherwise.
     */
    private void showMessage(final String string)
    {
        if (m_frame == null)
            Rvlog.logger.info(string);
        else
            JOptionPane.showMessageDialog(m_frame, string);
    }

    private void setText(final String string)
    {
        if (m_frame == null)
            Rvlog.logger.info(string);
        else
            m_progressLabel.setText(string);
    }

    private void setProgress(final int value)
    {
        if (m_frame == null)
            Rvlog.logger.info(value + "% complete...");
        else
            m_progressBar.setValue(value);
    }

    /**
     * Opens a chooser limited to directories and starting at the working directory; returns the
     * chosen folder, or null when the dialog is cancelled or closed.
     */
    private File selectProject()
    {
        // file explorer
        final RvFileChooser fdialog = new RvFileChooser();
        fdialog.setDialogTitle("choose folder");
        fdialog.setFileSelectionMode(RvFileChooser.DIRECTORIES_ONLY);
        fdialog.setAcceptAllFileFilterUsed(false);
        fdialog.setCurrentDirectory(new java.io.File(System.getProperty("user.dir")));
        final int returnValue = fdialog.showDialog(m_frame, "Charger");
        if (returnValue == RvFileChooser.APPROVE_OPTION)
            return fdialog.getSelectedFile();
        else
            return null;
    }

}
