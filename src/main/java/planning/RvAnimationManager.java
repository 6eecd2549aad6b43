package planning;

import algo.IRvState;
import algo.IRvUpdatable;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import planning.my4DElement.scenario.My4DynScenario;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.gen.RvUtilDate;

/**
 * Play bar of the 4D module: it plays the time from the first start to the last end of the
 * active scenarios, and hands the date to everything registered (planning panels, scenarios,
 * clash manager...) at each frame. Forward and backward double or halve the speed of the play.
 */
public class RvAnimationManager
{
	private static final int SLIDER_STEPS = 1000;

	private final List<IRvUpdatable> m_updatables = new ArrayList<>();
	private final long m_frameDelay;
	private final Map<String, String> m_iconNames;
	private final Map<String, String> m_iconPaths;

	private long m_startDate = System.currentTimeMillis();
	private long m_endDate = m_startDate;
	private long m_currentDate = m_startDate;
	/** played milliseconds for one real millisecond */
	private double m_speed = 1.0;
	private IRvState m_state = IRvState.MediaPlayerAction.STOP;

	private final Timer m_timer;
	private JFrame m_mediaPlayer = null;
	private JSlider m_slider;
	private JLabel m_clock;

	/**
	 * @param frameDelay delay between two frames, in milliseconds
	 * @param iconNames file names of the icons of the buttons, by configuration key (ICON_PLAY...)
	 * @param iconPaths folders of those icons, by the same keys
	 */
	public RvAnimationManager(long frameDelay, Map<String, String> iconNames, Map<String, String> iconPaths)
	{
		m_frameDelay = Math.max(1, frameDelay);
		m_iconNames = iconNames;
		m_iconPaths = iconPaths;
		m_timer = new Timer((int) m_frameDelay, e -> step((long) (m_frameDelay * m_speed)));
	}

	public void register(IRvUpdatable updatable)
	{
		if (updatable != null && !m_updatables.contains(updatable))
			m_updatables.add(updatable);
	}

	/** Plays the scenarios (registered) from the first start to the last end. */
	public void setAnimationManagerBounds(List<My4DynScenario> scenarios, Calendar firstStartDate, Calendar lastEndDate)
	{
		for (My4DynScenario scenario : scenarios)
			register(scenario);
		m_startDate = firstStartDate.getTimeInMillis();
		m_endDate = Math.max(m_startDate, lastEndDate.getTimeInMillis());
		m_currentDate = Math.min(Math.max(m_currentDate, m_startDate), m_endDate);
		updateDisplay();
	}

	/** Shows the play bar; closing it stops the play and puts the objects back. */
	public void showMediaPlayer()
	{
		if (m_mediaPlayer == null)
		{
			m_mediaPlayer = new JFrame("Lecture");
			m_mediaPlayer.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			m_mediaPlayer.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e)
				{
					setState(IRvState.MediaPlayerAction.STOP);
					for (IRvUpdatable updatable : new ArrayList<>(m_updatables))
						updatable.onMediaPlayerClosed(updatable);
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(button("ICON_BACKWARD", () -> m_speed = Math.max(m_speed / 2, 1.0 / 64)));
			buttons.add(button("ICON_PLAY", () -> setState(IRvState.MediaPlayerAction.PLAY)));
			buttons.add(button("ICON_PAUSE", () -> setState(IRvState.MediaPlayerAction.PAUSE)));
			buttons.add(button("ICON_STOP", () -> setState(IRvState.MediaPlayerAction.STOP)));
			buttons.add(button("ICON_FORWARD", () -> m_speed = Math.min(m_speed * 2, 1 << 20)));
			m_clock = new JLabel();
			buttons.add(m_clock);
			m_slider = new JSlider(0, SLIDER_STEPS, 0);
			m_slider.addChangeListener(e -> {
				if (m_slider.getValueIsAdjusting())
					goTo(m_startDate + (m_endDate - m_startDate) * m_slider.getValue() / SLIDER_STEPS);
			});
			JPanel pane = new JPanel(new BorderLayout());
			pane.add(m_slider, BorderLayout.NORTH);
			pane.add(buttons, BorderLayout.CENTER);
			m_mediaPlayer.setContentPane(pane);
			m_mediaPlayer.pack();
			m_mediaPlayer.setAlwaysOnTop(true);
		}
		updateDisplay();
		m_mediaPlayer.setVisible(true);
	}

	private JButton button(String iconKey, Runnable action)
	{
		String icon = m_iconNames.get(iconKey);
		return ButtonFeatures.createButton(RvTranslation.EMPTY, icon, icon, icon, icon, m_iconPaths.get(iconKey), null, new AbstractAction("") {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e)
			{
				action.run();
				updateDisplay();
			}
		}, null, 32);
	}

	private void setState(IRvState newState)
	{
		IRvState oldState = m_state;
		m_state = newState;
		if (newState == IRvState.MediaPlayerAction.PLAY)
		{
			if (oldState == IRvState.MediaPlayerAction.STOP)
				for (IRvUpdatable updatable : new ArrayList<>(m_updatables))
					updatable.init();
			m_timer.start();
		}
		else
		{
			m_timer.stop();
			if (newState == IRvState.MediaPlayerAction.STOP)
				goTo(m_startDate);
		}
		for (IRvUpdatable updatable : new ArrayList<>(m_updatables))
			updatable.stateChanged(oldState, newState);
	}

	/** Advances the play by the given played time; at the end the play pauses. */
	private void step(long playedMilliseconds)
	{
		long next = m_currentDate + Math.max(1, playedMilliseconds);
		goTo(Math.min(next, m_endDate));
		if (next >= m_endDate)
			setState(IRvState.MediaPlayerAction.PAUSE);
	}

	/** Hands the date to everything registered. */
	private void goTo(long date)
	{
		m_currentDate = date;
		for (IRvUpdatable updatable : new ArrayList<>(m_updatables))
			updatable.update(m_startDate, m_currentDate);
		updateDisplay();
	}

	private void updateDisplay()
	{
		if (m_slider == null)
			return;
		long span = m_endDate - m_startDate;
		if (!m_slider.getValueIsAdjusting())
			m_slider.setValue(span > 0 ? (int) ((m_currentDate - m_startDate) * SLIDER_STEPS / span) : 0);
		m_clock.setText(RvUtilDate.getDateTimeString(new java.util.Date(m_currentDate), "dd.MM.yyyy HH:mm:ss") + "  x" + m_speed);
	}
}
