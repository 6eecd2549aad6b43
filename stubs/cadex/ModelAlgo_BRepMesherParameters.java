/*
 * Stand-in for the CAD exchange SDK (no registry serves it): the parameters of its mesher, kept as
 * set.
 */
package cadex;

public class ModelAlgo_BRepMesherParameters {
	public enum Granularity {
		Fine
	}

	private final Granularity m_granularity;

	public ModelAlgo_BRepMesherParameters(Granularity theGranularity) {
		m_granularity = theGranularity;
	}
}
