package IO.video;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jcodec.api.awt.AWTSequenceEncoder;

import util.logging.Rvlog;

import view.gen.RvPanel;

/**
 * Records a panel of the application as an MP4 video: the panel is captured from the screen at a
 * fixed frame rate and each frame is encoded in H.264.
 */
public class VideoRecordingManager {

	/** Told of the progress: a fraction from 0 to 1, or null while the total is unknown, and a message. */
	@FunctionalInterface
	public interface ProgressConsumer {
		void accept(Float fraction, String message);
	}

	public static final int FRAMES_PER_SECOND = 10;

	private RvPanel m_panel;
	private final ProgressConsumer m_progress;

	private ScheduledExecutorService m_capture = null;
	private AWTSequenceEncoder m_encoder = null;
	private Robot m_robot = null;
	/** Size of the video, fixed by the first frame (even, as H.264 needs). */
	private int m_width = 0;
	private int m_height = 0;
	private int m_frames = 0;

	public VideoRecordingManager(RvPanel panel, ProgressConsumer progress) {
		m_panel = panel;
		m_progress = progress != null ? progress : (f, m) -> {
		};
	}

	public RvPanel getCurrentPanel() {
		return m_panel;
	}

	/** The next frames are taken from the given panel, scaled to the size of the video. */
	public synchronized void changePanel(RvPanel panel) {
		m_panel = panel;
	}

	/**
	 * Starts recording into the given file.
	 *
	 * @return false when a recording runs already or the file cannot be created.
	 */
	public synchronized boolean startRecording(Path file) {
		if (m_capture != null)
			return false;
		try {
			// the destination's folder is made as the exports make theirs
			Path folder = file.toAbsolutePath().getParent();
			if (folder != null)
				Files.createDirectories(folder);
			m_robot = new Robot();
			m_encoder = AWTSequenceEncoder.createSequenceEncoder(file.toFile(), FRAMES_PER_SECOND);
		} catch (AWTException | IOException e) {
			Rvlog.logger.error("Cannot start the video recording to " + file + ": " + e.getMessage());
			m_encoder = null;
			return false;
		}
		m_frames = 0;
		m_width = 0;
		m_height = 0;
		m_capture = Executors.newSingleThreadScheduledExecutor();
		m_capture.scheduleAtFixedRate(this::captureFrame, 0, 1000 / FRAMES_PER_SECOND, TimeUnit.MILLISECONDS);
		m_progress.accept(null, "0 s");
		return true;
	}

	private synchronized void captureFrame() {
		RvPanel panel = m_panel;
		if (m_encoder == null || panel == null || !panel.isShowing() || panel.getWidth() < 2 || panel.getHeight() < 2)
			return;
		Point origin = panel.getLocationOnScreen();
		BufferedImage shot = m_robot.createScreenCapture(new Rectangle(origin.x, origin.y, panel.getWidth(), panel.getHeight()));
		if (m_width == 0) {
			m_width = shot.getWidth() & ~1;
			m_height = shot.getHeight() & ~1;
		}
		BufferedImage frame = new BufferedImage(m_width, m_height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = frame.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(shot, 0, 0, m_width, m_height, null);
		g.dispose();
		try {
			m_encoder.encodeImage(frame);
			m_frames++;
			if (m_frames % FRAMES_PER_SECOND == 0)
				m_progress.accept(null, (m_frames / FRAMES_PER_SECOND) + " s");
		} catch (IOException e) {
			Rvlog.logger.error("Video frame not recorded: " + e.getMessage());
		}
	}

	/**
	 * Stops the capture and ends the video file.
	 *
	 * @return false when no recording runs or the file cannot be ended.
	 */
	public boolean stopRecording() {
		ScheduledExecutorService capture;
		synchronized (this) {
			capture = m_capture;
			m_capture = null;
		}
		if (capture == null)
			return false;
		capture.shutdown();
		try {
			capture.awaitTermination(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			try {
				m_progress.accept(null, "Finalizing");
				m_encoder.finish();
				// the end is told once the caller has taken the stop in (the dialog then finalizes, and the end makes it ready again)
				int frames = m_frames;
				SwingUtilities.invokeLater(() -> m_progress.accept(1f, frames + " frames"));
				return true;
			} catch (IOException e) {
				Rvlog.logger.error("Cannot end the video file: " + e.getMessage());
				return false;
			} finally {
				m_encoder = null;
			}
		}
	}
}
