package algo.gen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All the combinations of p elements among n, each one an increasing array of 1-based positions,
 * in lexicographic order: C(n, p) arrays.
 */
public class RvAlgoCombination {

	private final List<int[]> m_results = new ArrayList<>();

	public RvAlgoCombination(int n, int p) {
		if (p < 0 || p > n)
			return;
		final int[] comb = new int[p];
		for (int i = 0; i < p; i++)
			comb[i] = i + 1;
		while (true) {
			m_results.add(comb.clone());
			// the rightmost position that can still move up
			int i = p - 1;
			while (i >= 0 && comb[i] == n - p + i + 1)
				i--;
			if (i < 0)
				break;
			comb[i]++;
			for (int j = i + 1; j < p; j++)
				comb[j] = comb[j - 1] + 1;
		}
	}

	public Collection<int[]> getResults() {
		return m_results;
	}
}
