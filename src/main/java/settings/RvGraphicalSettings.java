/*
 * Keeps the viewer's graphical options as public static fields, several of them mirrored into
 * RvAppState, PovRepresentation and other classes, and loads them from key/value configuration
 * files. An instance owns an RvConfigurationManager: the constructor seeds it with text built from
 * the current static values, then load_ConfigurationGraphical merges the application, main-project
 * and OS-user graphical.conf files into it in that order, so each later file overrides the earlier
 * ones, and parses the merged items back into the statics. Seeding must come first, because the
 * loader casts and parses most items directly and Integer.parseInt throws on a missing key.
 * Brightness, contrast and saturation are held as floats but configured and stepped on an integer
 * scale through the int/float converters. SettingsUpdate, enhanceLumAndContrast and
 * enhanceSaturation move them one step at a time, and reinitColorValues restores the snapshot
 * taken near the end of loading.
 */
package settings;

import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructure;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import object.misc.RvPovItemHelper;
import object.obj3d.volumes.RvMeshItem;

import octree.RvOctreeNode;

import pov.PovRepresentation;
import pov.RvLocator;
import pov.panoramic.PanoramicPovBranchGroup;

import preferences.QualityDB;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.CanvasDimensions;
import util.units.Measurable;
import util.units.UnitOfLength;

import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

/**
 * GRAPHICAL-like settings. Initialized from the ConfigManager
 */
public class RvGraphicalSettings {

  /**
   * Each constant is a Consumer that redraws one panel's canvas in its own way;
   * SETTING_REDRAW_METHOD holds the one in use.
   */
  public enum RedrawMethod implements Consumer<RvPanel> {
    REPAINT {
      @Override
      public void accept(RvPanel panel) {
        panel.canvas().repaint();
      }
    },
    LOOKAT {
      @Override
      public void accept(RvPanel panel) {
        panel.canvas().scheduleRedrawViaLookAt();
      }
    },
    /**
     * Runs the LOOKAT behaviour first and then REPAINT, on the same panel.
     */
    BOTH {
      @Override
      public void accept(RvPanel panel) {
        LOOKAT.accept(panel);
        REPAINT.accept(panel);
      }
    },
    /**
     * Does nothing; load_ConfigurationGraphical refuses NOP as a configured value and uses LOOKAT
     * instead.
     */
    NOP {
      @Override
      public void accept(RvPanel panel) {
      }
    };

    /**
     * Matches by upper-casing the input and comparing it with each constant name, so "both" gives
     * BOTH, while an unknown name such as "redraw" gives NOP rather than an exception. A null
     * argument throws NullPointerException at toUpperCase.
     */
    RedrawMethod fromString(String s) {
      for (final RedrawMethod m : values())
        if (m.name().equals(s.toUpperCase()))
          return m;
      return NOP;
    }
  }

  /**
   * set to TRUE for high-performance application
   * This allows larger display distances
   */
  public static boolean IS_HIGHPERF = false;

  /**
   * Seeded into and read back from the configuration under its own name; the two flags that follow
   * are not touched by the loader.
   */
  public static boolean SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = false;

  public static boolean SETTING_MODE_SANS_ECHEC_ICON_POV = false;

  public static boolean SETTING_MODE_SANS_ECHEC_SINGLE_VIEW = false;

  /**
   * Avoid the light mode to interfere with the image contents...
   */
  public static boolean SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG = true;

  /**
   * Copied from RvAppState once, at class initialization; the loader later assigns this field and
   * its RvAppState counterpart in one chained statement so the two hold the same value.
   */
  public static boolean SETTING_SHOW_STATIONS = RvAppState.SETTING_SHOW_STATIONS;

  public static boolean SETTING_DRAW_OVERLAY = RvAppState.SETTING_DRAW_OVERLAY;

  public static boolean SETTING_WITH_KEYPLAN = RvAppState.SETTING_WITH_KEYPLAN;

  public static boolean SETTING_WITH_GAMMA_CORRECTION = RvAppState.SETTING_WITH_GAMMA_CORRECTION;

  public static boolean SETTING_WITH_CLASHMAP = RvAppState.SETTING_WITH_CLASHMAP;

  /**
   * {@code SETTING_WITH_SMOOTH_TRANSITION} is a boolean. It is set to TRUE when using smooth
   * transition.
   */
  public static boolean SETTING_WITH_SMOOTH_TRANSITION = RvAppState.SETTING_WITH_SMOOTH_TRANSITION;

  /**
   * {@code SETTING_WITH_CURTAIN} is a boolean. It is set to TRUE when using
   * Curtain for transitions.
   */
  public static boolean SETTING_WITH_CURTAIN = RvAppState.SETTING_WITH_CURTAIN;

  /**
   * {@code SETTING_CHANGE_LOCATOR_MULTITHREAD} is a boolean. It is set to TRUE when loading ImageTexture of
   * Locator with Multithread.
   */
  public static boolean SETTING_CHANGE_LOCATOR_MULTITHREAD = RvAppState.SETTING_CHANGE_LOCATOR_MULTITHREAD;

  public static boolean SETTING_WITH_SITE_TREE_PANEL = RvAppState.SETTING_WITH_SITE_TREE_PANEL;

  public static boolean SETTING_WITH_GROUP_TREE_PANEL = RvAppState.SETTING_WITH_GROUP_TREE_PANEL;

  public static boolean SETTING_WITH_SEARCH_PANEL = RvAppState.SETTING_WITH_SEARCH_PANEL;

  public static boolean SETTING_WITH_PROPERTY_PANEL = RvAppState.SETTING_WITH_PROPERTY_PANEL;

  public static boolean SETTING_WITH_GROUP_BROWSER = RvAppState.SETTING_WITH_GROUP_BROWSER;

  public static boolean SETTING_WITH_SITE_BROWSER = RvAppState.SETTING_WITH_SITE_BROWSER;

  public static boolean SETTING_WITH_MODEL_BROWSER = RvAppState.SETTING_WITH_MODEL_BROWSER;

  public static boolean SETTING_ANNOTATIONS_SINGLETEXTURE = RvAppState.SETTING_ANNOTATIONS_SINGLETEXTURE;

  public static boolean SETTING_WITH_COMPASS = RvAppState.SETTING_WITH_COMPASS;

  public static boolean SETTING_DOWNSIZE_FULLRESO = RvAppState.SETTING_DOWNSIZE_FULLRESO;

  public static boolean SETTING_DOWNSIZE_ANNOTATION = RvAppState.SETTING_DOWNSIZE_ANNOTATION;

  /**
   * Show the old 3D View ?
   */
  public static boolean SETTING_WITH_3DVIEW = RvAppState.SETTING_WITH_3DVIEW;

  public static boolean SETTING_WITH_TOPVIEW = RvAppState.SETTING_WITH_TOPVIEW;

  public static boolean SETTING_MIPMAPPING = true;

  public static boolean SETTING_MIPMAPPING_UHD = true;

  public static boolean SETTING_LOAD_FULLRESO = true;

  /**
   * Never null, since setQualityDB rejects null. It drives isLoadDB, isPrecisePicking and
   * isPreciseRender, and is written to the configuration by its enum name under
   * SETTING_DEPTHBUFFER_QUALITY.
   */
  @NotNull
  private static QualityDB s_eQualityDB = QualityDB.HIGH;

  public static boolean SETTING_OPTIMIZE_RENDERING = true;

  /**
   * Allow the multi-threaded occlusion tests
   */
  public static boolean SETTING_OPTIMIZE_RENDERING_MULTITHREAD = true;

  /**
   * Mirrors PovRepresentation.DEFAULT_LIVE_EPC; the loader assigns both in one chained statement.
   */
  public static boolean SETTING_DEFAULT_LIVE_EPC = PovRepresentation.DEFAULT_LIVE_EPC;

  /**
   * Display items?
   */
  public static boolean SHOW_ITEMS = true;

  /**
   * Display items even in UHD panoramas?
   */
  public static boolean SHOW_ITEMS_IN_UHD = false;

  /**
   * Allow the usage of the "quick mode"
   */
  public static boolean ALLOW_QUICK_MODE = true;

  /**
   * Activate the "quick mode" by default
   */
  public static boolean START_IN_QUICK_MODE = true;

  /**
   * Activate the "quick mode" by default if the project is a network
   */
  public static boolean START_IN_QUICK_MODE_IF_NETWORK = true;

  public static boolean SETTING_NAVIGATION_PANEL_LAYOUT = false;

  public static boolean SETTING_NAVIGATION_PANEL_PANO = false;

  public static boolean SETTING_NAVIGATION_PANEL_3D = true;

  /**
   * The four distance limits come in a low-end pair and a high-end pair; getMaxDistanceStations
   * and getMaxDistanceObjects pick a pair from IS_HIGHPERF, and config keys of the same names
   * override all four.
   */
  public static int SETTING_MAX_DISTANCE_STATIONS_LOWEND = 50;

  public static int SETTING_MAX_DISTANCE_OBJECTS_LOWEND = 12;

  public static int SETTING_MAX_DISTANCE_STATIONS_HIGHEND = 100;

  public static int SETTING_MAX_DISTANCE_OBJECTS_HIGHEND = 20;

  /**
   * if true, draw 3d fov onto plan. otherwise nothing is drawn
   */
  public static boolean SETTING_SHOW_3D_FOV_ON_PLAN = false;

  /**
   * Do a precise (expensive) auto-compute for the best locator (slow !)
   */
  public static boolean AUTOCOMPUTE_PRECISE_BEST_LOCATOR = false;

  /**
   * Init SIOC mode on project load
   */
  public static boolean INIT_SIOC_ONSTART = true;

  public static boolean DISPLAY_DISPLAYPARAM_ICON = true;

  public static boolean DISPLAY_ORIENTATION_HELPER = false;

  /**
   * Parsed by the loader with RvUtilParsing.string2Number, and "0" is used when the key is absent.
   */
  public static float ITEM_DEFAULT_TRANSPARENCY = 0.f;

  /**
   * Stored in the configuration by enum name; the loader parses it back with METRE as the fallback
   * and pushes it into Measurable.PIPE_DIAM.
   */
  @NotNull
  public static UnitOfLength UNIT_PIPE_DIAMETER = UnitOfLength.METRE;

  /**
   * With the defaults this gives 50 when IS_HIGHPERF is false and 100 when it is true; a
   * configured override of either field changes the result.
   */
  public static int getMaxDistanceStations() {
    return IS_HIGHPERF
            ? SETTING_MAX_DISTANCE_STATIONS_HIGHEND
            : SETTING_MAX_DISTANCE_STATIONS_LOWEND;
  }

  /**
   * With the defaults this gives 12 when IS_HIGHPERF is false and 20 when it is true.
   */
  public static int getMaxDistanceObjects() {
    return IS_HIGHPERF
            ? SETTING_MAX_DISTANCE_OBJECTS_HIGHEND
            : SETTING_MAX_DISTANCE_OBJECTS_LOWEND;
  }

  /**
   * <code>SETTING_BWINTENSITY_MIN</code> is an <code>int</code>. represents the minimum black
   */
  public static int SETTING_BWINTENSITY_MIN = 0;

  /**
   * <code>SETTING_BWINTENSITY_MAX</code> is an <code>int</code>. represents the maximum white
   */
  public static int SETTING_BWINTENSITY_MAX = 255;

  /**
   * <code>SETTING_INTENSITY_MIN</code> is an <code>int</code>. represents the minimum black for a color texture
   */
  public static int SETTING_INTENSITY_MIN = 0;

  /**
   * <code>SETTING_INTENSITY_MAX</code> is an <code>int</code>. represents the maximum white for a color texture
   */
  public static int SETTING_INTENSITY_MAX = 255;

  /**
   * <code>SETTING_BRIGHTNESS</code> is a <code>float</code>. clumsy brightness between <b>-1</b>
   * and <b>1</b>
   */
  public static float SETTING_BRIGHTNESS = 0.f;

  /**
   * <code>SETTING_BWBRIGHTNESS</code> is a <code>float</code>. clumsy brightness between <b>-1</b>
   * and <b>1</b>
   */
  public static float SETTING_BWBRIGHTNESS = 0.f;

  /**
   * <code>SETTING_CONTRAST</code> is a <code>float</code>. clumsy between <b>0</b> and <b>2</b>
   */
  public static float SETTING_CONTRAST = 1.f;

  /**
   * <code>SETTING_BWCONTRAST</code> is a <code>float</code>. clumsy between <b>0</b> and <b>2</b>
   */
  public static float SETTING_BWCONTRAST = 1.f;

  /** The Constant MAX_CONTRAST. */
  public static final float MAX_CONTRAST = 2.f;

  /**
   * <code>SETTING_SATURATION</code> is a <code>float</code>. between <b>0</b> and <b>5</b>
   */
  public static float SETTING_SATURATION = 1.f;

  /**
   * The upper bound of intToSaturation and saturationToInt.
   */
  public static final float MAX_SATURATION = 5.f;

  /**
   * A color settings update (reinit, saturation or lum and contrast), performed by apply().
   */
  public static class SettingsUpdate {

    /**
     * When true, apply resets every color value and ignores the other two flags.
     */
    private boolean m_isReinit;
    private boolean m_isIncrease;
    /**
     * When true, m_isIncrease steps saturation; when false, it steps brightness and contrast
     * together.
     */
    private boolean m_isForSaturation;

    public SettingsUpdate(final boolean isReinit, final boolean isIncrease,
            final boolean isForSaturation) {
      super();
      m_isReinit = isReinit;
      m_isIncrease = isIncrease;
      m_isForSaturation = isForSaturation;
    }

    /**
     * Performs exactly one action: a reset, a saturation step, or a brightness-and-contrast step.
     * The color-versus-gray choice applies only to the brightness/contrast step, because
     * enhanceSaturation always changes the color saturation field.
     */
    public void apply() {

      // ########## HOOK / HACK / FIXME
      // we try to consider the last touched panel via latestActive...
      final RvPanelPointOfView latestActive = RvPanelPointOfView.getLatestActive();
      // False when no point-of-view panel has been active or when that panel shows a GRAY image,
      // so in both cases the BW brightness and contrast fields are the ones stepped.
      final boolean isColor = (latestActive != null)
              && latestActive.imageType().getMode() != RvLocator.ImageMode.GRAY;
      // ###############

      if (m_isReinit) {
        reinitColorValues();
      }
      // if saturating or unsaturating
      else if (m_isForSaturation) {
        enhanceSaturation(m_isIncrease);
      } else {
        // Lum or Contrast
        enhanceLumAndContrast(m_isIncrease, isColor);
      }

      // Runs after the statics have changed, so listeners handling ON_UPDATE_GRAPHICAl_SETTINGS
      // read the new values; ifCurrent runs the callback only when an application state exists.
      RvAppState.ifCurrent(as -> as.processChangeInApplication(RvAppState.OperationType.ON_UPDATE_GRAPHICAl_SETTINGS, this));
    }
  }

  /**
   * Method used to redraw the panels (mostly useful for 3d debugging).
   * Deprecated in the configuration: a configured value is only accepted in the development environment.
   */
  public static RedrawMethod SETTING_REDRAW_METHOD = RedrawMethod.LOOKAT;

  /**
   * Snapshot of the intensity bounds in the order BW min, BW max, color min, color max. Field
   * initializers run in textual order, so these arrays first capture the declared defaults (0,
   * 255, 0, 255). The loader overwrites their contents in place, and reinitColorValues copies them
   * back.
   */
  private static final int[] STARTING_MINMAX_VALUES =
          { SETTING_BWINTENSITY_MIN, SETTING_BWINTENSITY_MAX,
              SETTING_INTENSITY_MIN, SETTING_INTENSITY_MAX };
  /**
   * Order is color brightness, contrast, saturation; the declared defaults give 0, 1, 1.
   */
  private static final float[] STARTING_COLOR_VALUES =
          { SETTING_BRIGHTNESS, SETTING_CONTRAST, SETTING_SATURATION };
  /**
   * Order is BW brightness, then BW contrast.
   */
  private static final float[] STARTING_BW_VALUES = //
          { SETTING_BWBRIGHTNESS, SETTING_BWCONTRAST };

  /**
   * Gets the brightness.
   * 
   * @param i : <code>int</code>
   */
  public static float intToBrightness(final int i) {
    // Multiplying by 2 and dividing by 200 amounts to i/100, so the integer scale -100..100 maps
    // to -1..1; for example 25 becomes 0.25.
    return i * 2.f / 200.f;
  }

  /**
   * Brightness to int.
   * 
   * @param f : <code>float</code>
   * @return the int
   */
  public static int brightnessToInt(final float f) {
    // Inverse of intToBrightness, with rounding: 0.254 gives round(25.4) = 25.
    return Math.round(f * 200.f / 2);
  }

  /**
   * Gets the contrast.
   * 
   * @param i : <code>int</code>
   */
  public static float intToContrast(final int i) {
    // Maps i to i/100 + 1, so -100..100 becomes 0..2 and 50 becomes 1.5. The exact zero that -100
    // produces is replaced by 0.001, so this method never returns a zero contrast.
    final float span = 1;
    final float val = span * (i / 100.0f) + 1;
    if (val == 0)
      return .001f;
    return val;
  }

  /**
   * Contrast to int.
   * 
   * @param f : <code>float</code>
   * @return the int
   */
  public static int contrastToInt(final float f) {
    // Inverse of intToContrast: 1.5 gives 50, 1.0 gives 0, and the 0.001 floor gives round(-99.9)
    // = -100, which takes the floor back to the bottom of the scale.
    final float span = 1;
    final float val = f - 1;
    return Math.round(val * 100.f / span);
  }

  /**
   * converts <em>-100..100</em> integer values to...
   * between <b>0.f</b> and <b>5.f</b> clumsy!
   * 
   * @param i : <code>int</code>
   */
  public static float intToSaturation(final int i) {
    // The scale is piecewise linear around the neutral value 1: -100..0 maps onto 0..1 (so -50
    // gives 0.5), while 0..100 maps onto 1..MAX_SATURATION at 0.04 per step (so 50 gives 1 + 0.5 *
    // 4 = 3). Inputs beyond ±100 are clamped to the ends.
    if (i >= 100) return MAX_SATURATION;
    if (i <= -100) return 0.0f;
    if (i == 0) return 1.0f;
    if (i < 0)
      return 1.0f + (i / 100.0f * (1));
    return 1.0f + (i / 100.0f * (MAX_SATURATION - 1));
  }

  /**
   * between <b>-100</b> <em>and</em><b>+100</b> mapped to <b>0.f</b> and <b>5.f</b> clumsy!
   * 
   * @param f : <code>float</code>
   * @return the int
   */
  public static int saturationToInt(final float f) {
    // Inverse of intToSaturation, using the same two slopes: 3.0 gives round(100 * 2 / 4) = 50,
    // 0.5 gives -50, and exactly 1.0 falls to the last branch and gives 0.
    if (f >= MAX_SATURATION) return 100;
    if (f <= 0.0f) return -100;
    if (f < 1.0f)
      return Math.round(100 * (f - 1));
    return Math.round(100 * (f - 1) / (MAX_SATURATION - 1));
  }

  /**
   * Allow to configure the left panel width in tablet mode
   */
  public static int TOUCH_PANEL_LEFT_PANEL_WIDTH = 500;

  /**
   * Depends only on the stored QualityDB: the result is true when it ranks better than NONE.
   */
  public static boolean isLoadDB() {
    return getQualityDB().isBetterThan(QualityDB.NONE);
  }

  /**
   * Maps true to HIGH and false to NONE; the loader calls it only when no
   * SETTING_DEPTHBUFFER_QUALITY text is found.
   */
  @Deprecated
  public static void setLoadDB(final boolean b) {
    setQualityDB(b ? QualityDB.HIGH : QualityDB.NONE);
  }

  /**
   * Maps true to MEDIUM and false to HIGH; like setLoadDB, the loader calls it only on the path
   * without a quality name.
   */
  @Deprecated
  public static void setDownsizeDB(final boolean b) {
    setQualityDB(b ? QualityDB.MEDIUM : QualityDB.HIGH);
  }

  @NotNull
  public static QualityDB getQualityDB() {
    return s_eQualityDB;
  }

  /**
   *
   * @param eQualityDB cannot be null
   * @return TRUE if setting has been performed
   */
  public static boolean setQualityDB(@NotNull final QualityDB eQualityDB) {
    // A null argument throws NullPointerException with the given message and leaves the current
    // value in place; otherwise the method stores the value and returns true.
    s_eQualityDB =
            Objects.requireNonNull(eQualityDB, "DB Quality cannot be null!");
    return true;
  }

  /**
   * True only when the current quality level picks at the ORIG canvas dimensions.
   */
  public static boolean isPrecisePicking() {
    return getQualityDB().getDimPicking() == CanvasDimensions.ORIG;
  }

  /**
   * True only when the current quality level renders at the Z canvas dimensions.
   */
  public static boolean isPreciseRender() {
    return getQualityDB().getDimRender() == CanvasDimensions.Z;
  }

  public static float TOUCH_PANEL_ROW_INCREASE = 1.6f;

  /**
   * The loader reads this value from the key TOUCH_PANEL_FONT, not from a key matching the field
   * name.
   */
  public static float TOUCH_PANEL_FONT_INCREASE = 25.f;

  /**
   * The loader resets this to false whenever the key is absent, whatever value it held before.
   */
  public static boolean DISPLAY_ICONS_FROM_STATION_SHAPE = false;

  // ////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * The constructor of this class fills the configuration items with the current values of the
   * class's static variables.
   */

  private RvConfigurationManager m_cmGraphical = new RvConfigurationManager();

  /**
   * Reset to false at the start of each load, then set to true when any of the three
   * graphical.conf files is found.
   */
  private boolean app_configFile_Exist = false;
  private boolean project_configFile_Exist = false;

  /**
   * Resolved in turn against the application data directory, the main project's data directory and
   * the OS user data directory; the save method writes only to the last of these.
   */
  public static final String GRAPHIC_CONFIG_FILENAME = "graphical.conf";

  // ////////////////////////////////////////////////////////////////////////////////////////////
  public RvGraphicalSettings(final RvAppState appState) {
    // Only seeds the configuration manager; no file is read until load_ConfigurationGraphical is
    // called.
    this.initialize_SystemVariables(appState);
  }

  /**
   * Registers each key as text taken from the current static values, so a key missing from every
   * file keeps its default instead of making the parse fail. Color values are stored on the
   * integer scale through the *ToInt converters, matching how the loader reads them back. Values
   * taken from other classes or from the application configuration are stored unconverted and read
   * back with typed getters.
   */
  public void initialize_SystemVariables(final RvAppState appState) {
    // Initialize hash hString ==> element with all the user modifiable classes static variables
    m_cmGraphical.setConfigurationItem("VERSIONDATE", "");
    m_cmGraphical.setConfigurationItem("SETTING_MODE_SANS_ECHEC_ICON_TEXTURE", String.valueOf(SETTING_MODE_SANS_ECHEC_ICON_TEXTURE));
    m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING", String.valueOf(SETTING_MIPMAPPING));
    m_cmGraphical.setConfigurationItem("SETTING_OPTIMIZE_RENDERING", String.valueOf(SETTING_OPTIMIZE_RENDERING));
    m_cmGraphical.setConfigurationItem("SETTING_LOAD_FULLRESO", String.valueOf(SETTING_LOAD_FULLRESO));
    m_cmGraphical.setConfigurationItem("SETTING_SHOW_STATIONS", String.valueOf(SETTING_SHOW_STATIONS));
    m_cmGraphical.setConfigurationItem("SETTING_DRAW_OVERLAY", String.valueOf(SETTING_DRAW_OVERLAY));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_KEYPLAN", String.valueOf(SETTING_WITH_KEYPLAN));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_GAMMA_CORRECTION", String.valueOf(SETTING_WITH_GAMMA_CORRECTION));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_CLASHMAP", String.valueOf(SETTING_WITH_CLASHMAP));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_SMOOTH_TRANSITION", String.valueOf(SETTING_WITH_SMOOTH_TRANSITION));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_CURTAIN", String.valueOf(SETTING_WITH_CURTAIN));
    m_cmGraphical.setConfigurationItem("SETTING_CHANGE_LOCATOR_MULTITHREAD", String.valueOf(SETTING_CHANGE_LOCATOR_MULTITHREAD));
    m_cmGraphical.setConfigurationItem("SETTING_OPTIMIZE_RENDERING_MULTITHREAD", String.valueOf(SETTING_OPTIMIZE_RENDERING_MULTITHREAD));

    m_cmGraphical.setConfigurationItem("SETTING_WITH_SITE_TREE_PANEL", String.valueOf(SETTING_WITH_SITE_TREE_PANEL));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_GROUP_TREE_PANEL", String.valueOf(SETTING_WITH_GROUP_TREE_PANEL));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_SEARCH_PANEL", String.valueOf(SETTING_WITH_SEARCH_PANEL));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_PROPERTY_PANEL", String.valueOf(SETTING_WITH_PROPERTY_PANEL));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_GROUP_BROWSER", String.valueOf(SETTING_WITH_GROUP_BROWSER));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_SITE_BROWSER", String.valueOf(SETTING_WITH_SITE_BROWSER));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_MODEL_BROWSER", String.valueOf(SETTING_WITH_MODEL_BROWSER));
    m_cmGraphical.setConfigurationItem("SETTING_ANNOTATIONS_SINGLETEXTURE", String.valueOf(SETTING_ANNOTATIONS_SINGLETEXTURE));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_COMPASS", String.valueOf(SETTING_WITH_COMPASS));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_3DVIEW", String.valueOf(SETTING_WITH_3DVIEW));
    m_cmGraphical.setConfigurationItem("SETTING_WITH_TOPVIEW", String.valueOf(SETTING_WITH_TOPVIEW));
    m_cmGraphical.setConfigurationItem("SETTING_DOWNSIZE_FULLRESO", String.valueOf(SETTING_DOWNSIZE_FULLRESO));
    m_cmGraphical.setConfigurationItem("SETTING_DOWNSIZE_ANNOTATION", String.valueOf(SETTING_DOWNSIZE_ANNOTATION));
    m_cmGraphical.setConfigurationItem("SETTING_DEFAULT_LIVE_EPC", String.valueOf(SETTING_DEFAULT_LIVE_EPC));
    m_cmGraphical.setConfigurationItem("SHOW_ITEMS_IN_UHD", String.valueOf(SHOW_ITEMS_IN_UHD));
    m_cmGraphical.setConfigurationItem("SETTING_NAVIGATION_PANEL_LAYOUT", String.valueOf(SETTING_NAVIGATION_PANEL_LAYOUT));
    m_cmGraphical.setConfigurationItem("SETTING_NAVIGATION_PANEL_PANO", String.valueOf(SETTING_NAVIGATION_PANEL_PANO));
    m_cmGraphical.setConfigurationItem("SETTING_NAVIGATION_PANEL_3D", String.valueOf(SETTING_NAVIGATION_PANEL_3D));
    m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING_UHD", String.valueOf(SETTING_MIPMAPPING_UHD));
    // The quality level is stored by its enum name; the loader checks for text under this key
    // before falling back to the legacy booleans.
    m_cmGraphical.setConfigurationItem("SETTING_DEPTHBUFFER_QUALITY", String.valueOf(getQualityDB().name()));
    m_cmGraphical.setConfigurationItem("ALLOW_QUICK_MODE", String.valueOf(ALLOW_QUICK_MODE));
    m_cmGraphical.setConfigurationItem("START_IN_QUICK_MODE", String.valueOf(START_IN_QUICK_MODE));
    m_cmGraphical.setConfigurationItem("START_IN_QUICK_MODE_IF_NETWORK", String.valueOf(START_IN_QUICK_MODE_IF_NETWORK));
    // Mipmap limits are owned by PovRepresentation and PanoramicPovBranchGroup; they are seeded
    // here so the loader can parse them and hand them back.
    m_cmGraphical.setConfigurationItem("SETTING_MAX_MIPMAPPING", String.valueOf(PovRepresentation.MAX_MIPMAPVALUE));
    m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING_LIMIT", String.valueOf(PanoramicPovBranchGroup.getMipmapLimit(false)));
    m_cmGraphical.setConfigurationItem("SETTING_MIPMAPPING_UHD_LIMIT", String.valueOf(PanoramicPovBranchGroup.getMipmapLimit(true)));
    m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_STATIONS_LOWEND", String.valueOf(SETTING_MAX_DISTANCE_STATIONS_LOWEND));
    m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_OBJECTS_LOWEND", String.valueOf(SETTING_MAX_DISTANCE_OBJECTS_LOWEND));
    m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_STATIONS_HIGHEND", String.valueOf(SETTING_MAX_DISTANCE_STATIONS_HIGHEND));
    m_cmGraphical.setConfigurationItem("SETTING_MAX_DISTANCE_OBJECTS_HIGHEND", String.valueOf(SETTING_MAX_DISTANCE_OBJECTS_HIGHEND));

    m_cmGraphical.setConfigurationItem("SETTING_BWINTENSITY_MIN", String.valueOf(SETTING_BWINTENSITY_MIN));
    m_cmGraphical.setConfigurationItem("SETTING_BWINTENSITY_MAX", String.valueOf(SETTING_BWINTENSITY_MAX));
    // With the declared defaults, this key and the contrast and saturation keys all seed as "0":
    // brightness 0 gives 0, contrast 1 gives 0, and saturation 1 gives 0, so 0 is neutral in the
    // file.
    m_cmGraphical.setConfigurationItem("SETTING_BWBRIGHTNESS", String.valueOf(brightnessToInt(SETTING_BWBRIGHTNESS)));
    m_cmGraphical.setConfigurationItem("SETTING_BWCONTRAST", String.valueOf(contrastToInt(SETTING_BWCONTRAST)));
    m_cmGraphical.setConfigurationItem("SETTING_INTENSITY_MIN", String.valueOf(SETTING_INTENSITY_MIN));
    m_cmGraphical.setConfigurationItem("SETTING_INTENSITY_MAX", String.valueOf(SETTING_INTENSITY_MAX));
    m_cmGraphical.setConfigurationItem("SETTING_BRIGHTNESS", String.valueOf(brightnessToInt(SETTING_BRIGHTNESS)));
    m_cmGraphical.setConfigurationItem("SETTING_CONTRAST", String.valueOf(contrastToInt(SETTING_CONTRAST)));
    m_cmGraphical.setConfigurationItem("SETTING_SATURATION", String.valueOf(saturationToInt(SETTING_SATURATION)));
    m_cmGraphical.setConfigurationItem("SETTING_SHOW_3D_FOV_ON_PLAN", String.valueOf(SETTING_SHOW_3D_FOV_ON_PLAN));
    m_cmGraphical.setConfigurationItem("AUTOCOMPUTE_PRECISE_BEST_LOCATOR", String.valueOf(AUTOCOMPUTE_PRECISE_BEST_LOCATOR));
    m_cmGraphical.setConfigurationItem("DISPLAYICON_SCANUHD_AS", RvPovItemHelper.displayScanUhdPrefix);
    m_cmGraphical.setConfigurationItem("DISPLAY_DISPLAYPARAM_ICON", String.valueOf(DISPLAY_DISPLAYPARAM_ICON));

    // These four values come from the application configuration, where the keys contain spaces;
    // they are stored under underscore keys, the same names that the save method writes and the
    // loader reads.
    m_cmGraphical.setConfigurationItem("ANNOTATION3D_ITEM_DEFAULT_SIZE", appState.configurationManager().getDouble("ANNOTATION3D ITEM DEFAULT SIZE", 0.1));
    m_cmGraphical.setConfigurationItem("STATION_ITEM_DEFAULT_SIZE", appState.configurationManager().getDouble("STATION ITEM DEFAULT SIZE", 0.1));
    m_cmGraphical.setConfigurationItem("STATION_DISPLAY_DISTANCE_THRESHOLD", appState.configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", 10.0));
    m_cmGraphical.setConfigurationItem("ITEM_DISPLAY_DISTANCE_THRESHOLD", appState.configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", 10.0));

    // Static values of other classes are stored as they are; the loader reads each one back with
    // getInt, getFloat or getBoolean, using the class's current value as the fallback.
    m_cmGraphical.setConfigurationItem("NBPOINTS_HUGE_MESH_THRESHOLD", RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD);
    m_cmGraphical.setConfigurationItem("MODEL3DOCTREETINYSIZE", RvGroupStructure.model3DOctreeTinySize);
    m_cmGraphical.setConfigurationItem("DISTANCETHRESHOLDTINYSIZE", RvGroupStructure.distanceThresholdTinySize_DEPRECATED);
    m_cmGraphical.setConfigurationItem("OCTREEROOTHALFSIZE", RvGroupStructure.octreeRootHalfSize);
    m_cmGraphical.setConfigurationItem("NBPIXELSMIN_FORANELEMENT", RvOctreeNode.nbPixelsMinForAnElement);
    m_cmGraphical.setConfigurationItem("NBTRIANGLESMAX_FORCEDISPLAY", RvModel3DOctree.nbTrianglesMaxForceDisplay);
    m_cmGraphical.setConfigurationItem("DISPLAY_MODEL_PIVOTS", RvDEItem.displayPivots);
    m_cmGraphical.setConfigurationItem("INIT_SIOC_ONSTART", String.valueOf(INIT_SIOC_ONSTART));
    m_cmGraphical.setConfigurationItem("DISPLAY_ORIENTATION_HELPER", String.valueOf(DISPLAY_ORIENTATION_HELPER));
    m_cmGraphical.setConfigurationItem("ITEM_DEFAULT_TRANSPARENCY", String.valueOf(ITEM_DEFAULT_TRANSPARENCY));
    m_cmGraphical.setConfigurationItem("UNIT_PIPE_DIAMETER", UNIT_PIPE_DIAMETER.name());
  }

  /**
   * Reads the application, main-project and OS-user files in that order, each merging into
   * m_cmGraphical so that later entries win, and then assigns the merged values to the statics.
   * Any exception thrown along the way, whether from parsing, a bad cast or a missing project,
   * jumps to the catch block. Assignments made before the failure stay in effect, the rest keep
   * their previous values, and the closing log of all keys still runs.
   */
  public void load_ConfigurationGraphical(final RvAppState appState) {
    String line = null;
    int linenumber = 0;

    Path pathGraphicConfig = RvConfiguration.getcurrent().get_APPLICATION_DATAPATH()
            .resolve(GRAPHIC_CONFIG_FILENAME);
    try {

      // /*************************************************************
      // * Reading APPLICATION GRAPHIC CONFIGURATION File
      // *************************************************************/
      File f;
      // Cleared here so that the flag reflects only this load.
      app_configFile_Exist = false;
      f = pathGraphicConfig.toFile();
      if (f.exists()) {
        app_configFile_Exist = true;
        // Writes to standard output when no logger has been set up yet.
        if (Rvlog.logger != null)
          Rvlog.logger.info("Loading app graphical configuration file : " + pathGraphicConfig);
        else
          System.out.println("Loading app graphical configuration file : " + pathGraphicConfig);
        readConfigFile(f);
      } else {
        if (Rvlog.logger != null)
          Rvlog.logger.error("Graphical configuration for app file not found : " + pathGraphicConfig);
        else
          System.out.println("Graphical configuration for app file not found : " + pathGraphicConfig);
      }

      /********************************************************
       * Reading the graphical configuration of the PROJECT if there is one
       *******************************************************/
      IRvProject main = RvProjectManager.getCurrent().getMainProject();
      // If getMainProject returns null, this dereference throws NullPointerException and the catch
      // block runs, so the user file and every later assignment are skipped.
      pathGraphicConfig = main.getPathData().resolve(GRAPHIC_CONFIG_FILENAME);
      Rvlog.logger.info("Trying to load project graphical configuration file : " + pathGraphicConfig);
      f = pathGraphicConfig.toFile();
      if (f.exists()) {
        app_configFile_Exist = true;
        if (Rvlog.logger != null)
          Rvlog.logger.info("Loading project graphical configuration file : " + pathGraphicConfig);
        else
          System.out.println("Loading project graphical configuration file : " + pathGraphicConfig);

        readConfigFile(f);
      } else {
        if (Rvlog.logger != null)
          Rvlog.logger.warn("Project Graphical configuration file not found : " + pathGraphicConfig);
        else
          System.out.println("Project Graphical configuration file not found : " + pathGraphicConfig);
      }

      // /*************************************************************
      // * Reading USER GRAPHIC CONFIGURATION File overloading the previous settings
      // *************************************************************/
      pathGraphicConfig = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH()
              .resolve(GRAPHIC_CONFIG_FILENAME);
      Rvlog.logger.info("Trying to load user graphical configuration file : " + pathGraphicConfig);
      // The user file is read last, so its entries override both the application file and the
      // project file.
      f = pathGraphicConfig.toFile();
      if (f.exists()) {
        app_configFile_Exist = true;
        if (Rvlog.logger != null)
          Rvlog.logger.info("Loading user graphical configuration file : " + pathGraphicConfig);
        else
          System.out.println("Loading user graphical configuration file : " + pathGraphicConfig);
        readConfigFile(f);
      } else {
        if (Rvlog.logger != null)
          Rvlog.logger.warn("user Graphical configuration file not found : " + pathGraphicConfig);
        else
          System.out.println("user Graphical configuration file not found : " + pathGraphicConfig);
      }

      // Modify static values AFTER the user configuration
      final String sQuality = RvUtil.safeCastOrNull(
              m_cmGraphical.getConfigurationItem("SETTING_DEPTHBUFFER_QUALITY"), String.class, false);
      // Taken only when the quality lookup yields a String; an unknown name still falls back to
      // MEDIUM through RvUtil.valueOf.
      if (sQuality != null) {
        setQualityDB(RvUtil.valueOf(QualityDB.class, sQuality, QualityDB.MEDIUM));
      } else {
        // Legacy procedure, until we have all conf.
        Rvlog.logger.warn("Using the legacy DB quality booleans!");

        // Boolean.parseBoolean returns false for null, so an absent legacy key counts as false.
        setDownsizeDB(
                Boolean.parseBoolean(
                        (String) m_cmGraphical.getConfigurationItem("SETTING_DOWNSIZE_DEPTHBUFFER"))
        );

        setLoadDB(Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_LOAD_DEPTHBUFFER")));

        // Warn the user that a dead config is in use
        final Object configurationItem = m_cmGraphical.getConfigurationItem("SETTING_USE_DB_Z2");
        // The deprecated key is only reported in the log; its value is never applied.
        if (configurationItem instanceof String) {
          final String legacyValue = (String) configurationItem;
          Rvlog.logger
                  .error("Graphical conf: Ignoring deprecated SETTING_USE_DB_Z2 " + legacyValue);
        }
      }

      // From here on, most booleans use Boolean.parseBoolean, which is true only for "true" in any
      // letter case; any other text, or null, gives false. The String cast throws
      // ClassCastException if an item was stored as another type.
      SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_MODE_SANS_ECHEC_ICON_TEXTURE"));
      SETTING_MIPMAPPING = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_MIPMAPPING"));
      SETTING_OPTIMIZE_RENDERING = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_OPTIMIZE_RENDERING"));
      SETTING_LOAD_FULLRESO = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_LOAD_FULLRESO"));
      SETTING_OPTIMIZE_RENDERING_MULTITHREAD = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_OPTIMIZE_RENDERING_MULTITHREAD"));
      SETTING_MODE_SANS_ECHEC_ICON_TEXTURE = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_MODE_SANS_ECHEC_ICON_TEXTURE"));
      // The chained assignment updates RvAppState's copy as well, so both fields agree after
      // loading.
      SETTING_SHOW_STATIONS = RvAppState.SETTING_SHOW_STATIONS = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_SHOW_STATIONS"));
      SETTING_DRAW_OVERLAY = RvAppState.SETTING_DRAW_OVERLAY = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_DRAW_OVERLAY"));
      SETTING_WITH_KEYPLAN = RvAppState.SETTING_WITH_KEYPLAN = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_KEYPLAN"));
      SETTING_WITH_GAMMA_CORRECTION = RvAppState.SETTING_WITH_GAMMA_CORRECTION = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_GAMMA_CORRECTION"));
      SETTING_WITH_CLASHMAP = RvAppState.SETTING_WITH_CLASHMAP = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_CLASHMAP"));
      SETTING_WITH_SMOOTH_TRANSITION = RvAppState.SETTING_WITH_SMOOTH_TRANSITION = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_SMOOTH_TRANSITION"));
      SETTING_WITH_CURTAIN = RvAppState.SETTING_WITH_CURTAIN = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_CURTAIN"));
      // Both copies are forced to true whatever the configuration says; the closing log loop
      // prints a note when the configured value is "false".
      RvAppState.SETTING_CHANGE_LOCATOR_MULTITHREAD = true; // don't remove hardcoded "true" here
                                                            // unless refactoring config is OK...
      SETTING_CHANGE_LOCATOR_MULTITHREAD = true; // don't remove hardcoded "true" here
                                                 // unless refactoring config is OK...

      SETTING_WITH_SITE_TREE_PANEL = RvAppState.SETTING_WITH_SITE_TREE_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_SITE_TREE_PANEL"));
      SETTING_WITH_GROUP_TREE_PANEL = RvAppState.SETTING_WITH_GROUP_TREE_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_GROUP_TREE_PANEL"));
      SETTING_WITH_SEARCH_PANEL = RvAppState.SETTING_WITH_SEARCH_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_SEARCH_PANEL"));
      SETTING_WITH_PROPERTY_PANEL = RvAppState.SETTING_WITH_PROPERTY_PANEL = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_PROPERTY_PANEL"));
      SETTING_WITH_GROUP_BROWSER = RvAppState.SETTING_WITH_GROUP_BROWSER = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_GROUP_BROWSER"));
      SETTING_WITH_SITE_BROWSER = RvAppState.SETTING_WITH_SITE_BROWSER = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_SITE_BROWSER"));
      SETTING_WITH_MODEL_BROWSER = RvAppState.SETTING_WITH_MODEL_BROWSER = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_MODEL_BROWSER"));
      SETTING_ANNOTATIONS_SINGLETEXTURE = RvAppState.SETTING_ANNOTATIONS_SINGLETEXTURE = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_ANNOTATIONS_SINGLETEXTURE"));
      SETTING_WITH_COMPASS = RvAppState.SETTING_WITH_COMPASS = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_COMPASS"));
      SETTING_WITH_3DVIEW = RvAppState.SETTING_WITH_3DVIEW = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_3DVIEW"));
      SETTING_WITH_TOPVIEW = RvAppState.SETTING_WITH_TOPVIEW = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_WITH_TOPVIEW"));
      SETTING_DOWNSIZE_FULLRESO = RvAppState.SETTING_DOWNSIZE_FULLRESO = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_DOWNSIZE_FULLRESO"));
      SETTING_DOWNSIZE_ANNOTATION = RvAppState.SETTING_DOWNSIZE_ANNOTATION = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_DOWNSIZE_ANNOTATION"));
      SETTING_DEFAULT_LIVE_EPC = PovRepresentation.DEFAULT_LIVE_EPC = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_DEFAULT_LIVE_EPC"));
      SHOW_ITEMS_IN_UHD = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SHOW_ITEMS_IN_UHD"));
      SETTING_NAVIGATION_PANEL_LAYOUT = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_NAVIGATION_PANEL_LAYOUT"));
      SETTING_NAVIGATION_PANEL_PANO = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_NAVIGATION_PANEL_PANO"));
      SETTING_NAVIGATION_PANEL_3D = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_NAVIGATION_PANEL_3D"));
      SETTING_SHOW_3D_FOV_ON_PLAN = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_SHOW_3D_FOV_ON_PLAN"));
      // Unlike its neighbours, this flag is reassigned only when the key exists, so otherwise it
      // keeps its current value.
      if (m_cmGraphical.containsConfigurationItem("AUTOCOMPUTE_PRECISE_BEST_LOCATOR"))
        AUTOCOMPUTE_PRECISE_BEST_LOCATOR = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("AUTOCOMPUTE_PRECISE_BEST_LOCATOR"));
      SETTING_MIPMAPPING_UHD = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("SETTING_MIPMAPPING_UHD"));

      // An absent key falls back to "false" rather than to the current field value.
      ALLOW_QUICK_MODE = Boolean.parseBoolean(m_cmGraphical.getString("ALLOW_QUICK_MODE", "false"));
      START_IN_QUICK_MODE = Boolean.parseBoolean(m_cmGraphical.getString("START_IN_QUICK_MODE", "false"));
      START_IN_QUICK_MODE_IF_NETWORK = Boolean.parseBoolean(m_cmGraphical.getString("START_IN_QUICK_MODE_IF_NETWORK", "false"));

      // Falls back to the current value when the key is absent; text that is not an integer throws
      // NumberFormatException, which skips everything that follows.
      SETTING_MAX_DISTANCE_STATIONS_LOWEND = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_STATIONS_LOWEND", String.valueOf(SETTING_MAX_DISTANCE_STATIONS_LOWEND)));
      SETTING_MAX_DISTANCE_OBJECTS_LOWEND = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_OBJECTS_LOWEND", String.valueOf(SETTING_MAX_DISTANCE_OBJECTS_LOWEND)));
      SETTING_MAX_DISTANCE_STATIONS_HIGHEND = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_STATIONS_HIGHEND", String.valueOf(SETTING_MAX_DISTANCE_STATIONS_HIGHEND)));
      SETTING_MAX_DISTANCE_OBJECTS_HIGHEND = Integer.parseInt(m_cmGraphical.getString("SETTING_MAX_DISTANCE_OBJECTS_HIGHEND", String.valueOf(SETTING_MAX_DISTANCE_OBJECTS_HIGHEND)));

      // These limits are handed straight to the rendering classes; they are not kept in fields of
      // this class.
      PovRepresentation.MAX_MIPMAPVALUE = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_MAX_MIPMAPPING"));
      PanoramicPovBranchGroup.setMipmapLimit(false,
              Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_MIPMAPPING_LIMIT")));
      PanoramicPovBranchGroup.setMipmapLimit(true,
              Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_MIPMAPPING_UHD_LIMIT")));

      // The key is not seeded, so it is present only if a file sets it. RedrawMethod.valueOf needs
      // the exact upper-case name and throws IllegalArgumentException otherwise, which sends
      // control to the catch block. A valid value is kept only in the development environment and
      // only when it is not NOP; every other case resets the method to LOOKAT.
      final String method = m_cmGraphical.getString("SETTING_REDRAW_METHOD", null);
      if (method != null) {
        final RedrawMethod redrawMethod = RedrawMethod.valueOf(method);
        Rvlog.logger.warn(
                RvUtil.sprintf("setting SETTING_REDRAW_METHOD is deprecated. We just read it with value %s in the config", method));
        if (!RvDebug.isDevelopmentEnvironment() || redrawMethod == RedrawMethod.NOP) {
          Rvlog.logger.info("SETTING_REDRAW_METHOD value refused, using LOOKAT");
          SETTING_REDRAW_METHOD = RedrawMethod.LOOKAT;
        } else {
          Rvlog.logger.info("SETTING_REDRAW_METHOD value accepted");
          SETTING_REDRAW_METHOD = redrawMethod;
        }
      }

      // Falls back to the current prefix when the key is absent.
      RvPovItemHelper.displayScanUhdPrefix = m_cmGraphical.getString("DISPLAYICON_SCANUHD_AS", RvPovItemHelper.displayScanUhdPrefix);
      DISPLAY_DISPLAYPARAM_ICON = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("DISPLAY_DISPLAYPARAM_ICON"));

      // The intensity bounds are read as plain integers, with no scale conversion.
      SETTING_BWINTENSITY_MIN = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWINTENSITY_MIN"));
      SETTING_BWINTENSITY_MAX = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWINTENSITY_MAX"));
      // Brightness and contrast are stored on the integer scale and converted here; for example a
      // configured BW contrast of 50 gives intToContrast(50) = 1.5.
      int brightness = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWBRIGHTNESS"));
      int contrast = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BWCONTRAST"));
      SETTING_BWBRIGHTNESS = intToBrightness(brightness);
      SETTING_BWCONTRAST = intToContrast(contrast);

      SETTING_INTENSITY_MIN = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_INTENSITY_MIN"));
      SETTING_INTENSITY_MAX = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_INTENSITY_MAX"));
      brightness = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_BRIGHTNESS"));
      contrast = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_CONTRAST"));
      final int saturation = Integer.parseInt((String) m_cmGraphical.getConfigurationItem("SETTING_SATURATION"));
      SETTING_BRIGHTNESS = intToBrightness(brightness);
      SETTING_CONTRAST = intToContrast(contrast);
      SETTING_SATURATION = intToSaturation(saturation);

      // This snapshot must follow the conversions above, so that reinitColorValues returns to the
      // loaded values rather than the declared defaults.
      STARTING_MINMAX_VALUES[0] = SETTING_BWINTENSITY_MIN;
      STARTING_MINMAX_VALUES[1] = SETTING_BWINTENSITY_MAX;
      STARTING_MINMAX_VALUES[2] = SETTING_INTENSITY_MIN;
      STARTING_MINMAX_VALUES[3] = SETTING_INTENSITY_MAX;
      STARTING_COLOR_VALUES[0] = SETTING_BRIGHTNESS;
      STARTING_COLOR_VALUES[1] = SETTING_CONTRAST;
      STARTING_COLOR_VALUES[2] = SETTING_SATURATION;
      STARTING_BW_VALUES[0] = SETTING_BWBRIGHTNESS;
      STARTING_BW_VALUES[1] = SETTING_BWCONTRAST;

      // Pushes the distance thresholds and 3D sizes into the application state, with fallbacks of
      // 10.0 and 0.1 matching the seeded defaults.
      appState.setStationDisplayDistanceThreshold(
              m_cmGraphical.getDouble("STATION_DISPLAY_DISTANCE_THRESHOLD", 10.0), false);
      appState.setItemDisplayDistanceThreshold(
              m_cmGraphical.getDouble("ITEM_DISPLAY_DISTANCE_THRESHOLD", 10.0), false);
      appState.setStationSizeIn3D(
              m_cmGraphical.getDouble("STATION_ITEM_DEFAULT_SIZE", 0.1), false);
      appState.setAnnotationSizeIn3D(
              m_cmGraphical.getDouble("ANNOTATION3D_ITEM_DEFAULT_SIZE", 0.1), false);

      // Each value falls back to the owning class's current value, so an absent key changes
      // nothing.
      RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD =
              m_cmGraphical.getInt("NBPOINTS_HUGE_MESH_THRESHOLD", RvMeshItem.NBPOINTS_HUGE_MESH_THRESHOLD);
      RvGroupStructure.model3DOctreeTinySize =
              m_cmGraphical.getFloat("MODEL3DOCTREETINYSIZE", RvGroupStructure.model3DOctreeTinySize);
      RvGroupStructure.distanceThresholdTinySize_DEPRECATED =
              m_cmGraphical.getInt("DISTANCETHRESHOLDTINYSIZE", RvGroupStructure.distanceThresholdTinySize_DEPRECATED);
      RvGroupStructure.octreeRootHalfSize =
              m_cmGraphical.getInt("OCTREEROOTHALFSIZE", RvGroupStructure.octreeRootHalfSize);
      RvOctreeNode.nbPixelsMinForAnElement =
              m_cmGraphical.getInt("NBPIXELSMIN_FORANELEMENT", RvOctreeNode.nbPixelsMinForAnElement);
      RvModel3DOctree.nbTrianglesMaxForceDisplay =
              m_cmGraphical.getInt("NBTRIANGLESMAX_FORCEDISPLAY", RvModel3DOctree.nbTrianglesMaxForceDisplay);
      RvDEItem.displayPivots =
              m_cmGraphical.getBoolean("DISPLAY_MODEL_PIVOTS", RvDEItem.displayPivots);

      INIT_SIOC_ONSTART =
              m_cmGraphical.getBoolean("INIT_SIOC_ONSTART", INIT_SIOC_ONSTART);

      DISPLAY_ORIENTATION_HELPER = Boolean.parseBoolean((String) m_cmGraphical.getConfigurationItem("DISPLAY_ORIENTATION_HELPER"));

      // The text is parsed as a number and narrowed to float; an absent key gives "0".
      ITEM_DEFAULT_TRANSPARENCY = RvUtilParsing.string2Number(m_cmGraphical.getString("ITEM_DEFAULT_TRANSPARENCY", "0")).floatValue();

      // An unknown unit name falls back to METRE, and the chosen unit is then applied to
      // Measurable.PIPE_DIAM.
      UNIT_PIPE_DIAMETER = RvUtil.valueOf(UnitOfLength.class, m_cmGraphical.getString("UNIT_PIPE_DIAMETER", "METRE"), UnitOfLength.METRE);
      Measurable.PIPE_DIAM.setUnit(UNIT_PIPE_DIAMETER, false);

      TOUCH_PANEL_LEFT_PANEL_WIDTH =
              m_cmGraphical.getInt("TOUCH_PANEL_LEFT_PANEL_WIDTH", TOUCH_PANEL_LEFT_PANEL_WIDTH);
      TOUCH_PANEL_ROW_INCREASE =
              m_cmGraphical.getFloat("TOUCH_PANEL_ROW_INCREASE", TOUCH_PANEL_ROW_INCREASE);
      TOUCH_PANEL_FONT_INCREASE =
              m_cmGraphical.getFloat("TOUCH_PANEL_FONT", TOUCH_PANEL_FONT_INCREASE);
      DISPLAY_ICONS_FROM_STATION_SHAPE =
              m_cmGraphical.getBoolean("DISPLAY_ICONS_FROM_STATION_SHAPE", false);

    } catch (final Exception ex) {
      // The message names whichever path was assigned last, that is, the file whose step was
      // reached when the failure occurred. The dialog uses the application frame as its parent
      // when an application state exists, and a null parent otherwise.
      String msg = RvTranslation.getString("Errors.ttc.configFile1");
      msg += pathGraphicConfig + "\n" + "on line #" + linenumber + " (" + line + ")";
      final String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
      JFrame appframe = null;
      if (RvAppState.getCurrent() != null)
        appframe = RvAppState.getCurrent().getApplicationFrame();
      JOptionPane.showMessageDialog(appframe, msg, title, JOptionPane.ERROR_MESSAGE);
      if (Rvlog.logger != null) {
        Rvlog.logger.error("Error while reading the file : " + pathGraphicConfig + "on line #"
                + linenumber + " (" + line + ")");
        Rvlog.logger.error(Rvlog.toString(ex));
      }
    }

    // Runs whether or not loading succeeded, and lists every key in the manager together with its
    // value.
    Rvlog.logger.info("********************************");
    Rvlog.logger.info("Graphical settings were loaded :");
    for (final Object key : m_cmGraphical.getKeys()) {
      Rvlog.logger.info(String.format(" > %s :: %s", key, m_cmGraphical.getConfigurationItem(key)));
      // Matches the forced true assignment made above, so the log explains why a configured
      // "false" has no effect.
      if (key.equals("SETTING_CHANGE_LOCATOR_MULTITHREAD")
              && m_cmGraphical.getConfigurationItem(key).equals("false"))
        Rvlog.logger.info("( but this setting is disabled temporarily )");

    }
  }

  /**
   * Recreates the user graphical.conf with only five "key::value" lines, taken from the
   * application configuration (spaced keys) and written under the underscore keys the loader
   * reads. Because FileWriter truncates the file, any other entries in it are lost. An IOException
   * is logged and not rethrown, and try-with-resources closes both writers.
   */
  public void save_userProjectConfigurationGraphical(final RvAppState appState) {
    try {
      final Path path = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH()
              .resolve(GRAPHIC_CONFIG_FILENAME);
      try (FileWriter outWriter = new FileWriter(path.toFile());
              PrintWriter outFileprinter = new PrintWriter(outWriter);) {
        final String sep = "::";
        outFileprinter.println("STATION_DISPLAY_DISTANCE_THRESHOLD" + (sep)
                + appState.configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", 10.0));

        outFileprinter.println("ITEM_DISPLAY_DISTANCE_THRESHOLD" + (sep)
                + appState.configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", 10.0));

        outFileprinter.println("STATION_ITEM_DEFAULT_SIZE" + (sep)
                + appState.configurationManager().getDouble("STATION ITEM DEFAULT SIZE", 0.1));

        outFileprinter.println("ANNOTATION3D_ITEM_DEFAULT_SIZE" + (sep)
                + appState.configurationManager().getDouble("ANNOTATION3D ITEM DEFAULT SIZE", 0.1));

        // Read from the application configuration with true as the default, not from the static
        // INIT_SIOC_ONSTART field.
        outFileprinter.println("INIT_SIOC_ONSTART" + (sep)
                + appState.configurationManager().getBoolean("INIT_SIOC_ONSTART", true));

      } // end try
    }

    catch (final IOException ex) {
      Rvlog.logger.error("Error while save user configuration file : \n" + Rvlog.toString(ex));
    }

  }

  /**
   * Copies back the snapshot arrays, which hold the last loaded values, or the declared defaults
   * if loading never reached the snapshot step.
   */
  public static void reinitColorValues() {
    SETTING_BWINTENSITY_MIN = STARTING_MINMAX_VALUES[0];
    SETTING_BWINTENSITY_MAX = STARTING_MINMAX_VALUES[1];
    SETTING_INTENSITY_MIN = STARTING_MINMAX_VALUES[2];
    SETTING_INTENSITY_MAX = STARTING_MINMAX_VALUES[3];
    SETTING_BRIGHTNESS = STARTING_COLOR_VALUES[0];
    SETTING_CONTRAST = STARTING_COLOR_VALUES[1];
    SETTING_SATURATION = STARTING_COLOR_VALUES[2];
    SETTING_BWBRIGHTNESS = STARTING_BW_VALUES[0];
    SETTING_BWCONTRAST = STARTING_BW_VALUES[1];
  }

  // ####################################################################################################################
  // ####################################################################################################################
  // ##### Reading system configuration file
  // ####################################################################################################################
  // ####################################################################################################################

  /**
   * Read config file.
   * 
   * @param f : <code>File</code>
   * @return the string
   */
  private String readConfigFile(final File f) {
    // Parsing is delegated to RvUtilParsing, which merges the file's entries into m_cmGraphical;
    // the loader ignores the returned string.
    return RvUtilParsing.readConfigFile(f, m_cmGraphical);
  }

  /**
   * Enhance lum and contrast.
   * 
   * @param isPlus : <code>boolean</code>
   * @param isColor : <code>boolean</code>
   */
  public static void enhanceLumAndContrast(final boolean isPlus, final boolean isColor) {
    // Lum
    int oldVal;
    // Brightness moves one unit (0.01) on the integer scale and is clamped to -100..100. Contrast
    // then moves by the same actual change, so when brightness is already at a limit the change is
    // 0 and contrast stays as it is. For example, with color brightness at 0 and contrast at -1 on
    // the scale, an increase gives brightness 1 (0.01) and contrast 0, which the zero rule
    // replaces with 1 (1.01).
    if (isColor) {
      oldVal = brightnessToInt(SETTING_BRIGHTNESS);
    } else {
      oldVal = brightnessToInt(SETTING_BWBRIGHTNESS);
    }
    int newVal = oldVal;
    if (isPlus) {
      newVal++;
    } else {
      newVal--;
    }
    if (newVal < -100) {
      newVal = -100;
    }
    if (newVal > 100) {
      newVal = 100;
    }
    if (isColor) {
      SETTING_BRIGHTNESS = intToBrightness(newVal);
    } else {
      SETTING_BWBRIGHTNESS = intToBrightness(newVal);
    }

    // contrast
    final int increment = newVal - oldVal;
    if (increment != 0) {
      newVal = isColor ? contrastToInt(SETTING_CONTRAST) : contrastToInt(SETTING_BWCONTRAST);
      newVal += increment;
      if (newVal < -100) {
        newVal = -100;
      }
      if (newVal > 100) {
        newVal = 100;
      }
      // A contrast that would land on 0 on the scale is set to the step itself (+1 or -1), so
      // stepping never lands on the neutral value 1.0.
      if (newVal == 0) {
        newVal = increment;
      }
      if (isColor) {
        SETTING_CONTRAST = intToContrast(newVal);
      } else {
        SETTING_BWCONTRAST = intToContrast(newVal);
      }
    }
  }

  /**
   * saturation.
   * 
   * @param isPlus : <code>boolean</code>
   */
  public static void enhanceSaturation(final boolean isPlus) {
    // Only SETTING_SATURATION moves, by DEFAULT_SATURATION_INCREMENT on the integer scale, clamped
    // to -100..100. For example, 1.0 gives 0, an increase gives 3, and intToSaturation(3) = 1.12;
    // a decrease gives -3, which is 0.97. From 97, an increase is clamped to 100, which is 5.0.
    int newVal = saturationToInt(SETTING_SATURATION);
    if (isPlus) {
      newVal += DEFAULT_SATURATION_INCREMENT;
    } else {
      newVal -= DEFAULT_SATURATION_INCREMENT;
    }
    if (newVal > 100) {
      newVal = 100;
    }
    if (newVal < -100) {
      newVal = -100;
    }
    SETTING_SATURATION = intToSaturation(newVal);
  }

  private static final int DEFAULT_ENHANCE_INCREMENT = 1;
  /**
   * A saturation step of 3 on the integer scale is 0.12 above neutral and 0.03 below it, because
   * the two halves of the scale have different slopes.
   */
  private static final int DEFAULT_SATURATION_INCREMENT = 3;

  public static final boolean FORCE_CHECK_QUADRO = false;

  public static boolean UHDPartsAreObfuscated = false;

}
