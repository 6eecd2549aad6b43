/*
 * Edits the OpenCL draw parameters for one octree projection type in a modal Swing dialog:
 * pattern, two colors, spacing, line width, density, brush, enhancement level, alignment and
 * influence distance. The constructor lays out every widget in MigLayout cells and then loads
 * parameters from the current configuration. It then shows size warnings and sets which controls
 * are enabled. On OK, updateDrawParams copies widget values into the shared m_hDrawParams object
 * after the user confirms, and saveParams hands that object to RvDemoManager and writes the user
 * configuration. showModal is the entry point: it blocks in doModal and, when the result is 0,
 * dirties all locators and saves again.
 */
package preferences;

import components.JDoubleSlider;

import demolition.RvDemoManager;
import demolition.RvDemoManager.OctreeProjectionType;
import demolition.RvOCLDrawParams;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import pov.RvLocator;

import properties.Util_PanelLayout;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * Color picks are written into m_hDrawParams as soon as the chooser's OK is pressed, while every
 * other field reaches it only through updateDrawParams.
 */
public class DemoPatternDialog extends JDialog {


	private static final long serialVersionUID = 1L;

	/**
	 * Replaced wholesale by setDrawParams, so listeners read this field at call time rather than
	 * holding an earlier object.
	 */
	private RvOCLDrawParams m_hDrawParams = null;
	
	// inputs

	private JColorChooser m_dlgColorChooser;
	private JButton m_btnLight;
	private JButton m_btnDark;
	/**
	 * Set by the light or dark button just before the modal chooser opens. A value of 0 routes the
	 * chosen color to color 1 and the light button, and 1 routes it to color 2 and the dark
	 * button.
	 */
	private int m_iColorIndex; // if selected light or dark
	private final ButtonGroup m_buttonGroup = new ButtonGroup();

	/**
	 * Result of doModal: it stays 2 unless the OK handler sets 0, and showModal accepts only 0.
	 */
	private int m_iReturn = 2;
	
	private RvDemoManager.OctreeProjectionType	m_projType = RvDemoManager.OctreeProjectionType.VIRTUAL;
	private JSlider m_sliderMaxDistance;
	private JRadioButton m_rdbtnSolid; // Pattern
	private JRadioButton m_rdbtnGridlines;
	private JRadioButton m_rdbtnCheckered;
	private JRadioButton m_rdbtnStriped;
	
	private JTextField m_txtSpacing; // Space
	private JLabel m_lblSpacingm;
	
	private JTextField m_txtWidth; // Width
	private JLabel m_lblWidthm;
		
	private JDoubleSlider m_sliderAlign;
	private JDoubleSlider m_sliderDensity;
	private JDoubleSlider m_sliderBrush;
	private JSlider m_sliderEnhance;
	
	private JTextArea m_lblOutputInfo;
	private JLabel m_lblMaxDistance;

	// operation:
	private int m_iStage = 0;
	private JButton m_btnOK;
	private JButton m_btnCancel;
	private JButton m_btnReset;

	private String m_sOKText;
	private String m_sCancelText;

	private RvDemoManager m_hDemoMan;
	

	// ================================================================================================	
	// ================================================================================================	
	// ================================================================================================	
	
	public DemoPatternDialog(Window parent, OctreeProjectionType projType) {
		
		// APPLICATION_MODAL is what makes setVisible(true) in doModal block until OK or Cancel
		// hides the dialog.
		super(parent, projType.getTitle() +
					  RvTranslation.getString("DemoPatternDialog.parameters"), 
				Dialog.ModalityType.APPLICATION_MODAL); 
		m_projType = projType;
		
		m_hDemoMan = RvDemoManager.getInstance();
		
		m_sOKText = RvTranslation.getString("Base.OK");
		m_sCancelText = RvTranslation.getString("Base.CANCEL");
				
		// dlgColorChooser is shared by both color buttons
		m_dlgColorChooser = new JColorChooser();
		// An empty JPanel as the preview panel hides the chooser's default preview area.
		m_dlgColorChooser.setPreviewPanel(new JPanel());
		
		// The add methods place their widgets by "cell column row" against these column and row
		// constraints, with row 11 holding the buttons.
		getContentPane().setLayout(new MigLayout("", "[96.00][262.00,grow]", "[][10.00][][][][][][35.00][19.00][0.00][]"));
		
		// ui dynamic fields
		addOutputInfo();
		// Every widget must exist before setDrawParams runs below, because it writes into all of
		// them and slider changes trigger calcLocatorsAffected.
		addMaxDistance(); // influence
		addSpacing();
		addPatterns();
		addColors();
		addDensity();
		addBrush();
		addEnhance();
		addAlign();
		
		addButtons();
		
		pack();
		setLocationRelativeTo(parent);
		
		// initialize from config
		// ocl-demo projections carry their own parameters
		RvOCLDrawParams initParams = new RvOCLDrawParams(RvConfiguration.getcurrent().getDrawParams(m_projType));
						
		// warnDemoReqs runs after setDrawParams, so any size warning replaces the locator count
		// that calcLocatorsAffected just wrote into the shared info area. disenable runs last
		// because it overrides the enabled states.
		setDrawParams(initParams);
		warnDemoReqs();
		disenable();
	}
	
	private void addMaxDistance() {
		String tt = RvTranslation.getString("DemoPatternDialog.volumeBeyond");
		
		m_lblMaxDistance = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.influenceDist") + ":"); // Max Distance
		getContentPane().add(m_lblMaxDistance, "cell 0 1,alignx right");
		m_lblMaxDistance.setToolTipText(tt);
		
		// Influence distance runs 1..127, shown in metres.
		m_sliderMaxDistance = new JSlider(1, Byte.MAX_VALUE);
		m_sliderMaxDistance.setToolTipText(tt);
		// 0 is below the minimum of 1, so the slider clamps to 1. The change listener is not
		// attached yet, so no locator count runs here.
		m_sliderMaxDistance.setValue(0);
		getContentPane().add(m_sliderMaxDistance, "cell 1 1,growx");
		// Formats the slider labels as the value followed by " m", for example "25 m".
		Util_PanelLayout.setUI_invokelater(m_sliderMaxDistance, (i) -> (i + " m"));
		
		m_sliderMaxDistance.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				// Recounts the affected locators on every value change, including each step of a
				// drag.
				calcLocatorsAffected();
			}
		});
	}
	
	private void addSpacing() {
		String tt = RvTranslation.getString("DemoPatternDialog.ttc.spacingTip");
		m_lblSpacingm = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.spacing") + " (m):"); // Spacing
		getContentPane().add(m_lblSpacingm, "cell 0 3,alignx right");
		m_lblSpacingm.setToolTipText(tt);
		
		m_txtSpacing = new JTextField();
		m_txtSpacing.setToolTipText(tt);
		m_txtSpacing.setColumns(10);
		// flowx lets the spacing field, width label and width field share row 3 side by side.
		getContentPane().add(m_txtSpacing, "flowx,cell 1 3");
		
		tt = RvTranslation.getString("DemoPatternDialog.widthOfALine");
		m_lblWidthm = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.width") + " (m):"); // Width
		m_lblWidthm.setToolTipText(tt);
		getContentPane().add(m_lblWidthm, "cell 1 3");
		
		m_txtWidth = new JTextField();
		m_txtWidth.setToolTipText(tt);
		m_txtWidth.setColumns(10);
		getContentPane().add(m_txtWidth, "cell 1 3");		
	}

	private void addPatterns() {
		JLabel lblPattern = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.pattern") + ":");
		getContentPane().add(lblPattern, "cell 0 2,alignx right");

		m_rdbtnSolid = new JRadioButton(RvTranslation.getString("DemoPatternDialog.ttc.solid")); // Solid
		m_rdbtnSolid.setToolTipText(RvTranslation.getString("DemoPatternDialog.aSingleSolid"));
		m_buttonGroup.add(m_rdbtnSolid);
		// Each radio reruns updateRadio so the fields that depend on the pattern are enabled or
		// disabled right away.
		m_rdbtnSolid.addActionListener((e) -> updateRadio());
		
		getContentPane().add(m_rdbtnSolid, "flowx,cell 1 2");

		m_rdbtnGridlines = new JRadioButton(RvTranslation.getString("DemoPatternDialog.ttc.gridlines")); // Gridlines
		m_rdbtnGridlines.setToolTipText(RvTranslation.getString("DemoPatternDialog.gridlinesOf"));
		m_buttonGroup.add(m_rdbtnGridlines);
		m_rdbtnGridlines.addActionListener((e) -> updateRadio());
		getContentPane().add(m_rdbtnGridlines, "cell 1 2");

		m_rdbtnCheckered = new JRadioButton(RvTranslation.getString("DemoPatternDialog.ttc.checkered"));// Checkered
		m_rdbtnCheckered.setToolTipText(RvTranslation.getString("DemoPatternDialog.anAlterningCheckered"));
		m_buttonGroup.add(m_rdbtnCheckered);
		m_rdbtnCheckered.addActionListener((e) -> updateRadio());
		getContentPane().add(m_rdbtnCheckered, "cell 1 2");
		
		m_rdbtnStriped = new JRadioButton(RvTranslation.getString("DemoPatternDialog.ttc.striped")); // Striped
		m_rdbtnStriped.setToolTipText(RvTranslation.getString("DemoPatternDialog.anAlterningCheckered"));
		m_buttonGroup.add(m_rdbtnStriped);
		m_rdbtnStriped.addActionListener((e) -> updateRadio());
		getContentPane().add(m_rdbtnStriped, "cell 1 2");
	}

	private void addColors() {
		JLabel labelColors = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.colors") + ":");
		getContentPane().add(labelColors, "cell 0 4,alignx right");
		
		// Alpha is taken from RvUtilImage.getAve of the picked color and raised to 1 if lower, so
		// even a black pick never becomes fully transparent.
		final ActionListener okActionListener = (ActionEvent actionEvent)-> {
			Color newColor = m_dlgColorChooser.getColor();
			if (newColor != null) {
				// alpha is set from the average intensity, at least 1
				int iAve = Math.max(1, RvUtilImage.getAve(newColor));
				newColor = new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), iAve);
				if (m_iColorIndex == 0) {
					// light
					m_hDrawParams.setColor1(newColor);
					m_btnLight.setBackground(newColor);
				} else {
					// dark
					m_hDrawParams.setColor2(newColor);
					m_btnDark.setBackground(newColor);
				}
			}};
			
		// With no cancel listener, closing the chooser by cancel leaves the parameters and button
		// colors unchanged.
		final ActionListener cancelActionListener = null;

		
		m_btnLight = new JButton(RvTranslation.getString("DemoPatternDialog.ttc.firstColor.tooltip"));
		m_btnLight.setToolTipText(RvTranslation.getString("DemoPatternDialog.ttc.firstColor")); // First Color
		m_btnLight.addActionListener((e)-> {
	        m_iColorIndex = 0;
	        // The chooser is shared and never reset to this button's color, so it opens showing
	        // the last color picked by either button. Because it is modal, m_iColorIndex cannot
	        // change before the OK listener runs.
	        JColorChooser.createDialog(this, "Light Color", true, m_dlgColorChooser, okActionListener, cancelActionListener ).setVisible(true);
		});
		getContentPane().add(m_btnLight, "flowx,cell 1 4");
		
		m_btnDark = new JButton(RvTranslation.getString("DemoPatternDialog.ttc.secondColor.tooltip"));
		m_btnDark.setToolTipText(RvTranslation.getString("DemoPatternDialog.ttc.secondColor")); // Second Color
		m_btnDark.addActionListener((e) -> {
			m_iColorIndex = 1;
			JColorChooser.createDialog(this, "Dark Color", true,
						m_dlgColorChooser, okActionListener,
						cancelActionListener ).setVisible(true);
		});
		getContentPane().add(m_btnDark, "cell 1 4");
		
		RvUtilComponent.setDefaultForegroundColor();		
	}

	private void addDensity() {
		String tt = RvTranslation.getString("DemoPatternDialog.ttc.pointDensity.tooltip");
		JLabel lblPtDensity = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.pointDensity") + ":");
		lblPtDensity.setToolTipText(tt);
		getContentPane().add(lblPtDensity, "cell 0 5,alignx right");
		m_sliderDensity = new JDoubleSlider(0.1f, 4.1f, 0.1f);
		m_sliderDensity.setToolTipText(tt);
		getContentPane().add(m_sliderDensity, "cell 1 5,growx");
		// The label text runs the slider's integer position through its own double transform and
		// then formats it, for example "1.50x".
		Util_PanelLayout.setUI_invokelater(m_sliderDensity, m_sliderDensity.calcTransform().andThen( (f)->String.format("%.2fx", f) ) );
	}

	private void addBrush() {
		String tt = RvTranslation.getString("DemoPatternDialog.ttc.brushScale.tooltip");
		JLabel lblBrush = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.brushScale") + ":");
		lblBrush.setToolTipText(tt);
		getContentPane().add(lblBrush, "cell 0 6,alignx right");
		m_sliderBrush = new JDoubleSlider(0.1f, 6.1f, 0.1f);
		m_sliderBrush.setToolTipText(tt);
		getContentPane().add(m_sliderBrush, "cell 1 6,growx");
		Util_PanelLayout.setUI_invokelater(m_sliderBrush, m_sliderBrush.calcTransform().andThen( (f)->String.format("%.2fx", f) ));
	}
	
	private void addEnhance() {
		String tt = RvTranslation.getString("DemoPatternDialog.ttc.enhancements.tooltip");
		JLabel lblEnhance = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.enhancements") + ":");
		lblEnhance.setToolTipText(tt);
		getContentPane().add(lblEnhance, "cell 0 7,alignx right");

		// enhancement levels L1 - L2
		m_sliderEnhance = new JSlider(1, 2);
		m_sliderEnhance.setToolTipText(tt);
		// Starts at level L1; setDrawParams then overwrites it with the configured enhancement.
		m_sliderEnhance.setValue(1);
		getContentPane().add(m_sliderEnhance, "cell 1 7,growx");
		Util_PanelLayout.setUI_invokelater(m_sliderEnhance, (i) -> ("L" + i) );
	}

	private void addAlign() {
		String tt = RvTranslation.getString("DemoPatternDialog.ttc.alignment.tooltip");
		JLabel lblAlign = new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.alignment") + ":");
		lblAlign.setToolTipText(tt);
		getContentPane().add(lblAlign, "cell 0 8,alignx right");
		
		// The label table below is keyed by the slider's underlying integer positions, so 0 and 20
		// are meant to mark the lenient and strict ends of the -1..1 range in 0.1 steps.
		m_sliderAlign = new JDoubleSlider(-1, 1, 0.1);
		m_sliderAlign.setToolTipText(tt);
		
		Hashtable<Integer, JLabel> labels = new Hashtable<>();
		labels.put(0, new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.alignmentLenient"))); // Lenient
		labels.put(20,new JLabel(RvTranslation.getString("DemoPatternDialog.ttc.alignmentStrict"))); // Strict
		
		m_sliderAlign.setLabelTable(labels);
		m_sliderAlign.setPaintLabels(true);
		
		getContentPane().add(m_sliderAlign, "flowx,cell 1 8,growx,aligny top");
		Util_PanelLayout.setUI_invokelater(m_sliderAlign, m_sliderAlign.calcTransform().andThen( (f)->String.format("%.1f", f) ));
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void addOutputInfo() {
		// A read-only wrapping text area spanning both columns, used as a message line.
		// warnDemoReqs and calcLocatorsAffected both write to it, and whichever runs last sets the
		// text.
		m_lblOutputInfo = new JTextArea();
		m_lblOutputInfo.setWrapStyleWord(true);
		m_lblOutputInfo.setLineWrap(true);
		m_lblOutputInfo.setEditable(false);
		getContentPane().add(m_lblOutputInfo, "cell 0 0 2 1,growx");		
	}
		
	private void addButtons() {
		
		m_btnReset = new JButton(RvTranslation.getString("Base.DEFAULTS"));
		m_btnReset.addActionListener((e) -> setDefaultDrawParams());
		// Reset only reloads the defaults into the widgets; nothing is saved until OK.
		getContentPane().add(m_btnReset, "flowx,cell 0 11 2 1,alignx center");	

		m_btnOK = new JButton(m_sOKText);
		m_btnOK.setIcon( RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 12) );
		// If updateDrawParams returns false (bad spacing or width, or the user answered No), the
		// dialog stays open with nothing saved. Otherwise the parameters go to the demo manager
		// with its auto-preview flag, and the dialog hides with return code 0.
		m_btnOK.addActionListener((e) -> {
			if ( ! updateDrawParams() ) {
				return;
			}
			
			boolean bClose = true;
			saveParams(m_hDrawParams, m_hDemoMan.isAutoPreview());
			disenable();
			if (bClose) {
				m_iReturn = 0;
				setVisible(false);
			}			
		});
		getContentPane().add(m_btnOK, "flowx,cell 0 11 2 1,alignx center");
		
		m_btnCancel = new JButton(m_sCancelText);
		m_btnCancel.setIcon(  RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 12) );
		m_btnCancel.addActionListener((e) -> {
				// For HQ flatten in stage 1, the demo manager is told to abort and the dialog
				// stays open with Cancel disabled. In every other case the dialog hides with
				// m_iReturn unchanged, so showModal reports no change.
				m_btnCancel.setText(RvTranslation.getString("DemoPatternDialog.cancelling"));
				m_btnCancel.setEnabled(false);
				
				if (this.m_projType == OctreeProjectionType.DEMO_HQ_FLATTEN && m_iStage == 1) {
					RvDemoManager.getInstance().abort();
				}
				else {
					setVisible(false);
				}
		});
		getContentPane().add(m_btnCancel, "cell 0 11 2 1,alignx center");
	}	
		
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// updates

	private void warnDemoReqs() {
		CanvasDimensions dim = m_hDemoMan.demoSizeLimit();
		// A null limit raises an unparented warning popup, and the same null is still passed to
		// warnDemoSizeLimit below.
		if (dim == null) {
			
			String sWarn =  RvTranslation.getString("DemoPatternDialog.depthBuffersAre");
			JOptionPane.showMessageDialog(null, sWarn,
			        "", JOptionPane.WARNING_MESSAGE);	
		}
		
		
		String sWarn = RvDemoManager.warnDemoSizeLimit(dim);
		if (sWarn != null) {
			// The hint about lowering point cloud quality is appended only for original-size
			// canvases with the patch projection.
			if (dim == CanvasDimensions.ORIG && m_projType == OctreeProjectionType.DEMO_PATCH) {			
				sWarn += RvTranslation.getString("DemoPatternDialog.tryLoweringThe") + 
						RvTranslation.getString("DisplayParameters_Dialog.ttc.pcQuality") +
						RvTranslation.getString("DemoPatternDialog.inPerformanceTab");
			}

			m_lblOutputInfo.setText(sWarn);
			RvUtilComponent.setColorStage(m_lblOutputInfo, 2);
		}		
		
	}
	
	private void disenable() {
		// Stage 0 enables the whole panel. OK is disabled only in stage 1, and Cancel is disabled
		// while aborting or in stage 2.
		boolean bEnablePanel = (m_iStage == 0);
		
		
		// Propagation enables or disables everything first, and the lines below then override
		// individual controls.
		RvUtilComponent.setEnabledPropagate(this, bEnablePanel);
		
		m_btnOK.setEnabled(m_iStage != 1);
		m_btnReset.setEnabled(bEnablePanel);
		m_btnCancel.setEnabled(!RvDemoManager.getInstance().isAborting() && m_iStage != 2);
		
		// updateRadio disables the spacing, width and dark-color controls again when the pattern
		// does not use them.
		if (bEnablePanel)
			updateRadio();	

		// The influence distance is editable for every projection except VIRTUAL, whatever the
		// stage.
		boolean bShowDist = (m_projType != OctreeProjectionType.VIRTUAL);
		m_lblMaxDistance.setEnabled(bShowDist);
		m_sliderMaxDistance.setEnabled(bShowDist);
		
		// Alignment is locked whenever the demo manager has flagged duplicates.
		m_sliderAlign.setEnabled(!RvDemoManager.s_bDuplicatesDetected);
	}
	
	// ================================================================================================	
	// ================================================================================================	
	// ================================================================================================	

	private void setDefaultDrawParams() {
		// A null argument makes setDrawParams build fresh defaults for this projection type.
		setDrawParams(null);
	}
	
	private void setDrawParams(RvOCLDrawParams initParams) {
		m_hDrawParams = ((initParams == null)? new RvOCLDrawParams(m_projType) :
												initParams);
		// Clearing first means a pattern value outside 0..3 leaves no radio selected.
		// updateDrawParams then leaves that pattern type untouched.
		m_buttonGroup.clearSelection();
		
		switch(m_hDrawParams.getPatternType()) {
		case 0:
			m_rdbtnSolid.setSelected(true);
			break;
		case 1:
			m_rdbtnGridlines.setSelected(true);
			break;
		case 2:
			m_rdbtnCheckered.setSelected(true);
			break;
		case 3:
			m_rdbtnStriped.setSelected(true);
			break;
		}
		updateRadio();
		
		m_btnLight.setBackground(m_hDrawParams.getColor1());
		m_btnDark.setBackground(m_hDrawParams.getColor2());
		// Shows two decimals, for example a spacing of 0.5 shows as "0.50", which updateDrawParams
		// parses back later.
		m_txtSpacing.setText(String.format("%.2f", m_hDrawParams.getLineSpacing()));
		m_txtWidth.setText(String.format("%.2f", m_hDrawParams.getLineWidth()));
		m_sliderAlign.setValueD(m_hDrawParams.getAlign());
		m_sliderDensity.setValueD(m_hDrawParams.getDensity());
		m_sliderBrush.setValueD(m_hDrawParams.getBrush());
		m_sliderEnhance.setValue(m_hDrawParams.getEnhance());		
		// This fires the change listener only if the value actually changes, so the explicit call
		// below covers the case where it does not.
		m_sliderMaxDistance.setValue(m_hDrawParams.getMaxDistance());
		
		calcLocatorsAffected(); // text and color		
	}
		
	private void calcLocatorsAffected() {
		// Only the patch and HQ flatten projections show a locator count; VIRTUAL leaves the info
		// text as it is.
		if (m_projType != OctreeProjectionType.DEMO_PATCH &&
			m_projType != OctreeProjectionType.DEMO_HQ_FLATTEN) {
				return;
		}

		float fDist = (float)m_sliderMaxDistance.getValue();
		// The slider's integer metres are passed as the distance, for example 25 gives 25.0f, and
		// only the size of the returned set is used.
		Set<RvLocator> locs = m_hDemoMan.getLocatorsTouching(null, fDist);
		int numlocs = locs.size();
		int iColorStage = 0;
		if (numlocs <= 0) {
			// no locators affected : warning
			iColorStage = (m_projType == OctreeProjectionType.DEMO_PATCH)? 2 : 3;
		} 
		else {
			iColorStage = 0;
		}
		RvUtilComponent.setColorStage(m_lblMaxDistance, iColorStage);
		
		RvUtilComponent.setColorStage(m_lblOutputInfo, iColorStage);
		// The count is shown in front of the translated suffix, for example "0" followed by the
		// locators-affected text.
		m_lblOutputInfo.setText(numlocs + RvTranslation.getString("DemoPatternDialog.locatorsAffected"));
	}
	
	private void updateRadio() {
		
		// Solid uses a single color with no spacing, so the second color and the spacing field are
		// off. Line width applies only to gridlines.
		m_btnDark.setEnabled(!m_rdbtnSolid.isSelected());
		m_txtSpacing.setEnabled(!m_rdbtnSolid.isSelected());
		m_lblSpacingm.setEnabled(!m_rdbtnSolid.isSelected());
		
		m_txtWidth.setEnabled(m_rdbtnGridlines.isSelected());
		m_lblWidthm.setEnabled(m_rdbtnGridlines.isSelected());
	}
	
	// ================================================================================================	
	// ================================================================================================	
	// ================================================================================================	
	
	public boolean updateDrawParams() {
		// If no radio is selected, the pattern type already in the params is kept.
		if (m_rdbtnSolid.isSelected()) {
			m_hDrawParams.setPatternType((byte) 0);
		}
		else if (m_rdbtnGridlines.isSelected()) {
			m_hDrawParams.setPatternType((byte) 1);
		}
		else if (m_rdbtnCheckered.isSelected()) {
			m_hDrawParams.setPatternType((byte) 2);
		}
		else if (m_rdbtnStriped.isSelected()) {
			m_hDrawParams.setPatternType((byte) 3);			
		}
		
		try {
	 		// Spacing must parse within 0..100 and width within 0..1, and width is checked even
	 		// when its field is disabled. On failure the method beeps, logs and returns false, and
	 		// the pattern type set above stays written.
	 		m_hDrawParams.setLineSpacing(RvUtilParsing.string2NumberInRange(m_txtSpacing.getText(), 0, 100).floatValue());
	 		m_hDrawParams.setLineWidth(RvUtilParsing.string2NumberInRange(m_txtWidth.getText(), 0, 1).floatValue());
		}
		catch (Exception ex) {
			Toolkit.getDefaultToolkit().beep();
			Rvlog.logger.error(Rvlog.toString(ex));
			return false;
		}
		// The byte casts are lossless: enhancement is 1..2, and the distance slider's maximum of
		// 127 equals Byte.MAX_VALUE.
		m_hDrawParams.setAlign((float)m_sliderAlign.getValueD());
		m_hDrawParams.setDensity((float)m_sliderDensity.getValueD());
		m_hDrawParams.setBrush((float)m_sliderBrush.getValueD());
		m_hDrawParams.setEnhance((byte)m_sliderEnhance.getValue());
		m_hDrawParams.setMaxDistance((byte)m_sliderMaxDistance.getValue());
		
		RvDemoManager.getInstance();
		// Only an explicit No cancels the update. Closing the confirmation box returns
		// CLOSED_OPTION, which is treated as yes.
		int res = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this),
				RvTranslation.getString("DemoPatternDialog.savingThisChanges"),
				RvTranslation.getString("DemoPatternDialog.invalidateAllPatches"),
				JOptionPane.YES_NO_OPTION,
		        JOptionPane.INFORMATION_MESSAGE);
		if (res == JOptionPane.NO_OPTION) {
			return false;
		}
		return true;
	}
	
	public RvOCLDrawParams getDrawParams() {
		return m_hDrawParams;
	}
	
	public int doModal() {
		// Blocks because the dialog is application modal, and returns once OK or Cancel hides it.
		// Closing the window also hides a JDialog by default, leaving the result at 2.
		setVisible(true);
		return m_iReturn;
	}

		
	// ================================================================================================	
	// in Dialogues
	// ================================================================================================	
		
	public static boolean showModal(Window window, OctreeProjectionType projType,
			boolean bRefreshViews) {			
							
		// Only these three projection types open the dialog; any other type is logged and the
		// method returns false.
		switch (projType) {
		
			// VIRTUAL, PATCH, HQ_FLATTEN
			case VIRTUAL:
			case DEMO_PATCH:
			case DEMO_HQ_FLATTEN:
				DemoPatternDialog dlg = new DemoPatternDialog(window, projType);

				if (dlg.doModal() == 0) {
					RvOCLDrawParams paramsNew = dlg.getDrawParams();
					
					// Dirties every locator before saving, so existing results are recomputed with
					// the new parameters. The save here passes false for view refresh.
					RvDemoManager.getInstance().dirtyAllLocators();
					saveParams(paramsNew, false);
					return true;
				}					
				break;
				
							
			default:
				Rvlog.logger.error("Projection showModal unknown type: " + projType);
		}
		return false;
	}
	

	private static void saveParams(RvOCLDrawParams rvOCLDrawParams, boolean bRefreshViews) {
		// The demo manager gets the parameters first, and then the entire user configuration is
		// written out to persist them.
		RvDemoManager.getInstance().setOCLDrawParams(rvOCLDrawParams, bRefreshViews);
				
		MySurveyConfiguration config =  MySurveyAppState.getCurrent().getCore().get_MySurvey_Configuration();		
		config.writeUserConfig();
	}

}
