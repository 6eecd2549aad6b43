/*
 * Holds one set of rendering performance choices (point-cloud depth buffer quality, image quality,
 * mouse-event deferral and two mipmap limits) and moves them between the global graphics settings,
 * a performance.conf file and two static snapshots. init() captures the live settings as both the
 * starting and the user snapshot, reads the file into the user one, lowers the static quality caps
 * according to the JVM heap ceiling, then applies the user one. The quality getters clamp each
 * stored value to its cap, so apply() never pushes a level above what memory allows. A static lock
 * stops apply() from touching the settings while it is set.
 */
package preferences;

import gpu.computing.RvGPUManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import pov.panoramic.PanoramicPovBranchGroup;

import rv3D.NotNull;

import settings.RvGraphicalSettings;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvPanel;

public class PerformanceRepresentation {
	// Memory thresholds (in GB of Java RAM) used to limit the available qualities
	public enum PerfQualities{
		VERYLOW(1f),
		LOW(1.3f),
		MEDIUM(2.5f),
		HIGH(3.5f),
		ULTRA(8f)
		;

		private float m_fGB;
		private PerfQualities(float fGB) {
			m_fGB = fGB;
		}
		public float getMemGB() {
			return m_fGB;
		}
	};

	private static final String PARAM_SEPARATOR = "::";
	private static final String DEFER_MOUSE_EVENTS = "DEFER MOUSE EVENTS";
	private static final String IMAGE_QUALITY = "IMAGE QUALITY";
	private static final String MIPMAP_LIMIT = "MIPMAP LIMIT";
	private static final String MIPMAP_LIMIT_UHD = "MIPMAP LIMIT UHD";
	private static final String POINT_CLOUD_QUALITY = "POINT CLOUD QUALITY";
 
	// Point Cloud
	 public final static QualityDB DEFAULT_DB_QUALITY = QualityDB.MEDIUM;
	/**Represents the desired depth buffer quality that the user wants **/
	@NotNull
	private QualityDB m_eQualityDB = DEFAULT_DB_QUALITY;
	/**
	 * Cap lowered by determine(); getQualityDB() returns this cap whenever the stored preference
	 * is better than it.
	 */
	public static QualityDB s_iMaxPcQuality = QualityDB.HIGH;

	/**	Represents the desired image quality that the user wants **/
	private Quality m_eImgQuality = Quality.VERY_LOW; //default
	public static Quality s_iMaxImgQuality = Quality.MEDIUM;
	
	private static Quality s_iMaxOctreeQuality = Quality.MEDIUM;
	/**
	 * Taken from the cap when the instance is built; neither set() nor read() assigns it, so it
	 * keeps that value afterwards.
	 */
	private Quality m_eOctreeQuality = s_iMaxOctreeQuality; // we start at max option
	
	public QualityDB getQualityDB(){
		return (m_eQualityDB.isBetterThan(s_iMaxPcQuality)) ? s_iMaxPcQuality : m_eQualityDB;
	}
	
	public Quality imgQuality(){
		// Example: with the cap lowered to LOW, a stored MEDIUM yields LOW, while a stored
		// VERY_LOW is returned unchanged.
		return (m_eImgQuality .isBetterThan(s_iMaxImgQuality)) ? s_iMaxImgQuality: m_eImgQuality;
	}
	
	public Quality getOctreeQuality() {
		return (m_eOctreeQuality.isBetterThan(s_iMaxOctreeQuality)) ? s_iMaxOctreeQuality : m_eOctreeQuality;
	}
	
	private static boolean s_canDisplay3DView = true;
	public static boolean canDisplay3DPanel() {
		return s_canDisplay3DView;
	}
	
	private static boolean s_canDisplaySecondPov = true;
	public static boolean canDisplaySecondPovView() {
		return s_canDisplaySecondPov;
	}

	 /**
	  * These initializers read the live mipmap limits, but every constructor then overwrites them
	  * through set().
	  */
	 public int m_mipmapLimit = PanoramicPovBranchGroup.getMipmapLimit(false);
	 public int m_mipmapLimitUHD = PanoramicPovBranchGroup.getMipmapLimit(true);
	 
	public boolean m_deferMouseEvents = false;

	private static PerformanceRepresentation s_startingRep;
	private static PerformanceRepresentation s_userRep;

	/**
	 * While true, apply() leaves the global settings untouched.
	 */
	private final static AtomicBoolean s_locked = new AtomicBoolean(false);

	public PerformanceRepresentation() {
		this.set(getCurrentClone());
	}
	
	public PerformanceRepresentation(QualityDB pcQuality, Quality imgQuality, boolean deferMouseEvents, int mipmapLimit, int mipmapLimitUHD) {
		set(pcQuality, imgQuality, deferMouseEvents, mipmapLimit, mipmapLimitUHD);
	}
	
	public PerformanceRepresentation(PerformanceRepresentation startingRep) {
		this.set(startingRep);
	}

	public final void set(QualityDB pcQuality, Quality imgQuality, boolean deferMouseEvents, int mipmapLimit, int mipmapLimitUHD) {
		m_eQualityDB = pcQuality;
		m_eImgQuality = imgQuality;
		m_deferMouseEvents = deferMouseEvents;
		m_mipmapLimit = mipmapLimit;
		m_mipmapLimitUHD = mipmapLimitUHD;
	}

	/**
	 * Copies only the five persisted fields; the octree quality is not copied.
	 */
	public final void set(PerformanceRepresentation currentRep) {
		set(
				currentRep.m_eQualityDB, 
				currentRep.m_eImgQuality, 
				currentRep.m_deferMouseEvents, 
				currentRep.m_mipmapLimit, 
				currentRep.m_mipmapLimitUHD);
	}

	/**
	 * Equality covers the same five fields that set() copies and ignores octree quality.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PerformanceRepresentation) {
			PerformanceRepresentation other = (PerformanceRepresentation) obj;
			if(this.m_eImgQuality == other.m_eImgQuality &&
					m_eQualityDB == other.m_eQualityDB &&
					m_deferMouseEvents == other.m_deferMouseEvents &&
					m_mipmapLimit ==  other.m_mipmapLimit &&
					m_mipmapLimitUHD == other.m_mipmapLimitUHD ) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/** Switch back to the user's choices **/
	public static PerformanceRepresentation returnToUserValues() {
		// Before init() has created the user snapshot this changes nothing; the returned copy then
		// just mirrors the current settings, as it also does when the lock blocks apply().
		if(s_userRep != null)
			s_userRep.apply(false);

		return getCurrentClone();
	}

	/** Switch back to the software's starting perf representation values **/
	public static PerformanceRepresentation returnToStartingValues() {
		if(s_startingRep != null)
			s_startingRep.apply(false);

		return getCurrentClone();
	}
	

	public static void init() {
		init(null);
	}

	/**
	 * Order matters: both snapshots must exist before the file is read into s_userRep, and
	 * determine() must lower the caps before apply() pushes the clamped values.
	 */
	public static void init(Path settingsPath) {
		s_startingRep = getCurrentClone();
		s_userRep = getCurrentClone();
		readSettingsFile(settingsPath);

		PerformanceRepresentation.determine();
		if(!PerformanceRepresentation.isLocked())
			s_userRep.apply(false);
	}

	/**
	 * Returns false for a null path or a read or parse failure, and true when the file is absent.
	 * A bad number in a mipmap line stops reading, but lines already read stay in s_userRep.
	 */
	protected static boolean readSettingsFile(Path settingsPath) {
		if(settingsPath == null)
			return false;

		Path perfSettingPath = settingsPath.resolve("performance.conf");
		File perfSettingsFile = perfSettingPath.toFile(); 
		if(perfSettingsFile.exists()) {
			try(Scanner scan = new Scanner(perfSettingsFile);	){
				while(scan.hasNextLine()) {
					s_userRep.read(scan.nextLine());
				}
			} catch (FileNotFoundException |NumberFormatException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
				return false;
			}
		}
		return true;

	}

	/**
	 * Each lower tier runs after the higher ones and overrides their caps. Example: a 2.0 GB heap
	 * is below 3.5 and 2.5 but not 1.3, so the point-cloud cap becomes MEDIUM, the octree cap
	 * VERY_LOW, the 3D and second POV views are disabled, the image cap keeps its current value,
	 * and IS_HIGHPERF is false.
	 */
	protected static void determine(){
		float fGBRAM = getJavaGBRAM();
		float minMemforHighPerf = PerfQualities.HIGH.getMemGB();
		
		Rvlog.logger.info("Maximum available RAM for Java : "+(new DecimalFormat("#.#").format(fGBRAM) + " Gb ("+(long) (fGBRAM * 1024*1024*1024) + " bytes)"));

		if(fGBRAM < minMemforHighPerf) {  
			Rvlog.logger.info("System has less than " + String.format("%.1f", PerfQualities.HIGH.getMemGB())+"Gb RAM available, downsizing all depth buffers");
			s_iMaxPcQuality = QualityDB.HIGH;
			Rvlog.logger.info("We'll disable the octree");
			s_iMaxOctreeQuality = Quality.VERY_LOW;
		}
		if(fGBRAM < PerfQualities.MEDIUM.getMemGB()) {
			Rvlog.logger.info("System has less than 2.5G RAM available, downsizing them more !");
			s_iMaxPcQuality = QualityDB.MEDIUM;
			Rvlog.logger.info("Also, we'll disable 3D view");
			s_canDisplay3DView = false;
			Rvlog.logger.info("Also, we'll disable the second POV view");
			s_canDisplaySecondPov = false;
		}
		
		if(fGBRAM < PerfQualities.LOW.getMemGB()) {
			Rvlog.logger.info("System has less than 1.5G RAM: Scan Mipmapping disabled");
			s_iMaxImgQuality= Quality.LOW;
		}
		if(fGBRAM < PerfQualities.VERYLOW.getMemGB()) {
			Rvlog.logger.info("System has less than 1G RAM: UHD Mipmapping disabled");
			s_iMaxImgQuality= Quality.VERY_LOW;
		}
		
		RvGraphicalSettings.IS_HIGHPERF = fGBRAM >= minMemforHighPerf; 
	}
	
	/**
	 * The float cast happens before the division, so fractions survive: a ceiling of 1.5 × 2^30
	 * bytes gives 1.5.
	 */
	public static float getJavaGBRAM() { 
		return (float) Runtime.getRuntime().maxMemory() / (1024 * 1024 * 1024);
	}
	
	public static int getNumCPUs() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static float getOCLRAM() {
		return RvGPUManager.getInstance().getGBofRAM();
	}
	
	public static long getOCLFreq()  {
		return RvGPUManager.getInstance().getMaxClockFrequency();
	}
	
	public static long getOCLUnits() {
		return RvGPUManager.getInstance().getMaxComputeUnits();
	}

	/** Returns a new PerformanceRepresentation built from the current settings **/
	public static PerformanceRepresentation getCurrentClone() {
		QualityDB eDepthBuff; //constrain that may override the local pref (DB == Depth Buffer)
		
		eDepthBuff = RvGraphicalSettings.getQualityDB();

		Quality eImg = Quality.VERY_LOW; //constrain that may override the local pref 

		// Inverse of apply(): optimized rendering and UHD mipmapping give LOW, plus mipmapping
		// gives MEDIUM; anything else is VERY_LOW.
		if(RvGraphicalSettings.SETTING_OPTIMIZE_RENDERING && RvGraphicalSettings.SETTING_MIPMAPPING_UHD) {
			if(RvGraphicalSettings.SETTING_MIPMAPPING) 
				eImg = Quality.MEDIUM;
			else
				eImg = Quality.LOW;
		}
			

		// The mipmap limits and the deferral flag are read from their owners, not from
		// RvGraphicalSettings.
		int mipmapLimit = PanoramicPovBranchGroup.getMipmapLimit(false);
		int mipmapLimitUHD = PanoramicPovBranchGroup.getMipmapLimit(true);
		boolean defer = RvPanel.optimizeMouseActions;
		
		
		return new PerformanceRepresentation(eDepthBuff, eImg, defer, mipmapLimit, mipmapLimitUHD);
	}

	/**
	 * Maps the clamped image quality onto four flags: LOW or better turns on UHD mipmapping and
	 * optimized rendering, and MEDIUM or better also turns on mipmapping and full-resolution
	 * loading.
	 */
	public void apply(boolean userAction) {
		if(isLocked()) {
			Rvlog.logger.warn("tried to apply a perf rep while locked (probably quick stroll mode)");
		} else {
			Quality ePhoto = imgQuality();

			RvGraphicalSettings.SETTING_MIPMAPPING_UHD = RvGraphicalSettings.SETTING_OPTIMIZE_RENDERING = ePhoto.isEqualOrBetterThan(Quality.LOW);
			RvGraphicalSettings.SETTING_LOAD_FULLRESO = RvGraphicalSettings.SETTING_MIPMAPPING = ePhoto.isEqualOrBetterThan(Quality.MEDIUM);
			
			RvGraphicalSettings.setQualityDB(getQualityDB());
			
			PanoramicPovBranchGroup.setMipmapLimit(false, m_mipmapLimit);
			PanoramicPovBranchGroup.setMipmapLimit(true, m_mipmapLimitUHD);
		}

		// This still runs when the lock is set, and then it records the unchanged settings. It
		// needs init() to have created s_userRep.
		if(userAction)
			s_userRep.set(getCurrentClone());
	}

	/**
	 * Parses a KEY::value line; the key is trimmed and upper-cased, but the value is not. A line
	 * that does not split into exactly two parts is skipped, such as a blank line or "IMAGE
	 * QUALITY::", because split drops trailing empty strings. Unknown keys are ignored, and the
	 * enum cases pass a default to RvUtil.valueOf.
	 */
	void read(String line) {
		String[] split = line.split(PARAM_SEPARATOR);

		if(split.length != 2) //Skip line if the settings are invalid format
			return;

		String value = split[1];
		switch(split[0].trim().toUpperCase()) {
			case POINT_CLOUD_QUALITY:
				m_eQualityDB = RvUtil.valueOf(QualityDB.class, value, DEFAULT_DB_QUALITY);
				break;

			case MIPMAP_LIMIT:
				// Integer.parseInt does not accept surrounding spaces, so "MIPMAP LIMIT:: 4"
				// throws a NumberFormatException, which readSettingsFile catches.
				m_mipmapLimit = Integer.parseInt(value);
				break;

			case MIPMAP_LIMIT_UHD:
				m_mipmapLimitUHD = Integer.parseInt(value);
				break;

			case IMAGE_QUALITY:
				m_eImgQuality = RvUtil.valueOf(Quality.class, value, Quality.VERY_LOW);
				break;

			case DEFER_MOUSE_EVENTS:
				m_deferMouseEvents = Boolean.parseBoolean(value);
				break;
		}
	}

	/**
	 * Writes only values that differ from the starting snapshot, so read() puts back just the
	 * user's changes over the live defaults; with no starting snapshot, every value is written.
	 * The output is a date line, then quality and deferral lines, a blank line, then mipmap lines.
	 */
	void write(@NotNull PrintWriter writer) {
		writer.println("values saved on "+(new SimpleDateFormat().format(new Date())));
		
		boolean bhasStart = s_startingRep == null;
		
		if(bhasStart || s_startingRep.m_eQualityDB != m_eQualityDB)
			writer.println(POINT_CLOUD_QUALITY+PARAM_SEPARATOR + m_eQualityDB.name());
		if(bhasStart || s_startingRep.m_eImgQuality != m_eImgQuality)
			writer.println(IMAGE_QUALITY + PARAM_SEPARATOR + m_eImgQuality);
		if(bhasStart || s_startingRep.m_deferMouseEvents != m_deferMouseEvents)
			writer.println(DEFER_MOUSE_EVENTS + PARAM_SEPARATOR + m_deferMouseEvents);
		writer.println("");
		//	    Mipmapping (Images)
		if(bhasStart || s_startingRep.m_mipmapLimit != m_mipmapLimit)
			writer.println(MIPMAP_LIMIT+PARAM_SEPARATOR + m_mipmapLimit);
		if(bhasStart || s_startingRep.m_mipmapLimitUHD != m_mipmapLimitUHD)
			writer.println(MIPMAP_LIMIT_UHD+PARAM_SEPARATOR + m_mipmapLimitUHD);
	}

	public static boolean isLocked() {
		return s_locked.get();
	}
	public static void unlock() {
		s_locked.set(false);
	}
	public static void lock() {
		s_locked.set(true);
	}
}
