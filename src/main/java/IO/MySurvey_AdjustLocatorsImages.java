/*
 * A Swing window finds the locators in a chosen folder and runs one of four batch operations on
 * each of them in parallel. A folder can be typed, browsed or dropped, and each time the folder
 * field changes, checkfolder rebuilds locatorsList and, when a name filter has been validated,
 * filteredLocators. The launch button reads the Model carried by the selected radio button's
 * BtnModel and passes it to adjustHistogram. That method starts a background thread which submits
 * one pool task per HistogramAdjustorPano and polls the futures to drive the progress bar. The
 * histogram operation reads the option widgets at run time, derives a grey-level range per locator
 * and writes it into the BWINTENSITY_MIN and BWINTENSITY_MAX locator tags.
 */
package IO;

import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import com.jtattoo.plaf.aluminium.AluminiumLookAndFeel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.JFileChooser;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;

import resource.CacheOperation;
import resource.ImageResource;
import resource.RvDepthBufferPano;

import tuples.Points;

import util.RvFileChooser;
import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * Main window of the tool. Most widgets are static fields, and the frame itself is stored in
 * mainFrame by main, so the quit button and the file chooser both depend on main having built the
 * frame.
 */
public class MySurvey_AdjustLocatorsImages  extends JFrame
{
    private static final long serialVersionUID = 1L;
    /**
     * Only seeds the initial value of spinner_limitblack; the spinner's value is what the
     * histogram step later reads.
     */
    private  int HistogramIgnoreBlackValues = 10 ;
    /**
     * Only seeds the initial value of spinner_limitwhite.
     */
    private  int HistogramIgnoreWhiteValues = 1 ;
    private  float HistogramCutValueRatio = 0.0002f ;
    /**
     * Seeds the points-ratio spinner model; adjustHistogram reads the spinner, not this field.
     */
    private  float HistogramDeletePointRatio = 0.1f ;
    /**
     * Set by main after the constructor returns; the quit handler and chooseFolder dereference it,
     * so both require main to have run.
     */
    private static MySurvey_AdjustLocatorsImages mainFrame = null ;  
    /**
     * Rebuilt from disk by every successful checkfolder call; stays null until an existing path
     * has been checked.
     */
    private List<HistogramAdjustorPano>   locatorsList = null ;
    /**
     * Prefix-filtered subset of locatorsList. It is used only while the filter checkbox is ticked
     * and the Validate button is disabled, which is the state that means the current filter text
     * has been applied.
     */
    private List<HistogramAdjustorPano>   filteredLocators = null ;
    private File lastUsedFolder = null ;
 
    /**
     * MigLayout keyword; constraints are built as "cell col row [spanx spany]", for example "cell
     * 0 1 2 1" spans two columns.
     */
    static String cellPrefix = "cell" ;
    private static JButton btnParcourir;
    private static JButton btn_launchProcess ;
    private static JButton btnQuitter;
    private static JProgressBar m_progressBar ;


    private static JTextField    tf_locatorsFolder ;

    /**
     * Created in main after the frame, so chooseFolder needs main to have finished before the
     * Browse button is used.
     */
    private static RvFileChooser filechooser ;


    private static final String TexteAuRepos  = "    Exécuter l'optimisation    " ;
    private static final String TexteEncours  = "    Optimisation en cours    " ;

    /**
     * Each radio button of buttonGroup gets one of these models so that launchProcess can cast the
     * group's selection back to BtnModel and read the operation directly.
     */
    private static final ButtonModel MODEL_ADJUST = new BtnModel(Model.ADJUST);
    private static final ButtonModel MODEL_REINIT = new BtnModel(Model.REINIT);
    private static final ButtonModel MODEL_CORRECT = new BtnModel(Model.CORRECT);
    private static final ButtonModel MODEL_ROTATE = new BtnModel(Model.ROTATE);

    private static String folderPath = "";
    private static javax.swing.JLabel lblMm;
    private static javax.swing.JLabel m_label_state;
    private static JPanel panel_folder;
    private static JRadioButton rb_adjustHistogram;
    private static JRadioButton rb_defaultHistogram;
    private static JLabel lb_LocatorList;
    private static JLabel lblNewLabel_1;
    private static JLabel lblQuantitDePoints;
    private static JSpinner spinner_pointratio;
    private static JLabel label;
    private JCheckBox cb_SaveHistogram;
    private JPanel panel_options;
    private JLabel lblIgnorerValeursSombres;
    private JSpinner spinner_limitblack;
    private JLabel lblIgnorerValeursClaires;
    private JSpinner spinner_limitwhite;
    private JScrollPane scrollPane;
    private JTextArea textAreaLog;
    private JPanel panel_3;
    private JPanel panel_4;
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private JPanel panel_log;
    /**
     * Kept in step with tf_cutRatio by checkfloatString; the launch button is enabled only when
     * this flag and checkfolder are both true.
     */
    private boolean cutValueRatioIsValid = false ;
    /**
     * Bounds the thread spinner to max(n-2, 1): with 8 processors the user can pick 1 to 6
     * threads, and with 2 processors only 1.
     */
    private static final int availableProcessors = Runtime.getRuntime().availableProcessors();

    private JTextField tf_cutRatio;
    private JPanel panel_inputFolder;
    private JCheckBox cb_ScanFilter;
    private JTextField tf_ScanFilter;
    private JButton btn_ScanFilterValidate;
    private JLabel lb_ScanFiltered;
    private JLabel lb_ScanFilterLabel;
    private JSpinner spinner_minhighValue;
    private JLabel lblLimiteBlancsMin;
    private JLabel lblLimiteNoireMax;
    private JSpinner spinner_maxLowvalue;
    private JRadioButton m_rb_applyRotationToLocatorImages;
    private JPanel m_panel;
    private JPanel m_panel_1;
    private JPanel m_panel_2;
    private JRadioButton m_rotateFromImageRotationValue;
    private JRadioButton m_rotateFromFixedValue;
    private JSpinner m_RotatePercentageSpinner;
    private JPanel m_panel_3;
    private final ButtonGroup buttonGroup_1 = new ButtonGroup();
    private JSpinner m_spinner_threads;
    private JPanel m_panel_4;
    private JLabel m_label;

    /**
     * Create the frame.
     */
    public MySurvey_AdjustLocatorsImages() 
    {
        // The icon is loaded from the classpath resource next to this class.
        setIconImage(Toolkit.getDefaultToolkit().getImage(MySurvey_AdjustLocatorsImages.class.getResource("/IO/logo.png")));
        final Properties props = new Properties();
        props.put("logoString", "");
        props.put("drawSquareButtons", "on");
        props.put("centerWindowTitle", "on");
        props.put("textAntiAliasing","on");
        props.put("textAntiAliasingMode","hrgb");
        props.put("windowDecoration", "off");
        props.put("dynamicLayout", "off");

        // A failure to install the look and feel is only logged at debug level; the window is
        // still built with whatever look is current.
        try 
        {
            AluminiumLookAndFeel.setTheme(props);
            UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel"); 
        } catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));

        }

        setTitle("MySurvey - Optimisation des images de locators - 15/07/2023 (OPENJDK)");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // Seven rows, from top to bottom: input folder, histogram options, image correction,
        // rotation, progress, log, buttons. Only the log row grows with the window.
        getContentPane().setLayout(new MigLayout("", "[500px:743.00,grow]", "[][153.00][][][49.00][118.00,grow][30.00]"));

        panel_inputFolder = new JPanel();
        panel_inputFolder.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        getContentPane().add(panel_inputFolder, "cell 0 0,grow");
        panel_inputFolder.setLayout(new MigLayout("", "[286.00][grow][]", "[][][][]"));
        // Drops on the whole input panel and drops on the text field both go through
        // manageDroppedFile, so either target gives the same result.
        new FileDrop(panel_inputFolder, new FileDrop.Listener()
        {   
            @Override
            public void filesDropped(File[] files )
            {   
                manageDroppedFile(files);
            }   
        }); // end FileDrop.Listener

        JLabel lblDossierspatialIndex = new JLabel("Dossier contenant les 'locators' : ");
        panel_inputFolder.add(lblDossierspatialIndex, "flowx," + cellPrefix+" 0 0");

        tf_locatorsFolder = new JTextField();
        panel_inputFolder.add(tf_locatorsFolder, "flowx," + cellPrefix+" 0 1 2 1,growx");
        tf_locatorsFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));
        // Runs checkfolder on every key release. Whenever the typed text names an existing path,
        // the folder is rescanned for locators, so typing a path can trigger several scans.
        tf_locatorsFolder.addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e) 
            {
                btn_launchProcess.setEnabled(checkfolder() && cutValueRatioIsValid);
            }
        });
        tf_locatorsFolder.setColumns(10);
        new FileDrop(tf_locatorsFolder, new FileDrop.Listener()
        {   
            @Override
            public void filesDropped(File[] files )
            {   
                manageDroppedFile(files);
            }   
        }); // end FileDrop.Listener

        btnParcourir = new JButton("Parcourir");
        panel_inputFolder.add(btnParcourir, cellPrefix+" 2 1");

        cb_ScanFilter = new JCheckBox("Filtrer les locators");
        // Only shows or hides the filter widgets. Unticking does not clear filteredLocators;
        // launchProcess simply ignores that list while the box is unticked.
        cb_ScanFilter.addActionListener(arg0 -> 
        {
            tf_ScanFilter.setVisible(cb_ScanFilter.isSelected());
            btn_ScanFilterValidate.setVisible(cb_ScanFilter.isSelected());
            lb_ScanFiltered.setVisible(cb_ScanFilter.isSelected());
            lb_ScanFilterLabel.setVisible(cb_ScanFilter.isSelected());
        });
        panel_inputFolder.add(cb_ScanFilter, "flowx," + cellPrefix + " 0 2");
        lb_LocatorList = new JLabel("( Aucun locator à traiter )");
        panel_inputFolder.add(lb_LocatorList, cellPrefix+" 0 0");
        lb_LocatorList.setHorizontalAlignment(SwingConstants.LEFT);

        lb_ScanFilterLabel = new JLabel("Nom commençant par ");
        panel_inputFolder.add(lb_ScanFilterLabel, "flowx," + cellPrefix + " 0 3");

        tf_ScanFilter = new JTextField();
        // Any edit re-enables Validate. launchProcess and checkfolder read an enabled Validate
        // button as "filter not applied", so an edited but unvalidated filter falls back to the
        // full list.
        tf_ScanFilter.addKeyListener(new KeyAdapter() 
        {
            @Override
            public void keyReleased(KeyEvent arg0) 
            {
                btn_ScanFilterValidate.setEnabled(true) ;
                lb_ScanFiltered.setText(" pas de filtre activé") ;
                lb_ScanFiltered.setFont(new Font("Tahoma", Font.PLAIN, 11));

            }
        });
        tf_ScanFilter.setFont(new Font("Tahoma", Font.BOLD, 12));
        tf_ScanFilter.setHorizontalAlignment(SwingConstants.CENTER);
        panel_inputFolder.add(tf_ScanFilter, cellPrefix+" 0 3,growx");
        tf_ScanFilter.setColumns(10);

        lb_ScanFiltered = new JLabel(" pas de filtre activé");
        lb_ScanFiltered.setFont(new Font("Tahoma", Font.PLAIN, 11));
        panel_inputFolder.add(lb_ScanFiltered, cellPrefix+" 0 2,alignx center");

        btn_ScanFilterValidate = new JButton("Valider");
        // Applies the current prefix to the current locatorsList and disables the button itself,
        // which marks the filter as active for launchProcess and for later folder rescans.
        btn_ScanFilterValidate.addActionListener(e1 -> 
        {
            filteredLocators = getFilteredLocators(locatorsList);
            btn_ScanFilterValidate.setEnabled(false);
            lb_ScanFiltered.setText("Locators filtrés à traiter : " + filteredLocators.size());
            lb_ScanFiltered.setFont(new Font("Tahoma", Font.BOLD, 11));

        });
        panel_inputFolder.add(btn_ScanFilterValidate, cellPrefix+" 0 3,aligny baseline");

        btn_ScanFilterValidate.setVisible(cb_ScanFilter.isSelected());
        lb_ScanFiltered.setVisible(cb_ScanFilter.isSelected());
        tf_ScanFilter.setVisible(cb_ScanFilter.isSelected());
        lb_ScanFilterLabel.setVisible(cb_ScanFilter.isSelected());
        btnParcourir.addActionListener(e1 -> {
            chooseFolder();
        });

        panel_folder = new JPanel();
        panel_folder.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        getContentPane().add(panel_folder, "cell 0 1,grow");
        panel_folder.setLayout(new MigLayout("", "[181.00,grow]", "[][]"));
        new SpinnerNumberModel(HistogramCutValueRatio, 0.0, (double)1, (double)0.0001F);        
        // Fraction of the remaining histogram points that the trimming step may discard, from 0 to
        // 1 in steps of 0.01. For example, the default 0.1 with 200000 remaining points allows
        // 20000.
        SpinnerNumberModel modelPointsRatio = new SpinnerNumberModel(HistogramDeletePointRatio, 0.0, (double)1, (double)0.01F);        
        panel_3 = new JPanel();
        panel_3.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        panel_folder.add(panel_3, "cell 0 0,grow");
        panel_3.setLayout(new MigLayout("ins 0", "[20px:n][grow]", "[][62.00]"));

        rb_adjustHistogram = new JRadioButton("Ajuster les locators en optimisant l\'histogrammes des images niveau de gris");
        // All four operation radios install this same listener, so the histogram options are
        // greyed out whenever any operation other than ADJUST is chosen.
        rb_adjustHistogram.addActionListener(e1 -> 
        {
            RvUtilComponent.setEnabledPropagate(panel_options, rb_adjustHistogram.isSelected());
        });
        rb_adjustHistogram.setModel(MODEL_ADJUST);
        buttonGroup.add(rb_adjustHistogram);
        panel_3.add(rb_adjustHistogram, cellPrefix+" 0 0 2 1");
        rb_adjustHistogram.setSelected(true);

        panel_options = new JPanel();
        panel_3.add(panel_options, "flowx," + cellPrefix+" 1 1");
        panel_options.setLayout(new MigLayout("ins 0", "[138.00][82.00,grow][37.00][123.00][72.00][]", "[][][][][][]"));

        lblIgnorerValeursSombres = new JLabel("Ignorer couleurs sombres");
        panel_options.add(lblIgnorerValeursSombres, cellPrefix+" 0 0");

        spinner_limitblack = new JSpinner();
        // Unbounded integer model. Histogram bins 0 through this value count as black and are left
        // out of the form search.
        spinner_limitblack.setModel(new SpinnerNumberModel(Integer.valueOf(HistogramIgnoreBlackValues), null, null, new Integer(1)));
        spinner_limitblack.setEnabled(false);
        panel_options.add(spinner_limitblack, cellPrefix+" 1 0,growx");

        lblIgnorerValeursClaires = new JLabel("Ignorer couleurs claires");
        panel_options.add(lblIgnorerValeursClaires, cellPrefix+" 3 0");

        spinner_limitwhite = new JSpinner();
        spinner_limitwhite.setModel(new SpinnerNumberModel(Integer.valueOf(HistogramIgnoreWhiteValues), null, null, new Integer(1)));
        spinner_limitwhite.setEnabled(false);
        panel_options.add(spinner_limitwhite, cellPrefix+" 4 0,growx");
        lblNewLabel_1 = new JLabel("Seuil bas");
        panel_options.add(lblNewLabel_1, cellPrefix+" 0 1,alignx left");

        tf_cutRatio = new JTextField();
        // Revalidates the cut ratio on each key release; checkfloatString may rewrite the field
        // text while the user types.
        tf_cutRatio.addKeyListener(new KeyAdapter() 
        {
            @Override
            public void keyReleased(KeyEvent arg0) 
            {
                cutValueRatioIsValid = checkfloatString(tf_cutRatio);
                btn_launchProcess.setEnabled(checkfolder() && cutValueRatioIsValid);
            }
        });
        tf_cutRatio.addActionListener(arg0 -> 
        {

        });
        // The default is written with a comma; the checkfloatString call further down turns it
        // into "0.0015" so that Float.parseFloat accepts it. The value is used as a plain ratio:
        // 0.0015 × 200000 remaining points gives a cut of 300.
        tf_cutRatio.setText("0,0015");
        tf_cutRatio.setHorizontalAlignment(SwingConstants.RIGHT);
        panel_options.add(tf_cutRatio, cellPrefix+" 1 1,growx");
        tf_cutRatio.setColumns(10);

        lblMm = new JLabel("%");
        panel_options.add(lblMm, cellPrefix+" 2 1");

        lblQuantitDePoints = new JLabel("Quantité de points");
        panel_options.add(lblQuantitDePoints, cellPrefix+" 3 1");

        spinner_pointratio = new JSpinner();
        panel_options.add(spinner_pointratio, "flowx," + cellPrefix+" 4 1,growx");
        spinner_pointratio.setModel(modelPointsRatio);
        spinner_pointratio.setEnabled(false);

        label = new JLabel("%");
        panel_options.add(label, cellPrefix+" 5 1");

        lblLimiteNoireMax = new JLabel("Limite noire max");
        panel_options.add(lblLimiteNoireMax, cellPrefix+" 0 2");

        spinner_maxLowvalue = new JSpinner();
        spinner_maxLowvalue.setToolTipText("Limiter l'ajustement des intensités sombres");
        // Caps the computed lower intensity: with the default 120, a derived minimum of 135 is
        // reduced to 120. The range is 1 to 150 in steps of 10.
        spinner_maxLowvalue.setModel(new SpinnerNumberModel(Integer.valueOf(120), Integer.valueOf(1), Integer.valueOf(150), Integer.valueOf(10)));
        spinner_maxLowvalue.setEnabled(false);
        panel_options.add(spinner_maxLowvalue, cellPrefix+" 1 2,growx");

        lblLimiteBlancsMin = new JLabel("Limite blancs min");
        panel_options.add(lblLimiteBlancsMin, cellPrefix+" 3 2");

        spinner_minhighValue = new JSpinner();
        spinner_minhighValue.setToolTipText("Limiter l'ajustement des intensités claires");
        // Floors the computed upper intensity: with the default 150, a derived maximum of 140 is
        // raised to 150. The range is 150 to 255.
        spinner_minhighValue.setModel(new SpinnerNumberModel(Integer.valueOf(150), Integer.valueOf(150), Integer.valueOf(255), Integer.valueOf(10)));
        spinner_minhighValue.setEnabled(false);
        panel_options.add(spinner_minhighValue, cellPrefix+" 4 2,growx");

        // When ticked, each adjusted locator gets four diagnostic files next to its BW image;
        // resetHistogram deletes the same four suffixes.
        cb_SaveHistogram = new JCheckBox("Sauvegarder les histogrammes calculés");
        panel_options.add(cb_SaveHistogram, cellPrefix+" 0 4 5 1");
        cb_SaveHistogram.setSelected(true);
        // Sets the options panel's initial enabled state to match the initially selected ADJUST
        // radio.
        RvUtilComponent.setEnabledPropagate(panel_options, rb_adjustHistogram.isSelected());
        // Validates and normalises the default text before the launch button state is first
        // computed.
        cutValueRatioIsValid = checkfloatString(tf_cutRatio);
        panel_4 = new JPanel();
        panel_4.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        panel_folder.add(panel_4, "cell 0 1,grow");

        rb_defaultHistogram = new JRadioButton("Réinitialiser les locators avec l\'histogramme par défaut");
        rb_defaultHistogram.addActionListener(e1 -> 
        {
            RvUtilComponent.setEnabledPropagate(panel_options, rb_adjustHistogram.isSelected());
        });
        rb_defaultHistogram.setModel(MODEL_REINIT);
        panel_4.setLayout(new MigLayout("ins 0", "[285px]", "[23px]"));
        buttonGroup.add(rb_defaultHistogram);
        panel_4.add(rb_defaultHistogram, cellPrefix + " 0 0,alignx left,aligny top");

        JPanel panel_correctImages = new JPanel();
        panel_correctImages.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        getContentPane().add(panel_correctImages, "cell 0 2,grow");
        panel_correctImages.setLayout(new MigLayout("", "[181.00,grow]", "[]"));

        m_panel = new JPanel();
        m_panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        panel_correctImages.add(m_panel, "cell 0 0,grow");
        m_panel.setLayout(new MigLayout("", "[181.00,grow]", "[]"));

        // CORRECT is in the same buttonGroup as the histogram radios, so choosing it deselects
        // ADJUST and REINIT.
        JRadioButton rb_correctImages = new JRadioButton("Corriger images (Générer Color Z, MASK & MASK_Z)");
        m_panel.add(rb_correctImages, cellPrefix + " 0 0,alignx left,aligny top");
        rb_correctImages.setModel(MODEL_CORRECT);
        buttonGroup.add(rb_correctImages);
        rb_correctImages.addActionListener(e1 -> 
        {
            RvUtilComponent.setEnabledPropagate(panel_options, rb_adjustHistogram.isSelected());
        });

        m_panel_3 = new JPanel();
        getContentPane().add(m_panel_3, "cell 0 3,grow");
        m_panel_3.setLayout(new MigLayout("", "[500px:743.00,grow]", "[]"));

        m_panel_1 = new JPanel();
        m_panel_3.add(m_panel_1, cellPrefix+" 0 0,growx");
        m_panel_1.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
        m_panel_1.setLayout(new MigLayout("", "[181.00][grow]", "[grow]"));

        m_rb_applyRotationToLocatorImages = new JRadioButton("Appliquer rotation aux images de locator");
        m_panel_1.add(m_rb_applyRotationToLocatorImages, "flowx," + cellPrefix+" 0 0");
        m_rb_applyRotationToLocatorImages.setModel(MODEL_ROTATE);
        buttonGroup.add(m_rb_applyRotationToLocatorImages);

        m_panel_2 = new JPanel();
        m_panel_2.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        m_panel_1.add(m_panel_2, cellPrefix+" 1 0,grow");
        m_panel_2.setLayout(new MigLayout("", "[177px,grow][107px,fill][30px,grow]", "[25px]"));

        // The rotation-source radios are in their own group, buttonGroup_1, so choosing one does
        // not change which operation is selected in buttonGroup.
        m_rotateFromImageRotationValue = new JRadioButton("Value from imageRotation");
        m_rotateFromImageRotationValue.setSelected(true);
        buttonGroup_1.add(m_rotateFromImageRotationValue);
        m_panel_2.add(m_rotateFromImageRotationValue, cellPrefix+" 0 0,alignx center,aligny top");

        m_rotateFromFixedValue = new JRadioButton("Fixed Value : ");
        buttonGroup_1.add(m_rotateFromFixedValue);
        m_panel_2.add(m_rotateFromFixedValue, cellPrefix+" 1 0,alignx left,aligny top");

        m_RotatePercentageSpinner = new JSpinner();
        // Integer model from 0 to 100 in steps of 25.
        m_RotatePercentageSpinner.setModel( new SpinnerNumberModel(0, 0, 100, 25));
        m_panel_2.add(m_RotatePercentageSpinner, cellPrefix+" 2 0,growx,aligny center");
        m_rb_applyRotationToLocatorImages.addActionListener(e1 -> 
        {
            RvUtilComponent.setEnabledPropagate(panel_options, rb_adjustHistogram.isSelected());
        });

        JPanel panel_processing = new JPanel();
        getContentPane().add(panel_processing, "cell 0 4,grow");
        panel_processing.setLayout(new MigLayout("", "[grow]", "[][20px:n]"));

        m_label_state = new JLabel("");
        panel_processing.add(m_label_state, cellPrefix+" 0 0");

        m_progressBar = new JProgressBar();
        panel_processing.add(m_progressBar, cellPrefix+" 0 1,grow");

        panel_log = new JPanel();
        getContentPane().add(panel_log, "cell 0 5,grow");
        panel_log.setLayout(new MigLayout("ins 0", "[106px,grow]", "[93.00px,grow]"));

        // Worker threads append to this area from inside the pool tasks, so log lines from
        // parallel locators can interleave.
        textAreaLog = new JTextArea();
        textAreaLog.setFont(new Font("Monospaced", Font.PLAIN, 11));
        textAreaLog.setLineWrap(true);
 
        scrollPane = new JScrollPane(textAreaLog);
        panel_log.add(scrollPane, cellPrefix+" 0 0,grow");

        JPanel panel_buttons = new JPanel();
        getContentPane().add(panel_buttons, "cell 0 6,grow");
        panel_buttons.setLayout(new MigLayout("ins 0", "[grow][][83.00]", "[46.00,grow]"));

        m_panel_4 = new JPanel();
        panel_buttons.add(m_panel_4, "flowx,cell 0 0,grow");
        m_panel_4.setLayout(new MigLayout("", "[138px,grow][50px:29px]", "[20px]"));

        m_label = new JLabel("Nombre de traitements en paralèlle : ");
        m_label.setFont(new Font("Tahoma", Font.PLAIN, 14));
        m_panel_4.add(m_label, cellPrefix+" 0 0,alignx right,aligny center");

        m_spinner_threads = new JSpinner();
        // Both the default and the upper bound of the spinner are this value, so the spinner
        // starts at its maximum.
        int maxthreads = Math.max(availableProcessors-2,1);
        m_spinner_threads.setModel(new SpinnerNumberModel(new Integer(maxthreads), new Integer(1), new Integer(maxthreads), new Integer(1)));
        m_spinner_threads.setFont(new Font("Tahoma", Font.PLAIN, 14));
        m_panel_4.add(m_spinner_threads, cellPrefix+" 1 0,growx,aligny top");
        btnQuitter = new JButton("Quitter");
        btnQuitter.setFont(new Font("Tahoma", Font.PLAIN, 14));
        // Hides and disposes the frame before exiting the JVM, which also ends any pool threads
        // that are still running.
        btnQuitter.addActionListener(e1 -> 
        {
            mainFrame.setVisible(false);
            mainFrame.dispose();
            System.exit(0);
        });

        btn_launchProcess = new JButton(TexteAuRepos);
        btn_launchProcess.setFont(new Font("Tahoma", Font.PLAIN, 14));
        // Disabled first, then recomputed from the current folder field and cut ratio once both
        // fields exist.
        btn_launchProcess.setEnabled(false);
        btn_launchProcess.addActionListener(this::launchProcess);
        panel_buttons.add(btn_launchProcess, cellPrefix+" 1 0,grow");

        btn_launchProcess.setEnabled(checkfolder() && cutValueRatioIsValid);
        panel_buttons.add(btnQuitter, cellPrefix+" 2 0,grow");
        pack();
        // Fixes the packed size as the minimum so the MigLayout rows cannot be squeezed below
        // their preferred sizes.
        setMinimumSize(getSize());
        setLocationRelativeTo(null);
        setVisible(true);
    }
    
    private void launchProcess(ActionEvent e)
    {
        // The group always has a selection, because rb_adjustHistogram starts selected and a
        // ButtonGroup gives the user no way to clear it.
        BtnModel selection = (BtnModel) this.buttonGroup.getSelection();
        Model action = selection.value;
        int maxThreads      = (Integer) m_spinner_threads.getValue();

 
        List<HistogramAdjustorPano> list = this.locatorsList ;
        // The filtered list is used only when the filter is ticked and validated. Otherwise every
        // locator found in the folder is processed.
        if(this.cb_ScanFilter.isSelected() && !this.btn_ScanFilterValidate.isEnabled())
            list = this.filteredLocators ;

        // Every case forwards the same way; the Model constant itself carries the per-locator work
        // through its accept method, so the branch only serves to reject unexpected values.
        switch (action) 
        {
        case ADJUST:    
            adjustHistogram(list, action, maxThreads);
            break ;
        case REINIT:  
            adjustHistogram(list, action, maxThreads);
            break ; 
        case CORRECT:    
            adjustHistogram(list, action, maxThreads);
            break ; 
        case ROTATE:    
            adjustHistogram(list, action, maxThreads);
            break ; 
   
        default:
            Rvlog.logger.error("unexpected operation") ;
            break;
        }       

    }

    public static void main( String[] args )
    {
        // Logging is initialised before the frame is built, because the constructor may already
        // log look-and-feel errors.
        Rvlog.initialize("./log/");
        mainFrame = new MySurvey_AdjustLocatorsImages();
        // Overrides the EXIT_ON_CLOSE set in the constructor, so closing the window disposes it
        // instead of calling System.exit, unlike the Quit button.
        mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        mainFrame.setVisible(true) ;
        filechooser = new RvFileChooser() ;

    }

    /**
     * Normalises a decimal comma to a point inside the field itself, because adjustHistogram later
     * parses the same field text with Float.parseFloat. For example, "0,0015" becomes "0.0015" and
     * is valid; "abc" and an empty field fail. The colour is always applied to tf_cutRatio,
     * whatever field is passed in.
     */
    private boolean checkfloatString(JTextField tf)
    {
        boolean success = false;
        try 
        {
            if (tf.getText().indexOf(",")>-1)
                tf.setText(tf.getText().replace(",", "."));

            String str = tf.getText();
            Float.parseFloat(str);
            success = true;

        } catch(NumberFormatException e){ 
            success = false;
        }
        if(success)
            tf_cutRatio.setForeground(Color.BLACK);
        else
            tf_cutRatio.setForeground(Color.RED);
        return success ;
    }
/**
     * check if textfield contains a valid file or Path, and load the locators found there
     */
    private boolean checkfolder()
    {
        // Besides the existence test, this rescans the path for locators and reapplies a validated
        // filter, so every caller that refreshes the launch button also refreshes both lists. An
        // existing file passes the test just as a folder does.
        boolean check = false;
        String pathName = tf_locatorsFolder.getText();
        File pathFile = new File(pathName);
        if(pathFile.exists())
        {
            check = true ;
            locatorsList = getLocatorsinFolder(pathFile);
 
            lastUsedFolder = pathFile ;
            if(this.cb_ScanFilter.isSelected() && !this.btn_ScanFilterValidate.isEnabled())
                filteredLocators = getFilteredLocators(locatorsList);
        }
        return check ;
    }

    private List<HistogramAdjustorPano> getLocatorsinFolder(File folder)
    {
        // Orange marks the search state; the label ends up green with a count, or red when nothing
        // was found.
        lb_LocatorList.setText(" ( Recherche des locators dans le dossier sélectionné... )");
        lb_LocatorList.setFont(new Font("Tahoma", Font.BOLD, 12));
        lb_LocatorList.setForeground(Color.ORANGE);
        // Locator discovery is delegated to LocatorHelper.findLocators on the given path.
        List<RvLocator> initialList = LocatorHelper.findLocators(folder);
        // Locators without a writable pack map to null because HistogramAdjustorPano rejects a null pack.
        List<HistogramAdjustorPano> locList = RvUtil.mapAll(initialList, loc -> loc.ensureCanWriteResources() ? new HistogramAdjustorPano(loc.getPack()) : null, true);   
        
        if(folder != null && folder.isDirectory() )
        {
            this.lastUsedFolder = folder ;
        }
        if(!RvUtil.isNullOrEmpty(locList))
        {
            lb_LocatorList.setText(locList.size()+" locators à traiter");
            lb_LocatorList.setFont(new Font("Tahoma", Font.BOLD, 12));
            lb_LocatorList.setForeground(new Color(0, 120, 0));
        }
        else
        {
            lb_LocatorList.setText("aucun locator à traiter");
            lb_LocatorList.setFont(new Font("Tahoma", Font.BOLD, 12));
            lb_LocatorList.setForeground(Color.RED);
        }
        return locList ;
    }

    /**
     * Comparison is a case-insensitive prefix match on the locator name. An empty filter keeps
     * every locator, because any string starts with "".
     */
    private List<HistogramAdjustorPano> getFilteredLocators(List<HistogramAdjustorPano> loclist)
    {
        ArrayList<HistogramAdjustorPano> filteredloc = new ArrayList<HistogramAdjustorPano>();
        String filterString = this.tf_ScanFilter.getText().toUpperCase() ;

        for(HistogramAdjustorPano ha : loclist)
        {
            String locprefix = ha.m_packPano.getLocatorName().toUpperCase();
            if(locprefix.startsWith(filterString))
                filteredloc.add(ha);
        }

        return filteredloc ;
    }

    private void manageDroppedFile(File[] files)
    {
        // Only the first dropped item is used, and only if it exists on disk; it then goes through
        // the same check as a typed path.
        if ( files.length > 0 )
        {
            File file = files[0] ;  
            if(file.exists())
            {
                String filename = file.getAbsolutePath() ;
                tf_locatorsFolder.setText(filename);
                btn_launchProcess.setEnabled(checkfolder() && cutValueRatioIsValid);
            }
        }
    }

    private void chooseFolder()
    {
        // When the field already names a valid path, the chooser opens there. This call also
        // rescans that path.
        if(checkfolder())
        {
            folderPath = tf_locatorsFolder.getText();
            File pathFile = new File(folderPath);
            filechooser.setCurrentDirectory(pathFile);

        }
        // Directories only.
        filechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        filechooser.setDialogTitle("Selection du dossier conteant des locators");
        File choice = null ;

        int v = filechooser.showOpenDialog(mainFrame);
        mainFrame.requestFocus();
        switch (v) 
        {
        case JFileChooser.APPROVE_OPTION:


            if(filechooser.getSelectedFile() !=null)
            {
                // A selected path that does not exist, such as a name typed into the dialog, falls
                // back to its parent directory.
                if(filechooser.getSelectedFile().exists())
                {
                    choice = filechooser.getSelectedFile() ;
                }
                else
                {

                    File parentFile = new File(filechooser.getSelectedFile().getParent()) ;
                    choice = parentFile ;   
                }
                tf_locatorsFolder.setText(choice.getAbsolutePath());
                // The chosen path is written into the field and rechecked, so the chooser ends in
                // the same state as typing or dropping that path.
                btn_launchProcess.setEnabled(checkfolder() && cutValueRatioIsValid);
            }

            break;

        default:
            break;
        }

    }
 
    /**
     * Returns Void so it fits CompletableFuture.exceptionally. A failed locator is logged and its
     * future still completes, so the polling loop counts it as done and does not stop.
     */
    private Void logError(Throwable t)
    {
        Rvlog.logger.error("async error");
        Rvlog.logger.error(Rvlog.toString(t));
        return null;
    }
    /**
     * Runs on a new plain thread so the Swing event thread stays free while locators are
     * processed. Each locator becomes one runAsync task on a fixed pool of maxThreads threads.
     * shutdown after submission lets the queued tasks finish while the pool accepts no new work.
     * The outer thread then polls the futures every 500 ms.
     */
    private void adjustHistogram(final List<HistogramAdjustorPano> list, final Model action, final int maxThreads)
    {
        Runnable r = new Runnable()
        {  // definition of r as a Runable object
            @Override
            public void run ()
            {
                m_progressBar.setValue(5) ; 
 
                ExecutorService fixedPool = Executors.newFixedThreadPool(maxThreads);
 
                // Wraps each locator in an async task that applies the chosen Model; the future
                // handed back already has the error logger attached.
                Function<HistogramAdjustorPano, Future<Void>> mapper = (HistogramAdjustorPano ha) ->
                { // declare an anonymous Function

                    CompletableFuture<Void> future = CompletableFuture.runAsync(() ->
                    {
                        action.accept(ha);
                    }, fixedPool);

                    return future.exceptionally(given0 -> logError(given0));

                };

                // All tasks are submitted here, before the first progress update.
                List<Future<Void>> futures = list.stream().map(mapper).collect(Collectors.toList());
                fixedPool.shutdown();

                m_label_state.setText("generating... (0/"+list.size()+")");

                int sizeBefore = list.size();


                do
                {
                    // Each pass drops finished futures, so the number removed since the start is
                    // the done count.
                    futures.removeIf(Future::isDone);
                    // Here we have decreased the total size of our collection but only if some tasks are terminated.
                    int done =  sizeBefore - futures.size();
                    // The bar moves from 10% to 100% and is scaled by 1000. For example, 4 of 10
                    // done gives 0.1 + 0.36 = 0.46, so setValue(460). With an empty list the float
                    // division 0/0 is NaN, which casts to 0, and the loop exits after one pass.
                    float val = 0.1f + 0.9f*done/sizeBefore ;
                    m_label_state.setText(String.format("done %d of %d",done, sizeBefore));
                    m_progressBar.setValue((int)(1000f*val));
                    m_progressBar.repaint();
                    try 
                    {
                        Thread.sleep(500);
                    } 
                    catch (InterruptedException e)
                    {
                        Rvlog.logger.debug(Rvlog.toString(e));
                        Thread.currentThread().interrupt();
                        return;
                    }
                }while(!futures.isEmpty());

            }
        };  // end of anonymous class that implements the Runnable interface

        new Thread (r).start();
    }

    /**
     * Each constant is a Consumer that maps one operation to one HistogramAdjustorPano method.
     * adjustHistogram calls accept on pool threads, one call per locator.
     */
    private enum Model implements Consumer<HistogramAdjustorPano>
    {/* each model implements how to process, independently one another */
        ADJUST
        {
            @Override
            public void accept(HistogramAdjustorPano t)
            {
                t.adjustHistogram();
            }
        }
        ,
        REINIT
        {
            @Override
            public void accept(HistogramAdjustorPano t)
            {
                t.resetHistogram();
            }
        } ,
        CORRECT
        {
            @Override
            public void accept(HistogramAdjustorPano t)
            {
                t.correctImages();
            }
        } ,
        ROTATE
        {
            @Override
            public void accept(HistogramAdjustorPano t)
            {
                t.applyRotationToImages();
            }
        } 
    }

    /**
     * A non-static inner class, so each instance reads the frame's option widgets and log area at
     * the moment it runs. Changing options during a batch therefore affects the locators that have
     * not started yet.
     */
    class HistogramAdjustorPano
    {
        final RvPanoResourcePack m_packPano ;
        double rotationPercentage = 0.0 ;

        public HistogramAdjustorPano(RvPanoResourcePack pack)
        {
            // A pack is mandatory; getLocatorsinFolder maps locators that cannot write their
            // resources to null rather than building this object.
            this.m_packPano = Objects.requireNonNull(pack) ;
        }
        /**
         * Delegates to the pack. An IOException is logged, and the end line is still appended, so
         * the log shows both lines even on failure.
         */
        public void correctImages() 
        {
            String dstr = "generate images for " + this.m_packPano.getLocatorName() ;
            Rvlog.logger.info(dstr);
            textAreaLog.append(dstr +"\n");
            try
            {
                this.m_packPano.correctImages();
            } 
            catch (IOException e) 
            {
                Rvlog.logger.error("error in correctImages for locator " +this.m_packPano.getLocatorName());
                Rvlog.logger.error(Rvlog.toString(e));
            } 
            dstr = "End of generation for " + this.m_packPano.getLocatorName() ;
            Rvlog.logger.info(dstr);
            textAreaLog.append(dstr +"\n");
        } 
        /**
         * Logs the locator name and then delegates the rotation to the pack.
         */
        public void applyRotationToImages()
        {
            String dstr = "apply rotation on images for " + this.m_packPano.getLocatorName() ;
            Rvlog.logger.info(dstr);
            textAreaLog.append(dstr +"\n");
             m_packPano.applyRotationToImages();
        }

        /**
         * Builds the grey-level histogram of the BW image over the depth buffer and discards black
         * and white extremes and sparse bins. It groups the remaining bins into contiguous forms,
         * trims the outer forms within a point budget, and stores the surviving range in the
         * locator's BWINTENSITY tags.
         */
        public void adjustHistogram()
        {
            // Both resources are preloaded before the try and freed after the catch, so they are
            // released even when the computation fails.
            ImageResource resDB = m_packPano.getResource(LocImageType.Z_RES_DEPTH, CacheOperation.PRELOAD) ;
            ImageResource resImg = m_packPano.getResource(LocImageType.Z_RES_BW, CacheOperation.PRELOAD) ;

            try 
            {
                PanoLocParams params = m_packPano.getParams();
                int  cutBlackValues = 0 ;
                int  cutWhiteValues = 0 ;
                boolean savehistogram = cb_SaveHistogram.isSelected() ;
 
                // All option values are read here from the live widgets, not from fields captured
                // at launch.
                cutBlackValues = (Integer) spinner_limitblack.getValue() ;
                cutWhiteValues = (Integer) spinner_limitwhite.getValue() ;
                float deletePointRatio = Float.parseFloat(spinner_pointratio.getValue().toString());
                float cutValueRatio = Float.parseFloat(tf_cutRatio.getText());
                int lowvalueMax = Integer.parseInt(spinner_maxLowvalue.getValue().toString()) ;
                int HighvalueMin = Integer.parseInt(spinner_minhighValue.getValue().toString()) ;

                BufferedImage depthBuffer = resDB.tryToLoadNow();
                RvDepthBufferPano db =  RvDepthBufferPano.create(depthBuffer,params.getDepthBufferFormat());
                BufferedImage imageBuffer = (resImg.exists()) ? resImg.tryToLoadNow() : null;
                int iw= imageBuffer.getWidth() ;
                int ih= imageBuffer.getHeight() ;
 
                // The margin from the locator params is passed to RvHistogram together with the
                // depth buffer and the image; the total record count comes from the same object.
                RvHistogram histoMgr = new RvHistogram(db,imageBuffer,params.imageMargin());
                int [] histogramBW = histoMgr.getHistogram();

                int nbPoints = (int)histoMgr.getHistoNbRecords();
                int nbBlackPoints = 0 ;
                int nbWhitePoints = 0 ;
                String histoStr = "";

                // Splits the extremes. With cutBlackValues 10 and cutWhiteValues 1, bins 0 to 10
                // count as black and bin 255 as white. Every bin is also written as one line of
                // the raw histogram text.
                for(int i = 0 ; i < histogramBW.length ; i++)
                {                      
                    if(i <= cutBlackValues)
                        nbBlackPoints += histogramBW[i];
                    else if (i >= (256-cutWhiteValues))
                    {
                        nbWhitePoints += histogramBW[i];
                    }
                    histoStr = histoStr + String.valueOf(histogramBW[i]) + "\n";

                }
                // Points left after removing both extremes; both the cut value and the deletion
                // budget are ratios of this count.
                int nbRemaningPoints =  nbPoints-nbBlackPoints-nbWhitePoints ;

                // group the remaining histogram slots into distinct forms
                RvGrid2D grid = new RvGrid2D(new Points.Point2f(0, 0), 256, 4, 1.0, false);
                int cutValue = (int)((double)cutValueRatio * nbRemaningPoints); // slots at or below this count are ignored
                ArrayList<Points.Point2d> thePoints = new  ArrayList<Points.Point2d>();
                // Only bins above the cut value become grid points, and each of their samples is
                // added twice, at y 1 and y 2. For example, a bin of 500 adds 1000 points, which
                // is why form sizes are halved below.
                for(int i = cutBlackValues ; i < 256-cutWhiteValues ; i++)
                {
                    int nbPointsThere = histogramBW[i] ;        
                    if(nbPointsThere > cutValue)
                    {
                        for(int j = 0 ; j< nbPointsThere ; j++)
                        {
                            thePoints.add(new Points.Point2d( i,1.0 ));
                            thePoints.add(new Points.Point2d( i,2.0 ));
                        }
                    }
                }

                // The clipped histogram subtracts the cut value from every bin and floors at 0.
                // With a cut of 300, a bin of 250 becomes 0 and a bin of 500 becomes 200.
                String histoStrCut = "";
                for(int i = 0 ; i < histogramBW.length ; i++)
                {   
                    histoStrCut = histoStrCut + String.valueOf(Math.max(histogramBW[i] - cutValue,0)) + "\n";
                }

                // Called in this order: source data first, then the topology mask, then form
                // identification.
                grid.setSourceData (thePoints,1, null, false, false);
                grid.calculateTopologyMask();
                grid.identifyDistinctForms();

                if(savehistogram)
                {
                    // The diagnostic files sit next to the BW image with the suffixes _HG.txt,
                    // _HGC.txt, _TI.png and _HG.jpg.
                    String pathSansExt = FilenameUtils.removeExtension(resImg.getFilePath().toString());  

                    try
                    {
                        PrintWriter histofile = new PrintWriter(pathSansExt+"_HG.txt");
                        histofile.println(histoStr);
                        histofile.close();
                        PrintWriter histofileC = new PrintWriter(pathSansExt+"_HGC.txt");
                        histofileC.println(histoStrCut);
                        histofileC.close();

                    }
                    catch( IOException e)
                    {
                        Rvlog.logger.debug(Rvlog.toString(e));
                    }

                    grid.saveTopologyImage((pathSansExt+"_TI.png"), 50);                                            
                    histoMgr.saveHistogram(pathSansExt+"_HG.jpg");    
                }           

                // One record per form: x is the lowest bin, y the highest bin, z the point count.
                // The records are kept sorted by x.
                List<Points.Point3i> listeOrdonnee = new ArrayList<Points.Point3i>();
                for(Map.Entry<Integer, List<RvCell2D>>  entry : grid.distinctForms().entrySet())
                {
                    List<RvCell2D> formCells = entry.getValue();
                    if(RvUtil.isNullOrEmpty(formCells))
                        continue ;
                    int iMin = Integer.MAX_VALUE ;
                    int iMax = Integer.MIN_VALUE ;
                    int nbPts = 0;
                    for(RvCell2D cell:formCells)
                    {
                        List<Integer>  pointIndices = cell.getPoints();
                        if(RvUtil.isNullOrEmpty(pointIndices))
                            continue ;
                        // Halved because every histogram sample was added as two grid points.
                        nbPts += (int)(0.5*pointIndices.size());
                        if(cell.ix() < iMin)
                            iMin = cell.ix();
                        if(cell.ix() > iMax)
                            iMax = cell.ix();   
                    }
                    // Insertion sort: the new form goes before the first record whose lowest bin
                    // is not below its own. For example, with x values [20, 80], a form starting
                    // at 50 lands at index 1, giving [20, 50, 80].
                    int index = 0 ;
                    for(int k = 0 ; k< listeOrdonnee.size() ; k++)
                    {
                        Points.Point3i record = listeOrdonnee.get(k);
                        if (iMin <= record.x)
                            break ;
                        index = k+1 ;
                    }
                    listeOrdonnee.add(index,new Points.Point3i(iMin, iMax, nbPts));
                }
                int nbForms = listeOrdonnee.size(); 
                boolean [] flags = new boolean[nbForms] ;
                for (int i = 0 ; i < flags.length ;i++ )
                {
                    flags[i] = false ;
                }
                //  points to be deleted, limit to ratio nbPoint
                int formsDeletedSoFar = 0 ;
                // Deletion budget. A form is removed only while the running total stays strictly
                // below it.
                int nbPointsToDeleteAllowed = (int)(deletePointRatio * nbRemaningPoints);
                int nbPointsToDeleteSoFar = 0 ;

                // Trims forms from the dark end. The loop stops at the first form that would reach
                // the budget, and the forms-count test always keeps at least one form.
                for (int i = 0 ; i < nbForms ; i++)
                {
                    Points.Point3i record = listeOrdonnee.get(i);

                    if((nbPointsToDeleteSoFar + record.z) >= nbPointsToDeleteAllowed)
                        break ;

                    if(formsDeletedSoFar +1 >= nbForms )
                        break ;

                    nbPointsToDeleteSoFar += record.z ;
                    flags[i] = true ;
                    formsDeletedSoFar ++ ;
                }

                // Then trims from the bright end. It stops on reaching a form already flagged by
                // the dark pass, so the two passes never overlap. Example with budget 20000 and
                // sizes [1000, 50000, 3000]: the dark pass removes form 0, the bright pass removes
                // form 2, and only the middle form is kept.
                for (int i = (nbForms - 1) ; i >= 0 ; i--)
                {
                    if(flags[i])
                        break ;
                    Points.Point3i record = listeOrdonnee.get(i);

                    if((nbPointsToDeleteSoFar + record.z) >= nbPointsToDeleteAllowed)
                        break ;

                    if(formsDeletedSoFar +1 >= nbForms )
                        break ;
                    nbPointsToDeleteSoFar += record.z ;
                    flags[i] = true ;
                    formsDeletedSoFar ++ ;
                }

                // Defaults to the full span of all forms. When no form was found, get(0) throws,
                // and the catch below logs it without touching the tags.
                int iMinTotal = listeOrdonnee.get(0).x;
                int iMaxTotal = listeOrdonnee.get(nbForms-1).y ;
  
                    // For a run of removed forms at the dark end, the minimum becomes the highest
                    // bin of the last removed one. For example, a removed form spanning bins 10 to
                    // 40 gives a minimum of 40.
                    for (int i = 0 ; i < flags.length ;i++ )
                {
                    Points.Point3i record = listeOrdonnee.get(i);
                    if(!flags[i])
                        break ;   
                    iMinTotal = record.y ;
                }
                
                // The maximum becomes the highest bin of the brightest form that was kept.
                for (int i = flags.length-1 ; i >= 0 ;i-- )
                {
                    if (!flags[i])
                    {
                        Points.Point3i record = listeOrdonnee.get(i);
                        iMaxTotal = record.y ;
                        break ;
                    }     
                }
                // The clamps keep the range at least as wide as the two limit spinners allow.
                if(iMinTotal > lowvalueMax)  
                    iMinTotal = lowvalueMax ;

                if(iMaxTotal < HighvalueMin) 
                    iMaxTotal = HighvalueMin ;

                RvLocator loc = m_packPano.getLocator();

                // Writes one tab-separated summary line per locator to both the log and the text
                // area.
                String dstr = (this.m_packPano.getLocatorName() + "\t("+params.getImageSlicePrefix()+")" + "\t" + "cut:" + cutValue 
                    +  "\t" + "max points:" + nbPointsToDeleteAllowed +  "\t" + "deleted:" + nbPointsToDeleteSoFar
                    +  "\tiMin: " + iMinTotal + "\tMax: " + iMaxTotal) ;

                Rvlog.logger.debug(dstr);
                textAreaLog.append(dstr +"\n");

                // These two tags are the operation's only persistent output besides the optional
                // diagnostic files.
                loc.Update_Locator_Tag("BWINTENSITY_MIN", String.valueOf(iMinTotal)) ;
                loc.Update_Locator_Tag("BWINTENSITY_MAX", String.valueOf(iMaxTotal)) ;
            }  
            catch (Throwable e)
            {
                // Any Throwable, including parse errors from the option fields, is logged with its
                // message only, and execution continues to release the resources.
                Rvlog.logger.error("error adjusting histogram for " + resImg+ " : ");
                Rvlog.logger.error(e.getMessage());
            }
            resDB.freeFrom(null);
            resImg.freeFrom(null);
        }

        /**
         * Undoes adjustHistogram for one locator. It deletes the four diagnostic files next to the
         * BW image and sets the tags back to the full range, 0 to 255.
         */
        public void resetHistogram()
        {
            Path imagePath = m_packPano.getParams().getImagePathSansExt(LocImageType.Z_RES_BW) ;
            String imageNamewithoutExt = FilenameUtils.removeExtension(imagePath.toString());  

            try
            {
                File histofile = new File(imageNamewithoutExt+"_HG.txt");
                if(histofile.exists())
                    histofile.delete();

                File histofileC = new File(imageNamewithoutExt+"_HGC.txt");
                if(histofileC.exists())
                    histofileC.delete();

                File histofileT = new File(imageNamewithoutExt+"_TI.png");
                if(histofileT.exists())
                       histofileT.delete();

                File histofileHG = new File(imageNamewithoutExt+"_HG.jpg");
                if(histofileHG.exists())
                    histofileHG.delete();

                RvLocator loc = m_packPano.getLocator();
                loc.Update_Locator_Tag("BWINTENSITY_MIN", "0") ;
                loc.Update_Locator_Tag("BWINTENSITY_MAX", "255") ;

                String dstr = this.m_packPano.getLocatorName() + " reset" ;

                Rvlog.logger.debug(dstr);
                textAreaLog.append(dstr +"\n");
            }
            catch(Exception e)
            {
                Rvlog.logger.error("error reseting histogram for " +imagePath + " : ");
                // Exceptions are logged, and the locator's tags may have been left unchanged.
                Rvlog.logger.error(e.getStackTrace());
            }

        }



        public String nanoelapsed(long start, long end) 
        {
            long duration = end-start ;
            int millis = (int)(duration * 1e-6);
            return "" + millis + "." + (duration - 1e6*millis) ;         
        } 

    }


    /**
     * A toggle model that carries the Model a radio button stands for; launchProcess reads value
     * through the ButtonGroup's selection.
     */
    private static class BtnModel extends JToggleButton.ToggleButtonModel
    {

        final Model value;

        public BtnModel(Model value) 
        {
            super();
            this.value = value; 
        }
    }
}
