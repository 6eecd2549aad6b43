package util;

import com.sun.management.OperatingSystemMXBean;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;

import util.gen.RvUtilDate;
import util.logging.Rvlog;

/** Utilities for memory monitoring */
public class RvMemoryUtil 
{


	public RvMemoryUtil() 
	{
	}

	/**
	 * Print memory information (total used, free, total, compute max available)
	 * Available memory is computed using getMaxMemory - totalMemory + freeMemory
	 * but totalMemory can change as the JVM grows, so this value is not the same between two calls of the method during the same JVM session
	 * @param Onlyallocated if true, only the allocated and available memory is printed
	 */
	public static void printJVMMemoryInformations(Boolean Onlyallocated)
	{
		// A null argument throws NullPointerException when it is unboxed.
		if (!Onlyallocated)
		{
			System.out.print("JVM Memory (Mbytes): ");

			long freemem_MB = Runtime.getRuntime().freeMemory() / 1048576L;
			System.out.print("Free= " + freemem_MB	);

			long maxMemory_MB = Runtime.getRuntime().maxMemory() / 1048576L;
			System.out.print("  Max= " + (maxMemory_MB == Long.MAX_VALUE ? "no limit" : maxMemory_MB));

			// Despite the name, this is totalMemory, the heap the JVM has currently reserved,
			// which is printed as "In use".
			long maxmem_MB = Runtime.getRuntime().totalMemory() / 1048576L;        	

			System.out.println("  In use= " + maxmem_MB );
		}
		// Allocated is reserved minus free. Available also counts the heap the JVM may still grow
		// into: max 4096, total 1024 and free 256 give 768 allocated and 3328 available.
		long allocatedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		long presumableFreeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;
		System.out.println("-- JVM "
				+" Allocated (Mb)= "+ allocatedMemory/1048576L
				+"  Available (Mb)= "+ presumableFreeMemory/1048576L
				);
	}

	/**
	 * Computes the memory still available to the JVM: maximum memory minus the currently allocated memory.
	 * 
	 * @return Available memory in Mb
	 */
	public static long get_JVMAvailableMemoryInMegabytes()
	{
		long megabyte=0;
		int mb=1048576;	
		long allocatedMemory=(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		long presumableFreeMemory = Runtime.getRuntime().maxMemory() - allocatedMemory;
		// Integer division truncates, so less than 1 MB reports 0.
		megabyte=presumableFreeMemory/mb;
		return megabyte;
	}

	/**
	 * Returns the Mb required to occupy the jpeg of a provided size in pixels.
	 * 
	 * @param imSize
	 * @return
	 */
	public static long get_JpegMemoryOccupationinMegabytes(Dimension imSize)
	{
		//1 pixel = 24bits (8bits*3);
		long pixels = imSize.width*imSize.height;
		// Three bytes per pixel, truncated to whole MB: 1920x1080 is 6,220,800 bytes, which gives
		// 5.
		long Mbytes = (((pixels*24l)/8l)/1048576l);  //1024*1024

		return Mbytes;
	}


	public static String bytesToStringMO(long b) {
		// Whole megabytes, grouped by the default locale: 5,368,709,120 bytes gives "5,120".
		long m = b / 1024L / 1024L;
		String formatStr = "#,###";

		DecimalFormat df = new DecimalFormat(formatStr);
		return df.format(m);
	}

	public static long  Get_OSTotalMemory_bytes()
	{
		long  lval=0;
		// The cast needs the JVM's bean to implement the com.sun.management interface; otherwise
		// it throws ClassCastException.
		OperatingSystemMXBean op=(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(); 
		lval=op.getTotalPhysicalMemorySize();

		return lval;
	}

	public static long  Get_OSFreeMemory_bytes()
	{
		long  lval=0;
		OperatingSystemMXBean op=(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(); 
		lval=op.getFreePhysicalMemorySize();
		String st= bytesToStringMO(lval)+" Mb";
		return lval;
	}
	public static void Print_OSmemoryinformation()
	{	 
		long  lval=0;
		OperatingSystemMXBean op=(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(); 
		lval=op.getTotalPhysicalMemorySize();
		Rvlog.logger.debug("amount of total physical memory : " + bytesToStringMO(lval)+" Mb");

		lval=op.getFreePhysicalMemorySize();
		Rvlog.logger.debug("amount of free physical memory  : " + bytesToStringMO(lval)+" Mb");
	}
	private static void readOutput(Process process) {
		// get output from the child process
		InputStream in = process.getInputStream();        
		int c;
		try {             
			// Blocks until the child closes its output. Each byte is logged separately as one
			// char.
			while ((c = in.read()) != -1) { 
				Rvlog.logger.debug(Character.valueOf((char) c));
			}
			in.close();
		} catch (IOException e) {
			
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public static String writeTimespan(String processName, long starttime) {

		String timeAsString = RvUtilDate.getTimeSpan_seconds(starttime);
		
		String str = processName + " duration: " + timeAsString;
		// Falls back to standard output when logging is not set up.
		if (Rvlog.logger == null)
			System.out.println(str);
		else	
			Rvlog.logger.debug(str);
		
		return str;
	}
	
}
