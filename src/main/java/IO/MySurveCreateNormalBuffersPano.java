/*
 * Runs a Swing tool that creates normal buffers for panoramic locators. Clicking its one button
 * starts a background thread. That thread asks for a project folder, collects every locator file
 * under it, asks the user to confirm, then submits one generation task per locator to a shared
 * static pool. It polls the tasks every 500 ms to drive a 0–1000 progress bar until all have
 * finished. Each task loads the locator's depth image, builds a panoramic depth buffer, computes a
 * 1024-wide normal buffer and saves it as PNG. main blocks until the frame is hidden, then shuts
 * the pool down.
 */
package IO;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.CacheOperation;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import util.RvFileChooser;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.picking.RvNormalTool;

public class MySurveCreateNormalBuffersPano extends JFrame{
	/**
	 * Read only once, when the class initializes fixedPool, so with true the pool has a single
	 * worker; changing it afterwards has no effect.
	 */
	private static boolean SETTING_USE_GPU=true;
	private JProgressBar m_progressBar;
	private JLabel m_progressLabel;
	private JButton m_depthConvertButton;
	private JToolBar m_mainToolBar;
	
	public MySurveCreateNormalBuffersPano() throws HeadlessException  {
		// Gui creation
		JPanel pane= new JPanel();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		JToolBar toolbar=new JToolBar(SwingConstants.HORIZONTAL);
		
		m_depthConvertButton= createButton("Create project normal buffers","",(e) -> {createNormalBuffers();});
		toolbar.add(m_depthConvertButton);
		
		m_mainToolBar=toolbar;
		toolbar.setFloatable(false);
		getContentPane().add(BorderLayout.NORTH, toolbar);
		
		// The 0–1000 range lets the polling loop turn its completed fraction into a bar value by
		// multiplying by 1000.
		m_progressBar=new JProgressBar(0,1000);
		m_progressLabel=new JLabel("no progress to show");
		
		m_progressBar.setMinimumSize(new Dimension(400,m_progressBar.getMinimumSize().height));
		m_progressLabel.setMinimumSize(new Dimension(400,m_progressLabel.getMinimumSize().height));
		
		pane.add(m_progressLabel);
		pane.add(m_progressBar);
		getContentPane().add(BorderLayout.CENTER,pane);
		m_progressBar.setValue(0);
		pack();
	}
	
	
	// a single worker when the GPU is used, otherwise one per processor
	private static final ExecutorService fixedPool = Executors.newFixedThreadPool((MySurveCreateNormalBuffersPano.SETTING_USE_GPU)?1:Runtime.getRuntime().availableProcessors());


	private void createNormalBuffers(){
		JFrame that=this;
		Runnable r= new Runnable() {
			public void run() {
				long timeStart=Rvlog.setStartTimeStamp();
				m_progressBar.setValue(0);
				// select folder
				m_progressBar.setValue(0);
				m_progressLabel.setText("please choose a project folder");
				// Returns null if the dialog is cancelled, and then the whole run ends without
				// touching the progress label again.
				File folder=selectProject();
				if(folder!=null && folder.isDirectory()){
				// search for locators loc
					m_progressBar.setValue(1);
					m_progressLabel.setText("counting objects (1)");
					// listes des locators
					ArrayList<LocatorNormalGenerator> locators = new ArrayList<>();
					findLocators(folder, locators);
					m_progressBar.setValue(5);
					m_progressLabel.setText("counting objects (2)");
					// check() as shown sets the flag to true, so the filter below keeps every
					// locator found.
					locators.forEach((locator)-> {locator.check();});
					m_progressBar.setValue(1);
					m_progressLabel.setText("counting objects (3)");
					locators.removeIf((l)-> (!l.needsNormalGeneration));
					if(locators.size()>0) {
						String message=String.format("found %d locators needing normal buffer calculation. Ready to generate buffers. Should I continue ?",locators.size());
						// Answering anything but yes skips generation but still falls through to
						// the timing log and the "Done !" dialog below.
						int result=JOptionPane.showConfirmDialog(that, message, "continue ?",JOptionPane.YES_OPTION);
						if(result==JOptionPane.YES_OPTION){
							// do it
							ArrayList<Future<Void>> futures = new ArrayList<>();
							m_progressLabel.setText("generating... (0/"+locators.size()+")");
							timeStart=Rvlog.setStartTimeStamp();
							int sizeBefore=locators.size();
							for(LocatorNormalGenerator loc:locators){
								// A task that already reports done right after submission is not
								// tracked, since it needs no polling.
								Future<Void> future=(Future<Void>)fixedPool.submit(()-> {loc.generateNormalBuffer();});				
								// add only non-completed processes to list
								if(!future.isDone())futures.add(future);
							}
							// Runs at least once, so the bar is updated even if every task
							// finished during submission.
							do{
								futures.removeIf((f)->(f.isDone()));
								int done=sizeBefore-futures.size();
								Rvlog.logger.info(String.format("done %d of %d",done,sizeBefore));
								// The first 10% of the bar is reserved for the counting phase;
								// with 3 of 12 locators done, val = 0.1 + 0.9*3/12 = 0.325, giving
								// a bar value of 325.
								float val=0.1f+0.9f*done/sizeBefore;
								m_progressLabel.setText(String.format("done %d of %d",done,sizeBefore));
								m_progressBar.setValue((int)(1000*val));
								m_progressBar.repaint();
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									Rvlog.logger.debug(Rvlog.toString(e));
								}	
							}
							while(futures.size()>0);
							
							
						}
						Rvlog.doStamp("done in ", timeStart);
						JOptionPane.showMessageDialog(that, "Done !");
						m_progressBar.setValue(10);
					}
					else {
						JOptionPane.showMessageDialog(that, "didn't find any locators needing normal generation !");
						m_progressBar.setValue(0);
					}
					
				}
			}
		};
		// The polling loop sleeps between checks, so it runs on its own thread rather than on the
		// button's event thread, which would freeze the window.
		new Thread(r).start();
		
		
		
		
	}

	private void findLocators(File folder,ArrayList<LocatorNormalGenerator> locators) {
		// Only entries accepted by the locator filter are visited; directories are recursed into
		// unless their name contains "PanosUHD", and every other entry is wrapped as a locator.
		File[] files=folder.listFiles(LocatorHelper.locFilter);
		if(files!=null){
			for(File file:files){
				if(file.isDirectory()){
					if(!file.getName().contains("PanosUHD"))
						findLocators(file,locators);
				}
				else{
					RvLocator loc=new RvLocator(file.toPath(),null);
					locators.add(new LocatorNormalGenerator(loc));
				}			
			}		
		}
		
	}


	private File selectProject(){
		RvFileChooser fdialog = new RvFileChooser();
		fdialog.setDialogTitle("choose folder");
		fdialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fdialog.setAcceptAllFileFilterUsed(false);
		String dir= "R:/Projets MySurvey/Example_Project/DATA/STRUCTURE/PLANCHER 04 (+08.50)/Stations/TOITURE_01";
		fdialog.setCurrentDirectory(new File(dir));
		int returnValue = fdialog.showDialog(this, "Charger");

		if (returnValue == JFileChooser.APPROVE_OPTION) {
			return fdialog.getSelectedFile();
		}
		return null;
	}

	private JButton createButton(String title,String tooltip,ActionListener action) {
		JButton button=new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);
		return button;
	}


	public static void main(String[] args) {
		Rvlog.initialize("./log/");
		MySurveCreateNormalBuffersPano mainFrame= new MySurveCreateNormalBuffersPano();
		mainFrame.setTitle("Generateur de normales");
		mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		mainFrame.setSize(new Dimension(400, 300));
		mainFrame.setVisible(true);
		String dir=System.getProperty("user.dir");
		if(dir==null)dir="";
		Path tempPath=Paths.get(dir).resolve("${sys");
		// With DISPOSE_ON_CLOSE, closing the window hides the frame, which ends this 500 ms
		// polling loop.
		while(mainFrame.isVisible()){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
		// Lets already-submitted tasks finish but accepts no new ones.
		fixedPool.shutdown();
		if(tempPath.toFile().exists()){
			Rvlog.logger.info("file "+tempPath+" exists. deleting");
			// The logger is released and the code waits 100 ms before the file is deleted; a
			// failed delete is only logged at debug level.
			Rvlog.release();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			try {
				Files.deleteIfExists(tempPath);
			} catch (IOException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
	}


	/**
	 * Pairs a locator with a flag saying whether its normal buffer still has to be generated.
	 */
	static class LocatorNormalGenerator{
		RvLocator locator;
		boolean needsNormalGeneration=true;
		public LocatorNormalGenerator(RvLocator locator){
			this.locator=locator;
		}
		public void check(){
			this.needsNormalGeneration=true;
			
		}
		public void generateNormalBuffer(){
			// A locator without a resource pack is logged and skipped, so no output file is
			// written for it.
			RvPanoResourcePack packPano= locator.getPack();
			if(packPano==null){
				Rvlog.logger.error("Invalid resource pack for locator "+locator.name());
				return;
			}
			// The depth resource is released at the end of the method whatever happens in between,
			// because the try catches every Throwable.
			ImageResource source=packPano.getResource(LocImageType.Z_RES_DEPTH, CacheOperation.PRELOAD);
			File fileNormalBuffer=packPano.getDepthBufferPath(null, RvLocator.ImageFormat.NORMAL, CanvasDimensions.ORIG).toFile();
			try
			{
				long starttime=System.nanoTime();
				BufferedImage img=source.tryToLoadNow();
				Rvlog.logger.info("read img in "+nanoelapsed(starttime, System.nanoTime()));
				starttime =System.nanoTime();
				if (img != null){
					RvDepthBufferPano db=RvDepthBufferPano.create(img, RvDepthBuffer.defaultDepthBufferFormat);
					BufferedImage normalBuffer= null;
					// Output width and normal-fitting parameters are fixed here and passed to
					// RvNormalTool unchanged.
					final int destW=1024;
					final double scoreMaxAllowed=0.001;final double nbPointsMinRequiredForNormalCalculation_ratio=0.15;final int searchHalfSizeCanonic=3;
					normalBuffer = RvNormalTool.generateNormalBuffer(db, destW, scoreMaxAllowed, nbPointsMinRequiredForNormalCalculation_ratio, searchHalfSizeCanonic, false, RvNormalTool.NormalStorageMode.FULL);
					// If no normal buffer is produced, nothing is saved and no error is logged.
					if(normalBuffer!=null){
						Rvlog.logger.info("normal buffer created in "+nanoelapsed(starttime, System.nanoTime()));
						starttime =System.nanoTime();
						RvUtilImage.saveImage(normalBuffer, fileNormalBuffer, ImageFileExt.PNG);
						Rvlog.logger.info("written img in "+nanoelapsed(starttime, System.nanoTime()));
					}
					starttime =System.nanoTime();
				}
				else
					Rvlog.logger.info("depth buffer "+source+" doesn't exist");
			}
			catch(Throwable e){
				Rvlog.logger.error("error writing img"+fileNormalBuffer+" : ");
				Rvlog.logger.error(e.getStackTrace());
			}
			source.freeFrom(null);
			
		}
		/**
		 * Formats a nanosecond interval as whole milliseconds, a dot, then the leftover
		 * nanoseconds as a double; for example, 2,500,000 ns gives "2." followed by 500000.0.
		 */
		public String nanoelapsed(long start,long end){
			long duration=end-start;
			int millis=(int)(1e-6*duration);
			return millis+"."+(duration-1e6*millis);
		}
	}
}
