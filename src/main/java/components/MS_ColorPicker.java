/*
 * Puts a JavaFX ColorPicker inside a Swing panel and passes calls both ways. Swing-side calls to
 * enable it, set its tooltip or set its color are queued onto the JavaFX thread with
 * Platform.runLater. A JavaFX action on the picker becomes an AWT ActionEvent with the command
 * "ColorChange", which is sent to each registered listener. After a value change the picker's
 * background is restyled with the chosen color as a hex string. The first time the popup opens,
 * its palette swatches are saturated.
 */
package components;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.PopupWindow;
import javafx.stage.Window;

import util.gen.RvUtil;

public class MS_ColorPicker extends JFXPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * The minimum picker size is the box size less the margin, 72-4 by 26-4, so 68 by 22.
	 */
	private static final int BOX_WIDTH = 72;
	private static final int BOX_HEIGHT = 26 ;
	private static final int BOX_MARGIN = 4 ;
	private ColorPicker m_colorPicker;

	// allow saturation on narrow color
	private boolean initialColorSetupDone = false;
	/**
	 * Listeners are called in the order they were added. Adding one twice makes it fire twice, and
	 * removing it takes out only the first occurrence.
	 */
	private final ArrayList<ActionListener> m_colorListeners = new ArrayList<ActionListener>();

	public MS_ColorPicker() {
		super();
		createScene();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// JavaFX nodes must be changed on the JavaFX thread, so the change is queued. A minimum
		// size of -1 (USE_COMPUTED_SIZE) lets a disabled picker fall back to its computed size.
		Platform.runLater(() -> {
			m_colorPicker.setDisable(!enabled);
			if (!m_colorPicker.isDisable()) {
				m_colorPicker.setMinSize(BOX_WIDTH - BOX_MARGIN, BOX_HEIGHT - BOX_MARGIN);
			} else {
				m_colorPicker.setMinSize(-1, -1);
			}
		});
	}

	@Override
	public void setToolTipText(String sTooltip) {
		super.setToolTipText(sTooltip);
		Platform.runLater(() -> {
			Tooltip tt = null;
			// A null or empty tooltip text clears the JavaFX tooltip instead of showing an empty
			// one.
			if (!RvUtil.isNullOrEmpty(sTooltip))
				tt = new Tooltip(sTooltip);

			m_colorPicker.setTooltip(tt);
		});
	}

	private void createScene() {
		// Runs from the constructor. m_colorPicker is assigned before setEnabled and
		// setToolTipText queue lambdas that use it. The panel starts hidden if it is disabled at
		// construction, and the scene is attached on the JavaFX thread.
		Scene scene = new Scene(new Group());
		scene.getStylesheets().add("components/colorPicker.css");
		m_colorPicker = new ColorPicker(Color.BURLYWOOD);
		m_colorPicker.setMinSize(BOX_WIDTH - BOX_MARGIN, BOX_HEIGHT - BOX_MARGIN);
		m_colorPicker.setOpacity(1);
		updatePicker();

		m_colorPicker.showingProperty().addListener((obs, oldValue, newValue) -> {
			showProperty(obs, oldValue, newValue);// adjusts the palette colors when the popup is shown
		});
		m_colorPicker.layout();
		setEnabled(isEnabled());
		setVisible(isEnabled());
		setToolTipText(getToolTipText());

		Group rootGrp = (Group) scene.getRoot();
		rootGrp.getChildren().add(m_colorPicker);
		m_colorPicker.setOnAction((event) -> onColorChanged(event));
		Platform.runLater(() -> setScene(scene));

	}

	private void showProperty(ObservableValue<? extends Boolean> obs, Boolean oldValue, Boolean newValue) {

		if (Boolean.TRUE.equals(newValue)) {
			PopupWindow popupWindow = getPopupWindow();
			if (popupWindow == null)
				return;
			// The palette is reached through the first child of the popup's scene root.
			final Node popup = popupWindow.getScene().getRoot().getChildrenUnmodifiable().get(0);
			// The Modena color picker class is named simply: "color-rect"
			popup.lookupAll(".color-rect").stream().forEach(rect -> {
				final Color c = (Color) ((Rectangle) rect).getFill();
				// On the first show every swatch is replaced with a saturated copy. On later shows
				// each swatch is refilled with its current color unchanged.
				if (!initialColorSetupDone) {
					((Rectangle) rect).setFill(c.saturate());
				} else {
					((Rectangle) rect).setFill(c);
				}
			});
			initialColorSetupDone = true;
		}

	}

	private void updatePicker() {
		// Example: red 1.0, green 0.5, blue 0, opacity 1 gives the background "#ff7f00ff", because
		// 0.5*255 truncates to 127 (hex 7f).
		Color col = m_colorPicker.getValue();
		String hex = toHexColor(col);

		m_colorPicker.setStyle("-fx-color-label-visible: false ; -fx-background-color: " + hex + ";");
		m_colorPicker.layout();
	}

	private void onColorChanged(javafx.event.ActionEvent e) {

		// Listeners run on the JavaFX thread, before the picker background is restyled.
		final java.awt.event.ActionEvent awtEvent = new java.awt.event.ActionEvent(this, 0, "ColorChange");

		for (ActionListener l : m_colorListeners)
			l.actionPerformed(awtEvent);
		updatePicker();
	}

	public static String toRGBCode(Color color) {
		// Truncates each channel and gives upper-case "#RRGGBB" with no alpha. For example, red
		// 1.0 gives "FF".
		return String.format("#%02X%02X%02X", (int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255));
	}

	public static String toHexColor(Color c) {
		// Builds lower-case "#rrggbbaa". Each channel is truncated to 0–255 and padded to two
		// digits, so 10 becomes "0a".
		int green = (int) (c.getGreen() * 255);
		String greenString = Integer.toHexString(green);
		if (greenString.length() < 2) {
			greenString = "0" + greenString;
		}
		int red = (int) (c.getRed() * 255);
		String redString = Integer.toHexString(red);
		if (redString.length() < 2) {
			redString = "0" + redString;
		}
		int blue = (int) (c.getBlue() * 255);
		String blueString = Integer.toHexString(blue);
		if (blueString.length() < 2) {
			blueString = "0" + blueString;
		}
		int alpha = (int) (c.getOpacity() * 255);
		String alphaString = Integer.toHexString(alpha);
		if (alphaString.length() < 2) {
			alphaString = "0" + alphaString;
		}
		return "#" + redString + greenString + blueString + alphaString;
	}

	public void addColorChangeListener(ActionListener al) {
		m_colorListeners.add(al);
	}

	public void removeColorChangeListener(ActionListener al) {
		m_colorListeners.remove(al);
	}

	public java.awt.Color getColor() {
		// Reads the current value directly, so a setColor still waiting on the JavaFX thread is
		// not reflected yet.
		Color col = m_colorPicker.getValue();
		float r = (float) col.getRed();
		float g = (float) col.getGreen();
		float b = (float) col.getBlue();
		float a = (float) col.getOpacity();

		return new java.awt.Color(r, g, b, a);

	}
	/**
	 * 
	 * @param color
	 *          to be set as initial color selection, if none selection is made, this color is returned
	 */
	public void setColor(java.awt.Color color) {
		if (color == null)
			return;
		// Maps each 0–255 channel onto the 0–1 range JavaFX uses; for example, 128 becomes about
		// 0.502. A null color is ignored.
		double r = color.getRed() / 255.0;
		double g = color.getGreen() / 255.0;
		double b = color.getBlue() / 255.0;
		double a = color.getAlpha() / 255.0;

		final Color col = new Color(r, g, b, a);
		Platform.runLater(() -> {
			m_colorPicker.setValue(col);
			updatePicker();
		});
	}

	private PopupWindow getPopupWindow() {
		// Returns the first PopupWindow among all open JavaFX windows, or null if none is open.
		final List<Window> windows = Window.getWindows();
		for (Window window : windows) {
			if (window instanceof PopupWindow) {
				return (PopupWindow) window;
			}
		}
		return null;

	}

}
