/*
 * Float RGB color that converts to and from AWT colors.
 */
package tuples;

import java.awt.Color;

import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

/**
 * An RGB color of three floats in [0,1].
 */
public class Col3f extends Color3f {
	private static final long serialVersionUID = 1L;

	public Col3f() { super(); }
	public Col3f(float r, float g, float b) { super(r, g, b); }
	public Col3f(float[] v) { super(v); }
	public Col3f(Tuple3f t) { super(t); }
	public Col3f(Tuple3d t) { super(t); }
	/**
	 * Scales each 0–255 AWT channel into [0,1], e.g. 128 becomes about 0.502; alpha is dropped.
	 */
	public Col3f(Color color) { super(color.getRed() / 255.f, color.getGreen() / 255.f, color.getBlue() / 255.f); }

	/** @return the colour as an AWT colour */
	public Color get() { return new Color(Math.max(0f, Math.min(1f, x)), Math.max(0f, Math.min(1f, y)), Math.max(0f, Math.min(1f, z))); }
}
