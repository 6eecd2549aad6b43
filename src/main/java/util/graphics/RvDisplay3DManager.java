/*
 * Builds Java 3D Appearance objects for scene elements and holds the color, size and transparency
 * defaults they draw on. The static part keeps a fixed palette, converts between AWT Color and
 * Col3f, and keeps per-behavior color maps and primitive sizes that initializeDefaultParameters
 * reads from configuration. Each instance fills per-key maps of line, point, polygon, transparency
 * and material attributes in its constructor. getAppearanceInstance turns a request into a string
 * key through RvAppearanceDescriptor, builds the Appearance once per key and caches it.
 * initializeDefaultParameters should run before construction, because the constructor reads the
 * shininess, alpha-test and axis-color statics it sets.
 */
package util.graphics;

import app.appstate.RvAppState;
import app.appstate.RvAppState.ElementStatus;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import tuples.Col3f;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;

public class RvDisplay3DManager {

	/**
	 * Each palette entry is exposed twice: as an AWT Color for 2D drawing and as a Col3f for 3D
	 * materials. Both are resolved once, at class load, from BaseColors.
	 */
	public final static Color COLOR_WHITE_2D = BaseColors.COLOR_WHITE.getColor();
	public final static Col3f COLOR_WHITE = BaseColors.COLOR_WHITE.getCol3f();
	public final static Color COLOR_RED_2D = BaseColors.COLOR_RED.getColor();
	public final static Col3f COLOR_RED = BaseColors.COLOR_RED.getCol3f();
	public final static Color COLOR_GREEN_2D = BaseColors.COLOR_GREEN.getColor();
	public final static Col3f COLOR_GREEN = BaseColors.COLOR_GREEN.getCol3f();
	public final static Color COLOR_BLUE_2D = BaseColors.COLOR_BLUE.getColor();
	public final static Col3f COLOR_BLUE = BaseColors.COLOR_BLUE.getCol3f();
	public final static Color COLOR_YELLOW_2D = BaseColors.COLOR_YELLOW.getColor();
	public final static Col3f COLOR_YELLOW = BaseColors.COLOR_YELLOW.getCol3f();
	public final static Color COLOR_LIGHT_GRAY_2D = BaseColors.COLOR_LIGHT_GRAY.getColor();
	public final static Col3f COLOR_LIGHT_GRAY = BaseColors.COLOR_LIGHT_GRAY.getCol3f();
	public final static Color COLOR_DARK_GRAY_2D = BaseColors.COLOR_DARK_GRAY.getColor();
	public final static Col3f COLOR_DARK_GRAY = BaseColors.COLOR_DARK_GRAY.getCol3f();
	public final static Color COLOR_BLACK_2D = BaseColors.COLOR_BLACK.getColor();
	public final static Col3f COLOR_BLACK = BaseColors.COLOR_BLACK.getCol3f();

	/**
	 * Built at the end of the constructor from the "SURFACE_CULL_BACK" attributes. It is public
	 * and mutable, so any holder shares this one instance.
	 */
	public Appearance DEBUG_APPEARANCE;

	/**
	 * Returns a fresh Appearance with no attribute objects set, so it takes Java 3D's built-in
	 * defaults.
	 */
	public static Appearance spawnDefaultAppearance() {
		return new Appearance();
	}

	/**
	 * Fixed palette in 0–255 RGB. getColor(Col3f) compares against these entries first, so a
	 * palette color round-trips to the very same Color instance.
	 */
	public static enum BaseColors {

		COLOR_WHITE (new Color(255, 255, 255)),
		COLOR_RED (new Color(255, 0, 0)),
		COLOR_GREEN (new Color(0, 255, 0)),
		COLOR_BLUE (new Color(0, 0, 255)),
		COLOR_YELLOW (new Color(255, 255, 0)),
		COLOR_LIGHT_GRAY (new Color(200, 200, 200)),
		COLOR_DARK_GRAY (new Color(50, 50, 50)),
		COLOR_BLACK (new Color(0, 0, 0));

		private Color color;

		private BaseColors(Color color){
			this.color = color;
		}

		/**
		 * @return 2D color of this base color.
		 */
		public Color getColor(){
			return color;
		}

		/**
		 * @return Col3f equivalent of this base color.
		 */
		public Col3f getCol3f() {
			// Builds a new Col3f on each call, so callers may change the result without affecting
			// the palette.
			return new Col3f(color);
		}
	}

	// Returns the matching base color, otherwise a color built from the components
	public static Color getColor(Col3f c) {
		// The comparison relies on Col3f.equals, so only a Col3f equal to a palette entry's
		// converted value takes this shortcut.
		for (BaseColors color : BaseColors.values()) {
			if (color.getCol3f().equals(c)) {
				return color.getColor();
			}
		}
		// Components are scaled by 255 and truncated, not rounded: 0.5 gives 127. Components
		// outside 0..1 produce values the Color constructor rejects with IllegalArgumentException.
		int r = (int)(255f * c.x);
		int g = (int)(255f * c.y);
		int b = (int)(255f * c.z);
		return new Color(r, g, b);
	}

	/**
	 * Per-instance defaults set in the constructor. lineAttributesDefault and
	 * renderingAttributesDefault are handed to RvAppearanceDescriptor whenever an appearance is
	 * built.
	 */
	private LineAttributes							lineAttributesDefault = null;
	private Material									materialDefault = null;
	private ColoringAttributes							coloringAttributesDefault = null;
	private RenderingAttributes							renderingAttributesDefault = null;
	private TextureAttributes							textureAttributesDefault = null;

	// -----------------------------------------------------
	// Barrel of defaults
	// -----------------------------------------------------

	public static final Hashtable<TextAttribute, Object>	TEXT_ATTRIBUTES_DEFAULT			= new Hashtable<TextAttribute, Object>();

	/**
	 * Shared constants for 2D overlays and text. The three composites draw over existing pixels
	 * (SRC_OVER) at alpha 0.5, 0.2 and 0.1.
	 */
	public static final int									textAreaMarginDefault			= 5;
	public static final int									transpMode						= TransparencyAttributes.FASTEST;

	public static final Composite							fillComposite					= AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
	public static final Composite							fillCompositeSelected			= AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f);
	public static final Composite							fillCompositeTranslucide		= AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f);

	public static final int									overlaySourceLocatorOutlineVertexSize	= 12;
	public static final int									overlayVertexSize						= 6;
	public static final int									overlayLineSize							= 4;
	public static final int									overlaySelectedVertexSize				= 12;

	private static final boolean								DEBUG_UNIQUE_APPEARANCE				= false;
	static public Color											color2DDefaultSelectedVertex		= COLOR_WHITE_2D;
	static public Col3f											colorDefaultSelectedVertex			= COLOR_WHITE;
	static public Col3f											colorDefault						= COLOR_BLUE;

	// Primitive attributes
	private static float										pointSizeDefault					= 1.0f;
	private static float										pointSizeDefaultHovered				= 1.0f;
	private static float										pointSizeDefaultSelected			= 1.0f;
	private static float										pointSizeDefaultSelectedVertex		= 1.0f;
	private static float										lineSizeDefault						= 1.0f;
	private static float										lineSizeDefaultHovered				= 1.0f;
	private static float										lineSizeDefaultSelected				= 1.0f;
	/**
	 * With these defaults the alpha test is EQUAL against 1.0, so only fragments whose alpha is
	 * exactly 1.0 pass.
	 */
	private static int											alphaTestFunctionDefault			= RenderingAttributes.EQUAL;
	private static float										alphaTestValueDefault				= 1.0f;
	private static float										materialShininessDefault			= 64;

	// Top view
	public static float											lineSizeDefaultTopView				= 1.0f;
	public static float											lineSizeDefaultHoveredTopView		= 2.0f;
	public static float											lineSizeDefaultSelectedTopView		= 5.0f;

	/**
	 * Per-behavior color overrides, keyed by behavior or element key. They are static and public,
	 * so every instance and every caller shares them. The constructor refills them each time it
	 * runs, overwriting entries with the same key.
	 */
	static public Map<String, Col3f>							pointColorsHT						= new HashMap<String, Col3f>();
	static public Map<String, Col3f>							lineColorsHT						= new HashMap<String, Col3f>();
	static public Map<String, Col3f>							materialColorsHT					= new HashMap<String, Col3f>();

	/**
	 * Set only by initializeDefaultParameters, falling back to red, green and blue. They stay null
	 * until that method has run.
	 */
	private static Col3f										colorAxisX;
	private static Col3f										colorAxisY;
	private static Col3f										colorAxisZ;

	// -----------------------------------------------------
	// Generic Attributes
	// -----------------------------------------------------

	private RvConfigurationManager m_customProperties = new RvConfigurationManager();

	/**
	 * Per-instance attribute catalogs keyed by element key, some with a "+SELECTED" or "+HOVERED"
	 * suffix. Each value is a deep clone made by the private setters, so one source object stored
	 * under several keys gives independent copies.
	 */
	private Map<String, TransparencyAttributes>		m_transparencyAttributesHT = new HashMap<String, TransparencyAttributes>();
	private Map<String, PolygonAttributes>			m_polygonAttributesHT = new HashMap<String, PolygonAttributes>();
	private Map<String, LineAttributes>				m_lineAttributesHT = new HashMap<String, LineAttributes>();
	private Map<String, PointAttributes>			m_pointAttributesHT = new HashMap<String, PointAttributes>();
	private Map<String, Material>					m_materialsHT = new HashMap<String, Material>();

	static {

		// Text
		TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.FAMILY, "Serif");
		TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.FOREGROUND, Color.WHITE);
		// SIZE is stored as a Float object, as TextAttribute.SIZE expects a Number.
		TEXT_ATTRIBUTES_DEFAULT.put(TextAttribute.SIZE, new Float(15.f));

		// Top view
		lineSizeDefaultTopView = 1.0F;
		// Reassigns the same values the field initializers already give the top-view line widths.
		lineSizeDefaultHoveredTopView = 2.0F;
		lineSizeDefaultSelectedTopView = 5.0F;
	}

	// Color getters
	static public Color getPointColor2D(final ElementStatus status, final String behaviorType, final Color color, final Appearance app){
		if (status == ElementStatus.SELECTED_VERTEX) {
			return color2DDefaultSelectedVertex;
		}

		if (app != null) {
			final Material material = app.getMaterial();
			if (material != null) {
				final Col3f col = new Col3f();
				// getDiffuseColor copies into col. This needs the material's component-read
				// capability if the material is live or compiled; materials built here set it.
				material.getDiffuseColor(col);
				return getColor(col);
			}
		}
		Col3f col = null;
		if (pointColorsHT.containsKey(behaviorType)) {
			col = pointColorsHT.get(behaviorType);
		}
		if (col != null) {
			return getColor(col);
		}

		return color;
	}
	/**
	 * Same precedence as getPointColor2D, but returns a Col3f. The returned object is the shared
	 * static or map entry itself, not a copy, so callers must not change it.
	 */
	static public Col3f getPointColor(final ElementStatus status, final String behaviorType, final Color color, final Appearance app){
		if (status == ElementStatus.SELECTED_VERTEX) {
			return colorDefaultSelectedVertex;
		}

		if (app != null) {
			final Material material = app.getMaterial();
			if (material != null) {
				final Col3f col = new Col3f();
				material.getDiffuseColor(col);
				return col;
			}
		}
		Col3f col = null;
		if (pointColorsHT.containsKey(behaviorType)) {
			col = pointColorsHT.get(behaviorType);
		}
		if (col != null) {
			return col;
		}

		// Reached only when no earlier source applies; color must be non-null here. Example:
		// Color(255, 128, 0) becomes (1.0, about 0.502, 0.0).
		return new Col3f(color.getRed()/255.f, color.getGreen()/255.f, color.getBlue()/255.f);
	}
	/**
	 * Precedence is the appearance's material diffuse color, then lineColorsHT for behaviorType,
	 * then the passed color. The status argument takes no part in choosing the result.
	 */
	static public Col3f getLineColor(final ElementStatus status, final String behaviorType, final Color color, final Appearance app){
		if (app != null) {
			final Material material = app.getMaterial();
			if (material != null) {
				final Col3f col = new Col3f();
				material.getDiffuseColor(col);
				return col;
			}
		}
		Col3f col = null;
		if (lineColorsHT.containsKey(behaviorType)) {
			col = lineColorsHT.get(behaviorType);
		}
		if (col != null) {
			return col;
		}

		return new Col3f(color.getRed()/255.f, color.getGreen()/255.f, color.getBlue()/255.f);
	}
	/**
	 * The per-behavior override in materialColorsHT wins over status. Otherwise a selected vertex
	 * gets the shared selected color, and every other status uses basisColor, or colorDefault
	 * (blue) when basisColor is null. A null status reaches the switch and throws
	 * NullPointerException.
	 */
	static public Col3f getMaterialColor(final ElementStatus status, final String behaviorType, final Color basisColor){
		Col3f col = null;
		if (materialColorsHT.containsKey(behaviorType)) {
			col = materialColorsHT.get(behaviorType);
		}
		if (col != null) {
			return col;
		}
		switch (status) {
			case SELECTED_VERTEX:
				return colorDefaultSelectedVertex;
			case UNSELECTED:
			default:
				if (basisColor == null) {
					return colorDefault;
				}
				col = new Col3f(basisColor.getRed()/255.f, basisColor.getGreen()/255.f, basisColor.getBlue()/255.f);
				return col;
		}
	}

	/**
	 * Truncates each scaled component, so 0.999 becomes 254, not 255. Values outside 0..1 make the
	 * Color constructor throw.
	 */
	public static Color Col3fToColor2D(Col3f col3f) {
		return new Color((int)(col3f.x * 255), (int)(col3f.y * 255), (int)(col3f.z * 255));
	}
	public static Col3f Color2DToCol3f(Color color) {
		return new Col3f(color.getRed()/255f, color.getGreen()/255f, color.getBlue()/255f);
	}
	/**
	 * Example: (255, 0, 0) gives diffuse (1, 0, 0). Ambient is always black and specular always
	 * mid-gray, so the diffuse color and the shininess are the only inputs. The read and write
	 * capabilities let the material be queried and recolored after it goes live.
	 */
	public static Material getMaterial(int r, int g, int b, float materialShininess) {
		Col3f col = new Col3f(r/255f, g/255f, b/255f);
		Material material = new Material();
		material.setCapability(Material.ALLOW_COMPONENT_READ);
		material.setCapability(Material.ALLOW_COMPONENT_WRITE);
		material.setLightingEnable(true);
		material.setShininess(materialShininess);
		material.setDiffuseColor(col);

		material.setAmbientColor(new Col3f(0f, 0f, 0f));
		material.setSpecularColor(new Col3f(0.5f, 0.5f, 0.5f));
		return material;
	}

	/**
	 * Loads static defaults from configuration. With a null appState it reads a freshly
	 * constructed RvConfigurationManager instead of the application's. Numeric items are cast to
	 * Double (the alpha function to Integer), so an item stored as another type throws
	 * ClassCastException.
	 */
	public static void initializeDefaultParameters(final RvAppState appState){

		RvConfigurationManager configurationManager = null;
		if (appState == null) {
			configurationManager = new RvConfigurationManager();
		} else {
			configurationManager = appState.configurationManager();
		}
		if (configurationManager.containsConfigurationItem("ITEM MATERIAL SHININESS DEFAULT")) {
			materialShininessDefault = ((Double)configurationManager.getConfigurationItem("ITEM MATERIAL SHININESS DEFAULT")).floatValue();
		}
		if (configurationManager.containsConfigurationItem("ITEM COLOR SELECTED VERTEX")) {
			colorDefaultSelectedVertex = (Col3f)configurationManager.getConfigurationItem("ITEM COLOR SELECTED VERTEX");
			// Keeps the 2D and 3D selected-vertex colors in step, so both getPointColor variants
			// agree.
			color2DDefaultSelectedVertex = getColor(colorDefaultSelectedVertex);
		}

		// Primitive attributes
		if (configurationManager.containsConfigurationItem("ITEM LINE SIZE DEFAULT")) {
			// Line widths cascade: DEFAULT seeds selected and hovered, SELECTED then seeds
			// hovered, and HOVERED sets only itself.
			lineSizeDefault = ((Double)configurationManager.getConfigurationItem("ITEM LINE SIZE DEFAULT")).floatValue();
			lineSizeDefaultSelected = lineSizeDefault;
			lineSizeDefaultHovered = lineSizeDefault;
		}
		if (configurationManager.containsConfigurationItem("ITEM LINE SIZE SELECTED")) {
			lineSizeDefaultSelected = ((Double)configurationManager.getConfigurationItem("ITEM LINE SIZE SELECTED")).floatValue();
			lineSizeDefaultHovered = lineSizeDefaultSelected;
		}
		if (configurationManager.containsConfigurationItem("ITEM LINE SIZE HOVERED")) {
			lineSizeDefaultHovered = ((Double)configurationManager.getConfigurationItem("ITEM LINE SIZE HOVERED")).floatValue();
		}
		// Selected width is always recomputed as twice the hovered width, after all config items.
		// Example: only "ITEM LINE SIZE DEFAULT" = 1.5 gives hovered 1.5 and selected 3.0. "ITEM
		// LINE SIZE SELECTED" therefore reaches the final selected width only through hovered.
		lineSizeDefaultSelected = lineSizeDefaultHovered * 2;

		if (configurationManager.containsConfigurationItem("ITEM POINT SIZE DEFAULT")) {
			// Point sizes cascade the same way but without the doubling. Example: DEFAULT 3 and
			// SELECTED 5 give default 3 and hovered and selected-vertex 5, unless their own items
			// are present.
			pointSizeDefault = ((Double)configurationManager.getConfigurationItem("ITEM POINT SIZE DEFAULT")).floatValue();
			pointSizeDefaultSelected = pointSizeDefault;
			pointSizeDefaultHovered = pointSizeDefault;
			pointSizeDefaultSelectedVertex = pointSizeDefault;
		}
		if (configurationManager.containsConfigurationItem("ITEM POINT SIZE SELECTED")) {
			pointSizeDefaultSelected = ((Double)configurationManager.getConfigurationItem("ITEM POINT SIZE SELECTED")).floatValue();
			pointSizeDefaultHovered = pointSizeDefaultSelected;
			pointSizeDefaultSelectedVertex = pointSizeDefaultSelected;
		}
		if (configurationManager.containsConfigurationItem("ITEM POINT SIZE HOVERED")) {
			pointSizeDefaultHovered = ((Double)configurationManager.getConfigurationItem("ITEM POINT SIZE HOVERED")).floatValue();
		}
		if (configurationManager.containsConfigurationItem("ITEM POINT SIZE SELECTED VERTEX")) {
			pointSizeDefaultSelectedVertex = ((Double)configurationManager.getConfigurationItem("ITEM POINT SIZE SELECTED VERTEX")).floatValue();
		}
		if (configurationManager.containsConfigurationItem("ITEM ALPHA TEST FUNCTION DEFAULT")) {
			alphaTestFunctionDefault = ((Integer)configurationManager.getConfigurationItem("ITEM ALPHA TEST FUNCTION DEFAULT")).intValue();
		}
		if (configurationManager.containsConfigurationItem("ITEM ALPHA TEST VALUE DEFAULT")) {
			alphaTestValueDefault = ((Double)configurationManager.getConfigurationItem("ITEM ALPHA TEST VALUE DEFAULT")).floatValue();
		}

		// Axis
		colorAxisX = (Col3f)configurationManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X");
		colorAxisY = (Col3f)configurationManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y");
		colorAxisZ = (Col3f)configurationManager.getConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z");

		if (colorAxisX == null) {
			colorAxisX = new Col3f(Color.red);
		}
		if (colorAxisY == null) {
			colorAxisY = new Col3f(Color.green);
		}
		if (colorAxisZ == null) {
			colorAxisZ = new Col3f(Color.blue);
		}
	}

	// -----------------------------------------------------
	// Management stuff
	// -----------------------------------------------------

	private	Map<String, Appearance>		appearanceManager	= new HashMap<String, Appearance>();

	// -----------------------------------------------------
	// 'Major' parts getters and setters
	// -----------------------------------------------------

	private void setMaterial(Material mat, String key){
		// Each setter deep-clones (cloneNodeComponent with forceDuplicate true) before storing.
		// The constructor can therefore reuse one attribute object for several keys and keep
		// changing it, without the stored entries aliasing one another.
		m_materialsHT.put(key, (Material)mat.cloneNodeComponent(true));
	}
	private void setPointAttributes(PointAttributes pa, String key){
		m_pointAttributesHT.put(key, (PointAttributes)pa.cloneNodeComponent(true));
	}
	private void setLineAttributes(LineAttributes la, String key){
		m_lineAttributesHT.put(key, (LineAttributes)la.cloneNodeComponent(true));
	}
	private void setTransparencyAttributes(TransparencyAttributes ta, String key){
		m_transparencyAttributesHT.put(key, (TransparencyAttributes)ta.cloneNodeComponent(true));
	}
	private void setPolygonAttributes(PolygonAttributes pa, String key){
		m_polygonAttributesHT.put(key, (PolygonAttributes)pa.cloneNodeComponent(true));
	}
	private void setTransparency(float val){
		// Applies one transparency value to every stored TransparencyAttributes entry and skips
		// null values. It changes the per-key clones in place, not fresh copies.
		Set<Entry<String, TransparencyAttributes>> taSet = m_transparencyAttributesHT.entrySet();
		Iterator<Entry<String, TransparencyAttributes>> taIt = taSet.iterator();
		while (taIt.hasNext()) {
			Entry<String, TransparencyAttributes> taEntry = taIt.next();
			TransparencyAttributes ta = taEntry.getValue();
			if (ta != null) {
				ta.setTransparency(val);
			}
		}
	}
	// Color setters
	private static void setPointColor(Col3f col, String key){
		// These color setters write to the static maps, so the values apply to every instance, not
		// just this one.
		pointColorsHT.put(key, col);
	}
	public static void setLineColor(Col3f col, String key){
		lineColorsHT.put(key, col);
	}
	private static void setMaterialColor(Col3f col, String key){
		materialColorsHT.put(key, col);
	}
	// -----------------------------------------------------
	// EOF 'Major' parts getters and setters
	// -----------------------------------------------------

	private Appearance createAppearanceInstance(final String appKey) {
		// Builds a new Appearance from the key and this instance's catalogs and defaults, plus the
		// static line sizes and shininess current at call time.
		return RvAppearanceDescriptor.createAppearanceInstance(appKey,
				m_transparencyAttributesHT,
				m_polygonAttributesHT,
				m_lineAttributesHT,
				m_pointAttributesHT,
				m_materialsHT,
				lineAttributesDefault,
				renderingAttributesDefault,
				lineSizeDefault,
				lineSizeDefaultHovered,
				lineSizeDefaultSelected,
				materialShininessDefault);
	}
	public RvDisplay3DManager(){

		// Width 1, solid, antialiased. ALLOW_WIDTH_WRITE keeps the width changeable after the
		// attributes go live, for hover and selection widths.
		lineAttributesDefault = new LineAttributes(1f, LineAttributes.PATTERN_SOLID, true);
		lineAttributesDefault.setLineAntialiasingEnable(true);
		lineAttributesDefault.setCapability(LineAttributes.ALLOW_WIDTH_WRITE);

		materialDefault = new Material();
		materialDefault.setCapability(Material.ALLOW_COMPONENT_READ);
		materialDefault.setCapability(Material.ALLOW_COMPONENT_WRITE);
		materialDefault.setLightingEnable(true);
		// Reads the static shininess, so a value loaded by initializeDefaultParameters only takes
		// effect for instances built after it.
		materialDefault.setShininess(materialShininessDefault);

		coloringAttributesDefault = new ColoringAttributes();
		coloringAttributesDefault.setShadeModel(ColoringAttributes.NICEST);

		renderingAttributesDefault = new RenderingAttributes();
		// These capabilities allow alpha test, depth and vertex-color settings to be changed after
		// the attributes go live.
		renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_ALPHA_TEST_FUNCTION_WRITE);
		renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_DEPTH_ENABLE_WRITE);
		renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_ALPHA_TEST_VALUE_WRITE);
		renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_DEPTH_TEST_FUNCTION_WRITE);
		renderingAttributesDefault.setCapability(RenderingAttributes.ALLOW_IGNORE_VERTEX_COLORS_WRITE);
		renderingAttributesDefault.setAlphaTestFunction(alphaTestFunctionDefault);
		renderingAttributesDefault.setAlphaTestValue(alphaTestValueDefault);

		textureAttributesDefault = new TextureAttributes();
		textureAttributesDefault.setTextureMode(TextureAttributes.REPLACE);

		// -----------------------------------------------------
		// Init generic attributes
		// -----------------------------------------------------

		// Point
		PointAttributes pointatt = new PointAttributes();
		// The "POSITION" point is drawn at size 20 and colored red through pointColorsHT.
		pointatt.setPointSize(20.0f);
		pointatt.setPointAntialiasingEnable(false);
		setPointAttributes(pointatt, "POSITION");
		setPointColor(COLOR_RED, "POSITION");

		// Line
		LineAttributes la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(2.0f);
		la.setLinePattern(LineAttributes.PATTERN_DOT);
		setLineAttributes(la, "OFFSET");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(1.5f);
		setLineAttributes(la, "AXISX");
		setLineAttributes(la, "AXISY");
		setLineAttributes(la, "AXISZ");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(1.0f);
		la.setLinePattern(LineAttributes.PATTERN_SOLID);
		setLineAttributes(la, "OFFSET P2 X");
		setLineAttributes(la, "OFFSET P2 Y");
		setLineAttributes(la, "OFFSET P2 Z");
		setLineAttributes(la, "THEORIC CONTOUR");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(2.0f);
		la.setLinePattern(LineAttributes.PATTERN_SOLID);
		setLineAttributes(la, "THEORIC CONTOUR+SELECTED");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(2.0f);
		la.setLinePattern(LineAttributes.PATTERN_DOT);
		setLineAttributes(la, "POINTILLES");

		// Stores the same width-2 dotted attributes as "POINTILLES". The setter clones it, so the
		// two keys hold separate objects.
		setLineAttributes(la, "BB_ASSEMBLY_PART+SELECTED");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(1.0f);
		la.setLinePattern(LineAttributes.PATTERN_DOT);
		setLineAttributes(la, "BB_ASSEMBLY_PART");
		setLineAttributes(la, "BB_ASSEMBLY_PART+HOVERED");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(1.0f);
		setLineAttributes(la, "BB+HOVERED");
		setLineAttributes(la, "CALCULATED COMPLIANT+SELECTED");
		setLineAttributes(la, "CALCULATED COMPLIANCE UNKNOWN+SELECTED");
		setLineAttributes(la, "CALCULATED NOT COMPLIANT+SELECTED");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(3.0f);
		setLineAttributes(la, "THEORIC");
		setLineAttributes(la, "CALCULATED COMPLIANT");
		setLineAttributes(la, "CALCULATED COMPLIANCE UNKNOWN");
		setLineAttributes(la, "CALCULATED NOT COMPLIANT");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(2.0f);
		setLineAttributes(la, "BB_GROUP+SELECTED");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(6.0f);
		setLineAttributes(la, "PICKED EDGE");

		la = new LineAttributes();
		la.setLineAntialiasingEnable(true);
		la.setLineWidth(2.0f);
		setLineAttributes(la, "CONVEX HULL");
		setLineAttributes(la, "BB+SELECTED");

		// Polygon
		PolygonAttributes pa = new PolygonAttributes();
		pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		// Drawing both faces (CULL_NONE) with back-face normal flip lights the back side with a
		// reversed normal instead of the front one.
		pa.setBackFaceNormalFlip(true);
		setPolygonAttributes(pa, "SURFACE");
		setPolygonAttributes(pa, "THEORIC");
		setPolygonAttributes(pa, "LIGHT_SURFACE");
		setPolygonAttributes(pa, "CALCULATED COMPLIANT");
		setPolygonAttributes(pa, "CALCULATED COMPLIANCE UNKNOWN");
		setPolygonAttributes(pa, "CALCULATED NOT COMPLIANT");
		setPolygonAttributes(pa, "PICKED FACE");
		setPolygonAttributes(pa, "SURFACE_CULL_NONE_MESH");

		pa = new PolygonAttributes();
		pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		pa.setCullFace(PolygonAttributes.CULL_BACK);
		setPolygonAttributes(pa, "SURFACE_CULL_BACK");
		setPolygonAttributes(pa, "SURFACE_CULL_BACK_MESH");
		setPolygonAttributes(pa, "SECTION");

		pa = new PolygonAttributes();
		pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		setPolygonAttributes(pa, "WIREFRAME");

		// Transparency
		TransparencyAttributes ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);
		// In Java 3D transparency 0 is opaque and 1 is fully transparent. So 0.1 is nearly opaque,
		// and the 1.0 entries below make THEORIC surfaces invisible.
		ta.setTransparency(0.1f);
		setTransparencyAttributes(ta, "PICKED FACE");

		ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);
		ta.setTransparency(0.3f);
		// One 0.3 setting is cloned under every hover and selection variant, so those states
		// appear slightly see-through regardless of the base key's own transparency.
		setTransparencyAttributes(ta, "SURFACE+HOVERED");
		setTransparencyAttributes(ta, "SURFACE+SELECTED");
		setTransparencyAttributes(ta, "CALCULATED COMPLIANT+HOVERED");
		setTransparencyAttributes(ta, "CALCULATED COMPLIANCE UNKNOWN+HOVERED");
		setTransparencyAttributes(ta, "CALCULATED NOT COMPLIANT+HOVERED");
		setTransparencyAttributes(ta, "CALCULATED COMPLIANT+SELECTED");
		setTransparencyAttributes(ta, "CALCULATED COMPLIANCE UNKNOWN+SELECTED");
		setTransparencyAttributes(ta, "CALCULATED NOT COMPLIANT+SELECTED");
		setTransparencyAttributes(ta, "CALCULATED COMPLIANT");
		setTransparencyAttributes(ta, "CALCULATED COMPLIANCE UNKNOWN");
		setTransparencyAttributes(ta, "CALCULATED NOT COMPLIANT");
		setTransparencyAttributes(ta, "SURFACE_CULL_BACK+HOVERED");
		setTransparencyAttributes(ta, "SURFACE_CULL_BACK+SELECTED");
		setTransparencyAttributes(ta, "VOLUME+HOVERED");
		setTransparencyAttributes(ta, "VOLUME+SELECTED");
		setTransparencyAttributes(ta, "BEHAVIOR_HOVERED_ONLY");
		setTransparencyAttributes(ta, "LIGHT_SURFACE+HOVERED");
		setTransparencyAttributes(ta, "LIGHT_SURFACE+SELECTED");
		setTransparencyAttributes(ta, "SURFACE_CULL_NONE_MESH+HOVERED");
		setTransparencyAttributes(ta, "SURFACE_CULL_NONE_MESH+SELECTED");
		setTransparencyAttributes(ta, "SURFACE_CULL_BACK_MESH+HOVERED");
		setTransparencyAttributes(ta, "SURFACE_CULL_BACK_MESH+SELECTED");

		ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);
		ta.setTransparency(0.7f);
		setTransparencyAttributes(ta, "LIGHT_SURFACE");

		ta = new TransparencyAttributes();
		ta.setTransparencyMode(TransparencyAttributes.FASTEST);
		ta.setTransparency(1.0f);
		setTransparencyAttributes(ta, "SURFACE_TRANSPARENT");
		setTransparencyAttributes(ta, "THEORIC");
		setTransparencyAttributes(ta, "THEORIC+HOVERED");
		setTransparencyAttributes(ta, "THEORIC+SELECTED");

		// Color
		setMaterialColor(COLOR_WHITE, "PICKED FACE");
		setMaterialColor(COLOR_WHITE, "PICKED EDGE");
		setMaterialColor(COLOR_WHITE, "OFFSET");
		// Reads the static axis colors, so this requires initializeDefaultParameters to have run
		// first; otherwise these entries hold null.
		setMaterialColor(colorAxisX, "AXISX");
		setMaterialColor(colorAxisY, "AXISZ");
		setMaterialColor(colorAxisZ, "AXISY");
		setMaterialColor(COLOR_RED, "OFFSET P2 X");
		setMaterialColor(COLOR_BLUE, "OFFSET P2 Y");
		setMaterialColor(COLOR_GREEN, "OFFSET P2 Z");
		setMaterialColor(COLOR_RED, "BB_ANNOTATION");
		setMaterialColor(COLOR_YELLOW, "THEORIC CONTOUR");
		setMaterialColor(COLOR_YELLOW, "THEORIC CONTOUR+SELECTED");
		setMaterialColor(COLOR_YELLOW, "THEORIC");
		setMaterialColor(COLOR_GREEN, "CALCULATED COMPLIANT");
		setMaterialColor(COLOR_GREEN, "CALCULATED COMPLIANCE UNKNOWN");
		setMaterialColor(COLOR_RED, "CALCULATED NOT COMPLIANT");
		setMaterialColor(COLOR_WHITE, "POINTILLES");
		setMaterialColor(COLOR_RED, "CONVEX HULL");

		// Must come last, because the key derivation and the build both read the catalogs filled
		// above.
		DEBUG_APPEARANCE = createAppearanceInstance(getAppearanceKey(ElementStatus.UNSELECTED,
																	"SURFACE_CULL_BACK",
																	"",
																	"",
																	COLOR_YELLOW_2D, null, false));
	}

	private String getAppearanceKey(final ElementStatus status,
			final String key,
			final String behaviorType,
			final String textureKey,
			final Color basisColor,
			final RvCanvas3D canvas,
			final boolean bForceSemiTransparency) {
		// Delegates the key derivation to RvAppearanceDescriptor, passing this instance's
		// catalogs. Requests whose key comes out the same share one cached Appearance.
		return RvAppearanceDescriptor.getAppearanceKey(status,
				key,
				behaviorType,
				textureKey,
				basisColor,
				canvas,
				bForceSemiTransparency,
				m_transparencyAttributesHT,
				m_polygonAttributesHT,
				m_lineAttributesHT,
				m_pointAttributesHT,
				m_materialsHT);
	}

	// Getters

	public Appearance getAppearanceInstance(final ElementStatus status, final String key, final String behaviorType, final String textureKey, final Color col, final RvCanvas3D canvas, final boolean bForceSemiTransparency){
		// The key captures every input that affects the built appearance, so it alone decides
		// whether the cached instance is reused.
		final String appKey = getAppearanceKey(status, key, behaviorType, textureKey, col, canvas, bForceSemiTransparency);

		// Reuse the appearance if it was already created for this key
		Appearance app = appearanceManager.get(appKey);
		if (app == null){
			app = createAppearanceInstance(appKey);

			// Memorization
			appearanceManager.put(appKey, app);
			// Logs the cache size each time it reaches a multiple of 10 (10, 20, …), as the cache
			// only grows.
			if (appearanceManager.size() % 10 == 0) {
				Rvlog.logger.debug("Nb appearances = " + appearanceManager.size());
			}
			// EOF Memorization
		}
		return app;
	}
	public Appearance getAppearanceInstance(final String key, final boolean bIsSelected, final boolean bIsHovered, final float overridenTransparency,  final String behaviorType, final String textureKey, final Color col, final RvCanvas3D canvas, final boolean bForceSemiTransparency) {
		// Selected takes precedence over hovered when both flags are true.
		ElementStatus status = ElementStatus.UNSELECTED;
		if (bIsSelected) {
			status = ElementStatus.SELECTED;
		} else if (bIsHovered) {
			status = ElementStatus.HOVERED;
		}
		Appearance app = getAppearanceInstance(status, key, behaviorType, null, col, canvas, bForceSemiTransparency);
		// An overridenTransparency of -1 means "no override". The override applies only to plain,
		// unselected and unhovered elements outside "BEHAVIOR_HOVERED_ONLY". The cached appearance
		// is deep-cloned first, so the shared instance keeps its own transparency.
		if (!"BEHAVIOR_HOVERED_ONLY".equals(behaviorType) && !bIsSelected && !bIsHovered && overridenTransparency != -1) {
			Appearance appCopy = (Appearance)app.cloneNodeComponent(true);
			TransparencyAttributes ta = new TransparencyAttributes();
			ta.setTransparencyMode(TransparencyAttributes.FASTEST);
			ta.setTransparency(overridenTransparency);
			appCopy.setTransparencyAttributes(ta);
			app = appCopy;
		}
		// Wireframe mode is read from the current app state on every call. It clones again,
		// possibly on top of the transparency copy, so both changes combine. Neither copy is
		// cached, so each call in these modes returns a new Appearance.
		if (RvAppState.getCurrent() != null) {
			if (RvAppState.getCurrent().isWireframe()) {
				Appearance appCopy = (Appearance)app.cloneNodeComponent(true);
				PolygonAttributes pa = new PolygonAttributes();
				pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
				appCopy.setPolygonAttributes(pa);
				app = appCopy;
			}
		}
		return app;
	}
}
