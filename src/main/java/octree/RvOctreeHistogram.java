package octree;

import java.util.List;

import octree.OctreeTask.ScoredNode;

import util.gen.IntRange;

/**
 * Histogram of the points of some octrees by the score of their nodes: bin i holds the points of
 * the nodes scoring from 2^i - 1 to 2^(i+1) - 1 (the last bin holds all higher scores). It tells
 * which score threshold keeps about a requested number of points.
 */
public class RvOctreeHistogram {

	private final long[] m_bins;
	private final List<RvOctreeContext> m_contexts;
	private long m_numPointsAccepted = 0;
	private long m_numPointsFiltered = 0;
	private double m_binF = 0;

	public RvOctreeHistogram(int binCount, List<RvOctreeContext> contexts) {
		m_bins = new long[Math.max(binCount, 1)];
		m_contexts = contexts;
	}

	private int binOf(double score) {
		int bin = (int) Math.floor(Math.log(score + 1) / Math.log(2));
		return Math.max(0, Math.min(m_bins.length - 1, bin));
	}

	/** fills the bins with the points of the nodes the scorer accepts */
	public void compute(IRvNodeScorer scorer) {
		java.util.Arrays.fill(m_bins, 0);
		m_numPointsAccepted = 0;
		if (m_contexts == null || scorer == null) return;
		for (RvOctreeContext context : m_contexts) {
			RvOctreeNode start = context.getStartNode();
			if (start == null) continue;
			IRvNodeScorer scorerContext = context.relativize(scorer);
			start.walkDescendants(node -> {
				ScoredNode scn = scorerContext.score(node);
				if (scn == null) return scorerContext.test(node);
				long nbPoints = node instanceof RvPointCloudOctreeNode pcNode ? pcNode.getNbEigenPoints() : 0;
				m_bins[binOf(scn.score)] += nbPoints;
				m_numPointsAccepted += nbPoints;
				return true;
			}, IntRange.FULL);
		}
	}

	/**
	 * Takes the bins from the highest score down until they hold nPointsRequested points: the
	 * lower score of the last bin taken is the threshold.
	 * 
	 * @return the index of that bin
	 */
	public int computeBinFromTop(long nPointsRequested) {
		m_numPointsFiltered = 0;
		int bin = m_bins.length - 1;
		for (; bin >= 0; bin--) {
			m_numPointsFiltered += m_bins[bin];
			if (m_numPointsFiltered >= nPointsRequested) break;
		}
		bin = Math.max(bin, 0);
		m_binF = Math.pow(2, bin) - 1;
		return bin;
	}

	/** the score threshold found by computeBinFromTop */
	public double getBinF() { return m_binF; }

	/** the points of all the nodes the scorer accepted */
	public long getNumPointsAccepted() { return m_numPointsAccepted; }

	/** the points of the nodes scoring at least the threshold */
	public long getNumPointsFiltered() { return m_numPointsFiltered; }
}
