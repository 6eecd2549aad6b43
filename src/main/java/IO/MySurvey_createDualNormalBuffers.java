/*
 * A Swing tool that lets the user pick a project folder, finds the locators in it, and writes a
 * dual normal PNG for each one from its depth and normal images. The button handler runs the whole
 * flow on a new thread: it lists locators, wraps each in a LocatorNormalGenerator, filters them by
 * their needsNormalGeneration flag, asks for confirmation, submits one generation task per locator
 * to a shared fixed pool, and polls the futures every 500 ms to drive the progress bar. main keeps
 * its thread alive until the frame is hidden, then shuts the pool down and deletes a "${sys" entry
 * from the working directory if one exists.
 */
package IO;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.CacheOperation;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import util.RvFileChooser;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvNormalTool;

public class MySurvey_createDualNormalBuffers extends JFrame
{
	/**
	 * Range is 0 to 1000, set at construction; the values written are thousandths of the total
	 * progress.
	 */
	private JProgressBar m_progressBar;
	private JLabel m_progressLabel;
	private JButton m_depthConvertButton;
	private JToolBar m_mainToolBar;

	public MySurvey_createDualNormalBuffers() throws HeadlessException {
		JPanel pane = new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		JToolBar toolbar = new JToolBar(java.awt.Adjustable.HORIZONTAL);
		m_depthConvertButton = createButton("Create project dual normal buffers", "", e->createDualNormalBuffers());
		
		toolbar.add(m_depthConvertButton);
		m_mainToolBar = toolbar;
		
		toolbar.setFloatable(false);

		getContentPane().add("North", toolbar);
		
		m_progressBar = new JProgressBar(0, 1000);
		m_progressLabel = new JLabel("no progress to show");

		m_progressBar.setMinimumSize(new Dimension(400, m_progressBar.getMinimumSize().height));
		m_progressLabel.setMinimumSize(new Dimension(400, m_progressLabel.getMinimumSize().height));
		
		pane.add(m_progressLabel);
		pane.add(m_progressBar);
		getContentPane().add("Center", pane);
		m_progressBar.setValue(0);

		pack();
	}
	
	/**
	 * Shared by every generation task across all runs of the button, sized to the processor count
	 * so several locators are processed at once, and shut down by main only after the frame is
	 * closed.
	 */
	private static final ExecutorService fixedPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	/**
	 * Runs on a fresh thread rather than the Swing event thread, so the modal dialogs and the 500
	 * ms polling loop below don't freeze the window; the click handler only starts it.
	 */
	private void createDualNormalBuffers()
	{
		JFrame frame = this;
		Runnable r = new Runnable() { public void run() {
			
			m_progressBar.setValue(0);
			m_progressLabel.setText("please choose a project folder");
			File folder = selectProject();
			
			// A cancelled chooser yields null, which ends the run without any message.
			if (folder != null && folder.isDirectory()) {

				m_progressBar.setValue(1);
				m_progressLabel.setText("counting objects (1)");
				List<RvLocator> locs = LocatorHelper.findLocators(folder);

				List<LocatorNormalGenerator> locators = RvUtil.mapAll(locs, LocatorNormalGenerator::new, true);

				m_progressBar.setValue(5);
				m_progressLabel.setText("counting objects (2)");
				locators.forEach( loc -> loc.checkDual() );

				m_progressBar.setValue(1);
				m_progressLabel.setText("counting objects (3)");
				// Only generators whose needsNormalGeneration flag is still true are kept; an
				// empty result leads to the "didn't find" message below.
				locators.removeIf(loc -> !loc.needsNormalGeneration);
				if (!RvUtil.isNullOrEmpty(locators))
				{
					String message = String.format("found %d locators needing dual normal buffer calculation. Ready to generate buffers. Should I continue ?", locators.size());
					int result = JOptionPane.showConfirmDialog(frame, message, "continue ?", JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.YES_OPTION) {
						m_progressLabel.setText("generating... (0/" + locators.size() + ")");

						// Each locator becomes one pool task; the futures list is the only handle
						// the loop below uses to track completion.
						Function<LocatorNormalGenerator, Future<?>> mapper = loc -> fixedPool.submit(() -> { loc.generateDualNormalBuffer(); });
						List<Future<?>> futures = RvUtil.mapAll(locators, mapper, true);

						int sizeBefore = locators.size();
						// poll the pool until every generation task has completed
						do {
							// Finished futures are dropped, so done is the count removed since
							// submission, and the loop exits once the list is empty.
							futures.removeIf(Future::isDone);
							int done = sizeBefore - futures.size();
							Rvlog.logger.info(String.format("done %d of %d", done, sizeBefore));

							// Progress starts at 10% and the remaining 90% is spread across the
							// locators: with 4 locators and 2 done, val = 0.1 + 0.9*2/4 = 0.55,
							// shown as 550 of 1000.
							float val = 0.1f + 0.9f * done / sizeBefore;
							m_progressLabel.setText(String.format("done %d of %d", done, sizeBefore));
							m_progressBar.setValue((int) (1000.f * val));
							m_progressBar.repaint();
							try
							{
								Thread.sleep(500);
							}
							catch (InterruptedException e)
							{
								// An interrupt only shortens this wait; polling goes on until
								// every task is done.
								Rvlog.logger.debug( Rvlog.toString(e) );
							}
						} while (!RvUtil.isNullOrEmpty(futures));
					}
					// Reached whether or not the user answered yes.
					JOptionPane.showMessageDialog(frame, "Done !");
					m_progressBar.setValue(10);
				}
				else
				{
					JOptionPane.showMessageDialog(frame, "didn't find any locators needing normal generation !");
					m_progressBar.setValue(0);
				}
			}
		}};

		Thread t = new Thread(r);
		t.start();
	}

	private static final FileFilter locFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory() || pathname.getName().endsWith(".loc"))
				return true;
			return false;
		}
	};
	
	/**
	 * Restricted to directories and starting from the working directory; returns null when the
	 * dialog is not approved.
	 */
	private File selectProject() {
		RvFileChooser fdialog = new RvFileChooser();

		fdialog.setDialogTitle("choose folder");
		fdialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fdialog.setAcceptAllFileFilterUsed(false); // virer les filtres chiants
		fdialog.setCurrentDirectory(new File(System.getProperty("user.dir")));

		// afficher la boite de dialogue
		int returnValue = fdialog.showDialog(this, "Charger");
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			return fdialog.getSelectedFile();
		}
		return null;
	}
	
	private JButton createButton( String title, String tooltip, ActionListener action ) {
		JButton button = new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);
		
		return button;
	}
	
	public static void main(String[] args) {

		Rvlog.initialize("./log/");
		MySurvey_createDualNormalBuffers mainFrame = new MySurvey_createDualNormalBuffers();
		mainFrame.setTitle("Generateur de normales");
		// DISPOSE_ON_CLOSE hides the frame instead of exiting the JVM, which lets the loop below
		// see isVisible turn false and run the cleanup after it.
		mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); // for shutdown cleanup
		mainFrame.setSize(new Dimension(400, 300));
		mainFrame.setVisible(true);
		String dir = System.getProperty("user.dir");
		if (dir == null) {
			dir = "";
		}
		Path sysPath = Paths.get(dir).resolve("${sys");
		while (mainFrame.isVisible()) {
			
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				Rvlog.logger.debug( Rvlog.toString(e) );
			}
		}
		// Stops accepting new tasks; tasks already submitted still run to completion.
		fixedPool.shutdown();
		// once the frame is closed, remove the "${sys" entry from the working directory
		if (sysPath.toFile().exists()) {
			
			Rvlog.logger.info("file " + sysPath + " exists. deleting");
			// The logger is released and given 100 ms before the delete; a failed delete is only
			// logged at debug level.
			Rvlog.release();
			
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Rvlog.logger.debug( Rvlog.toString(e) );
			}
			try {
				Files.deleteIfExists(sysPath);
			} catch (IOException e) {
				Rvlog.logger.debug( Rvlog.toString(e) );
			}
		}
	}

	/**
	 * Holds one locator and the flags used to filter the work list; generateDualNormalBuffer is
	 * called once per instance from a pool thread.
	 */
	static class LocatorNormalGenerator
	{
		RvLocator locator;

		boolean needsNormalGeneration = true;
		boolean needsDualNormalGeneration = true;
		public LocatorNormalGenerator(RvLocator locator)
		{
			super();
			this.locator = locator;
		}
		
		public void check() {
			
			needsNormalGeneration = true;
		}
		
		public void checkDual() {
			
			needsDualNormalGeneration = true;
		}
		/**
		 * Reads the locator's depth image and its original-size normal image, derives the dual
		 * normal buffer from both and saves it as PNG at the pack's dual normal path. A missing
		 * pack is logged as an error and returns early; a null depth or normal image is logged and
		 * skips the rest. Any Throwable from loading, generation or saving is logged, and the
		 * depth resource is freed afterwards in every case that gets past the pack check.
		 */
		public void generateDualNormalBuffer() {
			
			RvPanoResourcePack packPano = locator.getPack();
			if (packPano == null) {
				Rvlog.logger.error("Invalid resource pack for locator " + locator.name());
				return;
			}
			ImageResource resDepth = packPano.getResource(LocImageType.Z_RES_DEPTH, CacheOperation.PRELOAD);
			// Both paths are asked of the same pack at original canvas dimensions, differing only
			// in image format.
			Path pathNormalBuffer = packPano.getDepthBufferPath(null, RvLocator.ImageFormat.NORMAL, CanvasDimensions.ORIG);
			File sourceNormal = pathNormalBuffer.toFile();
			File fileDualNormalBuffer = packPano.getDepthBufferPath(null, RvLocator.ImageFormat.DUALNORMAL, CanvasDimensions.ORIG).toFile();
			
			long starttime;
			try
			{
				starttime = System.nanoTime();
				BufferedImage imgDepth = resDepth.tryToLoadNow();
				Rvlog.logger.info("read img in " + nanoelapsed(starttime, System.nanoTime()));
				starttime = System.nanoTime();
				if (imgDepth != null) {
					RvDepthBufferPano depthBuffer = RvDepthBufferPano.create(imgDepth, RvDepthBuffer.defaultDepthBufferFormat);

					starttime = System.nanoTime();
					BufferedImage imgNormal = ImageIO.read(sourceNormal);
					Rvlog.logger.info("read img in " + nanoelapsed(starttime, System.nanoTime()));
					starttime = System.nanoTime();
					if (imgNormal != null)
					{
						// création de la normale duale de l'image
						int dualNormalSearchHalfSize = 9;
						double minimumAngularDeviationInDualNormalSearch = Math.PI/36.; // = 5°
						double acceptableAngularDeviationForCanonicAxisPrecision = Math.PI/180.; // = 1°
						double nbNormalsMinRequiredForDualCalculation_ratio = 0.1;
						int qualityCheckHalfSize = 9;
						double nbNeighborsMinRequiredForQualityCheck_ratio = 0.05;
						double acceptableAngularDeviationInDualNormalQualityCheck = Math.PI/36.; // = 5°
						double scoreMaxAllowed = 0.01;
						boolean bCheckQuality = false;
						BufferedImage dualNormalBuffer = RvNormalTool.generateDualNormalBuffer(depthBuffer,
								imgNormal,
								 false,
								 RvNormalTool.NormalStorageMode.FULL,
								 dualNormalSearchHalfSize,
								 minimumAngularDeviationInDualNormalSearch
								 , acceptableAngularDeviationForCanonicAxisPrecision
								 , scoreMaxAllowed
								 , nbNormalsMinRequiredForDualCalculation_ratio
								 , bCheckQuality
								 , qualityCheckHalfSize
								 , nbNeighborsMinRequiredForQualityCheck_ratio
								 , acceptableAngularDeviationInDualNormalQualityCheck
								 );
						Rvlog.logger.info("dual normal buffer created in " + nanoelapsed(starttime, System.nanoTime()));
						starttime = System.nanoTime();
						// sauvegarde de la normale duale
						RvUtilImage.saveImage(dualNormalBuffer, fileDualNormalBuffer, ImageFileExt.PNG);
						Rvlog.logger.info("written img in " + nanoelapsed(starttime, System.nanoTime()));
						starttime = System.nanoTime();
					}
					else
						Rvlog.logger.info("normal buffer " + pathNormalBuffer + " doesn't exist");
				}
				else
					Rvlog.logger.info("depth buffer " + resDepth + " doesn't exist");
			} catch (Throwable e) {
				Rvlog.logger.error("error writing img" + fileDualNormalBuffer+" : ");
				Rvlog.logger.error (e.getStackTrace());
			}
			resDepth.freeFrom(null);
		}
		
		/**
		 * Formats the span as whole milliseconds, a dot, then the leftover nanoseconds printed as
		 * a double: for 2,500,000 ns, millis = 2 and the result is "2.500000.0".
		 */
		public String nanoelapsed(long start, long end) {
			long duration = end - start;
			int millis = (int) (duration * 1e-6);
			return "" + millis + "." + (duration - 1e6*millis);
		}
	
	}

} // class
