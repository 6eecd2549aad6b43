/*
 * Collects per-station georeferencing transformations (position, rotation axis and angle, an
 * optional 4x4 matrix and a north orientation) from a text report, PTX headers, RMX files or
 * locator files. It writes them back out as a semicolon CSV table, as one RMX file per station, or
 * as one matrix file per station. A dropped path goes through checkInputPath, which picks the
 * source from the selected radio button (switching to PTX or RMX when the file extension says so),
 * sets the default output folder and the CSV file name, then either parses the report at once on
 * the event thread or starts MyWorker. MyWorker walks the folder tree in the background through
 * importScanFilesInfos and the per-format readers. The shared list transformationReport is the
 * hand-off point: the report reader refills it in place, MyWorker.done replaces it, and the export
 * button reads it. An input path must be checked before exporting, because that step also sets the
 * CSV file name.
 */
package IO.tools;

import app.site.RvTransformations;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import io.LocSourceType;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.BiConsumer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;
import org.jogamp.vecmath.AxisAngle4d;

import pov.LocImageType;
import pov.RvLocator;
import pov.StationType;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.RvFileChooser;
import util.components.FileDrop;
import util.components.RvComponentsFB;
import util.components.RvProgressBar;
import util.components.RvUtilComponent;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 *
 * outil Export des données par position (table de transformation matrices) "Fichiers PTX en entrée"
 *
 */
public class ExportGeoref extends JFrame {

    private JPanel contentPane;
    /**
     * Holds the input file or folder path; drag-drop writes the absolute path here, and
     * checkInputPath reads it back as its only input.
     */
    private JTextField tf_InpuFolder;

    /**
     * One station's record. Angles are stored in radians, and the degree accessors convert on the
     * fly. The constructor gives non-null position and axis, so exporters can read x, y and z
     * without checks. stationMatrix stays null unless the PTX or locator readers fill it, and
     * exportMatrix skips records where it is null.
     */
    public class TransformationInfo {
        // Locator associated
        private RvLocator locator = null;

        // Station info
        private String name;

        // matrice 3D
        private Mat4d stationMatrix = null;

        // Scan Rotation axis
        private Point3d positionRealWorld = null;
        /**
         * Must be non-null before the three-argument setter is used, because that setter writes
         * into this object instead of replacing it.
         */
        private Vector3d axisRealWorld = null;
        /**
         * Boxed value; if it were set to null, getAngleDeg and the exporters would throw a
         * NullPointerException on unboxing.
         */
        private Double angleRad = 0.0;

        // Scan Orientation
        private Double orientation = 0.0;

        /**
         * Builds a transformation with default values. The station has an empty name.
         */
        public TransformationInfo() {
            // Defaults make a record safe to export even when a reader finds no rotation data: all
            // coordinates and the angle are 0 and the name is empty.
            this.setName("");
            this.setPositionRealWorld(new Point3d(0, 0, 0));
            this.setAxisRealWorld(new Vector3d(0, 0, 0));
            this.setAngleRad(0.0);

        }

        public RvLocator getLocator() {
            return locator;
        }

        public void setLocator(RvLocator locator) {
            this.locator = locator;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Point3d getPositionRealWorld() {
            return positionRealWorld;
        }

        public void setPositionRealWorld(Point3d position) {
            this.positionRealWorld = position;
        }

        public Vector3d getAxisRealWorld() {
            return axisRealWorld;
        }

        public void setAxisRealWorld(Vector3d axis) {
            this.axisRealWorld = axis;
        }

        /**
         * Overwrites the components of the existing vector in place, so any other holder of the
         * same Vector3d reference sees the new values; the readers call it with the components of
         * an AxisAngle4d or parsed numbers.
         */
        public void setAxisRealWorld(double x, double y, double z) {
            this.axisRealWorld.x = x;
            this.axisRealWorld.y = y;
            this.axisRealWorld.z = z;
        }

        public Double getAngleRad() {
            return angleRad;
        }

        public void setAngleRad(Double angleRad) {
            this.angleRad = angleRad;
        }

        /**
         * Example: angleRad = π/2 gives 90.0.
         */
        public Double getAngleDeg() {
            return 180.0 * (this.angleRad / Math.PI);
        }

        /**
         * Example: 92.33881 degrees gives about 1.61162 radians.
         */
        public void setAngleDeg(Double angledeg) {
            this.angleRad = (angledeg * Math.PI) / 180.0;
        }

        // orientation
        public Double getOrientationRad() {
            // Only the locator reader sets this, from the locator's north angle; records from the
            // other sources keep 0.0, so their CSV orientation cell reads 0.00000.
            return this.orientation;
        }

        public void setOrientationRad(Double orientationRad) {
            this.orientation = orientationRad;
        }

        public Double getOrientationDeg() {
            // Example: an orientation of π radians gives 180.0.
            return 180.0 * (this.orientation / Math.PI);
        }

        public void setOrientationDeg(Double orientDeg) {
            this.orientation = (orientDeg * Math.PI) / 180.0;
        }

    }

    // Groupe de boutons du format d'entree des données
    private final ButtonGroup buttonGroupInputFormat = new ButtonGroup();
    /**
     * Working list read by all three exporters. The report reader clears and refills this same
     * object. After a folder import, setTransformationList swaps in the worker's new list.
     */
    private List<TransformationInfo> transformationReport = new ArrayList<>();
    private RvFileChooser m_filechooser;

    /**
     * A null argument is ignored, so the working list is never null; the given list is kept by
     * reference.
     */
    public void setTransformationList(final List<TransformationInfo> list) {
        if (list != null) {
            this.transformationReport = list;
        }
    }

    /**
     * Base CSV name; checkInputPath adds a source prefix, e.g. PTX input gives "PTX_Georef.csv".
     */
    private String m_defaultoutputFileName = "Georef.csv";
    /**
     * Empty until checkInputPath runs; exportCSVReport joins it to the output folder, so an input
     * path has to be checked first.
     */
    private String m_outputFileName = "";
    /**
     * Subfolder created under the output folder by exportMatrix.
     */
    private String m_matrixOutputFolderName = "Fichiers matrices";
    /**
     * Used both as the RMX subfolder name in exportRMX and as the label of the RMX radio button in
     * both the input and output groups.
     */
    private String m_RMXOutputFolderName = "Fichiers RMX";
    /**
     * Filled from the default locale in the constructor and used only to preselect the
     * decimal-separator radio button.
     */
    private char decimalsep = '.';
    // format d'entrée (export cyclone) :
    private JRadioButton rb_CycloneReport;
    private JRadioButton rb_RMXFiles;
    private JRadioButton rb_PTXFiles;
    private JRadioButton rb_Locators;
    /**
     * Compared against the text before the first ':' of a report line; being constant final
     * fields, these can serve as case labels in the switch.
     */
    private final String CycloneTranslationKey = "translation";
    private final String CycloneRotationKey = "rotation";
    private JLabel label_stationsLoaded;
    /**
     * CSV column separator; it is fixed, so a comma decimal choice never clashes with it, and
     * dbl2Str always writes a point anyway.
     */
    private String sep = ";";
    private RvProgressBar progressBar;
    private JLabel lb_Stations;
    private JTextField tf_outputfolder;
    private JRadioButton rb_outputCSV;
    private JRadioButton rb_outputRMX;
    private JRadioButton rb_outputMatrix;
    /**
     * Set true when a background import starts and false in MyWorker.done.
     */
    public boolean m_WorkInProgress;
    /**
     * Kept so lambdas and the inner worker class can use the frame as the parent of dialogs.
     */
    private JFrame thisFrame = null;

    /**
     * Launch the application.
     */
    public static void main(final String[] args) {
        // The frame is built on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Theme options for the JTattoo look and feel, set before the look and feel is
                    // installed.
                    final Properties props = new Properties();
                    props.put("logoString", "");
                    props.put("drawSquareButtons", "on");
                    props.put("centerWindowTitle", "on");
                    props.put("textAntiAliasing", "on");
                    props.put("textAntiAliasingMode", "hrgb");
                    props.put("windowDecoration", "off");
                    props.put("dynamicLayout", "off");

                    // A failure to install the look and feel is only logged; the frame still opens
                    // with the default look and feel.
                    try {
                        AluminiumLookAndFeel.setTheme(props);
                        UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
                    } catch (final Exception e) {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }

                    final ExportGeoref frame = new ExportGeoref();
                    frame.setVisible(true);


                } catch (final Exception e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
        });
    }

    /**
     * Create the frame.
     */
    public ExportGeoref() {

        // Builds three stacked areas: the input panel (source choice, path field, progress), the
        // output panel (format, folder, decimal separator) and a button row.
        this.setTitle("Export de données de calage (30/03/2022)");
        this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.thisFrame = this;
        this.setBounds(100, 100, 709, 417);
        this.contentPane = new JPanel();
        this.contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
        this.setContentPane(this.contentPane);
        // Rows: the input panel is capped at 130 px, the output panel takes its natural height,
        // and the button row is fixed at 50 px.
        this.contentPane.setLayout(new MigLayout("", "[grow]", "[::130px][][50px:n:50px]"));

        final JPanel panel_input = new JPanel();
        final String titleString = "Données d'entrée";
        panel_input.setBorder(new TitledBorder(null, titleString, TitledBorder.LEADING, TitledBorder.TOP, null, null));
        this.contentPane.add(panel_input, "cell 0 0,grow");

        // Dropping onto the whole input panel and dropping onto the path field both go to
        // manageDroppedInputPath; the panel border turns blue during a drag.
        @SuppressWarnings("unused")
        final
        FileDrop  inputPanelDrop = new FileDrop(panel_input, RvUtilComponent.createTitledColorBorder(Color.BLUE, titleString), true, files -> {
            manageDroppedInputPath(files);
        });

        panel_input.setLayout(new MigLayout("", "[grow][grow][grow][grow]", "[][][][][]"));

        // The four input radio buttons share one ButtonGroup, so exactly one source is selected;
        // locators are preselected.
        this.rb_CycloneReport = new JRadioButton("Rapport Cyclone");
        this.buttonGroupInputFormat.add(this.rb_CycloneReport);
        panel_input.add(this.rb_CycloneReport, "cell 0 0,alignx center,aligny baseline");



        this.rb_RMXFiles = new JRadioButton(this.m_RMXOutputFolderName);
        this.buttonGroupInputFormat.add(this.rb_RMXFiles);
        panel_input.add(this.rb_RMXFiles, "cell 1 0,alignx center");

        this.rb_PTXFiles = new JRadioButton("Fichiers PTX");
        this.buttonGroupInputFormat.add(this.rb_PTXFiles);
        panel_input.add(this.rb_PTXFiles, "cell 2 0,alignx center");

        this.rb_Locators = new JRadioButton("Locators mySurvey");
        this.rb_Locators.setSelected(true);
        this.buttonGroupInputFormat.add(this.rb_Locators);
        panel_input.add(this.rb_Locators, "cell 3 0,alignx center");






        // Updated by MyWorker with the running and final station counts of a folder import.
        this.lb_Stations = new JLabel("Pas de station chargée");
        panel_input.add(this.lb_Stations, "flowx,cell 0 2 2 1");

        this.tf_InpuFolder = new JTextField();
        panel_input.add(this.tf_InpuFolder, "cell 0 3 4 1,grow");

        @SuppressWarnings("unused")
        final
        FileDrop reportFileDrop = new FileDrop(this.tf_InpuFolder, BorderFactory.createLineBorder(Color.BLUE), true, files -> {
            manageDroppedInputPath(files);
        });


        this.tf_InpuFolder.setColumns(10);

        // Written only by the report reader with its station count; folder imports report through
        // lb_Stations instead.
        this.label_stationsLoaded = new JLabel("");

        panel_input.add(this.label_stationsLoaded, "cell 0 4 4 1");

        // Shown in indeterminate mode when the worker publishes its start, and hidden in done().
        this.progressBar = new RvProgressBar();
        panel_input.add(this.progressBar, "cell 2 2 2 1,growx");

        final JPanel panel_1 = new JPanel();
        panel_1.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Dossier de sortie", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
        this.contentPane.add(panel_1, "cell 0 1,grow");
        panel_1.setLayout(new MigLayout("", "[grow][grow][grow][]", "[][][30px:n][]"));

        // The three output radio buttons share one group, so although the export handler tests all
        // three, a single exporter runs per click; CSV is the default.
        this.rb_outputCSV = new JRadioButton("Fichier CSV");
        this.buttonGroupOutputFormat.add(this.rb_outputCSV);
        this.rb_outputCSV.setSelected(true);
        panel_1.add(this.rb_outputCSV, "flowx,cell 0 0,alignx center,growy");

        this.rb_outputRMX = new JRadioButton(this.m_RMXOutputFolderName);
        this.buttonGroupOutputFormat.add(this.rb_outputRMX);
        panel_1.add(this.rb_outputRMX, "cell 1 0,alignx center");

        this.rb_outputMatrix = new JRadioButton("Fichiers Matrice");
        this.buttonGroupOutputFormat.add(this.rb_outputMatrix);
        panel_1.add(this.rb_outputMatrix, "cell 2 0,alignx center");


        this.tf_outputfolder = new JTextField();
        panel_1.add(this.tf_outputfolder, "cell 0 1 3 1,grow");
        this.tf_outputfolder.setColumns(10);

        // Only fills tf_outputfolder; nothing is exported from here.
        final JButton btnParcourirCSV = new JButton("Parcourir");
        btnParcourirCSV.addActionListener(e -> {
            browseForOutputPath();
        });
        panel_1.add(btnParcourirCSV, "cell 3 1");

        this.lblNewLabel = new JLabel("Séparateur décimal :");
        panel_1.add(this.lblNewLabel, "flowx,cell 0 2 2 1");

        // The two separator buttons share a group, and a click on either rebuilds deciFmt's
        // symbols; the choice affects matrix files only, since CSV and RMX values go through
        // dbl2Str.
        this.cb_sepDecimalComma = new JRadioButton("Virgule");
        this.buttonGroupDecimalFormat.add(this.cb_sepDecimalComma);
        this.cb_sepDecimalComma.addActionListener(e -> {
            updateDecimalSep();
        });
        panel_1.add(this.cb_sepDecimalComma, "cell 0 2");

        this.cb_sepDecimalPoint = new JRadioButton("Point");
        this.buttonGroupDecimalFormat.add(this.cb_sepDecimalPoint);
        this.cb_sepDecimalPoint.addActionListener(e -> {
            updateDecimalSep();
        });
        panel_1.add(this.cb_sepDecimalPoint, "cell 0 2");

        this.panel = new JPanel();
        this.contentPane.add(this.panel, "flowx,cell 0 2,grow");
        this.panel.setLayout(new MigLayout("", "[143px,grow][right]", "[23px,grow]"));
        final JButton btnSaveCSV = new JButton("Exporter le(s) fichier(s)");

        this.panel.add(btnSaveCSV, "cell 0 0,alignx center,growy");
        // IOExceptions from exportRMX and exportMatrix are logged at debug level only; the user
        // sees no message.
        btnSaveCSV.addActionListener(event -> {
            try {

                if (this.rb_outputCSV.isSelected()) {
                    exportCSVReport();
                }

                if (this.rb_outputRMX.isSelected()) {
                    exportRMX();
                }

                if (this.rb_outputMatrix.isSelected()) {
                    exportMatrix();
                }

            } catch (final IOException e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
        });


        final JButton btnQuitter = new JButton("Quitter");

        this.panel.add(btnQuitter, "cell 1 0,growy");

        // Hides the frame, then ends the JVM with exit status 2.
        btnQuitter.addActionListener(event -> {
            thisFrame.setVisible(false);
            System.exit(2);
        });

        // The default locale's separator decides which radio button starts selected. setSelected
        // fires no ActionEvent, so deciFmt keeps the default locale symbols, which match that
        // button, until the user clicks one.
        final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        final DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        this.decimalsep = symbols.getDecimalSeparator();

        // No grouping, up to 18 fraction digits and no trailing zeros, e.g. 12.5 prints as "12.5"
        // and 1.0 as "1".
        final String pattern = "###.##################";
        this.deciFmt = new DecimalFormat(pattern);

        // radioButtonsur le séparateur décimal :
        if (this.decimalsep == '.') {
            this.cb_sepDecimalPoint.setSelected(true);
        } else {
            this.cb_sepDecimalComma.setSelected(true);
        }

        this.m_filechooser = new RvFileChooser();


    }

    /**
     * A new DecimalFormatSymbols takes the default locale for every other symbol; only the decimal
     * separator is forced, so with "Virgule" 12.5 prints as "12,5" in matrix files.
     */
    protected void updateDecimalSep() {
        final DecimalFormatSymbols custom = new DecimalFormatSymbols();

        if (this.cb_sepDecimalPoint.isSelected()) {
            custom.setDecimalSeparator('.');
        } else {
            custom.setDecimalSeparator(',');
        }
        this.deciFmt.setDecimalFormatSymbols(custom);
    }

    @SuppressWarnings("boxing")
    public void setProgressBarProgress(final RvProgressBar progressBar, final float progress) {
        // Converts a 0..1 fraction to a percentage, e.g. 0.25 becomes 25.
        progressBar.setProgress(progress * 100);
    }

    /**
     * Ajout un chemin d'input via du drag-drop
     *
     * @param files
     */
    private void manageDroppedInputPath(final File[] files) {

        // Only the first dropped item is used, and a path that does not exist is ignored; the
        // boolean from checkInputPath is not used.
        if (files.length > 0) {
            final File file = files[0];
            if (file.exists()) {
                final String filename = file.getAbsolutePath();
                this.tf_InpuFolder.setText(filename);
                checkInputPath();
            }
        }
    }

    /**
     * Does nothing when the path does not exist. Otherwise the folder to search is the path itself
     * for a directory, or the file's parent. The output folder is set to the path's parent in both
     * cases, so a dropped folder exports beside itself. Returns true in every case.
     */
    private boolean checkInputPath() {
        final String pathName = this.tf_InpuFolder.getText();
        final File pathFile = new File(pathName);
        if (pathFile.exists()) {
            final String filename = pathFile.getAbsolutePath();
            final String extension = FilenameUtils.getExtension(filename).toLowerCase();
            final File inputParentFolder = pathFile.getParentFile();
            File searchFolder = null;
            if (pathFile.isDirectory()) {
                searchFolder = pathFile;
            } else {
                searchFolder = inputParentFolder;
            }

            // cochage des fichiers d'entrée selon l'extension du fichier drophé
            if (extension.equals("ptx")) {
                this.rb_PTXFiles.setSelected(true);
            } else if(extension.equals("rmx")) {
                this.rb_RMXFiles.setSelected(true);
            }

            String inputFileName = "";

            // le dossier de sortie
            this.tf_outputfolder.setText(inputParentFolder.toString());

            // The report is read synchronously on the event thread from the dropped path itself,
            // so with this source a folder path fails to open and the error is only logged.
            if (this.rb_CycloneReport.isSelected()) {
                this.m_outputFileName = "CYCLONE_" + this.m_defaultoutputFileName;

                inportCycloneReport(pathFile);

            } else if (this.rb_PTXFiles.isSelected()) {
                this.m_outputFileName = "PTX_" + this.m_defaultoutputFileName;

                // Each worker collects into a list of its own; done() installs it as
                // transformationReport. Until then, exports use the previous list.
                final MyWorker searchWorker = new MyWorker(this.transformationReport, searchFolder, "ptx");
                searchWorker.execute();

            } else if(this.rb_Locators.isSelected()) {
                this.m_outputFileName = "LOC_" + this.m_defaultoutputFileName;

                final MyWorker searchWorker = new MyWorker(this.transformationReport, searchFolder, "loc");
                searchWorker.execute();

            } else if(this.rb_RMXFiles.isSelected()) {
                this.m_outputFileName = "RMX_" + this.m_defaultoutputFileName;

                final MyWorker searchWorker = new MyWorker(this.transformationReport, searchFolder, "rmx");
                searchWorker.execute();
            }

        }
        return true;
    }

    /**
     * Restricted to directories; the result only goes into tf_outputfolder.
     */
    private void browseForOutputPath() {

        this.m_filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        this.m_filechooser.setDialogTitle("Selection du dossier d'export");

        File choice = null;
        final int result = this.m_filechooser.showOpenDialog(this.thisFrame);
        // Returns focus to the frame after the modal dialog closes.
        this.thisFrame.requestFocus();

        switch (result) {
        case JFileChooser.APPROVE_OPTION:
            if (this.m_filechooser.getSelectedFile() != null) {
                if (this.m_filechooser.getSelectedFile().exists()) {
                    choice = this.m_filechooser.getSelectedFile();
                } else {
                    // A chosen folder that does not exist is replaced by its parent, e.g. a typed
                    // "/data/out" that is missing gives "/data".
                    final File parentFile = new File(this.m_filechooser.getSelectedFile().getParent());
                    choice = parentFile;
                }
                this.tf_outputfolder.setText(choice.getAbsolutePath());
            }

            break;
        case JFileChooser.CANCEL_OPTION:

            break;
        default:

            // Rien
        }

    }

    /**
     * Lecture d'un rapport d'export Cyclone
     */
    private void inportCycloneReport(final File inputFile) {
        // Clears the working list in place before opening the file, so a read error still leaves
        // it empty. The reader is a small state machine: a line with no colon starts a new station
        // named by that line, and tagged lines fill in that station.
        this.transformationReport.clear();

        String line = "";

        TransformationInfo transInfo = null;

        boolean transisOk = false;
        boolean rotisOk = false;
        boolean nameisOk = false;
        try {
            FileReader fileReader = new FileReader(inputFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            while ((line = bufferedReader.readLine()) != null) {
                line = line.trim();

                // translation: (-0.04132612422776
                // -8.749635219574
                // 0.1120505109429
                // 1)

                // rotation: (0
                // 0
                // -1) 92.33881
                final String[] tmpSplit = line.split(":");

                // Lines are trimmed first, so tags must start the line and match "translation" or
                // "rotation" exactly, case included; other tagged lines are ignored.
                if (!line.equals("") && tmpSplit.length > 0) {
                    final String tag = tmpSplit[0];
                    switch (tag) {
                    case CycloneTranslationKey:
                        // Expects the whole tuple on one line. Trace of "translation:
                        // (1.5,2,3,1)": removing "(" and turning ")" into "," gives " 1.5,2,3,1,",
                        // which splits into 4 parts (the trailing empty part is dropped), so the
                        // position becomes (1.5, 2, 3).
                        String dataStr = tmpSplit[1].replace("(", "");
                        dataStr = dataStr.replace(")", ",");

                        final String[] positionValues = dataStr.split(",");
                        if (positionValues.length == 4) {
                            positionValues[3].trim();
                            final Point3d pos = new Point3d();
                            pos.x = Double.parseDouble(positionValues[0]);
                            pos.y = Double.parseDouble(positionValues[1]);
                            pos.z = Double.parseDouble(positionValues[2]);
                            // position Real World
                            if (transInfo != null) {
                                transInfo.setPositionRealWorld(pos);
                                transisOk = true;
                            }
                        }
                        break;
                    case CycloneRotationKey:
                        // The angle is read from the text after a second colon. Trace of
                        // "rotation: (0,0,-1): 92.33881": the axis text " 0,0,-1" gives 3 parts,
                        // and the first space-separated token after the second colon gives
                        // 92.33881 degrees. A NumberFormatException from malformed values is not
                        // caught here.
                        dataStr = tmpSplit[1].replace("(", "");
                        dataStr = dataStr.replace(")", "");

                        final String[] axisValues = dataStr.split(",");
                        if (axisValues.length == 3) {
                            final Vector3d axis = new Vector3d(0, 0, 0);
                            axis.x = Double.parseDouble(axisValues[0]);
                            axis.y = Double.parseDouble(axisValues[1]);
                            axis.z = Double.parseDouble(axisValues[2]);

                            final String[] angleValues = tmpSplit[2].trim().split(" ");
                            final Double angdeg = Double.parseDouble(angleValues[0]);

                            // rotation Real World
                            if (transInfo != null) {
                                transInfo.setAxisRealWorld(axis);
                                transInfo.setAngleDeg(angdeg);
                                rotisOk = true;
                            }

                        }
                        break;
                    default:
                        // toute autre info est un nom de station potentiellement
                        break;
                    }
                    // A colon-free line discards any unfinished station and starts a new one, so
                    // stray text lines between blocks also reset the state.
                    if (tmpSplit.length == 1) {
                        final String locname = tmpSplit[0];
                        transInfo = new TransformationInfo();
                        transInfo.setName(locname);
                        transisOk = false;
                        rotisOk = false;
                        nameisOk = true;
                    }

                    // A station is added once its name, translation and rotation have all been
                    // seen, in either order. Later translation or rotation lines before the next
                    // name still change that added record, because transInfo keeps pointing to it.
                    if (transisOk && rotisOk && nameisOk) {
                        this.transformationReport.add(transInfo);
                        transisOk = false;
                        rotisOk = false;
                        nameisOk = false;
                    }

                }
            }

            // Reports how many complete stations were added.
            this.label_stationsLoaded.setText(Integer.valueOf(this.transformationReport.size()) + " stations trouvées");

            bufferedReader.close();
            bufferedReader = null;
            fileReader.close();
            fileReader = null;
        }

        catch (final FileNotFoundException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        } catch (final IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        return;
    }

    /**
     * Always five decimals with a point, whatever separator is selected, since Locale.ROOT is
     * used; e.g. -8.749635219574 becomes "-8.74964" (half-up rounding). A null argument would
     * throw on unboxing.
     */
    private String dbl2Str(final Double d) {
        final int nbdecimals = 5;
        return String.format(Locale.ROOT, "%." + nbdecimals + "f", d);
    }

    private void exportCSVReport() {

        // The folder comes from the text field and the file name from the prefix that
        // checkInputPath chose.
        String fileName = this.tf_outputfolder.getText() + File.separator + this.m_outputFileName;

        final File f = new File(fileName);
        boolean canwrite = true;
        // An existing file is deleted only after the user confirms; delete() returns false when
        // the file cannot be removed, and the catch covers a thrown SecurityException.
        if (f.exists()) {
            final int userChoice = JOptionPane.showConfirmDialog(this, "Ecraser le fichier existant ?", "Le fichier existe déjà", JOptionPane.OK_CANCEL_OPTION);
            // Only an explicit OK goes on to delete the existing file. Cancel or closing the
            // dialog stops the export.
            if (userChoice != JOptionPane.OK_OPTION) {
                return;
            }
            try {
                canwrite = f.delete();
            } catch (final Exception e) {
                canwrite = false;
            }
        }

        if (!canwrite) {
            // Deletion failed, so nothing is written and the user is told.
            JOptionPane.showMessageDialog(this, "Impossible d'écrire dans le fichier " + fileName
                    + "\nIl est probablement ouvert dans un autre logiciel.",
                    "Erreur d'accès au fichier", JOptionPane.ERROR_MESSAGE);
            return;
        }


        FileWriter outFilelocatorList;
        try {
            // An empty list writes no file at all, not even the header; an existing file is
            // already deleted by this point.
            if(!this.transformationReport.isEmpty()) {
                outFilelocatorList = new FileWriter(fileName, false);
                final PrintWriter outLocatorList = new PrintWriter(outFilelocatorList);

                // entete
                StringBuilder line = new StringBuilder();

                // Header row: the first two cells sit above the path and name columns and hold a
                // label and the station count, e.g. "* Fichier;12 stations;SurveyName;Type;Tx;".
                // Every cell, the last one included, ends with the separator.
                line.append("* Fichier" + this.sep);
                line.append(Integer.toString(this.transformationReport.size()) + " stations" + this.sep);

                line.append("SurveyName" + this.sep);
                line.append("Type" + this.sep);

                // translations
                line.append("Tx" + this.sep);
                line.append("Ty" + this.sep);
                line.append("Tz" + this.sep);

                // Rotations
                line.append("Rx" + this.sep);
                line.append("Ry" + this.sep);
                line.append("Rz" + this.sep);

                line.append("angle matrice (deg)" + this.sep);
                line.append("orientation Nord (deg)" + this.sep);

                line.append("Image Rotation seul (rad)" + this.sep);

                line.append("scan width" + this.sep);
                line.append("scan height" + this.sep);

                line.append("Limit lattitude" + this.sep);
                // limit lattitude calculée
                line.append("Limit lattitude calculée" + this.sep);

                // extract des métadonnées
                final String[] keys = { "EDF.PALIER", "EDF.CNPE", "EDF.TRANCHE", "EDF.BATIMENT", "EDF.PLANCHER", "EDF.NIVEAU", "EDF.LOCAL", "EDF.DATESCAN", "EDF.INDEX"};

                for (final String key : keys) {
                    line.append(key + this.sep);
                }

                outLocatorList.println(line);

                // datas
                for (final TransformationInfo transInfo : this.transformationReport) {
                    line = new StringBuilder();
                    final RvLocator locator = transInfo.getLocator();
                    Path locFileName = null;
                    StationType stationType = null;
                    LocSourceType sourceType = null;
                    String surveyName = "";
                    // Records without a locator (from PTX, RMX or the report) leave path, survey
                    // name and type empty and stop after the orientation cell: 12 cells instead of
                    // the 26 in the header.
                    if (locator != null) {
                        surveyName = locator.getStringMetadata("SurveyName");
                        locFileName = locator.getPathLocFile();
                        stationType = locator.getStationType();
                        sourceType = locator.getSourceType();
                    }



                    // Path
                    line.append((locFileName == null ? "" : locFileName) + this.sep);
                    //Name
                    line.append(transInfo.getName() + this.sep);
                    //SurveyName
                    line.append(surveyName + this.sep);
                    //Type
                    line.append((stationType == null ? "" : (stationType + " / ")) + (sourceType == null ? "" : sourceType) + this.sep);

                    // translations
                    line.append(dbl2Str(transInfo.getPositionRealWorld().x) + this.sep);
                    line.append(dbl2Str(transInfo.getPositionRealWorld().y) + this.sep);
                    line.append(dbl2Str(transInfo.getPositionRealWorld().z) + this.sep);
                    // Rotations
                    line.append(dbl2Str(transInfo.getAxisRealWorld().x) + this.sep);
                    line.append(dbl2Str(transInfo.getAxisRealWorld().y) + this.sep);
                    line.append(dbl2Str(transInfo.getAxisRealWorld().z) + this.sep);

                    // Angle and north orientation are written in degrees, while the RMX files hold
                    // radians.
                    line.append(dbl2Str(transInfo.getAngleDeg()) + this.sep);
                    line.append(dbl2Str(transInfo.getOrientationDeg()) + this.sep);

                    if (locator != null) {

                        // entete étendue du format des locators
                        line.append(dbl2Str(locator.imageDeltaRotation()) + this.sep);
                        line.append(locator.originalImageWidth() + this.sep);
                        line.append(locator.originalImageHeight() + this.sep);

                        line.append(locator.getLimitLattitude() + this.sep);
                        // Stays 0 when the computation throws; the error is logged and the row is
                        // still written.
                        double limitlatCorrect = 0;
                        try {
                            final LocImageType bestImageTypeByMode = locator.getOverridingImageType(LocImageType.Z_RES_COLOR);
                            limitlatCorrect = locator.calculateLimitLattitudeAngleRadian(bestImageTypeByMode);
                        } catch (final Exception e) {
                            Rvlog.logger.error("can't compute limitlattitude for locator" + locator.name() + "\n" + e.getStackTrace());
                        }

                        line.append(limitlatCorrect + this.sep);

                        // extract des métadonnées
                        for (final String key : keys) {
                            // A missing metadata entry still writes its separator, so later
                            // columns stay aligned.
                            final Object md = locator.getMetadata(key);
                            if (md != null) {
                                final String mdStr = md.toString();
                                line.append(mdStr + this.sep);
                            } else {
                                line.append(this.sep);
                            }
                        }

                    }

                    // finalisation
                    outLocatorList.println(line);
                }

                // Closing the PrintWriter also closes the FileWriter under it; the second close
                // has no effect.
                outLocatorList.close();
                outFilelocatorList.close();
            }
        } catch (final IOException e) {
            // Write errors are logged at debug level only; the user gets no message.
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    private void exportRMX() throws IOException {

        // One file per station goes into this subfolder, which is created, with any missing
        // parents, if absent.
        String folderName = this.tf_outputfolder.getText() + File.separator + this.m_RMXOutputFolderName;

        final File f = new File(folderName);
        if(!f.exists()) {
            f.mkdirs();
        }

        FileWriter outFile_locatorList;
        if(!this.transformationReport.isEmpty()) {
            // Files are opened without append, so existing files are overwritten without a prompt,
            // and two stations with the same name leave only the last one's file.
            for (final TransformationInfo transInfo : this.transformationReport) {
                try {
                    outFile_locatorList = new FileWriter(folderName + "//" + transInfo.getName() + ".rmx", false);
                    final PrintWriter outLocatorList = new PrintWriter(outFile_locatorList);

                    // entète
                    outLocatorList.println( "# Station name : " + transInfo.getName());
                    outLocatorList.println( "# RMX creation date :");
                    outLocatorList.println( "# Source : MySurvey Locator");
                    outLocatorList.println( "");

                    // translations
                    double xmilli;
                    double ymilli;
                    double zmilli;
                    outLocatorList.println( "# translation vector (millimeters)");
                    // Metres to millimetres, e.g. 0.1120505109429 m becomes 112.0505109429 and is
                    // written as "112.05051"; the reader divides by 1000 again.
                    xmilli = 1000 * transInfo.getPositionRealWorld().x;
                    ymilli = 1000 * transInfo.getPositionRealWorld().y;
                    zmilli = 1000 * transInfo.getPositionRealWorld().z;

                    // Single spaces separate the values, matching the split(" ") in the RMX
                    // reader.
                    outLocatorList.println( dbl2Str(xmilli) + " " + dbl2Str(ymilli) + " " +  dbl2Str(zmilli));

                    outLocatorList.println( "");

                    // axe de rotation :
                    outLocatorList.println( "# rotation axis direction");
                    outLocatorList.println( dbl2Str(transInfo.getAxisRealWorld().x) + " " + dbl2Str(transInfo.getAxisRealWorld().y) + " " + dbl2Str(transInfo.getAxisRealWorld().z));
                    outLocatorList.println( "");
                    // angle de rotation :
                    outLocatorList.println( "# rotation angle (radians)");
                    // Radians with five decimals, unlike the degrees in the CSV.
                    outLocatorList.println(dbl2Str(transInfo.getAngleRad()));

                    // finalisation
                    outLocatorList.close();
                    outFile_locatorList.close();

                } catch (final IOException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
        }
    }


    /**
     * Used only by exportMatrix; its decimal separator follows the radio buttons through
     * updateDecimalSep.
     */
    private DecimalFormat deciFmt;

    /**
     * Only records with a stationMatrix produce a file, which means PTX and locator imports.
     * Records from the report or RMX files are skipped, so those sources give an empty folder.
     * File names are the station name plus ".matrix" and are overwritten without a prompt.
     */
    private void exportMatrix() throws IOException {

        String folderName = this.tf_outputfolder.getText() + File.separator + this.m_matrixOutputFolderName;

        final File f = new File(folderName);
        if(!f.exists()) {
            f.mkdirs();
        }
        FileWriter outFile_locatorList;
        if(!this.transformationReport.isEmpty()) {
            for (final TransformationInfo transInfo : this.transformationReport) {
                try {
                    if (transInfo.stationMatrix == null) {
                        continue;
                    }
                    outFile_locatorList = new FileWriter(folderName + "//" + transInfo.getName() + ".matrix", false);
                    final PrintWriter outLocatorList = new PrintWriter(outFile_locatorList);

                    // récup de la matrice
                    final Mat4d mtx = RvTransformations.getMotorToReal(transInfo.stationMatrix);

                    // Two header lines, then four tab-separated rows in row-major order, M00..M03
                    // through M30..M33, each value formatted by deciFmt.
                    outLocatorList.println("VERSION = 1");
                    outLocatorList.println("MATRIX = ");
                    final String decfmt = "%.18f";
                    final StringBuilder line = new StringBuilder();
                    line.append(this.deciFmt.format(mtx.getM00()) + "\t" + this.deciFmt.format(mtx.getM01()) + "\t" + this.deciFmt.format(mtx.getM02()) + "\t" + this.deciFmt.format(mtx.getM03()));

                    outLocatorList.println(this.deciFmt.format(mtx.getM00()) + "\t" + this.deciFmt.format(mtx.getM01()) + "\t" + this.deciFmt.format(mtx.getM02()) + "\t" + this.deciFmt.format(mtx.getM03()));
                    outLocatorList.println(this.deciFmt.format(mtx.getM10()) + "\t" + this.deciFmt.format(mtx.getM11()) + "\t" + this.deciFmt.format(mtx.getM12()) + "\t" + this.deciFmt.format(mtx.getM13()));
                    outLocatorList.println(this.deciFmt.format(mtx.getM20()) + "\t" + this.deciFmt.format(mtx.getM21()) + "\t" + this.deciFmt.format(mtx.getM22()) + "\t" + this.deciFmt.format(mtx.getM23()));
                    outLocatorList.println(this.deciFmt.format(mtx.getM30()) + "\t" + this.deciFmt.format(mtx.getM31()) + "\t" + this.deciFmt.format(mtx.getM32()) + "\t" + this.deciFmt.format(mtx.getM33()));

                    // finalisation
                    outLocatorList.close();
                    outFile_locatorList.close();

                } catch (final IOException e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
        }
    }

    /**
     * aller chercher les rotations dans le fichier ptx, pour les convertir en RX
     *
     * @param filenamePTX
     * @return
     */
    private TransformationInfo getTransformationFromPTX(final String filenamePTX) {

        TransformationInfo trInfo = new TransformationInfo();
        String line = null;
        Point3d p = null;
        Vector3d vX = null;
        Vector3d vY = null;
        Vector3d vZ = null;
        RvLocator locator = null;

        try {
            final String filenameOnly = FilenameUtils.removeExtension(new File(filenamePTX).getName());

            final FileReader fileReader = new FileReader(filenamePTX);

            // wrap FileReader in BufferedReader
            final BufferedReader bufferedReader = new BufferedReader(fileReader);

            // read the first two lines, which are number of columns and number of rows
            int i = 0;
            boolean bDone = false;
            while (!bDone) {
                line = bufferedReader.readLine();
                if (line != null) {
                    i++;
                    switch (i) {
                    case 1:
                        Integer.parseInt(line.trim());
                        break;
                    case 2:
                        Integer.parseInt(line.trim());
                        break;
                    case 3:
                        final String[] tmpSplit = line.split(" ");
                        p = new Point3d();
                        p.x = Double.parseDouble(tmpSplit[0].trim());
                        p.y = Double.parseDouble(tmpSplit[1].trim());
                        p.z = Double.parseDouble(tmpSplit[2].trim());
                        break;
                    case 4:
                        final String[] split4 = line.split(" ");
                        vX = new Vector3d();
                        vX.x = Double.parseDouble(split4[0].trim());
                        vX.y = Double.parseDouble(split4[1].trim());
                        vX.z = Double.parseDouble(split4[2].trim());
                        break;
                    case 5:
                        final String[] split5 = line.split(" ");
                        vY = new Vector3d();
                        vY.x = Double.parseDouble(split5[0].trim());
                        vY.y = Double.parseDouble(split5[1].trim());
                        vY.z = Double.parseDouble(split5[2].trim());
                        break;
                    case 6:
                        final String[] split6 = line.split(" ");
                        vZ = new Vector3d();
                        vZ.x = Double.parseDouble(split6[0].trim());
                        vZ.y = Double.parseDouble(split6[1].trim());
                        vZ.z = Double.parseDouble(split6[2].trim());
                        break;
                    default:
                        // The seventh line ends the loop, so no point data is read.
                        bDone = true;
                        break;
                    }

                } else {
                    bDone = true;
                }

            }

            fileReader.close();
            bufferedReader.close();

            // Fewer than six header lines leaves a value null; the method then returns null and
            // importScanFilesInfos skips the file.
            if (p != null && vX != null && vY != null && vZ != null) {
                trInfo.setLocator(locator);

                // A fresh record named after the file without its extension, e.g. "St01.ptx" gives
                // "St01".
                trInfo = new TransformationInfo();
                trInfo.setName(filenameOnly);

                trInfo.stationMatrix = new Mat4d();
                // création de la matrice à partir de la base du ptx :
                trInfo.stationMatrix = RvMatrixTransformation.getTransformationMatrix(p, vX, vY, vZ);

                // Calcul de la rotation et la translation
                // ajout de la rotation
                final AxisAngle4d axisAngle = RvMatrixTransformation.getAxisAngle(vX, vY, vZ);
                if (axisAngle != null) {
                    trInfo.setPositionRealWorld(p);

                    trInfo.setAngleRad(axisAngle.angle);
                    trInfo.setAxisRealWorld(axisAngle.getX(), axisAngle.getY(), axisAngle.getZ());
                    return trInfo;
                }

            }

        } catch (final FileNotFoundException ex) {
            // Open and read errors go to standard output, and the file is skipped by returning
            // null.
            System.out.println("Unable to open file '" + filenamePTX + "'");
            return null;
        } catch (final IOException ex) {
            System.out.println("Error reading file '" + filenamePTX + "'");
            return null;
        }
        return null;
    }

    private TransformationInfo getTransformationFromLocator(final String filenameLOC) {

        // Every locator file gives a record. If getAxisAngle returns null, position, axis and
        // angle keep their zero defaults, but the name, locator, matrix and north orientation are
        // still set.
        TransformationInfo trInfo = new TransformationInfo();

        final RvLocator locator = new RvLocator(Paths.get(filenameLOC),null, true);
        final String filenameOnly = FilenameUtils.removeExtension(new File(filenameLOC).getName());

        trInfo = new TransformationInfo();
        trInfo.setName(filenameOnly);
        trInfo.setLocator(locator);
        trInfo.stationMatrix = new Mat4d();
        // The matrix that exportMatrix later writes for this station.
        trInfo.stationMatrix = locator.matDepthToData();

        // Position and axes are converted with RvTransformations.getMotorToReal before the
        // rotation is derived.
        final Point3d posRealWorld = RvTransformations.getMotorToReal(locator.position());

        final Vector3d axisXRealWorld = RvTransformations.getMotorToReal(locator.axisX());
        // The second and third vectors passed to getAxisAngle are built from the locator's Z axis
        // and then its Y axis, in that order.
        final Vector3d axisYRealWorld = RvTransformations.getMotorToReal(locator.axisZ());
        final Vector3d axisZRealWorld = RvTransformations.getMotorToReal(locator.axisY());


        // ajout de la rotation
        final AxisAngle4d axisAngle = RvMatrixTransformation.getAxisAngle(axisXRealWorld, axisYRealWorld, axisZRealWorld);
        if (axisAngle != null) {
            trInfo.setPositionRealWorld(posRealWorld);

            trInfo.setAngleRad(axisAngle.angle);
            trInfo.setAxisRealWorld(axisAngle.getX(), axisAngle.getY(), axisAngle.getZ());

        }

        final double angleDuNord = locator.getNorthAngleRad();
        trInfo.setOrientationRad(angleDuNord);

        return trInfo;
    }

    private TransformationInfo getTransformationFromRMX(final String filenameRMX) {

        // Scans for tagged headers and reads the line after each: "# rotation ang…" gives the
        // angle in radians, "# rotation ax…" gives three axis components, and "# translation"
        // gives millimetres that are divided by 1000. Headers that are absent leave zeros. Any
        // exception yields null, and a path that does not exist returns a blank record.
        TransformationInfo trInfo = new TransformationInfo();

        Point3d position = new Point3d();
        RvLocator locator = null;
        Double angleRad = 0.0;
        Double Rx = 0.0;
        Double Ry = 0.0;
        Double Rz = 0.0;

        if (new File(filenameRMX).exists()) {
            try {
                final Scanner rmxReader = new Scanner(new File(filenameRMX));

                final String filenameOnly = FilenameUtils.removeExtension(new File(filenameRMX).getName());

                trInfo = new TransformationInfo();
                trInfo.setName(filenameOnly);

                String line = null;
                while (rmxReader.hasNextLine()) {

                    line = rmxReader.nextLine();
                    if (line.startsWith("# rotation ang")) {
                        angleRad = RvUtilParsing.string2Number(rmxReader.nextLine()).doubleValue();
                        continue;
                    } else if (line.startsWith("# rotation ax")) {
                        final String[] rotations = rmxReader.nextLine().split(" ");
                        Rx = RvUtilParsing.string2Number(rotations[0]).doubleValue();
                        Ry = RvUtilParsing.string2Number(rotations[1]).doubleValue();
                        Rz = RvUtilParsing.string2Number(rotations[2]).doubleValue();
                        continue;
                    } else if (line.startsWith("# translation")) {
                        // written in millimetres, as exportRMX does it
                        position = new Point3d();
                        // Example: "1234.56780 0 0" gives a position of (1.2345678, 0, 0) metres.
                        final String[] translations = rmxReader.nextLine().split(" ");
                        position.x = RvUtilParsing.string2Number(translations[0]).doubleValue() / 1000;
                        position.y = RvUtilParsing.string2Number(translations[1]).doubleValue() / 1000;
                        position.z = RvUtilParsing.string2Number(translations[2]).doubleValue() / 1000;
                        continue;

                    }
                }

                // RMX files carry no locator or matrix, so these records add no locator columns to
                // the CSV and no matrix file.
                trInfo.setLocator(locator);
                trInfo.setPositionRealWorld(position);
                trInfo.setAngleRad(angleRad);
                // Writes into the zero vector created by the constructor.
                trInfo.setAxisRealWorld(Rx, Ry, Rz);

                return trInfo;

            } catch (final Exception e) {
                System.err.println("Unexpected error reading the file : " + e.getStackTrace());
                return null;
            }
        }
        return trInfo;

    }

    // filters
    /** Filtre sur les fichiers ptx */
    private static final FileFilter ptxFilter = new FileFilter() {
        @Override
        public boolean accept(final File pathname) {
            // Folders are accepted too so that listFiles returns them for recursion; the extension
            // test ignores case, so "SCAN.PTX" matches.
            if (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".ptx")) {
                return true;
            }
            return false;
        }

    };

    /** Filtre sur les fichiers locators */
    private static final FileFilter locatorFilter = new FileFilter() {
        @Override
        public boolean accept(final File pathname) {
            // Same rule for ".loc": directories pass, file names are compared in lower case.
            if (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".loc")) {
                return true;
            }
            return false;
        }

    };

    /** Filtre sur les fichiers rmx */
    private static final FileFilter rmxFilter = new FileFilter() {
        @Override
        public boolean accept(final File pathname) {
            // Same rule for ".rmx": directories pass, file names are compared in lower case.
            if (pathname.isDirectory() || pathname.getName().toLowerCase().endsWith(".rmx")) {
                return true;
            }
            return false;
        }

    };

    // sortie des données ( RMX, PTX ?)
    private final ButtonGroup buttonGroupOutputFormat = new ButtonGroup();

    private JPanel panel;
    private JRadioButton cb_sepDecimalPoint;
    private JRadioButton cb_sepDecimalComma;
    private JLabel lblNewLabel;
    /**
     * Initialised before the constructor body runs, like the output group.
     */
    private final ButtonGroup buttonGroupDecimalFormat = new ButtonGroup();



    /**
     * importe les infos des fichiers de station (ptx, loc ou rmx) d'un dossier et des sous-dossiers et les stocke
     * dans une liste de Transformation
     *
     * @param folder
     * @return
     */
    private List<TransformationInfo> importScanFilesInfos(final File folder, List<TransformationInfo> list, final String extension, BiConsumer<Float, Integer> watcher) {

        // A null watcher becomes a no-op and a null list a new one, so recursive calls can share
        // both. An unknown extension leaves files null and returns the list unchanged.
        if (watcher == null) {
            watcher = (progress, total) -> {
            };
        }
        if (list == null) {
            list = new ArrayList<TransformationInfo>();
        }

        // si c'est un scan .ptx, .rmx, .loc
        File[] files = null;
        if (extension.equalsIgnoreCase("ptx")) {
            files = folder.listFiles(ptxFilter);
        } else if (extension.equalsIgnoreCase("loc")) {
            files = folder.listFiles(locatorFilter);
        } else if (extension.equalsIgnoreCase("rmx")) {
            files = folder.listFiles(rmxFilter);
        }

        int ctr = 0;
        // listFiles gives null when the folder is not a directory or cannot be read, so nothing is
        // added.
        if (files != null) {
            final int total = files.length;
            for (final File file : files) {
                ctr++;
                if (file.isDirectory()) {
                    // Subfolders whose name contains "img" in any case are not searched.
                    if(!file.getName().toLowerCase().contains("img")) {
                        // The recursive call adds into the same list; its return value is the same
                        // object, so it is not reassigned.
                        importScanFilesInfos(file, list, extension, watcher);
                    }
                } else {
                    TransformationInfo tr = null;
                    if (extension.equalsIgnoreCase("ptx")) {
                        tr = getTransformationFromPTX(file.getPath());
                    } else if (extension.equalsIgnoreCase("loc")) {
                        tr = getTransformationFromLocator(file.getPath());
                    } else if (extension.equalsIgnoreCase("rmx")) {
                        tr = getTransformationFromRMX(file.getPath());
                    }

                    if(tr != null) {
                        list.add(tr);
                    }
                    // The fraction counts entries of the current folder only, subfolders included,
                    // so progress restarts inside each subfolder; e.g. entries [sub, a.ptx, b.ptx]
                    // report 2/3 then 3/3. The second argument is the running total across the
                    // whole walk.
                    watcher.accept((float) ctr / total, list.size());
                }
            }

            return list;
        }

        return list;
    }


    /**
     * Runs importScanFilesInfos off the event thread and installs the result in done(); the list
     * passed to the constructor is not kept.
     */
    public class MyWorker extends SwingWorker<Object, String> {
        private File folderPath;
        private List<TransformationInfo> locatorListinWorker = null;
        private String stationFileExtension = "";

        public MyWorker(final List<TransformationInfo> trList, final File folder, final String extension) {
            this.folderPath = folder;
            this.stationFileExtension = extension;
        }

        @Override
        protected Object doInBackground() throws Exception {

            // The published chunk only triggers process() on the event thread, where the progress
            // bar is shown; its text is ignored.
            this.publish("Start");

            m_WorkInProgress = true;
            // The worker starts from a null list, so importScanFilesInfos creates a new one; this
            // field stays null if the walk throws.
            this.locatorListinWorker = importScanFilesInfos(this.folderPath, null, this.stationFileExtension, this::onProgress);
            return this.locatorListinWorker;

        }

        // Can safely update the GUI from this method.
        @Override
        protected void process(final List<String> chunks) {
            System.out.println("set progressBar visible ");
            progressBar.setVisible(true);
            progressBar.setIndeterminate(true);
        }

        /**
         * Receives the current folder's fraction and the running number of records.
         */
        private void onProgress(final Float percent, final Integer totalLOC) {
            setProgressBarProgress(progressBar, percent);
            lb_Stations.setText("" + totalLOC + " locators à traiter");
        }

        @Override
        protected void done() {

               // done() runs on the event thread, so Swing components can be changed here.
               progressBar.setVisible(false);

               try {
                   get();
               } catch (final Exception e) {
                   Rvlog.logger.error(Rvlog.toString(e));
                   JOptionPane.showMessageDialog(thisFrame, "Erreur lors de la lecture des stations :\n" + e.getMessage(),
                           "Erreur de lecture", JOptionPane.ERROR_MESSAGE);
               }

               // After a failure or an empty result, the previous transformationReport is kept and
               // only the label changes.
               if (this.locatorListinWorker != null && this.locatorListinWorker.size() > 0) {

                   // transférer la liste de locators vers la liste de travail
                   setTransformationList(this.locatorListinWorker);

                   if (this.locatorListinWorker.size() > 0) {
                       lb_Stations.setText(this.locatorListinWorker.size() + " stations à traiter");
                       lb_Stations.setFont(new Font("Tahoma", Font.BOLD, 12));
                       lb_Stations.setForeground(RvComponentsFB.greenColor);

                   }

               } else {
                   lb_Stations.setText("aucune station à traiter");
                   lb_Stations.setFont(new Font("Tahoma", Font.BOLD, 12));
                   lb_Stations.setForeground(Color.RED);

               }

               // Cleared on every outcome, success or failure.
               m_WorkInProgress = false;

           }
       }
   }
