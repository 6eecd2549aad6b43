/*
 * Checks the couple compliance that RvElementGCItemHelper computes for two parallel rails placed
 * exactly as planned, reading the alignment offset back from the returned configuration manager.
 */
package orys.object;

import static org.junit.jupiter.api.Assertions.*;

import app.project.HeadlessProject;

import org.junit.jupiter.api.Test;

import orys.orga.RvComplianceRequestDUS;

import tuples.Vectors.Vector3d;

import util.geom.RvCartesianSystem;
import util.orga.RvConfigurationManager;

/** The compliance of a couple of rails, as a rail's compliance reads it from its coupled rail. */
class RvElementGCItemHelperTest {

	/**
	 * Builds a frame at (0, y, 0) with axes along X and Y, so two rails differ only by their
	 * offset in Y.
	 */
	private static RvCartesianSystem rail(double y) {
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(0, y, 0);
		cartesian.setAxis(new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), false, false);
		return cartesian;
	}

	@Test
	void twoRailsSideBySideAsPlannedAreAligned() throws Exception {
		RvConfigurationManager mgr = RvElementGCItemHelper.getCoupleComplianceManagerRail(rail(0), rail(1.5), rail(0), rail(1.5),
				2, 0.2, 2, 0.2, HeadlessProject.get());
		// Measured and planned frames are identical, so the alignment offset must come out as 0.
		assertEquals(0, mgr.getDouble(RvComplianceRequestDUS.askedKey("OFFSET_ALIGN", -1, -1, false, false, false, false, false), -1), 1e-9);
	}
}
