package gpu.computing;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import com.jogamp.opencl.CLBuffer;
import com.jogamp.opencl.CLCommandQueue;
import com.jogamp.opencl.CLContext;
import com.jogamp.opencl.CLDevice;
import com.jogamp.opencl.CLException;
import com.jogamp.opencl.CLKernel;
import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLPlatform;
import com.jogamp.opencl.CLProgram;
import com.jogamp.opencl.JoclVersion;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

import javax.swing.JOptionPane;

import org.jogamp.vecmath.Tuple3f;

import resource.ResourceManager;
import resource.StreamResource;
import resource.StringDescriptor;
import resource.StringResource;

import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.RvUtilImage;
import util.io.RvUtilCommandLine;
import util.logging.Rvlog;
import util.orga.Feature;

import lorranix.RegionContainer;
import lorranix.RvGPUManListener;

public class RvGPUManager
{
	public enum OCL_STATUS
	{UNACTIVATED,
	 NOCL,//none available 
	 NODEVICE,//failed to find any devices
	 READY//this is set by selectDevice 
	}
	/**
	 * The enum constants are shared, so setActive or toggleActive changes the flag for every user
	 * of that blinker.
	 */
	public static enum Blinkers{
		DEFAULT(true),
		DEMOLITION(true),
		CLASHES(false);
		
		private boolean m_active;

		private Blinkers(boolean active)
		{
			m_active = active;
		}
		public boolean isActive()
		{
			return m_active;
		}
		public void setActive(boolean val)
		{
			m_active = val;
		}
		
		public boolean toggleActive()
		{
			m_active = !m_active;
			return m_active;
		}
		
		public float amplitude()
		{
			return RvGPUManager.getBlinkAmplitude(this);
		}		
	}
	public static final CLMemory.Mem WRITE_ONLY = CLMemory.Mem.WRITE_ONLY; 
	public static final CLMemory.Mem READ_ONLY = CLMemory.Mem.READ_ONLY;
	public static final CLMemory.Mem READ_WRITE = CLMemory.Mem.READ_WRITE;
	public static final String QUADRO_PROFILE_NAME = "Workstation App - Dynamic Streaming";
	
	
	public static final Path OUTDIR = Paths.get("C:\\tmp\\DEMOL");

	//device info 
	private int m_maxWorkGroupSize = 0;//max work group size for the current device		
	
	private CLPlatform m_platform;
	private CLContext m_context;//ocl context
	private CLDevice m_device;
	private CLCommandQueue m_queue;

	private ArrayList<CLDevice> m_allDevices;//device list

	public List<CLDevice> getAllDevices()
	{
		return m_allDevices;
	}

	private long m_iAllocatedBytes = 0; //amount of memory currently in use
	
	public long getAllocatedBytes()
	{
		return m_iAllocatedBytes;
	}
	private String m_strDefaultFlags = "-cl-mad-enable";

	private List<String> m_vHeaderList;//list of header paths
	private List<Pair<String,String>> m_vSources;//list of sources keyed by name

	private List<Pair<String,String>> m_vDefines;
 
	private CLProgram m_program;//program, linked sources, ready to be computed
	private List<RvKernel> m_infoKernels;//list of kernels, ready to be used
	private Map<String, CLKernel> m_kernelsToFind;

	private String m_programName = "";
	//status
	private OCL_STATUS m_status = OCL_STATUS.UNACTIVATED;
	
	public OCL_STATUS getStatus()
	{
		return m_status;
	}

	
	//public methods

	//GPU Info 
	public CLPlatform getPlatform()
	{
		return m_platform;
	}
	public CLContext getContext()
	{
		return m_context;
	}
	public CLDevice getDevice()
	{
		return m_device;
	}
	public CLCommandQueue getCommandQueue()
	{
		return m_queue;
	}
	public List<Pair<String,String>> getCode()
	{
		return m_vSources;
	}
	public final List<RvKernel> getKernels()
	{
		return m_infoKernels;
	}		
	public CLProgram getProgram()
	{
		return m_program;
	}
	public int getMaxWorkGroupSize()
	{
		return m_maxWorkGroupSize;
	}
	
	public boolean isReady()
	{
		if (m_status == OCL_STATUS.READY) {
			return true;
		} else {
			return false;
		}
	}

	//GPU status tracker to prevent multi-threads.
	private AtomicBoolean m_bGPUBusy = new AtomicBoolean(false);//when currently executing a GPU function

	//Point Record length. X,Y,Z (4*3 bytes) and Code
	public static final int STPOINTRECORD = 20; 
	//Pixel Record length. R,G,B,A,X,Y,Z (4*7 bytes)
	public static final int STPIXELRECORD = 28;
	
	public static boolean isRecompileForced() {
		return false;
	}
	
	public static String m_args = "";
		
	private static float getBlinkMaxAmplitude() {
		return 1f;
	}
	
	/**
	 * Inactive blinkers return the steady maximum of 1.
	 */
	public static float getBlinkAmplitude(Blinkers blinker) {
		if (blinker.isActive()) {
			return getBlinkAmplitude();
		} else {
			return getBlinkMaxAmplitude();
		}		
	}
	
	/**
	 * 0.8 + 0.8·cos(2t), with t in seconds, clamped to [0,1]. cos = 1 gives 1.6, clamped to 1; cos
	 * = -1 gives 0. The pulse repeats every π seconds.
	 */
	private static float getBlinkAmplitude() {
		long time = System.currentTimeMillis();
		float amp = 0.8f, val; 
		val = amp + amp*(float)Math.cos(time/1e3 * 2); 
		val = RvUtil.clamp(val, 0f, 1f);		
		return val;
	}
	
	
	
	//automatically creates a single instance to be shared between all renderers
	private static RvGPUManager s_instance = new RvGPUManager();
	
	/**
	 * Activation is attempted only from UNACTIVATED, so a NOCL or NODEVICE result sticks until
	 * release(). The instance is returned even on failure, so check isReady.
	 */
	public static RvGPUManager getInstance(){
		
		if (s_instance.getStatus() == OCL_STATUS.UNACTIVATED) {			
			if (!s_instance.activate()) {
				Rvlog.logger.error("Failed to activate GPUManager!");
				//@todo userland error dialog
			}
		}
		return s_instance;
	}

	
	public void printAll() {
		Rvlog.logger.info("---------------------------------");
		RvGPUManager.printAllPlatforms(true);
	}
	
	public boolean activate(){
		return activate(null, CLDevice.Type.GPU) == OCL_STATUS.READY;
	}
	
	/**
	 * Partial state from an earlier attempt is cleared before init runs.
	 */
	public OCL_STATUS activate(String strFilter, CLDevice.Type type) {
		
		if (m_status == OCL_STATUS.UNACTIVATED) {
			
			if (!Feature.OCL.isAvailable()) {
				Rvlog.logger.info("GPUManager skipping OCL initialization...");
				m_status = OCL_STATUS.NOCL;
				
			} else {
				release();//cleanup first
				m_status = init(strFilter, type);
			}
		}
		return m_status;
	}
	
	//Initializes OpenCL and selects a device, returns the resulting status
	private OCL_STATUS init(String strFilter, CLDevice.Type type)
 {

		if (!CLPlatform.isAvailable()) {
			Rvlog.logger.error("OpenCL is not available on this machine. "
							+ "Not all native libraries could be loaded (CL and CL/JNI).");
			return OCL_STATUS.NOCL;
		}

		try {

			CLPlatform.initialize();
			if (RvDebug.isDevelopmentEnvironment()) {
				printAll();
			}

			if (createAllDevices().isEmpty()) {
				return OCL_STATUS.NODEVICE;
			}

			// A saved device name is tried before strFilter. With no saved name the null filter
			// matches every device, so the fastest GPU, else accelerator, else CPU, is chosen
			// before strFilter is consulted.
			if (useSavedDevice()) {
				return OCL_STATUS.READY;
			}

		} catch (OutOfMemoryError | InternalError e) {
			// OutOfMemoryError and InternalError are rethrown rather than turned into NOCL. Every
			// other Throwable, including native load failures, becomes NOCL.
			throw(e);
		} catch (Throwable e) {
			Rvlog.logger.error(e.getMessage());
			return OCL_STATUS.NOCL;
		}
		
		// Reached only when the saved-device lookup selected nothing.
		return useMaxFlopsDevice(strFilter, type);
	}
	
	private boolean useSavedDevice(){
		String savedName = RvConfiguration.getUSEROCLDEVICE();
		if(!RvUtil.isNullOrEmpty(savedName)){
			Rvlog.logger.info("Found saved OpenCL device: " + savedName);
		}
		return findThenUseBestDevice(savedName);
	}

	/**
	 * On failure, retries once with both filters null. The recursion ends because that second call
	 * has nothing left to drop.
	 */
	private OCL_STATUS useMaxFlopsDevice(String strFilter, CLDevice.Type type) {
		try {
			Rvlog.logger.info("Searching for best OpenCL device named '" + strFilter + "' " + "of type " + type + " ...");
			if (findThenUseBestDevice(strFilter, type)) {
				return OCL_STATUS.READY;
			}
		} catch (Exception ex) {
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
		}

		// Try again, ignoring filters
		if (strFilter != null || type != null) {
			Rvlog.logger.error("No OpenCL devices found matching name '" + strFilter + "' and type " + type
					+ ". Getting best device ignoring filters...");
			if (useMaxFlopsDevice(null, null) == OCL_STATUS.READY) {
				return OCL_STATUS.READY;
			}
		}

		Rvlog.logger.error("No OpenCL devices found!");
		return OCL_STATUS.NODEVICE;
	}


	/**
	 * Types are tried in the order given. The first type with any match wins even if a later type
	 * is faster, and a failed selectDevice is not retried with the next type.
	 */
	private boolean findThenUseBestDevice(String strFilter, CLDevice.Type... types) {
		for (CLDevice.Type type : types) {
			List<CLDevice> allDevices;
			CLDevice device;
			allDevices = findDevices(strFilter, type);
			device = findMaxFlopsDevice(allDevices);
			if (device != null) {
				return selectDevice(device);
			}

		}
		return false;
	}
	private boolean findThenUseBestDevice(String strFilter) {
		CLDevice.Type[] types = {
		CLDevice.Type.GPU, 
		CLDevice.Type.ACCELERATOR, 
		CLDevice.Type.CPU
		};
		return findThenUseBestDevice(strFilter, types);
	}
	
	/**
	 * Creates one context per platform and collects all of their devices. Platforms whose context
	 * or device list fails are skipped. A second call returns the existing list unchanged.
	 */
	private List<CLDevice> createAllDevices(){
	
		if (m_allDevices != null) {
			Rvlog.logger.error("createAllDevices duplicated!");
			return m_allDevices;
		}
		
		m_allDevices = new ArrayList<CLDevice>();
	
		CLPlatform[] platforms;
		try {
			platforms = CLPlatform.listCLPlatforms();
		} catch (Exception ex) {
			Rvlog.logger.error("createAllDevices listCLPlatforms failed with " + ex.getMessage() + ". Is OCL installed on at least 1 device?");
			m_status = OCL_STATUS.NOCL;
			return m_allDevices;
		}

		// for each platform
		for (int i=0; i<platforms.length;i++)
		{
			CLContext context;
			try {
				context = CLContext.create(platforms[i]);
			} catch (Exception e) {
				Rvlog.logger.error("Could not create a context for platform: " + platforms[i]);
				continue;
			}
			
			// list devices
			CLDevice[] devices;
			try {
				devices = context.getDevices();
			} catch (Exception e) {
				Rvlog.logger.error("Error getting devices for platform: " + platforms[i]);
				Rvlog.logger.debug(Rvlog.toString(e));
				continue;
			}

			for (int j=0; j<devices.length; j++) {
				m_allDevices.add(devices[j]);
			}
		}
		if (m_allDevices.isEmpty()) {
			m_status = OCL_STATUS.NODEVICE;
		}
		return m_allDevices;
	}
	
	private List<CLDevice> findDevices(String strFilter, CLDevice.Type type)
	{
		List<CLDevice> devices = new ArrayList<CLDevice>();		
		if (m_allDevices == null) return devices;
		
		for (int j = 0; j < m_allDevices.size(); j++) {
			// Names match as a case-insensitive substring. A null filter or a null type matches
			// everything.
			if ( (strFilter == null || m_allDevices.get(j).getName().toUpperCase().contains(strFilter.toUpperCase())) &&
				 (type == null || (type.equals(m_allDevices.get(j).getType())) ) )
			 {
				devices.add(m_allDevices.get(j));
			}
		}
		return devices;
	}
	
	/**
	 * Ranks devices by compute units × clock. The 192 factor is the same for every device, so it
	 * never changes the order. Strict '>' keeps the first-listed device on ties, and an empty list
	 * gives null. For example, 20 units at 1500 MHz score 20×192×1500 = 5,760,000.
	 */
	static CLDevice findMaxFlopsDevice(List<CLDevice> devices) {
		if (devices == null) return null;
		CLDevice maxFLOPSDevice = null;
		int maxflops = -1;
		//search in devices to get the best suitable one
		for (int i = 0; i < devices.size(); i++) {
			CLDevice device = devices.get(i);
			int maxComputeUnits = 192 * device.getMaxComputeUnits();
			int maxClockFrequency = device.getMaxClockFrequency();
			int flops = maxComputeUnits * maxClockFrequency;
			if (flops > maxflops) {
				maxflops = flops;
				maxFLOPSDevice = device;
			}
		}
		return maxFLOPSDevice;
	}

	//if true then GPUManager.m_instance will have the selected device and its command queue ready
	public boolean selectDevice(CLDevice device)
	{
		if (device == null) {
			Rvlog.logger.error("RvGPUManager:: couldn't select any compatible GPU device."); 
			return false;
		}
		m_status = OCL_STATUS.NODEVICE;//error now			
			
		try {
			
			if (m_device != null) {
				releaseDevice();
			}
	
			Rvlog.logger.info("Selecting OpenCL device:");
			m_platform = device.getPlatform();
			printPlatform(m_platform);
			
			// activate/create the selected device context
			m_context = device.getContext();
			if (m_context == null) {
				Rvlog.logger.error("Couldn't get device's GPU context.");
				releaseDevice();
				return false;
			}
			
						
			//now save the new device 
			m_device = device;
			printDevice(m_device);		
			
			//m_device exists now
			m_maxWorkGroupSize = device.getMaxWorkGroupSize();
	
			m_queue = m_device.createCommandQueue();		
			
		} catch(Exception ex) {
			Rvlog.logger.error("selectDevice failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return false;
		}
		
		if (m_queue == null) {
			Rvlog.logger.error("selectDevice couldn't create command queue for device.");
			releaseDevice();
			return false;			
		}
		
		m_status = OCL_STATUS.READY;
		
		onNewDeviceSelected();
		
		return true;
	}
	
	private void onNewDeviceSelected() {		
		
		Rvlog.logger.info("Successfully selected OpenCL device: " + m_device.getName());			
		RvConfiguration.setUSEROCLDEVICE(m_device.getName());			
						
		RvAppState appState = RvAppState.getCurrent();
		 
		if (appState == null || appState.getGPUManListeners() == null) return;
		for (RvGPUManListener listener : appState.getGPUManListeners()) {
			listener.onNewDeviceSelected();
		}
	}

	/**
	 * Order matters here. releaseBuffers returns early without a context, so device and program
	 * must go before m_context is nulled. Devices sharing this context are removed from
	 * m_allDevices because their context is released here.
	 */
	private void releaseContext() {	
		
		releaseDevice();
		releaseProgram();
					
		if (m_context != null) {
			//make sure no more devices use this context
			ArrayList<CLDevice> remainingDevices = new ArrayList<>();
			for (CLDevice device : m_allDevices) {
				
				if (device.getContext() != m_context) {
					remainingDevices.add(device);
				}
			}
			m_allDevices = remainingDevices;
			m_context.release();
			m_context = null;
		}
		
		m_platform = null;		
	}
	
	private void releaseDevice() { 		
		
		releaseProgram();
		releaseQueue();		
		
		releaseBuffers();
		
		m_device = null;
		m_maxWorkGroupSize = 0;
	}
	
	//Reset all of the OpenCL buffers that have been created for this context.
	public void releaseBuffers() {
		if (m_context == null) return;
		List<CLMemory<? extends Buffer>> list = m_context.getMemoryObjects(); 
		if (RvDebug.isDevelopmentEnvironment() && !list.isEmpty()) Rvlog.logger.warn(String.format("WARNING: %d buffers are beeing freed.", list.size()));
		for (CLMemory<? extends Buffer> buff : list) {
			freeBytes(buff.getCLSize());
			buff.release();
		} 
		
		if (m_iAllocatedBytes != 0) Rvlog.logger.error("Did not free all buffers properly? " + m_iAllocatedBytes);
	}
			
	private void releaseQueue() {
		if (m_queue != null) {
			m_queue.release();
			m_queue = null;
		}
	}
		
	//clears the sources, the include dirs and the defines
	public void releaseCode() { 
		m_vSources = new ArrayList<Pair<String,String>>();
		m_vHeaderList = new ArrayList<String>();
		m_vDefines = new ArrayList<Pair<String,String>>();
	}
		
	/**
	 * Clearing the name makes the next compileProgram with the same name rebuild.
	 */
	public void releaseProgram() {	
		m_programName = "";
		releaseKernels();
		if (m_program != null) {
			m_program.release();
			m_program = null;
		}		
	}
		
	/**
	 * Iterates backwards so that removing an entry does not shift entries not yet visited. Null
	 * entries stay in the list.
	 */
	private void releaseKernels() { 		
		
		if (m_infoKernels == null) {
			m_infoKernels = new ArrayList<RvKernel>();
		}		
		for (int i = m_infoKernels.size() - 1; i >= 0; i--) {
			if (m_infoKernels.get(i) != null) {
				m_infoKernels.get(i).release();		
				m_infoKernels.remove(i);
			}
		}				
		
		if (m_kernelsToFind != null){
		    Iterator<Map.Entry<String, CLKernel>> it = m_kernelsToFind.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, CLKernel> pair = it.next();
		        pair.getValue().release();
		    }		
		}		
		m_kernelsToFind = new HashMap<String, CLKernel>();
	}

	public static void printAllPlatforms(boolean bDevices)
	{
		CLPlatform[] platforms;
		try {
			platforms = CLPlatform.listCLPlatforms();
		} catch (Exception ex) {
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return;
		}

		// for each platform
		for (int i = 0; i < platforms.length; i++) {
			Rvlog.logger.info("Platform["+ i + "]:");
			printPlatform(platforms[i]);
			
			// list devices
			if (bDevices) printAllDevices(platforms[i]);
		}
	}

	public static void printAllDevices(final CLPlatform platform)
	{
		if (platform == null) return;
		CLDevice[] devices;
		try {
			devices = platform.listCLDevices();
		} catch (Exception ex) {
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
			return;
		}

		for (int i = 0; i < devices.length; i++) {
			Rvlog.logger.info("  Device[" + i + "]:");
			printDevice(devices[i]);			
		}
	}

	private static void printPlatform(final CLPlatform platform)
	{
		if (platform == null) return;
		Rvlog.logger.info(String.format("  Platform: %s by %s, Version: %s, Jocl version: %s",
						platform.getName(),
						platform.getVendor(),
						platform.getVersion(),
						JoclVersion.getInstance().getSpecificationVersion()));
	}

	private static void printDevice(final CLDevice device)
	{
		if (device == null) return;
		int maxWorkGroupSize = device.getMaxWorkGroupSize();
		long iMaxMemAllocSize = device.getMaxMemAllocSize();
		int[] sizes = device.getMaxWorkItemSizes();
		StringBuilder str = new StringBuilder();

		str.append(String.format("\n    '%s' device '%s', Driver v%s", device.getType(), device.getName(), device.getDriverVersion()));
		str.append(String.format("\n    Global Memory: %.1fGB, MaxClockFrequency: %dMHz, Max Compute Units: %d",
				getGBofRAM(device),
				getMaxClockFrequency(device),
				getMaxComputeUnits(device)
		));
		str.append(String.format("\n    getMaxMemAllocSize: %dMB, GlobalMemCacheSize: %dKB, getLocalMemSize: %dKB, MaxConstantBufferSize: %dKB",
				iMaxMemAllocSize / 1024 / 1024,
				device.getGlobalMemCacheSize() / 1024,
				device.getLocalMemSize() / 1024,
				device.getMaxConstantBufferSize() / 1024
		));

		str.append(String.format("\n    isLittleEndian=%b, MaxWorkItemSizes: [%d,%d,%d], MaxParameterSize: %d, MaxWorkGroupSize: %d",
				device.isLittleEndian(),
				sizes[0], sizes[1], sizes[2],
				device.getMaxParameterSize(),
				maxWorkGroupSize
				));

		Rvlog.logger.info(str);			
	}
	
	public float getGBofRAM() {
		return getGBofRAM(getDevice());
	}
	
	/**
	 * Bytes divided by 1024³, for example 8589934592 gives 8.0. A null device gives 0.
	 */
	public static float getGBofRAM(CLDevice device) {
		return (device == null ? 0 : device.getGlobalMemSize() / 1024.0f / 1024.0f / 1024.0f);
	}
	
	public long getMaxComputeUnits() {
		return getMaxComputeUnits(getDevice());
	}
	public static long getMaxComputeUnits(CLDevice device) {
		return (device == null ? 0 :  device.getMaxComputeUnits());
	}
	
	public long getMaxClockFrequency() {
		return getMaxClockFrequency(getDevice());
	}
	public static long getMaxClockFrequency(CLDevice device) {
		return (device == null ? 0 : device.getMaxClockFrequency());		
	}
	
	/**
	 * Releases a single buffer if one has been provided.
	 * This will free up memory taken up on the graphics card.
	 * Automatically sets the pointer to null after release.
	 * @param RvBuffer rvb - The buffer object that needs to be released.
	 */
	public <T extends Buffer> RvBuffer<T> releaseBuffer(@Nullable RvBuffer<T> rvb){
		if (rvb != null) {
			if (!rvb.isReleased()) {
				freeBytes(rvb.getSize());
				
				rvb.release();
			}
			rvb = null;
		}
		return rvb;
	}
	
	//Closes the handlers to free up GPU resources.
	public void release(){
		releaseCode();
		releaseProgram();
		releaseContext();//this releases device and kernels too
		m_allDevices = null;
		m_status = OCL_STATUS.UNACTIVATED;		
	}	
	
	public ByteBuffer getWorkGroupInfo(RvKernel kernel, int flag, long paramValueByteLen)
	{
		return kernel.getWorkGroupInfo(m_device, flag, paramValueByteLen);
	}

	//rounding up mulitple of group size
	public static int roundUp(int localSize, int globalSize)
	{
		if (localSize == 0) return 0;
		int r = globalSize % localSize;
		if (r == 0) {
			return globalSize;
		} else {
			return globalSize + localSize - r;
		}
	}
	
	@Deprecated
	public int correctGlobalSize(int iMultiple, int iGlobalSize){ 
		int groupSize = m_maxWorkGroupSize;
		if (groupSize > iGlobalSize) {
			groupSize = roundUp(iMultiple, iGlobalSize);
		}
		return roundUp(groupSize, iGlobalSize);
	}
	/**
	 * Returns 0 when not ready. Small sizes round to the kernel's preferred multiple instead of
	 * the device maximum. For example, with a maximum of 1024 and a multiple of 32, a size of 300
	 * gives 320 and a size of 5000 gives 5120.
	 */
	public int correctGlobalSize(RvKernel kernel, int iGlobalSize)
	{
		if (getStatus() != OCL_STATUS.READY || kernel == null) return 0;

		int groupSize = m_maxWorkGroupSize;//try max work group size first

		if (groupSize > iGlobalSize) {
			groupSize = roundUp(kernel.getPreferredWorkGroupSizeMultiple(), iGlobalSize);
		}
		return roundUp(groupSize, iGlobalSize);
	}

	public CLProgram compileProgram(String sProgram) {
		return compileProgram(sProgram, false);
	}
	
	/**
	 * The cached program is reused when the name matches, unless forceRecompile is set. Only names
	 * listed in the switch compile. Any other name logs an error and returns null, with the NULL
	 * define already queued.
	 */
	public CLProgram compileProgram(String sProgram, boolean forceRecompile) {
		if (getStatus() != OCL_STATUS.READY) {
			return null;
		}
		if (!forceRecompile && m_programName.equals(sProgram)) {
			return m_program;
		}		
		
		if (!sProgram.isEmpty()) {
			if (m_program != null) {
				releaseCode();//close previous program
			} 
		} else {
			Rvlog.logger.debug("Will attempt to compile the manually provided source files.");
		}		
		addDefine("NULL", "0");
		
		switch (sProgram)
		{ 
			// The files are joined in this order into a single program, so each file may only use
			// what earlier files declare.
			case "EliminatePoints": {
				appendSourceCode("GPU_Util.cl");
				appendSourceCode("GPU_KERNEL_EliminePointsRasants.cl");				
				break;
			}
			case "ClashDemo": {					
				appendSourceCode("GPU_Util.cl");
				appendSourceCode("GPU_DistanceTo.cl");
				appendSourceCode("GPU_Demolition.cl");
				appendSourceCode("GPU_Collision.cl");
				break;
			}
			
			case "CylinderRingDetection": {
				appendSourceCode("GPU_Util.cl");	
				appendSourceCode("GPU_CartesianSystem.cl");
				appendSourceCode("GPU_linearSolver.cl");
				appendSourceCode("GPU_CircleDetection.cl");

				appendSourceCode("GPU_KERNEL_RingDetection.cl");				
				break;
			}

			default:{
					Rvlog.logger.error(String.format("getProgram(): Unknown pre-defined program name: %s. Aborting compile.", sProgram));
					return null;
				}
		}
		m_program = compileCode(sProgram);

		return m_program;
	}
	
	private static String readSourceDemol(String fileName) {
		return readSourceCode(Paths.get("gpu","demolition",fileName));
	}
	
	/**
	 * Without an app state the file is read from "res" as a generic resource, otherwise from the
	 * app package. Returns null if reading fails.
	 */
	private static String readSourceCode(Path pathFile) {

		String strCode = null;
		try {
			RvAppState as = RvAppState.getCurrent();
			StreamResource.Source source = (as == null ? StreamResource.Source.GENERIC : StreamResource.Source.APP_PACKAGE);
			Path path = (as == null ? Paths.get("res").resolve(pathFile) : pathFile);
			StringDescriptor desc = StringDescriptor.create(source, path);
			StringResource sourceRes = ResourceManager.DEFAULT.getString(desc);
			strCode = sourceRes.loadNow();

		} catch (IOException ex) {
			Rvlog.logger.error(String.format("Couldn't read source code file: %s", pathFile));
			Rvlog.logger.error(ex.getMessage() + "\n" + Rvlog.toString(ex));
		}
		return strCode;
	}
	
	//adds another -I dir to the include path
	public void includeHeaderDir(String fileName) {
		m_vHeaderList.add(fileName);		
	}
	
	public void addDefine(String sKey) {
		addDefine(sKey, null);
	}
	
	/**
	 * The first definition of a key wins, and a later one is logged and ignored whatever its
	 * value. A null value produces a define without a value.
	 */
	public void addDefine(String sKey, String sValue) {
		for (Pair<String, String> def : m_vDefines) {
			if(def.getKey().equals(sKey)){
				Rvlog.logger.error("Redundant #define '%s' '%s'.", def.getKey(), def.getValue());
				return;
			}
		}
		m_vDefines.add(new Pair(sKey, sValue)); 
	}
	
	/**
	 * Returns true when the file is added or was already present. It returns false only when the
	 * file could not be read. Files are keyed by bare file name.
	 */
	public boolean appendSourceCode(String fileName) {
		String strAppendCode = readSourceDemol(fileName);
		return checkDuplicate(strAppendCode, fileName);
	}	
	
	public boolean appendSourceCode(Path pathFileAbsolute) {
		String strAppendCode = readSourceCode(pathFileAbsolute);
		String fileName = pathFileAbsolute.getFileName().toString();
		return checkDuplicate(strAppendCode, fileName);
	}	
	
	private boolean checkDuplicate(String strAppendCode, String fileName) {
		for (Pair<String, String> source : m_vSources) {
			if (source.getKey().equals(fileName)) {
				Rvlog.logger.error("File '%s' has been included already!", fileName);
				return true;
			}
		}
		if (strAppendCode != null) {
			m_vSources.add(new Pair(fileName, strAppendCode));
		} else {
			Rvlog.logger.error("Source file '" + fileName + "' was not found!");
			return false;
		}
		return true;	
	}

	/**
	* Tries to create and build the kernel program.
	* Logs an error and returns null if compiling fails.
	* appendSourceCode() should be used to set new source code.
	* @param String sProgramName - The name to store for the compiled program.
	*/
	public CLProgram compileCode(String sProgramName) {

		releaseProgram();
		
		if (m_vSources != null) {
			int numDef = m_vDefines.size();
			//build the build string
			StringBuilder strBuild = new StringBuilder(50);
			strBuild.append(m_strDefaultFlags);
			//put in defines
			for (int i = 0; i < numDef; i++) {
				String key = m_vDefines.get(i).getKey();
				String value = m_vDefines.get(i).getValue();
				if (key == null) {
					Rvlog.logger.error("Null key in #define, index %d", i);					
				} else {
					if (value != null) {
						strBuild.append(" " + CLProgram.define(key, value));
					} else {
						strBuild.append(" " + CLProgram.define(key));
					}
				}
			}

			//dump the include list into one string
			for (int i = 0; i < m_vHeaderList.size(); ++i) {
				strBuild.append(" -I " + m_vHeaderList.get(i));
			}

			//clean up comments!
			removeComments();

			// try to compile
			try {
				Rvlog.logger.debug("Compiling: " + strBuild);
				
				//try to compile aggregate source code
				// put the compiled headers into a single string
				StringBuilder strSource = new StringBuilder(1500);
				for (Pair<String, String> source : m_vSources) {
					strSource.append(source.getValue());
				}				
				m_program = m_context.createProgram(strSource.toString())    //load kernel code from the aggregated source
						.build(strBuild.toString());   //build program for selected device
				
				createAllKernels();

			}
			catch (Exception ex) {
				Rvlog.logger.error("Compile failed. " + ex.getMessage() + "\r\n" + ex.getStackTrace());
			}
			
		} else {
			Rvlog.logger.error("Nothing to compile! Call appendSourceCode at least once.");
		}
		//no longer needed
		releaseCode();
		
		if (m_program != null)
		{
			m_programName = sProgramName;
			detPreferredWorkGroupSizeMultiple();			
		}
		return m_program;
	}//end compile string
	
	/**
	 * Work-group limits can only be queried once the program is built for this device.
	 */
	private void detPreferredWorkGroupSizeMultiple() {
		// query information for setup, created after the program has been built!
		for (int i = 0; i < m_infoKernels.size(); i++) {
			m_infoKernels.get(i).detLimits(m_device);
		}				
	}

	/**
	 * The build's kernels come back keyed by name. scanKernels then matches them to parsed
	 * declarations.
	 */
	private List<RvKernel> createAllKernels() {
		releaseKernels();//first make sure duplicates are not made

		//create all the kernels automatically
		m_kernelsToFind = m_program.createCLKernels();
		scanKernels();
		return m_infoKernels;
	}
	//checks to see that all kernels were found
	private int scanKernels() {
		for (int f = 0; m_kernelsToFind.size() > 0 && f < m_vSources.size(); ++f) {
			parseCode(m_vSources.get(f).getKey(), m_vSources.get(f).getValue());
		}
		
		if (m_kernelsToFind.size() > 0) {//none should be left over if successful 
			Rvlog.logger.error("Error: %d kernels were not found by parser:", m_kernelsToFind.size());
			return 1;
		}

		//all kernels have been found, the m_infoKernels list can now be used
	    for (int i = 0; i < m_infoKernels.size(); ++i) {
			Rvlog.logger.debug("Kernel[" + i + "]: " + m_infoKernels.get(i).toString());	
	    }
	    Rvlog.logger.debug("---------------------------------");

		return 0;
	}
	
	//removes comments from the file
	private void removeComments()
	{
		if (m_vSources.isEmpty()) return;

		//remove for each input source file
		for (int f = 0; f < m_vSources.size(); ++f) {
			m_vSources.set(f, removeComments(m_vSources.get(f)));
		}
	}

	private Pair<String, String> removeComments(Pair<String, String> hFile)
	{
		return new Pair(hFile.getKey(), removeComments(hFile.getValue()));
	}

	/**
	 * Strips comments with a small state machine before the sources are joined and built. iComment
	 * is 0 in code, 1 in a line comment, 2 in a block comment and 3 in a skipped #ifdef block.
	 * Characters are copied only in state 0.
	 */
	private String removeComments(String sInput) {
		StringBuilder sOutput = new StringBuilder(sInput.length());

		int iComment = 0;//0 no comment, 1 is after //, 2 is after /* , 3 is inside an #ifdef block whose flag is not defined
		int iDepth = 0;//depth for recursion
		int bStarting = 0;//set after a '/'
		int bEnding = 0;//indicates *
		int iLength = 0;//size of current line
		char cCur;
		for (int i = 0; i < sInput.length(); i++) {
			cCur = sInput.charAt(i);

			switch (cCur) {
			case '/': {
				// A '/' right after a '/' opens a line comment. The first '/' was already copied,
				// so it is cut back off the output.
				if (bStarting > 0 && iComment == 0) {
					bStarting = 0;
					iComment = 1;

					//remove the last '/' put in place
					sOutput.setLength(sOutput.length() - 1);
				} else if (iComment == 2 && bEnding == 2) {
					// A '/' right after '*' inside a block comment closes it. The continue keeps
					// that '/' out of the output.
					bEnding = 0;
					iComment = 0;
					continue;
				} else {
					bStarting = 1;
				}
				break;
			}
			case '*': {
				// A '*' right after '/' opens a block comment, with the same cut-back. Inside a
				// block comment a '*' only arms bEnding for a following '/'.
				if (iComment == 0 && bStarting > 0) {
					bStarting = 0;
					iComment = 2;

					//remove the last '/' put in place
					sOutput.setLength(sOutput.length() - 1);
				} else if (iComment == 2) {
					bEnding = 2;
				}
				break;
			}
			// The space is written even inside a comment. The tab or CR is then added only outside
			// one, so code text "\t" comes out as " \t".
			case '\t':
			case '\r': {
				//extra space in front of tabs and carriage returns
				sOutput.append(' ');
				break;
			}
			case '\n': {
				// A newline ends a line comment. iLength also counts the '/' that was cut back, so
				// a line holding only a comment reaches 1 and its newline becomes a space: "//
				// a\nb" gives " b", while "y = 2; // a\n" keeps "y = 2; \n". Newlines inside block
				// comments are dropped.
				if (iComment == 1) {
					iComment = 0;

					//put back the newline
					if (iLength <= 1)cCur = ' ';
				}
				iLength = 0;
			}//break omitted!
			default: {
				// Any other character cancels a pending '/' or '*', so "a / b" and "a * b" stay
				// plain text.
				bStarting = 0;
				bEnding = 0;
				break;
			}
			case '#': {
				// A '#' inside a line or block comment is dropped. In a skipped #ifdef block
				// (state 3) it is still written, together with the ifdef or endif word.
				if (iComment > 0 && iComment < 3)continue;

				sOutput.append(cCur);

				// i += 6 passes "ifdef" and the one separator after it. getNextWord then reads the
				// flag name. Only a name found in m_vDefines keeps the block, and the #ifdef line
				// itself still reaches the OpenCL compiler.
				if (sInput.substring(i + 1, i + 6).equals("ifdef")) {
					i += 6;
					sOutput.append("ifdef ");

					if (iComment == 0) {
						//if the define is missing -> skip the next block
						Pair<Integer, String> hPair = getNextWord(i, sInput);
						String sWord = hPair.getValue();
						i = hPair.getKey() - 1;

						sOutput.append(sWord);
						int iFound = 0;
						for (Pair<String, String> hFlag : m_vDefines) {
							if (hFlag.getKey().equals(sWord)) {
								++iFound;
								break;
							}
						}

						//found none, ignore the rest of the block
						if (iFound == 0) {
							iComment = 3;
							sOutput.append('\n');
						}
					} 
					//nested #ifdef inside a skipped block
					else if (iComment == 3) {
						// Counts #ifdef lines nested in a skipped block, so that only the matching
						// #endif returns to state 0.
						++iDepth;
					}
					continue;
				} else if (sInput.substring(i + 1, i + 6).equals("endif")) {
					i += 5;
					sOutput.append("endif");

					if (iComment == 3) {
						if (iDepth <= 0) {
							iComment = 0;
						} else {
							--iDepth;
						}
					}
					continue;
				}
				// Any other directive keeps its '#' and the rest of its line is copied as plain
				// text. #ifndef and #else get no special handling.
				continue;
			}
			}

			if (iComment == 0) {
				//put the char in
				sOutput.append(cCur);
				++iLength;
			}
		}
		return sOutput.toString();
	}

	//returns the next word , index index and word read as pair
	public static Pair<Integer, String> getNextWord(int i, String sInput) {
		//skip white space
		int j = i;
		while (j < sInput.length() && sInput.charAt(j) == ' ')++j;

		//store start of word
		int iStart = j;

		//skip to white space again
		while (j < sInput.length() && sInput.charAt(j) != ' ' && sInput.charAt(j) != '\n')++j;

		return new Pair(j, sInput.substring(iStart, j));
	}

	//checks if the next word is the expected one or not
	public static boolean isNextWord(String sInput, int i, String sWord) {
		if (i > sInput.length() - sWord.length()) return false;
		return sInput.substring(i, i + sWord.length()).equals(sWord);
	}

	/**
	 * Scans comment-stripped source for #include lines and kernel declarations. Each declaration
	 * becomes an RvKernel, but only if parseArgs accepts it against the kernels the build
	 * produced.
	 */
	public void parseCode(String sFileName, String sInput) {
		String sFunctionName = "";

		// no whitespace required after command
		int iLen = sInput.length();
		char cCur;
		for (int i = 0; i < iLen; i++) {
			cCur = sInput.charAt(i);

			switch (cCur) {
			case '#': {
				++i;

				if (isNextWord(sInput, i, "include")) {
					// i += 8 passes "include" plus one separator character.
					i += 8;
					int j = i;

					//get word after keyword
					Pair<Integer, String> hPair = getNextWord(i, sInput);
					String sFilename = hPair.getValue();
					i = hPair.getKey() - 1;

					//skip to whitespace again
					while (j < sInput.length() && sInput.charAt(j) != ' ')++j;

					//remove '"' or '<' or '>'
					sFilename = sFilename.replaceAll("['\"<>]+", "");
					//check if this file has been added already
					int iFound = 0;
					for (Pair<String, String> source : m_vSources) {
						if (source.getKey().equals(sFilename)) {
							++iFound;
							break;
						}
					}

					//if the file was not found, load it instead and parse that
					if (iFound == 0) {
						// An include not yet in m_vSources is read from gpu/demolition and
						// appended. Names are compared after quotes and angle brackets are
						// stripped. scanKernels re-reads the list size on every pass, so appended
						// files get parsed as well.
						String sCode = readSourceDemol(sFilename);
						if (sCode != null) {
							m_vSources.add(new Pair(sFilename, sCode));
						}
					}
				} else if (isNextWord(sInput, i, "define")) {
					// i += 7 passes "define" plus one separator. The macro name is then skipped
					// without being recorded.
					i += 7;

					//get word after keyword
					Pair<Integer, String> hPair = getNextWord(i, sInput);

					i = hPair.getKey() - 1;
				}
				break;
			}
			case 'k': {
				//kernel declaration
				if (isNextWord(sInput, i, "kernel")) {
					i += 7;
					int j = i;

					//special loop to handle __attribute__ ((reqd_work_group_size...
					//get function name
					while (j < sInput.length() && sInput.charAt(j) != '(') {

						// A "void" directly after the keyword moves the name start past it. The
						// name then runs up to the first '('. For example, "__kernel void
						// sum(global float* a)" gives the name "sum" and the arguments "global
						// float* a".
						if (sInput.substring(i, i + 4).equals("void")) {
							i += 5;
							j = i;

						} else {
							++j;
						}
					}

					for (; j < sInput.length(); j++) {
						if (sInput.charAt(j) == '(') {
							sFunctionName = sInput.substring(i, j);
							i = j + 1;
							break;
						}
					}

					//get to next ')' and jump to end
					while (j < sInput.length() && sInput.charAt(j) != ')')++j;

					//let's parse?
					if (!sFunctionName.isEmpty()) {
						sFunctionName = sFunctionName.trim();

						//create a kernel from this function
						RvKernel kInfo = new RvKernel(m_queue);

						//parse this function for parameters used
						if (kInfo.parseArgs(sInput.substring(i, j), sFunctionName, m_kernelsToFind)) {
							//add to find information for the program's kernels
							m_infoKernels.add(kInfo);
						}//otherwise it was a dummy that didn't have a correct format!

						//continue from here
						i = j + 1;
						// Cleared so that the next declaration starts with an empty name.
						sFunctionName = "";
					}
				}
				break;
			}
			}
		}
	}

	public RvKernel getKernel(int ind){
		try{
			return m_infoKernels.get(ind);
		} catch (Exception e){
			Rvlog.logger.error("ERROR: getKernel(%d) out of bounds? (0-%d)", ind, m_infoKernels.size()-1);
			return null;
		}
	}
	
	public RvKernel getKernel(String strName){
		for (RvKernel kernel : m_infoKernels){
			if (kernel.getName().equals(strName)){
				return kernel;
			}
		}
		Rvlog.logger.error("ERROR: Kernel '"+strName+ "' not found in program!");
		return null;
	}


	//-------------BUFFER CREATION ----------------//
	
	public class RVBuffException extends Exception {
		RVBuffException(CLException cause) {
			super(cause);
		}
		RVBuffException(String cause) {
			super(cause);
		}
	}
	
	/**
	 * Non-positive sizes are logged and ignored. The count is bookkeeping only and is never read
	 * back from the device.
	 */
	private void allocateBytes(long nBytes) {
		if (nBytes <= 0) {
			Rvlog.logger.error("Negative OCL allocateBytes (" + nBytes + ") = " + RvUtil.readableByteSize(getAllocatedBytes()));
			return;
		}
		m_iAllocatedBytes += nBytes; 
	}
	
	private void freeBytes(long nBytes) {
		if (nBytes <= 0) {
			Rvlog.logger.error("Negative OCL freeBytes (" + nBytes + ") = " + RvUtil.readableByteSize(getAllocatedBytes()));
			return;
		}
		m_iAllocatedBytes -= nBytes;
	}
	
	/**
	 * Creates a typed GPU buffer using the provided flags.
	 * This also adds the buffer to the GPU Memory Context so it can easily be automatically released.
	 * Java doesn't know that an OCL int is 4 bytes, so we correct by multiplying and dividing by 4.
	 * //CL_INT or CL_UINT correspond to the empty sub-class type of the input buffer
	 * @param iWorkSizeJava - The number of java INTS you want for the buffer.
	 * @param typeOCL - The OpenCL type that this buffer will represent.
	 * @param tupleOCL - The number of elements in the tuple. 1 = int, 3 = int3, ...
	 * @param flag - The type or spaces for the OpenCL buffer.
	 * @return Returns the created OCL structure buffer with the desired flags.
	 */
	public RvBuffer<IntBuffer> createIntBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem ... flags) throws RVBuffException {
		// iWorkSizeJava counts OpenCL tuples: the buffer holds iWorkSizeJava×tupleJava ints. For
		// example, if getBytes() is 4 and tupleOCL is 3, each element is 12 bytes, or 3 ints. A
		// tuple size that is not a multiple of 4 bytes returns null rather than throwing.
		int bytesTupleOCL = tupleOCL*typeOCL.getBytes();
		if (bytesTupleOCL % 4 != 0) {
			Rvlog.logger.error(String.format("createIntBuffer int[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 4;//convert to java int
		
		RvBuffer<IntBuffer> out; 
				
		try {
			CLBuffer<IntBuffer> newBuffer = m_context.createIntBuffer(iWorkSizeJava * tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, IntBuffer.class);
		} catch (CLException ex) {
			throw(new RVBuffException(ex));
		}
		allocateBytes(out.getSize());
		return out;
	}
	
	public RvBuffer<ShortBuffer> createShortBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem ... flags) throws RVBuffException {
		// Same sizing as createIntBuffer with 2-byte units. An odd tuple byte size returns null.
		int bytesTupleOCL = tupleOCL*typeOCL.getBytes();
		if (bytesTupleOCL % 2 != 0) {
			Rvlog.logger.error(String.format("createShortBuffer short[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 2;//convert to java short
		
		RvBuffer<ShortBuffer> out; 
				
		try {
			CLBuffer<ShortBuffer> newBuffer = m_context.createShortBuffer(iWorkSizeJava * tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, ShortBuffer.class);
		} catch (CLException ex) {
			throw(new RVBuffException(ex));
		}
		allocateBytes(out.getSize());
		return out;
	}
	
	/**
	 * Creates a typed byte GPU buffer using the provided flags.
	 * This also adds the buffer to the GPU Memory Context so it can easily be automatically released.
	 * The buffer uses little endian byte order if the device does.
	 * @param iWorkSizeJava - The number of OpenCL tuples you want for the buffer.
	 * @param typeOCL - The OpenCL type that this buffer will represent.
	 * @param tupleOCL - The number of elements in the tuple. 1 = uchar, 4 = uchar4, ...
	 * @param flag - The type or spaces for the OpenCL buffer.
	 * @return Returns the created OCL structure buffer with the desired flags.
	 */
	public RvBuffer<ByteBuffer> createByteBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem ... flags) throws RVBuffException {
		// Element stride is tupleOCL×getBytes() bytes. The host buffer is switched to little
		// endian on little-endian devices so that multi-byte puts match the device.
		int bytesTupleOCL = tupleOCL*typeOCL.getBytes();
		RvBuffer<ByteBuffer> out;
		try {
			CLBuffer<ByteBuffer> newBuffer = m_context.createByteBuffer(iWorkSizeJava * bytesTupleOCL, flags);
			if (m_device.isLittleEndian()) {
				newBuffer.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
			}
			out = new RvBuffer<>(newBuffer, bytesTupleOCL, typeOCL, tupleOCL, ByteBuffer.class);
		} catch (CLException ex) {
			throw(new RVBuffException(ex));
		}
		allocateBytes(out.getSize());
		return out;
	}
	
	/**Creates a OCL buffer that represents an array of OpenCL structs of the given size and flag spec */
	public RvBuffer<ByteBuffer> createStructBuffer(int iWorkSizeJava, int bytesPerStruct, CLMemory.Mem ... flags) throws RVBuffException {
		RvBuffer<ByteBuffer> out;
		try {
			// Size is count × bytesPerStruct. For example, 1000 records of STPIXELRECORD (28) take
			// 28000 bytes.
			CLBuffer<ByteBuffer> newBuffer = m_context.createByteBuffer(iWorkSizeJava *bytesPerStruct, flags);
			if (m_device.isLittleEndian()) {
				newBuffer.getBuffer().order(ByteOrder.LITTLE_ENDIAN);
			}
			out = new RvBuffer<>(newBuffer, bytesPerStruct, CLType.CL_STRUCT, 1, ByteBuffer.class);
		} catch (CLException ex) {
			throw(new RVBuffException(ex));
		}
		allocateBytes(out.getSize());
		return out;
	}
	
	public RvBuffer<FloatBuffer> createFloatBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem ... flags) throws RVBuffException {
		int bytesTupleOCL = tupleOCL*typeOCL.getBytes();
		if (bytesTupleOCL % 4 != 0) {
			Rvlog.logger.error(String.format("createFloatBuffer float[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 4;//convert to java float
		
		RvBuffer<FloatBuffer> out; 
				
		try {
			CLBuffer<FloatBuffer> newBuffer = m_context.createFloatBuffer(iWorkSizeJava * tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, FloatBuffer.class);
		} catch (CLException ex) {
			throw(new RVBuffException(ex));
		}
		allocateBytes(out.getSize());
		return out;
	}

	public RvBuffer<DoubleBuffer> createDoubleBuffer(int iWorkSizeJava, CLType typeOCL, int tupleOCL, CLMemory.Mem ... flags) throws RVBuffException {
		// Same sizing with 8-byte units. A tuple not a multiple of 8 bytes returns null.
		int bytesTupleOCL = tupleOCL*typeOCL.getBytes();
		if (bytesTupleOCL % 8 != 0) {
			Rvlog.logger.error(String.format("createDoubleBuffer double[%d] can't evenly fit %s%d's", iWorkSizeJava, typeOCL.getName(), tupleOCL));
			return null;
		}
		int tupleJava = bytesTupleOCL / 8;//convert to java double
		
		RvBuffer<DoubleBuffer> out;
		try {
			CLBuffer<DoubleBuffer> newBuffer = m_context.createDoubleBuffer(iWorkSizeJava * tupleJava, flags);
			out = new RvBuffer<>(newBuffer, tupleJava, typeOCL, tupleOCL, DoubleBuffer.class);
		} catch (CLException ex) {
			throw(new RVBuffException(ex));
		}
		allocateBytes(out.getSize());
		return out;
	}

	//use cInterface.exe to get/change the global GPU profile
	public static int callInterface(String sFlag, String sArg, StringWriter writer){
		String sDir;
		// The tool path is relative to the working directory and differs between development and
		// deployed layouts. sArg may be null.
		if (RvDebug.isDevelopmentEnvironment()) {
			sDir = "..\\lib\\cInterface.exe ";
		} else {
			sDir = ".\\PROGRAMDATA\\JRE\\bin\\cInterface.exe ";
		}
		return RvUtilCommandLine.runCommand(writer, sDir, sFlag, sArg);
	}	
	
	public <B extends Buffer> boolean sendBuffer(RvBuffer<B> buff) {
		final boolean block = true;
		return sendBuffer(buff, block);
	}
	
	public <B extends Buffer> boolean sendBuffer(RvBuffer<B> buff, final boolean bBlock) {		
		if (buff == null) {
			Rvlog.logger.error("RvGPUManager.sendBuffer() provided NULL.");
			return false;
		} else if (buff.getCLBuffer().isWriteOnly()) {
			Rvlog.logger.warn("RvGPUManager.sendBuffer() called on a write-only buffer."); 
		}
		
		try {
			// Rewound so that the host data is read from its start. Write-only buffers only log a
			// warning and are still sent.
			buff.getBuffer().rewind(); //Make sure we are at the start of the buffer.
			m_queue.putWriteBuffer(buff.getCLBuffer(), bBlock);
		} catch (Exception e) {
			Rvlog.logger.error("sendBuffer failed");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}		
	
	public <B extends Buffer> boolean receiveBuffer(RvBuffer<B> buff, final boolean bBlock) {
		if (buff == null) {
			Rvlog.logger.error("RvGPUManager.receiveBuffer() provided NULL.");
			return false;
		} 
		
		try { 
			// Rewound so that the read lands from element 0 onward.
			buff.getBuffer().rewind();
			m_queue.putReadBuffer(buff.getCLBuffer(), bBlock);
		} catch (Exception e) {
			Rvlog.logger.error("receiveBuffer failed");
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
		return true;
	}	

	//true if there is no Quadro profile to check or the global profile is already the optimal one
	private boolean checkQuadroSettingOK() {
		// True when no matching GPU is found, the query fails, or the current profile text already
		// contains the wanted name.
		String sProfile = getQuadroProfile();
		if (sProfile == null) {
			return true; 
		} else {
			return sProfile.contains(QUADRO_PROFILE_NAME);
		}				
	}	

	public boolean restartQuadro() {
		if (m_status != OCL_STATUS.READY) return false;		
		
		if (changeToQuadro()) {
			try {
				restartMySurvey();
			} catch (Exception ex) {
				Rvlog.logger.error("Could not restart Mysurvey.");
			}
			// System.exit ends the process, so after a profile change the caller never regains
			// control.
			System.exit(0);//shutdown
			
			return true;
		} else {
			return false;
		}
	}
	
	//asks if you'd like to change profile to Quadro
	//@return True if profile was changed
	private boolean changeToQuadro() {
		if (checkQuadroSettingOK()) return false;

		int result = JOptionPane.showOptionDialog(null,
				"A nVidia Quadro GPU card was detected and the current global Windows profile may"
						+ "\ncause sub-optimal performance in MySurvey.\n"
						+ "\nWould you like MySurvey to change to the optimal setting now?"
						+ "\n(Restarting MySurvey is required to take effect).",
				"Quadro detected",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, null, null);

		if (result == JOptionPane.YES_OPTION) {

			StringWriter writer = new StringWriter(200);
			int exitCode = callInterface("setGloProf", QUADRO_PROFILE_NAME, writer);
			String sOut = writer.toString();
			if (exitCode != 0) {
				Rvlog.logger.error("callInterface failed:\n" + sOut);
				return false;
			} else {
				Rvlog.logger.debug(sOut);
				// Counts as changed only on a zero exit code and output containing this marker.
				if (sOut.contains("Global profile set:")) {
					return true;
				}
			}
		}
		return false;
	}
	//gets the current global NVIDIA profile
	//returns null if no Quadro device is present or the call failed.
	private String getQuadroProfile() {
		// The external tool is queried only when a GPU name contains the filter string.
		List<CLDevice> quadros = findDevices("Quadro", CLDevice.Type.GPU); 
		if (quadros.isEmpty()) return null;


		StringWriter writer = new StringWriter(200);
		int exitCode = callInterface("getGloProf", null, writer);
		String sOut = writer.toString();
		if (exitCode != 0) {
			Rvlog.logger.error("callInterface failed:\n" + sOut);
			return null;
		} else {
			Rvlog.logger.debug(sOut);
			return sOut;
		} 
	}
	private static void restartMySurvey() throws IOException {
		JOptionPane.showMessageDialog(null, "The global profile has been updated. Please launch MySurvey again.", "Success", JOptionPane.INFORMATION_MESSAGE);
	} 
	/**
	 * Packs every container that has an OCL structure into one read-only buffer. The layout is an
	 * int count followed by each structure's serialized form, written in list order. The boolean
	 * array runs parallel to listCont and tells the caller which containers are in the buffer. The
	 * buffer is built on the host and not uploaded, so the caller must still send it.
	 */
	public static Pair<RvBuffer<ByteBuffer>, boolean[]> createVolParams(List<RegionContainer> listCont) {
		RvGPUManager hGPUManager = RvGPUManager.getInstance();
		if (!hGPUManager.isReady()) {
			return null;
		}

		if (RvUtil.isNullOrEmpty(listCont)) return null;
		
		// -- Retrieve relevant volumes --
		boolean[] retainedConts = new boolean[listCont.size()];
		int nbRetained = 0;
		for (int i=0; i<listCont.size(); i++) {
			RegionContainer cont = listCont.get(i);
			RvDEItem structOCL = cont.getStructureOCL();
			if (structOCL == null) {
				Rvlog.logger.error("Container doesn't have any structure OCL!");
			} else {
				retainedConts[i] = true;	
				nbRetained++;
			}
		}
		
		if (nbRetained == 0) return null;

		// Get the number of volumes and the serialized length
		int lenTot = 1;
		int numVols = 0;
		for (int i=0; i<listCont.size(); i++) {
			if (retainedConts[i]) {
				RegionContainer cont = listCont.get(i);
				lenTot	+= (cont.getStructureOCL().getSizeInnerOCL() + 3);	
				numVols++;
			} 
		}
		
		RvBuffer<ByteBuffer> rvbVolParams = null;
		try {
			// putInt and the serializers follow the buffer's byte order, which createByteBuffer
			// sets to little endian on little-endian devices.
			rvbVolParams = hGPUManager.createByteBuffer(lenTot, CLType.CL_UCHAR, 4, CLMemory.Mem.READ_ONLY);
			ByteBuffer buff = rvbVolParams.getBuffer();
			
			// At index 0, write the number of bounding volumes
			buff.putInt(numVols); 
			
			// At index 1, write the volumes themselves 
			for (int i=0; i<listCont.size(); i++) {
				if (retainedConts[i]) {
					RegionContainer cont = listCont.get(i);
					if (cont.getStructureOCL().serializeToOCL(buff) < 0) {
						Rvlog.logger.error("serializetoOCL failed.");
						hGPUManager.releaseBuffer(rvbVolParams);
						// The partly filled buffer is released here so that the allocation count
						// stays balanced.
						return null;
					}
				}
			}
			// Rewound so that a following upload reads from byte 0.
			buff.rewind();
		} catch (Exception ex) {
			Rvlog.logger.error("createVolParams failed: " + ex.getMessage() + "\n" + ex.getStackTrace());
			
			hGPUManager.releaseBuffer(rvbVolParams);
			return null;
		}
		return new Pair<RvBuffer<ByteBuffer>, boolean[]>(rvbVolParams, retainedConts);
	}

	//wrapper just for consistency
	public CLCommandQueue finish(){
		// Blocks until every queued command, including non-blocking sends, has completed.
		return m_queue.finish();
	}

	/**
	 * Returns true if GPUManager is successfully occupied, False if already occupied.
	 * Check to make sure the GPU is free to receive another command.
	 * @return True only if the GPU was free and has been occupied.
	 */
	public boolean setBusyIfNot() {	
		// Atomic test-and-set. Only the caller that gets true may use the GPU, and it must call
		// freeBusy afterwards. Other methods here do not check this flag.
		return m_bGPUBusy.compareAndSet(false, true);  
	}
	
	//did setBusy and then it was still busy?
	public boolean isBusy() {
		return m_bGPUBusy.get();		
	}
	public void freeBusy() {
		m_bGPUBusy.set(false);
	}
	
	/**
	 * Creates a Model View Projection or Transformation Matrix for the GPU to use.
	 * These matricies convert coordinates between screen space and model space.
	 * @param tMatrix - The matrix to convert.
	 */
	public RvBuffer<DoubleBuffer> createMatrixBuffer(Matrices.Mat4d tMatrix) throws RvGPUManager.RVBuffException {
		
		final int mtxLen = 16;
		RvBuffer<DoubleBuffer> rvbMtx = 
				this.createDoubleBuffer(mtxLen, CLType.CL_DOUBLE, 1, CLMemory.Mem.READ_ONLY);
		overwriteMatrixBuffer(rvbMtx, tMatrix);
		return rvbMtx;		
	}
	/**
	 * Creates a Model View Projection or Transformation Matrix for the GPU to use.
	 * These matricies convert coordinates between screen space and model space.
	 * @param tMatrix - The matrix to convert.
	 */
	public RvBuffer<FloatBuffer> createMatrixBuffer(Matrices.Mat4f tMatrix) throws RvGPUManager.RVBuffException {
		
		final int mtxLen = 16;
		RvBuffer<FloatBuffer> rvbMtx = 
				this.createFloatBuffer(mtxLen, CLType.CL_FLOAT, 1, CLMemory.Mem.READ_ONLY);
		overwriteMatrixBuffer(rvbMtx, tMatrix);
		return rvbMtx;		
	}
	
	public void overwriteMatrixBuffer(RvBuffer<DoubleBuffer> rvbMtx, Matrices.Mat4d tMatrix) {
		DoubleBuffer buffMtx = rvbMtx.getBuffer();
		buffMtx.rewind(); 
		serializeMatrix(buffMtx, tMatrix);
	}
	public void overwriteMatrixBuffer(RvBuffer<FloatBuffer> rvbMtx, Matrices.Mat4f tMatrix) {
		FloatBuffer buffMtx = rvbMtx.getBuffer();
		buffMtx.rewind(); 
		serializeMatrix(buffMtx, tMatrix);
	}
	/**
	 * Writes 16 values row by row from the current position: (0,0), (0,1) … (3,3). A null matrix
	 * writes the identity.
	 */
	public static void serializeMatrix(DoubleBuffer buffMtx, Matrices.Mat4d mtx) {
		if (mtx == null) mtx = RvMatrixTransformation.getIdentity4dByRef();
		for (int iRow=0; iRow<4; iRow++) {
			for (int iCol=0; iCol<4; iCol++) {
				buffMtx.put(mtx.getElement(iRow, iCol));
			}
		}
	}
	public static void serializeMatrix(FloatBuffer buffMtx, Matrices.Mat4f mtx) {
		if (mtx == null) mtx = RvMatrixTransformation.getIdentity4fByRef();
		for (int iRow=0; iRow<4; iRow++) {
			for (int iCol=0; iCol<4; iCol++) {
				buffMtx.put(mtx.getElement(iRow, iCol));
			}
		}
	}
	
	public RvBuffer<DoubleBuffer> uploadMatrixBuffer(Matrices.Mat4d tMatrix) throws RvGPUManager.RVBuffException {
		RvBuffer<DoubleBuffer> rvbMtx = createMatrixBuffer(tMatrix);
		// A non-blocking send: the host buffer must stay unchanged until the queue is finished.
		if (!this.sendBuffer(rvbMtx, false))
			return null;
		return rvbMtx;
	}
	public RvBuffer<FloatBuffer> uploadMatrixBuffer(Matrices.Mat4f tMatrix) throws RvGPUManager.RVBuffException {
		RvBuffer<FloatBuffer> rvbMtx = createMatrixBuffer(tMatrix);
		if (!this.sendBuffer(rvbMtx, false))
			return null;
		return rvbMtx;
	}
	
	/**
	 * Creates an OpenCL color pixel array based on the input image.
	 * If the images are the same size this function can convert between the two formats basically instantly.
	 * datatype is compatible with OpenCL's type. sizeof(type) == sizeof(TypeOCL)
	 * @param srcDepth The image that contains the depth input.
	 * @param flag The GPU memory flags to assign to the buffer.
	 * @return RvBuffer<IntBuffer> The newly created GPU buffer.
	 */
	public RvBuffer<IntBuffer> createImageBuffer(BufferedImage srcDepth, CLMemory.Mem flag) throws RVBuffException {
		// Only int-ARGB images are accepted, one int per pixel, so a uchar4 tuple is exactly one
		// Java int. The pixels are sent without blocking.
		if (srcDepth == null || !RvUtilImage.isOpenCLFormat(srcDepth)) {
			throw(new RVBuffException("The provided BufferedImage must be an int ARGB format! Use RvUtilImage.convertToARGB()."));
		}		
		RvBuffer<IntBuffer> rvbSrcDepth = null;
		int globalWorkSize = srcDepth.getWidth() * srcDepth.getHeight();
		rvbSrcDepth = this.createIntBuffer(globalWorkSize, CLType.CL_UCHAR, 4, flag);
		
		// Copy the image pixels into the buffer and send it off
		DataBufferInt dataBuffInt = (DataBufferInt) srcDepth.getRaster().getDataBuffer();
		try {
			rvbSrcDepth.write(dataBuffInt.getData());
		} catch (Exception ex) {
			Rvlog.logger.error("createImageBuffer write failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
			return releaseBuffer(rvbSrcDepth);
		}
		if (!this.sendBuffer(rvbSrcDepth, false)) return null;
		
		return rvbSrcDepth;
	}
	
	/**
	 * Creates an OpenCL color pixel array based on the input image.
	 * If the images are the same size this function can convert between the two formats basically instantly.
	 * datatype is compatible with OpenCL's type. sizeof(type) == sizeof(TypeOCL)
	 * @param srcDepth The image that contains the depth input.
	 * @param flags The GPU memory flags to assign to the buffer.
	 * @return RvBuffer<IntBuffer> The newly created GPU buffer.
	 */
	public RvBuffer<IntBuffer> uploadImageBuffer(BufferedImage srcDepth, CLMemory.Mem flags) throws RvGPUManager.RVBuffException {
		RvBuffer<IntBuffer> rvbSrcDepth = createImageBuffer(srcDepth, flags);
		if (!this.sendBuffer(rvbSrcDepth, false))
			return null;
		return rvbSrcDepth;
	}
	
	/**
	 * Copies the GPU values in the buffer out onto the image.
	 * This function will not resize the image though if the sizes are different.
	 * @param destImage The 32bit ARGB image that will be loaded onto.
	 * @param rvbImage The GPU image buffer to pull the information from.
	 * @return Returns the filled destImage when done. Otherwise it returns null if no changes were made.
	 */
	public BufferedImage downloadImageBuffer(BufferedImage destImage, RvBuffer<IntBuffer> rvbImage) throws RVBuffException {
		if (destImage == null || !RvUtilImage.isOpenCLFormat(destImage)) {
			throw(new RVBuffException("The provided BufferedImage must be in the proper OCL format! " + (destImage == null ? "NULL" : destImage.getType())));
		}
		int imageSize = destImage.getWidth()*destImage.getHeight();
		int buffSize = rvbImage.capacity();
		if (imageSize != buffSize) Rvlog.logger.debug("downloadImageBuffer size mismatch " + imageSize + ", " + buffSize);
		
		// Get the GPU images
		if (!this.receiveBuffer(rvbImage, true)) return null;
		
		IntBuffer buffGPU = rvbImage.getBuffer();
		buffGPU.rewind();
		DataBufferInt destBuffImage = (DataBufferInt)destImage.getRaster().getDataBuffer();
		// Copies only the overlap of both sizes. A size mismatch is only logged.
		int canvasSize = Math.min(imageSize, buffSize);
		for (int i=0; i<canvasSize; i++) {
			destBuffImage.setElem(i, buffGPU.get());
		}
		return destImage;
	}
	
	/**
	 * Copies the GPU values in the buffer out onto a new image of the given size.
	 * @param rvbImage The GPU image buffer to pull the information from.
	 * @param w The width of the new 32bit ARGB image.
	 * @param h The height of the new 32bit ARGB image.
	 * @return Returns the filled image when done. Otherwise it returns null if no changes were made.
	 */
	public BufferedImage downloadImageBuffer(RvBuffer<IntBuffer> rvbImage, int w, int h) throws RVBuffException {
		BufferedImage destImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		return downloadImageBuffer(destImage, rvbImage);
	}

	/**
	 * Writes 12 bytes in the buffer's byte order and returns the buffer for chaining.
	 */
	public static ByteBuffer putFloat3(ByteBuffer buffer, Tuple3f point) {
		return buffer.putFloat(point.x).putFloat(point.y).putFloat(point.z);
	}




	
}//end class
