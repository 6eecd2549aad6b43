/*
 * Modal dialog that saves a given screenshot image as PNG or JPG to a folder or file picked by the
 * user. Pressing Save reads the chosen format and path, and builds a free Screenshot file name
 * when a folder was chosen. saveToFile then writes the image, records the path in the
 * ScreenshotManager and hides the dialog. While shown, the dialog is registered as a key event
 * consumer in the application state. Hiding it by Cancel, Escape, the close button or a successful
 * save removes it again.
 */
package welrovik;

import IO.ScreenshotManager;

import components.pathPanel.SystemFolderPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

@Deprecated
public class Dialog_SaveFileAsImage extends JDialog implements IEventConsumer {

  /**
   * Base of the generated file names when a folder is selected.
   */
  protected static final String DEFAULT_NAME = "Screenshot";
  private final JPanel contentPanel = new JPanel();
  private final ButtonGroup buttonGroup = new ButtonGroup();
  private SystemFolderPanel m_systemFolderPanel;
  private ScreenshotManager m_parentScreenshotManager;
  /**
   * Bound to Escape below; it hides the dialog through setVisible, so the consumer is removed.
   */
  ActionListener escapeKeyActionListener =
      (e) -> {
        CancelDialog();
      };
  private MySurveyAppState m_appState;

  /** Create the dialog. */
  public Dialog_SaveFileAsImage(
      ScreenshotManager parentScreenshotManager,
      BufferedImage imageToSave,
      MySurveyAppState appState) {
    super(parentScreenshotManager);
    m_appState = appState;
    m_parentScreenshotManager = parentScreenshotManager;
    // Application modal: other windows of the application take no input while it is shown.
    this.setModal(true);
    this.setModalityType(ModalityType.APPLICATION_MODAL);

    // Closing the window hides it through setVisible(false), so the override below still
    // unregisters the consumer.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    this.rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

    setBounds(100, 100, 450, 247);
    getContentPane().setLayout(new BorderLayout());
    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.setLayout(new MigLayout("", "[424px,grow]", "[52.00px,fill][150px]"));

    JPanel fileChooserPanel = new JPanel();

    m_systemFolderPanel =
        new SystemFolderPanel(
            fileChooserPanel,
            null,
            null,
            "Choisir un dossier :",
            "C:",
            "Choisir le chemin d'export de l'image",
            false,
            false,
            true);
    contentPanel.add(m_systemFolderPanel, "cell 0 0,grow");

    JPanel radioButtonPanel = new JPanel();
    radioButtonPanel.setBorder(new LineBorder(new Color(192, 192, 192)));
    contentPanel.add(radioButtonPanel, "flowx,cell 0 1,growx");
    radioButtonPanel.setLayout(new MigLayout("", "[67px,grow,fill]", "[][22px,grow,fill]"));

    JLabel formatChooserLabel = new JLabel("Choisir le format du fichier d'image exporté :");
    radioButtonPanel.add(formatChooserLabel, "cell 0 0");

    JRadioButton formatPNG = new JRadioButton(ImageFileExt.PNG.toString());
    formatPNG.setActionCommand(ImageFileExt.PNG.toString());
    buttonGroup.add(formatPNG);
    // PNG starts selected, so the group always has a selection and getSelection in the Save
    // handler returns a button.
    formatPNG.setSelected(true);
    radioButtonPanel.add(formatPNG, "flowy,cell 0 1,alignx left,aligny top");

    JRadioButton formatJPG = new JRadioButton(ImageFileExt.JPG.toString());
    formatJPG.setActionCommand(ImageFileExt.JPG.toString());
    buttonGroup.add(formatJPG);
    radioButtonPanel.add(formatJPG, "cell 0 1,grow");

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
    getContentPane().add(buttonPane, BorderLayout.SOUTH);
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(
        (a) -> {
          this.setVisible(false);
        });
    buttonPane.add(cancelButton);
    JButton okButton = new JButton("Save");
    okButton.addActionListener(
        (a) -> {
          ButtonModel selection = buttonGroup.getSelection();
          // Each radio button's action command is its format name, which ImageFileExt.find maps
          // back to the format.
          ImageFileExt format = ImageFileExt.find(selection.getActionCommand());
          Path pathSelected = m_systemFolderPanel.get_selectedPath();
          File fileFullPath = pathSelected.toFile();

          // Tries Screenshot, then Screenshot1, Screenshot2 and so on, with the format's
          // extension, until a name that does not exist yet is found. A path that is not a
          // directory is used as chosen, with no extension added.
          if (fileFullPath.isDirectory()) { // folder was selected -> we're gonna generate name automatically
            int number = 0;
            String currentOccurance = number != 0 ? ("" + number) : "";

            do {
              fileFullPath = pathSelected.resolve(DEFAULT_NAME + currentOccurance + format.getDotExt()).toFile();
              currentOccurance = "" + (++number);
            } while (fileFullPath.exists());
          }

          saveToFile(imageToSave, fileFullPath, format);
        });
    buttonPane.add(okButton);
    getRootPane().setDefaultButton(okButton);
  }

  @Override
  public boolean consumeKeyEvent(KeyEvent e){
  	// Returns true for every key event.
  	return true;
  }

  public void saveToFile(BufferedImage toSave, File file, ImageFileExt format) {
    // A failed save is logged and the dialog stays open; the path is not remembered.
    if (!RvUtilImage.saveImage(toSave, file, format)) {
      Rvlog.logger.error("Impossible to save the file to the current location");
      return;
    }

    // On success, the written file becomes the manager's preferred saving path; then onSave is
    // called and the dialog hides.
    m_parentScreenshotManager.setPreferredSavingPath(file.toPath());
    m_parentScreenshotManager.onSave();
    this.setVisible(false);
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      // The consumer is pushed before super.setVisible(true) because, for this modal dialog, that
      // call blocks until the dialog is hidden.
      setLocationRelativeTo(m_parentScreenshotManager);
      m_appState.pushConsumer(this);
    }else {
    	m_appState.removeConsumer(this);
    }
    super.setVisible(visible);
  }

  private void CancelDialog(){
    // Escape follows the same path as the Cancel button.
    this.setVisible(false);
  }
}
