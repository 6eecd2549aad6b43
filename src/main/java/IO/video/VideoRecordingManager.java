package IO.video;

/* SHELL */
public class VideoRecordingManager {

}
