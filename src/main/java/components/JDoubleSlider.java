package components;

import java.util.function.Function;

import javax.swing.JSlider;

/**
 * A slider over real values from a minimum to a maximum by a step: the integer positions of the
 * slider count the steps from the minimum. For example -1..1 by 0.1 has the positions 0..20.
 */
public class JDoubleSlider extends JSlider {

	private static final long serialVersionUID = 1L;

	private final double m_dMin;
	private final double m_dStep;

	public JDoubleSlider(double dMin, double dMax, double dStep) {
		super(0, (int) Math.round((dMax - dMin) / dStep));
		m_dMin = dMin;
		m_dStep = dStep;
	}

	/** @return the function from a slider position to its real value. */
	public Function<Integer, Double> calcTransform() {
		return (i) -> m_dMin + i * m_dStep;
	}

	public double getValueD() {
		return calcTransform().apply(getValue());
	}

	/** Moves the slider to the position nearest to the given value. */
	public void setValueD(double dValue) {
		setValue((int) Math.round((dValue - m_dMin) / m_dStep));
	}
}
