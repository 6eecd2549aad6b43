/*
 * Batch-tests a global transform between each scanned colour panorama and a separately captured 2D
 * panorama of the same station, with two retry strategies for failed matches. main loads the scan
 * image, its depth PNG and the 2D panorama, calls
 * RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d, and checks the result with isValid. On
 * failure, test 3 retries after inpainting pixels that createBadPixelMask flags from the depth
 * buffer. Test 4 retries after one and then two depth-aware halvings from downsampleByDepth, which
 * uses depthMatrix to rank samples by nearness.
 */
package util.opencv;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Range;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvUtilOpenCV_unused {


    public static void main(String[] args)
    {
        RvUtilImage.initOCV();

        // Picks the experiment: 3 retries with inpainting, 4 retries with downsampling, and any
        // other value makes main return without doing anything.
        final int  iTest=5;

        if (iTest==3)
        {
            for (int i_station = 0; i_station < 195; i_station++)
            {
                // Both indices are the same, so each scan is paired with the 2D panorama that has
                // the same station number.
                int iStation1 = i_station, iStation2 = i_station;

                Path pathRoot = Paths.get("D:\\ProjectData\\MySurvey_Site\\DATA\\STRUCTURE\\PLAN\\");
                Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d_C.jpg", iStation1, iStation1));
                Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d DEPTH.png", iStation1, iStation1));
                String img2Dsphr_bgn = String.format("PanosUHD\\%03dP\\IMG\\%05dP_", iStation2, iStation2);
                RvDepthBufferPano depthBufferImg3D;
                BufferedImage img3Ddepth;
                try
                {
                    img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
                }
                catch (IOException e)
                {
                    // A failed depth read returns from main, ending the whole batch, while
                    // unreadable colour images below only skip the current station.
                    return;
                }
                depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);

                Mat   img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(),Imgcodecs.IMREAD_UNCHANGED), // Image 3D as sphere
                        img2Dsphr_full = RvUtilOpenCV.readConcatenateImage(pathRoot,img2Dsphr_bgn,8,"_",4,".jpg"); // Image 2D as sphere

                // Imgcodecs.imread yields an empty Mat when the file cannot be read or decoded, so
                // empty() is the read-failure test here.
                if (img3Dsphr_full.empty() || img2Dsphr_full.empty())
                {
                    Rvlog.logger.error("Cannot read images!");
                    continue;
                }

                TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);
                // A valid first result needs no further action in this experiment; only failures
                // are retried and logged.
                if(transfer_matrix.isValid(10, 0.9))
                {
                }
                else {
                    Rvlog.logger.info("Transfer from scan A "+iStation1+ " to "+iStation2);

                    // Pixels with zero depth or with depth beyond their neighbourhood are marked
                    // 255, and their colours are replaced before the second attempt.
                    Mat badPixelMask = createBadPixelMask(depthBufferImg3D);
                    img3Dsphr_full  = inpaintOverMask(img3Dsphr_full, badPixelMask);

                    transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);
                    if(transfer_matrix.isValid(10, 0.9))
                    {

                    }
                    else
                    {
                        Rvlog.logger.info("Transfer from scan B "+iStation1+ " to "+iStation2);

                    }
                }
            }
            return ;
        }
        if (iTest==4) {
            for (int i_station = 0; i_station < 195; i_station++)
            {
                int iStation1 = i_station, iStation2 = i_station;

                Path pathRoot = Paths.get("D:\\ProjectData\\MySurvey_Site\\DATA\\STRUCTURE\\PLAN\\");
                Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d_C.jpg", iStation1, iStation1));
                Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d DEPTH.png", iStation1, iStation1));
                String img2Dsphr_bgn = String.format("PanosUHD\\%03dP\\IMG\\%05dP_", iStation2, iStation2);
                RvDepthBufferPano depthBufferImg3D;
                BufferedImage img3Ddepth;
                try
                {
                    img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
                }
                catch (IOException e)
                {
                    Rvlog.logger.error("Cannot read depth image!");
                    return;
                }
                // downsampleByDepth later requires this buffer to have exactly the same width and
                // height as the colour scan read below.
                depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);

                Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED), // Image 3D as sphere
                        img2Dsphr_full = RvUtilOpenCV.readConcatenateImage(pathRoot, img2Dsphr_bgn, 8, "_", 4, ".jpg"); // Image 2D as sphere

                if (img3Dsphr_full.empty() || img2Dsphr_full.empty())
                {
                    Rvlog.logger.error("Cannot read images!");
                    continue;
                }
                TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);
                if (transfer_matrix.isValid(10, 0.9))
                {
                } else
                {
                    Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + " failed on the first try");

                    // downsampleByDepth fills but does not allocate its colour output, so the
                    // caller creates it at half size with the source type.
                    Mat downImage3D = new Mat(img3Dsphr_full.height() / 2, img3Dsphr_full.width() / 2, img3Dsphr_full.type());
                    RvDepthBufferPano downDepth3D = downsampleByDepth(img3Dsphr_full, depthBufferImg3D, downImage3D);

                    transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(downImage3D, img2Dsphr_full, downDepth3D);
                    if (transfer_matrix.isValid(10, 0.9))
                    {
                    } else
                    {

                        Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + " failed after first downsampling");

                        // The second halving starts from the first halving's outputs, so the scan
                        // ends up at a quarter of its original width and height.
                        Mat downImage3D_ = new Mat(downImage3D.height() / 2, downImage3D.width() / 2, downImage3D.type());
                        RvDepthBufferPano downDepth3D_ = downsampleByDepth(downImage3D, downDepth3D, downImage3D_);

                        transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(downImage3D_, img2Dsphr_full, downDepth3D_);
                    }
                }

                // This check covers whichever attempt ran last, so a first-try success is logged
                // here too.
                if (transfer_matrix.isValid(10, 0.9))
                {
                    Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + "\n" + transfer_matrix.descriptionString());
                } else
                {
                    Rvlog.logger.info("Transfer from scan " + iStation1 + " to UHD " + iStation2 + " failed after 2nd downsampling");
                }
            }
            return;
        }
    }

    // Inpaints the image in overlapping tiles and stitches the tile centres back together
    private static Mat inpaintOverMask(Mat img, Mat msk) {
        // Tiles are 108 pixels square and are inpainted with 10 extra pixels of context on each
        // side that is then cut away.
        int subResolution = 108;
        int subOffset = 10;

        Mat imgInpnt = null;

        // The tile count is a ceiling division, so a partial last row of tiles is still processed;
        // a height of 250 gives 249/108+1 = 3 rows.
        for (int iVrtcl = 0; iVrtcl < (img.height()-1)/subResolution + 1; iVrtcl++) {
            Mat imgInpntH = null;
            int vOffset = iVrtcl * subResolution;
            // Unprimed bounds give the padded tile in image coordinates, and primed bounds give
            // the kept core inside that tile. For a height of 250: row 0 takes 0..118 and keeps
            // 0..108; row 1 takes 98..226 and keeps 10..118; row 2 takes 206..250 and keeps
            // 10..44. That yields 108+108+34 = 250 rows.
            int vMin = Math.max(vOffset - subOffset,0),
                vMax = Math.min(vOffset + subResolution + subOffset,img.height()),
                vMin_ = vOffset - vMin,
                vMax_ = Math.min(vMin_ + subResolution, -vMin + vMax);
            Range vRange = new Range(vMin,vMax),
                  vRange_ = new Range(vMin_,vMax_);
            for (int iHrztl = 0; iHrztl < (img.width()-1)/subResolution + 1; iHrztl++) {
                int hOffset = iHrztl * subResolution;
                int hMin = Math.max(hOffset - subOffset,0),
                        hMax = Math.min(hOffset + subResolution + subOffset,img.width()),
                        hMin_ = hOffset - hMin,
                        hMax_ = Math.min(hMin_ + subResolution, -hMin + hMax);
                Range hRange = new Range(hMin,hMax),
                      hRange_ = new Range(hMin_,hMax_);

                // submat returns views, so the padded tiles read the input image and mask directly
                // without copying.
                Mat  imgSub =img.submat(vRange,hRange),
                     mskSub =msk.submat(vRange,hRange),
                     inpSub = new Mat(imgSub.size(), CvType.CV_8UC3);

                // The output tile is 8-bit three-channel, so the image must be a colour 8-bit Mat.
                // Non-zero mask pixels are refilled by the Telea method within a radius of 5.
                Photo.inpaint(imgSub,mskSub,inpSub,5.0,Photo.INPAINT_TELEA);

                // Kept cores are joined left to right into a strip, and the strips are then
                // stacked top to bottom, rebuilding an image the size of the input.
                if (imgInpntH == null)
                    imgInpntH = inpSub.submat(vRange_,hRange_);
                else {
                    List<Mat> src = Arrays.asList(imgInpntH,inpSub.submat(vRange_,hRange_));
                    Core.hconcat(src, imgInpntH);
                }
            }
            if (imgInpnt == null)
                imgInpnt = imgInpntH;
            else {
                List<Mat> src = Arrays.asList(imgInpnt, imgInpntH);
                Core.vconcat(src, imgInpnt);
            }
        }
        return imgInpnt;
    }

    @NotNull
    private static RvDepthBufferPano downsampleByDepth(@NotNull Mat imgColor, @NotNull RvDepthBufferPano bfrDepth, @NotNull Mat newColor) {
        // The colour image and the depth buffer must match in size, because the same source
        // coordinates index both.
        if (imgColor.height() == bfrDepth.getHeight() && imgColor.width() == bfrDepth.getWidth()) {
            // Integer halving drops the last row or column when a dimension is odd.
            int newWidth = imgColor.width() / 2,
                    newHeight = imgColor.height() / 2;
            Mat imgDepth = depthMatrix(bfrDepth);
            Mat bfrDepth_ = RvUtilOCVMat.imgToMatCV(bfrDepth.getData());
            Mat newBDpth_ = new Mat(newHeight, newWidth, bfrDepth_.type());

            for (int iH = 0; iH < newHeight; iH++)
                for (int iW = 0; iW < newWidth; iW++) {
                    // indexMin encodes the chosen 2x2 neighbour as row offset indexMin/2 and
                    // column offset indexMin%2, so 3 means (+1,+1). Each candidate is compared
                    // with the current minimum, and the strict < keeps the earlier pixel on ties.
                    int indexMin = 0;
                    // keep the nearest of the four source pixels
                    if (imgDepth.get(iH * 2, iW * 2 + 1)[0] < imgDepth.get(iH * 2 + indexMin / 2, iW * 2 + indexMin % 2)[0])
                        indexMin = 1;
                    if (imgDepth.get(iH * 2 + 1, iW * 2)[0] < imgDepth.get(iH * 2 + indexMin / 2, iW * 2 + indexMin % 2)[0])
                        indexMin = 2;
                    if (imgDepth.get(iH * 2 + 1, iW * 2 + 1)[0] < imgDepth.get(iH * 2 + indexMin / 2, iW * 2 + indexMin % 2)[0])
                        indexMin = 3;
                    // The raw depth-buffer pixel is copied, not the float depth, so the
                    // downsampled buffer keeps its encoding and can be rebuilt with FORMAT_V1.
                    newBDpth_.put(iH, iW, bfrDepth_.get(iH * 2 + indexMin / 2, iW * 2 + indexMin % 2));
                    newColor.put(iH, iW, imgColor.get(iH * 2 + indexMin / 2, iW * 2 + indexMin % 2));
                }
            return RvDepthBufferPano.create(RvUtilOCVMat.matCVToimg(newBDpth_), RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
        }

        // On a size mismatch, newColor is left untouched and the original buffer is returned.
        Rvlog.logger.error("Method downsampleByDepth() requires inputs of same dimmension");

        return bfrDepth;
    }

    private static Mat depthMatrix(RvDepthBufferPano depthBufferImg3D) {
        Mat depthMatrix = new Mat(
                depthBufferImg3D.getHeight(),
                depthBufferImg3D.getWidth(), CvType.CV_32FC1
        );

        for (int iW = 0; iW < depthBufferImg3D.getWidth(); iW++) {
            for (int iH = 0; iH < depthBufferImg3D.getHeight(); iH++) {
                double depth;
                // Zero means no depth here. Mapping it to infinity means a hole is never chosen as
                // the nearest sample unless all four candidates are holes.
                if ((depth = depthBufferImg3D.getDepth(iW,iH)) == 0)
                    depth = Double.POSITIVE_INFINITY;
                depthMatrix.put( iH, iW, depth);
            }
        }
        return depthMatrix;
    }

    private static Mat createBadPixelMask(RvDepthBufferPano depthBufferImg3D) {
        Mat depthMatrix = new Mat(
                depthBufferImg3D.getHeight(),
                depthBufferImg3D.getWidth(), CvType.CV_32FC1),
            nonZeroMask = new Mat(
                depthBufferImg3D.getHeight(),
                depthBufferImg3D.getWidth(), CvType.CV_32FC1),
            dpthMtrxBlr = new Mat(
                depthBufferImg3D.getHeight(),
                depthBufferImg3D.getWidth(), CvType.CV_32FC1),
            nonZrMskBlr = new Mat(
                depthBufferImg3D.getHeight(),
                depthBufferImg3D.getWidth(), CvType.CV_32FC1),
            lclDepthVar = new Mat(
                depthBufferImg3D.getHeight(),
                depthBufferImg3D.getWidth(), CvType.CV_32FC1),
            badPixelMask = new Mat(
                depthBufferImg3D.getHeight(),
                depthBufferImg3D.getWidth(), CvType.CV_8UC1);

        // getDepth takes the column first, while Mat.put takes the row first.
        for (int iW = 0; iW < depthBufferImg3D.getWidth(); iW++) {
            for (int iH = 0; iH < depthBufferImg3D.getHeight(); iH++) {
                double depth;
                depthMatrix.put( iH, iW, depth = depthBufferImg3D.getDepth(iW, iH));
                // The 0/1 validity mask lets the blurs below average only pixels that have depth.
                nonZeroMask.put(iH, iW, new double[] {depth!=0 ? 1 : 0});
            }
        }

        int blurRadius = 7;
        // Dividing the blurred depth by the blurred validity mask gives the mean of valid
        // neighbours only. For example, if half of a window has depth 2.0 and half is zero, the
        // blurs give about 1.0 and 0.5, and the ratio gives 2.0. Sigma 0 makes OpenCV derive it
        // from the 7x7 kernel.
        Imgproc.GaussianBlur(depthMatrix, dpthMtrxBlr, new Size(blurRadius,blurRadius),0);
        Imgproc.GaussianBlur(nonZeroMask, nonZrMskBlr, new Size(blurRadius,blurRadius),0);

        for (int iW = 0; iW < depthBufferImg3D.getWidth(); iW++) {
            for (int iH = 0; iH < depthBufferImg3D.getHeight(); iH++) {
                double mskBlr = nonZrMskBlr.get(iH, iW)[0];
                // The floor of 0.0001 prevents division by zero where no neighbour has depth.
                mskBlr = mskBlr > 0.0001 ? mskBlr : 0.0001;
                double averg = dpthMtrxBlr.get(iH, iW)[0] / mskBlr;
                double devtn = depthMatrix.get(iH, iW)[0] - averg;
                // Missing pixels contribute no deviation, so they do not inflate the local
                // variance of their neighbours.
                if (depthMatrix.get(iH, iW)[0] == 0) devtn = 0;
                lclDepthVar.put(iH, iW, new double[]{devtn * devtn});
            }
        }

        // Blurring the squared deviations, then dividing by the same validity mask below, gives a
        // local variance over valid pixels.
        Imgproc.GaussianBlur(lclDepthVar,lclDepthVar, new Size(blurRadius,blurRadius),0);

        for (int iW = 0; iW < depthBufferImg3D.getWidth(); iW++)
            for (int iH = 0; iH < depthBufferImg3D.getHeight(); iH++) {
                double mskBlr = nonZrMskBlr.get(iH, iW)[0];
                mskBlr = mskBlr > 0.0001 ? mskBlr : 0.0001;
                double averg = dpthMtrxBlr.get(iH, iW)[0] / mskBlr,
                        varnc = lclDepthVar.get(iH, iW)[0] / mskBlr,
                        stdev = Math.sqrt(varnc);
                // A pixel is bad if it has no depth, or if its neighbourhood is uneven and the
                // pixel lies farther than the local mean plus an eighth of the deviation. For
                // example, with a mean of 2.0 and a deviation of 0.4, the threshold is 2.05, so a
                // depth of 2.1 is flagged.
                boolean isBad = (depthMatrix.get(iH,iW)[0] == 0) ||
                                    ((stdev > 0.05) && (depthMatrix.get(iH, iW)[0] > (averg + stdev / 8.0)));
                badPixelMask.put(iH, iW, new double[] {isBad ? 255 : 0});
            }
        return badPixelMask;
    }
}
