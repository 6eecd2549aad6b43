package calibration;

import java.util.EventListener;

/** Listener of the selection and modification of the nodes of a calibration job structure */
public interface RvCalibrationJobStructureListener extends EventListener
{
	public void nodeSelectionModified(RvCalibrationJobStructureEvent e);

	public void nodeModified(RvCalibrationJobStructureEvent e);
}
