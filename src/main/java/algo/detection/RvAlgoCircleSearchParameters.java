package algo.detection;

/**
 * The radius constraint of the circle searches: when it is used, a circle is valid only with a
 * radius between the allowed minimum and maximum.
 */
public class RvAlgoCircleSearchParameters {

	private boolean m_bUseRadiusConstraint;
	private double m_radiusAllowedMin;
	private double m_radiusAllowedMax;

	public RvAlgoCircleSearchParameters(boolean bUseRadiusConstraint, double radiusMin, double radiusMax) {
		set(bUseRadiusConstraint, radiusMin, radiusMax);
	}

	public void set(boolean bUseRadiusConstraint, double radiusMin, double radiusMax) {
		m_bUseRadiusConstraint = bUseRadiusConstraint;
		m_radiusAllowedMin = radiusMin;
		m_radiusAllowedMax = radiusMax;
	}

	public double getRadiusAllowedMin() { return m_radiusAllowedMin; }

	public double getRadiusAllowedMax() { return m_radiusAllowedMax; }

	/** @return true if the radius meets the constraint, or if no constraint is used */
	public boolean isValidCircle(double radius) {
		return !m_bUseRadiusConstraint || (radius >= m_radiusAllowedMin && radius <= m_radiusAllowedMax);
	}
}
