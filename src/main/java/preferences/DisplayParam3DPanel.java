/*
 * Builds a Swing panel for the 3D view: a background-color button that opens a modal chooser, a
 * point-size slider, a slider for the maximum number of displayed points in millions, a
 * degrade-while-moving checkbox and a performance preset combo. Each control goes through an apply
 * method, which updates m_customPreset, syncs the other widgets, reselects the combo entry through
 * reduceToPreset and writes the value to the application state. Setting a widget fires its
 * listener again, so the shared flag isChangeInitiator makes those nested calls return at once.
 * The constructor lays out both sub-panels before updateGUIFields, because loading values needs
 * the widgets to exist.
 */
package preferences;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import octree.IRvNodeScorer;

import properties.RvConstraints;
import properties.Util_PanelLayout;

import util.config.CloudVisParams;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class DisplayParam3DPanel extends JPanel {
	/**
	 * Display parameters concerning groups of points
	 */
	private static final long serialVersionUID = -6616527905946889856L;

	private MySurveyAppState m_appState;
	
	/**
	 * Editable "custom" entry of the preset combo; every apply method writes into it, so its
	 * fields follow the current controls.
	 */
	private PerfParams					  			m_customPreset = new PerfParams();
	private CloudVisParams			      			m_paramsCloud = new CloudVisParams();

    private JButton             					m_btn3DViewColorBG;
    private JSlider             					m_sliderCloudPointSize;
    /**
     * Holds the display budget in millions of points, in the range 2 to
     * MAX_MILLION_POINTS_ABSOLUTE.
     */
    private JSlider 								m_spinnerPointsMaximum;
    private JCheckBox								m_checkDegradeWhenMoving;
    private JComboBox<I3DPerfParams>				m_cmbPerfPreset;
	private JColorChooser							m_groupColorChooser;

	/**
	 * Reentrancy guard: set while an apply or update runs, so listener callbacks triggered by
	 * programmatic widget changes return without acting.
	 */
	private boolean									isChangeInitiator = false;

	public static final int 	MAX_MILLION_POINTS_ABSOLUTE = 50;
	/**
	 * Scale from a luminance value to gamma correction, e.g. 5 becomes 1.0.
	 */
	public static final double     GAMMA_PRECISION = .2; 

	/**
	 * Combo model order: the custom preset comes first, followed by the three fixed presets.
	 */
	@SuppressWarnings("unchecked")
	private List<I3DPerfParams>				m_availablePresets = RvUtil.listOf(m_customPreset, 
																				PerfPresets.SMALL, 
																				PerfPresets.MEDIUM,
																					PerfPresets.POWERFUL);

	
	public DisplayParam3DPanel(MySurvey_Core mscore) {
		super();

		m_appState = mscore.appState();

		// content pane content
		RvConstraints.Mig  migTab = new RvConstraints.Mig().gen("wrap 1").horiz("[fill, grow]").vert("[40px]");
		setLayout(migTab.construct());

		add(createPanelColorBG());
		add(createPanelCloudParams());
		updateGUIFields();
	
	}

	private JPanel createPanelColorBG() {
		// OK in the chooser dialog applies the picked color and fires the state event.
		ActionListener okActionListener = actionEvent -> {
			Color newColor = m_groupColorChooser.getColor();
			if (newColor!=null) {
				applyBackgroundColorView3D(newColor, true);
			}
		};	

		ActionListener cancelActionListener = actionEvent -> Rvlog.logger.info("Cancel Button");
		
		JPanel pnlColorBG = new JPanel();
	    RvConstraints.Mig  migBG = new RvConstraints.Mig().gen("flowx, alignx left").horiz("[170px][80px, fill]").vert("[25px]");
		pnlColorBG.setLayout(migBG.construct());
				
		JLabel lblColorBG = new JLabel(Translation.getString("DisplayParameters_Dialog.ttc.lblCouleurDuFond")); //$NON-NLS-1$
		lblColorBG.setToolTipText(Translation.getString("DisplayParameters_Dialog.ttc.lblCouleurDuFond_tooltip")); //$NON-NLS-1$
		pnlColorBG.add(lblColorBG);

		// The chooser is created once and shared by every dialog, so it reopens on the last picked
		// color.
		m_groupColorChooser = Dialog_DisplayParameters.createColorChooser(); 

		m_btn3DViewColorBG = new JButton();
		m_btn3DViewColorBG.setPreferredSize(new Dimension(60, 25));
		m_btn3DViewColorBG.setToolTipText(Translation.getString("DisplayParameters_Dialog.ttc.btn_3DViewBackgroundColor_tooltip")); //$NON-NLS-1$
		m_btn3DViewColorBG.setVisible(true);
		m_btn3DViewColorBG.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.BLACK));
		m_btn3DViewColorBG.setMargin(new Insets(0, 0, 0, 0));
		m_btn3DViewColorBG.setFocusPainted(false);
		m_btn3DViewColorBG.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Each click builds a new modal dialog; setVisible blocks until OK or Cancel runs its
		// listener.
		m_btn3DViewColorBG.addActionListener(e ->
		         	JColorChooser.createDialog(
		         		DisplayParam3DPanel.this,
			         	Translation.getString("DisplayParameters_Dialog.ttc.4"), 
			         	true, //modal //$NON-NLS-1$
			         	m_groupColorChooser, //the chooser pane
			         	okActionListener, // ok button listener
			         	cancelActionListener //cancel button listener
			         	).setVisible(true)
			         );

        pnlColorBG.add(m_btn3DViewColorBG);
        return pnlColorBG;
	}
	
	private JPanel createPanelCloudParams() {
		JPanel pnlCloudParams = new JPanel();
		pnlCloudParams.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED, null, null), Translation.getString("DisplayParameters_Dialog.ttc.panel_2.borderTitle"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnlCloudParams.setLayout(new MigLayout("", "[80px][90px][286px]", "[20px][20px][50px][][50px][50px][]"));
		
		JLabel 			lplPreset = new JLabel(Translation.getString("DisplayParameters_Dialog.ttc.lblPreset"));
		lplPreset.setHorizontalAlignment(SwingConstants.LEFT);
		pnlCloudParams.add(lplPreset, "cell 0 0 3 1,alignx left,aligny center");
		m_cmbPerfPreset = new JComboBox<>(new DefaultComboBoxModel<>(new Vector<>(m_availablePresets)));
		pnlCloudParams.add(m_cmbPerfPreset, "cell 2 0,grow");
		
		// The app state stores point size as a fraction, scaled by 100 to slider percent (0.25
		// becomes 25); reduceToPreset selects the combo entry, which with the interface default is
		// the object itself.
		final I3DPerfParams 		paramsPerf = new PerfParams(
																m_appState.getPointCloudMaxDisplayedMillions(),
																(int)(m_appState.getPointCloudPointSizeHR()*100f),
																m_appState.getPointCloudDegradeMode()
																
																).reduceToPreset();
		// The custom preset is seeded with the same stored values, so it already matches the state
		// if no fixed preset does.
		m_customPreset.setBudget(m_appState.getPointCloudMaxDisplayedMillions());
		m_customPreset.setSizeEnhance((int)(m_appState.getPointCloudPointSizeHR()*100f));
		m_customPreset.setDoDegrade(m_appState.getPointCloudDegradeMode());
		m_paramsCloud.setPerfParams(paramsPerf);
		// The initial selection is made before the listener is attached, so it does not trigger
		// applyPerfParams.
		m_cmbPerfPreset.setSelectedItem(paramsPerf);
		m_cmbPerfPreset.addActionListener(this::onPresetSelectionChange);

		final JLabel 		lblTailleDesPoints = new JLabel(Translation.getString("DisplayParameters_Dialog.ttc.lblTailleDesPoints"));
		lblTailleDesPoints.setToolTipText(Translation.getString("DisplayParameters_Dialog.ttc.lblTailleDesPointsTooltip"));
		lblTailleDesPoints.setHorizontalAlignment(SwingConstants.LEFT);
		pnlCloudParams.add(lblTailleDesPoints, "cell 0 1 3 1,alignx left,aligny center");
		
		// Percent enhancement from -100 to +100; the apply method divides by 100, so -50 becomes
		// -0.5.
		m_sliderCloudPointSize = new JSlider(-100, 100);
		m_sliderCloudPointSize.setValue(0);

		// Tick labels are shown as signed percentages, e.g. "+25%".
		Util_PanelLayout.setUI_invokelater(m_sliderCloudPointSize, i -> String.format("%+d%%", i));

		m_sliderCloudPointSize.addChangeListener(e -> applyPointCloudPointSize(m_sliderCloudPointSize.getValue(), true));
		pnlCloudParams.add(m_sliderCloudPointSize, "cell 2 1,grow");

		final JLabel lblNombreDePoints = new JLabel(Translation.getString("DisplayParameters_Dialog.ttc.lblNombreDePoints"));
		pnlCloudParams.add(lblNombreDePoints, "cell 0 2");
		
		m_spinnerPointsMaximum = new JSlider(2, MAX_MILLION_POINTS_ABSOLUTE);

		Util_PanelLayout.setUI_invokelater(m_spinnerPointsMaximum, i -> String.format("%dM", i));

		m_spinnerPointsMaximum.addChangeListener(event -> applyPointCloudMaxDisplayed(m_spinnerPointsMaximum.getValue(), true));
		m_spinnerPointsMaximum.setToolTipText(Translation.getString("DisplayParameters_Dialog.ttc.lblNombreDePoints_tooltip"));
		pnlCloudParams.add(m_spinnerPointsMaximum, "cell 2 2,grow");

		m_checkDegradeWhenMoving = new JCheckBox(
				  Translation.getString("DisplayParameters_Dialog.ttc.lblDegradeWhenMoving"), //$NON-NLS-1$
			  m_appState.getPointCloudDegradeMode()
			  );
		m_checkDegradeWhenMoving.addActionListener(e ->
				applyPointCloudDegradeMode(m_checkDegradeWhenMoving.isSelected()));
		pnlCloudParams.add(m_checkDegradeWhenMoving, "cell 0 4 3 1,alignx left,growy");
		return pnlCloudParams;
	}
	
private void onPresetSelectionChange(ActionEvent e) {
	I3DPerfParams paramPerf = m_cmbPerfPreset.getItemAt(m_cmbPerfPreset.getSelectedIndex());
	applyPerfParams(paramPerf);

	}
	
	///////////////////////////
	//////// APPLY ////////////
	///////////////////////////
	
	///// Performance
	private void applyPerfParams(I3DPerfParams paramsPerf) {
		// Programmatic setSelectedItem calls inside the apply methods land here while the flag is
		// set and are ignored.
		if (isChangeInitiator) {
			return;
		}
		// The three calls run one after another; each sets and clears the flag itself, so each one
		// proceeds.
		applyPointCloudDegradeMode(paramsPerf.isDoDegrade());
		applyPointCloudPointSize(paramsPerf.getSizeEnhance(), true);
		applyPointCloudMaxDisplayed(paramsPerf.getBudget(), true);
	}

	private void applyPointCloudPointSize(int valInt, boolean bFireEvent) {
		if (!isChangeInitiator) {
			isChangeInitiator = true;
			float val = valInt/100.f;
			m_customPreset.setSizeEnhance(  valInt);
			// setValue fires the change listener, which re-enters this method and returns at the
			// guard.
			m_sliderCloudPointSize.setValue(valInt);
			if (bFireEvent) {
				// After the custom values change, the combo shows whichever entry reduceToPreset
				// returns for them.
				m_cmbPerfPreset.setSelectedItem(m_customPreset.reduceToPreset());
			}
			m_appState.setPointCloudPointSizeHR(val, bFireEvent);
			isChangeInitiator = false;
		}
	}

	private void applyPointCloudLuminance(double val, boolean bFireEvent) {
		if (!isChangeInitiator) {
			isChangeInitiator = true;
			// E.g. a value of 3 is passed as 0.6.
			m_appState.setPointCloudGammaCorrection(val*GAMMA_PRECISION, bFireEvent);
			isChangeInitiator = false;
		}
	}
	
	///// Colors
	private void applyBackgroundColorView3D(Color col, boolean bFireEvent) {
        // The button is recolored even when the guard is set, so loads from updateGUIFields still
        // show the color.
        m_btn3DViewColorBG.setBackground(col);
        if (!isChangeInitiator) {
       		isChangeInitiator = true;
       		m_appState.setBackgroundColorView3D(col, bFireEvent);
       		isChangeInitiator = false;
        }
	}
	
	/**
	 * Always returns false, whatever the input.
	 */
	public static boolean readConfigLine(String[] tmpSplit) {
		return false;
	}
	
	private void applyPointCloudMaxDisplayed(double val, boolean bFireEvent) {
	     if (!isChangeInitiator) {
	     	 isChangeInitiator = true;
	     	// The cast truncates, e.g. 12.7 becomes 12; JSlider clamps into 2..50, while the value
	     	// passed to the state is not clamped.
	     	m_customPreset.setBudget((int)val);
	     	 m_spinnerPointsMaximum.setValue((int) val);
			if (bFireEvent) {
				m_cmbPerfPreset.setSelectedItem(m_customPreset.reduceToPreset());
			}
			m_appState.setPointCloudMaxDisplayedMillions( val, bFireEvent);
			isChangeInitiator = false;
	     }
	}
	
	private void applyPointCloudDegradeMode(boolean val) {
	     if (!isChangeInitiator) {
	    	 isChangeInitiator = true;
	    	 m_customPreset.setDoDegrade(val);
	     	 m_checkDegradeWhenMoving.setSelected(val);
			 // Unlike the other apply methods, the combo is reselected regardless of any event
			 // flag.
			 m_cmbPerfPreset.setSelectedItem(m_customPreset.reduceToPreset());
	     	 // The mode is written as 1 or 0 without firing a state event.
	     	 m_appState.setPointCloudDegradeMode(val ? 1 : 0, false);
	     	 isChangeInitiator = false;
	     }
	}
	
	
	///////////////////////////
	//////// UPDATE ///////////
	///////////////////////////
	
	public void updateGUIFields() {
		try {
			double val= 0.0;
			
			// While the flag is held, the apply calls below stop at their guards, except that the
			// background button is recolored.
			isChangeInitiator = true;
			// The stored item must unbox as a Double; any cast or lookup exception is logged at
			// debug level.
			val = (double) m_appState.configurationManager().getConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION");
			m_appState.setPointCloudGammaCorrection(val, false);
			applyBackgroundColorView3D(m_appState.getBackgroundColorView3D(), false);
			applyPointCloudMaxDisplayed(m_appState.getPointCloudMaxDisplayedMillions(), false);
			applyPointCloudDegradeMode(m_appState.getPointCloudDegradeMode());
	     } catch (Exception e) {
	    	 Rvlog.logger.debug(Rvlog.toString(e));
	     } finally {
	    	 isChangeInitiator = false;
	     }		
	  	// Called after finally has cleared the flag, because updateSliders does nothing while the
	  	// flag is set.
	  	updateSliders();
	}

	
	private void updateSliders() {
		if (!isChangeInitiator) {
     		isChangeInitiator = true;
     	    try {
				// The widgets only exist after createPanelCloudParams has run.
				if (m_sliderCloudPointSize!=null) {
					double rawPointSize = m_appState.getPointCloudPointSizeHR();
					int pointSize = (int) (rawPointSize*100f);
					m_sliderCloudPointSize.setValue( pointSize );
					Color backgroundColor = m_appState.getBackgroundColorView3D();
					m_btn3DViewColorBG.setBackground(backgroundColor);

					double rawNbMaxDisplayedPoints = m_appState.getPointCloudMaxDisplayedMillions();
					// Rounded here, unlike the truncating cast in applyPointCloudMaxDisplayed,
					// e.g. 12.6 shows as 13.
					int nbMaxDisplayedPoints = (int) Math.round(rawNbMaxDisplayedPoints);
					m_spinnerPointsMaximum.setValue(nbMaxDisplayedPoints);

					boolean isDegradeMode = m_appState.getPointCloudDegradeMode();
					m_checkDegradeWhenMoving.setSelected(isDegradeMode);
				}
		    } finally {
		    	isChangeInitiator = false;
		    }
		}
	}

	
	/*************************************
	 * Utility methods
	 *************************************/

	private double qualityStep2Ratio(final int qualitySteps, final int valInt) {
		if (IRvNodeScorer.getDefaultScoring()==IRvNodeScorer.ScoringMethod.LEGACY) {
			double val = (valInt-1)/(double)(qualitySteps-1);
			double minTanQualityRatio = 0.f;
			double maxTanQualityRatio = 1.f;
			return minTanQualityRatio+val*val*(maxTanQualityRatio-minTanQualityRatio);
		} else {
			double valBetween0and1 = (valInt-1)/(double)(qualitySteps-1);
			return valBetween0and1;
		}
	}
	
	/**
	 * Inverts qualityStep2Ratio, e.g. with 5 steps, LEGACY ratio 0.25 gives sqrt 0.5, times 5
	 * gives 2.5, truncated to 2, plus 1 gives 3.
	 */
	private int qualityRatio2Step(final int qualitySteps, double ratio) {
		if (IRvNodeScorer.getDefaultScoring()==IRvNodeScorer.ScoringMethod.LEGACY) {
			double minTanQualityRatio = 0.f;
			double maxTanQualityRatio = 1.f;
			// inverse of the quadratic mapping in qualityStep2Ratio
			double antilerp = Math.sqrt((ratio - minTanQualityRatio) / (maxTanQualityRatio - minTanQualityRatio));
			return 1+(int)RvUtil.clamp(antilerp * qualitySteps, 0.f, qualitySteps - 1);
		} else {
			// Non-legacy: with 5 steps, ratio 0.5 gives 1 + 0.5*4 = 3, clamped to 1..qualitySteps.
			double step = 1.d + ratio*(qualitySteps-1);
			int stepInt = (int) step;
			if (stepInt<1) stepInt=1;
			if (stepInt>qualitySteps) stepInt=qualitySteps;
			
			return stepInt;
		}
	}


	
}
