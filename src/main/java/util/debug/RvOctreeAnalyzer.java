/*
 * Shows two read-only debug properties: how many octree contexts the current project holds, and
 * the sum of their total points. Both are computed again from the project manager on each read.
 * Writes are refused because both setters return false. The active flag only switches the
 * properties between read-only and disabled.
 */
package util.debug;

import java.util.List;
import java.util.stream.Stream;

import app.project.RvProjectManager;
import octree.RvOctreeContext;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

/**
 * Debug provider showing, while it is active, the octrees loaded: how many, and their number of points.
 */
public class RvOctreeAnalyzer implements IRvPropertyProvider {

	private boolean m_bActive = false;

	/**
	 * Both properties use this as their editable-state function, so setActive shows them or greys
	 * them out.
	 */
	private static IProperty.EditableState stateOf(RvOctreeAnalyzer a) {
		return a.m_bActive ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.DISABLED;
	}

	public static final IProperty NB_OCTREES = IRvPropertyProvider.createSimpleReadWrite(TypeField.INTEGER, "nbOctrees",
			(RvOctreeAnalyzer a) -> (long) contexts().size(), (RvOctreeAnalyzer a, Long v) -> false, RvOctreeAnalyzer::stateOf);
	public static final IProperty NB_POINTS = IRvPropertyProvider.createSimpleReadWrite(TypeField.INTEGER, "nbPoints",
			(RvOctreeAnalyzer a) -> contexts().stream().mapToLong(RvOctreeContext::getTotalPoints).sum(), (RvOctreeAnalyzer a, Long v) -> false,
			RvOctreeAnalyzer::stateOf);

	/**
	 * With no current project manager the list is empty, so both counts read 0.
	 */
	private static List<RvOctreeContext> contexts() {
		RvProjectManager man = RvProjectManager.getCurrent();
		return man != null ? man.getOctreesContexts() : List.of();
	}

	public void setActive(boolean bActive) {
		m_bActive = bActive;
	}

	public boolean isActive() {
		return m_bActive;
	}

	@Override
	public String contextDependentType() {
		return "OctreeAnalyzer";
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(NB_OCTREES, NB_POINTS);
	}
}
