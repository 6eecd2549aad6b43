package demolition;

import static org.junit.jupiter.api.Assertions.*;

import gpu.computing.RvGPUManager;

import org.junit.jupiter.api.Test;

/** Needs an OpenCL device (.ci/run installs Debian's pocl). */
class RvDemoManagerTest {

	@Test
	void drawParamsAreUploadedForADisabledProjectionAndAgainAfterTheDeviceIsReleased() {
		RvDemoManager demoMan = RvDemoManager.getInstance();
		// DISABLED has no params of its own in the configuration
		assertTrue(demoMan.uploadOCLDrawParams(RvDemoManager.OctreeProjectionType.DISABLED));

		// the grazing filter and the PTX gap filling release the whole manager; its next user
		// activates it again, and the manager tells its listeners of the new device
		RvGPUManager.getInstance().release();
		assertTrue(RvGPUManager.getInstance().isReady());
		demoMan.onNewDeviceSelected();
		assertFalse(demoMan.getDrawParamBuff().isReleased());
		assertFalse(demoMan.getDBQuality().isReleased());
		assertTrue(demoMan.uploadOCLDrawParams(RvDemoManager.OctreeProjectionType.DEMO_PATCH));
	}
}
