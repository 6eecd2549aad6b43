package util.pointcloud;

import clash.ClashConfig;
import clash.Clashes;

import java.util.Iterator;
import java.util.stream.Stream;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PointArray;

import rv3D.Nullable;

import util.indexation.IRvSpatialIndexingRecord;

/**
 * The points of a node made ready for display: a point array with their coordinates and colours,
 * and the grey levels of their intensities, the colours of clash flags replacing theirs.
 */
public class RvPointCloudGeometry {

	/** the number of points of the shape */
	public final int nbPointsInShape;

	private final float[] m_coords;
	private final float[] m_colors;
	private final float[] m_intensities;
	private final float[] m_baseColors;
	private final float[] m_baseIntensities;
	private final boolean m_hasNormals;
	private final boolean m_hasSegmentation;
	private PointArray m_arrayColor = null;
	private PointArray m_arrayIntensity = null;
	private String m_userData = null;

	/**
	 * @param nbpts the expected number of points (the stream may hold fewer)
	 * @param vFlagArray the clash distances of the points, may be empty
	 * @param nbPointsMinForCreation fewer points than this give no geometry
	 */
	public RvPointCloudGeometry(Stream<IRvSpatialIndexingRecord> stream, int nbpts, float[] vFlagArray, boolean hasNormals, boolean hasSegmentation,
			int nbPointsMinForCreation) {
		float[] coords = new float[3 * Math.max(nbpts, 16)];
		float[] colors = new float[coords.length];
		float[] intensities = new float[coords.length];
		int n = 0;
		for (Iterator<IRvSpatialIndexingRecord> it = stream.iterator(); it.hasNext();) {
			IRvSpatialIndexingRecord rec = it.next();
			if (3 * n + 3 > coords.length) {
				coords = java.util.Arrays.copyOf(coords, 2 * coords.length);
				colors = java.util.Arrays.copyOf(colors, coords.length);
				intensities = java.util.Arrays.copyOf(intensities, coords.length);
			}
			int i = 3 * n;
			coords[i] = rec.getX();
			coords[i + 1] = rec.getY();
			coords[i + 2] = rec.getZ();
			int rgb = rec.getColor();
			colors[i] = ((rgb >> 16) & 0xFF) / 255f;
			colors[i + 1] = ((rgb >> 8) & 0xFF) / 255f;
			colors[i + 2] = (rgb & 0xFF) / 255f;
			float grey = Math.max(0f, Math.min(1f, rec.getIntensity()));
			intensities[i] = intensities[i + 1] = intensities[i + 2] = grey;
			n++;
		}
		boolean bEnough = n > 0 && n >= nbPointsMinForCreation;
		nbPointsInShape = bEnough ? n : 0;
		m_coords = bEnough ? java.util.Arrays.copyOf(coords, 3 * n) : new float[0];
		m_colors = bEnough ? java.util.Arrays.copyOf(colors, 3 * n) : new float[0];
		m_intensities = bEnough ? java.util.Arrays.copyOf(intensities, 3 * n) : new float[0];
		m_baseColors = m_colors.clone();
		m_baseIntensities = m_intensities.clone();
		m_hasNormals = hasNormals;
		m_hasSegmentation = hasSegmentation;
		if (bEnough && vFlagArray != null && vFlagArray.length > 0) applyFlagColors(vFlagArray, null);
	}

	public boolean hasGeometry() { return nbPointsInShape > 0; }

	public boolean hasNormals() { return m_hasNormals; }

	public boolean hasSegmentation() { return m_hasSegmentation; }

	public void setUserData(String userData) {
		m_userData = userData;
		if (m_arrayColor != null) m_arrayColor.setUserData(userData);
		if (m_arrayIntensity != null) m_arrayIntensity.setUserData(userData);
	}

	public String getUserData() { return m_userData; }

	/** the point array, coloured by intensity or by colour */
	public synchronized @Nullable PointArray getGeometryArray(boolean bIntensity) {
		if (!hasGeometry()) return null;
		PointArray array = bIntensity ? m_arrayIntensity : m_arrayColor;
		if (array == null) {
			array = new PointArray(nbPointsInShape, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
			array.setCapability(GeometryArray.ALLOW_COLOR_WRITE);
			array.setCoordinates(0, m_coords);
			array.setColors(0, bIntensity ? m_intensities : m_colors);
			array.setUserData(m_userData);
			if (bIntensity) m_arrayIntensity = array;
			else m_arrayColor = array;
		}
		return array;
	}

	/** shows the clash distances of the points in the colours of their threshold */
	public synchronized void updateVisualFlags(Clashes clashes) {
		if (!hasGeometry() || clashes == null) return;
		System.arraycopy(m_baseColors, 0, m_colors, 0, m_colors.length);
		System.arraycopy(m_baseIntensities, 0, m_intensities, 0, m_intensities.length);
		if (!clashes.isEmpty()) applyFlagColors(clashes.distances01(), clashes.config());
		if (m_arrayColor != null) m_arrayColor.setColors(0, m_colors);
		if (m_arrayIntensity != null) m_arrayIntensity.setColors(0, m_intensities);
	}

	/** a point with a positive distance takes the colour of the first threshold above it */
	private void applyFlagColors(float[] distances01, @Nullable ClashConfig config) {
		int n = Math.min(nbPointsInShape, distances01.length);
		for (int p = 0; p < n; p++) {
			float d = distances01[p];
			if (d <= 0) continue;
			float r = 1f, g = 0f, b = 0f;
			if (config != null && config.colors().length > 0) {
				int k = 0;
				Float[] thresholds = config.thresholds01();
				while (k < thresholds.length && thresholds[k] != null && thresholds[k] >= 0 && d > thresholds[k]) k++;
				k = Math.min(k, Math.min(config.numColors(), config.colors().length) - 1);
				r = config.colors()[Math.max(k, 0)].x;
				g = config.colors()[Math.max(k, 0)].y;
				b = config.colors()[Math.max(k, 0)].z;
			}
			int i = 3 * p;
			m_colors[i] = m_intensities[i] = r;
			m_colors[i + 1] = m_intensities[i + 1] = g;
			m_colors[i + 2] = m_intensities[i + 2] = b;
		}
	}
}
