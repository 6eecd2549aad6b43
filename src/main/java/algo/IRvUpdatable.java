package algo;

/**
 * What follows the clock of an animation player: it is initialised, updated at each step with the
 * start and current play dates, and told when the player's state changes or the player closes.
 */
public interface IRvUpdatable {

	/**
	 * Updates at the play date.
	 * @return true if something was changed
	 */
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec);

	/**
	 * Called before the first update.
	 * @return true if something was changed
	 */
	public boolean init();

	public void onMediaPlayerClosed(IRvUpdatable scenario);

	public void stateChanged(IRvState oldState, IRvState newState);
}
