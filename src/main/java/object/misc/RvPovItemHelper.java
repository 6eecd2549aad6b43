package object.misc;

import app.appstate.RvAppState;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import pov.LocImageType;
import pov.RvLocator;
import pov.StationType;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.RvDepthBufferPano;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import tuples.Points;
import tuples.Vectors;

import util.appearance.RvManagedAppearance;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvSVGImageHelper;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import view.pov.RvPanelPointOfView;

/**
 * Helper for the point-of-view items: their graphical appearance (eye icons) and the visibility between locators.
 */
public class RvPovItemHelper {
    /**
     * a small physical size for the eye
     */
    public static final double   physicalSize                = 0.2;
    public static final String   LOCKED                      = " LOCKED";
    /**
     * Not final: the enum constants read this prefix once, when PovItemAppearance is initialized,
     * so a later change does not alter their keys.
     */
    public static String         displayScanUhdPrefix        = "SCANUHD";

    /**
     * the representation of the location of the cameras.<br>
     * some of these locations can be hidden by 3D objects : they have to be displayed differently.
     */
    enum PovItemAppearance {
	/**
	 * the pov is hidden, and is a scan
	 */
	SCAN_HIDDEN_UNSELECTED("SCAN HIDDEN UNSELECTED"),
	/**
	 * the pov is hidden and selected, and is a scan
	 */
	SCAN_HIDDEN_SELECTED("SCAN SELECTED"),
	/**
	 * the pov is visible, and is a scan
	 */
	SCAN_UNSELECTED("SCAN UNSELECTED"),
	/**
	 * the pov is selected, and is a scan
	 */
	SCAN_SELECTED("SCAN SELECTED"),
	/**
	 * the pov is hidden, and is a scan with a UHD version
	 */
	SCANUHD_HIDDEN_UNSELECTED(RvPovItemHelper.displayScanUhdPrefix + " HIDDEN UNSELECTED"),
	/**
	 * the pov is hidden and selected, and is a scan with a UHD version
	 */
	SCANUHD_HIDDEN_SELECTED(RvPovItemHelper.displayScanUhdPrefix + " SELECTED"),
	/**
	 * the pov is visible, and is a scan with a UHD version
	 */
	SCANUHD_UNSELECTED(RvPovItemHelper.displayScanUhdPrefix + " UNSELECTED"),
	/**
	 * the pov is selected, and is a scan with a UHD version
	 */
	SCANUHD_SELECTED(RvPovItemHelper.displayScanUhdPrefix + " SELECTED"),
	/**
	 * the locator is a POI, and is hidden
	 */
	POI_OFFICIAL_ICON_HIDDEN_UNSELECTED("POI OFFICIAL HIDDEN UNSELECTED"),
	/**
	 * the locator is a POI, and is hidden, and must be highlighted
	 */
	POI_OFFICIAL_ICON_HIDDEN_SELECTED("POI OFFICIAL SELECTED"),
	/**
	 * the locator is a POI, and is visible
	 */
	POI_OFFICIAL_ICON_UNSELECTED("POI OFFICIAL UNSELECTED"),
	/**
	 * the locator is a POI, and must be highlighted
	 */
	POI_OFFICIAL_ICON_SELECTED("POI OFFICIAL SELECTED"),
	/**
	 * this UHD locator is hidden, not selected
	 */
	UHD_HIDDEN_UNSELECTED("UHD HIDDEN UNSELECTED"),
	/**
	 * this UHD locator is hidden, but selected
	 */
	UHD_HIDDEN_SELECTED("UHD SELECTED"),
	/**
	 * this UHD locator is visible, but not selected
	 */
	UHD_UNSELECTED("UHD UNSELECTED"),
	/**
	 * this UHD locator is visible, and  selected
	 */
	UHD_SELECTED("UHD SELECTED"),
	/**
	 * this locator is transparent
	 */
	TRANSPARENT("TRANSPARENT");

	/**
	 * Texture key for this appearance; several constants share one, e.g. SCAN_HIDDEN_SELECTED and
	 * SCAN_SELECTED both use "SCAN SELECTED", so they share a texture.
	 */
	private String m_key;

	/**
	 * create the object with the key
	 *
	 * @param key the key to create the appearance
	 */
	PovItemAppearance(String key) {
	    m_key = key;
	}

	/**
	 * create / get the image corresponding to this instance
	 *
	 * @param locator    the locator related to the instance
	 * @param appearance the appearance to update
	 * @param frameType  POV or MAIN which "mask" we need for this item
	 * @param bNeedColor if we need to colorify the icon
	 */
	public void updateAppearanceFor(RvLocator locator, Appearance appearance, RvAppState.FrameType frameType, boolean bNeedColor) {
	    // Builds the texture key from the selection state, panel custom keys and the lock, then
	    // binds the cached or newly built texture at unit 0.
	    RvAppState appState = RvAppState.getCurrent();
	    if (appState == null) {
		// no current app state: nothing to update
		return;
	    }

	    final RvManagedAppearance mApp = RvManagedAppearance.getFor(appearance);

	    final TransparencyAttributes transat = new TransparencyAttributes();
	    transat.setTransparencyMode(TransparencyAttributes.BLENDED);
	    appearance.setTransparencyAttributes(transat);

	    Material refmat = new Material();
	    refmat.setLightingEnable(false);

	    // set the texture atttributes so that there is no blend between "un-textured" and textured.
	    TextureAttributes textureAttributes = new TextureAttributes();
	    textureAttributes.setTextureMode(TextureAttributes.REPLACE);
	    appearance.setTextureAttributes(textureAttributes);

	    StringBuilder key = new StringBuilder(m_key);

	    // If a point-of-view panel shows this locator (or its partner), an unselected key gets the panel's custom key.
	    RvPanelPointOfView[] panels = RvPanelPointOfView.all();
	    for (int i = 0; i < panels.length; i++) {
		RvPanelPointOfView panel = panels[i];
		// Only unselected keys get a panel's custom key, and each matching panel appends its own,
		// so two panels give two suffixes.
		if (locator.equivalentOrPartner(panel.locator()) && m_key.contains("UNSELECTED")) {
		    key.append(" ").append(panel.customKey());
		}
	    }
	    final IRvProject proj = RvProjectManager.getRelatedProject(locator);

	    // Restricted projects get a separate texture, stored under a key ending in " LOCKED".
	    if (proj.isRestrictedAccess()) {
		//we need an icon with a lock !
		key.append(LOCKED);
	    }

	    //if the texture key does not exits, it is built, and saved in the app state
	    mApp.setTextureAtIndex(appearance, 0, getOrCreateTexture(locator, key.toString(), bNeedColor));

	    // In the POV frame the icon is masked by the shader and drawn without depth testing, so
	    // geometry never hides it; in other frames depth testing applies.
	    boolean isPOV = frameType == RvAppState.FrameType.POV;
	    final int isMasked = isPOV ? 1 : 0;
	    if (appearance instanceof ShaderAppearance sapp) {
		mApp.setUniformValue(sapp, "isMasked", isMasked, false);
	    }

	    final RenderingAttributes ra = new RenderingAttributes();
	    ra.setDepthBufferEnable(!isPOV);
	    appearance.setRenderingAttributes(ra);
	}

	/**
	 * Chooses the cache key. A colored icon is keyed by locator name, so each locator keeps its
	 * own fill color. A project-colored icon is keyed by project ID, and only when the key does
	 * not already contain that ID. Otherwise the plain key is shared.
	 */
	private TextureResource getOrCreateTexture(RvLocator locator, String key, boolean bNeedColor) {
	    if (this == TRANSPARENT) {
		// return an appearance with nothing !
		return TextureResource.getTransparent();
	    }
	    if (bNeedColor) {
		// colored icon, with the fill color of the locator
		return getTextureFromKey(locator, locator.fillcolor(), key, locator.name() + "_" + key);
	    }
	    RvProject project = locator.getProject();
	    if (project != null && !key.contains(project.getProjectID()) && project.getProjectColor() != null) {
		return getTextureFromKey(locator, project.getProjectColor(), key, project.getProjectID() + "_" + key);
	    }
	    return getTextureFromKey(locator, null, key, key);
	}

	/**
	 * create / get the image corresponding to this instance
	 *
	 * @param locator         the locator ( we need his type...)
	 * @param color           the color of the icon, or null
	 * @param key             the key to build depending on the asked background / select state
	 * @param keyMoreSpecific the key under which the texture is stored in the app state
	 * @return the resultting texture
	 */
	private TextureResource getTextureFromKey(RvLocator locator, Color color, String key, String keyMoreSpecific) {
	    RvAppState appState = RvAppState.getCurrent();
	    if (appState == null) {
		return null;
	    }
	    // Textures are cached in the app state under keyMoreSpecific; the icon is built only on a
	    // miss.
	    TextureResource texture = appState.getTextureResource(keyMoreSpecific);
	    String keyElement = determineKeyForSvg(locator);
	    if (texture == null) {
		ImageResource img = createEye(keyElement, color, key);
		appState.setTextureResource(keyMoreSpecific, img);
		// Re-read after storing, because the app state stores an ImageResource and the texture
		// comes back from it.
		texture = appState.getTextureResource(keyMoreSpecific);
	    }
	    return texture;
	}

	/**
	 * Station type picks the icon drawing: SCANUHD gives "scanuhd", UHD gives "uhd", anything else
	 * gives "scan".
	 */
	public String determineKeyForSvg(RvLocator locator) {
	    if (locator.getStationType() == StationType.SCANUHD) {
		return "scanuhd";
	    }
	    if (locator.getStationType() == StationType.UHD) {
		return "uhd";
	    }
	    return "scan";
	}
    }

    public static ImageResource createEye(String key, Color projectColor, String classFields) {
	BufferedImage image = RvSVGImageHelper.createEye(key, projectColor, classFields);
	// Used only in the debug log.
	String actualKey = "PovEye_" + key + "_" + "_" + classFields;
	ImageDescriptor desc = ImageDescriptor.createConcrete(image);
	Rvlog.logger.debug("created eye for : {} : {} : {}", actualKey, projectColor, classFields);
	// Registered with a permanent owner, so the image is not tied to any locator's lifetime.
	return ResourceManager.DEFAULT.register(desc, image).addOwner(IOwner.permanent());
    }

    /**
     * get the appearance we need to use for a specific locator.<br>
     * Thr returned appearance depends on :
     * <ul>
     * <li>the kind of locator (POI, UHD, scan)</li>
     * <li>whether the point is obstructed or not</li>
     * <li>whether the point is clicked or hovered</li>
     * <li>whether the shape is transparent</li>
     * </ul>
     *
     * @param fromThisLocator      the locator from which we do the computation
     * @param m_locator     the locator representing this scan / item
     * @param isSelectedOrHovered is the scan selected
     * @param m_visibleCache         the cache of the visibility computations
     * @param isShapeTransparent     true if the locator is shown transparent
     * @return the appearance describing the current state of the appearance
     */
    public static PovItemAppearance getAppearanceForLocator(RvLocator fromThisLocator, RvLocator m_locator, boolean isSelectedOrHovered, Map<RvLocator, Boolean> m_visibleCache, boolean isShapeTransparent) {
	// Composes an enum constant name, which must match exactly. Example: a UHD locator with a
	// standard version, obstructed and not selected, gives "SCANUHD_HIDDEN_UNSELECTED".
	String name = "";
	if (m_locator.isPOI()) {
	    name = "POI_OFFICIAL_ICON_";
	} else {
	    if (m_locator.isUHD()) {
		if (m_locator.getStandardVersion() != null) {
		    name = "SCANUHD_";
		} else {
		    name = "UHD_";
		}
	    } else {
		//scan
		if (m_locator.getHighResoVersion() != null) {
		    name = "SCANUHD_";
		} else {
		    name = "SCAN_";
		}
	    }
	}

	// Without a viewing locator nothing counts as hidden.
	if (fromThisLocator != null) {
	    final boolean bObstructed = isLocatorIsObstructed(fromThisLocator, m_locator, m_visibleCache);
	    if (bObstructed) {
		name = name + "HIDDEN_";
	    }
	}
	if (isSelectedOrHovered) {
	    name = name + "SELECTED";
	} else {
	    name = name + "UNSELECTED";
	}
	// Transparency overrides the kind, the obstruction and the selection.
	if (isShapeTransparent) {
	    name = "TRANSPARENT";
	}
	PovItemAppearance val = PovItemAppearance.valueOf(name);
	if (val != null) {
	    return val;
	}
	return PovItemAppearance.SCAN_UNSELECTED;
    }

    /**
     * The viewer's own position, or its partner's, counts as obstructed. A failed visibility check
     * is logged and counts as not obstructed.
     */
    private static boolean isLocatorIsObstructed(RvLocator fromThisLocator, RvLocator m_locator, Map<RvLocator, Boolean> m_visibleCache) {
	if (fromThisLocator != null) {
	    if (fromThisLocator.equivalentOrPartner(m_locator)) {
		return true;
	    }
	    try {
		return !checkVisibility(fromThisLocator, m_locator, m_visibleCache, false, false);
	    } catch (Exception e) {
		Rvlog.logger.error("error in isLocatorIsObstructed");
		Rvlog.logger.error(Rvlog.toString(e));
	    }
	}
	return false;
    }

    /**
     * Checks whether the other locator is visible from the main locator, using the depth buffer of the main locator.<br>
     * It returns <code>true</code> if the depth buffer is not loaded or not available.
     *
     * @param locMain            the locator from which the visibility is checked
     * @param loc                the other locator whose visibility is checked
     * @param m_visibleCache     the cache which keeps a "per-locator" local field
     * @param bForceComputation  true if wh want to force to compute the visibility
     * @param suppressExceptions a flag to <code>true</code> if we have to suppress exeptions
     * @return <code>true</code> if the other locator is visible from the current eye, and <code>false</code> else.
     * @throws Exception if there is an exception within this method and exceptions are not suppressed
     */
    public static boolean checkVisibility(RvLocator locMain, RvLocator loc, Map<RvLocator, Boolean> m_visibleCache, boolean bForceComputation, boolean suppressExceptions)
	    throws Exception {
	// Without loaded depth buffers every locator counts as visible.
	if (!RvGraphicalSettings.isLoadDB()) {
	    return true;
	}
	if ((loc != null) && (locMain != null)) {
	    // A UHD viewer is replaced by its standard version, whose depth buffer is used; a UHD
	    // viewer with no standard version is always treated as visible.
	    if (locMain.getStandardVersion() != null) {
		locMain = locMain.getStandardVersion();
	    }
	    //do not make any calculus for uhd
	    if (locMain.isUHD()) {
		return true;
	    }
	    // first check if they describe the same position ( so they can not be seen for eachother)
	    if (locMain.equivalentOrPartner(loc)) {
		return false;
	    }
	    IRvProject projMain = locMain.getRelatedProject();
	    IRvProject projThis = loc.getRelatedProject();
	    //let's compute the distance.
	    // it will come handy later.
	    double distanceToLocator = RvProjectManager.distance(locMain.position(), projMain, loc.position(), projThis);
	    // now test if they are considered as the same point
	    if (distanceToLocator < RvAlgoSettings.geometryEpsilon) {
		// same position: considered as not visible
		return false;
	    }
	    // return saved state if necessary
	    if (!bForceComputation && m_visibleCache.containsKey(locMain)) {
		return m_visibleCache.get(locMain);
	    }

	    boolean bVisible = true;
	    LocImageType dbResType = LocImageType.getDepthRender();
	    dbResType = locMain.patchIfNecessary(dbResType);
	    // get the depth buffer of the main locator
	    RvPanoResourcePack packPano = locMain.getBestPack();
	    // With no pack or no depth buffer, visibility cannot be tested, so the locator counts as
	    // visible, and this result is not cached.
	    if (packPano == null) {
		Rvlog.logger.error("Only supports pano!");
		return true;
	    }

	    RvDepthBufferPano db = packPano.getDepthBuffer(dbResType, null, false);

	    if (db == null) {
		// if we do not have a depth buffer return true
		return true;
	    }
	    String name = loc != null ? loc.name() : "(no locator?)";
	    try {

		int nbCloser = 0;
		float ratioPointsCloser = 0.6f;
		// About 0.0873 rad. A direction whose spherical y lies within this of plus or minus pi/2
		// is near a pole, and the eye there is treated as hidden.
		double phiThreshold = RvUtilGeom.deg2rad(5); // this indicates the angle within we can consider the point is polar
		double distThreshold = 0.2;

		// loc's center is converted into locMain's project so both centers share one system.
		Points.Point3d centerThis = RvProjectManager.getPoint(loc.getCenter(), projThis, projMain);
		Points.Point3d centerMain = locMain.getCenter();

		boolean bContinue = true;

		// Centers closer than 0.2 are treated as visible without sampling the depth buffer.
		if (RvUtilGeom.distance(centerMain, centerThis) < distThreshold) {
		    bVisible = true;
		    bContinue = false;
		} else {
		    Vectors.Vector3d directionInDataSys = RvUtilGeom.vecteurUnitaire(centerMain, centerThis);
		    // on teste si  l'Else Locator correspond à un pole.
		    Points.Point2d sphericalCoord = locMain.getSphericalCoordinates(directionInDataSys, 0);
		    if ((Math.abs(sphericalCoord.y - (Math.PI / 2)) < phiThreshold) || (Math.abs(sphericalCoord.y + (Math.PI / 2)) < phiThreshold)) {

			// si c'est un pole, on considère que l'eye est caché
			bContinue = false;
			bVisible = false;
		    }
		}

		if (bContinue) {
		    // Création d'une surface autour du centre de loc
		    // On projette le centre de locMain vers loc
		    List<Points.Point3d> utilSurfaceInMyDataSys = getUtilSurface(loc, RvProjectManager.getPoint(locMain.getCenter(), projMain, projThis), physicalSize);
		    if ((utilSurfaceInMyDataSys != null) && (utilSurfaceInMyDataSys.size() >= 3)) {
			if (utilSurfaceInMyDataSys.size() > 1400) { // too many points: the computation is skipped
			    Rvlog.logger.error("Slow checkVisibility between locators: " + loc.name() + " and " + locMain.name());
			} else {
			    List<Points.Point3d> utilSurfaceInLocProj = RvProjectManager.getPoints(utilSurfaceInMyDataSys, projThis, projMain);

			    // the util surface is expressed in the project of locMain
			    List<IRvSpatialIndexingRecord> pointsInsideInLocProj = db != null
				    ? db.getPointsInsideUtilSurfaceSameProject(
					    null /* rangeWorldBbox */, 0 /* zone angle mini */, null/* empty polygon */,
					    locMain.matDepthToData(), /* transf to data locProj */
					    utilSurfaceInLocProj, /* util surface defined in Data locProj */
					    1 /* Min Nb points inside */, false, "",
					    RvAppState.getCurrent().getCurrentRequestedPointQuality())
				    : null;

			    if (pointsInsideInLocProj != null) {
				for (IRvSpatialIndexingRecord P : pointsInsideInLocProj) {
				    if (RvProjectManager.distance(locMain.getCenter(), projMain, new Points.Point3d(P.getX(), P.getY(), P.getZ()), projMain) < distanceToLocator) {
					nbCloser++;
				    }
				}

				// Hidden when more than 60% of the depth points inside the square are nearer to
				// locMain than loc is. With 10 points, 7 nearer means hidden and 6 means visible;
				// with no points loc stays visible.
				if (nbCloser > (ratioPointsCloser * pointsInsideInLocProj.size())) {
				    bVisible = false;
				}
				pointsInsideInLocProj = null;
			    }
			}
		    } else {
			// Caught below: a missing or degenerate surface returns false, uncached.
			throw new MathArithmeticException();
		    }
		}
		m_visibleCache.put(locMain, bVisible);
	    } catch (MathArithmeticException e) {
		Rvlog.logger.error("checkVisibility for station " + name + " : surface too small to calculate.");
		Rvlog.logger.error("error trying to compute util surface for povItem " + name + " and for locator " + name);
		return false;
	    } catch (Exception e) {
		// With suppression the error is logged and the value computed so far is returned, which is
		// true unless the pole test already set false.
		if (!suppressExceptions) {
		    throw e;
		}
		Rvlog.logger.error("checkVisibility for station " + name + " : " + e.getMessage());
		Rvlog.logger.error(Rvlog.toString(e));
	    }
	    return bVisible;
	}
	// A null locator on either side gives false.
	return false;
    }

    /**
     * Définit une surface de test carrée, centrée sur le locator, perpendiculaire à la direction entre l'oeil et le locator projeté sur la sphère de rayon 1.
     *
     * @param loc          the locator we compute the util surface onto
     * @param eye          une position caméra (Point dans le même système de projection que le locator)
     * @param physicalSize the side length of the square
     * @return the 4 corners of the square, or null if the direction can not be computed
     */
    @Nullable
    public static List<Points.Point3d> getUtilSurface(@NotNull RvLocator loc, @NotNull Points.Point3d eye, double physicalSize) {
	// A square of side physicalSize centered on loc, perpendicular to the direction from the eye
	// to loc's center projected on the unit sphere around the eye. With the default 0.2 the
	// corners sit at plus or minus 0.1 on the local axes.
	double rayon = 1.0;
	Points.Point3d ptProj = RvUtilGeom.projectionSurSphere(loc.getCenter(), eye, rayon);
	Vectors.Vector3d n = RvUtilGeom.vecteurUnitaire(eye, ptProj);
	// No direction can be derived, so the caller treats the surface as too small.
	if (n == null) {
	    return null;
	}
	// The Cartesian System whose z axis is n vector
	RvCartesianSystem cartesianSystem = new RvCartesianSystem();
	cartesianSystem.setVerticalAxis(n, false);
	// The Cartesian System whose origin is the center of the locator
	cartesianSystem.setOrigin(loc.getCenter());
	List<Points.Point3d> utilSurface = new ArrayList<>();
	// Corners are listed in order around the square, (-,-), (+,-), (+,+), (-,+), so they form a
	// non-crossing polygon.
	utilSurface.add(cartesianSystem.localToGlobal(-0.5 * physicalSize, -0.5 * physicalSize, 0.0));
	utilSurface.add(cartesianSystem.localToGlobal(0.5 * physicalSize, -0.5 * physicalSize, 0.0));
	utilSurface.add(cartesianSystem.localToGlobal(0.5 * physicalSize, 0.5 * physicalSize, 0.0));
	utilSurface.add(cartesianSystem.localToGlobal(-0.5 * physicalSize, 0.5 * physicalSize, 0.0));
	return utilSurface;
    }
}
