/*
 * Releases one buffered image from its manager as a background task, then asks the JVM for a
 * garbage collection when memory runs low. The constructor only stores the image key and the
 * manager. doInBackground publishes 0, unuses the image, compares free memory with 20% of the
 * maximum heap, and publishes 100.
 */
package tasks.images;

import tasks.RvTask;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvBufferedImageManager;

public class RvTaskUnuseBufferedImage extends RvTask 
{
	private String						imageKey 			= null;
	private RvBufferedImageManager		imageManager 		= null;
	

//###########################################################################
//-------------------------- CONSTRUCTOR ------------------------------------
//###########################################################################
	public RvTaskUnuseBufferedImage(String key, RvBufferedImageManager manager, RvProgressBar progressBar) 
	{
		super(progressBar);
		this.imageKey		= key;
		this.imageManager	= manager;
	}
//###########################################################################
//-------------------------- UNUSEBUFFEREDIMAGE -----------------------------
//###########################################################################
	@Override
	public Integer doInBackground() 
	{
		super.doInBackground();
		
		int progress = 0;
		
        publish(Math.min(progress, 100));
		imageManager.unuseBufferedImage(imageKey);
		
		Runtime runtime = Runtime.getRuntime();
		long maxMem = runtime.maxMemory();
		runtime.totalMemory();
		// freeMemory is the free part of the heap allocated so far, not of maxMemory; with a 1000
		// MB maximum, collection runs once less than 200 MB is free in the allocated heap.
		long freeMem = runtime.freeMemory();
		
		// collect garbage when less than 20% of the max memory is free
		double thresh = 0.20;
		if (freeMem < thresh * maxMem)
		{
			runtime.gc();
			Rvlog.logger.debug("Garbage collecting : free memory is now " + runtime.freeMemory());
		}
		
		progress = 100;
        publish(Math.min(progress, 100));
		
		// The result carries nothing; progress reaches listeners only through publish.
		return null;
	}
}
