package IO;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;

import tuples.Points;

import util.RvTranslation;
import util.Rv_DefaultColors;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import welrovik.AnnotationToggleButton;
import welrovik.AnnotationWith2Clicks;
import welrovik.Arrow;
import welrovik.Circles;
import welrovik.Dialog_SaveFileAsImage;
import welrovik.ToolProperties;

/**
 * Editor of a screenshot: the image is shown scaled to the window, the user draws arrows and
 * ellipses on it, picks their colours and thickness, selects and moves them, and saves the image
 * with its annotations. In RF label mode the image is saved, with its label, to a given file once
 * its high resolution version is computed.
 */
public class ScreenshotManager extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Half size, in screen pixels, of the area that a click selects. */
	private static final int SELECTION_HALF_SIZE = 5;

	private final MySurveyAppState m_appState;
	/** The first image given, kept to fill the high resolution one until it is computed. */
	private final BufferedImage m_thumbnail;
	/** The high resolution image is this many times larger than the first one. */
	private final int m_iResolutionFactor;
	/** The image shown and saved. */
	private BufferedImage m_image;

	private final List<AnnotationWith2Clicks> m_annotations = new ArrayList<>();
	/** The annotation being drawn, null when no tool is active. */
	private AnnotationWith2Clicks m_current = null;
	private AnnotationWith2Clicks m_selected = null;

	private Color m_chosenColor = Rv_DefaultColors.Orange;
	private Color m_chosenBackgroundColor = new Color(0, 0, 0, 3);
	private int m_thickness = 3;

	/** Screen area around the last click, that annotations test to be selected. */
	private Rectangle2D m_mouseSelectionArea = null;
	/** Image to screen transform of the last paint. */
	private AffineTransform m_transform = new AffineTransform();
	private Point2D m_dragLast = null;

	private static Path s_preferredSavingPath = null;

	private String m_rfLabel = null;
	private Path m_rfPath = null;
	private CompletableFuture<Void> m_highRes = null;
	/** Completed when the progress of the high resolution image ends. */
	private final CompletableFuture<Void> m_highResDone = new CompletableFuture<>();

	private final ImagePanel m_imagePanel = new ImagePanel();
	private final ButtonGroup m_toolGroup = new ButtonGroup();
	private final JButton m_btnColor = new JButton(" ");
	private final JButton m_btnBackgroundColor = new JButton(" ");
	private final JSpinner m_spinThickness = new JSpinner(new SpinnerNumberModel(3, 1, 30, 1));
	private final JProgressBar m_progressBar = new JProgressBar(0, 100);
	private final JButton m_btnSave = new JButton(RvTranslation.getString("ScreenshotManager.ttc.save"));
	private boolean m_bSelfUpdate = false;

	/**
	 * @param iResolutionFactor the high resolution image given by {@link #getScreenshot()} is this
	 *            many times larger than the image
	 * @throws AWTException without a display
	 */
	public ScreenshotManager(JFrame parent, BufferedImage image, MySurveyAppState appState, int iResolutionFactor)
			throws AWTException {
		super(parent, RvTranslation.getString("ScreenshotManager.ttc.title"), Dialog.ModalityType.APPLICATION_MODAL);
		if (GraphicsEnvironment.isHeadless())
			throw new AWTException("The screenshot editor needs a display.");
		m_appState = appState;
		m_thumbnail = image;
		m_image = image;
		m_iResolutionFactor = Math.max(1, iResolutionFactor);

		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		AnnotationToggleButton btnArrow = new AnnotationToggleButton(RvTranslation.getString("ScreenshotManager.ttc.arrow"),
				this, m_toolGroup, ToolProperties.ARROWS);
		AnnotationToggleButton btnCircle = new AnnotationToggleButton(RvTranslation.getString("ScreenshotManager.ttc.circle"),
				this, m_toolGroup, ToolProperties.CIRCLES);
		m_toolGroup.add(btnArrow);
		m_toolGroup.add(btnCircle);
		tools.add(btnArrow);
		tools.add(btnCircle);
		tools.add(new JLabel(RvTranslation.getString("ScreenshotManager.ttc.color")));
		tools.add(m_btnColor);
		tools.add(new JLabel(RvTranslation.getString("ScreenshotManager.ttc.backgroundColor")));
		tools.add(m_btnBackgroundColor);
		tools.add(new JLabel(RvTranslation.getString("ScreenshotManager.ttc.thickness")));
		tools.add(m_spinThickness);

		m_btnColor.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, RvTranslation.getString("ScreenshotManager.ttc.color"), m_chosenColor);
			if (c != null) {
				setChosenColor(c);
				applyPropertiesToAnnotations();
			}
		});
		m_btnBackgroundColor.addActionListener(e -> {
			Color c = JColorChooser.showDialog(this, RvTranslation.getString("ScreenshotManager.ttc.backgroundColor"),
					m_chosenBackgroundColor);
			if (c != null) {
				setChosenBackgroundColor(c);
				applyPropertiesToAnnotations();
			}
		});
		m_spinThickness.addChangeListener(e -> {
			if (m_bSelfUpdate)
				return;
			m_thickness = (Integer) m_spinThickness.getValue();
			applyPropertiesToAnnotations();
		});

		JPanel bottom = new JPanel(new BorderLayout());
		m_progressBar.setVisible(false);
		m_progressBar.setStringPainted(true);
		bottom.add(m_progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		m_btnSave.addActionListener(e -> save());
		JButton btnClose = new JButton(RvTranslation.getString("Base.CLOSE"));
		btnClose.addActionListener(e -> dispose());
		buttons.add(m_btnSave);
		buttons.add(btnClose);
		bottom.add(buttons, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tools, BorderLayout.NORTH);
		getContentPane().add(m_imagePanel, BorderLayout.CENTER);
		getContentPane().add(bottom, BorderLayout.SOUTH);

		getRootPane().registerKeyboardAction(e -> deleteSelected(), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		readPropertiesAndUpdatePropertyPanel();
		setSize(900, 700);
		setLocationRelativeTo(parent);
	}

	// ---------------------------------------------------------------- annotations

	public ToolProperties getAnnotationMode() {
		return m_current == null ? null : m_current.getType();
	}

	/** Drops the annotation being drawn. */
	public void cleanAnnotation() {
		m_current = null;
		m_imagePanel.repaint();
	}

	/** Starts drawing a new annotation of the given kind. */
	public void initAnnotation(ToolProperties type) {
		m_current = type == ToolProperties.CIRCLES ? new Circles(this) : new Arrow(this);
		m_current.updateProperties();
		m_selected = null;
	}

	/** Shows the properties of the selected annotation, or the chosen ones, in the widgets. */
	public void readPropertiesAndUpdatePropertyPanel() {
		if (m_selected != null)
			m_selected.updateParentWithProperties();
		m_bSelfUpdate = true;
		m_btnColor.setBackground(m_chosenColor);
		m_btnBackgroundColor.setBackground(new Color(m_chosenBackgroundColor.getRGB()));
		m_spinThickness.setValue(m_thickness);
		m_bSelfUpdate = false;
		m_imagePanel.repaint();
	}

	/** The annotation being drawn and the selected one take the chosen properties. */
	private void applyPropertiesToAnnotations() {
		if (m_current != null)
			m_current.updateProperties();
		if (m_selected != null)
			m_selected.updateProperties();
		readPropertiesAndUpdatePropertyPanel();
	}

	private void deleteSelected() {
		if (m_selected != null) {
			m_annotations.remove(m_selected);
			m_selected = null;
			m_imagePanel.repaint();
		}
	}

	public Color getChosenColor() {
		return m_chosenColor;
	}

	public void setChosenColor(Color color) {
		m_chosenColor = color;
	}

	public Color getChosenBackgroundColor() {
		return m_chosenBackgroundColor;
	}

	public void setChosenBackgroundColor(Color color) {
		m_chosenBackgroundColor = color;
	}

	public int getThickness() {
		return m_thickness;
	}

	public void setLineThickness(int thickness) {
		m_thickness = thickness;
	}

	/** @return the screen area around the last click, null before any click. */
	public Rectangle2D getMouseSelectionArea() {
		return m_mouseSelectionArea;
	}

	public static Points.Point2d convertFromPoint2DToPoint2d(Point2D point) {
		return new Points.Point2d(point.getX(), point.getY());
	}

	// ---------------------------------------------------------------- image

	/**
	 * Makes the high resolution image, the first image scaled by the resolution factor until it is
	 * drawn over, and shows it.
	 *
	 * @return the high resolution image, to be drawn in.
	 */
	public synchronized BufferedImage getScreenshot() {
		int w = m_thumbnail.getWidth() * m_iResolutionFactor;
		int h = m_thumbnail.getHeight() * m_iResolutionFactor;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(m_thumbnail, 0, 0, w, h, null);
		g.dispose();
		// annotations were placed on the first image: they follow the scale
		for (AnnotationWith2Clicks a : m_annotations)
			a.scale(m_iResolutionFactor);
		m_image = image;
		SwingUtilities.invokeLater(m_imagePanel::repaint);
		return image;
	}

	/** Shows the progress of the high resolution image, which is painted again. */
	public void setProgress(boolean bRunning, double progress) {
		if (!bRunning)
			m_highResDone.complete(null);
		SwingUtilities.invokeLater(() -> {
			m_progressBar.setVisible(bRunning);
			m_progressBar.setValue((int) Math.round(progress * 100));
			m_imagePanel.repaint();
		});
	}

	/** @return the image with its annotations, and its label in RF label mode. */
	public synchronized BufferedImage composeImage() {
		BufferedImage result = new BufferedImage(m_image.getWidth(), m_image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = result.createGraphics();
		g.drawImage(m_image, 0, 0, null);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (AnnotationWith2Clicks a : m_annotations)
			a.draw(g, new AffineTransform(), false);
		if (m_rfLabel != null) {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, result.getHeight() / 25)));
			int h = g.getFontMetrics().getHeight();
			g.setColor(new Color(0, 0, 0, 160));
			g.fillRect(0, result.getHeight() - h - 8, g.getFontMetrics().stringWidth(m_rfLabel) + 16, h + 8);
			g.setColor(Color.WHITE);
			g.drawString(m_rfLabel, 8, result.getHeight() - 8 - g.getFontMetrics().getDescent());
		}
		g.dispose();
		return result;
	}

	// ---------------------------------------------------------------- saving

	/**
	 * In RF label mode the image is saved with the label to the given file once the high
	 * resolution image is done.
	 */
	public void setRFLabelMode(String label, Path file, CompletableFuture<Void> highRes) {
		m_rfLabel = label;
		m_rfPath = file;
		m_highRes = highRes;
		setTitle(RvTranslation.getString("ScreenshotManager.ttc.title") + " - " + label);
		m_imagePanel.repaint();
	}

	public void setPreferredSavingPath(Path path) {
		s_preferredSavingPath = path;
	}

	/** Called once the image is saved: the editor closes. */
	public void onSave() {
		Rvlog.logger.info("Screenshot saved to " + s_preferredSavingPath);
		dispose();
	}

	private void save() {
		if (m_rfPath == null) {
			new Dialog_SaveFileAsImage(this, composeImage(), m_appState).setVisible(true);
			return;
		}
		m_btnSave.setEnabled(false);
		// the high resolution image is computed by a thread that the given future starts
		CompletableFuture<Void> highRes = m_highRes == null ? CompletableFuture.completedFuture(null)
				: m_highRes.thenCompose(v -> m_highResDone);
		highRes.thenRun(() -> {
			boolean bSaved = false;
			try {
				Files.createDirectories(m_rfPath.getParent());
				bSaved = RvUtilImage.saveImage(composeImage(), m_rfPath.toFile(), ImageFileExt.JPG);
			} catch (IOException e) {
				Rvlog.logger.error("Cannot create the folder of " + m_rfPath + ": " + e.getMessage());
			}
			final boolean bOk = bSaved;
			SwingUtilities.invokeLater(() -> {
				m_btnSave.setEnabled(true);
				if (bOk) {
					setPreferredSavingPath(m_rfPath);
					onSave();
				} else {
					Rvlog.logger.error("Impossible to save the screenshot to " + m_rfPath);
				}
			});
		}).exceptionally(ex -> {
			Rvlog.logger.error("Impossible to save the screenshot to " + m_rfPath + ": " + ex.getMessage());
			SwingUtilities.invokeLater(() -> m_btnSave.setEnabled(true));
			return null;
		});
	}

	// ---------------------------------------------------------------- view

	/** Shows the image scaled to fit, with the annotations, and takes the clicks. */
	private class ImagePanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ImagePanel() {
			setBackground(Color.DARK_GRAY);
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					onPress(e);
				}

				@Override
				public void mouseMoved(MouseEvent e) {
					if (m_current != null) {
						m_current.setCurrentMousePosition(toImage(e.getPoint()));
						repaint();
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (m_current == null && m_selected != null && m_dragLast != null) {
						Point2D p = toImage(e.getPoint());
						m_selected.translate(p.getX() - m_dragLast.getX(), p.getY() - m_dragLast.getY());
						m_dragLast = p;
						repaint();
					}
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		private Point2D toImage(Point2D screen) {
			try {
				return m_transform.inverseTransform(screen, null);
			} catch (NoninvertibleTransformException e) {
				return new Point2D.Double(screen.getX(), screen.getY());
			}
		}

		private void onPress(MouseEvent e) {
			m_mouseSelectionArea = new Rectangle2D.Double(e.getX() - SELECTION_HALF_SIZE, e.getY() - SELECTION_HALF_SIZE,
					2 * SELECTION_HALF_SIZE, 2 * SELECTION_HALF_SIZE);
			Point2D p = toImage(e.getPoint());
			if (m_current != null) {
				if (m_current.click(p)) {
					m_annotations.add(m_current);
					// the tool stays active for the next annotation
					initAnnotation(m_current.getType());
				}
			} else {
				m_selected = null;
				for (int i = m_annotations.size() - 1; i >= 0; i--) {
					if (m_annotations.get(i).amIConcernedByClick()) {
						m_selected = m_annotations.get(i);
						break;
					}
				}
				m_dragLast = p;
				readPropertiesAndUpdatePropertyPanel();
			}
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			BufferedImage image = m_image;
			if (image == null)
				return;
			double scale = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
			double dx = (getWidth() - image.getWidth() * scale) / 2;
			double dy = (getHeight() - image.getHeight() * scale) / 2;
			m_transform = new AffineTransform(scale, 0, 0, scale, dx, dy);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.drawImage(image, m_transform, null);
			for (AnnotationWith2Clicks a : m_annotations)
				a.draw(g2, m_transform, a == m_selected);
			if (m_current != null)
				m_current.draw(g2, m_transform, false);
			if (m_rfLabel != null) {
				g2.setColor(Color.WHITE);
				g2.drawString(m_rfLabel, (int) dx + 8, (int) (dy + image.getHeight() * scale) - 8);
			}
		}
	}
}
