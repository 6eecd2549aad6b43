package util.opencv;

import tuples.Matrices;

/**
 * The pose of an image as a structure-from-motion tool gives it: the rotation (world to camera,
 * row by row) and the centre of the camera in the world.
 */
public class ImagePoseInfo {

	private final int m_poseId;
	private final int m_imageNumber;
	private final double[] m_rotation;
	private final double[] m_center;

	public ImagePoseInfo(int poseId, int imageNumber, double[] rotation, double[] center) {
		m_poseId = poseId;
		m_imageNumber = imageNumber;
		m_rotation = rotation.clone();
		m_center = center.clone();
	}

	/** @return the image (camera) to world matrix: the transposed rotation, then the centre */
	public Matrices.Mat4d getTransformMat() {
		final double[] r = m_rotation, c = m_center;
		return new Matrices.Mat4d(new double[] {
			r[0], r[3], r[6], c[0],
			r[1], r[4], r[7], c[1],
			r[2], r[5], r[8], c[2],
			0, 0, 0, 1 });
	}

	@Override
	public String toString() {
		return "pose " + m_poseId + " of image " + m_imageNumber;
	}
}
