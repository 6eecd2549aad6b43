package IO;

/* SHELL */
public class ScreenshotManager {

}
