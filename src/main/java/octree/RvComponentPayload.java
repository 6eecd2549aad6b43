package octree;

import app.IOctreePayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import rv3D.NotNull;

import util.gen.RvBoundingBox;

/**
 * Payload of a model octree node: the components (models) registered in the node.
 */
public class RvComponentPayload implements IOctreePayload {

	/** the models of the node, each with the time it was added */
	public final Map<IRvOctreeComponent, Long> modelMap = new ConcurrentHashMap<>();

	@NotNull
	protected final OctreeNode m_node;

	public RvComponentPayload(@NotNull OctreeNode node) {
		m_node = node;
	}

	public OctreeNode getNode() { return m_node; }

	public RvBoundingBox getBoundingBox() { return m_node.getBoundingBox(); }

	public void addModel(IRvOctreeComponent comp) {
		if (comp != null) modelMap.put(comp, System.currentTimeMillis());
	}

	public void removeModel(IRvOctreeComponent comp) { modelMap.remove(comp); }

	public boolean hasModels() { return !modelMap.isEmpty(); }

	public int getCount() { return modelMap.size(); }

	public void forAllModels(Consumer<IRvOctreeComponent> whatToDo) { modelMap.keySet().forEach(whatToDo); }
}
