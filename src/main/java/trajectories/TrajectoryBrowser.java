package trajectories;

public class TrajectoryBrowser {
}
