/*
 * Keeps the product name, version string, build date and build details as static values. They
 * start as built-in defaults. Either initialize(Manifest) or the Properties overloads overwrite
 * them, and the getters return whatever was set last.
 */
package license;

import io.util.RvUtilFormat;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class MySurvey_versionInfo {

	/**
	 * Relative path PROGRAMDATA/LAUNCH plus the text extension.
	 */
	public static final String FILE_LAUNCH = "LAUNCH"
	         + RvUtilFormat.EXT_TEXT.getDotExt();
	      public static final String PROGRAM_DATA = "PROGRAMDATA";
	      public static final Path PATH_LAUNCH = Paths.get(PROGRAM_DATA, FILE_LAUNCH);
	
	private static final String m_MySurveyName = "MySurvey";
	private static final String m_MySurveyPlatform = "";
	
	private static String m_MySurveyDate = "12/07/2018"; // date
	private static String m_MySurveyVersion = "1.4.4.X"; // number
	
	/**
	 * Stays null until a manifest with a "build-info" section is read.
	 */
	private static String m_allBuildData;
	final static public boolean USE_REMOTE_ENABLED = true;
	
	/**
	 * Gets the full build info
	 */
	public static String getBuildInfo() {
		return m_allBuildData;
	}
	
	/**
	 * Returns the MySurvey nick name
	 */
	public static String getMySurveyName() {
		return m_MySurveyName;
	}
	
	public static String getMySurveyPlatform() {
		return m_MySurveyPlatform;
	}
	
	
	/**
	 * Returns the date of current build
	 */
	public static String getMySurveyVersionDate() {
		return m_MySurveyDate;
	}
	
	/**
	 * Returns full version number
	 */
	public static String getMySurveyVersion() {
		return m_MySurveyVersion;
	}
	
	/** Private constructor. */
	private MySurvey_versionInfo() {
		
	}

	
	/**
	 * initialisation of MySurvey version with data from the jar manifest
	 * @param manifest manifest whose "build-info" section is read
	 */
	public static void initialize( Manifest manifest)
	{
		System.out.println("MySurvey extracted version numbers :");
		
		// Without that section, the version, date and build data keep their earlier values, and no
		// name is appended because name stays null.
		Attributes attrs = manifest.getEntries().get("build-info");
		String maj_min_rev = "?.?.?";
		String build = "?";
		String name = null;
		if (attrs != null) {
			List<String> allData= new ArrayList<>(attrs.size());
			
			// Every attribute is recorded as "key : val" for getBuildInfo, but only the four keys
			// below also change the version fields.
			for (Map.Entry<Object, Object> attr : attrs.entrySet()) {
				String key = attr.getKey().toString();
				String val = attr.getValue().toString();
				allData.add(key + " : " + val);
				switch (key) {
				case "ms-version":
					maj_min_rev = val;
					break;					
				case "build-number":
					build = val;
					break;
				case "ms-name":
					name = val;
					break;
				case "build-day" :
					m_MySurveyDate = val;
					break;
				default:
					break;
				}

			}
			// Sorting the lines lexicographically gives a stable order regardless of how the
			// attributes are iterated.
			allData.sort( (a,b) -> a.compareTo(b));
			m_allBuildData = String.join("\n", allData);
			m_MySurveyVersion = String.format("%s.%s", maj_min_rev, build);
		}

		if (name != null && !name.equals("")) {
			m_MySurveyVersion = String.format("%s (%s)", m_MySurveyVersion, name);
		}
		
	}
	
	/**
	 * Initialisation de la version de MySurvey
	 */
	public static void initialize(Properties rvProps, Properties mySurveyProps, Properties buildProps) {
		// rvProps is not read; only the other two sets are used.
		initialize(mySurveyProps, buildProps);
	}
	
	/**
	 * Initialisation de la version de MySurvey
	 */
	public static void initialize(Properties mySurveyProps, Properties buildProps)	{

		// Absent keys count as 0, but a non-numeric value makes parseInt throw
		// NumberFormatException.
		int maj = Integer.parseInt(mySurveyProps.getProperty("mysurvey.major", "0"));
		int min = Integer.parseInt(mySurveyProps.getProperty("mysurvey.minor", "0"));
		int rev = Integer.parseInt(mySurveyProps.getProperty("mysurvey.rev", "0"));
		int build = Integer.parseInt(buildProps.getProperty("build.number", "0"));
		
		String name = mySurveyProps.getProperty("mysurvey.name", "");
		
		m_MySurveyVersion = String.format("%s.%s.%s.%s", maj, min, rev, build );

		if (name != null && !name.equals("")) {
			m_MySurveyVersion = String.format("%s (%s)", m_MySurveyVersion, name);
		}
		m_MySurveyDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		// development build marker
		m_MySurveyVersion +=	" _DEV";
	}
}
