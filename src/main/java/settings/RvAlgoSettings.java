/*
 * Holds the detection algorithms' tuning values as static fields, loads them from up to three
 * algo.conf files, writes them back to the user file, and exposes a subset as editable properties.
 * load() reads the application, main-project and user files into one configuration manager. It
 * then copies each key present into its field, turning angles given in degrees into radians, and
 * calls compile() to refresh the squared and cosine values derived from them. setValue() checks
 * and assigns the exposed properties and also calls compile(), while getValue() wraps length
 * settings in measurements of the current unit. The constructor allows one instance per JVM and
 * records it as current, and a static registry maps integer class ids to fitter parameter classes
 * so a text description can be rebuilt by reflection.
 */
package settings;

import algo.detection.RvAlgoCircleLevenbergMarquardt;
import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvAlgoSphere;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.TypeField;

import rv3D.Nullable;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;

/**
 * This class contains all the "magic numbers" needed for the algorithm. So, you should not see any algo parameter value in the algo classes themselves.) Most of the algo parameters can be set using the "algo.conf" file and the modification panel.
 * 
 *
 */
public class RvAlgoSettings implements IRvPropertyProvider {

	/**
	 * indique si un fichier de configuration algo a été trouvé lors du chargement
	 */
	private boolean app_configFile_Exist = false;
	/**
	 * No method in this class reads or writes this flag; load() sets app_configFile_Exist for all
	 * three files instead.
	 */
	private boolean project_configFile_Exist = false;

	/**
	 * File name resolved against the application data path, the main project's data folder and the
	 * user data path; the user copy is also the one that save_userProjectConfigurationAlgo
	 * overwrites.
	 */
	public static final String ALGO_CONFIG_FILENAME = "algo.conf";

	/**
	 * Compile-time constant; nothing in this class reads it.
	 */
	public static final boolean SAVE_ALGO_RESULTS = false ;

    // seuil de colinéarité de 1°
	public static final double colinearityAngularThreshold_1deg = 0.017453292519943295 ;
	/**
	 * Computed once during class initialisation; being final, it is not refreshed by compile() and
	 * no configuration key changes it.
	 */
	public static final double colinearityAngularThresholdCos_1deg = Math.cos(colinearityAngularThreshold_1deg) ;

    /**
     * Read from and written to the key of the same name; load() parses it with Double.parseDouble,
     * so a malformed value aborts the rest of the loading.
     */
    public static double circleSearchCellSize = 0.005 ;		// cercle 5mm ( on recherche un cercle qui a 5mm d'erreur maximum au niveau de la distance des points à sa surface)
    public static double circleSearchThickness = 0.15 ; 	// epaisseur 15cm
    public static double ratioToleranceDeltaRadius = 0.20 ; // 20% d'erreur sur le rayon des cercles fondus ensemble
    /**
     * Parsed with Integer.parseInt, so a decimal such as "20.5" in the file throws and ends the
     * loading at this key.
     */
    public static int circleSearchNbPointsMin = 20 ;

    /**
     * Circle settings above are file-only: none of them has an AlgoSettingProperty, so the
     * property panel cannot change them.
     */
    public static double circleScoreThreshold = 0.0001 ;	// seuil pour déterminer une bonne détection de cercle

    /**
     * Stored in the files under the key "searchVolumeSize", not under this field's name, and
     * exposed as the SEARCH_VOL_SIZE property; a rename must keep load(), save and the enum in
     * step.
     */
    public static double searchRadiusSize = 1.0 ;			// 1m

    // limites pour juger d'un cylindre : rayon
    public static final double defaultRadiusAllowedMax = 10.;
    /**
     * Final defaults with no configuration key; load() and setValue() leave them unchanged.
     */
    public static final double defaultRadiusAllowedMin = 0.02;

    /**
     * setValue keeps cylRadiusAllowedMin < cylRadiusAllowedMax by rejecting any new bound that
     * would cross the other one, but load() copies file values without that check.
     */
    public static double cylRadiusAllowedMax = 2.0 ;
    public static double cylRadiusAllowedMin = 0.02 ;       // 2cm by default
    /**
     * Written to the file as 1 or 0 and read back as true only for the exact text "1"; when false,
     * isPropertyEditable disables the two cylinder radius bounds.
     */
    public static boolean useCylRadiusConstraint = true;

    /**
     * Same rules as the cylinder bounds: setValue rejects a max not above the min and a min not
     * below the max, while load() applies file values unchecked.
     */
    public static double sphereRadiusAllowedMax = 2.0 ;
    public static double sphereRadiusAllowedMin = 0.02 ;       // 2cm by default
    /**
     * Stored as 1 or 0 like useCylRadiusConstraint; it gates the editability of the two sphere
     * radius bounds.
     */
    public static boolean useSphereRadiusConstraint = true;

    /**
     * Has no key in load() or in the saved file, so it can change only through the
     * PLANE_WITH_TEXTURE_HQ property and starts false on each run.
     */
    public static boolean planeWithTextureHQ = false ;

    /**
     * Only nbSectionsMin has a configuration key; nbSectionsMax keeps this value unless changed by
     * code outside this class.
     */
    public static int nbSectionsMin = 6 ;
    public static int nbSectionsMax = 10;
    public static double cylinderLengthAllowedMin = 0.2;

    public static int nbIterMinFollowingAFirstAcceptableResult = 30;
    public static int nbRecalculusFittingAllowedMax=30;
    public static double radiusInflateRatio=1.15;
    public static double extensionLength=2.;  // en mètres

	/**
	 * Key "distanceMoyenneEntrePoints", parsed as a double; it has no property, so only the files
	 * change it.
	 */
	public static double distanceMoyenneEntrePoints = 0.003 ; // distance moyenne entre points
	/**
	 * Exposed as RATIO_TOLERANCE_AXIS; setValue accepts any value above 0, with no upper bound,
	 * unlike RATIO_TOLERANCE_DELTA_RADIUS.
	 */
	public static double ratioToleranceDesaxage = .10 ;		// on accepte 10% d'erreur de désaxage

    public static int nbPtsMinForRecalculusFitting = 500 ;
    /**
     * Base of acceptableFitScore; whenever it changes, compile() must run so the squared value
     * follows.
     */
    public static double acceptableFitDistance=0.005 ;		// 5mm

    /**
     * Both point counts are plain integers from the files, parsed with Integer.parseInt and saved
     * under their own names.
     */
    public static int nbPtsCloseToCylRadius1mLength10cmVoxel1cm = 5000 ;
    public static int nbPtsInsideCylRadius1mLength10cmVoxel1cm = 1000 ;

	public static double stretchActionHistoStep=0.01 ;
	/**
	 * Still read by load() and written by save, so deprecating it does not remove its key from the
	 * files.
	 */
	@Deprecated
	public static int stretchActionNbStepsStopCriteria=5 ;

	/**
	 * load() parses this one with Float.parseFloat before widening to double, so a file value of
	 * 0.2 becomes about 0.200000003 rather than exactly 0.2.
	 */
	public static double ratioCylinderRadiusNeighborhood = .2;

	/**
	 * Initialised as 0.005 × 0.005 = 2.5e-5 and recomputed by compile() from the current
	 * acceptableFitDistance; it has no configuration key of its own.
	 */
	public static double acceptableFitScore = acceptableFitDistance*acceptableFitDistance ;

	public static double searchSlabScaleZ = .001 ;
	/**
	 * Exposed as SEARCH_HALF_THICK_DEFAULT, a LENGTH property; setValue converts the entered
	 * measurement to a double and requires it to be above 0.
	 */
	public static double searchHalfThicknessDefault = 0.040 ;
	public static double searchSlabSize = 0.40 ;
	public static int searchNbMosaiksMinPerHole = 20;
	/**
	 * A short, loaded with Short.parseShort, so a file value outside -32768..32767 throws and ends
	 * the loading.
	 */
	public static short searchHalfNbSlabsPerAreaPerAxis = 2;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Seuils utilisés par les algorithmes de locators.
	 */
	public static int locatorNbPointsInfluenceThreshold = 100000;
	/**
	 * This threshold and its neighbours are file-only settings: each has a key of the same name in
	 * load() and save, and no property.
	 */
	public static double locatorInfluenceRatioThreshold = 0.1;
	public static int closeDistanceThreshold = 3;
	
	
	/**
	 * Parsed with Integer.parseInt, so the file value must fit in an int (at most 2147483647).
	 */
	public static int nbPixelsSansInfoMaxAllowed = 10000000;
	public static int blankPixelsSearchRange = 2 ;

	/**
	 * Both precisions are exposed as SCALE properties and must be above 0 to be accepted by
	 * setValue; load() does not check their order against each other.
	 */
	public static double precisionTextureLowQuality =  0.005 ;
	public static double precisionTextureHighQuality = 0.001 ;
	public static int maxTextureSizeAllowed = 4096 ;

	public static double scalThresholdLocatorRasant = 0.2 ;

	public static int nbFurtherAwaySteps = 10;
	/**
	 * No key in load() or in the saved file sets this field, but compile() still recomputes its
	 * cosine from it.
	 */
	public static double obliqueAngularThreshold = 0.17453292519943295;	// 10° - définition des seuils pour la sélection des axes parallèles ou orthogonaux
	public static double obliqueAngularThresholdCos = Math.cos( obliqueAngularThreshold ) ;
	public static double searchCubeSizeRatio = 2.0 ;
	/**
	 * The 10% figure matches the default 0.10 only until a file or caller changes the value.
	 */
	public static double tubeJunctionEcartementThresholdRatio = .10 ; // point successif s'ecartant de 10% du diametre dans la direction considérée
	/**
	 * Held in radians, but the files hold degrees: load() multiplies by π/180 and save divides by
	 * it, so 30 in the file gives 30 × π / 180 ≈ 0.5236 rad and compile() then sets the cosine to
	 * about 0.866.
	 */
	public static double elbowAngularThreshold = 0.5235987755982988 ;	// 30° - définition des seuils pour la détection d'un coude
	public static double elbowAngularThresholdCos = Math.cos(elbowAngularThreshold) ;

	/**
	 * Loaded from the key "EPSILON" as a double; EPSILON_FLOAT and EPSILON_INFLUENCE have no key
	 * and are not tied to it.
	 */
	public static double EPSILON = 1.0e-10;		// tolérance calcul algebre
    public static float EPSILON_FLOAT = 1.0e-5f;

	public static double inflateOffset = 0.05;	// point de tolerance par défaut pour les enveloppes de points

	/**
	 * Copied from the float once, during class initialisation; the widened value is about
	 * 9.99999975e-6, not exactly 1e-5, and later changes elsewhere do not reach it.
	 */
	public static double EPSILON_INFLUENCE = EPSILON_FLOAT ;
	/**
	 * Held in radians while the file stores degrees; load() and save convert with π/180, and
	 * compile() refreshes colinearityAngularThresholdCos from it.
	 */
	public static double colinearityAngularThreshold = 0.002617993877991494 ;
	public static double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold) ;

	public static double geometryEpsilon = 0.001 ;	// une erreur de 1mm est ok
	public static double geometryInfinity = 1e+10 ;
	public static double angleRadianEpsilon = 1e-6 ;	// tolerance pour considérer un angle comme nul ou semblable
	/**
	 * Loaded from the key "geometryTolerance"; compile() squares it into geometryToleranceSquared.
	 */
	public static double geometryTolerance = 0.001 ; // 1mm
	
	/**
	 * 0.001 × 0.001 = 1e-6 by default, recomputed by compile() after each load or accepted
	 * property change.
	 */
	public static double geometryToleranceSquared = geometryTolerance*geometryTolerance ;
	
	// region growing
	public static int regionGrowthNbPointsIncr = 100 ;
	public static int nbPtsMinNeededForNormalCalculation = 50 ;
	public static double seedNormalSearchRadius = 0.15 ; // rayon de calcul de normale en région growth
	public static double normalCalculationPointsMinRatio = 0.3 ;
	/**
	 * Not final, yet no key sets it and compile() does not recompute it, so it keeps the cosine
	 * computed at class initialisation.
	 */
	public static double almostSimilarAngularThresholdCos =  Math.cos(0.03490658503988659) ;	// 2°

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Angular tolerance used to consider a direction as aligned with a given axis.
	 */
	private static double magnetAngularThreshold = 0.08726646259971647 ;	// 5 deg
	/**
	 * Refreshed by compile() from magnetAngularThreshold; assigning this field directly is
	 * overwritten at the next compile().
	 */
	public static double magnetAngularThresholdCos = Math.cos( magnetAngularThreshold );
	
	/**
	 * Consruit une instance d'{@link ObservableProperties} permettant à des objets de réaliser un {@link ObservableProperties#observeProperty(IProperty, Observer) abonnement}
	 * pour recevoir des notifications lors des changements de valeurs associées aux propriétés de cette palette, ici les propriétés des paramètres de l'algo.
	 */
	protected final ObservableProperties m_observableProperties = new ObservableProperties();

	/**
	 * Current Settings
	 */
	@Nullable
	private static RvAlgoSettings s_current;

	/**
	 * Get current <code>RvAlgoSettings</code>.
	 *
	 * @return current instance or <code>null</code> if not defined
	 */
	@Nullable
	public static RvAlgoSettings getCurrent() {
		// Returns null until the constructor has run once; callers must check before use.
		return s_current;
	}

	/**
	 * Builds an <code>RvAlgoSettings</code>.
	 * <p>
	 * An <code>RvAlgoSettings</code> is a singleton: at most one object of this class can exist at the same time in a jvm.
	 *
	 * @throws IllegalStateException
	 *             if an <code>RvAlgoSettings</code> has already been built
	 */
	public RvAlgoSettings() {
		// not the best implementation but simple enough
		// in the worst case:
		// threads in front of the synchronized statement
		// will eventually be released one by one
		// and will throw their exception

		synchronized (RvAlgoSettings.class) {
			// The check and the assignment sit in one block synchronised on the class object, so
			// two threads cannot both pass the null test.
			if (s_current != null) {
				throw new IllegalStateException("there can be only one RvAlgoSettings at the same time");
			}
			// The instance is published here, so getCurrent() returns it as soon as the
			// constructor ends.
			s_current = this;
		}
	}

	/**
	 * Charge successivement les fichiers de configuration algo de l'application, du projet principal puis de l'utilisateur.
	 * 
	 */
	public void load() {

		// determination du fichier de config à appliquer
		String line = null;
		// line and linenumber feed only the error message and log in the catch block; this method
		// does not update them.
		int linenumber = 0;
		// A single manager collects the keys of all three files; the fields are assigned only
		// after the last file has been read, from what the manager then holds.
		RvConfigurationManager m_cmAlgo = new RvConfigurationManager();

		IRvProject main;
	    // First candidate: the application data path. This variable is reassigned for each file,
	    // so in the catch block it names the last path reached.
	    Path algo_configFilepath = RvConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME);
    	try {
            // Reset at each load() so it reflects only this call; it becomes true if any of the
            // three files exists.
            app_configFile_Exist = false;

            File f ;

            f = algo_configFilepath.toFile();

            // A missing file is logged and skipped, so with no file at all every field keeps its
            // current or initial value.
            if (f.exists()) {
                app_configFile_Exist = true;
                if (Rvlog.logger != null) {
                    Rvlog.logger.info("Loading Algo configuration file : " + algo_configFilepath);
                } else {
                    System.out.println("Loading Algo configuration file : " + algo_configFilepath);
                }

                RvUtilParsing.readConfigFile( f, m_cmAlgo ) ;
            } else {
                if (Rvlog.logger != null) {
                    Rvlog.logger.error("Algo Configuration for app file not found : " + algo_configFilepath);
                } else {
                    System.out.println("Algo configuration for app file not found : " + algo_configFilepath);
                }
            }

            // adding the num project specific file
            main = RvProjectManager.getCurrent().getMainProject();
            // Builds <project path>/<data folder name>/algo.conf; getCurrent() and
            // getMainProject() are dereferenced directly, so this step needs a project manager
            // with a main project.
            algo_configFilepath =main.getPath().resolve(Paths.get(main.getDataFolderName(),ALGO_CONFIG_FILENAME));
            Rvlog.logger.info("Trying to load Project Algo configuration file : " + algo_configFilepath);

            f = algo_configFilepath.toFile();

            if (f.exists()) {
                // The same flag as for the application file is set here, so a project file alone
                // also makes it true.
                app_configFile_Exist = true;

                if (Rvlog.logger != null) {
                    Rvlog.logger.info("Loading Project Algo configuration file : " + algo_configFilepath);
                } else {
                    System.out.println("Loading Project Algo configuration file : " + algo_configFilepath);
                }

                RvUtilParsing.readConfigFile( f, m_cmAlgo ) ;
            } else {
                if (Rvlog.logger != null) {
                    Rvlog.logger.warn("Project Algo configuration file not found : " + algo_configFilepath);
                } else {
                    System.out.println("Project Algo Graphical configuration file not found : " + algo_configFilepath);
                }
            }

            // determination du fichier de config user à appliquer, s'il existe
            algo_configFilepath = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME);
            // Third and last candidate, the per-user data path, which is also the file that
            // save_userProjectConfigurationAlgo writes.
            Rvlog.logger.info("Trying to load user Algo configuration file : " + algo_configFilepath);

            f = algo_configFilepath.toFile();

            if (f.exists()) {
                app_configFile_Exist = true;
                if (Rvlog.logger != null) {
                    Rvlog.logger.info("Loading user Algo configuration file : " + algo_configFilepath);
                } else {
                    System.out.println("Loading user Algo configuration file : " + algo_configFilepath);
                }

                RvUtilParsing.readConfigFile( f, m_cmAlgo ) ;
            } else {
                if (Rvlog.logger != null) {
                    Rvlog.logger.warn("user Algo configuration file not found : " + algo_configFilepath);
                } else {
                    System.out.println("user Algo configuration file not found : " + algo_configFilepath);
                }
            }

            // Each key below is optional: when absent, the field keeps its value. A parse failure
            // throws, jumps to the catch and skips the remaining keys and compile().
            if( m_cmAlgo.containsConfigurationItem("circleSearchCellSize") ) {
                circleSearchCellSize = Double.parseDouble( m_cmAlgo.getString("circleSearchCellSize") ) ;
            }
            if( m_cmAlgo.containsConfigurationItem("circleSearchThickness") ) {
                circleSearchThickness = Double.parseDouble( m_cmAlgo.getString("circleSearchThickness") );
            }
            if( m_cmAlgo.containsConfigurationItem("ratioToleranceDeltaRadius") ) {
                ratioToleranceDeltaRadius = Double.parseDouble( m_cmAlgo.getString("ratioToleranceDeltaRadius") );
            }
            if( m_cmAlgo.containsConfigurationItem("circleSearchNbPointsMin") ) {
                circleSearchNbPointsMin = Integer.parseInt( m_cmAlgo.getString("circleSearchNbPointsMin") );
            }
            if( m_cmAlgo.containsConfigurationItem("circleScoreThreshold") ) {
                circleScoreThreshold = Double.parseDouble( m_cmAlgo.getString("circleScoreThreshold") );
            }
            // The file key "searchVolumeSize" fills searchRadiusSize; save writes it back under
            // the same key.
            if( m_cmAlgo.containsConfigurationItem("searchVolumeSize") ) {
                searchRadiusSize = Double.parseDouble( m_cmAlgo.getString("searchVolumeSize") );
            }
            
            if( m_cmAlgo.containsConfigurationItem("cylRadiusAllowedMax") ) {
                cylRadiusAllowedMax = Double.parseDouble( m_cmAlgo.getString("cylRadiusAllowedMax") );
            }
            if( m_cmAlgo.containsConfigurationItem("cylRadiusAllowedMin") ) {
                cylRadiusAllowedMin = Double.parseDouble( m_cmAlgo.getString("cylRadiusAllowedMin") );
            }
            
            if( m_cmAlgo.containsConfigurationItem("sphereRadiusAllowedMax") ) {
                sphereRadiusAllowedMax = Double.parseDouble( m_cmAlgo.getString("sphereRadiusAllowedMax") );
            }
            if( m_cmAlgo.containsConfigurationItem("sphereRadiusAllowedMin") ) {
                sphereRadiusAllowedMin = Double.parseDouble( m_cmAlgo.getString("sphereRadiusAllowedMin") );
            }
            
            // Only the exact string "1" gives true; "true", "yes" or " 1" with a space all give
            // false.
            if( m_cmAlgo.containsConfigurationItem("useSphereRadiusConstraint")  ) {
                useSphereRadiusConstraint = "1".equals(m_cmAlgo.getString("useSphereRadiusConstraint"));
            }
            if( m_cmAlgo.containsConfigurationItem("useCylRadiusConstraint")  ) {
                useCylRadiusConstraint = "1".equals(m_cmAlgo.getString("useCylRadiusConstraint"));
            }
            
            if( m_cmAlgo.containsConfigurationItem("nbSectionsMin") ) {
                nbSectionsMin = Integer.parseInt( m_cmAlgo.getString("nbSectionsMin") );
            }
            if( m_cmAlgo.containsConfigurationItem("cylinderLengthAllowedMin") ) {
                cylinderLengthAllowedMin = Double.parseDouble( m_cmAlgo.getString("cylinderLengthAllowedMin") );
            }
            if( m_cmAlgo.containsConfigurationItem("nbIterMinFollowingAFirstAcceptableResult") ) {
                nbIterMinFollowingAFirstAcceptableResult = Integer.parseInt( m_cmAlgo.getString("nbIterMinFollowingAFirstAcceptableResult") );
            }
            if( m_cmAlgo.containsConfigurationItem("nbRecalculusFittingAllowedMax") ) {
                nbRecalculusFittingAllowedMax = Integer.parseInt( m_cmAlgo.getString("nbRecalculusFittingAllowedMax") );
            }
            if( m_cmAlgo.containsConfigurationItem("radiusInflateRatio") ) {
                radiusInflateRatio = Double.parseDouble( m_cmAlgo.getString("radiusInflateRatio") );
            }
            if( m_cmAlgo.containsConfigurationItem("extensionLength") ) {
                extensionLength = Double.parseDouble( m_cmAlgo.getString("extensionLength") );
            }
            if( m_cmAlgo.containsConfigurationItem("distanceMoyenneEntrePoints") ) {
                distanceMoyenneEntrePoints = Double.parseDouble( m_cmAlgo.getString("distanceMoyenneEntrePoints") );
            }
            if( m_cmAlgo.containsConfigurationItem("ratioToleranceDesaxage") ) {
                ratioToleranceDesaxage = Double.parseDouble( m_cmAlgo.getString("ratioToleranceDesaxage") );
            }
            if( m_cmAlgo.containsConfigurationItem("nbPtsMinForRecalculusFitting") ) {
                nbPtsMinForRecalculusFitting = Integer.parseInt( m_cmAlgo.getString("nbPtsMinForRecalculusFitting") );
            }
            
            if( m_cmAlgo.containsConfigurationItem("acceptableFitDistance") ) {
                acceptableFitDistance = Double.parseDouble( m_cmAlgo.getString("acceptableFitDistance") );
            }

            if( m_cmAlgo.containsConfigurationItem("nbPtsCloseToCylRadius1mLength10cmVoxel1cm") ) {
                nbPtsCloseToCylRadius1mLength10cmVoxel1cm = Integer.parseInt( m_cmAlgo.getString("nbPtsCloseToCylRadius1mLength10cmVoxel1cm") );
            }
            if( m_cmAlgo.containsConfigurationItem("nbPtsInsideCylRadius1mLength10cmVoxel1cm") ) {
                nbPtsInsideCylRadius1mLength10cmVoxel1cm = Integer.parseInt( m_cmAlgo.getString("nbPtsInsideCylRadius1mLength10cmVoxel1cm") );
            }
            
            if( m_cmAlgo.containsConfigurationItem("stretchActionHistoStep") ) {
                stretchActionHistoStep = Double.parseDouble( m_cmAlgo.getString("stretchActionHistoStep") );
            }
            if( m_cmAlgo.containsConfigurationItem("stretchActionNbStepsStopCriteria") ) {
                stretchActionNbStepsStopCriteria = Integer.parseInt( m_cmAlgo.getString("stretchActionNbStepsStopCriteria") );
            }
            // Float.parseFloat, not Double.parseDouble, so the stored value carries float
            // precision.
            if( m_cmAlgo.containsConfigurationItem("ratioCylinderRadiusNeighborhood") ) {
                ratioCylinderRadiusNeighborhood = Float.parseFloat( m_cmAlgo.getString("ratioCylinderRadiusNeighborhood") );
            }

            if( m_cmAlgo.containsConfigurationItem("searchSlabScaleZ") ) {
                searchSlabScaleZ = Double.parseDouble( m_cmAlgo.getString("searchSlabScaleZ") );
            }
            if( m_cmAlgo.containsConfigurationItem("searchHalfThicknessDefault") ) {
                searchHalfThicknessDefault = Double.parseDouble( m_cmAlgo.getString("searchHalfThicknessDefault") );
            }
            if( m_cmAlgo.containsConfigurationItem("searchSlabSize") ) {
            	searchSlabSize = Double.parseDouble( m_cmAlgo.getString("searchSlabSize") );
            }
            if( m_cmAlgo.containsConfigurationItem("searchNbMosaiksMinPerHole") ) {
                searchNbMosaiksMinPerHole = Integer.parseInt( m_cmAlgo.getString("searchNbMosaiksMinPerHole") );
            }
            if( m_cmAlgo.containsConfigurationItem("searchHalfNbSlabsPerAreaPerAxis") ) {
                // Short.parseShort to match the field type; a value like "2.0" throws
                // NumberFormatException.
                searchHalfNbSlabsPerAreaPerAxis = Short.parseShort( m_cmAlgo.getString("searchHalfNbSlabsPerAreaPerAxis") );
            }
            
            if( m_cmAlgo.containsConfigurationItem("locatorNbPointsInfluenceThreshold") ) {
                locatorNbPointsInfluenceThreshold = Integer.parseInt( m_cmAlgo.getString("locatorNbPointsInfluenceThreshold") );
            }
            if( m_cmAlgo.containsConfigurationItem("locatorInfluenceRatioThreshold") ) {
                locatorInfluenceRatioThreshold = Double.parseDouble( m_cmAlgo.getString("locatorInfluenceRatioThreshold") );
            }
            if( m_cmAlgo.containsConfigurationItem("closeDistanceThreshold") ) {
                closeDistanceThreshold = Integer.parseInt( m_cmAlgo.getString("closeDistanceThreshold") );
            }
            if( m_cmAlgo.containsConfigurationItem("nbPixelsSansInfoMaxAllowed") ) {
                nbPixelsSansInfoMaxAllowed = Integer.parseInt( m_cmAlgo.getString("nbPixelsSansInfoMaxAllowed") );
            }
            if( m_cmAlgo.containsConfigurationItem("blankPixelsSearchRange") ) {
                blankPixelsSearchRange = Integer.parseInt( m_cmAlgo.getString("blankPixelsSearchRange") );
            }            
            if( m_cmAlgo.containsConfigurationItem("precisionTextureLowQuality") ) {
            	precisionTextureLowQuality = Double.parseDouble( m_cmAlgo.getString("precisionTextureLowQuality") );
            }
            if( m_cmAlgo.containsConfigurationItem("precisionTextureHighQuality") ) {
            	precisionTextureHighQuality = Double.parseDouble( m_cmAlgo.getString("precisionTextureHighQuality") );
            }
            if( m_cmAlgo.containsConfigurationItem("maxTextureSizeAllowed") ) {
            	maxTextureSizeAllowed = Integer.parseInt( m_cmAlgo.getString("maxTextureSizeAllowed") );
            }
            if( m_cmAlgo.containsConfigurationItem("scalThresholdLocatorRasant") ) {
            	scalThresholdLocatorRasant = Double.parseDouble( m_cmAlgo.getString("scalThresholdLocatorRasant") );
            }
            if( m_cmAlgo.containsConfigurationItem("nbFurtherAwaySteps") ) {
            	nbFurtherAwaySteps = Integer.parseInt( m_cmAlgo.getString("nbFurtherAwaySteps") );
            }
            if( m_cmAlgo.containsConfigurationItem("searchCubeSizeRatio") ) {
            	searchCubeSizeRatio = Double.parseDouble( m_cmAlgo.getString("searchCubeSizeRatio") );
            }
            
            if( m_cmAlgo.containsConfigurationItem("tubeJunctionEcartementThresholdRatio") ) {
            	tubeJunctionEcartementThresholdRatio = Double.parseDouble( m_cmAlgo.getString("tubeJunctionEcartementThresholdRatio") );
            }
            if( m_cmAlgo.containsConfigurationItem("elbowAngularThreshold") ) {
                // Degrees to radians: for example 45 × π / 180 ≈ 0.7854.
                elbowAngularThreshold = Double.parseDouble( m_cmAlgo.getString("elbowAngularThreshold") ) * Math.PI / 180. ;
            }
            if( m_cmAlgo.containsConfigurationItem("EPSILON") ) {
                EPSILON = Double.parseDouble( m_cmAlgo.getString("EPSILON") ) ;
            }
            if( m_cmAlgo.containsConfigurationItem("inflateOffset") ) {
	            inflateOffset = Double.parseDouble( m_cmAlgo.getString("inflateOffset") ) ;
	        }
	        if( m_cmAlgo.containsConfigurationItem("colinearityAngularThreshold") ) {
	            // Same conversion as the elbow threshold: 1 in the file gives about 0.01745 rad.
	            colinearityAngularThreshold = Double.parseDouble( m_cmAlgo.getString("colinearityAngularThreshold") ) * Math.PI / 180. ;
	        }
            
            if( m_cmAlgo.containsConfigurationItem("geometryEpsilon") ) {
                geometryEpsilon = Double.parseDouble( m_cmAlgo.getString("geometryEpsilon") ) ;
            }
            if( m_cmAlgo.containsConfigurationItem("angleRadianEpsilon") ) {
                angleRadianEpsilon = Double.parseDouble( m_cmAlgo.getString("angleRadianEpsilon") ) ;
            }
            if( m_cmAlgo.containsConfigurationItem("geometryTolerance") ) {
                geometryTolerance = Double.parseDouble( m_cmAlgo.getString("geometryTolerance") ) ;
            }
            if( m_cmAlgo.containsConfigurationItem("regionGrowthNbPointsIncr") ) {
            	regionGrowthNbPointsIncr = Integer.parseInt( m_cmAlgo.getString("regionGrowthNbPointsIncr") );
	        }
            if( m_cmAlgo.containsConfigurationItem("nbPtsMinNeededForNormalCalculation") ) {
            	nbPtsMinNeededForNormalCalculation = Integer.parseInt( m_cmAlgo.getString("nbPtsMinNeededForNormalCalculation") );
	        }
            if( m_cmAlgo.containsConfigurationItem("seedNormalSearchRadius") ) {
            	seedNormalSearchRadius = Double.parseDouble( m_cmAlgo.getString("seedNormalSearchRadius") );
	        }
            if( m_cmAlgo.containsConfigurationItem("normalCalculationPointsMinRatio") ) {
            	normalCalculationPointsMinRatio = Double.parseDouble( m_cmAlgo.getString("normalCalculationPointsMinRatio") );
	        }
            if( m_cmAlgo.containsConfigurationItem( "magnetAngularThreshold" ) ) {
            	// Converts degrees to radians for the private field; the public cosine is
            	// refreshed by compile() just after.
            	magnetAngularThreshold = Double.parseDouble( m_cmAlgo.getString("magnetAngularThreshold") ) * Math.PI / 180. ;
	        }

            // Must run after all assignments so that the squared tolerances and the angle cosines
            // match the loaded values; it is skipped when an exception occurred above.
            compile();

        } catch (Exception ex) {
            // Any exception, from parsing a number or from a missing project, lands here; fields
            // assigned before the failure keep their new values, the others keep their old ones.
            String msg = RvTranslation.getString("Errors.ttc.configFile1") + algo_configFilepath + "\n" + "on line #" + linenumber + " (" + line + ")";
            String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
            JFrame appframe = null;
            // With no application state the dialog is parented to null and shown on its own.
            if (RvAppState.getCurrent() != null) {
                appframe = RvAppState.getCurrent().getApplicationFrame();
            }
            // A modal error dialog, so load() blocks here until the user closes it.
            JOptionPane.showMessageDialog(appframe, msg, title, JOptionPane.ERROR_MESSAGE);
            if (Rvlog.logger != null) {
                Rvlog.logger.error("Error while reading the file : " + algo_configFilepath + "on line #" + linenumber + " (" + line + ")");
                Rvlog.logger.error(Rvlog.toString(ex));
            }
        }

        // Runs whether or not loading failed, and reaches Rvlog.logger without the null test used
        // above.
        Rvlog.logger.info( "********************************" );
        Rvlog.logger.info( "Algo settings were loaded :" );

        // Lists every key the manager holds after the three reads, including keys this class does
        // not map to any field.
        for( Object s : m_cmAlgo.getKeys() ) {
        	Rvlog.logger.info( String.format( " > %s :: %s" ,s, m_cmAlgo.getConfigurationItem( s )  ));
        }
	}

    /**
     * Saves the algo settings in the user algo configuration file
     */
    public void save_userProjectConfigurationAlgo(RvAppState appState) {

    	// Writes the same user file that load() reads last, so these values are read again at the
    	// next load() of the user file.
    	Path path = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME) ;

    	// FileWriter without an append flag replaces the whole file, and try-with-resources closes
    	// both writers even on error.
    	try (FileWriter outWriter = new FileWriter( path.toFile());
    		 PrintWriter outFileprinter = new PrintWriter(outWriter) ) {

			// Each line is "key:: value", for example "circleSearchCellSize:: 0.005".
			String sep = "::";

			outFileprinter.println( "circleSearchCellSize" + sep + " " + circleSearchCellSize);
			outFileprinter.println( "circleSearchThickness" + sep + " " + circleSearchThickness);
			outFileprinter.println( "ratioToleranceDeltaRadius" + sep + " " + ratioToleranceDeltaRadius );
			outFileprinter.println( "circleSearchNbPointsMin" + sep + " " + circleSearchNbPointsMin);
			outFileprinter.println( "circleScoreThreshold" + sep + " " + circleScoreThreshold );
			// Written under "searchVolumeSize" so that load() maps it back to searchRadiusSize.
			outFileprinter.println( "searchVolumeSize" + sep + " " + searchRadiusSize );

			outFileprinter.println( "cylRadiusAllowedMax" + sep + " " + cylRadiusAllowedMax );
			outFileprinter.println( "cylRadiusAllowedMin" + sep + " " + cylRadiusAllowedMin );
			
			outFileprinter.println( "sphereRadiusAllowedMax" + sep + " " + sphereRadiusAllowedMax );
			outFileprinter.println( "sphereRadiusAllowedMin" + sep + " " + sphereRadiusAllowedMin );
			
			// Booleans are written as 1 or 0 because load() treats only the text "1" as true.
			outFileprinter.println( "useSphereRadiusConstraint" + sep + " " + (useSphereRadiusConstraint?1:0) );
			outFileprinter.println( "useCylRadiusConstraint" + sep + " " + (useCylRadiusConstraint?1:0) );
			
			outFileprinter.println( "nbSectionsMin" + sep + " " + nbSectionsMin );
			outFileprinter.println( "cylinderLengthAllowedMin" + sep + " " + cylinderLengthAllowedMin );
			outFileprinter.println( "nbIterMinFollowingAFirstAcceptableResult" + sep + " " + nbIterMinFollowingAFirstAcceptableResult );
			outFileprinter.println( "nbRecalculusFittingAllowedMax" + sep + " " + nbRecalculusFittingAllowedMax );
			outFileprinter.println( "radiusInflateRatio" + sep + " " + radiusInflateRatio );
			outFileprinter.println( "extensionLength" + sep + " " + extensionLength );
			outFileprinter.println( "distanceMoyenneEntrePoints" + sep + " " + distanceMoyenneEntrePoints );
			outFileprinter.println( "ratioToleranceDesaxage" + sep + " " + ratioToleranceDesaxage );
			outFileprinter.println( "nbPtsMinForRecalculusFitting" + sep + " " + nbPtsMinForRecalculusFitting );

			outFileprinter.println( "acceptableFitDistance" + sep + " " + acceptableFitDistance );
			outFileprinter.println( "nbPtsCloseToCylRadius1mLength10cmVoxel1cm" + sep + " " + nbPtsCloseToCylRadius1mLength10cmVoxel1cm );
			outFileprinter.println( "nbPtsInsideCylRadius1mLength10cmVoxel1cm" + sep + " " + nbPtsInsideCylRadius1mLength10cmVoxel1cm );

			outFileprinter.println( "stretchActionHistoStep" + sep + " " + stretchActionHistoStep );
			outFileprinter.println( "stretchActionNbStepsStopCriteria" + sep + " " + stretchActionNbStepsStopCriteria );

			outFileprinter.println( "ratioCylinderRadiusNeighborhood" + sep + " " + ratioCylinderRadiusNeighborhood );

			outFileprinter.println( "searchSlabScaleZ" + sep + " " + searchSlabScaleZ );
			outFileprinter.println( "searchHalfThicknessDefault" + sep + " " + searchHalfThicknessDefault );
			outFileprinter.println( "searchSlabSize" + sep + " " + searchSlabSize );
			outFileprinter.println( "searchNbMosaiksMinPerHole" + sep + " " + searchNbMosaiksMinPerHole );
			outFileprinter.println( "searchHalfNbSlabsPerAreaPerAxis" + sep + " " + searchHalfNbSlabsPerAreaPerAxis );
			
			outFileprinter.println( "locatorNbPointsInfluenceThreshold" + sep + " " + locatorNbPointsInfluenceThreshold );
			outFileprinter.println( "locatorInfluenceRatioThreshold" + sep + " " + locatorInfluenceRatioThreshold );
			outFileprinter.println( "closeDistanceThreshold" + sep + " " + closeDistanceThreshold );
			outFileprinter.println( "nbPixelsSansInfoMaxAllowed" + sep + " " + nbPixelsSansInfoMaxAllowed );
			outFileprinter.println( "blankPixelsSearchRange" + sep + " " + blankPixelsSearchRange );
            
			outFileprinter.println( "precisionTextureLowQuality" + sep + " " + precisionTextureLowQuality );
            outFileprinter.println( "precisionTextureHighQuality" + sep + " " + precisionTextureHighQuality );
			outFileprinter.println( "maxTextureSizeAllowed" + sep + " " + maxTextureSizeAllowed );
			outFileprinter.println( "scalThresholdLocatorRasant" + sep + " " + scalThresholdLocatorRasant );
			outFileprinter.println( "nbFurtherAwaySteps" + sep + " " + nbFurtherAwaySteps );
			outFileprinter.println( "searchCubeSizeRatio" + sep + " " + searchCubeSizeRatio );
			outFileprinter.println( "tubeJunctionEcartementThresholdRatio" + sep + " " + tubeJunctionEcartementThresholdRatio );
			// Radians back to degrees to match load(): 0.5235987755982988 × 180 / π gives 30 (up
			// to rounding).
			outFileprinter.println( "elbowAngularThreshold" + sep + " " + elbowAngularThreshold *180./ Math.PI );

			outFileprinter.println( "EPSILON" + sep + " " + EPSILON );

			outFileprinter.println( "inflateOffset" + sep + " " + inflateOffset );
			// Same degree conversion as the elbow threshold, so a save followed by a load keeps
			// the radian value up to rounding.
			outFileprinter.println( "colinearityAngularThreshold" + sep + " " + colinearityAngularThreshold * 180./ Math.PI );
			outFileprinter.println( "geometryEpsilon" + sep + " " + geometryEpsilon );
			outFileprinter.println( "angleRadianEpsilon" + sep + " " + angleRadianEpsilon );
			outFileprinter.println( "geometryTolerance" + sep + " " + geometryTolerance );
			
            outFileprinter.println( "regionGrowthNbPointsIncr" + sep + " " + regionGrowthNbPointsIncr );
            outFileprinter.println( "nbPtsMinNeededForNormalCalculation" + sep + " " + nbPtsMinNeededForNormalCalculation );
            outFileprinter.println( "seedNormalSearchRadius" + sep + " " + seedNormalSearchRadius );
            outFileprinter.println( "normalCalculationPointsMinRatio" + sep + " " + normalCalculationPointsMinRatio );

            // The private magnet angle leaves the class only here, as degrees.
            outFileprinter.println( "magnetAngularThreshold" + sep + " " + magnetAngularThreshold *180./ Math.PI );
            outFileprinter.close();
        } catch (IOException e) {
            // The error is only logged; the caller gets no return value or exception telling it
            // the save failed.
            Rvlog.logger.error("Error while save user configuration file : \n" + Rvlog.toString(e) );
        }
    }

	/**
	 * Compiles modified angular thresholds interval for faster ops
	 */
	public static void compile() {
		// Each derived value is computed from its base field: with acceptableFitDistance = 0.01
		// the score becomes 1e-4, and with a 5° magnet angle the cosine is about 0.9962.
		acceptableFitScore = acceptableFitDistance*acceptableFitDistance ;
		geometryToleranceSquared = geometryTolerance * geometryTolerance ;
		
		magnetAngularThresholdCos = Math.cos( magnetAngularThreshold );
		elbowAngularThresholdCos = Math.cos(elbowAngularThreshold) ;
		colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
		// Recomputed even though no key sets obliqueAngularThreshold.
		obliqueAngularThresholdCos = Math.cos( obliqueAngularThreshold ) ;
	}
 
	/**
	 * Property list
	 *
	 */
	@SuppressWarnings("java:S115")
	public enum AlgoSettingProperty implements IProperty {

		/**
		 * Each constant carries a TypeField; getValue wraps the LENGTH ones in RvMeasurement and
		 * returns the SCALE and BOOLEAN ones as plain values, while setValue converts through the
		 * type's Measurable.
		 */
		RATIO_TOLERANCE_DELTA_RADIUS( TypeField.SCALE),

		SEARCH_VOL_SIZE(TypeField.SCALE),
		
		ACCEPT_FIT_DIST(TypeField.LENGTH),
		CYL_RADIUS_ALLOWED_MAX(TypeField.LENGTH),
		CYL_RADIUS_ALLOWED_MIN(TypeField.LENGTH),
		CYL_ENABLE_RADIUS_CONSTRAINT(TypeField.BOOLEAN),

		SPHERE_RADIUS_ALLOWED_MAX(TypeField.LENGTH),
		SPHERE_RADIUS_ALLOWED_MIN(TypeField.LENGTH),
		SPHERE_ENABLE_RADIUS_CONSTRAINT(TypeField.BOOLEAN),
		
		RATIO_TOLERANCE_AXIS(TypeField.SCALE),
		
		SEARCH_HALF_THICK_DEFAULT(TypeField.LENGTH),
		
		PRECISION_LOW_QUALITY(TypeField.SCALE),
		PRECISION_HIGH_QUALITY(TypeField.SCALE),
		
		PLANE_WITH_TEXTURE_HQ(TypeField.BOOLEAN)
		;
		
		/**
		 * Fixed per constant at enum creation; getTypeField() is what getValue and setValue query
		 * to find the Measurable.
		 */
		private TypeField m_typeField;
		
		private AlgoSettingProperty( TypeField typeField ) { m_typeField = typeField; }
		@Override public TypeField getTypeField() { return m_typeField; }
	}


	/**
	 * {@inheritDoc}
	 */
	@Override public String contextDependentType() { return "Algo Settings"; }

	
	/**
	 * {@inheritDoc} Les rayons min/max ne sont éditables que si la contrainte de rayon correspondante est active.
	 *
	 * @see IRvPropertyProvider#isPropertyEditable(IProperty, Object)
	 */
	@Override
	public IProperty.EditableState isPropertyEditable(final IProperty prop, final Object context) {
		// Properties of another enum fall through to RvDEBase.BaseProperty: NAME is read-only and
		// anything else gives null.
		AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);
		if( propAlgo == null ) {
			RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
			if( propBase == null ) return null;
			switch (propBase) {
				case NAME: return IProperty.EditableState.READ_ONLY;
				default: break;
			}
			return null;
		}
		
		switch (propAlgo) {
			case CYL_RADIUS_ALLOWED_MAX: 
			case CYL_RADIUS_ALLOWED_MIN: 
				// A radius bound is editable only while its constraint flag is on, which is why
				// setValue re-dispatches the bounds when the flag changes.
				return useCylRadiusConstraint ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
			case SPHERE_RADIUS_ALLOWED_MAX: 
			case SPHERE_RADIUS_ALLOWED_MIN: 
				return useSphereRadiusConstraint ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
			default: break;
		}
		// Every other algo property, including the two constraint flags, is always editable.
		return IProperty.EditableState.ENABLED;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// The list of exposed properties is exactly the enum constants, in declaration order.
		return Stream.of(AlgoSettingProperty.values());
	}
	

	/**
	 * Returns <code>null</code> for properties that are not algo settings.
	 */
	@Override
	public Object getValue(final IProperty prop) {
		// Returns null for a foreign property without logging, unlike setValue which logs an
		// error.
		AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);
		if( propAlgo == null ) return null;
		
        Measurable eMable = prop.getTypeField().getMeasurable();
		// A type with no Measurable falls back to the generic scalar unit so the measurement
		// constructors below always get a unit.
		if( eMable == null ) eMable = Measurable.SCALAR_GENERIC;
		IRvUnit units = eMable.getCurrent();
		switch (propAlgo) {
			
			case RATIO_TOLERANCE_DELTA_RADIUS :
				return ratioToleranceDeltaRadius;

			case SEARCH_VOL_SIZE :
				return searchRadiusSize;

			case ACCEPT_FIT_DIST :
				// LENGTH settings are stored in one fixed unit and wrapped with the current
				// display unit; the conversion itself is left to RvMeasurement.
				return new RvMeasurement<>( units, acceptableFitDistance );

			case CYL_RADIUS_ALLOWED_MAX : 
				return new RvMeasurement<>( units, cylRadiusAllowedMax );
			case CYL_RADIUS_ALLOWED_MIN :
				return new RvMeasurement<>( units, cylRadiusAllowedMin );
				
			case CYL_ENABLE_RADIUS_CONSTRAINT :
				return useCylRadiusConstraint ;
				
			case SPHERE_RADIUS_ALLOWED_MAX : 
				return new RvMeasurement<>( units, sphereRadiusAllowedMax );
			case SPHERE_RADIUS_ALLOWED_MIN :
				return new RvMeasurement<>( units, sphereRadiusAllowedMin );
				
			case SPHERE_ENABLE_RADIUS_CONSTRAINT :
				return useSphereRadiusConstraint ;
				
			case RATIO_TOLERANCE_AXIS :
				return ratioToleranceDesaxage;

			case SEARCH_HALF_THICK_DEFAULT :
				return new RvMeasurement<>( units, searchHalfThicknessDefault );
								
			case PRECISION_LOW_QUALITY : return precisionTextureLowQuality;
			case PRECISION_HIGH_QUALITY : return precisionTextureHighQuality;
			
			case PLANE_WITH_TEXTURE_HQ : return planeWithTextureHQ;

			// Reached only if a constant is added to the enum without a matching case here.
			default :
				Rvlog.logger.error( "Unhandled "+getClass().getSimpleName()+".getValue("+prop+")" );
				return null;
		}
	}

	/**
	 * Associe une nouvelle valeur à une propriété
	 *
	 * @param prop
	 *            la propriété à modifier
	 * @param newValue
	 *            la nouvelle valeur
	 * @param bFireEvents  
	 *            <code>true</code> is event must be fired. (not used here)
	 * @return <code>true</code> in case of success, <code>false</code> in case of error
	 *
	 * @see IRvPropertyProvider#setValue(IProperty, Object, boolean)
	 */
	@Override
	public boolean setValue(final IProperty prop, final Object newValue, boolean bFireEvents) {
		// Unlike getValue, a foreign property is logged as an error and reported as failure.
		AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);
		if( propAlgo == null ) {
			Rvlog.logger.error(prop+" is not an AlgoSettingProperty" );
			return false;
		}

		// set general
		Measurable eMable = prop.getTypeField().getMeasurable();
		// With no Measurable the value becomes 0.0, which every numeric case below rejects by its
		// > 0 test; the Boolean cases read newValue directly and ignore this value.
		Double dResult = eMable != null ? RvMeasurement.toDouble( newValue, eMable.getCurrent() ) : Double.valueOf( 0. ) ;
		if( dResult == null ) {
			Rvlog.logger.error( "Unhandled "+getClass().getSimpleName()+".getValue("+prop+")" );
			return false;
		}
		
		switch( propAlgo ) {
		case RATIO_TOLERANCE_DELTA_RADIUS :
			// Accepts the open range (0, 1): 0.2 is stored, while 0 or 1.0 is ignored, yet the
			// method still returns true.
			if( dResult > 0 && dResult < 1 ) {
				ratioToleranceDeltaRadius = dResult;
				// compile() does not depend on this field; calling it keeps every accepted change
				// followed by a refresh of the derived values.
				compile();
			}
			break;
		case SEARCH_VOL_SIZE :
			if( dResult > 0 ) {
				searchRadiusSize = dResult;
				compile();
			}
			break;
		case ACCEPT_FIT_DIST :
			if( dResult > 0 ) {
				// After a change to this field, compile() updates acceptableFitScore, for example
				// 0.002 gives 4e-6.
				acceptableFitDistance = dResult;
				compile();
			}
			break;
	
		case CYL_RADIUS_ALLOWED_MAX : 
			// Must stay above the current minimum: with min 0.02, a new max of 0.01 is ignored and
			// the method returns true.
			if( dResult > 0 && dResult > cylRadiusAllowedMin ) {
				cylRadiusAllowedMax = dResult;
				compile();
			}
			break;
		case CYL_RADIUS_ALLOWED_MIN :
			// Must stay below the current maximum: with max 2.0, a new min of 3.0 is ignored.
			if( dResult > 0 && dResult < cylRadiusAllowedMax ) {
				cylRadiusAllowedMin = dResult;
				compile();
			}
			break;
		case CYL_ENABLE_RADIUS_CONSTRAINT :
			// A plain cast: a non-Boolean value throws ClassCastException and a null value throws
			// NullPointerException on unboxing.
			useCylRadiusConstraint = (Boolean) newValue ;
			compile();

			// Notifies observers of both bounds so they can re-query isPropertyEditable; the
			// current value is passed in the oldValue slot.
			dispatchPropertyChange(AlgoSettingProperty.CYL_RADIUS_ALLOWED_MAX, cylRadiusAllowedMax );
			dispatchPropertyChange(AlgoSettingProperty.CYL_RADIUS_ALLOWED_MIN, cylRadiusAllowedMin );
			break;
			
		case SPHERE_RADIUS_ALLOWED_MAX : 
			if( dResult > 0 && dResult > sphereRadiusAllowedMin ) {
				sphereRadiusAllowedMax = dResult;
				compile();
			}
			break;
		case SPHERE_RADIUS_ALLOWED_MIN :
			if( dResult > 0 && dResult < sphereRadiusAllowedMax ) {
				sphereRadiusAllowedMin = dResult;
				compile();
			}
			break;
		case SPHERE_ENABLE_RADIUS_CONSTRAINT :
			useSphereRadiusConstraint = (Boolean) newValue;
			
			compile();

			// Same re-dispatch as for the cylinder flag, so views refresh the enabled state of the
			// sphere bounds.
			dispatchPropertyChange(AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MAX, sphereRadiusAllowedMax );
			dispatchPropertyChange(AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MIN, sphereRadiusAllowedMin );
			break;
			
		case RATIO_TOLERANCE_AXIS :
			if( dResult > 0 ) {
				ratioToleranceDesaxage = dResult;
				compile();
			}
			break;
		case SEARCH_HALF_THICK_DEFAULT :
			if( dResult > 0 ) {
				searchHalfThicknessDefault = dResult;
				compile();
			}
			break;
		case PRECISION_LOW_QUALITY :
			if( dResult > 0 ) {
				precisionTextureLowQuality = dResult;
				compile();
			}
			break;
		case PRECISION_HIGH_QUALITY :
			if( dResult > 0 ) {
				precisionTextureHighQuality = dResult;
				compile();
			}
			break;

		case PLANE_WITH_TEXTURE_HQ :
			// Same unchecked cast as the constraint flags; no other property depends on this flag,
			// so nothing is re-dispatched.
			planeWithTextureHQ = (Boolean) newValue;
			compile();
			break;
	
		default :
			// Reached only for a constant without a case; the method then reports failure.
			Rvlog.logger.error( "Unhandled Number/Measurement "+getClass().getSimpleName()+".getValue("+prop+")" );
			return false;
		}
		// true means the property was known, not that the value was stored, since out-of-range
		// values are dropped silently above.
		return true;
	}

	/**
	 * Registers the mean square fitter classes by class id.
	 */
	public static void registerMeanSquareFitters() {
		// Ids must be unique keys: putting an id again replaces the earlier class, and
		// createMeanSquareFitParameters looks classes up by these numbers.
		s_meanSquareFitterClassMap.put(100001, RvAlgoCircleLevenbergMarquardt.class ) ;
		s_meanSquareFitterClassMap.put(100002, RvAlgoCylinderLevenbergMarquardt.class ) ;
		s_meanSquareFitterClassMap.put(100003, RvAlgoSphere.class ) ;
		s_meanSquareFitterClassMap.put(100004, RvAlgoPlaneDetection.class ) ;
	}
	
	/**
	 * Declared above the static block so that the map exists when registerMeanSquareFitters runs
	 * during class initialisation; moving the block above this line would call put on a null map.
	 */
	private static final Map< Integer, Class< ? extends RvMeanSquareFitParameters > > s_meanSquareFitterClassMap = new HashMap<>();
	static {
		// Runs once when the class is initialised, so the registry is filled before any static
		// lookup.
		registerMeanSquareFitters();
	}

	
	/**
	 * Interpreter RvMeanSquareFitSolution.
	 *
	 * @param description
	 *            text description of the fitter parameters
	 * @return the created parameters, or <code>null</code> if no known class id is found
	 */
	public static RvMeanSquareFitParameters createMeanSquareFitParameters( final String description ) {
		// A null description throws NullPointerException here; an empty one yields no id and a
		// null result.
		String[] lines = description.split( "\n" ) ;

		int classId = findMeanSquareFitClassId( lines );
		// 0 stands for "no class id found" or "id not parsable", so 0 cannot be used as a real
		// class id.
		if( classId == 0 ) return null;

		return createMeanSquareFitParameters( classId, lines );
	}

	/**
	 * On cherche dans le string representant le fitter s'il y a une class id.
	 *
	 * @param lines
	 *            lines of the fitter description
	 * @return the class id, or 0 if none
	 */
	private static int findMeanSquareFitClassId( final String[] lines ) {
		if ( lines == null ) return 0;

		// Only the first MSFCLASSID line counts: the loop returns on it even when its number fails
		// to parse.
		for ( String line : lines ) {
			String[] tmpSplit = line.split("::");
			// The tag is trimmed and upper-cased, so "msfClassId :: 100002" matches and gives
			// 100002.
			String tag = tmpSplit[0].trim().toUpperCase() ;
			if ( tag.equals("MSFCLASSID") ) {
				int classId = 0 ;

				try {
					// A non-numeric value is logged and leaves classId at 0, which the caller
					// treats as not found.
					classId = Integer.parseInt( tmpSplit[1].trim() );
				} catch (NumberFormatException e) {
					Rvlog.logger.error("error in findMeanSquareFitClassId");
					Rvlog.logger.error( Rvlog.toString( e ) );
				}
				return classId;
			}
		}

		return 0;
	}

	/**
	 * On utilise la réflection pour crér le fitter.
	 *
	 * <p>
	 * Looking in the classMap containing classes IDs and associated classes descriptions
	 * if an instance shall be associated with the argument and provided lines to that
	 * classmap-id.
	 *
	 * @param classId
	 *            associated to a mean square fit class parameters in classMap.
	 * @param lines
	 *            containing the data relatives to the cylParams from a parsed
	 *            description
	 * @return the created mean square fitter parameters, or <code>null</code> if the
	 *         class id is unknown or the instance could not be created
	 */
	private static RvMeanSquareFitParameters createMeanSquareFitParameters( final int classId, final String[] lines ) {
		// An id with no registered class gives null without any log.
		Class<? extends RvMeanSquareFitParameters> thisClass = s_meanSquareFitterClassMap.get(classId);
		if (thisClass == null) return null;

		RvMeanSquareFitParameters myParams = null;

		try {
			// Each registered class needs a no-argument constructor, private or not, because
			// getDeclaredConstructor() is called with no parameter types.
			final Constructor< ? extends RvMeanSquareFitParameters > c = thisClass.getDeclaredConstructor();
			myParams = c.newInstance();
			// Reflection failures are logged at debug level and give null; if fromString throws
			// IllegalArgumentException, the instance already created is still returned.
			myParams.fromString(lines);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			Rvlog.logger.debug( Rvlog.toString(e) );
		}
		return myParams;
	}

	
	@Override
	public void observeProperty( final IProperty property, final Observer observer ) {
		// Registration is per instance, so observers attached to one RvAlgoSettings see only the
		// changes that instance dispatches.
		m_observableProperties.observeProperty( property, observer );
	}

	@Override
	public void stopObservingParameter( final IProperty property, final Observer observer ) {
		m_observableProperties.stopObservingParameter( property, observer );
	}

	@Override
	public void dispatchPropertyChange( final IProperty property, final Object oldValue ) {
		// Also called by setValue when a constraint flag changes, to announce the two dependent
		// radius bounds.
		m_observableProperties.dispatchPropertyChange( property, oldValue );
	}

}
