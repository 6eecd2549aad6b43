/*
 * Shows a frame for editing a scenario's top-chrono anchor, with a name field and a button that
 * opens a date-time picker. The constructor builds, packs and shows the frame. OK copies the name,
 * and a picked date if there is one, into the anchor, creating the anchor when none exists, and
 * stores it back on the scenario. Cancel only hides the frame. While the frame has focus it is
 * pushed as the event consumer on the planning's app state, and it is removed again when focus is
 * lost.
 */
package planning.IHM;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DPlanning;
import planning.helper.RvTopChrono;
import planning.my4DElement.scenario.My4DynScenario;

import util.RvTranslation;
import util.components.ButtonFeatures;

import view.gen.IEventConsumer;

public class My4DTopChronoAnchorFreePanel extends JFrame implements IEventConsumer, MouseListener{

	private JPanel contentPane;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				
			}
		});
	}
	
	private RvMy4DPlanning m_my4DPlanning = null;
	/**
	 * Stays null until the date button is clicked. OK treats null as "no date picked" and leaves
	 * the anchor's dates unchanged.
	 */
	private RvDateTimePicker m_dateTimePicker;
	
	My4DynScenario m_scenario = null;
	/**
	 * Filled from the scenario only when its anchor type is 1. Otherwise it stays null until OK
	 * creates a fresh anchor.
	 */
	private RvTopChrono m_topChronoAnchor = null;
	
	public My4DTopChronoAnchorFreePanel(RvMy4DPlanning my4DPlanning, My4DynScenario scenario) {

		setTitle("Top Chrono");
		contentPane = new JPanel();
		
		m_my4DPlanning = my4DPlanning;
		
		m_scenario = scenario;
		// A null scenario returns before any layout, listener or setVisible call, so the frame is
		// left empty and is never shown.
		if (m_scenario == null)
		{
			return;
		}
		
		JPanel mainPanel = new JPanel();
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		contentPane.add(mainPanel, "cell 0 0,grow");
		setContentPane(contentPane);
		
		// Registration follows focus, so only the focused window receives events from the app
		// state while this frame is open.
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				my4DPlanning.getAppState().removeConsumer(My4DTopChronoAnchorFreePanel.this);
			}
			@Override
			public void windowGainedFocus(WindowEvent e) {
				my4DPlanning.getAppState().pushConsumer(My4DTopChronoAnchorFreePanel.this);
			}
		});

		// The cast is done only for anchor type 1. Any other type leaves the fields blank and the
		// picker seeded with the current time.
		if (m_scenario.getTopChronoAnchorType() == 1)
			m_topChronoAnchor = (RvTopChrono)m_scenario.getTopChronoAnchor();

		mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		mainPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Param\u00E8tres Top Chrono", TitledBorder.CENTER, TitledBorder.TOP, null, null));
				
		JLabel nameLabel = new JLabel("Nom:");
		mainPanel.add(nameLabel, "cell 0 0,growx");
		
		JTextField nameTF = new JTextField();
		nameTF.setText(m_topChronoAnchor != null ? m_topChronoAnchor.getName() : "");
		nameTF.setColumns(10);
		mainPanel.add(nameTF, "cell 1 0,growx");
		
		JLabel startDateLabel = new JLabel("Top Chrono:");
		mainPanel.add(startDateLabel, "cell 0 1,growx");
		
		JButton startDateButton = new JButton("Choisir top chrono");
		// Each click builds a new picker that replaces the one before it, so OK reads only the
		// picker created last. The picker is seeded with the anchor's start date, or with now when
		// there is no anchor.
		startDateButton.addActionListener((e) -> {
			Date date = null;
			if (m_topChronoAnchor != null)
				date = m_topChronoAnchor.getStartDate().getTime(); 
			else
				date = new Date();
			m_dateTimePicker = new RvDateTimePicker(2, date);
		});
		mainPanel.add(startDateButton, "flowx,cell 1 1,growx");
		
		
		JPanel footerPanel = new JPanel();
		contentPane.add(footerPanel, "cell 0 1,alignx right,growy");
		
		JButton okButton = new JButton("OK");
		okButton.addActionListener((e) -> {
			// On met à jour les param du scénario.
			String name = nameTF.getText();
			// When there is no anchor yet, OK builds one, so the scenario always receives a
			// non-null anchor here.
			if (m_topChronoAnchor == null)
				m_topChronoAnchor = new RvTopChrono();
			m_topChronoAnchor.setName(name);
			// No date was chosen yet: keep the anchor's current dates
			if (m_dateTimePicker != null)
			{
				// Start and end both get the same picked instant, which makes the anchor a single
				// point in time.
				m_topChronoAnchor.getStartDate().setTime(m_dateTimePicker.getDate());
				m_topChronoAnchor.getEndDate().setTime(m_dateTimePicker.getDate());
			}
			// The anchor is stored even if only the name changed, and hiding the frame does not
			// dispose it.
			m_scenario.setTopChronoAnchor(m_topChronoAnchor);
			
			setVisible(false);
		});
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");
		
		JButton cancelButton = new JButton("ANNULER");
		cancelButton.addActionListener((e) -> {
			setVisible(false);
		});
		footerPanel.add(cancelButton, "cell 2 0,alignx left,aligny top");

		// ICONES
		String iconName = "";
		String iconPath = "";
		int iconSize = 32;

		iconName = "infos.png"; iconPath = "PROGRAMDATA/RESOURCES/icons/";
		String iconStd = iconName;
		String iconSelected = iconName;
		String iconHovered = iconName;
		String iconSelectedHovered = iconName;
		String actionCmd = null;
		// The tooltip text is the HTML help page built by getPopupDescription.
		RvTranslation tooltip = new RvTranslation(getPopupDescription());
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				
			}
		};
		JButton m_helpButton = ButtonFeatures.createButton(null, iconStd, iconSelected, iconHovered,
				iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
		m_helpButton.setSelected(false);
		footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");
		
		// Keeps the frame above other windows. Closing it disposes it, while OK and Cancel only
		// hide it.
		setAlwaysOnTop( true );
		setBounds(100, 100, 450, 300);
		setPreferredSize(new Dimension(400, 200));
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		setVisible(true);
		pack();
		
	}
	
	/**
	 * The title is a non-null literal, so the H2 header is always included.
	 */
	public String getPopupDescription()
	{
		String title = "Aide";
		String content = "<HTML>";
		content +=	"  <BODY>";
		if ( title != null ) content += "<H2><font color=\"black\">"+title+"</H2></font>";
		content += "<p>Nom:</p>";
		content += "<p>- Choisir un nom de Top Chrono (Optionnel).</p>";
		content += "<p></p>";
		content += "<p>Top Chrono:</p>";
		content += "<p>- Cliquez sur le bouton Top Chrono pour en définir un.</p>";
		content += "<p></p>";
		content += "  </BODY>";
		content += "</HTML>";
		return content;
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		switch (e.getKeyCode()) 
		{
			case KeyEvent.VK_CONTROL : {
				return true;
			}
		}
		return true;
	}

	@Override
	public void mouseClicked(MouseEvent e) 
	{

	}
	@Override
	public void mouseEntered(MouseEvent e) 
	{

	}
	@Override
	public void mouseExited(MouseEvent e) 
	{

	}
	@Override
	public void mousePressed(MouseEvent e) 
	{

	}
	@Override
	public void mouseReleased(MouseEvent e) 
	{

	}
}
