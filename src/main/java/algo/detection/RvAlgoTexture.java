package algo.detection;

import algo.gen.RvAlgo;

import app.project.RvProject;
import app.project.RvProjectManager;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import lorranix.RegionContainer;

import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvUtilFile;
import util.gen.RvTriplet;
import util.geom.RvCartesianSystem;
import util.graphics.RvAppearanceDescriptor;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;
import util.pointcloud.RvUtilPointCloud;

/**
 * The texture of a rectangle of a plane (width x height centred on the origin of its cartesian
 * system, one pixel a precision): each pixel takes the colour of the point that falls in it nearest
 * the plane; the point buffer keeps that point's height over the plane (+infinity where empty).
 * <p>Pixel (col, row) is centred on u = (col + 0.5) precision - width/2, v = height/2 - (row + 0.5)
 * precision: the image's rows run down the V axis.</p>
 */
public class RvAlgoTexture {

	/** The half thickness of the slab about the plane whose points texture it. */
	private static final double TEXTURE_HALF_THICKNESS = 0.02;
	/** The finest precision of a texture of a detected plane. */
	private static final double PLANE_TEXTURE_PRECISION = 0.005;
	private static final int PLANE_TEXTURE_SIZE_MAX = 4096;

	private final RvCartesianSystem m_cartesian;
	private final RvProject m_project;
	private final double m_width, m_height;
	private final double m_precision;
	private final int m_nbCols, m_nbRows;
	private final boolean m_bUseIntensity;
	private final boolean m_bTransparentWhenEmpty;
	private final boolean m_bSmudge;
	private final int m_smudgeRange;

	private final int[] m_colors;
	private final float[] m_offsets;

	/** The station that filled each pixel, to keep a pixel to its best-ranked station. */
	private final Map<Integer, Integer> m_pixelStation = new HashMap<>();

	/** The intensity gain of each station, from the intensity control. */
	private Map<Integer, Double> m_intensityGains = null;

	private BufferedImage m_textureBuffer;
	private BufferedImage m_pointBuffer;

	public RvAlgoTexture(RvCartesianSystem cartesian, RvProject project, double width, double height, double precision, int maxTextureSize,
			boolean bUseIntensity, boolean bTransparentWhenEmpty, boolean bSmudge, int smudgeRange) {
		m_cartesian = cartesian;
		m_project = project;
		m_width = width;
		m_height = height;
		// the precision is coarsened until the texture fits the largest size
		m_precision = Math.max(precision, Math.max(width, height) / Math.max(maxTextureSize, 1));
		m_nbCols = Math.max(1, (int) Math.ceil(width / m_precision));
		m_nbRows = Math.max(1, (int) Math.ceil(height / m_precision));
		m_bUseIntensity = bUseIntensity;
		m_bTransparentWhenEmpty = bTransparentWhenEmpty;
		m_bSmudge = bSmudge;
		m_smudgeRange = smudgeRange;
		m_colors = new int[m_nbCols * m_nbRows];
		m_offsets = new float[m_nbCols * m_nbRows];
		Arrays.fill(m_offsets, Float.POSITIVE_INFINITY);
	}

	/** The precision used: the one asked for, coarsened to fit the largest texture size. */
	public double precisionTextureAllowed() { return m_precision; }

	/**
	 * Levels the intensities of the stations on the master's: each station's intensities are scaled
	 * by the ratio of the master's mean intensity to its own.
	 * @param masterProjLocId the master station as "projectID/locatorId"
	 */
	public void setIntensityControl(Map<RvSpatialIndexingHelper, Map<Integer, Integer>> meanIntensityMap, String masterProjLocId, boolean bActive) {
		if (!bActive || meanIntensityMap == null || masterProjLocId == null)
			return;
		final int masterId = Integer.parseInt(masterProjLocId.substring(masterProjLocId.lastIndexOf('/') + 1));
		Integer masterMean = null;
		for (Map<Integer, Integer> means : meanIntensityMap.values())
			if (means.containsKey(masterId))
				masterMean = means.get(masterId);
		if (masterMean == null)
			return;
		m_intensityGains = new HashMap<>();
		for (Map<Integer, Integer> means : meanIntensityMap.values())
			for (Map.Entry<Integer, Integer> e : means.entrySet())
				if (e.getValue() > 0)
					m_intensityGains.put(e.getKey(), masterMean / (double) e.getValue());
	}

	/**
	 * Fills the texture with the points of the slab, each pixel taking its point nearest the plane.
	 * @return the number of points used
	 */
	int fillWithPoints(List<IRvSpatialIndexingRecord> points, boolean bUseIntensity, boolean bSmudge) {
		int nb = 0;
		for (IRvSpatialIndexingRecord rec : points)
			if (addPoint(rec, bUseIntensity || m_bUseIntensity, Double.POSITIVE_INFINITY))
				nb++;
		if (bSmudge || m_bSmudge)
			smudge();
		return nb;
	}

	/** Puts the point in its pixel if it is nearer the plane than the pixel's one. */
	private boolean addPoint(IRvSpatialIndexingRecord rec, boolean bUseIntensity, double halfThickness) {
		final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
		final double dz = m_cartesian.getLocalZ(x, y, z);
		if (Math.abs(dz) > halfThickness)
			return false;
		final Point2d colRow = localCoordinatesToRectangleTextureCoordinates(m_cartesian.getLocalX(x, y, z), m_cartesian.getLocalY(x, y, z),
				m_width, m_height, m_precision);
		final int col = (int) Math.round(colRow.x), row = (int) Math.round(colRow.y);
		if (col < 0 || col >= m_nbCols || row < 0 || row >= m_nbRows)
			return false;
		final int index = col + row * m_nbCols;
		if (Math.abs(dz) >= Math.abs(m_offsets[index]))
			return false;
		m_offsets[index] = (float) dz;
		int rgb = rec.getColor();
		if (bUseIntensity || rgb == 0) {
			final Double gain = (m_intensityGains != null) ? m_intensityGains.get(rec.getId()) : null;
			final int grey = (int) Math.min(255, Math.round(rec.getIntensityByte() * (gain != null ? gain : 1.)));
			rgb = (grey << 16) | (grey << 8) | grey;
		}
		m_colors[index] = 0xFF000000 | rgb;
		return true;
	}

	/** Fills each empty pixel with the mean colour of the filled ones within the smudge range. */
	private void smudge() {
		final int[] colors = m_colors.clone();
		for (int row = 0; row < m_nbRows; row++) {
			for (int col = 0; col < m_nbCols; col++) {
				if (m_offsets[col + row * m_nbCols] != Float.POSITIVE_INFINITY)
					continue;
				long r = 0, g = 0, b = 0;
				int n = 0;
				for (int j = Math.max(0, row - m_smudgeRange); j <= Math.min(m_nbRows - 1, row + m_smudgeRange); j++)
					for (int i = Math.max(0, col - m_smudgeRange); i <= Math.min(m_nbCols - 1, col + m_smudgeRange); i++)
						if (m_offsets[i + j * m_nbCols] != Float.POSITIVE_INFINITY) {
							final int c = m_colors[i + j * m_nbCols];
							r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
							n++;
						}
				if (n > 0)
					colors[col + row * m_nbCols] = 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
			}
		}
		System.arraycopy(colors, 0, m_colors, 0, colors.length);
	}

	/**
	 * Fills the texture with the points of the slab seen by the stations, the first stations of the
	 * list first: a pixel keeps the point of the best-ranked station that reached it. Points that a
	 * station saw at a grazing angle (the cosine between its ray and the plane's normal below the
	 * threshold) are left out.
	 *
	 * @param recordFilter when not null, only the points it keeps are used
	 * @return true if a pixel was filled
	 */
	public boolean fillTextureWithLocators(List<RvTriplet<RvLocator, Integer, Double>> sortedLocators, double halfThickness,
			double scalThresholdLocatorRasant, boolean bUseIntensity, boolean bSmudge, Predicate<IRvSpatialIndexingRecord> recordFilter) {
		if (sortedLocators == null || sortedLocators.isEmpty())
			return false;
		final List<IRvSpatialIndexingRecord> slab = getSlabPoints(halfThickness);
		final Vector3d normal = m_cartesian.axisZ_double();
		int nb = 0;
		for (RvTriplet<RvLocator, Integer, Double> triplet : sortedLocators) {
			final RvLocator loc = triplet.getFirst();
			final Point3d eye = loc.getCenter();
			for (IRvSpatialIndexingRecord rec : slab) {
				if (rec.getId() != loc.id() || (recordFilter != null && !recordFilter.test(rec)))
					continue;
				final Vector3d ray = new Vector3d(rec.getXD() - eye.x, rec.getYD() - eye.y, rec.getZD() - eye.z);
				if (ray.length() == 0 || Math.abs(ray.dot(normal)) / ray.length() < scalThresholdLocatorRasant)
					continue;
				// a pixel already filled by a better station is kept
				final Point2d colRow = localCoordinatesToRectangleTextureCoordinates(m_cartesian.getLocalX(rec.getXD(), rec.getYD(), rec.getZD()),
						m_cartesian.getLocalY(rec.getXD(), rec.getYD(), rec.getZD()), m_width, m_height, m_precision);
				final int col = (int) Math.round(colRow.x), row = (int) Math.round(colRow.y);
				final int index = col + row * m_nbCols;
				if (col >= 0 && col < m_nbCols && row >= 0 && row < m_nbRows && m_offsets[index] != Float.POSITIVE_INFINITY
						&& !Integer.valueOf(loc.id()).equals(m_pixelStation.get(index)))
					continue;
				if (addPoint(rec, bUseIntensity || m_bUseIntensity, halfThickness)) {
					m_pixelStation.put(index, loc.id());
					nb++;
				}
			}
		}
		if (bSmudge || m_bSmudge)
			smudge();
		return nb > 0;
	}

	/** The points of the loaded clouds within the half thickness of the rectangle. */
	private List<IRvSpatialIndexingRecord> getSlabPoints(double halfThickness) {
		final Point3d center = m_cartesian.getOrigin();
		final double radius = Math.sqrt(m_width * m_width + m_height * m_height) / 2 + halfThickness;
		final List<IRvSpatialIndexingRecord> pts = RvUtilPointCloud.getNeighborPoints(center, m_project, radius, null,
				RvProjectManager.getAllLoadedSpatialIndexingHelpers(), (List<RegionContainer>) null, false, 0, IRvSpatialIndexingRecord.Default::new, 0, null);
		final List<IRvSpatialIndexingRecord> slab = new ArrayList<>();
		if (pts != null)
			for (IRvSpatialIndexingRecord rec : pts)
				if (Math.abs(m_cartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD())) <= halfThickness)
					slab.add(rec);
		return slab;
	}

	/** Builds the texture and point buffer images from the pixels filled. */
	public void compile() {
		m_textureBuffer = new BufferedImage(m_nbCols, m_nbRows, m_bTransparentWhenEmpty ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		m_pointBuffer = new BufferedImage(m_nbCols, m_nbRows, BufferedImage.TYPE_INT_ARGB);
		final int[] points = ((DataBufferInt) m_pointBuffer.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < m_colors.length; i++) {
			m_textureBuffer.setRGB(i % m_nbCols, i / m_nbCols, m_colors[i]);
			points[i] = Float.floatToIntBits(m_offsets[i]);
		}
	}

	public BufferedImage getTextureBuffer() { return m_textureBuffer; }

	public BufferedImage getPointBuffer() { return m_pointBuffer; }

	/** @return the height over the plane of the pixel's point, +infinity where the pixel is empty */
	public static double getRectanglePointBufferOffsetZ(BufferedImage pointBuffer, int col, int row) {
		final int[] points = ((DataBufferInt) pointBuffer.getRaster().getDataBuffer()).getData();
		return Float.intBitsToFloat(points[col + row * pointBuffer.getWidth()]);
	}

	/**
	 * @param cartesian when not null, the point is given in the parent system of this system of the
	 *        rectangle, else in the rectangle's own system
	 * @return the pixel's point, null where the pixel is empty
	 */
	public static Point3d getRectanglePointBufferCoordinates(BufferedImage pointBuffer, RvCartesianSystem cartesian, double precision, int col, int row) {
		final double dz = getRectanglePointBufferOffsetZ(pointBuffer, col, row);
		if (dz == Double.POSITIVE_INFINITY)
			return null;
		final Point2d uv = rectangleTextureCoordinatesToLocalCoordinates(col, row, pointBuffer.getWidth() * precision,
				pointBuffer.getHeight() * precision, precision);
		return (cartesian != null) ? cartesian.localToGlobal(uv.x, uv.y, dz) : new Point3d(uv.x, uv.y, dz);
	}

	/**
	 * The points of the buffer within ecartZ of its plane whose coordinates in the rectangle's
	 * system lie inside the centred range and outside the inner one.
	 * @return the points, in the parent system of the buffer's system
	 */
	public static List<Point3d> getRectanglePoints(BufferedImage pointBuffer, double precision, RvCartesianSystem bufferCartesian, double ecartZ,
			RvCartesianSystem rectangleCartesian, Point2d insideThisCenteredRange, Point2d outsideThisCenteredRange) {
		final List<Point3d> result = new ArrayList<>();
		for (int row = 0; row < pointBuffer.getHeight(); row++) {
			for (int col = 0; col < pointBuffer.getWidth(); col++) {
				final Point3d P = getRectanglePointBufferCoordinates(pointBuffer, bufferCartesian, precision, col, row);
				if (P == null || Math.abs(getRectanglePointBufferOffsetZ(pointBuffer, col, row)) > ecartZ)
					continue;
				final double u = Math.abs(rectangleCartesian.getLocalX(P)), v = Math.abs(rectangleCartesian.getLocalY(P));
				if (insideThisCenteredRange != null && (u > insideThisCenteredRange.x || v > insideThisCenteredRange.y))
					continue;
				if (outsideThisCenteredRange != null && u < outsideThisCenteredRange.x && v < outsideThisCenteredRange.y)
					continue;
				result.add(P);
			}
		}
		return result;
	}

	/** @return the local (u, v) of the centre of the pixel (col, row) */
	public static Point2d rectangleTextureCoordinatesToLocalCoordinates(int col, int row, double width, double height, double precision) {
		return new Point2d((col + 0.5) * precision - width / 2, height / 2 - (row + 0.5) * precision);
	}

	/** @return the (col, row) of the local point, as reals: the pixel centres fall on integers */
	public static Point2d localCoordinatesToRectangleTextureCoordinates(double u, double v, double width, double height, double precision) {
		return new Point2d((u + width / 2) / precision - 0.5, (height / 2 - v) / precision - 0.5);
	}

	/**
	 * The polygon as a textured mesh: its plane is fitted to its contour, the texture is made of the
	 * points about that plane in the polygon's bounding rectangle and saved in the helper's result
	 * directory (or a temporary one), and the polygon is triangulated as a fan with its texture
	 * coordinates.
	 *
	 * @return the mesh, null if the polygon has no plane or no point textures it
	 */
	public static RvPrimitive createTexturedPrimitive(RvPrimPolygon polygon, RvProject project, RvAlgoDetectionHelperPlanarSurface helper,
			boolean bTryToCreateSeamlessTexture) {
		final List<Point3f> contour = (polygon != null) ? polygon.getContour(false) : null;
		if (contour == null || contour.size() < 3)
			return null;
		final double[] normal = new double[3], barycenter = new double[4];
		if (Double.isNaN(RvAlgo.getNormalBestFit(contour, null, null, normal, barycenter)))
			return null;
		final RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(barycenter[0], barycenter[1], barycenter[2]);
		cartesian.setVerticalAxis(new Vector3d(normal[0], normal[1], normal[2]), false);
		// the rectangle that bounds the contour in the plane, centred on the origin
		double uMin = Double.POSITIVE_INFINITY, uMax = Double.NEGATIVE_INFINITY, vMin = Double.POSITIVE_INFINITY, vMax = Double.NEGATIVE_INFINITY;
		for (Point3f p : contour) {
			uMin = Math.min(uMin, cartesian.getLocalX(p.x, p.y, p.z));
			uMax = Math.max(uMax, cartesian.getLocalX(p.x, p.y, p.z));
			vMin = Math.min(vMin, cartesian.getLocalY(p.x, p.y, p.z));
			vMax = Math.max(vMax, cartesian.getLocalY(p.x, p.y, p.z));
		}
		cartesian.setOrigin(cartesian.localToGlobal((uMin + uMax) / 2, (vMin + vMax) / 2, 0));
		final double width = uMax - uMin, height = vMax - vMin;
		final RvAlgoTexture texture = new RvAlgoTexture(cartesian, project, width, height, PLANE_TEXTURE_PRECISION, PLANE_TEXTURE_SIZE_MAX, false,
				false, bTryToCreateSeamlessTexture, 2);
		final List<IRvSpatialIndexingRecord> slab = texture.getSlabPoints(TEXTURE_HALF_THICKNESS);
		if (texture.fillWithPoints(slab, false, bTryToCreateSeamlessTexture) == 0)
			return null;
		texture.compile();

		final Path file;
		try {
			final Path dir = (helper != null && helper.algoResultPath != null) ? helper.algoResultPath : Files.createTempDirectory("texture");
			RvUtilFile.ensureFolderExists(dir);
			file = dir.resolve("texture_" + System.currentTimeMillis() + ".png");
			ImageIO.write(texture.getTextureBuffer(), "png", file.toFile());
		} catch (IOException e) {
			Rvlog.logger.error("createTexturedPrimitive: " + e.getMessage());
			return null;
		}

		final RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.name = polygon.getName();
		final TexCoord2f[] texCoords = new TexCoord2f[contour.size()];
		final int[] indices = new int[contour.size()];
		for (int i = 0; i < contour.size(); i++) {
			final Point3f p = contour.get(i);
			indices[i] = mesh.addVertex(p.x, p.y, p.z);
			texCoords[i] = new TexCoord2f((float) ((cartesian.getLocalX(p.x, p.y, p.z) + width / 2) / width),
					(float) ((cartesian.getLocalY(p.x, p.y, p.z) + height / 2) / height));
		}
		mesh.addFace(indices);
		mesh.tabTextureCoordinates = texCoords;
		mesh.indexedGroups.get(0).faces.get(0).textureCoordinateIndices = new ArrayList<>();
		for (int i = 0; i < contour.size(); i++)
			mesh.indexedGroups.get(0).faces.get(0).textureCoordinateIndices.add(i);
		mesh.triangulateAllFaces();
		mesh.appearanceInfo = new HashMap<>();
		final String material = "texture_" + file.getFileName();
		mesh.appearanceInfo.put(material, RvAppearanceDescriptor.createTexturedAppearanceDescriptor(material, false, file.toString()));
		for (var face : mesh.indexedGroups.get(0).faces)
			face.material = material;
		return mesh;
	}
}
