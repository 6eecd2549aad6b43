package octree;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the loaded bytes of the point cloud nodes within a memory budget: a node that is no
 * longer used keeps its bytes until the loaded nodes exceed the budget, then the least recently
 * used ones are unloaded first.
 */
public class RvPointCloudOctreeCPUManager {

	private static final RvPointCloudOctreeCPUManager s_current = new RvPointCloudOctreeCPUManager(Runtime.getRuntime().maxMemory() / 4);

	public static RvPointCloudOctreeCPUManager getCurrent() { return s_current; }

	private final long m_budgetBytes;
	/** the loaded nodes and their byte counts, the least recently used first */
	private final LinkedHashMap<RvPointCloudOctreeNode, Integer> m_loaded = new LinkedHashMap<>(16, 0.75f, true);
	/** the loaded nodes nothing displays any more */
	private final Map<RvPointCloudOctreeNode, Boolean> m_unused = new java.util.HashMap<>();
	private long m_loadedBytes = 0;

	public RvPointCloudOctreeCPUManager(long budgetBytes) {
		m_budgetBytes = budgetBytes;
	}

	public synchronized long getLoadedBytes() { return m_loadedBytes; }

	public synchronized void onNodeLoaded(RvPointCloudOctreeNode node) {
		Integer previous = m_loaded.put(node, node.getDataByteLength());
		if (previous != null) m_loadedBytes -= previous;
		m_loadedBytes += node.getDataByteLength();
		m_unused.remove(node);
		trim();
	}

	/** a forced node is unloaded at once, the others when room is needed */
	public synchronized void onNodeUnused(RvPointCloudOctreeNode node, boolean bForce) {
		if (bForce) {
			unload(node);
			return;
		}
		// get, unlike containsKey, makes the node the most recently used one in m_loaded
		if (m_loaded.get(node) != null) m_unused.put(node, Boolean.TRUE);
		else node.unloadHard();
		trim();
	}

	private void unload(RvPointCloudOctreeNode node) {
		Integer bytes = m_loaded.remove(node);
		if (bytes != null) m_loadedBytes -= bytes;
		m_unused.remove(node);
		node.unloadHard();
	}

	private void trim() {
		if (m_loadedBytes <= m_budgetBytes) return;
		for (RvPointCloudOctreeNode node : new java.util.ArrayList<>(m_loaded.keySet())) {
			if (m_loadedBytes <= m_budgetBytes) break;
			if (m_unused.containsKey(node)) unload(node);
		}
	}
}
