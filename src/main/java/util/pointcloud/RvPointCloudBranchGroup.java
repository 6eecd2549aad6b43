package util.pointcloud;

import clash.ClashConfig;

import java.awt.Dimension;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;

import rv3D.Nullable;

/**
 * The points of a node in a canvas: a shape of the node geometry whose point size follows the
 * view (the size of a far point in pixels at a reference distance, times the user ratio).
 */
public class RvPointCloudBranchGroup extends BranchGroup {

	/** the distance at which the far size of a point is turned into pixels */
	private static final float REFERENCE_DISTANCE = 10f;
	private static final float POINT_SIZE_MAX = 16f;

	/** the point attributes of a plain point cloud: one pixel, not antialiased */
	public static PointAttributes getDefautlPatt() {
		PointAttributes patt = new PointAttributes(1f, false);
		patt.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		return patt;
	}

	private final boolean m_bShowIntensity;
	private final Shape3D m_shape = new Shape3D();
	private final PointAttributes m_pointAttributes = getDefautlPatt();
	@Nullable
	private RvPointCloudGeometry m_geometry;
	private double m_pointSizeRatio = 1.0;
	private float m_basePointSize = 1f;
	private float m_clashAmplitude = 0f;
	private boolean m_hasFlags = false;
	private ClashConfig m_clashConfig = null;
	private boolean m_hasNormals = false;
	private boolean m_hasSegmentation = false;

	public RvPointCloudBranchGroup(RvPointCloudGeometry geometry, boolean bShowIntensity) {
		m_bShowIntensity = bShowIntensity;
		setCapability(ALLOW_DETACH);
		m_shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		Appearance app = new Appearance();
		app.setPointAttributes(m_pointAttributes);
		m_shape.setAppearance(app);
		addChild(m_shape);
		setGeometry_DUM(geometry);
	}

	/** replaces the geometry of the shape */
	public void setGeometry_DUM(@Nullable RvPointCloudGeometry geometry) {
		m_geometry = geometry;
		m_shape.setGeometry(geometry != null ? geometry.getGeometryArray(m_bShowIntensity) : null);
	}

	public int nbPointsInShape() { return m_geometry != null ? m_geometry.nbPointsInShape : 0; }

	public void setHasFlags(boolean hasFlags, ClashConfig config) {
		m_hasFlags = hasFlags;
		m_clashConfig = config;
		updatePointSize();
	}

	public boolean hasFlags() { return m_hasFlags; }

	public ClashConfig getClashConfig() { return m_clashConfig; }

	public void setHasNormals(boolean hasNormals) { m_hasNormals = hasNormals; }

	public boolean hasNormals() { return m_hasNormals; }

	public void setHasSegmentation(boolean hasSegmentation) { m_hasSegmentation = hasSegmentation; }

	public boolean hasSegmentation() { return m_hasSegmentation; }

	/** clash points grow by the amplitude (0 for no blinking) */
	public void setClashAmplitude(float amplitude) {
		m_clashAmplitude = amplitude;
		updatePointSize();
	}

	public void setPointSizeRatio(double ratio) {
		m_pointSizeRatio = ratio;
		updatePointSize();
	}

	/**
	 * @param frameSize the size of the canvas in pixels
	 * @param imagePlateWidth the width of the image plate, in metres
	 * @param frontClipDistance the distance of the image plate
	 * @param finestGranularity the spacing of the points of the finest depth
	 * @param farSize the size of a point far away, in metres
	 * @param maxDisplayPoints the point budget of the canvas
	 */
	public void updateUniforms(Dimension frameSize, float imagePlateWidth, float frontClipDistance, float finestGranularity, float farSize,
			int maxDisplayPoints) {
		if (frameSize == null || frameSize.width <= 0 || imagePlateWidth <= 0) return;
		// metres per pixel at the reference distance, the image plate being at frontClipDistance
		float pixelAtReference = imagePlateWidth / frameSize.width * REFERENCE_DISTANCE / Math.max(frontClipDistance, 1e-3f);
		float pointWorldSize = Math.max(farSize, finestGranularity);
		m_basePointSize = pixelAtReference > 0 ? pointWorldSize / pixelAtReference : 1f;
		updatePointSize();
	}

	private void updatePointSize() {
		float size = (float) (m_basePointSize * m_pointSizeRatio);
		if (m_hasFlags) size *= 1f + Math.abs(m_clashAmplitude);
		m_pointAttributes.setPointSize(Math.max(1f, Math.min(POINT_SIZE_MAX, size)));
	}

	/** drops the geometry, the group being no longer displayed */
	public void release() {
		m_shape.setGeometry(null);
		m_geometry = null;
	}
}
