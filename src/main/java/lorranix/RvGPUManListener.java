package lorranix;

import java.util.EventListener;

/** Listener of the GPU manager: told when another OpenCL device has been selected */
public interface RvGPUManListener extends EventListener
{
	/** The buffers made on the previous device are gone and must be made again */
	public void onNewDeviceSelected();
}
