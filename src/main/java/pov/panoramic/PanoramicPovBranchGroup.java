package pov.panoramic;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3d;

import pov.LocImageType;
import pov.PovRepresentation;
import pov.RvLocator;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

import view.pov.RvPanelPointOfView;

/**
 * The panoramic representation of a station: the sphere textured with its mipmapped images.
 * The sphere is the background of the panel's canvas, centred on the eye (which the panel puts
 * at the station's centre), turned from the image system of the station to the common system.
 * The image is cut into tiles, one texture each, on their patch of the sphere.
 */
public class PanoramicPovBranchGroup extends PovRepresentation {

	/** most mipmap tiles loaded at once for a scan station and for an UHD station */
	private static int s_mipmapLimit = 16;
	private static int s_mipmapLimitUHD = 32;

	/** largest side of a tile's texture, in pixels */
	private static final int s_maxTileSize = 2048;
	/** quads along a meridian and along the equator of the whole sphere */
	private static final int s_nbQuadsLat = 16, s_nbQuadsLong = 32;

	/** whether the station shows as a panoramic sphere */
	protected final boolean m_bPanoramic;
	protected final RvPanelPointOfView m_panel;
	protected final RvLocator m_locator;

	public PanoramicPovBranchGroup(boolean bPanoramic, RvPanelPointOfView panel, RvLocator locator) {
		m_bPanoramic = bPanoramic;
		m_panel = panel;
		m_locator = locator;
		root.setName(locator.getName());
		if (m_bPanoramic) buildSphere();
	}

	public static int getMipmapLimit(boolean bUHD) { return bUHD ? s_mipmapLimitUHD : s_mipmapLimit; }

	public static void setMipmapLimit(boolean bUHD, int limit) {
		if (bUHD) s_mipmapLimitUHD = limit;
		else s_mipmapLimit = limit;
	}

	/** The image the panel asks for, or the best one the station has. */
	protected BufferedImage loadImage() {
		RvPanoResourcePack pack = m_locator.getOrCreatePack(true);
		LocImageType asked = m_panel != null && m_panel.imageType() != null ? m_panel.imageType() : LocImageType.HIGH_RES_COLOR;
		LocImageType type = m_locator.getOverridingImageType(asked);
		BufferedImage img = null;
		try {
			// an UHD station keeps its full resolution as tiles only: a missing type goes to the best image
			if (pack.typeIsAvailable(type)) img = pack.getImageNow(type);
		} catch (RuntimeException e) {
			Rvlog.logger.warn("station " + m_locator.getName() + ": no image of type " + type + ", " + e.getMessage());
		}
		img = img != null ? img : pack.tryGetBestImage();
		return img != null ? withDemolitionPatch(img) : null;
	}

	/** The image with the station's demolition patch (the pixels that the demolished items cover) drawn over it. */
	protected BufferedImage withDemolitionPatch(BufferedImage img) {
		RvPanoResourcePack packDest = m_locator.getPackDest();
		if (packDest == null || !m_locator.hasTempPatchesOnDisk()) return img;
		BufferedImage patch;
		try {
			patch = packDest.getImageNow(LocImageType.HIGH_RES_COLOR);
		} catch (RuntimeException e) {
			Rvlog.logger.warn("station " + m_locator.getName() + ": no demolition patch, " + e.getMessage());
			return img;
		}
		if (patch == null) return img;
		BufferedImage res = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = res.createGraphics();
		g.drawImage(img, 0, 0, null);
		// the patch covers the margin-free image
		int margin = imageMargin(img.getWidth()), w = img.getWidth() - 2 * margin;
		g.drawImage(patch, margin, 0, w, w / 2, null);
		g.dispose();
		return res;
	}

	/** The margin of each side of the image, in its pixels: the full resolution margin, scaled. */
	protected int imageMargin(int imageWidth) {
		int margin = m_locator.getFullResoImageMargin();
		if (margin == 0) return 0;
		int fullWidth = m_locator.getOrCreatePack(true).getFullResoImageWidth();
		return fullWidth > 0 ? (int) Math.round(margin * (double) imageWidth / fullWidth) : margin;
	}

	/** Builds the background: the tiles of the image on the unit sphere, in the image system. */
	protected void buildSphere() {
		BufferedImage img = loadImage();
		if (img == null) {
			Rvlog.logger.warn("station " + m_locator.getName() + " has no image to show");
			return;
		}
		int margin = imageMargin(img.getWidth());
		int w = img.getWidth() - 2 * margin, h = w / 2;
		// as many tiles as the limit allows, twice as many columns as rows
		int nbRows = Math.max(1, (int) Math.sqrt(getMipmapLimit(m_locator.isUHD()) / 2.)), nbCols = 2 * nbRows;
		Transform3D imageToCommon = new Transform3D();
		imageToCommon.set(m_locator.getMatImageToCommon());
		// the background is drawn around the eye: only the rotation counts
		imageToCommon.setTranslation(new Vector3d());
		imageToCommon.normalize();
		TransformGroup tg = new TransformGroup(imageToCommon);
		for (int row = 0; row < nbRows; row++) {
			int y0 = row * h / nbRows, y1 = Math.min((row + 1) * h / nbRows, img.getHeight());
			// below the limit latitude the station has no pixel
			if (y1 <= y0) continue;
			for (int col = 0; col < nbCols; col++) {
				int x0 = col * w / nbCols, x1 = (col + 1) * w / nbCols;
				tg.addChild(createTile(img, margin, w, h, x0, y0, x1, y1, Math.max(1, s_nbQuadsLong / nbCols), Math.max(1, s_nbQuadsLat / nbRows)));
			}
		}
		BranchGroup geometry = new BranchGroup();
		geometry.addChild(tg);
		Background background = new Background();
		background.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
		background.setGeometry(geometry);
		root.addChild(background);
	}

	/**
	 * The patch of the sphere showing the pixels [x0, x1) x [y0, y1) of the margin-free image of
	 * width w (the full turn) and height h (pole to pole), in nbX by nbY quads.
	 */
	protected Shape3D createTile(BufferedImage img, int margin, int w, int h, int x0, int y0, int x1, int y1, int nbX, int nbY) {
		QuadArray quads = new QuadArray(4 * nbX * nbY, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		int[] dx = { 0, 1, 1, 0 }, dy = { 0, 0, 1, 1 };
		int v = 0;
		for (int j = 0; j < nbY; j++) {
			for (int i = 0; i < nbX; i++) {
				for (int k = 0; k < 4; k++) {
					double s = (double) (i + dx[k]) / nbX, t = (double) (j + dy[k]) / nbY;
					double x = x0 + s * (x1 - x0), y = y0 + t * (y1 - y0);
					// the images are mirrored: the column W-1 is the azimuth 0, the row 0 the zenith
					double theta = (w - 0.5 - x) * 2 * Math.PI / w, phi = Math.PI * (0.5 - y / h);
					Point3d real = new Point3d();
					RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(theta, phi, real);
					// motor (image) system: x, y, z motor = -x, z, y real
					quads.setCoordinate(v, new Point3d(-real.x, real.z, real.y));
					quads.setTextureCoordinate(0, v++, new TexCoord2f((float) s, (float) (1 - t)));
				}
			}
		}
		Appearance app = new Appearance();
		Texture texture = new TextureLoader(tileImage(img, margin + x0, y0, margin + x1, y1)).getTexture();
		// a tile's edge takes its own pixels, not those of its opposite edge
		texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
		texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
		app.setTexture(texture);
		TextureAttributes ta = new TextureAttributes();
		ta.setTextureMode(TextureAttributes.REPLACE);
		app.setTextureAttributes(ta);
		app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		Shape3D shp = new Shape3D(quads, app);
		shp.setPickable(false);
		return shp;
	}

	/** The pixels [x0, x1) x [y0, y1) of the image, scaled to a power of two no larger than the tile size. */
	protected static BufferedImage tileImage(BufferedImage img, int x0, int y0, int x1, int y1) {
		int tw = Math.min(s_maxTileSize, Integer.highestOneBit(Math.max(1, x1 - x0)));
		int th = Math.min(s_maxTileSize, Integer.highestOneBit(Math.max(1, y1 - y0)));
		BufferedImage tile = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.drawImage(img, 0, 0, tw, th, x0, y0, x1, y1, null);
		g.dispose();
		return tile;
	}
}
