package IO.video;

public class VideoRecordingManager {
}
