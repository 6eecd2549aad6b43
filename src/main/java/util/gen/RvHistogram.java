package util.gen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import resource.RvDepthBufferPano;
import rv3D.Nullable;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * A histogram of values: m_size bins of width m_step from m_xMin; a value v falls into the bin (v - xMin) / step.
 */
public class RvHistogram {

	protected int[] m_histogram;
	protected double m_xMin;
	protected double m_step;
	protected long m_nbRecords;
	protected int m_yMax;

	/** an empty histogram of size bins of width step from xMin */
	public RvHistogram(int size, double step, double xMin) {
		m_histogram = new int[Math.max(size, 0)];
		m_step = step;
		m_xMin = xMin;
	}

	/** the histogram in size bins of the values whose flag in active is 1 (all when active is null), from their min to their max */
	public RvHistogram(double[] values, @Nullable short[] active, int size) {
		this(size, 1, 0);
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			if (active != null && active[i] != 1) continue;
			min = Math.min(min, values[i]);
			max = Math.max(max, values[i]);
		}
		if (min > max) return;
		m_xMin = min;
		m_step = max > min ? (max - min) / size : 1;
		for (int i = 0; i < values.length; i++) {
			if (active != null && active[i] != 1) continue;
			addToBin(Math.min((int) ((values[i] - m_xMin) / m_step), size - 1));
		}
	}

	/** a histogram already counted; xMax is implied by the size and the step */
	public RvHistogram(int[] histogram, double xMin, double xMax, double step, long nbRecords, int yMax) {
		m_histogram = histogram;
		m_xMin = xMin;
		m_step = step;
		m_nbRecords = nbRecords;
		m_yMax = yMax;
	}

	/** the histogram (256 bins) of the grey levels of the image's pixels that the depth buffer holds a point for, margin pixels left out at the top and bottom */
	public RvHistogram(RvDepthBufferPano db, BufferedImage image, int margin) {
		this(256, 1, 0);
		BufferedImage depth = db.getData();
		int w = image.getWidth(), h = image.getHeight();
		for (int y = margin; y < h - margin; y++) {
			for (int x = 0; x < w; x++) {
				if (depth != null && (depth.getRGB(x * depth.getWidth() / w, y * depth.getHeight() / h) & 0xFFFFFF) == 0) continue;
				addToBin(RvUtilImage.rgbToGrey(image.getRGB(x, y)));
			}
		}
	}

	private void addToBin(int index) {
		if (index < 0 || index >= m_histogram.length) return;
		m_histogram[index]++;
		m_nbRecords++;
		m_yMax = Math.max(m_yMax, m_histogram[index]);
	}

	/** Counts the value in its bin; a value outside the histogram is not counted */
	public void addRecord(double value) {
		double pos = (value - m_xMin) / m_step;
		if (pos >= 0) addToBin((int) pos);
	}

	public void addRecord(float value) {
		addRecord((double) value);
	}

	public int[] getHistogram() { return m_histogram; }
	public int getHistoSize() { return m_histogram.length; }
	public double getHistoStep() { return m_step; }
	public double getHistoXMin() { return m_xMin; }
	public long getHistoNbRecords() { return m_nbRecords; }
	public int getHistoYMax() { return m_yMax; }
	public int getHistoVal(int i) { return m_histogram[i]; }

	/**
	 * @return the histogram of the peaks: a bin that is the highest of the integralRange bins around it gets the sum of
	 *         them, the others 0. If bKeepOnlyTheBigOnes, peaks under pruneRatio times the highest peak are dropped too.
	 */
	public RvHistogram getPicHistogram(int integralRange, boolean bKeepOnlyTheBigOnes, double pruneRatio) {
		int n = m_histogram.length, half = Math.max(integralRange / 2, 1);
		int[] pics = new int[n];
		int highest = 0;
		for (int i = 0; i < n; i++) {
			if (m_histogram[i] == 0) continue;
			boolean bPeak = true;
			int sum = 0;
			for (int k = Math.max(i - half, 0); k <= Math.min(i + half, n - 1); k++) {
				sum += m_histogram[k];
				// on a plateau, the first bin is the peak
				if (m_histogram[k] > m_histogram[i] || (k < i && m_histogram[k] == m_histogram[i])) bPeak = false;
			}
			if (bPeak) {
				pics[i] = sum;
				highest = Math.max(highest, sum);
			}
		}
		RvHistogram res = new RvHistogram(pics, m_xMin, m_xMin + n * m_step, m_step, 0, 0);
		for (int i = 0; i < n; i++) {
			if (bKeepOnlyTheBigOnes && pics[i] < pruneRatio * highest) pics[i] = 0;
			res.m_nbRecords += pics[i];
			res.m_yMax = Math.max(res.m_yMax, pics[i]);
		}
		return res;
	}

	public RvHistogram getPicHistogram(int integralRange, boolean bKeepOnlyTheBigOnes, int pruneRatio) {
		return getPicHistogram(integralRange, bKeepOnlyTheBigOnes, (double) pruneRatio);
	}

	/** @return the 256 bins of the grey levels of the part (x0, y0, w, h) of the image */
	public static int[] getHistogramBW(BufferedImage image, int x0, int y0, int w, int h) {
		int[] histo = new int[256];
		for (int y = y0; y < y0 + h; y++) {
			for (int x = x0; x < x0 + w; x++) {
				histo[RvUtilImage.rgbToGrey(image.getRGB(x, y))]++;
			}
		}
		return histo;
	}

	/**
	 * @param percentThreshold the fraction of the values left out at each end
	 * @param iStart the first bin considered (the bins before it, such as the value 0, are left out)
	 * @return {min, max}: the bins where the counts from each end pass percentThreshold of the values
	 */
	public static int[] getRangeHistogram(int[] histo, double percentThreshold, int iStart) {
		long total = 0;
		for (int i = iStart; i < histo.length; i++) total += histo[i];
		double limit = percentThreshold * total;
		int min = iStart, max = histo.length - 1;
		long count = 0;
		for (int i = iStart; i < histo.length; i++) {
			count += histo[i];
			if (count > limit) { min = i; break; }
		}
		count = 0;
		for (int i = histo.length - 1; i >= iStart; i--) {
			count += histo[i];
			if (count > limit) { max = i; break; }
		}
		return new int[] { min, Math.max(min, max) };
	}

	/** @return the index of the highest bin, at least densityThreshold, within range bins of center; -1 when none */
	public static int getNeighborHighestDensityIndex(int[] histo, int center, int range, int histoSize, int densityThreshold) {
		int best = -1;
		for (int i = Math.max(center - range, 0); i <= Math.min(center + range, Math.min(histoSize, histo.length) - 1); i++) {
			if (histo[i] > 0 && histo[i] >= densityThreshold && (best == -1 || histo[i] > histo[best])) best = i;
		}
		return best;
	}

	/**
	 * Scans the bins from start to end (in either direction).
	 * @param seedIndex a candidate found before (-1 for none), kept unless a higher bin is found
	 * @param bFirstFound returns the first bin of at least densityThreshold instead of the highest one
	 * @return the index found, -1 when none
	 */
	public static int getBestCandidateIndex(int[] histo, int start, int end, int histoSize, int seedIndex, boolean bFirstFound, int densityThreshold) {
		int last = Math.min(histoSize, histo.length) - 1;
		int best = seedIndex >= 0 && seedIndex <= last ? seedIndex : -1;
		int sens = end < start ? -1 : 1;
		for (int i = start; sens > 0 ? i <= end : i >= end; i += sens) {
			if (i < 0 || i > last || histo[i] == 0 || histo[i] < densityThreshold) continue;
			if (bFirstFound) return i;
			if (best == -1 || histo[i] > histo[best]) best = i;
		}
		return bFirstFound ? -1 : best;
	}

	/** @return the lines describing the histogram, read back by {@link #createFrom(String)} once their tags are taken off */
	public List<String> getDescriptionAsList() {
		List<String> lines = new ArrayList<>();
		lines.add("HISTOxMin:: " + m_xMin);
		lines.add("HISTOstep:: " + m_step);
		lines.add("HISTOnbRecords:: " + m_nbRecords);
		StringBuilder sb = new StringBuilder();
		for (int v : m_histogram) {
			if (sb.length() > 0) sb.append(',');
			sb.append(v);
		}
		lines.add("HISTOvalues:: " + sb);
		return lines;
	}

	/** @return the histogram of the values of its description (xMin, step, number of records, counts), one a line; null when unreadable */
	@Nullable
	public static RvHistogram createFrom(String description) {
		try {
			String[] lines = description.split("\n");
			double xMin = Double.parseDouble(lines[0].trim());
			double step = Double.parseDouble(lines[1].trim());
			long nbRecords = Long.parseLong(lines[2].trim());
			String values = lines.length > 3 ? lines[3].trim() : "";
			String[] split = values.isEmpty() ? new String[0] : values.split(",");
			int[] histo = new int[split.length];
			int yMax = 0;
			for (int i = 0; i < split.length; i++) {
				histo[i] = Integer.parseInt(split[i].trim());
				yMax = Math.max(yMax, histo[i]);
			}
			return new RvHistogram(histo, xMin, xMin + histo.length * step, step, nbRecords, yMax);
		} catch (RuntimeException e) {
			Rvlog.logger.error("Unreadable histogram description: " + e.getMessage());
			return null;
		}
	}

	/** Saves the histogram as an image (one column a bin) in the file named, its format from its extension */
	public void saveHistogram(String fileName) {
		save(draw(m_histogram.length, Math.max(m_yMax, 1), List.of()), fileName);
	}

	/** Saves the histogram as a png image of width x height, with the marked bins drawn in red; fileName without extension */
	public void saveHistogram(int width, int height, String fileName, List<Integer> markedIndices) {
		save(draw(Math.max(width, 1), Math.max(height, 1), markedIndices), fileName + ".png");
	}

	private BufferedImage draw(int width, int height, List<Integer> markedIndices) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		int n = m_histogram.length;
		double yScale = (double) height / Math.max(m_yMax, 1);
		for (int i = 0; i < n; i++) {
			int x0 = i * width / n, x1 = Math.max((i + 1) * width / n, x0 + 1);
			int barHeight = (int) Math.round(m_histogram[i] * yScale);
			g.setColor(markedIndices.contains(i) ? Color.RED : Color.BLACK);
			g.fillRect(x0, height - barHeight, x1 - x0, barHeight);
		}
		g.dispose();
		return img;
	}

	private static void save(BufferedImage img, String fileName) {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		try {
			ImageIO.write(img, ext, new File(fileName));
		} catch (IOException e) {
			Rvlog.logger.error("Unable to save histogram " + fileName + ": " + e.getMessage());
		}
	}
}
