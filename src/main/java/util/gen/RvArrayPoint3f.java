package util.gen;

import java.util.ArrayList;

import tuples.Points.Point3f;

/**
 * A list of float points (a polyline or a polygon).
 */
public class RvArrayPoint3f extends ArrayList<Point3f> {
	private static final long serialVersionUID = 1L;
}
