/*
 * Estimates the similarity transform (rotation, translation and uniform scale) that carries camera
 * poses from a structure-from-motion reconstruction into the global frame of the 3D scan stations.
 * parsePoseSFM turns the SfM camera file into a pose map keyed by image number. importFromMeshroom
 * then registers each image against the station images to get its pose in the station frame. It
 * stops once five per-image estimates agree in rotation, takes the scale from two of those
 * cameras, and averages two single-camera transforms. Finally it checks that average against every
 * image.
 */
package util.opencv;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Feature2D;

import pov.RvLocator;

import tuples.Matrices;

import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

/**
 * Pathline fusion 2d images stations -> 3d scans (OCLA)
 */
public class RvPathline {

    /*
     * importing poses from Meshroom
     * f:\OCLA\Meshroom\MeshroomCache\StructureFromMotion\80d8ccee1c594399381672da8757e990efadc598\cameras.sfm
     */
    public static void importFromMeshroom() {
        // OpenCV must be initialised before any Mat, detector or matcher below is created.
        RvUtilImage.initOCV();

        Path cameraPoseFileName = Paths.get("F:\\OCLA\\Meshroom\\MeshroomCache\\StructureFromMotion\\80d8ccee1c594399381672da8757e990efadc598\\cameras.sfm");

        // ----- import poses from Meshroom

        Map<Integer, ImagePoseInfo> imagePoseInfoMap = parsePoseSFM(cameraPoseFileName);
        // With no parsed poses there is nothing to register or scale.
        if (RvUtil.isNullOrEmpty(imagePoseInfoMap)) {
            return;
        }

        // Images order for associating 2d best parallel from 3d scans
        List<Integer> shuffledKeys = new ArrayList<>(imagePoseInfoMap.keySet());
        // The fixed seed makes the shuffled order repeat on every run, so the early stop below
        // always sees the same images first.
        Collections.shuffle(shuffledKeys, new Random(0));

        // ----- other inputs

        // 3D - Structure (in 3D)
        Path pathRoot = Paths.get("F:\\OCLA\\DATA\\STRUCTURE\\HANGAR");
        // H_1\\IMG\\H_ 1_C.jpg   %1$d
        String imgStr = "Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg";

        // 2D - Images (in 2D)
        Path img2dPath = Paths.get("F:\\OCLA\\GoPro\\Output");
        // %1$5d pads with spaces, not zeros, so image 12 reads "tmpimage   12" followed by the JPG
        // extension.
        String img2DNameFrmt = new StringBuilder("tmpimage%1$5d").append(ImageFileExt.JPG.getDotExt()).toString();

        MatOfFloat fisheyeDistCoeffs = new MatOfFloat(new float[]{0.054477718f, 0.023057126f, -0.021910382f, 0.0056422194f});
        Mat fisheyeCameraMatrix = new Mat(3, 3, CvType.CV_32FC1);
        // Row-major pinhole matrix: focal length 847 on both axes, principal point (959.5, 719.5),
        // last row 0 0 1.
        fisheyeCameraMatrix.put(0, 0, new float[]{847, 0f, 959.5f, 0f, 847, 719.5f, 0f, 0f, 1});
        RvUtilOpenCV.IntrinsicInfo intrinsicInfo = new RvUtilOpenCV.IntrinsicInfo(fisheyeCameraMatrix, fisheyeDistCoeffs, RvUtilOpenCV.CameraLensDescriptor.FISHEYE);

        // Each station ID fills the H_%d placeholders of imgStr, e.g. station 3 gives
        // "Stations\H_3\IMG\H_ 3_C.jpg".
        int[] scanStations = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        float[] divisors = {1, 2, 4};

        RvUtilOpenCV.FeatureDescriptor descriptorType = RvUtilOpenCV.FeatureDescriptor.SIFT;
        // The detector and matcher are built once and shared by both image loops.
        Feature2D detector = RvUtilOpenCV.initiateDetector(descriptorType);
        DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptorType);

        // ------ calculate pose from scans per image

        List<TransformationMatrixImg1ToImg2> cameraToGlobalList = new ArrayList<>();
        List<TransformationMatrixImg1ToImg2> meshrmToGlobalList = new ArrayList<>();

        // Stays null unless the loop finds five rotation-consistent estimates; the code after the
        // loop returns early in that case.
        Set<Integer> medianAngleTrnsformIDs = null;

        for (int iImage : shuffledKeys) {
            Mat img2dFull = RvUtilOpenCV.readImageFromDisk(img2dPath, String.format(img2DNameFrmt, iImage), iImage);
            // Returns the match with the chosen station's ID and inlier count; its matrix is
            // inverted below, so it maps in the opposite direction to the image-to-station pose.
            TransformationMatrixImg1ToImg2 image3dTo2dBest = RvUtilOpenCV.pickTransferMatrixAmongScans(pathRoot, imgStr, scanStations, detector, matcher, img2dFull, intrinsicInfo, divisors);

            // -----  scan poses relative to global1

            Path img3dLocPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", image3dTo2dBest.getStationID()));// getStationID() = best scan pose
            RvLocator loc3D = new RvLocator(img3dLocPath);
            // Loading the locator is what gives matDepthToData() its station-to-global matrix.
            loc3D.load(null, null, null);

            // ----- global1 -> global (Meshroom)

            if (!image3dTo2dBest.isValid(5, -1)) {
                Rvlog.logger.info(new StringBuilder("Transfer to image ").append(iImage).append(" from scans failed!!!").append("\n").toString());

            } else {
                // M48_45    image (one)-> global1 (OCLA)
                Matrices.Mat4d mat3To2Estimated = image3dTo2dBest.getTuplesMat4d();
                // ImageToGlob1 = (matImgToData - GlblToStation).Invert()
                Matrices.Mat4d matImgToGlblStns = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated));
                // M44_30    image (one) ->  global (Meshroom)
                Matrices.Mat4d matImgToGlbMshRm = (new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(iImage).getTransformMat())).getTuplesMat4d();
                // M48_45  ->  M44_30
                Matrices.Mat4d matGlobSfMToGlob = RvMatrixTransformation.prod(matImgToGlblStns, RvMatrixTransformation.invert(matImgToGlbMshRm));

                // The logged matrix has no scale applied yet, so only its rotation is meaningful
                // for the consistency test below.
                Rvlog.logger.info(new StringBuilder("Estimated image ").append(iImage).append(" ->data using scan ").append(image3dTo2dBest.getStationID()).append(" from ").append(image3dTo2dBest.getInlierCnt()).append(" common matches").append("\n").append(matGlobSfMToGlob.toString()).toString());

                TransformationMatrixImg1ToImg2 camearToGlobal = new TransformationMatrixImg1ToImg2(matImgToGlblStns);    // global1 (OCLA)
                // The station ID slot is reused to hold the image number, which links the entry
                // back to imagePoseInfoMap and to the median ID set.
                camearToGlobal.setStationID(iImage);
                camearToGlobal.setInlierCnt(image3dTo2dBest.getInlierCnt());
                TransformationMatrixImg1ToImg2 meshrmToGlobal = new TransformationMatrixImg1ToImg2(matGlobSfMToGlob);   // global  (Meshroom)
                meshrmToGlobal.setStationID(iImage);
                meshrmToGlobal.setInlierCnt(image3dTo2dBest.getInlierCnt());

                // Both lists only grow together here, so index i always refers to the same image
                // in each.
                cameraToGlobalList.add(camearToGlobal);
                meshrmToGlobalList.add(meshrmToGlobal);
            }

            // -----  estimate scaling

            // approximate calculation usin median angle matrix
            if (meshrmToGlobalList.size() < 5) {
                // The median search needs at least five estimates; failed images don't count
                // toward this.
                continue;
            }

            // Picks five estimates from the list by rotation angle; _maxResidual is their largest
            // deviation from each other, and _medianMtrxIDs holds their image numbers.
            RvUtilOpenCV.MaxDifferenceInfo medianEntry = RvUtilOpenCV.getMedianTrasformationMatricesByAngle(meshrmToGlobalList, 5);
            Rvlog.logger.info(new StringBuilder("Greatest deviation among the \"median\" 5 ").append(medianEntry._maxResidual).toString());

            //   break cycle angle deviation far below threshold  0.6deg
            if (medianEntry._maxResidual < 0.6) {
                // The search stops at the first group of five whose spread is below 0.6, so the
                // remaining shuffled images are never registered in this loop.
                medianAngleTrnsformIDs = medianEntry._medianMtrxIDs;
                break;
            }
        }

        // Reached when every image was tried without a consistent group, e.g. fewer than five
        // images registered at all.
        if (medianAngleTrnsformIDs == null) {
            Rvlog.logger.info("No consistent median angle set of estimates was found.");
            return;
        }

        // filter out matrices not near median angle

        List<TransformationMatrixImg1ToImg2> cameraToGlobalListMedianAngle = new ArrayList<>();
        List<TransformationMatrixImg1ToImg2> meshrmToGlobalListMedianAngle = new ArrayList<>();

        for (int i = 0; i < meshrmToGlobalList.size(); i++) {
            // The IDs are image numbers, so this keeps the same entries from both parallel lists
            // and preserves their pairing.
            if (medianAngleTrnsformIDs.contains(meshrmToGlobalList.get(i).getStationID())) {
                cameraToGlobalListMedianAngle.add(cameraToGlobalList.get(i));
                meshrmToGlobalListMedianAngle.add(meshrmToGlobalList.get(i));
            }
        }

        // scaling data ->  global

        int[] maxDistIndices = RvUtilOpenCV.getPairMaxDeviationDstnc(meshrmToGlobalListMedianAngle);

        // The index pair chosen from the filtered list is turned back into image numbers to look
        // up the raw SfM poses.
        int imageIndex0 = meshrmToGlobalListMedianAngle.get(maxDistIndices[0]).getStationID();
        int imageIndex1 = meshrmToGlobalListMedianAngle.get(maxDistIndices[1]).getStationID();

        // global1   OCLA (global1)
        TransformationMatrixImg1ToImg2 cmrToOCLAGlobal0 = cameraToGlobalListMedianAngle.get(maxDistIndices[0]);
        TransformationMatrixImg1ToImg2 cmrToOCLAGlobal1 = cameraToGlobalListMedianAngle.get(maxDistIndices[1]);

        // global   Meshroom
        TransformationMatrixImg1ToImg2 cmrToMeshroomGlobal0 = new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(imageIndex0).getTransformMat());
        TransformationMatrixImg1ToImg2 cmrToMeshroomGlobal1 = new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(imageIndex1).getTransformMat());

        // Camera positions in SfM units; the -1 argument is passed through unchanged.
        double distMeshroom = RvUtilOpenCV.getTransltnDifference(cmrToMeshroomGlobal0, cmrToMeshroomGlobal1, -1);
        double distOCLA = RvUtilOpenCV.getTransltnDifference(cmrToOCLAGlobal0, cmrToOCLAGlobal1, -1);

        // Ratio of the same camera baseline in the two frames, e.g. 3.0 apart in the station frame
        // and 0.5 apart in SfM gives scaling 6.0. The widest pair is used because a long baseline
        // keeps the ratio least sensitive to position error.
        double scaling = distOCLA / distMeshroom;

        // Uniform scale on the three spatial axes with w kept at 1; the matrix is symmetric, so
        // row or column order doesn't matter.
        Matrices.Mat4d scalingMtrx = new Matrices.Mat4d(new double[]{scaling, 0, 0, 0, 0, scaling, 0, 0, 0, 0, scaling, 0, 0, 0, 0, 1});

        // -----  transfer global between systems

        Matrices.Mat4d cmrToMeshroomGlobalM4d0 = cmrToMeshroomGlobal0.getTuplesMat4d();  // global
        Matrices.Mat4d cmrToMeshroomGlobalM4d1 = cmrToMeshroomGlobal1.getTuplesMat4d();  // global

        // global   Meshroom -> global1 (OCLA)

        Matrices.Mat4d matMsrmGlobToGlobM4d0 = RvMatrixTransformation.prod(cmrToOCLAGlobal0.getTuplesMat4d(), scalingMtrx, RvMatrixTransformation.invert(cmrToMeshroomGlobalM4d0));
        // Each product is M = C_station · S · C_sfm⁻¹, so M · C_sfm · S⁻¹ gives back C_station for
        // that camera.
        Matrices.Mat4d matMsrmGlobToGlobM4d1 = RvMatrixTransformation.prod(cmrToOCLAGlobal1.getTuplesMat4d(), scalingMtrx, RvMatrixTransformation.invert(cmrToMeshroomGlobalM4d1));

        // Averages the two single-camera transforms to spread the error of either camera across
        // both.
        Matrices.Mat4d matMsrmGlobToGlobM4d = TransformationMatrixImg1ToImg2.getAverageOfTransformationMatrices(matMsrmGlobToGlobM4d0, matMsrmGlobToGlobM4d1);

        TransformationMatrixImg1ToImg2 matMsrmGlobToGlob0 = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d0);
        TransformationMatrixImg1ToImg2 matMsrmGlobToGlob1 = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d1);
        TransformationMatrixImg1ToImg2 matMsrmGlobToGlob = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d);

        // The three log lines let the two single-camera transforms be compared with their average.
        Rvlog.logger.info(new StringBuilder("Transfer from Meshroom global to OCLA global (motor) via image ").append(imageIndex0).append(" is ").append(matMsrmGlobToGlob0.descriptionString()).toString());
        Rvlog.logger.info(new StringBuilder("Transfer from Meshroom global to OCLA global (motor) via image ").append(imageIndex1).append(" is ").append(matMsrmGlobToGlob1.descriptionString()).toString());
        Rvlog.logger.info(new StringBuilder("Transfer from Meshroom global to OCLA global (motor)  \"approximate average\"  is ").append(matMsrmGlobToGlob.descriptionString()).toString());

        // cheking the approximate average

        for (int iImage : imagePoseInfoMap.keySet()) {
            // Check pass: the key set of a TreeMap iterates in ascending image number, and every
            // image is registered again, not just the five kept.
            Mat img2dFull = RvUtilOpenCV.readImageFromDisk(img2dPath, String.format(img2DNameFrmt, iImage), iImage);
            TransformationMatrixImg1ToImg2 image3dTo2dBest = RvUtilOpenCV.pickTransferMatrixAmongScans(pathRoot, imgStr, scanStations, detector, matcher, img2dFull, intrinsicInfo, divisors);

            // -----  scan poses relative to global1

            Path img3dLocPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", image3dTo2dBest.getStationID()));// getStationID() = best scan pose
            RvLocator loc3D = new RvLocator(img3dLocPath);
            loc3D.load(null, null, null);

            // Uses the same validity thresholds as the first loop, so the same images are compared
            // here.
            if (image3dTo2dBest.isValid(5, -1)) {
                // M48_45    image (one)-> global1 (OCLA)
                Matrices.Mat4d mat3To2Estimated = image3dTo2dBest.getTuplesMat4d();
                // ImageToGlob1 = (matImgToData - GlblToStation).Invert()
                Matrices.Mat4d matImgToGlblStns = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated));
                // M44_30    image (one) ->  global (Meshroom)
                Matrices.Mat4d matImgToGlbMshRm = (new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(iImage).getTransformMat())).getTuplesMat4d();
                // Predicts the station-frame pose from the SfM pose alone, as M · C_sfm · S⁻¹; it
                // should match matImgToGlblStns when the average is consistent.
                Matrices.Mat4d matImgToGlblStn2 = RvMatrixTransformation.prod(matMsrmGlobToGlobM4d, matImgToGlbMshRm, RvMatrixTransformation.invert(scalingMtrx));

                // Both differences compare the scan-registered pose with the pose predicted from
                // the SfM side.
                double trnsltnDiff = RvUtilOpenCV.getTransltnDifference(matImgToGlblStns, matImgToGlblStn2);
                double rotatnlDiff = RvUtilOpenCV.getRotationDifference(matImgToGlblStns, matImgToGlblStn2);

                Rvlog.logger.info(new StringBuilder("Estimated diff for ").append(iImage).append(" ->data using scan ").append(image3dTo2dBest.getStationID()).append(" from ").append(image3dTo2dBest.getInlierCnt()).append(" common matches: ").append("dist: ").append(trnsltnDiff).append("  angle: ").append(rotatnlDiff).toString());
            } else {
                // 999999 in both fields marks an image that couldn't be registered, so failures
                // are easy to tell apart from real differences.
                Rvlog.logger.info(new StringBuilder("Estimated diff for ").append(iImage).append(" ->data using scan ").append(image3dTo2dBest.getStationID()).append(" from ").append(image3dTo2dBest.getInlierCnt()).append(" common matches: ").append("dist: ").append(999999).append("  angle: ").append(999999).toString());
            }
        }
    }

    /**
     * Returns a TreeMap keyed by image number; a later pose linked to the same image number
     * replaces the earlier one, and the method returns null if the file can't be read.
     */
    private static Map<Integer, ImagePoseInfo> parsePoseSFM(Path cameraPoseFileName) {
        Map<Integer, ImagePoseInfo> imagePoseInfoMap = new TreeMap<>();

        // ----- read file into String
        String cameraPoseFileString;
        try {
            cameraPoseFileString = new String(Files.readAllBytes(cameraPoseFileName));
        } catch (IOException exc) {
            Rvlog.logger.error(Rvlog.toString(exc));
            return null;
        }

        // Java's "." does not match "\r", so CRLF files are normalised; otherwise the ".+\n" line
        // steps in the pattern could not span a line.
        cameraPoseFileString = cameraPoseFileString.replace("\r\n", "\n");

        // ----- regex match pose data
        Pattern patternPose = Pattern.compile(
                "\"poseId\".+\"([0-9]+)\".+\\n.+\\n.+\\n.+" +
                        "\\n(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)" +
                        "(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)" +
                        "(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)" +
                        ".+\\n.+\\n(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)(?:.+\"([-0-9\\.]+)\".*\\n)"
        );
        // Each find() matches one block laid out by line position: the quoted poseId, three
        // skipped lines, nine lines each with one quoted number, two skipped lines, then three
        // more quoted-number lines.
        Matcher matcherPose = patternPose.matcher(cameraPoseFileString);
        while (matcherPose.find()) {
            int poseId = Integer.parseInt(matcherPose.group(1));

            double[] rotation = new double[9];
            for (int i = 0; i < 9; i++) {
                // Groups 2 to 10 are the nine rotation values, kept in file order.
                rotation[i] = Double.parseDouble(matcherPose.group(2 + i));
            }

            double[] translation = new double[3];
            for (int i = 0; i < 3; i++) {
                // Groups 11 to 13 are the three translation values that follow the two skipped
                // lines.
                translation[i] = Double.parseDouble(matcherPose.group(11 + i));
            }

            // ----- regex match image names in pose section to link poseId -> imageNumber

            Pattern patternImageNumber = Pattern.compile("\"poseId\".+\"(" + poseId + ")\"[\\d\\D]+?\"path\": \".*?([0-9]+)[^0-9]*?\".*");
            // Searches the whole string again for a "poseId" equal to this one and takes the first
            // "path" after it. A closing quote must come right before the ID, so ID 5 doesn't
            // match "15".
            Matcher matcherImageNumber = patternImageNumber.matcher(cameraPoseFileString);
            matcherImageNumber.find();

            // Group 2 is the last digit run in the path, because the digits may be followed only
            // by non-digits up to the closing quote; "tmpimage00012.jpg" gives 12.
            int imageNumber = Integer.parseInt(matcherImageNumber.group(2));

            // Keying by image number lets importFromMeshroom match poses to the tmpimage file
            // names.
            imagePoseInfoMap.put(imageNumber, new ImagePoseInfo(poseId, imageNumber, rotation, translation));
        }

        return imagePoseInfoMap;
    }
}
