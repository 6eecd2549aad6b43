/*
 * Toggle button that, when pressed, clears the screenshot manager's current annotation and starts
 * its own tool. If its tool was already the active mode, it unselects every button of the group
 * instead. The property panel is refreshed either way.
 */
package welrovik;

import IO.ScreenshotManager;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

public class AnnotationToggleButton extends JToggleButton {
  private ToolProperties m_type;

  public AnnotationToggleButton(
      String name,
      ScreenshotManager manager,
      ButtonGroup group,
      ToolProperties type) {
    super(name);
    m_type = type;
    this.addActionListener(
        (e) -> {
          ToolProperties currentMode = manager.getAnnotationMode();

          manager.cleanAnnotation();

          if (currentMode == m_type) {
            group.clearSelection();
          } else {
            manager.initAnnotation(m_type);
          }

          manager.readPropertiesAndUpdatePropertyPanel();
        });
  }
}
