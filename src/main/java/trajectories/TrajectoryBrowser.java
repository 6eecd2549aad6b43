package trajectories;

import algo.IRvState;
import algo.IRvUpdatable;

import app.de.RvDEElement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

import rv3D.Nullable;

/**
 * The trajectories of the animated objects of the application, and the window that edits one of
 * them. The trajectories play through their own scenarios; the browser follows the player.
 */
public class TrajectoryBrowser implements IRvUpdatable {

	private static TrajectoryBrowser s_current = null;

	private final List<TrajectoryData> m_trajectories = new ArrayList<>();
	/** the trajectory shown in the window */
	private TrajectoryData m_shown = null;
	private JDialog m_window = null;

	public static synchronized TrajectoryBrowser getCurrent() {
		if (s_current == null)
			s_current = new TrajectoryBrowser();
		return s_current;
	}

	public void setTrajectoryDataList(List<TrajectoryData> trajectories) {
		m_trajectories.clear();
		if (trajectories != null)
			m_trajectories.addAll(trajectories);
	}

	/** the trajectory of the object, null if it has none */
	@Nullable
	public TrajectoryData getTrajectoryData(RvDEElement elem) {
		for (TrajectoryData data : m_trajectories)
			if (data.getAnimatedObject() == elem)
				return data;
		return null;
	}

	/** shows the trajectory of the object in the window, created for it if it has none */
	public void show(RvDEElement elem, JDialog window) {
		TrajectoryData data = getTrajectoryData(elem);
		if (data == null) {
			data = new TrajectoryData();
			data.setAnimatedObject(elem);
			m_trajectories.add(data);
		}
		closeWindow();
		m_shown = data;
		m_window = window;
		if (window != null)
			window.setVisible(true);
	}

	/** closes the window when it shows the trajectory of the object */
	public void closeTrajectoryBrowserIfNeeded(RvDEElement elem) {
		if (m_shown != null && m_shown.getAnimatedObject() == elem)
			closeWindow();
	}

	public void removeTrajectoryDataIfExists(RvDEElement elem) {
		m_trajectories.removeIf(data -> data.getAnimatedObject() == elem);
	}

	private void closeWindow() {
		if (m_window != null)
			m_window.dispose();
		m_window = null;
		m_shown = null;
	}

	/** the window follows the player: it is repainted at each step */
	@Override
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec) {
		if (m_window != null)
			m_window.repaint();
		return false;
	}

	@Override
	public boolean init() {
		return false;
	}

	@Override
	public void onMediaPlayerClosed(IRvUpdatable scenario) {}

	@Override
	public void stateChanged(IRvState oldState, IRvState newState) {}
}
