package preferences;

import util.RvTranslation;
import util.picking.CanvasDimensions;

/**
 * Quality levels of the depth buffers (the point clouds behind the station images), from none to
 * the best, with the image sizes used for picking and for rendering at each level.
 */
public enum QualityDB {
	NONE(CanvasDimensions.TB, CanvasDimensions.TB),
	MEDIUM(CanvasDimensions.Z, CanvasDimensions.Z2),
	HIGH(CanvasDimensions.ORIG, CanvasDimensions.Z);

	private final CanvasDimensions m_dimPicking;
	private final CanvasDimensions m_dimRender;

	QualityDB(CanvasDimensions dimPicking, CanvasDimensions dimRender) {
		m_dimPicking = dimPicking;
		m_dimRender = dimRender;
	}

	public CanvasDimensions getDimPicking() {
		return m_dimPicking;
	}

	public CanvasDimensions getDimRender() {
		return m_dimRender;
	}

	public RvTranslation getTitle() {
		return new RvTranslation("QualityDB." + name());
	}

	public boolean isBetterThan(QualityDB other) {
		return ordinal() > other.ordinal();
	}

	public boolean isEqualOrBetterThan(QualityDB other) {
		return ordinal() >= other.ordinal();
	}

	/** @return the level of the given index, brought into the range of the levels */
	public static QualityDB clamp(int iIndex) {
		QualityDB[] values = values();
		return values[Math.max(0, Math.min(values.length - 1, iIndex))];
	}
}
