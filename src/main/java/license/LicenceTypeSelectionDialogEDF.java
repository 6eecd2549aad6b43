/*
 * Shows a modal dialog where the user picks the standard or advanced licence mode, with a
 * read-only list of the features that are currently available and absent. Opening the window sets
 * the radio button from the licence passed in and fills the list. Each radio click rebuilds the
 * list. Validate, Cancel, Escape and the window close button all hide the dialog, and each stores
 * a result code first. After the blocking setVisible(true) returns, the caller reads getResult()
 * and getLicenceVersionSelected().
 */
package license;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import license.gui.LicensingTitlePanel;

import net.miginfocom.swing.MigLayout;

import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.LicenceVersion;

/**
 * The Class LicenceTypeSelectionDialogEDF.
 */
public class LicenceTypeSelectionDialogEDF extends JDialog {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1385175209613859822L;
	
	/** The styledefaut. */
	public Style styledefaut;
	
	/** The style 1. */
	public Style style1;
	
	/** The style error. */
	public Style styleError;

	/** The rb standard mode. */
	private JRadioButton rb_StandardMode;

	/** The rb advanced mode. */
	private JRadioButton rb_advancedMode;
	
	/** The panel bottombuttons. */
	private JPanel panel_bottombuttons;
	
	/** The panel choice. */
	private JPanel panel_Choice;
	
	/** The panel title. */
	private LicensingTitlePanel panel_Title;

	/** The btn validate. */
	private JButton btn_Validate;

	/** The dialogresult. */
	public int dialogresult = 2;

	/** The button group. */
	private final ButtonGroup buttonGroup = new ButtonGroup();

	/** The licence key. */
	public String LicenceKey = "";

	/** The selected version. */
	private LicenceVersion selectedVersion = LicenceVersion.UNDEFINED;

	/** The escape key action listener. */
	ActionListener escapeKeyActionListener = e -> {
		// Escape counts as a cancel: result code 2, and the selected version is left unchanged.
		DiscardAndCloseDialog();
	};
	
	/** The textpanel features. */
	private JTextPane textpanel_Features;
	
	/** The scroll pane. */
	private JScrollPane scrollPane;

	/**
	 * Instantiates a new licence type selection dialog EDF.
	 *
	 * @param parent the parent
	 * @param previousSelectedLicence the previous selected licence
	 */
	public LicenceTypeSelectionDialogEDF(JDialog parent, LicenceVersion previousSelectedLicence) {

		// APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is hidden, so
		// the caller can read the result fields as soon as that call returns.
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);

		// cette aide sert à capturer la combinaison (en l'occurence ESC simple) permettant de fermer la fenêtre
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW lets Escape fire whichever child component has focus.
		getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		setIconImage(Toolkit.getDefaultToolkit().getImage(LicenceTypeSelectionDialogEDF.class.getResource("/PROGRAMDATA/RESOURCES/icons/logo16x16.png")));
		
		// Seeding with the previous licence means that any way of closing other than Validate
		// reports that previous licence back unchanged.
		selectedVersion = previousSelectedLicence;

		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent arg0) {
				// Any value other than EDFSTANDARD, including UNDEFINED, preselects advanced mode.
				// This overrides the standard-mode default set while the dialog is built.
				if (previousSelectedLicence == LicenceVersion.EDFSTANDARD)
					rb_StandardMode.setSelected(true);
				else
					rb_advancedMode.setSelected(true);
				
				// setSelected does not fire the radio buttons' ActionListeners, so the feature
				// list has to be filled explicitly here.
				checkSpecialLicenseVersionMode();
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
				// Closing from the title bar takes the same path as Cancel.
				DiscardAndCloseDialog();
			}
		});
		setTitle("Sélection du mode de licence");
		setSize(380, 407);
		// The rows hold, in order, the title, the radio choice, the growing feature list and the
		// button bar.
		getContentPane().setLayout(new MigLayout("", "[350px,grow]", "[55px][40px:40px][202.00px,grow][30px]"));

		panel_Title = new LicensingTitlePanel(false);
		getContentPane().add(panel_Title, "cell 0 0,grow");

		panel_Choice = new JPanel();
		panel_Choice.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		getContentPane().add(panel_Choice, "cell 0 1,grow");
		panel_Choice.setLayout(new MigLayout("", "[222.00,grow][208.00,grow]", "[][grow]"));

		rb_StandardMode = new JRadioButton("mode  STANDARD");
		rb_StandardMode.setFont(new Font("Tahoma", Font.PLAIN, 12));
		rb_StandardMode.addActionListener(e -> 
		{
			checkSpecialLicenseVersionMode();
		});

		buttonGroup.add(rb_StandardMode);
		// This is only the initial state; windowOpened sets the real selection from
		// previousSelectedLicence.
		rb_StandardMode.setSelected(true);
		panel_Choice.add(rb_StandardMode, "cell 0 0,alignx center,growy");

		rb_advancedMode = new JRadioButton("mode  AVANCÉ");
		rb_advancedMode.setFont(new Font("Tahoma", Font.PLAIN, 12));
		rb_advancedMode.addActionListener(arg0 -> {
			checkSpecialLicenseVersionMode();
		});
		buttonGroup.add(rb_advancedMode);
		panel_Choice.add(rb_advancedMode, "cell 1 0,alignx center,growy");

		panel_bottombuttons = new JPanel();
		panel_bottombuttons.setBorder(null);
		getContentPane().add(panel_bottombuttons, "cell 0 3,alignx center,growy");
		panel_bottombuttons.setLayout(new MigLayout("ins 0", "[350px,grow,fill]", "[pref!][]"));

		JPanel panel_buttons = new JPanel();
		panel_bottombuttons.add(panel_buttons, "cell 0 0 1 2,growx,aligny bottom");
		panel_buttons.setLayout(new MigLayout("ins 0", "[106.00][130.00,grow]", "[36.00]"));

		JButton btn_Cancel = new JButton("Annuler");
		btn_Cancel.setActionCommand("Cancel");
		btn_Cancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 16));
		btn_Cancel.addActionListener(e -> DiscardAndCloseDialog());
		panel_buttons.add(btn_Cancel, "cell 0 0,grow");

		btn_Validate = new JButton("Valider");
		btn_Validate.setFont(new Font("Tahoma", Font.BOLD, 11));
		btn_Validate.setActionCommand("OK");
		btn_Validate.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 16));
		btn_Validate.addActionListener(arg0 -> AcceptAndCloseDialog());
		// As the default button, Validate is triggered by Enter.
		getRootPane().setDefaultButton(btn_Validate);
		panel_buttons.add(btn_Validate, "cell 1 0,grow");

		scrollPane = new JScrollPane();
		getContentPane().add(scrollPane, "flowx,cell 0 2,grow");

		textpanel_Features = new JTextPane();
		scrollPane.setViewportView(textpanel_Features);
		// Placeholder text, cleared and rebuilt by checkSpecialLicenseVersionMode when the window
		// opens.
		textpanel_Features.setText("Scanoramas\r\nPhotos 'Ultra Haute Définition'\r\n\r\n");

		this.pack();
		this.setLocationRelativeTo(parent);

		// Initialize some styles.
		styledefaut = textpanel_Features.getStyle("default");
		// styleError derives from style1, which derives from the default style, so error text
		// keeps style1's font family and only adds red.
		style1 = textpanel_Features.addStyle("style1", styledefaut);
		StyleConstants.setFontFamily(style1, "Comic sans MS");
		styleError = textpanel_Features.addStyle("styleError", style1);
		StyleConstants.setForeground(styleError, Color.RED);

	}

	/**
	 * Check special license version mode.
	 */
	private void checkSpecialLicenseVersionMode() {

		// The document is emptied first so that repeated radio clicks do not stack copies of the
		// list. A BadLocationException here is only logged, and appending continues.
		Document doc = textpanel_Features.getDocument();
		try {
			doc.remove(0, doc.getLength());
		} catch (BadLocationException e1) {
			Rvlog.logger.debug(Rvlog.toString(e1));
		}
		appendText("-- Fonctionnalités disponibles --\n");
		appendText("---------------------------------\n");
		// Two passes over Feature.values() list the available features first and the absent ones
		// second. Each pass takes the features whose isAvailable() matches, so each feature falls
		// into only one section.
		for (Feature f : Feature.values()) {
			if (f.isAvailable()) {
				appendText(f.getDescription() + "\n");
			}
		}
		appendText("\n");
		appendText("----------------------------------\n");
		appendText("--   Fonctionnalités absentes   --\n");
		for (Feature f : Feature.values()) {
			if (!f.isAvailable()) {
				appendText(f.getDescription() + "\n");
			}
		}

		btn_Validate.setEnabled(true);
	}

	/**
	 * Append text.
	 *
	 * @param text the text
	 */
	public void appendText(String text) {

		// The caret is moved to the end and replaceSelection inserts at it, because an empty
		// selection makes it an insert. The view then scrolls to the new end. modelToView can
		// return null before layout, so the scroll is skipped in that case.
		try {
			Document doc = textpanel_Features.getDocument();
			textpanel_Features.setCaretPosition(doc.getLength());
			textpanel_Features.replaceSelection(text);
			Rectangle r = textpanel_Features.modelToView(doc.getLength());
			if (r != null) {
				textpanel_Features.scrollRectToVisible(r);
			}
		} catch (BadLocationException e) {
			System.out.println("Failed to append text: " + e);
		}
	}

	/**
	 * Accept and close dialog.
	 */
	private void AcceptAndCloseDialog() {
		// Result code 0 marks acceptance. The version comes from the radio state: standard gives
		// EDFSTANDARD and anything else gives EDFAVANCEE.
		dialogresult = 0;
		setVisible(false);
		LicenceKey = "";

		selectedVersion = rb_StandardMode.isSelected() ? LicenceVersion.EDFSTANDARD : LicenceVersion.EDFAVANCEE;

	}

	/**
	 * Discard and close dialog.
	 */
	private void DiscardAndCloseDialog() {
		// Only the result code changes; selectedVersion and LicenceKey keep their current values.
		dialogresult = 2;
		setVisible(false);
	}

	/**
	 * Gets the result.
	 *
	 * @return the result
	 */
	public int getResult() {
		// Returns 0 after Validate, otherwise 2, which is also the initial value.
		return dialogresult;
	}

	/**
	 * Returns the previous licence unless Validate was pressed.
	 */
	public LicenceVersion getLicenceVersionSelected() {
		return selectedVersion;
	}

}
