package util.opencv;

import demolition.RvDemoManager;

import java.io.StringWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;

import pov.LocImageType;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvTranslation;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.images.ImageFileExt;
import util.io.RvUtilCommandLine;

/**
 * An unified interface for the OCR library.
 * <p>
 * It supports single image and stitched sphere OCR for high resolution images.
 */
public class RvUtilOCR {

    /**
     * run passes the constant name in lower case as the input type argument, e.g.
     * STITCHED_UHD_FOLDER becomes "stitched_uhd_folder", so renaming a constant changes what the
     * tool receives.
     */
    public static enum InputTypeOCR {
        /**
         * The input is a folder containing images to be processed
         */
        FOLDER,

        /**
         * Input is a single image
         */
        SINGLE_IMAGE,

        /**
         * The input is a folder containing sphere images from which to produce an equirectangular image to process
         */
        STITCHED_UHD_FOLDER,

        /**
         * Obsolete - not used
         */
        UHD_LOCATOR,
    }

    /**
     * Selects the PaddleOCR library instead of the EasyOCR one.
     */
    private static final Boolean USE_PADDLE_OCR = true;

    /**
     * Path to the network directory with OCR data and executables.
     */
    private static final Path PATH_TO_OCR = Paths.get("//10.149.50.100", "base", "MySurvey_Resources", "Quadrica_Utilitaires", "OCR");

    //------------------------------------------------------------------------------------------------------------------------
    //##################################################  Parameters  ########################################################
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * The input image or folder.
     */
    @NotNull
    public final Path m_pathInput;

    /**
     * The folder where the results would be dumped.
     */
    @NotNull
    public final Path m_pathOutput;

    /**
     * How to refer to the input
     */
    @NotNull
    public final InputTypeOCR m_eInputType;

    /**
     * If this is a panoramic image. If false no panoramic
     * stuff will be used neither sharpening
     */
    public boolean m_isPanoramic = true;

    /**
     * The number of steps on the width/height of the image
     */
    public int m_iStepsHoriz = 16, m_iStepsVert = 8;

    /**
     * 0 is no overlap, up to 1
     */
    public int m_fOverlapPortion = 0;

    /**
     * How much to downscale the input sphere before
     * processing. This would be used only when input is
     * sphere image folder
     */
    public int m_iDownscaleFactor = 1;

    /**
     * The minimum number of digits/characters to appear in
     * a word for it to be dumped in the result
     */
    public int m_iMinChars = 2;

    /**
     * The minimum confidence required for a text
     * recognition to appear in the result. 0.0 1.0
     */
    public float m_fMinConfidence = 0.5f;

    /**
     * Sent as -gpu, and only in EasyOCR mode.
     */
    public boolean m_isCuda = true;

    /**
     * Split the processing horizontally into several tiles.
     */
    public int m_iTilesHoriz = 1;

    /**
     * Split the processing vertically into several tiles.
     */
    public int m_iTilesVert = 1;

    /**
     * The text prefix which is appended to the file names when dumping the output.
     */
    @NotNull
    public String m_sPrefix = "";

    /**
     * Receives the messages by the OCR process as
     * it works
     */
    @NotNull
    public final IRvNotification m_notif;

    //------------------------------------------------------------------------------------------------------------------------
    //##################################################  Initialization  ####################################################
    //------------------------------------------------------------------------------------------------------------------------

    /**
     * Provide the path to the exeutable {@code main.exe}.
     * <p>Depending on the selected OCR library a respective path will be returned
     *
     * @return the path to the OCR executable tool
     */
    public static Path getExecutablePath() {
        // In development the executable comes from the shared OCR folder of the selected library.
        // Otherwise the configured application path is returned as is.
        if (RvDebug.isDevelopmentEnvironment()) {
            Path exePath;
            if (usePaddleOCR()) {
                exePath = Paths.get("PaddleOCR", "PaddleOCR_v1_0_3", "dist", "main", "main.exe");
            } else {
                exePath = Paths.get("EasyOCR", "BUILD_31_07_2024_v2", "build", "main", "main.exe");
            }
            return PATH_TO_OCR.resolve(exePath);
        }
        return Paths.get(RvConfiguration.getcurrent().get_APPLICATION_PATH());
    }

    /**
     * Selects between the EasyOCR and the PaddleOCR mode.
     *
     * @return <strong>true</strong> if PaddleOcr library should be used, <strong>false</strong> otherwise
     */
    private static boolean usePaddleOCR() {
        return USE_PADDLE_OCR;
    }

    /**
     * Input and output are required. A null type defaults to FOLDER and a null notification to
     * NullNotification, so m_notif is never null.
     */
    public RvUtilOCR(@NotNull Path pathInput, @NotNull Path pathOutput, @Nullable InputTypeOCR eInputType, @Nullable IRvNotification notif) {
        this.m_pathInput = Objects.requireNonNull(pathInput);
        this.m_pathOutput = Objects.requireNonNull(pathOutput);
        this.m_eInputType = eInputType == null ? InputTypeOCR.FOLDER : eInputType;
        this.m_notif = notif == null ? NullNotification.NULL : notif;
    }

    public RvUtilOCR(@NotNull Path pathInput, @NotNull Path pathOutput, @Nullable InputTypeOCR eInputType) {
        this(pathInput, pathOutput, eInputType, null);
    }

    public RvUtilOCR(@NotNull Path pathInput, @NotNull Path pathOutput) {
        this(pathInput, pathOutput, null);
    }

    //------------------------------------------------------------------------------------------------------------------------
    //##################################################  Actual stuff  ######################################################
    //------------------------------------------------------------------------------------------------------------------------

    public int run() {
        // Returns -1 without starting any process.
        if (!isValid()) {
            m_notif.addError("Unprepared/invalid params");
            return -1;
        }

        // The executable
        List<String> list = new ArrayList<>();
        // The first four arguments are positional: executable, input, output, input type.
        list.add(getExecutablePath().toString());
        // The input
        list.add(m_pathInput.toString());
        // The output
        list.add(m_pathOutput.toString());
        // The input type
        list.add(m_eInputType.name().toLowerCase());
        // Only EasyOCR receives options. In PaddleOCR mode every field from m_isPanoramic to
        // m_sPrefix is ignored.
        if (!usePaddleOCR()) {
            // The paramaeters
            list.add("-p");
            list.add(Boolean.toString(m_isPanoramic));
            list.add("-sh");
            list.add(Integer.toString(m_iStepsHoriz));
            list.add("-sv");
            list.add(Integer.toString(m_iStepsVert));
            list.add("-ov");
            list.add(Integer.toString(m_fOverlapPortion));
            list.add("-df");
            list.add(Integer.toString(m_iDownscaleFactor));
            list.add("-ncm");
            list.add(Integer.toString(m_iMinChars));
            list.add("-cm");
            list.add(Float.toString(m_fMinConfidence));
            list.add("-gpu");
            list.add(Boolean.toString(m_isCuda));
            // Add these only if they differ from 1
            if (m_iTilesHoriz != 1) {
                list.add("-th");
                list.add(Integer.toString(m_iTilesHoriz));
            }
            if (m_iTilesVert != 1) {
                list.add("-tv");
                list.add(Integer.toString(m_iTilesVert));
            }
            if (!m_sPrefix.isEmpty()) {
                list.add("-pre");
                list.add(m_sPrefix);
            }
        }

        StringWriter buffer = new StringWriter(1000);
        // Runs with the executable's folder as the working directory.
        int ret = RvUtilCommandLine.runCommand(
                buffer,
                getExecutablePath().getParent().toFile(),
                list.toArray(new String[0])
        );
        m_notif.addInfo(buffer.toString());
        m_notif.addInfo("Execution completed with result: " + ret);
        m_notif.finish();
        return ret;
    }

    /**
     * Only the missing-path checks report an error. The range checks fail silently, and the tile
     * counts and m_isCuda are not checked.
     */
    public boolean isValid() {
        Path executablePath = getExecutablePath();
        if (!executablePath.toFile().exists()) {
            m_notif.addError(executablePath + " does not exist!");
            return false;
        }
        if (!m_pathInput.toFile().exists()) {
            m_notif.addError(m_pathInput + " does not exist!");
            return false;
        }
        if (!m_pathOutput.toFile().exists()) {
            m_notif.addError(m_pathOutput + " does not exist!");
            return false;
        }
        if (m_eInputType == null) {
            return false;
        }
        if (m_iStepsHoriz < 1) {
            return false;
        }
        if (m_iStepsVert < 1) {
            return false;
        }
        if (m_fOverlapPortion < 0) {
            return false;
        }
        if (m_iMinChars < 1) {
            return false;
        }
        // Confidence below 0.05 is rejected even though the documented range starts at 0.0.
        if (m_fMinConfidence < 0.05f) {
            return false;
        }
        if (m_iDownscaleFactor < 1) {
            return false;
        }
        return true;
    }

    /**
     * Run a standard (default) OCR on a {@link RvLocator}, showing a progress window
     *
     * @param loc The locator
     * @return If the OCR was successfully performed
     */
    public static boolean run(@NotNull RvLocator loc) {
        // Prepare the controller
        IRvNotifProgress notif = RvDemoManager.getInstance().createDemoProgressNotif(RvTranslation.getString("ContextualMenuManager.ttc.ocrSingle") + ": " + loc.getName());
        notif.setText(RvTranslation.getString("ContextualMenuManager.ttc.ocrWait"));

        // Run the OCR
        boolean res = run(loc, notif);

        // Done
        notif.finish();
        return res;
    }

    /**
     * Run a standard (default) OCR on a {@link RvLocator}
     *
     * @param notif The notification manager to show where the process is running.
     * @param loc   The locator
     * @return If the OCR was successfully performed
     */
    public static boolean run(@NotNull RvLocator loc, @Nullable IRvNotifProgress notif) {
        // Make sure we can work with the file
        if (loc.isMSL()) {
            // MSL locators are refused before any temporary folder is created.
            notif.addError("OCR is NOT yet supported for MSL files. Would require exctracting the image(s) first.");
            return false;
        }

        // Output folder for the results
        Path pathOut;
        try {
            pathOut = RvUtilFile.createTempDirHolding(loc.name(), 100.0f);
        } catch (FileAlreadyExistsException e) {
            notif.addException(e);
            return false;
        }

        // Get the input
        Path pathInput = loc.getPathImagesDir();
        // A non-UHD locator is processed as its single high-res color JPG. A UHD locator passes
        // the whole images folder to be stitched.
        if (!loc.isUHD()) {
            // Get a valid image fileName
            String sNameFile = loc.getParams().generateImageBaseName(LocImageType.HIGH_RES_COLOR);
            // Identify the image to OCR
            pathInput = pathInput.resolve(ImageFileExt.JPG.ensureAppend(sNameFile, false));
        }

        // Make sure the input type is correct
        InputTypeOCR eType = loc.isUHD() ? InputTypeOCR.STITCHED_UHD_FOLDER : InputTypeOCR.SINGLE_IMAGE;

        // Initiate the OCR runner
        RvUtilOCR params = new RvUtilOCR(pathInput, pathOut, eType, notif);

        // TODO: check whether this parameter is really necessary
        // Make sure we recognize panoramic images and set the sharpen parameter
        params.m_isPanoramic = true;

        // Run the OCR
        if (params.run() != 0) {
            notif.addError("OCR Failed!");
            return false;
        }
        return true;
    }
}
