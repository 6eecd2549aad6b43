/*
 * Shows a modal dialog for editing the point-cloud (PTX/E57) and panoramic-photo import settings,
 * all held in one ImportOptions object. The constructor builds the controls in MigLayout grids and
 * then loads them from that object. Each time the dialog is shown, SetSettings reloads the
 * controls from the object, so edits that were not confirmed are dropped. OK runs
 * saveSettingsandClose, which copies control states back into the same object, turns the chosen
 * rotation button into radians and hides the dialog; Cancel and Escape only hide it. The
 * only-locator checkbox is the exception: its listener writes into the options at click time.
 */
package converter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class MySurvey_ImportOptions_Dialog  extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Bound to the Escape key on the root pane in the constructor, so Escape does the same as
	 * Cancel: it hides the dialog without copying anything into m_importOptions.
	 */
	ActionListener escapeKeyActionListener = e -> DiscardandClose();
	private final JPanel contentPanel = new JPanel();
	
	/**
	 * Created once per dialog and reused across showings. The getter hands out this same object,
	 * so a caller that keeps it will also see changes from later OK presses.
	 */
	private ImportOptions m_importOptions;
	public ImportOptions getImportOptions() { return m_importOptions; }
	
	private JCheckBox cb_ImagesinSameFolder;
	private JCheckBox cb_getColorFields;
	private JCheckBox cb_getIntensityField;
	
	
	private JPanel panel;
	private JPanel panel_1;
	private JSpinner spinner_PanoImageWidth;
	private JCheckBox cb_PanoImageSmall;
	private JCheckBox cb_createdepthbuffer;
	private JCheckBox cb_fillBlankPixels;
	private JCheckBox cb_GenerateRawImage;
	private JCheckBox cb_generateThumbnails;
	private JSpinner spinner_ThumbnailWidth;
	private JCheckBox cb_GenerateThumbnailsPanos;
	private JSpinner spinner_ThumbnailPanoWidth;
	private JCheckBox cb_generateBlocks;
	private JCheckBox cb_createOnlyLocator;
	private JCheckBox cb_forceGrayScale;
	private JCheckBox cb_FillPixelsFromNeighbors;
	private JCheckBox cb_deleteFileAfterImport;
	private JCheckBox cb_adjustHistogram;
	private JCheckBox cb_useExternalImage;
	private JTextField tf_externalImageSuffix;
	private JLabel lblOption;
	private JCheckBox cb_useRGBForIntensity;
	private JCheckBox cbSaveE57HeaderAsXmlFile;
	private JPanel m_panel;
	private JRadioButton m_rbrotationminus90;
	private JRadioButton m_rbrotationdefault;
	private JLabel m_label;
	private JRadioButton m_rbrotationPlus90;
	private JRadioButton m_rbrotationPlus180;
	/**
	 * Keeps the four rotation radio buttons mutually exclusive. saveSettingsandClose relies on at
	 * most one of them being selected when it maps the choice to an angle.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JCheckBox m_cbPixelsOverlappingArea;
	private JSpinner m_spPixelsOverlappingArea;
	private JCheckBox cb_limitOutputImageWidth;
	private JSpinner sp_limitOutputImageWidthValue;
	private JLabel m_label_1;
	private JSpinner spinner_ColorWhenNoGreyInfo;
	private JCheckBox m_cbConsiderBadE57File;
	private JLabel m_label_2;
	private JSpinner m_Spinner_MaxZImageWidth;
	private JCheckBox m_cbOffsetRowsinE57becauseOfNormals;
	private JCheckBox m_cb_limitOutputImageWidth;
	private JSpinner m_spinner_ThumbnailWidth;

	public MySurvey_ImportOptions_Dialog (Window parent) {
		// Application-modal, so setVisible(true) blocks the caller until saveSettingsandClose or
		// DiscardandClose hides the dialog. Only after that should the caller read
		// getImportOptions.
		super(parent, ModalityType.APPLICATION_MODAL);
		
		// Must exist before any control is built, because SetSettings at the end of the
		// constructor and the only-locator listener both read and write it.
		m_importOptions = new ImportOptions();
		
		// refresh the controls from the current options each time the dialog is shown
		addComponentListener (new ComponentAdapter()
		{
		        // Fires on every setVisible(true). Reloading here puts back the values last saved
		        // by OK, so changes left behind by Cancel or Escape vanish on the next showing.
		        public void componentShown(ComponentEvent e)          { SetSettings(); }
		        public void componentHidden(ComponentEvent e)         { }
		});
		
		// Escape closes the dialog without saving
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component holds the focus, not
        // only when the root pane itself is focused.
        getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        
	  	setBounds(100, 100, 642, 779);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Zero insets and one column at least 500 px wide that grows. Row 0 (preferred 403 px)
		// holds the point-cloud panel and row 1 grows for the panoramic-photo panel.
		contentPanel.setLayout(new MigLayout("ins 0", "[500px:n,grow]", "[403.00][grow]"));
		
		panel = new JPanel();
		panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Import de nuages de points (PTX/E57)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		contentPanel.add(panel, "cell 0 0,grow");
		// Two columns, the right one at least 240 px, and sixteen rows. Only row 4 grows, and it
		// holds the external-image sub-panel.
		panel.setLayout(new MigLayout("", "[grow][240px:n,grow]", "[][][][][grow][][][][][][][][][][][]"));
		
		cb_createOnlyLocator = new JCheckBox("G\u00e9n\u00e9rer uniquement le fichier locator");
		cb_createOnlyLocator.setToolTipText("Cr\u00e9e uniquement le fichier 'LOC' sans cr\u00e9er les images ni le nuage de points");
		// Runs only when the user clicks, because setSelected does not fire an ActionEvent. It
		// writes into m_importOptions at once rather than waiting for OK, and it is the only code
		// here that sets bgenerateOnlyLocator. It then turns ten image-related controls off or
		// back on to match.
		cb_createOnlyLocator.addActionListener(arg0 -> {
			m_importOptions.bgenerateOnlyLocator = cb_createOnlyLocator.isSelected();
			cb_ImagesinSameFolder.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_getColorFields.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_getIntensityField.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_createdepthbuffer.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_fillBlankPixels.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_GenerateRawImage.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_generateThumbnails.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_forceGrayScale.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_adjustHistogram.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			cb_useExternalImage.setEnabled(  !m_importOptions.bgenerateOnlyLocator);
			
			// Only the option fields are cleared; the checkboxes keep their ticks. Unchecking
			// only-locator later therefore restores the earlier choices from those still-ticked
			// boxes in the else branch.
			if ( m_importOptions.bgenerateOnlyLocator )
			{
				m_importOptions.bimagesinSamefolder = false;
				m_importOptions.bgetColorFields = false;
				m_importOptions.bUseExternalImage = false;
				m_importOptions.bgetIntensityFields = false;
				m_importOptions.bgenerateDepthImage = false;
				m_importOptions.bFillBlankPixels = false;
				m_importOptions.bFillPixelsFromNeighbors = false;
				m_importOptions.bgenerateRAWimage = false;
				m_importOptions.bforceGrayscale = false;
				m_importOptions.badjusthistogram = false;
			}
			else
			{
				// Reads every related box back, including delete-after-import, the E57 header box
				// and the two E57 layout boxes. The branch above leaves those four fields as they
				// were.
				m_importOptions.bimagesinSamefolder = cb_ImagesinSameFolder.isSelected();
				m_importOptions.bgetColorFields = cb_getColorFields.isSelected();
				m_importOptions.bUseExternalImage = cb_useExternalImage.isSelected();
				m_importOptions.bgetIntensityFields = cb_getIntensityField.isSelected();
				m_importOptions.badjusthistogram = cb_adjustHistogram.isSelected();
				m_importOptions.bgenerateDepthImage = cb_createdepthbuffer.isSelected();
				m_importOptions.bFillBlankPixels = cb_fillBlankPixels.isSelected();
				m_importOptions.bFillPixelsFromNeighbors = cb_FillPixelsFromNeighbors.isSelected();
				m_importOptions.bgenerateRAWimage = cb_GenerateRawImage.isSelected();
				m_importOptions.bforceGrayscale = cb_forceGrayScale.isSelected();
				m_importOptions.bdeleteFileAfterImport = cb_deleteFileAfterImport.isSelected();
				m_importOptions.bSaveE57HeaderASXmlFile = cbSaveE57HeaderAsXmlFile.isSelected();
				m_importOptions.bConsiderBadE57File = m_cbConsiderBadE57File.isSelected();
				m_importOptions.bOffsetRowsinE57becauseOfNormals = m_cbOffsetRowsinE57becauseOfNormals.isSelected();
				
			}
		});
		panel.add(cb_createOnlyLocator, "cell 0 0");
		
		cbSaveE57HeaderAsXmlFile = new JCheckBox("Extraire l'ent\u00eate du E57 au format XML");
		cbSaveE57HeaderAsXmlFile.setToolTipText("Lors de l'injection de fichiers E57, leur ent\u00eate est sauvegard\u00e9e en tant que fichier XML");
		panel.add(cbSaveE57HeaderAsXmlFile, "cell 1 0");
		
		cb_createdepthbuffer = new JCheckBox("G\u00e9n\u00e9rer image solide (depth buffer)");
		panel.add(cb_createdepthbuffer, "cell 0 1");
		
		
		cb_ImagesinSameFolder = new JCheckBox("Placer les images dans le m\u00eame dossier *");
		cb_ImagesinSameFolder.setForeground(new Color (25, 25, 112));
		cb_ImagesinSameFolder.setToolTipText("Par d\u00e9faut les images sont cr\u00e9\u00e9es dans le sous-dossier 'IMG' du dossier du locator");
		panel.add(cb_ImagesinSameFolder, "cell 1 1");
		
		cb_getColorFields = new JCheckBox("G\u00e9n\u00e9rer image couleur (si disponible)");
		panel.add(cb_getColorFields, "cell 0 2");
		cb_getColorFields.setSelected(true);
		
		m_cbConsiderBadE57File = new JCheckBox("Fichier E57 provenant de Cyclone Acme");
		// Lines are separated with <br> because the text is turned into HTML by
		// get_HtmlTooltip_Info, where plain newlines would not break the line.
		String tt = "in the case of certain files (exported by cyclone), the i, j coordinates associated    <br>";
		tt +=       "with cartesian x,y,z don't come sequencially (randomized), and they are not               <br>";
		tt +=       "conforming to the portrait/landscape info defined in the XML. we rectify that by calculating  <br>";
		tt +=       "an index in LANDSCAPE mode from i, j, then recalculating an I,J in portrait mode from that index . <br>";
		  
		m_cbConsiderBadE57File.setToolTipText(get_HtmlTooltip_Info(tt));
		m_cbConsiderBadE57File.setSelected(false);
		panel.add(m_cbConsiderBadE57File, "cell 1 2");
		
		
		m_cbOffsetRowsinE57becauseOfNormals = new JCheckBox("Fichier E57 avec Normales (cyclone Globex)");
		m_cbOffsetRowsinE57becauseOfNormals.setToolTipText("Le fichier contient des normales de ce fait les colonnes de la grille sont pr\u00e9sum\u00e9es \u00e0 45\u00b0");
		m_cbOffsetRowsinE57becauseOfNormals.setSelected(false);
		panel.add(m_cbOffsetRowsinE57becauseOfNormals, "cell 1 3");
		
		m_panel = new JPanel();
		m_panel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// Spans both columns of row 4, the one growing row of this panel, so the etched sub-panel
		// takes the full width.
		panel.add(m_panel, "cell 0 4 2 1,grow");
		m_panel.setLayout(new MigLayout("", "[][][][][][]", "[][]"));
		cb_useExternalImage = new JCheckBox("Suffixe de l'image externe");
		// flowx lets more components share this cell in a row. The suffix text field goes into
		// column 1 next to it.
		m_panel.add(cb_useExternalImage, "flowx,cell 0 0");
		// Like the other setSelected and setText defaults here, this is replaced by the
		// ImportOptions value when SetSettings runs at the end of the constructor.
		cb_useExternalImage.setSelected(true);
		tf_externalImageSuffix = new JTextField();
		m_panel.add(tf_externalImageSuffix, "cell 1 0");
		tf_externalImageSuffix.setHorizontalAlignment(SwingConstants.CENTER);
		tf_externalImageSuffix.setText("_color");
		tf_externalImageSuffix.setColumns(10);
		
		m_label = new JLabel("d\u00e9calage angulaire de l'image externe: ");
		// The label spans columns 0 and 1 of row 1 so that the four angle buttons fall into
		// columns 2 to 5.
		m_panel.add(m_label, "flowx,cell 0 1 2 1");
		
		m_rbrotationminus90 = new JRadioButton("-90\u00b0");
		buttonGroup.add(m_rbrotationminus90);
		m_panel.add(m_rbrotationminus90, "cell 2 1");
		
		m_rbrotationdefault = new JRadioButton("0\u00b0");
		buttonGroup.add(m_rbrotationdefault);
		// 0° is the starting choice. No branch in saveSettingsandClose tests this button; it
		// yields 0 only because the angle is reset to 0 first.
		m_rbrotationdefault.setSelected(true);
		m_panel.add(m_rbrotationdefault, "cell 3 1");
		
		m_rbrotationPlus90 = new JRadioButton("+90\u00b0");
		buttonGroup.add(m_rbrotationPlus90);
		m_panel.add(m_rbrotationPlus90, "cell 4 1");
		
		m_rbrotationPlus180 = new JRadioButton("+180\u00b0");
		buttonGroup.add(m_rbrotationPlus180);
		m_panel.add(m_rbrotationPlus180, "cell 5 1");
		
		cb_getIntensityField = new JCheckBox("G\u00e9n\u00e9rer image niveau de gris (si disponible)");
		cb_getIntensityField.setSelected(true);
		panel.add(cb_getIntensityField, "cell 0 5");
		
		cb_adjustHistogram = new JCheckBox("Optimiser histogramme");
		cb_adjustHistogram.setForeground(Color.BLACK);
		panel.add(cb_adjustHistogram, "cell 1 5");
		
		cb_fillBlankPixels = new JCheckBox("Colorer pixels sans info 3D (fillBlankPixels)");
		cb_fillBlankPixels.setToolTipText("Permet de conserver la couleur et l'intensit\u00e9 des pixels n'ayant pas de point 3D (ciel, points filtr\u00e9s, ...)");
		cb_fillBlankPixels.setSelected(true);
		panel.add(cb_fillBlankPixels, "cell 0 6");
		
		cb_FillPixelsFromNeighbors = new JCheckBox("Colorer les pixels vides par les pixels avoisinants");
		cb_FillPixelsFromNeighbors.setForeground(Color.BLACK);
		cb_FillPixelsFromNeighbors.setToolTipText("Utile pour des scans de faible r\u00e9soltuion ou pr\u00e9sentant des 'trous' diss\u00e9min\u00e9s dans l'image");
		panel.add(cb_FillPixelsFromNeighbors, "cell 0 7");
		
		cb_GenerateRawImage = new JCheckBox("Gen\u00e9rer l'image \"RAW\"");
		cb_GenerateRawImage.setToolTipText("G\u00e9n\u00e8re l'image 'brute' du PTX, sans traitement ");
		panel.add(cb_GenerateRawImage, "cell 0 8");
		
		cb_limitOutputImageWidth = new JCheckBox("Limit output locator image width");
		cb_limitOutputImageWidth.setEnabled(false);
		cb_limitOutputImageWidth.setToolTipText("G\u00e9n\u00e8re de petites images (thumbnails)");
		// flowx in cell 0 9 lets sp_limitOutputImageWidthValue, added further down with alignx
		// right, sit on the same row beside this box.
		panel.add(cb_limitOutputImageWidth, "flowx,cell 0 9,growx");
		
		
		m_cb_limitOutputImageWidth = new JCheckBox("Add horizontal rotation (%)");
		m_cb_limitOutputImageWidth.setToolTipText("G\u00e9n\u00e8re de petites images (thumbnails)");
		m_cb_limitOutputImageWidth.setEnabled(false);
		panel.add(m_cb_limitOutputImageWidth, "flowx,cell 1 9");
		cb_generateThumbnails = new JCheckBox("G\u00e9n\u00e9rer les vignettes");
		cb_generateThumbnails.setToolTipText("G\u00e9n\u00e8re de petites images (thumbnails)");
		// Shares cell 0 10 with the thumbnail-width spinner added just below.
		panel.add(cb_generateThumbnails, "flowx,cell 0 10,growx");
		
		spinner_ThumbnailWidth = new JSpinner();
		// Start 512, range 512 to 4096, step 512, so the arrows walk 512, 1024, ..., 4096 (eight
		// values). SetSettings then replaces the 512 with thumbnailWidth.
		spinner_ThumbnailWidth.setModel(new SpinnerNumberModel(512, 512, 4096, 512));
		spinner_ThumbnailWidth.setToolTipText("Largeur des vignettes");
		panel.add(spinner_ThumbnailWidth, "cell 0 10,alignx right");
		
		cb_forceGrayScale = new JCheckBox("Forcer en Niveau de gris *");
		cb_forceGrayScale.setForeground(new Color(25, 25, 112));
		// Enables the RGB-for-intensity box only while grayscale is forced. It runs on user clicks
		// only, so the setSelected(true) below and the one in SetSettings leave that box disabled
		// until the user clicks here. The lambda can name a field that is built later because it
		// runs only after construction.
		cb_forceGrayScale.addActionListener(e -> cb_useRGBForIntensity.setEnabled(cb_forceGrayScale.isSelected()));
		cb_forceGrayScale.setToolTipText("Ne tient pas compte des informations RGB (notamment lorssque celles-ci sont en fait un codage de gris)");
		cb_forceGrayScale.setSelected(true);
		panel.add(cb_forceGrayScale, "cell 0 11");
		
		cb_useRGBForIntensity = new JCheckBox("Utiliser les valeurs RGB pour intensit\u00e9");
		cb_useRGBForIntensity.setEnabled(false);
		cb_useRGBForIntensity.setSelected(false);
		panel.add(cb_useRGBForIntensity, "cell 1 11");
		
		cb_deleteFileAfterImport = new JCheckBox("Supprimer le fichier apr\u00e8s l'import *");
		cb_deleteFileAfterImport.setForeground(new Color (25, 25, 112));
		panel.add(cb_deleteFileAfterImport, "cell 0 12");
		
		lblOption = new JLabel("* : option ne concernant que les PTX");
		lblOption.setForeground(new Color(25, 25, 112));
		panel.add(lblOption, "cell 1 12");
		
		m_cbPixelsOverlappingArea = new JCheckBox("Forcer l'exclusion de la zone de recouvrement (en pixels)");
		m_cbPixelsOverlappingArea.setToolTipText("correspondan au nombre de pixels de la zone du z\u00e9ro qui recouvrent l'autre h\u00e9misph\u00e8re. cette valeur se retrouve 4 fois dans l'image.");
		// Spans both columns with flowx so the overlap spinner added next shares the row.
		panel.add(m_cbPixelsOverlappingArea, "flowx,cell 0 13 2 1");
		
		m_spPixelsOverlappingArea = new JSpinner();
		// Start 74, minimum 0, no maximum (null), step 1. OK stores it in
		// excludePixelsOverlappingArea, but SetSettings never reloads it, so it keeps whatever
		// value is on screen between showings.
		m_spPixelsOverlappingArea.setModel(new SpinnerNumberModel(new Integer(74), new Integer(0), null, new Integer(1)));
		m_spPixelsOverlappingArea.setToolTipText("Largeur des vignettes");
		panel.add(m_spPixelsOverlappingArea, "cell 0 13 2 1,growx");
	
		sp_limitOutputImageWidthValue = new JSpinner();
		sp_limitOutputImageWidthValue.setEnabled(false);
		// Start 8192, minimum 2048, no upper bound, step 1024, so the arrows give 2048, 3072, ...
		// 8192, 9216 and so on.
		sp_limitOutputImageWidthValue.setModel(new SpinnerNumberModel(new Integer(8192), new Integer(2048), null, new Integer(1024)));
		sp_limitOutputImageWidthValue.setToolTipText("Largeur des vignettes");
		panel.add(sp_limitOutputImageWidthValue, "cell 0 9,alignx right");
		
		m_label_1 = new JLabel("Couleur masque niveau de gris");
		panel.add(m_label_1, "flowx,cell 0 14,growx");
		
		spinner_ColorWhenNoGreyInfo = new JSpinner();
		// A grey level from 0 to 255 with step 1, starting at 255. OK saves it as
		// colorWhenNoGreyInfo.
		spinner_ColorWhenNoGreyInfo.setModel(new SpinnerNumberModel(255, 0, 255, 1));
		spinner_ColorWhenNoGreyInfo.setToolTipText("Largeur des vignettes");
		panel.add(spinner_ColorWhenNoGreyInfo, "cell 0 14,alignx right");
		
		// No model is set, so JSpinner uses its default number model: Integer 0, no bounds, step
		// 1.
		m_spinner_ThumbnailWidth = new JSpinner();
		m_spinner_ThumbnailWidth.setToolTipText("Largeur des vignettes");
		panel.add(m_spinner_ThumbnailWidth, "cell 1 9,growx");
		
		panel_1 = new JPanel();
		panel_1.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Import de photos panoramiques Ultra-HD", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		contentPanel.add(panel_1, "cell 0 1,grow");
		// Two columns and four rows: a checkbox in column 0 with its width spinner in column 1 on
		// each row.
		panel_1.setLayout(new MigLayout("", "[][]", "[][][][]"));
		cb_generateBlocks = new JCheckBox("G\u00e9n\u00e9rer la mosaique");
		cb_generateBlocks.setSelected(true);
		panel_1.add(cb_generateBlocks, "cell 0 0");
		
		cb_PanoImageSmall = new JCheckBox("Image supl\u00e9mentaire");
		cb_PanoImageSmall.setSelected(true);
		panel_1.add(cb_PanoImageSmall, "cell 0 1");
		
		spinner_PanoImageWidth = new JSpinner();
		spinner_PanoImageWidth.setToolTipText("Largeur de l'image supl\u00e9mentaire");
		// Start 4096, range 1024 to 20480, step 1024, which gives twenty selectable widths. OK
		// saves it as SmallPanoramicWidth.
		spinner_PanoImageWidth.setModel(new SpinnerNumberModel(4096, 1024, 20480, 1024));
		panel_1.add(spinner_PanoImageWidth, "cell 1 1");
		
		cb_GenerateThumbnailsPanos = new JCheckBox("G\u00e9n\u00e9rer les vignettes");
		cb_GenerateThumbnailsPanos.setEnabled(false);
		cb_GenerateThumbnailsPanos.setSelected(true);
		panel_1.add(cb_GenerateThumbnailsPanos, "cell 0 2");
		
		spinner_ThumbnailPanoWidth = new JSpinner();
		spinner_ThumbnailPanoWidth.setEnabled(false);
		// Start 1024, range 512 to 4096, step 512.
		spinner_ThumbnailPanoWidth.setModel(new SpinnerNumberModel(1024, 512, 4096, 512));
		spinner_ThumbnailPanoWidth.setToolTipText("Largeur des vignettes");
		panel_1.add(spinner_ThumbnailPanoWidth, "cell 1 2,growx");
		
		
		m_label_2 = new JLabel("Limite de taille image Z");
		panel_1.add(m_label_2, "cell 0 3");
		
		m_Spinner_MaxZImageWidth = new JSpinner();
		// Start 8192, range 4096 to 16384, step 512. OK saves it as maxImageWidthForZ and
		// SetSettings reloads it.
		m_Spinner_MaxZImageWidth.setModel(new SpinnerNumberModel(8192, 4096, 16384, 512));
		m_Spinner_MaxZImageWidth.setToolTipText("Largeur de l'image supl\u00e9mentaire");
		panel_1.add(m_Spinner_MaxZImageWidth, "cell 1 3");
			
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> saveSettingsandClose());
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Makes Enter act as a click on OK while the dialog has focus.
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> DiscardandClose());
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);

		// Has to come after every control is created, since SetSettings dereferences them. It
		// overrides the constructor's hard-coded ticks and texts with the ImportOptions values.
		SetSettings();

	}
	
	/**
	 * Copies options into controls, one way only. It covers only part of the controls. The
	 * thumbnails box, RGB-for-intensity box, overlap spinner, delete-after-import box,
	 * only-locator box and rotation buttons keep their current on-screen state between showings.
	 */
	private void SetSettings()
	{
		cb_ImagesinSameFolder.setSelected(m_importOptions.bimagesinSamefolder);
		cb_getColorFields.setSelected(m_importOptions.bgetColorFields);
		
		cb_useExternalImage.setSelected(m_importOptions.bUseExternalImage);
		// setText replaces the field content with externalImageSuffix, so the "_color" typed in by
		// the constructor only shows if the options hold that value.
		tf_externalImageSuffix.setText(m_importOptions.externalImageSuffix);
		
		cb_getIntensityField.setSelected(m_importOptions.bgetIntensityFields);
		cb_adjustHistogram.setSelected(m_importOptions.badjusthistogram);
		cb_createdepthbuffer.setSelected(m_importOptions.bgenerateDepthImage);
		cb_fillBlankPixels.setSelected(m_importOptions.bFillBlankPixels);
		cb_FillPixelsFromNeighbors.setSelected(m_importOptions.bFillPixelsFromNeighbors);
		cb_GenerateRawImage.setSelected(m_importOptions.bgenerateRAWimage);
		spinner_ThumbnailWidth.setValue(m_importOptions.thumbnailWidth);
		m_Spinner_MaxZImageWidth.setValue(m_importOptions.maxImageWidthForZ);
		m_cbConsiderBadE57File.setSelected(m_importOptions.bConsiderBadE57File);
		m_cbOffsetRowsinE57becauseOfNormals.setSelected(m_importOptions.bOffsetRowsinE57becauseOfNormals);
		cb_forceGrayScale.setSelected(m_importOptions.bforceGrayscale);
		m_cbPixelsOverlappingArea.setSelected(m_importOptions.bExcludeOverlappingArea);
		spinner_ColorWhenNoGreyInfo.setValue(m_importOptions.colorWhenNoGreyInfo);
		cb_generateBlocks.setSelected(m_importOptions.bgenerateBlocks);
		cb_PanoImageSmall.setSelected(m_importOptions.bgenerateSmallPanoramic);
		spinner_PanoImageWidth.setValue(m_importOptions.SmallPanoramicWidth);
		
		cbSaveE57HeaderAsXmlFile.setSelected(m_importOptions.bSaveE57HeaderASXmlFile);
		

	}
	
	/**
	 * Copies the control states into m_importOptions. This also overwrites the image flags that
	 * the only-locator listener may have cleared earlier, since it reads the checkboxes, not the
	 * listener's values.
	 */
	private void saveSettingsandClose()
	{
		m_importOptions.bimagesinSamefolder = cb_ImagesinSameFolder.isSelected();
		m_importOptions.bgetColorFields = cb_getColorFields.isSelected();
		
		m_importOptions.bUseExternalImage = cb_useExternalImage.isSelected();
		m_importOptions.externalImageSuffix = tf_externalImageSuffix.getText();
		
		m_importOptions.bgetIntensityFields = cb_getIntensityField.isSelected();
		m_importOptions.badjusthistogram = cb_adjustHistogram.isSelected();
		m_importOptions.bgenerateDepthImage = cb_createdepthbuffer.isSelected();
		m_importOptions.bFillBlankPixels = cb_fillBlankPixels.isSelected();
		m_importOptions.bFillPixelsFromNeighbors = cb_FillPixelsFromNeighbors.isSelected();
		m_importOptions.bgenerateRAWimage = cb_GenerateRawImage.isSelected();
		m_importOptions.bConsiderBadE57File = m_cbConsiderBadE57File.isSelected();
		m_importOptions.bOffsetRowsinE57becauseOfNormals = m_cbOffsetRowsinE57becauseOfNormals.isSelected();
		
		m_importOptions.bgenerateThumbnails = cb_generateThumbnails.isSelected();
		// Each spinner model here was built with Integer values, so getValue returns an Integer
		// that the cast unboxes. A model built on another Number type would make these casts throw
		// ClassCastException.
		m_importOptions.thumbnailWidth = (int) spinner_ThumbnailWidth.getValue();
		m_importOptions.maxImageWidthForZ = (int) m_Spinner_MaxZImageWidth.getValue();
		m_importOptions.bforceGrayscale = cb_forceGrayScale.isSelected();
		m_importOptions.bUseRGBforIntensity = cb_useRGBForIntensity.isSelected();
		
		m_importOptions.bExcludeOverlappingArea = m_cbPixelsOverlappingArea.isSelected();
		m_importOptions.excludePixelsOverlappingArea = (int) m_spPixelsOverlappingArea.getValue();
	
		
		m_importOptions.colorWhenNoGreyInfo = (int) spinner_ColorWhenNoGreyInfo.getValue();
		m_importOptions.bdeleteFileAfterImport = cb_deleteFileAfterImport.isSelected();
		m_importOptions.bgenerateBlocks = cb_generateBlocks.isSelected();
		m_importOptions.bgenerateSmallPanoramic = cb_PanoImageSmall.isSelected();
		m_importOptions.SmallPanoramicWidth = (int) spinner_PanoImageWidth.getValue();
		m_importOptions.bSaveE57HeaderASXmlFile = cbSaveE57HeaderAsXmlFile.isSelected();
		
		
		// rotation of the external image, in radians
		m_importOptions.externalImageRotationAngle = 0;
		if ( m_rbrotationminus90.isSelected() ) m_importOptions.externalImageRotationAngle = -(Math.PI/2);
		if ( m_rbrotationPlus90.isSelected() ) m_importOptions.externalImageRotationAngle = +(Math.PI/2);
		if ( m_rbrotationPlus180.isSelected() ) m_importOptions.externalImageRotationAngle = Math.PI;
					
		// Hiding ends the modal block started by setVisible(true), returning control to the
		// caller. The componentHidden handler does nothing.
		this.setVisible(false);
	}
	
	private void DiscardandClose()
	{
		// Leaves m_importOptions as it was. The next showing runs SetSettings, which resets the
		// controls to the last saved values.
		this.setVisible(false);
	}
	
	/**
	 * Builds an HTML document with an embedded style sheet and puts the given text into it
	 * unchanged, so its <br> tags become line breaks. The result starts with "<HTML>", which Swing
	 * checks without regard to case before rendering a tooltip as HTML.
	 */
	private static String get_HtmlTooltip_Info (String tooltipText)
	{
		String s="";
		s +="<HTML>";
		s +="<HEAD>";
		
		s +="<style type='text/css'>";
		
		s +=".tooltip { border-bottom: 1px dotted #000000; color: #000000; outline: none; cursor: help; text-decoration: none; position: relative;\t}";
		s +=".tooltip span {\tmargin-left: -999em; position: absolute;}";
		s +=".tooltip:hover span {\tborder-radius: 5px 5px; -moz-border-radius: 5px; -webkit-border-radius: 5px;";
		s +="box-shadow: 5px 5px 5px rgba(0, 0, 0, 0.1); -webkit-box-shadow: 5px 5px rgba(0, 0, 0, 0.1); -moz-box-shadow: 5px 5px rgba(0, 0, 0, 0.1);";
		s +="font-family: Calibri, Tahoma, Geneva, sans-serif;position: absolute; left: 1em; top: 2em; z-index: 99;\tmargin-left: 0; width: 250px; }";
		s +=".tooltip:hover img { border: 0; margin: -10px 0 0 -55px; float: left; position: absolute; }";
		s +=".tooltip:hover em { font-family: Candara, Tahoma, Geneva, sans-serif; font-size: 1.2em; font-weight: bold;\tdisplay: block; padding: 0.2em 0 0.6em 0;\t}";
		s +=".classic { padding: 0.8em 1em; }";
		s +=".custom { padding: 0.5em 0.8em 0.8em 2em; }";
		s +="* html a:hover { background: transparent; }";
		s +=".classic {background: #FFFFAA; border: 1px solid #FFAD33; }";
		s +=".critical { background: #FFCCAA; border: 1px solid #FF3334;\t}";
		s +=".help { background: #9FDAEE; border: 1px solid #2BB0D7;\t}";
		s +=".info { background: #9FDAEE; border: 1px solid #2BB0D7;\t}";
		s +=".warning { background: #FFFFAA; border: 1px solid #FFAD33; }";
		
		s +="</style>";
		
		s +="</HEAD>";
		
		s +="<BODY>";
		
		// The caller's text goes inside a span with the 'classic' class, whose style rules above
		// give it a pale yellow background and an orange border.
		s +="<p class='tooltip'><span class='classic'>" + tooltipText + "</span></p>";
		
		s +="</BODY>";
		s +="</HTML>";
		
		return s;
	}
	

}
