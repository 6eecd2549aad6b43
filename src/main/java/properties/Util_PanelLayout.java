/*
 * Builds single-row Swing panels, each pairing a label (or a label-styled button) with an editor
 * such as a text field, spinner, slider, text area, point panel or progress bar. Every builder
 * registers the panel and its parts in the caller's RvConfigurationManager under a kind prefix
 * ("pn_", "lb_", "tf_", "bt_", "lbbt_", "ta_", "pb_", "pp_", "cb_") joined to the caller's field
 * string, so later code finds components by key. All grid cells come from createGbc, and the text
 * fields from createGCPanel_TextField. Further static helpers refill coordinate and locator
 * tables, scroll a table row into view and install CustomSliderUI on sliders.
 */
package properties;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JViewport;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import object.obj3d.volumes.RvGenericCylinderItem;

import preferences.Translation;

import tag.object.RvRFItem;
import tag.object.RvTagElement;

import tuples.Points;

import util.CustomSliderUI;
import util.RvStatusLabel;
import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.RvContextMenuHelper;
import util.components.RvPointPanel;
import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class Util_PanelLayout {

	/**
	 * Gap in pixels kept around the outer panel; the presets below subtract it from panel sizes.
	 */
	public static int outermargin = 5;
	/**
	 * Margin counted on both sides: 5 * 2 = 10 by default. It is computed once when the class
	 * loads, so a later change to outermargin does not update it.
	 */
	public static int outertotalmargin = outermargin * 2;
	
	/**
	 * Public, mutable size presets shared by every reader; changing a Dimension in place changes
	 * it for all of them.
	 */
	public static Dimension OuterPanel_Min= new Dimension(150, 200); 
	public static Dimension OuterPanel_Max= new Dimension(600, 500); 
	public static Dimension OuterPanel_Pref= new Dimension(315, 445);
	
	public static Dimension InnerPanel_Min = null;
	public static Dimension InnerPanel_Max = null;
	/**
	 * Derived once at class load from the outer preset: 315 wide by 445 - 5 = 440 high with the
	 * default values.
	 */
	public static Dimension InnerPanel_Pref= new Dimension(Util_PanelLayout.OuterPanel_Pref.width, Util_PanelLayout.OuterPanel_Pref.height-Util_PanelLayout.outermargin);
	
	public static int Label_leftalign = 0;
	public static int Fields_leftalign = 55;
	/**
	 * Row height used for every label cell and as the side length of the square side buttons (23 x
	 * 23).
	 */
	public static int Fields_Height = 23;
	
	public static int smallbuttonwidth = 22;
	public static int paneltopMargin = 8;
	
	/**
	 * Applied by createGbc to column 0 only: 2 px before the label and 5 px between the label and
	 * its field.
	 */
	private static final Insets LABEL_INSETS = new Insets(0, 2, 0, 5);
	private static final Insets TEXT_INSETS = new Insets(0, 0, 0, 0);
	@SuppressWarnings("unused")
	private static final Insets WEST_INSETS = new Insets(5, 0, 5, 5);
	@SuppressWarnings("unused")
	private static final Insets EAST_INSETS = new Insets(5, 5, 5, 0);

	/**
	 * Preferred width of the label column; some builders scale it, for example round(58 * 1.5) =
	 * 87 and 58 * 3 = 174.
	 */
	private static final int labelWidth = 58;
	private static final String labelFontName = "Tahoma";
	private static final int labelFontSize = 11;
	/**
	 * One background colour shared by every focus-listening text field: it is captured on
	 * focusGained and written back on focusLost. The restore is right only while a field's lost
	 * event comes before the next field's gained event.
	 */
	private static Color DEfColor = null;
		
	/**
	 * Builds a panel holding only a status label in a horizontal BoxLayout. It registers just
	 * "pn_" and "lb_", with no value component under "tf_".
	 */
	public static JPanel createGCPanel_RvStatusLabel(RvConfigurationManager fields, String fieldstr, String label) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
	    RvStatusLabel lbl=new RvStatusLabel(label,SwingConstants.LEFT);
	    lbl.setDefaultFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);
	    panel.add(lbl);
	    lbl.setHorizontalAlignment(SwingConstants.LEFT );
		// Keeps the label's existing border and adds 5 px of empty space on its right.
		lbl.setBorder(BorderFactory.createCompoundBorder(lbl.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		
		return panel;
	}	
	/**
	 * Grid variant of the status-label panel: column 0 holds the RvStatusLabel and column 1 an
	 * empty JLabel. That JLabel is registered under "tf_", so callers show the value by setting
	 * its text.
	 */
	public static JPanel createGCPanel_RvStatusLabel0(RvConfigurationManager fields, String fieldstr, String label) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    RvStatusLabel lbl=new RvStatusLabel(label,SwingConstants.LEFT);
	    lbl.setDefaultFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);
		// createGbc(0) replaces the constraints made above and gives the label a fixed-width
		// column with the label insets.
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    JLabel labelfield=new JLabel("", SwingConstants.LEFT);
	    labelfield.setHorizontalAlignment(SwingConstants.LEFT );
	    labelfield.setBorder(BorderFactory.createCompoundBorder(labelfield.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
		panel.add(labelfield, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, labelfield);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		
		return panel;
	}

	/**
	 * Label/value pair where both parts are JLabels; the label column is wider than usual (87 x
	 * 23).
	 */
	public static JPanel createGCPanel_LabelLabel(RvConfigurationManager fields, String fieldstr, String label) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension((int) Math.round(labelWidth*1.5), Fields_Height));
		// Minimum equals preferred so GridBagLayout cannot squeeze the label when the panel
		// narrows.
		lbl.setMinimumSize(lbl.getPreferredSize());
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    JLabel labelfield=new JLabel("", SwingConstants.LEFT);
	    labelfield.setHorizontalAlignment(SwingConstants.LEFT );
		labelfield.setBorder(BorderFactory.createCompoundBorder(labelfield.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
		panel.add(labelfield, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, labelfield);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		
		return panel;
	}
	
	
	/**
	 * Lays out the parts of an RvProgressBar in three columns: its info label, its bar (column 1,
	 * which takes any extra width) and its cancel button. A caller-supplied progress bar is
	 * reused; with null a new one is made.
	 */
	public static JPanel createGCPanel_LabelProgress(RvConfigurationManager fields, String fieldstr, String label, RvProgressBar defaultProgressBar) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		RvProgressBar progressBarPanel=null;
			if (defaultProgressBar!=null)	progressBarPanel=defaultProgressBar;
		else						progressBarPanel=new RvProgressBar();

		
		GridBagConstraints gc = new GridBagConstraints();
	    // The label is the progress bar's own info label, so text set through the "lb_" key
	    // appears on the same component the RvProgressBar owns.
	    JLabel lbl=progressBarPanel.infoLabel();
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(Math.round(labelWidth*3f), Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
	    lbl.setHorizontalTextPosition(SwingConstants.RIGHT);
		gc = createGbc(0); panel.add(lbl, gc);
		gc = createGbc(1); panel.add(progressBarPanel.progressBar(), gc);
		gc = createGbc(2); panel.add(progressBarPanel.cancelButton(), gc);
	
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		// "pb_" holds the RvProgressBar holder itself, while "bt_" gets its cancel button for
		// callers that wire the cancel action.
		fields.setConfigurationItem("pb_" + fieldstr, progressBarPanel);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		fields.setConfigurationItem("bt_" + fieldstr, progressBarPanel.cancelButton());
		
		return panel;
	}
	
	/**
	 * Label plus read-only text field that highlights on focus. Min, preferred and max size are
	 * all 58 x 23, so the label never resizes and all extra width goes to the field.
	 */
	public static JPanel createGCPanel_LabelText(RvAppState appState, RvConfigurationManager fields, String fieldstr, String label,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		lbl.setMaximumSize(lbl.getPreferredSize());
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    // Arguments: focus listener on, not editable, copy menu as asked, text aligned to the
	    // trailing edge, default font.
	    JTextField tf=createGCPanel_TextField(appState,true,false,addcopymenu,SwingConstants.TRAILING,null);
		panel.add(tf, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, tf);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		
		return panel;
	}
	/**
	 * Label plus an enabled RvPointPanel for a 3D position, registered under "pp_" rather than
	 * "tf_".
	 */
	public static JPanel createGCPanel_LabelPointPanel(RvAppState appState, RvConfigurationManager fields, String fieldstr, String label,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
	    lbl.setHorizontalTextPosition(SwingConstants.LEFT);
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
		RvPointPanel panel_Centercoord = new RvPointPanel(RvTranslation.EMPTY, false, TypeField.POSITION3, IProperty.EditableState.ENABLED, null);		
		panel.add(panel_Centercoord, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);  
		fields.setConfigurationItem("pp_" + fieldstr, panel_Centercoord);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		
		return panel;
	}
	/**
	 * Shared text-field factory (15 columns) used by most builders here. The flags choose focus
	 * handling, editability and a copy context menu, and the font is applied only when it is
	 * non-null, otherwise the look-and-feel default stays.
	 */
	public static JTextField createGCPanel_TextField(RvAppState appState, boolean bWithFocusListener,boolean bEditable, boolean bAddCopyMenu, int horizontalAlignment, Font font) {
		final JTextField textField = new JTextField(15);   
	    if(bWithFocusListener) {
	    	// While the field has focus it is highlighted and application key handling is switched
	    	// off, so typed keys reach the field; focusLost undoes both. The two calls must stay
	    	// paired, or key handling would remain off after the field loses focus.
	    	textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e){
				DEfColor= textField.getBackground();
				textField.setBackground(Rv_DefaultColors.selectedColor) ;
				appState.ignoreApplicationKeyEvents();
			}
			@Override
			public void focusLost(FocusEvent e){ 
				textField.setBackground(DEfColor) ;
 				appState.manageApplicationKeyEvents();
			}
	    });
	    }
	    textField.setHorizontalAlignment(horizontalAlignment );
	    if(font!=null) {
	    	textField.setFont(font!=null?font:new Font(labelFontName, Font.BOLD, 12));
	    }
		// Adds 5 px of empty space on the right inside the field's existing border, so
		// trailing-aligned text does not touch the edge.
		textField.setBorder(BorderFactory.createCompoundBorder(textField.getBorder(), BorderFactory.createEmptyBorder(0, 0, 0, 5)));
		textField.setEditable(bEditable);
		// Attaches a right-click menu with one translated copy entry to the field.
		if(bAddCopyMenu)
			new RvContextMenuHelper(textField, Translation.getString("ContextualMenuManager.ttc.copy"), "");				
		return textField;
	}
	
	/**
	 * Read-only field with no focus listener, plus a hidden 23 x 23 button in column 2 registered
	 * under "bt_" for callers to show and wire. The app state is fetched here from
	 * RvAppState.getCurrent() instead of being passed in.
	 */
	public static JPanel createGCPanel_LabelTextbutton(RvConfigurationManager fields, String fieldstr, String label,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
		RvAppState appState=RvAppState.getCurrent();
	    JTextField tf=createGCPanel_TextField(appState,false,false,addcopymenu,SwingConstants.TRAILING,null);  
	    
		panel.add(tf, gc);
		
		gc = createGbc(2);
	    JButton button = new JButton("");
	    button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		// GridBagLayout skips invisible components, so the field spans the row until a caller
		// shows the button.
		button.setVisible(false);
		
		panel.add(button, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, tf);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		fields.setConfigurationItem("bt_" + fieldstr, button);

		return panel;
	}
	
	/**
	 * Same layout as the button variant but with a JToggleButton in column 2.
	 */
	public static JPanel createGCPanel_LabelTextToggle(RvConfigurationManager fields, String fieldstr, String label,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
		RvAppState appState=RvAppState.getCurrent();
	    // addcopymenu is passed both as the focus-listener flag and as the copy-menu flag, so the
	    // highlight and key-event switch happen only when a copy menu is requested.
	    JTextField tf=createGCPanel_TextField(appState,addcopymenu,false,addcopymenu,SwingConstants.TRAILING,null);        
		panel.add(tf, gc);
		
		gc = createGbc(2);
	    JToggleButton button = new JToggleButton("");
	    button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setVisible(false);
		
		panel.add(button, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, tf);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		fields.setConfigurationItem("bt_" + fieldstr, button);

		return panel;
	}	

	
	/**
	 * Label, integer spinner and hidden toggle button. SpinnerNumberModel throws
	 * IllegalArgumentException unless spinmin <= spinstart <= spinmax, so a call such as (5, 0,
	 * 10, 1) is valid while (12, 0, 10, 1) fails.
	 */
	public static JPanel createGCPanel_LabelSpinnerToggle(RvConfigurationManager fields,String fieldstr, String label, int spinstart, int spinmin, int spinmax, int spinstep) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    JSpinner SpinnerField = new JSpinner();
	    JComponent editor = SpinnerField.getEditor();
	    // Cast to DefaultEditor so the spinner's inner text field can be reached.
	    JSpinner.DefaultEditor spinnerEditor = (JSpinner.DefaultEditor)editor;
	    spinnerEditor.getTextField().setHorizontalAlignment(JTextField.CENTER);
	    
	    SpinnerField.setModel(new SpinnerNumberModel(spinstart, spinmin, spinmax, spinstep));
		panel.add(SpinnerField, gc);
		
		gc = createGbc(2);
	    JToggleButton button = new JToggleButton("");
	    button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setVisible(false);
		
		panel.add(button, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		// The spinner goes under the "tf_" key, so callers must cast a "tf_" lookup according to
		// the panel kind (JTextField, JLabel, JSpinner or JSlider).
		fields.setConfigurationItem("tf_" + fieldstr, SpinnerField);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		fields.setConfigurationItem("bt_" + fieldstr, button);
		
		return panel;
	}	

	
	/**
	 * Label plus a spinner that keeps JSpinner's default model: an unbounded integer model
	 * starting at 0 with step 1.
	 */
	public static JPanel createGCPanel_LabelSpinner(RvConfigurationManager fields,String fieldstr, String label) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    JSpinner SpinnerField = new JSpinner();
	    JComponent editor = SpinnerField.getEditor();
	    JSpinner.DefaultEditor spinnerEditor = (JSpinner.DefaultEditor)editor;
	    spinnerEditor.getTextField().setHorizontalAlignment(JTextField.CENTER);
	   
		panel.add(SpinnerField, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, SpinnerField);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
				
		return panel;
	}	
	/**
	 * Label plus a plain slider from 1 to 10; JSlider starts at the midpoint (1 + 10) / 2 = 5.
	 */
	public static JPanel createGCPanel_LabelSlider(RvConfigurationManager fields, String fieldstr, String label) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    JSlider granularitySlider = new JSlider(1, 10);	    
		panel.add(granularitySlider, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, granularitySlider);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		
		return panel;
	}
	/**
	 * Label plus a slider from 1 to 100 (starting at 50) drawn by CustomSliderUI; the slider is
	 * registered under "tf_".
	 */
	public static JPanel createGCPanel_LabelProgressSlider(RvConfigurationManager fields, String fieldstr, String label,int maxscale) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    JSlider granularitySlider = new JSlider(1, 100);	
	    CustomSliderUI ui = new CustomSliderUI( granularitySlider );
	    granularitySlider.setUI(ui);
		panel.add(granularitySlider, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, granularitySlider);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		
		return panel;
	}	

	
	/**
	 * Column 0 is a JToggleButton styled as a plain label (no border, fill or focus ring) with the
	 * text in a JLabel on its west side, so clicking the caption toggles it and shows the tooltip.
	 * Any exception is logged and the panel is returned with whatever was built before the
	 * failure.
	 */
	public static JPanel createGCPanel_ToggleText(RvConfigurationManager fields, String fieldstr, String label,String buttontooltip,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		try {
		GridBagConstraints gc = new GridBagConstraints();
		
	    JToggleButton btnlabel = new JToggleButton("");
	    btnlabel.setIconTextGap(0);
	    btnlabel.setLayout(new BorderLayout());
	    JLabel jl=new JLabel(label );
	    jl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
	    btnlabel.add(jl, BorderLayout.WEST);
	    
		// The column 1 constraints are made here but used only when the text field is added
		// further down.
		gc = createGbc(0); panel.add(btnlabel, gc);
		gc = createGbc(1);
		
		btnlabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    btnlabel.setToolTipText(buttontooltip);
	    btnlabel.setMargin(new Insets(0, 0, 0, 0));
	    btnlabel.setBorderPainted(false);
	    btnlabel.setFocusPainted(false);
	    btnlabel.setContentAreaFilled(false);
	    btnlabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		btnlabel.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		btnlabel.setMinimumSize(btnlabel.getPreferredSize());
		RvAppState appState=RvAppState.getCurrent();
	    // Editable field, trailing alignment; focus listener and copy menu only when addcopymenu
	    // is true.
	    JTextField tf=createGCPanel_TextField(appState,addcopymenu,true,addcopymenu,SwingConstants.TRAILING,null);        
		panel.add(tf, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, tf);
		// The caption button goes under "lbbt_"; no "lb_" key exists for this panel.
		fields.setConfigurationItem("lbbt_" + fieldstr, btnlabel);
		}
		catch (Exception e) {
			Rvlog.logger.error(e.getLocalizedMessage());
		}
		return panel;
	}
	
	/**
	 * Toggle caption in column 0 and a wrapped, editable text area in column 1 whose cell spans
	 * textrows grid rows. The 8 px top border on the caption pushes it down to line up with the
	 * first text line.
	 */
	public static JPanel createGCPanel_ToggleTextArea(RvConfigurationManager fields, String fieldstr, String label,String buttontooltip,int textrows,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		
	    JToggleButton btnlabel = new JToggleButton("");
	    btnlabel.setIconTextGap(0);
	    btnlabel.setLayout(new BorderLayout());
	    JLabel jl=new JLabel(label );
	    jl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
	    btnlabel.add(jl, BorderLayout.WEST);
	    btnlabel.setHorizontalAlignment(SwingConstants.RIGHT);
	    btnlabel.setVerticalAlignment(SwingConstants.TOP);
	    btnlabel.setVerticalTextPosition(SwingConstants.TOP );
	    btnlabel.setToolTipText(buttontooltip);
	    btnlabel.setMargin(new Insets(0, 0, 0, 0));
	    btnlabel.setBorderPainted(false);
	    btnlabel.setFocusPainted(false);
	    btnlabel.setContentAreaFilled(false);
	    btnlabel.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		btnlabel.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		btnlabel.setMinimumSize(btnlabel.getPreferredSize());
		// Caption cell spans a single row; since every cell sits in row 0, the area's extra rows
		// hold no other component.
		gc = createGbc(0,1); panel.add(btnlabel, gc);
		
		gc = createGbc(1,textrows);
        JTextArea textArea = new JTextArea();
        textArea.setFont(new Font(labelFontName, Font.PLAIN, 12));
        textArea.setWrapStyleWord(true);
        textArea.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(textArea);
        // Lines wrap at word boundaries, so horizontal scrolling is turned off; the preferred size
        // is 58 x 46 and weightx lets it widen.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(labelWidth, Fields_Height*2));
        textArea.setEditable(true);
        panel.add(scrollPane, gc);        
        
        if(addcopymenu)
        	new RvContextMenuHelper(textArea, Translation.getString("ContextualMenuManager.ttc.copy"), "");	 
        
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		// The text area is registered under "ta_", not "tf_".
		fields.setConfigurationItem("ta_" + fieldstr, textArea);
		fields.setConfigurationItem("lbbt_" + fieldstr, btnlabel);
		
		return panel;
	}
	
	
	
	/**
	 * Column 0 is a flat JButton used as a clickable caption with its text placed left of any
	 * icon; column 1 is an editable, leading-aligned field and column 2 a hidden button.
	 */
	public static JPanel createGCPanel_ButtonTextButton(RvConfigurationManager fields, String fieldstr, String label,String buttontooltip,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		
	    JButton btnlabel = new JButton(label);
		btnlabel.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		btnlabel.setHorizontalTextPosition(SwingConstants.LEFT);
		btnlabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
	    btnlabel.setToolTipText(buttontooltip);
	    btnlabel.setMargin(new Insets(0, 0, 0, 0));
	    btnlabel.setBorderPainted(false);
	    btnlabel.setFocusPainted(false);
	    btnlabel.setContentAreaFilled(false);
	    btnlabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		btnlabel.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		btnlabel.setMinimumSize(btnlabel.getPreferredSize());
		
		gc = createGbc(0); panel.add(btnlabel, gc);
	
		gc = createGbc(1);
	    JTextField tf=createGCPanel_TextField(RvAppState.getCurrent(),addcopymenu,true,addcopymenu,SwingConstants.LEADING,null);        
		panel.add(tf, gc);
		
		gc = createGbc(2);
	    JButton button = new JButton("");
	    button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setVisible(false);
		
		panel.add(button, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, tf);
		fields.setConfigurationItem("lbbt_" + fieldstr, btnlabel);
		fields.setConfigurationItem("bt_" + fieldstr, button);
		
		return panel;
	}
	
	/**
	 * Label, editable centred field and hidden button. Only "pn_", "tf_" and "bt_" are registered,
	 * so this label cannot be looked up by key.
	 */
	public static JPanel createGCPanel_LabelTextButton(RvConfigurationManager fields, String fieldstr, String label,String buttontooltip,boolean addcopymenu) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
		
		gc = createGbc(1);
	    JTextField tf=createGCPanel_TextField(RvAppState.getCurrent(),addcopymenu,true,addcopymenu,SwingConstants.CENTER,null);        
		panel.add(tf, gc);
		
		gc = createGbc(2);
	    JButton button = new JButton("");
	    button.setPreferredSize(new Dimension(Fields_Height,Fields_Height));
		button.setMinimumSize(button.getPreferredSize());
		button.setMaximumSize(button.getPreferredSize());
		button.setVisible(false);
		
		panel.add(button, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, tf);
		fields.setConfigurationItem("bt_" + fieldstr, button);
				
		return panel;
	}
	
	/**
	 * Label plus a combo box filled with five fixed strings, the first one selected, registered
	 * under "cb_".
	 */
	public static JPanel createGCPanel_labelGroup_BERNARD(RvConfigurationManager fields, String fieldstr, String label) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
	    JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
		gc = createGbc(0); panel.add(lbl, gc);
	
		gc = createGbc(1);
	    String[] petStrings = { "Bird", "Cat", "Dog", "Rabbit", "Pig" }; 
	    final JComboBox<String> cb_Group = new JComboBox<String>(petStrings); 
		cb_Group.setSelectedIndex(0);
		cb_Group.setFont(new Font(labelFontName, Font.BOLD, 12));
		
		panel.add(cb_Group, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("cb_" + fieldstr, cb_Group);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		return panel;
	}
	
	
	/**
	 * Label plus a read-only, centred, bold field that displays a value.
	 */
	public static JPanel createGCPanel_labelGroup(RvConfigurationManager fields, String fieldstr, String label) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		JLabel lbl=new JLabel(label, SwingConstants.LEFT);
	    lbl.setFont(new Font(labelFontName, Font.PLAIN, labelFontSize));
		lbl.setPreferredSize(new Dimension(labelWidth, Fields_Height));
		lbl.setMinimumSize(lbl.getPreferredSize());
	    gc = createGbc(0); panel.add(lbl, gc);
	
	    gc = createGbc(1);
	    JTextField tf_Group = new JTextField(); 
	    tf_Group.setFont(new Font(labelFontName, Font.BOLD, 12));
	    tf_Group.setHorizontalAlignment(SwingConstants.CENTER );
	    tf_Group.setEditable(false);
		panel.add(tf_Group, gc);
		
		fields.setConfigurationItem("pn_" + fieldstr, panel);
		fields.setConfigurationItem("tf_" + fieldstr, tf_Group);
		fields.setConfigurationItem("lb_" + fieldstr, lbl);
		return panel;
	}

	/**
	 * Single-row cell constraints for a column: column 1 gets weightx 1 and takes all extra width
	 * while the other columns keep their preferred width. Example: in a 300 px panel with a 58 px
	 * label (plus 7 px insets) and a 23 px button, the field gets 300 - 65 - 23 = 212 px.
	 */
	public static GridBagConstraints createGbc(int x) {
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
	
		gbc.ipady = 0;
		gbc.ipadx = 0;
		
		// Column 1 is anchored EAST and the others WEST; every column fills its cell in both
		// directions.
		gbc.anchor = x==1 ? GridBagConstraints.EAST : GridBagConstraints.WEST;
		gbc.fill =   x==1 ? GridBagConstraints.BOTH  : GridBagConstraints.BOTH;
		gbc.insets = x==0 ? LABEL_INSETS : TEXT_INSETS;
		gbc.weightx = x==1 ? 1.0 : 0.0;
		// weighty 1 lets the row stretch to the panel's full height.
		gbc.weighty = 1.0;
		return gbc;
	}

/**
 * Same constraints as createGbc(x), with the cell spanning textrows rows; used for the text area.
 */
public static GridBagConstraints createGbc(int x,int textrows) {
		GridBagConstraints gbc=new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = textrows;
	
		gbc.ipady = 0;
		gbc.ipadx = 0;
		
		gbc.anchor = x==1 ? GridBagConstraints.EAST : GridBagConstraints.WEST;
		gbc.fill =   x==1 ? GridBagConstraints.BOTH  : GridBagConstraints.BOTH;
		gbc.insets = x==0 ? LABEL_INSETS : TEXT_INSETS;
		gbc.weightx = x==1 ? 1.0 : 0.0;
		gbc.weighty = 1.0;
		return gbc;
	}

	/**
	 * Fills the coordinate table with the two cylinder centers and resizes the table panel.
	 * The returned length is not accumulated and stays 0.
	 */
	public static float update_CoordinateTableCylinder_getlength(RvGenericCylinderItem item, JTable itemTable, RvConfigurationManager fields) {

		DefaultTableModel tablemodel = (DefaultTableModel) itemTable.getModel();

	    int rowCount = tablemodel.getRowCount();
	    // Rows are removed from last to first so the index of each remaining row stays valid while
	    // deleting.
	    for (int i = rowCount - 1; i >= 0; i--) {
	        tablemodel.removeRow(i);
	    }
	    
		Points.Point3f p1=null, p2=null;
		int tableheight=0;
		int rowheight=20;
		int headerHeight=34;

		float dist=0f;
		float totallength=0;
		
		item.getRelatedSiteStructure();

		// Row 1 is centre 0 with distance 0; row 2 is added only when both centres exist and shows
		// the straight-line distance between them. Both coordinates are formatted in a copy of the
		// current coordinate system.
		p1=item.getCenter(0,false);
		if (p1!=null) {
			RvSelectionManager selectionManager= RvSelectionManager.getCurrent(); 
			String coord=RvUtilJava2D.getStringCoordinatesInfo(p1, item.getRelatedProject() , selectionManager.getCopyCurrentCoordinateSystem() );
			String idstr=String.valueOf(1);
			String diststr=RvUtil.getStringDistance(dist);
			Object[] rowdata = new Object[] {idstr,coord,diststr};
			tablemodel.addRow(rowdata);
			
			p2=item.getCenter(1,false);
			if (p2!=null) {
				coord=RvUtilJava2D.getStringCoordinatesInfo(p2, item.getRelatedProject(),selectionManager.getCopyCurrentCoordinateSystem());
				
				dist=(float) RvUtilGeom.distance(p1, p2);
				
				diststr=RvUtil.getStringDistance(dist);
				rowdata = new Object[] {idstr,coord,diststr};
				tablemodel.addRow(rowdata);
			}
		}

		// Both keys must already be registered in fields with these component types, or the cast
		// or the bounds calls fail.
		JScrollPane tableScrollpane = (JScrollPane) fields.getConfigurationItem("Tablescrollpane");
		JPanel panel_CoordTable = (JPanel) fields.getConfigurationItem("panel_CoordTable");
		
		Rectangle tbs=panel_CoordTable.getBounds();
		
		// The height is always sized for two rows whatever was added: 34 + 20 * 2 = 74 px.
		int nbrow=2;
		tableheight=headerHeight+rowheight*(nbrow);
		// A preferred width of Integer.MAX_VALUE with an equal maximum lets a stretching parent
		// give the panel full width while capping its height.
		panel_CoordTable.setPreferredSize(new Dimension(Integer.MAX_VALUE, tableheight));
		panel_CoordTable.setMaximumSize(new Dimension(panel_CoordTable.getPreferredSize()));
		panel_CoordTable.setBounds(tbs.x, tbs.y, tbs.width, tableheight);	
		tableScrollpane.setBounds(tbs.x, tbs.y, tbs.width, tableheight);

	    // A selected vertex index picks the matching table row; it must be below the number of
	    // rows added, or setRowSelectionInterval throws IllegalArgumentException.
	    int selectedp=item.selectedVertexIndex();
	    if(selectedp>-1) {
	    	itemTable.setRowSelectionInterval(selectedp, selectedp);
	    	scrollToVisible( itemTable,  selectedp, 0);
	    }
		
		return totallength;
	}

	
	/**
	 * Update the locator table for an RF item
	 * @param item
	 * @param itemTable
	 */
	public static void update_RFitem_LocatorTable(RvRFItem item, JTable itemTable) {

		if (itemTable==null) return;
		DefaultTableModel tablemodel = (DefaultTableModel) itemTable.getModel();
		
		// Clears the table before every refill.
		tablemodel.setRowCount(0);
		
		int ctr=0;
		
		RvConfigurationManager tagManager = item.getTagManager();
		Set<Map.Entry<Object, Object>> set=tagManager.getiterableSet();
		// Each entry key must be a String and each value an RvTagElement, otherwise the casts
		// throw. Entries whose element or description is null are skipped, but ctr is already
		// incremented, so ids keep gaps: with entries A, null, C the rows get ids "1" and "3".
		for (Map.Entry<Object, Object> entry : set) {
			ctr++;
			String locName=(String) entry.getKey();
			RvTagElement elem=(RvTagElement) entry.getValue();
			if (elem==null) continue;
			String elemDescr=elem.getMyDescription();
			if (elemDescr==null) continue;
			
			String idstr=String.valueOf(ctr);
			// Row values are id, locator name and an empty third column.
			Object[] rowdata = new Object[] {idstr,locName,""};
			tablemodel.addRow(rowdata);
		}
	}
	
	
	/**
	 * Scrolls so the given cell is visible; it does nothing unless the table sits directly in a
	 * JViewport, as it does inside a JScrollPane.
	 */
	public static void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
	    if (!(table.getParent() instanceof JViewport )) {
	        return;
	    }

	    // This rectangle is relative to the table where the
	    // northwest corner of cell (0,0) is always (0,0).
	    Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

	    rect.setLocation(rect.x, rect.y);

	    // Scroll the area into view
	    table.scrollRectToVisible(rect);
	}

	
    /**
     * Same as the two-argument form with no value transform.
     */
    public static void setUI_invokelater( JSlider js) {
    	setUI_invokelater(js,null);
    }

	/**
	 * Installs CustomSliderUI on the slider right away on the calling thread, then passes it the
	 * value transform (null meaning none). The UI must be installed before setValueTransform is
	 * called on it.
	 */
	public static void setUI_invokelater( JSlider js, Function<Integer, String> valueTransform) {
		CustomSliderUI ui;
		ui = new CustomSliderUI( js );
		js.setUI(ui);
		ui.setValueTransform( valueTransform);
	}


	
}
