package trajectories;

public class SaveData {
}
