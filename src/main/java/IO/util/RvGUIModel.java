package IO.util;

import app.appstate.RvAppState;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.components.ButtonFeatures;

import view.gen.IEventConsumer;

/**
 * This class implements a standard model for application GUI windows
 */
public class RvGUIModel extends JFrame implements IEventConsumer, MouseListener 
{

	/**
	 * Created in createPanels. The header, main and footer creation methods add to it, so they
	 * only work after that call.
	 */
	protected JPanel m_contentPane;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}
	
	/**
	 * Reference on current AppState
	 */
	protected RvAppState m_appState = null;
	
	/**
	 * Getter on current AppState
	 * @return
	 */
	public RvAppState getAppState() {
		return m_appState;
	}
	
	/**
	 * Flags defining the panels to display
	 */
	public static final byte FLAG_HEADER = 0x001;
	public static final byte FLAG_MAIN   = 0x002;
	public static final byte FLAG_FOOTER = 0x004;
	
	
	/**
	 * The flags are separate bits and can be combined with |. For example, FLAG_HEADER |
	 * FLAG_FOOTER = 0x005 shows the header and footer but not the main panel. Bits above 0x004
	 * select nothing.
	 */
	protected boolean hasPanel(byte mask){
		if ((m_panelsDisplayedFlag & mask) != 0){
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Main GUI Constructor
	 * @param title : Title of the GUI
	 * @param panelsDisplayedFlag : flags of the panels to display (header, main, footer)
	 */
	public RvGUIModel(String title, byte panelsDisplayedFlag) {
		// No panels are built here. The caller or a subclass must call createPanels.
		setTitle(title);
		setBounds(100, 100, 450, 300);
		// The 700x700 preferred size only overrides the 450x300 bounds if the frame is packed.
		setPreferredSize(new Dimension(700, 700));
		m_panelsDisplayedFlag = panelsDisplayedFlag;
		eventConsumer();
	}

	/**
	 * Function to initialize Panel (CAN BE OVERWRITTEN)
	 */
	public void createPanels() {
		m_contentPane = new JPanel();
		m_contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(m_contentPane);
		// There is one column and three rows: header in cell 0 0 (not grown), main in cell 0 1 and
		// footer in cell 0 2 (both grow).
		m_contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		if(hasPanel(FLAG_HEADER)){
			headerPanelCreation();
		}
		if(hasPanel(FLAG_MAIN)){
			mainPanelCreation();
		}
		if(hasPanel(FLAG_FOOTER)){
			footerPanelCreation();
		}
		
	}	
	
	/**
	 * Function to create your header Panel
	 */
	protected void headerPanelCreation() {
		// headerPanel is initialised with its field declaration, which runs before the constructor
		// body, so it is non-null here.
		headerPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_contentPane.add(headerPanel, "cell 0 0,grow");
		headerPanelContent();
	}
	
	protected void headerPanelContent() {
		
	}	
	
//************* m_mainPanel

	/**
	 * Panel of your header GUI
	 */
	protected JPanel headerPanel = new JPanel();
	
	public JPanel getHeaderPanel() {
		return headerPanel;
	}
	
	/**
	 * Panel of your MainPanel GUI
	 */
	protected JPanel m_mainPanel = new JPanel();
	
	public JPanel getMainPanel() {
		return m_mainPanel;
	}
	
	/**
	 * Function to create your main Panel
	 */
	protected void mainPanelCreation() {
		m_mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		m_contentPane.add(m_mainPanel, "cell 0 1,grow");
		mainPanelContent();
	}
	
	/**
	 * Function to create your main content
	 */
	protected void mainPanelContent() {
		
	}
	
	
//************* m_footerpanel

	/**
	 * Panel of your footer GUI
	 */
	protected JPanel footerPanel = new JPanel();
	
	public JPanel getFooterPanel() {
		return footerPanel;
	}
	
	/**
	 * Function to create your footer Panel
	 */
	protected void footerPanelCreation() {
		// Help goes in column 0, Valider in column 1 and ANNULER in column 2.
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		m_contentPane.add(footerPanel, "cell 0 2,alignx right,growy");
		footerButton();
		helpCreation();
	}

	
//************* footerbutton

	/**
	 * Variable defining the panels to display
	 */
	protected byte m_panelsDisplayedFlag = 0x000;
	
	protected JButton m_okButton;
	protected JButton m_cancelButton;
	/**
	 * Creation of the footer buttons
	 */
	protected void footerButton() {
		okButton();				//Ok Button
		cancelButton();			//Cancel Button
	}
	
	/**
	 * Function to create the ok button
	 */
	private void okButton() {
		m_okButton = new JButton("Valider");
		// The subclass hook runs first and the frame is only hidden afterwards. It is not
		// disposed, so it can be shown again.
		m_okButton.addActionListener(e -> {
			okButtonAction();
			setVisible(false);
		});
		footerPanel.add(m_okButton, "cell 1 0,growx,aligny top");
	}
	/**
	 * Function of ok button
	 */
	protected void okButtonAction() {
		
	}
	
	/**
	 * Function to create the cancel button
	 */
	protected void cancelButton() {
		m_cancelButton = new JButton("ANNULER");
		// Cancel follows the same order as OK: hook first, then hide.
		m_cancelButton.addActionListener(e -> {
			cancelButtonAction();
			setVisible(false);
		});
		footerPanel.add(m_cancelButton, "cell 2 0,alignx left,aligny top");
	}
	/**
	 * Function of cancel button
	 */
	protected void cancelButtonAction() {
		
	}
	
//************* helpbutton

	/**
	 * Function to create the help button
	 */
	private void helpCreation() {
		
		String iconName = "";
		String iconPath = "";
		int iconSize    = 32;
		//Infos Button
		iconName = "infos.png"; 
		iconPath = "PROGRAMDATA/RESOURCES/icons/";
			
			/*
			 * Definition of icons displayed for
			 * standard display
			 * selected display
			 * rollover display
			 * rollover and selected display
			 */
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered  = iconName;
			String iconSelectedHovered = iconName;
			
			/*
			 * Definition of the action success
			 */
			String actionCmd = null;
			
			// The tooltip is built from getPopupDescription, so overriding that method changes the
			// help text.
			RvTranslation tooltip = new RvTranslation (null , getPopupDescription());
			
			// The help button's action is empty. The button only shows its tooltip.
			Action action = new AbstractAction("")	
			{				
				@Override
				public void actionPerformed (ActionEvent e)
				{
				
				}
			};
			
			// All four icon states use the same infos.png file.
			JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, 
					iconSelected, iconHovered, iconSelectedHovered, 
					iconPath, actionCmd, action, tooltip, iconSize);
			m_helpButton.setSelected(false);
			
			footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");
	}
//************* Relative to fill JToolTips 

	/**
	 * Function filling the tooltip description
	 * @return: complete tooltip
	 */
	public String getPopupDescription ()
	{
		String title = "Aide";
									
		String path = "<HTML>";
		path += "  <BODY>";
			
		// title is a non-null literal, so the heading is always added.
		if (title != null)
			path += "<H2><font color=\"black\">" + 
		title + "</H2></font>";
			
		path +="</HTML>";
		return path;
	}	
	
	/**
	 * Check event in your GUI window
	 */
	private void eventConsumer() {
	    // Both focus callbacks are empty, so focus changes have no effect.
	    this.addWindowFocusListener (new WindowFocusListener()
	    {
	      @Override
	      public void windowGainedFocus (WindowEvent AE)
	      {
	      }

	      @Override
	      public void windowLostFocus (WindowEvent AE)
	      {
	      }                                 

	    });			
	}

	/**
	 * This method is fired when a keyboard key down is pressed.
	 * This method must be redefined in subclass if you want to perform actions.
	 * @param AKeyEvent : Pressed key
	 */
	@Override
	public boolean consumeKeyEvent (KeyEvent AKeyEvent)
	{
	    // Every key, including Control, falls through to the same break. The event is always
	    // reported as consumed.
	    switch (AKeyEvent.getKeyCode())
	    {
	    	case KeyEvent.VK_CONTROL :
	    	default :
	    		break;                         
	    }
	    return true;
	}
	
	@Override
	public void mouseClicked(MouseEvent arg0) {
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {	
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent arg0) {		
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
	}
	
}
