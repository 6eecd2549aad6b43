package trajectories;

public class TrajectoryMilestone {
}
