package util.gen;

import java.util.List;

import org.jogamp.vecmath.Tuple3d;

import rv3D.Nullable;

/**
 * Statistics over sets of points.
 */
public final class RvUtilStatistics {

	private RvUtilStatistics() {
	}

	/**
	 * Computes the mean of the points (tuples or point records) into mean.
	 * @param active when not null, only the points whose flag is 1 are counted
	 * @return the number of points counted; mean is left at 0 when it is 0
	 */
	public static int getMeanValue(List<?> points, @Nullable short[] active, double[] mean) {
		mean[0] = mean[1] = mean[2] = 0;
		int n = 0;
		for (int i = 0; i < points.size(); i++) {
			if (active != null && active[i] != 1) continue;
			Tuple3d t = RvUtil.getTuple3d(points.get(i));
			if (t == null) continue;
			mean[0] += t.x;
			mean[1] += t.y;
			mean[2] += t.z;
			n++;
		}
		if (n > 0) {
			mean[0] /= n;
			mean[1] /= n;
			mean[2] /= n;
		}
		return n;
	}
}
