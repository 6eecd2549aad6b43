/*
 * Converts between OpenCV Mat objects, the program's 4x4 Mat4d/Mat4f matrices and AWT
 * BufferedImages. The 4x4 converters allocate a Mat or matrix of the matching element type and
 * hand it to the copy methods, which work column by column on a target that already exists.
 * Image-to-Mat first picks a Mat type from the image type through imgAllocMatCV and
 * getImgAsMatCVType. It then repacks the image's backing buffer into OpenCV's interleaved bytes,
 * blue first and alpha last. Mat-to-image reverses this through getMatCVAsImgType, and the two
 * equals overloads compare element by element.
 */
package util.opencv;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Static-only helper; the private constructor below stops any instance from being made.
 */
public class RvUtilOCVMat
{
//===============================================================================
// PREVENT INSTANTIATION

private RvUtilOCVMat()
{
}

//===============================================================================
// METHODS 

public static Mat mat4dToCV(final Mat4d mat4d) 
														// ===============================================================================
														// Convert mat4d to OpenCV mat.
														// ===============================================================================
{
	// CV_64FC1 holds doubles, so copyMat4dToCV stores every Mat4d value without narrowing.
	Mat matCV = new Mat(4, 4, CvType.CV_64FC1);	// doubles, 1 channel, 4x4

	copyMat4dToCV(mat4d, matCV);

	return matCV;
}
public static Mat mat4fToCV(final Mat4f mat4f)
														// ===============================================================================
														// Convert mat4f to OpenCV mat.
														// ===============================================================================
{
	// CV_32FC1 holds floats, matching Mat4f's precision.
	Mat matCV = new Mat(4, 4, CvType.CV_32FC1);	// floats, 1 channel, 4x4

	copyMat4fToCV(mat4f, matCV);

	return matCV;
}
public static Mat4d matCVTo4d(final Mat matCV)
														// ===============================================================================
														// Convert matCV4d to mat4d.
														// ===============================================================================
{
	// The new Mat4d is then overwritten with whatever part of the Mat falls inside its 4x4 bounds.
	Mat4d mat4d = new Mat4d();
	copyMatCVTo4d(matCV, mat4d);
	return mat4d;
}
public static Mat4f matCVTo4f(final Mat matCV)
														// ===============================================================================
														// Convert matCV4f to mat4f.
														// ===============================================================================
{
	Mat4f mat4f = new Mat4f();
	copyMatCVTo4f(matCV, mat4f);
	return mat4f;
}
public static void copyMat4dToCV(final Mat4d mat4d, Mat matCV) 
														// ===============================================================================
														// Copy mat4d to OpenCV mat (pre-existing, any size suffices).
														// ===============================================================================
{
	// One column buffer is reused; getColumn refills it on each pass.
	double[] col = new double[4];

	// The loops are bounded by min(4, width) and min(4, height), so a smaller Mat gets only the
	// top-left corner and a larger one keeps its extra elements. For example, a Mat of 3 rows by 2
	// columns takes i = 0..1 and j = 0..2, which is six elements.
	for (int i = 0; i < Math.min(4, matCV.width()); i++)
	{
		mat4d.getColumn(i, col);

		// put takes row then column, so j is the row and column i of the matrix lands in column i
		// of the Mat.
		for (int j = 0; j < Math.min(4, matCV.height()); j++)
			matCV.put(j, i, new double[]{col[j]});
	}
}
public static void copyMat4fToCV(final Mat4f mat4f, Mat matCV) 
														// ===============================================================================
														// Copy mat4f to OpenCV mat (pre-existing, any size suffices).
														// ===============================================================================
{
	float[] col = new float[4];

	for (int i = 0; i < Math.min(4, matCV.width()); i++)
	{
		mat4f.getColumn(i, col);

		// Each float is widened into a one-element double array for put, and OpenCV stores it as
		// the Mat's own element type.
		for (int j = 0; j < Math.min(4, matCV.height()); j++)
			matCV.put(j, i, new double[]{col[j]});
	}
}
public static void copyMatCVTo4d(Mat matCV, Mat4d mat4d) 
														// ===============================================================================
														// Copy matCV to mat4d (pre-existing).
														// ===============================================================================
{
	double[] col = new double[4];

	for (int i = 0; i < Math.min(4, matCV.width()); i++)
	{
		for (int j = 0; j < Math.min(4, matCV.height()); j++)
		{
			// get returns one value per channel; only channel 0 is read, so a single-channel Mat
			// is expected.
			double[] elem = matCV.get(j, i);
			col[j] = elem[0];
		}

		mat4d.setColumn(i, col);
	}
}
public static void copyMatCVTo4f(Mat matCV, Mat4f mat4f) 
														// ===============================================================================
														// Copy matCV to mat4f (pre-existing).
														// ===============================================================================
{
	float[] col = new float[4];

	for (int i = 0; i < Math.min(4, matCV.width()); i++)
	{
		for (int j = 0; j < Math.min(4, matCV.height()); j++)
		{
			double[] elem = matCV.get(j, i);
			// Narrowing cast; doubles beyond float precision are rounded.
			col[j] = (float) elem[0];
		}

		mat4f.setColumn(i, col);
	}
}
public static Mat imgToMatCV(BufferedImage img) 
														// ===============================================================================
														// Buffered image to Mat.
														// ===============================================================================
{
	// iLen counts every channel of every pixel, which is the byte count for the 8-bit Mat types
	// used here. For example, a 640x480 TYPE_INT_ARGB image maps to CV_8UC4, giving 307200 * 4 =
	// 1228800 bytes.
	Mat   mat   = imgAllocMatCV(img);
	int   iLen  = (int) (mat.total() * mat.channels());
	// The buffer is cast to int[] or byte[] below, depending on how each image type stores its
	// pixels.
	Object obImg = RvUtilImage.getBuffer(img);

	switch (img.getType())
	{
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
		{
			int iARGB;		
			byte[] buffCV = new byte[iLen];

			// Each packed int pixel i/4 becomes four bytes in B, G, R, A order, the channel order
			// the Mat is filled in.
			for (int i = 0; i < iLen; i+=4)
			{
				iARGB       = ((int[]) obImg)[i/4];
				buffCV[i+0] = (byte) RvUtilImage.getChannel(iARGB, RvUtilImage.CHANNEL.BLUE);
				buffCV[i+1] = (byte) RvUtilImage.getChannel(iARGB, RvUtilImage.CHANNEL.GREEN);
				buffCV[i+2] = (byte) RvUtilImage.getChannel(iARGB, RvUtilImage.CHANNEL.RED);
				buffCV[i+3] = (byte) RvUtilImage.getChannel(iARGB, RvUtilImage.CHANNEL.ALPHA);
			}

			mat.put(0, 0, buffCV);
		}
		break;
		case BufferedImage.TYPE_INT_BGR:
		{
			int i1BGR;		
			byte[] buffCV = new byte[iLen];

			for (int i = 0; i < iLen; i+=4)
			{
				i1BGR       = ((int[]) obImg)[i/4];
				buffCV[i+0] = (byte) RvUtilImage.getChannel(i1BGR, 16);		
				buffCV[i+1] = (byte) RvUtilImage.getChannel(i1BGR, 8);		
				buffCV[i+2] = (byte) RvUtilImage.getChannel(i1BGR, 0);		
				// The Mat is four-channel (CV_8UC4) but this image type has no alpha, so the
				// fourth byte is set to opaque 255.
				buffCV[i+3] = (byte) 255;		// fill alpha channel, 4th
			}

			mat.put(0, 0, buffCV);
		}
		break;
		case BufferedImage.TYPE_INT_RGB:
		{
			int i1BGR;		
			byte[] buffCV = new byte[iLen];

			for (int i = 0; i < iLen; i+=4)
			{
				i1BGR       = ((int[]) obImg)[i/4];
				buffCV[i+0] = (byte) RvUtilImage.getChannel(i1BGR, 0);		
				buffCV[i+1] = (byte) RvUtilImage.getChannel(i1BGR, 8);		
				buffCV[i+2] = (byte) RvUtilImage.getChannel(i1BGR, 16);		
				buffCV[i+3] = (byte) 255;		// fill alpha channel, 4th
			}

			mat.put(0, 0, buffCV);
		}
		break;
		case BufferedImage.TYPE_BYTE_GRAY:
		{
			// A gray image already holds one byte per pixel, as CV_8UC1 does, so the buffer is
			// copied directly.
			mat.put(0, 0, (byte[]) obImg);
		}
		break;
		case BufferedImage.TYPE_3BYTE_BGR:
		{
			// TYPE_3BYTE_BGR stores bytes as B, G, R per pixel, the same interleaving as CV_8UC3,
			// so no repacking is needed.
			mat.put(0, 0, (byte[]) obImg);
		}
		break;
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		{
			// These images store A, B, G, R per pixel; the loop moves alpha from the first byte to
			// the last.
			byte[] buffImg = (byte[]) obImg; 
			byte[] buffCV  = new byte[iLen];

			for (int i = 0; i < iLen; i+=4)
			{
				buffCV[i+0] = buffImg[i+1];	// b
				buffCV[i+1] = buffImg[i+2];	// g
				buffCV[i+2] = buffImg[i+3];	// r
				buffCV[i+3] = buffImg[i+0];	// a
			}

			mat.put(0, 0, buffCV);
		}
		break;
		default:
			// Any image type not listed above throws here.
			throw new UnsupportedOperationException();
	}

	return mat;
}
public static BufferedImage matCVToimg(Mat mat) 
														// ===============================================================================
														// Mat to Buffered image.
														// ===============================================================================
{
	// A value of -1 means the Mat type has no image counterpart; null is returned in that case.
	int typeImg = getMatCVAsImgType(mat);

	if (typeImg == -1)
		return null;

	// The Mat's width and height become the image's columns and rows.
	BufferedImage img   = new BufferedImage(mat.width(), mat.height(), typeImg);

	if (typeImg == BufferedImage.TYPE_USHORT_GRAY)
	{
		// 16-bit gray goes straight into the image's short array and skips the byte path below.
		mat.get(0, 0, ((DataBufferUShort) img.getRaster().getDataBuffer()).getData());
		return img;
	}

	Object        obImg = RvUtilImage.getBuffer(img);
	int           iLen  = (int) (mat.total() * mat.channels());
	// A byte buffer fits the remaining mapped Mat types, which all have 8-bit elements.
	byte[]        buffCV = new byte[iLen];			// TODO 3 handle other types

	mat.get(0, 0, buffCV);

	// Byte-backed images (3BYTE_BGR, BYTE_GRAY) share the Mat's byte layout and take a plain copy.
	if (obImg instanceof byte[])
		System.arraycopy(buffCV, 0, obImg, 0, buffCV.length);
	else if (obImg instanceof int[])
	{
		// An int-backed image is TYPE_INT_ARGB, the type chosen for CV_8UC4. Each B, G, R(, A)
		// group is reassembled into one ARGB int, and opaque alpha 0xFF is used when the Mat has
		// three channels.
		if (mat.channels() == 3)
		{
			for (int i = 0; i < iLen; i+=3)
				((int[]) obImg)[i / 3] = RvUtilImage.toARGB(0xFF, buffCV[i+2], buffCV[i+1], buffCV[i+0]);	
		}
		else if (mat.channels() == 4)
		{
			for (int i = 0; i < iLen; i+=4)
				((int[]) obImg)[i / 4] = RvUtilImage.toARGB(buffCV[i+3], buffCV[i+2], buffCV[i+1], buffCV[i+0]);	
		}
		else
		{
			// Any other channel count logs an error and yields null instead of a half-filled
			// image.
			Rvlog.logger.error("matCVToimg, Unhandled channel count: " + mat.channels());		// TODO 2 more if needed
			return null;
		}
	}
	else
		Rvlog.logger.error("matCVToimg, Unhandled type: " + mat.type());						// TODO 2 more if needed

	return img;
}
public static int getMatCVAsImgType(Mat mat) 
														// ===============================================================================
														// Get img type for given mat.
														// ===============================================================================
{
	int iType = -1;

	// The mapping is fixed: four-channel bytes give INT_ARGB, three give 3BYTE_BGR, one byte gives
	// BYTE_GRAY, and one 16-bit channel gives USHORT_GRAY.
	if (mat.type() == CvType.CV_8UC4)
		iType = BufferedImage.TYPE_INT_ARGB;
	else if (mat.type() == CvType.CV_8UC3)
		iType = BufferedImage.TYPE_3BYTE_BGR;
	else if (mat.type() == CvType.CV_8UC1)
		iType = BufferedImage.TYPE_BYTE_GRAY;
	else if (mat.type() == CvType.CV_16UC1)		// TODO 2 ushort gray, check
		iType = BufferedImage.TYPE_USHORT_GRAY;		
	else				
		Rvlog.logger.error("Unhandled OCV mat type: " + mat.type());		// TODO 2 more if needed

	return iType;
}
public static int getImgAsMatCVType(final @NotNull BufferedImage img) 
														// ===============================================================================
														// Get mat type for given image.
														// ===============================================================================
{
	// -1 signals an unmapped type once the error has been logged.
	int iType = -1;

	switch (img.getType())
	{
		case BufferedImage.TYPE_BYTE_GRAY:
			iType = CvType.CV_8UC1;
			break;
		case BufferedImage.TYPE_USHORT_GRAY:
			iType = CvType.CV_16UC1;
			break;
		case BufferedImage.TYPE_3BYTE_BGR:
			iType = CvType.CV_8UC3;
			break;
		case BufferedImage.TYPE_4BYTE_ABGR:
		case BufferedImage.TYPE_4BYTE_ABGR_PRE:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_ARGB_PRE:
		case BufferedImage.TYPE_INT_BGR:
			// Every packed-int and four-byte image type maps to four 8-bit channels, which is why
			// imgToMatCV writes four bytes per pixel even for RGB and BGR images.
			iType = CvType.CV_8UC4;
			break;
		default:
			Rvlog.logger.error("Unhandled image type for conversion to OCV: " + img.getType());		// TODO 2 more if needed
			break;
	}

	return iType;
}
public static Mat imgAllocMatCV(BufferedImage img) 
														// ===============================================================================
														// Allocate Mat to match buffered image.
														// ===============================================================================
{
	int    iType = getImgAsMatCVType(img);

	// The Mat constructor takes rows then columns, so height comes first.
	return new Mat(img.getHeight(), img.getWidth(), iType);
}
public static boolean equals(Mat matCV, Mat4d mat4d)
														// ===============================================================================
														// Equality test for Mat and Mat4d.
														// ===============================================================================
{
	// Only a 4x4 double Mat can match. A CV_32FC1 Mat, such as one from mat4fToCV, returns false
	// even when its values are equal.
	if ( matCV.size(0) != 4.0 || 
		  matCV.size(1) != 4.0 ||
		  matCV.type()          != CvType.CV_64FC1 )
		return false;

	double[] col  = new double[4];
	double[] elem = new double[1];

	for (int i = 0; i < 4; i++)
	{
		mat4d.getColumn(i, col);

		for (int j = 0; j < 4; j++)
		{
			matCV.get(j, i, elem);

			// Exact comparison with no tolerance, so results that differ only by rounding count as
			// unequal.
			if (elem[0] != col[j])
				return false;
		}
	}

	return true;
}
public static boolean equals(Mat matA, Mat matB)
														// ===============================================================================
														// Equality test for 2 Mat.
														// ===============================================================================
{
	// Size and type must agree first. The loop then compares the first four rows and columns,
	// channel 0 only.
	if ( matA.size(0) != matB.size(0) || 
		  matA.size(1) != matB.size(1) ||
		  matA.type()  != matB.type() )
		return false;

	double[] elemA = new double[1];
	double[] elemB = new double[1];

	for (int i = 0; i < 4; i++)
	{
		for (int j = 0; j < 4; j++)
		{
			elemA = matA.get(j, i);
			elemB = matB.get(j, i);

			if (elemA[0] != elemB[0])
				return false;
		}
	}

	return true;
}

}
