package planning.IHM;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DPlanningEvent;
import planning.RvMy4DPlanningListener;

import util.RvTranslation;
import util.components.ButtonFeatures;

/**
 * Edition window of the 4D module: a help row, the main panel and a row with the OK and cancel
 * buttons. The flags say which rows are built: 1 the help row, 2 the main panel, 4 the buttons.
 * The window listens to the planning and hands its events on to the panels registered with
 * {@link #addPlanningListener}.
 */
public class My4DGUIModel extends JFrame implements RvMy4DPlanningListener
{
	private static final long serialVersionUID = 1L;

	protected RvMy4DModule m_module;
	protected RvMy4DPlanning m_my4DPlanning;
	protected MySurveyAppState m_appState;

	protected JPanel m_contentPane = new JPanel();
	protected JPanel m_mainPanel = null;
	protected JButton m_okButton = null;
	protected JButton m_cancelButton = null;

	private final byte m_panelFlags;
	private final EventListenerList m_planningListeners = new EventListenerList();

	public My4DGUIModel(String title, RvMy4DModule module, byte panelFlags)
	{
		super(title);
		m_module = module;
		m_my4DPlanning = module.getMy4DPlanning();
		m_appState = module.getAppState();
		m_panelFlags = panelFlags;
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		m_contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][]"));
		setContentPane(m_contentPane);
	}

	public RvMy4DModule getModule() { return m_module; }
	public RvMy4DPlanning getMy4DPlanning() { return m_my4DPlanning; }
	public MySurveyAppState getAppState() { return m_appState; }

	/** Builds the rows named by the flags; subclasses call it once their own fields are set. */
	protected void createPanels()
	{
		if ((m_panelFlags & 1) != 0)
			helpPanelCreation();
		if ((m_panelFlags & 2) != 0)
			mainPanelCreation();
		if ((m_panelFlags & 4) != 0)
			buttonPanelCreation();
		pack();
		setLocationRelativeTo(m_module);
	}

	private void helpPanelCreation()
	{
		JButton helpButton = ButtonFeatures.createButton(null, "infos.png", "infos.png", "infos.png", "infos.png", "PROGRAMDATA/RESOURCES/icons/",
				null, new AbstractAction("") {
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) {}
				}, new RvTranslation(null, getPopupDescription()), 32);
		m_contentPane.add(helpButton, "cell 0 0,alignx right");
	}

	protected void mainPanelCreation()
	{
		m_mainPanel = new JPanel(new MigLayout("", "[grow]", "[grow]"));
		m_contentPane.add(m_mainPanel, "cell 0 1,grow");
		mainPanelContent();
	}

	private void buttonPanelCreation()
	{
		JPanel buttonPanel = new JPanel();
		m_okButton = new JButton("OK");
		m_okButton.addActionListener(e -> okButtonAction());
		m_cancelButton = new JButton("ANNULER");
		m_cancelButton.addActionListener(e -> cancelButtonAction());
		buttonPanel.add(m_okButton);
		buttonPanel.add(m_cancelButton);
		m_contentPane.add(buttonPanel, "cell 0 2,alignx right");
	}

	/** Fills m_mainPanel. */
	protected void mainPanelContent() {}

	protected void okButtonAction()
	{
		setVisible(false);
	}

	protected void cancelButtonAction()
	{
		setVisible(false);
	}

	/** Help text of the window (HTML). */
	public String getPopupDescription()
	{
		return "";
	}

	public void addPlanningListener(RvMy4DPlanningListener listener)
	{
		for (RvMy4DPlanningListener l : getPlanningListeners())
			if (l == listener)
				return;
		m_planningListeners.add(RvMy4DPlanningListener.class, listener);
	}

	public RvMy4DPlanningListener[] getPlanningListeners()
	{
		return m_planningListeners.getListeners(RvMy4DPlanningListener.class);
	}

	// The planning events that the edition panels follow are handed on to them.

	@Override
	public void itemModified(RvMy4DPlanningEvent e)
	{
		for (RvMy4DPlanningListener l : getPlanningListeners())
			l.itemModified(e);
	}

	@Override
	public void kinematicCreated(RvMy4DPlanningEvent e)
	{
		for (RvMy4DPlanningListener l : getPlanningListeners())
			l.kinematicCreated(e);
	}

	@Override
	public void kinematicDeleted(RvMy4DPlanningEvent e)
	{
		for (RvMy4DPlanningListener l : getPlanningListeners())
			l.kinematicDeleted(e);
	}

	@Override
	public void animatedObjectCreated(RvMy4DPlanningEvent e)
	{
		for (RvMy4DPlanningListener l : getPlanningListeners())
			l.animatedObjectCreated(e);
	}

	@Override
	public void animatedObjectDeleted(RvMy4DPlanningEvent e)
	{
		for (RvMy4DPlanningListener l : getPlanningListeners())
			l.animatedObjectDeleted(e);
	}
}
