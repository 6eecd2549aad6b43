/*
 * Shows two editable debug properties that read and write global scoring state directly: the
 * default scoring method held by IRvNodeScorer and the static minimum pixel count of
 * RvTanBasedNodeScorer. The instance holds only the active flag, which switches both properties
 * between enabled and disabled. A write changes the setting for all code that reads those statics,
 * not just for this provider.
 */
package util.debug;

import java.util.stream.Stream;

import octree.IRvNodeScorer;
import octree.IRvNodeScorer.ScoringMethod;
import octree.RvTanBasedNodeScorer;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

/**
 * Debug provider to tweak, while it is active, the scoring of the octree nodes: the default method and the
 * minimal apparent size (in pixels) of a node.
 */
public class RvScoringTweaker implements IRvPropertyProvider {

	private boolean m_bActive = false;

	private static IProperty.EditableState stateOf(RvScoringTweaker t) {
		return t.m_bActive ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
	}

	public static final IProperty SCORING_METHOD = IRvPropertyProvider.createSimpleReadWrite(TypeField.ENUMERATION, "scoringMethod",
			(RvScoringTweaker t) -> IRvNodeScorer.getDefaultScoring(), (RvScoringTweaker t, ScoringMethod m) -> IRvNodeScorer.setDefaultScoring(m),
			RvScoringTweaker::stateOf);
	/**
	 * The setter assigns the static field itself, so the new minimum takes effect without any
	 * further call.
	 */
	public static final IProperty NB_PIXELS_MIN = IRvPropertyProvider.createSimpleReadWrite(TypeField.SCALE, "nbPixelsMin",
			(RvScoringTweaker t) -> RvTanBasedNodeScorer.s_nbPixelsMin, (RvScoringTweaker t, Double v) -> RvTanBasedNodeScorer.s_nbPixelsMin = v,
			RvScoringTweaker::stateOf);

	public void setActive(boolean bActive) {
		m_bActive = bActive;
	}

	public boolean isActive() {
		return m_bActive;
	}

	@Override
	public String contextDependentType() {
		return "ScoringTweaker";
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.of(SCORING_METHOD, NB_PIXELS_MIN);
	}
}
