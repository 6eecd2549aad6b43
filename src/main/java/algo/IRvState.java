package algo;

/**
 * A state that a player of animations (a 4D scenario) goes through; the updatables are told of
 * each change of it.
 */
public interface IRvState {

	/** The actions of the media player, each one the state it leaves the player in. */
	public enum MediaPlayerAction implements IRvState {
		PLAY, PAUSE, STOP
	}
}
