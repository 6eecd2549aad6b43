/*
 * Shows each list entry as a left-aligned label with a small left indent and a 16-pixel icon. Each
 * entry is read as a String array holding the display text at index 0 and an icon file name at
 * index 1. The one label instance is reused and returned for every cell.
 */
package components;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import util.components.RvIconHelper;

/**
 * 
 * @brief Modified Bean JLabel
 * 
 *        Class LanguageItemRenderer source code: displays language items with
 *        language flag icon
 */
class LanguageItemRenderer extends JLabel implements ListCellRenderer<Object> {

  private static final long serialVersionUID = 1L;

  /**
   * Default constructor
   */
  public LanguageItemRenderer() {
    setHorizontalAlignment(LEFT);
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index,
      boolean isSelected, boolean cellHasFocus) {

    String[] languageItem = (String[]) value;
    // A null entry leaves the text and icon from the last rendered cell on the label.
    if (languageItem != null) {
      setText("  " + languageItem[0]);
      Icon icon = RvIconHelper.setImageIcon("", languageItem[1], 16);
      setIcon(icon);
    }

    setBorder(new EmptyBorder(0, 10, 0, 0));
    return this;
  }

}
