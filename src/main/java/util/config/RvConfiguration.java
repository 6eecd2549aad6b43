/*
 * Holds the application configuration. Its centre is a key/value store, m_cmSystem, which is
 * seeded with every Key default and then merged with the system configuration files by
 * loadSystemConfigFile. A value that starts with '+' locks its key against later writes, except
 * from the private system file. Stored values may contain <KEY> tokens and %VAR% environment
 * variables, which getSolvedVariablesFromString expands, optionally after project tokens are
 * replaced; derived locations such as the computed user path are built from these resolved
 * strings. Per-user preferences, many of them static fields shared by all instances, go through
 * the ILineParser/ILineWriter pairs built here, project-level settings through a second parser and
 * writeProjectUserConfig, and 3D display settings through XML.
 */
package util.config;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import database.RvDatabaseHelper;

import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;

import input.InputBinding;

import io.project.IRvProject;
import io.util.RvUtilFormat;
import io.xml.RvXmlHelper;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvColorSettings;
import settings.RvGraphicalSettings;

import tuples.Col3f;

import util.HyperPath;
import util.RvDebug;
import util.RvTranslation;
import util.RvUtilFile;
import util.gen.ILineParser;
import util.gen.ILineWriter;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.units.RvUtilUnits;

import view.gen.CameraManipulator;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorPlanar;
import view.gen.ManipulatorStatic;

/**
 *
 *
 * <br> <br> <ul>
 *
 * <li>{@code APPLICATION_PATH} : dossier d'installation de MySurvey </li>
 * <li>{@code APPLICATION_FILENAME} : nom de l'executable avec lequel MySurvey a
 * été lancé </li> </ul> <br>
 *
 * <ul> <li>{@code USER_NAME} : nom de l'utilisateur de MySurvey </li>
 * <li>{@code USER_PATH} : dossier de l'espace utilisateur pour MySurvey sur CET environnement d'utilisation
 * </li>
 * <li>{@code USER_DOCUMENTSPATH} : dossier DOCUMENTS utilisateur pour MySurvey
 * </li>
 * <li>{@code USER_BASEPATH} : chemin du dossier de base du compte
 * utilisateur </li>
 * <li>{@code SHAREASUSER} : utilisateur spécial lié au dossier SHARE , enregistré dans MySurvey.conf
 * </li> <li>{@code SHAREFOLDER_PATH} : l'endroit où copier les données ajoutées à MySurvey</li>
 * <li>{@code SHAREFOLDERLOAD_PATH} : l'endroit où charger les données ajoutées à MySurvey</li>
 *
 * </ul> <br>
 *
 * <ul>
 *
 * <li>{@code HOSTCOMPUTER_NAME} : le nom de la machine
 *
 * <li>{@code HOSTCOMPUTER_DOMAIN} : le nom de domaine - vide si ordinateur
 * hors-domaine
 *
 * <li>{@code HOSTUSER_NAME} : nom de la session système suivi de HOSTUSERSUFFIX
 *
 * <li>{@code HOSTUSER_HOMEPATH} : dossier par défaut de l'utilisateur
 *
 * </ul>
 *
 *
 *
 * @see RvConfigurationManager
 */
@SuppressWarnings("deprecation")
public class RvConfiguration {

    /**
     * Both separator characters, whatever the current OS, so computeUserPath can strip any leading
     * '\' or '/' from a suffix before resolving it against the base path.
     */
    private static final List<String> SLASH_TAB = Arrays.asList("\\", "/");

    private static final String FALSE = "false";

    private static final String TRUE = "true";

    /**
     * Folder names appended to the defaults of several Key path entries; for example
     * SHAREFOLDER_PATH defaults to "<PROJECT_PATH>", the platform separator and "SHARES", and the
     * token is only expanded when the value is read.
     */
    private static final String DEFNAME_DOCUMENTFOLDER = "DOCUMENTS";
    private static final String DEFNAME_SHAREFOLDER = "SHARES";
    private static final String DEFNAME_EXPORTFOLDER = "EXPORTS";
    private static final String DEFNAME_ANNOTATIONFOLDER = "ANNOTATIONS";
    private static final String DEFNAME_MODELFOLDER = "MODELES3D";

    /**
     * Fallback instance for getcurrent. Building it runs the constructor during class
     * initialisation, which stores it in s_currentConfiguration (that field has no initialiser, so
     * it is not reset afterwards). getcurrent therefore returns this object until another instance
     * is constructed.
     */
    private static final RvConfiguration NULL_CONFIG = new RvConfiguration();

    @Deprecated
    public static String SoftwareName = "MYSURVEY";

    /**
     * (File name) Computer-user configuration file name.<br>
     * User paths, shares...
     *
     */
    public static final String COMPUTER_USER_CONFIG_FILENAME = "MySurvey.conf";

    //********************************************** Computer User Configuration attributes**********************************************//

    private static String computerUser_langage = "";
    /**
     * The date on which the license was accepted; null means none has been recorded, and
     * get_LICENSEAGREEMENT then writes an empty value.
     */
    private static Date s_computerUser_licenseAgreed = null;
    private static String s_computerUserOCLDevice = "";
    /**
     * The most recently constructed instance; each constructor call overwrites it.
     */
    private static RvConfiguration s_currentConfiguration;
    private static String s_currentLookAndFeelName = "";

    //User-hosts attributes
    private static int user_iconSize = 0;
    /**
     * Mouse and navigation preferences are static, so every instance shares them.
     * writeUserConfigLines writes them, and both readUserConfigLine and parseLineProjectLevel
     * overwrite them, so whichever file is parsed last wins.
     */
    private static MouseRotationType s_mouseRotationMode = MouseRotationType.MANUAL;
    private static int s_mouseRotationSpeed = 5;
    /**
     * Only a value of exactly zero is left out when writing, so this negative default is saved and
     * read back unchanged.
     */
    private static int s_mouseRotationSpeedIn3D = -5;
    private static int s_mouseZoomSpeed = 5;
    private static int s_mouseZoomSpeedIn3D = 5;
    private static boolean s_mouseZoomControlInvert = false;
    private static boolean s_mouseZoomControlInvertIn3D = false;
    private static float s_fHeightHuman = 1.75f;

    /**
     * Name of the file that checkifResetUserconfiguration looks for under the application
     * PROGRAMDATA folder.
     */
    private static final String RESET_USER_CONFIGURATION_FILENAME = "resetUserConfig.conf";
    // flag indiquant que la lecture d'un fichier de reset impose un reset de la config user
    private boolean m_resetUserConfiguration = false;

    /**
     * Never returns null: before any explicit instance exists it returns NULL_CONFIG, which
     * already holds all Key defaults.
     */
    public static RvConfiguration getcurrent() {
        return s_currentConfiguration != null ? s_currentConfiguration : NULL_CONFIG;
    }

    public static String getCurrentLookAndFeel() {
        return s_currentLookAndFeelName;
    }

    public static void setCurrentLookAndFeel(String currentLookAndFeel) {
        RvConfiguration.s_currentLookAndFeelName = currentLookAndFeel;
    }

    public boolean isResetUserConfiguration() {
        return m_resetUserConfiguration;
    }

    public void setResetUserConfiguration(boolean resetUserConfiguration) {
        m_resetUserConfiguration = resetUserConfiguration;
    }

    /**
     * Suffix appended to a system configuration key to mark it as "READ-ONLY".
     */
    private static String readOnlySuffix = "#READONLY";
    /**
     * Day-month-year pattern with dashes. It is the layout that parseLicAgreementDate expects at
     * the start of a license file name, before it swaps the dashes for dots.
     */
    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * A key counts as read-only when its companion item (the key followed by readOnlySuffix) holds
     * "true", compared without case. A missing companion or any other text gives false.
     */
    public boolean isSystemKeyReadOnly(String key) {
        boolean result = false;
        final String str = (String) m_cmSystem.getConfigurationItem(key + readOnlySuffix);
        if (str != null && Boolean.valueOf(str)) {
            result = true;
        }
        return result;
    }

    /**
     * Paths of the loaded system configuration files, keyed by their loading order.
     */
    protected RvMetadataSet m_systemConfigFiles = new RvMetadataSet();

    /**
     * Returns the live store itself. Writes made through it skip the read-only check and the '+'
     * handling of setSystemConfigurationItem.
     */
    public RvConfigurationManager manager() {
        return m_cmSystem;
    }

    /**
     * Returns the raw stored object with no token resolution. Depending on who wrote it, it may be
     * a String, a Boolean (see setAutoFocus) or a List.
     */
    public Object getSystemConfigurationItem(Object key) {
        return m_cmSystem.getConfigurationItem(key);
    }

    /**
     * Public writes always go through the read-only check; only parseConfigFile, while reading the
     * private system file, passes true to bypass it.
     */
    public void setSystemConfigurationItem(Object key, Object item) {
        setSystemConfigurationItem(key, item, false);
    }

    /**
     * Central write path for m_cmSystem. It enforces read-only keys, appends to existing lists and
     * turns a leading '+' in the value into a read-only mark.
     */
    private void setSystemConfigurationItem(Object key, Object item,
            boolean readingPrivateConf) {
        if (key != null && item != null) {
            // A read-only key is never overwritten here. The attempt is reported only when the new
            // text differs from the stored one, so rewriting the same value is silently accepted.
            if (!readingPrivateConf && isSystemKeyReadOnly(key.toString())) {
                final String existingkeyValue = get_ConfigurationItem(m_cmSystem, key.toString(), false);
                if (!existingkeyValue.equals(item.toString())) {
                    if (Rvlog.logger != null) {
                        Rvlog.logger.error("Warning: the configuration key '" + key.toString()
                                + "' is set as read-only and can't be overwritten with '"
                                + item.toString() + "'");
                    } else {
                        System.err.println("Warning: the configuration key '" + key.toString()
                                + "' is set as read-only and can't be overwritten with '"
                                + item.toString() + "'");
                    }
                }
            } else {
                // When the stored value is an ArrayList and the new item is a String, the item is
                // appended instead of replacing the list; for example an existing list [a] with
                // item "b" becomes [a, b].
                Object valueBefore = m_cmSystem.getConfigurationItem(key);

                if (valueBefore instanceof ArrayList && item instanceof String) {

                    try {
                        @SuppressWarnings("unchecked")
                        ArrayList<String> list = (ArrayList<String>) valueBefore;
                        list.add((String) item);
                    } catch (Exception e) {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }
                    // Returning here skips the '+' handling, so a '+' at the start of an appended
                    // string stays part of the list entry.
                    return;
                }

                // A '+' at the start of the value locks the key: for "USER_BASEPATH" with
                // "+D:\data", the companion item USER_BASEPATH plus readOnlySuffix becomes "true"
                // and "D:\data" is stored. Later non-private writes with a different value are
                // refused.
                if (item.toString().startsWith("+")) {
                    m_cmSystem.setConfigurationItem(key + readOnlySuffix, "true");
                    item = item.toString().substring(1, item.toString().length());
                }

                m_cmSystem.setConfigurationItem(key, item);

            }
        } else {
            // Null keys or items are only logged and nothing is stored. This path dereferences
            // Rvlog.logger without the null check used elsewhere.
            Rvlog.logger.error("Try set system configuration item with key or item null !");
        }

    }

    // ********************************************** RichFrame DrawParams /
    private Map<RvDemoManager.OctreeProjectionType, RvOCLDrawParams> m_hDrawParams = new EnumMap<>(
            RvDemoManager.OctreeProjectionType.class);

    /**
     * DISABLED yields null, so callers must handle it. For the other types a missing entry gives a
     * fresh default object that is not stored, so changes to it are lost unless they are passed to
     * setDrawParams.
     */
    public RvOCLDrawParams getDrawParams(RvDemoManager.OctreeProjectionType type) {

        if (type == RvDemoManager.OctreeProjectionType.DISABLED) {
            return null;
        }

        RvOCLDrawParams params = m_hDrawParams.get(type);
        if (params == null) {
            // retourne un drawparam par défaut, sans l'enregistrer
            Rvlog.logger.debug("Creating default DrawParams for " + type);
            params = new RvOCLDrawParams(type);
        }

        return params;
    }

    /**
     * Entries are keyed by the type carried by params, so a second call for the same type replaces
     * the first.
     */
    public void setDrawParams(RvOCLDrawParams params) {
        m_hDrawParams.put(params.getType(), params);
    }

    // ********************************************** Cloud visualisation
    private CloudVisParams m_paramsCloudVis = new CloudVisParams();

    /* Cloud Visualisation Params - affichage des points */
    public CloudVisParams getCloudVisParams() {
        // Returns the shared instance; writeUserConfigLinesCloud serialises whatever values it
        // holds at that moment.
        return m_paramsCloudVis;
    }

    // ********************************************** LOGFILE

    public String senderClassName = "undefined";

    // ********************************************** Units

    private static MetricUnits m_currentUnits = MetricUnits.meters;

    //********************************************** Application System Settings**********************************************//
    /**
     * Colors settings for the application configurations
     */
    private static RvColorSettings appColorSettings = null;

    /**
     * Colors settings for the project configurations
     */
    private static RvColorSettings projectColorSettings = null;

    /**
     * Cached local host address.
     */
    private static InetAddress HOSTCOMPUTER_INETAddress = null;

    /**
     * Set once point cloud visual params were read from the user configuration:
     * the legacy values of the XML configuration are then ignored.
     */
    private boolean m_bIgnoreLegacyVisualParams = false;

    /**
     * Keyword that indicates a comment in configuration file.
     */
    public static final String COMMENT = "#";

    /**
     * The only comment marker that parseConfigFile honours in system files; lines starting with
     * COMMENT are processed there as ordinary keys. The user and project parsers declare COMMENT
     * instead.
     */
    @Deprecated
    public static final String COMMENT_A = "*";

    /**
     * Delimiter between keys and values in the configuration file.
     */
    public static final String DELIM_KEY_VAL = "::";

    /**
     * Equals character used in configuration files.
     */
    public static final char CHAR_EQUALS = '=';
    /**
     * String form of CHAR_EQUALS, for APIs that take a String.
     */
    public static final String KEY_EQUALS = Character.toString(CHAR_EQUALS);

    /**
     * Opening bracket ("{") in a configuration file.
     */
    public static final String LIST_OPEN = "{";

    /**
     * Closing bracket ("}") in a configuration file.
     */
    public static final String LIST_CLOSE = "}";

    /**
     * List delimiter (";").
     */
    public static final String LIST_DELIM = ";";

    /**
     * "/" or "\" according to OS.
     */
    public static final String DELIM_PATH = File.separator;
    public static final char DELIM_PATH_CHAR = File.separatorChar;

    /**
     * Correspond au séparateur de ligne du système, obtenu avec
     * System.getProperty("line.separator").
     */
    public static final String DELIM_LINE = System.getProperty("line.separator");

    /**
     * Fallback key used when <code>USER_BASEPATH</code> is empty.
     */
    private static final String DEFAULT_USER_BASEBATH = "<LOCALAPPDATA>";

    /**
     * Built once when the class is initialised, from the manipulators' binding lists. The same
     * list is used to write bindings and to offer unknown keys to each binding's parser.
     */
    @NotNull
    private static List<InputBinding> s_bindings = createBindingsAll();

    /**
     * Loads configuration items from given System configuration file.
     *
     * @param pathtoFolder
     * @param configfileName
     * @return true if the file was loaded
     */
    public boolean loadSystemConfigFile(Path pathtoFolder, String configfileName) {
        // Resolves the file name against the folder and delegates, so existence checks and
        // messages work on the full path.
        return loadSystemConfigFile(pathtoFolder.resolve(configfileName));
    }

    /**
     * File names with special meaning: the SYSTEM file is announced on the console, and the
     * PRIVATE file is read with read-only protection switched off.
     */
    public static final String SYSTEM_CONFIG_FILENAME = "system.conf";
    public static final String ADMIN_CONFIG_FILENAME = "admin.conf";
    public static final String PRIVATE_SYSTEM_CONFIG_FILENAME = "systemprivate.conf";

    /**
     * Loads the System configuration file with given path.
     */
    public boolean loadSystemConfigFile(Path path) {
        // Returns false when the file is missing or its parsing failed. Only the general system
        // file prints a found or not-found notice; the others load silently.
        File f = path.toFile();
        boolean fileExist = f.exists();
        String configFileName = f.getName();
        if (configFileName.equals(SYSTEM_CONFIG_FILENAME)) {
            if (fileExist) {
                System.out.println("Loading General Application System configuration file : " + f);
            } else {
                System.out.println("General Application System configuration file not found : " + f);
            }
        }
        boolean fileloaded = false;
        if (fileExist)
            fileloaded = parseConfigFile(f, configFileName);
        // Re-read after every attempt, even for a missing file, so RvAppState.useJavaFxColorPicker
        // reflects all files merged so far, with "false" when the key is absent.
        String testboolString = m_cmSystem.getString("USE_JAVAFX_COLORPICKER", "false");
        RvAppState.useJavaFxColorPicker = Boolean.parseBoolean(testboolString);
        return fileloaded;
    }
    
    /**
     * Reads "key::value" lines into m_cmSystem. Each file is registered in m_systemConfigFiles
     * before reading, so logloadedConfiguration lists failed files too.
     */
    protected boolean parseConfigFile(@NotNull File f, String configFileName) {
        boolean readingPrivateConf = false;
        // The private file may overwrite keys that earlier files locked with '+', because
        // readingPrivateConf is passed down to setSystemConfigurationItem.
        if (configFileName.equals(PRIVATE_SYSTEM_CONFIG_FILENAME)) {
            System.out.println("!! loading private System configuration file (overriding previous system settings) : " + f);
            readingPrivateConf = true;
        }
        // The registry key is the load position counted from one: the first file loaded is stored
        // under "1", the second under "2", and so on.
        String lstr = String.valueOf(m_systemConfigFiles.getKeys().length + 1);
        m_systemConfigFiles.addMetadata(lstr, f.toPath().toAbsolutePath().toString());
        String line = null;
        // Format des informations récupérées : une paire clé/valeur par
        // ligne.
        // Les modules et le programme principal utilise les cles/valeurs
        // dont ils ont besoins.
        int linenumber = 0;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(f))) {
            while ((line = bufferedReader.readLine()) != null) {
                linenumber += 1;
                // Lines are trimmed first, so blank lines and indented '*' comments are both
                // skipped.
                line = line.trim();
                if (line.isEmpty()) {
                    // empty line
                } else if (line.startsWith(COMMENT_A)) {
                    // a comment
                } else {
                    // Example: "EXPORTFOLDER_PATH::<USER_PATH>\OUT" gives tag "EXPORTFOLDER_PATH"
                    // and data "<USER_PATH>\OUT". Any text after a second "::" is dropped, and
                    // "KEY::" yields a single part, so the data becomes empty.
                    String[] tmpSplit = line.split(DELIM_KEY_VAL);

                    if (tmpSplit.length <= 0) {
                        continue;
                    }
                    String tag, dataStr;
                    // The tag itself is not trimmed, so spaces before "::" stay part of the key
                    // and it will not match a known key.
                    tag = tmpSplit[0];

                    if (tmpSplit.length == 1) {
                        dataStr = "";
                    } else {
                        dataStr = tmpSplit[1].trim();
                    }

                    // A leading '+' on the key suppresses the unknown-key warning below. The key
                    // itself is stored the same way as any other.
                    if (tag.startsWith("+")) {
                        // clé préfixée par '+' : acceptée même si elle est inconnue
                        tag = tag.substring(1, tag.length());
                    } else {
                        if (tag.equals("WARN_SHAREFOLDERS_MISSING")) {
                            System.out.println();
                        }

                        // An unknown key is only reported with showUnreadLineError and is still
                        // stored further down, so a file can introduce new keys.
                        if (!m_cmSystem.containsConfigurationItem(tag)) {
                            showUnreadLineError(f, line, false);
                        }
                    }

                    // Keys in ReservedVariables are computed at run time and are never taken from
                    // a file; the line is logged (when a logger exists) and skipped.
                    if (ReservedVariables.contains(tag)) {
                        if (Rvlog.logger != null) {
                            Rvlog.logger.error("Warning: the configuration key '" + tag
                                    + "' is a system variable and can't be overwritten with '"
                                    + dataStr + "'");
                        }
                    } else {
                        setSystemConfigurationItem(tag, dataStr, readingPrivateConf);
                    }
                }
            }
        } catch (Exception ex) {

            // Any exception stops the whole file. The message names the file, the line number
            // counted from one, and the text of the failing line.
            String msg = RvTranslation.getString("Errors.ttc.configFile1") + f + "\n" + " on line #" + linenumber + " (" + line + ")";
            String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
            RvAppState current = RvAppState.getCurrent();
            if (current != null) {
                JOptionPane.showMessageDialog(current.getApplicationFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
            } else {
                System.err.println(msg);
            }
            if (RvAppState.getCurrent() != null) {
                JOptionPane.showMessageDialog(RvAppState.getCurrent().getApplicationFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
            }
            if (Rvlog.logger != null) {
                Rvlog.logger.error("Error while reading the file : " + f + " on line #" + linenumber + " (" + line + ")");
                Rvlog.logger.error(Rvlog.toString(ex));
            }
            // Items already stored from earlier lines of this file stay in m_cmSystem even though
            // false is returned.
            return false;
        }

        return true;
    }

    /**
     * Writes to the per-user folder given by get_OS_USER_APPLICATION_DATAPATH; the file content
     * comes from createUserConfigWriter.
     */
    public boolean writeUserConfig() {
        File file = get_OS_USER_APPLICATION_DATAPATH().resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
        return createUserConfigWriter().writeConfigFile(file);
    }

    /**
     * Writes the application-level user preferences in a fixed order. readUserConfigLine reads
     * them back, so every key written here needs a matching case there.
     */
    public void writeUserConfigLines(ILineWriter lineWriter, PrintWriter p) {
        // In the development environment the previously saved path and file name are written back
        // unchanged rather than the ones of the current run.
        if (RvDebug.isDevelopmentEnvironment()) {
            // si le build, c'est l'environement de DEV, et il n'y a donc pas besoin de garder le lastPath versionné
            lineWriter.writeLine(p, Key.APPLICATION_PATH.name(), get_SAVEDUSER_APPLICATIONPATH());
            lineWriter.writeLine(p, Key.APPLICATION_FILENAME.name(), get_SAVEDUSER_APPLICATIONFILENAME());
        } else {
            lineWriter.writeLine(p, Key.APPLICATION_PATH.name(), get_APPLICATION_PATH());
            lineWriter.writeLine(p, Key.APPLICATION_FILENAME.name(), get_APPLICATIONFILENAME());
        }
        lineWriter.writeLine(p, "APPDISP_LAF", get_LOOKANDFEELNAME());

        // Zero means "never set", so the icon size is only written once a real size has been
        // chosen.
        if (user_iconSize != 0) {
            lineWriter.writeLine(p, "APP_ICON_SIZE", Integer.toString(get_USERICONSIZE()));
        }

        lineWriter.writeLine(p, Key.AUTOFOCUS.name(), String.valueOf(isAutoFocus()));

        // Each binding writes its own line. The key names come from InputBinding, and they are
        // parsed back in the default branch of readUserConfigLine.
        for (final InputBinding b : getBindingsAll()) {
            lineWriter.writeLine(p, b.writeLine());
        }
        if (s_mouseRotationMode != null) {
            lineWriter.writeLine(p, "MOUSE_ROTATION_IN_PANEL_MODE", get_MOUSEROTATIONMODE().toString());
        }
        // Zero-valued speeds are omitted, and on the next load the static defaults apply; any
        // other value, negative ones included, is written.
        if (s_mouseRotationSpeed != 0) {
            lineWriter.writeLine(p, "MOUSE_ROTATION_DIRECTION_SPEED", Integer.toString(get_MOUSEROTATIONSPEED()));
        }
        if (s_mouseZoomSpeed != 0) {
            lineWriter.writeLine(p, "MOUSE_ZOOM_SPEED", Integer.toString(get_MOUSEZOOMSPEED()));
        }

        lineWriter.writeLine(p, "MOUSE_ZOOM_CONTROL_INVERT", Boolean.toString(get_MOUSEZOOMCONTROLINVERT()));

        if (s_mouseRotationSpeedIn3D != 0) {
            lineWriter.writeLine(p, "MOUSE_ROTATION_DIRECTION_SPEED_IN_3D", Integer.toString(get_MOUSEROTATIONSPEEDIN3D()));
        }

        if (s_mouseZoomSpeedIn3D != 0) {
            lineWriter.writeLine(p, "MOUSE_ZOOM_SPEED_IN_3D", Integer.toString(get_MOUSEZOOMSPEEDIN3D()));
        }

        if (s_fHeightHuman != 0) {
            lineWriter.writeLine(p, "HEIGHT_HUMAN_METERS", Float.toString(getHeightHuman()));
        }

        if (get_LINEARSPEED3D() != 0) {
            lineWriter.writeLine(p, "LINEAR_SPEED_3D", Double.toString(get_LINEARSPEED3D()));
        }

        lineWriter.writeLine(p, "MOUSE_ZOOM_CONTROL_INVERT_IN_3D", Boolean.toString(get_MOUSEZOOMCONTROLINVERTIN3D()));

        lineWriter.writeLine(p, "SETTING_SHOW_3D_FOV_ON_PLAN",
                Boolean.toString(RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN));

        lineWriter.writeLine(p, "AUTOCOMPUTE_PRECISE_BEST_LOCATOR",
                Boolean.toString(RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR));

        lineWriter.writeLine(p, "APP_OCL_DEVICE", getUSEROCLDEVICE());

        // getDrawParams is used so that a type never set still serialises its default parameters;
        // readUserConfigLine rebuilds them from the APP_OCL_DP_* keys.
        getDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH).serialize(p);
        getDrawParams(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN).serialize(p);
        getDrawParams(RvDemoManager.OctreeProjectionType.VIRTUAL).serialize(p);

        String userlanguage = get_USERLANGUAGE();
        lineWriter.writeLine(p, "FULLSCREENMODESTATE", Integer.toString(getFULLSCREENMODESTATE()));

        // An empty language is only reported; the LANGUAGE line below is still written, with an
        // empty value.
        if (userlanguage == null || userlanguage.equals("")) {
            if (Rvlog.logger != null) {
                Rvlog.logger.error("erreur dans la sauvegarde de la configuration : la langue choisie n'est pas définie !");
            } else {
                System.err.println("erreur dans la sauvegarde de la configuration : la langue choisie n'est pas définie !");
            }
        }
        lineWriter.writeLine(p, "LANGUAGE", get_USERLANGUAGE());

        lineWriter.writeLine(p, "LICENSE_AGREEMENT", get_LICENSEAGREEMENT());

        lineWriter.writeLine(p, "CONTACT_EMAIL_SUPPORT", getContactEmailSupport());
    }

    /**
     * Format for the license agreement date (<code>dd.MM.yyyy</code>).
     */
    public static SimpleDateFormat getLicenseDateFormat() {
        // Dot-separated day.month.year. A new formatter is built on each call, and it is used both
        // to write and to read LICENSE_AGREEMENT.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * Parses the start of the string of the license agreement file name
     *
     * @param licenseAgreementFile
     * @return
     */
    public static Date parseLicAgreementDate(Path licenseAgreementFile) {
        // La date doit apparaitre en début de fichier et suivre le format dd-MM-yyyy
        
        String dateStr = licenseAgreementFile.getFileName().toString().substring(0, "dd-MM-yyyy".length()).replace("-", ".");
        // The first ten characters of the file name (the length of "dd-MM-yyyy") are taken and
        // their dashes become dots before parsing. A name shorter than ten characters makes
        // substring throw, and that exception is not caught here; a ParseException is logged and
        // null is returned.
        Date date = null;
        try {
            date = getLicenseDateFormat().parse(dateStr);
        } catch (ParseException e) {
            Rvlog.logger.error("Error during license date parsing");
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return date;
    }

    /**
     * Empty string when no acceptance is recorded; otherwise the date in getLicenseDateFormat
     * form, which set_LICENSEAGREEMENT can parse back.
     */
    public String get_LICENSEAGREEMENT() {
       
        if (s_computerUser_licenseAgreed == null) {
            return "";
        } else {
            return getLicenseDateFormat().format(s_computerUser_licenseAgreed);
        }
    }

    /**
     * On an unparsable value, an empty one included, the previous date is kept and the failure is
     * only logged at debug level.
     */
    public void set_LICENSEAGREEMENT(String dataStr) {
        try {
            s_computerUser_licenseAgreed = getLicenseDateFormat().parse(dataStr);
        } catch (ParseException e) {
            Rvlog.logger.debug("No license agreement acceptation was found");
        }
    }

    /**
     * With popup true a modal error dialog is shown first, parented to the application frame when
     * an app state exists. The line is always logged as a warning, or printed to stderr when no
     * logger exists.
     */
    private void showUnreadLineError(File file, String line, boolean popup) {
        if (popup) {
            String msg = RvTranslation.getString("Errors.ttc.configFile1") + file.toString() + "\n" + RvTranslation.getString("Errors.ttc.configFile2") + line;
            RvAppState current = RvAppState.getCurrent();
            String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
            JFrame applicationFrame = current != null ? current.getApplicationFrame() : null;
            JOptionPane.showMessageDialog(applicationFrame, msg, title, JOptionPane.ERROR_MESSAGE);
        }

        String string = "Configuration line not processed : " + line;

        if (Rvlog.logger != null) {
            Rvlog.logger.warn(string);
        } else {
            System.err.println(string);
        }
    }

    /**
     * parser général pour la configuration de l'utilisateur
     *
     * @return
     */
    public ILineParser createUserConfigParser() {
        // Line parser for the per-user configuration file. It uses "::" between key and value, ','
        // between values and '#' for comments.
        return new ILineParser() {
            @Override
            public String getDelimKeyVal() {
                return DELIM_KEY_VAL;
            }

            @Override
            public String getDelimVals() {
                return ",";
            }

            @Override
            public String getComment() {
                return COMMENT;
            }

            @Override
            public boolean parseLine(List<String> vParams) {
                // Handlers are tried in a fixed order and the first one that recognises the key
                // wins. A key no handler knows gives false, and what happens next is left to
                // RvUtilParsing.
                if (readUserConfigLine(vParams)) {
                    return true;
                }
                if (RvUtilUnits.readConfigLine(vParams)) {
                    return true;
                }
                if (CameraManipulator.readConfigLine(vParams)) {
                    return true;
                }

                if (readConfigLineCloud(vParams)) {
                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Writer général pour la configuration de l'utilisateur
     *
     * @return
     */
    public ILineWriter createUserConfigWriter() {
        // Writer counterpart of createUserConfigParser. It emits the application lines, then the
        // unit lines, then the point-cloud lines.
        return new ILineWriter() {
            @Override
            public String getDelimKeyVal() {
                return DELIM_KEY_VAL;
            }

            @Override
            public void writeLines(PrintWriter pw) {
                writeUserConfigLines(this, pw);
                RvUtilUnits.writeUserConfigLines(this, pw);
                writeUserConfigLinesCloud(this, pw);
            }
        };
    }

    /**
     * Applies the point-cloud display keys straight to the current RvAppState. Any recognised key
     * also sets m_bIgnoreLegacyVisualParams, so this must run before readConfigXML for that to
     * take effect.
     */
    public boolean readConfigLineCloud(List<String> params) {
        RvAppState as = RvAppState.getCurrent();
        // false is passed to every setter, so no change events are fired while the file is being
        // read.
        final boolean bFireEvent = false; // on écrit en intervenant sur les valeurs de l'appstate directement

        switch (params.get(0)) {

            case "POINTCLOUD_BUDGET":
                as.setPointCloudMaxDisplayedMillions(Integer.parseInt(params.get(1)), bFireEvent);
                break;

            case "POINTCLOUD_ENHANCE":
                // The stored value is a whole percentage: 150 becomes a point size factor of 1.5.
                as.setPointCloudPointSizeHR(Integer.parseInt(params.get(1)) / 100f, bFireEvent);
                break;

            case "POINTCLOUD_DEGRADE":
                // The writer stores "1" or "0" for this key, so it is read back as an integer.
                as.setPointCloudDegradeMode(Integer.parseInt(params.get(1)), bFireEvent);
                break;

            case "POINTCLOUD_COLORBG":
                as.setBackgroundColorView3D(RvUtilParsing.parseColor(params.get(1)), bFireEvent);
                break;

            default:
                return false;
        }
        // Reached only after a recognised key: the user file now owns the visual parameters, and
        // the legacy XML block is skipped.
        m_bIgnoreLegacyVisualParams = true;

        return true;
    }

    /**
     * The '##' header line matches the user parser's '#' comment marker, so it is ignored on
     * reading.
     */
    public void writeUserConfigLinesCloud(ILineWriter lineWriter, PrintWriter p) {

        p.println("## User's point cloud visual performance ##");

        lineWriter.writeLine(p, "POINTCLOUD_BUDGET", Integer.toString(m_paramsCloudVis.getBudget()));
        lineWriter.writeLine(p, "POINTCLOUD_ENHANCE", Integer.toString(m_paramsCloudVis.getSizeEnhance()));
        lineWriter.writeLine(p, "POINTCLOUD_DEGRADE", m_paramsCloudVis.isDoDegrade() ? "1" : "0");
        lineWriter.writeLine(p, "POINTCLOUD_COLORBG", RvUtilParsing.writeColor(m_paramsCloudVis.getColorBG()));
    }

    /**
     * Reads one user-configuration line. Key names matching the Key enum are handled in the try
     * block; any other name makes Key.valueOf throw, and the catch block then dispatches on the
     * raw string. params must hold at least a key and a value.
     */
    public boolean readUserConfigLine(List<String> params) {
        String keyStr = params.get(0);
        final String dataStr = params.get(1);

        try {
            Key key = Key.valueOf(keyStr);
            switch (key) {
                case APPLICATION_FILENAME:
                    set_SAVEDUSER_APPLICATIONFILENAME(dataStr);
                    break;
                case APPLICATION_PATH:
                    set_SAVEDUSER_APPLICATIONPATH(dataStr);
                    break;
                case AUTOFOCUS:
                    setAutoFocus(Boolean.parseBoolean(dataStr));
                    break;
                // Key names other than the three above are not handled at this level and return
                // false; for example SHAREASUSER is handled by the project parser instead.
                default:
                    return false;
            }
        } catch (Exception e) {
            // A parse error inside this catch block (for example a non-numeric speed) is not
            // caught again and reaches the caller.
            switch (keyStr) {

                case "APP_ICON_SIZE":
                    set_USERICONSIZE(Integer.parseInt(dataStr));
                    break;
                case "APPDISP_LAF":
                    set_LOOKANDFEELNAME(dataStr);
                    break;
                case "MOUSE_ROTATION_IN_PANEL_MODE":
                    // The value must match a MouseRotationType constant exactly, for example
                    // "SMOOTH".
                    set_MOUSEROTATIONMODE(MouseRotationType.valueOf(dataStr));
                    break;
                case "MOUSE_ROTATION_DIRECTION_SPEED":
                    set_MOUSEROTATIONSPEED(Integer.parseInt(dataStr));
                    break;
                case "MOUSE_ROTATION_DIRECTION_SPEED_IN_3D":
                    set_MOUSEROTATIONSPEEDIN3D(Integer.parseInt(dataStr));
                    break;
                case "MOUSE_ZOOM_CONTROL_INVERT":
                    set_MOUSEZOOMCONTROLINVERT(Boolean.parseBoolean(dataStr));
                    break;
                case "MOUSE_ZOOM_SPEED":
                    set_MOUSEZOOMSPEED(Integer.parseInt(dataStr));
                    break;
                case "MOUSE_ZOOM_SPEED_IN_3D":
                    set_MOUSEZOOMSPEEDIN3D(Integer.parseInt(dataStr));
                    break;
                case "HEIGHT_HUMAN_METERS":
                    setHeightHuman(Float.parseFloat(dataStr));
                    break;
                case "LINEAR_SPEED_3D":
                    set_LINEARSPEED3D(Double.parseDouble(dataStr));
                    break;
                case "MOUSE_ZOOM_CONTROL_INVERT_IN_3D":
                    set_MOUSEZOOMCONTROLINVERTIN3D(Boolean.parseBoolean(dataStr));
                    break;
                case "FULLSCREENMODESTATE":
                    setFULLSCREENMODESTATE(Integer.parseInt(dataStr));
                    break;
                case "LANGUAGE":
                    set_USERLANGUAGE(dataStr);
                    break;
                // Each line rebuilds the parameters of one projection type from its serialised
                // text and replaces the stored entry.
                case "APP_OCL_DP_DEMO_PATCH":
                    setDrawParams(new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH, dataStr));
                    break;
                case "APP_OCL_DP_DEMO_HQ_FLATTEN":
                    setDrawParams(new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN, dataStr));
                    break;
                case "APP_OCL_DP_VIRTUAL":
                    setDrawParams(new RvOCLDrawParams(RvDemoManager.OctreeProjectionType.VIRTUAL, dataStr));
                    break;
                case "LICENSE_AGREEMENT":
                    set_LICENSEAGREEMENT(dataStr);
                    break;
                case "CONTACT_EMAIL_SUPPORT":
                    setContactEmailSupport(dataStr);
                    break;
                case "APP_OCL_DEVICE":
                    setUSEROCLDEVICE(dataStr);
                    break;

                default:

                    // Keys unknown so far are offered to each input binding in list order; the
                    // first binding that accepts the line ends the search.
                    for (final InputBinding b : getBindingsAll()) {
                        if (b.parseLine(params)) {
                            return true;
                        }
                    }
                    return false;
            }
        }
        return true;
    }

    private String m_contactEmailSupport = "";

    public void setContactEmailSupport(String dataStr) {
        m_contactEmailSupport = dataStr;
    }

    public String getContactEmailSupport() {
        return m_contactEmailSupport;
    }

    /**
     * ecriture des données spécifiques au projet depuis l'appdata vers le dossier projet, pour historique multi-ordinateur
     *
     * @param project
     */
    public void writeProjectUserConfig(IRvProject project) {

        // Writes a per-user snapshot into the project's user folder. Paths are written raw, still
        // holding their tokens, so they resolve again on whichever computer reads the file. The
        // parseLineProjectLevel cases read these keys back.
        Path userPath = get_COMPUTED_USER_PATH(project, false);

        File file = userPath.resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();

        // The file is recreated on each call. An I/O failure is only logged at debug level, so the
        // caller cannot tell whether it was written.
        try (PrintWriter outFileprinter = new PrintWriter(new FileWriter(file))) {
            // HOSTNAME, like USER_NAME and USER_PATH below, is written for reference only; when
            // the file is parsed back they are ignored or only warned about.
            outFileprinter.println("HOSTNAME" + DELIM_KEY_VAL + get_HOSTCOMPUTER_NAME());
            //Ecriture du UUid utilisateur
            outFileprinter.println(Key.USER_UUID.name() + DELIM_KEY_VAL + get_USER_UUID());
            //on protège le système en passant par la configuration manager
            outFileprinter.println(Key.USER_DOCUMENTSPATH.name() + DELIM_KEY_VAL + get_ConfigurationItem(m_cmSystem, Key.USER_DOCUMENTSPATH.name()));
            outFileprinter.println(Key.USER_NAME.name() + DELIM_KEY_VAL + get_USER_NAME());
            outFileprinter.println(Key.USER_PATH.name() + DELIM_KEY_VAL + get_ConfigurationItem(m_cmSystem, Key.USER_PATH.name()));
            outFileprinter.println(Key.ANNOTATIONFOLDER_PATH.name() + DELIM_KEY_VAL + get_ConfigurationItem(m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name()));
            outFileprinter.println("ANNOTATIONICONSIZE" + DELIM_KEY_VAL + get_ANNOTATIONICONSIZE());
            outFileprinter.println(Key.SHAREASUSER.name() + DELIM_KEY_VAL + get_SHAREASUSER());
            outFileprinter.println(Key.SHAREFOLDER_PATH.name() + DELIM_KEY_VAL + get_ConfigurationItem(m_cmSystem, Key.SHAREFOLDER_PATH.name()));
            outFileprinter.println(Key.SHAREFOLDERLOAD_PATH.name() + DELIM_KEY_VAL + get_ConfigurationItem(m_cmSystem, Key.SHAREFOLDERLOAD_PATH.name()));
            outFileprinter.println(Key.EXPORTFOLDER_PATH.name() + DELIM_KEY_VAL + get_ConfigurationItem(m_cmSystem, Key.EXPORTFOLDER_PATH.name()));
            outFileprinter.println("APP_LastErrlogfile" + DELIM_KEY_VAL + get_APP_LastErrlogfile());
            outFileprinter.println(Key.CopylinksIntoDOCUMENTSPATH.name() + DELIM_KEY_VAL + get_CopylinksIntoDOCUMENTSPATH());
            outFileprinter.println(Key.CopylinksIntoSHAREFOLDER.name() + DELIM_KEY_VAL + get_CopylinksIntoSHAREFOLDER());
            outFileprinter.println(Key.loadlastUserApplicationState.name() + DELIM_KEY_VAL + get_loadlastUserApplicationState());
            outFileprinter.println(Key.loadSharedDataOnLaunch.name() + DELIM_KEY_VAL + get_loadSharedDataOnLaunch());

        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * Writes the project manager's IDDE data and then the display configuration under one
     * "appstate" element; if the first step fails, nothing more is written.
     */
    public boolean writeXML(Element parentElem) {
        Element appstateElem = RvXmlHelper.appendChildWithNodeName(parentElem, "appstate");
        if (!RvProjectManager.getCurrent().writeIDDEToXML(appstateElem)) {
            return false;
        }
        return writeConfigXML(appstateElem);
    }

    /**
     * Only the configuration part of "appstate" is read back; the site information written by
     * writeXML is deliberately skipped.
     */
    public void readXML(Element xml_parentElem) {
        Element el = RvXmlHelper.getFirstChild(xml_parentElem, "appstate");
        if (el == null) {
            return;
        }
        Rvlog.logger.warn("Lecture de app.xml : ===> ON NE LIT PAS LES INFOS SITE");
        readConfigXML(el);
    }

    /**
     * Each element is optional: a missing element leaves the matching app-state value as it was. A
     * number that does not parse throws out of the method, leaving the remaining elements unread.
     */
    public void readConfigXML(Element xml_parentElem) {
        Element xml_config = RvXmlHelper.getFirstChild(xml_parentElem, "configuration");
        if (xml_config == null) {
            return;
        }
        RvAppState as = RvAppState.getCurrent();
        String str = RvXmlHelper.getTextValue(xml_config, "itemSelectedVertexTransparency");
        if (str != null) {
            as.setItemSelectedVertexTransparency_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "itemMaterialShininessDefault");
        if (str != null) {
            as.setItemMaterialShininessDefault_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "itemDisplayDistanceThreshold");
        if (str != null) {
            as.setItemDisplayDistanceThreshold(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "stationDisplayDistanceThreshold");
        if (str != null) {
            as.setStationDisplayDistanceThreshold(Double.parseDouble(str.trim()), false);
        }
        // Colours are three space-separated components, for example "1.0 0.5 0.0" gives Col3f(1.0,
        // 0.5, 0.0). Any components after the third are ignored.
        str = RvXmlHelper.getTextValue(xml_config, "cursor3DColorCursor");
        if (str != null) {
            String[] tmpSplit = str.split(" ");
            as.setCursor3DColorCursor_DUM(new Col3f((float) Double.parseDouble(tmpSplit[0]),
                    (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])));
        }
        str = RvXmlHelper.getTextValue(xml_config, "cursor3DColorRay");
        if (str != null) {
            String[] tmpSplit = str.split(" ");
            as.setCursor3DColorRay_DUM(new Col3f((float) Double.parseDouble(tmpSplit[0]),
                    (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])));
        }
        str = RvXmlHelper.getTextValue(xml_config, "cursor3DShininessCursor");
        if (str != null) {
            as.setCursor3DShininessCursor_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "cursor3DTransparencyCursor");
        if (str != null) {
            as.setCursor3DTransparencyCursor_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "cursor3DRadiusCursor");
        if (str != null) {
            as.setCursor3DRadiusCursor_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "cursor3DLineSizeRay");
        if (str != null) {
            as.setCursor3DLineSizeRay_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationSphereColor");
        if (str != null) {
            String[] tmpSplit = str.split(" ");
            as.setNavigationSphereColor_DUM(new Col3f((float) Double.parseDouble(tmpSplit[0]),
                    (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationSphereTransparency");
        if (str != null) {
            as.setNavigationSphereTransparency_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationSphereRadius");
        if (str != null) {
            as.setNavigationSphereRadius_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationSphereShininess");
        if (str != null) {
            as.setNavigationSphereShininess_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationTriedreColorAxisX");
        if (str != null) {
            String[] tmpSplit = str.split(" ");
            as.setNavigationTriedreColorAxisX_DUM(new Col3f((float) Double.parseDouble(tmpSplit[0]),
                    (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationTriedreColorAxisY");
        if (str != null) {
            String[] tmpSplit = str.split(" ");
            as.setNavigationTriedreColorAxisY_DUM(new Col3f((float) Double.parseDouble(tmpSplit[0]),
                    (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationTriedreColorAxisZ");
        if (str != null) {
            String[] tmpSplit = str.split(" ");
            as.setNavigationTriedreColorAxisZ_DUM(new Col3f((float) Double.parseDouble(tmpSplit[0]),
                    (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationTriedreAxisLength");
        if (str != null) {
            as.setNavigationTriedreAxisLength_DUM(Double.parseDouble(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "navigationTriedreLineSize");
        if (str != null) {
            as.setNavigationTriedreLineSize_DUM(Double.parseDouble(str.trim()));
        }
        // les anciens paramètres visuels ne sont lus que si la configuration utilisateur ne les a pas fournis
        if (!isIgnoreLegacyVisualParams()) {
            // Legacy values, read only when the user configuration supplied none. Unlike the rest
            // of this method, three of these four setters are called with true for their event
            // argument.
            str = RvXmlHelper.getTextValue(xml_config, "backgroundColorView3D");
            if (str != null) {
                String[] tmpSplit = str.split(" ");
                as.setBackgroundColorView3D(new Color((float) Double.parseDouble(tmpSplit[0]),
                        (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])), true);
            }
            str = RvXmlHelper.getTextValue(xml_config, "pointCloudPointSizeHR");
            if (str != null) {
                as.setPointCloudPointSizeHR(Float.parseFloat(str.trim()), false);
            }
            str = RvXmlHelper.getTextValue(xml_config, "pointCloudMaxDisplayedMillions");
            if (str != null) {
                as.setPointCloudMaxDisplayedMillions(Double.parseDouble(str.trim()), true);
            }
            str = RvXmlHelper.getTextValue(xml_config, "pointCloudDegradeMode");
            if (str != null) {
                as.setPointCloudDegradeMode(Integer.parseInt(str.trim()), true);
            }
        }
        str = RvXmlHelper.getTextValue(xml_config, "fovMaxView3D");
        if (str != null) {
            as.setFovMaxView3D(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "fovMinView3D");
        if (str != null) {
            as.setFovMinView3D(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "pointCloudPointSizeMR");
        if (str != null) {
            as.setPointCloudPointSizeMR(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "pointCloudPointSizeLR");
        if (str != null) {
            as.setPointCloudPointSizeLR(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "pointCloudAntialiasing");
        if (str != null) {
            as.setPointCloudAntialiasing(Integer.parseInt(str.trim()), false);
        }
        // When no basis colour is stored, the point cloud colour is reset to white rather than
        // left unchanged.
        str = RvXmlHelper.getTextValue(xml_config, "pointCloudBasisColor");
        if (str != null) {
            String[] tmpSplit = str.split(" ");
            as.setPointCloudBasisColor(new Col3f((float) Double.parseDouble(tmpSplit[0]),
                    (float) Double.parseDouble(tmpSplit[1]), (float) Double.parseDouble(tmpSplit[2])), false);
        } else {
            as.setPointCloudBasisColor(new Col3f(1.0f, 1.0f, 1.0f), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "pointCloudGammaCorrection");
        if (str != null) {
            as.setPointCloudGammaCorrection(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "annotationSize");
        if (str != null) {
            as.setAnnotationSizeIn3D(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "stationSize");
        if (str != null) {
            as.setStationSizeIn3D(Double.parseDouble(str.trim()), false);
        }
        str = RvXmlHelper.getTextValue(xml_config, "MouseZoomDirectionSpeedInPanel");
        if (str != null) {
            as.setMouseZoomDirectionSpeedInPanel(Integer.parseInt(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "MouseZoomDirectionSpeedInPanel3D");
        if (str != null) {
            as.setMouseZoomDirectionSpeedInPanel3D(Integer.parseInt(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "UseTrashBin");
        if (str != null) {
            as.setUseTrashBin(Boolean.parseBoolean(str.trim()));
        }
        str = RvXmlHelper.getTextValue(xml_config, "setEmptyTrashBinOnExit");
        if (str != null) {
            as.setEmptyTrashBinOnExit(Boolean.parseBoolean(str.trim()));
        }
    }

    /**
     * Writes the display settings stored in the app state's configuration manager; readConfigXML
     * reads the same element names back.
     */
    public boolean writeConfigXML(Element xml_parentElem) {
        Document doc = xml_parentElem.getOwnerDocument();
        Element xml_config = RvXmlHelper.appendChildWithNodeName(xml_parentElem, "configuration");
        RvAppState as = RvAppState.getCurrent();
        // Without a current app state the method returns false, leaving an empty "configuration"
        // element already added to the parent.
        if (as == null) {
            return false;
        }
        RvConfigurationManager configManager = as.configurationManager();

        // Only this first element is created and attached by the helper; the following ones are
        // created on the document and appended by hand.
        Element xml_el = RvXmlHelper.appendChildWithNodeName(xml_config, "itemSelectedVertexTransparency");
        // These casts require each item to be stored as a Double already; a String or a missing
        // item makes the method throw.
        double valDbl = (Double) configManager.getConfigurationItem("ITEM SELECTED VERTEX TRANSPARENCY");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));

        xml_el = doc.createElement("itemMaterialShininessDefault");
        valDbl = (Double) configManager.getConfigurationItem("ITEM MATERIAL SHININESS DEFAULT");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("itemDisplayDistanceThreshold");
        valDbl = (Double) configManager.getConfigurationItem("ITEM DISPLAY DISTANCE THRESHOLD");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("stationDisplayDistanceThreshold");
        valDbl = (Double) configManager.getConfigurationItem("STATION DISPLAY DISTANCE THRESHOLD");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("cursor3DColorCursor");
        Col3f col3f = (Col3f) configManager.getConfigurationItem("CURSOR3D COLOR CURSOR");
        // Colours are written as "x y z", the form that readConfigXML splits on spaces.
        String str = col3f.x + " " + col3f.y + " " + col3f.z;
        xml_el.appendChild(doc.createTextNode(str));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("cursor3DColorRay");
        col3f = (Col3f) configManager.getConfigurationItem("CURSOR3D COLOR RAY");
        str = col3f.x + " " + col3f.y + " " + col3f.z;
        xml_el.appendChild(doc.createTextNode(str));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("cursor3DShininessCursor");
        valDbl = (Double) configManager.getConfigurationItem("CURSOR3D SHININESS CURSOR");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("cursor3DTransparencyCursor");
        valDbl = (Double) configManager.getConfigurationItem("CURSOR3D TRANSPARENCY CURSOR");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("cursor3DRadiusCursor");
        valDbl = (Double) configManager.getConfigurationItem("CURSOR3D RADIUS CURSOR");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("cursor3DLineSizeRay");
        valDbl = (Double) configManager.getConfigurationItem("CURSOR3D LINE SIZE RAY");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationSphereColor");
        col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION SPHERE COLOR");
        str = col3f.x + " " + col3f.y + " " + col3f.z;
        xml_el.appendChild(doc.createTextNode(str));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationSphereTransparency");
        valDbl = (Double) configManager.getConfigurationItem("NAVIGATION SPHERE TRANSPARENCY");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationSphereRadius");
        valDbl = (Double) configManager.getConfigurationItem("NAVIGATION SPHERE RADIUS");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationSphereShininess");
        valDbl = (Double) configManager.getConfigurationItem("NAVIGATION SPHERE SHININESS");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationTriedreColorAxisX");
        col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X");
        str = col3f.x + " " + col3f.y + " " + col3f.z;
        xml_el.appendChild(doc.createTextNode(str));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationTriedreColorAxisY");
        col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y");
        str = col3f.x + " " + col3f.y + " " + col3f.z;
        xml_el.appendChild(doc.createTextNode(str));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationTriedreColorAxisZ");
        col3f = (Col3f) configManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z");
        str = col3f.x + " " + col3f.y + " " + col3f.z;
        xml_el.appendChild(doc.createTextNode(str));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationTriedreAxisLength");
        valDbl = (Double) configManager.getConfigurationItem("NAVIGATION TRIEDRE AXIS LENGTH");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("navigationTriedreLineSize");
        valDbl = (Double) configManager.getConfigurationItem("NAVIGATION TRIEDRE LINE SIZE");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("pointCloudItemTANquality");
        valDbl = (Double) configManager.getConfigurationItem("POINTCLOUD ITEM TAN QUALITY");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("fovMaxView3D");
        valDbl = (Double) configManager.getConfigurationItem("RICH FRAME FOV MAX");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("fovMinView3D");
        valDbl = (Double) configManager.getConfigurationItem("RICH FRAME FOV MIN");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("pointCloudPointSizeMR");
        valDbl = (Double) configManager.getConfigurationItem("POINT CLOUD POINT SIZE MR");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("pointCloudPointSizeLR");
        valDbl = (Double) configManager.getConfigurationItem("POINT CLOUD POINT SIZE LR");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("pointCloudAntialiasing");
        int valInt = (Integer) configManager.getConfigurationItem("POINT CLOUD ANTIALIASING");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valInt)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("pointCloudBasisColor");
        col3f = (Col3f) configManager.getConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR");
        str = col3f.x + " " + col3f.y + " " + col3f.z;
        xml_el.appendChild(doc.createTextNode(str));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("pointCloudGammaCorrection");
        valDbl = (Double) configManager.getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("annotationSize");
        valDbl = (Double) configManager.getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("stationSize");
        valDbl = (Double) configManager.getConfigurationItem("STATION ITEM DEFAULT SIZE");
        xml_el.appendChild(doc.createTextNode(String.valueOf(valDbl)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("MouseZoomDirectionSpeedInPanel");
        // These last four items are read with a fallback value, so a missing key writes the
        // fallback instead of throwing.
        valInt = (Integer) configManager.getConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL",
                Integer.valueOf(3), true);
        xml_el.appendChild(doc.createTextNode(String.valueOf(valInt)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("MouseZoomDirectionSpeedInPanel3D");
        valInt = (Integer) configManager.getConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL 3D",
                Integer.valueOf(3), true);
        xml_el.appendChild(doc.createTextNode(String.valueOf(valInt)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("UseTrashBin");
        Boolean b = (Boolean) configManager.getConfigurationItem("USE TRASHBASKET", Boolean.valueOf(false), true);
        xml_el.appendChild(doc.createTextNode(String.valueOf(b)));
        xml_config.appendChild(xml_el);

        xml_el = doc.createElement("setEmptyTrashBinOnExit");
        b = (Boolean) configManager.getConfigurationItem("EMPTY TRASHBASKET ON EXIT", Boolean.valueOf(false), true);
        xml_el.appendChild(doc.createTextNode(String.valueOf(b)));
        xml_config.appendChild(xml_el);
        return true;
    }

    /**
     * Marks the user configuration for reset when the reset file of the application
     * is newer than the user's global configuration file.
     */
    public void checkifResetUserconfiguration(Path pathToGlobalmySurveyConf, String configurationFile) {
        // The reset file sits in the application PROGRAMDATA folder; the user file is the given
        // folder resolved with the given name. Nothing happens unless both exist.
        Path resetFilePath = Paths.get(get_APPLICATION_DATAPATH_STRING(), RESET_USER_CONFIGURATION_FILENAME);
        File resetconfigFile = resetFilePath.toFile();
        Path userconfFilePath = pathToGlobalmySurveyConf.resolve(configurationFile);
        File userconfigFile = userconfFilePath.toFile();
        if (resetconfigFile.exists() && userconfigFile.exists()) {
            Date appfiledate = new Date(resetconfigFile.lastModified());
            Date userfiledate = new Date(userconfigFile.lastModified());
            // Only the modification times are compared: a reset file saved after the user's file
            // sets the reset flag, and equal or older times leave the flag untouched.
            if (appfiledate.after(userfiledate)) {
                if (Rvlog.logger != null) {
                    Rvlog.logger.error("WARNING the reset file resetUserConfig.conf is newer than the user global configuration file, so it overrides user's one");
                } else {
                    System.err.println("the reset file resetUserConfig.conf is newer than the user global configuration file, so it overrides user's one");
                }
                setResetUserConfiguration(true);
            }
        }
    }

    /**
     * A missing user file is only a warning, and the static defaults stay in force.
     */
    public void loadAppdataConfig() {
        File fileConfig = get_OS_USER_APPLICATION_DATAPATH().resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
        try {
            RvUtilParsing.parseConfigFile(createUserConfigParser(), fileConfig);
        } catch (FileNotFoundException e) {
            Rvlog.logger.warn("Computer User Configuration file does not exist : {}", fileConfig);
        }
    }

    public void loadProjectUserConfigFile(IRvProject project) {
        // The file is looked up in the computed user path of the project, the folder
        // writeProjectUserConfig writes to.
        Path userPath = get_COMPUTED_USER_PATH(project, false);
        File configFile = userPath.resolve(COMPUTER_USER_CONFIG_FILENAME).toFile();
        try {
            RvUtilParsing.parseConfigFile(createProjectConfigParser(), configFile);
        } catch (FileNotFoundException e) {
            Rvlog.logger.warn("User's Configuration file does not exist : {}", configFile);
        }
    }

    /**
     * parser pour la configuration utilisateur stockée dans le dossier projet
     *
     * @return
     */
    public ILineParser createProjectConfigParser() {
        // Project-level parser with the same key/value and comment markers as the user parser;
        // every line goes to parseLineProjectLevel.
        return new ILineParser() {
            @Override
            public String getDelimKeyVal() {
                return DELIM_KEY_VAL;
            }

            @Override
            public String getComment() {
                return COMMENT;
            }

            @Override
            public boolean parseLine(List<String> vParams) {
                return parseLineProjectLevel(vParams);
            }
        };
    }

    /**
     * Key enum names are tried first through parsePairProjectLevel. Then come string keys, with
     * known metadata keys accepted and ignored, and finally the input bindings. Only a key that
     * none of these handles returns false.
     */
    private boolean parseLineProjectLevel(List<String> params) {
        String sKey = params.get(0);
        String sValue = params.get(1);
        Rvlog.logger.debug("ParseLine 0 : {} > {}", sKey, sValue);
        // Returns null for a name that is not a Key constant, instead of throwing like
        // Key.valueOf.
        Key key = RvUtil.valueOf(Key.class, sKey, null);
        // A Key that parsePairProjectLevel does not handle falls through to the string switch
        // below.
        if (key != null && parsePairProjectLevel(key, sValue)) {
            return true;
        }
        switch (sKey) {
            case "APP_LastErrlogfile":
                set_APP_LastErrlogfile(Paths.get(sValue));
                return true;
            // clés connues, ignorées à ce niveau
            case "ANNOTATIONFOLDER_PATHTYPE":
            // Keys known to appear in project-level files but not needed here; returning true
            // keeps them from being reported as unprocessed.
            case "PROJECT_ID":
            case "PROJECT_OWNER":
            case "GENERATOR_MYSURVEYVersion":
            case "PROJECT_NAME":
            case "PROJECT_PATH":
            case "USER_LOGIN":
            case "PROJECT_SURVEYDATE":
            case "SHAREFOLDERLOAD_PATHTYPE":
            case "SETTING_MESH_PRECISE_DISTANCE":
            case "Last_APPLICATION_PATH":
            case "MODELFOLDER_PATHTYPE":
            case "PROJECT_PRODUCER":
            case "HOSTNAME":
            case "PROJECT_STATIONSQUANTITY":
            case "GENERATOR_DATE":
            case "GENERATOR_VERSION":
            case "USER_FOLDERPREFIX":
            case "PROJECT_CUSTOMER":
            case "PROJECT_DATAFOLDER":
            case "PROJECT_SITEPATH":
            case "SHAREFOLDER_PATHTYPE":
                return true;
            case "MOUSE_ZOOM_CONTROL_INVERT_IN_3D":
                set_MOUSEZOOMCONTROLINVERTIN3D(Boolean.parseBoolean(sValue));
                return true;
            case "MOUSE_ROTATION_DIRECTION_SPEED":
                set_MOUSEROTATIONSPEED(Integer.parseInt(sValue));
                return true;
            case "LINEAR_SPEED_3D":
                set_LINEARSPEED3D(Double.parseDouble(sValue));
                return true;
            case "MOUSE_ROTATION_IN_PANEL_MODE":
                set_MOUSEROTATIONMODE(MouseRotationType.valueOf(sValue));
                return true;
            case "APPDISP_LAF":
                set_LOOKANDFEELNAME(sValue);
                return true;
            case "HEIGHT_HUMAN_METERS":
                setHeightHuman(Float.parseFloat(sValue));
                return true;
            case "MOUSE_ROTATION_DIRECTION_SPEED_IN_3D":
                set_MOUSEROTATIONSPEEDIN3D(Integer.parseInt(sValue));
                return true;
            // These two flags are static fields of RvGraphicalSettings and are changed for the
            // whole application, not only for this project.
            case "AUTOCOMPUTE_PRECISE_BEST_LOCATOR":
                RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR = Boolean.parseBoolean(sValue);
                return true;
            case "MOUSE_ZOOM_CONTROL_INVERT":
                set_MOUSEZOOMCONTROLINVERT(Boolean.parseBoolean(sValue));
                return true;
            case "SETTING_SHOW_3D_FOV_ON_PLAN":
                RvGraphicalSettings.SETTING_SHOW_3D_FOV_ON_PLAN = Boolean.parseBoolean(sValue);
                return true;
            case "ANNOTATIONICONSIZE":
                set_ANNOTATIONICONSIZE(sValue);
                return true;
            case "MOUSE_ZOOM_SPEED_IN_3D":
                set_MOUSEZOOMSPEEDIN3D(Integer.parseInt(sValue));
                return true;
            case "APP_ICON_SIZE":
                set_USERICONSIZE(Integer.parseInt(sValue));
                return true;
            case "MOUSE_ZOOM_SPEED":
                set_MOUSEZOOMSPEED(Integer.parseInt(sValue));
                return true;
            default:
                break;
        }
        // As in readUserConfigLine, the first binding that accepts the line wins.
        for (final InputBinding b : getBindingsAll()) {
            if (b.parseLine(params)) {
                return true;
            }
        }
        Rvlog.logger.debug("Configuration key not processed : {} = {}", sKey, sValue);
        return false;
    }

    /**
     * Returns true when the Key is handled at project level, even when it is only warned about.
     * Keys not listed give false so the caller can try other handlers.
     */
    protected boolean parsePairProjectLevel(Key key, String sValue) {
        switch (key) {
            case loadSharedDataOnLaunch:
                set_loadSharedDataOnLaunch(sValue);
                break;
            case loadlastUserApplicationState:
                set_loadlastUserApplicationState(sValue);
                break;
            case CopylinksIntoSHAREFOLDER:
                set_CopylinksIntoSHAREFOLDER(sValue);
                break;
            case CopylinksIntoDOCUMENTSPATH:
                set_CopylinksIntoDOCUMENTSPATH(sValue);
                break;
            case SHAREASUSER:
                set_SHAREASUSER(sValue);
                break;
            case SHAREFOLDERLOAD_PATH:
                set_SHAREFOLDERLOAD_PATH(sValue);
                break;
            case SHAREFOLDER_PATH:
                set_SHAREFOLDER_PATH(sValue);
                break;
            // These four keys are written by writeProjectUserConfig but are never applied from a
            // project file; reading them only logs a warning.
            case MODELFOLDER_PATH:
            case USER_PATH:
            case USER_NAME:
            case APPLICATION_PATH:
                Rvlog.logger.warn("Trying to set unhandled / disabled variable : {}", key);
                break;
            case ANNOTATIONFOLDER_PATH:
                set_ANNOTATIONFOLDER_PATH(sValue);
                break;
            case EXPORTFOLDER_PATH:
                set_EXPORTFOLDER_PATH(sValue);
                break;
            case USER_DOCUMENTSPATH:
                set_USER_DOCUMENTSPATH(sValue);
                break;
            case LOOKANDFEELNAME:
                set_LOOKANDFEELNAME(sValue);
                break;
            case USER_UUID:
                set_USER_UUID(sValue);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Replaces the <code>&lt;KEY&gt;</code> configuration variables and the
     * <code>%VAR%</code> environment variables of the given string.
     */
    private static String getSolvedVariablesFromString(RvConfigurationManager cm, String origstr, boolean bWarn) {
        // Expands tokens in two passes. First each <KEY> is replaced by its value from cm,
        // resolving nested tokens recursively; then each %VAR% is replaced by an environment
        // variable. Spaces around each token are trimmed away, and any exception is logged and
        // whatever was built so far is returned.
        String solveditem = "";
        try {
            String str = origstr;
            // variables de configuration : <KEY>
            while (str.contains("<")) {
                // Trace with DELIM_PATH "\" and APPLICATION_PATH "C:\App\": for
                // "<APPLICATION_PATH>\LOGS", textBefore is "", the key is APPLICATION_PATH and
                // textAfter is "\LOGS". The value is appended and the loop goes on with "\LOGS",
                // which gives "C:\App\\LOGS" before the double separator is collapsed.
                int openIdx = str.indexOf("<");
                int closeIdx = str.indexOf(">");
                String textBefore = str.substring(0, openIdx).trim();
                String variableKey = str.substring(openIdx + 1, closeIdx).trim();
                String textAfter = "";
                if (closeIdx < str.length()) {
                    textAfter = str.substring(closeIdx + 1, str.length()).trim();
                }
                str = textAfter;
                // The value must be a String: a list value throws ClassCastException and a '<'
                // with no '>' after it makes substring throw; both end in the catch below.
                String solvedvariable = (String) cm.getConfigurationItem(variableKey);
                // An unknown key becomes "UNKNOWN@" plus the key name, and the text before the
                // token is not appended in that case.
                if (solvedvariable == null) {
                    if (bWarn) {
                        if (Rvlog.logger != null) {
                            Rvlog.logger.error("Error : The key <" + variableKey
                                    + "> does not exist in the project.conf configuration list!");
                        } else {
                            System.err.println("Error : The key <" + variableKey
                                    + "> does not exist in the project.conf configuration list!");
                        }
                    }
                    solveditem = solveditem + "UNKNOWN@" + variableKey;
                    continue;
                }
                // An empty PROJECT_NAME keeps its token so a later, project-aware pass can still
                // fill it in.
                if (solvedvariable.isEmpty() && variableKey.equals("PROJECT_NAME")) {
                    solvedvariable = "<" + variableKey + ">";
                } else if (!solvedvariable.equals("<" + variableKey + ">")) {
                    // This solves the value once more when it holds a token, e.g. when a value
                    // refers to a key whose own value holds further tokens.
                    if (solvedvariable.contains("<")) {
                        // Values that hold further tokens are resolved again, so chains such as a
                        // value "<USER_PATH>\DOCS" whose USER_PATH itself refers to other keys are
                        // fully expanded. A value equal to its own token is left alone, which
                        // avoids endless self-reference.
                        solvedvariable = getSolvedVariablesFromString(cm, solvedvariable, bWarn);
                    }
                    // Each recursive call also expands the environment-variable pass, so the loop
                    // ends once no '%' remains in the value.
                    while (solvedvariable.contains("%")) {
                        solvedvariable = getSolvedVariablesFromString(cm, solvedvariable, bWarn);
                    }
                }
                // For keys whose name ends in PATH, the value goes through RvUtil.addPathSeparator
                // before it is joined with the text that follows.
                if (variableKey.endsWith("PATH")) {
                    solvedvariable = RvUtil.addPathSeparator(solvedvariable);
                }
                solveditem = solveditem + textBefore + solvedvariable;
            }
            // Text after the last '>' is kept as it is; for a string with no tokens, the whole
            // input passes through here.
            solveditem = solveditem + str;

            // variables d'environnement : %VAR%
            if (solveditem.contains("%")) {
                // Second pass: %VAR% pairs are matched left to right, so "%APPDATA%\Cfg" has
                // opening index 0 and the closing '%' found from index 1.
                String envStr = solveditem;
                solveditem = "";
                while (envStr.contains("%")) {
                    int openIdx = envStr.indexOf("%");
                    int closeIdx = envStr.indexOf("%", openIdx + 1);
                    String textBefore = envStr.substring(0, openIdx).trim();
                    String variableKey = envStr.substring(openIdx + 1, closeIdx).trim();
                    String textAfter = "";
                    if (closeIdx < envStr.length()) {
                        textAfter = envStr.substring(closeIdx + 1, envStr.length()).trim();
                    }
                    envStr = textAfter;
                    // An unset variable is logged and dropped together with the text before it;
                    // the rest of the string is still processed.
                    String solvedvariable = System.getenv(variableKey);
                    if (solvedvariable == null) {
                        Rvlog.logger.error("Unknown variable : " + variableKey
                                + " while trying to resolve the string: " + origstr);
                        continue;
                    }
                    // Only variables listed in PathSystemVariables get the path-separator
                    // treatment.
                    boolean variableIsaPath = PathSystemVariables.contains(variableKey);
                    if (variableIsaPath) {
                        solvedvariable = RvUtil.addPathSeparator(solvedvariable);
                    }
                    solveditem = solveditem + textBefore + solvedvariable;
                }
                solveditem = solveditem + envStr;
            }
            // Collapses doubled separators left where two joined parts each carried one, e.g.
            // "C:\App\\LOGS" becomes "C:\App\LOGS".
            if (solveditem.contains(DELIM_PATH + DELIM_PATH)) {
                solveditem = solveditem.replace(DELIM_PATH + DELIM_PATH, DELIM_PATH);
            }
            // A result starting with one separator gets a second one in front: "\\srv\data"
            // collapses to "\srv\data" and then gets its leading pair back.
            if (solveditem.startsWith(DELIM_PATH)) {
                solveditem = DELIM_PATH + solveditem;
            }
            // A '+' read-only marker that survived into a value is removed from the resolved text.
            if (solveditem.startsWith("+")) {
                solveditem = solveditem.substring(1, solveditem.length());
            }
        } catch (Exception e) {
            if (Rvlog.logger != null) {
                Rvlog.logger.error("error in get_ConfigurationItemWithSolvedVariables on string : (" + origstr + ")");
                Rvlog.logger.error(Rvlog.toString(e));
            } else {
                e.printStackTrace();
            }
        }
        return solveditem;
    }

    /**
     * Resolves against this instance's system store. The flag only controls whether unknown <KEY>
     * tokens are logged.
     */
    public String get_SolvedVariablesFromString(String origstr, boolean throwErrorifMissingKey) {
        return getSolvedVariablesFromString(m_cmSystem, origstr, throwErrorifMissingKey);
    }

    /**
     * String variant: a missing key yields an empty string (logged when bWarn is true), never
     * null. Project tokens are replaced before the configuration tokens.
     */
    @Deprecated
    protected static String getConfigItemWithSolvedVariablesString(RvConfigurationManager cm, String key, boolean bWarn,
            @Nullable IRvProject project) {
        String origstr = cm.getString(key, null);
        String solvedValue = "";
        if (origstr != null) {
            solvedValue = solveStringValueWithProjectVariables(cm, bWarn, project, origstr);
        } else if (bWarn) {
            String sError = "ConfigurationManager key not found : " + key;
            if (Rvlog.logger != null) {
                Rvlog.logger.error(sError);
            } else {
                System.err.println(sError);
            }
        }
        return solvedValue;
    }

    /**
     * Path variant: the raw value is flattened through HyperPath with the store and the project. A
     * missing key yields null, logged when bWarn is true.
     */
    protected static Path getConfigItemWithSolvedVariables(RvConfigurationManager cm, String key, boolean bWarn,
            IRvProject project) {
        String origstr = cm.getString(key, null);
        HyperPath solvedValue = null;
        if (origstr != null) {
            solvedValue = new HyperPath(origstr, null);
            return solvedValue.getFlat(cm, project).getPath();
        }
        if (bWarn) {
            String sError = "ConfigurationManager key not found : " + key;
            if (Rvlog.logger != null) {
                Rvlog.logger.error(sError);
            } else {
                System.err.println(sError);
            }
        }
        return null;
    }

    /**
     * Replaces project tokens first (name, path, then user path), then the project's launch
     * variables, and finally the configuration tokens. Without a project only the configuration
     * pass runs.
     */
    public static String solveStringValueWithProjectVariables(RvConfigurationManager cm, boolean bWarn,
            @Nullable IRvProject project, String strOrig) {
        if (strOrig == null) {
            return null;
        }
        if (project != null) {
            String name = project.getName();
            if (RvUtil.isNullOrEmpty(name)) {
                Rvlog.logger.debug("project name is empty");
            }
            strOrig = strOrig.replace(MSVariableKey.PROJECT_NAME.key(), name);
            String pathAsString = project.getPath().toString();
            if (pathAsString.isEmpty()) {
                Rvlog.logger.debug("project path is empty");
            }
            strOrig = strOrig.replace(MSVariableKey.PROJECT_PATH.key(), pathAsString);
            // The user path is only computed when its token is actually present, since computing
            // it resolves further configuration values itself.
            if (strOrig.contains(MSVariableKey.USER_PATH.key())) {
                strOrig = strOrig.replace(MSVariableKey.USER_PATH.key(),
                        getcurrent().get_COMPUTED_USER_PATH(project, true).toString());
            }
            strOrig = project.solveVariablesFromLaunch(strOrig);
        }
        // A bare "<PROJECT_PATH>" with no project cannot be resolved, so its missing-key warning
        // is silenced.
        if (strOrig.equals(MSVariableKey.PROJECT_PATH.key()) && project == null) {
            bWarn = false;
        }
        if (cm != null) {
            strOrig = getSolvedVariablesFromString(cm, strOrig, bWarn);
        }
        return strOrig;
    }

    /**
     * Resolution with warnings on and no project, so any project token left in the value stays
     * unresolved or is reported.
     */
    public static String get_ConfigurationItemWithSolvedVariables(RvConfigurationManager cm, String key) {
        return getConfigItemWithSolvedVariablesString(cm, key, true, null);
    }

    /**
     * Returns the raw stored text or null. A missing key is always logged, and a stored value that
     * is not a String throws ClassCastException.
     */
    private String get_ConfigurationItem(RvConfigurationManager cm, String key, boolean throwErrorifMissingKey) {
        String origstr = (String) cm.getConfigurationItem(key);
        if (origstr != null) {
            return origstr;
        }
        if (Rvlog.logger != null) {
            Rvlog.logger.error("configurationManager key not found : " + key);
        } else {
            System.err.println("configurationManager key not found : " + key);
        }
        return null;
    }

    private String get_ConfigurationItem(RvConfigurationManager cm, String key) {
        return get_ConfigurationItem(cm, key, true);
    }

    /**
     * System configuration manager (stores System.conf + admin.conf).<br>
     * USER_UUID, USER_PATH...
     *
     * @see RvConfigurationManager
     */
    protected RvConfigurationManager m_cmSystem = new RvConfigurationManager();

    /**
     * Constructor: registers this configuration as the current one and
     * initializes the system variables.
     */
    public RvConfiguration() {
        // The new instance becomes the one returned by getcurrent before the defaults are stored,
        // so code reached from initializeSystemVariables through getcurrent already sees this
        // instance.
        s_currentConfiguration = this;
        initializeSystemVariables();
    }

    /**
     * Computes the host-dependent defaults from the environment (each getter also stores what it
     * finds), writes them into the shared Key enum, then stores every Key default. setDefault
     * changes the enum constants themselves, so later instances start from these values.
     */
    public void initializeSystemVariables() {
        Key.MACRO_EXPORT_PATH.setDefault("");
        Key.APPLICATION_FILENAME.setDefault("");
        Key.HOSTUSERSUFFIX.setDefault(get_HOSTUSERSUFFIX());
        Key.HOSTCOMPUTER_DOMAIN.setDefault(get_HOSTCOMPUTER_DOMAIN());
        Key.HOSTUSER_HOMEPATH.setDefault(get_HOSTUSER_HOMEPATH());
        Key.HOSTUSER_SETTINGPATH.setDefault(Key.HOSTUSER_SETTINGPATH.getDefaultValue());
        Key.HOSTCOMPUTER_DNSDOMAIN.setDefault(get_HOSTCOMPUTER_DNSDOMAIN());
        Key.HOSTUSER_NAME.setDefault(get_HOSTUSER_NAME());
        Key.HOSTCOMPUTER_NAME.setDefault(get_HOSTCOMPUTER_NAME());

        // Goes through the checked write path: a default starting with '+' locks its key, and a
        // key already locked with a different value keeps it.
        for (final Key key : Key.values()) {
            setSystemConfigurationItem(key.name(), key.getDefaultValue());
        }
    }

    /**
     * Fixe les variables APPLICATION_PATH, APPLICATIONFILENAME et LAUNCH_PATH en
     * fonction du contexte de l'exécution (jar, exécutable ou environnement de développement).
     *
     * @param sender
     */
    public void initialize_ApplicationPaths(Class sender) {
        // Sets the application file name, the launch path and the installation path from the
        // location of the code that loaded sender. LaunchPath starts as the process working
        // directory.
        String LaunchPath = RvUtil.addPathSeparator(System.getProperty("user.dir"));

        URI exeURI = null;
        try {
            // For a packaged build the code source is the executable or archive file; in the
            // development environment it is the compiled-classes folder.
            exeURI = sender.getProtectionDomain().getCodeSource().getLocation().toURI();
        } catch (URISyntaxException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        File launchedExecutableFile = Paths.get(exeURI).toFile();
        Path applicationPath = launchedExecutableFile.toPath().toAbsolutePath();
        String fname = applicationPath.getFileName().toString();

        // In development the code location serves as both installation and launch path, and the
        // file name is a fixed label.
        if (RvDebug.isDevelopmentEnvironment()) {
            // environnement de développement : le chemin de l'application sert aussi de LaunchPath
            LaunchPath = applicationPath.toString();
            fname = "DevEnvironment launch";
        } else {
            // Outside development the installation path is the folder holding the executable: for
            // "/opt/app/app.jar" it becomes "/opt/app" and the file name is "app.jar".
            applicationPath = applicationPath.getParent();
        }

        set_APPLICATIONFILENAME(fname); //nom de l'executable qui a lancé MySurvey
        set_LAUNCHPATH(LaunchPath);
        // Setting the installation path last also reloads the colour settings from its PROGRAMDATA
        // folder.
        set_APPLICATION_PATH(applicationPath.toString()); // Installation path
    }

    /**
     * ajoute les variables d'execution utilisateur spécifiées dans le fichier
     * de lancement projet
     *
     * @param userVariables
     */
    public void addUserDefinedVariableFromXML_LaunchFile(RvConfigurationManager userVariables) {
        // Each launch-file variable goes through the checked write path, so a locked key is not
        // overwritten and a value starting with '+' locks its key.
        for (Object s : userVariables.getKeys()) {
            String item = userVariables.getString(s, "");
            setSystemConfigurationItem(s, item, false);
            Rvlog.logger.info("added custom variable from XML launch file : " + s + " = " + item);
        }
    }

    /**
     * Project colour settings take precedence when set; otherwise the application settings loaded
     * by set_APPLICATION_PATH are returned, which may be null.
     */
    public static RvColorSettings GetColorSettings() {
        if (projectColorSettings != null) {
            return projectColorSettings;
        }

        return appColorSettings;
    }

    // ****************************** PROJECT ************
    public static MetricUnits get_currentUnits() {
        // Static, so the unit choice is shared across all instances; set_currentUnits is an
        // instance method but writes this same field.
        return m_currentUnits;
    }

    public void set_currentUnits(MetricUnits m) {
        m_currentUnits = m;
    }

    public boolean isIgnoreLegacyVisualParams() {
        return m_bIgnoreLegacyVisualParams;
    }

    @NotNull
    public static List<InputBinding> getBindingsAll() {
        return s_bindings;
    }

    /**
     * imprime toutes les propriétés system et application path
     */
    public void logloadedConfiguration() {
        // Logs the system files in load order and then every key of the system store, sorted, with
        // its raw unresolved value.
        Rvlog.logger.info("********************************************");
        Rvlog.logger.info("System settings were loaded from the files :");
        for (Object s : m_systemConfigFiles.getKeys()) {
            Rvlog.logger.info(String.format(" > file #%s : %s", s,
                    m_systemConfigFiles.getMetadata((String) s)));
        }

        Rvlog.logger.info("*********************************");
        Rvlog.logger.info("System settings :");
        final List<String> list = m_cmSystem.getsortedKeyList();
        for (Object s : list) {
            Rvlog.logger.info(String.format(" > %s :: %s", s,
                    m_cmSystem.getConfigurationItem(s)));
        }

        Rvlog.logger.info("");
        Rvlog.logger.info("********************************");
    }

    @Deprecated
    public enum MetricUnits {
        /**
         * Each factor converts one unit into meters: 2.5 km times 1e3 gives 2500 m, and 40 mm
         * times 1e-3 gives 0.04 m.
         */
        milimeters("mm", 1e-3f),
        centimeters("cm", 1e-2f),
        decimeters("dm", 1e-1f),
        meters("m", 1f),
        kilometers("km", 1e3f);

        private String nameSingle = "";
        private String nameMultiple = "";
        private String shortname = "";
        private float factor = 1.f;

        MetricUnits(String shortname, float factor) {
            // Display names are looked up in the translations when the enum is first used, so
            // translations must be available by then.
            this.nameSingle = RvTranslation.getString("RvSystem.units.metric." + shortname);
            this.nameMultiple = RvTranslation.getString("RvSystem.units.metrics." + shortname);
            this.shortname = shortname;
            this.factor = factor;
        }

        public String getNameSingle() {
            return nameSingle;
        }

        public String getShortName() {
            return shortname;
        }

        public float getFactor() {
            return factor;
        }

        @Override
        public String toString() {
            return shortname;
        }
    }

    public enum MouseRotationType {
        MANUAL,
        SMOOTH
    }

    /** L'interface des clés des proriétés des utilisateurs */
    public enum Key {
        /**
         * Demarre le partage au lancement
         */
        loadSharedDataOnLaunch(FALSE),
        /**
         * charge le dernier etat utilisateur
         */
        loadlastUserApplicationState(TRUE),
        /** copie le lien des fichiers dans le SHAREFOLDER */
        CopylinksIntoSHAREFOLDER(FALSE),
        /** copie le lien des fichiers dans le dossier documents */
        CopylinksIntoDOCUMENTSPATH(FALSE),
        WARN_USERFOLDER_EXIST(FALSE),
        PROMPT_FORLICENCE(TRUE),
        PROMPT_FORNEWPROJECTLAUNCH(TRUE),
        PROMPT_FORLANGUAGE(TRUE),
        ALLOW_SHAREASUSER_CHANGE(TRUE), // permet d'afficher le panneau de changement de partageur
        /**
         * Several defaults hold <KEY> tokens that are expanded only when read, so changing
         * USER_NAME or PROJECT_PATH also changes every derived value.
         */
        SHAREASUSER(RvConfiguration.MSVariableKey.USER_NAME.key()), // clé de partage
        /** Adresse du dossier share à charger. */
        SHAREFOLDERLOAD_PATH(MSVariableKey.PROJECT_PATH.key() + File.separator + DEFNAME_SHAREFOLDER),
        /** Adresse du dossier de partage*/
        SHAREFOLDER_PATH(MSVariableKey.PROJECT_PATH.key() + File.separator + DEFNAME_SHAREFOLDER),
        /**
         * Paths built on APPLICATION_PATH resolve against the installation folder with its
         * trailing separator, e.g. "C:\App\" followed by the separator and "MODELES3D"; the
         * doubled separator is collapsed on resolution.
         */
        MODELFOLDER_PATH(MSVariableKey.APPLICATION_PATH.key() + File.separator + DEFNAME_MODELFOLDER),
        MACRO_EXPORT_EXE,
        MACRO_EXPORT_PATH(""), 
        ANNOTATIONFOLDER_PATH(MSVariableKey.APPLICATION_PATH.key() + File.separator + DEFNAME_ANNOTATIONFOLDER),
        EXPORTFOLDER_PATH(MSVariableKey.USER_PATH.key() + File.separator + DEFNAME_EXPORTFOLDER),
        ALLOW_USERNAMECHANGE(TRUE),
        /**
         * Suffixe au chemin donné par USER_BASEPATH. C'est pour cet endroit que les
         * instances client stockeront toutes leurs données.
         */
        USER_PATH_SUFFIX_NOTINPROJECT(MSVariableKey.PROJECT_NAME.key() + File.separator + RvConfiguration.MSVariableKey.USER_NAME.key()),
        /**
         * Suffixe au chemin du projet, quand USER_BASEPATH est dans le projet.
         */
        USER_PATH_SUFFIX_INPROJECT("USERDATA" + File.separator + RvConfiguration.MSVariableKey.USER_NAME.key()),
        /**
         * (Path) User's document folder.
         */
        USER_DOCUMENTSPATH(MSVariableKey.USER_PATH.key() + File.separator + DEFNAME_DOCUMENTFOLDER),
        /**
         * Default look-and-feel name, stored at construction like every Key default.
         */
        LOOKANDFEELNAME("Métalique"),
        USER_UUID, USER_PATH, USER_NAME,
        SITE_LOCAL_AREA_STRUCTURE("SiteLocalAreaStructure"),
        SITE_STRUCTURE("Site_Structure"),
        /**
         * These defaults are computed by RvUtil.OperatingSystem when the enum is initialised, not
         * when they are read.
         */
        APPLICATION_SHORTCUT_PATH(RvUtil.OperatingSystem.userDesktopPath()), // user desktop
        CREATE_APPLICATION_SHORTCUT(TRUE),
        APPLICATION_FILENAME(""),
        APPLICATION_ACCESSLOG_PATH(MSVariableKey.APPLICATION_PATH.key() + File.separator + "LOGS"),
        HOSTUSERSUFFIX(""),
        /**
         * (Path) Software installation path.
         */
        APPLICATION_PATH,
        /**
         * (Path) User-related path.
         */
        USER_BASEPATH(RvUtil.OperatingSystem.localAppDataPath()),
        /**
         * (String) Computer user's default folder.
         */
        HOSTUSER_HOMEPATH(""),
        /**
         * (String) Computer domain name.
         */
        HOSTCOMPUTER_DOMAIN(""),
        HOSTCOMPUTER_DNSDOMAIN(""),
        SAVEDUSER_APPLICATIONPATH(""),
        SAVEDUSER_APPLICATIONFILENAME(""),
        HOSTUSER_SETTINGPATH(RvUtil.OperatingSystem.appDataPath()),
        HOSTUSER_NAME(""),
        HOSTCOMPUTER_NAME(""),
        USE_3D_FOR_SITEVIEW(FALSE),
        USE_JAVAFX_COLORPICKER(FALSE),
        LAST_MYSURVEYAPPLICATIONPATH,
        CONDITIONAL_START_ONLY_IF_EXIST,
        CONDITIONAL_NOTALLOWED_TEXT,
        CONDITIONAL_NOTALLOWED_TITLE,
        /**
         * Follows the database helper's setting as it stood when this enum was initialised.
         */
        AUTOSAVE_TO_DATABASE(String.valueOf(RvDatabaseHelper.SETTING_AUTOSAVE)),
        SAVE_ON_NAVIGATION(TRUE),
        ALLOW_UNPACK_SUBASSEMBLY(TRUE),
        TOUCH_PANEL_MODE(FALSE),

        AUTOFOCUS(FALSE),
        ;

        /**
         * Mutable default shared by every instance; initializeSystemVariables replaces several of
         * them with values computed from the host.
         */
        private String m_sDefaultValue;

        Key(String sDefaultValue) {
            setDefault(sDefaultValue);
        }

        /**
         * Keys declared without a value default to an empty string, never null.
         */
        Key() {
            this("");
        }

        public String getDefaultValue() {
            return m_sDefaultValue;
        }

        public void setDefault(String sDefaultValue) {
            m_sDefaultValue = sDefaultValue;
        }

        /**
         * @return name()
         */
        @Override
        public String toString() {
            return name();
        }

    }

    /**
     * Variable keys supported inside paths strings (system.conf, admin.conf, ...).
     */
    public enum MSVariableKey {
        /**
         * Token forms accepted inside stored values; key() returns the angle-bracketed name used
         * by the replace calls.
         */
        APPLICATION_PATH("<APPLICATION_PATH>"), 
        HOSTCOMPUTER_NAME("<HOSTCOMPUTER_NAME>"),
        HOSTUSER_HOMEPATH("<HOSTUSER_HOMEPATH>"),
        HOSTUSER_NAME("<HOSTUSER_NAME>"),
        PROJECT_UUID("<PROJECT_UUID>"),
        /**
         * Shortcut to {@link IRvProject#getName()}.
         */
        PROJECT_NAME("<PROJECT_NAME>"),
        PROJECT_OWNER("<PROJECT_OWNER>"),
        /**
         * Shortcut to {@link IRvProject#getPath()}
         */
        PROJECT_PATH("<PROJECT_PATH>"),
        /**
         * MySurvey desktop/user name.
         */
        USER_NAME("<USER_NAME>"),
        USER_PATH("<USER_PATH>");

        private String key;

        MSVariableKey(String keyValue) {
            this.key = keyValue;
        }

        /**
         * @return <code>"<" + name() + ">"</code>
         */
        public String key() {
            return key;
        }
    }

    /**
     * Environment variables (<code>%VAR%</code>) whose value is a path.
     */
    public static final List<String> PathSystemVariables = Arrays.asList(
            "ALLUSERSPROFILE", "APPDATA", "HOMEPATH", "HOMEDRIVE", "LOCALAPPDATA",
            "ProgramData", "ProgramFiles", "ProgramFiles(x86)", "PUBLIC", "SystemDrive", "SystemRoot", "USERPROFILE"
    );
    
    /**
     * List des clés utilisées par le système (système pré-définies et celle du
     * code source)
     */
    public static final List<String> ReservedVariables = Arrays.asList(
            Key.APPLICATION_PATH.name(),
            "PROJECT_PATH",
            "PROJECT_NAME",
            "PROJECT_UUID",
            Key.HOSTUSER_HOMEPATH.name(),
            Key.HOSTUSER_NAME.name(),
            Key.HOSTCOMPUTER_NAME.name(),
            Key.HOSTCOMPUTER_DOMAIN.name()
    );

    /**
     * chemin dernier fichier d'historique erreur et status chargé
     */
    private Path APP_LastErrlogfile = RvUtilFile.PATH_EMPTY;

    /**
     * Kept on the instance rather than in m_cmSystem; only the project-level file reads and writes
     * it.
     */
    private String ANNOTATIONICONSIZE = "MEDIUM";
    /**
     * Default window state; the user configuration stores it as an integer under
     * FULLSCREENMODESTATE.
     */
    private int m_isFullScreenModeActivated = JFrame.MAXIMIZED_BOTH;

    /**
     * Help file paths without extension, each paired with its extension field below.
     */
    public final String HELPSYSTEM_ShortcutHelpFile = "Help/MySurvey_Shortcuts";
    public final String HELPSYSTEM_ShortcutHelpFile_ext = "pdf";
    public final String HELPSYSTEM_HelpFile = "Help/MySurvey_Guide";
    public final String HELPSYSTEM_HelpFile_ext = "pdf";

    public static final IRvFileExt mySurveyObjectFilesExtension_compressed = RvUtilFormat.EXT_MSZ;

    public String get_LOOKANDFEELNAME() {
        return (String) m_cmSystem.getConfigurationItem(Key.LOOKANDFEELNAME.name());
    }

    public void set_LOOKANDFEELNAME(String s) {
        // The change is skipped while the stored name starts with '+'; locking itself is handled
        // in setSystemConfigurationItem.
        if (!get_LOOKANDFEELNAME().startsWith("+")) {
            setSystemConfigurationItem(Key.LOOKANDFEELNAME.name(), s);
        }
    }

    public String get_SAVEDUSER_APPLICATIONPATH() {
        return (String) m_cmSystem.getConfigurationItem(Key.SAVEDUSER_APPLICATIONPATH.name());
    }

    public void set_SAVEDUSER_APPLICATIONPATH(String s) {
        // Path-like values are stored through RvUtil.addPathSeparator, so readers can append names
        // directly.
        setSystemConfigurationItem(Key.SAVEDUSER_APPLICATIONPATH.name(), RvUtil.addPathSeparator(s));
    }

    public String get_SAVEDUSER_APPLICATIONFILENAME() {
        return (String) m_cmSystem.getConfigurationItem(Key.SAVEDUSER_APPLICATIONFILENAME.name());
    }

    public void set_SAVEDUSER_APPLICATIONFILENAME(String s) {
        setSystemConfigurationItem(Key.SAVEDUSER_APPLICATIONFILENAME.name(), s);
    }

    public String get_APPLICATION_PATH() {
        return (String) m_cmSystem.getConfigurationItem(Key.APPLICATION_PATH.name());
    }

    public void set_APPLICATION_PATH(String s) {
        // The separator added here is what get_APPLICATION_DATAPATH_STRING relies on when it
        // appends "PROGRAMDATA" directly.
        setSystemConfigurationItem(Key.APPLICATION_PATH.name(), RvUtil.addPathSeparator(s));
        updateColorSettings();
    }

    /**
     * Reloads color.conf from the PROGRAMDATA folder. Any Throwable is logged and the previous
     * settings are kept.
     */
    private void updateColorSettings() {
        String path = get_APPLICATION_DATAPATH().toString();
        try {
            appColorSettings = new RvColorSettings(path + "/color.conf");
        } catch (Throwable t) {
            if (Rvlog.logger != null) {
                Rvlog.logger.error("Erreur à la lecture des couleurs");
                Rvlog.logger.error(Rvlog.toString(t));
            }
        }
    }

    public Path get_APPLICATION_DATAPATH() {
        // Installation path joined with "PROGRAMDATA", e.g. "C:\App\" gives "C:\App\PROGRAMDATA".
        return Paths.get(get_APPLICATION_PATH(), "PROGRAMDATA");
    }

    @Deprecated
    public String get_APPLICATION_DATAPATH_STRING() {
        // Plain concatenation: it depends on APPLICATION_PATH ending with a separator, as
        // set_APPLICATION_PATH guarantees.
        return get_APPLICATION_PATH() + "PROGRAMDATA" + File.separator;
    }

    /**
     * chemin d'où MySurvey a été lancé
     */
    public String get_LAUNCHPATH() {
        return (String) m_cmSystem.getConfigurationItem("LAUNCH_PATH");
    }

    public void set_LAUNCHPATH(String s) {
        setSystemConfigurationItem("LAUNCH_PATH", RvUtil.addPathSeparator(s));
    }

    public String get_APPLICATIONFILENAME() {
        return m_cmSystem.getString("APPLICATIONFILENAME", "");
    }

    public void set_APPLICATIONFILENAME(String s) {
        setSystemConfigurationItem("APPLICATIONFILENAME", RvUtil.addPathSeparator(s));
    }

    public Path get_OS_USER_APPLICATION_DATAPATH() {
        // Per-user settings folder: the resolved HOSTUSER_SETTINGPATH joined with a fixed
        // application folder name. The user configuration file is read from and written to it.
        return Paths.get(get_HOSTUSER_SETTINGSPATH(), "MySurvey");
    }

    public Path get_APP_LastErrlogfile() {
        return APP_LastErrlogfile;
    }

    public void set_APP_LastErrlogfile(Path s) {
        APP_LastErrlogfile = s;
    }

    /**
     * Removes the characters forbidden in file names and upper-cases the name.
     */
    public static String get_UserformattedName(String username) {
        // Removes spaces and the characters \ / : * ? < > | " and upper-cases the rest, so "ab
        // c/d" becomes "ABCD".
        return username.replaceAll("[ \\\\/:*?<>|\"]", "").toUpperCase();
    }

    public static InetAddress get_HOSTCOMPUTER_INETAddress() {
        // The address is cached after the first success. On failure null is returned and nothing
        // is cached, so the next call tries again.
        if (HOSTCOMPUTER_INETAddress != null) {
            return HOSTCOMPUTER_INETAddress;
        }
        try {
            // on préfère IPv4
            System.setProperty("java.net.preferIPv4Stack", "true");

            // Note : le hostname doit avoir une entrée correspondante dans /etc/hosts, sinon une exception est levée
            HOSTCOMPUTER_INETAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e1) {
            System.err.println(e1);
        }
        return HOSTCOMPUTER_INETAddress;
    }

    public static String getComputerName_Local() {
        // Tries the COMPUTERNAME variable, then HOSTNAME, and returns an empty string when neither
        // is set.
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME")) {
            return env.get("COMPUTERNAME");
        } else if (env.containsKey("HOSTNAME")) {
            return env.get("HOSTNAME");
        } else {
            return "";
        }
    }

    /**
     * Order: the stored value, then the environment, then the network host name. A computed name
     * is upper-cased and stored, so later calls skip the lookups; an empty result is stored too
     * but is recomputed next time.
     */
    public String get_HOSTCOMPUTER_NAME() {
        String str = "";
        if ((m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_NAME.name()))) {
            str = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_NAME.name());
        }

        if (RvUtil.isNullOrEmpty(str)) {

            str = getComputerName_Local();
            str = str != null ? str.toUpperCase() : "";
            if (str.equals("")) {
                final InetAddress localMachine = get_HOSTCOMPUTER_INETAddress();
                if (localMachine != null) {
                    str = localMachine.getHostName();
                }
                str = str != null ? str.toUpperCase() : "";
            }
            setSystemConfigurationItem(Key.HOSTCOMPUTER_NAME.name(), str);
        } else {
            str = str.toUpperCase();
        }

        return str;
    }

    /**
     * Suffixe ajouté à HOSTUSER_NAME.
     */
    public String get_HOSTUSERSUFFIX() {
        String str = "";
        if ((m_cmSystem.containsConfigurationItem(Key.HOSTUSERSUFFIX.name()))) {
            str = (String) m_cmSystem.getConfigurationItem(Key.HOSTUSERSUFFIX.name());
        }
        return str;
    }

    /**
     * Login.<br>
     * = nom de la session système en majuscules + HOSTUSERSUFFIX
     */
    public String get_HOSTUSER_NAME() {
        // Uses the resolved stored name, or else the JVM "user.name" property in upper case, which
        // is then stored. HOSTUSERSUFFIX is appended on every call and is not part of the stored
        // value: "operator" with suffix "_X" gives "OPERATOR_X".
        String str = null;
        if ((m_cmSystem.containsConfigurationItem(Key.HOSTUSER_NAME.name()))) {
            str = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_NAME.name());
        }
        if (RvUtil.isNullOrEmpty(str)) {
            str = System.getProperty("user.name").toUpperCase();
            setSystemConfigurationItem(Key.HOSTUSER_NAME.name(), str);
        } else {
            str = str.toUpperCase();
        }
        return str + get_HOSTUSERSUFFIX();
    }

    /**
     * Computer user's default folder.<br>
     *
     * @return (String) absolute path
     */
    public String get_HOSTUSER_HOMEPATH() {

        String str = null;
        if ((m_cmSystem.containsConfigurationItem(Key.HOSTUSER_HOMEPATH.name()))) {
            str = get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_HOMEPATH.name());
        }
        if (RvUtil.isNullOrEmpty(str)) {
            // calcul du dossier par défaut de l'utilisateur, puis stockage dans HOSTUSER_HOMEPATH
            FileSystemView fsv = FileSystemView.getFileSystemView();
            // Falls back to the platform's default user directory and stores it, so later calls
            // read it from the store.
            str = fsv.getDefaultDirectory().getAbsolutePath();
            setSystemConfigurationItem(Key.HOSTUSER_HOMEPATH.name(), str);
        }

        return str;
    }

    public String get_HOSTCOMPUTER_DOMAIN() {

        String str = null;
        if ((m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name()))) {
            str = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name());
        }

        if (RvUtil.isNullOrEmpty(str)) {
            // The domain comes from USERDOMAIN in lower case. When that variable is unset the
            // result stays empty, so the lookup repeats on every call.
            String domainName = System.getenv("USERDOMAIN");
            domainName = domainName != null ? domainName.toLowerCase() : "";
            str = domainName;
            setSystemConfigurationItem(Key.HOSTCOMPUTER_DOMAIN.name(), str);
        }
        return str;

    }

    public String get_HOSTCOMPUTER_DNSDOMAIN() {

        String str = null;
        if ((m_cmSystem.containsConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name()))) {
            str = (String) m_cmSystem.getConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name());
        }

        // Same pattern as the domain name, but with USERDNSDOMAIN.
        if (RvUtil.isNullOrEmpty(str)) {
            String domainName = System.getenv("USERDNSDOMAIN");
            domainName = domainName != null ? domainName.toLowerCase() : "";
            str = domainName;
            setSystemConfigurationItem(Key.HOSTCOMPUTER_DNSDOMAIN.name(), str);
        }
        return str;

    }

    public boolean get_WARN_USERFOLDER_EXIST() {
        // These flags are stored as text; only "true", in any case, gives true, and a missing item
        // gives false.
        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.WARN_USERFOLDER_EXIST.name()));
    }

    public void set_WARN_USERFOLDER_EXIST(String s) {
        setSystemConfigurationItem(Key.WARN_USERFOLDER_EXIST.name(), s);
    }

    public boolean get_PROMPT_FORLANGUAGE() {

        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.PROMPT_FORLANGUAGE.name()));
    }

    public void set_PROMPT_FORLANGUAGE(String s) {

        setSystemConfigurationItem(Key.PROMPT_FORLANGUAGE.name(), s);
    }

    public boolean get_PROMPT_FORNEWPROJECTLAUNCH() {

        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.PROMPT_FORNEWPROJECTLAUNCH.name()));
    }

    public void set_PROMPT_FORNEWPROJECTLAUNCH(String s) {

        setSystemConfigurationItem(Key.PROMPT_FORNEWPROJECTLAUNCH.name(), s);
    }

    public boolean get_PROMPT_FORLICENCE() {

        boolean b = Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.PROMPT_FORLICENCE.name()));
        return b;
    }

    public void set_PROMPT_FORLICENCE(String s) {
        setSystemConfigurationItem(Key.PROMPT_FORLICENCE.name(), s);
    }

    public boolean get_USER_NAME_isReadOnly() {

        return isSystemKeyReadOnly(Key.USER_NAME.name());
    }

    /**
     * MySurvey desktop/user name.
     */
    public String get_USER_NAME() {

        // Resolved on each call, so a USER_NAME containing tokens follows their current values.
        return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.USER_NAME.name());
    }

    public void set_USER_NAME(String s) {

        setSystemConfigurationItem(Key.USER_NAME.name(), s);
    }

    /**
     * (Path, String) Location of the computer user settings.
     */
    public String get_HOSTUSER_SETTINGSPATH() {
        // The settings path is resolved through the configuration store, so it may hold tokens and
        // %VAR% variables.
        return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.HOSTUSER_SETTINGPATH.name());
    }

    public void set_HOSTUSER_SETTINGSPATH(String s) {
        setSystemConfigurationItem(Key.HOSTUSER_SETTINGPATH.name(), RvUtil.addPathSeparator(s));
    }

    // ------------------- USERPATH-------------------------------------------
    public boolean get_USER_BASEPATH_isReadOnly() {
        return isSystemKeyReadOnly(Key.USER_BASEPATH.name());
    }

    /**
     * (Path) User-related path.
     *
     * @param project
     * @return
     */
    public String get_USER_BASEPATH(@Nullable IRvProject project) {
        // Resolves USER_BASEPATH with project tokens. When that yields nothing, it falls back to
        // the item stored under DEFAULT_USER_BASEBATH, resolved the same way.
        final String pathProj = getConfigItemWithSolvedVariablesString(m_cmSystem, Key.USER_BASEPATH.name(), true, project);
        if (RvUtil.isNullOrEmpty(pathProj)) {
            return getConfigItemWithSolvedVariablesString(m_cmSystem, DEFAULT_USER_BASEBATH, true, project);
        }
        return pathProj;
    }

    public void set_USER_BASEPATH(String s) {
        setSystemConfigurationItem(Key.USER_BASEPATH.name(), RvUtil.addPathSeparator(s));
    }

    /**
     * USER_BASEPATH is in Project ?
     *
     * @param project
     * @return
     */
    public boolean get_USER_BASEPATH_isInProjectPath(IRvProject project) {
        // Tests the raw, unresolved value, so a "<PROJECT_PATH>" prefix can still be detected.
        String str = rawUserBasepath();
        return isBaseInProject(project, str);
    }

    public boolean isBaseInProject(IRvProject project, String candidateStr) {

        // An empty or null base path is logged and treated as outside the project.
        if (RvUtil.isNullOrEmpty(candidateStr)) {
            Rvlog.logger.error(RvUtil.fmt("USER_BASEPATH should never be empty. here it is {0}", candidateStr));
            return false;
        }
        String upperCase = candidateStr.toUpperCase();

        // The token test is done on the upper-cased text, so "<project_path>\USERDATA" also counts
        // as inside the project. The token anywhere other than at the start is reported but not
        // accepted.
        boolean startsWith = upperCase.startsWith(MSVariableKey.PROJECT_PATH.key());
        if (upperCase.contains(MSVariableKey.PROJECT_PATH.key()) && !startsWith) {
            Rvlog.logger.error(RvUtil.fmt("USER_BASEPATH can't contain <PROJECT_PATH> except at the beginning! here it is {0}", candidateStr));
        }

        if (project != null) {
            // An already resolved base that starts with the project's absolute path also counts as
            // inside the project; this comparison is case-sensitive.
            startsWith |= candidateStr.startsWith(project.getPath().toAbsolutePath().toString());
        }
        return startsWith;

    }

    public String rawUserBasepath() {
        return get_ConfigurationItem(m_cmSystem, Key.USER_BASEPATH.name());
    }

    // ---------------------------- USER PATH SUFFIX -----------------

    protected String get_USER_PATH_SUFFIX_INPROJECT(IRvProject project, boolean bWarn) {
        return getConfigItemWithSolvedVariablesString(m_cmSystem, Key.USER_PATH_SUFFIX_INPROJECT.name(), bWarn, project);
    }

    protected String get_USER_PATH_SUFFIX_NOTINPROJECT(IRvProject project, boolean bWarn) {
        return getConfigItemWithSolvedVariablesString(m_cmSystem, Key.USER_PATH_SUFFIX_NOTINPROJECT.name(), bWarn, project);
    }

    /**
     * Picks the in-project or outside-project suffix template, resolves it, then runs one more
     * system-only resolution and collapses doubled separators.
     */
    public String get_USER_PATH_SUFFIX(IRvProject project, boolean bWarn, boolean isInProjectPath) {
        String s = "";
        if (isInProjectPath) {
            s = get_USER_PATH_SUFFIX_INPROJECT(project, bWarn);
        } else {
            s = get_USER_PATH_SUFFIX_NOTINPROJECT(project, bWarn);
        }
        //résolution variables système seulement
        String str = getSolvedVariablesFromString(m_cmSystem, s, bWarn);
        if (str.contains(DELIM_PATH + DELIM_PATH)) {
            str = str.replace(DELIM_PATH + DELIM_PATH, DELIM_PATH);
        }
        return str;
    }

    @Deprecated
    public String get_COMPUTED_USER_PATH_ASSTRING(IRvProject project, boolean bThrow) {
        Path p = get_COMPUTED_USER_PATH(project, bThrow);
        return p.toString();
    }

    /**
     * USER_PATH = USER_BASEPATH + / + USER_PATH_SUFFIX <br>
     * (Path) medium for local data.
     *
     * @param project
     * @return Absolute path
     */
    @NotNull
    public Path get_COMPUTED_USER_PATH(IRvProject project, boolean bThrow) {
        // Uses the resolved USER_BASEPATH as the base; computeUserPath lets a caller supply
        // another base string.
        return computeUserPath(project, bThrow, get_USER_BASEPATH(project));
    }

    /**
     * USER_PATH = basepath + / + USER_PATH_SUFFIX <br>
     * (Path) medium for local data.
     *
     * @param project
     * @return Absolute path
     */
    @NotNull
    public Path computeUserPath(IRvProject project, boolean bThrow, String basepath) {
        // Builds the user data folder. Inside a project it is the project path plus
        // USER_PATH_SUFFIX_INPROJECT; otherwise it is the resolved base plus
        // USER_PATH_SUFFIX_NOTINPROJECT.
        boolean inProjectFolder = isBaseInProject(project, basepath);
        Path base;
        String suffix;
        // The in-project layout needs a project; without one the base string is resolved as an
        // ordinary path and a warning with a stack trace is logged.
        if (inProjectFolder && project != null) {
            base = project.getPath();
            suffix = get_USER_PATH_SUFFIX(project, bThrow, true);
        } else {
            if (inProjectFolder) {
                Rvlog.logger.warn("trying to create a path in project folder, but we don't have one");
                Rvlog.logger.debug(Rvlog.toString(new Throwable("project is null")));
            }
            base = Paths.get(get_SolvedVariablesFromString(basepath, false));
            suffix = get_USER_PATH_SUFFIX(project, bThrow, false);
        }
        while (true) {
            // Leading separators are removed because Path.resolve returns the argument itself when
            // it is absolute: "\PROJ\OPERATOR" would otherwise discard the base.
            if (SLASH_TAB.stream().anyMatch(suffix::startsWith)) {
                suffix = suffix.substring(1);
            } else {
                break;
            }
        }
        
        // bThrow only logs an empty base or suffix; nothing is thrown, and the path is still
        // built.
        if (bThrow) {
            if (RvUtil.isNullOrEmpty(base)) {
                Rvlog.logger.error(Rvlog.toString(new Throwable("basepath is null or empty !")));
            }
            if (RvUtil.isNullOrEmpty(suffix)) {
                Rvlog.logger.error(Rvlog.toString(new Throwable("suffix for get user path is null or empty !")));
            }
        }

        // Example: base "C:\Data" with suffix "PROJ\OPERATOR" gives "C:\Data\PROJ\OPERATOR", made
        // absolute.
        return base.resolve(suffix).toAbsolutePath();
    }

    //Modifiable par l'utilisateur
    /**
     * (UUID) Public universal unique identifier retrieved from
     * {@value #COMPUTER_USER_CONFIG_FILENAME}<br>
     * Migh be modified if user config file is visible by the user.
     *
     * @return
     */
    public String get_USER_UUID() {
        // Resolved with warnings; writeProjectUserConfig saves this resolved form.
        return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.USER_UUID.name());
    }

    public void set_USER_UUID(String s) {
        setSystemConfigurationItem(Key.USER_UUID.name(), RvUtil.addPathSeparator(s));
    }

    public boolean get_USER_DOCUMENTSPATH_isReadOnly() {
        return isSystemKeyReadOnly(Key.USER_DOCUMENTSPATH.name());
    }

    public String get_USER_DOCUMENTSPATH(IRvProject project) {

        // The resolved documents folder always ends with a separator; a missing key resolves to ""
        // before the separator is added.
        return RvUtil.addPathSeparator(getConfigItemWithSolvedVariablesString(m_cmSystem, Key.USER_DOCUMENTSPATH.name(), true, project));
    }

    public void set_USER_DOCUMENTSPATH(String s) {
        setSystemConfigurationItem(Key.USER_DOCUMENTSPATH.name(), RvUtil.addPathSeparator(s));
    }

    public boolean get_ANNOTATIONFOLDER_PATH_isReadOnly() {
        return isSystemKeyReadOnly(Key.ANNOTATIONFOLDER_PATH.name());
    }

    /**
     * (Path, String) Folder where annotations icons are stored.
     */
    public Path get_ANNOTATIONFOLDER_PATH(IRvProject project) {
        // Resolved through HyperPath with the project; returns null when the key is missing.
        return getConfigItemWithSolvedVariables(m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name(), true, project);
    }

    @Deprecated
    public String get_ANNOTATIONFOLDER_PATH_STRING(IRvProject project) {
        String str = getConfigItemWithSolvedVariablesString(m_cmSystem, Key.ANNOTATIONFOLDER_PATH.name(), true, project);
        return RvUtil.addPathSeparator(str);
    }

    public void set_ANNOTATIONFOLDER_PATH(String s) {
        setSystemConfigurationItem(Key.ANNOTATIONFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
    }

    /**
     * (String) The size {small, medium, large} of the annotation icons.
     */
    public String get_ANNOTATIONICONSIZE() {
        return ANNOTATIONICONSIZE;
    }

    public void set_ANNOTATIONICONSIZE(String s) {
        ANNOTATIONICONSIZE = s;
    }

    public boolean get_MODELFOLDER_PATH_isReadOnly() {
        return isSystemKeyReadOnly(Key.MODELFOLDER_PATH.name());
    }

    /**
     * (Path, String) Folder where 3D models are stored.
     */
    public Path get_MODELFOLDER_PATH() {
        // Resolved without project tokens, so a project token in this value stays unresolved or is
        // reported.
        return Paths.get(get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.MODELFOLDER_PATH.name()));
    }

    public void set_MODELFOLDER_PATH(String s) {
        setSystemConfigurationItem(Key.MODELFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
    }

    public boolean get_SHAREFOLDER_PATH_isReadOnly() {
        return isSystemKeyReadOnly(Key.SHAREFOLDER_PATH.name());
    }

    /**
     * (Path) Share folder of the main project.
     */
    public Path get_SHAREFOLDER_PATH() {

        // Uses the project manager's main project; the overload taking a project resolves project
        // tokens against it.
        return get_SHAREFOLDER_PATH(RvProjectManager.getCurrent().getMainProject());
    }

    public Path get_SHAREFOLDER_PATH(IRvProject project) {
        return Paths.get(getConfigItemWithSolvedVariablesString(m_cmSystem, Key.SHAREFOLDER_PATH.name(), true, project));
    }

    public void set_SHAREFOLDER_PATH(String s) {
        setSystemConfigurationItem(Key.SHAREFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
    }

    public boolean get_EXPORTFOLDER_PATH_isReadOnly() {
        return isSystemKeyReadOnly(Key.EXPORTFOLDER_PATH.name());
    }

    /**
     * (Path, String) Folder where outputs/exports are stored.
     *
     * @return Absolute path
     */
    public Path get_EXPORTFOLDER_PATH(IRvProject project) {
        // Built from the raw stored value and flattened with the store and the project, like
        // getConfigItemWithSolvedVariables.
        HyperPath path = new HyperPath(get_ConfigurationItem(m_cmSystem, Key.EXPORTFOLDER_PATH.name()));
        return path.getFlat(m_cmSystem, project).getPath();
    }

    public void set_EXPORTFOLDER_PATH(String s) {
        setSystemConfigurationItem(Key.EXPORTFOLDER_PATH.name(), RvUtil.addPathSeparator(s));
    }

    public boolean get_SHAREASUSER_isReadOnly() {
        return isSystemKeyReadOnly(Key.SHAREASUSER.name());
    }

    /**
     * (String) User/Area of destination to load and share files.
     */
    @Nullable
    public String get_SHAREASUSER() {
        // Resolved without a project; the default "<USER_NAME>" therefore follows the current user
        // name.
        return get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.SHAREASUSER.name());
    }

    public void set_SHAREASUSER(String s) {
        setSystemConfigurationItem(Key.SHAREASUSER.name(), s);
    }

    public boolean get_SHAREFOLDERLOAD_PATH_isReadOnly() {

        return isSystemKeyReadOnly(Key.SHAREFOLDERLOAD_PATH.name());

    }

    /**
     * Executable used by the macro export.
     *
     * @param proj
     * @return
     */
    @Nullable
    public Path getMacroExportExe(RvProject proj) {
        // Warnings are off, so an unset entry simply gives null.
        return getConfigItemWithSolvedVariables(m_cmSystem, Key.MACRO_EXPORT_EXE.name(), false, proj);
    }

    /**
     * Folder used by the macro export.
     *
     * @param proj
     * @return
     */
    public Path getMacroExportPath(RvProject proj) {
        return getConfigItemWithSolvedVariables(m_cmSystem, Key.MACRO_EXPORT_PATH.name(), false, proj);
    }

    private void setMacroExportExe(String s) {
        setSystemConfigurationItem(Key.MACRO_EXPORT_EXE.name(), s);
    }

    private void setMacroExportPath(String s) {
        setSystemConfigurationItem(Key.MACRO_EXPORT_PATH.name(), s);
    }

    /**
     * (Path) Folder where users share packets are loaded from, for the main project.
     *
     * @return
     */
    public Path get_SHAREFOLDERLOAD_PATH() {
        // Resolves the load folder for the main project.
        return get_SHAREFOLDERLOAD_PATH(RvProjectManager.getCurrent().getMainProject());
    }

    /**
     * (Path) Folder where users share packets are loaded from.
     *
     * @return
     */
    public Path get_SHAREFOLDERLOAD_PATH(IRvProject project) {
        // The default "<PROJECT_PATH>" plus "SHARES" resolves inside the given project.
        return getConfigItemWithSolvedVariables(m_cmSystem, Key.SHAREFOLDERLOAD_PATH.name(), true, project);
    }

    public void set_SHAREFOLDERLOAD_PATH(String s) {
        setSystemConfigurationItem(Key.SHAREFOLDERLOAD_PATH.name(), RvUtil.addPathSeparator(s));
    }

    public boolean get_CopylinksIntoSHAREFOLDER() {
        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.CopylinksIntoSHAREFOLDER.name()));
    }

    public void set_CopylinksIntoSHAREFOLDER(String s) {
        setSystemConfigurationItem(Key.CopylinksIntoSHAREFOLDER.name(), s);
    }

    public boolean get_loadlastUserApplicationState() {
        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.loadlastUserApplicationState.name()));
    }

    public void set_loadlastUserApplicationState(String s) {
        setSystemConfigurationItem(Key.loadlastUserApplicationState.name(), s);
    }

    public boolean get_loadSharedDataOnLaunch() {
        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.loadSharedDataOnLaunch.name()));
    }

    public void set_loadSharedDataOnLaunch(String s) {
        setSystemConfigurationItem(Key.loadSharedDataOnLaunch.name(), s);
    }

    public boolean get_CopylinksIntoDOCUMENTSPATH() {
        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.CopylinksIntoDOCUMENTSPATH.name()));
    }

    public void set_CopylinksIntoDOCUMENTSPATH(String s) {
        setSystemConfigurationItem(Key.CopylinksIntoDOCUMENTSPATH.name(), s);
    }

    public String get_APPLICATION_ACCESSLOG_PATH() {
        return RvUtil.addPathSeparator(get_ConfigurationItemWithSolvedVariables(m_cmSystem, Key.APPLICATION_ACCESSLOG_PATH.name()));
    }

    public void set_APPLICATION_ACCESSLOG_PATH(String s) {
        setSystemConfigurationItem(Key.APPLICATION_ACCESSLOG_PATH.name(), RvUtil.addPathSeparator(s));
    }

    // ***********************************************SHORTCUT*******************************//
    public boolean get_CREATE_APPLICATION_SHORTCUT() {
        // Only the stored text "true", in any case, enables shortcut creation.
        return Boolean.parseBoolean((String) m_cmSystem.getConfigurationItem(Key.CREATE_APPLICATION_SHORTCUT.name()));
    }

    public void set_CREATE_APPLICATION_SHORTCUT(boolean b) {
        setSystemConfigurationItem(Key.CREATE_APPLICATION_SHORTCUT.name(), String.valueOf(b));
    }

    public String get_APPLICATION_SHORTCUT_PATH(IRvProject project) {
        return RvUtil.addPathSeparator(getConfigItemWithSolvedVariables(m_cmSystem, Key.APPLICATION_SHORTCUT_PATH.name(), true, project).toString());
    }


    public Path get_CONDITIONNAL_LAUNCHFILEPATH() {
        // Quotes are removed so a quoted path from a system file still parses; an invalid path is
        // logged and null is returned.
        String s = (String) m_cmSystem.getConfigurationItem("CONDITIONAL_START_ONLY_IF_EXIST");
        s = s.replaceAll("\"", "");
        Path p = null;
        try {
            p = Paths.get(s);
        } catch (Exception e) {
            Rvlog.logger.error("parameter '" + "CONDITIONAL_START_ONLY_IF_EXIST"
                    + "' in system.conf is invalid: " + s);
        }
        return p;
    }

    public String get_CONDITIONNAL_NOTALLOWED_MESSAGE() {
        return (String) m_cmSystem.getConfigurationItem("CONDITIONAL_NOTALLOWED_TEXT");
    }

    public String get_CONDITIONNAL_NOTALLOWED_TITLE() {
        return (String) m_cmSystem.getConfigurationItem("CONDITIONAL_NOTALLOWED_TITLE");
    }

    public void set_APPLICATION_SHORTCUT_PATH(String s) {
        setSystemConfigurationItem(Key.APPLICATION_SHORTCUT_PATH.name(), RvUtil.addPathSeparator(s));
    }

    //********************************************** Special fonctions **********************************************//
    public boolean get_ALLOW_UNPACK_SUBASSEMBLY() {
        // Read with the Key default as fallback and parsed without regard to case.
        String b = m_cmSystem.getString(Key.ALLOW_UNPACK_SUBASSEMBLY.name(), Key.ALLOW_UNPACK_SUBASSEMBLY.getDefaultValue());
        return Boolean.valueOf(b);
    }

    public boolean touchPanelModeActivated() {
        // Same fallback pattern as above, applied to the TOUCH_PANEL_MODE flag.
        return Boolean.valueOf(m_cmSystem.getString(Key.TOUCH_PANEL_MODE.name(), Key.TOUCH_PANEL_MODE.getDefaultValue()));
    }


    //********************************************** General utilitaries **********************************************//

    /**
     * Supprime les accents (marques diacritiques combinantes après
     * normalisation NFD).
     *
     * @param path
     * @return
     */
    public static Path stripAccents(Path path) {
        // Strips accents from the whole path text and rebuilds a Path from it.
        return Paths.get(stripAccents(path.toString()));
    }

    public static String stripAccents(String str) {
        // NFD splits each accented letter into base letter plus combining mark, and the marks are
        // then removed: "café" becomes "cafe".
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        str = str.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return str;
    }

    /**
     * An empty string is returned for a null project, so callers can concatenate without a check.
     */
    public String get_Normalized_PROJECT_NAME(IRvProject project) {
        if (project != null) {
            return stripAccents(project.getName());
        }
        return "";
    }

    /**
     * Creates a new temporary folder.
     *
     * @return the folder, or <code>null</code> if the creation failed
     */
    public File get_HOST_TEMPFOLDER() {

        Path createTempDirectory = null;
        try {
            // Each call creates a new, uniquely named folder in the system temp directory. Failure
            // is logged and null is returned.
            createTempDirectory = Files.createTempDirectory("MySurvey");
        } catch (IOException e) {
            if (Rvlog.logger != null) {
                Rvlog.logger.error("Error: creation of temp folder failed: " + e.getMessage());
            } else {
                System.err.println("Error: creation of temp folder failed: " + e.getMessage());
            }
            return null;
        }
        return createTempDirectory.toFile();
        
    }

    public static String get_USERLANGUAGE() {

        // Language, icon size, device and mouse settings are static, so all instances share them.
        return computerUser_langage;
    }

    public static void set_USERLANGUAGE(String s) {

        computerUser_langage = s;
    }

    public static String getUSEROCLDEVICE() {
        return s_computerUserOCLDevice;
    }

    public static void setUSEROCLDEVICE(String s) {
        s_computerUserOCLDevice = s;
    }

    public static int get_USERICONSIZE() {

        return user_iconSize;
    }

    public static void set_USERICONSIZE(int i) {

        user_iconSize = i;
    }

    public static MouseRotationType get_MOUSEROTATIONMODE() {
        return s_mouseRotationMode;
    }

    public static void set_MOUSEROTATIONMODE(MouseRotationType type) {
        s_mouseRotationMode = type;
    }

    public static int get_MOUSEROTATIONSPEED() {
        return s_mouseRotationSpeed;
    }

    public static void set_MOUSEROTATIONSPEED(int val) {
        s_mouseRotationSpeed = val;
    }

    public static double get_LINEARSPEED3D() {
        // The speed lives in ManipulatorStatic; this pair only forwards to it, and the setter
        // always returns true.
        return ManipulatorStatic.getLinearSpeed3D();
    }

    public static boolean set_LINEARSPEED3D(double val) {
        ManipulatorStatic.setLinearSpeed3D(val);
        return true;
    }

    public static int get_MOUSEROTATIONSPEEDIN3D() {
        return s_mouseRotationSpeedIn3D;
    }

    public static void set_MOUSEROTATIONSPEEDIN3D(int val) {
        s_mouseRotationSpeedIn3D = val;
    }

    public static int get_MOUSEZOOMSPEED() {
        return s_mouseZoomSpeed;
    }

    public static void set_MOUSEZOOMSPEED(int val) {
        s_mouseZoomSpeed = val;
    }

    public static int get_MOUSEZOOMSPEEDIN3D() {
        return s_mouseZoomSpeedIn3D;
    }

    public static void set_MOUSEZOOMSPEEDIN3D(int val) {
        s_mouseZoomSpeedIn3D = val;
    }

    public static float getHeightHuman() {
        return s_fHeightHuman;
    }

    public static void setHeightHuman(float val) {
        s_fHeightHuman = val;
    }

    //invert sur Control
    public static boolean get_MOUSEZOOMCONTROLINVERT() {
        return s_mouseZoomControlInvert;
    }

    public static void set_MOUSEZOOMCONTROLINVERT(boolean b) {
        s_mouseZoomControlInvert = b;
    }

    public static boolean get_MOUSEZOOMCONTROLINVERTIN3D() {
        return s_mouseZoomControlInvertIn3D;
    }

    public static void set_MOUSEZOOMCONTROLINVERTIN3D(boolean b) {
        s_mouseZoomControlInvertIn3D = b;
    }

    public void setFULLSCREENMODESTATE(int i) {
        // Window state read from and written to the user file under FULLSCREENMODESTATE.
        m_isFullScreenModeActivated = i;
    }

    public int getFULLSCREENMODESTATE() {
        return m_isFullScreenModeActivated;
    }

    /**
     * Returns the configuration item as a list of strings, with solved variables.
     *
     * @param key
     * @return
     */
    public List<String> getListOfStrings_Solved(String key) {
        // A List item yields one string per element; any other item yields a one-element list.
        // Each entry is then resolved without warnings.
        final Object config = m_cmSystem.getConfigurationItem(key);
        List<String> ret;
        if (config instanceof List) {
            @SuppressWarnings("unchecked")
            final List<Object> list = ((List<Object>) config);
            ret = new ArrayList<>(list.size());
            for (final Object item : list) {
                ret.add(item.toString());
            }
        } else {
            ret = new ArrayList<>(1);
            ret.add(config.toString());
        }

        for (int i = 0; i < ret.size(); i++) {
            String s = ret.get(i);
            ret.set(i, get_SolvedVariablesFromString(s, false));
        }
        return ret;
    }

    /**
     * Collects the bindings of all manipulators.
     *
     * @return
     */
    @NotNull
    private static List<InputBinding> createBindingsAll() {
        // Concatenates the bindings of the first-person, static and planar manipulators in that
        // order, which is also the order in which they are offered lines to parse.
        List<InputBinding> bindings = new ArrayList<InputBinding>();
        bindings.addAll(ManipulatorFirstPerson.getBindings());
        bindings.addAll(ManipulatorStatic.getBindings());
        bindings.addAll(ManipulatorPlanar.getBindings());

        return bindings;
    }

    /**
     * Each manipulator's bindings are checked separately, so the same binding used by two
     * different manipulators is not counted as a duplicate.
     */
    public static boolean hasDuplicates() {
        // on ne teste que les bindings réellement actifs ensemble
        if (InputBinding.hasDuplicates(ManipulatorFirstPerson.getBindings().toArray(new InputBinding[0])))
            return true;
        if (InputBinding.hasDuplicates(ManipulatorStatic.getBindings().toArray(new InputBinding[0])))
            return true;
        if (InputBinding.hasDuplicates(ManipulatorPlanar.getBindings().toArray(new InputBinding[0])))
            return true;
        return false;
    }

    @NotNull
    public String getLicenseVersionName() {
        return "";
    }

    public boolean isAutoFocus() {
        // toString is used because the item may be the text default or the Boolean stored by
        // setAutoFocus; both give "true" or "false".
        final String value = getSystemConfigurationItem(Key.AUTOFOCUS.name()).toString();
        return Boolean.parseBoolean(value);
    }

    public void setAutoFocus(boolean isAutoFocus) {
        // Stores a Boolean object, not text, through the checked write path, so a locked AUTOFOCUS
        // key is not overwritten.
        setSystemConfigurationItem(Key.AUTOFOCUS.name(), isAutoFocus);
    }

}
